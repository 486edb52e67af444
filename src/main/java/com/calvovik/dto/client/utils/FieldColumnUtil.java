package com.calvovik.dto.client.utils;

import com.calvovik.dto.client.FieldDTO;
import com.calvovik.dto.client.UserPickerViewDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FieldColumnUtil
{
  public static enum EntityListColumnType
  {
    DateDisplay, DatePicker, DropDown, MultiList, NumberDisplay, NumberEdit, Person, PersonName, Status, Text, TextEdit, FilePicker, CalendarText, CalendarDateDisplay, User, MultiUser, Owner;
  }
  
  /**
   * Epoch date used as the default for missing or unparseable date values.
   */
  static Date JANUARY_1ST_1970 = new Date(0L);
  

  public static String getDisplayStringForSerializedReference(String serializedReferenceValue)
  {
    // References are always decoded as Person records regardless of the field.
    FieldDTO.FieldRecordType type = FieldDTO.FieldRecordType.Person;
    List<String> refIds = type.getRecordsFromMultiRecord(serializedReferenceValue);
    // An empty result gives an empty string, not null.
    if (refIds.size() < 1) {
      return "";
    }
    List<String> refNames = new ArrayList();
    for (String id : refIds)
    {
      String name = type.getDisplayNameFromRecord(id);
      // Unresolved names stay as empty entries so the comma-separated list keeps one slot per id.
      refNames.add(name == null ? "" : name);
    }
    StringBuilder displayString = new StringBuilder();
    Iterator<String> iterator = refNames.iterator();
    if (iterator.hasNext()) {
      displayString.append((String)iterator.next());
    }
    while (iterator.hasNext()) {
      displayString.append(", " + (String)iterator.next());
    }
    return displayString.toString();
  }
  
  public static Date getDateFromFieldValue(String fieldValue, Date defaultValue)
  {
    if (StringUtil.isNullOrEmpty(fieldValue)) {
      return defaultValue;
    }
    try
    {
      // Field dates are stored as epoch milliseconds in text form.
      Long result = Long.parseLong(new String(fieldValue));return new Date(result.longValue());
    }
    catch (Exception localException) {}
    return defaultValue;
  }
  
  public static Number getNumberFromFieldValue(String fieldValue, String format)
  {
    if ((fieldValue == null) || (fieldValue.equals(""))) {
      return null;
    }
    // Unparseable text yields 0.0 rather than null; only null or empty input gives null.
    double result = 0.0D;
    try
    {
      result = Double.parseDouble(fieldValue);
    }
    catch (Exception localException) {}
    return Double.valueOf(result);
  }
  
  public static UserPickerViewDTO deserializeUser(String value, Map<String, UserPickerViewDTO> collaboratorMap)
  {
    // A null map or an empty value gives null before the record id is parsed.
    if ((StringUtil.isNullOrEmpty(value)) || (collaboratorMap == null)) {
      return null;
    }
    String userId = FieldDTO.FieldRecordType.UserProfile.getIdFromRecord(value);
    if (userId == null) {
      return null;
    }
    return (UserPickerViewDTO)collaboratorMap.get(userId);
  }
  
  public static String getDisplayStringForSerializedUser(String value, Map<String, UserPickerViewDTO> collaboratorMap)
  {
    if ((value == null) || (collaboratorMap == null)) {
      return "";
    }
    UserPickerViewDTO userPvDto = deserializeUser(value, collaboratorMap);
    if ((userPvDto == null) || (userPvDto.getPrettyDescription() == null)) {
      return "";
    }
    return userPvDto.getPrettyDescription();
  }
}

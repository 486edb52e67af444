/*
 * Turns serialized field values stored on list members into display strings, dates, numbers and
 * user records. Each ValueGetter reads one field from an EntityListMemberDTO and passes the raw
 * string through one of the static helpers here. The getters have no constructors, so code in the
 * same package sets their fields before getValue is called. SwitchIndexes holds lookup tables that
 * translate enum ordinals into switch case numbers.
 */
package com.calvovik.dto.client.utils;

import com.calvovik.dto.client.EntityListDTO;
import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.FieldDTO;
import com.calvovik.dto.client.StatusOptionDTO;
import com.calvovik.dto.client.UserPickerViewDTO;
import com.calvovik.dto.client.ValueGetter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FieldColumnUtil
{
  public static enum EntityListColumnType
  {
    /**
     * Owner gets no slot in SwitchIndexes.columnTypeIndex, so it maps to 0 there.
     */
    DateDisplay, DatePicker, DropDown, MultiList, NumberDisplay, NumberEdit, Person, PersonName, Status, Text, TextEdit, FilePicker, CalendarText, CalendarDateDisplay, User, MultiUser, Owner;
  }
  
  /**
   * Shared default for DateValueGetter: each member with a missing or unparseable date receives
   * this same Date instance.
   */
  static Date JANUARY_1ST_1970 = new Date(0L);
  

  public static String getDisplayStringForSerializedReference(String serializedReferenceValue)
  {
    // Values are always decoded as Person records, whatever the field.
    FieldDTO.FieldRecordType type = FieldDTO.FieldRecordType.Person;
    List<String> refIds = type.getRecordsFromMultiRecord(serializedReferenceValue);
    if (refIds.size() < 1) {
      return "";
    }
    List<String> refNames = new ArrayList();
    for (String id : refIds)
    {
      // An id with no display name adds an empty string, so names stay in the same order as ids.
      String name = type.getDisplayNameFromRecord(id);
      refNames.add(name == null ? "" : name);
    }
    StringBuilder displayString = new StringBuilder();
    Iterator<String> iterator = refNames.iterator();
    // Names are joined with ", " between them: names A, null, B give "A, , B".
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
      // The text is read as epoch milliseconds, so "86400000" gives one day after the epoch; any
      // parse failure falls through to defaultValue.
      Long result = Long.parseLong(new String(fieldValue));return new Date(result.longValue());
    }
    catch (Exception e) {}
    return defaultValue;
  }
  
  public static Number getNumberFromFieldValue(String fieldValue, String format)
  {
    // Empty input gives null, but unparseable text such as "abc" gives 0.0, because the caught
    // exception leaves result at its starting value.
    if ((fieldValue == null) || (fieldValue.equals(""))) {
      return null;
    }
    double result = 0.0D;
    try
    {
      result = Double.parseDouble(fieldValue);
    }
    catch (Exception e) {}
    return Double.valueOf(result);
  }
  
  public static UserPickerViewDTO deserializeUser(String value, Map<String, UserPickerViewDTO> collaboratorMap)
  {
    if ((StringUtil.isNullOrEmpty(value)) || (collaboratorMap == null)) {
      return null;
    }
    // The value is decoded as a UserProfile record; a missing id, or an id absent from the map,
    // yields null.
    String userId = FieldDTO.FieldRecordType.UserProfile.getIdFromRecord(value);
    if (userId == null) {
      return null;
    }
    return (UserPickerViewDTO)collaboratorMap.get(userId);
  }
  
  public static String getDisplayStringForSerializedUser(String value, Map<String, UserPickerViewDTO> collaboratorMap)
  {
    // Every miss, from null input to a user without a description, returns "" instead of null.
    if ((value == null) || (collaboratorMap == null)) {
      return "";
    }
    UserPickerViewDTO userPvDto = deserializeUser(value, collaboratorMap);
    if ((userPvDto == null) || (userPvDto.getPrettyDescription() == null)) {
      return "";
    }
    return userPvDto.getPrettyDescription();
  }
  
  /**
   * Returns the member's field value unchanged, with no parsing.
   */
  static final class RawValueGetter
    implements ValueGetter<String>
  {
    /**
     * Id of the field to read; it must be set before getValue is called.
     */
    String fieldId;

    public String getValue(EntityListMemberDTO model)
    {
      return model.getFieldValue(this.fieldId);
    }
  }

  static final class NumberValueGetter
    implements ValueGetter<Number>
  {
    /**
     * Must be set before getValue, which dereferences it for both the id and the format.
     */
    FieldDTO field;

    public Number getValue(EntityListMemberDTO model)
    {
      // Empty values give null and unparseable ones 0.0, as in getNumberFromFieldValue.
      return FieldColumnUtil.getNumberFromFieldValue(model.getFieldValue(this.field.getId()), this.field.getFormat());
    }
  }

  static final class ListPositionValueGetter
    implements ValueGetter<Number>
  {
    FieldDTO field;

    public Number getValue(EntityListMemberDTO model)
    {
      String fieldValue = model.getFieldValue(this.field.getId());
    
      // Position of the value within the field's option list; a value absent from the list gives
      // -1, as List.indexOf returns.
      return Integer.valueOf(this.field.getList().indexOf(fieldValue));
    }
  }

  static final class StatusOrdinalValueGetter
    implements ValueGetter<Number>
  {
    FieldDTO field;

    public Number getValue(EntityListMemberDTO model)
    {
      String fieldValue = model.getFieldValue(this.field.getId());
      // A null value and a value with no matching status option both give null rather than an
      // ordinal.
      if ((fieldValue != null) && (this.field.getStatusValues().containsKey(fieldValue))) {
        return ((StatusOptionDTO)this.field.getStatusValues().get(fieldValue)).getOrdinal();
      }
      return null;
    }
  }

  static final class DateValueGetter
    implements ValueGetter<Date>
  {
    String fieldId;

    public Date getValue(EntityListMemberDTO model)
    {
      // A missing or unparseable date becomes epoch zero rather than null.
      return FieldColumnUtil.getDateFromFieldValue(model.getFieldValue(this.fieldId), FieldColumnUtil.JANUARY_1ST_1970);
    }
  }

  static final class UserDisplayValueGetter
    implements ValueGetter<String>
  {
    FieldDTO field;
    EntityListDTO list;

    public String getValue(EntityListMemberDTO model)
    {
      // Resolves the user against the owning list's collaborator map; users that cannot be
      // resolved show as an empty string.
      return FieldColumnUtil.getDisplayStringForSerializedUser(model.getFieldValue(this.field.getId()), this.list.getCollaboratorMap());
    }
  }

  static final class ReferenceDisplayValueGetter
    implements ValueGetter<String>
  {
    FieldDTO field;

    public String getValue(EntityListMemberDTO model)
    {
      // Renders multi-record values as comma-separated Person display names.
      return FieldColumnUtil.getDisplayStringForSerializedReference(model.getFieldValue(this.field.getId()));
    }
  }

  // Maps enum ordinals to the case indexes used by switches over these enums
  static class SwitchIndexes
  {
    /**
     * Each table is sized from its enum's values(), so every ordinal indexes within range;
     * ordinals given no case keep the default 0.
     */
    static final int[] columnTypeIndex = new int[FieldColumnUtil.EntityListColumnType.values().length];
    static final int[] fieldTypeIndex;
    static final int[] fieldDataTypeIndex;

    static
    {
      // Catching NoSuchFieldError lets the table still build if this constant is absent from the
      // enum at run time; that entry then stays 0.
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.Status.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.DateDisplay.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.DatePicker.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.DropDown.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.MultiList.ordinal()] = 5;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.NumberDisplay.ordinal()] = 6;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.NumberEdit.ordinal()] = 7;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.Person.ordinal()] = 8;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.PersonName.ordinal()] = 9;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.Text.ordinal()] = 10;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.TextEdit.ordinal()] = 11;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.FilePicker.ordinal()] = 12;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.CalendarDateDisplay.ordinal()] = 13;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.CalendarText.ordinal()] = 14;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.User.ordinal()] = 15;
      } catch (NoSuchFieldError e) {}
      try {
        columnTypeIndex[FieldColumnUtil.EntityListColumnType.MultiUser.ordinal()] = 16;
      } catch (NoSuchFieldError e) {}
      // Case numbers here start at 1 as well, leaving 0 for types that have no case.
      fieldTypeIndex = new int[FieldDTO.FieldType.values().length];
      try {
        fieldTypeIndex[FieldDTO.FieldType.Status.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
        fieldTypeIndex[FieldDTO.FieldType.Metric.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
        fieldTypeIndex[FieldDTO.FieldType.File.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
        fieldTypeIndex[FieldDTO.FieldType.Person.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      try {
        fieldTypeIndex[FieldDTO.FieldType.Owner.ordinal()] = 5;
      } catch (NoSuchFieldError e) {}
      try {
        fieldTypeIndex[FieldDTO.FieldType.User.ordinal()] = 6;
      } catch (NoSuchFieldError e) {}
      try {
        fieldTypeIndex[FieldDTO.FieldType.Calendar.ordinal()] = 7;
      } catch (NoSuchFieldError e) {}
      try {
        fieldTypeIndex[FieldDTO.FieldType.Custom.ordinal()] = 8;
      } catch (NoSuchFieldError e) {}
      try {
        fieldTypeIndex[FieldDTO.FieldType.ItemLink.ordinal()] = 9;
      } catch (NoSuchFieldError e) {}
      // Data types follow the same scheme, numbered 1 to 8.
      fieldDataTypeIndex = new int[FieldDTO.FieldDataType.values().length];
      try {
        fieldDataTypeIndex[FieldDTO.FieldDataType.Text.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
        fieldDataTypeIndex[FieldDTO.FieldDataType.Date.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
        fieldDataTypeIndex[FieldDTO.FieldDataType.Numeric.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
        fieldDataTypeIndex[FieldDTO.FieldDataType.Boolean.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      try {
        fieldDataTypeIndex[FieldDTO.FieldDataType.Record.ordinal()] = 5;
      } catch (NoSuchFieldError e) {}
      try {
        fieldDataTypeIndex[FieldDTO.FieldDataType.MultiRecord.ordinal()] = 6;
      } catch (NoSuchFieldError e) {}
      try {
        fieldDataTypeIndex[FieldDTO.FieldDataType.MultiText.ordinal()] = 7;
      } catch (NoSuchFieldError e) {}
      try {
        fieldDataTypeIndex[FieldDTO.FieldDataType.Contact.ordinal()] = 8;
      } catch (NoSuchFieldError e) {}
    }
  }
}

package com.calvovik.dto.client.utils;

import com.calvovik.dto.client.FieldDTO;

// Maps enum ordinals to the case indexes used by switches over these enums
class FieldColumnUtil$8
{
  /**
   * Sized by the current enum, so reordering constants stays consistent at runtime.
   */
  static final int[] columnTypeIndex = new int[FieldColumnUtil.EntityListColumnType.values().length];
  static final int[] fieldTypeIndex;
  static final int[] fieldDataTypeIndex;

  static
  {
    // NoSuchFieldError is ignored so a constant missing from the enum at runtime leaves its slot 0
    // instead of failing class initialization.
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
      // CalendarDateDisplay gets 13 and CalendarText 14, unlike their declaration order; only the
      // case numbering depends on this.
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
    // Owner has no entry in the column table, so it maps to 0, the default case.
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
    // Data-type indexes are assigned independently of the field-type indexes; equal numbers across
    // tables are unrelated.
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

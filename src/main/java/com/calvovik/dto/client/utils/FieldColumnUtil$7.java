package com.calvovik.dto.client.utils;

import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.FieldDTO;
import com.calvovik.dto.client.ValueGetter;

final class FieldColumnUtil$7
  implements ValueGetter<String>
{
  FieldDTO field;

  /**
   * Joins referenced person names with commas for display.
   */
  public String getValue(EntityListMemberDTO model)
  {
    return FieldColumnUtil.getDisplayStringForSerializedReference(model.getFieldValue(this.field.getId()));
  }
}

package com.calvovik.dto.client.utils;

import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.ValueGetter;

final class FieldColumnUtil$1
  implements ValueGetter<String>
{
  /**
   * The model is read by this field id alone, returned raw.
   */
  String fieldId;

  public String getValue(EntityListMemberDTO model)
  {
    return model.getFieldValue(this.fieldId);
  }
}

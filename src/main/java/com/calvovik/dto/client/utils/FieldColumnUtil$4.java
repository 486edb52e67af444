package com.calvovik.dto.client.utils;

import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.FieldDTO;
import com.calvovik.dto.client.StatusOptionDTO;
import com.calvovik.dto.client.ValueGetter;

final class FieldColumnUtil$4
  implements ValueGetter<Number>
{
  FieldDTO field;

  /**
   * Sorts statuses by their configured ordinal; missing or unknown values give null.
   */
  public Number getValue(EntityListMemberDTO model)
  {
    String fieldValue = model.getFieldValue(this.field.getId());
    if ((fieldValue != null) && (this.field.getStatusValues().containsKey(fieldValue))) {
      return ((StatusOptionDTO)this.field.getStatusValues().get(fieldValue)).getOrdinal();
    }
    return null;
  }
}

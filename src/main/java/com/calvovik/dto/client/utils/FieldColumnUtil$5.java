package com.calvovik.dto.client.utils;

import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.ValueGetter;

import java.util.Date;

final class FieldColumnUtil$5
  implements ValueGetter<Date>
{
  String fieldId;

  public Date getValue(EntityListMemberDTO model)
  {
    // Missing or bad dates fall back to the epoch, so they sort earliest.
    return FieldColumnUtil.getDateFromFieldValue(model.getFieldValue(this.fieldId), FieldColumnUtil.JANUARY_1ST_1970);
  }
}

package com.calvovik.dto.client.utils;

import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.FieldDTO;
import com.calvovik.dto.client.ValueGetter;

final class FieldColumnUtil$2
  implements ValueGetter<Number>
{
  FieldDTO field;

  public Number getValue(EntityListMemberDTO model)
  {
    // The format is passed along but the parse ignores it.
    return FieldColumnUtil.getNumberFromFieldValue(model.getFieldValue(this.field.getId()), this.field.getFormat());
  }
}

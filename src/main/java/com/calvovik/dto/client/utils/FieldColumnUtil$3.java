package com.calvovik.dto.client.utils;

import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.FieldDTO;
import com.calvovik.dto.client.ValueGetter;

final class FieldColumnUtil$3
  implements ValueGetter<Number>
{
  FieldDTO field;

  public Number getValue(EntityListMemberDTO model)
  {
    // Ranks by position in the field's option list; a value not in the list gives -1.
    String fieldValue = model.getFieldValue(this.field.getId());
    
    // A null value also yields -1 unless the list holds null.
    return Integer.valueOf(this.field.getList().indexOf(fieldValue));
  }
}

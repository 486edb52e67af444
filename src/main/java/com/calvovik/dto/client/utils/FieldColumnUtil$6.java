package com.calvovik.dto.client.utils;

import com.calvovik.dto.client.EntityListDTO;
import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.FieldDTO;
import com.calvovik.dto.client.ValueGetter;

final class FieldColumnUtil$6
  implements ValueGetter<String>
{
  FieldDTO field;
  EntityListDTO list;

  /**
   * Resolves the stored user against the list's collaborator map; an unknown user gives "".
   */
  public String getValue(EntityListMemberDTO model)
  {
    return FieldColumnUtil.getDisplayStringForSerializedUser(model.getFieldValue(this.field.getId()), this.list.getCollaboratorMap());
  }
}

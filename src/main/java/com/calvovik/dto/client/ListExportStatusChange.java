/*
 * Status update for a list export, with the list id, a status string and a sheet URL; it is usable
 * as a user-message payload and a UmqValue. equals and hashCode cover these three fields plus the
 * superclass state.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

@SuppressWarnings("unused")
public class ListExportStatusChange extends AbstractDTO implements UserMessagePayload, UmqValue
{
  private String listId;
  private String status;
  private String sheetUrl;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    // Checks the superclass first, so the inherited state must match as well.
    if (!super.equals(o)) return false;

    ListExportStatusChange that = (ListExportStatusChange) o;

    // In each field check, two nulls count as equal, and a null against a non-null counts as
    // unequal.
    if (listId != null ? !listId.equals(that.listId) : that.listId != null) return false;
    if (status != null ? !status.equals(that.status) : that.status != null) return false;
    if (sheetUrl != null ? !sheetUrl.equals(that.sheetUrl) : that.sheetUrl != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Starts from the superclass hash and folds in each field with multiplier 31, counting null as
    // 0, so it matches equals.
    int result = super.hashCode();
    result = 31 * result + (listId != null ? listId.hashCode() : 0);
    result = 31 * result + (status != null ? status.hashCode() : 0);
    result = 31 * result + (sheetUrl != null ? sheetUrl.hashCode() : 0);
    return result;
  }
}

/*
 * Filter state for a list view: member ids, per-field value lists, a query and a time-zone offset.
 * The setters store the given references directly.
 */
package com.calvovik.dto.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings("unused")
public class ListFilterStateDTO
{
  HashSet<String> memberIds;
  HashMap<String, List<String>> fieldFilters;
  String query;
  int timeZoneOffset;

  public void setFieldFilters(HashMap<String, List<String>> filters)
  {
    fieldFilters = filters;
  }

  public void setQuery(String q)
  {
    query = q;
  }

}

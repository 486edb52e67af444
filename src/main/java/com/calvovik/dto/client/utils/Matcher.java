/*
 * Stores two final flags, substring matching and AND-joined clauses; the default constructor
 * enables substring matching only.
 */
package com.calvovik.dto.client.utils;

public class Matcher
{
  private final boolean _substringMatch;
  private final boolean _andClauses;
  
  public Matcher()
  {
    this(true, false);
  }
  
  public Matcher(boolean substringMatch, boolean andClauses)
  {
    this._substringMatch = substringMatch;
    this._andClauses = andClauses;
  }
}

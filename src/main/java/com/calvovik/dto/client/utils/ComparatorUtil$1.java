package com.calvovik.dto.client.utils;

import java.util.Comparator;

/**
 * Compares by natural ordering; throws if the first argument is null.
 */
final class ComparatorUtil$1
  implements Comparator<Comparable>
{
  public int compare(Comparable paramComparable1, Comparable paramComparable2)
  {
    return paramComparable1.compareTo(paramComparable2);
  }
}

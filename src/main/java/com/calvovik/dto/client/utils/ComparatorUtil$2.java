package com.calvovik.dto.client.utils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class ComparatorUtil$2
  implements Comparator<Object>
{
  Comparator fallback;
  List list;

  /**
   * Equal arguments return 0 before the list is scanned, so an element never outranks itself.
   */
  public int compare(Object paramObject1, Object paramObject2)
  {
    if (paramObject1.equals(paramObject2)) {
      return 0;
    }
    // Whichever argument appears first in the list sorts to the top
    Iterator localIterator = this.list.iterator();
    while (localIterator.hasNext())
    {
      Object localObject = localIterator.next();
      if (paramObject1.equals(localObject)) {
        return -1;
      }
      if (paramObject2.equals(localObject)) {
        return 1;
      }
    }
    // Neither argument is listed: defer to the fallback, then natural order, else treat as equal.
    if (this.fallback != null) {
      return this.fallback.compare(paramObject1, paramObject2);
    }
    if ((paramObject1 instanceof Comparable)) {
      return ((Comparable)paramObject1).compareTo(paramObject2);
    }
    return 0;
  }
}

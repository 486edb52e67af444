/*
 * Provides two comparators: one delegates to compareTo, and one ranks objects by their position in
 * a list. ListOrder's fields have no constructor or setter here, so code in the same package must
 * set list, and optionally fallback, before use.
 */
package com.calvovik.dto.client.utils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ComparatorUtil {
    public static final int SORT_FIRST_ARG_TO_TOP = -1;
    public static final int SORT_SECOND_ARG_TO_TOP = 1;

    static final class NaturalOrder
      implements Comparator<Comparable>
    {
      public int compare(Comparable first, Comparable second)
      {
        return first.compareTo(second);
      }
    }

    static final class ListOrder
      implements Comparator<Object>
    {
      Comparator fallback;
      List list;

      public int compare(Object first, Object second)
      {
        if (first.equals(second)) {
          return 0;
        }
        // Whichever argument appears first in the list sorts to the top
        Iterator it = this.list.iterator();
        while (it.hasNext())
        {
          Object listed = it.next();
          if (first.equals(listed)) {
            // With list [B, A], compare(A, B) meets B first and returns 1, so B sorts above A; any
            // listed object outranks an unlisted one.
            return SORT_FIRST_ARG_TO_TOP;
          }
          if (second.equals(listed)) {
            return SORT_SECOND_ARG_TO_TOP;
          }
        }
        // Neither argument is listed: fallback decides, else first's compareTo, else a tie.
        if (this.fallback != null) {
          return this.fallback.compare(first, second);
        }
        if ((first instanceof Comparable)) {
          return ((Comparable)first).compareTo(second);
        }
        return 0;
      }
    }
}

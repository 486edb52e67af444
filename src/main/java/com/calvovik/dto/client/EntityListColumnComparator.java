/*
 * Orders list members by one extracted column value, for sorting a list by a chosen column.
 * compare handles nulls first, members and then values. It then picks a strategy from the first
 * value's runtime type: case-insensitive text, numeric, or natural Comparable order, with a tie as
 * the fallback.
 */
package com.calvovik.dto.client;

import java.util.Comparator;

public class EntityListColumnComparator<V> implements Comparator<EntityListMemberDTO> {

    /**
     * Changes only where nulls land: false puts null members and values last and true puts them
     * first; non-null values are not reversed here.
     */
    boolean reverse;

    @Override
    public int compare(EntityListMemberDTO m1, EntityListMemberDTO m2) {
        if (m1 == m2) return 0;
        if (m1 == null) return !reverse ? 1 : -1;
        if (m2 == null) return reverse ? 1 : -1;

        V v1 = valueGetter.getValue(m1);
        V v2 = valueGetter.getValue(m2);
        if (v1 == v2) return 0;
        if (v1 == null) return !reverse ? 1 : -1;
        if (v2 == null) return reverse ? 1 : -1;

        if (v1 instanceof String)
            return String.CASE_INSENSITIVE_ORDER.compare(v1.toString(), v2.toString());

        if (v1 instanceof Number && v2 instanceof Number)
            return compareNumbers((Number) v1, (Number) v2);

        if (v1 instanceof Comparable && v2 instanceof Comparable)
            return ((Comparable<V>) v1).compareTo(v2);
        return 0;
    }

    /**
     * Example: Integer 3 and Long 3 differ in class, so both become 3.0 and tie.
     */
    private int compareNumbers(Number n1, Number n2) {
        // same-typed numbers are compared directly to avoid precision loss through double
        if (n2.getClass().equals(n1.getClass()) && n1 instanceof Comparable) {
            return ((Comparable<Number>) n1).compareTo(n2);
        }
        if (n1.doubleValue() < n2.doubleValue()) return -1;
        if (n1.doubleValue() > n2.doubleValue()) return 1;
        return 0;
    }

    private ValueGetter<V> valueGetter;

}

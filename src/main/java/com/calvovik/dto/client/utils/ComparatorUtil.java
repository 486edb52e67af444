package com.calvovik.dto.client.utils;

public class ComparatorUtil {
    /**
     * Comparator return values: negative puts the first argument ahead of the second.
     */
    public static final int SORT_FIRST_ARG_TO_TOP = -1;
    public static final int SORT_SECOND_ARG_TO_TOP = 1;
}

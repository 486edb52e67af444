/*
 * Holds one shared, fixed set of task type strings.
 */
package com.calvovik.dto.client.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TaskExCommonUtils {

    /**
     * Wrapped as unmodifiable, so add or remove calls throw UnsupportedOperationException, and
     * lookups are exact and case-sensitive.
     */
    public static final Set<String> WHITELISTED_TASK_TYPES = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(
                    "fup",
                    "fup.sugg",
                    "fup.sugg2",
                    "todo",
                    "shr.req")));

}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.calvovik.dto.client.utils;

public class StatsUtil {
}

/*
 * Small null-aware string helpers for equality, emptiness checks, default values, log text and
 * joining.
 */
package com.calvovik.dto.client.utils;

public class StringUtil
{
  /**
   * True when both are null or both hold the same characters.
   */
  public static boolean equals(String s1, String s2)
  {
    return LangUtil.safeEqual(s1, s2);
  }

  public static boolean isNullOrEmpty(String value)
  {
    // A string of only spaces counts as not empty.
    return (value == null) || value.isEmpty();
  }

  /**
   * Null becomes the empty string; anything else is returned as is.
   */
  public static String emptyOrValue(String value)
  {
    return value == null ? "" : value;
  }

  /**
   * For log and debug text: "null" for null, "empty" for the empty string, else the value.
   */
  public static String nullEmptyOrValue(String value)
  {
    if (value == null) {
      return "null";
    }
    // A value that is literally "null" or "empty" prints the same as those two cases.
    return value.isEmpty() ? "empty" : value;
  }

  /**
   * Joins the items with the separator between them; null items are written as "null". An empty
   * or null array gives the empty string.
   */
  public static String implodeArray(String[] items, String separator)
  {
    StringBuilder sb = new StringBuilder();
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        // The separator goes before every item except the first, so none trails. For example,
        // {"a", null, "b"} with ", " gives "a, null, b".
        if (i > 0) {
          sb.append(separator);
        }
        sb.append(items[i]);
      }
    }
    return sb.toString();
  }
}

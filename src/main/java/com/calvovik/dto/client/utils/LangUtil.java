/*
 * Null-tolerant helpers: equality in which two nulls match, and picking the first non-null value.
 */
package com.calvovik.dto.client.utils;

public class LangUtil
{
  public static boolean safeEqual(Object o1, Object o2)
  {
    return (o1 == o2) || ((o1 != null) && (o1.equals(o2)));
  }
  
  public static <T> T coalesce(T o1, T o2)
  {
    return o1 == null ? o2 : o1;
  }
}

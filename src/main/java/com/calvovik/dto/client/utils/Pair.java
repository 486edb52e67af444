/*
 * The public final fields are set once in the constructor and are read directly, with no getters.
 */
package com.calvovik.dto.client.utils;

/**
 * Two values kept together.
 */
public class Pair<L, R>
{
  public final L left;
  public final R right;

  public Pair(L left, R right)
  {
    this.left = left;
    this.right = right;
  }
}

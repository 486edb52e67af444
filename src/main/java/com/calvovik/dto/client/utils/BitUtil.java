/*
 * Declares an empty public utility class with no fields or methods.
 */
package com.calvovik.dto.client.utils;

public class BitUtil {}

/*
 * Defines a class with no members beyond those it inherits from Object.
 */
package com.calvovik.crmprovider.salesforce;

public class ValidForBitSet {
}

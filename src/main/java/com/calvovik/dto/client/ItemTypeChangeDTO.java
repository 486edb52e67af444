/*
 * A change record that takes all its state from AbstractChangeDTO and is marked usable as a
 * UmqValue.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;

public class ItemTypeChangeDTO extends AbstractChangeDTO implements UmqValue
{
}

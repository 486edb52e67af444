/*
 * Empty abstract base type, held by the wrap DTO as its riqNotification.
 */
package com.calvovik.dto.client.ChromeExtension;

public abstract class AbstractPushNotification {
}

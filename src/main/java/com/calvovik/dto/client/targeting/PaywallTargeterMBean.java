/*
 * Interface that PaywallTargeterDTO implements; it declares no operations.
 */
package com.calvovik.dto.client.targeting;

public interface PaywallTargeterMBean {
}

/*
 * Serializable paywall targeter holding a String-keyed organization fetcher and a volatile enabled
 * flag that the constructor sets to false; it also defines the ENABLED and DISABLED strings.
 */
package com.calvovik.dto.client.targeting;

import com.calvovik.dto.client.OrganizationDTO;

import java.io.Serializable;

public class PaywallTargeterDTO implements Targeter, PaywallTargeterMBean, Serializable {
	public static final String ENABLED = "enabled";
	public static final String DISABLED = "disabled";

	private Fetcher<String, OrganizationDTO> _fetcher;
	private volatile boolean _paywallEnabled;

	public PaywallTargeterDTO() {
		_paywallEnabled = false;
	}

}

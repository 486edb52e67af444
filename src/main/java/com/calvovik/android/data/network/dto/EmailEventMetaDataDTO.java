/*
 * Serializable body listing an email's addresses and, separately, its Bcc addresses.
 */
package com.calvovik.android.data.network.dto;

import java.io.Serializable;
import java.util.Set;

public class EmailEventMetaDataDTO implements Serializable {

    public Set<String> allEmailBccs;
    public Set<String> allEmailAddresses;

}

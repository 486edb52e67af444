/*
 * Client details for tracking events: device, carrier, network, OS, app version and build, client
 * name and IP, plus a free-form string map.
 */
package com.calvovik.dto.client.tracking.common;

import java.util.Map;

public class ClientInfo {

    public ClientInfo() {

    }

    public String carrier;
    public String agent;
    public String network;
    public String model;
    public String osVersion;
    public String osName;
    public String appVersion;
    public String appBuild;
    public String manufacturer;
    public String clientName;
    public String ip;

    public Map<String, String> clientInfoDetails;

}

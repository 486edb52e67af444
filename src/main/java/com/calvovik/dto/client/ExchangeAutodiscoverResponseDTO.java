/*
 * Result of an autodiscovery: the server URL and version numbers, success and auth-failure flags,
 * and on failure a reason, details and an EwsErrorEnum kind.
 */
package com.calvovik.dto.client;

import java.util.List;

public class ExchangeAutodiscoverResponseDTO extends AbstractDTO {

    private String domain;
    private int majorVersion;
    private int minorVersion;
    private int majorBuild;
    private int minorBuild;
    private String url;
    private boolean succeeded;
    private boolean authfailed;
    private List<String> detail;
    private String failureReason;
    private String version;
    private EwsErrorEnum ewsError;
}

/*
 * Lists kinds of failure when connecting to an EWS server, each paired with a fixed,
 * human-readable message.
 */
package com.calvovik.dto.client;

public enum EwsErrorEnum {

    Auth("Error in Authorizing user"),
    AutoDiscovery("Error in AutoDiscovery of server"),
    TimeOutAutoDiscovery("Time out during AutoDiscovery of server"),
    EwsServerError("Unable to contact your server. Contact your administrator."),
    UnknownError("We're having trouble contacting your EWS server"),
    InvalidServerUrl("Invalid server url. Contact your administrator."),
    EwsConnectionAttemptMonitor("EwsConnectionAttemptMonitor issue."),
    EwsVerifyError("Error Verifying Connection"),
    CertError("SSL certificate issue with Exchange instance");

    private String errorMessage;

    /**
     * The message is fixed per constant when the enum class initializes and cannot be supplied
     * from outside.
     */
    private EwsErrorEnum(String message){
        errorMessage=message;
    }

}

package com.calvovik.dto.client;

/**
 * A page of folder items between startTime and endTime.
 */
public class ExchangeQueryDTO extends ExchangeRequestBaseDTO {

    // get All items since the given time
    private long startTime;

    // get All items before the given time
    private long endTime;

    // Search within the given folder
    private String folderName;

    // folder item class
    private String itemClass; // like IPM.Note, IPM.Appointment

    // need to retrieve full body?
    private boolean includeBody;

    //Pagination
    private int offset;
    private int pageSize;

    /**
     * Writes only the email from the credentials, never the token or password. The offset is left
     * out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ExchangeRequestDTO{");
        sb.append("url='").append(url).append('\'');
        sb.append(", email=").append(credentials != null ? credentials.getEmail() : "null").append(", ");
        sb.append("start=").append(startTime);
        sb.append(", end=").append(endTime);
        sb.append(", pageSize=").append(pageSize);
        sb.append(", folder=").append(folderName);
        sb.append('}');
        return sb.toString();
    }
}

/*
 * Request for an Exchange fetch. It adds to the inherited base request fields: paging (offset,
 * pageSize), crawl bounds and a limit, a data source URI, a crawler type and a trace flag that
 * starts false.
 */
package com.calvovik.dto.client;

public class ExchangeRequestDTO extends ExchangeRequestBaseDTO {
    private int offset;
    private int pageSize;

    private long newestCrawled;
    private long oldestCrawled;
    private long limitCrawl;

    private String dataSourceUri;

    private String crawlerType;
    private boolean enableTrace = false;

    @Override
    public String toString() {
        // Prints the inherited url and the credentials' data source id, under the label email, or
        // the text null when credentials is absent. dataSourceUri, crawlerType and enableTrace are
        // left out.
        return "ExchangeRequestDTO{" +
                "url='" + url + '\'' +
                ", email=" + (credentials != null ? credentials.getDataSourceId() : "null") +
                ", newestCrawled=" + newestCrawled +
                ", oldestCrawled=" + oldestCrawled +
                ", limitCrawl=" + limitCrawl +
                ", pageSize=" + pageSize +
                ", offset=" + offset +
                '}';
    }


}

/*
 * Records a boolean health flag for each of three stores, plus available and expected node counts.
 */
package com.calvovik.dto.client.activityreport;

public class HealthStatusReportDTO  {
    private boolean mongo;
    private boolean cassandra;
    private boolean redis;
    private int availableCassandraNodes;
    private int expectedCassandraNodes;

    public HealthStatusReportDTO() {
    
    }
}

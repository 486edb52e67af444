package com.calvovik.dto.client;

/**
 * A search property that is included by default and has its own sequence id.
 */
public class OrgSearchPropertyDTO extends PropertyDTO
{

  // sequence used to hand out a distinct id to each instance
  private static int propId = 0;
  private int id;
  private String kid;
  private boolean isIncluded;
  private EventContributionViewDTO.ContributionType contributionType;
  private EventContributionViewDTO.ContributionType originalContribution;
  private long eventCount;

  public OrgSearchPropertyDTO() {
    isIncluded = true;
    // The counter is static and not synchronized, so concurrent construction may repeat ids; ids
    // are 0, 1, 2 and so on per JVM.
    id = propId++;
  }


}

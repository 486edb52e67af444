/*
 * Options for logging an email: object ids grouped by type id, people ids keyed by email, a
 * Salesforce data-source id, attachment names, and flags for logging attachments or logging as an
 * email message.
 */
package com.calvovik.dto.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogEmailInfoDTO
{
  private Map<String,Set<String>> objectIdsByTypeId = new HashMap<String,Set<String>>();
  private Map<String,String> peopleIdsByEmail = new HashMap<String,String>();
  private String salesforceDsId;
  private List<String> attachmentFilenames;
  private boolean shouldLogAttachments;
  private boolean shouldLogAsEmailMessage = false;
  private Map<String,Map<String,String>> otherAddressObjectIdsByTypeId;
}

/*
 * Records one notable moment for an element: its kind, a time, free-form string properties, and
 * the keys of the list, element and user it belongs to. Sentiment-change moments use the constants
 * below as one property key and its two values. toString prints every field, for logging.
 */
package com.calvovik.dto.client;

import java.util.HashMap;
import java.util.Map;

public class ImportantMomentDTO extends AbstractDTO
{
  /**
   * Key into properties whose value is PROPVAL_SENTI_CHANGE_UP or PROPVAL_SENTI_CHANGE_DOWN.
   */
  public static final String PROPKEY_SENTI_CHANGE_DIR = "PSCD";
  public static final String PROPVAL_SENTI_CHANGE_UP = "up";
  public static final String PROPVAL_SENTI_CHANGE_DOWN = "dn";

  private static final long serialVersionUID = 6625328948712798389L;

  private MomentType type;
  private Long time;
  /**
   * Starts as an empty map, never null, so toString and readers can use it without a null check.
   */
  private Map<String, String> properties = new HashMap<String,String>();
  private String listKey;
  private String elmKey;
  private String userKey;

  public static enum MomentType
  {
    ELM_CREATED,
    ELM_PLAYPAUSED,
    ELM_PERSONS_CHANGED,
    ELM_STATUS_CHANGED,
    ELM_HIGH_FREQUENCY,
    ELM_INACTIVITY,
    ELM_MEETINGS_SCHEDULED,
    ELM_MEETINGS_RESCHEDULED,
    ELM_INTRODUCTION,
    ELM_SENTI_CHANGE,
    ELM_CONTRACTERMS;
  }

  @Override
  public String toString()
  {
    return "ImportantMomentDTO [type=" + type + ", time=" + time
        + ", properties=" + properties + ", listKey=" + listKey + ", elmKey="
        + elmKey + ", userKey=" + userKey + "]";
  }
  
}

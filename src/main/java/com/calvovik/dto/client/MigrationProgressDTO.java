/*
 * Reports migration progress as processed, successful and total step counts, a state, and per-list
 * progress keyed by list name. It travels as a UmqValue and a user-message payload. toString
 * prints one line per list, then an overall summary line.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

import java.util.HashMap;
import java.util.Map;

public class MigrationProgressDTO implements UmqValue, UserMessagePayload
{
  public static enum MigrationProgressState
  {
    WAITING,
    INIT_CONFIGURE,
    CREATE_DATA,
    DONE
  }
  /*
   * Total Number of steps it has processed
  */
  private int processed;
  /*
   * Number of steps it has successfully executed
   */
  private int success;

  /*
   * Total number of steps
   */
  private int total;

  private MigrationProgressState state;

  private Map<String, MigrationListProgressDTO> progressByListNameMap;


  public MigrationProgressDTO()
  {
    // The map starts empty, so toString can iterate it even when no list progress was added.
    progressByListNameMap = new HashMap<String, MigrationListProgressDTO>();
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    // HashMap order is unspecified, so per-list lines can come in any order; for example, lists A
    // and B give two lines in either order, then the Progress line.
    for (Map.Entry<String, MigrationListProgressDTO> entry : progressByListNameMap.entrySet())
    {
      sb.append(entry.getKey() + " " + entry.getValue().toString());
      sb.append("\n");
    }

    sb.append("Progress - Processed: " + processed + ", Success: " + success + ", Total: " + total +
              ", State: " + state);

    return sb.toString();
  }

  /**
   * A non-static inner class, so each instance is tied to an enclosing MigrationProgressDTO.
   */
  class MigrationListProgressDTO
  {
    private int numProcessed;
    private boolean hasErrors;
    private int numSuccess;
    private int numTotal;

    public String toString()
    {
      return "Processed: " + numProcessed + ", Success: " + numSuccess + " , Total: " + numTotal;
    }
  }


}

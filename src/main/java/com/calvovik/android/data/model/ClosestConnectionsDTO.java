/*
 * Wraps a list of normalized connections behind one getter; nothing in this class sets it.
 */
package com.calvovik.android.data.model;

import java.util.List;

public class ClosestConnectionsDTO {
    private List<NormalizedConnectionDTO> connections;

    public List<NormalizedConnectionDTO> getConnections() {
        return connections;
    }
}

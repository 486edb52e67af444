/*
 * Derives a numeric connection status for a data source from three inputs: its server status, its
 * Exchange auth error flag, and a process-wide set of data source ids that lack an Exchange
 * password. That set is static and shared by every caller. noExchangePasswordSet replaces it
 * wholesale, and noExchangePasswordRemove drops one id.
 */
package com.calvovik.android.crm.prefs;

import com.calvovik.android.data.model.DataSource;
import com.calvovik.dto.client.DataSourceDTO;

import java.util.HashSet;
import java.util.Set;

public class DataSourceConnectionStatus {
    private static Set<String> sNoExchangePassword = new HashSet<>();

    /**
     * Maps a data source to a connection status: 0 deleted, 1 not connected yet, 2 connected,
     * 3 disabled, 4 needs attention, 5 missing Exchange password, 6 Exchange auth error.
     */
    public static int getConnectionStatusByDataSourceStatus(DataSource dataSource) {
        DataSourceDTO.DataSourceStatus dataSourceStatus = dataSource.getStatus();

        int connectionStatus;
        // Checks run in priority order and the first match wins. A null status reads as not
        // connected. A DELETED source that is in the password set reports 5, and one with an auth
        // error reports 6, instead of 0. Example: status DISABLED with an auth error gives 3.
        if (dataSourceStatus == null) {
            connectionStatus = 1;
        } else if (dataSourceStatus == DataSourceDTO.DataSourceStatus.DISABLED) {
            connectionStatus = 3;
        } else if (dataSourceStatus == DataSourceDTO.DataSourceStatus.NEEDSATTENTION) {
            connectionStatus = 4;
        } else if (noExchangePasswordContains(dataSource.getId())) {
            connectionStatus = 5;
        } else if (dataSource.getExchangeAuthError()) {
            connectionStatus = 6;
        } else if (dataSourceStatus == DataSourceDTO.DataSourceStatus.DELETED) {
            connectionStatus = 0;
        } else {
            connectionStatus = 2;
        }

        return connectionStatus;
    }

    public static void noExchangePasswordRemove(String dataSourceId) {
        sNoExchangePassword.remove(dataSourceId);
    }

    public static boolean noExchangePasswordContains(String dataSourceId) {
        return sNoExchangePassword.contains(dataSourceId);
    }

    public static void noExchangePasswordSet(Set<String> set) {
        // The given set is kept by reference, so later changes the caller makes to it are seen
        // here.
        sNoExchangePassword = set;
    }
}

/*
 * Loader that fetches the closest connections for either a person or a company contact. The two
 * factory methods each set one id and leave the other null, and loadInBackground picks the network
 * call from whichever id is non-null. It requests an auth token first and reloads on every start.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.suggestion.ContactConnectionResultsDTO;

public class ClosestConnectionsLoader extends AsyncTaskLoader<ContactConnectionResultsDTO> {

    private final String mPersonId;
    private final String mCompanyContactId;

    /**
     * Only personId is set, so loadInBackground takes the person branch.
     */
    public static ClosestConnectionsLoader newInstanceForPerson(Context context, String personId) {
        return new ClosestConnectionsLoader(context, personId, null);
    }

    /**
     * Only companyContactId is set, so the company branch is used.
     */
    public static ClosestConnectionsLoader newInstanceForAccount(Context context, String companyContactId) {
        return new ClosestConnectionsLoader(context, null, companyContactId);
    }

    private ClosestConnectionsLoader(Context context, String personId, String companyContactId) {
        super(context);

        mPersonId = personId;
        mCompanyContactId = companyContactId;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public ContactConnectionResultsDTO loadInBackground() {
        // The token is requested before the branch is chosen, even when neither id is set and null
        // is returned.
        String authToken = NetworkUtil.authTokenRequested();
        // A person id takes precedence if both were somehow set.
        if (mPersonId != null) {
            return NetworkUtil.fetchClosestContactConnections(authToken,
                                                              mPersonId,
                                                              getContext());
        } else if (mCompanyContactId != null) {
            return NetworkUtil.fetchClosestCompanyContactConnections(authToken,
                                                                     mCompanyContactId,
                                                                     getContext());
        } else {
            // Null is returned when neither id is set; the private constructor leaves this
            // reachable only if a factory is passed a null id.
            return null;
        }
    }
}

/*
 * Restores a stored DataSource by its id in the background, returning null without any lookup when
 * the id is null or empty.
 */
package com.calvovik.android.auth;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.providers.DataSources;

class OAuth2DataSourceLoader extends AsyncTaskLoader<DataSource> {

    private final String mDataSourceId;

    OAuth2DataSourceLoader(Context context, String dataSourceId) {
        super(context);
        mDataSourceId = dataSourceId;
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so each start repeats the lookup.
        forceLoad();
    }

    @Override
    public DataSource loadInBackground() {
        if (!TextUtils.isEmpty(mDataSourceId)) {
            return DataSources.restoreDataSourceWithRiqId(getContext(), mDataSourceId);
        }
        return null;
    }
}

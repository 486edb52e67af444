/*
 * Writes the hide-inbox and Exchange flags for one data source through DataSources.updateSettings
 * on a background thread and delivers the Integer that call returns. The write begins as soon as
 * the loader starts.
 */
package com.calvovik.android.data.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.providers.DataSources;

public class UpdateDataSourceSettingsLoader extends AsyncTaskLoader<Integer> {
    private String mDataSourceId;
    private boolean mHideInbox;
    private boolean mIsExchange;

    public UpdateDataSourceSettingsLoader(final Context context, final String dataSourceId,
                                          final boolean hideInbox, final boolean isExchange) {
        super(context);
        mDataSourceId = dataSourceId;
        mHideInbox = hideInbox;
        mIsExchange = isExchange;
    }

    @Override
    protected void onStartLoading() {
        // A load is forced on every start, so a restart repeats the update.
        forceLoad();
    }

    @Override
    public Integer loadInBackground() {
        return DataSources.updateSettings(getContext(), mDataSourceId, mHideInbox, mIsExchange);
    }
}

/*
 * Starts one background loader per entry in mUris, each running a query through the content
 * resolver, and counts finished loads so the activity closes once every URI has reported back.
 * Loader ids are the array indexes, which is how onCreateLoader maps an id back to its URI.
 */
package com.calvovik.android.crm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.android.email.provider.EmailProvider;
import com.calvovik.android.R;
import com.calvovik.android.data.providers.RIQContentConstants;

/**
 * Opens each database once through its provider so that pending migrations run,
 * then finishes when all of them have loaded.
 */
public class DatabaseMigrationActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<String> {

    private final Uri[] mUris = {
            RIQContentConstants.DATABASE_ENCRYPTION_CHECK_URI,
            EmailProvider.DATABASE_ENCRYPTION_CHECK_URI
    };
    /**
     * Not tied to loader ids; each onLoadFinished call adds one, and finish runs when the count
     * reaches mUris.length, which is 2 here.
     */
    private int mDatabasesLoaded = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.database_migration_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        for (int i = 0; i < mUris.length; i++) {
            getSupportLoaderManager().initLoader(i, null, this);
        }
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        if (id < mUris.length) {
            return new RIQDatabaseLoader(this, mUris[id]);
        }
        throw new IllegalArgumentException("Unknown loader id " + id);
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String uri) {
        mDatabasesLoaded++;
        if (mDatabasesLoaded == mUris.length) {
            finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }

    public static class RIQDatabaseLoader extends AsyncTaskLoader<String> {

        Uri mUri;

        public RIQDatabaseLoader(Context context, Uri uri) {
            super(context);
            mUri = uri;
        }

        @Override
        public String loadInBackground() {
            // Try-with-resources closes the cursor as soon as the query returns; only the query's
            // side effect matters, not its rows.
            try (Cursor cursor = getContext().getContentResolver().query(mUri, null, null, null, null)) {
                if (cursor != null) {
                    return mUri.toString();
                }

                // A null cursor is logged but still reported as done, so one failing provider does
                // not keep the activity open.
                Log.wtf("DBMigrationActivity", "Cursor is null");
                return mUri.toString();
            }
        }

        @Override
        protected void onStartLoading() {
            // Forces a fresh load each time loading starts, since this loader keeps no cached
            // result to deliver.
            super.forceLoad();
        }
    }
}

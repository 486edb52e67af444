/*
 * Decides on each resume where the app goes next: to DatabaseMigrationActivity when any existing
 * database still needs migrating, to the intro video when no account is logged in, or straight to
 * MainActivity. The IntroAnimation fragment calls back into onVideoSkip or onVideoComplete, and
 * both start AuthenticatorActivity for a result. Migration and main-app launches forward this
 * activity's intent extras. Only the main-app launch finishes this activity, so returning from
 * migration or authentication runs the same routing again.
 */
package com.calvovik.android.crm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatorActivity;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.data.security.DatabaseMigrationHelper;
import com.calvovik.android.ui.SupportFragmentUtil;
import com.calvovik.android.utils.AppCenterUtil;
import com.calvovik.tracking.TrackingClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity displays the introduction animation for the app. Upon completion of the animation,
 * or if the user touches the screen, the AuthenticatorActivity is launched.
 */
public class LauncherActivity extends AppCompatActivity {

    /**
     * File names looked up under the app's database directory; a name with no file on disk is
     * never passed to the migration helper.
     */
    public static final String[] mDatabaseNames = {"calvovik.db","EmailProvider.db","EmailProviderBody.db"};

    /**
     * Loads the IntroAnimation fragment
     */
    private void loadVideoFragment() {
        // Get the intro animation fragment
        IntroAnimation t = (IntroAnimation) getSupportFragmentManager().findFragmentByTag("IntroAnimation");
        // Reuses a fragment already registered under the tag instead of building a second
        // IntroAnimation.
        if (t == null) t = new IntroAnimation();
        SupportFragmentUtil.replaceFragment(getSupportFragmentManager(), R.id.frame_layout, t,
                "IntroAnimation", false, true);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        AppCenterUtil.registerAndCheckForUpdates(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than 42, including a cancelled AuthenticatorActivity, leaves this
        // activity open, and the next onResume routes again. The request code is not checked.
        if (resultCode == 42) {
            finish(); // Close down gracefully if this activity isn't needed
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Times one run of the migration check for the debug log; the check below runs again to
        // decide the route.
        long startTime = SystemClock.elapsedRealtimeNanos();
        checkIfNeedsMigration();
        long endTime = SystemClock.elapsedRealtimeNanos();

        Log.d("LauncherActivity", "Time: " + (endTime - startTime));

        // Migration is checked before login, so a logged-in user with an unmigrated database still
        // goes to the migration screen first.
        if (checkIfNeedsMigration()) {
            launchMigrationActivity();
        } else if (!RIQAccount.isLoggedIn(this)) {
            loadVideoFragment();
        } else {
            launchMainApp();
        }
    }

    /**
     * Returns true at the first existing database the helper flags. Example: if only calvovik.db
     * exists and the helper reports it migrated, the list holds one name, the loop finds nothing
     * and the result is false. With no database files at all, it returns false without reading
     * preferences.
     */
    private boolean checkIfNeedsMigration() {
        List<String> databasesToCheck = new ArrayList<>();
        for (String databaseName : mDatabaseNames) {
            File dbFile = getDatabasePath(databaseName);
            if (dbFile.exists()) {
                databasesToCheck.add(databaseName);
            }
        }

        if (databasesToCheck.isEmpty()) {
            Log.d("LauncherActivity", "No databases found on device");
            return false;
        }

        SharedPreferences preferences = getSharedPreferences("database_migration", MODE_PRIVATE);
        for (String databaseName : databasesToCheck) {
            if (DatabaseMigrationHelper.doesDatabaseNeedMigration(preferences, databaseName)) {
                Log.d("LauncherActivity", databaseName + " needs migration");
                return true;
            }
        }

        Log.d("LauncherActivity", "All databases migrated already");
        return false;
    }

    public void onVideoSkip() {
        TrackingClient.logEvent("intro_video_skipped", "IntroAnimation");
        showNextScreen();
    }

    /**
     * Callback when video animation finalizes.
     */
    public void onVideoComplete() {
        // Video has completed, move on to the next screen
        TrackingClient.logEvent("intro_video_finished", "IntroAnimation");
        showNextScreen();
    }

    private void showNextScreen() {
        Intent intent = new Intent(this, AuthenticatorActivity.class);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.anim_up, R.anim.anim_stay);
    }

    /**
     * Method to launch the main app
     */
    public void launchMainApp() {
        Intent intent = new Intent(this, MainActivity.class);
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        overridePendingTransition(R.anim.anim_stay, R.anim.animation_fade_out);
        finish();
    }


    private void launchMigrationActivity() {
        Intent intent = new Intent(this, DatabaseMigrationActivity.class);
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        overridePendingTransition(R.anim.anim_stay, R.anim.animation_fade_out);
    }
}

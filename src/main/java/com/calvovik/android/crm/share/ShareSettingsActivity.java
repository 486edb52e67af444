/*
 * Hosts ShareSettingsFragment under a toolbar with a close action and a save action, passing it
 * the conversation Uri from the launching Intent. Saving asks the fragment to save, then shows a
 * toast with the result and finishes whether or not the save worked. start builds the Intent that
 * carries the Uri.
 */
package com.calvovik.android.crm.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.calvovik.android.R;

public class ShareSettingsActivity extends AppCompatActivity {

  private ShareSettingsFragment mFragment;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_share_settings);
    Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
    // Navigation closes the screen without saving.
    actionBar.setNavigationIcon(R.drawable.riq_close);
    actionBar.setTitle(R.string.share_settings_title);

    actionBar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    actionBar.inflateMenu(R.menu.share_settings_menu);
    actionBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
          // Disabled so repeated taps cannot start a second save; it is never re-enabled because
          // the activity finishes in the callback.
          item.setEnabled(false);
          save();
        }
        // Returns true for every item, so every click counts as handled.
        return true;
      }
    });

    // The fragment is created only on first launch; after recreation the fragment manager restores
    // it and it is found again by its tag.
    if (savedInstanceState == null) {
      mFragment = ShareSettingsFragment.newInstance(getIntent().getData());
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.add(R.id.share_settings_fragment_container, mFragment, SHARE_SETTINGS_FRAGMENT_TAG);
      fragmentTransaction.commit();
    } else {
      mFragment = (ShareSettingsFragment)getSupportFragmentManager().findFragmentByTag(SHARE_SETTINGS_FRAGMENT_TAG);
    }
  }

  private void save() {
    mFragment.saveSettings(new ResultCallback() {
      @Override
      public void onResult(boolean success) {
        // A failure message stays on screen longer than a success message.
        Toast.makeText(ShareSettingsActivity.this, success ? R.string.share_settings_success : R.string.share_settings_failure,
            success ? Toast.LENGTH_SHORT :  Toast.LENGTH_LONG).show();
        finish();
      }
    });
  }

  public static void start(Context context, Uri uri) {
    Intent intent = new Intent(context, ShareSettingsActivity.class);
    intent.setData(uri);
    context.startActivity(intent);
  }

  private static final String SHARE_SETTINGS_FRAGMENT_TAG =
      "SHARE_SETTINGS_FRAGMENT_TAG";
}

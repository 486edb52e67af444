/*
 * Makes each calendar screen check for calendar read and write access when it is created. If
 * either is missing, it requests both together. If any is refused, the screen shows a message and
 * closes itself.
 */
package com.android.calendar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calvovik.android.R;

/**
 * Base of the calendar screens that read and write CalendarContract: it asks for the calendar
 * permissions when they are missing and closes the screen if they are refused.
 */
public abstract class AbstractCalendarActivity extends AppCompatActivity {
    private static final int REQUEST_CALENDAR_PERMISSIONS = 0x0CA1;
    private static final String[] CALENDAR_PERMISSIONS = {
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks only when at least one permission is missing; the answer arrives later in
        // onRequestPermissionsResult, and the screen keeps running until then.
        if (!hasCalendarPermissions()) {
            ActivityCompat.requestPermissions(this, CALENDAR_PERMISSIONS, REQUEST_CALENDAR_PERMISSIONS);
        }
    }

    /**
     * True only if every permission in the list is granted; the first one not granted ends the
     * loop with false.
     */
    protected boolean hasCalendarPermissions() {
        for (String permission : CALENDAR_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CALENDAR_PERMISSIONS) {
            // One refusal is enough to close the screen, while an empty result array leaves it
            // open.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.calendar_permission_denied, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
            return;
        }
        // Results for any other request code go to the base class untouched.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

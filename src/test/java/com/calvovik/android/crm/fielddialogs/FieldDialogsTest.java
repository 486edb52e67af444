/*
 * Drives the text, numeric and multi-select field editors through their real dialogs on a
 * Robolectric activity, and collects every value they report through FieldChangedInterface. The
 * text and numeric builders get the callback, the field and the current value directly. enter()
 * shows such a dialog, types into its first EditText, presses OK and idles the main looper, so
 * each call adds at most one entry to mChanges. The multi-select fragment reports to its target
 * fragment instead, so a FieldsScreen fragment is attached first and set as that target. Each test
 * compares the whole list of reported values, so a missing report or an extra one fails it.
 */
package com.calvovik.android.crm.fielddialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calvovik.android.data.model.Field;
import com.calvovik.dto.client.FieldDTO;
import com.calvovik.dto.client.UserPickerViewDTO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J33 list-member fields: the text and number editors report a value only when it really changed. */
@RunWith(RobolectricTestRunner.class)
public class FieldDialogsTest {

    private AppCompatActivity mActivity;
    private FieldDTO mField;
    private final List<String> mChanges = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final FieldChangedInterface mCallback = (field, value) -> mChanges.add(value);

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        mField = new FieldDTO();
        mField.setName("Stage");
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null if the
     * tree has none. enter() would then fail on the null.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void enter(AlertDialog.Builder builder, String text) {
        // show() creates the dialog's views, so getButton below returns the OK button rather than
        // null.
        AlertDialog dialog = builder.show();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the click handler posted before the test checks mChanges.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textIsTrimmedAndOnlyAChangeIsReported() {
        // The first entry trims to the current value "Acme", so nothing is reported. The second
        // trims to "Acme Corp", which differs, and is reported in its trimmed form.
        enter(new TextFieldDialogBuilder(mCallback, mField, "Acme", mActivity), "  Acme ");
        enter(new TextFieldDialogBuilder(mCallback, mField, "Acme", mActivity), "Acme Corp ");
        assertEquals(List.of("Acme Corp"), mChanges);
    }

    /** Receives the multi-select editor's result, as the member's fields screen does. */
    public static class FieldsScreen extends Fragment implements FieldChangedInterface {
        final List<String> mChanges = new ArrayList<>();

        @Override
        public void onFieldChanged(FieldDTO field, String value) {
            mChanges.add(value);
        }
    }

    private static UserPickerViewDTO user(String profileId, String name) {
        UserPickerViewDTO user = new UserPickerViewDTO();
        user.setProfileId(profileId);
        user.setName(name);
        return user;
    }

    @Test
    public void thePeopleEditorKeepsTheSavedPeopleOnOk() {
        Field team = new Field();
        team.setName("Team");
        team.setList(List.of("Ann Lee", "Cy Ho"));
        FieldsScreen screen = new FieldsScreen();
        // commitNow attaches the fragment at once, so it is in the fragment manager before it is
        // used as the editor's target.
        mActivity.getSupportFragmentManager().beginTransaction().add(screen, "fields").commitNow();
        // The saved value refers to profile id cy, which is the second user given, so the dialog
        // is expected to open with row 1 checked.
        MultiEnumDialogFragment editor = MultiEnumDialogFragment.newInstance(team, "up:cy",
                List.of(user("ann", "Ann Lee"), user("cy", "Cy Ho")));
        editor.setTargetFragment(screen, 1);
        editor.show(mActivity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();

        // Gets the AlertDialog that the dialog fragment showed, so its list and buttons can be
        // used.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(true, dialog.getListView().isItemChecked(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK with the saved selection unchanged must report nothing to the target.
        assertEquals(List.of(), screen.mChanges);
    }

    @Test
    public void aClearedNumberIsReportedAsEmpty() {
        // All three dialogs start from "5". Entering "5" again reports nothing, an empty entry is
        // reported as "", and " -7.5" is trimmed to "-7.5" before it is reported.
        enter(new NumericFieldDialogBuilder(mCallback, mField, "5", mActivity), "5");
        enter(new NumericFieldDialogBuilder(mCallback, mField, "5", mActivity), "");
        enter(new NumericFieldDialogBuilder(mCallback, mField, "5", mActivity), " -7.5");
        assertEquals(List.of("", "-7.5"), mChanges);
    }
}

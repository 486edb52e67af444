/*
 * Declares the callbacks of the compose insert bottom sheet: attach a file, pick a photo, take a
 * picture, and insert a location, availability, a template or a shortcut. Each method carries
 * BottomSheetCallback with the view id of its sheet entry, which pairs that entry with the method.
 */
package com.android.mail.compose;

import com.calvovik.android.R;
import com.calvovik.android.bottomsheet.BaseBottomSheetDialogListener;
import com.calvovik.android.bottomsheet.BottomSheetCallback;

/**
 * Interface for all click actions in the Compose insert bottom sheet
 */
public interface ComposeInsertBottomSheetListener extends BaseBottomSheetDialogListener {

    @BottomSheetCallback(R.id.compose_action_attach_file)
    void onAttachFile();

    @BottomSheetCallback(R.id.compose_action_pick_photo_from_gallery)
    void onPickPhotoFromGallery();

    @BottomSheetCallback(R.id.compose_action_take_picture)
    void onTakePicture();

    @BottomSheetCallback(R.id.compose_action_insert_location)
    void onInsertLocation();

    @BottomSheetCallback(R.id.compose_action_insert_availability)
    void onInsertAvailability();

    @BottomSheetCallback(R.id.compose_action_insert_salesforce_template)
    void onInsertSalesforceTemplate();

    @BottomSheetCallback(R.id.compose_action_insert_shortcut)
    void onInsertShortcut();
}

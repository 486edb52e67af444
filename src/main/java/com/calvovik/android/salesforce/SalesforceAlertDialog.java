/*
 * Shows a non-cancelable dialog with an optional icon, title, message and two buttons, built from
 * values collected in the nested Builder. create() only wraps the Builder. show() inflates the
 * layout, hides each part whose value is unset, displays the dialog and then optionally narrows
 * its window to a share of the screen width. Both buttons route to onClick(), which passes the
 * shown dialog to the listener; nothing here dismisses it, so the listener has to.
 */
package com.calvovik.android.salesforce;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calvovik.android.R;
import com.calvovik.android.ui.ViewUtil;

public class SalesforceAlertDialog implements View.OnClickListener {
    private Builder mBuilder;
    /**
     * Null until show() runs; each show() call builds and replaces it.
     */
    private Dialog mDialog;

    private SalesforceAlertDialog(Builder builder) {
        mBuilder = builder;
    }

    public void show() {
        // The custom theme styles the AlertDialog frame; the content comes from the layout
        // inflated below.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mBuilder.context, R.style.SalesforceDialogTheme);
        dialogBuilder.setCancelable(false);

        View dialogLayout = LayoutInflater.from(mBuilder.context).inflate(R.layout.sfdc_dialog_layout, null);
        ImageView dialogIcon = (ImageView) dialogLayout.findViewById(R.id.sfdc_dialog_icon);
        TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.sfdc_dialog_title);
        TextView dialogMessage = (TextView) dialogLayout.findViewById(R.id.sfdc_dialog_message);
        TextView positiveButton = (TextView) dialogLayout.findViewById(R.id.sfdc_dialog_button_primary);
        positiveButton.setOnClickListener(this);
        TextView negativeButton = (TextView) dialogLayout.findViewById(R.id.sfdc_dialog_button_secondary);
        negativeButton.setOnClickListener(this);

        // An icon of 0 means none was set, so the image view is removed from the layout.
        if (mBuilder.icon != 0) {
            dialogIcon.setImageResource(mBuilder.icon);
        } else {
            dialogIcon.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mBuilder.title)) {
            dialogTitle.setText(mBuilder.title);
        } else {
            dialogTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mBuilder.message)) {
            dialogMessage.setText(mBuilder.message);
        } else {
            dialogMessage.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mBuilder.positiveButton)) {
            positiveButton.setText(mBuilder.positiveButton);
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mBuilder.negativeButton)) {
            negativeButton.setText(mBuilder.negativeButton);
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        dialogBuilder.setView(dialogLayout);

        mDialog = dialogBuilder.create();
        mDialog.show();

        // update dialog window size after displaying the dialog
        if (mBuilder.maxWidthPercentage > 0) {
            Point screenSize = ViewUtil.getScreenSize(mBuilder.context);

            // For example, 0.9 on a 1080 px wide screen gives (int) 972.0 = 972 px, with the
            // height left to wrap the content.
            int maxWidth = (int) ((double) screenSize.x * mBuilder.maxWidthPercentage);
            Window window = mDialog.getWindow();
            if (window != null) {
                window.setLayout(maxWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; clicks are ignored when no listener was set.
        switch (view.getId()) {
            case R.id.sfdc_dialog_button_primary:
                if (mBuilder.listener != null) {
                    mBuilder.listener.onPositiveClick(mDialog);
                }
                break;
            case R.id.sfdc_dialog_button_secondary:
                if (mBuilder.listener != null) {
                    mBuilder.listener.onNegativeClick(mDialog);
                }
                break;
        }
    }

    /**
     * Collects display values; fields left unset hide their views in show(). The setters that take
     * resource ids resolve them through context.getString at call time.
     */
    public static class Builder {
        Context context;

        int icon;
        String title;
        String message;
        String positiveButton;
        String negativeButton;

        SalesforceAlertDialogListener listener;

        /**
         * A fraction of the screen width, not a percent; the default -1, or any value at or below
         * 0, leaves the dialog at its default width.
         */
        float maxWidthPercentage = -1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIcon(int iconRes) {
            this.icon = iconRes;
            return this;
        }

        public Builder setTitle(int messageRes) {
            this.title = context.getString(messageRes);
            return this;
        }

        public Builder setMessage(int messageRes) {
            this.message = context.getString(messageRes);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int buttonRes) {
            this.positiveButton = context.getString(buttonRes);
            return this;
        }

        public Builder setOnClickListener(SalesforceAlertDialogListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setMaxWidthPercentage(float maxWidthPercentage) {
            this.maxWidthPercentage = maxWidthPercentage;
            return this;
        }

        public SalesforceAlertDialog create() {
            return new SalesforceAlertDialog(this);
        }
    }

    public interface SalesforceAlertDialogListener {
        void onPositiveClick(Dialog dialog);
        void onNegativeClick(Dialog dialog);
    }
}

/*
 * Turns an array of recipient strings into clickable chips under a section label. bind resolves
 * each string to an Address through the cache and replaces the display name for the owner's own
 * address and for veiled addresses. It then wraps the text for bidirectional display and rebuilds
 * the chip container. Each chip stores its RecipientInfo as a tag, which onClick reads back and
 * passes to the Listener. A null or empty names array returns before any layout work, so the label
 * and chips from an earlier bind stay on screen.
 */
package com.android.mail.browse;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.BidiFormatter;

import com.android.emailcommon.mail.Address;
import com.android.mail.utils.Utils;
import com.android.mail.utils.VeiledAddressMatcher;
import com.calvovik.android.R;
import com.calvovik.android.ui.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RIQEmailParticipantsView extends LinearLayout implements View.OnClickListener {
    /**
     * Starts empty and is replaced as a whole by each bind that has names. It is never modified in
     * place.
     */
    private List<RecipientInfo> mRecipientsList = Collections.emptyList();

    private Listener mListener;

    public RIQEmailParticipantsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        LinearLayout.inflate(context, R.layout.riq_email_participants_view, this);
    }

    public void bind(String labelName, String[] names, Map<String, Address> cache, VeiledAddressMatcher matcher,
                          BidiFormatter bidiFormatter, Listener listener, String ownerAddress) {
        // Stored before the empty check, so even a bind with no names changes which listener the
        // existing chips report to.
        mListener = listener;

        if (names == null || names.length == 0) {
            return;
        }

        final List<RecipientInfo> recipientsList = new ArrayList<>();
        for (String name : names) {
            // The result is dereferenced straight away, so getAddress must return an Address for
            // every name.
            final Address address = Utils.getAddress(cache, name);

            String senderName = address.getPersonal();
            String senderAddress = address.getAddress();

            if (ownerAddress != null) {
                // Both sides are upper-cased, so the comparison ignores case, and an owner address
                // differing only in letter case still gets the "you" string.
                if (TextUtils.equals(senderAddress.toUpperCase(),
                        ownerAddress.toUpperCase())) {
                    senderName = getContext().getString(R.string.you);
                }
            }

            final boolean isAddressVeiled;
            // Runs after the owner check, so an owner's veiled address gets the veiled suffix
            // added to the "you" string.
            if (matcher != null && matcher.isVeiledAddress(senderAddress)) {
                isAddressVeiled = true;
            } else {
                isAddressVeiled = false;
            }

            if (isAddressVeiled) {
                if (TextUtils.isEmpty(senderName)) {
                    senderName = getContext().getString(VeiledAddressMatcher.VEILED_ALTERNATE_TEXT_UNKNOWN_PERSON);
                } else {
                    senderName = senderName + getContext().getString(VeiledAddressMatcher.VEILED_ALTERNATE_TEXT);
                }
                // Veiled addresses are never shown
                senderAddress = "";
            }

            final RecipientInfo recipientInfo;
            // If the name is missing or only repeats the address, just the address is kept and the
            // chip shows it. A veiled entry always has a non-empty name by now, so it never takes
            // this branch.
            if (senderName == null ||
                    senderName.length() == 0 || senderName.equalsIgnoreCase(senderAddress)) {
                recipientInfo = new RecipientInfo(null, bidiFormatter.unicodeWrap(senderAddress));
            } else {
                recipientInfo = new RecipientInfo(bidiFormatter.unicodeWrap(senderName),
                        bidiFormatter.unicodeWrap(senderAddress));
            }

            recipientsList.add(recipientInfo);
        }

        mRecipientsList = recipientsList;

        generateLayout(labelName);
    }

    private void generateLayout(String labelName) {
        TextView mRecipientLabelTextView = (TextView)findViewById(R.id.recipient_section_label);
        mRecipientLabelTextView.setText(labelName);

        ViewGroup mFlowContainerLayout = (FlowLayout)findViewById(R.id.recipient_chip_parent_container);
        // The container is cleared first, so a rebind replaces the old chips instead of adding to
        // them.
        mFlowContainerLayout.removeAllViews();

        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (RecipientInfo recipient : mRecipientsList) {
            // Passing the container with attachToRoot set to false gives the chip its layout
            // params, while the addView call below does the actual attaching.
            final TextView recipientTextView = (TextView)inflater.inflate(R.layout.recipient_chip,
                    mFlowContainerLayout, false);

            if (!TextUtils.isEmpty(recipient.mName)) {
                recipientTextView.setText(recipient.mName);
            } else {
                recipientTextView.setText(recipient.mEmail);
            }

            recipientTextView.setTag(recipient);
            recipientTextView.setOnClickListener(this);
            mFlowContainerLayout.addView(recipientTextView);
        }
    }

    @Override
    public void onClick(View v) {
        // Only chips, which are TextViews, carry a RecipientInfo tag.
        if (!(v instanceof TextView)) {
            return;
        }

        final RecipientInfo recipientInfo = (RecipientInfo)v.getTag();

        if (mListener != null && recipientInfo != null) {
            mListener.onRecipientChipClick(recipientInfo);
        }
    }

    interface Listener {
        void onRecipientChipClick(RecipientInfo recipient);
    }

    /**
     * mName is null when only the address is shown, and mEmail is empty for veiled addresses.
     */
    static class RecipientInfo {
        public final String mName;
        public final String mEmail;

        RecipientInfo(String name, String email) {
            mName = name;
            mEmail = email;
        }
    }
}

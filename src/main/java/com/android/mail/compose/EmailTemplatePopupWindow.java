/*
 * Shows a dropdown of email templates under an anchor view, filtered by a typed shortcut search
 * term that must begin with ';'. The caller first supplies a map from shortcut to template through
 * setShortcutToEmailTemplateMap, then calls showUnderAnchor with the current term. That call
 * refills the ArrayAdapter with the matching map entries, sizes the popup to the anchor plus
 * padding, and shows it. Choosing a row logs a click and passes the template to the Listener.
 */
package com.android.mail.compose;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.calvovik.android.R;
import com.calvovik.android.data.providers.EmailTemplates;
import com.calvovik.dto.client.EmailTemplateDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailTemplatePopupWindow extends ListPopupWindow
        implements AdapterView.OnItemClickListener {
    /**
     * Large padding in pixels; the popup is widened by twice this and shifted left by it, so it
     * overhangs the anchor equally on both sides.
     */
    private float mPadding;
    Listener mListener;

    private EmailTemplateArrayAdapter mEmailTemplateAdapter;

    // the key of the map is the shortcut of the email template.
    private Map<String, EmailTemplateDTO> mShortcutToEmailTemplateMap = new HashMap<>();

    /**
     * Page name sent with the tracking click when an item is chosen.
     */
    private final String mPageName;

    public interface Listener {
        void onEmailTemplateSelected(EmailTemplateDTO emailTemplateDTO);
    }

    public EmailTemplatePopupWindow(Context context, String pageName) {
        super(context);
        mPageName = pageName;

        mPadding = context.getResources().getDimension(R.dimen.padding_large);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOnItemClickListener(this);

        mEmailTemplateAdapter = new EmailTemplateArrayAdapter(
                context,
                R.layout.email_template_shortcut_autcomplete_item,
                new ArrayList<>()
        );
        setAdapter(mEmailTemplateAdapter);
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public void setShortcutToEmailTemplateMap(
            Map<String, EmailTemplateDTO> shortcutEmailTemplateMap) {
        // The caller's map is kept as is, and every later search term is matched against its
        // current contents.
        this.mShortcutToEmailTemplateMap = shortcutEmailTemplateMap;
    }

    public Map<String, EmailTemplateDTO> getShortcutToEmailTemplateMap() {
        return mShortcutToEmailTemplateMap;
    }

    /**
     * Examples for shortcut "thx": ";" matches, ";th" matches, "th" fails for lacking ';', ";xy"
     * fails; matching is a case-sensitive substring test, and an empty shortcut or term never
     * matches.
     */
    private boolean shortcutContainsSearchTerm(String shortcut, String searchTerm) {
        if (TextUtils.isEmpty(shortcut)) {
            return false;
        }
        if (TextUtils.isEmpty(searchTerm)) {
            return false;
        }
        // searchTerm should start with ";"
        if (searchTerm.charAt(0) != ';') {
            return false;
        }
        if (searchTerm.length() == 1) {
            // the only char is ";", so always return true
            return true;
        } else {
            String term = searchTerm.substring(1);
            // search the shortcut contains the search term
            return shortcut.contains(term);
        }
    }

    private void updateAdapterBySearchTerm(String searchTerm) {
        // Matches are added in the map's iteration order; no sorting is done here.
        mEmailTemplateAdapter.clear();
        for (Map.Entry<String, EmailTemplateDTO> entry : mShortcutToEmailTemplateMap.entrySet()) {
            if (shortcutContainsSearchTerm(entry.getKey(), searchTerm)) {
                mEmailTemplateAdapter.add(entry.getValue());
            }
        }
        // An empty result invalidates the adapter, and any other result notifies a data change.
        if (mEmailTemplateAdapter.getCount() == 0) {
            mEmailTemplateAdapter.notifyDataSetInvalidated();
        } else {
            mEmailTemplateAdapter.notifyDataSetChanged();
        }
    }

    // the popup is not shown on Android 7.1.2 (API level 25)
    public void showUnderAnchor(View anchor, int verticalOffset, String searchTerm) {
        // On this release the method returns before filtering, sizing or showing anything.
        if (Build.VERSION.SDK_INT == 25 && "7.1.2".equals(Build.VERSION.RELEASE)) {
            return;
        }
        updateAdapterBySearchTerm(searchTerm);
        setAnchorView(anchor);
        // Example: anchor measured at 600 px and padding 24 px give a 648 px popup offset by -24
        // px; the anchor must already be measured or its width counts as 0.
        setWidth(anchor.getMeasuredWidth() + (int) (mPadding * 2));
        setHorizontalOffset((int) -mPadding);
        setVerticalOffset(verticalOffset);
        show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        TrackingClient.logClick(
                "email_template_autocomplete_item_selected",
                mPageName);
        // The item is read from the adapter's current filtered contents at the clicked position.
        EmailTemplateDTO emailTemplate = mEmailTemplateAdapter.getItem(position);
        if (emailTemplate == null) {
            return;
        }
        if (mListener != null) {
            mListener.onEmailTemplateSelected(emailTemplate);
        }
    }

    /**
     * Array adapter to store the Email template details for the suggestions
     */
    private class EmailTemplateArrayAdapter extends ArrayAdapter<EmailTemplateDTO> {
        private LayoutInflater mLayoutInflater;

        public EmailTemplateArrayAdapter(Context context, int resource,
                                         List<EmailTemplateDTO> list) {
            super(context, resource, list);
            mLayoutInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder stored in their tag, so findViewById runs only for
            // new rows.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.email_template_shortcut_autcomplete_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            viewHolder.setEmailTemplate(getItem(position));

            return convertView;
        }

        /**
         * The holder class which holds all the data needed for an email template view from suggestion list.
         */
        public class ViewHolder {
            private final TextView mBodyTextView;
            private final TextView mShortcutTextView;

            public ViewHolder(View view) {
                mBodyTextView = view.findViewById(R.id.email_template_body);
                mShortcutTextView = view.findViewById(R.id.email_template_shortcut);
            }

            public void setEmailTemplate(EmailTemplateDTO emailTemplate) {
                mBodyTextView.setText(emailTemplate.getBody());
                String shortcut = EmailTemplates.getShortcutFromTemplate(emailTemplate);
                mShortcutTextView.setText(shortcut);
                // Selected state lets the shortcut text scroll if the layout uses marquee
                // ellipsizing.
                mShortcutTextView.setSelected(true);
            }
        }
    }
}

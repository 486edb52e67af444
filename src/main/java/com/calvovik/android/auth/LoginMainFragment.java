/*
 * Builds the first login screen and hands every user action to the host activity through Listener,
 * which onAttach requires the context to implement. The settings button and build version text are
 * shown only when the internal-build boolean resource is true. Each click on the main
 * authentication button, the settings button or the quick-start-guide view is forwarded to
 * Listener and then logged with a label. The sign-in agreement footnote is parsed from an HTML
 * string resource, and its links are rebuilt so that a tap passes the URL to Listener.onHandleUrl.
 */
package com.calvovik.android.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQPreferenceAboutFragment;
import com.calvovik.tracking.TrackingClient;

public class LoginMainFragment extends Fragment implements View.OnClickListener {

    /**
     * Host callback, package-private; onAttach fills it only while it is still null, so a value
     * assigned before attach is kept.
     */
    Listener mListener;
    private TextView mSignInAgreementFootnoteTextView;

    public static LoginMainFragment newInstance() {
        LoginMainFragment fragment = new LoginMainFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener set beforehand is kept; otherwise the context must implement Listener or
        // attaching fails with a RuntimeException.
        if (mListener == null) {
            if (context instanceof Listener) {
                mListener = (Listener) context;
            } else {
                throw new RuntimeException("Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("LoginMain");
        View view = inflater.inflate(R.layout.fragment_login_main, container, false/* should be false to not parent twice */);
        ImageView settings = (ImageView) view.findViewById(R.id.settings_btn);
        TextView versionInfo = (TextView) view.findViewById(R.id.build_version_info);
        // In internal builds both views are shown and the settings button gets this fragment as
        // click handler; in other builds both are GONE and the button gets no handler, so onClick
        // never sees its id there.
        if (getResources().getBoolean(R.bool.isInternal)) {
            settings.setVisibility(View.VISIBLE);
            settings.setOnClickListener(this);
            versionInfo.setVisibility(View.VISIBLE);
            versionInfo.setText(RIQPreferenceAboutFragment.getVersionString(getActivity()));
        } else {
            settings.setVisibility(View.GONE);
            versionInfo.setVisibility(View.GONE);
        }

        view.findViewById(R.id.salesforce_authentication_button).setOnClickListener(this);
        mSignInAgreementFootnoteTextView = (TextView)view.findViewById(R.id.sign_in_agreement_footnote_text_view);
        // Must run after the text view is looked up, because it writes the rebuilt text into
        // mSignInAgreementFootnoteTextView.
        initSignInAgreementFootnoteTextView();

        view.findViewById(R.id.quick_start_guide).setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initSignInAgreementFootnoteTextView() {
        // Route the links in the footnote text through the listener
        Spanned myTextWithLink = (Spanned) Html.fromHtml(getString(R.string.login_fragment_sign_in_agreement_footnote));
        // A mutable builder is needed to remove and add spans; it holds the same span objects at
        // the same offsets as the parsed text, which is why getSpanStart on the builder finds each
        // URLSpan taken from myTextWithLink.
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(myTextWithLink);
        int spanTextLength;
        // The whole text length is used so getSpans returns every link in the footnote.
        spanTextLength = myTextWithLink.length();

        // Cover each URLSpan with a FootnoteClickableSpan
        URLSpan[] allSpans = myTextWithLink.getSpans(0, spanTextLength, URLSpan.class);
        URLSpan thisSpan;
        // Each URLSpan is replaced by a clickable span over the same start and
        // end, so the link text is unchanged.
        if (allSpans != null) for (int i = 0; i < allSpans.length; i++) {
            thisSpan = allSpans[i];
            int start = spanBuilder.getSpanStart(thisSpan);
            int end = spanBuilder.getSpanEnd(thisSpan);
            spanBuilder.removeSpan(thisSpan);
            // The new span covers exactly the old link range, and EXCLUSIVE_EXCLUSIVE keeps it
            // from growing if text is inserted at either edge.
            spanBuilder.setSpan(new FootnoteClickableSpan(getContext(), thisSpan, mListener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mSignInAgreementFootnoteTextView.setText(spanBuilder);
        // Without LinkMovementMethod, taps are not dispatched to the ClickableSpans and the
        // footnote links would not react.
        mSignInAgreementFootnoteTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mSignInAgreementFootnoteTextView.setLinksClickable(true);
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id, then log the matching label; for example a tap on quick_start_guide
        // calls onQuickStartGuideClick and logs "btn_quick_start_guide" for page "LoginMain",
        // while any other id logs "unknown".
        int viewId = v.getId();
        String label;
        if (viewId == R.id.salesforce_authentication_button) {
            if (mListener != null) {
                mListener.onHandleSalesforceLogin();
            }
            label = "btn_salesforce_authentication";
        } else if (viewId == R.id.settings_btn) {
            mListener.onCalvoVikEnvironmentSettings();
            label = "btn_settings";
        } else if (viewId == R.id.quick_start_guide) {
            mListener.onQuickStartGuideClick();
            label = "btn_quick_start_guide";
        } else {
            label = "unknown";
        }
        TrackingClient.logClick(label, "LoginMain");
    }

    /**
     * Callbacks the host activity implements: onHandleUrl receives footnote link URLs, and the
     * other three match the three clickable controls.
     */
    public interface Listener {

        void onHandleSalesforceLogin();

        void onHandleUrl(String url);

        void onCalvoVikEnvironmentSettings();

        void onQuickStartGuideClick();
    }

    /**
     * Keeps the original URLSpan only to read its URL; on tap it reports that URL to the listener
     * instead of opening it.
     */
    private static class FootnoteClickableSpan extends ClickableSpan {
        private final URLSpan mUrlSpan;
        private final Listener mListener;
        private final Context mContext;

        FootnoteClickableSpan(Context context, URLSpan span, Listener listener) {
            super();
            mContext = context;
            mUrlSpan = span;
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onHandleUrl(mUrlSpan.getURL());
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replaces the default link look with the white color resource and no underline.
            ds.setColor(ContextCompat.getColor(mContext, R.color.white));
            ds.setUnderlineText(false);
        }
    }
}

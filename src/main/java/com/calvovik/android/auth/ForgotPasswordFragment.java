package com.calvovik.android.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvovik.android.R;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.android.ui.ViewUtil;
import com.calvovik.dto.client.ResultDTO;
import com.calvovik.tracking.TrackingClient;

/**
 * Fragment to handle reset password function.
 */
public class ForgotPasswordFragment extends Fragment implements OnKeyboardEventTriggerScrollListener,
        View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Interface definition for a callback to be invoked when the request to reset password succeed /
     * fail or user clicks the "Close" button.
     */
    public static interface Listener {
        /**
         * Called when the request to reset password succeed.
         */
        void onResetPasswordRequestSuccess();

        /**
         * Called when the request to reset password fail.
         */
        void onResetPasswordRequestFailed();

        /**
         * Called when user clicks the "Close" button.
         *
         * @param resetPasswordEmailAddress The email address to reset password.
         */
        void onCloseClick(String resetPasswordEmailAddress);
    }

    /**
     * Argument key for the email address to reset password.
     */
    private static final String ARG_RESET_PASSWORD_EMAIL_ADDRESS = "email_address";

    /**
     * Page name used for tracking.
     */
    private static final String PAGE_FORGOT_PASSWORD = "forgot_password_fragment";

    private Listener mListener;
    private String mResetPasswordEmailAddress;

    private ScrollView mScrollView;
    private TextView mMessage;
    private EditText mEmailAddressEditText;
    private TextView mSubmitButton;
    private TextView mCloseButton;

    /**
     * Factory method to create a new instance.
     * @param resetPasswordEmailAddress The email address to reset password.
     * @return A new instance of {@link ForgotPasswordFragment}.
     */
    public static ForgotPasswordFragment newInstance(String resetPasswordEmailAddress) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        // An empty or null address is left out of the arguments entirely, so onCreate leaves
        // mResetPasswordEmailAddress null and the field starts blank.
        if (!TextUtils.isEmpty(resetPasswordEmailAddress)) {
            args.putString(ARG_RESET_PASSWORD_EMAIL_ADDRESS, resetPasswordEmailAddress);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The listener is resolved only once; a later attach keeps the first host. A host that
        // does not implement Listener fails fast here rather than at the first callback.
        if (mListener == null) {
            if (activity instanceof Listener) {
                mListener = (Listener) activity;
            } else {
                throw new RuntimeException("Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args == null) {
            return;
        }

        if (args.containsKey(ARG_RESET_PASSWORD_EMAIL_ADDRESS)) {
            mResetPasswordEmailAddress = args.getString(ARG_RESET_PASSWORD_EMAIL_ADDRESS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView(PAGE_FORGOT_PASSWORD);

        final View root = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        mScrollView = (ScrollView) root.findViewById(R.id.scroll_view);
        mMessage = (TextView) root.findViewById(R.id.forgot_password_message);
        mEmailAddressEditText = (EditText) root.findViewById(R.id.email_address_edit_text);
        // Must run before the TextWatcher is added, so restoring the argument does not go through
        // onTextChanged.
        mEmailAddressEditText.setText(mResetPasswordEmailAddress);
        mEmailAddressEditText.setOnFocusChangeListener(this);
        mEmailAddressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Nothing else to do here.
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // The stored address is trimmed on every edit, so the submit check and the request
                // both see the value without surrounding spaces, e.g. " a@c " is sent as "a@c".
                mResetPasswordEmailAddress = charSequence.toString().trim();
                updateSubmitButtonView();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Nothing else to do here.
            }
        });

        mSubmitButton = (TextView) root.findViewById(R.id.forgot_password_submit_button);
        mSubmitButton.setOnClickListener(this);
        mCloseButton = (TextView) root.findViewById(R.id.forgot_password_close_button);
        mCloseButton.setOnClickListener(this);
        // The close button appears only after a successful request; until then submit is the only
        // action.
        mCloseButton.setVisibility(View.GONE);

        // Sets the initial enabled state from the prefilled address, since the TextWatcher has not
        // fired yet.
        updateSubmitButtonView();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update title in action bar.
        getActivity().setTitle(R.string.forgot_password_fragment_title);
    }

    @Override
    public void onDestroyView() {
        KeyboardUtil.dismissKeyboard(getActivity(), getView());
        super.onDestroyView();
    }

    /**
     * Update view for reset password submit button.
     */
    private void updateSubmitButtonView() {
        // The address counts as plausible only if its first '@' is neither the first nor the last
        // character. For example, "a@c" passes (index 1, length 3), while "@c" and "a@" fail.
        boolean enableSubmitButton = !TextUtils.isEmpty(mResetPasswordEmailAddress);
        if (enableSubmitButton) {
            // A valid email address should at least have 3 valid characters, i.e. 'a@c'.
            enableSubmitButton = mResetPasswordEmailAddress.indexOf("@") > 0
                    && mResetPasswordEmailAddress.indexOf("@") < mResetPasswordEmailAddress.length() - 1;
        }
        mSubmitButton.setEnabled(enableSubmitButton);
    }

    /**
     * Update view after the password reset request has been sent.
     */
    private void updateViewAfterResetPasswordRequestSent() {
        // Hide the submit button and show the close button.
        mSubmitButton.setVisibility(View.GONE);
        mCloseButton.setVisibility(View.VISIBLE);

        // Show the request sent message.
        mMessage.setText(R.string.forgot_password_fragment_reset_password_request_sent_message);

        // Disable email address edit text.
        mEmailAddressEditText.setEnabled(false);
    }

    /**
     * Perform the actual operation to submit reset password request.
     */
    private void submitResetPasswordRequest() {
        AuthenticatedProgressDialogTask<ResultDTO> updateTask =
                new AuthenticatedProgressDialogTask<ResultDTO>(getActivity(), R.string.loading) {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The keyboard is hidden again once the progress dialog is up, in addition
                        // to the dismissal in onClick.
                        KeyboardUtil.dismissKeyboard(getActivity(), getView());
                    }

                    @Override
                    protected ResultDTO run(String s) throws Exception {
                        // Reads the field at run time rather than capturing it when the task was
                        // created.
                        return NetworkUtil.postResetPasswordEmail(getActivity(), mResetPasswordEmailAddress);
                    }

                    @Override
                    protected void onPostExecute(ResultDTO resultDTO) {
                        super.onPostExecute(resultDTO);
                        // Results that arrive after the fragment is detached or paused are
                        // dropped, so the views are not touched and the listener is not called.
                        if (ForgotPasswordFragment.this.isAdded() && ForgotPasswordFragment.this.isResumed()) {
                            // A null result, or content that is not TRUE, counts as failure. The
                            // content may be of any type; only Boolean TRUE counts as success.
                            if (resultDTO != null && Boolean.TRUE.equals(resultDTO.getContent())) {
                                updateViewAfterResetPasswordRequestSent();

                                if (mListener != null) {
                                    mListener.onResetPasswordRequestSuccess();
                                }
                            } else {
                                if (mListener != null) {
                                    mListener.onResetPasswordRequestFailed();
                                }
                            }
                        }
                    }
                };
        updateTask.start();
    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view are logged with the "unknown" element.
        String element = "unknown";
        final int viewId = view.getId();

        // Handle user actions.
        if (viewId == R.id.forgot_password_submit_button) {
            // The request is asynchronous, so the click is tracked and the keyboard dismissed
            // before any result comes back.
            submitResetPasswordRequest();
            element = "btn_submit";
        } else if (viewId == R.id.forgot_password_close_button) {
            if (mListener != null) {
                // Hands back the current trimmed address, which may be null if the field was never
                // filled.
                mListener.onCloseClick(mResetPasswordEmailAddress);
            }
            element = "btn_close";
        }

        // Hide the keyboard because user submit their reset password request or clicked close button manually.
        KeyboardUtil.dismissKeyboard(getActivity(), getView());

        // Send analytic message.
        TrackingClient.logClick(element, PAGE_FORGOT_PASSWORD);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            KeyboardUtil.showKeyboard(getActivity(), view);
            switch (view.getId()) {
                case R.id.email_address_edit_text:
                    // Scrolls the field into view after the default delay, leaving room for the
                    // keyboard to open.
                    ViewUtil.verticalScrollWithDelay(mScrollView, mEmailAddressEditText.getTop(),
                            ViewUtil.SCROLL_DELAY_IN_MILLIS_DEFAULT);
                    break;
                default:
            }
        }
    }

    @Override
    public void onScrollTriggerBySoftKeyboardShown() {
        // Keyboard just shown, scroll after a shorter delay.
        ViewUtil.verticalScrollWithDelay(mScrollView, mEmailAddressEditText.getTop(),
                ViewUtil.SCROLL_DELAY_IN_MILLIS_SHORT);
    }
}

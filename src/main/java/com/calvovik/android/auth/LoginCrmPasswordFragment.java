/*
 * Collects a username and password and signs in with them through a progress-dialog task, in one
 * or two rounds. The first submission sends the password. If the server returns a token of type
 * TEMPORARY, the fragment switches to a second-factor step: it locks the username, keeps the
 * password and shows a numeric code field. The next submission sends the code, the kept password
 * and the temporary token. Text watchers keep mUsername and mPassword in step with the fields.
 * mTempToken records which step is active, and a full token leads to a profile sync and a call to
 * the host's listener.
 */
package com.calvovik.android.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvovik.android.R;
import com.calvovik.android.core.LucidAndroidApplication;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.android.ui.TypefaceUtil;
import com.calvovik.android.ui.ViewUtil;
import com.calvovik.dto.client.ApiTokenDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.HashSet;
import java.util.Set;

public class LoginCrmPasswordFragment extends Fragment
        implements View.OnClickListener, View.OnFocusChangeListener, OnKeyboardEventTriggerScrollListener,
        TextView.OnEditorActionListener, AdapterView.OnItemClickListener {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_LOGIN_USERNAME = "username";
    private static final String ARG_CONFIRM_CREDENTIALS = "confirm_credentials";
    private static final String ARG_REQUEST_NEW_ACCOUNT = "request_new_account";

    // Results of the login task
    private static final int RIQ_AUTHENTICATION_ERROR = -2;
    /**
     * Result codes returned by the task's run method and dispatched in onSuccess; any other value
     * reaches the default branch and changes nothing.
     */
    private static final int SAVING_PROFILE_FAILED = -1;
    private static final int LOGIN_SUCCESS = 1;
    private static final int AUTHENTICATION_PASSED_BUT_SECON_FACTOR_REQUIRED = 2;

    /**
     * Trimmed username, taken from the arguments, then kept current by the username field's text
     * watcher.
     */
    private String mUsername;

    private TextView mForgotPasswordTextView;
    private TextView mLoginButton;
    private EditText mPasswordEditText;
    private AutoCompleteTextView mUsernameEditText;
    private LinearLayout mPasswordSection;
    private ScrollView mScrollView;
    private TextView mCancelButton;

    /**
     * Package-visible; onAttach assigns the host activity only when nothing has set this first.
     */
    Listener mListener;
    private boolean mConfirmCredentials;
    private boolean mRequestNewAccount;
    private InputMethodManager mInputMethodManager;
    /**
     * Null while in the password step; holds the TEMPORARY token from the first round while in the
     * second-factor step. It is set in onSuccess and cleared by cancelSecondFactor.
     */
    private ApiTokenDTO mTempToken;
    /**
     * Password captured when the second-factor step begins, because the field then holds the code
     * instead.
     */
    private String mPreviousPassword;
    /**
     * Trimmed contents of the password field; during the second-factor step this is the code.
     */
    private String mPassword;

    public static LoginCrmPasswordFragment newInstance(
            String usernameHint,
            boolean confirmCredentials,
            boolean requestNewAccount) {
        final LoginCrmPasswordFragment f = new LoginCrmPasswordFragment();
        final Bundle args = new Bundle();
        // An empty hint is not stored, so onCreate leaves mUsername null.
        if (!TextUtils.isEmpty(usernameHint)) {
            args.putString(ARG_LOGIN_USERNAME, usernameHint);
        }
        args.putBoolean(ARG_CONFIRM_CREDENTIALS, confirmCredentials);
        args.putBoolean(ARG_REQUEST_NEW_ACCOUNT, requestNewAccount);
        f.setArguments(args);
        return f;
    }

    /**
     * Defaults that stay in force when no arguments or keys are supplied.
     */
    public LoginCrmPasswordFragment() {
        mConfirmCredentials = false;
        mRequestNewAccount = true;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Kept for onEditorAction, which hides the soft keyboard through it.
        mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (mListener == null) {
            if (activity instanceof Listener) {
                mListener = (Listener) activity;
            } else {
                // Fails fast when the host cannot receive login callbacks.
                throw new RuntimeException(
                        "Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            // Without arguments the constructor defaults stay and no username is prefilled.
            return;
        }

        if (args.containsKey(ARG_LOGIN_USERNAME)) {
            mUsername = args.getString(ARG_LOGIN_USERNAME);
        }
        if (args.containsKey(ARG_CONFIRM_CREDENTIALS)) {
            mConfirmCredentials = args.getBoolean(ARG_CONFIRM_CREDENTIALS, false);
        }
        if (args.containsKey(ARG_REQUEST_NEW_ACCOUNT)) {
            mRequestNewAccount = args.getBoolean(ARG_REQUEST_NEW_ACCOUNT, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TrackingClient.logPageView("loginPassword");

        View rootView = inflater.inflate(R.layout.fragment_login_crm_password, container, false);

        mScrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);

        mUsernameEditText = (AutoCompleteTextView) rootView.findViewById(R.id.username_edit_text);
        if (!TextUtils.isEmpty(mUsername)) {
            // setText fires the text watcher below, which rewrites mUsername with the trimmed
            // text.
            mUsernameEditText.setText(mUsername);
        }
        mUsernameEditText.setDropDownBackgroundDrawable(null);
        mUsernameEditText.setTypeface(TypefaceUtil.getInstance(getActivity()).getTypeface(getContext().getString(R.string.font_proxima_nova_regular)));
        mUsernameEditText.setOnFocusChangeListener(this);
        mUsernameEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable text) {
            }

            public void beforeTextChanged(CharSequence text, int start, int n, int m) {
            }

            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
                // Trimming means whitespace-only input counts as empty, so the login button stays
                // disabled.
                mUsername = text.toString().trim();
                updateLoginButtonView();
            }
        });

        // Suggest the email accounts known to AccountManager as usernames.

        AccountManager am = (AccountManager) getActivity().getSystemService(Context.ACCOUNT_SERVICE);
        // Only account names that match the email pattern become suggestions; the HashSet drops
        // duplicates and does not keep the accounts' order.
        Account[] authAccounts = am.getAccounts();
        Set<String> accountEmails = new HashSet<String>();
        if (authAccounts != null) {
            for (Account account : authAccounts) {
                String accountName = account.name;
                if (Patterns.EMAIL_ADDRESS.matcher(accountName).matches()) {
                    accountEmails.add(accountName);
                }
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.login_email_dropdown,
                accountEmails.toArray(new String[accountEmails.size()]));
        mUsernameEditText.setAdapter(adapter);
        mUsernameEditText.setDropDownVerticalOffset(0);
        // A picked suggestion fills the field through the watcher; this listener only logs the
        // click.
        mUsernameEditText.setOnItemClickListener(this);

        mPasswordSection = (LinearLayout) rootView.findViewById(R.id.password_section);
        mPasswordEditText = (EditText) rootView.findViewById(R.id.password_edit_text);
        mPasswordEditText.setOnEditorActionListener(this);
        mPasswordEditText.setOnFocusChangeListener(this);
        mPasswordEditText.setTypeface(TypefaceUtil.getInstance(getActivity()).getTypeface(getContext().getString(R.string.font_proxima_nova_regular)));
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Leading and trailing spaces are removed before the password or code is sent.
                mPassword = s.toString().trim();
                updateLoginButtonView();
            }
        });

        mForgotPasswordTextView = (TextView) rootView.findViewById(R.id.forgot_password_text_view);
        mForgotPasswordTextView.setOnClickListener(this);
        // Hidden until one of the fields gains focus, see setViewWhenEditTextIsOnFocus.
        mForgotPasswordTextView.setVisibility(View.GONE);

        mLoginButton = (TextView) rootView.findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(this);

        mCancelButton = (TextView) rootView.findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(this);
        // Shown only during the second-factor step.
        mCancelButton.setVisibility(View.GONE);

        Bundle appRestrictions = ((LucidAndroidApplication)getActivity().getApplication()).getAppRestrictions();
        if(appRestrictions != null) {
            // Replaces any username from the arguments. A restrictions bundle without this key
            // yields null, which empties the field.
            mUsernameEditText.setText(appRestrictions.getString("Email"));
        }

        // Sets the initial state; the password is still empty here, so the button starts disabled.
        updateLoginButtonView();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.login_fragment_sign_in_with_salesforceiq_label);
    }

    @Override
    public void onDestroyView() {
        // remove the keyboard
        KeyboardUtil.dismissKeyboard(getActivity(), getView());
        // The keyboard is dismissed first, while getView still returns this fragment's view.
        super.onDestroyView();
    }

    public void clearUsernameAndPassword() {
        // Setting null fires both watchers, which reset the cached values to empty strings and
        // disable the login button.
        mUsernameEditText.setText(null);
        mPasswordEditText.setText(null);
    }

    void updateLoginButtonView() {
        // Login is allowed only when both the cached username and password are non-empty.
        mLoginButton.setEnabled(!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword));
    }

    /**
     * Ignores field contents; the authentication-error path calls updateLoginButtonView afterwards
     * to apply the non-empty rule again.
     */
    private void setEnabledForAllButtons(boolean enabled) {
        mLoginButton.setEnabled(enabled);
        mCancelButton.setEnabled(enabled);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TrackingClient.logClick("suggested_username", "loginPassword");
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // only when done is triggered
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Only the Done action submits; returning false for other actions lets the system
            // handle them.
            mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            handleLogin();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Every click dismisses the keyboard and is logged; ids that no branch matches are logged
        // as "unknown".
        final int id = v.getId();
        String action = "unknown";
        if (id == R.id.login_button) {
            handleLogin();
            action = "btn_login";

        } else if (id == R.id.cancel_button) {
            // Returns from the second-factor step to the password step.
            cancelSecondFactor();
            action = "btn_cancel";

        } else if (id == R.id.forgot_password_text_view) {
            if (mListener != null) {
                mListener.onForgotPassword(mUsername);
            }
            action = "btn_forgot_password";
        }

        // remove the keyboard
        KeyboardUtil.dismissKeyboard(getActivity(), getView());
        TrackingClient.logClick(action, "loginPassword");
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The forgot-password link is visible while a field that calls this listener has focus.
        setViewWhenEditTextIsOnFocus(hasFocus);
        int id = v.getId();
        mPasswordSection.setSelected(id == R.id.password_edit_text);

        // Show soft keyboard when an EditText gets focus
        if (hasFocus) {
            // After the keyboard opens, the delayed scroll moves the form to its bottom so the
            // keyboard does not cover it.
            KeyboardUtil.showKeyboard(getActivity(), v);
            // prevent keyboard block the place where android put focus on
            onScrollTriggerBySoftKeyboardShown();
        }
    }

    @Override
    public void onScrollTriggerBySoftKeyboardShown() {
        // Scrolls to the bottom: for content 1200 px tall in an 800 px viewport, the target is
        // 1200 - 800 = 400.
        ViewUtil.verticalScrollWithDelay(
                mScrollView,
                (mScrollView.getChildAt(0).getHeight() - mScrollView.getHeight()),
                ViewUtil.SCROLL_DELAY_IN_MILLIS_SHORT);
    }

    /**
     * This function is called to enable/disable Forget Password text view
     *
     * @param hasFocus if there is focus on EditText view
     */
    private void setViewWhenEditTextIsOnFocus(boolean hasFocus) {
        int visibility = hasFocus ? View.VISIBLE : View.GONE;
        mForgotPasswordTextView.setVisibility(visibility);
    }

    private void handleLogin() {
        // The task's run method returns one of the result codes above; the callbacks turn that
        // code into UI changes on this fragment.
        AuthenticatedProgressDialogTask<Integer> task =
                new AuthenticatedProgressDialogTask<Integer>(getActivity(),
                        R.string.login_fragment_loading_spinner_text) {

                    private ApiTokenDTO mTokenResult;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Buttons stay disabled while the request runs, so one login cannot be
                        // started twice.
                        setEnabledForAllButtons(false);
                    }

                    @Override
                    protected Integer run(String accessToken) throws Exception {
                        // mTempToken decides the step: null means password authentication,
                        // non-null means the second-factor round.
                        if (mTempToken == null) {
                            // On first time, we do user/pass authentication
                            mTokenResult = NetworkUtil.authenticatePassword(mContext, mUsername, mPassword);

                        } else {
                            // If we already have a token, then we are doing secondFactor authentication
                            String secondFactor = mPassword;
                            // The second round sends the username, the first password, the code
                            // and the temporary token together.
                            mTokenResult = NetworkUtil.authenticateSecondFactor(mContext, mUsername, mPreviousPassword, secondFactor, mTempToken.getToken());
                        }

                        // A null token is treated as rejected credentials.
                        if (mTokenResult == null) {
                            return RIQ_AUTHENTICATION_ERROR;
                        }

                        // A TEMPORARY token means the password was accepted but a second factor is
                        // still required.
                        if (mTokenResult.getTokenType() == ApiTokenDTO.ApiTokenType.TEMPORARY) {
                            return AUTHENTICATION_PASSED_BUT_SECON_FACTOR_REQUIRED;
                        }

                        // Only a full token reaches the profile sync; a failed sync stops the
                        // login even though authentication passed.
                        boolean profileUpdateResult = RIQAccount.updateProfileSync(LoginCrmPasswordFragment.this.getActivity(),
                                mTokenResult.getToken());
                        if (!profileUpdateResult) {
                            return SAVING_PROFILE_FAILED;
                        }

                        return LOGIN_SUCCESS;
                    }

                    @Override
                    protected void onSuccess(Integer result) throws Exception {
                        super.onSuccess(result);

                        // The fragment may have been detached while the request ran, so UI updates
                        // are skipped.
                        if (!isAdded()) {
                            return;
                        }

                        switch (result) {
                            case LOGIN_SUCCESS:
                                TrackingClient.logEvent("login_success");
                                onAuthenticationSuccess(mTokenResult);
                                break;

                            case AUTHENTICATION_PASSED_BUT_SECON_FACTOR_REQUIRED:
                                TrackingClient.logEvent("login_2ndfactor");
                                // Storing the token makes the next handleLogin take the
                                // second-factor branch.
                                mTempToken = mTokenResult;
                                // Focus is cleared first so that the requestFocus in
                                // onSecondFactorRequired registers as a fresh focus change.
                                mPasswordEditText.clearFocus();
                                onSecondFactorRequired();
                                setEnabledForAllButtons(true);
                                break;

                            case RIQ_AUTHENTICATION_ERROR:
                                // Clearing the field empties mPassword through the watcher.
                                // updateLoginButtonView below then disables login again after the
                                // blanket enable.
                                mPasswordEditText.setText(null);
                                // The error dialog shown depends on which step failed.
                                if (mTempToken == null) {
                                    updateCalvoVikAuthenticationErrorViews();
                                } else {
                                    updateCalvoVikSecondFactorErrorViews();
                                }
                                setEnabledForAllButtons(true);
                                updateLoginButtonView();
                                break;

                            case SAVING_PROFILE_FAILED:
                                // mTempToken is left unchanged here.
                                updatePostLoginFailureErrorViews();
                                setEnabledForAllButtons(true);
                                break;

                            default:
                                break;
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        super.onException(e);
                        if (!isAdded()) {
                            return;
                        }
                        // A thrown exception is handled like rejected credentials: the password or
                        // code is cleared and the dialog for the current step is shown.
                        mPasswordEditText.setText(null);
                        if (mTempToken == null) {
                            updateCalvoVikAuthenticationErrorViews();
                        } else {
                            updateCalvoVikSecondFactorErrorViews();
                        }

                        setEnabledForAllButtons(true);
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        // Both cancellation overloads re-enable the buttons, so a cancelled
                        // request does not leave the form locked.
                        setEnabledForAllButtons(true);
                    }

                    @Override
                    protected void onCancelled(Integer result) {
                        super.onCancelled(result);
                        setEnabledForAllButtons(true);
                    }

                };

        task.start();
    }

    private void cancelSecondFactor() {
        // With the token cleared, the next submission does password authentication again.
        // mPreviousPassword is kept until a later second-factor step overwrites it.
        mTempToken = null;
        mUsernameEditText.setEnabled(true);
        mPasswordEditText.setText(null);
        mPasswordEditText.setHint(R.string.login_fragment_password_hint);
        mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswordEditText.requestFocus();
        // INVISIBLE keeps the button's layout space, unlike the GONE used when the view is built.
        mCancelButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Perform action of successful authentication and pass the result to the listener.
     */
    void onAuthenticationSuccess(ApiTokenDTO token) {
        if (mListener != null) {
            // In confirm mode no token is passed on. When a second factor was used, mPassword
            // holds the code, so the kept password is reported instead.
            if (!mConfirmCredentials) {
                mListener.onFinishLogin(mUsername, token, mRequestNewAccount);
                // The fields are cleared only on normal login, never in confirm mode.
                clearUsernameAndPassword();
            } else {
                mListener.onFinishConfirmCredentials(mUsername, mTempToken != null ? mPreviousPassword : mPassword, true);
            }
        }
    }

    /**
     * Update UI to reflect authentication error occurred in the second factor authentication step.
     */
    void updateCalvoVikSecondFactorErrorViews() {
        // If not resumed, return.
        if (!isResumed()) {
            return;
        }

        // The dialog is shown only while resumed; an error that arrives while paused shows
        // nothing. All three error dialogs share one tag.
        AuthenticationErrorDialogFragment dialogFragment = AuthenticationErrorDialogFragment.newInstance(
                getString(R.string.authentication_error_fragment_second_factor_fail_text_both_message));
        dialogFragment.show(
                getFragmentManager(),
                "authentication_error_dialog_fragment");
    }

    /**
     * Update UI to reflect authentication error occurred in the password authentication step.
     */
    void updateCalvoVikAuthenticationErrorViews() {
        // If not resumed, return.
        if (!isResumed()) {
            return;
        }

        // Shown when the password step is rejected or throws.
        AuthenticationErrorDialogFragment dialogFragment = AuthenticationErrorDialogFragment.newInstance(
                getString(R.string.authentication_error_fragment_login_fail_text_both_message));
        dialogFragment.show(
                getFragmentManager(),
                "authentication_error_dialog_fragment");
    }

    private void updatePostLoginFailureErrorViews() {
        // If not resumed, return.
        if (!isResumed()) {
            return;
        }

        // Shown when authentication passed but the profile sync failed.
        AuthenticationErrorDialogFragment dialogFragment = AuthenticationErrorDialogFragment.newInstance(
                getString(R.string.authentication_error_fragment_login_could_not_login));
        dialogFragment.show(
                getFragmentManager(),
                "authentication_error_dialog_fragment");
    }

    void onSecondFactorRequired() {
        mUsernameEditText.setEnabled(false);
        mCancelButton.setVisibility(View.VISIBLE);
        // Must run before the field is cleared: setText(null) fires the watcher, which would
        // overwrite mPassword with an empty string.
        mPreviousPassword = mPassword;
        mPasswordEditText.setText(null);
        mPasswordEditText.setHint(R.string.login_fragment_second_factor_hint);
        // The code field takes digits only and no longer masks input; cancelSecondFactor restores
        // the password input type.
        mPasswordEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mPasswordEditText.requestFocus();
    }

    /**
     * Implemented by the host activity. onAttach throws if the host does not implement it.
     */
    public interface Listener {
        public void onForgotPassword(String username);
        public void onFinishLogin(String username, ApiTokenDTO apiToken, boolean requestNewAccount);
        public void onFinishConfirmCredentials(String username, String password, boolean isValid);
    }
}

/*
 * Presents an Exchange sign-in form with email, password, optional domain, server endpoint and a
 * self-signed-certificate toggle. It hands the entered values to the host and reacts to the
 * authentication result delivered through an activity-scoped view model's live data. The host must
 * implement OpenRegistrationAuthenticationListener, which receives success and error outcomes, and
 * ExchangeAuthenticationListener, which receives the sign-in request. Text watchers keep
 * mEmailAddress and mPassword in step with the fields, so the login button is enabled only when
 * both are non-empty. On sign-in the server endpoint is validated and normalized first, and a
 * certificate error from the backend leads to a trust prompt that re-runs sign-in with the toggle
 * checked.
 */
package com.calvovik.android.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.calvovik.android.R;
import com.calvovik.android.core.LucidAndroidApplication;
import com.calvovik.android.crm.prefs.DataSourceViewModel;
import com.calvovik.android.data.LiveDataUtils;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.ui.AnimUtil;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.android.ui.RIQCheckedTextView;
import com.calvovik.android.ui.ViewUtil;
import com.calvovik.dto.client.APIResult;
import com.calvovik.dto.client.UserCredentialDTO;
import com.calvovik.tracking.TrackingClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Implements the keyboard-scroll, focus and click callbacks itself, so every listener registered
 * on its views routes back to the methods at the end of the class.
 */
public class ExchangeAuthenticationFragment<T extends APIResult> extends Fragment
    implements OnKeyboardEventTriggerScrollListener, View.OnFocusChangeListener, View.OnClickListener {
  /**
   * Serves as the tracking location for page views and clicks, and as the source tag passed to the
   * outcome listener.
   */
  private static final String LOCATION_STRING = "ExchangeAuthenticationFragment";

  /**
   * Written by onSaveInstanceState and read back in onActivityCreated to reopen the advanced
   * section.
   */
  private static final String KEY_ADVANCED_VISIBLE = "advanced_visible";

  /**
   * Argument keys shared by newInstance, which writes them, and onCreate, which reads them.
   */
  private static final String DATA_SOURCE_ID = "data_source_id";
  private static final String USERNAME_KEY = "username";

  /**
   * Resolved from the attaching context in onAttach; receives both the success and the error
   * outcomes.
   */
  private OpenRegistrationAuthenticationListener mOpenRegistrationAuthenticationListener;

  private ScrollView mScrollView;
  /**
   * Also resolved in onAttach; receives the collected fields when sign-in is submitted.
   */
  private ExchangeAuthenticationListener mExchangeAuthenticationListener;

  /**
   * Optional; forwarded unchanged with every sign-in request.
   */
  private String mDataSourceId;
  /**
   * Seeded from the arguments or app restrictions, then replaced by the trimmed field text on
   * every edit; it is also the key used when caching the password.
   */
  private String mEmailAddress;
  private ImageView mExchangeLogoImageView;
  private ImageView mAdvancedOptionsVisualClue;
  private TextView mAdvancedOptionsTextView;
  private LinearLayout mAdvancedOptionsSection;
  private LinearLayout mAdvancedOptionsEditTextSection;
  private TextView mLoginButton;

  // User inputs
  private EditText mEmailAddressEditText;
  private EditText mPasswordEditText;
  private EditText mDomainEditText;
  private EditText mServerEndpointEditText;
  private RIQCheckedTextView mAllowAllCertsCheckedTextView;
  /**
   * Trimmed copy of the password field, refreshed by its watcher; it is sent with the request and
   * cached on success.
   */
  private String mPassword;

  // EWS info
  private String mDomain;
  private boolean mIsAllowSelfSignedChecked;
  /**
   * Holds the raw trimmed field text until validation replaces it with the normalized https URL.
   */
  private String mServerEndpoint;
  /**
   * Set only when validation returns false; handleSignIn shows it in an error dialog.
   */
  private String mServerEndpointValidationErrorMessage;

  /**
   * Non-null while a dialog created by showProgress is showing; dismissProgress nulls it after
   * dismissing.
   */
  private ProgressDialog mProgress;

  /**
   * Shared by all instances; caches the email address-password pair when
   * authentication succeeds.
   *
   * setPasswordCache(null) can be used to unset the current password cache.
   */
  private static PasswordCache sPasswordCache;

  /**
   * Handles each resource once: a null or already consumed resource returns early, so a
   * re-delivered last value does not repeat a dialog or a success callback.
   */
  private final Observer<ConsumableResource<UserCredentialDTO>> mExchangeAuthenticationLiveDataObserver =
      new Observer<ConsumableResource<UserCredentialDTO>>() {
        @Override
        public void onChanged(ConsumableResource<UserCredentialDTO> resource) {
          if (resource == null || resource.isConsumed()) {
            return;
          }

          String errorMessage = null;
          switch (resource.mStatus) {
            case 0:
              // request in progress
              dismissProgress();
              showProgress(getString(
                  R.string.exchange_authentication_fragment_loading_spinner_text));
              break;

            case 1:
              // authentication succeeded
              dismissProgress();
              // The pair is cached before the credential is passed on, using the values the field
              // watchers currently hold.
              if (sPasswordCache != null) {
                // cache the email address-password pair to be reused
                sPasswordCache.cachePassword(mEmailAddress, mPassword);
              }
              handleUserCredential(resource.getValueAndConsume());
              break;

            case 2:
              // offline
              dismissProgress();
              // Consuming marks the resource handled even though its value is unused, so a later
              // re-delivery stops at the early return.
              resource.getValueAndConsume();
              errorMessage = getString(R.string.no_internet_connection_warning_msg);
              break;

            case 3:
            case 4:
            case 6:
            case 7:
              dismissProgress();
              resource.getValueAndConsume();
              // The backend message is only logged; the user sees the generic failure text.
              if (resource.getError() != null && resource.getError().message != null) {
                // print the error message we got back from the backend server
                Log.e("ExchangeAuthFragment", resource.getError().message);
              }
              errorMessage = getString(R.string.authentication_error_fragment_failed_to_authenticate_message);
              break;

            case 5:
              // parse the error message we got back from the backend server for displaying
              // more user friendly error messages
              dismissProgress();
              resource.getValueAndConsume();
              // Each known statusCode maps to its own message; a missing or unmatched code leaves
              // errorMessage null, so the generic message below applies.
              if (resource.getError() != null && resource.getError().statusCode != null) {
                switch (resource.getError().statusCode) {
                  case "InvalidServerUrl":
                    errorMessage = getString(R.string.exchange_invalid_ews_url);
                    break;

                  case "EwsVerifyError":
                    errorMessage = getString(R.string.exchange_ews_verify_error);
                    break;

                  case "EwsConnectionAttemptMonitor":
                    errorMessage = getString(R.string.exchange_connection_monitor_error);
                    break;

                  case "TimeOutAutoDiscovery":
                    errorMessage = getString(R.string.exchange_auto_discovery_timeout_error);
                    break;

                  case "AutoDiscovery":
                    errorMessage = getString(R.string.exchange_auto_discovery_error);
                    break;

                  case "EwsServerError":
                    errorMessage = getString(R.string.exchange_ews_server_error);
                    break;

                  case "UnknownError":
                    errorMessage = getString(R.string.exchange_unknown_error);
                    break;

                  case "CertError":
                    // Returns without setting an error, so no failure is reported and the password
                    // is not cleared; the user is asked instead whether to trust the certificate.
                    promptAllowAllCertificates();
                    return;

                  case "Auth":
                    errorMessage = getString(R.string.wrong_username_or_password);
                    break;
                }
              }

              if (TextUtils.isEmpty(errorMessage)) {
                // generic failure message if we can't figure out extra failure reason
                errorMessage = getString(R.string.authentication_error_fragment_failed_to_authenticate_message);
              }
              break;

            default:
              break;
          }

          // Only failure branches set errorMessage, so in-progress and success skip this. The
          // listener is told of a non-cancelled error, and only the password is cleared so the
          // email stays for a retry.
          if (!TextUtils.isEmpty(errorMessage)) {
            handleError(false, mEmailAddress, errorMessage, 0);
            clearOnlyPasswordEditTextField();
          }
        }
      };

  /*
   * Set once a sign-in has been requested; used to log an abandoned sign-in.
   */
  private boolean mWaiting = false;

  /**
   * Does nothing unless a dialog is currently showing.
   */
  private void dismissProgress() {
    // stop the progress dialog
    if (mProgress != null && mProgress.isShowing()) {
      mProgress.dismiss();
      mProgress = null;
    }
  }

  private void showProgress(String text) {
    // Builds a fresh indeterminate, non-cancelable dialog on each call; callers dismiss any
    // previous one first.
    mProgress = new ProgressDialog(getContext());
    mProgress.setInverseBackgroundForced(true);
    mProgress.setIndeterminate(true);
    mProgress.setCancelable(false);
    mProgress.setMessage(text);
    mProgress.show();
  }

  /**
   * Both arguments are optional; a null value omits its key, so onCreate leaves the matching field
   * unset.
   */
  public static ExchangeAuthenticationFragment newInstance(String dataSourceId,
                                                           String username) {
    ExchangeAuthenticationFragment fragment = new ExchangeAuthenticationFragment();
    Bundle args = new Bundle();
    if (dataSourceId != null) {
      args.putString(DATA_SOURCE_ID, dataSourceId);
    }
    if (username != null) {
      args.putString(USERNAME_KEY, username);
    }
    fragment.setArguments(args);
    return fragment;
  }

  public static void setPasswordCache(PasswordCache passwordCache) {
    // The field is static, so the cache applies to every instance until replaced or set to null.
    sPasswordCache = passwordCache;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Attaching to a context that lacks either interface fails at once with a RuntimeException; a
    // listener that is already set is kept.
    if (mOpenRegistrationAuthenticationListener == null) {
      if (context instanceof OpenRegistrationAuthenticationListener) {
        mOpenRegistrationAuthenticationListener = (OpenRegistrationAuthenticationListener) context;
      } else {
        throw new RuntimeException("Unable to set listener, activity should implement the interface");
      }
    }

    if (mExchangeAuthenticationListener == null) {
      if (context instanceof ExchangeAuthenticationListener) {
        mExchangeAuthenticationListener = (ExchangeAuthenticationListener) context;
      } else {
        throw new RuntimeException("Unable to set listener, activity should implement the interface");
      }
    }
    
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getArguments();
    // Without arguments both fields stay null, and onCreateView falls back to app restrictions for
    // the email.
    if (bundle == null) return;

    // data source is optional
    if (bundle.containsKey(DATA_SOURCE_ID)) {
      mDataSourceId = bundle.getString(DATA_SOURCE_ID);
    }
    if (bundle.containsKey(USERNAME_KEY)) {
      mEmailAddress = bundle.getString(USERNAME_KEY);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    TrackingClient.logPageView(LOCATION_STRING);

    // Cleared for each new view, so the abandoned event is logged only for a sign-in requested
    // during this view's lifetime.
    mWaiting = false;

    View view = inflater.inflate(R.layout.fragment_exchange_authentication, container, false);

    mScrollView = view.findViewById(R.id.scroll_view);
    mExchangeLogoImageView = view.findViewById(R.id.exchange_logo_image);

    mEmailAddressEditText = view.findViewById(R.id.email_address_edit_text);
    mEmailAddressEditText.setOnFocusChangeListener(this);
    mEmailAddressEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Trimmed on every change, so the button state and the value sent follow the current text.
        mEmailAddress = s.toString().trim();
        updateSignInButtonView();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    mPasswordEditText = view.findViewById(R.id.password_edit_text);
    mPasswordEditText.setOnFocusChangeListener(this);
    mPasswordEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Trimmed like the email, so leading or trailing spaces typed in the password are not
        // sent.
        mPassword = s.toString().trim();
        updateSignInButtonView();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    mAdvancedOptionsTextView = view.findViewById(R.id.advanced_options_toggle_button);
    mAdvancedOptionsTextView.setOnClickListener(this);
    mAdvancedOptionsVisualClue = view.findViewById(R.id.advanced_options_toggle_button_visual_clue);
    mAdvancedOptionsSection = view.findViewById(R.id.advanced_options_section);
    mAdvancedOptionsEditTextSection = view.findViewById(R.id.advanced_options_edit_text_section);

    mDomainEditText = view.findViewById(R.id.domain_edit_text);
    mDomainEditText.setOnFocusChangeListener(this);

    mServerEndpointEditText = view.findViewById(
        R.id.server_endpoint_edit_text);
    mServerEndpointEditText.setOnFocusChangeListener(this);

    mAllowAllCertsCheckedTextView = view.findViewById(R.id.allow_all_checked_text_view);
    mAllowAllCertsCheckedTextView.setOnClickListener(this);

    mLoginButton = view.findViewById(R.id.login_button);
    mLoginButton.setOnClickListener(this);
    view.findViewById(R.id.cancel_button).setOnClickListener(this);

    // --------------------------------------------------------------------------
    // Pre-fill fields from the app restrictions.
    // --------------------------------------------------------------------------
    Bundle appRestrictions = ((LucidAndroidApplication) getActivity()
        .getApplication()).getAppRestrictions();
    // An email from the arguments takes precedence over the managed-configuration value. Domain
    // and server fields are always overwritten from restrictions, and a null value leaves them
    // empty.
    if (mEmailAddress == null) {
      mEmailAddress = appRestrictions.getString("Email");
    }
    mDomainEditText.setText(appRestrictions.getString("ExchangeEwsUser"));
    mServerEndpointEditText.setText(appRestrictions.getString("ExchangeEwsServer"));

    // Setting the email text fires its watcher, which stores the trimmed value; focus then goes to
    // the first field still to fill.
    if (mEmailAddress != null) {
      mEmailAddressEditText.setText(mEmailAddress);
      mPasswordEditText.requestFocus();
    } else {
      mEmailAddressEditText.requestFocus();
    }
    // Sets the initial enabled state from the values held now instead of waiting for the first
    // keystroke.
    updateSignInButtonView();

    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(KEY_ADVANCED_VISIBLE, isAdvancedOptionsViewVisible());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Restore the advanced options section if it was visible
    if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_ADVANCED_VISIBLE)) {
      // Restored without animation, with the arrow turned 180 degrees to match the end state of
      // the expand in toggleAdvancedOptionsView.
      mAdvancedOptionsSection.setVisibility(View.VISIBLE);
      mAdvancedOptionsVisualClue.setRotation(180);
    } else {
      mAdvancedOptionsSection.setVisibility(View.GONE);
      mAdvancedOptionsVisualClue.setRotation(0);
    }
    // The view model is scoped to the activity, so the result live data outlives this view. The
    // single observer field is registered through LiveDataUtils.reObserve with this fragment as
    // owner.
    DataSourceViewModel dsViewModel = ViewModelProviders.of(getActivity()).get(DataSourceViewModel.class);
    LiveDataUtils.reObserve(dsViewModel.getExchangeAuthenticationLiveData(), ExchangeAuthenticationFragment.this,
        mExchangeAuthenticationLiveDataObserver);
  }

  @Override
  public void onResume() {
    super.onResume();

    getActivity().setTitle(R.string.login_fragment_sign_in_with_exchange_label);
  }

  @Override
  public void onDestroyView() {
    // hide the keyboard
    KeyboardUtil.dismissKeyboard(getActivity(), getView());

    // log the sign-in as abandoned if one was requested
    if (mWaiting) {
      // mWaiting is still true here when a sign-in was requested during this view's lifetime.
      TrackingClient.logEvent("exchange_open_reg_abandoned");
    }
    // Keeps a showing progress dialog from outliving the view.
    dismissProgress();

    super.onDestroyView();
  }

  /**
   * validate given mServerEndpoint and update to its normalized form for error-free usage
   * (e.g. prefixed 'https://' scheme and suffixed '/ews/exchange.asmx' path)
   */
  private boolean validateServerEndpointAndNormalizeIfNecessary() {
    // An empty endpoint is accepted and left empty; the error message is not touched on this path.
    if (TextUtils.isEmpty(mServerEndpoint)) {
      return true;
    }
    
    mServerEndpointValidationErrorMessage = null;

    // check no space allowed
    if (mServerEndpoint.contains(" ")) {
      mServerEndpointValidationErrorMessage = getString(
          R.string.exchange_authentication_fragment_advanced_options_server_endpoint_error_no_space);
      return false;
    }

    try {
      URI uri = new URI(mServerEndpoint);
      String scheme = uri.getScheme();

      // only allow empty-scheme or http or https, reject everything else
      if (!(TextUtils.isEmpty(scheme) || "http".equals(scheme) ||
          "https".equals(uri.getScheme()))) {
        // Reached for any scheme other than http or https, for example ftp.
        mServerEndpointValidationErrorMessage = getString(
            R.string.exchange_authentication_fragment_advanced_options_server_endpoint_error_https);
        return false;
      }

      String path = uri.getPath();
      // The suffix check ignores case, so a path already ending in /EWS/Exchange.asmx is kept
      // unchanged.
      if (TextUtils.isEmpty(path) || !path.toLowerCase(Locale.ROOT).endsWith("/ews/exchange.asmx")) {
        path += "/ews/exchange.asmx";
      }

      // build a normalized URI with https scheme, user input authority and normalized path
      mServerEndpoint = new URI("https://" +
          (uri.getAuthority() == null ? "" : uri.getAuthority()) +
          path).toString();

      return true;
    } catch (URISyntaxException e) {
      // Embeds the parser's localized message in the error text shown to the user.
      mServerEndpointValidationErrorMessage = getString(
          R.string.exchange_authentication_fragment_advanced_options_server_endpoint_error_invalid, e.getLocalizedMessage());
      return false;
    }
  }

  private void updateSignInButtonView() {
    // Both values come from the field watchers, so this runs after every edit and after each
    // programmatic clear.
    mLoginButton.setEnabled(!TextUtils.isEmpty(mEmailAddress) && !TextUtils.isEmpty(mPassword));
  }

  private void clearOnlyPasswordEditTextField() {
    // Setting null empties the field, and its watcher then sets mPassword to an empty string.
    mPasswordEditText.setText(null);
    updateSignInButtonView();
  }

  private void clearAllEditTextField() {
    mEmailAddressEditText.setText(null);
    mPasswordEditText.setText(null);
    mDomainEditText.setText(null);
    mServerEndpointEditText.setText(null);
    mAllowAllCertsCheckedTextView.setChecked(false);

    // Set explicitly after the watchers have run, leaving both null instead of empty.
    mEmailAddress = null;
    mPassword = null;
    updateSignInButtonView();
  }

  private void toggleAdvancedOptionsView() {
    // Current visibility decides the direction. The section collapses or expands over 200 ms, and
    // the label changes only when the matching arrow rotation ends.
    if (isAdvancedOptionsViewVisible()) {
      AnimUtil.rotate(mAdvancedOptionsVisualClue, 180, -180, 200)
          .setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              mAdvancedOptionsTextView.setText(R.string.exchange_authentication_fragment_show_advanced_options_label);
            }
          });
      AnimUtil.verticalCollapse(mAdvancedOptionsSection, 200, null);
    } else {
      AnimUtil.rotate(mAdvancedOptionsVisualClue, 0, 180, 200)
          .setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              mAdvancedOptionsTextView.setText(R.string.exchange_authentication_fragment_hide_advanced_options_label);
            }
          });
      AnimUtil.verticalExpand(mAdvancedOptionsSection, 200, null);
    }
  }

  private void parseDomainEditTextUserInput() {
    // Read at submit time so the forwarded domain is the trimmed current text.
    mDomain = mDomainEditText.getText().toString().trim();
  }

  private boolean isAdvancedOptionsViewVisible() {
    // Also drives the saved-state flag, so the section's visibility is the only record of whether
    // it is open.
    return mAdvancedOptionsSection.getVisibility() == View.VISIBLE;
  }

  private void handleSignIn() {
    // Re-read from the field on each attempt, so a normalized value from an earlier attempt is
    // replaced by the current text.
    mServerEndpoint = mServerEndpointEditText.getText().toString().trim();
    // Validation runs before mWaiting is set, so a rejected endpoint neither counts as pending nor
    // reaches the listener.
    if (!validateServerEndpointAndNormalizeIfNecessary()) {
      AuthenticationErrorDialogFragment.newInstance(mServerEndpointValidationErrorMessage)
          .show(getFragmentManager(), "server_endpoint_error_dialog_fragment");
      return;
    }

    // If we got here -- we are waiting for the sign-in result.
    mWaiting = true;

    parseDomainEditTextUserInput();
    // Read at submit time, so a check set by the certificate prompt takes effect on its
    // re-submission.
    mIsAllowSelfSignedChecked = mAllowAllCertsCheckedTextView.isChecked();

    if (mExchangeAuthenticationListener != null) {
      mExchangeAuthenticationListener.onPostExchangeAuthentication(mEmailAddress, mPassword, mDataSourceId, mDomain,
          mServerEndpoint, mIsAllowSelfSignedChecked);
    }
  }

  private void promptAllowAllCertificates() {
    // Choosing trust checks the toggle and re-runs the full sign-in path with the current fields;
    // the negative button only closes the dialog.
    new AlertDialog.Builder(getActivity())
        .setTitle(R.string.certificate_error)
        .setMessage(R.string.exchange_failed_certificate)
        .setPositiveButton(R.string.trust, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mAllowAllCertsCheckedTextView.setChecked(true);
            handleSignIn();
          }
        })
        .setNegativeButton(R.string.dont_trust, null)
        .show();
  }

  /*********************
   * Post-Authentication
   *********************/

  private void handleUserCredential(UserCredentialDTO userCredentialDTO) {
    // Tagged with this fragment's location and the source name exchange.
    if (mOpenRegistrationAuthenticationListener != null) {
      mOpenRegistrationAuthenticationListener.onAuthenticationSuccess(LOCATION_STRING,
          "exchange", userCredentialDTO);
    }
  }

  private void handleError(boolean isUserCancelled, String emailAddress, String errorMessage,
                           int serviceHttpStatusCode) {
    // From this class serviceHttpStatusCode is always 0.
    if (mOpenRegistrationAuthenticationListener != null) {
      mOpenRegistrationAuthenticationListener.onAuthenticationError(LOCATION_STRING,
          "exchange", isUserCancelled, emailAddress, errorMessage, serviceHttpStatusCode);
    }
  }

  // **********************************
  // OnClickListener Interface Methods
  // **********************************

  @Override
  public void onClick(View view) {
    String event;

    int id = view.getId();
    if (id == R.id.login_button) {
      handleSignIn();
      event = "btn_sign_in";

    } else if (id == R.id.cancel_button) {
      // The email is captured before the fields are cleared, because clearing sets mEmailAddress
      // to null.
      String errorMessage = "Failed to complete Exchange Authentication: " +
          getString(R.string.exchange_authentication_fragment_user_canceled);
      String emailAddress = mEmailAddress;
      clearAllEditTextField();
      handleError(true, emailAddress, errorMessage, 0);
      event = "btn_cancel";

    } else if (id == R.id.advanced_options_toggle_button) {
      toggleAdvancedOptionsView();
      event = "btn_advanced_options";

    } else if (id == R.id.allow_all_checked_text_view) {
      // Logs the toggle state read at click time; handleSignIn reads the toggle separately when
      // submitting.
      event = "btn_allow_self_signed_switch_"
          + (mAllowAllCertsCheckedTextView.isChecked() ? "on" : "off");

    } else {
      event = "unknown";
    }

    // hide the keyboard
    KeyboardUtil.dismissKeyboard(getActivity(), getView());
    // Every click, including one from an unrecognized view, dismisses the keyboard and is logged.
    TrackingClient.logClick(event, LOCATION_STRING);
  }

  // **********************************
  // OnFocusChangeListener Interface Methods
  // **********************************

  @Override
  public void onFocusChange(View focusedView, boolean hasFocus) {
    int focusedViewId = focusedView.getId();

    // Visually indicate which group (Basic / Advanced) the focused view belongs
    // to.
    mAdvancedOptionsEditTextSection
        .setSelected(focusedViewId == R.id.domain_edit_text ||
            focusedViewId == R.id.server_endpoint_edit_text);

    if (hasFocus) {
      // Show the keyboard
      KeyboardUtil.showKeyboard(getActivity(), focusedView);

      // Scroll to the section view
      int sectionViewTop;
      // Basic fields scroll to just below the logo, advanced fields to the top of their section,
      // and anything else to the login button.
      if (focusedViewId == R.id.email_address_edit_text ||
          focusedViewId == R.id.password_edit_text) {
        sectionViewTop = mExchangeLogoImageView.getBottom();
      } else if (focusedViewId == R.id.domain_edit_text ||
          focusedViewId == R.id.server_endpoint_edit_text) {
        sectionViewTop = mAdvancedOptionsSection.getTop();
      } else {
        sectionViewTop = mLoginButton.getTop();
      }
      // Uses the default delay, while the keyboard-shown path uses the short one.
      ViewUtil.verticalScrollWithDelay(mScrollView, sectionViewTop, ViewUtil.SCROLL_DELAY_IN_MILLIS_DEFAULT);
    }
  }

  // ********************************************************
  // OnKeyboardEventTriggerScrollListener Interface Methods
  // ********************************************************

  @Override
  public void onScrollTriggerBySoftKeyboardShown() {
    int sectionViewTop;
    // Uses the same targets as onFocusChange, but chooses by which field holds focus now, since
    // this event carries no view.
    if (mEmailAddressEditText.hasFocus() ||
        mPasswordEditText.hasFocus()) {
      sectionViewTop = mExchangeLogoImageView.getBottom();
    } else if (mDomainEditText.hasFocus() ||
        mServerEndpointEditText.hasFocus()) {
      sectionViewTop = mAdvancedOptionsSection.getTop();
    } else {
      sectionViewTop = mLoginButton.getTop();
    }

    ViewUtil.verticalScrollWithDelay(mScrollView, sectionViewTop, ViewUtil.SCROLL_DELAY_IN_MILLIS_SHORT);
  }
}

/*
 * Shows the terms of service, fetched over the network in a progress task, with the first
 * paragraph styled as a bold title. Mode 0 (the three-argument newInstance) adds an accept button
 * and needs an attached Listener. Mode 1 only shows the text. A click sends accept or decline to
 * the activity-scoped DataSourceViewModel, and the observer here turns the resulting
 * ConsumableResource into a loading dialog, a credential handed to the Listener, a no-connection
 * toast, or a cancel callback. mAccept is set at click time and read again when the result
 * arrives.
 */
package com.calvovik.android.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.DataSourceViewModel;
import com.calvovik.android.data.LiveDataUtils;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.dto.client.UserCredentialDTO;
import com.calvovik.tracking.TrackingClient;

public class TermsOfServiceFragment
  extends Fragment
  implements View.OnClickListener
{
  /**
   * Records whether the last click was an accept; the error branch of the observer and
   * onCancelTermsOfService both read it after the view model replies.
   */
  private boolean mAccept;
  private TextView mAcceptButton;
  private String mAuthenticationType;
  private DataSourceViewModel mDataSourceViewModel;
  private ImageView mGradientShadowImage;
  Listener mListener;
  private int mMode;
  private ProgressDialog mProgress;
  private boolean mShowTheme;
  private String mSignUpId;
  private TextView mTermsOfServiceTextView;
  /**
   * Skips null and already consumed resources, so a value delivered again to a new observer is not
   * acted on twice. Every branch except the loading one consumes the value.
   */
  private final Observer<ConsumableResource<UserCredentialDTO>> mTermsOfServiceUserCredentialObserver = new Observer<ConsumableResource<UserCredentialDTO>>()
  {
    @Override
    public void onChanged(ConsumableResource<UserCredentialDTO> resource)
    {
      if ((resource == null) || (resource.isConsumed())) {
        return;
      }
      switch (resource.mStatus)
      {
      case 0: 
        // The old dialog is dismissed before a new one is created, because showProgress overwrites
        // mProgress and would otherwise leave the earlier dialog showing.
        TermsOfServiceFragment.this.dismissProgress();
        TermsOfServiceFragment.this.showProgress(TermsOfServiceFragment.this.getString(R.string.loading));
        return;
      case 1: 
        TermsOfServiceFragment.this.dismissProgress();
        TermsOfServiceFragment.this.handleUserCredential(resource.getValueAndConsume());
        return;
      case 2: 
        TermsOfServiceFragment.this.dismissProgress();
        resource.getValueAndConsume();
        // Status 2 shows a short toast about the missing connection and leaves the screen open,
        // without calling the Listener.
        Toast.makeText(TermsOfServiceFragment.this.getContext(), TermsOfServiceFragment.this.getString(R.string.no_internet_connection_warning_msg), 0).show();
        return;
      case 3: 
      case 4: 
      case 5: 
      case 6: 
      case 7: 
        TermsOfServiceFragment.this.dismissProgress();
        resource.getValueAndConsume();
        String message = null;
        // When the user declined, "User declined" is logged in place of the server message, and
        // the cancel callback then reports false.
        if (!TermsOfServiceFragment.this.mAccept) {
          message = "User declined";
        } else if (resource.getError() != null) {
          message = resource.getError().message;
        }
        if (!TextUtils.isEmpty(message)) {
          Log.e("TermsOfServiceFragment", message);
        }
        TermsOfServiceFragment.this.cancelTermsOfService();
        return;
      default: 
        return;
      }
    }
  };
  
  private void dismissProgress()
  {
    // mProgress is cleared only when the dialog was showing; a dialog that was created but not
    // shown keeps its reference.
    if ((this.mProgress != null) && (this.mProgress.isShowing()))
    {
      this.mProgress.dismiss();
      this.mProgress = null;
    }
  }
  
  private void showProgress(String message)
  {
    this.mProgress = new ProgressDialog(getContext());
    this.mProgress.setInverseBackgroundForced(true);
    this.mProgress.setIndeterminate(true);
    // The dialog cannot be cancelled by the user, so it stays until the observer or onDestroyView
    // dismisses it.
    this.mProgress.setCancelable(false);
    this.mProgress.setMessage(message);
    this.mProgress.show();
  }
  
  public static TermsOfServiceFragment newInstance(String authenticationType, String signUpId, boolean showTheme)
  {
    TermsOfServiceFragment fragment = new TermsOfServiceFragment();
    Bundle bundle = new Bundle();
    bundle.putString("authentication_type", authenticationType);
    bundle.putString("sign_up_id", signUpId);
    // Mode 0 pairs with an authentication type and sign-up id, which later go to the view model
    // and the Listener.
    bundle.putInt("mode", 0);
    bundle.putBoolean("show_theme", showTheme);
    fragment.setArguments(bundle);
    return fragment;
  }
  
  public static TermsOfServiceFragment newInstance(boolean showTheme)
  {
    TermsOfServiceFragment fragment = new TermsOfServiceFragment();
    Bundle bundle = new Bundle();
    // Mode 1 has no sign-up id or authentication type, and the accept button is hidden.
    bundle.putInt("mode", 1);
    bundle.putBoolean("show_theme", showTheme);
    fragment.setArguments(bundle);
    return fragment;
  }
  
  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    // A Listener set beforehand through the package-visible field is kept; the host context is
    // used only when it implements Listener.
    if ((this.mListener == null) && ((context instanceof Listener))) {
      this.mListener = ((Listener)context);
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle arguments = getArguments();
    if (arguments == null) {
      return;
    }
    // With no arguments, mMode keeps its default of 0, so the Listener check in onCreateView still
    // applies.
    this.mMode = arguments.getInt("mode");
    this.mSignUpId = arguments.getString("sign_up_id");
    this.mAuthenticationType = arguments.getString("authentication_type");
    this.mShowTheme = arguments.getBoolean("show_theme", false);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    TrackingClient.logPageView("TermsOfServiceFragment ");
    View view = inflater.inflate(R.layout.fragment_terms_of_service, container, false);
    this.mTermsOfServiceTextView = ((TextView)view.findViewById(R.id.terms_of_service_text_view));
    this.mAcceptButton = ((TextView)view.findViewById(R.id.accept_button));
    this.mGradientShadowImage = ((ImageView)view.findViewById(R.id.gradient_shadow));
    // Mode 0 without a Listener fails here, when the view is created, because acceptance results
    // could not be delivered.
    if ((this.mMode == 0) && (this.mListener == null)) {
      throw new RuntimeException("MODE_USER_ACCEPTANCE_REQUIRED requires a TermsOfServiceFragmentListener to be attached");
    }
    changeViewTheme(view, this.mShowTheme);
    showAcceptButton(this.mMode == 0);
    return view;
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // The terms are loaded on every view creation through an AuthenticatedProgressDialogTask, and
    // a failure puts the unable-to-load message in place of the text.
    new AuthenticatedProgressDialogTask<String>(getActivity(), R.string.loading)
    {
      @Override
      protected String run(String param)
        throws Exception
      {
        return NetworkUtil.getTermsOfService(TermsOfServiceFragment.this.getActivity());
      }
      
      @Override
      protected void onException(Exception e)
        throws RuntimeException
      {
        super.onException(e);
        TermsOfServiceFragment.this.mTermsOfServiceTextView.setText(R.string.terms_of_service_fragment_error_unable_to_load);
      }
      
      @Override
      protected void onFinally()
        throws RuntimeException
      {
        super.onFinally();
      }
      
      @Override
      protected void onPreExecute()
      {
        super.onPreExecute();
        // The accept button stays disabled until non-empty terms have loaded, so the user cannot
        // accept text that failed to load.
        TermsOfServiceFragment.this.mAcceptButton.setEnabled(false);
      }
      
      @Override
      protected void onSuccess(String text)
        throws Exception
      {
        // The fragment may have been detached while the request ran, and getResources would then
        // fail, so the result is dropped.
        if (!TermsOfServiceFragment.this.isAdded()) {
          return;
        }
        if (TextUtils.isEmpty(text))
        {
          TermsOfServiceFragment.this.mTermsOfServiceTextView.setText(R.string.terms_of_service_fragment_error_unable_to_load);
          return;
        }
        Spannable spannable = new SpannableString(text);
        int titleTextSize = TermsOfServiceFragment.this.getResources().getDimensionPixelSize(R.dimen.terms_of_service_text_view_title_text_size);
        // The first paragraph is shown as a bold title
        int titleEnd = text.indexOf("\n\n");
        // For "Terms\n\nBody", titleEnd is 5, and characters 0 to 4 get bold and the title size.
        // Text with no blank line gives -1, and text that starts with one gives 0; neither gets a
        // title.
        if ((titleEnd > 0) && (titleEnd < text.length()))
        {
          // StyleSpan(1) is Typeface.BOLD and flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
          spannable.setSpan(new StyleSpan(1), 0, titleEnd, 33);
          spannable.setSpan(new AbsoluteSizeSpan(titleTextSize), 0, titleEnd, 33);
        }
        TermsOfServiceFragment.this.mTermsOfServiceTextView.setText(spannable);
        TermsOfServiceFragment.this.mAcceptButton.setEnabled(true);
      }
    }.start();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    getActivity().setTitle(R.string.terms_of_service_fragment_title);
  }
  
  @Override
  public void onDestroyView()
  {
    KeyboardUtil.dismissKeyboard(getActivity(), getView());
    // Dismisses the progress dialog so it does not outlive the fragment's view.
    dismissProgress();
    super.onDestroyView();
  }
  
  @Override
  public void onClick(View view)
  {
    // Any view other than the accept button counts as a decline. The choice is stored before the
    // request so the observer can read it when the reply arrives.
    this.mAccept = false;
    if (view.getId() == R.id.accept_button)
    {
      TrackingClient.logClick("btn_accept", "TermsOfServiceFragment ");
      this.mAccept = true;
    }
    this.mDataSourceViewModel.termsOfServiceAcceptance(this.mSignUpId, this.mAccept);
  }
  
  private void changeViewTheme(View view, boolean showTheme)
  {
    // Only the unthemed case changes the layout: it removes the background, adds padding to the
    // text and hides the gradient shadow (8 is View.GONE).
    if (!showTheme)
    {
      view.setBackground(null);
      int paddingTop = (int)getResources().getDimension(R.dimen.terms_of_service_text_view_padding_top);
      int padding = (int)getResources().getDimension(R.dimen.padding_extra_extra_large);
      this.mTermsOfServiceTextView.setPadding(padding, paddingTop, padding, padding);
      this.mGradientShadowImage.setVisibility(8);
    }
  }
  
  /**
   * A hidden button gets no click listener, so mode 1 never sends an acceptance request.
   */
  private void showAcceptButton(boolean show)
  {
    if (show)
    {
      this.mAcceptButton.setOnClickListener(this);
      return;
    }
    this.mAcceptButton.setVisibility(8);
  }
  
  private void cancelTermsOfService()
  {
    if (this.mListener != null) {
      this.mListener.onCancelTermsOfService(this.mAccept);
    }
  }
  
  private void handleUserCredential(UserCredentialDTO credential)
  {
    // A success without a credential is treated as a cancellation rather than an acceptance.
    if (credential == null)
    {
      cancelTermsOfService();
      return;
    }
    TrackingClient.logEvent(this.mAuthenticationType + "_authentication_accept_tos", "TermsOfServiceFragment ");
    if (this.mListener != null) {
      this.mListener.onAcceptTermsOfService(this.mAuthenticationType, credential);
    }
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // The view model is scoped to the activity, so the acceptance result is shared with the host.
    // The observer is attached to it here, after the activity exists, and onClick relies on this
    // field being set.
    this.mDataSourceViewModel = ViewModelProviders.of(getActivity()).get(DataSourceViewModel.class);
    LiveDataUtils.reObserve(this.mDataSourceViewModel.getTermsOfServiceUserCredentialLiveData(), this, this.mTermsOfServiceUserCredentialObserver);
  }
  
  /**
   * Implemented by the host, usually the attached context, to receive either the accepted
   * credential or a cancellation carrying the last accept choice.
   */
  public static abstract interface Listener
  {
    public abstract void onAcceptTermsOfService(String authenticationType, UserCredentialDTO credential);
    
    public abstract void onCancelTermsOfService(boolean accepted);
  }
}

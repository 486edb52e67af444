/*
 * Sends pending sharing changes on a background thread and reports the combined result to the
 * callback on the main thread. People are updated only when the list of changes is non-empty, and
 * the email only when a new email state was given; a part that is skipped counts as a success.
 * SharingStatus is updated only after the email update succeeds.
 */
package com.calvovik.android.crm.share;

import android.content.Context;
import android.os.AsyncTask;

import com.android.mail.providers.Message;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.network.SharingNetworkUtil;
import com.calvovik.android.data.network.dto.EmailEventMetaDataDTO;
import com.calvovik.android.data.network.dto.UrnContentSharingSettingDTO;

import java.util.List;

public class UpdateShareSettingsTask extends AsyncTask<Void, Void, Boolean> {
  private Context mContext;
  private ResultCallback mCallback;
  /**
   * null means the email's sharing state is not to be changed.
   */
  private Boolean mNewEmailSharing;
  private EmailEventMetaDataDTO mEmailHandle;
  private String mEventKey;
  private List<UrnContentSharingSettingDTO> mUserSharingUpdates;
  private Message mMessage;

  public UpdateShareSettingsTask(Context context, ResultCallback callback,
      EmailEventMetaDataDTO emailHandle, Boolean newEmailSharing,
      List<UrnContentSharingSettingDTO> userSharingUpdates, String eventKey,
      Message message) {
    mContext = context;
    mCallback = callback;
    mNewEmailSharing = newEmailSharing;
    mEmailHandle = emailHandle;
    mUserSharingUpdates = userSharingUpdates;
    mEventKey = eventKey;
    mMessage = message;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    String authToken = RIQAccount.getAuthToken(mContext);
    String orgId = RIQDefaultSharedPreferences.getInstance(mContext).getOrganizationId();
    // Stays true when there are no people changes to send.
    boolean peopleUpdated = true;
    if (!mUserSharingUpdates.isEmpty()) {
      peopleUpdated = SharingNetworkUtil.updatePeopleSharing(authToken, orgId, mUserSharingUpdates, mContext);
    }
    boolean emailUpdated = true;
    if (mNewEmailSharing != null) {
      // Attempted even when the people update failed, so one part can succeed while the other
      // fails.
      emailUpdated = SharingNetworkUtil.updateEmailSharing(authToken, orgId, mEmailHandle, mNewEmailSharing, mContext, mEventKey);
      if (emailUpdated) {
        // Records the new state locally so readers of SharingStatus see it without asking the
        // server.
        SharingStatus.setMessageSharingState(mMessage, mNewEmailSharing);
      }
    }

    // false if either update that was attempted failed.
    return (peopleUpdated && emailUpdated);
  }

  @Override
  protected void onPostExecute(Boolean result) {
    // Runs on the main thread, where the activity's callback shows its toast and finishes.
    mCallback.onResult(result);
  }
}

/*
 * Loads a conversation's sharing state in three chained asynchronous steps, then saves the user's
 * changes to it. The message loader turns each message into a handle holding its participants'
 * addresses. Contact info is then fetched for the union of those addresses, and after that the
 * server sharing settings for the conversation and those people. Each step starts the next only
 * from its completion listener, so any failure reports through onLoadProblem and stops the chain,
 * and onLoadSuccess fires only after all three succeed. save and the getters depend on the fields
 * this chain fills, and save starts an update task only for values that differ from the loaded
 * server state.
 */
package com.calvovik.android.crm.share;

import android.app.Activity;
import android.content.AsyncTaskLoader;
import android.net.Uri;

import androidx.loader.content.Loader;

import com.android.emailcommon.mail.Address;
import com.android.mail.ContactInfo;
import com.android.mail.RIQContactInfo;
import com.android.mail.RIQSenderInfoLoader;
import com.android.mail.browse.ConversationMessage;
import com.android.mail.browse.MessageCursor;
import com.android.mail.content.ObjectCursor;
import com.android.mail.providers.Message;
import com.android.mail.ui.RIQMessageLoader;
import com.android.mail.utils.Utils;
import com.google.common.collect.ImmutableMap;
import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.loader.EmailSharingLoader;
import com.calvovik.android.data.network.dto.EmailEventMetaDataDTO;
import com.calvovik.android.data.network.dto.SharingMarkerState;
import com.calvovik.android.data.network.dto.URN2;
import com.calvovik.android.data.network.dto.UrnContentSharingSettingDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShareSettings {
  public interface Callbacks {
    public void onLoadSuccess();
    public void onLoadProblem(int errorResId);
  }

  /**
   * Passed to Utils.getAddress for every raw address string this instance parses, across all
   * messages of the conversation.
   */
  private Map<String, Address> mAddressCache = new HashMap<>();

  private Activity mActivity;
  private Callbacks mCallbacks;
  private List<EmailEventMetaDataDTO> mConversation;
  /**
   * Looked up in save with the same handle instance that was put in, to find the Message behind
   * the first handle.
   */
  private Map<EmailEventMetaDataDTO, Message> mMessageMap;
  /**
   * Every distinct parsed address in the conversation, Bcc included; used both as the contact-info
   * query and as the people sent to the sharing loader.
   */
  private Set<String> mUniquePeople;
  private EmailSharingLoader.Result mServerSettings;
  private Map<String, RIQContactInfo> mContactInfoMap;

  public ShareSettings(Activity activity, Callbacks callbacks) {
    mActivity = activity;
    mCallbacks = callbacks;
  }

  public EmailSharingLoader.Result getServerSettings() {
    return mServerSettings;
  }

  public Map<String, RIQContactInfo> getContactInfoMap() {
    return mContactInfoMap;
  }

  /**
   * Only starts the chain; the outcome arrives later through the Callbacks given to the
   * constructor.
   */
  public void load(Uri conversationUri) {
    Loader<ObjectCursor<ConversationMessage>> loader = new RIQMessageLoader(mActivity, conversationUri);
    loader.registerListener(0, new Loader.OnLoadCompleteListener<ObjectCursor<ConversationMessage>>() {
      @Override
      public void onLoadComplete(
          Loader<ObjectCursor<ConversationMessage>> loader,
          ObjectCursor<ConversationMessage> data) {
        if (data == null) {
          mCallbacks.onLoadProblem(R.string.share_settings_no_conversation_cursor);
          return;
        }
        // The cast assumes RIQMessageLoader delivers a MessageCursor.
        loadConversation((MessageCursor)data);
      }
    });
    loader.startLoading();
  }

  private void loadConversation(MessageCursor data) {
    mConversation = new ArrayList<>();
    mMessageMap = new HashMap<>();
    // Starting at -1 with a pre-increment visits position 0 first, and the loop ends when
    // moveToPosition fails past the last row.
    int i = -1;
    while (data.moveToPosition(++i)) {
      Message message = data.getMessage();

      // The static add creates the set only on the first non-empty array, so allEmails stays null
      // when To, From and Cc are all null or empty; for example To empty, From with one address
      // and Cc null gives a one-entry set.
      Set<String> allEmails = null;
      allEmails = add(allEmails, message.getToAddresses());
      allEmails = add(allEmails, message.getFromAddresses());
      allEmails = add(allEmails, message.getCcAddresses());

      // Bcc addresses go in their own set, which may likewise stay null.
      Set<String> bccEmails = null;
      bccEmails = add(bccEmails, message.getBccAddresses());

      EmailEventMetaDataDTO emailHandle = new EmailEventMetaDataDTO();
      emailHandle.allEmailAddresses = allEmails;
      emailHandle.allEmailBccs = bccEmails;

      mConversation.add(emailHandle);
      mMessageMap.put(emailHandle, message);
    }
    // Closed before the empty check so an empty cursor is released too.
    data.close();

    if (mConversation.isEmpty()) {
      mCallbacks.onLoadProblem(R.string.share_settings_no_conversation);
      return;
    }

    loadPeopleInfo();
  }

  private void loadPeopleInfo() {
    // Kept in a field so loadEmailSharingSettings can reuse the same set.
    mUniquePeople = uniquePeople(mConversation);
    AsyncTaskLoader<ImmutableMap<String, RIQContactInfo>> loader =
        new RIQSenderInfoLoader(mActivity, mUniquePeople, true);
    loader.registerListener(0,
        new android.content.Loader.OnLoadCompleteListener<ImmutableMap<String, RIQContactInfo>>() {
      @Override
      public void onLoadComplete(
          android.content.Loader<ImmutableMap<String, RIQContactInfo>> loader,
          ImmutableMap<String, RIQContactInfo> data) {
        if (data == null) {
          mCallbacks.onLoadProblem(R.string.share_settings_no_people);
          return;
        }
        // The map arrives as an ImmutableMap, so it is read-only.
        mContactInfoMap = (Map<String, RIQContactInfo>) data;
        loadEmailSharingSettings();
      }});
    loader.startLoading();
  }

  private void loadEmailSharingSettings() {
    String orgId = RIQDefaultSharedPreferences.getInstance(mActivity).getOrganizationId();
    List<URN2> people = new ArrayList<>();
    for (String email : mUniquePeople) {
      // Each address becomes a URN of type "email", the same type isSelected matches on.
      people.add(new URN2("email", email));
    }

    Loader<EmailSharingLoader.Result> loader =
        new EmailSharingLoader(mActivity, orgId, mConversation, people);
    loader.registerListener(0,
        new Loader.OnLoadCompleteListener<EmailSharingLoader.Result>() {
          @Override
          public void onLoadComplete(
              Loader<EmailSharingLoader.Result> loader, EmailSharingLoader.Result data) {
            // Either list being present counts as success, so a result may carry only email
            // sharing or only people sharing.
            if (data != null && (data.mEmailSharing != null || data.mPeopleSharing != null)) {
              mServerSettings = data;
              mCallbacks.onLoadSuccess();
            } else {
              mCallbacks.onLoadProblem(R.string.share_settings_no_sharing_settings);
            }
          }
        });
    loader.startLoading();
  }

  /**
   * Reports false at once if loading has not completed. peopleToShare is read by position against
   * mPeopleSharing, so it needs at least as many entries, in the same order.
   */
  public void save(boolean shareEmail, boolean[] peopleToShare, final ResultCallback callback) {
    if (mServerSettings == null || mContactInfoMap == null) {
      callback.onResult(false);
      return;
    }

    // null means the email's state is unchanged; with the server's first marker ON, shareEmail
    // true gives null and shareEmail false gives false.
    Boolean shareEmailUpdate =
        (shareEmail == (mServerSettings.getFirstMarkerState() == SharingMarkerState.ON)) ?
        null : shareEmail;

    List<UrnContentSharingSettingDTO> peopleUpdates = new ArrayList<>();
    if (mServerSettings.mPeopleSharing != null) {
      int i = 0;
      for (UrnContentSharingSettingDTO existingPerson : mServerSettings.mPeopleSharing) {
        String email = existingPerson.targetUrn.id;
        ContactInfo contactInfo = mContactInfoMap.get(email);
        boolean existingSharingState = isSelected(email);
        boolean newSharingState = peopleToShare[i++];
        // Only people whose chosen state differs from the loaded one are sent.
        if (existingSharingState != newSharingState) {
          peopleUpdates.add(UrnContentSharingSettingDTO.fromEmail(email,
              newSharingState ? SharingMarkerState.ON : SharingMarkerState.OFF));
        }
      }
    }

    // With nothing changed the callback gets true and no network task runs.
    if (shareEmailUpdate == null && peopleUpdates.isEmpty()) {
      callback.onResult(true);
      return;
    }
    // The first message's handle stands for the conversation, and its Message is what the task
    // updates in SharingStatus.
    EmailEventMetaDataDTO emailHandle = mConversation.get(0);

    new UpdateShareSettingsTask(mActivity, callback, emailHandle, shareEmailUpdate, peopleUpdates,
        mServerSettings.getEventKey(), mMessageMap.get(emailHandle)).execute();
  }

  /**
   * Unions the all-address and Bcc sets of every handle; a null or empty list yields the immutable
   * empty set.
   */
  private Set<String> uniquePeople(List<EmailEventMetaDataDTO> conversation) {
    if (conversation == null || conversation.isEmpty()) {
      return Collections.emptySet();
    }
    Set<String> people = new HashSet<>();
    for (EmailEventMetaDataDTO emailHandle : conversation) {
      add(people, emailHandle.allEmailAddresses);
      add(people, emailHandle.allEmailBccs);
    }
    return people;
  }

  /**
   * Merges into a set that must be non-null; a null collection adds nothing.
   */
  private void add(Set<String> emails, Collection<String> newEmails) {
    if (newEmails == null) {
      return;
    }
    for (String email : newEmails) {
      emails.add(email);
    }
  }

  /**
   * The instance overload routes through the shared mAddressCache.
   */
  private Set<String> add(Set<String> emails, String[] newEmails) {
    return add(emails, newEmails, mAddressCache);
  }

  /**
   * Returns the input set unchanged, possibly null, when newEmails is null or empty; otherwise it
   * creates the set if needed, skips null and empty strings, and adds each one's parsed address.
   */
  public static Set<String> add(
      Set<String> emails, String[] newEmails, Map<String, Address> addressCache) {
    if (newEmails == null || newEmails.length == 0) {
      return emails;
    }
    if (emails == null) {
      emails = new HashSet<String>();
    }
    for (String email : newEmails) {
      if (email == null || email.length() == 0) {
        continue;
      }

      // Membership is by the parsed address obtained through the cache, not by the raw string.
      String address = Utils.getAddress(addressCache, email).getAddress();
      if (emails.contains(address)) {
        continue;
      }

      emails.add(address);
    }
    return emails;
  }

  /**
   * Matches the first "email" URN whose id equals the address ignoring case, and returns whether
   * that setting is ON; no match or a null address gives false. It reads mServerSettings, so
   * loading must have succeeded.
   */
  public boolean isSelected(String email) {
    if (email == null) {
      return false;
    }
    for (UrnContentSharingSettingDTO userSetting : mServerSettings.mPeopleSharing) {
      URN2 contact = userSetting.targetUrn;
      if (contact != null && "email".equals(contact.type) && email.equalsIgnoreCase(contact.id)) {
        return SharingMarkerState.ON == userSetting.state;
      }
    }
    return false;
  }
}

/*
 * Sends one change to a list member's contacts and mirrors the server's answer locally. run builds
 * the member URL, posts an empty body and, when a member comes back, replaces every stored contact
 * row of that member with the returned set. onSuccess then tells the user when nothing came back.
 */
package com.calvovik.android.crm.entitylist;

import android.content.Context;
import android.widget.Toast;

import com.calvovik.android.R;
import com.calvovik.android.auth.AuthenticatedProgressDialogTask;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.providers.EntityListMemberPersons;
import com.calvovik.dto.client.EntityListMemberDTO;
import com.calvovik.dto.client.PersonDTO;

/**
 * Adds a contact to a list member (mode 0) or removes it (mode 1) on the server behind a progress
 * dialog, then stores the member's new contact set locally. The result is true when the server
 * returned the changed member.
 */
public class EntityListMemberContactsChangeTask extends AuthenticatedProgressDialogTask<Boolean> {

    private final PersonDTO mPerson;
    private final String mListId;
    private final String mListMemberId;
    /**
     * 0 selects the add path; every other value, not only 1, selects remove.
     */
    private final int mMode;

    public EntityListMemberContactsChangeTask(Context context, PersonDTO person, String listId,
            String listMemberId, int mode, String message) {
        super(context, message);
        mPerson = person;
        mListId = listId;
        mListMemberId = listMemberId;
        mMode = mode;
    }

    @Override
    protected Boolean run(String authToken) throws Exception {
        // Example: list "L1", member "M2", mode 0 and person "P3" give the /lists API base
        // followed by /L1/members/M2/persons/add?personId=P3, with each id encoded on its own.
        String url = NetworkUtil.getApiUrl("/lists") + "/" + NetworkUtil.encodeUri(mListId)
                + "/members/" + NetworkUtil.encodeUri(mListMemberId)
                + (mMode == 0 ? "/persons/add" : "/persons/remove")
                + "?personId=" + NetworkUtil.encodeUri(mPerson.getId());
        EntityListMemberDTO member = NetworkUtil.postJsonPojoAndFetchObjectFromUrl(url, authToken,
                "", mContext, EntityListMemberDTO.class, null, "Failed to change list member contacts");
        // A null member leaves the local rows untouched, so they keep the state from before the
        // request.
        if (member == null) {
            return false;
        }
        // Deleting first and then inserting from the returned member makes the local set equal the
        // server's, including a removal, which an insert alone would not drop.
        EntityListMemberPersons.deleteByListMemberId(mListMemberId, mContext);
        EntityListMemberPersons.insertElmPersonsData(member, mContext);
        return true;
    }

    @Override
    protected void onSuccess(Boolean success) throws Exception {
        super.onSuccess(success);
        // Comparing with Boolean.TRUE treats a null result as a failure instead of unboxing it.
        if (!Boolean.TRUE.equals(success)) {
            Toast.makeText(mContext, R.string.change_list_member_contacts_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }
}

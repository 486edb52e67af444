/*
 * A row that shows one person's name, email and avatar. It can be filled field by field or from a
 * PersonDTO in one call. The person picker uses it both for the selected person and for each
 * search result row.
 */
package com.calvovik.android.crm.taskeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvovik.android.R;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.dto.PersonDTOUtil;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.dto.client.PersonDTO;

public class TaskEditorPersonItemViewLayout extends RelativeLayout {
    private TextView mName;
    private ImageView mAvatar;
    private TextView mEmail;
    /**
     * Resource id that setDefaultImage shows as the avatar and that every image URL load passes
     * along; it stays 0 until setDefaultImage is called.
     */
    private int mDefaultImage;

    public TaskEditorPersonItemViewLayout(Context context) {
        super(context);

        init(context);
    }

    public TaskEditorPersonItemViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        RelativeLayout.inflate(context, R.layout.task_editor_person_item_view_layout, this);

        mName = (TextView) findViewById(R.id.person_name);
        mAvatar = (ImageView) findViewById(R.id.person_avatar);
        mEmail = (TextView) findViewById(R.id.person_email);
    }

    public void setDefaultImage(int resId) {
        mDefaultImage = resId;
        mAvatar.setImageResource(mDefaultImage);
    }

    public void setName(String name) {
        mName.setText(name);
    }

    public void setAvatarImageUrl(String imageUrl) {
        // The default image resource is passed with the URL, so setDefaultImage should be called
        // before this.
        PicassoHelper.loadRoundedCorner(getContext(), imageUrl, mDefaultImage, mAvatar);
    }

    public void setEmail(String email) {
        mEmail.setText(email);
    }

    public void setViewByPerson(PersonDTO person) {
        // A null person returns early and leaves whatever name, email and avatar the row already
        // shows.
        if (null == person) {
            return;
        }

        setName(person.getPrettyDescription());
        setEmail(person.getEmail());
        // NetworkUtil turns the person's largest image URL into a web URL before it is loaded.
        setAvatarImageUrl(NetworkUtil.getWebUrl(PersonDTOUtil.getLargestImageUrl(person)));
    }
}

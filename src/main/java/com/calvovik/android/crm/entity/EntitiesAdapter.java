/*
 * Flattens persons and their list memberships into one RecyclerView row list, where each person,
 * sorted by name, is followed by one row for every membership that names that person's id.
 * setListInfo and setPersons may arrive in either order; each calls update, which rebuilds the
 * rows only once both have been supplied and otherwise clears them. A row's type picks both the
 * layout and the ViewHolder setter that binds it. Clicks open a person or list-member screen
 * through the shared RIQFragmentController.
 */
package com.calvovik.android.crm.entity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.mail.ui.RIQFragmentController;
import com.calvovik.android.R;
import com.calvovik.android.crm.entitylist.EntityListMemberFragment;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.dto.PersonDTOUtil;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.dto.client.EntityListInfoDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntitiesAdapter extends RecyclerView.Adapter<EntitiesAdapter.ViewHolder> {
  /** Map w/Key: PersonID, Value: List<EntityListInfoDTOS> to render by key.*/
  private Map<String, List<EntityListInfoDTO>> mListInfos = null;
  /**
   * Null until setPersons; held by reference and sorted in place by update.
   */
  private List<PersonDTO> mPersons = null;
  /**
   * Rows rebuilt from scratch by update; position, view type and count all read from it.
   */
  final List<EntityItem> mItems = new ArrayList<>();
  private RIQFragmentController mFragmentController;

  public EntitiesAdapter(RIQFragmentController fragmentController) {
    mFragmentController = fragmentController;
  }

  @Override public EntitiesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view;
    // Any view type other than person or list-info, meaning the heading type, gets the header
    // layout.
    if (viewType == VIEW_PERSON_TYPE) {
      view = inflater.inflate(R.layout.riq_entities_item_layout, parent, false);
    } else if (viewType == VIEW_ENTITY_LIST_INFO_TYPE) {
      view = inflater.inflate(R.layout.appearance_list_item, parent, false);
    } else {
      view = inflater.inflate(R.layout.entities_riq_header_item, parent, false);
    }
    // Every holder gets the same controller for its click navigation.
    return new EntitiesAdapter.ViewHolder(view, mFragmentController);
  }

  @Override public void onBindViewHolder(EntitiesAdapter.ViewHolder holder, int position) {
    EntityItem item = mItems.get(position);
    if (item.getType() == VIEW_PERSON_TYPE) {
      holder.setPerson(item.getPerson());
    } else if (item.getType() == VIEW_ENTITY_LIST_INFO_TYPE) {
      holder.setEntityListInfo(item.getListInfo());
    } else if (item.getType() == VIEW_HEADING_TYPE) {
      holder.setHeading(item.getHeading());
    }
  }

  @Override
  public int getItemViewType(int position) {
    return mItems.get(position).getType();
  }

  @Override public int getItemCount() {
    return mItems.size();
  }

  public void setListInfo(List<EntityListInfoDTO> listInfo) {
    // Created on the first call and cleared on later ones, so a non-null empty map still counts as
    // loaded.
    if (mListInfos == null) {
      mListInfos = new HashMap<>();
    } else {
      mListInfos.clear();
    }
    // Files each info under every person id it lists; infos without ids are skipped. For example,
    // L with ids p1 and p2 and M with p1 give p1 → [L, M] and p2 → [L].
    for (EntityListInfoDTO info : listInfo) {
      if (info.getPersonIds() != null) {
        for (String id : info.getPersonIds()) {
          if (mListInfos.get(id) == null) {
            mListInfos.put(id, new ArrayList<EntityListInfoDTO>());
          }
          mListInfos.get(id).add(info);
        }
      }
    }
    update();
  }

  public void setPersons(List<PersonDTO> persons) {
    mPersons = persons;
    update();
  }

  private void update() {
    mItems.clear();
    // Until both inputs are set, no rows are shown; persons arriving first give zero rows until
    // list info arrives.
    if (mPersons != null && mListInfos != null) {
      // Sorting happens in place, so the caller's list is reordered too.
      Collections.sort(mPersons, new PersonDTOUtil.PersonByNameComparator());
      for (PersonDTO p : mPersons) {
        mItems.add(new EntityItem(p));
        // A person with no memberships gets only their own row.
        if (mListInfos.get(p.getId()) != null) {
          for (EntityListInfoDTO ei : mListInfos.get(p.getId())) {
            mItems.add(new EntityItem(ei));
          }
        }
      }
    }
    notifyDataSetChanged();
  }

  public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView mListNameView;
    private TextView mMemberNameView;
    private TextView mPersonNameView;
    private TextView mEmailView;
    private ImageView mImageView;
    private RIQFragmentController mFragmentController;
    private PersonDTO mPerson;
    private EntityListInfoDTO mEntityListInfo;
    private TextView mHeadingView;

    /**
     * Looks up every view id for every layout; ids missing from the inflated layout yield null,
     * and only the setters for the row's own type touch its views.
     */
    public ViewHolder(View view, RIQFragmentController fragmentController) {
      super(view);
      mFragmentController = fragmentController;
      mListNameView = (TextView) view.findViewById(R.id.appears_list_name);
      mMemberNameView = (TextView) view.findViewById(R.id.appears_as_member_name);
      mPersonNameView = (TextView) view.findViewById(R.id.result_name);
      mEmailView = (TextView) view.findViewById(R.id.secondary_info);
      mImageView = (ImageView) view.findViewById(R.id.result_icon);
      mHeadingView = (TextView) view.findViewById(R.id.entity_heading);
      view.setOnClickListener(this);
    }

    private void setListName(String name) {
      mListNameView.setText(name);
    }

    private void setMemberName(String name) {
      mMemberNameView.setText(name);
    }

    private void setPersonName(String name) {
      mPersonNameView.setText(name);
    }

    private void setEmail(String email) {
      mEmailView.setText(email);
    }

    private void setImageUrl(String url) {
      PicassoHelper.loadRoundedCorner(mImageView.getContext(), url, R.drawable.ic_contact_picture, mImageView);
    }

    public void setPerson(PersonDTO person) {
      mPerson = person;
      setPersonName(mPerson.getPrettyDescription());
      setEmail(mPerson.getEmail());
      // Uses the person's largest image, converted with getWebUrl, with ic_contact_picture as the
      // placeholder.
      setImageUrl(NetworkUtil.getWebUrl(PersonDTOUtil.getLargestImageUrl(mPerson)));
    }

    public void setEntityListInfo(EntityListInfoDTO entityListInfo) {
      mEntityListInfo = entityListInfo;
      setListName(mEntityListInfo.getListName());
      setMemberName(mEntityListInfo.getMemberName());
    }

    public void setHeading(String heading) {
      mHeadingView.setText(heading);
    }

    @Override public void onClick(View v) {
      // The person is checked first; a holder with neither a person nor a list info ignores the
      // click.
      if (mPerson != null) {
        TrackingClient.logClick("entity_person", "RIQEntitiesByMailFragment");
        mFragmentController.showContentFragment(
            PersonFragment.newInstance(mPerson.getId()), true, -1);
      } else if (mEntityListInfo != null) {
        TrackingClient.logClick("entity_list_member", "RIQEntitiesByMailFragment");
        mFragmentController
            .showContentFragment(EntityListMemberFragment.newInstance(
                mEntityListInfo.getListId(),
                mEntityListInfo.getMemberId()),
                true, -1);
      }
    }
  }

  /**
   * One flattened row, holding either a list info or a person depending on which constructor built
   * it.
   */
  public static class EntityItem {
    private EntityListInfoDTO mListInfo;
    private PersonDTO mPerson;
    private String mHeading = null;
    /**
     * No shown code sets mHeading or mIcon, so items built by these constructors report only the
     * list-info or person type.
     */
    private int mIcon = -1;

    public EntityItem(EntityListInfoDTO listInfo) {
      mListInfo = listInfo;
    }

    public EntityItem(PersonDTO person) {
      mPerson = person;
    }

    public int getType() {
      if (mHeading != null && mIcon == -1) {
        return VIEW_HEADING_TYPE;
      }
      // A list info gives type 2; otherwise the row is a person, type 3.
      return mListInfo != null ? VIEW_ENTITY_LIST_INFO_TYPE : VIEW_PERSON_TYPE;
    }

    public PersonDTO getPerson() {
      return mPerson;
    }

    public EntityListInfoDTO getListInfo() {
      return mListInfo;
    }

    public String getHeading() {
      return mHeading;
    }
  }

  /**
   * View type values returned by getType; they must stay distinct, and 0 marks a heading.
   */
  final static int VIEW_ENTITY_LIST_INFO_TYPE = 2;
  final static int VIEW_PERSON_TYPE = 3;
  final static int VIEW_HEADING_TYPE = 0;

}

/*
 * Backs the organization picker list with two sources: CalvoVik organizations and Salesforce data
 * sources, each replaced as a whole through its own setter. Rows are indexed CalvoVik first, so
 * getItem, getView and the selection logic all offset Salesforce rows by the size of the CalvoVik
 * list. Each setter calls notifyDataSetChanged, which also recomputes the selected position from
 * the stored organization id, possibly choosing and saving a default first. Each row is tagged
 * with its model object so a click handler can read it back from the view.
 */
package com.calvovik.android.crm.prefs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovik.android.R;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.providers.Organizations;
import com.calvovik.dto.client.OrganizationDTO;

import java.util.Collections;
import java.util.List;

/** Adapter for displaying Organizations in a ListView format */
public class OrganizationListAdapter extends BaseAdapter {

  private LayoutInflater mLayoutInflater;
  /**
   * Both lists start empty rather than null, so counting, lookup and selection work before either
   * loader has delivered data.
   */
  private List<OrganizationDTO> mRiqOrgList = Collections.emptyList();
  private List<DataSource> mSfdcOrgList = Collections.emptyList();
  /**
   * Row index to check in the list, rebuilt on every data change; it falls back to 0 when nothing
   * matches.
   */
  private int mSelectedPosition;
  private RIQDefaultSharedPreferences mDefaultSharedPreferences;

  public OrganizationListAdapter(Context context) {
    mLayoutInflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mDefaultSharedPreferences = RIQDefaultSharedPreferences.getInstance(context);
  }

  @Override
  public int getCount() {
    // Rows list every CalvoVik organization first, then every Salesforce data source; e.g. 3 RIQ
    // and 2 SFDC give 5 rows.
    return mRiqOrgList.size() + mSfdcOrgList.size();
  }

  @Override
  public Object getItem(int position) {
    // Positions below the CalvoVik count map straight into that list; for example, with 3 CalvoVik
    // rows, position 4 maps to Salesforce index 1.
    if (position < mRiqOrgList.size()) {
      return mRiqOrgList.get(position);
    } else {
      return mSfdcOrgList.get(position - mRiqOrgList.size());
    }
  }

  @Override
  public long getItemId(int position) {
    // The row position doubles as the id, so ids are not stable: replacing the CalvoVik list
    // shifts the ids of every Salesforce row.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    // A recycled row is reused as is, so every branch below must reset each field it touches.
    if (view == null) {
      view = mLayoutInflater.inflate(R.layout.organization_list_item, parent, false);
    }
    ImageView icon = (ImageView) view.findViewById(R.id.organization_icon);
    TextView name = (TextView) view.findViewById(R.id.organization_name);
    TextView subtitle = (TextView) view.findViewById(R.id.organization_subtitle);
    Object item = getItem(position);

    if (item instanceof OrganizationDTO) {
      OrganizationDTO dto = (OrganizationDTO) item;
      view.setTag(dto);
      name.setText(dto.getName());
      // The subtitle is hidden explicitly because a recycled row may still show a Salesforce
      // username.
      subtitle.setVisibility(View.GONE);
      icon.setImageResource(R.drawable.ic_riq_icon_24_biscay);
    } else {
      DataSource dto = (DataSource) item;
      view.setTag(dto);
      name.setText(dto.getDisplayName());
      // Salesforce rows show the data source's "username" property under the display name.
      subtitle.setText(dto.getPropertyValue("username"));
      subtitle.setVisibility(View.VISIBLE);
      icon.setImageResource(R.drawable.sfdc_cloud_blue);
    }

    return view;
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    // The selection is recomputed after the base notification, so it always reflects both current
    // lists.
    updateSelectedItem();
  }

  public void setRIQOrganizations(List<OrganizationDTO> organizations) {
    // A null list is stored as empty so that sizes and loops stay valid.
    mRiqOrgList = (organizations == null) ? Collections.<OrganizationDTO>emptyList() : organizations;
    notifyDataSetChanged();
  }

  public void setSalesforceOrganizations(List<DataSource> organizations) {
    mSfdcOrgList = (organizations == null) ? Collections.<DataSource>emptyList() : organizations;
    notifyDataSetChanged();
  }

  /**
   * Resets the selection to 0, then looks for the stored organization id. If none is stored, it
   * saves the CalvoVik organization with the highest user count as the default. It then searches
   * only the list that the stored organization type points to. The loops do not break, so the last
   * matching row wins.
   */
  private void updateSelectedItem() {
    mSelectedPosition = 0;

    String organizationId = mDefaultSharedPreferences.getOrganizationId();

    if (organizationId == null) {
      OrganizationDTO organizationDTO =
          Organizations.findOrganizationWithMostUserCount(mRiqOrgList);
      if (organizationDTO != null) {
        mDefaultSharedPreferences.updateOrganization(organizationDTO);
        organizationId = organizationDTO.getId();
      }
    }

    if (organizationId != null) {
      if (mDefaultSharedPreferences.isCalvoVikOrganization()) {
        for (int i = 0; i < mRiqOrgList.size(); i++) {
          OrganizationDTO dto = mRiqOrgList.get(i);
          if (organizationId.equals(dto.getId())) {
            mSelectedPosition = i;
          }
        }
      } else {
        for (int i = 0; i < mSfdcOrgList.size(); i++) {
          DataSource dto = mSfdcOrgList.get(i);
          if (organizationId.equals(dto.getId())) {
            // Salesforce matches are offset past the CalvoVik rows; for example, 3 CalvoVik rows
            // and a match at index 1 give position 4.
            mSelectedPosition = mRiqOrgList.size() + i;
          }
        }
      }
    }
  }

  public int getSelectedPosition() {
    return mSelectedPosition;
  }
}

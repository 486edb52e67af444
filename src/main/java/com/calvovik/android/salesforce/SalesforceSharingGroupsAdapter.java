/*
 * Shows a checkable list of collaboration groups and tracks, per group id, whether an event should
 * be shared with each group. The caller supplies the groups and a selection map through
 * setItemsWithGroupSelectionMap. Binding reads the map to set each row's check, and a tap toggles
 * the row and writes the new state into the same map entry. getSelectedGroupArrayList then
 * collects the ids flagged as shared, so the caller reads it after the user has finished toggling.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.ui.TypefaceUtil;
import com.calvovik.crmprovider.dto.client.CrmCollaborationGroupDTO;
import com.calvovik.crmprovider.dto.client.CrmCollaborationGroupEventDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class SalesforceSharingGroupsAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Empty until items are set, so getItemCount returns 0 and no rows are bound.
     */
    private List<CrmCollaborationGroupDTO> mItems = Collections.emptyList();
    private final Typeface mSharingGroupTypeface;
    /**
     * Keyed by group id. The map is stored as given and onClick changes its entries in place, so
     * those changes show up in the caller's own entry objects.
     */
    private Map<String, CrmCollaborationGroupEventDTO> mGroupSelectionByIdMap = Collections.emptyMap();
    private final String mPageName;


    SalesforceSharingGroupsAdapter(Context context, String pageName) {
        mPageName = pageName;
        TypefaceUtil typefaceUtil = TypefaceUtil.getInstance(context);
        // Looked up once for the adapter; a null result leaves rows in their default typeface.
        mSharingGroupTypeface = typefaceUtil.getTypeface(context.getString(R.string.font_proxima_nova_light));

        }

    void setItemsWithGroupSelectionMap(List<CrmCollaborationGroupDTO> items, Map<String, CrmCollaborationGroupEventDTO> groupSelectionByIdMap) {
        // Null arguments become empty collections so counting and lookups never hit null, and
        // notifyDataSetChanged rebinds every row.
        mItems = items != null ? items : Collections.emptyList();
        mGroupSelectionByIdMap = groupSelectionByIdMap != null ? groupSelectionByIdMap : Collections.emptyMap();
        notifyDataSetChanged();
    }

    //creates a list of groups intended for sharing
    ArrayList<String> getSelectedGroupArrayList() {
        // Capacity is the map size, which is the most ids possible. For example, three entries
        // with two marked shared give a list of two ids, in the map's value iteration order.
        ArrayList<String> result = new ArrayList<>(mGroupSelectionByIdMap.size());
        for (CrmCollaborationGroupEventDTO eventDTO : mGroupSelectionByIdMap.values()) {
            if (eventDTO.isEventSharedToGroup()) {
                result.add(eventDTO.getGroupId());
            }
        }
        return result;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.salesforce_sharing_group_item, parent, false);
        // The adapter is passed as the click listener, so taps on every row reach onClick.
        return new SalesforceSharingGroupsAdapter.ViewHolder(itemView, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CrmCollaborationGroupDTO sharingGroup = mItems.get(position);
        SalesforceSharingGroupsAdapter.ViewHolder viewHolder = (SalesforceSharingGroupsAdapter.ViewHolder) holder;

        viewHolder.mSharingGroupItem.setText(sharingGroup.getName());
        viewHolder.mSharingGroupItem.setChecked(sharingGroup.isActivityGroup());
        if (mSharingGroupTypeface != null) {
            viewHolder.mSharingGroupItem.setTypeface(mSharingGroupTypeface);
        }

        CrmCollaborationGroupEventDTO groupSelection = mGroupSelectionByIdMap.get(sharingGroup.getId());
        boolean isEventShared = groupSelection != null && groupSelection.isEventSharedToGroup();
        // The check shown comes from the selection map; a group with no entry, or with sharing
        // off, shows unchecked.
        viewHolder.mSharingGroupItem.setChecked(isEventShared);

        // The tag carries the group, so onClick can find its id without a position lookup.
        viewHolder.mSharingGroupItem.setTag(sharingGroup);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static public class ViewHolder extends RecyclerView.ViewHolder {
        CheckedTextView mSharingGroupItem;

        public ViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView);
            mSharingGroupItem = itemView.findViewById(R.id.sfdc_sharing_group_item);
            mSharingGroupItem.setOnClickListener(onClickListener);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sfdc_sharing_group_item:
                // The cast to CheckedTextView happens only after this type check.
                if (v instanceof CheckedTextView) {
                    TrackingClient.logClick("toggle_activity_group_item", mPageName);
                    CheckedTextView groupItem = (CheckedTextView) v;
                    // The row is toggled first and isChecked is read afterwards, so the stored
                    // flag matches what the row shows.
                    groupItem.toggle();

                    CrmCollaborationGroupDTO group = (CrmCollaborationGroupDTO) v.getTag();
                    if (group != null) {
                        CrmCollaborationGroupEventDTO eventDTO = mGroupSelectionByIdMap.get(group.getId());
                        // For a group without a map entry the tap only toggles the row; nothing is
                        // recorded, and a rebind shows it unchecked again.
                        if (eventDTO != null) {

                            eventDTO.setEventSharedToGroup(groupItem.isChecked());
                        }
                    }
                }
                break;
        }
    }
}

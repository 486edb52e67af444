/*
 * Shows a list of CRM record types in a RecyclerView, with a header row at position 0 and each
 * record type one position below its list index. The adapter is the click listener for every row.
 * Each clickable row carries its record type as a view tag, which onClick casts and forwards to
 * the Listener. Until setRecordTypes supplies a list, the item count is 0, so not even the header
 * is shown.
 */
package com.calvovik.android.salesforce.records;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.salesforce.SalesforceUtil;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmRecordTypeDTO;

import java.util.List;

public class SalesforceRecordTypeAdapter extends RecyclerView.Adapter<SalesforceRecordTypeAdapter.RecordTypeViewHolder>
        implements View.OnClickListener {
    private List<CrmRecordTypeDTO> mRecordTypes;
    private Listener mListener;
    /**
     * Object type used only to choose the header icon.
     */
    private int mType;

    public SalesforceRecordTypeAdapter(Listener callback, int type) {
        mType = type;
        mListener = callback;
    }

    @NonNull
    @Override
    public RecordTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.sfdc_record_type_item, parent, false);
        // Every row, the header included, reports taps to onClick; the header is kept out by being
        // made non-clickable when bound.
        return new RecordTypeViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecordTypeViewHolder holder, int position) {
        // Position 0 is the non-clickable header; record types follow it
        if (position == 0) {
            holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(SalesforceUtil.getSquareIconByObjectType(mType), 0, 0, 0);
            holder.mTitle.setText(R.string.all_record_types);
            holder.mTitle.setClickable(false);
            // Holders are recycled, so a holder that showed a record type may be reused for the
            // header; clearing the tag drops the old record type.
            holder.mTitle.setTag(null);

            // The header keeps its start padding on both sides and gets padding_large above and
            // below; record rows use the start padding on all four sides. Both branches reset
            // padding because a holder may switch between header and row.
            int paddingStart = holder.mTitle.getPaddingStart();
            int paddingVertical = holder.mTitle.getContext().getResources().getDimensionPixelSize(R.dimen.padding_large);
            holder.mTitle.setPaddingRelative(paddingStart, paddingVertical, paddingStart, paddingVertical);
        } else {
            // Shifted by one for the header: position 3 reads mRecordTypes.get(2).
            final CrmDataDTO recordType = mRecordTypes.get(position - 1);
            // Removes the header icon a recycled holder may still carry.
            holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.mTitle.setText(recordType.getName());
            holder.mTitle.setClickable(true);
            holder.mTitle.setTag(recordType);

            int paddingStart = holder.mTitle.getPaddingStart();
            holder.mTitle.setPaddingRelative(paddingStart, paddingStart, paddingStart, paddingStart);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so 4 record types give 5 rows and an empty list gives the
        // header alone; a null list gives 0 rows.
        return  (mRecordTypes != null) ? mRecordTypes.size() + 1 : 0;
    }

    public void setRecordTypes(List<CrmRecordTypeDTO> recordTypes) {
        mRecordTypes = recordTypes;
        // The whole list is replaced, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        final CrmRecordTypeDTO recordType = (CrmRecordTypeDTO) view.getTag();
        mListener.onRecordTypeSelected(recordType);
    }

    static class RecordTypeViewHolder extends RecyclerView.ViewHolder {
        TextView mTitle;

        public RecordTypeViewHolder(@NonNull View itemView, View.OnClickListener listener) {
            super(itemView);
            mTitle = (TextView) itemView;
            mTitle.setOnClickListener(listener);
        }
    }

    public interface Listener {
        void onRecordTypeSelected(CrmRecordTypeDTO recordType);
    }
}

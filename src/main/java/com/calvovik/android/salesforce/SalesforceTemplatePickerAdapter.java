/*
 * Shows folder rows first and template rows after them in one list: a position below the folder
 * count is a folder, and any later position is offset into the template list.
 * setFoldersAndTemplates replaces all rows and removeTemplate trims them, and either one rebinds
 * the whole list through notifyDataSetChanged. Each bind passes the row's view to the Listener,
 * which sets the click handling, so recycled views are wired again for the item they now show. The
 * search flag is fixed at construction and only changes what a template's subtitle shows.
 */
package com.calvovik.android.salesforce;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Folders first, then templates. The listener hears of each row as it is bound, with its view, so
 * it can attach its own click handling. In search mode a template row names its folder, looked up
 * in the folder name cache.
 */
public class SalesforceTemplatePickerAdapter extends RecyclerView.Adapter<SalesforceTemplatePickerAdapter.ViewHolder> {

    /**
     * Called on every bind, not only when a view is first made. A recycled view is reported again
     * with its new item, so whatever the listener attaches must replace the earlier handler.
     */
    public interface Listener {
        void onTemplateCreated(View view, CrmEmailTemplateDTO template);

        void onFolderCreated(View view, CrmDataDTO folder);
    }

    /**
     * Also choose the layout inflated in onCreateViewHolder.
     */
    private static final int TYPE_FOLDER = 0;
    private static final int TYPE_TEMPLATE = 1;

    private final Listener mListener;
    private final boolean mIsSearch;
    /**
     * The adapter keeps its own lists, filled with addAll, so later changes to the caller's lists
     * do not show here.
     */
    private final List<CrmDataDTO> mFolders = new ArrayList<>();
    private final List<CrmEmailTemplateDTO> mTemplates = new ArrayList<>();
    /**
     * Maps a folder id to a folder name. It is read only in search mode, and only for a template
     * whose own folder name is null. The map is kept by reference and starts empty, so lookups
     * return null until it is set.
     */
    private Map<String, String> mFolderNameCache = Collections.emptyMap();

    public SalesforceTemplatePickerAdapter(Listener listener, boolean isSearch) {
        mListener = listener;
        mIsSearch = isSearch;
    }

    public void setFolderNameCache(Map<String, String> folderNameCache) {
        mFolderNameCache = folderNameCache;
        notifyDataSetChanged();
    }

    /**
     * Replaces the rows; a null list counts as empty.
     */
    public void setFoldersAndTemplates(List<CrmDataDTO> folders, List<CrmEmailTemplateDTO> templates) {
        // Both lists are cleared first, so a null argument leaves that part empty instead of
        // keeping the old rows.
        mFolders.clear();
        mTemplates.clear();
        if (folders != null) {
            mFolders.addAll(folders);
        }
        if (templates != null) {
            mTemplates.addAll(templates);
        }
        notifyDataSetChanged();
    }

    /**
     * Drops every row with the template's id.
     */
    public void removeTemplate(CrmEmailTemplateDTO template) {
        // Walks backwards so removing an entry does not shift entries not yet visited.
        // TextUtils.equals treats two null ids as equal, so a template with a null id removes
        // every row whose id is null.
        for (int i = mTemplates.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(mTemplates.get(i).getId(), template.getId())) {
                mTemplates.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        setFoldersAndTemplates(null, null);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 2 folders and 3 templates, positions 0 and 1 are folders and positions 2
        // to 4 are templates. Position 3 then binds mTemplates.get(1).
        return position < mFolders.size() ? TYPE_FOLDER : TYPE_TEMPLATE;
    }

    @Override
    public int getItemCount() {
        return mFolders.size() + mTemplates.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(viewType == TYPE_FOLDER
                ? R.layout.salesforce_template_folder_item : R.layout.salesforce_template_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FOLDER) {
            CrmDataDTO folder = mFolders.get(position);
            holder.mTitle.setText(folder.getName());
            mListener.onFolderCreated(holder.itemView, folder);
        } else {
            CrmEmailTemplateDTO template = mTemplates.get(position - mFolders.size());
            holder.mTitle.setText(template.getName());
            // The description is preferred, and an empty description falls back to the subject. In
            // search mode a non-empty folder name replaces either one.
            String subtitle = !TextUtils.isEmpty(template.getDescription()) ? template.getDescription() : template.getSubject();
            if (mIsSearch) {
                // A non-null folder name on the template wins, even when it is empty. In that case
                // the cache is not consulted and the description or subject stays.
                String folderName = template.getFolderName() != null ? template.getFolderName()
                        : mFolderNameCache.get(template.getFolderId());
                if (!TextUtils.isEmpty(folderName)) {
                    subtitle = folderName;
                }
            }
            holder.mSubtitle.setText(subtitle);
            // An empty subtitle is hidden so the row does not keep a blank line.
            holder.mSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
            mListener.onTemplateCreated(holder.itemView, template);
        }
    }

    /**
     * Both view types use this holder, so both layouts must contain the title and subtitle ids.
     * Folder rows only set the title.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final TextView mSubtitle;

        ViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.sfdc_template_item_title);
            mSubtitle = itemView.findViewById(R.id.sfdc_template_item_subtitle);
        }
    }
}

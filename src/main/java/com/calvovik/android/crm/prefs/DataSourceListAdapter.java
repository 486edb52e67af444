/*
 * Backs a list of data sources that always ends with three fixed add entries, for Gmail, Exchange
 * and Office 365. changeData replaces the loaded entries and appends those defaults again. getView
 * draws each row through a reused item view and tags both the row and its status view with the
 * data source. A click on the status view reports that source's uri to the listener.
 */
package com.calvovik.android.crm.prefs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvovik.android.R;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.dto.client.DataSourceDTO;

import java.util.ArrayList;
import java.util.List;

public class DataSourceListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    /**
     * The fixed entries are built once in the constructor and carry only a display name and a uri.
     */
    private final List<DataSource> mDefaultList;
    /**
     * Rows currently shown: loaded sources first, then the defaults.
     */
    private List<DataSource> mList;
    DataSourceListAdapterListener mListener;

    public DataSourceListAdapter(Context context) {
        mContext = context;
        mDefaultList = new ArrayList<>();
        DataSource gmail = new DataSource();
        gmail.setDisplayName(mContext.getString(R.string.pref_data_sources_add_gmail_label));
        gmail.setUri("com.calvovik.data.email.google");
        mDefaultList.add(gmail);

        DataSource exchange = new DataSource();
        exchange.setDisplayName(mContext.getString(R.string.pref_data_sources_add_exchange_label));
        exchange.setUri("com.calvovik.data.exchange.ews");
        mDefaultList.add(exchange);

        DataSource office365 = new DataSource();
        office365.setDisplayName(mContext.getString(R.string.pref_data_sources_add_office365_label));
        office365.setUri("com.calvovik.data.office365");
        mDefaultList.add(office365);

        mList = new ArrayList<>();
        mList.addAll(mDefaultList);
    }

    public void setListener(DataSourceListAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are list positions, so they change whenever changeData replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Only a newly created row is given this adapter as its
        // status click listener.
        DataSourceListItemView dataSourceListItemView = (DataSourceListItemView) convertView;
        if (dataSourceListItemView == null) {
            dataSourceListItemView = new DataSourceListItemView(mContext);
            dataSourceListItemView.setDataSourceStatusOnClickListener(this);
        }

        DataSource dataSource = (DataSource) getItem(position);
        dataSourceListItemView.setTag(dataSource);
        // The status view carries the same tag because onClick receives that view, not the row.
        dataSourceListItemView.getDataSourceStatusTextView().setTag(dataSource);

        int connectionStatus = DataSourceConnectionStatus.getConnectionStatusByDataSourceStatus(dataSource);

        String accountName = dataSource.getDisplayName();
        String uri = dataSource.getUri();
        // A Salesforce row with a non-empty username shows it after the name, for example "Name
        // (jdoe)".
        if ("com.calvovik.data.salesforce".equals(uri) && !TextUtils.isEmpty(dataSource.getPropertyValue("username"))) {
            //Add username if available
            accountName += " (" + dataSource.getPropertyValue("username") + ")";
        }
        dataSourceListItemView.updateAccountNameAndStatus(accountName, connectionStatus, uri);

        return dataSourceListItemView;
    }

    public void changeData(List<DataSource> dataSources) {
        // mList is cleared and refilled in place. A null argument leaves only the three defaults.
        mList.clear();
        if (dataSources != null) {
            mList.addAll(dataSources);
        }

        // Add default datasource items
        mList.addAll(mDefaultList);

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        DataSourceDTO dataSource = (DataSourceDTO) view.getTag();
        // A view without a tag reports a null uri to the listener.
        String uri = dataSource != null ? dataSource.getUri() : null;
        if (mListener != null) {
            mListener.onAddNewDataSource(uri);
        }
    }

    public interface DataSourceListAdapterListener {
        void onAddNewDataSource(String dataSourceUri);

    }
}

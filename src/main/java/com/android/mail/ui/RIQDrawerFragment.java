/*
 * A folder list for the drawer: the inherited flags give a divided list outside folder selection,
 * and only one row can be checked at a time.
 */
package com.android.mail.ui;

import android.widget.ListView;

public class RIQDrawerFragment extends RIQFolderListFragment {
        public RIQDrawerFragment() {
            mIsDivided = true;
            mIsFolderSelectionActivity = false;
        }

        @Override
        protected int getListViewChoiceMode() {
            return ListView.CHOICE_MODE_SINGLE;
        }
}

/*
 * Presents several FolderSelectorAdapter sections as one flat list by walking the sections in the
 * order they were added. Each lookup subtracts a section's count from the position until the
 * position falls inside a section.
 */
package com.android.mail.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class SeparatedFolderListAdapter extends BaseAdapter {

    private final ArrayList<FolderSelectorAdapter> mSections;

    public SeparatedFolderListAdapter() {
        mSections = new ArrayList<FolderSelectorAdapter>();
    }

    public void addSection(FolderSelectorAdapter section) {
        mSections.add(section);
    }

    public void clearSections() {
        mSections.clear();
    }

    /**
     * Example: with sections of 3 and 4 rows, position 5 skips the first section (5 - 3 = 2) and
     * returns row 2 of the second. A position past all sections yields null.
     */
    @Override
    public Object getItem(int position) {
        for (FolderSelectorAdapter section : mSections) {
            final int size = section.getCount();
            // Skip this section if the position lies beyond it
            if (position != 0 && position >= size) {
                position = position - size;
            } else {
                return section.getItem(position);
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (FolderSelectorAdapter section : mSections) {
            total += section.getCount();
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (Adapter section : mSections) {
            total += section.getViewTypeCount();
        }
        // Reports at least one type even with no sections, because ListView rejects a view type
        // count below one.
        return total == 0 ? 1 : total;
    }

    @Override
    public int getItemViewType(int position) {
        // Type numbers are offset by the type counts of the skipped sections, so types never
        // collide. Example: if the first section has 2 types, type 1 of the second section becomes
        // 3.
        int type = 0;
        for (FolderSelectorAdapter section : mSections) {
            final int size = section.getCount();
            // Skip this section if the position lies beyond it
            if (position != 0 && position >= size) {
                position = position - size;
                type += section.getViewTypeCount();
            } else {
                return (type + section.getItemViewType(position));
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (FolderSelectorAdapter section : mSections) {
            final int size = section.getCount();
            // Skip this section if the position lies beyond it
            if (position != 0 && position >= size) {
                position = position - size;
            } else {
                return section.getView(position, convertView, parent);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the flat position, not anything taken from the folder.
        return position;
    }

}

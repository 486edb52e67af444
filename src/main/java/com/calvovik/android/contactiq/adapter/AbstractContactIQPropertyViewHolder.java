/*
 * Base holder for contact-insight rows; each subclass binds one adapter item and is told whether
 * it is the last row of its section.
 */
package com.calvovik.android.contactiq.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.contactiq.ContactIQAdapterItem;

public abstract class AbstractContactIQPropertyViewHolder extends RecyclerView.ViewHolder {

    AbstractContactIQPropertyViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(ContactIQAdapterItem item, boolean isLastInSection);
}

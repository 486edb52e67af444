package com.calvovik.android.ui.common

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of a [BaseAdapter]: keeps the binding it was inflated with so that bind can reach it.
 */
class DataBoundViewHolder<out T : ViewDataBinding>(val binding: T) :
        RecyclerView.ViewHolder(binding.root)

/*
 * Base list adapter that diffs items on a supplied executor and inflates each row with data
 * binding. Subclasses return a layout id for each position, and that id doubles as the view type.
 * onCreateViewHolder therefore receives the id and inflates that layout directly, and subclasses
 * then fill the binding in bind.
 */
package com.calvovik.android.ui.common

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.annotation.NonNull
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import java.util.concurrent.Executor

abstract class BaseAdapter<T>(
        diffExecutor: Executor,
        config: DiffUtil.ItemCallback<T>
) : ListAdapter<T, DataBoundViewHolder<out ViewDataBinding>>(
        AsyncDifferConfig.Builder<T>(config)
                .setBackgroundThreadExecutor(diffExecutor)
                .build()
) {

    @NonNull
    override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
    ): DataBoundViewHolder<ViewDataBinding> {
        val binding: ViewDataBinding = DataBindingUtil
                .inflate(LayoutInflater.from(parent.context), viewType, parent, false)
        return DataBoundViewHolder(binding)
    }

    override fun getItemViewType(position: Int): Int {
        return getLayoutIdForPosition(position)
    }

    @LayoutRes
    abstract fun getLayoutIdForPosition(position: Int): Int


    override fun onBindViewHolder(holder: DataBoundViewHolder<out ViewDataBinding>, position: Int) {
        bind(holder.binding, getItem(position))
        // Applies bindings immediately, so the row shows the new item before layout rather than a
        // frame later.
        holder.binding.executePendingBindings()
    }

    abstract fun bind(binding: ViewDataBinding, item: T)
}

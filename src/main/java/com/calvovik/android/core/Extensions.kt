/*
 * Small collection, LiveData and view helpers. toMap delegates to toMutableMap. The visible and
 * gone top-level functions delegate to the nullable View extensions, giving Java callers named
 * static entry points.
 */
package com.calvovik.android.core

import android.view.View
import androidx.lifecycle.MutableLiveData

fun <T> mutableLiveDataOf(value: T) = MutableLiveData<T>().also { liveData ->
    liveData.value = value
}

fun <T, K, V : Any> Collection<T>?.toMutableMap(
    key: (T) -> K,
    value: (T) -> V
): MutableMap<K, V> {
    val map = mutableMapOf<K, V>()
    // A null receiver gives an empty map; when two elements share a key, the later one's value
    // wins.
    this?.forEach { map.put(key(it), value(it)) }
    return map
}

fun <T, K, V : Any> Collection<T>?.toMap(
    keySelector: (T) -> K,
    valueTransform: (T) -> V
) = toMutableMap(keySelector, valueTransform)

fun <T> MutableCollection<T>.addIfNotNull(element: T?) {
    element?.let { add(element) }
}

/**
 * Splits entries in iteration order into maps of pageSize entries with a shorter last page; five
 * entries with pageSize 2 give pages of 2, 2 and 1. An empty map gives an empty list, and a
 * pageSize of zero or less is never matched, so all entries land in one page.
 */
fun <K, V> Map<K, V>.paginate(pageSize: Int): List<Map<K, V>> {
    val result = mutableListOf<Map<K, V>>()
    var index = 0
    var currentPage = mutableMapOf<K, V>()
    forEach {
        currentPage[it.key] = it.value
        if (++index == pageSize) {
            result.add(currentPage)
            currentPage = mutableMapOf()
            index = 0
        }
    }

    if (currentPage.isNotEmpty()) {
        result.add(currentPage)
    }

    return result
}

/**
 *  Utility functions to toggle visibility of a nullable view.
 */
fun View?.visible() {
    this?.visibility = View.VISIBLE
}

fun View?.gone() {
    this?.visibility = View.GONE
}

@JvmName("visibleView")
fun visible(view: View?) = view.visible()

@JvmName("goneView")
fun gone(view: View?) = view.gone()

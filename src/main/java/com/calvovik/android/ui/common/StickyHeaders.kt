/*
 * Lets a list ask whether the row at a position stays pinned.
 */
package com.calvovik.android.ui.common

/**
 * Implemented by adapters whose header rows stay pinned at the top while the list scrolls.
 */
interface StickyHeaders {
    fun isStickyHeader(position: Int): Boolean
}

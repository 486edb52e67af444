package com.calvovik.android.ui.common

/**
 * A list of things that display header|item1|...|itemN.
 * @param title of the section that can be rendered in the header.
 * @param expandable true if the section can be collapsed
 * @param expanded is true if the list shows items or false otherwise when expandable.
 */
open class Section(val expandable : Boolean = false, val expanded : Boolean = false, val title: String)

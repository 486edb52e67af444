package com.android.email.mail.store.gmailapi.calendar

/** The string, or "" for null: directory fields the API leaves out become empty. */
internal fun String?.emptyOrNonEmpty(): String = this ?: ""

/** The list, or an empty list for null. */
internal fun <T> List<T>?.emptyOrNonEmpty(): List<T> = this ?: emptyList()

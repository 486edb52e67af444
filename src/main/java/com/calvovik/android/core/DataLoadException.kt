package com.calvovik.android.core

/**
 * Error class that should be thrown when data loading / fetching errors occur.
 */
class DataLoadException : Throwable()

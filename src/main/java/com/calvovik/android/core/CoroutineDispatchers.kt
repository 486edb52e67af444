/*
 * Each property refers to the matching kotlinx.coroutines Dispatchers object; the class holds no
 * other state.
 */
package com.calvovik.android.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatchers the repositories switch to, injected so that they can be replaced as one.
 */
class CoroutineDispatchers {
    val main: CoroutineDispatcher = Dispatchers.Main
    val io: CoroutineDispatcher = Dispatchers.IO
    val default: CoroutineDispatcher = Dispatchers.Default
}

/*
 * Holds a call's result: data on success, an integer code on error.
 */
package com.calvovik.android.data.network

sealed class NetworkResponse<T> {

    class Success<T>(val data: T) : NetworkResponse<T>()

    class Error<T>(val error: Int, message: String? = null) : NetworkResponse<T>()

}

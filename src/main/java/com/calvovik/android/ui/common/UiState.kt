/*
 * Describes screen state as success, loading with optional earlier data, error, or empty, each
 * with its own type; covariance and Nothing let every variant fit a UiState of any chosen types.
 */
package com.calvovik.android.ui.common

sealed class UiState<out ResultType, out ErrorType, out EmptyType> {

    class Success<ResultType>(val data: ResultType) : UiState<ResultType, Nothing, Nothing>()

    class Loading<ResultType>(val data: ResultType? = null) : UiState<ResultType, Nothing, Nothing>()

    class Error<ErrorType>(val errorType: ErrorType) : UiState<Nothing, ErrorType, Nothing>()

    class Empty<EmptyType>(val emptyType: EmptyType) : UiState<Nothing, Nothing, EmptyType>()


    override fun toString(): String {
        return when (this) {
            is Success -> "Success: $data"
            is Loading -> "Loading: $data"
            is Error -> "Error: $errorType"
            is Empty -> "Empty: $emptyType"
        }
    }

}

package com.evletor.rlmobile.network.utils

sealed interface ApiResponse<out T> {
    data class Success<T>(val data: T) : ApiResponse<T>
    /**
     * Error is an ApiResponse<Nothing>, so one Error fits an ApiResponse of any type.
     */
    data class Error(val error: Throwable) : ApiResponse<Nothing>

    /** Returns the value, or throws the error. */
    fun unwrap(): T = when (this) {
        is Success -> data
        is Error -> throw error
    }
}

package com.evletor.rlmobile.manager.download

import java.io.File

interface IDownloadManager {
    /**
     * Downloads [url] into [file]. A failed download leaves no file behind.
     */
    suspend fun download(url: String, file: File): Result

    /**
     * A download ends either in Success or in an Error that carries the cause.
     */
    sealed interface Result {
        data object Success : Result
        data class Error(val reason: Throwable) : Result
    }
}

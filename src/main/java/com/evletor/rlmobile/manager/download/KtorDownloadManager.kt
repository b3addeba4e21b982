/*
 * Streams the body of an HTTP GET into a file on the IO dispatcher and reports success or failure
 * as a result value instead of throwing.
 */
package com.evletor.rlmobile.manager.download

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

class KtorDownloadManager(private val http: HttpClient) : IDownloadManager {
    override suspend fun download(url: String, file: File): IDownloadManager.Result = try {
        // Executing inside the block streams the body rather than buffering all of it. A non-2xx
        // status throws here, so it ends as an Error.
        http.prepareGet(url).execute { response ->
            if (!response.status.isSuccess()) throw IOException("HTTP ${response.status} for $url")
            withContext(Dispatchers.IO) {
                response.bodyAsChannel().toInputStream().use { body ->
                    file.outputStream().use { body.copyTo(it) }
                }
            }
        }
        IDownloadManager.Result.Success
    } catch (t: Throwable) {
        // Callers reuse any file that exists, so a partial download must not stay behind.
        file.delete()
        // Cancellation is rethrown after the delete, so the coroutine still ends cancelled.
        if (t is CancellationException) throw t
        IDownloadManager.Result.Error(t)
    }
}

/*
 * Builds the releases URL from a system property on each call and decodes GET responses into
 * release models, turning any thrown failure into an ApiResponse.Error.
 */
package com.evletor.rlmobile.network.services

import com.evletor.rlmobile.network.models.GithubRelease
import com.evletor.rlmobile.network.utils.ApiResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import java.io.IOException

/**
 * Reads this app's releases from the GitHub API, whose base URL is the
 * `rlmobile.github.api` system property (https://api.github.com by default).
 */
class RadiantLyricsGithubService(
    private val http: HttpClient,
    private val json: Json,
) {
    /**
     * This is a getter, not a stored value, so a property set after construction, as the tests do,
     * still takes effect. trimEnd keeps a base that ends in a slash from producing a double slash.
     */
    private val releases
        get() = System.getProperty("rlmobile.github.api", "https://api.github.com").trimEnd('/') +
            "/repos/$OWNER/$REPO/releases"

    suspend fun getLatestRelease(): ApiResponse<GithubRelease> = get("$releases/latest")

    suspend fun getManagerReleases(): ApiResponse<List<GithubRelease>> = get(releases)

    /**
     * It is reified so decodeFromString knows T, either one release or a list. Network errors,
     * non-2xx statuses and bad JSON all end as Error.
     */
    private suspend inline fun <reified T> get(url: String): ApiResponse<T> = try {
        val response = http.get(url)
        if (!response.status.isSuccess()) throw IOException("HTTP ${response.status} for $url")
        ApiResponse.Success(json.decodeFromString<T>(response.bodyAsText()))
    } catch (t: Throwable) {
        ApiResponse.Error(t)
    }

    companion object {
        private const val OWNER = "evletor"
        private const val REPO = "rlmobile"
    }
}

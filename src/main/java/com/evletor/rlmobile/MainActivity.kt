/*
 * Asks a patch-manifest loader for patches on the main-thread scope and shows their names, one per
 * line, in a plain TextView. The loader's GitHub reader and downloader share one HTTP client.
 * onDestroy cancels the scope before it closes that client, so a lookup that is still running
 * stops before its client goes away.
 */
package com.evletor.rlmobile

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.evletor.rlmobile.manager.PatchManifestLoader
import com.evletor.rlmobile.manager.PathManager
import com.evletor.rlmobile.manager.download.KtorDownloadManager
import com.evletor.rlmobile.network.services.RadiantLyricsGithubService
import com.evletor.rlmobile.network.utils.SemVer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Shows the patches of the latest release (or, offline, of the last cached one), or of the
 * patches version given in the [EXTRA_PATCHES_VERSION] extra.
 */
class MainActivity : Activity() {
    companion object {
        const val EXTRA_PATCHES_VERSION = "patches_version"
    }

    private val scope = MainScope()
    private val http = HttpClient(OkHttp)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this).apply { setPadding(32, 32, 32, 32) }
        setContentView(text)

        // Manifests and GitHub's release JSON carry fields the models lack, and without this
        // option decoding would fail on them.
        val json = Json { ignoreUnknownKeys = true }
        val loader = PatchManifestLoader(
            PathManager(this),
            json,
            RadiantLyricsGithubService(http, json),
            KtorDownloadManager(http),
        )
        val version = intent.getStringExtra(EXTRA_PATCHES_VERSION)
        scope.launch {
            val patches = if (version != null) {
                // An extra that does not parse, such as "1.2", gives null and so shows "no
                // patches". fetchRemote lets the loader look past local files to the releases.
                SemVer.parseOrNull(version)?.let { loader.forPatchesVersion(it, fetchRemote = true) }
            } else {
                loader.latestRelease() ?: loader.cachedRelease()
            }
            text.text = patches?.joinToString("\n") { it.name } ?: "no patches"
        }
    }

    override fun onDestroy() {
        scope.cancel()
        http.close()
        super.onDestroy()
    }
}

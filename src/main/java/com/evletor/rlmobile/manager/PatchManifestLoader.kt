package com.evletor.rlmobile.manager

import android.util.Log
import com.github.diamondminer88.zip.ZipReader
import com.evletor.rlmobile.manager.download.IDownloadManager
import com.evletor.rlmobile.manager.download.KtorDownloadManager
import com.evletor.rlmobile.network.models.GithubRelease
import com.evletor.rlmobile.network.services.RadiantLyricsGithubService
import com.evletor.rlmobile.network.utils.SemVer
import com.evletor.rlmobile.ui.screens.patchopts.PatchManifest
import com.evletor.rlmobile.ui.screens.patchopts.PatchSpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Loads the patches manifest (`manifest.json`) either from local patch zips
 * or from a GitHub release's `patches.zip` asset.
 *
 * Release zips are downloaded to the cacheDownloadDir as `manifest-{tagName}.zip` files
 * and parsed as zip files.
 */
class PatchManifestLoader(
    private val paths: PathManager,
    private val json: Json,
    private val github: RadiantLyricsGithubService,
    private val downloader: KtorDownloadManager,
) {
    /**
     * One shared lock, so downloads of different releases also run one at a time.
     */
    private val downloadLock = Mutex()

    /**
     * Returns the patches from the most recently modified cached release manifest zip,
     * or null if none is cached. Network-free.
     */
    fun cachedRelease(): List<PatchSpec>? =
        paths.cacheDownloadDir.listFiles { file -> file.name.startsWith("manifest-") && file.name.endsWith(".zip") }
            ?.maxByOrNull { it.lastModified() }
            ?.let(::fromZip)
            ?.also { Log.i(MANAGER_TAG, "Loaded ${it.size} patches from cached release manifest (offline)") }

    /**
     * Returns the patches tied to a patches version.
     *
     * Local patches and manifest zips are tried first; if none has a manifest and
     * [fetchRemote] is set, the matching GitHub release's manifest is loaded instead.
     */
    suspend fun forPatchesVersion(ver: SemVer, fetchRemote: Boolean): List<PatchSpec>? {
        // Order sets priority: local patch zips win over cached release manifests, and both
        // "v"-prefixed and bare tag names are tried because release files are named after the raw
        // tag.
        listOf(
            paths.patchingDownloadDir.resolve("patches/$ver.zip"),
            paths.cacheDownloadDir.resolve("patches/$ver.zip"),
            paths.cacheDownloadDir.resolve("manifest-v$ver.zip"),
            paths.cacheDownloadDir.resolve("manifest-$ver.zip")
        ).forEach { file ->
            fromZip(file)?.let { return it }
        }

        if (!fetchRemote) return null

        return try {
            // The tag is matched with any leading "v" removed, so both "v1.2.0" and "1.2.0" match
            // version 1.2.0. Only the first match is used.
            github.getManagerReleases().unwrap()
                .firstOrNull { it.tagName.removePrefix("v") == ver.toString() }
                ?.let { fromRelease(it) }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Any network or parse failure here gives null, the same result as having no manifest.
            Log.w(MANAGER_TAG, "Failed to load the $ver release manifest", t)
            null
        }
    }

    /**
     * Fetches the latest release manifest, caches its zip file, and parses its contents.
     */
    suspend fun latestRelease() = try {
        fromRelease(github.getLatestRelease().unwrap())
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        Log.w(MANAGER_TAG, "Failed to load latest release manifest", t)
        null
    }

    /**
     * Downloads (or reuses the cached copy of) [release]'s `patches.zip` and parses
     * the manifest out of it.
     */
    private suspend fun fromRelease(release: GithubRelease): List<PatchSpec>? {
        val asset = release.assets.find { it.name == "patches.zip" }?.browserDownloadUrl
        if (asset == null) {
            Log.w(MANAGER_TAG, "Release ${release.tagName} has no patches.zip asset")
            return null
        }
        val file = paths.cacheDownloadDir.resolve("manifest-${release.tagName}.zip")
        file.parentFile?.mkdirs()
        // Download at most once, so concurrent callers never parse a half-written file.
        val downloaded = downloadLock.withLock {
            // The lock is held for the whole download, so a second caller waits and then sees the
            // file. An existing file is reused without any size or content check.
            file.exists() || downloader.download(asset, file) is IDownloadManager.Result.Success
        }
        if (!downloaded) return null
        // If a cached file has no usable manifest, it stays on disk, so later calls keep reading
        // it and never download it again.
        val patches = fromZip(file) ?: run {
            Log.w(MANAGER_TAG, "Release ${release.tagName} ships no manifest.json")
            null
        }
        if (patches != null) {
            Log.i(MANAGER_TAG, "Loaded ${patches.size} patches from release ${release.tagName} manifest")
        }
        return patches
    }

    /**
     * Returns null when the file is absent, has no manifest.json entry, or fails to open or
     * decode. A failure is logged, never thrown.
     */
    fun fromZip(file: File): List<PatchSpec>? = if (file.exists()) runCatching {
        ZipReader(file).use { zip ->
            val manifest = zip.openEntry("manifest.json")?.read()?.decodeToString() ?: return@use null
            // Patches come back sorted by their order field. An empty list becomes null, so
            // callers treat an empty manifest like a missing one and the search moves on to the
            // next source.
            json.decodeFromString<PatchManifest>(manifest).patches.sortedBy { it.order }.takeIf(List<PatchSpec>::isNotEmpty)
        }
    }.onFailure { Log.w(MANAGER_TAG, "Failed to parse manifest.json in ${file.name}", it) }
        .getOrNull() else null

    companion object {
        private const val MANAGER_TAG = "RLManager"
    }
}

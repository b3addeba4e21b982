package com.evletor.rlmobile.manager

import com.evletor.rlmobile.manager.download.IDownloadManager
import com.evletor.rlmobile.manager.download.KtorDownloadManager
import com.evletor.rlmobile.network.services.RadiantLyricsGithubService
import com.evletor.rlmobile.network.utils.SemVer
import com.evletor.rlmobile.patchesZip
import com.evletor.rlmobile.showMainActivity
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.GithubReleases
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class PatchManifestLoaderTest {
    private val releases = Files.createTempDirectory("releases").toFile()
    private val github = GithubReleases(releases).start()
    private val paths = PathManager(RuntimeEnvironment.getApplication())
    private val json = Json { ignoreUnknownKeys = true }
    private val http = HttpClient(OkHttp)
    private val loader = PatchManifestLoader(paths, json, RadiantLyricsGithubService(http, json), KtorDownloadManager(http))

    @Before
    fun pointAtStandIn() {
        System.setProperty("rlmobile.github.api", github.url)
    }

    @After
    fun stop() {
        github.stop()
        http.close()
        releases.deleteRecursively()
    }

    /** Adds release [tag], newer than those before it. */
    private fun release(tag: String, vararg names: String, manifest: Boolean = true, asset: String = "patches.zip") {
        patchesZip(releases.resolve("$tag/$asset"), *names, manifest = manifest)
        // Each tag folder's time is pushed ahead by one second per folder, so the first release
        // gets now plus 1 s and the second now plus 2 s. This keeps later releases newer.
        releases.resolve(tag).setLastModified(System.currentTimeMillis() + releases.list()!!.size * 1000L)
    }

    @Test
    fun latestReleasePatchesAreShownInOrderAndDownloadedOnce() {
        release("v1.0.0", "Old")
        release("v1.1.0", "Lyrics", "Seek bar")
        assertEquals("Lyrics\nSeek bar", showMainActivity())
        // With the asset gone the same names still show, so the cached manifest-v1.1.0.zip is read
        // instead of a new download.
        releases.resolve("v1.1.0/patches.zip").delete()
        assertEquals("Lyrics\nSeek bar", showMainActivity())
        assert(paths.cacheDownloadDir.resolve("manifest-v1.1.0.zip").isFile)
    }

    @Test
    fun chosenVersionMatchesTagWithoutLeadingV() {
        release("v1.0.0", "Old")
        release("v1.1.0", "New")
        // The extra "1.0.0" finds tag v1.0.0, and a version with no release shows "no patches".
        assertEquals("Old", showMainActivity("1.0.0"))
        assertEquals("no patches", showMainActivity("2.0.0"))
    }

    @Test
    fun offlineShowsLastCachedRelease() {
        github.stop()
        assertEquals("no patches", showMainActivity())
        patchesZip(paths.cacheDownloadDir.resolve("manifest-v1.0.0.zip"), "Older").setLastModified(1_000)
        patchesZip(paths.cacheDownloadDir.resolve("manifest-v1.1.0.zip"), "Cached")
        assertEquals("Cached", showMainActivity())
    }

    @Test
    fun localZipsWinOverReleasesAndFetchRemoteFalseStaysLocal() = runBlocking {
        release("v1.2.0", "Remote")
        // A release exists, yet fetchRemote = false gives null when there is no local file.
        assertNull(loader.forPatchesVersion(SemVer(1, 2, 0), fetchRemote = false))
        patchesZip(paths.cacheDownloadDir.resolve("manifest-1.2.0.zip"), "Cached")
        assertEquals(listOf("Cached"), loader.forPatchesVersion(SemVer(1, 2, 0), fetchRemote = true)?.map { it.name })
        // A zip in the patching directory wins over the cached zip for the same version, and the
        // cached name without "v" is found too.
        patchesZip(paths.patchingDownloadDir.resolve("patches/1.2.0.zip"), "Local")
        assertEquals(listOf("Local"), loader.forPatchesVersion(SemVer(1, 2, 0), fetchRemote = true)?.map { it.name })
    }

    @Test
    fun releasesWithoutUsablePatchesGiveNull() = runBlocking {
        release("v1.0.0", "Good")
        assertEquals(listOf("Good"), loader.latestRelease()?.map { it.name })
        // The test expects null for an asset under another name, a zip without manifest.json and a
        // manifest with no patches.
        release("v2.0.0", "Other", asset = "other.zip")
        assertNull(loader.latestRelease())
        release("v3.0.0", "Unlisted", manifest = false)
        assertNull(loader.latestRelease())
        release("v4.0.0")
        assertNull(loader.latestRelease())
    }

    @Test
    fun failedDownloadLeavesNoFile() = runBlocking {
        // The directory exists, so a missing file afterwards comes from the failed download and
        // not from a missing parent.
        val file = File(paths.cacheDownloadDir.apply { mkdirs() }, "manifest-v9.zip")
        val result = KtorDownloadManager(http).download("${github.url}/download/v9/patches.zip", file)
        assert(result is IDownloadManager.Result.Error)
        assertFalse(file.exists())
    }
}

package com.evletor.rlmobile.manager

import android.content.Context
import java.io.File

/**
 * Where the manager keeps its files, all under the app's own storage.
 */
class PathManager(context: Context) {
    /** Downloads that can be fetched again, such as release manifest zips. */
    val cacheDownloadDir = File(context.cacheDir, "download")

    /** Files kept for patching, such as local `patches/{version}.zip` files. */
    val patchingDownloadDir = File(context.filesDir, "patching")
}

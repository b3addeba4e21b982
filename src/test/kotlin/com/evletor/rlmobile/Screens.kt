package com.evletor.rlmobile

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Starts MainActivity, runs its main looper until it shows a text, and returns that text. */
fun showMainActivity(patchesVersion: String? = null): String {
    val intent = Intent().apply { patchesVersion?.let { putExtra(MainActivity.EXTRA_PATCHES_VERSION, it) } }
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val text = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
    // The activity loads on a coroutine and shows the result through the main looper, so the
    // looper is idled until text appears or 20 s pass.
    val deadline = System.currentTimeMillis() + 20_000
    while (text.text.isEmpty() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // This is empty if nothing was shown before the deadline.
    return text.text.toString()
}

/** Writes a patches zip whose manifest.json lists [names] in reverse, with orders giving the listed order; no manifest.json when [manifest] is false. */
fun patchesZip(file: File, vararg names: String, manifest: Boolean = true): File {
    file.parentFile.mkdirs()
    ZipOutputStream(file.outputStream()).use { zip ->
        if (manifest) {
            zip.putNextEntry(ZipEntry("manifest.json"))
            // For names "A", "B", this writes [{"name":"B","order":1}, {"name":"A","order":0}], so
            // sorting by order gives A, B.
            val patches = names.withIndex().reversed().joinToString { (order, name) -> """{"name":"$name","order":$order,"extra":1}""" }
            zip.write("""{"patches":[$patches],"version":"x"}""".toByteArray())
        }
    }
    return file
}

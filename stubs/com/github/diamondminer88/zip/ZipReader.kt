// Stand-in for the ZipReader of com.github.diamondminer88.zip, which no registry here serves:
// only the members that the manager calls, on java.util.zip.
package com.github.diamondminer88.zip

import java.io.Closeable
import java.io.File
import java.util.zip.ZipFile

class ZipReader(file: File) : Closeable {
    private val zip = ZipFile(file)

    /** The entry called [name], or null when the zip has none. */
    fun openEntry(name: String): ZipEntry? = zip.getEntry(name)?.let { ZipEntry(zip, it) }

    override fun close() = zip.close()

    class ZipEntry internal constructor(private val zip: ZipFile, private val entry: java.util.zip.ZipEntry) {
        fun read(): ByteArray = zip.getInputStream(entry).use { it.readBytes() }
    }
}

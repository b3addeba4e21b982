/*
 * Checks that WatchProtocol.shape turns LRC text into lines sorted by time with trimmed text, and
 * that chunks splits lines into runs whose bytes field stays within the given limit.
 */
package com.evletor.rlmobile.pebble

import io.rebble.pebblekit2.common.model.PebbleDictionaryItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WatchProtocolTest {
    @Test
    fun shapeCutsLinesToFitAChunkAndChunksKeepTheirLimit() {
        val lines = WatchProtocol.shape("[00:02.00]${"ä".repeat(200)}\n[00:01.5] short \n[1:00.123]x")
        assertEquals(listOf(1_500L, 2_000L, 60_123L), lines.map { it.startMs })
        // Each ä takes two bytes in UTF-8, so 125 of them fill 250 bytes, and the 200-character
        // line is cut to that length.
        assertEquals(listOf("short", "ä".repeat(125), "x"), lines.map { it.text })

        val chunks = WatchProtocol.chunks(lines + lines, 256)
        // The cut line takes a chunk of its own each time it occurs, at offsets 1 and 4.
        assertEquals(listOf(0, 1, 2, 4, 5), chunks.map { it.first })
        assertEquals(lines + lines, chunks.flatMap { it.second })
        for ((offset, chunk) in chunks) {
            val bytes = WatchProtocol.lines(1, offset, chunk)[10008u] as PebbleDictionaryItem.Bytes
            assertTrue(bytes.value.size <= 256)
        }
    }
}

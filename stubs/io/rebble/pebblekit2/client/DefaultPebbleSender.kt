// Stand-in for PebbleKit Android 2's sender and for what it talks to, the Pebble app and the watch,
// which are a device: the stand-in watch keeps every dictionary it is sent and which app it runs.
package io.rebble.pebblekit2.client

import android.content.Context
import io.rebble.pebblekit2.common.model.PebbleDictionary
import io.rebble.pebblekit2.common.model.TransmissionResult
import io.rebble.pebblekit2.common.model.WatchIdentifier
import java.util.UUID

class DefaultPebbleSender(@Suppress("UNUSED_PARAMETER") context: Context) {
    suspend fun sendDataToPebble(watchappUUID: UUID, data: PebbleDictionary): Map<WatchIdentifier, TransmissionResult>? {
        StandInWatch.received += watchappUUID to data
        return mapOf(StandInWatch.id to (StandInWatch.results.removeFirstOrNull() ?: TransmissionResult.Success))
    }

    suspend fun startAppOnTheWatch(watchappUUID: UUID) {
        StandInWatch.runningApp = watchappUUID
    }

    suspend fun stopAppOnTheWatch(watchappUUID: UUID) {
        if (StandInWatch.runningApp == watchappUUID) StandInWatch.runningApp = null
    }

    fun close() = Unit
}

/** The one connected watch. */
object StandInWatch {
    val id = WatchIdentifier("stand-in")
    val received = mutableListOf<Pair<UUID, PebbleDictionary>>()
    var runningApp: UUID? = null

    /** Results for the next sends, set by a test's own call; Success once it is empty. */
    val results = ArrayDeque<TransmissionResult>()
}

/*
 * Receives watch callbacks and ignores every app but the one with APP_UUID. It forwards each event
 * to PebbleRelayService.current by posting to the main looper, so the relay handles it on the main
 * thread. A message is reduced to its integer fields plus the phone's arrival time. Open and close
 * events set watchappOpen before they post.
 */
package com.evletor.rlmobile.pebble

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.rebble.pebblekit2.client.BasePebbleListenerService
import io.rebble.pebblekit2.common.model.PebbleDictionary
import io.rebble.pebblekit2.common.model.PebbleDictionaryItem
import io.rebble.pebblekit2.common.model.ReceiveResult
import io.rebble.pebblekit2.common.model.WatchIdentifier
import java.util.UUID

/**
 * Hands the watch app's messages and open/close events to the running [PebbleRelayService].
 */
class PebbleWatchListenerService : BasePebbleListenerService() {

    companion object {
        /** Whether the watch app was last reported open. */
        @Volatile var watchappOpen = false
            private set
    }

    private val main = Handler(Looper.getMainLooper())

    override fun onMessageReceived(watchappUUID: UUID, data: PebbleDictionary, watch: WatchIdentifier): ReceiveResult {
        if (watchappUUID != WatchProtocol.APP_UUID) return ReceiveResult.Nack
        // The arrival time stands in as the media time that the watch reported.
        val arrived = SystemClock.elapsedRealtime()
        // Keeps only 32-bit integer fields, keyed by Int, so key 10000 with UInt32 20 becomes
        // 10000 to 20L. Text and byte fields are dropped.
        val numbers = data.mapNotNull { (key, item) ->
            when (item) {
                is PebbleDictionaryItem.UInt32 -> item.value.toLong()
                is PebbleDictionaryItem.Int32 -> item.value.toLong()
                else -> null
            }?.let { key.toInt() to it }
        }.toMap()
        // When no relay is running the message is dropped, yet it is still acked.
        main.post { PebbleRelayService.current?.onWatchMessage(numbers, arrived) }
        return ReceiveResult.Ack
    }

    override fun onAppOpened(watchappUUID: UUID, watch: WatchIdentifier) {
        if (watchappUUID != WatchProtocol.APP_UUID) return
        watchappOpen = true
        main.post { PebbleRelayService.current?.onWatchappOpened() }
    }

    override fun onAppClosed(watchappUUID: UUID, watch: WatchIdentifier) {
        if (watchappUUID != WatchProtocol.APP_UUID) return
        watchappOpen = false
        main.post { PebbleRelayService.current?.onWatchappClosed() }
    }
}

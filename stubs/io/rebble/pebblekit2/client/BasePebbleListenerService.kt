// Stand-in for PebbleKit Android 2's listener service, which the Pebble app binds to deliver the
// watch apps' messages and open/close events; here the binder hands the service itself to whoever
// plays the Pebble app.
package io.rebble.pebblekit2.client

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import io.rebble.pebblekit2.common.model.PebbleDictionary
import io.rebble.pebblekit2.common.model.ReceiveResult
import io.rebble.pebblekit2.common.model.WatchIdentifier
import java.util.UUID

abstract class BasePebbleListenerService : Service() {
    inner class Link : Binder() {
        val service get() = this@BasePebbleListenerService
    }

    override fun onBind(intent: Intent?): IBinder = Link()

    abstract fun onMessageReceived(watchappUUID: UUID, data: PebbleDictionary, watch: WatchIdentifier): ReceiveResult

    open fun onAppOpened(watchappUUID: UUID, watch: WatchIdentifier) = Unit

    open fun onAppClosed(watchappUUID: UUID, watch: WatchIdentifier) = Unit
}

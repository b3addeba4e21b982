package com.evletor.rlmobile.pebble

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import io.rebble.pebblekit2.client.BasePebbleListenerService
import io.rebble.pebblekit2.client.StandInWatch
import io.rebble.pebblekit2.common.model.PebbleDictionaryItem
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBinder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * Runs every task already due on the main looper without moving its clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Moves the looper's clock ahead and runs the delayed tasks that come due, such as timeouts.
 */
fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Binds [service] as another app would. */
class Connection(service: Class<*>) : ServiceConnection {
    lateinit var binder: IBinder
    override fun onServiceConnected(name: ComponentName?, service: IBinder) { binder = service }
    override fun onServiceDisconnected(name: ComponentName?) = Unit

    init {
        RuntimeEnvironment.getApplication().run { bindService(Intent(this, service), this@Connection, Context.BIND_AUTO_CREATE) }
        // idle lets the binding complete, so binder is set when the constructor returns.
        idle()
    }
}

/** Plays the patched music app: a MediaSession, and PebbleRelayService bound and told through its Messenger. */
class MusicApp(private val packageName: String = "com.example.music", marked: Boolean = true) {
    private val app = RuntimeEnvironment.getApplication()
    private val session = MediaSession(app, "music")
    private val uid = 10_123
    var sendingUid = uid

    init {
        // A fresh metaData bundle is needed before putBoolean. Only marked packages get the
        // isRadiantLyrics flag.
        val info = ApplicationInfo().also { it.packageName = packageName; it.uid = uid; it.metaData = Bundle() }
        if (marked) info.metaData.putBoolean("isRadiantLyrics", true)
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = info })
    }

    /**
     * This is declared after the init block, so the package is installed before the relay is
     * bound.
     */
    private val connection = Connection(PebbleRelayService::class.java)

    private fun send(what: Int, data: Bundle) {
        // The relay sees sendingUid as the caller, so a test can pose as another uid. The what
        // codes used here are 1 for hand-over, 2 for position and 3 for lyrics.
        ShadowBinder.setCallingUid(sendingUid)
        Messenger(connection.binder).send(Message.obtain(null, what).also { it.data = data })
        idle()
    }

    fun handOver() = send(1, Bundle().apply { putString("package", packageName); putParcelable("token", session.sessionToken) })

    /** The relay's own controller: Robolectric carries no metadata or state from the session to it. */
    val controller
        get() = PebbleRelayService::class.java.getDeclaredField("controller")
            .apply { isAccessible = true }.get(PebbleRelayService.current) as MediaController?

    fun track(mediaId: String, title: String, artist: String, durationMs: Long) {
        // Calls the relay's own controller callback with the metadata, since the metadata does not
        // reach it from the session.
        shadowOf(controller!!).executeOnMetadataChanged(
            MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs).build()
        )
        idle()
    }

    fun playback(playing: Boolean, positionMs: Long) {
        val state = if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
        shadowOf(controller!!).executeOnPlaybackStateChanged(PlaybackState.Builder().setState(state, positionMs, 1f).build())
        idle()
    }

    fun lyrics(key: String, title: String?, body: String?) = send(3, Bundle().apply {
        putString("key", key); putString("title", title); putString("body", body)
    })

    fun position(mediaId: String, positionMs: Long, elapsedRealtime: Long, playing: Boolean) = send(2, Bundle().apply {
        putString("mediaId", mediaId); putLong("position", positionMs); putLong("elapsedRealtime", elapsedRealtime); putBoolean("playing", playing)
    })

    fun unbind() {
        app.unbindService(connection)
        idle()
    }
}

/** Plays the Pebble app that binds PebbleWatchListenerService, and reads what the stand-in watch received. */
class Watch {
    /**
     * The binder is the listener's Link, which gives the service instance so the test can call it
     * directly.
     */
    private val listener = (Connection(PebbleWatchListenerService::class.java).binder as BasePebbleListenerService.Link).service

    init {
        // StandInWatch state is static, so each Watch clears it, and opened(false) resets
        // watchappOpen.
        StandInWatch.received.clear()
        StandInWatch.results.clear()
        StandInWatch.runningApp = null
        opened(false)
    }

    /** Hands a message from the watch app to the listener; the relay gets it when the main looper next runs. */
    fun send(vararg fields: Pair<Int, Long>) = listener.onMessageReceived(
        WatchProtocol.APP_UUID, fields.associate { (key, value) -> key.toUInt() to PebbleDictionaryItem.UInt32(value.toUInt()) }, StandInWatch.id
    )

    fun opened(open: Boolean) {
        if (open) listener.onAppOpened(WatchProtocol.APP_UUID, StandInWatch.id) else listener.onAppClosed(WatchProtocol.APP_UUID, StandInWatch.id)
        // Running idle after the call delivers the posted callback to the relay.
        idle()
    }

    /** Takes each received message as its kind and `key=value` fields, keys less 10000. */
    fun received() = StandInWatch.received.map { (_, message) ->
        message.entries.sortedBy { it.key }.joinToString(" ") { (key, item) ->
            when {
                // After sorting, key 10000 comes first and becomes just the kind name for values 1
                // to 5, so a value of 4 reads "status".
                key == 10000u -> listOf("", "track", "lines", "state", "status", "clock")[(item as PebbleDictionaryItem.UInt32).value.toInt()]
                // Other keys lose 10000, so key 10005 with value 2 reads "5=2".
                item is PebbleDictionaryItem.UInt32 -> "${key - 10000u}=${item.value}"
                item is PebbleDictionaryItem.Text -> "${key - 10000u}=\"${item.value}\""
                else -> "${key - 10000u}=" + lines((item as PebbleDictionaryItem.Bytes).value)
            }
        }
    }.also { StandInWatch.received.clear() }

    /**
     * Splits an encoded lines field into "time:text" items. Each item is a little-endian 4-byte
     * start time followed by bytes up to the NUL, for example 200:Both.
     */
    private fun lines(bytes: ByteArray) = buildList {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        while (buffer.hasRemaining()) {
            val time = buffer.int
            add("$time:" + generateSequence { buffer.get() }.takeWhile { it != 0.toByte() }.toList().toByteArray().decodeToString())
        }
    }
}

/** Observes the transport controls, which Robolectric doesn't carry to the music app's session. */
@Implements(MediaController.TransportControls::class)
class ShadowTransportControls {
    /**
     * It is static, so calls from every shadow instance land in one list, which tests clear
     * themselves.
     */
    companion object {
        val calls = mutableListOf<String>()
    }

    /**
     * Each call is recorded under the name the tests compare, such as "next" for skipToNext.
     */
    @Implementation fun play() { calls += "play" }
    @Implementation fun pause() { calls += "pause" }
    @Implementation fun skipToNext() { calls += "next" }
    @Implementation fun skipToPrevious() { calls += "previous" }
}

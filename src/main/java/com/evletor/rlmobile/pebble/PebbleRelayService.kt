/*
 * Relays the media session handed over by a bound client to a watch app, and carries the watch's
 * requests back to that session. Messenger messages attach a MediaController, push position
 * samples or deliver lyrics, and the controller callbacks update the current track fields. Each
 * change becomes an Outgoing message whose payload is built only when it is sent, so it reflects
 * state at send time. pump keeps at most one send in flight, and onSent continues, retries or
 * stops all traffic until the watch app shows it is listening. Watch requests reach
 * onWatchMessage, which can resend the whole track, answer clock syncs ahead of other traffic or
 * drive transport controls.
 */
package com.evletor.rlmobile.pebble

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import android.util.Log

import androidx.core.os.BundleCompat

import io.rebble.pebblekit2.client.DefaultPebbleSender
import io.rebble.pebblekit2.common.model.PebbleDictionaryItem
import io.rebble.pebblekit2.common.model.TransmissionResult

import java.util.zip.CRC32

import kotlin.math.abs

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Owns the MediaController for the Tidal media session handed over through the bound Messenger,
 * relays track, lyrics and playback state to the watch app, and handles its control requests.
 */
class PebbleRelayService : Service() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
         * an older instance being destroyed cannot clear a newer one.
         */
        @Volatile var current: PebbleRelayService? = null
            private set

        private const val TAG = "RLManager"

        // Outgoing message kinds
        private const val SYNC_TRACK = 1
        private const val SYNC_LINES = 2
        private const val SYNC_STATE = 3
        private const val SYNC_STATUS = 4
        private const val SYNC_CLOCK = 5

        // Lyrics status reported to the watch
        private const val STATUS_IDLE = 0
        private const val STATUS_LOADING = 1
        private const val STATUS_READY = 2
        private const val STATUS_EMPTY = 3
        private const val STATUS_FAILED = 4

        // Keys in messages from the watch
        private const val KEY_OP = 10000
        private const val KEY_INBOX = 10011
        private const val KEY_WATCH_TIME = 10013
        private const val KEY_AUTO_OPEN = 10021

        // Requests from the watch
        private const val REQUEST_HELLO = 20
        private const val REQUEST_PLAY_PAUSE = 21
        private const val REQUEST_NEXT = 22
        private const val REQUEST_PREVIOUS = 23
        private const val REQUEST_SYNC = 24
        private const val REQUEST_AUTO_OPEN = 25

        /**
         * Inbox size assumed until a HELLO reports one; sendLines subtracts 64 from it, so 1024
         * gives a 960 byte lines payload, and MAX_FRAME caps that payload at 2000.
         */
        private const val DEFAULT_INBOX = 1024
        private const val MAX_FRAME = 2000
    }

    private val main = Handler(Looper.getMainLooper())

    /**
     * The handler returns true so every bridge message counts as handled.
     */
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { m ->
        handleBridgeMessage(m)
        true
    })
    private val scope = MainScope()
    /**
     * The Lazy is kept as its own field so onDestroy can close the sender only if it was ever
     * created.
     */
    private val senderLazy = lazy { DefaultPebbleSender(this) }
    private val sender by senderLazy
    private val prefs by lazy { getSharedPreferences("pebble_relay", MODE_PRIVATE) }
    /**
     * Persisted, and true when nothing has been stored; apply writes in the background.
     */
    private var autoOpen: Boolean
        get() = prefs.getBoolean("auto_open", true)
        set(value) { prefs.edit().putBoolean("auto_open", value).apply() }

    /**
     * build runs only when pump sends the message. A trackId of -1 marks traffic tied to no track,
     * which the stale-track filters in pump and onMetadata never drop.
     */
    class Outgoing(val kind: Int, val trackId: Long, val build: () -> Map<UInt, PebbleDictionaryItem>) {
        var attempts = 0
    }

    class LyricsPayload(
        val key: String,
        val title: String?,
        val body: String?,
        val failed: Boolean
    )

    /**
     * Position in milliseconds, captured at time on the elapsedRealtime clock; a null mediaId
     * matches any track.
     */
    class PositionSample(
        val mediaId: String?,
        val position: Long,
        val time: Long,
        val playing: Boolean
    )

    private var controller: MediaController? = null
    private var tidalPackage: String? = null
    private var mediaId: String? = null
    private var trackId = 0L
    private var title = ""
    private var artist = ""
    private var durationMs = 0L
    private var lines: List<WatchProtocol.Line> = emptyList()
    private var status = STATUS_IDLE
    private var playing = false
    private var sample: PositionSample? = null
    /**
     * -1 means the watch has no usable position, which makes syncWatchClock send state on its next
     * call; sentTime and sentPlaying record what the watch was last told.
     */
    private var sentPosition = -1L
    private var sentTime = 0L
    private var sentPlaying = false
    /**
     * Track the watch app was last auto-opened for, so READY starts the app at most once per
     * track.
     */
    private var openedFor = -1L
    /**
     * watchConfirmed means the watch app has shown it is listening, while watchReady gates whether
     * pump sends at all.
     */
    private var watchConfirmed = false
    private var lyrics: LyricsPayload? = null

    /**
     * Starts true so the first messages are tried before the watch has confirmed anything.
     */
    private var watchReady = true
    private var inboxSize = DEFAULT_INBOX

    private val queue = ArrayDeque<Outgoing>()
    private var inFlight: Outgoing? = null

    /**
     * Registered with the main handler in attach, so these callbacks run on the main thread.
     */
    private val controllerCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = onMetadata(metadata)
        override fun onPlaybackStateChanged(state: PlaybackState?) = onPlaybackState(state)
        override fun onSessionDestroyed() = releaseController()
    }

    override fun onBind(intent: Intent?): IBinder {
        return messenger.binder
    }

    override fun onCreate() {
        super.onCreate()
        current = this
        // If the watch app is already open, mark it confirmed so auto-open does not relaunch it
        // and closeWatchApp can stop it.
        if (PebbleWatchListenerService.watchappOpen) {
            watchConfirmed = true
            watchReady = true
        }
    }

    override fun onDestroy() {
        if (current == this) current = null
        releaseController()
        main.removeCallbacksAndMessages(null)
        // Android destroys an unbound service right after onUnbind, so the scope is cancelled and
        // the sender closed only after what onUnbind launched (closing the watch app, or telling
        // it idle) has started.
        main.post {
            scope.cancel()
            if (senderLazy.isInitialized()) sender.close()
        }
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Drop the handed-over session and the current track once the client unbinds.
        releaseController()
        resetTrack()
        // The idle status uses trackId -1 because resetTrack has just set trackId to 0, and only
        // -1 traffic survives the stale-track filter.
        if (autoOpen) {
            closeWatchApp()
        } else {
            enqueue(Outgoing(SYNC_STATUS, -1) { WatchProtocol.status(STATUS_IDLE, 0) })
        }
        return false
    }

    private fun handleBridgeMessage(message: Message) {
        val data = message.data ?: return
        // The class loader must be set before the token parcelable can be read from the bundle.
        data.classLoader = MediaSession.Token::class.java.classLoader
        // Position and lyrics messages are ignored until a session has been attached with what 1.
        if (message.what != 1 && controller == null) return
        when (message.what) {
            1 -> {
                val pkg = data.getString("package") ?: return
                if (!isTrustedTidal(pkg, message)) {
                    Log.w(TAG, "Pebble relay: rejected session from $pkg")
                    return
                }
                val token = BundleCompat.getParcelable(
                    data,
                    "token",
                    MediaSession.Token::class.java
                ) ?: return
                attach(pkg, token)
            }
            2 -> {
                val s = PositionSample(
                    data.getString("mediaId"), data.getLong("position"),
                    data.getLong("elapsedRealtime"), data.getBoolean("playing")
                )
                // Samples for another media id are dropped, while a sample without an id applies
                // to the current track.
                if (s.mediaId == null || s.mediaId == mediaId) {
                    sample = s
                    playing = s.playing
                    syncWatchClock()
                }
            }
            3 -> {
                val key = data.getString("key") ?: return
                lyrics = LyricsPayload(
                    key,
                    data.getString("title"),
                    data.getString("body"),
                    data.getBoolean("failed")
                )
                applyLyrics()
            }
        }
    }

    /**
     * Returns true only when the package's application metadata has the marker key and the sender
     * check passes; on releases before Q the sending uid is not available, so only the key is
     * checked. An unknown package gives false.
     */
    private fun isTrustedTidal(packageName: String, message: Message): Boolean {
        return try {
            val info = packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
            val marked = info.metaData?.containsKey("isRadiantLyrics") == true
            val senderVerified = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                message.sendingUid == -1 || message.sendingUid == info.uid
            marked && senderVerified
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun attach(tidalPackage: String, token: MediaSession.Token) {
        // Handing over the same token from the same package keeps the existing controller and its
        // state.
        if (controller?.sessionToken == token && tidalPackage == this.tidalPackage) return
        releaseController()
        this.tidalPackage = tidalPackage

        controller = MediaController(this, token).also { mediaController ->
            mediaController.registerCallback(controllerCallback, main)
            // The current metadata and playback state are pushed at once so the watch does not
            // wait for the next change callback.
            onMetadata(mediaController.metadata)
            onPlaybackState(mediaController.playbackState)
        }
    }

    private fun releaseController() {
        controller?.unregisterCallback(controllerCallback)
        controller = null
    }

    private fun onMetadata(metadata: MediaMetadata?) {
        metadata ?: return
        val nextTitle = metadata.getString(MediaMetadata.METADATA_KEY_TITLE) ?: ""
        val nextArtist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST) ?: ""
        val nextDuration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION)
        // Without a media id, title and artist joined by a NUL character identify the track.
        val id = metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID) ?: "$nextTitle\u0000$nextArtist"
        if (nextTitle.isBlank()) return
        // For the same track only a new positive duration is resent; other repeated metadata is
        // ignored.
        if (id == mediaId) {
            if (nextDuration > 0 && nextDuration != durationMs) {
                durationMs = nextDuration
                sendTrack()
            }
            return
        }

        mediaId = id
        // The watch-side id is the CRC32 of the id's bytes (0 to 4294967295); 0 is mapped to 1
        // because 0 means no track everywhere else.
        val crc = CRC32().apply { update(id.toByteArray()) }.value
        trackId = if (crc == 0L) 1L else crc
        title = nextTitle
        artist = nextArtist
        durationMs = nextDuration
        lines = emptyList()
        status = STATUS_LOADING
        sample = null
        sentPosition = -1L
        // A new track re-enables sending even after onSent stopped traffic.
        watchReady = true
        // Queued messages for the previous track are discarded, and track-free ones with id -1 are
        // kept.
        queue.removeAll { it.trackId != -1L }

        sendTrack()
        sendState()
        // Lyrics that arrived before this metadata are applied now; otherwise a 90 second timer
        // marks the lyrics failed.
        if (!applyLyrics()) {
            main.removeCallbacks(lyricsTimeout)
            main.postDelayed(lyricsTimeout, 90_000L)
        }
    }

    private fun onPlaybackState(state: PlaybackState?) {
        state ?: return
        // Only STATE_PLAYING counts as playing, so buffering or paused both report not playing.
        val nextPlaying = state.state == PlaybackState.STATE_PLAYING
        if (nextPlaying == playing) return
        playing = nextPlaying
        syncWatchClock()
    }

    /**
     * Returns true when the stored lyrics match the current track, either by key equal to mediaId
     * or by a title equal to the current title ignoring case. The payload stays stored, so
     * onMetadata can apply it later.
     */
    private fun applyLyrics(): Boolean {
        val pending = lyrics ?: return false
        if (trackId == 0L) return false
        if (pending.key != mediaId && (pending.title == null || !pending.title.equals(title, ignoreCase = true))) return false

        main.removeCallbacks(lyricsTimeout)
        // A body that fails to parse gives no lines, which reports EMPTY unless the payload is
        // flagged failed.
        lines = pending.body?.let {
            runCatching { WatchProtocol.shape(it) }
                .onFailure { throwable -> Log.w(TAG, "Pebble lyrics parse failed", throwable) }
                .getOrNull()
        } ?: emptyList()
        status = when {
            pending.failed -> STATUS_FAILED
            lines.isEmpty() -> STATUS_EMPTY
            else -> STATUS_READY
        }
        // The track is sent first because its payload carries the line count and the status.
        sendTrack()
        sendLines()
        sendState()
        updateWatchApp()
        return true
    }

    private fun resetTrack() {
        main.removeCallbacks(lyricsTimeout)
        mediaId = null
        // trackId 0 is the "no track" value that the send methods, syncWatchClock and
        // updateWatchApp check; openedFor and lyrics are kept.
        trackId = 0
        title = ""
        artist = ""
        durationMs = 0
        lines = emptyList()
        status = STATUS_IDLE
        playing = false
        sample = null
        sentPosition = -1
    }

    fun onWatchappOpened() {
        watchConfirmed = true
        watchReady = true
    }

    fun onWatchappClosed() {
        watchConfirmed = false
        watchReady = false
        // The queue is emptied, and with watchReady false pump keeps dropping traffic until the
        // watch app opens again.
        queue.clear()
    }

    private fun updateWatchApp() {
        // READY opens the app once per track and only when it is not already confirmed open; EMPTY
        // or FAILED closes it; LOADING leaves it as it is.
        if (!autoOpen || trackId == 0L) return
        when (status) {
            STATUS_READY -> if (openedFor != trackId) {
                openedFor = trackId
                if (!watchConfirmed) {
                    scope.launch { sender.startAppOnTheWatch(WatchProtocol.APP_UUID) }
                }
            }
            STATUS_EMPTY, STATUS_FAILED -> closeWatchApp()
        }
    }

    private fun closeWatchApp() {
        // Stops the app only when it is known to be open, then treats the watch as not listening.
        if (!watchConfirmed) return
        scope.launch { sender.stopAppOnTheWatch(WatchProtocol.APP_UUID) }
        watchConfirmed = false
        watchReady = false
        queue.clear()
    }

    private val lyricsTimeout = Runnable {
        // Runs only if the track is still loading, so lyrics that arrived in time keep their
        // status.
        if (status != STATUS_LOADING || trackId == 0L) return@Runnable
        status = STATUS_FAILED
        sendTrack()
        updateWatchApp()
    }

    private fun syncWatchClock() {
        if (trackId == 0L) return
        val (position, time) = reference()
        // Example: 60000 ms sent at time 1000000 while playing predicts 65000 at 1005000; a
        // reference of 65004 differs by 4 and sends nothing, while 65011 would send new state.
        val predicted = if (sentPlaying) sentPosition + (time - sentTime) else sentPosition
        if (sentPosition < 0 || sentPlaying != playing || abs(predicted - position) > 10) sendState()
    }

    private fun enqueue(outgoing: Outgoing, priority: Boolean = false) {
        // Priority messages jump ahead of queued traffic but never ahead of the one already in
        // flight.
        if (priority) queue.addFirst(outgoing) else queue.addLast(outgoing)
        pump()
    }

    private fun pump() {
        // At most one message is in flight; onSent calls pump again when it finishes.
        if (inFlight != null) return
        if (!watchReady) {
            queue.clear()
            return
        }
        // Only stale messages at the head are skipped here; sendTrack, sendLines and sendState
        // clear their own older kinds.
        while (queue.firstOrNull()?.let { it.trackId != -1L && it.trackId != trackId } == true) {
            queue.removeFirst()
        }
        val next = queue.removeFirstOrNull() ?: return
        inFlight = next
        next.attempts++
        scope.launch {
            // A send that throws yields no results, which onSent handles like a hard failure.
            val results = runCatching { sender.sendDataToPebble(WatchProtocol.APP_UUID, next.build()) }
                .onFailure { Log.w(TAG, "Pebble send failed", it) }
                .getOrNull()
            onSent(next, results?.values.orEmpty())
        }
    }

    private fun onSent(message: Outgoing, results: Collection<TransmissionResult>) {
        inFlight = null
        // A single successful result confirms the watch app and moves on to the next message.
        if (results.any { it == TransmissionResult.Success }) {
            watchConfirmed = true
            pump()
            return
        }

        val transient = results.any {
            it == TransmissionResult.FailedWatchNacked || it == TransmissionResult.FailedTimeout
        }
        if (transient) {
            // attempts is raised in pump, so a message is sent at most three times; a dropped
            // state message resets sentPosition so the next clock check resends it.
            if (message.attempts < 3) {
                queue.addFirst(message)
            } else if (message.kind == SYNC_STATE) {
                sentPosition = -1L
            }
            main.postDelayed({ pump() }, 150L)
            return
        }

        // Drop traffic until the watch proves it is listening.
        if (message.kind == SYNC_STATE) sentPosition = -1L
        watchReady = false
        watchConfirmed = false
        queue.clear()
    }

    private fun reference(): Pair<Long, Long> {
        val now = SystemClock.elapsedRealtime()
        // A sample for this track stays valid at any age while paused, but while playing it is
        // used only when less than 8 seconds old.
        val fresh = sample?.takeIf { (it.mediaId == null || it.mediaId == mediaId) && (!playing || now - it.time < 8_000L) }
        if (fresh != null) return fresh.position to fresh.time
        // Falls back to the controller's playback state with the position clamped at 0, or (0,
        // now) when no controller is attached.
        val playback = controller?.playbackState ?: return 0L to now
        val position = playback.position.coerceAtLeast(0L)
        val time = playback.lastPositionUpdateTime.takeIf { it > 0 } ?: now
        return position to time
    }

    private fun sendTrack() {
        if (trackId == 0L) return
        queue.removeAll { it.kind == SYNC_TRACK }
        val id = trackId
        // The id is captured at enqueue time, while title, artist, status and line count are read
        // when the message is sent.
        enqueue(Outgoing(SYNC_TRACK, id) {
            WatchProtocol.track(id, title, artist, durationMs, status, lines.size)
        })
    }

    private fun sendLines() {
        if (lines.isEmpty()) return
        val id = trackId
        queue.removeAll { it.kind == SYNC_LINES }
        // Leave room below the watch's inbox size for the rest of the message.
        val payloadLimit = (inboxSize - 64).coerceIn(256, MAX_FRAME)
        // Each chunk becomes its own message with its offset, queued in order behind earlier
        // traffic.
        for ((offset, chunk) in WatchProtocol.chunks(lines, payloadLimit)) {
            enqueue(Outgoing(SYNC_LINES, id) {
                WatchProtocol.lines(id, offset, chunk)
            })
        }
    }

    private fun sendState() {
        if (trackId == 0L) return
        queue.removeAll { it.kind == SYNC_STATE }
        val id = trackId
        enqueue(Outgoing(SYNC_STATE, id) {
            val (position, time) = reference()
            // These are recorded when the message is built, so syncWatchClock predicts from
            // exactly what the watch received.
            sentPosition = position
            sentTime = time
            sentPlaying = playing
            WatchProtocol.state(id, sentPlaying, position, time)
        })
    }

    fun onWatchMessage(data: Map<Int, Long>, reportedMediaTime: Long) {
        // Any message from the watch shows the watch app is listening.
        onWatchappOpened()
        when (data[KEY_OP]?.toInt()) {
            REQUEST_AUTO_OPEN -> data[KEY_AUTO_OPEN]?.let { autoOpen = it != 0L }
            REQUEST_HELLO -> {
                data[KEY_AUTO_OPEN]?.let { autoOpen = it != 0L }
                data[KEY_INBOX]?.let {
                    // The reported inbox is clamped to 256..8192 before sendLines derives its
                    // payload limit from it.
                    inboxSize = it.toInt().coerceIn(256, 8192)
                }
                // HELLO rebuilds everything from scratch, keeping only pending clock replies and
                // forcing state to resend.
                queue.removeAll { it.kind != SYNC_CLOCK }
                sentPosition = -1L
                if (trackId != 0L) {
                    sendTrack()
                    sendLines()
                    sendState()
                } else {
                    enqueue(Outgoing(SYNC_STATUS, -1) { WatchProtocol.status(STATUS_IDLE, 0) })
                }
            }
            REQUEST_SYNC -> data[KEY_WATCH_TIME]?.let { watchTime ->
                enqueue(Outgoing(SYNC_CLOCK, -1) {
                    WatchProtocol.sync(watchTime, reportedMediaTime, SystemClock.elapsedRealtime())
                }, priority = true)
            }
            REQUEST_PLAY_PAUSE -> controller?.transportControls?.let {
                // The toggle uses the cached playing flag, which tracks STATE_PLAYING and position
                // samples.
                if (playing) it.pause() else it.play()
            }
            REQUEST_NEXT -> controller?.transportControls?.skipToNext()
            REQUEST_PREVIOUS -> controller?.transportControls?.skipToPrevious()
        }
    }
}

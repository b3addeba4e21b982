package com.evletor.rlmobile.start

import android.os.SystemClock
import com.evletor.rlmobile.pebble.MusicApp
import com.evletor.rlmobile.pebble.ShadowTransportControls
import com.evletor.rlmobile.pebble.Watch
import com.evletor.rlmobile.pebble.idle
import com.evletor.rlmobile.pebble.passSeconds
import io.rebble.pebblekit2.client.StandInWatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The relay's start: PebbleRelayService bound under Robolectric by the music app, with the
 * watch app talking through PebbleWatchListenerService; prints what the watch receives.
 * `-Dtitle`, `-Dartist` and `-Dduration` (ms) give the track, `-Dlyrics` an LRC file (none: wait 90 s).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTransportControls::class])
class PebbleRelayStart {
    private val watch = Watch()

    private fun show(step: String) {
        println(step)
        watch.received().forEach { println("  watch received: $it") }
        println("  watch runs: ${StandInWatch.runningApp ?: "no app"}")
    }

    @Test
    fun start() {
        val music = MusicApp()
        val title = System.getProperty("title", "Song")
        music.handOver()
        music.track("track-1", title, System.getProperty("artist", "Artist"), System.getProperty("duration", "180000").toLong())
        show("Music app handed over its session, playing \"$title\"")
        val lyrics = System.getProperty("lyrics")
        if (lyrics != null) music.lyrics("track-1", title, File(lyrics).readText())
        else passSeconds(90)
        show(if (lyrics != null) "Music app sent lyrics" else "No lyrics for 90 s")
        music.playback(playing = true, 0)
        // The position is 5 000 ms as of the current elapsedRealtime, with playback under way, so
        // the track keeps advancing from 5 s.
        music.position("track-1", 5_000, SystemClock.elapsedRealtime(), playing = true)
        show("Playing, at 5 s")
        // According to the label shown after idle(), this send is a hello with inbox 512 and
        // auto-open, and the next one asks for a clock sync.
        watch.send(10000 to 20, 10011 to 512, 10021 to 1)
        watch.send(10000 to 24, 10013 to 1_234)
        idle()
        show("Watch said hello (inbox 512, auto-open) and asked for a clock sync")
        // According to the label below, value 21 asks for play/pause and 22 for next;
        // ShadowTransportControls.calls shows which of these reached the music app.
        watch.send(10000 to 21)
        watch.send(10000 to 22)
        idle()
        show("Watch asked for play/pause and next; the music app got ${ShadowTransportControls.calls}")
        music.unbind()
        show("Music app unbound")
    }
}

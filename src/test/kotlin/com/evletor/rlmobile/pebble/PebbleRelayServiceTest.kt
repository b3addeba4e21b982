package com.evletor.rlmobile.pebble

import io.rebble.pebblekit2.client.StandInWatch
import io.rebble.pebblekit2.common.model.TransmissionResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTransportControls::class])
class PebbleRelayServiceTest {
    private val watch = Watch()
    private val music = MusicApp()
    /**
     * This parses to three lines. [ar:Someone] and "no tag" have no time tag and are dropped,
     * while the two-tag line yields two lines. The ".50" fraction becomes 500 ms, so First starts
     * at 1500.
     */
    private val lrc = "[ar:Someone]\n[00:01.50]First\n[00:00.20][00:03.00] Both\nno tag\n"

    private fun kinds() = watch.received().map { it.substringBefore(' ') }

    @Test
    fun handedOverTrackReachesTheWatch() {
        music.handOver()
        music.track("id-1", "Song", "Artist", 180_000)
        val (track, state) = watch.received()
        // Before any lyrics arrive, the track has status 1 and line count 0.
        assertTrue(track, track.startsWith("track ") && track.endsWith(""" 2="Song" 3="Artist" 4=180000 5=1 6=0"""))
        assertTrue(state, state.startsWith("state ") && " 9=0 10=0 " in state)
    }

    @Test
    fun untrustedPackagesAreRejected() {
        // These are rejected: a package without the isRadiantLyrics flag, and then a caller uid
        // other than the installed 10_123.
        MusicApp("com.example.other", marked = false).handOver()
        assertNull(music.controller)
        music.sendingUid = 10_999
        music.handOver()
        assertNull(music.controller)
    }

    @Test
    fun lyricsAreSentAndOpenOrCloseTheWatchApp() {
        music.handOver()
        music.lyrics("id-1", null, lrc)
        music.track("id-1", "Song", "Artist", 180_000)
        val received = watch.received()
        assertTrue(received[0], received[0].endsWith(" 5=2 6=3"))
        // The third message is the lines at offset 0, decoded in time order, and the watch app is
        // then running.
        assertTrue(received[2], received[2].endsWith(" 6=3 7=0 8=[200:Both, 1500:First, 3000:Both]"))
        assertEquals(WatchProtocol.APP_UUID, StandInWatch.runningApp)

        music.track("id-2", "Second", "Artist", 1_000)
        // Lyrics under another key with an empty body give status 3 with no lines and close the
        // watch app.
        music.lyrics("other-key", "SECOND", "")
        assertTrue(watch.received().any { it.startsWith("track ") && it.endsWith(" 5=3 6=0") })
        assertNull(StandInWatch.runningApp)

        music.track("id-3", "Third", "Artist", 1_000)
        // After 89 s only track and state have been sent, and one more second brings a track with
        // status 4.
        passSeconds(89)
        assertEquals(listOf("track", "state"), kinds())
        passSeconds(1)
        assertTrue(watch.received().single().endsWith(" 5=4 6=0"))
    }

    @Test
    fun positionSendsStateOnlyWhenPredictionIsOffOrPlayingChanged() {
        music.handOver()
        music.track("id-1", "Song", "Artist", 180_000)
        watch.received()
        music.position("id-1", 0, 100, playing = false)
        // The first call matches the paused state and sends nothing. At 6_010 ms for time 2_000,
        // the prediction 5_000 + 1_000 is off by 10 and nothing is sent. At 6_100 it is off by
        // 100, and a state is sent.
        music.position("id-1", 5_000, 1_000, playing = true)
        assertTrue(watch.received().single().contains(" 9=1 10=5000 12=1000"))
        music.position("id-1", 6_010, 2_000, playing = true)
        assertEquals(emptyList<String>(), watch.received())
        music.position("id-1", 6_100, 2_000, playing = true)
        music.playback(playing = false, 6_200)
        assertEquals(listOf("state", "state"), kinds())
    }

    @Test
    fun watchRequestsAreCarriedOut() {
        ShadowTransportControls.calls.clear()
        music.handOver()
        music.track("id-1", "Song", "Artist", 180_000)
        music.playback(playing = true, 0)
        music.lyrics("id-1", null, lrc)
        watch.received()

        // Kind 20 carries the inbox size and auto-open flag, and kind 24 carries the watch time.
        // The test expects track, clock, lines and state in reply.
        watch.send(10000 to 20, 10011 to 300, 10021 to 0)
        watch.send(10000 to 24, 10013 to 42)
        idle()
        assertEquals(listOf("track", "clock", "lines", "state"), kinds())
        // While the track plays, kinds 21, 22 and 23 are expected to pause, skip to next and skip
        // to previous.
        watch.send(10000 to 21)
        watch.send(10000 to 22)
        watch.send(10000 to 23)
        idle()
        assertEquals(listOf("pause", "next", "previous"), ShadowTransportControls.calls)

        watch.opened(true)
        assertTrue(PebbleWatchListenerService.watchappOpen)
        watch.opened(false)
        music.position("id-1", 9_000, 0, playing = true)
        assertEquals(emptyList<String>(), watch.received())
        watch.send(10000 to 25, 10021 to 0)
        idle()
        music.unbind()
        assertEquals(listOf("status 1=0 5=0"), watch.received())
    }

    @Test
    fun unbindReleasesTheSessionAndClosesTheWatchApp() {
        music.handOver()
        music.lyrics("id-1", null, lrc)
        music.track("id-1", "Song", "Artist", 180_000)
        val controller = music.controller!!
        music.unbind()
        assertNull(StandInWatch.runningApp)
        assertEquals(emptyList<Any>(), shadowOf(controller).callbacks)
        assertNull(PebbleRelayService.current)
    }

    @Test
    fun nacksAndTimeoutsAreRetriedUpToThreeAttempts() {
        music.handOver()
        // A nack and then a timeout are retried, and the third attempt succeeds. Three timeouts
        // stop after the third attempt, yet the state still follows.
        StandInWatch.results += listOf(TransmissionResult.FailedWatchNacked, TransmissionResult.FailedTimeout)
        music.track("id-1", "Song", "Artist", 180_000)
        passSeconds(1)
        assertEquals(listOf("track", "track", "track", "state"), kinds())

        StandInWatch.results += List(3) { TransmissionResult.FailedTimeout }
        music.track("id-2", "Second", "Artist", 1_000)
        passSeconds(1)
        assertEquals(listOf("track", "track", "track", "state"), kinds())
    }

    @Test
    fun otherFailuresStopTrafficUntilTheWatchIsHeardFrom() {
        music.handOver()
        // A permission failure holds back the later state. After kind 20 arrives from the watch,
        // the test expects a track and a state again.
        StandInWatch.results += TransmissionResult.FailedNoPermissions
        music.track("id-1", "Song", "Artist", 180_000)
        music.position("id-1", 5_000, 0, playing = true)
        assertEquals(listOf("track"), kinds())
        watch.send(10000 to 20)
        idle()
        assertEquals(listOf("track", "state"), kinds())
    }
}

package com.evletor.rlmobile.pebble

import io.rebble.pebblekit2.common.model.PebbleDictionaryItem
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * The watch app's wire format. Every message carries its kind under [KEY_KIND] and one key per
 * field; times and positions are in ms, sent as 32-bit values.
 */
object WatchProtocol {
    val APP_UUID: UUID = UUID.fromString("3c5d1a2e-8b4f-4e61-9a7d-2f0c6b8e5a13")

    // Message kinds, as PebbleRelayService numbers them
    private const val KIND_TRACK = 1
    private const val KIND_LINES = 2
    private const val KIND_STATE = 3
    private const val KIND_STATUS = 4
    private const val KIND_CLOCK = 5

    // Keys of the fields; the watch sends 10011 (inbox) and 10021 (auto-open) itself
    private const val KEY_KIND = 10000u
    private const val KEY_TRACK_ID = 10001u
    private const val KEY_TITLE = 10002u
    private const val KEY_ARTIST = 10003u
    private const val KEY_DURATION = 10004u
    private const val KEY_STATUS = 10005u
    private const val KEY_LINE_COUNT = 10006u
    private const val KEY_OFFSET = 10007u
    private const val KEY_LINES = 10008u
    private const val KEY_PLAYING = 10009u
    private const val KEY_POSITION = 10010u
    private const val KEY_TIME = 10012u
    private const val KEY_WATCH_TIME = 10013u
    private const val KEY_MEDIA_TIME = 10014u

    /** An encoded line is its start time (4 bytes), its UTF-8 text and a NUL. */
    private const val LINE_OVERHEAD = 5

    /** Any one line fits the smallest chunk that the relay asks for, 256 bytes. */
    private const val MAX_TEXT_BYTES = 256 - LINE_OVERHEAD

    class Line(val startMs: Long, val text: String)

    /**
     * A line must start with one or more [m:ss], [m:ss.x] or [m:ss:x] tags. Tags such as
     * [ar:Someone] don't match because they need digits.
     */
    private val TAGGED = Regex("""^((?:\[\d+:\d+(?:[.:]\d+)?])+)(.*)$""")
    private val TIME_TAG = Regex("""\[(\d+):(\d+)(?:[.:](\d+))?]""")

    /**
     * Parses LRC text (`[mm:ss.xx] words`, one or more tags a line) into lines sorted by time.
     * Lines without a time tag are dropped.
     */
    fun shape(body: String): List<Line> = body.lineSequence().flatMap { line ->
        val tagged = TAGGED.find(line.trim()) ?: return@flatMap emptySequence()
        /**
         * The text is cut once, and every time tag on the line shares it.
         */
        val text = fit(tagged.groupValues[2].trim())
        TIME_TAG.findAll(tagged.groupValues[1]).map { tag ->
            val (minutes, seconds, fraction) = tag.destructured
            // The fraction is padded to milliseconds: [01:02.5] gives 60000 + 2000 + 500 = 62500,
            // ".05" gives 50, and no fraction gives 0.
            Line(minutes.toLong() * 60_000 + seconds.toLong() * 1_000 + (fraction + "00").take(3).toLong(), text)
        }
    }.sortedBy { it.startMs }.toList()

    /** Cuts [text] at a character boundary to at most [MAX_TEXT_BYTES] UTF-8 bytes. */
    private fun fit(text: String): String {
        var end = text.length
        // Stepping back one code point at a time never splits a surrogate pair.
        while (text.substring(0, end).encodeToByteArray().size > MAX_TEXT_BYTES) end = text.offsetByCodePoints(end, -1)
        return text.substring(0, end)
    }

    private fun encode(line: Line): ByteArray {
        val text = line.text.encodeToByteArray()
        // The start time goes out as 32-bit little-endian, matching the NUL-terminated layout the
        // relay test reads back.
        return ByteBuffer.allocate(text.size + LINE_OVERHEAD).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(line.startMs.toInt()).put(text).put(0).array()
    }

    /** Splits [lines] into runs, each with the offset of its first line, of at most [payloadLimit] encoded bytes. */
    fun chunks(lines: List<Line>, payloadLimit: Int): List<Pair<Int, List<Line>>> {
        val chunks = mutableListOf<Pair<Int, List<Line>>>()
        var start = 0
        var size = 0
        lines.forEachIndexed { index, line ->
            val bytes = encode(line).size
            // The index > start check always keeps at least one line in a run, so an oversized
            // line gets a run of its own instead of an empty one. For example, with a limit of 20
            // and lines of 8 bytes each, the runs are (0, [a, b]) and (2, [c]).
            if (index > start && size + bytes > payloadLimit) {
                chunks += start to lines.subList(start, index)
                start = index
                size = 0
            }
            size += bytes
        }
        // An empty list gives no runs at all.
        if (start < lines.size) chunks += start to lines.subList(start, lines.size)
        return chunks
    }

    private fun u32(value: Long) = PebbleDictionaryItem.UInt32(value.toUInt())

    private fun message(kind: Int, vararg fields: Pair<UInt, PebbleDictionaryItem>) =
        mapOf(KEY_KIND to u32(kind.toLong()), *fields)

    fun track(trackId: Long, title: String, artist: String, durationMs: Long, status: Int, lineCount: Int) =
        message(
            KIND_TRACK,
            KEY_TRACK_ID to u32(trackId),
            KEY_TITLE to PebbleDictionaryItem.Text(title),
            KEY_ARTIST to PebbleDictionaryItem.Text(artist),
            KEY_DURATION to u32(durationMs),
            KEY_STATUS to u32(status.toLong()),
            KEY_LINE_COUNT to u32(lineCount.toLong()),
        )

    /**
     * lines must not be empty, because reduce throws on an empty list.
     */
    fun lines(trackId: Long, offset: Int, lines: List<Line>) = message(
        KIND_LINES,
        KEY_TRACK_ID to u32(trackId),
        KEY_OFFSET to u32(offset.toLong()),
        KEY_LINE_COUNT to u32(lines.size.toLong()),
        KEY_LINES to PebbleDictionaryItem.Bytes(lines.map(::encode).reduce(ByteArray::plus)),
    )

    fun state(trackId: Long, playing: Boolean, positionMs: Long, timeMs: Long) = message(
        KIND_STATE,
        KEY_TRACK_ID to u32(trackId),
        KEY_PLAYING to u32(if (playing) 1 else 0),
        KEY_POSITION to u32(positionMs),
        KEY_TIME to u32(timeMs),
    )

    fun status(status: Int, trackId: Long) = message(
        KIND_STATUS,
        KEY_STATUS to u32(status.toLong()),
        KEY_TRACK_ID to u32(trackId),
    )

    fun sync(watchTime: Long, mediaTime: Long, phoneTime: Long) = message(
        KIND_CLOCK,
        KEY_WATCH_TIME to u32(watchTime),
        KEY_MEDIA_TIME to u32(mediaTime),
        KEY_TIME to u32(phoneTime),
    )
}

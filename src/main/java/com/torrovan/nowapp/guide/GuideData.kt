/*
 * Fetches an XMLTV guide over HTTP, detects gzip, caps the decoded size and streams the XML
 * through a SAX handler that keeps only programmes for the given live channels within a window
 * around now. load wraps the download and turns every failure into one IOException, while parse
 * can also be fed a stream directly. Listings builds up per-element state across startElement,
 * characters and endElement calls, and matches guide channel ids to channels by epgId or by
 * normalized name. results() then sorts, deduplicates and closes open-ended programmes, and keys
 * each schedule by channel URL.
 */
package com.torrovan.nowapp.guide

import java.io.BufferedInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import javax.xml.parsers.SAXParserFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/** Downloads and parses XMLTV programme guides, plain or gzip-compressed. */
object GuideData {
    /**
     * One hour in milliseconds; programmes are kept only if they start under 18 hours ahead.
     */
    private const val HOUR = 3_600_000L
    /**
     * Ceiling on bytes read after decompression, so a small gzip body cannot expand without bound.
     */
    private const val MAX_BYTES = 96L * 1024 * 1024
    /**
     * Once this many programmes are stored, further programme elements are skipped at their start
     * tag.
     */
    private const val MAX_PROGRAMMES = 12_000

    /**
     * Lazily built shared client; callTimeout bounds the whole call, including reading the body,
     * and redirects between http and https are not followed.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .callTimeout(45, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followSslRedirects(false)
            .build()
    }

    /**
     * Returns an empty map without a request when the URL is blank or no channels are given; a
     * failed request, bad status or parse error all surface as the same IOException, and the cause
     * is discarded.
     */
    fun load(url: String, channels: List<Channel>, now: Long): Map<String, List<Programme>> {
        if (url.isBlank() || channels.isEmpty()) return emptyMap()
        return try {
            val request = Request.Builder().url(url.trim()).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException()
                val input = response.body?.byteStream() ?: throw IOException()
                parse(input, channels, now)
            }
        } catch (_: Exception) {
            throw IOException("Programme guide unavailable")
        }
    }

    internal fun parse(input: InputStream, channels: List<Channel>, now: Long): Map<String, List<Programme>> {
        // On-demand channels get no schedule; only the others reach the handler and can appear in
        // the result.
        val models = channels.filterNot { it.onDemand }
        val handler = Listings(models, now)
        (if (input is BufferedInputStream) input else BufferedInputStream(input)).use { stream ->
            // Detect the gzip magic bytes and rewind before parsing
            stream.mark(2)
            // 0x1f 0x8b is the gzip header; mark(2) lets reset hand both peeked bytes back to the
            // parser.
            val gzip = stream.read() == 0x1f && stream.read() == 0x8b
            stream.reset()
            val decoded = if (gzip) GZIPInputStream(stream) else stream
            // The limit wraps the decoded stream, so it counts uncompressed XML bytes.
            LimitedInput(decoded).use { bounded ->
                SAXParserFactory.newInstance().newSAXParser().parse(bounded, handler)
            }
        }
        return handler.results()
    }

    /**
     * Counts bytes as they pass and throws once more than MAX_BYTES have been read; end-of-stream
     * results of -1 are not counted.
     */
    private class LimitedInput(input: InputStream) : FilterInputStream(input) {
        private var remaining = MAX_BYTES
        private fun count(bytes: Int) {
            if (bytes > 0) remaining -= bytes
            if (remaining < 0) throw IOException("Guide too large")
        }
        override fun read() = super.read().also { if (it != -1) count(1) }
        override fun read(buffer: ByteArray, offset: Int, length: Int) =
            super.read(buffer, offset, length).also(::count)
    }

    /**
     * Matches XMLTV times: eight date digits, HHMM, optional seconds and an optional zone of Z,
     * UTC, GMT or a signed offset with or without a colon; with no zone the time is taken as UTC.
     */
    private val timestamp = Regex("""(\d{8})(\d{4})(\d{2})?\s*(?:Z|UTC|GMT|([+-])(\d{2}):?(\d{2}))?""", RegexOption.IGNORE_CASE)

    private fun id(raw: String): String = raw.trim().lowercase(Locale.ROOT)
    /**
     * Loose name key: for example " News 24+ " becomes "news24+".
     */
    private fun key(raw: String): String = id(raw).filter { it.isLetterOrDigit() || it == '+' }

    /**
     * SAX handler whose fields hold the state of the element currently being read.
     */
    private class Listings(
        private val channels: List<Channel>,
        private val now: Long
    ) : DefaultHandler() {
        /**
         * Mutable because guide ids matched through a channel name are added during parsing.
         */
        private val ids = channels.map { GuideData.id(it.epgId) }.filter(String::isNotEmpty).toMutableSet()
        private val names = channels.map { key(it.name) }.filter(String::isNotEmpty).toSet()
        /**
         * Maps a name key to the first guide id matched to it; later guide ids with the same key
         * are ignored.
         */
        private val aliases = mutableMapOf<String, String>()
        private val programmes = mutableMapOf<String, MutableList<Programme>>()
        private var count = 0
        /**
         * Current nesting: 1 is the root, 2 a channel or programme, 3 their children.
         */
        private var depth = 0
        /**
         * Non-lenient, so out-of-range fields make timeInMillis throw instead of rolling over.
         */
        private val clock = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US).apply {
            isLenient = false
        }

        /**
         * Guide id of the element being read; when it is empty, children are ignored and no
         * programme is stored.
         */
        private var id = ""
        private var start = 0L
        private var end = 0L
        private var title = ""
        private var description = ""
        private var artwork = ""
        private var category = ""
        /**
         * Maximum characters kept for the current child element; 0 means its text is not
         * collected.
         */
        private var textLimit = 0
        private val text = StringBuilder()

        /**
         * External entity references resolve to empty input instead of being fetched.
         */
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource = InputSource(StringReader(""))

        override fun startElement(uri: String?, local: String?, tag: String, a: Attributes) {
            when (++depth) {
                1 -> if (tag != "tv") throw SAXException("Expected XMLTV")
                2 -> {
                    id = if (tag == "channel") a.getValue("id")?.let(GuideData::id).orEmpty() else ""
                    if (tag == "programme" && count < MAX_PROGRAMMES) {
                        // A programme without a channel attribute leaves id empty and is dropped.
                        val claimed = a.getValue("channel")?.let(GuideData::id) ?: return
                        // An unknown guide id is accepted when its name key matches a channel name
                        // not yet aliased, e.g. channel="News24" for a channel named "News 24";
                        // the alias remains even if the programme is rejected afterwards.
                        if (claimed !in ids) {
                            val byName = key(claimed)
                            if (byName !in names || byName in aliases) return
                            aliases[byName] = claimed
                            ids += claimed
                        }
                        start = a.getValue("start")?.millis() ?: return
                        if (start >= now + 18 * HOUR) return
                        val rawEnd = a.getValue("stop")
                        if (!rawEnd.isNullOrBlank()) {
                            end = rawEnd.millis() ?: return
                            // With a stop time, the programme must not have ended yet and must
                            // last longer than zero.
                            if (end <= now || end <= start) return
                        } else {
                            if (start < now - 6 * HOUR) return
                            // 0 marks an open end that results() fills from the next start;
                            // without a stop, starts more than six hours back are dropped.
                            end = 0L
                        }
                        id = claimed
                        title = ""
                        description = ""
                        artwork = ""
                        category = ""
                    }
                }
                3 -> if (id.isNotEmpty()) {
                    if (tag == "icon" && artwork.isEmpty()) {
                        // Only the first https icon of at most 2048 characters is kept.
                        artwork = a.getValue("src")?.takeIf { it.length <= 2048 && it.startsWith("https://") }.orEmpty()
                    }
                    text.clear()
                    textLimit = when (tag) {
                        "title", "display-name" -> 180
                        "desc" -> 560
                        "category" -> 64
                        else -> 0
                    }
                }
                // Depth rises by one per element, so any nesting deeper than 24 must pass 25 and
                // aborts.
                25 -> throw SAXException("Excessive XML nesting")
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // Text may arrive in several chunks; each chunk is appended only up to the remaining
            // limit, so longer values are truncated.
            if (textLimit > text.length) text.append(ch, start, minOf(length, textLimit - text.length))
        }

        override fun endElement(uri: String?, local: String?, tag: String) {
            // depth-- yields the depth of the element being closed.
            when (depth--) {
                2 -> if (tag == "programme" && id.isNotEmpty() && title.isNotEmpty()) {
                    val list = programmes.getOrPut(id) { mutableListOf() }
                    // At most 96 programmes per guide id; extra ones are neither stored nor
                    // counted.
                    if (list.size < 96) {
                        list.add(Programme(title, start, end, description, category, artwork))
                        count++
                    }
                }
                3 -> if (textLimit != 0) {
                    textLimit = 0
                    val value = text.toString().trim()
                    // The first value of each field wins.
                    when (tag) {
                        "title" -> if (title.isEmpty()) title = value
                        "desc" -> if (description.isEmpty()) description = value
                        "category" -> if (category.isEmpty()) category = value
                        "display-name" -> key(value).let { name ->
                            if (name in names && name !in aliases) {
                                // Inside a channel element, a display-name matching a channel name
                                // maps that name to the element's id and admits its programmes.
                                aliases[name] = id
                                ids += id
                            }
                        }
                    }
                }
            }
        }

        private fun String.millis(): Long? {
            val match = timestamp.matchEntire(trim()) ?: return null
            val (day, clockText, seconds, sign, hourText, minuteText) = match.destructured
            val hours = hourText.toIntOrNull() ?: 0
            val minutes = minuteText.toIntOrNull() ?: 0
            // Offsets beyond 23:59 are rejected.
            if (hours > 23 || minutes > 59) return null
            val offset = hours * 60 + minutes
            val zone = if (sign == "-") -offset else offset
            clock.clear()
            clock.set(day.take(4).toInt(), day.substring(4, 6).toInt() - 1, day.takeLast(2).toInt(),
                clockText.take(2).toInt(), clockText.takeLast(2).toInt(), seconds.toIntOrNull() ?: 0)
            return try {
                // Subtracting the offset converts local time to UTC: 12:00 at +0100 gives zone 60
                // and becomes 11:00 UTC.
                clock.timeInMillis - zone * 60_000L
            } catch (_: IllegalArgumentException) {
                null
            }
        }

        fun results(): Map<String, List<Programme>> {
            // For each id, programmes are sorted by start and only the first at each start time is
            // kept.
            val byEpgId = programmes.mapValues { (_, value) ->
                val sorted = value.sortedBy { it.start }.distinctBy { it.start }
                sorted.mapIndexedNotNull { index, programme ->
                    if (programme.end != 0L) programme else {
                        // An open-ended programme with no successor is dropped.
                        val next = sorted.getOrNull(index + 1) ?: return@mapIndexedNotNull null
                        // Otherwise it ends at the next start if that lies in the future and at
                        // most six hours later: a 20:00 start followed by one at 21:30 gets end
                        // 21:30.
                        if (next.start > now && next.start - programme.start <= 6 * HOUR) programme.copy(end = next.start) else null
                    }
                }
            }
            return buildMap {
                channels.forEach { channel ->
                    val schedule = byEpgId[GuideData.id(channel.epgId)] ?: aliases[key(channel.name)]?.let(byEpgId::get)
                    // Channels without programmes are left out, and results are keyed by channel
                    // URL.
                    if (!schedule.isNullOrEmpty()) put(channel.url, schedule)
                }
            }
        }
    }
}

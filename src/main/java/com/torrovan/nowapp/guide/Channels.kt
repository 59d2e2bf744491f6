package com.torrovan.nowapp.guide

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

object Channels {
    private const val MAX_CHANNELS = 20_000
    private const val MAX_BYTES = 48L * 1024 * 1024
    private const val MAX_LINE = 32L * 1024

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS).callTimeout(25, TimeUnit.SECONDS)
            .followSslRedirects(false).build()
    }
    private val attribute = Regex("""([A-Za-z0-9_-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"']+))""")
    private val movies = Regex("""\b(movies?|cinema|films?|film4|vod|series|on demand)\b""", RegexOption.IGNORE_CASE)
    private val sports = Regex("""\b(sports?|eurosport|motorsport|football|racing|cricket|golf|tennis|espn|dazn|f1|talksport)\b""", RegexOption.IGNORE_CASE)
    private val music = Regex("""\b(music|musica|mtv|vevo|radio|concerts?|hits|jazz|vh1)\b""", RegexOption.IGNORE_CASE)
    private val vodPath = Regex("""/(?:movie|series)/|\.(mp4|mkv|avi|webm|mov|m4v)$""", RegexOption.IGNORE_CASE)

    fun load(config: SourceConfig): Lineup {
        // Without login details, the server address may itself be loaded as a playlist.
        val playlist = config.playlist.trim().ifEmpty {
            config.server.trim().takeIf {
                config.username.isBlank() && config.password.isBlank() &&
                    (it.contains(".m3u", true) || it.contains("type=m3u", true))
            }.orEmpty()
        }
        if (playlist.isNotEmpty()) return fetch(address(playlist)) { base, input ->
            parsePlaylist(input, base, config.guide)
        }
        return Xtream(config).load()
    }

    private fun address(value: String): HttpUrl {
        val adjusted = value.trim().let { if ("://" in it) it else "https://$it" }
        return adjusted.toHttpUrlOrNull() ?: throw IOException("Enter an HTTP or HTTPS source address.")
    }

    private fun <T> fetch(url: HttpUrl, read: (HttpUrl, BufferedSource) -> T): T {
        val request = Request.Builder().url(url).build()
        val response = try {
            client.newCall(request).execute()
        } catch (exception: IOException) {
            throw IOException("Source unavailable. Check the address and Wi-Fi.")
        }
        return response.use {
            if (!response.isSuccessful) throw IOException("Source returned HTTP ${response.code}.")
            val body = response.body ?: throw IOException("Source returned an empty response.")
            // Fails once more than MAX_BYTES have been read from the body.
            val bounded = object : ForwardingSource(body.source()) {
                var remaining = MAX_BYTES
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, minOf(byteCount, remaining + 1))
                    if (read > 0) remaining -= read
                    if (remaining < 0) throw IOException("Source exceeds size limit.")
                    return read
                }
            }
            try {
                bounded.buffer().use { source -> read(response.request.url, source) }
            } catch (exception: Exception) {
                throw IOException("Could not read this source. Check its format and size.")
            }
        }
    }

    private fun section(title: String, group: String, vod: Boolean): Section {
        if (vod) return Section.MOVIES
        for (text in listOf(group, title)) {
            if (sports.containsMatchIn(text)) return Section.SPORT
            if (music.containsMatchIn(text)) return Section.MUSIC
            if (movies.containsMatchIn(text)) return Section.MOVIES
        }
        return Section.LIVE
    }

    private fun attributes(text: String): Map<String, String> = attribute.findAll(text).associate {
        it.groupValues[1].lowercase() to it.groupValues.drop(2).firstOrNull { value -> value.isNotBlank() }.orEmpty().trim()
    }

    private fun resolveAgainst(value: String, base: HttpUrl): String =
        if (value.isBlank()) "" else base.resolve(value.trim())?.toString().orEmpty()

    private fun option(headers: MutableMap<String, String>, rawKey: String, value: String) {
        val key = rawKey.trim().lowercase().removePrefix("http-")
        val name = when (key) {
            "referrer", "referer" -> "Referer"
            "user-agent" -> "User-Agent"
            "origin" -> "Origin"
            else -> return
        }
        if (value.isNotBlank() && value.all { it.code in 32..126 }) headers[name] = value.trim()
    }

    private fun options(headers: MutableMap<String, String>, text: String) {
        text.split('&').forEach { pair ->
            val value = try {
                URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            } catch (exception: IllegalArgumentException) {
                return@forEach
            }
            option(headers, pair.substringBefore('='), value)
        }
    }

    fun parsePlaylist(text: String, playlistUrl: String, guideUrl: String = ""): Lineup =
        parsePlaylist(Buffer().writeUtf8(text), address(playlistUrl), guideUrl)

    private fun parsePlaylist(input: BufferedSource, base: HttpUrl, override: String): Lineup {
        val channels = mutableListOf<Channel>()
        var embeddedGuide = ""
        val manualGuide = override.takeIf { it.isNotBlank() }?.let { address(it).toString() }
        var tags = emptyMap<String, String>()
        var streamHeaders = mutableMapOf<String, String>()
        var pendingName = ""
        var pendingGroup = ""
        var pendingAudio = ""
        var hasTags = false
        while (!input.exhausted() && channels.size < MAX_CHANNELS) {
            if (input.indexOf('\n'.code.toByte(), 0, MAX_LINE) < 0 && input.request(MAX_LINE)) {
                throw IOException("Playlist line too long.")
            }
            val line = input.readUtf8Line()?.trim()?.removePrefix("\uFEFF").orEmpty()
            if (line.isBlank()) continue
            if (line.startsWith("#EXTM3U", true)) {
                val header = attributes(line)
                embeddedGuide = resolveAgainst((header["url-tvg"] ?: header["x-tvg-url"] ?: header["tvg-url"].orEmpty()).substringBefore(','), base)
                hasTags = true
                continue
            }
            // A media playlist is returned as a single stream.
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE", true) || line.startsWith("#EXT-X-TARGETDURATION", true)) {
                return Lineup(listOf(Channel("Live stream", base.toString())), manualGuide ?: embeddedGuide)
            }
            if (line.startsWith("#EXTINF:", true)) {
                hasTags = true
                // The display name follows the first comma outside quoted attribute values.
                var quoted = false
                var split = -1
                for (position in line.indices) {
                    if (line[position] == '"') quoted = !quoted
                    if (line[position] == ',' && !quoted) { split = position; break }
                }
                tags = attributes(if (split < 0) line else line.take(split))
                pendingName = if (split < 0) "" else line.substring(split + 1).trim()
                pendingGroup = tags["group-title"] ?: tags["tvg-group"].orEmpty()
                pendingAudio = tags["tvg-language"] ?: tags["language"] ?: tags["audio-language"].orEmpty()
                streamHeaders = mutableMapOf()
                tags.forEach { (key, value) -> option(streamHeaders, key, value) }
                continue
            }
            if (line.startsWith("#EXTGRP:", true)) {
                pendingGroup = line.substringAfter(':').trim()
                continue
            }
            if (line.startsWith("#EXTVLCOPT:", true)) {
                option(streamHeaders, line.substringAfter(':').substringBefore('='), line.substringAfter('=', ""))
                continue
            }
            if (line.startsWith("#KODIPROP:inputstream.adaptive.stream_headers=", true)) {
                options(streamHeaders, line.substringAfter('='))
                continue
            }
            if (line.startsWith('#')) continue

            val uriText = line.substringBefore('|').trim()
            val stream = if (hasTags) base.resolve(uriText) else uriText.toHttpUrlOrNull()
            if (stream != null && uriText.isNotBlank()) {
                if ('|' in line) options(streamHeaders, line.substringAfter('|'))
                val name = pendingName.ifBlank { tags["tvg-name"].orEmpty() }
                    .ifBlank { "Channel ${channels.size + 1}" }
                val movie = stream.encodedPath.contains(vodPath) || pendingGroup.contains("on demand", true) ||
                    pendingGroup.equals("VOD", true)
                channels += Channel(name, stream.toString(), pendingGroup, tags["tvg-id"].orEmpty(),
                    resolveAgainst(tags["tvg-logo"].orEmpty(), base), section(name, pendingGroup, movie),
                    streamHeaders, movie, pendingAudio)
            }
            tags = emptyMap()
            streamHeaders = mutableMapOf()
            pendingName = ""
            pendingGroup = ""
            pendingAudio = ""
        }
        if (channels.isEmpty()) throw IOException("No playable channels found.")
        return Lineup(channels, manualGuide ?: embeddedGuide)
    }

    private class Xtream(config: SourceConfig) {
        private val source = address(config.server)
        private val user = config.username.trim().ifBlank { source.queryParameter("username").orEmpty() }
        private val password = config.password.ifEmpty { source.queryParameter("password").orEmpty() }
        private val base = source.newBuilder().query(null).fragment(null).apply {
            // Drop the last path segment when it is one of the listed names.
            if (source.pathSegments.last().lowercase() in setOf("player_api.php", "get.php", "xmltv.php")) {
                removePathSegment(source.pathSize - 1)
            }
        }.build()
        private val guide = config.guide.takeIf { it.isNotBlank() }?.let(Channels::address)
            ?: endpoint("xmltv.php")

        private fun endpoint(path: String, action: String? = null): HttpUrl = base.newBuilder().addPathSegment(path)
            .addQueryParameter("username", user).addQueryParameter("password", password)
            .apply { if (action != null) addQueryParameter("action", action) }.build()

        private fun value(obj: JsonObject, key: String) = obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()

        fun load(): Lineup {
            if (user.isBlank() || password.isBlank()) throw IOException("Enter your source login.")
            val info = fetch(endpoint("player_api.php")) { _, input ->
                JsonParser.parseReader(input.inputStream().reader()).asJsonObject.getAsJsonObject("user_info")
            } ?: throw IOException("Check the source login.")
            val status = value(info, "status")
            if (value(info, "auth") != "1" || status.isNotEmpty() && !status.equals("active", true)) {
                throw IOException("The source login was rejected or the account is inactive.")
            }
            val formats = info.get("allowed_output_formats")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { if (it.isJsonPrimitive) it.asString.lowercase() else null } ?: emptyList()
            val liveFormat = if ("m3u8" !in formats || "ts" in formats) "ts" else "m3u8"

            val channels = mutableListOf<Channel>()
            fun readStreams(vod: Boolean, format: String) {
                val kind = if (vod) "vod" else "live"
                val categories = mutableMapOf<String, String>()
                rows("get_${kind}_categories", 5000) { row ->
                    categories[value(row, "category_id")] = value(row, "category_name")
                }
                rows("get_${kind}_streams", MAX_CHANNELS - channels.size) { row ->
                    val id = value(row, "stream_id").ifEmpty { value(row, "id") }
                    val direct = value(row, "direct_source").toHttpUrlOrNull()
                    if (id.isEmpty() && direct == null) return@rows
                    val extension = if (vod) value(row, "container_extension").trimStart('.').ifBlank { format } else format
                    val stream = direct ?: base.newBuilder().addPathSegment(if (vod) "movie" else "live")
                        .addPathSegment(user).addPathSegment(password).addPathSegment("$id.$extension").build()
                    val name = value(row, "name").ifBlank { value(row, "title") }.ifBlank { "${if (vod) "Film" else "Channel"} $id" }
                    val group = categories[value(row, "category_id")].orEmpty().ifBlank { value(row, "category_name") }
                    channels += Channel(name, stream.toString(), group, value(row, "epg_channel_id"),
                        resolveAgainst(value(row, "stream_icon"), base), section(name, group, vod),
                        language = value(row, "language").ifEmpty { value(row, "audio_language") },
                        onDemand = vod)
                }
            }
            readStreams(false, liveFormat)
            readStreams(true, "mp4")
            if (channels.isEmpty()) throw IOException("No live channels or films available.")
            return Lineup(channels, guide.toString())
        }

        private fun rows(action: String, limit: Int, add: (JsonObject) -> Unit) {
            try {
                fetch(endpoint("player_api.php", action)) { _, input ->
                    val reader = JsonReader(input.inputStream().reader())
                    reader.beginArray()
                    var count = 0
                    while (count++ < limit && reader.hasNext()) {
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) add(JsonParser.parseReader(reader).asJsonObject)
                        else reader.skipValue()
                    }
                }
            } catch (_: IOException) {
                // A list that fails to load is skipped.
            }
        }
    }
}

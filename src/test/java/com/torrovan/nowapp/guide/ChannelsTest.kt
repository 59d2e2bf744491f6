/*
 * Tests Channels, which turns a source into a lineup of channels plus a guide URL. parsePlaylist
 * takes M3U text and the playlist's own URL. Relative stream, logo and guide links resolve against
 * that URL, and per-channel tags and pipe suffixes become request headers. load talks to an
 * Xtream-style player_api endpoint, answered here by MockWebServer. Each test either sets a
 * dispatcher or enqueues responses on the shared server, which is shut down after every test.
 */
package com.torrovan.nowapp.guide

import java.io.IOException
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in Robolectric's sandbox: outside it, Kotlin's addSuppressed would load the unshadowed android.os.Build. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    @Test fun playlistReadsGuideGroupsHeadersAndFilms() {
        // The leading BOM must not hide the #EXTM3U header. A single-quoted tvg-logo is still
        // read. #EXTGRP supplies the group, and #EXTVLCOPT http-referrer becomes a Referer header.
        // The pipe suffix splits into URL-decoded headers, so Guide%20Agent becomes "Guide Agent".
        val lineup = Channels.parsePlaylist("""
            ${"\uFEFF"}#EXTM3U url-tvg="guide.xml"
            #EXTINF:-1 tvg-id="one.uk" tvg-logo='one.png',One News
            #EXTGRP:News
            #EXTVLCOPT:http-referrer=http://example.com/
            one.m3u8|User-Agent=Guide%20Agent&Origin=http://example.com
            #EXTINF:-1 group-title="VOD",Harbour Story
            films/harbour.m3u8
        """.trimIndent(), "http://example.com/lists/all.m3u")
        // url-tvg="guide.xml" resolves against the playlist's directory, /lists/, not the site
        // root.
        assertEquals("http://example.com/lists/guide.xml", lineup.guideUrl)
        val (news, film) = lineup.channels
        assertEquals(Channel("One News", "http://example.com/lists/one.m3u8", "News", "one.uk",
            "http://example.com/lists/one.png", Section.LIVE,
            mapOf("Referer" to "http://example.com/", "User-Agent" to "Guide Agent", "Origin" to "http://example.com")), news)
        // A group-title of VOD sends the entry to Section.MOVIES and marks it on demand.
        assertEquals(Section.MOVIES to true, film.section to film.onDemand)
    }

    @Test fun mediaPlaylistIsOneLiveStreamAndEmptyListsFail() {
        val lineup = Channels.parsePlaylist("#EXTM3U\n#EXT-X-TARGETDURATION:6\nseg1.ts", "http://example.com/live.m3u8", "example.com/tv.xml")
        assertEquals(listOf(Channel("Live stream", "http://example.com/live.m3u8")), lineup.channels)
        assertEquals("https://example.com/tv.xml", lineup.guideUrl)
        // A playlist holding only the header and comments yields no channels, so parsing throws
        // this message.
        assertEquals("No playable channels found.",
            assertThrows(IOException::class.java) { Channels.parsePlaylist("#EXTM3U\n# note", "http://example.com/a.m3u") }.message)
    }

    @Test fun xtreamLoadsLiveChannelsAndFilmsWithItsGuide() {
        server.dispatcher = object : Dispatcher() {
            // Requests are routed by the action query parameter. The call without one is the login
            // check, which returns user_info.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(when (request.requestUrl!!.queryParameter("action")) {
                null -> """{"user_info":{"auth":1,"status":"Active","allowed_output_formats":["m3u8","ts"]}}"""
                "get_live_categories" -> """[{"category_id":"1","category_name":"Sport"}]"""
                "get_live_streams" -> """[{"stream_id":7,"name":"Fieldside","category_id":"1","epg_channel_id":"field.uk"}]"""
                "get_vod_categories" -> """[{"category_id":"2","category_name":"Drama"}]"""
                "get_vod_streams" -> """[{"id":9,"name":"Harbour Story","category_id":"2","container_extension":".mkv"}]"""
                else -> "[]"
            })
        }
        val base = server.url("/").toString()
        // The server is given with player_api.php on its path, yet the expected stream and guide
        // URLs are built from the bare base.
        val lineup = Channels.load(SourceConfig(server = base + "player_api.php", username = "ann", password = "secret"))
        // Live URLs take the form base/live/user/pass/id.ts. Films take base/movie/user/pass/id
        // plus their extension, and ".mkv" does not gain a second dot. The Sport category maps to
        // Section.SPORT, and a missing epg id becomes an empty string.
        assertEquals(listOf(
            Channel("Fieldside", base + "live/ann/secret/7.ts", "Sport", "field.uk", "", Section.SPORT),
            Channel("Harbour Story", base + "movie/ann/secret/9.mkv", "Drama", "", "", Section.MOVIES, onDemand = true),
        ), lineup.channels)
        // The guide comes from xmltv.php with the same credentials as query parameters.
        assertEquals(base + "xmltv.php?username=ann&password=secret", lineup.guideUrl)
    }

    @Test fun rejectedLoginAndUnreachableServerFail() {
        // auth is 1, yet the Expired status is still treated as a rejected login.
        server.enqueue(MockResponse().setBody("""{"user_info":{"auth":1,"status":"Expired"}}"""))
        val config = SourceConfig(server = server.url("/").toString(), username = "ann", password = "old")
        assertEquals("The source login was rejected or the account is inactive.",
            assertThrows(IOException::class.java) { Channels.load(config) }.message)
        // After shutdown the connection fails, and that failure surfaces as the unavailable
        // message rather than a raw socket error.
        server.shutdown()
        assertEquals("Source unavailable. Check the address and Wi-Fi.",
            assertThrows(IOException::class.java) { Channels.load(config) }.message)
    }
}

/*
 * Drives GuideActivity under Robolectric through its visible text. Each test instance builds its
 * own activity and enters sources through the Settings dialog. It then waits in settle for
 * background loads to post their results. The texts and find helpers walk the view tree. The tests
 * cover the demo lineup, a served M3U with an XMLTV guide, search and Back, the hand-off to
 * PlayerActivity with its headers and error text, and a rejected source falling back to the demo.
 */
package com.torrovan.nowapp.guide

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class GuideActivityTest {
    private val server = MockWebServer()
    /**
     * JUnit creates a fresh instance per test, so every test starts from a newly created and
     * resumed activity.
     */
    private val activity = Robolectric.buildActivity(GuideActivity::class.java).setup().get()

    @After fun stop() = server.shutdown()

    /**
     * Collects only TextViews that are shown, depth first. Hidden rows therefore count as absent.
     */
    private fun texts(view: View = activity.window.decorView): List<String> = when {
        view is TextView && view.isShown -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Unlike texts, matches any TextView with exactly this text, shown or not, and returns the
     * first one found depth first.
     */
    private fun find(text: String, view: View = activity.window.decorView): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(text, view.getChildAt(it)) }
        else -> null
    }

    /** Lets background loads finish and runs what they posted, until [done]. */
    private fun settle(done: () -> Boolean) {
        // Allows about 200 rounds of 25 ms, roughly five seconds, before failing with what is
        // currently visible.
        repeat(200) {
            // Runs callbacks that background threads posted to the main looper, which is how
            // loaded results reach the views.
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("Not shown: ${texts()}")
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Collects EditTexts in tree order, so source can match values to fields by position.
     */
    private fun fields(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Fills the Sources dialog, which the Settings control opens, and saves it. */
    private fun source(vararg values: String) {
        find("Settings")!!.performClick()
        val dialog = dialog()
        // zip stops at the shorter list, so surplus values are dropped and fields without a value
        // keep their text.
        fields(dialog.window!!.decorView).zip(values).forEach { (field, value) -> field.setText(value) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test fun demoShowsItsEnglishChannelsBySection() {
        settle { "Hilltop Hits" in texts() }
        assertTrue(texts().containsAll(listOf("Live", "Movies", "Sport", "Music", "Harbour News", "Fieldside Sport")))
        // The demo lineup is checked to hold only its English channels, so this non-English name
        // must be missing.
        assertFalse("Canal Rive" in texts())
    }

    @Test fun servedSourceShowsListingsSearchesAndPlays() {
        // Formats times in the XMLTV style used by the guide. The programme runs from an hour
        // before now to an hour after, so it is on air.
        val time = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path == "/guide.xml") """<tv><programme channel="one.uk" start="${time.format(Date(now - 3_600_000))}"
                    stop="${time.format(Date(now + 3_600_000))}"><title>Morning Brief</title><desc>The day's news.</desc></programme></tv>"""
                else """#EXTM3U url-tvg="guide.xml"
                    #EXTINF:-1 tvg-id="one.uk" group-title="EN | News",One News
                    #EXTVLCOPT:http-user-agent=GuideAgent
                    one.m3u8
                    #EXTINF:-1 tvg-id="two.uk" group-title="EN | Music",Two Hits
                    two.m3u8""".trimIndent())
        }
        source(server.url("/list.m3u").toString())
        // A row shows the channel name and the title on air now, joined by a bullet with three
        // spaces on each side.
        settle { "One News   •   Morning Brief" in texts() }
        assertTrue(texts().containsAll(listOf("Morning Brief", "The day's news.", "Two Hits")))

        find("Search")!!.performClick()
        // The search dialog holds exactly one field, and "brief" matches only the Morning Brief
        // listing.
        fields(dialog().window!!.decorView).single().setText("brief")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse("Two Hits" in texts())
        // Back clears the search and brings the full lineup back.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue("Two Hits" in texts())

        find("One News   •   Morning Brief")!!.performClick()
        // Tapping the row starts PlayerActivity, with the stream URL resolved against the playlist
        // address.
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(server.url("/one.m3u8").toString(), play.getStringExtra("url"))
        val player = Robolectric.buildActivity(PlayerActivity::class.java, play).setup().get()
        // Walks the player's views level by level until a level is empty, and expects exactly one
        // VideoView.
        val video = player.window.decorView.let { root -> generateSequence(listOf(root)) { views ->
            views.filterIsInstance<ViewGroup>().flatMap { group -> (0 until group.childCount).map(group::getChildAt) }
                .takeIf { it.isNotEmpty() } }.flatten().filterIsInstance<VideoView>().single() }
        // Reads VideoView's private mHeaders field to check that the #EXTVLCOPT user agent reached
        // playback.
        assertEquals(mapOf("User-Agent" to "GuideAgent"), ReflectionHelpers.getField<Map<String, String>>(video, "mHeaders"))
        shadowOf(video).onErrorListener.onError(null, 1, 0)
        // A playback error replaces the video with this message, which names the channel.
        assertTrue(player.window.decorView.let { find("One News can't be played right now.\nPress Back for the guide.", it) } != null)
    }

    @Test fun rejectedSourceLeavesTheStatusMessageAndClearingBringsTheDemoBack() {
        // auth 0 fails the login.
        server.enqueue(MockResponse().setBody("""{"user_info":{"auth":0}}"""))
        // Leaves the first field blank and fills in the server, user and password.
        source("", server.url("/player_api.php").toString(), "user", "wrong")
        // The failure shows this status line and does not fall back to the demo.
        settle { "Source unavailable   •   Check Wi-Fi or open Sources" in texts() }
        assertFalse("Hilltop Hits" in texts())
        // Blanking the fields removes the source, and the demo lineup loads again.
        source("", "", "", "", "")
        settle { "Hilltop Hits" in texts() }
    }
}

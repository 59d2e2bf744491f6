/*
 * Drives the movie library as a user reaches it, from the guide's Movie library control. It checks
 * the export, database export, import and cache refresh by their toasts and the files they write.
 * It also checks that a new provider URL follows the site's redirect and restarts the screen.
 * Picker results are answered by hand, and settle polls because the work finishes on IO threads
 * and posts back to the main looper.
 */
package com.torrovan.nowapp.activities.main

import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.torrovan.nowapp.R
import com.torrovan.nowapp.fragments.settings.SettingsTvFragment
import com.torrovan.nowapp.guide.GuideActivity
import com.torrovan.nowapp.guide.SourceConfig
import com.torrovan.nowapp.guide.SourceSettings
import com.torrovan.nowapp.utils.UserPreferences
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Without the television test's setup, the UI mode is not television, so library() gets the mobile
 * settings screen.
 */
@RunWith(RobolectricTestRunner::class)
class MainTvActivityTest {
    /** Opens the movie library as the guide's Movie library control starts it. */
    private fun library(): MainTvActivity {
        // setup runs create, start and resume, so the guide's views exist before the search.
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        // This is a depth-first search; the first view whose text is exactly "Movie library" is
        // returned.
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == "Movie library" -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(guide.window.decorView)!!.performClick()
        // Robolectric only records the started intent, so the library is built from it by hand,
        // exactly as the guide asked.
        return Robolectric.buildActivity(MainTvActivity::class.java, shadowOf(guide).nextStartedActivity).setup().get()
    }

    /**
     * single() fails unless exactly one fragment is attached, which also checks that onCreate
     * added just one.
     */
    private fun MainTvActivity.settings() = supportFragmentManager.fragments.single() as PreferenceFragmentCompat

    /**
     * Polls at most 200 times, sleeping 25 ms between tries, so about five seconds plus looper
     * time pass before it gives up.
     */
    private fun settle(done: () -> Boolean) {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("Not done")
    }

    /** Chooses [key] and answers its document picker with [file]; returns the toast it ends with. */
    private fun pick(activity: MainTvActivity, key: String, file: File): String {
        ShadowToast.reset()
        // The click runs the fragment's onClick action, and the activity records the picker intent
        // instead of showing it.
        activity.settings().findPreference<Preference>(key)!!.performClick()
        // The result carries a file Uri as its data, which both CreateDocument and OpenDocument
        // hand to their callbacks.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(file)))
        settle { ShadowToast.shownToastCount() > 0 }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun exportsImportsAndRefreshesTheUserData() {
        val activity = library()
        // These are written after library(), so they land in the database that the activity's init
        // opened.
        UserPreferences.putString("source_playlist", "http://localhost/list.m3u")
        UserPreferences.putString("provider_url", "http://localhost/films")
        val folder = RuntimeEnvironment.getApplication().cacheDir
        val json = File(folder, "backup.json")
        assertEquals("Export finished", pick(activity, "export_backup", json))
        assertEquals("http://localhost/list.m3u", JSONObject(json.readText()).getString("source_playlist"))

        val database = File(folder, "backup.db")
        assertEquals("Database export finished", pick(activity, "export_database", database))
        // A raw query on the copied file checks the copy itself, not the in-memory cache.
        SQLiteDatabase.openDatabase(database.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT value FROM preferences WHERE key = ?", arrayOf("provider_url")).use {
                it.moveToFirst()
                assertEquals("http://localhost/films", it.getString(0))
            }
        }

        // An import replaces the whole table, so source_playlist and provider_url vanish. read
        // then gives only server and username, with the other fields "".
        json.writeText("""{"source_server":"http://localhost/player_api.php","source_username":"ann"}""")
        assertEquals("Import finished", pick(activity, "import_backup", json))
        assertEquals(SourceConfig(server = "http://localhost/player_api.php", username = "ann"), SourceSettings.read(activity))
        // JSONObject throws on this text before replaceAll runs, so report shows the failure and
        // the earlier import stays.
        json.writeText("not a backup")
        assertEquals("Import failed", pick(activity, "import_backup", json))
        assertEquals("ann", UserPreferences.getString("source_username", null))

        ShadowToast.reset()
        activity.settings().findPreference<Preference>("refresh_cache")!!.performClick()
        settle { ShadowToast.shownToastCount() > 0 }
        // The expected text comes from the app's string resource, not a literal.
        assertEquals(activity.getString(R.string.settings_refresh_cache_success), ShadowToast.getTextOfLatestToast())
    }

    /** Types [url] into provider_url and returns the settings screen that restarts. */
    private fun changeProviderUrl(url: String): MainTvActivity {
        val activity = library()
        activity.settings().findPreference<EditTextPreference>("provider_url")!!.apply {
            // callChangeListener runs the fragment's listener; text is set only when it returns
            // true, as a real edit would.
            if (callChangeListener(url)) text = url
        }
        // The change ends with the activity finishing itself to restart.
        settle { activity.isFinishing }
        val restarted = shadowOf(activity).nextStartedActivity
        assertEquals(MainTvActivity::class.java.name, restarted.component!!.className)
        return Robolectric.buildActivity(MainTvActivity::class.java, restarted).setup().get()
    }

    @Test fun providerUrlFollowsTheSiteWhereItMoved() {
        MockWebServer().use { moved ->
            moved.enqueue(MockResponse())
            MockWebServer().use { old ->
                old.enqueue(MockResponse().setResponseCode(301).setHeader("Location", moved.url("/home")))
                val restarted = changeProviderUrl(old.url("/").toString())
                assertEquals(moved.url("/home").toString(), UserPreferences.getString("provider_url", null))
                // The restarted screen fills its summary in a coroutine, so it is polled.
                settle { restarted.settings().findPreference<Preference>("provider_url")!!.summary == moved.url("/home").toString() }
            }
        }
        // Starting and then shutting down leaves a port with nothing listening. The connection
        // then fails with an IOException, and the typed URL is kept.
        val silent = MockWebServer().apply { start(); shutdown() }.url("/").toString()
        changeProviderUrl(silent)
        assertEquals(silent, UserPreferences.getString("provider_url", null))
    }

    @Test fun televisionSettingsExportAndFollowTheProvider() {
        // This is set before library(), so MainTvActivity.onCreate sees television mode and picks
        // SettingsTvFragment.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val activity = library()
        UserPreferences.putString("source_guide", "http://localhost/guide.xml")
        assertEquals(SettingsTvFragment::class.java, activity.settings().javaClass)
        val json = File(RuntimeEnvironment.getApplication().cacheDir, "tv.json")
        assertEquals("Export finished", pick(activity, "export_backup", json))
        assertEquals("http://localhost/guide.xml", JSONObject(json.readText()).getString("source_guide"))
        MockWebServer().use { moved ->
            moved.enqueue(MockResponse())
            // moved answers 200 without a redirect, so the URL is kept. The helper still asserts
            // that the television screen restarts into MainTvActivity.
            changeProviderUrl(moved.url("/").toString())
        }
    }
}

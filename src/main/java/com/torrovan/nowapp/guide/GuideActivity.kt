/*
 * Full-screen TV guide screen that hosts a GuideView, routes its callbacks to settings, search,
 * artwork, the movie library and playback, and fills it with a channel lineup and XMLTV listings.
 * refresh cancels any earlier load, fetches the lineup on the IO dispatcher, keeps only English
 * channels, then starts one child coroutine per guide URL and merges each result into
 * guide.listings as it arrives. A minute ticker runs between onStart and onStop. It updates the
 * clock and starts a background refresh once an hour has passed since the last one. A default
 * SourceConfig selects a bundled playlist and built-in guide URLs, and listings for that case are
 * cached to a JSON file between runs.
 */
package com.torrovan.nowapp.guide

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.torrovan.nowapp.activities.main.MainTvActivity
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class GuideActivity : FragmentActivity() {

    private lateinit var guide: GuideView
    /**
     * The single in-flight refresh job. refresh cancels it before starting another, and the ticker
     * skips its hourly refresh while it is still active.
     */
    private var work: Job? = null
    /**
     * Kept so the previous artwork request can be cleared through Glide when a new URL is shown.
     */
    private var imageTarget: CustomTarget<Bitmap>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge with system bars hidden; a swipe shows them only transiently.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        guide = GuideView(this).apply {
            onSettings = { settings() }
            onSearch = { search() }
            onArtwork = { showArt(it) }
            onMovieLibrary = {
                startActivity(Intent(this@GuideActivity, MainTvActivity::class.java))
            }
            onPlay = { channel, title ->
                PlayerActivity.play(this@GuideActivity, channel, title)
            }
            onReload = { refresh(source) }
        }
        setContentView(guide)
        guide.requestFocus()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // guide.back() returns true when it handled the press itself; otherwise the
                // activity closes.
                if (!guide.back()) finish()
            }
        })
        refresh(SourceSettings.read(this))
    }

    /**
     * The last config passed to refresh, reused by the hourly ticker and by onReload.
     */
    private var source = SourceConfig()
    private var lastRefresh = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            if (now - lastRefresh > 60 * 60_000L && work?.isActive != true) {
                refresh(source, keepCurrent = true)
            }
            guide.updateTime(now)
            // Aligns the next run to the next minute boundary: if now % 60000 is 15000, the next
            // run comes 45000 ms later.
            handler.postDelayed(this, 60_000 - now % 60_000)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs at once to show the current time, and schedules itself from there; onStop removes
        // it so it only ticks while the screen is visible.
        ticker.run()
    }

    override fun onStop() {
        handler.removeCallbacks(ticker)
        super.onStop()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        // repeatCount == 0 opens the dialog once per press, while returning true still consumes
        // the held key's repeats.
        KeyEvent.KEYCODE_MENU -> { if (event.repeatCount == 0) settings(); true }
        KeyEvent.KEYCODE_SEARCH -> { if (event.repeatCount == 0) search(); true }
        else -> super.onKeyDown(keyCode, event)
    }

    private fun settings() = SourceSettings.show(this) { refresh(it) }

    private fun search() {
        val input = EditText(this).apply {
            setSingleLine()
            hint = "Enter a channel or film name"
            setText(guide.query)
            selectAll()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Search all sections")
            .setView(input)
            .setPositiveButton("Search") { _, _ -> guide.search(input.text.toString()) }
            .setNeutralButton("Clear") { _, _ -> guide.search("") }
            .setNegativeButton("Cancel", null)
            .create()
        // The keyboard's search action submits and closes the dialog; other actions return false
        // so default handling continues.
        input.setOnEditorActionListener { _, action, _ ->
            if (action != EditorInfo.IME_ACTION_SEARCH) return@setOnEditorActionListener false
            guide.search(input.text.toString())
            dialog.dismiss()
            true
        }
        dialog.show()
        input.requestFocus()
    }

    private var artworkUrl = ""

    private fun showArt(url: String) {
        // isDestroyed is checked first because Glide refuses to start loads for a destroyed
        // activity.
        if (url == artworkUrl || isDestroyed) return
        artworkUrl = url
        imageTarget?.let { Glide.with(this).clear(it) }
        guide.art = null
        // The URL is recorded before this check, so a repeated non-https URL is skipped and the
        // art stays empty.
        if (!url.startsWith("https://")) return

        // Both callbacks compare against artworkUrl so a late result from a superseded request
        // cannot overwrite newer art.
        val target = object : CustomTarget<Bitmap>(680, 382) {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                if (artworkUrl == url) guide.art = resource
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                if (artworkUrl == url) guide.art = null
            }
        }
        imageTarget = target
        Glide.with(this).asBitmap().load(url).centerCrop().into(target)
    }

    private fun refresh(source: SourceConfig, keepCurrent: Boolean = false) {
        this.source = source
        // Set before loading, so a failed load also waits an hour before the ticker retries.
        lastRefresh = System.currentTimeMillis()
        work?.cancel()
        if (!keepCurrent) guide.reset()
        work = lifecycleScope.launch {
            val demo = source == SourceConfig()
            // The English-only filter applies to both the bundled and the configured lineup.
            val lineup = try {
                withContext(Dispatchers.IO) {
                    if (demo) {
                        val bundled = assets.open("kyzar.m3u").bufferedReader().use { it.readText() }
                        Channels.parsePlaylist(bundled, "https://iptv-org.github.io/iptv/languages/eng.m3u")
                    } else {
                        Channels.load(source)
                    }
                }.let { loaded -> loaded.copy(channels = loaded.channels.filter { it.isEnglish() }) }
            } catch (error: CancellationException) {
                // Rethrown so a cancelled job simply stops; this catch must come before the
                // general one, which would otherwise catch it as an Exception.
                throw error
            } catch (error: Exception) {
                guide.status = "Source unavailable   •   Check Wi-Fi or open Sources"
                return@launch
            }
            // Channels are shown before any listings load, so they can already be selected.
            guide.channels = lineup.channels
            if (lineup.channels.isEmpty()) {
                guide.status = "No English channel tags   •   Menu for sources"
                return@launch
            }

            val xmltvUrls = if (demo)
                listOf(
                    "https://i.mjh.nz/SamsungTVPlus/gb.xml.gz",
                    "https://epgshare01.online/epgshare01/epg_ripper_UK1.xml.gz"
                )
            else listOf(lineup.guideUrl).filter { it.isNotBlank() }
            if (xmltvUrls.isEmpty()) {
                guide.status = "No XMLTV guide supplied"
                return@launch
            }
            // Cached listings appear first only on a full demo refresh; an empty cache leaves the
            // current listings untouched.
            if (demo && !keepCurrent) withContext(Dispatchers.IO) { readCache(lineup.channels) }
                .takeIf { it.isNotEmpty() }?.let { guide.listings = it }
            guide.status = "Updating listings…"
            var count = 0
            val fresh = mutableMapOf<String, List<Programme>>()
            // Each child resumes on the main thread after its IO block, so updates to count, fresh
            // and guide.listings do not race.
            xmltvUrls.mapIndexed { index, url ->
                launch {
                    // The first built-in guide covers "GB" ids, the second the ".uk" ones.
                    val preferred = if (!demo) lineup.channels
                    else lineup.channels.filter {
                        // Index 0 takes ids starting with "GB" that do not end in ".uk"; index 1
                        // takes every id ending in ".uk".
                        if (index == 0) it.epgId.startsWith("GB") && !it.epgId.endsWith(".uk")
                        else it.epgId.endsWith(".uk")
                    }
                    val loaded = withContext(Dispatchers.IO) {
                        runCatching {
                            // A failing guide yields an empty map instead of an exception, so it
                            // does not cancel its sibling downloads.
                            GuideData.load(url, preferred, System.currentTimeMillis())
                        }.getOrDefault(emptyMap())
                    }
                    count += loaded.size
                    fresh += loaded
                    // Merged as each guide finishes; a later result replaces an earlier one for
                    // the same channel key.
                    guide.listings = guide.listings + loaded
                }
            }.joinAll()
            guide.status = if (count == 0) "No new listings   •   Select a channel to watch" else ""
            // Written only when something new arrived, and it saves the whole merged map, cached
            // entries included.
            if (demo && fresh.isNotEmpty()) withContext(Dispatchers.IO) {
                writeCache(lineup.channels, guide.listings)
            }
        }
    }

    private val cache: File get() = File(cacheDir, "kyzar-public-guide-v1.json")

    /**
     * Files over 4,000,000 bytes are ignored. Stored keys are epgIds, mapped back to each
     * channel's url; programmes that have already ended are dropped. Any read or parse error
     * yields an empty map.
     */
    private fun readCache(channels: List<Channel>): Map<String, List<Programme>> =
        runCatching {
            if (!cache.exists() || cache.length() > 4_000_000) return emptyMap()
            val root = JSONObject(cache.readText())
            val now = System.currentTimeMillis()
            channels.mapNotNull { channel ->
                val array = root.optJSONArray(channel.epgId) ?: return@mapNotNull null
                channel.url to List(array.length()) { i ->
                    array.getJSONArray(i).let {
                        // Array order is title, start, end, description, category, artwork,
                        // matching writeCache.
                        Programme(it.getString(0), it.getLong(1), it.getLong(2),
                            it.getString(3), it.getString(4), it.getString(5))
                    }
                }.filter { it.end > now }.takeIf { it.isNotEmpty() }.orEmpty()
            }.filter { it.second.isNotEmpty() }.toMap()
        }.getOrDefault(emptyMap())

    /**
     * Keys entries by epgId and skips channels without listings; if two channels share an epgId,
     * the later one's list is kept. Failures are swallowed.
     */
    private fun writeCache(channels: List<Channel>, data: Map<String, List<Programme>>) {
        runCatching {
            val root = JSONObject()
            channels.forEach { channel ->
                val list = data[channel.url] ?: return@forEach
                root.put(channel.epgId, JSONArray().also { array ->
                    list.forEach {
                        array.put(JSONArray().put(it.title).put(it.start).put(it.end)
                            .put(it.description).put(it.category).put(it.artwork))
                    }
                })
            }
            cache.writeText(root.toString())
        }
    }

}

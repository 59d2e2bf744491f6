/*
 * The guide screen, built from the framework's own widgets: a bar with the clock, the status line
 * and the Settings, Search, Movie library and Reload controls; the selected channel's programme
 * with its artwork; and the channels by section, each with the programme on now. Every control
 * and channel row is focusable, so the D-pad and Enter work as well as touch.
 */
package com.torrovan.nowapp.guide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Date

/**
 * The view loads nothing itself: its owner assigns channels, listings, art and status, and calls
 * updateTime. The view reports user actions back through the callback properties.
 */
class GuideView(context: Context) : LinearLayout(context) {
    var onSettings: () -> Unit = {}
    var onSearch: () -> Unit = {}
    var onMovieLibrary: () -> Unit = {}
    var onReload: () -> Unit = {}
    /**
     * This receives the address of the programme's artwork, or the channel logo, whenever a
     * channel is selected. Only a bitmap assigned to art is ever shown.
     */
    var onArtwork: (String) -> Unit = {}
    /**
     * The second argument is the title of the programme on now when the row was built, or the
     * channel name when nothing was on.
     */
    var onPlay: (Channel, String) -> Unit = { _, _ -> }

    /**
     * Changed only through search, back and reset; search stores it trimmed.
     */
    var query = ""
        private set
    /**
     * The text lives only in the TextView, so reading status returns what is on screen.
     */
    var status: String
        get() = statusText.text.toString()
        set(value) { statusText.text = value }
    /**
     * Each assignment rebuilds every row, so reset, which assigns both properties, rebuilds twice.
     */
    var channels: List<Channel> = emptyList()
        set(value) { field = value; rebuild() }
    var listings: Map<String, List<Programme>> = emptyMap()
        set(value) { field = value; rebuild() }
    var art: Bitmap? = null
        set(value) { field = value; artwork.setImageBitmap(value) }

    /**
     * The programme on now is judged against this time. It advances only through updateTime, so
     * between calls the rows show what was on at the last call.
     */
    private var now = System.currentTimeMillis()
    /**
     * After rows are recreated, rebuild compares each channel with this one using == to put focus
     * back on its row.
     */
    private var selected: Channel? = null
    private val clock = text(22f)
    /**
     * The status is kept to one ellipsized line so a long status can't push the buttons out of the
     * bar.
     */
    private val statusText = text(18f).apply { setSingleLine(); ellipsize = TextUtils.TruncateAt.END }
    private val artwork = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val title = text(24f)
    private val times = text(16f)
    private val description = text(16f)
    private val rows = LinearLayout(context).apply { orientation = VERTICAL }

    /**
     * The bar, the detail pane and the scrolling rows are stacked in that order. Only the
     * ScrollView has weight 1, so it takes all the remaining height.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(Color.rgb(16, 20, 28))
        setPadding(24, 16, 24, 16)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(clock)
            addView(statusText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            // The lambdas read the callback properties at click time, so a callback assigned after
            // construction is still the one that runs.
            listOf("Settings" to { onSettings() }, "Search" to { onSearch() },
                "Movie library" to { onMovieLibrary() }, "Reload" to { onReload() }).forEach { (label, action) ->
                addView(Button(context).apply {
                    text = label
                    setTextColor(Color.WHITE)
                    background = states(Color.rgb(48, 56, 72))
                    setOnClickListener { action() }
                })
            }
        })
        addView(LinearLayout(context).apply {
            // These are pixels, since LayoutParams takes no dp; 340 by 191 is close to 16:9.
            addView(artwork, LayoutParams(340, 191))
            addView(LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(24, 0, 0, 0)
                addView(title)
                addView(times)
                addView(description)
            })
        })
        addView(ScrollView(context).apply { addView(rows) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        clock.setPadding(0, 0, 24, 0)
    }

    /**
     * Returns true when Back was used up by clearing the search, and false to let the caller
     * handle it.
     */
    fun back(): Boolean {
        if (query.isEmpty()) return false
        search("")
        return true
    }

    fun search(query: String) {
        // Trimming makes a query of only spaces empty, which shows every channel.
        this.query = query.trim()
        rebuild()
    }

    /**
     * art is left as it was; the pane's texts, the selection and all rows are cleared.
     */
    fun reset() {
        query = ""
        status = ""
        selected = null
        listOf(title, times, description).forEach { it.text = "" }
        channels = emptyList()
        listings = emptyMap()
    }

    fun updateTime(now: Long) {
        this.now = now
        // Rebuilding after the clock moves lets row titles and the pane switch to the programme
        // now on.
        clock.text = DateFormat.getTimeFormat(context).format(Date(now))
        rebuild()
    }

    /**
     * The range is half-open: a programme ending at 20:00 is no longer on at exactly 20:00, and
     * one starting then is. The result is null when the channel's url has no listings or falls in
     * a gap.
     */
    private fun onNow(channel: Channel): Programme? =
        listings[channel.url]?.firstOrNull { it.start <= now && now < it.end }

    /** Lays out the rows again, keeping the selected channel and its focus. */
    private fun rebuild() {
        // This must be read before removeAllViews drops the focused row.
        val focused = rows.hasFocus()
        rows.removeAllViews()
        // The match ignores case and checks the channel name or the current title. For example,
        // "news" matches a channel named World News, or any channel airing Evening News.
        val shown = if (query.isEmpty()) channels else channels.filter {
            it.name.contains(query, true) || onNow(it)?.title.orEmpty().contains(query, true)
        }
        if (query.isNotEmpty()) rows.addView(text(20f).apply {
            text = if (shown.isEmpty()) "No match for \"$query\"   •   Back ends the search" else "Search: \"$query\""
        })
        var focus: View? = null
        // Sections appear in enum order, and a section with no shown channel gets no header.
        Section.values().forEach { section ->
            val list = shown.filter { it.section == section }
            if (list.isEmpty()) return@forEach
            rows.addView(text(20f).apply {
                // For example, LIVE becomes "Live".
                text = section.name.lowercase().replaceFirstChar { it.uppercase() }
                setTextColor(Color.rgb(255, 196, 0))
                setPadding(0, 16, 0, 4)
            })
            list.forEach { channel ->
                val programme = onNow(channel)
                rows.addView(text(18f).apply {
                    // The programme is captured at build time, and the click below plays with that
                    // captured title.
                    text = programme?.let { "${channel.name}   •   ${it.title}" } ?: channel.name
                    isFocusable = true
                    background = states(Color.TRANSPARENT)
                    setPadding(12, 8, 12, 8)
                    // Focus alone selects a channel, so moving with the D-pad updates the pane
                    // without pressing Enter.
                    setOnFocusChangeListener { _, has -> if (has) select(channel) }
                    setOnClickListener { onPlay(channel, programme?.title ?: channel.name) }
                    if (channel == selected) focus = this
                })
            }
        }
        // When the selected channel is no longer shown, or none was selected yet, the first shown
        // channel is selected without getting focus. Otherwise the selected channel is selected
        // again, so the pane follows the new time. With nothing shown, the pane keeps its last
        // text.
        if (focus == null) shown.firstOrNull()?.let(::select) else selected?.let(::select)
        // Focus is moved back only when the list held it, so a clock tick never pulls focus away
        // from the bar's buttons.
        if (focused) (focus ?: rows).requestFocus()
    }

    private fun select(channel: Channel) {
        selected = channel
        val programme = onNow(channel)
        title.text = programme?.title ?: channel.name
        times.text = programme?.let {
            val format = DateFormat.getTimeFormat(context)
            "${format.format(Date(it.start))} – ${format.format(Date(it.end))}   ${it.category}"
        }.orEmpty()
        description.text = programme?.description.orEmpty()
        // ifBlank turns an empty or all-space artwork address into null, so the channel logo is
        // used instead.
        onArtwork(programme?.artwork?.ifBlank { null } ?: channel.logo)
    }

    private fun text(size: Float) = TextView(context).apply {
        textSize = size
        setTextColor(Color.WHITE)
    }

    /** A background that tells focused and pressed controls apart from the rest. */
    private fun states(normal: Int) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.rgb(0, 90, 160)))
        addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(Color.rgb(30, 136, 229)))
        addState(intArrayOf(), ColorDrawable(normal))
    }
}

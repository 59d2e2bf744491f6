/*
 * Plays a channel full screen in the framework's VideoView, sending the channel's own headers
 * (User-Agent, Referer, …) with the stream. The title and channel name show until playback
 * starts, and a message shows when the stream fails. Back returns to the guide.
 */
package com.torrovan.nowapp.guide

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView

class PlayerActivity : Activity() {

    companion object {
        fun play(activity: Activity, channel: Channel, title: String) {
            activity.startActivity(Intent(activity, PlayerActivity::class.java)
                .putExtra("url", channel.url)
                .putExtra("name", channel.name)
                .putExtra("title", title)
                .putExtra("headers", HashMap(channel.headers)))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = intent.getStringExtra("name").orEmpty()
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val headers = intent.getSerializableExtra("headers") as? Map<String, String> ?: emptyMap()
        val label = TextView(this).apply {
            text = "${intent.getStringExtra("title").orEmpty()}\n$name"
            textSize = 24f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        val video = VideoView(this).apply {
            setOnPreparedListener { label.visibility = View.GONE; start() }
            setOnErrorListener { _, _, _ ->
                label.text = "$name can't be played right now.\nPress Back for the guide."
                label.visibility = View.VISIBLE
                true
            }
            setVideoURI(Uri.parse(intent.getStringExtra("url")), headers)
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(video, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
            addView(label, FrameLayout.LayoutParams(-1, -1))
        })
    }
}

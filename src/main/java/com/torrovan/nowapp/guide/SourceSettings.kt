/*
 * The guide's channel source, kept in the user's data: read gives the saved SourceConfig, and show
 * opens the Sources dialog, filled with the saved values, that saves new ones and hands them on.
 * All fields empty is SourceConfig(), the bundled demo.
 */
package com.torrovan.nowapp.guide

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import com.torrovan.nowapp.utils.UserPreferences

object SourceSettings {
    private val keys = listOf("source_playlist", "source_server", "source_username", "source_password", "source_guide")

    fun read(context: Context): SourceConfig {
        UserPreferences.init(context)
        val (playlist, server, username, password, guide) = keys.map { UserPreferences.getString(it, "").orEmpty() }
        return SourceConfig(playlist, server, username, password, guide)
    }

    fun show(activity: Activity, onSave: (SourceConfig) -> Unit) {
        val saved = read(activity)
        val fields = listOf(
            "M3U playlist URL" to saved.playlist, "Xtream server" to saved.server,
            "Username" to saved.username, "Password" to saved.password, "XMLTV guide URL" to saved.guide,
        ).map { (hint, value) ->
            EditText(activity).apply {
                setSingleLine()
                this.hint = hint
                setText(value)
                if (hint == "Password") inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
        }
        AlertDialog.Builder(activity)
            .setTitle("Sources")
            .setMessage("Leave every field empty for the demo channels.")
            .setView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                fields.forEach(::addView)
            })
            .setPositiveButton("Save") { _, _ ->
                val values = fields.map { it.text.toString().trim() }
                keys.zip(values).forEach { (key, value) -> UserPreferences.putString(key, value) }
                onSave(read(activity))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}

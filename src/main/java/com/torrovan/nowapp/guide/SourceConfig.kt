/*
 * Where the channels come from: an M3U playlist, or an Xtream server with its login, and an
 * optional XMLTV guide. All fields blank selects the bundled demo playlist.
 */
package com.torrovan.nowapp.guide

data class SourceConfig(
    val playlist: String = "",
    val server: String = "",
    val username: String = "",
    val password: String = "",
    val guide: String = "",
)

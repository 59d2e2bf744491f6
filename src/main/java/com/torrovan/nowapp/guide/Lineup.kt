/*
 * Pairs a channel list with a guide URL that defaults to blank.
 */
package com.torrovan.nowapp.guide

data class Lineup(val channels: List<Channel>, val guideUrl: String = "")

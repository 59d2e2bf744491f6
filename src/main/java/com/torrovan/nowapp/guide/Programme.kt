/*
 * One guide entry of a channel; start and end are epoch milliseconds.
 */
package com.torrovan.nowapp.guide

data class Programme(
    val title: String,
    val start: Long,
    val end: Long,
    val description: String,
    val category: String,
    val artwork: String,
)

/*
 * Holds one playable stream or on-demand entry with its grouping, artwork and request headers. Its
 * only logic, isEnglish, checks an explicit language code when one is set, and otherwise looks for
 * a leading language marker on the group label, then on the name.
 */
package com.torrovan.nowapp.guide

/**
 * A single playable channel or on-demand entry.
 * [url] is the stream URL to play; [epgId] may be blank.
 * [section] lets one list carry live, movies and series for grouping;
 * [onDemand] marks VOD/series entries.
 */
data class Channel(
    val name: String,
    val url: String,
    val group: String = "",
    val epgId: String = "",
    val logo: String = "",
    val section: Section = Section.LIVE,
    /** Custom HTTP headers for the stream (User-Agent, Referer, …). Empty by default. */
    val headers: Map<String, String> = emptyMap(),
    val onDemand: Boolean = false,
    val language: String = "",
) {
    /**
     * Uses the explicit [language] when it is set; otherwise requires the group
     * or name label to BEGIN with an unambiguous language marker.
     * Middle-of-string matches such as "England" are ignored.
     */
    fun isEnglish(): Boolean = when {
        // A non-blank language decides alone. Because matches requires the whole trimmed value to
        // fit, "en-GB" passes and "en-XX" fails, and group and name are not checked.
        language.isNotBlank() -> englishCode.matches(language.trim())
        else -> englishGroup.containsMatchIn(group.trim()) ||
            englishGroup.containsMatchIn(name.trim())
    }

    companion object {
        /**
         * Accepts only a bare english, eng or en, optionally followed by one listed region after a
         * hyphen or underscore, with case ignored.
         */
        private val englishCode = Regex("(?:english|eng|en)(?:[-_](?:gb|us|au|ca|nz|ie|in))?", RegexOption.IGNORE_CASE)
        // Start-of-label only (after optional [ ( |). Stops the filter letting in
        // channels whose *name* merely contains "en…" like España / Endirimli /
        // ENSEÑANZA while still catching "ENG: BBC One" and "EN | Sky Sports".
        private val englishGroup = Regex("^(?:\\[|\\(|\\|)?(?:english|eng|en)(?:$|[\\]|):/ -])", RegexOption.IGNORE_CASE)
    }
}

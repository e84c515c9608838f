package com.galvonia.app

/**
 * Channel-name initials: first letters of the first two words (STAR CRICKET->
 * "SC", BBC News-> "BN", TVWin Cricket-> "TC"); a single word contributes its first
 * two characters; empty falls back to "TV".
 * Delimiters are runs of non-alphanumeric characters, so glued names that
 * start with a digit ("5Stars"/"24News") have no internal boundary and
 * fall back to their first two characters.
 */
fun channelInitials(name: String): String {
    // Trimming and dropping empty pieces keeps outer separators from making empty words, so "-BBC
    // News-" gives [BBC, News].
    val words = name.trim().split(Regex("[^A-Za-z0-9]+")).filter { it.isNotEmpty() }
    return when {
        // The leading "" makes + join the two Chars as text rather than adding their codes.
        words.size >= 2 -> ("" + words[0].first() + words[1].first()).uppercase()
        words.size == 1 -> words[0].take(2).uppercase()
        else -> "TV"
    }
}

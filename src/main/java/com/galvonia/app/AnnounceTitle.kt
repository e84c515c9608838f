package com.galvonia.app

object AnnounceTitle {
    /**
     * "a|b" → "a" left / "b" right; no "|" → whole title left. The first
     * "|" is the delimiter, any further "|" stay in the right part;
     * both sides are trimmed and an empty right part becomes null.
     */
    fun parts(title: String): Pair<String, String?> {
        val t = title.trim()
        // For example, " A | B | C " gives ("A", "B | C"), and "A|" gives ("A", null).
        val idx = t.indexOf('|')
        if (idx < 0) return Pair(t, null)
        val right = t.substring(idx + 1).trim()
        return Pair(t.substring(0, idx).trim(), right.ifEmpty { null })
    }
}

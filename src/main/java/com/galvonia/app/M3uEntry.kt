/*
 * Holds one parsed playlist entry: its display name, group, optional logo, stream URL and whether
 * it had no group.
 */
package com.galvonia.app

data class M3uEntry(
    val name: String,
    val group: String,
    val logo: String?,
    val url: String,
    val ungrouped: Boolean = false
)

package com.galvonia.app

/** Snapshot of the content mode settings. */
data class ContentState(
    val mode: String = "family",
    val codeSet: Boolean = false,
    val switchEnabled: Boolean = true,
    val pending: String = ""
)

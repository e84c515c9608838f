package com.galvonia.app

/** A selectable track: its id and display name. */
data class SoftwareTrack(val id: Int, val name: String)

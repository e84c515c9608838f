package com.galvonia.app

/**
 * Announcement, update and rates state in one struct.
 * The banner is only ever shown for a non-empty message — a section that is on
 * but has no text shows nothing rather than an empty banner.
 */
data class AnnounceState(
    val announceOn: Boolean = false,
    val announceTitle: String = "",
    val announceMsg: String = "",
    val updateOn: Boolean = false,
    val updateVersionName: String = "",
    val updateVersionCode: Int = 0,
    val updateMsg: String = "",
    val payRequireUpdate: Boolean = false,
    val rates: Rates? = null,
) {
    /**
     * The title is not checked, so announceOn=true with announceMsg="" and any title gives false.
     */
    val bannerVisible: Boolean get() = announceOn && announceMsg.isNotEmpty()
}

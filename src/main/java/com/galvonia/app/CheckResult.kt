/*
 * Groups a required status with nullable contact, expiry and playlist values; all later fields
 * have defaults, so trial texts, rates, content mode and adult flags may be omitted.
 */
package com.galvonia.app

data class CheckResult(
    val status: String,
    val whatsapp: String?,
    val expiresAt: String?,
    val playlist: Playlist?,
    val customerName: String? = null,
    val playlistVersion: Int = 0,
    val trialUsed: Boolean = false,
    val trialOpen: Boolean = true,
    val trialMsgUrdu: String = "",
    val trialMsgEnglish: String = "",
    val trialUsedMsgUrdu: String = "",
    val trialUsedMsgEnglish: String = "",
    val rates: Rates = Rates.DEFAULT,
    val contentMode: String = "family",
    val adultCodeSet: Boolean = false,
    val adultSwitch: Boolean = true
)

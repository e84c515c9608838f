package com.galvonia.app

/**
 * Pure decisions for update offers. [installedCode] is the installed
 * version code; [state] the announcement state.
 */
object UpdatePolicy {

    /** Should the update offer be shown at all? */
    fun shouldOffer(installedCode: Int, state: AnnounceState): Boolean =
        state.updateOn && state.updateVersionCode > installedCode

    /** Should the update gate be shown (offer + payRequireUpdate)? */
    fun shouldGate(installedCode: Int, state: AnnounceState): Boolean =
        state.updateOn && state.payRequireUpdate && state.updateVersionCode > installedCode
}

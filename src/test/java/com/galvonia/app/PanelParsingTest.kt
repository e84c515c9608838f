/*
 * Checks ApiClient's JSON parsers against sample panel answers: parseCheck for the account check,
 * parseContentState for the content mode, parseAnnounce for announcements and updates, and the
 * shared parseFlag. Each test builds a JSONObject from a literal and compares the whole returned
 * data class, so a new field with a non-default value changes the expected object. Robolectric
 * supplies the Android org.json implementation the parsers use.
 */
package com.galvonia.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The panel's answers as ApiClient reads them (HOSTS.md section 1). */
@RunWith(RobolectricTestRunner::class)
class PanelParsingTest {

    @Test
    fun checkAnswerReadsEveryFieldAndBothPlaylistKinds() {
        // The sample mixes value kinds: rates given as 0, a string and a negative number, and
        // flags given as ints 1 and 0.
        val r = ApiClient.parseCheck(JSONObject("""{"status":"active","expires_at":"2030-01-02 03:04:05",
            "customer_name":"Ali","whatsapp":"https://wa.me/1","playlist_version":7,
            "playlist":{"type":"xtream","host":"http://tv.example:8080/","username":"a b","password":"p&q"},
            "trial_used":1,"trial_open":0,"trial_msg_urdu":"u","trial_msg_english":"e",
            "trial_used_msg_urdu":"uu","trial_used_msg_english":"ue",
            "rates":{"1":0,"3":"450","6":-5,"12":3000},
            "content_mode":"adult","adult_code_set":1,"adult_switch":0}"""))
        // The host loses its trailing slash and the m3u link is built from it with percent-encoded
        // credentials, a space becoming %20 and & becoming %26. Rates of 0 and -5 fall back to 250
        // and 1250, while the string "450" is taken as a number.
        assertEquals(CheckResult("active", "https://wa.me/1", "2030-01-02 03:04:05",
            Playlist.Xtream("http://tv.example:8080", "a b", "p&q",
                "http://tv.example:8080/get.php?username=a%20b&password=p%26q&type=m3u&output=ts"),
            "Ali", 7, trialUsed = true, trialOpen = false, trialMsgUrdu = "u", trialMsgEnglish = "e",
            trialUsedMsgUrdu = "uu", trialUsedMsgEnglish = "ue", rates = Rates(250, 450, 1250, 3000),
            contentMode = "adult", adultCodeSet = true, adultSwitch = false), r)

        // An m3u playlist keeps only its url.
        assertEquals(Playlist.M3u("http://x.example/list.m3u"), ApiClient.parseCheck(
            JSONObject("""{"playlist":{"type":"m3u","url":"http://x.example/list.m3u"}}""")).playlist)
    }

    @Test
    fun checkAnswerDefaultsForAbsentOrUnknownValues() {
        // An absent status becomes "error" and empty strings become null, with every other field
        // at its default.
        assertEquals(CheckResult("error", null, null, null),
            ApiClient.parseCheck(JSONObject("""{"whatsapp":"","expires_at":"","customer_name":""}""")))
        // int flags count only when exactly 1; mode is case-sensitive; unknown playlist type is none
        val r = ApiClient.parseCheck(JSONObject("""{"status":"weird","trial_used":2,"trial_open":2,
            "adult_code_set":2,"adult_switch":2,"content_mode":"Adult","playlist":{"type":"stalker"}}"""))
        // An unknown status is kept as given rather than mapped.
        assertEquals("weird", r.status)
        assertFalse(r.trialUsed || r.trialOpen || r.adultCodeSet || r.adultSwitch)
        assertEquals("family", r.contentMode)
        assertNull(r.playlist)
    }

    @Test
    fun contentStateReadsModeFlagsAndKnownPendingOnly() {
        // Ints 1 and 0 map to true and false, and a known pending mode is kept.
        assertEquals(ContentState("adult", true, false, "family"), ApiClient.parseContentState(
            JSONObject("""{"mode":"adult","code_set":1,"switch_enabled":0,"pending":"family"}""")))
        // An unrecognised mode becomes family, and an unknown pending value becomes empty. An
        // absent code_set reads false, while an absent switch_enabled reads true.
        assertEquals(ContentState("family", false, true, ""), ApiClient.parseContentState(
            JSONObject("""{"mode":"Adult","pending":"Adult"}""")))
    }

    @Test
    fun announceReadsFlagsTextUpdateAndOptionalRates() {
        // Flags come as the string "1", an int and a boolean, and only the 1-month rate is given.
        val a = ApiClient.parseAnnounce(JSONObject("""{"announce_on":"1","announce_title":"Gold|White",
            "announce_msg":"Hi","update_on":1,"update_version_name":"2.1","update_version_code":21,
            "update_msg":"new","pay_require_update":true,"rates":{"1":300}}"""))
        // The missing rates take 700, 1250 and 2000. The 1250 matches the default parseCheck gives
        // the 6-month slot.
        assertEquals(AnnounceState(true, "Gold|White", "Hi", true, "2.1", 21, "new", true,
            Rates(300, 700, 1250, 2000)), a)
        // announce_on true is not an int 1; absent rates stay null (unlike parseCheck)
        assertEquals(AnnounceState(), ApiClient.parseAnnounce(JSONObject("""{"announce_on":true}""")))

        // parseFlag accepts true, numbers such as 1 and 1.5, and the strings "1" and "TRUE".
        for (v in listOf<Any?>(true, 1, 1.5, "1", "TRUE")) assertTrue("$v", ApiClient.parseFlag(v))
        // It rejects false, 2, other strings such as "yes" and "0", and null.
        for (v in listOf<Any?>(false, 2, "yes", "0", null)) assertFalse("$v", ApiClient.parseFlag(v))
    }
}

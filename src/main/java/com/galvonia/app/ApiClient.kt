package com.galvonia.app

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Callbacks run on an OkHttp worker thread, except when a request cannot be built; then they run
 * at once on the caller's thread. Callers that touch views must switch threads themselves.
 */
object ApiClient {

    /** shared HTTP client for the panel calls */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8L, TimeUnit.SECONDS)
        .readTimeout(12L, TimeUnit.SECONDS)
        .build()

    /** client with long timeouts for text and file downloads */
    private val downloadHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(300L, TimeUnit.SECONDS)
        .build()

    fun checkDevice(deviceKey: String, callback: (CheckResult?, String?) -> Unit) =
        checkDevice(deviceKey, null, callback)

    /**
     * Check this device. deviceId is optional and is sent along with the key when known.
     */
    fun checkDevice(deviceKey: String, deviceId: String?, callback: (CheckResult?, String?) -> Unit) =
        checkDevice(deviceKey, deviceId, 0, 0, callback)

    // try every panel base in order
    private fun checkDevice(deviceKey: String, deviceId: String?, baseIndex: Int, round: Int,
                            callback: (CheckResult?, String?) -> Unit) {
        // This is true on the final base, e.g. index 2 of 3. nextOrFail uses it to choose between
        // stepping on and ending the round.
        val lastBase = baseIndex >= Config.PANEL_BASE_URLS.size - 1
        val request = Request.Builder().url(Config.checkUrl(deviceKey, baseIndex, deviceId)).build()
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                nextOrFail(lastBase, deviceKey, deviceId, baseIndex, round, callback, e.message ?: "Network error")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // Reading the body first also closes the response on the error path below.
                    val body = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        nextOrFail(lastBase, deviceKey, deviceId, baseIndex, round, callback, "Server error ${response.code}")
                        return
                    }
                    // Any JSON object counts as an answer, even one with no known keys. Only a
                    // non-2xx status, a network failure or a non-JSON body moves to the next base.
                    callback(parseCheck(JSONObject(body)), null)
                } catch (e: Exception) {
                    nextOrFail(lastBase, deviceKey, deviceId, baseIndex, round, callback, e.message ?: "Bad response from server")
                }
            }
        })
    }

    /** next base → after all bases failed, one delayed second round → error */
    private fun nextOrFail(lastBase: Boolean, deviceKey: String, deviceId: String?, baseIndex: Int, round: Int,
                           callback: (CheckResult?, String?) -> Unit, error: String) {
        // Fallback order: step to the next base on any failure. After the last base of round 0,
        // wait 4000 ms and restart from base 0 as round 1. After the last base of round 1, report
        // that base's error. With 3 bases this is up to 6 requests and one pause, and only the
        // final error reaches the callback.
        if (!lastBase) {
            checkDevice(deviceKey, deviceId, baseIndex + 1, round, callback)
        } else if (round == 0) {
            // The Handler only schedules the restart on the main looper; the retried call's
            // callback still runs on an OkHttp worker thread.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                { checkDevice(deviceKey, deviceId, 0, 1, callback) }, 4000
            )
        } else {
            callback(null, error)
        }
    }

    /** tolerant rates parser: missing keys or non-positive values keep the default */
    internal fun parseRates(json: JSONObject?): Rates? {
        if (json == null) return null
        val d = Rates.DEFAULT
        fun rate(key: String, def: Int): Int {
            // Missing keys read -1 and fall back like zero or negatives. optInt also takes numeric
            // strings, so {"1": 0, "3": "450"} keeps the default for "1" and sets 450 for "3".
            val v = json.optInt(key, -1)
            return if (v > 0) v else def
        }
        return Rates(rate("1", d.m1), rate("3", d.m3), rate("6", d.m6), rate("12", d.m12))
    }

    /** pure parsing — testable without network */
    internal fun parseCheck(json: JSONObject): CheckResult {
        val playlistJson = json.optJSONObject("playlist")
        var playlist: Playlist? = null
        if (playlistJson != null) {
            // A missing or unknown type leaves playlist null.
            when (playlistJson.optString("type")) {
                "xtream" -> {
                    val host = playlistJson.optString("host").trimEnd('/')
                    val u = playlistJson.optString("username")
                    val p = playlistJson.optString("password")
                    // derived m3u URL for the xtream account
                    val url = "$host/get.php?username=${Uri.encode(u)}&password=${Uri.encode(p)}&type=m3u&output=ts"
                    playlist = Playlist.Xtream(host, u, p, url)
                }
                "m3u" -> playlist = Playlist.M3u(playlistJson.optString("url"))
            }
        }
        // Absent fields read as follows: status "error", playlist_version 0, trial_used and
        // adult_code_set false, trial_open and adult_switch true. Each int flag counts only when
        // it is exactly 1, so 2 reads false.
        return CheckResult(
            status = json.optString("status", "error"),
            whatsapp = json.optString("whatsapp").takeIf { it.isNotEmpty() },
            expiresAt = json.optString("expires_at").takeIf { it.isNotEmpty() },
            playlist = playlist,
            customerName = json.optString("customer_name").takeIf { it.isNotEmpty() },
            playlistVersion = json.optInt("playlist_version", 0),
            trialUsed = json.optInt("trial_used", 0) == 1,
            // open unless explicitly closed
            trialOpen = json.optInt("trial_open", 1) == 1,
            trialMsgUrdu = json.optString("trial_msg_urdu", ""),
            trialMsgEnglish = json.optString("trial_msg_english", ""),
            trialUsedMsgUrdu = json.optString("trial_used_msg_urdu", ""),
            trialUsedMsgEnglish = json.optString("trial_used_msg_english", ""),
            rates = parseRates(json.optJSONObject("rates")) ?: Rates.DEFAULT,
            // family is the default when absent or unknown
            contentMode = if (json.optString("content_mode", "family") == "adult") "adult" else "family",
            adultCodeSet = json.optInt("adult_code_set", 0) == 1,
            adultSwitch = json.optInt("adult_switch", 1) == 1
        )
    }

    /** try every panel base in order; after the last one report failure */
    private fun selfTrialAttempt(callback: (Boolean?, String?) -> Unit, deviceKey: String, name: String,
                                 content: String, baseIndex: Int) {
        if (baseIndex >= Config.PANEL_BASE_URLS.size) {
            // Running out of bases ends as (false, null), the same shape as a server answer of ok
            // false with no code.
            callback(false, null)
            return
        }
        // If building the body or URL throws, the remaining bases are not tried and the attempt
        // ends as if all had failed.
        val request = try {
            val body = FormBody.Builder()
                .add("key", deviceKey)
                .add("name", name)
                .add("content", content)
                .build()
            Request.Builder().url(Config.selfTrialUrl(baseIndex)).post(body).build()
        } catch (e: java.lang.Exception) {
            callback(false, null)
            return
        }
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                selfTrialAttempt(callback, deviceKey, name, content, baseIndex + 1)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // There is no status check here, so a non-2xx reply with a JSON body is taken
                    // as the answer. An empty body fails to parse and moves on to the next base.
                    val json = JSONObject(response.body?.string() ?: "")
                    val ok = json.optBoolean("ok", false)
                    val code = json.optString("code")
                    callback(ok, code.takeIf { it.isNotEmpty() })
                } catch (e: java.lang.Exception) {
                    // bad body on this base → skip to the next one instead of failing out
                    selfTrialAttempt(callback, deviceKey, name, content, baseIndex + 1)
                }
            }
        })
    }

    /**
     * Self-service trial: POSTs key/name/content to the panel and hands the server's
     * `ok` flag and optional `code` to `callback`.
     */
    fun selfTrial(deviceKey: String, name: String, content: String, callback: (Boolean?, String?) -> Unit) =
        selfTrialAttempt(callback, deviceKey, name, content, 0)

    /** try every panel base in order (same pattern as selfTrialAttempt) */
    private fun payStartAttempt(callback: (String?, Long?) -> Unit, deviceKey: String, name: String,
                                months: String, content: String, method: String, number: String,
                                baseIndex: Int) {
        if (baseIndex >= Config.PANEL_BASE_URLS.size) {
            // A null code with order 0 marks the exhausted case, but a server answer without
            // "code" or "order" also arrives as (null, 0).
            callback(null, 0)          // every base failed
            return
        }
        val request = try {
            val body = FormBody.Builder()
                .add("key", deviceKey)
                .add("name", name)
                .add("months", months)
                .add("content", content)
                .add("method", method)
                .add("number", number)
                .build()
            Request.Builder().url(Config.payStartUrl(baseIndex)).post(body).build()
        } catch (e: java.lang.Exception) {
            callback(null, 0)          // unbuildable request → same as every base failed
            return
        }
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                payStartAttempt(callback, deviceKey, name, months, content, method, number,
                    baseIndex + 1)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = JSONObject(response.body?.string() ?: "")
                    val code = json.optString("code")
                    // first answer wins
                    callback(code.takeIf { it.isNotEmpty() }, json.optLong("order", 0))
                } catch (e: java.lang.Exception) {
                    // bad body on this base → next one
                    payStartAttempt(callback, deviceKey, name, months, content, method, number,
                        baseIndex + 1)
                }
            }
        })
    }

    /**
     * Start a payment: POSTs the device key, name, months, content, method and number
     * and hands the server's `code` (null if empty) plus the order id to `callback`.
     * A null code with order 0 means no base could be reached.
     */
    fun payStart(deviceKey: String, name: String, months: String, content: String,
                 method: String, number: String, callback: (String?, Long?) -> Unit) =
        payStartAttempt(callback, deviceKey, name, months, content, method, number, 0)

    /** try every panel base in order (same pattern as payStartAttempt) */
    private fun payStatusAttempt(callback: (String?) -> Unit, deviceKey: String, orderId: Long,
                                 baseIndex: Int) {
        if (baseIndex >= Config.PANEL_BASE_URLS.size) {
            callback(null)             // every base failed
            return
        }
        val request = try {
            // Only the key needs encoding; orderId is a Long and prints as plain digits.
            val url = Config.payStatusUrl(baseIndex) +
                "?key=${Uri.encode(deviceKey)}&order=$orderId"
            Request.Builder().url(url).get().build()
        } catch (e: java.lang.Exception) {
            callback(null)
            return
        }
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // a network miss steps to the next base
                payStatusAttempt(callback, deviceKey, orderId, baseIndex + 1)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // As in payStart, a non-2xx reply with JSON is an answer, while a non-JSON
                    // body steps on to the next base.
                    val json = JSONObject(response.body?.string() ?: "")
                    // first answer wins
                    callback(json.optString("code").takeIf { it.isNotEmpty() })
                } catch (e: java.lang.Exception) {
                    payStatusAttempt(callback, deviceKey, orderId, baseIndex + 1)
                }
            }
        })
    }

    /**
     * Poll the status of this device's order and hand the server's `code` to `callback`;
     * null means no base could be reached (or the code was empty).
     */
    fun payStatus(deviceKey: String, orderId: Long, callback: (String?) -> Unit) =
        payStatusAttempt(callback, deviceKey, orderId, 0)

    /**
     * Turn a content-state JSON object into a ContentState: a missing code_set reads 0,
     * a missing switch_enabled reads 1, an unknown mode reads family, and an unknown
     * pending token reads "". Pure — no network or UI dependency.
     */
    internal fun parseContentState(json: JSONObject): ContentState {
        // The comparison is case-sensitive, so "Adult" reads as family.
        val mode: String = if (json.optString("mode", "family") == "adult") "adult" else "family"
        val codeSet: Boolean = json.optInt("code_set", 0) == 1
        val switchEnabled: Boolean = json.optInt("switch_enabled", 1) == 1
        val pRaw: String = json.optString("pending", "")
        // Any other pending value, including a different letter case, collapses to "".
        val pending: String = if (pRaw == "adult" || pRaw == "family") pRaw else ""
        return ContentState(mode, codeSet, switchEnabled, pending)
    }

    /**
     * Shared transport for the content-mode POSTs — tries every panel base in order.
     * Network failures and unparseable answers step to the next base; the first base
     * that answers with JSON wins. `onComplete` gets null when no base answered.
     * Fields are added in the order the caller supplies.
     */
    private fun contentPostAttempt(baseIndex: Int, fields: Array<Pair<String, String>>,
                                   onComplete: (JSONObject?) -> Unit) {
        if (baseIndex >= Config.PANEL_BASE_URLS.size) {
            onComplete(null)           // every base failed
            return
        }
        val request = try {
            val body = FormBody.Builder().also { fb ->
                for ((k, v) in fields) fb.add(k, v)
            }.build()
            Request.Builder().url(Config.contentModeUrl(baseIndex)).post(body).build()
        } catch (e: java.lang.Exception) {
            onComplete(null)           // can't build the request -> behaves like every base failed
            return
        }
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                contentPostAttempt(baseIndex + 1, fields, onComplete)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    onComplete(JSONObject(response.body?.string() ?: ""))
                } catch (e: java.lang.Exception) {
                    // a bad answer steps to the next base, like onFailure
                    contentPostAttempt(baseIndex + 1, fields, onComplete)
                }
            }
        })
    }

    /** One content-mode round trip; `callback` gets the parsed answer, or null when no base answered. */
    private fun contentPost(fields: Array<Pair<String, String>>, callback: (JSONObject?) -> Unit) {
        contentPostAttempt(0, fields, callback)
    }

    /**
     * Read the device's content-mode state. `callback` gets null unless the server
     * answered with result "OK".
     */
    fun contentState(deviceKey: String, callback: (ContentState?) -> Unit) =
        contentPost(arrayOf("action" to "get_state", "device_key" to deviceKey)) { json ->
            if (json != null && json.optString("result") == "OK") callback(parseContentState(json))
            else callback(null)
        }

    /**
     * Set or change the adult-surface code. The server's `result` passes through
     * verbatim; null means no answer (or an empty result).
     */
    fun contentSetCode(deviceKey: String, code: String, callback: (String?) -> Unit) =
        contentPost(arrayOf("action" to "set_code", "device_key" to deviceKey, "code" to code)) { json ->
            val result = json?.optString("result")?.takeIf { it.isNotEmpty() }
            // An empty result and no answer both reach the callback as null.
            callback(result)
        }

    /**
     * Request a mode switch to `target`, with the code when given. `callback` gets
     * (result, pending), each null when empty; both null means no base answered.
     */
    fun contentRequest(deviceKey: String, target: String, code: String?,
                       callback: (String?, String?) -> Unit) {
        // Capacity 4 fits the most fields this call sends.
        val fields = ArrayList<Pair<String, String>>(4)
        fields.add("action" to "request")
        fields.add("device_key" to deviceKey)
        fields.add("target" to target)
        // The field is left out rather than sent empty, so the server sees no code at all.
        if (code != null) fields.add("code" to code)   // omitted entirely when absent
        contentPost(fields.toTypedArray()) { json ->
            if (json == null) callback(null, null)   // every base failed
            else callback(
                json.optString("result").takeIf { it.isNotEmpty() },
                json.optString("pending").takeIf { it.isNotEmpty() }
            )
        }
    }

    /** Download a small text file. */
    fun getText(url: String, callback: (String?, String?) -> Unit) {
        val request = try {
            // url() throws IllegalArgumentException for a malformed or non-HTTP(S) address, which
            // the catch turns into "Bad address".
            Request.Builder().url(url).header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
            ).build()
        } catch (e: Exception) {
            // malformed URL
            callback(null, "Bad address")
            return
        }
        downloadHttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(null, e.message ?: "Network error")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        callback(null, "Server error ${response.code}")
                        return
                    }
                    // This guarantees that a non-null text passed to the callback is never blank.
                    if (body.isBlank()) {
                        callback(null, "Empty response from server")
                        return
                    }
                    callback(body, null)
                } catch (e: Exception) {
                    callback(null, e.message ?: "Bad response from server")
                }
            }
        })
    }

    /**
     * Stream a file to disk. The body is written to a `.part` file first and only
     * moved onto [dest] once it has been fully received; `callback` gets null on
     * success or an error message.
     */
    fun downloadToFile(url: String, dest: File, callback: (String?) -> Unit) {
        val request = try {
            Request.Builder().url(url).header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
            ).build()
        } catch (e: Exception) {
            // malformed URL
            callback("Bad address")
            return
        }
        downloadHttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(e.message ?: "Network error")
            }

            override fun onResponse(call: Call, response: Response) {
                // The .part file sits beside dest, so the rename below normally stays on one
                // filesystem. An earlier .part file is overwritten by FileOutputStream.
                val part = File(dest.parentFile, dest.name + ".part")
                try {
                    if (!response.isSuccessful) {
                        // The success path closes the body through use. This branch never opens
                        // the stream, so it closes the body itself.
                        try { response.body?.close() } catch (e: Exception) {}
                        callback("Server error ${response.code}")
                        return
                    }
                    val body = response.body
                    if (body == null) {
                        callback("Empty response from server")
                        return
                    }
                    // stream to disk instead of buffering the whole body in memory
                    var streamed = 0L
                    body.byteStream().use { input ->
                        FileOutputStream(part).use { output ->
                            val buf = ByteArray(16 * 1024)
                            var n: Int
                            // read returns -1 at end of stream, and the loop runs until then.
                            while (input.read(buf).also { n = it } >= 0) {
                                output.write(buf, 0, n)
                                streamed += n
                            }
                        }
                    }
                    // A zero-byte body never replaces dest.
                    if (streamed <= 0L) {
                        try { part.delete() } catch (e: Exception) {}
                        callback("Empty response from server")
                        return
                    }
                    if (!part.renameTo(dest)) {
                        // rename can fail (e.g. across filesystems) — copy instead
                        part.copyTo(dest, overwrite = true)
                        // The .part file is removed only after the copy succeeded; if copyTo
                        // throws, the catch deletes it instead.
                        part.delete()
                    }
                    callback(null)
                } catch (e: Exception) {
                    // mid-stream failure — drop the partial file, dest untouched
                    try { part.delete() } catch (e2: Exception) {}
                    callback(e.message ?: "Bad response from server")
                }
            }
        })
    }

    /**
     * Read the announce file and parse it. Walks every panel base in order
     * (skip to the next base on failure, first base that answers wins).
     * Null means every base failed or the answer could not be parsed.
     */
    fun fetchAnnounce(callback: (AnnounceState?) -> Unit) =
        fetchAnnounceAttempt(callback, 0)

    private fun fetchAnnounceAttempt(callback: (AnnounceState?) -> Unit, baseIndex: Int) {
        if (baseIndex >= Config.PANEL_BASE_URLS.size) {
            callback(null)                 // every base failed
            return
        }
        val request = try {
            Request.Builder().url(Config.announceUrl(baseIndex)).get().build()
        } catch (e: java.lang.Exception) {
            callback(null)                 // unbuildable request
            return
        }
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                fetchAnnounceAttempt(callback, baseIndex + 1)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // Unlike the pay and trial calls, a non-2xx status is not accepted as an
                    // answer here.
                    if (!response.isSuccessful) {
                        // an unsuccessful status steps to the next base, its unread body closed
                        try { response.body?.close() } catch (e: Exception) {}
                        fetchAnnounceAttempt(callback, baseIndex + 1)
                        return
                    }
                    val raw = response.body?.string() ?: ""
                    callback(parseAnnounce(JSONObject(raw)))
                } catch (e: java.lang.Exception) {
                    // bad body on this base → skip to the next one instead of failing out
                    fetchAnnounceAttempt(callback, baseIndex + 1)
                }
            }
        })
    }

    /** Tolerant parser: booleans sent as 0/1; absent fields read as off / empty / false. */
    internal fun parseAnnounce(json: JSONObject): AnnounceState {
        // optInt takes 1 or "1" but not true, so announce_on true reads as off. pay_require_update
        // goes through parseFlag, which does accept true.
        val on = json.optInt("announce_on", 0) == 1
        val title = json.optString("announce_title", "")
        val msg = json.optString("announce_msg", "")
        // update fields — absent means no update
        val updateAvailable = json.optInt("update_on", 0) == 1
        val updateVersionName = json.optString("update_version_name", "")
        val updateVersionCode = json.optInt("update_version_code", 0)
        val updateMsg = json.optString("update_msg", "")
        // parseFlag reads 1, 1.5, "1", "TRUE" and true as true, and 2, "yes" and null as false.
        val payRequireUpdate = parseFlag(json.opt("pay_require_update"))
        // This is null when rates is absent, unlike parseCheck, which falls back to Rates.DEFAULT.
        val rates = parseRates(json.optJSONObject("rates"))
        return AnnounceState(on, title, msg, updateAvailable, updateVersionName, updateVersionCode, updateMsg, payRequireUpdate, rates)
    }

    /** read a 0/1 (or true/false) flag leniently; anything else is false */
    internal fun parseFlag(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        is String -> value == "1" || value.equals("true", ignoreCase = true)
        else -> false
    }

    /** Download a new APK to `dest` via a `.part` file, reporting progress
     *  (total is -1 when unknown); `callback` gets null on success or an error message. */
    fun downloadApk(url: String, dest: File, onProgress: (received: Long, total: Long) -> Unit,
                    callback: (error: String?) -> Unit) {
        val request = try {
            // No browser User-Agent is set here, unlike in getText and downloadToFile.
            Request.Builder().url(url).build()
        } catch (e: java.lang.Exception) {
            callback("Bad address")
            return
        }
        downloadHttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(e.message ?: "Network error")
            }

            override fun onResponse(call: Call, response: Response) {
                val part = File(dest.parentFile, dest.name + ".part")
                try {
                    if (!response.isSuccessful) {
                        try { response.body?.close() } catch (e: Exception) {}
                        callback("Server error ${response.code}")
                        return
                    }
                    val body = response.body
                    if (body == null) {
                        callback("Empty response from server")
                        return
                    }
                    // total is read once, before streaming, and the same value is passed with
                    // every progress call.
                    val total = body.contentLength()      // -1 if unknown
                    var streamed = 0L
                    body.byteStream().use { input ->
                        FileOutputStream(part).use { output ->
                            val buf = ByteArray(32 * 1024)
                            var n: Int
                            while (input.read(buf).also { n = it } >= 0) {
                                output.write(buf, 0, n)
                                streamed += n
                                // This runs on the OkHttp worker thread once per read, so at least
                                // once per 32 KB. total stays -1 throughout when the server sent
                                // no length.
                                onProgress(streamed, total)
                            }
                        }
                    }
                    // As in downloadToFile, a zero-byte body never replaces dest.
                    if (streamed <= 0L) {
                        try { part.delete() } catch (e: Exception) {}
                        callback("Empty response from server")
                        return
                    }
                    if (!part.renameTo(dest)) {
                        part.copyTo(dest, overwrite = true)   // rename failed — copy the whole .part instead
                        part.delete()
                    }
                    callback(null)
                } catch (e: Exception) {
                    try { part.delete() } catch (e2: Exception) {}
                    callback(e.message ?: "Bad response from server")
                }
            }
        })
    }

}

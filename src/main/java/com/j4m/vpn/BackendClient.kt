package com.j4m.vpn

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Client for the invite backend ([BASE_URL]):
 * redeem an invite for a config, or mint a new invite from this device's account token.
 *
 * All calls block on the network — invoke them off the main thread. The redeem call solves the
 * server's SHA-256 proof of work before posting. Server-side failures surface as a
 * [BackendException] carrying a readable message.
 */
object BackendClient {

    /** A redeemed invite: the activated config JSON and the account token for this device. */
    data class RedeemResult(val configJson: String, val accountToken: String)

    /** Backend failure with a readable [message]. */
    class BackendException(message: String) : Exception(message)

    /** Backend base address, from the j4m.backend.url setting; blank means the backend is not activated. */
    val BASE_URL: String get() = System.getProperty("j4m.backend.url").orEmpty()

    private const val PATH_CHALLENGE = "/api/v1/invite/challenge"
    private const val PATH_REDEEM = "/api/v1/invite/redeem"
    private const val PATH_MINT = "/api/v1/invite/mint"

    fun isActivated(): Boolean = BASE_URL.isNotBlank()

    /** Reduces pasted input (full link or a bare code) to the bare lowercase code. */
    fun sanitizeInvite(raw: String): String {
        var code = raw.trim()
        if (code.isEmpty()) return code
        code = code.substringBefore('?').substringBefore('#')
        if (code.contains('/')) code = code.trimEnd('/').substringAfterLast('/')
        return code.trim().lowercase()
    }

    /** Redeems [invite] for a config. Throws [BackendException] on any failure. */
    fun redeem(invite: String): RedeemResult {
        if (!isActivated()) throw BackendException("backend not activated")
        val code = sanitizeInvite(invite)
        if (code.isEmpty()) throw BackendException("empty invite code")

        // Step 1: get the PoW seed + difficulty for this invite.
        val challengeJson = JSONObject().put("invite", code)
        val challengeResult = postJson(PATH_CHALLENGE, challengeJson)
        val seed = challengeResult.optString("challenge")
        val difficulty = challengeResult.optInt("difficulty", 0)
        if (seed.isEmpty()) throw BackendException("invalid challenge response")

        // Step 2: solve the proof of work.
        val nonce = solvePow(seed, difficulty)

        // Step 3: redeem with the solved nonce.
        val redeemJson = JSONObject()
            .put("invite", code)
            .put("challenge", seed)
            .put("nonce", nonce)
        val redeemResult = postJson(PATH_REDEEM, redeemJson)
        val configJson = redeemResult.optString("config")
        if (configJson.isEmpty()) throw BackendException("no config returned")
        return RedeemResult(configJson, redeemResult.optString("account_token"))
    }

    /** Mints a fresh invite code using this device's [accountToken]. */
    fun mint(accountToken: String): String {
        if (!isActivated()) throw BackendException("backend not activated")
        val json = JSONObject().put("account_token", accountToken)
        val invite = postJson(PATH_MINT, json).optString("invite")
        if (invite.isEmpty()) throw BackendException("no invite returned")
        return invite
    }

    /**
     * SHA-256 PoW: find a decimal nonce "0", "1", ... whose
     * `sha256("${seed}:${nonce}")` has at least [bits] leading zero bits.
     */
    private fun solvePow(seed: String, bits: Int): String {
        if (bits <= 0) return "0"
        val digest = MessageDigest.getInstance("SHA-256")
        var counter = 0L
        while (counter < Long.MAX_VALUE) {
            digest.reset()
            val hash = digest.digest("$seed:$counter".toByteArray(Charsets.UTF_8))
            if (leadingZeroBits(hash) >= bits) return counter.toString()
            counter++
        }
        throw BackendException("proof-of-work not solved")
    }

    private fun leadingZeroBits(bytes: ByteArray): Int {
        var count = 0
        for (b in bytes) {
            val v = b.toInt() and 0xff
            if (v == 0) {
                count += 8
                continue
            }
            count += Integer.numberOfLeadingZeros(v) - 24
            break
        }
        return count
    }

    /** POSTs [body] as JSON and returns the parsed JSON object response; throws [BackendException] on non-2xx. */
    private fun postJson(path: String, body: JSONObject): JSONObject {
        val conn = URL(BASE_URL.trimEnd('/') + path)
            .openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                val serverError = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw BackendException(serverError?.ifEmpty { null } ?: "server error $status")
            }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }
}

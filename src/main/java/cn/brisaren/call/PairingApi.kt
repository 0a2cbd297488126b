/*
 * Performs device pairing and enrollment against a relay or server over HTTP and turns each reply
 * into a PairingResult or a thrown PairingFailure. Every public call builds a JSON body, posts it
 * with a blocking OkHttp execute(), and reads the whole reply body. It maps a non-2xx status
 * through a status table picked for that flow, and hands a 2xx reply to parseResponse. The three
 * code-based flows go to PUBLIC_RELAY_URL with a path and body chosen by requestSpec. enroll,
 * enrollQr and pair target a caller-given base URL through AuthApi.httpBaseUrl, with enrollQr
 * taking its target from a payload checked by parseQrPayload.
 */
package cn.brisaren.call

import java.net.URI
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the OkHttp client, which every request from this instance shares; calls run
 * synchronously on the caller's thread.
 */
class PairingApi(
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Joins by permanent pairing id at /api/groups/join on the public relay; a rejected reply goes
     * through failureForGroup, so a 400 becomes INVALID_RESPONSE rather than INVALID_CODE.
     */
    fun joinPairingGroup(
        pairingId: String,
        deviceId: String,
        deviceName: String,
        directSendSupported: Boolean = false,
    ): PairingResult {
        val spec = requestSpec(PairingEntryMode.PERMANENT_ID, pairingId, deviceId, deviceName, directSendSupported)
        val body = spec.payload.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(PUBLIC_RELAY_URL + spec.path)
            .post(body)
            .build()

        // use closes the response once the body is read; a missing body becomes an empty string,
        // which parseResponse then rejects as INVALID_RESPONSE because it is not JSON.
        return client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            // isSuccessful covers the same 200..299 range that parseResponse checks, so the
            // flow-specific table here decides the failure type and parseResponse's own failureFor
            // branch is not reached from this method.
            if (!response.isSuccessful) throw failureForGroup(response.code, responseBody)
            parseResponse(response.code, responseBody, PUBLIC_RELAY_URL)
        }
    }

    /**
     * Consumes a temporary public code at /api/public-pairing/consume and uses the general
     * failureFor table, so 400, 403, 410 and 429 become INVALID_CODE, NOT_LAN, REPLAYED and
     * RATE_LIMITED.
     */
    fun pairPublicCode(
        code: String,
        deviceId: String,
        deviceName: String,
        directSendSupported: Boolean = false,
    ): PairingResult {
        val spec = requestSpec(PairingEntryMode.TEMPORARY_CODE, code, deviceId, deviceName, directSendSupported)
        val body = spec.payload.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(PUBLIC_RELAY_URL + spec.path)
            .post(body)
            .build()

        return client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw failureFor(response.code, responseBody)
            parseResponse(response.code, responseBody, PUBLIC_RELAY_URL)
        }
    }

    /**
     * Shares the group-join endpoint and failure table with joinPairingGroup but sends the value
     * under accessCode, so a 410 reports EXPIRED_ACCESS_CODE.
     */
    fun joinWithAccessCode(
        code: String,
        deviceId: String,
        deviceName: String,
        directSendSupported: Boolean = false,
    ): PairingResult {
        val spec = requestSpec(PairingEntryMode.TEMPORARY_ACCESS_CODE, code, deviceId, deviceName, directSendSupported)
        val body = spec.payload.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(PUBLIC_RELAY_URL + spec.path)
            .post(body)
            .build()

        return client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw failureForGroup(response.code, responseBody)
            parseResponse(response.code, responseBody, PUBLIC_RELAY_URL)
        }
    }

    /**
     * Enrolls by device identity alone; serverUrl is the fallback relay, so when the reply has no
     * relayUrl the server address itself must pass RelayUrlPolicy.isAllowed.
     */
    fun enroll(serverUrl: String, deviceId: String, deviceName: String, directSendSupported: Boolean = false): PairingResult {
        val payload = enrollmentPayload(deviceId, deviceName, directSendSupported)
        val body = payload.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(AuthApi.httpBaseUrl(serverUrl) + "/api/devices/enroll")
            .post(body)
            .build()

        return client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw failureForEnrollment(response.code, responseBody)
            parseResponse(response.code, responseBody, serverUrl)
        }
    }

    /**
     * Builds the same body as enrollmentPayload plus the enrollment token, posts it to the relay
     * named in the QR payload, and uses that relay as the fallback relay for the result.
     */
    fun enrollQr(payload: QrEnrollmentPayload, deviceId: String, deviceName: String, directSendSupported: Boolean = false): PairingResult {
        val body = JSONObject()
            .put("enrollmentToken", payload.enrollmentToken)
            .put("deviceId", deviceId)
            .put("deviceName", deviceName)
            .put("platform", "android")
            .put("capabilities", JSONArray().put("call").put("sms_system_composer")
                .apply { if (directSendSupported) put("sms_direct_send") })
            .toString()
        val request = Request.Builder()
            .url(AuthApi.httpBaseUrl(payload.relayUrl) + "/api/enrollment/qr/consume")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        return client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw failureForQr(response.code, responseBody)
            parseResponse(response.code, responseBody, payload.relayUrl)
        }
    }

    /**
     * Sends only code and device identity, with no platform or capabilities; parseResponse gets no
     * fallback here, so relayUrl in the result is null when the reply omits it.
     */
    fun pair(serverUrl: String, code: String, deviceId: String, deviceName: String): PairingResult {
        val body = JSONObject()
            .put("code", code)
            .put("deviceId", deviceId)
            .put("deviceName", deviceName)
            .toString()
        val request = Request.Builder()
            .url(AuthApi.httpBaseUrl(serverUrl) + "/api/pair")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        return client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw failureFor(response.code, responseBody)
            parseResponse(response.code, responseBody)
        }
    }

    companion object {
        /**
         * Base for the three code-based flows; each request path is appended directly to it.
         */
        const val PUBLIC_RELAY_URL = "https://relay.example"

        /**
         * Picks endpoint and body per entry mode; for TEMPORARY_ACCESS_CODE with " AB12 " it
         * yields path /api/groups/join and a body whose accessCode is "AB12" after trimming.
         */
        fun requestSpec(
            mode: PairingEntryMode,
            value: String,
            deviceId: String,
            deviceName: String,
            directSendSupported: Boolean = false,
        ): PairingRequestSpec = when (mode) {
            PairingEntryMode.PERMANENT_ID -> PairingRequestSpec(
                "/api/groups/join",
                groupPayload(value, deviceId, deviceName, directSendSupported),
            )
            PairingEntryMode.TEMPORARY_CODE -> PairingRequestSpec(
                "/api/public-pairing/consume",
                publicCodePayload(value, deviceId, deviceName, directSendSupported),
            )
            PairingEntryMode.TEMPORARY_ACCESS_CODE -> PairingRequestSpec(
                "/api/groups/join",
                accessCodePayload(value, deviceId, deviceName, directSendSupported),
            )
        }

        /**
         * The capability list starts with call and sms_system_composer, and sms_direct_send is
         * appended only when directSendSupported is true, giving three entries in that case.
         */
        fun enrollmentPayload(deviceId: String, deviceName: String, directSendSupported: Boolean = false): String {
            return JSONObject()
                .put("deviceId", deviceId)
                .put("deviceName", deviceName)
                .put("platform", "android")
                .put("capabilities", JSONArray().put("call").put("sms_system_composer")
                    .apply { if (directSendSupported) put("sms_direct_send") })
                .toString()
        }

        /**
         * Trims the pairing id so pasted whitespace does not reach the server; device id and name
         * are sent as given.
         */
        fun groupPayload(pairingId: String, deviceId: String, deviceName: String, directSendSupported: Boolean = false): String {
            return JSONObject()
                .put("pairingId", pairingId.trim())
                .put("deviceId", deviceId)
                .put("deviceName", deviceName)
                .put("platform", "android")
                .put("capabilities", JSONArray().put("call").put("sms_system_composer").apply {
                    if (directSendSupported) put("sms_direct_send")
                })
                .toString()
        }

        /**
         * Unlike the other payload builders this one sends no platform field.
         */
        fun publicCodePayload(code: String, deviceId: String, deviceName: String, directSendSupported: Boolean = false): String {
            return JSONObject()
                .put("code", code.trim())
                .put("deviceId", deviceId)
                .put("deviceName", deviceName)
                .put("capabilities", JSONArray().put("call").put("sms_system_composer").apply {
                    if (directSendSupported) put("sms_direct_send")
                })
                .toString()
        }

        fun accessCodePayload(code: String, deviceId: String, deviceName: String, directSendSupported: Boolean = false): String {
            return JSONObject()
                .put("accessCode", code.trim())
                .put("deviceId", deviceId)
                .put("deviceName", deviceName)
                .put("platform", "android")
                .put("capabilities", JSONArray().put("call").put("sms_system_composer")
                    .apply { if (directSendSupported) put("sms_direct_send") })
                .toString()
        }

        /**
         * Accepts a reply only if it is JSON with non-blank token, user.username and
         * serverInstanceId; a missing user object yields an empty username and is rejected the
         * same way.
         */
        fun parseResponse(status: Int, body: String, fallbackRelayUrl: String? = null): PairingResult {
            if (status !in 200..299) throw failureFor(status, body)
            val json = runCatching { JSONObject(body) }.getOrElse { throw PairingFailure.INVALID_RESPONSE }
            val token = json.optString("token")
            val username = json.optJSONObject("user")?.optString("username").orEmpty()
            val instanceId = json.optString("serverInstanceId")
            if (token.isBlank() || username.isBlank() || instanceId.isBlank()) {
                throw PairingFailure.INVALID_RESPONSE
            }
            val responseRelay = json.optString("relayUrl")
            // A relayUrl in the reply wins; a blank one falls back to the caller's relay, which
            // may itself be null.
            val effectiveRelay = responseRelay.ifBlank { fallbackRelayUrl }
            // A relay sent by the server must be secure; a fallback relay only has to be allowed.
            if (responseRelay.isNotBlank() && !RelayUrlPolicy.isSecure(responseRelay)) {
                throw PairingFailure.INVALID_RESPONSE
            }
            // For example, a reply without relayUrl and a fallback of PUBLIC_RELAY_URL passes only
            // if RelayUrlPolicy.isAllowed accepts that URL; a null fallback skips the check and
            // yields a null relayUrl.
            if (responseRelay.isBlank() && !effectiveRelay.isNullOrBlank() && !RelayUrlPolicy.isAllowed(effectiveRelay)) {
                throw PairingFailure.INVALID_RESPONSE
            }
            return PairingResult(
                token = token,
                username = username,
                serverInstanceId = instanceId,
                relayUrl = effectiveRelay,
                updatedAt = json.optString("updatedAt").ifBlank { null },
            )
        }

        /**
         * A URI that cannot be parsed, or one with no host, leaves relayHost null and fails the
         * check below; any extra key beyond the three also fails it through the length test.
         */
        fun parseQrPayload(raw: String): QrEnrollmentPayload {
            val json = runCatching { JSONObject(raw) }.getOrElse { throw PairingFailure.INVALID_RESPONSE }
            val relayUrl = json.optString("relayUrl")
            val enrollmentToken = json.optString("enrollmentToken")
            val expiresAt = json.optString("expiresAt")
            val relayHost = runCatching { URI(relayUrl).host }.getOrNull()
            // The QR payload must carry exactly these three fields.
            if (
                relayUrl.isBlank() ||
                enrollmentToken.isBlank() ||
                expiresAt.isBlank() ||
                json.length() != 3 ||
                relayHost.isNullOrBlank() ||
                !RelayUrlPolicy.isSecure(relayUrl)
            ) {
                throw PairingFailure.INVALID_RESPONSE
            }
            return QrEnrollmentPayload(relayUrl, enrollmentToken, expiresAt)
        }

        /**
         * General status table used by pairPublicCode and pair, and by parseResponse for a non-2xx
         * status; any unlisted status keeps its number in Unavailable.
         */
        fun failureFor(status: Int, body: String): PairingFailure = when (status) {
            400 -> PairingFailure.INVALID_CODE
            403 -> PairingFailure.NOT_LAN
            410 -> PairingFailure.REPLAYED
            429 -> PairingFailure.RATE_LIMITED
            else -> PairingFailure.Unavailable(status)
        }

        /**
         * For enrollment a 409 is treated as replayed, and a 400 falls through to
         * Unavailable(400).
         */
        fun failureForEnrollment(status: Int, body: String): PairingFailure = when (status) {
            403 -> PairingFailure.NOT_LAN
            409 -> PairingFailure.REPLAYED
            else -> PairingFailure.Unavailable(status)
        }

        /**
         * For QR consumption both 409 and 410 count as replayed, and a 400 means the request
         * itself was rejected as malformed.
         */
        fun failureForQr(status: Int, body: String): PairingFailure = when (status) {
            400 -> PairingFailure.INVALID_RESPONSE
            429 -> PairingFailure.RATE_LIMITED
            409, 410 -> PairingFailure.REPLAYED
            else -> PairingFailure.Unavailable(status)
        }

        /**
         * Used for group joins by id and by access code; a 403 is not mapped here and so becomes
         * Unavailable(403).
         */
        fun failureForGroup(status: Int, body: String): PairingFailure = when (status) {
            400 -> PairingFailure.INVALID_RESPONSE
            410 -> PairingFailure.EXPIRED_ACCESS_CODE
            429 -> PairingFailure.RATE_LIMITED
            else -> PairingFailure.Unavailable(status)
        }
    }
}

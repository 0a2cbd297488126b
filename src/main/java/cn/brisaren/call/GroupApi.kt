/*
 * Sends authenticated requests about the caller's current device group and turns the JSON replies
 * into typed results. Every public call goes through request, which joins the server base URL and
 * path, adds a bearer token and runs the call synchronously on the calling thread. It throws
 * IllegalStateException when the status is not a success or the body is not a JSON object. current
 * and rename then go through requestSnapshot, which is strict about the group object but lenient
 * about devices. createAccessCode checks the code's shape, and createNewGroup hands the status and
 * raw body to PairingApi.parseResponse.
 */
package cn.brisaren.call

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 负责当前设备组的查询、改名、取接入码和新建组。 */
class GroupApi(
    private val client: OkHttpClient = OkHttpClient(),
) {
    fun current(serverUrl: String, token: String): GroupSnapshot =
        requestSnapshot(serverUrl, token, "/api/groups/current", "GET")

    /**
     * Uses the same path as current but with PUT, and the name is trimmed first, so "  Home " is
     * sent as "Home".
     */
    fun rename(serverUrl: String, token: String, displayName: String): GroupSnapshot =
        requestSnapshot(serverUrl, token, "/api/groups/current", "PUT", currentGroupRenamePayload(displayName))

    fun createAccessCode(serverUrl: String, token: String): GroupAccessCode {
        val response = request(serverUrl, token, "/api/groups/access-code", "POST")
        val code = response.json.optString("code")
        val expiresAt = response.json.optString("expiresAt")
        // The code must be exactly four digits: "0421" passes, while "421" or "04210" throws. A
        // missing expiresAt also throws, since optString gives "" for an absent key.
        if (!Regex("""\d{4}""").matches(code) || expiresAt.isBlank()) {
            throw IllegalStateException("设备组接入码响应无效")
        }
        return GroupAccessCode(code, expiresAt)
    }

    fun createNewGroup(serverUrl: String, token: String, displayName: String? = null): PairingResult {
        val response = request(serverUrl, token, "/api/groups/create", "POST", newGroupPayload(displayName))
        // request has already thrown on any failure, so parseResponse only ever sees a successful
        // status here.
        return PairingApi.parseResponse(response.status, response.body, serverUrl)
    }

    private fun requestSnapshot(
        serverUrl: String,
        token: String,
        path: String,
        method: String,
        body: JSONObject? = null,
    ): GroupSnapshot {
        val response = request(serverUrl, token, path, method, body)
        // A missing or non-object "group" fails the whole snapshot, as does any blank field below.
        val group = response.json.optJSONObject("group") ?: throw IllegalStateException("设备组响应无效")
        val pairingId = group.optString("pairingId")
        val displayName = group.optString("displayName").trim()
        val updatedAt = group.optString("updatedAt")
        if (pairingId.isBlank() || displayName.isBlank() || updatedAt.isBlank()) {
            throw IllegalStateException("设备组响应无效")
        }
        // A missing devices array gives an empty list. Entries that are not objects, or that lack
        // deviceId, platform or name, become null and are filtered out, so one bad device never
        // fails the snapshot. online and active default to false, and a blank updatedAt becomes
        // null.
        val devices = (response.json.optJSONArray("devices") ?: JSONArray()).let { list ->
            List(list.length()) { index ->
                list.optJSONObject(index)?.let { item ->
                    val deviceId = item.optString("deviceId")
                    val platform = item.optString("platform")
                    val name = item.optString("name").trim()
                    if (deviceId.isBlank() || platform.isBlank() || name.isBlank()) {
                        null
                    } else {
                        GroupDevice(
                            deviceId = deviceId,
                            platform = platform,
                            name = name,
                            online = item.optBoolean("online"),
                            active = item.optBoolean("active"),
                            updatedAt = item.optString("updatedAt").takeIf { it.isNotBlank() },
                        )
                    }
                }
            }.filterNotNull()
        }
        return GroupSnapshot(GroupInfo(pairingId, displayName, updatedAt), devices)
    }

    private fun request(
        serverUrl: String,
        token: String,
        path: String,
        method: String,
        body: JSONObject? = null,
    ): ResponsePayload {
        val json = body?.toString()?.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(AuthApi.httpBaseUrl(serverUrl) + path)
            .header("Authorization", "Bearer $token")
            .apply {
                // Only "GET" and "PUT" are matched, and any other method is sent as POST. A
                // bodiless PUT sends "{}", while a bodiless POST sends an empty body with no media
                // type.
                when (method) {
                    "GET" -> get()
                    "PUT" -> put(json ?: "{}".toRequestBody("application/json".toMediaType()))
                    else -> post(json ?: "".toRequestBody(null))
                }
            }
            .build()
        // use closes the response even when the block throws.
        return client.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            // A body that is not a JSON object, such as an HTML error page, becomes null here
            // instead of escaping as a JSONException.
            val responseJson = runCatching { JSONObject(bodyText) }.getOrNull()
            if (!response.isSuccessful || responseJson == null) {
                // The server's "error" text becomes the message when present; otherwise a fixed
                // fallback is used.
                throw IllegalStateException(responseJson?.optString("error", null) ?: "设备组服务不可用")
            }
            ResponsePayload(response.code, bodyText, responseJson)
        }
    }

    private data class ResponsePayload(
        val status: Int,
        val body: String,
        val json: JSONObject,
    )

    companion object {
        fun currentGroupRenamePayload(displayName: String): JSONObject =
            JSONObject().put("displayName", displayName.trim())

        fun newGroupPayload(displayName: String?): JSONObject = JSONObject()
            .put("platform", "android")
            .apply {
                // A null or blank name is left out, so the payload then carries only the platform.
                if (!displayName.isNullOrBlank()) put("displayName", displayName.trim())
            }
    }
}

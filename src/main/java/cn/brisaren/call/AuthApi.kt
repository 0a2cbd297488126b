/*
 * Posts the trimmed username and the password as JSON to the login or register endpoint, using an
 * HTTP address derived from the configured server address, and returns the token and username from
 * the reply. Both calls share authenticate, which blocks on a synchronous execute.
 */
package cn.brisaren.call

import java.net.URI
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AuthApi(private val client: OkHttpClient = OkHttpClient()) {
    fun login(serverUrl: String, username: String, password: String): AuthResult =
        authenticate(serverUrl, "/api/auth/login", username, password)

    fun register(serverUrl: String, username: String, password: String): AuthResult =
        authenticate(serverUrl, "/api/auth/register", username, password)

    private fun authenticate(serverUrl: String, path: String, username: String, password: String): AuthResult {
        val base = httpBaseUrl(serverUrl)
        val body = JSONObject()
            .put("username", username.trim())
            .put("password", password)
            .toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("$base$path").post(body).build()
        client.newCall(request).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            // A body that is not JSON becomes null instead of throwing, so it takes the same error
            // path as an HTTP failure.
            val json = runCatching { JSONObject(payload) }.getOrNull()
            if (!response.isSuccessful || json == null) {
                // Uses the server's error field when present; otherwise, or when the body is
                // unparsable, a fixed message is thrown.
                throw IllegalStateException(json?.optString("error", null) ?: "登录服务不可用")
            }
            val token = json.optString("token")
            val name = json.optJSONObject("user")?.optString("username").orEmpty()
            // A successful reply that lacks the token or user.username is rejected instead of
            // returning blank credentials.
            if (token.isBlank() || name.isBlank()) {
                throw IllegalStateException("登录响应无效")
            }
            return AuthResult(token, name)
        }
    }

    companion object {
        // Maps the configured server address onto the HTTP base URL used by the auth endpoints.
        fun httpBaseUrl(serverUrl: String): String {
            val uri = URI(serverUrl.trim())
            val scheme = when (uri.scheme) {
                "ws" -> "http"
                "wss" -> "https"
                "http" -> "http"
                "https" -> "https"
                else -> throw IllegalStateException("INVALID_SERVER_URL")
            }
            return URI(scheme, uri.userInfo, uri.host, uri.port, uri.path, null, null)
                .toString()
        }
    }
}

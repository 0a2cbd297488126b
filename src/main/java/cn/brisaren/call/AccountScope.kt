package cn.brisaren.call

import java.security.MessageDigest

object AccountScope {
  fun hash(serverUrl: String, username: String, serverInstanceId: String? = null): String {
    val normalizedUrl = serverUrl.trim().trimEnd('/').lowercase()
    val normalizedUsername = username.trim().lowercase()
    // A blank username throws IllegalArgumentException.
    require(normalizedUsername.isNotEmpty()) { "USERNAME_REQUIRED" }
    val normalizedInstanceId = serverInstanceId?.trim()?.lowercase()
    val scope = if (normalizedInstanceId.isNullOrEmpty()) {
      "public:$normalizedUrl"
    } else {
      "instance:$normalizedInstanceId"
    }
    // The NUL character keeps the scope and the username apart in the hashed text.
    val key = "brisaren:account-scope:v2:$scope\u0000$normalizedUsername"
    val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
  }
}

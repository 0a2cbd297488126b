/*
 * Validates relay URLs. It allows https and wss for any host, and http and ws only for localhost
 * and for loopback, private or link-local addresses. No URL may carry user info, a query or a
 * fragment, and a string that fails URI parsing is rejected.
 */
package cn.brisaren.call

import java.net.URI

internal object RelayUrlPolicy {
  fun isAllowed(value: String): Boolean {
    val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return false
    val host = uri.host?.lowercase() ?: return false
    val secureScheme = uri.scheme in setOf("https", "wss")
    val localDevelopmentScheme = uri.scheme in setOf("http", "ws") && isPrivateHost(host)
    if (!secureScheme && !localDevelopmentScheme) return false
    return uri.userInfo == null && uri.query == null && uri.fragment == null
  }

  fun isSecure(value: String): Boolean {
    val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return false
    return uri.scheme in setOf("https", "wss") &&
      uri.host != null &&
      uri.userInfo == null &&
      uri.query == null &&
      uri.fragment == null
  }

  private fun isPrivateHost(host: String): Boolean {
    // URI.host keeps the brackets around IPv6 literals.
    val bareHost = host.removeSurrounding("[", "]")
    if (host == "localhost" || bareHost == "::1") return true
    // A host with four dot-separated parts is read as IPv4, and any non-numeric or out-of-range
    // part rejects it, so a name such as a.b.c.d is not treated as private.
    val ipv4 = host.split('.')
    if (ipv4.size == 4) {
      val octets = ipv4.map { it.toIntOrNull() ?: return false }
      if (octets.any { it !in 0..255 }) return false
      val (first, second) = octets
      return first == 10 ||
        first == 127 ||
        first == 169 && second == 254 ||
        first == 172 && second in 16..31 ||
        first == 192 && second == 168
    }
    // IPv6 unique-local (fc00::/7) and link-local (fe80::/10) prefixes.
    val firstHextet = bareHost.substringBefore(':').toIntOrNull(16) ?: return false
    return firstHextet in 0xfc00..0xfdff || firstHextet in 0xfe80..0xfebf
  }
}

/*
 * Holds the session token and the username the server returned.
 */
package cn.brisaren.call

data class AuthResult(val token: String, val username: String)

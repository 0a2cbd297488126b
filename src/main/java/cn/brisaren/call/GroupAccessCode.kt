/*
 * Pairs an access code with its expiry, both held as strings.
 */
package cn.brisaren.call

data class GroupAccessCode(
    val code: String,
    val expiresAt: String
)

/*
 * Plain value holder for a relay URL, an enrollment token and an expiry string, compared by value.
 */
package cn.brisaren.call

data class QrEnrollmentPayload(
    val relayUrl: String,
    val enrollmentToken: String,
    val expiresAt: String,
)

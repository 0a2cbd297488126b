/*
 * Outcome of an SMS command, with an optional human-readable reason.
 */
package cn.brisaren.call

data class SmsExecutionResult(
    val outcome: DialAckOutcome,
    val reason: String? = null,
)

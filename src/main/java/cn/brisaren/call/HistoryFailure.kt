/*
 * Carries a failure kind, a message meant for the user and an optional cause.
 */
package cn.brisaren.call

data class HistoryFailure(
    val kind: HistoryFailureKind,
    val userMessage: String,
    val cause: Throwable? = null,
)

/*
 * Turns a dial request into an acknowledgement outcome. The number is checked first, then
 * DialPolicy picks a mode from the two flags, and the executor either places the call through the
 * telecom gateway or posts a dial notification instead. Gateway exceptions are caught and reported
 * as FAILED rather than thrown, so callers only ever see a DialAckOutcome.
 */
package cn.brisaren.call

class DialExecutor(
    private val directCallEnabled: () -> Boolean,
    private val hasCallPhonePermission: () -> Boolean,
    private val canPostNotifications: () -> Boolean,
    private val telecomGateway: TelecomGateway,
    private val notificationGateway: DialNotificationGateway,
    private val onDirectCallSubmitted: () -> Unit = {}
) {
    // The flag lambdas are invoked on every call, so a changed setting or permission applies to
    // the next request.
    fun execute(phoneNumber: String): DialAckOutcome {
        if (!PhoneSafety.isSafeE164(phoneNumber)) return DialAckOutcome.REJECTED
        val mode = DialPolicy.choose(
            directCallEnabled = directCallEnabled(),
            hasCallPermission = hasCallPhonePermission()
        )
        return when (mode) {
            DialMode.TELECOM -> runCatching { telecomGateway.placeCall(phoneNumber) }.fold(
                onSuccess = {
                    runCatching { onDirectCallSubmitted() }
                    DialAckOutcome.ACCEPTED
                },
                onFailure = { DialAckOutcome.FAILED }
            )
            DialMode.PERMISSION_REQUIRED,
            DialMode.DIAL_NOTIFICATION -> {
                // Both non-telecom modes share this path, which repeats the number check so it is
                // also guarded when called directly.
                executeDeniedPermissionFallback(phoneNumber)
            }
        }
    }

    fun executeDeniedPermissionFallback(phoneNumber: String): DialAckOutcome {
        if (!PhoneSafety.isSafeE164(phoneNumber)) return DialAckOutcome.REJECTED
        if (!canPostNotifications()) return DialAckOutcome.FAILED
        return runCatching { notificationGateway.postDialNotification(phoneNumber) }.fold(
            onSuccess = { DialAckOutcome.REQUIRES_CONFIRMATION },
            onFailure = { DialAckOutcome.FAILED }
        )
    }
}

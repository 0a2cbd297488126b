/*
 * Validates an SMS command, then either sends it directly or hands it to a composer, falling back
 * to a notification. Direct sending needs both the enabled flag and SEND_SMS permission. These
 * checks are lambdas, so they are re-read on every call. Aggregated part statuses from a direct
 * send reach the caller through onStatus. Any exception from a gateway becomes a FAILED result
 * instead of propagating.
 */
package cn.brisaren.call

class SmsExecutor(
    private val directSendEnabled: () -> Boolean,
    private val hasSendSmsPermission: () -> Boolean,
    private val notificationsAvailable: () -> Boolean,
    private val composer: SmsComposerGateway,
    private val notification: SmsNotificationGateway,
    private val direct: DirectSmsGateway,
) {

    fun execute(
        command: SmsCommand,
        onStatus: (SmsDeliveryStatus) -> Unit = {},
    ): SmsExecutionResult {
        validate(command)?.let { reason ->
            return SmsExecutionResult(DialAckOutcome.REJECTED, reason)
        }

        if (command.mode == "direct_send") {
            if (!directSendEnabled()) {
                return SmsExecutionResult(DialAckOutcome.REJECTED, "direct SMS is disabled")
            }
            if (!hasSendSmsPermission()) {
                return SmsExecutionResult(DialAckOutcome.REJECTED, "SEND_SMS permission is required")
            }
            return runCatching {
                // A fresh aggregator for each call keeps part state from earlier executions out of
                // this one.
                val aggregator = SmsCommandStatusAggregator()
                direct.send(command) { part ->
                    aggregator.record(command.commandId, part)?.let(onStatus)
                }
                // ACCEPTED only means dispatch returned; delivery outcomes arrive solely through
                // onStatus.
                SmsExecutionResult(DialAckOutcome.ACCEPTED)
            }.getOrElse {
                SmsExecutionResult(DialAckOutcome.FAILED, "direct SMS dispatch failed")
            }
        }

        return runCatching {
            if (composer.open(command)) {
                SmsExecutionResult(DialAckOutcome.ACCEPTED)
            } else if (notificationsAvailable()) {
                notification.post(command)
                SmsExecutionResult(DialAckOutcome.REQUIRES_CONFIRMATION, "tap the notification to open the SMS composer")
            } else {
                SmsExecutionResult(DialAckOutcome.FAILED, "notifications unavailable")
            }
        }.getOrElse {
            SmsExecutionResult(DialAckOutcome.FAILED, "SMS composer unavailable")
        }
    }

    private fun validate(command: SmsCommand): String? {
        // Checks run in order, and the first failing one is the reported reason.
        if (!PhoneSafety.isSafeE164(command.phoneNumber)) return "unsafe phone number"
        if (command.body.isBlank() || command.body.length > MAX_BODY_LENGTH) {
            return "SMS body is out of bounds"
        }
        if (command.mode !in MODES) return "unsupported SMS mode"
        // Slots 0 through 3 are accepted; for example, slot 4 is rejected.
        if (command.simSlot != null && command.simSlot !in 0..3) return "invalid SIM slot"
        if (command.mode == "system_composer" && command.simSlot != null) {
            return "SIM selection requires direct SMS"
        }
        return null
    }

    companion object {

        /**
         * A blank body, or one longer than this, is rejected before any gateway is called.
         */
        const val MAX_BODY_LENGTH = 1600

        private val MODES = setOf("system_composer", "direct_send")
    }
}

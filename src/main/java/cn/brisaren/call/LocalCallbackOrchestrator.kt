/*
 * Normalizes the number, lets the gate drop repeats, runs the dial action and records only
 * accepted or confirmation outcomes; null means the number was invalid or throttled.
 */
package cn.brisaren.call

class LocalCallbackOrchestrator(
    private val gate: LocalCallbackGate,
    private val execute: (String) -> DialAckOutcome,
    private val record: (String, DialAckOutcome) -> Unit,
) {
    fun run(phoneNumber: String): DialAckOutcome? {
        val normalized = PhoneSafety.normalize(phoneNumber) ?: return null
        if (!gate.accept(normalized)) return null
        val outcome = execute(normalized)
        if (outcome == DialAckOutcome.ACCEPTED || outcome == DialAckOutcome.REQUIRES_CONFIRMATION) {
            record(normalized, outcome)
        }
        return outcome
    }
}

/*
 * A process-wide flag whose volatile field makes a write from one thread visible on the receiver's
 * background thread.
 */
package cn.brisaren.call

internal object AppForegroundState {
    @Volatile
    private var activityEligible: Boolean = false

    fun isEligible(): Boolean = activityEligible

    fun setEligible(eligible: Boolean) {
        activityEligible = eligible
    }
}

/*
 * Runs launch only if the activity check passes, and turns any thrown exception into false.
 */
package cn.brisaren.call

object SmsComposerLaunchPolicy {

    fun tryLaunch(
        isActivityEligible: () -> Boolean,
        launch: () -> Unit,
    ): Boolean {
        if (!isActivityEligible()) return false
        return runCatching {
            launch()
            true
        }.getOrDefault(false)
    }

}

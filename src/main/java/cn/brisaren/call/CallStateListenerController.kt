/*
 * Registers a call-state listener when phone-state permission is held and unregisters it on
 * release. isRegistered makes repeated calls do nothing.
 */
package cn.brisaren.call

class CallStateListenerController(
    private val hasReadPhoneStatePermission: () -> Boolean,
    private val registration: CallStateListenerRegistration,
    private val onCallEnded: () -> Unit,
) {
    var isRegistered = false
        private set

    fun ensureRegistered() {
        if (isRegistered || !hasReadPhoneStatePermission()) return
        // If registration is refused or throws, the flag stays false, so a later call retries.
        isRegistered = runCatching { registration.register(onCallEnded) }.getOrDefault(false)
    }

    fun release() {
        if (!isRegistered) return
        isRegistered = false
        runCatching(registration::unregister)
    }
}

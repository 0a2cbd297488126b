/*
 * Picks telecom only when direct calling is enabled and permitted, permission-required if only
 * enabled, and notification otherwise.
 */
package cn.brisaren.call

object DialPolicy {
    fun choose(directCallEnabled: Boolean, hasCallPermission: Boolean): DialMode {
        return if (directCallEnabled && hasCallPermission) {
            DialMode.TELECOM
        } else if (directCallEnabled) {
            DialMode.PERMISSION_REQUIRED
        } else {
            DialMode.DIAL_NOTIFICATION
        }
    }
}

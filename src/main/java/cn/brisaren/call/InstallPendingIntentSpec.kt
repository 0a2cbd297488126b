/*
 * Pairs a request code and pending-intent flags with the wrapped intent spec.
 */
package cn.brisaren.call

data class InstallPendingIntentSpec(val requestCode: Int, val flags: Int, val intent: InstallIntentSpec)

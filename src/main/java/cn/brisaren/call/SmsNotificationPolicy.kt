/*
 * Builds one fixed notification spec: high priority, public visibility, composer opens on tap, no
 * full-screen intent.
 */
package cn.brisaren.call

object SmsNotificationPolicy {

    fun background(): SmsNotificationSpec =
        SmsNotificationSpec(
            priority = SmsNotificationPriority.HIGH,
            visibility = SmsNotificationVisibility.PUBLIC,
            opensComposerOnTap = true,
            usesFullScreenIntent = false,
        )
}

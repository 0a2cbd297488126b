/*
 * Describes how an SMS notification is shown and what tapping it does.
 */
package cn.brisaren.call

data class SmsNotificationSpec(
    val priority: SmsNotificationPriority,
    val visibility: SmsNotificationVisibility,
    val opensComposerOnTap: Boolean,
    val usesFullScreenIntent: Boolean,
)

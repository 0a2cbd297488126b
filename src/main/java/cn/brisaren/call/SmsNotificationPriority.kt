/*
 * Notification priority levels; HIGH is the only one defined.
 */
package cn.brisaren.call

enum class SmsNotificationPriority {

    HIGH

}

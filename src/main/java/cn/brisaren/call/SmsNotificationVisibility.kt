/*
 * Notification visibility levels; PUBLIC is the only value defined.
 */
package cn.brisaren.call

enum class SmsNotificationVisibility {

    PUBLIC

}

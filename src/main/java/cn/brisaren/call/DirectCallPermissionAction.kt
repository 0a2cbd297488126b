/*
 * Two choices: request the call permission or use the notification fallback.
 */
package cn.brisaren.call

enum class DirectCallPermissionAction {
    REQUEST,
    NOTIFICATION_FALLBACK
}

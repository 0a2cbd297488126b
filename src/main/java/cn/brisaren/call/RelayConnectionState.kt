/*
 * Lists the relay connection's lifecycle states, including authentication and
 * notification-permission failures.
 */
package cn.brisaren.call

enum class RelayConnectionState {
    STOPPED,
    CONNECTING,
    ONLINE,
    RECONNECTING,
    AUTH_ERROR,
    NOTIFICATION_PERMISSION_REQUIRED,
}

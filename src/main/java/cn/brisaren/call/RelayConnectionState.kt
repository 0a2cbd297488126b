package cn.brisaren.call

internal enum class RelayConnectionState {
    STOPPED,
    CONNECTING,
    ONLINE,
    RECONNECTING,
    AUTH_ERROR,
    NOTIFICATION_PERMISSION_REQUIRED,
}

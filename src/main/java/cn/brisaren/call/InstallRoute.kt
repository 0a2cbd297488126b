/*
 * Three install route values: foreground, notification, or retry pending.
 */
package cn.brisaren.call

enum class InstallRoute { FOREGROUND, NOTIFICATION, RETRY_PENDING }

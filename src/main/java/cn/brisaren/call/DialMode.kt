/*
 * The three routes a dial request can take in DialExecutor.
 */
package cn.brisaren.call

enum class DialMode {
    TELECOM,
    DIAL_NOTIFICATION,
    PERMISSION_REQUIRED
}

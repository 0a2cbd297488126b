/*
 * Enumerates the three pairing entry modes.
 */
package cn.brisaren.call

enum class PairingEntryMode {
    PERMANENT_ID,
    TEMPORARY_CODE,
    TEMPORARY_ACCESS_CODE,
}

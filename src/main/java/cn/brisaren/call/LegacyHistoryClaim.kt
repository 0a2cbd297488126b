package cn.brisaren.call

/**
 * migratedValue may be null; claimedScope is always present.
 */
internal data class LegacyHistoryClaim(val claimedScope: String, val migratedValue: String?)

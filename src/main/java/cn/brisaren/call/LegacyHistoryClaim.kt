package cn.brisaren.call

/**
 * valueToCopy may be null; claimedScope is always present.
 */
internal data class LegacyHistoryClaim(val claimedScope: String, val valueToCopy: String?)

/*
 * Decides which account scope claims legacy history and whether the legacy value moves into an
 * empty target; the first claim fixes the scope for all later calls.
 */
package cn.brisaren.call

internal object LegacyHistoryMigration {
    fun claim(
        scopeHash: String,
        existingClaimedScope: String?,
        legacyValue: String?,
        targetValue: String?,
    ): LegacyHistoryClaim {
        require(Regex("[a-f0-9]{64}").matches(scopeHash)) { "INVALID_ACCOUNT_SCOPE" }
        return if (existingClaimedScope == null) {
            LegacyHistoryClaim(
                claimedScope = scopeHash,
                migratedValue = legacyValue.takeIf { targetValue == null },
            )
        } else {
            LegacyHistoryClaim(
                claimedScope = existingClaimedScope,
                migratedValue = when {
                    // A scope other than the claimant gets no data, and an existing target value
                    // is never overwritten.
                    existingClaimedScope != scopeHash -> null
                    targetValue != null -> null
                    else -> legacyValue
                },
            )
        }
    }
}

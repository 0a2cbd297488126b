/*
 * Ties a token value to an account scope hash and a generation. Construction throws
 * IllegalArgumentException unless the hash is 64 lowercase hex characters, the generation is
 * positive and the value is not blank.
 */
package cn.brisaren.call

data class HistoryConnectionToken(
    val scopeHash: String,
    val generation: Long,
    val value: String,
) {
    init {
        require(scopeHash.matches(Regex("[a-f0-9]{64}"))) { "INVALID_ACCOUNT_SCOPE" }
        require(generation > 0) { "INVALID_CONNECTION_GENERATION" }
        require(value.isNotBlank()) { "INVALID_CONNECTION_TOKEN" }
    }
}

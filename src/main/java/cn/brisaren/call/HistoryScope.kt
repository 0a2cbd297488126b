/*
 * Wraps an account hash, rejecting anything but 64 lowercase hex characters at construction.
 */
package cn.brisaren.call

data class HistoryScope(val hash: String) {
    init {
        require(Regex("[a-f0-9]{64}").matches(hash)) { "INVALID_ACCOUNT_SCOPE" }
    }
}

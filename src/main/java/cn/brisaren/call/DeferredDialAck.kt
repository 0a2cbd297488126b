/*
 * Holds a dial receipt waiting to be sent. DeferredDialAckQueue flushes only the receipts whose
 * scopeHash matches.
 */
package cn.brisaren.call

data class DeferredDialAck(
    val commandId: String,
    val payload: String,
    val scopeHash: String,
    val sourceConnectionToken: String = "",
)

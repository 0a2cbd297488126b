/*
 * Holds one recorded action on a phone number, with its result and an optional note.
 */
package cn.brisaren.call

data class HistoryActivity(
    val commandId: String,
    val phoneNumber: String,
    val action: HistoryAction,
    val occurredAt: String,
    val result: String,
    val note: String = "",
)

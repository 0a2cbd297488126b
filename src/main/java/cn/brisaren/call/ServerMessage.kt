/*
 * Models server messages as a closed family of immutable data-class variants, so callers can
 * branch over them with an exhaustive when and no else branch.
 */
package cn.brisaren.call

sealed interface ServerMessage {
    data class Ready(val userId: String) : ServerMessage
    data class DevicePresence(val devices: List<PublicDevice>) : ServerMessage
    data class Ping(val nonce: String) : ServerMessage
    data class DialRequest(val command: DialCommand) : ServerMessage
    data class SmsRequest(val command: SmsCommand) : ServerMessage
    data class NoteSnapshot(val notes: List<PrimaryNote>) : ServerMessage
    data class NoteUpdate(val note: PrimaryNote) : ServerMessage
    /**
     * updatedAt is kept as a raw String, and nothing here parses or checks its format.
     */
    data class GroupUpdated(val pairingId: String, val displayName: String, val updatedAt: String) : ServerMessage
    data class Error(
        val code: String,
        val message: String,
    ) : ServerMessage
}

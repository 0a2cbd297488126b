/*
 * Encodes the JSON text frames this Android device sends to the relay server, and decodes incoming
 * frames into ServerMessage values. Each builder chains org.json put calls and returns the
 * finished string. websocketUrl turns a configured server address into the socket endpoint.
 * parseServerMessage picks a branch by the type field and checks required fields, phone numbers
 * and size limits. It returns null for unknown or malformed frames, because runCatching turns any
 * exception into null. The note limits are shared by encoding and decoding.
 */
package cn.brisaren.call

import java.net.URI
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object ProtocolCodec {
    fun websocketUrl(serverUrl: String): String {
        // RelayUrlPolicy must accept the address first. A rejected address throws
        // IllegalStateException with INVALID_SERVER_URL, and so does an unsupported scheme below.
        check(RelayUrlPolicy.isAllowed(serverUrl)) { "INVALID_SERVER_URL" }
        val input = URI(serverUrl.trim())
        val scheme = when (input.scheme) {
            "ws" -> "ws"
            "wss" -> "wss"
            "http" -> "ws"
            "https" -> "wss"
            else -> error("INVALID_SERVER_URL")
        }
        // Trailing slashes are removed so a path of /relay/ gives /relay/ws rather than
        // /relay//ws; any query and fragment are dropped.
        val base = input.path.trimEnd('/')
        // A port of -1 means none was given, and java.net.URI then leaves it out of the result.
        return URI(scheme, input.userInfo, input.host, input.port, "$base/ws", null, null).toString()
    }

    /**
     * protocolVersion is fixed at 1, and updatedAt is left out when it is null or blank.
     */
    fun hello(
        token: String,
        deviceId: String,
        deviceName: String,
        updatedAt: String? = null,
        directSendSupported: Boolean = false,
    ): String =
        JSONObject()
            .put("type", "session.hello")
            .put("token", token)
            .put("protocolVersion", 1)
            .put(
                "device",
                JSONObject()
                    .put("deviceId", deviceId)
                    .put("platform", "android")
                    .put("name", deviceName)
                    .put("capabilities", JSONArray().put("call").put("sms_system_composer").also {
                        // call and sms_system_composer are always advertised; sms_direct_send is
                        // added only when the caller reports direct sending is supported.
                        if (directSendSupported) it.put("sms_direct_send")
                    })
                    .also { if (!updatedAt.isNullOrBlank()) it.put("updatedAt", updatedAt) },
            )
            .toString()

    /**
     * Echoes the nonce from the server's session.ping.
     */
    fun pong(nonce: String): String =
        JSONObject().put("type", "session.pong").put("nonce", nonce).toString()

    fun activate(): String = JSONObject().put("type", "device.activate").toString()

    /**
     * outcome is sent as its wireValue; a blank reason is omitted and a longer one is cut to 300
     * characters.
     */
    fun ack(commandId: String, outcome: DialAckOutcome, reason: String? = null): String =
        JSONObject()
            .put("type", "dial.ack")
            .put("commandId", commandId)
            .put("outcome", outcome.wireValue)
            .apply { if (!reason.isNullOrBlank()) put("reason", reason.take(300)) }
            .toString()

    /**
     * Same shape and limits as ack, but typed sms.ack for SMS commands.
     */
    fun smsAck(commandId: String, outcome: DialAckOutcome, reason: String? = null): String =
        JSONObject()
            .put("type", "sms.ack")
            .put("commandId", commandId)
            .put("outcome", outcome.wireValue)
            .apply { if (!reason.isNullOrBlank()) put("reason", reason.take(300)) }
            .toString()

    fun noteUpdate(note: PrimaryNote): String =
        JSONObject().put("type", "note.update").put("note", noteJson(note)).toString()

    fun noteSnapshot(notes: List<PrimaryNote>): String =
        JSONObject().put("type", "note.snapshot").put("notes", JSONArray().apply {
            notes.forEach { put(noteJson(it)) }
        }).toString()

    /** Splits the notes into snapshot messages of at most [MAX_NOTE_ENTRIES] entries each. */
    fun noteSnapshots(notes: List<PrimaryNote>): List<String> =
        notes.chunked(MAX_NOTE_ENTRIES).ifEmpty { listOf(emptyList()) }.map(::noteSnapshot)

    /**
     * Names another device by targetDeviceId rather than this one.
     */
    fun rename(deviceId: String, name: String, updatedAt: String): String =
        JSONObject()
            .put("type", "device.rename")
            .put("targetDeviceId", deviceId)
            .put("name", name)
            .put("updatedAt", updatedAt)
            .toString()

    fun parseServerMessage(raw: String): ServerMessage? = runCatching {
        val json = JSONObject(raw)
        when (json.optString("type")) {
            "session.ready" -> ServerMessage.Ready(json.getString("userId"))
            "session.ping" -> ServerMessage.Ping(json.getString("nonce"))
            "session.error" -> ServerMessage.Error(json.getString("code"), json.getString("message"))
            "device.presence" -> {
                // Because runCatching is inline, this return exits parseServerMessage itself and
                // discards the whole frame.
                val devices = json.optJSONArray("devices") ?: return null
                ServerMessage.DevicePresence((0 until devices.length()).mapNotNull { index ->
                    val item = devices.optJSONObject(index) ?: return@mapNotNull null
                    // Entries missing an id, platform or name are skipped one by one. Missing
                    // flags default to offline, trusted and inactive.
                    val deviceId = item.optString("deviceId")
                    val platform = item.optString("platform")
                    val name = item.optString("name")
                    if (deviceId.isBlank() || platform.isBlank() || name.isBlank()) return@mapNotNull null
                    PublicDevice(
                        deviceId,
                        platform,
                        name,
                        item.optBoolean("online", false),
                        item.optBoolean("trusted", true),
                        item.optBoolean("active", false),
                        item.optString("updatedAt").ifBlank { null },
                    )
                })
            }
            "group.updated" -> {
                val pairingId = json.optString("pairingId")
                val displayName = json.optString("displayName").trim()
                val updatedAt = json.optString("updatedAt")
                // displayName is trimmed first, so a name that is only whitespace rejects the
                // frame.
                if (pairingId.isBlank() || displayName.isBlank() || updatedAt.isBlank()) null
                else ServerMessage.GroupUpdated(pairingId, displayName, updatedAt)
            }
            "dial.request" -> DialCommand(
                commandId = json.getString("commandId"),
                phoneNumber = json.getString("phoneNumber"),
                issuedAt = json.getString("issuedAt"),
                expiresAt = json.getString("expiresAt"),
                originDeviceId = json.getString("originDeviceId"),
                targetDeviceId = json.getString("targetDeviceId"),
            ).takeIf { PhoneSafety.isSafeE164(it.phoneNumber) }?.let(ServerMessage::DialRequest)
            "note.snapshot" -> {
                val array = json.optJSONArray("notes") ?: return null
                // The whole frame fails if it is oversized or if any entry is invalid. For
                // example, with 3 entries and one bad, mapNotNull yields 2 and the size check
                // returns null.
                if (array.length() > MAX_NOTE_ENTRIES) return null
                ServerMessage.NoteSnapshot((0 until array.length()).mapNotNull { index ->
                    parsePrimaryNote(array.optJSONObject(index))
                }.also { if (it.size != array.length()) return null })
            }
            "note.update" -> parsePrimaryNote(json.optJSONObject("note"))?.let(ServerMessage::NoteUpdate)
            "sms.request" -> {
                val body = json.optString("body")
                val mode = json.optString("mode")
                // An absent simSlot becomes null, while a present value that is not a number
                // becomes -1 and fails the range check.
                val slot = if (json.has("simSlot")) json.optInt("simSlot", -1) else null
                // For example, direct_send with simSlot 4 is rejected, direct_send without simSlot
                // is accepted, and system_composer with any slot is rejected.
                if (body.isBlank() || body.length > SmsExecutor.MAX_BODY_LENGTH || mode !in setOf("system_composer", "direct_send") || slot != null && slot !in 0..3 || mode == "system_composer" && slot != null) return null
                ServerMessage.SmsRequest(SmsCommand(
                    json.getString("commandId"),
                    json.getString("phoneNumber"), body, mode, slot,
                    json.getString("issuedAt"), json.getString("expiresAt"),
                    json.getString("originDeviceId"), json.getString("targetDeviceId"),
                )).takeIf { PhoneSafety.isSafeE164(json.getString("phoneNumber")) }
            }
            else -> null
        }
    }.getOrNull()

    private fun quote(value: String): String = "\"" + value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t") + "\""

    /**
     * Shared by the encoding and decoding paths, so a snapshot this code sends stays within the
     * count it would itself accept.
     */
    private const val MAX_NOTE_ENTRIES = 200
    private const val MAX_NOTE_LENGTH = 1000

    /**
     * Text is truncated when sending, while parsePrimaryNote rejects over-length text outright.
     */
    private fun noteJson(note: PrimaryNote): JSONObject = JSONObject()
        .put("phoneNumber", note.phoneNumber)
        .put("note", note.note.take(MAX_NOTE_LENGTH))
        .put("updatedAt", note.updatedAt)

    private fun parsePrimaryNote(json: JSONObject?): PrimaryNote? {
        json ?: return null
        // Notes whose phone number cannot be normalized are dropped.
        val phone = PhoneSafety.normalize(json.optString("phoneNumber")) ?: return null
        val note = json.optString("note")
        val updatedAt = json.optString("updatedAt")
        if (note.length > MAX_NOTE_LENGTH) return null
        return runCatching {
            // Used only to check that updatedAt is an ISO-8601 instant. A parse failure yields
            // null, and the original string is kept.
            Instant.parse(updatedAt)
            PrimaryNote(phone, note.take(MAX_NOTE_LENGTH), updatedAt)
        }.getOrNull()
    }
}

// Stand-in for the relay server and the computer behind it: the /ws sessions of the phones
// (hello, ready, presence, group updates) and what the computer does with each frame a phone sends.
package cn.brisaren.relay

import cn.brisaren.call.PhoneSafety
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

internal class Connection(val socket: WebSocket, val lan: Boolean) {
    var device: Device? = null
}

internal class RelayHub(private val relay: RelayStandIn) {
    private val state get() = relay.state
    private val connections = linkedMapOf<WebSocket, Connection>()

    /** Lines describing the commands sent so far, by commandId, so acks can be told apart. */
    val sentCommands = mutableMapOf<String, String>()

    fun listener(lan: Boolean): WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(state.lock) { connections[webSocket] = Connection(webSocket, lan) }
            relay.say("ws: a phone socket opened (${if (lan) "lan" else "relay"})")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(state.lock) { handleFrame(webSocket, text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket, "closing ($code $reason)")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            gone(webSocket, "closed ($code $reason)")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            gone(webSocket, "failed (${t.message ?: t.javaClass.simpleName})")
        }
    }

    fun isOnline(device: Device): Boolean = connections.values.any { it.device === device }

    /** The newest authenticated socket of each online phone in [group]. */
    fun sockets(group: Group): List<Connection> =
        connections.values.filter { it.device?.group === group }.associateBy { it.device }.values.toList()

    fun socketOf(device: Device): Connection? = connections.values.lastOrNull { it.device === device }

    /** group.updated and device.presence to every connected member of [group]. */
    fun broadcastGroup(group: Group) {
        val updated = JSONObject(state.groupJson(group).toString()).put("type", "group.updated").toString()
        val presence = JSONObject().put("type", "device.presence").put("devices", state.devicesJson(group)).toString()
        sockets(group).forEach {
            it.socket.send(updated)
            it.socket.send(presence)
        }
    }

    fun closeAll() {
        synchronized(state.lock) { connections.keys.toList() }.forEach { runCatching { it.close(1001, "relay stand-in stopped") } }
    }

    private fun gone(webSocket: WebSocket, how: String) {
        synchronized(state.lock) {
            val connection = connections.remove(webSocket) ?: return
            val device = connection.device
            relay.say("ws: ${device?.name ?: "an unauthenticated"} socket $how")
            if (device != null && !isOnline(device)) broadcastGroup(device.group)
        }
    }

    private fun handleFrame(webSocket: WebSocket, text: String) {
        val connection = connections[webSocket] ?: return
        val device = connection.device
        relay.received(PhoneFrame(device?.deviceId, text))
        relay.say("<< ${device?.name ?: "phone"}: $text")
        val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        val type = json.optString("type")
        if (device == null) {
            if (type != "session.hello") return refuse(webSocket, "unauthorized", "请先发送 session.hello")
            return hello(connection, json)
        }
        when (type) {
            "session.pong" -> relay.say("   pong ${json.optString("nonce")}")
            "device.activate" -> activate(device, "the phone asked")
            "device.rename" -> rename(device, json)
            "dial.ack", "sms.ack" -> {
                val commandId = json.optString("commandId")
                val what = sentCommands[commandId] ?: "an unknown command"
                relay.say("   $type for $what: ${json.optString("outcome")} ${json.optString("reason")}".trimEnd())
            }
            "note.snapshot" -> mergeNotes(json.optJSONArray("notes") ?: JSONArray(), device)
            "note.update" -> mergeNotes(JSONArray().put(json.optJSONObject("note")), device)
            else -> relay.say("   ignored")
        }
    }

    private fun hello(connection: Connection, json: JSONObject) {
        val helloDevice = json.optJSONObject("device") ?: JSONObject()
        val device = state.deviceTokens[json.optString("token")]
        if (device == null || device.deviceId != helloDevice.optString("deviceId")) {
            return refuse(connection.socket, "auth_failed", "设备令牌无效，请重新配对")
        }
        connection.device = device
        val updatedAt = helloDevice.optString("updatedAt")
        val name = helloDevice.optString("name").trim()
        if (name.isNotBlank() && isNewer(updatedAt, device.updatedAt)) {
            device.name = name
            device.updatedAt = updatedAt
        }
        helloDevice.optJSONArray("capabilities")?.let { list -> device.capabilities = List(list.length()) { list.optString(it) } }
        connection.socket.send(JSONObject().put("type", "session.ready").put("userId", device.group.owner.userId).toString())
        relay.say("   ${device.name} (${device.deviceId}) is online in group ${device.group.displayName}, capabilities ${device.capabilities}")
        broadcastGroup(device.group)
    }

    private fun refuse(webSocket: WebSocket, code: String, message: String) {
        webSocket.send(JSONObject().put("type", "session.error").put("code", code).put("message", message).toString())
        webSocket.close(4003, code)
        relay.say("   refused: session.error $code, close 4003")
    }

    fun activate(device: Device, why: String) {
        state.phones(device.group).forEach { it.active = it === device }
        relay.say("   ${device.name} is now the active phone of ${device.group.displayName} ($why)")
        broadcastGroup(device.group)
    }

    private fun rename(device: Device, json: JSONObject) {
        val name = json.optString("name").trim()
        val updatedAt = json.optString("updatedAt")
        when {
            json.optString("targetDeviceId") != device.deviceId -> relay.say("   ignored: a phone renames only itself")
            name.isBlank() || name.length > 100 || instantOrNull(updatedAt) == null -> relay.say("   ignored: bad name or updatedAt")
            !isNewer(updatedAt, device.updatedAt) -> relay.say("   kept \"${device.name}\" (stored at ${device.updatedAt}, not older)")
            else -> {
                device.name = name
                device.updatedAt = updatedAt
                relay.say("   renamed ${device.deviceId} to \"$name\" at $updatedAt")
                broadcastGroup(device.group)
            }
        }
    }

    /** Last writer wins, an equal time keeps the computer's note. Never answered with a snapshot. */
    private fun mergeNotes(notes: JSONArray, device: Device) {
        var applied = 0
        for (index in 0 until notes.length()) {
            val item = notes.optJSONObject(index) ?: continue
            val phone = PhoneSafety.normalize(item.optString("phoneNumber")) ?: continue
            val time = instantOrNull(item.optString("updatedAt")) ?: continue
            val currentTime = state.notes[phone]?.let { instantOrNull(it.updatedAt) }
            if (currentTime != null && currentTime >= time) continue
            state.notes[phone] = Note(phone, item.optString("note").take(1000), item.optString("updatedAt"))
            relay.say("   note $phone = \"${item.optString("note")}\" (${item.optString("updatedAt")})")
            applied++
        }
        relay.say("   merged $applied of ${notes.length()} notes from ${device.name} into the computer's notes")
    }

    /** A name with a later time replaces the stored one; an equal time changes nothing. */
    private fun isNewer(candidate: String?, stored: String?): Boolean {
        val time = instantOrNull(candidate) ?: return false
        return time > (instantOrNull(stored) ?: return true)
    }
}

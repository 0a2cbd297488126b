// Stand-in for the relay server and the computer behind it: the computer's side, one typed command
// line at a time (dial, SMS, notes, codes, QR, session control, group, devices, update offer).
package cn.brisaren.relay

import cn.brisaren.call.PhoneSafety
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

internal class RelayComputer(private val relay: RelayStandIn) {
    private val state get() = relay.state
    private val hub get() = relay.hub
    private var lastCommand: Pair<Device, String>? = null

    fun run(line: String) {
        if (line.isEmpty()) return
        val command = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val args = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
        synchronized(state.lock) {
            when (command) {
                "dial" -> dial(args.getOrNull(0) ?: return usage("dial NUMBER [SECONDS]"), expired = false,
                    args.getOrNull(1)?.let { it.toLongOrNull()?.takeIf { s -> s > 0 } ?: return usage("dial NUMBER [SECONDS] (SECONDS > 0)") } ?: 60)
                "dialx" -> dial(args.getOrNull(0) ?: return usage("dialx NUMBER"), expired = true)
                "sms" -> if (args.size < 2) usage("sms NUMBER TEXT") else sms(args[0], null, rest.substringAfter(args[0]).trim(), false)
                "smsd" -> if (args.size < 3) usage("smsd NUMBER SLOT|- TEXT") else {
                    val slot = if (args[1] == "-") null else args[1].toIntOrNull() ?: return usage("smsd NUMBER SLOT|- TEXT (SLOT 0..3 or -)")
                    sms(args[0], slot, rest.substringAfter(args[0]).trim().substringAfter(args[1]).trim(), true)
                }
                "replay" -> replay()
                "note" -> if (args.isEmpty()) usage("note NUMBER [TEXT]") else note(args[0], rest.substringAfter(args[0]).trim())
                "notes" -> listNotes()
                "snapshot" -> snapshot()
                "code" -> state.newAccessCode(group()).let {
                    relay.say("access code ${it.code} for group ${group().displayName}, valid until ${it.expiresAt}")
                }
                "pairid" -> relay.say("permanent pairing id ${group().pairingId} (group ${group().displayName})")
                "pubcode" -> pubcode()
                "qr" -> qr(args.getOrNull(0) ?: return usage("qr FILE.png"))
                "ping" -> ping()
                "drop" -> closeSockets(1000, "dropped by the computer")
                "kick" -> closeSockets(4003, "kicked by the computer")
                "error" -> if (args.size < 2) usage("error CODE MESSAGE") else sessionError(args[0], rest.substringAfter(args[0]).trim())
                "group" -> if (rest.isBlank()) usage("group NAME") else {
                    state.renameGroup(group(), rest)
                    relay.say("group ${group().pairingId} renamed to $rest; group.updated sent to ${hub.sockets(group()).size} phone(s)")
                }
                "devices" -> listDevices()
                "groups" -> state.groups.values.forEach { group ->
                    relay.say("${group.pairingId} ${group.displayName} (${group.updatedAt}): " +
                        state.members(group).joinToString { "${it.name} [${it.platform}]" }.ifEmpty { "no devices" })
                }
                "activate" -> {
                    val device = state.phones(group()).firstOrNull { it.deviceId == args.getOrNull(0) }
                        ?: return usage("activate DEVICEID (an android device of the computer's group; see devices)")
                    hub.activate(device, "the computer chose it")
                }
                "version" -> {
                    if (args.isNotEmpty()) {
                        if (!Regex("\\d+(\\.\\d+)*").matches(args[0])) return usage("version V (dotted numbers)")
                        relay.updates.version = args[0]
                    }
                    relay.say("update manifest: ${relay.updates.manifest()}")
                }
                "badsha" -> when (args.getOrNull(0)) {
                    "on", "off" -> {
                        relay.updates.badSha = args[0] == "on"
                        relay.say("badsha ${args[0]}: manifest sha256 ${relay.updates.manifest().getJSONObject("android").getString("sha256")}" +
                            " (the file's is ${relay.updates.sha256(relay.updates.apk())})")
                    }
                    else -> usage("badsha on|off")
                }
                "help" -> HELP.forEach(relay::say)
                "quit" -> relay.say("bye")
                else -> relay.say("unknown command $command (help lists them)")
            }
        }
    }

    private fun usage(text: String) = relay.say("usage: $text")

    private fun group(): Group = state.computer.group

    /** The active phone of the computer's group, or its only phone. */
    private fun target(): Device? {
        val phones = state.phones(group())
        val target = phones.firstOrNull { it.active } ?: phones.singleOrNull()
        if (target == null) relay.say("no target: ${phones.size} phone(s) in the group and none active (activate DEVICEID)")
        return target
    }

    private fun number(raw: String): String = PhoneSafety.normalize(raw) ?: raw.also {
        relay.say("warning: $raw is not a safe number; sent as typed")
    }

    private fun send(device: Device, text: String, what: String) {
        val connection = hub.socketOf(device)
        if (connection == null) {
            relay.say("${device.name} is offline: $what not sent")
            return
        }
        connection.socket.send(text)
        relay.say(">> ${device.name}: $text")
    }

    private fun commandJson(type: String, phone: String, device: Device, expired: Boolean, lifetime: Long = 60): JSONObject {
        val issued = if (expired) now().minusSeconds(120) else now()
        return JSONObject()
            .put("type", type)
            .put("commandId", "cmd-" + UUID.randomUUID())
            .put("phoneNumber", phone)
            .put("issuedAt", issued.toString())
            .put("expiresAt", issued.plusSeconds(lifetime).toString())
            .put("originDeviceId", state.computer.deviceId)
            .put("targetDeviceId", device.deviceId)
    }

    private fun dial(raw: String, expired: Boolean, lifetime: Long = 60) {
        val device = target() ?: return
        val phone = number(raw)
        val json = commandJson("dial.request", phone, device, expired, lifetime)
        hub.sentCommands[json.getString("commandId")] = "${if (expired) "expired " else ""}dial $phone"
        lastCommand = device to json.toString()
        send(device, json.toString(), "dial.request")
    }

    private fun sms(raw: String, slot: Int?, body: String, direct: Boolean) {
        val device = target() ?: return
        val phone = number(raw)
        val json = commandJson("sms.request", phone, device, expired = false)
            .put("body", body)
            .put("mode", if (direct) "direct_send" else "system_composer")
            .apply { if (slot != null) put("simSlot", slot) }
        hub.sentCommands[json.getString("commandId")] = "sms ${json.getString("mode")} $phone"
        lastCommand = device to json.toString()
        send(device, json.toString(), "sms.request")
    }

    private fun replay() {
        val (device, text) = lastCommand ?: return relay.say("nothing to replay yet")
        relay.say("replaying command ${JSONObject(text).getString("commandId")} unchanged")
        send(device, text, "the replay")
    }

    private fun note(raw: String, text: String) {
        val phone = number(raw)
        val note = Note(phone, text.take(1000), now().toString())
        state.notes[phone] = note
        val json = JSONObject().put("type", "note.update").put("note", noteJson(note)).toString()
        relay.say("computer note $phone = \"${note.note}\" (${note.updatedAt})")
        hub.sockets(group()).forEach { send(it.device!!, json, "note.update") }
    }

    private fun listNotes() {
        if (state.notes.isEmpty()) relay.say("the computer has no notes")
        state.notes.values.forEach { relay.say("${it.phoneNumber} \"${it.note}\" (${it.updatedAt})") }
    }

    private fun snapshot() {
        val frames = state.notes.values.chunked(200).ifEmpty { listOf(emptyList()) }.map { chunk ->
            JSONObject().put("type", "note.snapshot").put("notes", JSONArray().apply { chunk.forEach { put(noteJson(it)) } }).toString()
        }
        val sockets = hub.sockets(group())
        if (sockets.isEmpty()) relay.say("no phone online: snapshot not sent")
        sockets.forEach { connection -> frames.forEach { send(connection.device!!, it, "note.snapshot") } }
    }

    private fun noteJson(note: Note): JSONObject =
        JSONObject().put("phoneNumber", note.phoneNumber).put("note", note.note).put("updatedAt", note.updatedAt)

    private fun pubcode() {
        var code: String
        do code = randomCode(6, ALPHANUMERIC) while (code in state.publicCodes)
        state.publicCodes[code] = Expiring(code, group(), Instant.MAX)
        relay.say("public pairing code $code for group ${group().displayName} (works once)")
    }

    private fun qr(path: String) {
        var token: String
        val expiresAt = now().plus(RelayState.CODE_LIFETIME)
        var payload: String
        val scale = 8
        var image: BufferedImage
        // zxing's finder misses about one in twenty of these pixel-exact codes, which a moving
        // camera would catch at another angle; the camera stand-in's frames are still, so the
        // computer, as if refreshing its code, draws a new token until a still frame of it reads.
        do {
            token = randomToken()
            payload = JSONObject()
                .put("relayUrl", RelayStandIn.RELAY_URL)
                .put("enrollmentToken", token)
                .put("expiresAt", expiresAt.toString())
                .toString()
            val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 4))
            image = BufferedImage(matrix.width * scale, matrix.height * scale, BufferedImage.TYPE_BYTE_GRAY)
            for (y in 0 until image.height) for (x in 0 until image.width) {
                image.setRGB(x, y, if (matrix.get(x / scale, y / scale)) 0x000000 else 0xFFFFFF)
            }
        } while (!readsAsIs(image))
        state.qrTokens[token] = Expiring(token, group(), expiresAt)
        val file = File(path).absoluteFile
        file.parentFile?.mkdirs()
        ImageIO.write(image, "png", file)
        relay.say("QR enrollment code written to $file (${image.width}x${image.height}, works once, until $expiresAt): $payload")
    }

    /** Whether the app's QR reader (MultiFormatReader, QR only, TRY_HARDER) decodes [image] as it is. */
    private fun readsAsIs(image: BufferedImage): Boolean = runCatching {
        val luma = ByteArray(image.width * image.height) { image.raster.getSample(it % image.width, it / image.width, 0).toByte() }
        val source = PlanarYUVLuminanceSource(luma, image.width, image.height, 0, 0, image.width, image.height, false)
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)),
            mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true))
    }.isSuccess

    private fun ping() {
        val sockets = hub.sockets(group())
        if (sockets.isEmpty()) relay.say("no phone online")
        sockets.forEach {
            val nonce = randomCode(12, ALPHANUMERIC)
            send(it.device!!, JSONObject().put("type", "session.ping").put("nonce", nonce).toString(), "session.ping")
        }
    }

    private fun closeSockets(code: Int, reason: String) {
        val sockets = hub.sockets(group())
        if (sockets.isEmpty()) relay.say("no phone online")
        sockets.forEach {
            it.socket.close(code, reason)
            relay.say("closing ${it.device!!.name}'s socket with $code")
        }
    }

    private fun sessionError(code: String, message: String) {
        val sockets = hub.sockets(group())
        if (sockets.isEmpty()) relay.say("no phone online")
        val json = JSONObject().put("type", "session.error").put("code", code).put("message", message).toString()
        sockets.forEach { send(it.device!!, json, "session.error") }
    }

    private fun listDevices() {
        relay.say("group ${group().displayName} (${group().pairingId}, ${group().updatedAt}):")
        state.members(group()).forEach {
            val online = it === state.computer || hub.isOnline(it)
            relay.say("  ${it.deviceId} [${it.platform}] \"${it.name}\" ${if (online) "online" else "offline"}" +
                "${if (it.active) " ACTIVE" else ""} name@${it.updatedAt} ${it.capabilities}")
        }
    }

    companion object {
        val HELP = listOf(
            "dial NUMBER [SECONDS]       dial.request to the active (or only) phone, expires in SECONDS (60)",
            "dialx NUMBER                an already expired dial.request (the phone rejects it)",
            "replay                      send the last dial/sms request again, same commandId (rejected)",
            "sms NUMBER TEXT             sms.request, mode system_composer",
            "smsd NUMBER SLOT|- TEXT     sms.request, mode direct_send, SIM slot 0..3 or - for none",
            "note NUMBER [TEXT]          set the computer's note and send note.update to the phones",
            "notes                       list the computer's notes",
            "snapshot                    send the computer's notes as note.snapshot",
            "code                        new 4-digit access code for the group (10 minutes)",
            "pairid                      the group's permanent pairing id",
            "pubcode                     new public pairing code (works once)",
            "qr FILE.png                 write a QR enrollment code (works once, 10 minutes)",
            "ping                        session.ping to the phones",
            "drop                        close the phones' sockets normally (1000)",
            "kick                        close the phones' sockets with 4003",
            "error CODE MESSAGE          session.error to the phones",
            "group NAME                  rename the group (group.updated)",
            "devices                     the group's devices",
            "groups                      every group and its devices",
            "activate DEVICEID           make that phone the active phone",
            "version [V]                 show or change the offered update version",
            "badsha on|off               serve a wrong sha256 in the manifest",
            "help                        this list",
            "quit                        stop",
        )
    }
}

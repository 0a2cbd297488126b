// Stand-in for the relay server and the computer behind it: accounts, groups, devices, tokens and
// codes held in memory, and the HTTP endpoints the app calls (PairingApi, GroupApi, AuthApi).
package cn.brisaren.relay

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

internal const val ALPHANUMERIC = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
private val random = SecureRandom()

internal fun randomCode(length: Int, alphabet: String): String =
    String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

internal fun randomToken(): String =
    ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

internal fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

internal fun instantOrNull(value: String?): Instant? = runCatching { Instant.parse(value) }.getOrNull()

internal class Account(val userId: String, val username: String, val password: String)

internal class Group(val pairingId: String, var displayName: String, var updatedAt: String, val owner: Account)

internal class Device(
    val deviceId: String,
    val platform: String,
    var name: String,
    var updatedAt: String,
    var group: Group,
    var capabilities: List<String>,
    var active: Boolean = false,
)

internal class Expiring(val code: String, val group: Group, val expiresAt: Instant, var used: Boolean = false)

internal class Note(val phoneNumber: String, val note: String, val updatedAt: String)

internal class RelayState(private val relay: RelayStandIn) {
    val lock = Any()
    val accounts = linkedMapOf<String, Account>()
    val accountTokens = mutableMapOf<String, Account>()
    val groups = linkedMapOf<String, Group>()
    val devices = linkedMapOf<String, Device>()
    val deviceTokens = mutableMapOf<String, Device>()
    val accessCodes = mutableMapOf<String, Expiring>()
    val publicCodes = mutableMapOf<String, Expiring>()
    val qrTokens = mutableMapOf<String, Expiring>()
    val notes = linkedMapOf<String, Note>()
    val computer: Device

    init {
        val owner = Account("u-" + randomCode(8, ALPHANUMERIC).lowercase(), "demo", DEMO_PASSWORD)
        accounts[owner.username] = owner
        val group = newGroup("我的设备组", owner)
        computer = Device(relay.computerDeviceId, "desktop", relay.options.computerName, now().toString(), group, listOf("call", "sms"))
        devices[computer.deviceId] = computer
    }

    fun newGroup(displayName: String, owner: Account): Group {
        var pairingId: String
        do pairingId = randomCode(8, ALPHANUMERIC) while (pairingId in groups)
        return Group(pairingId, displayName, now().toString(), owner).also { groups[pairingId] = it }
    }

    fun members(group: Group): List<Device> = devices.values.filter { it.group === group }

    fun phones(group: Group): List<Device> = members(group).filter { it.platform == "android" }

    fun newAccessCode(group: Group): Expiring {
        val live = accessCodes.filterValues { it.expiresAt > now() }.keys
        var code: String
        do code = "%04d".format(random.nextInt(10_000)) while (code in live)
        return Expiring(code, group, now().plus(CODE_LIFETIME)).also { accessCodes[code] = it }
    }

    fun groupJson(group: Group): JSONObject = JSONObject()
        .put("pairingId", group.pairingId)
        .put("displayName", group.displayName)
        .put("updatedAt", group.updatedAt)

    fun devicesJson(group: Group): JSONArray = JSONArray().apply {
        members(group).forEach { device ->
            put(
                JSONObject()
                    .put("deviceId", device.deviceId)
                    .put("platform", device.platform)
                    .put("name", device.name)
                    .put("online", device === computer || relay.hub.isOnline(device))
                    .put("trusted", true)
                    .put("active", device.active)
                    .put("updatedAt", device.updatedAt),
            )
        }
    }

    /** Answers one HTTP request; [lan] is true on the plain loopback port. */
    fun handle(method: String, path: String, body: JSONObject, authorization: String?, lan: Boolean): MockResponse =
        synchronized(lock) {
            when ("$method $path") {
                "POST /api/auth/register" -> register(body)
                "POST /api/auth/login" -> login(body)
                "POST /api/groups/join" -> joinGroup(body, lan)
                "POST /api/public-pairing/consume", "POST /api/pair" -> consumePublicCode(body, lan)
                "POST /api/devices/enroll" ->
                    if (!lan) error(403, "只能在局域网内登记") else join(computer.group, body, lan, "enrolled with the LAN computer")
                "POST /api/enrollment/qr/consume" -> consumeQr(body, lan)
                "GET /api/groups/current", "PUT /api/groups/current", "POST /api/groups/access-code", "POST /api/groups/create" -> {
                    val device = authorization?.removePrefix("Bearer ")?.let(deviceTokens::get)
                        ?: return@synchronized error(401, "设备令牌无效，请重新配对")
                    groupCall(method, path, body, device, lan)
                }
                else -> error(404, "没有这个接口")
            }
        }

    private fun register(body: JSONObject): MockResponse {
        val username = body.optString("username").trim()
        val password = body.optString("password")
        if (username.isBlank()) return error(400, "用户名不能为空")
        if (password.length < 6) return error(400, "密码至少 6 位")
        if (username in accounts) return error(409, "用户名已存在")
        val account = Account("u-" + randomCode(8, ALPHANUMERIC).lowercase(), username, password)
        accounts[username] = account
        relay.say("account $username registered")
        return accountToken(account)
    }

    private fun login(body: JSONObject): MockResponse {
        val account = accounts[body.optString("username").trim()]
        if (account == null || account.password != body.optString("password")) return error(401, "用户名或密码错误")
        relay.say("account ${account.username} logged in")
        return accountToken(account)
    }

    private fun accountToken(account: Account): MockResponse {
        val token = randomToken()
        accountTokens[token] = account
        return ok(JSONObject().put("token", token).put("user", JSONObject().put("username", account.username)))
    }

    private fun joinGroup(body: JSONObject, lan: Boolean): MockResponse = when {
        body.has("accessCode") -> {
            val code = body.optString("accessCode").trim()
            val entry = accessCodes[code]
            if (entry == null || entry.expiresAt <= now()) error(410, "接入码无效或已过期")
            else join(entry.group, body, lan, "joined with access code $code")
        }
        body.has("pairingId") -> {
            val group = groups[body.optString("pairingId").trim()]
            if (group == null) error(404, "配对号不存在") else join(group, body, lan, "joined with pairing id ${group.pairingId}")
        }
        else -> error(400, "缺少 accessCode 或 pairingId")
    }

    private fun consumePublicCode(body: JSONObject, lan: Boolean): MockResponse {
        val code = body.optString("code").trim()
        val entry = publicCodes[code] ?: return error(400, "配对码无效")
        if (entry.used) return error(410, "配对码已使用")
        entry.used = true
        return join(entry.group, body, lan, "paired with public code $code")
    }

    private fun consumeQr(body: JSONObject, lan: Boolean): MockResponse {
        val token = body.optString("enrollmentToken")
        val entry = qrTokens[token] ?: return error(400, "二维码无效")
        if (entry.used || entry.expiresAt <= now()) return error(410, "二维码已使用或已过期")
        entry.used = true
        return join(entry.group, body, lan, "enrolled with a QR token")
    }

    /** Puts the device into [group] (leaving its old group) and answers with a fresh device token. */
    private fun join(group: Group, body: JSONObject, lan: Boolean, how: String): MockResponse {
        val deviceId = body.optString("deviceId").trim()
        val name = body.optString("deviceName").trim()
        if (deviceId.isBlank() || name.isBlank()) return error(400, "缺少 deviceId 或 deviceName")
        if (deviceId == computer.deviceId) return error(400, "deviceId 已被电脑使用")
        val capabilities = body.optJSONArray("capabilities")?.let { list -> List(list.length()) { list.optString(it) } }
            ?: listOf("call", "sms_system_composer")
        val device = devices.getOrPut(deviceId) {
            Device(deviceId, body.optString("platform").ifBlank { "android" }, name, now().toString(), group, capabilities)
        }
        if (device.name != name) {
            device.name = name
            device.updatedAt = now().toString()
        }
        device.capabilities = capabilities
        relay.say("phone $name ($deviceId) $how -> group ${group.displayName} (${group.pairingId})")
        moveDevice(device, group)
        return pairingResponse(device, lan)
    }

    fun moveDevice(device: Device, group: Group) {
        val old = device.group
        if (old !== group) {
            device.group = group
            device.active = false
            relay.hub.broadcastGroup(old)
        }
        relay.hub.broadcastGroup(group)
    }

    private fun pairingResponse(device: Device, lan: Boolean): MockResponse {
        val token = randomToken()
        deviceTokens[token] = device
        return ok(
            JSONObject()
                .put("token", token)
                .put("user", JSONObject().put("username", device.group.owner.username))
                .put("serverInstanceId", if (lan) relay.lanInstanceId else relay.relayInstanceId)
                .put("updatedAt", device.updatedAt)
                .apply { if (!lan) put("relayUrl", RelayStandIn.RELAY_URL) },
        )
    }

    private fun groupCall(method: String, path: String, body: JSONObject, device: Device, lan: Boolean): MockResponse {
        val group = device.group
        return when ("$method $path") {
            "GET /api/groups/current" -> ok(snapshot(group))
            "PUT /api/groups/current" -> {
                val name = body.optString("displayName").trim()
                if (name.isBlank()) return error(400, "设备组名称不能为空")
                renameGroup(group, name)
                relay.say("phone ${device.name} renamed group ${group.pairingId} to $name")
                ok(snapshot(group))
            }
            "POST /api/groups/access-code" -> {
                val code = newAccessCode(group)
                relay.say("phone ${device.name} made access code ${code.code} for group ${group.displayName} (until ${code.expiresAt})")
                ok(JSONObject().put("code", code.code).put("expiresAt", code.expiresAt.toString()))
            }
            else -> {
                val created = newGroup(body.optString("displayName").trim().ifBlank { "${device.name}的设备组" }, group.owner)
                relay.say("phone ${device.name} left group ${group.displayName} for new group ${created.displayName} (${created.pairingId})")
                moveDevice(device, created)
                pairingResponse(device, lan)
            }
        }
    }

    fun renameGroup(group: Group, name: String) {
        group.displayName = name
        group.updatedAt = now().toString()
        relay.hub.broadcastGroup(group)
    }

    private fun snapshot(group: Group): JSONObject =
        JSONObject().put("group", groupJson(group)).put("devices", devicesJson(group))

    private fun ok(json: JSONObject): MockResponse = respond(200, json)

    private fun error(status: Int, message: String): MockResponse = respond(status, JSONObject().put("error", message))

    companion object {
        const val DEMO_PASSWORD = "demo1234"
        val CODE_LIFETIME: Duration = Duration.ofMinutes(10)

        fun respond(status: Int, json: JSONObject): MockResponse = MockResponse()
            .setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(json.toString())
    }
}

/** Routes one listener's requests: update files by host, /ws upgrades, the rest to the state. */
internal class RelayDispatcher(private val relay: RelayStandIn, private val lan: Boolean) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val method = request.method.orEmpty()
        val path = request.path.orEmpty().substringBefore('?')
        val host = request.getHeader("Host").orEmpty().substringBefore(':')
        val response = when {
            !lan && host == RelayStandIn.DOWNLOAD_HOST -> relay.updates.serve(method, path)
            path == "/ws" -> return MockResponse().withWebSocketUpgrade(relay.hub.listener(lan))
            else -> {
                val text = request.body.readUtf8()
                val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrNull()
                json?.let { relay.state.handle(method, path, it, request.getHeader("Authorization"), lan) }
                    ?: RelayState.respond(400, JSONObject().put("error", "请求体不是 JSON"))
            }
        }
        relay.say("http ${if (lan) "lan" else host} $method $path -> ${response.status.substringAfter(' ').substringBefore(' ')}")
        return response
    }
}

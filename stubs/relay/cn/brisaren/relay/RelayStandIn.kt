// Stand-in for the relay server and the computer behind it (neither can be had here): serves the
// app's relay API over HTTPS for relay.example and dl.call-app.example, the same API over plain
// HTTP on a loopback port for the LAN path, and answers LAN discovery on UDP. In-memory state only.
package cn.brisaren.relay

import cn.brisaren.call.DiscoveryCodec
import cn.brisaren.call.DiscoveryOffer
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.Protocol
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

/** Options: `--name=value` arguments, else system property `relay.name`, else env `RELAY_NAME`. */
data class RelayOptions(
    val httpsPort: Int = 443,
    val plainPort: Int = 0,
    val discoveryPort: Int = 3211,
    val trustStore: String = "target/relay/truststore.p12",
    val computerName: String = "书房电脑",
    val lanInstanceId: String = "lan-" + randomCode(10, ALPHANUMERIC).lowercase(),
    val updateVersion: String = "0.2.26",
) {
    companion object {
        const val TRUST_STORE_PASSWORD = "changeit"

        fun from(args: Array<String>): RelayOptions {
            val given = args.filter { it.startsWith("--") && it.contains('=') }
                .associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=') }
            fun option(name: String): String? = given[name]
                ?: System.getProperty("relay.$name")
                ?: System.getenv("RELAY_" + name.uppercase().replace('-', '_'))
            val defaults = RelayOptions()
            return RelayOptions(
                httpsPort = option("https-port")?.toInt() ?: defaults.httpsPort,
                plainPort = option("plain-port")?.toInt() ?: defaults.plainPort,
                discoveryPort = option("discovery-port")?.toInt() ?: defaults.discoveryPort,
                trustStore = option("truststore") ?: defaults.trustStore,
                computerName = option("computer-name") ?: defaults.computerName,
                lanInstanceId = option("lan-instance-id") ?: defaults.lanInstanceId,
                updateVersion = option("version") ?: defaults.updateVersion,
            )
        }
    }
}

/** One text frame a phone sent; deviceId is null until the socket's hello was accepted. */
data class PhoneFrame(val deviceId: String?, val text: String) {
    val json: JSONObject get() = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
    val type: String get() = json.optString("type")
}

/**
 * The whole stand-in, usable in-process: start(), run("dial +8613800138000") returning what the
 * command printed, pollFrame/awaitFrame for what the phones sent, close().
 */
class RelayStandIn(
    val options: RelayOptions = RelayOptions(),
    private val sink: (String) -> Unit = ::println,
) : Closeable {
    val relayInstanceId = "relay-" + randomCode(10, ALPHANUMERIC).lowercase()
    val lanInstanceId: String get() = options.lanInstanceId
    val computerDeviceId = "desktop-" + randomCode(8, ALPHANUMERIC).lowercase()
    val trustStoreFile: File = File(options.trustStore).absoluteFile
    val caPemFile: File = File(trustStoreFile.parentFile, "relay-ca.pem")

    /** For a test's own OkHttpClient: trusts the stand-in's CA. */
    val clientCertificates: HandshakeCertificates =
        HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate).build()

    internal val state = RelayState(this)
    internal val hub = RelayHub(this)
    internal val updates = UpdateOffer(options.updateVersion)
    internal val computer = RelayComputer(this)

    private val frames = LinkedBlockingQueue<PhoneFrame>()
    private val https = MockWebServer()
    private val plain = MockWebServer()
    private var discovery: DatagramSocket? = null
    private val collecting = ThreadLocal<StringBuilder?>()

    val httpsPort: Int get() = https.port
    val plainPort: Int get() = plain.port
    val discoveryPort: Int get() = discovery?.localPort ?: -1
    val plainUrl: String get() = "http://127.0.0.1:$plainPort"

    fun start(): RelayStandIn {
        MOCK_WEB_SERVER_LOGGER.level = Level.WARNING
        writeTrustStore()
        val server = HeldCertificate.Builder()
            .commonName(RELAY_HOST)
            .addSubjectAlternativeName(RELAY_HOST)
            .addSubjectAlternativeName(DOWNLOAD_HOST)
            .signedBy(ca)
            .build()
        val serverTls = HandshakeCertificates.Builder().heldCertificate(server, ca.certificate).build()
        val loopback = InetAddress.getByName("127.0.0.1")
        https.useHttps(serverTls.sslSocketFactory(), false)
        https.protocols = listOf(Protocol.HTTP_1_1)
        https.dispatcher = RelayDispatcher(this, lan = false)
        https.start(loopback, options.httpsPort)
        plain.protocols = listOf(Protocol.HTTP_1_1)
        plain.dispatcher = RelayDispatcher(this, lan = true)
        plain.start(loopback, options.plainPort)
        val socket = DatagramSocket(InetSocketAddress(loopback, options.discoveryPort))
        discovery = socket
        Thread({ serveDiscovery(socket) }, "relay-discovery").apply { isDaemon = true }.start()
        say("relay stand-in: https://$RELAY_HOST and https://$DOWNLOAD_HOST on 127.0.0.1:$httpsPort (relay instance $relayInstanceId)")
        say("LAN computer \"${options.computerName}\" ($lanInstanceId): $plainUrl, discovery on udp 127.0.0.1:$discoveryPort")
        say("trust store $trustStoreFile (PKCS12, password $TRUST_STORE_PASSWORD), CA PEM $caPemFile")
        say("computer ${state.computer.deviceId} in group ${state.computer.group.displayName} (pairing id ${state.computer.group.pairingId}), account ${state.computer.group.owner.username} / ${RelayState.DEMO_PASSWORD}")
        return this
    }

    /** Runs one command line as the computer and returns what it printed. */
    fun run(line: String): String {
        val output = StringBuilder()
        collecting.set(output)
        try {
            computer.run(line.trim())
        } catch (e: Exception) {
            say("error: ${e.message ?: e}")
        } finally {
            collecting.set(null)
        }
        return output.toString()
    }

    /** The next frame a phone sent, or null after the timeout. */
    fun pollFrame(timeoutMs: Long): PhoneFrame? = frames.poll(timeoutMs, TimeUnit.MILLISECONDS)

    /** The next frame of this type; frames of other types before it are dropped. */
    fun awaitFrame(type: String, timeoutMs: Long): PhoneFrame? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return null
            val frame = pollFrame(left) ?: return null
            if (frame.type == type) return frame
        }
    }

    override fun close() {
        discovery?.close()
        hub.closeAll()
        runCatching { https.shutdown() }
        runCatching { plain.shutdown() }
    }

    internal fun received(frame: PhoneFrame) {
        frames.add(frame)
    }

    internal fun say(text: String) {
        collecting.get()?.append(text)?.append('\n')
        sink(text)
    }

    private fun writeTrustStore() {
        trustStoreFile.parentFile.mkdirs()
        val store = KeyStore.getInstance("PKCS12")
        store.load(null, null)
        store.setCertificateEntry("relay-stand-in-ca", ca.certificate)
        trustStoreFile.outputStream().use { store.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
        caPemFile.writeText(ca.certificatePem())
    }

    private fun serveDiscovery(socket: DatagramSocket) {
        while (!socket.isClosed) {
            val packet = DatagramPacket(ByteArray(2048), 2048)
            try {
                socket.receive(packet)
                val request = DiscoveryCodec.decodeRequest(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
                if (request == null) {
                    say("discovery: ignored a datagram from ${packet.socketAddress}")
                    continue
                }
                val offer = DiscoveryCodec.encodeOffer(
                    DiscoveryOffer(request.nonce, lanInstanceId, options.computerName, plainPort, 1),
                ).toByteArray(Charsets.UTF_8)
                socket.send(DatagramPacket(offer, offer.size, packet.socketAddress))
                say("discovery: request from ${packet.socketAddress} answered with $lanInstanceId port $plainPort")
            } catch (e: IOException) {
                if (!socket.isClosed) say("discovery: ${e.message}")
            }
        }
    }

    companion object {
        const val RELAY_HOST = "relay.example"
        const val DOWNLOAD_HOST = "dl.call-app.example"
        const val RELAY_URL = "https://$RELAY_HOST"
        const val TRUST_STORE_PASSWORD = RelayOptions.TRUST_STORE_PASSWORD
        private val MOCK_WEB_SERVER_LOGGER: Logger = Logger.getLogger(MockWebServer::class.java.name)

        /**
         * One CA per JVM: a JVM reads its default trust store once, so stand-ins started one after
         * another in one test JVM must keep the CA that the trust store file first held.
         */
        private val ca: HeldCertificate by lazy {
            HeldCertificate.Builder().certificateAuthority(0).commonName("Relay stand-in CA").build()
        }
    }
}

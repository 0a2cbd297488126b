// Stand-in for the relay server and the computer behind it: the update host dl.call-app.example,
// serving a manifest computed from a placeholder APK that the stand-in makes itself.
package cn.brisaren.relay

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject

internal class UpdateOffer(version: String) {
    @Volatile var version: String = version
    @Volatile var badSha: Boolean = false
    private val apks = mutableMapOf<String, ByteArray>()

    val fileName: String get() = "brisaren-call-$version.apk"
    val url: String get() = "https://${RelayStandIn.DOWNLOAD_HOST}/download/$fileName"

    /** A small zip (an APK's container) with a text entry naming the version and some filler. */
    @Synchronized
    fun apk(): ByteArray = apks.getOrPut(version) {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("PLACEHOLDER.txt"))
            zip.write("Placeholder APK made by the relay stand-in, version $version\n".toByteArray())
            zip.putNextEntry(ZipEntry("filler.bin"))
            zip.write(ByteArray(4096).also(Random(version.hashCode().toLong())::nextBytes))
        }
        bytes.toByteArray()
    }

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun manifest(): JSONObject {
        val bytes = apk()
        val sha = if (badSha) sha256(bytes + 0.toByte()) else sha256(bytes)
        return JSONObject().put(
            "android",
            JSONObject()
                .put("version", version)
                .put("fileName", fileName)
                .put("size", bytes.size.toLong())
                .put("sha256", sha)
                .put("url", url),
        )
    }

    fun serve(method: String, path: String): MockResponse = when {
        method != "GET" -> RelayState.respond(405, JSONObject().put("error", "GET only"))
        path == "/manifest.json" -> RelayState.respond(200, manifest())
        path == "/download/$fileName" -> MockResponse()
            .setResponseCode(200)
            .setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(apk()))
        else -> RelayState.respond(404, JSONObject().put("error", "not found"))
    }
}

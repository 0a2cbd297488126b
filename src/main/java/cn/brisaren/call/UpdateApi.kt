/*
 * Checks a remote JSON manifest for a newer Android build and downloads the APK through the system
 * DownloadManager. Installation depends on the file passing a size and SHA-256 check. download
 * saves the expected size and hash in PendingApkDownloadStore. loadVerifiedPendingApk later hashes
 * the finished file against that record and drops the record on a mismatch. retryPendingInstall
 * opens the installer only for a file that passed. The companion's spec builders describe install
 * intents, notifications and the install route without touching Android state.
 */
package cn.brisaren.call

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment

import java.io.InputStream
import java.net.URI
import java.security.MessageDigest

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

import okio.Buffer

class UpdateApi(
    private val client: OkHttpClient = OkHttpClient(),
) {
    companion object {
        /**
         * Caps the manifest body at 65,536 bytes; a larger body fails the check.
         */
        private const val MAX_MANIFEST_BYTES = 64L * 1024
        const val DEFAULT_MANIFEST_URL = "https://dl.app-updates.example/manifest.json"
        const val APK_INSTALL_CHANNEL_ID = "brisaren-call-updates"
        const val APK_INSTALL_NOTIFICATION_ID = 20811
        /**
         * Accepts lowercase hex only, so an uppercase digest is rejected instead of compared.
         */
        private val sha256Pattern = Regex("^[a-f0-9]{64}$")

        fun installIntentSpec(uri: String): InstallIntentSpec =
            InstallIntentSpec(
                action = Intent.ACTION_VIEW,
                mimeType = "application/vnd.android.package-archive",
                uri = uri,
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )

        fun installIntent(uri: Uri): Intent {
            val spec = installIntentSpec(uri.toString())
            return Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, spec.mimeType)
                addFlags(spec.flags)
            }
        }

        fun installPendingIntentSpec(uri: String, downloadId: Long): InstallPendingIntentSpec =
            InstallPendingIntentSpec(
                requestCode = downloadId.toInt(),
                flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                intent = installIntentSpec(uri),
            )

        fun installNotificationSpec(downloadId: Long, uri: String): InstallNotificationSpec =
            InstallNotificationSpec(
                channelId = APK_INSTALL_CHANNEL_ID,
                downloadId = downloadId,
                pendingIntent = installPendingIntentSpec(uri, downloadId),
            )

        fun installRoute(
            foregroundEligible: Boolean,
            notificationsAvailable: Boolean,
        ): InstallRoute =
            when {
                // A foreground launch wins over a notification; with neither available, the
                // install waits for a later retry.
                foregroundEligible -> InstallRoute.FOREGROUND
                notificationsAvailable -> InstallRoute.NOTIFICATION
                else -> InstallRoute.RETRY_PENDING
            }

        fun verifyDownloadedApk(
            input: InputStream,
            expectedSize: Long,
            expectedSha256: String,
        ): Boolean {
            // Rejects a size of zero or less, or a malformed hash, before reading any bytes.
            if (expectedSize <= 0 || !sha256Pattern.matches(expectedSha256)) return false
            val digest = MessageDigest.getInstance("SHA-256")
            var bytes = 0L
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                bytes += read
                // Stops as soon as the stream grows past the expected size. For example, when 100
                // bytes are expected, a first read of 200 bytes returns false without hashing.
                if (bytes > expectedSize) return false
                digest.update(buffer, 0, read)
            }
            return bytes == expectedSize && digest.digest().toHex() == expectedSha256
        }

        fun validateManifestUrl(value: String): String {
            val uri = URI(value)
            // Only http or https with no user info, query or fragment passes. Anything else
            // throws, and check turns that into an Error result.
            require(uri.scheme in setOf("http", "https") && uri.userInfo == null && uri.query == null && uri.fragment == null) {
                "UNSAFE_UPDATE_URL"
            }
            return uri.toString()
        }

        /**
         * Needs a positive expected id that equals the broadcast's id, plus a successful status,
         * so completions of other downloads are ignored.
         */
        fun isSuccessfulCompletion(
            expectedDownloadId: Long,
            broadcastDownloadId: Long,
            status: Int,
        ): Boolean = expectedDownloadId > 0 && expectedDownloadId == broadcastDownloadId && status == DownloadManager.STATUS_SUCCESSFUL

        private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }
    }

    fun check(manifestUrl: String, currentVersion: String): UpdateCheckResult =
        try {
            val safeManifestUrl = validateManifestUrl(manifestUrl)
            client.newCall(
                Request.Builder()
                    .url(safeManifestUrl)
                    .header("Accept", "application/json")
                    .build()
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    // The error text carries the HTTP status code, for example UPDATE_HTTP_404.
                    throw IllegalStateException("UPDATE_HTTP_${response.code}")
                }
                val manifest = UpdateManifest.parse(response.body.readBoundedManifest())
                if (manifest.isNewerThan(currentVersion)) {
                    UpdateCheckResult.Available(manifest.android)
                } else {
                    UpdateCheckResult.Current(manifest.android.version)
                }
            }
        } catch (error: Exception) {
            UpdateCheckResult.Error(error.message ?: "UPDATE_CHECK_FAILED")
        }

    fun download(context: Context, artifact: UpdateArtifact): Long {
        val request = DownloadManager.Request(Uri.parse(artifact.url))
            .setTitle("云呼助手手机端 ${artifact.version}")
            .setDescription("下载完成后请在系统提示中确认安装")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, artifact.fileName)
        val downloadManager = context.getSystemService(DownloadManager::class.java)
        val downloadId = downloadManager.enqueue(request)
        // Saves the expected size and hash under the new download id so the finished file can be
        // checked later.
        PendingApkDownloadStore(context).save(
            downloadId = downloadId,
            size = artifact.size,
            sha256 = artifact.sha256,
        )
        return downloadId
    }

    /**
     * Only checks that a record exists; the file is not verified here.
     */
    fun hasPendingInstall(context: Context): Boolean = PendingApkDownloadStore(context).load() != null

    fun retryPendingInstall(context: Context): Boolean {
        val pending = loadVerifiedPendingApk(context) ?: return false
        return runCatching {
            context.startActivity(installIntent(pending.uri))
            // Clears the record only after startActivity returns without throwing; a failure
            // leaves the record for another retry.
            PendingApkDownloadStore(context).clearIfMatches(pending.downloadId)
            true
        }.getOrDefault(false)
    }

    // Asks for one byte more than the limit so an oversized manifest is detected.
    private fun ResponseBody?.readBoundedManifest(): String {
        // A missing body gives an empty string, which is passed on to UpdateManifest.parse.
        if (this == null) return ""
        val source = source()
        val buffer = Buffer()
        var bytes = 0L
        while (true) {
            // For example, after 65,000 bytes the next request is for 537 bytes. If the total
            // reaches 65,537, the require below throws.
            val read = source.read(buffer, MAX_MANIFEST_BYTES - bytes + 1)
            if (read == -1L) break
            bytes += read
            require(bytes <= MAX_MANIFEST_BYTES) { "UPDATE_MANIFEST_TOO_LARGE" }
        }
        return buffer.readString(Charsets.UTF_8)
    }

    internal fun loadVerifiedPendingApk(context: Context): VerifiedPendingApk? {
        val store = PendingApkDownloadStore(context)
        val pending = store.load() ?: return null
        val downloadManager = context.getSystemService(DownloadManager::class.java)
        // A null URI returns null and leaves the stored record in place.
        val uri = downloadManager.getUriForDownloadedFile(pending.downloadId) ?: return null
        // An open or read failure counts as unverified, and so does a null stream.
        val isVerified = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                verifyDownloadedApk(
                    input = input,
                    expectedSize = pending.expectedSize,
                    expectedSha256 = pending.expectedSha256,
                )
            } ?: false
        }.getOrDefault(false)
        // A file that fails verification has its record cleared, so it is not offered for install
        // again.
        if (!isVerified) {
            store.clearIfMatches(pending.downloadId)
            return null
        }
        return VerifiedPendingApk(pending.downloadId, uri)
    }
}

/*
 * Persists one pending APK download in private shared preferences so it outlasts the process. Each
 * save overwrites the earlier entry. Load returns it only when every field is present and positive
 * or non-blank. clearIfMatches erases it only when the stored id matches.
 */
package cn.brisaren.call

import android.content.Context
import android.content.SharedPreferences

internal class PendingApkDownloadStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun save(downloadId: Long, size: Long, sha256: String) {
        preferences.edit()
            .putLong(KEY_DOWNLOAD_ID, downloadId)
            .putLong(KEY_EXPECTED_SIZE, size)
            .putString(KEY_EXPECTED_SHA256, sha256)
            .apply()
    }

    fun load(): PendingApkDownload? {
        // A missing or non-positive id or size, or a blank hash, makes the whole entry count as
        // absent.
        val id = preferences.getLong(KEY_DOWNLOAD_ID, -1L).takeIf { it > 0L } ?: return null
        val size = preferences.getLong(KEY_EXPECTED_SIZE, -1L).takeIf { it > 0L } ?: return null
        val sha = preferences.getString(KEY_EXPECTED_SHA256, null)?.takeIf { it.isNotBlank() } ?: return null
        return PendingApkDownload(id, size, sha)
    }

    fun clearIfMatches(downloadId: Long): Boolean {
        // Goes through load, so an incomplete entry never matches and is left in place, returning
        // false.
        if (load()?.downloadId != downloadId) return false
        preferences.edit()
            .remove(KEY_DOWNLOAD_ID)
            .remove(KEY_EXPECTED_SIZE)
            .remove(KEY_EXPECTED_SHA256)
            .apply()
        return true
    }

    private companion object {
        const val PREFERENCES = "brisaren-call-update-state"
        const val KEY_DOWNLOAD_ID = "pending-apk-download-id"
        const val KEY_EXPECTED_SIZE = "pending-apk-expected-size"
        const val KEY_EXPECTED_SHA256 = "pending-apk-expected-sha256"
    }
}

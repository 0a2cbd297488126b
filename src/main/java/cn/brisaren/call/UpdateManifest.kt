package cn.brisaren.call

import org.json.JSONObject

/** The update manifest: {"android": {"version", "fileName", "size", "sha256", "url"}}. */
class UpdateManifest(val android: UpdateArtifact) {
    /** Dotted numeric versions compared part by part; a missing part counts as 0. */
    fun isNewerThan(currentVersion: String): Boolean {
        val offered = versionParts(android.version)
        val current = versionParts(currentVersion)
        for (index in 0 until maxOf(offered.size, current.size)) {
            val difference = offered.getOrElse(index) { 0 }.compareTo(current.getOrElse(index) { 0 })
            if (difference != 0) return difference > 0
        }
        return false
    }

    companion object {
        fun parse(raw: String): UpdateManifest {
            val android = runCatching { JSONObject(raw).getJSONObject("android") }
                .getOrElse { throw IllegalStateException("UPDATE_MANIFEST_INVALID") }
            val artifact = UpdateArtifact(
                version = android.optString("version"),
                fileName = android.optString("fileName"),
                size = android.optLong("size", -1L),
                sha256 = android.optString("sha256"),
                url = android.optString("url"),
            )
            check(
                versionParts(artifact.version).isNotEmpty() && artifact.size > 0 && artifact.sha256.isNotBlank() &&
                    artifact.url.isNotBlank() && artifact.fileName.isNotBlank(),
            ) { "UPDATE_MANIFEST_INVALID" }
            return UpdateManifest(artifact)
        }

        private fun versionParts(version: String): List<Int> =
            version.trim().split('.').map { it.toIntOrNull() ?: return emptyList() }
    }
}

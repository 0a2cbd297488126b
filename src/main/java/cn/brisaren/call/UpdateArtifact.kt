/*
 * Describes one downloadable APK: version, file name, expected size, SHA-256 and URL.
 */
package cn.brisaren.call

data class UpdateArtifact(
    val version: String,
    val fileName: String,
    val size: Long,
    val sha256: String,
    val url: String,
)

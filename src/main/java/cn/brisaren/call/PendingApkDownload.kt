/*
 * Records a download id with the file size and SHA-256 hash expected for it.
 */
package cn.brisaren.call

internal data class PendingApkDownload(
    val downloadId: Long,
    val expectedSize: Long,
    val expectedSha256: String,
)

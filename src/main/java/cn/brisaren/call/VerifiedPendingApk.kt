package cn.brisaren.call

import android.net.Uri

/** A finished download whose size and SHA-256 matched the manifest. */
internal data class VerifiedPendingApk(val downloadId: Long, val uri: Uri)

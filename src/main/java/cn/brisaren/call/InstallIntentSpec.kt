/*
 * Plain value holding an install intent's action, MIME type, URI and flags.
 */
package cn.brisaren.call

data class InstallIntentSpec(val action: String, val mimeType: String, val uri: String, val flags: Int)

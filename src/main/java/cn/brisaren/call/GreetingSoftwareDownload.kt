/*
 * Builds a browsable ACTION_VIEW intent for the fixed download URL, for a browser to open.
 */
package cn.brisaren.call

import android.content.Intent
import android.net.Uri

object GreetingSoftwareDownload {
    const val APPROVED_URL = "https://downloads.example/ajax/keyin.apk"

    fun intent(): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(APPROVED_URL)).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
}

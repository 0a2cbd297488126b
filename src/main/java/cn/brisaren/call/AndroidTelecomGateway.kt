/*
 * Places outgoing calls through the platform TelecomManager. It refuses up front with a
 * SecurityException when the CALL_PHONE permission has not been granted.
 */
package cn.brisaren.call

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.TelecomManager
import androidx.core.content.ContextCompat

class AndroidTelecomGateway(
    private val context: Context,
) : TelecomGateway {
    override fun placeCall(phoneNumber: String) {
        val permission = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.CALL_PHONE,
        )
        if (permission != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("CALL_PHONE permission is required")
        }
        // An empty Bundle passes no extras, which leaves call options such as the phone account to
        // the system.
        context.getSystemService(TelecomManager::class.java)
            .placeCall(Uri.parse("tel:$phoneNumber"), Bundle())
    }
}

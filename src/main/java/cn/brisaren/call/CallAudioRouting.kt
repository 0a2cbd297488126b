/*
 * Picks the built-in speaker as the communication device, and picks the routing API by SDK level:
 * Android 12 (S) and later, or the legacy speakerphone before that.
 */
package cn.brisaren.call

import android.media.AudioDeviceInfo
import android.os.Build

fun <T> selectBuiltInCommunicationDevice(
    devices: Iterable<T>,
    typeOf: (T) -> Int,
): T? = devices.firstOrNull {
    typeOf(it) == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
}

fun audioRouteApi(sdkInt: Int): AudioRouteApi =
    if (sdkInt >= Build.VERSION_CODES.S) AudioRouteApi.COMMUNICATION_DEVICE
    else AudioRouteApi.LEGACY_SPEAKERPHONE

/*
 * Lists the Android permission strings still missing for a PermissionState at a given SDK level,
 * in the order notifications, call, SMS, phone state. A feature permission is added only when its
 * flag is on and it is not granted, while notifications are checked whatever features are on.
 */
package cn.brisaren.call

import android.os.Build

object PermissionPreflight {
    const val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"
    const val CALL_PHONE = "android.permission.CALL_PHONE"
    const val SEND_SMS = "android.permission.SEND_SMS"
    const val READ_PHONE_STATE = "android.permission.READ_PHONE_STATE"

    fun missing(state: PermissionState, sdkInt: Int): List<String> = buildList {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that level it is
        // never reported.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU && !state.notificationGranted) {
            add(POST_NOTIFICATIONS)
        }
        if (state.directCallEnabled && !state.callPhoneGranted) {
            add(CALL_PHONE)
        }
        if (state.directSmsEnabled && !state.sendSmsGranted) {
            add(SEND_SMS)
        }
        // Example: SMS on, SIM slot chosen and phone state not granted adds READ_PHONE_STATE; with
        // no slot chosen it is skipped.
        if (state.directSmsEnabled && state.simSlotSelected && !state.readPhoneStateGranted) {
            add(READ_PHONE_STATE)
        }
    }

    /** Direct calling only needs notification and phone-call permissions. */
    fun missingForDirectCall(state: PermissionState, sdkInt: Int): List<String> = buildList {
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU && !state.notificationGranted) {
            add(POST_NOTIFICATIONS)
        }
        if (state.directCallEnabled && !state.callPhoneGranted) {
            add(CALL_PHONE)
        }
    }
}

package cn.brisaren.call

import android.Manifest
import android.content.Context
import java.time.Instant
import java.util.UUID

/**
 * The phone's local state in one private preferences file: the paired session, this device's id
 * and name, the last known active phone, the call, SMS and SIM settings and the permission
 * request history.
 */
internal class AndroidTokenStore(private val context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val audioModes = CallAudioModeStore(
        read = { preferences.getString(KEY_CALL_AUDIO_MODE, null) },
        write = { preferences.edit().putString(KEY_CALL_AUDIO_MODE, it).apply() },
    )
    private val permissions = PermissionRequestHistory(
        read = { preferences.getBoolean("permission-requested-$it", false) },
        write = { permission, value -> preferences.edit().putBoolean("permission-requested-$permission", value).apply() },
        readPermanentDenied = { preferences.getBoolean("permission-denied-$it", false) },
        writePermanentDenied = { permission, value -> preferences.edit().putBoolean("permission-denied-$permission", value).apply() },
        readRequestCount = { preferences.getInt("permission-count-$it", 0) },
        writeRequestCount = { permission, value -> preferences.edit().putInt("permission-count-$permission", value).apply() },
        readPreviouslyGranted = { preferences.getBoolean("permission-granted-$it", false) },
        writePreviouslyGranted = { permission, value -> preferences.edit().putBoolean("permission-granted-$permission", value).apply() },
    )

    fun context(): Context = context

    @Synchronized
    fun loadStartupSnapshot(): AndroidStartupSnapshot {
        val paired = pairedSession()
        val storedAlias = preferences.getString(KEY_ALIAS_NAME, null)?.let {
            DeviceAliasRecord(it, preferences.getString(KEY_ALIAS_UPDATED_AT, null).orEmpty())
        }
        // A name set on the paired session (renamed here or by the computer) is merged last-writer-
        // wins; with neither, a friendly name is made once and kept.
        val alias = DeviceAliasPolicy.merge(
            local = storedAlias,
            incoming = paired?.let { DeviceAliasRecord(it.deviceName, it.deviceNameUpdatedAt.orEmpty()) },
            fallbackName = FriendlyDeviceNameGenerator.generate(),
            now = Instant.now().toString(),
        )
        if (alias != storedAlias) saveAlias(alias)
        return AndroidStartupSnapshot(
            session = paired?.let {
                SessionSnapshot(it.serverUrl, it.username, it.token, it.deviceId, it.serverInstanceId)
            },
            pairedSession = paired,
            deviceAlias = alias,
            activeAssignment = preferences.getString(KEY_ACTIVE_DEVICE_ID, null)?.let { deviceId ->
                ActivePhoneAssignment(
                    preferences.getString(KEY_ACTIVE_SERVER_INSTANCE, null).orEmpty(),
                    deviceId,
                    preferences.getString(KEY_ACTIVE_DEVICE_NAME, null).orEmpty(),
                )
            },
            directCallEnabled = preferences.getBoolean(KEY_DIRECT_CALL, false),
            callAudioMode = audioModes.get(),
            directSmsEnabled = preferences.getBoolean(KEY_DIRECT_SMS, false),
            preferredSimSlot = preferences.getInt(KEY_SIM_SLOT, -1).takeIf { it >= 0 },
            callPermissionRequestAttempted = permissions.wasRequested(Manifest.permission.CALL_PHONE),
            smsPermissionRequestAttempted = permissions.wasRequested(Manifest.permission.SEND_SMS),
            phoneStatePermissionRequestAttempted = permissions.wasRequested(Manifest.permission.READ_PHONE_STATE),
            callPermissionPermanentlyDenied = permissions.wasPermanentlyDenied(Manifest.permission.CALL_PHONE),
        )
    }

    @Synchronized
    fun pairedSession(): PairedSessionSnapshot? {
        val token = preferences.getString(KEY_TOKEN, null) ?: return null
        return PairedSessionSnapshot(
            serverUrl = preferences.getString(KEY_SERVER_URL, null) ?: return null,
            serverInstanceId = preferences.getString(KEY_SERVER_INSTANCE, null) ?: return null,
            username = preferences.getString(KEY_USERNAME, null) ?: return null,
            token = token,
            deviceId = preferences.getString(KEY_SESSION_DEVICE_ID, null) ?: return null,
            deviceName = preferences.getString(KEY_DEVICE_NAME, null) ?: return null,
            deviceNameUpdatedAt = preferences.getString(KEY_DEVICE_NAME_UPDATED_AT, null),
        )
    }

    /** A new pairing starts a new group, so the active phone known for the old one is dropped. */
    @Synchronized
    fun savePaired(session: PairedSessionSnapshot) {
        preferences.edit()
            .putString(KEY_SERVER_URL, session.serverUrl)
            .putString(KEY_SERVER_INSTANCE, session.serverInstanceId)
            .putString(KEY_USERNAME, session.username)
            .putString(KEY_TOKEN, session.token)
            .putString(KEY_SESSION_DEVICE_ID, session.deviceId)
            .putString(KEY_DEVICE_NAME, session.deviceName)
            .putString(KEY_DEVICE_NAME_UPDATED_AT, session.deviceNameUpdatedAt)
            .remove(KEY_ACTIVE_DEVICE_ID)
            .apply()
    }

    @Synchronized
    fun getOrCreateDeviceId(): String =
        preferences.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_DEVICE_ID, it).apply()
        }

    /** Keeps the first active Android device, as the relay projection does, or none. */
    @Synchronized
    fun saveServerDevices(serverInstanceId: String, devices: List<PublicDevice>) {
        val active = devices.firstOrNull { it.platform == "android" && it.active }
        preferences.edit().apply {
            if (active == null) {
                remove(KEY_ACTIVE_DEVICE_ID)
            } else {
                putString(KEY_ACTIVE_SERVER_INSTANCE, serverInstanceId)
                putString(KEY_ACTIVE_DEVICE_ID, active.deviceId)
                putString(KEY_ACTIVE_DEVICE_NAME, active.name)
            }
        }.apply()
    }

    fun setCallAudioMode(mode: CallAudioMode) = audioModes.set(mode)

    fun setDirectCallEnabled(enabled: Boolean) = preferences.edit().putBoolean(KEY_DIRECT_CALL, enabled).apply()

    fun setDirectSmsEnabled(enabled: Boolean) = preferences.edit().putBoolean(KEY_DIRECT_SMS, enabled).apply()

    fun setPreferredSimSlot(slot: Int?) = preferences.edit().putInt(KEY_SIM_SLOT, slot ?: -1).apply()

    /**
     * Renames this phone last-writer-wins: a name typed here carries the current time, and one from
     * the computer its own time. True when the stored name or its time changed.
     */
    @Synchronized
    fun updatePairedDeviceName(name: String, updatedAt: String = Instant.now().toString()): Boolean {
        val paired = pairedSession() ?: return false
        val current = DeviceAliasRecord(paired.deviceName, paired.deviceNameUpdatedAt.orEmpty())
        val merged = DeviceAliasPolicy.merge(current, DeviceAliasRecord(name, updatedAt), paired.deviceName, updatedAt)
        if (merged == current) return false
        savePaired(paired.copy(deviceName = merged.name, deviceNameUpdatedAt = merged.updatedAt))
        saveAlias(merged)
        return true
    }

    /** Takes the computer's new LAN address when the offer is from the paired server instance. */
    @Synchronized
    fun updatePairedEndpoint(endpoint: DiscoveredComputer): Boolean {
        val paired = pairedSession() ?: return false
        val resolved = PairedReconnect.resolve(paired, listOf(endpoint)) ?: return false
        preferences.edit().putString(KEY_SERVER_URL, resolved.serverUrl).apply()
        return true
    }

    fun recordCallPermissionResult(isGranted: Boolean, shouldShowRationale: Boolean) {
        permissions.recordCallPermissionResult(Manifest.permission.CALL_PHONE, isGranted, shouldShowRationale)
    }

    fun beginCallPermissionRequest() = permissions.beginCallPermissionRequest(Manifest.permission.CALL_PHONE)

    fun markPermissionRequestAttempted(permission: String) = permissions.markRequested(permission)

    /** Logout: the session, the SIM choice and the active phone go; device id, name and settings stay. */
    @Synchronized
    fun clear() {
        preferences.edit()
            .remove(KEY_SERVER_URL).remove(KEY_SERVER_INSTANCE).remove(KEY_USERNAME).remove(KEY_TOKEN)
            .remove(KEY_SESSION_DEVICE_ID).remove(KEY_DEVICE_NAME).remove(KEY_DEVICE_NAME_UPDATED_AT)
            .remove(KEY_SIM_SLOT).remove(KEY_ACTIVE_DEVICE_ID)
            .apply()
    }

    private fun saveAlias(alias: DeviceAliasRecord) {
        preferences.edit().putString(KEY_ALIAS_NAME, alias.name).putString(KEY_ALIAS_UPDATED_AT, alias.updatedAt).apply()
    }

    private companion object {
        const val PREFERENCES = "brisaren-call-session"
        const val KEY_SERVER_URL = "server-url"
        const val KEY_SERVER_INSTANCE = "server-instance-id"
        const val KEY_USERNAME = "username"
        const val KEY_TOKEN = "token"
        const val KEY_SESSION_DEVICE_ID = "session-device-id"
        const val KEY_DEVICE_NAME = "device-name"
        const val KEY_DEVICE_NAME_UPDATED_AT = "device-name-updated-at"
        const val KEY_DEVICE_ID = "device-id"
        const val KEY_ALIAS_NAME = "alias-name"
        const val KEY_ALIAS_UPDATED_AT = "alias-updated-at"
        const val KEY_ACTIVE_SERVER_INSTANCE = "active-server-instance-id"
        const val KEY_ACTIVE_DEVICE_ID = "active-device-id"
        const val KEY_ACTIVE_DEVICE_NAME = "active-device-name"
        const val KEY_DIRECT_CALL = "direct-call-enabled"
        const val KEY_DIRECT_SMS = "direct-sms-enabled"
        const val KEY_SIM_SLOT = "preferred-sim-slot"
        const val KEY_CALL_AUDIO_MODE = "call-audio-mode"
    }
}

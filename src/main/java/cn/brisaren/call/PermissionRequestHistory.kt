/*
 * Stores per-permission request state through injected read and write functions, keeping storage
 * outside the class. Requested and permanent-denial flags apply only to SUPPORTED_PERMISSIONS,
 * while counts and previously-granted flags are kept only for CALL_PHONE. A request should run
 * beginCallPermissionRequest before recordCallPermissionResult, because the result step assumes
 * the stored count includes the current request.
 */
package cn.brisaren.call

import android.Manifest

/**
 * Omitted accessors read false or zero and drop writes, so counts and permanent denials are then
 * not kept.
 */
class PermissionRequestHistory(
    private val read: (String) -> Boolean,
    private val write: (String, Boolean) -> Unit,
    private val readPermanentDenied: (String) -> Boolean = { false },
    private val writePermanentDenied: (String, Boolean) -> Unit = { _, _ -> },
    private val readRequestCount: (String) -> Int = { 0 },
    private val writeRequestCount: (String, Int) -> Unit = { _, _ -> },
    private val readPreviouslyGranted: (String) -> Boolean = { false },
    private val writePreviouslyGranted: (String, Boolean) -> Unit = { _, _ -> }
) {
    // Unsupported permissions always read false, whatever storage holds.
    fun wasRequested(permission: String): Boolean = permission in SUPPORTED_PERMISSIONS && read(permission)

    fun markRequested(permission: String) {
        if (permission in SUPPORTED_PERMISSIONS) write(permission, true)
    }

    fun wasPermanentlyDenied(permission: String): Boolean =
        permission in SUPPORTED_PERMISSIONS && readPermanentDenied(permission)

    fun markPermanentlyDenied(permission: String) {
        if (permission in SUPPORTED_PERMISSIONS) writePermanentDenied(permission, true)
    }

    fun clearPermanentlyDenied(permission: String) {
        if (permission in SUPPORTED_PERMISSIONS) writePermanentDenied(permission, false)
    }

    /** Resets the CALL_PHONE request state once the permission is seen as granted. */
    fun observeCallPermission(permission: String, granted: Boolean) {
        if (permission != Manifest.permission.CALL_PHONE || !granted) return
        writeRequestCount(permission, 0)
        writePreviouslyGranted(permission, true)
        clearPermanentlyDenied(permission)
    }

    /** Marks CALL_PHONE as requested and increments its request count. */
    fun beginCallPermissionRequest(permission: String) {
        if (permission != Manifest.permission.CALL_PHONE) return
        markRequested(permission)
        // Example: a stored count of 2 becomes 3, which recordCallPermissionResult reads as 2
        // earlier requests.
        writeRequestCount(permission, (readRequestCount(permission) + 1).coerceAtMost(Int.MAX_VALUE))
    }

    /** Returns true when the denial is stored as permanent. */
    fun recordCallPermissionResult(
        permission: String,
        granted: Boolean,
        shouldShowRationale: Boolean
    ): Boolean {
        if (permission != Manifest.permission.CALL_PHONE) return false
        if (granted) {
            writeRequestCount(permission, 0)
            writePreviouslyGranted(permission, true)
            clearPermanentlyDenied(permission)
            return false
        }

        // The stored count includes this request, so a count of 3 means 2 earlier requests. A count
        // of 0 is kept at 0, never negative.
        val earlierRequests = (readRequestCount(permission) - 1).coerceAtLeast(0)
        // CallPermissionDenialPolicy decides permanence from the earlier-request count, the stored
        // past grant and the rationale flag.
        val denial = CallPermissionDenialPolicy.shouldPersistPermanentDenial(
            earlierRequests,
            readPreviouslyGranted(permission),
            shouldShowRationale
        )
        // Cleared after being read above, so only the first denial following a grant sees true.
        writePreviouslyGranted(permission, false)
        // Both branches overwrite the flag, so a non-permanent denial clears an earlier permanent
        // mark.
        if (denial) markPermanentlyDenied(permission)
        else clearPermanentlyDenied(permission)
        return denial
    }

    // Other permissions report 0 without reading storage.
    fun requestCount(permission: String): Int =
        if (permission == Manifest.permission.CALL_PHONE) readRequestCount(permission) else 0

    fun wasPreviouslyGranted(permission: String): Boolean =
        permission == Manifest.permission.CALL_PHONE && readPreviouslyGranted(permission)

    companion object {
        val SUPPORTED_PERMISSIONS: Set<String> = setOf(
            Manifest.permission.CALL_PHONE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE
        )
    }
}

/*
 * Pure functions that map activity eligibility, grant status, permanent denial and in-flight flags
 * to a permission action, and shouldRequestDirectCallPermission reuses runtimePermissionAction so
 * both agree.
 */
package cn.brisaren.call

object PermissionUiPolicy {
    fun directCallAction(activityEligible: Boolean): DirectCallPermissionAction =
        if (activityEligible) DirectCallPermissionAction.REQUEST else DirectCallPermissionAction.NOTIFICATION_FALLBACK

    fun runtimePermissionAction(
        activityEligible: Boolean,
        permissionGranted: Boolean,
        permanentlyDenied: Boolean,
        requestInFlight: Boolean
    ): RuntimePermissionAction = when {
        // Granted, pending or ineligible wins over permanent denial, so settings open only when a
        // request could otherwise be made.
        permissionGranted || requestInFlight || !activityEligible -> RuntimePermissionAction.NONE
        permanentlyDenied -> RuntimePermissionAction.OPEN_APP_SETTINGS
        else -> RuntimePermissionAction.REQUEST
    }

    fun shouldRequestDirectCallPermission(
        activityEligible: Boolean,
        permissionGranted: Boolean,
        permanentlyDenied: Boolean,
        requestInFlight: Boolean
    ): Boolean = runtimePermissionAction(
        activityEligible,
        permissionGranted,
        permanentlyDenied,
        requestInFlight
    ) == RuntimePermissionAction.REQUEST

    fun canRequestFromActivity(activityEligible: Boolean): Boolean = activityEligible

    /**
     * True only after a request was tried, stayed denied and no rationale shows, e.g. (false,
     * true, false) gives true.
     */
    fun shouldOpenAppSettings(
        permissionGranted: Boolean,
        requestAttempted: Boolean,
        shouldShowRationale: Boolean
    ): Boolean = requestAttempted && !permissionGranted && !shouldShowRationale
}

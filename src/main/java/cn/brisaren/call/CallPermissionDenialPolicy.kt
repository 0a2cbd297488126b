/*
 * Treats a denial as permanent only after an earlier request, when the permission was never
 * granted and no rationale is due.
 */
package cn.brisaren.call

object CallPermissionDenialPolicy {
    fun shouldPersistPermanentDenial(
        requestCountBeforeCurrentRequest: Int,
        permissionWasPreviouslyGranted: Boolean,
        shouldShowRationale: Boolean,
    ): Boolean =
        requestCountBeforeCurrentRequest > 0 &&
            !permissionWasPreviouslyGranted &&
            !shouldShowRationale
}

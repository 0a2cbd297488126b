/*
 * Filters server messages by connection generation and authentication, then turns the accepted
 * ones into callbacks. beginGeneration must run first for each connection: it records the
 * generation and the server instance id, and clears authentication. A Ready message then
 * authenticates that generation, after which group and device-presence messages reach the persist
 * and publish callbacks. All methods synchronize on the instance, so these fields change together
 * across threads.
 */
package cn.brisaren.call

internal class RelayMessageProjection(
    private val transitionState: RelayTransitionState,
    private val persistActiveAssignment: (String, List<PublicDevice>) -> Unit,
    private val publishDevices: (List<PublicDevice>, ActivePhoneAssignment?) -> Unit,
    private val publishGroup: (RelayGroup) -> Unit,
) {
    private var authenticated = false
    /**
     * Stays null until beginGeneration runs, so handle returns false for every message before
     * then.
     */
    private var currentGeneration: Long? = null
    private var serverInstanceId = ""

    @Synchronized
    fun beginGeneration(generation: Long, serverInstanceId: String) {
        currentGeneration = generation
        this.serverInstanceId = serverInstanceId
        authenticated = false
        transitionState.clearAuthentication()
    }

    @Synchronized
    fun handle(generation: Long, message: ServerMessage): Boolean {
        // Messages from any other generation are ignored and reported as unhandled.
        if (currentGeneration != generation) return false
        return when (message) {
            is ServerMessage.Ready -> {
                authenticated = true
                transitionState.markAuthenticated(generation)
                true
            }
            is ServerMessage.GroupUpdated -> {
                // Group and presence updates that arrive before Ready return false and publish
                // nothing.
                if (!authenticated) false
                else {
                    publishGroup(RelayGroup(message.pairingId, message.displayName, message.updatedAt))
                    true
                }
            }
            is ServerMessage.DevicePresence -> {
                if (!authenticated) false
                else {
                    // Only the first android device flagged active becomes the assignment; if
                    // there is none, a null assignment is published.
                    val activeAndroidDevice =
                        message.devices.firstOrNull { it.platform == "android" && it.active }
                    val activeAssignment = activeAndroidDevice?.let {
                        ActivePhoneAssignment(serverInstanceId, it.deviceId, it.name)
                    }
                    // Persists before publishing, keyed by the instance id given to
                    // beginGeneration.
                    persistActiveAssignment(serverInstanceId, message.devices)
                    publishDevices(message.devices, activeAssignment)
                    true
                }
            }
            else -> false
        }
    }

    /**
     * Returns true only after Ready has arrived for this same generation. For example,
     * beginGeneration(2) after Ready on generation 1 makes isAuthenticated(1) false.
     */
    @Synchronized
    fun isAuthenticated(generation: Long): Boolean =
        currentGeneration == generation && authenticated
}

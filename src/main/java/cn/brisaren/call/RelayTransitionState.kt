/*
 * Keeps thread-safe handshake state for a relay connection: an activation request, the
 * authenticated connection generation and one queued permission result. The activation request and
 * the permission result are held until some generation is authenticated. They are then handed out
 * once by consumeActivationIfReady and takePermissionResultIfReady. Every method synchronizes on
 * the instance.
 */
package cn.brisaren.call

internal class RelayTransitionState {
  private var activationRequested: Boolean = false
  private var authenticatedGeneration: Long? = null
  private var pendingPermissionResult: PendingPermissionResult? = null

  @Synchronized
  fun requestActivation() {
    activationRequested = true
  }

  @Synchronized
  fun hasActivationRequest(): Boolean = activationRequested

  @Synchronized
  fun markAuthenticated(generation: Long) {
    authenticatedGeneration = generation
  }

  @Synchronized
  fun clearAuthentication(generation: Long? = null) {
    // When a generation is given, this clears only if it still matches, so a stale connection
    // closing does not drop a newer session; clearing also discards the queued permission result.
    if (generation == null || authenticatedGeneration == generation) {
      authenticatedGeneration = null
      pendingPermissionResult = null
    }
  }

  @Synchronized
  fun isAuthenticated(generation: Long): Boolean {
    return authenticatedGeneration != null && authenticatedGeneration == generation
  }

  @Synchronized
  fun isAuthenticated(): Boolean = authenticatedGeneration != null

  @Synchronized
  fun authenticatedGeneration(): Long? = authenticatedGeneration

  @Synchronized
  fun queuePermissionResult(commandId: String, granted: Boolean) {
    // Only one result is kept, and a newer call replaces one that was not yet sent.
    pendingPermissionResult = PendingPermissionResult(commandId, granted)
  }

  @Synchronized
  fun pendingPermissionResultCommandId(): String? = pendingPermissionResult?.commandId

  @Synchronized
  fun cancelPermissionResult(commandId: String) {
    if (pendingPermissionResult?.commandId == commandId) {
      pendingPermissionResult = null
    }
  }

  @Synchronized
  fun takePermissionResultIfReady(): PendingPermissionResult? {
    if (authenticatedGeneration == null) return null
    val result = pendingPermissionResult ?: return null
    pendingPermissionResult = null
    return result
  }

  @Synchronized
  fun consumeActivationIfReady(send: (() -> Boolean)? = null): Boolean {
    if (!activationRequested || authenticatedGeneration == null) return false
    // If send returns false, the request stays set so a later call can try again.
    if (send != null && !send()) return false
    activationRequested = false
    return true
  }

  @Synchronized
  fun clear() {
    // Unlike clearAuthentication, this also drops the activation request.
    authenticatedGeneration = null
    activationRequested = false
    pendingPermissionResult = null
  }
}

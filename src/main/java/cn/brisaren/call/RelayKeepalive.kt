/*
 * Maps relay close codes and server error strings to either stopping the service or retrying. It
 * also pairs a CPU lock with a Wi-Fi lock so that both are taken together and released together.
 */
package cn.brisaren.call

/**
 * Only close code 4003 stops the service; every other code, including 4000, leads to a retry.
 */
internal fun relayTerminationForClose(code: Int): RelayTerminationAction =
    when (code) {
        RELAY_AUTHENTICATION_FAILURE_CODE -> RelayTerminationAction.STOP_SERVICE
        else -> RelayTerminationAction.RETRY
    }

/**
 * Only the two authentication error strings stop the service; any other string, including an empty
 * one, leads to a retry.
 */
internal fun relayTerminationForServerError(code: String): RelayTerminationAction =
    when (code) {
        "auth_failed", "unauthorized" -> RelayTerminationAction.STOP_SERVICE
        else -> RelayTerminationAction.RETRY
    }

internal fun isConnectionRepairClose(code: Int): Boolean =
    code == RELAY_CONNECTION_REPAIR_CLOSE_CODE

internal const val RELAY_AUTHENTICATION_FAILURE_CODE = 4003
internal const val RELAY_CONNECTION_REPAIR_CLOSE_CODE = 4000

internal class RelayKeepalive(
    private val cpu: ReleasableKeepaliveLock,
    private val wifi: ReleasableKeepaliveLock,
) {
    fun start() {
        // Returns early if either lock is already held, so a repeated start acquires nothing.
        if (cpu.isHeld || wifi.isHeld) return
        cpu.acquire()
        // Release the CPU lock again if the Wi-Fi lock cannot be taken.
        try {
            wifi.acquire()
        } catch (error: Throwable) {
            if (cpu.isHeld) cpu.release()
            throw error
        }
    }

    fun stop() {
        // Releases Wi-Fi before CPU, the reverse of acquisition. Each lock is checked first, so a
        // stop before start, or a second stop, releases nothing.
        if (wifi.isHeld) wifi.release()
        if (cpu.isHeld) cpu.release()
    }
}

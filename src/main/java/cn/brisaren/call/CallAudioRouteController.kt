/*
 * Requests the speaker when a direct call is submitted in ORDINARY_SPEAKER mode. It releases the
 * speaker when the call ends, when the service is destroyed, or when the mode switches to
 * BLUETOOTH_GREETING.
 */
package cn.brisaren.call

class CallAudioRouteController(
    private val mode: () -> CallAudioMode,
    private val platform: AudioRoutePlatform,
    private val canRequestSpeaker: () -> Boolean = { true },
) {
    private var speakerRequested = false

    fun onDirectCallSubmitted() {
        if (mode() == CallAudioMode.ORDINARY_SPEAKER && !speakerRequested && canRequestSpeaker()) {
            // If the platform refuses or throws, the flag stays false, so a later submit retries.
            speakerRequested = runCatching(platform::requestSpeaker).getOrDefault(false)
        }
    }

    fun onCallEnded() = release()

    fun onModeChanged(newMode: CallAudioMode) {
        if (newMode == CallAudioMode.BLUETOOTH_GREETING) {
            release()
        }
    }

    fun onServiceDestroyed() = release()

    private fun release() {
        if (!speakerRequested) return
        speakerRequested = false
        runCatching(platform::releaseSpeaker)
    }
}

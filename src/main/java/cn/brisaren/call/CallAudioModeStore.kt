/*
 * Stores the audio mode by enum name through injected read and write functions.
 */
package cn.brisaren.call

class CallAudioModeStore(
    private val read: () -> String?,
    private val write: (String) -> Unit,
) {
    fun get(): CallAudioMode = CallAudioMode.fromStored(read())

    fun set(mode: CallAudioMode) = write(mode.name)
}

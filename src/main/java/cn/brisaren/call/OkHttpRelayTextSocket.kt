/*
 * Adapts an OkHttp WebSocket to RelayTextSocket by forwarding each send call.
 */
package cn.brisaren.call

import okhttp3.WebSocket

internal class OkHttpRelayTextSocket(
    private val delegate: WebSocket,
) : RelayTextSocket {
    override fun send(payload: String): Boolean = delegate.send(payload)
}

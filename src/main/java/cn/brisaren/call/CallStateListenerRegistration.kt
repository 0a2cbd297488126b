/*
 * Abstracts registering an idle callback; register reports whether it succeeded.
 */
package cn.brisaren.call

interface CallStateListenerRegistration {
    fun register(onIdle: () -> Unit): Boolean
    fun unregister()
}

/*
 * Abstracts a keepalive lock that can be acquired, released and checked.
 */
package cn.brisaren.call

internal interface ReleasableKeepaliveLock {
  fun acquire()
  fun release()
  val isHeld: Boolean
}

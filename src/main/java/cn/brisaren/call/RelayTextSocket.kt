/*
 * Abstracts sending a text payload over a relay socket, with a boolean result for success.
 */
package cn.brisaren.call

interface RelayTextSocket {
  fun send(payload: String): Boolean
}

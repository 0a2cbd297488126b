/*
 * Lists the two outcomes when a relay connection ends: stop the service or retry.
 */
package cn.brisaren.call

enum class RelayTerminationAction {
  STOP_SERVICE,
  RETRY,
}

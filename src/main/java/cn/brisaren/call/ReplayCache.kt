/*
 * Accepts each command id once among the most recent maxEntries accepted ids, evicting the oldest
 * in insertion order. With the default of 128, the 129th distinct id evicts the first, which could
 * then be accepted again.
 */
package cn.brisaren.call

class ReplayCache(private val maxEntries: Int = 128) {
  private val seen = LinkedHashSet<String>()

  @Synchronized
  fun accept(commandId: String): Boolean {
    if (!seen.add(commandId)) return false
    while (seen.size > maxEntries) {
      seen.remove(seen.first())
    }
    return true
  }
}

/*
 * Records canceled command ids so that a permission result for a canceled command is not queued;
 * null or blank ids are ignored, and the set never shrinks.
 */
package cn.brisaren.call

internal class RepairCancellationBoundary {
  private val canceledCommandIds = mutableSetOf<String>()

  @Synchronized
  fun cancel(commandId: String?) {
    if (!commandId.isNullOrBlank()) canceledCommandIds += commandId
  }

  @Synchronized
  fun shouldQueuePermissionResult(commandId: String): Boolean {
    return commandId !in canceledCommandIds
  }
}

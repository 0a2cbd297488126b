/*
 * Loads the startup snapshot from the override when one is set and returns non-null, and otherwise
 * from the token store. The override is volatile, so a value set on one thread is visible to
 * others.
 */
package cn.brisaren.call

internal object RuntimeEntryLoaders {
  @Volatile
  var startupSnapshotOverride: (() -> AndroidStartupSnapshot?)? = null

  fun load(store: AndroidTokenStore): AndroidStartupSnapshot {
    return startupSnapshotOverride?.invoke() ?: store.loadStartupSnapshot()
  }

  fun clearOverride() {
    startupSnapshotOverride = null
  }
}

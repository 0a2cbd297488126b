/*
 * Outcome of a startup load: either the snapshot or the error that stopped it.
 */
package cn.brisaren.call

internal sealed interface AndroidStartupResult {
    data class Loaded(
        val snapshot: AndroidStartupSnapshot,
    ) : AndroidStartupResult

    data class Unavailable(
        val cause: Throwable,
    ) : AndroidStartupResult
}

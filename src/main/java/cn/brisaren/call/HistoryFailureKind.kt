/*
 * Classifies a history failure as one of two kinds.
 */
package cn.brisaren.call

enum class HistoryFailureKind {
    CORRUPT,
    UNAVAILABLE,
}

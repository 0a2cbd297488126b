/*
 * Enumerates the two kinds of recorded action: calls and text messages.
 */
package cn.brisaren.call

/** 历史动作。 */
enum class HistoryAction {
    CALL,
    SMS,
}

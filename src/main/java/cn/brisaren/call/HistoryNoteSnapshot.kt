/*
 * Holds the notes taken for one history scope and connection token.
 */
package cn.brisaren.call

data class HistoryNoteSnapshot(
    val scope: HistoryScope,
    val connection: HistoryConnectionToken,
    val notes: List<PrimaryNote>
)

/*
 * Holds a note and its update time text for one phone number.
 */
package cn.brisaren.call

data class PrimaryNote(
    val phoneNumber: String,
    val note: String,
    val updatedAt: String
)

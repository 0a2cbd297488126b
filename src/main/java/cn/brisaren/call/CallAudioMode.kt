/*
 * Defines the selectable call audio modes.
 */
package cn.brisaren.call

enum class CallAudioMode(val label: String) {
    ORDINARY_SPEAKER("普通拨号（自动免提）"),
    BLUETOOTH_GREETING("");

    companion object {
        val DEFAULT = ORDINARY_SPEAKER

        /**
         * Matches by constant name, so null or an unknown value falls back to DEFAULT.
         */
        fun fromStored(value: String?): CallAudioMode = entries.firstOrNull { it.name == value } ?: DEFAULT
    }
}

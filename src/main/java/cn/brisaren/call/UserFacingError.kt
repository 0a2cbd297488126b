package cn.brisaren.call

/**
 * The app speaks Chinese to its user: a message with Chinese text in it (the pairing failures, the
 * relay's own texts) is shown as it is; a blank or technical message gives way to the fallback.
 */
fun userFacingError(message: String?, fallback: String): String =
    message?.trim()?.takeIf { text -> text.any { it in '\u4e00'..'\u9fff' } } ?: fallback

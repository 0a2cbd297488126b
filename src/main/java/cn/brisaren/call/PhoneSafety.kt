/*
 * Turns typed phone text into a +-prefixed E.164 string or null, rejecting members of a fixed
 * blocked set even with a 00, + or 86 prefix; normalize ends with the same check isSafeE164 uses,
 * and displayNumber drops +86 from matching 11-digit numbers.
 */
package cn.brisaren.call

object PhoneSafety {
    private val emergency = setOf("110", "119", "120", "122")
    private val e164 = Regex("^\\+[1-9]\\d{6,14}$")

    fun normalize(value: String): String? {
        val raw = value.trim()
        if (raw.isEmpty() || raw.length > 100 || raw.contains('*') || raw.contains('#')) return null
        var number = raw.replace(Regex("[\\s().-]"), "")
        val compact = number.removePrefix("+").removePrefix("00")
        // Checked before any prefix is added, so "0086110" strips to "110" and is rejected here.
        if (compact in emergency || compact.removePrefix("86") in emergency) return null
        if (number.startsWith("+")) {
            // Already explicit. A leading + without a valid destination is rejected below.
        } else if (number.startsWith("00")) {
            number = "+$compact"
        } else if (Regex("1[3-9]\\d{9}").matches(compact)) {
            // Example: "138 0013 8000" becomes "+8613800138000"; any other unprefixed input
            // returns null.
            number = "+86$compact"
        } else return null
        return number.takeIf { it.matches(e164) && !isEmergency(it) }
    }

    fun displayNumber(value: String): String =
        value.removePrefix("+86").let { if (value.startsWith("+86") && it.matches(Regex("1[3-9]\\d{9}"))) it else value }

    fun isSafeE164(value: String): Boolean = value.matches(e164) && !isEmergency(value)

    private fun isEmergency(value: String): Boolean {
        val digits = value.filter { it.isDigit() }
        return digits in emergency || digits.removePrefix("86") in emergency
    }
}

/*
 * Sends an SmsCommand and reports SmsPartStatus values through onStatus.
 */
package cn.brisaren.call

interface DirectSmsGateway {
    fun send(request: SmsCommand, onStatus: (SmsPartStatus) -> Unit)
}

/*
 * Opens a composer for a command; false makes SmsExecutor post a notification.
 */
package cn.brisaren.call

interface SmsComposerGateway {

    fun open(request: SmsCommand): Boolean

}

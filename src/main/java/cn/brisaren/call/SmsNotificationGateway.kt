/*
 * Posts a notification that lets the user open the composer.
 */
package cn.brisaren.call

interface SmsNotificationGateway {

    fun post(request: SmsCommand)

}

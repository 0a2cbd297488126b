/*
 * Puts placing a phone call behind an interface.
 */
package cn.brisaren.call

interface TelecomGateway {
    fun placeCall(phoneNumber: String)
}

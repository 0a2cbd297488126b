/*
 * Used by DialExecutor to post a dial notification; exceptions become FAILED.
 */
package cn.brisaren.call

interface DialNotificationGateway {
    fun postDialNotification(phoneNumber: String)
}

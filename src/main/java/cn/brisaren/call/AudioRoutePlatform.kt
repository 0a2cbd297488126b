/*
 * Speaker routing abstraction in which requestSpeaker reports success as a Boolean.
 */
package cn.brisaren.call

interface AudioRoutePlatform {
    fun requestSpeaker(): Boolean
    fun releaseSpeaker()
}

/*
 * Lists the two audio routing API choices.
 */
package cn.brisaren.call

enum class AudioRouteApi { COMMUNICATION_DEVICE, LEGACY_SPEAKERPHONE }

/*
 * Turns the speaker on and off through AudioManager, choosing by SDK level between selecting a
 * communication device and the older speakerphone flag. requestSpeaker records what it changed,
 * and releaseSpeaker uses that record to undo the change and then clears it.
 */
package cn.brisaren.call

import android.content.Context
import android.media.AudioManager
import android.os.Build

class AndroidAudioRoutePlatform(context: Context) : AudioRoutePlatform {
  private val audioManager = context.getSystemService(AudioManager::class.java)
  private var communicationDeviceSelected = false
  private var previousSpeakerphoneOn: Boolean? = null

  override fun requestSpeaker(): Boolean {
    // Returns false if no device is found, if setCommunicationDevice refuses, or if any call
    // throws.
    return runCatching {
      when (audioRouteApi(Build.VERSION.SDK_INT)) {
        AudioRouteApi.COMMUNICATION_DEVICE -> {
          val device = selectBuiltInCommunicationDevice(
            audioManager.availableCommunicationDevices,
          ) { it.type } ?: return false
          if (audioManager.setCommunicationDevice(device)) {
            communicationDeviceSelected = true
          } else {
            return false
          }
        }

        AudioRouteApi.LEGACY_SPEAKERPHONE -> {
          // Only the first request saves the earlier flag, so a release after repeated requests
          // restores the state from before the first one.
          if (previousSpeakerphoneOn == null) {
            previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
          }
          @Suppress("DEPRECATION")
          audioManager.isSpeakerphoneOn = true
        }
      }
      true
    }.getOrDefault(false)
  }

  override fun releaseSpeaker() {
    runCatching {
      when (audioRouteApi(Build.VERSION.SDK_INT)) {
        AudioRouteApi.COMMUNICATION_DEVICE -> {
          if (communicationDeviceSelected) {
            audioManager.clearCommunicationDevice()
          }
        }

        AudioRouteApi.LEGACY_SPEAKERPHONE -> {
          previousSpeakerphoneOn?.let {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = it
          }
        }
      }
    }
    // Cleared even when the undo threw, so the next request starts from nothing.
    communicationDeviceSelected = false
    previousSpeakerphoneOn = null
  }
}

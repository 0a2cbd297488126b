/*
 * Watches the phone's call state and calls onIdle each time it reports idle. It uses
 * TelephonyCallback on Android 12 and later and PhoneStateListener before that. register keeps the
 * object it installed so that unregister can remove it and clear the field. Both methods return
 * quietly when there is no TelephonyManager.
 */
package cn.brisaren.call

import android.content.Context
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import java.util.concurrent.Executor

class AndroidCallStateListenerRegistration(
  context: Context,
  private val executor: Executor,
) : CallStateListenerRegistration {
  private val telephonyManager = context.getSystemService(TelephonyManager::class.java)
  private var telephonyCallback: TelephonyCallback? = null
  private var phoneStateListener: PhoneStateListener? = null

  /**
   * Returns false when there is no TelephonyManager or when registration throws. The listener is
   * stored only after registration has succeeded.
   */
  override fun register(onIdle: () -> Unit): Boolean {
    val manager = telephonyManager ?: return false
    // This SDK check must match the one in unregister so that the stored object is found again.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
          if (state == TelephonyManager.CALL_STATE_IDLE) {
            onIdle()
          }
        }
      }
      runCatching {
        // State changes are delivered on the given executor, so onIdle also runs there.
        manager.registerTelephonyCallback(executor, callback)
        telephonyCallback = callback
        true
      }.getOrDefault(false)
    } else {
      val listener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
          if (state == TelephonyManager.CALL_STATE_IDLE) {
            onIdle()
          }
        }
      }
      @Suppress("DEPRECATION")
      runCatching {
        manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
        phoneStateListener = listener
        true
      }.getOrDefault(false)
    }
  }

  override fun unregister() {
    val manager = telephonyManager ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      telephonyCallback?.let(manager::unregisterTelephonyCallback)
      telephonyCallback = null
    } else {
      @Suppress("DEPRECATION")
      phoneStateListener?.let { manager.listen(it, PhoneStateListener.LISTEN_NONE) }
      phoneStateListener = null
    }
  }
}

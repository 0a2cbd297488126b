/*
 * Lets a DisposableEffect detach a lifecycle observer: when the effect leaves composition or
 * restarts, dispose removes the observer from its owner's lifecycle.
 */
package cn.brisaren.call

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

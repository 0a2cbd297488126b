// Stand-in for androidx.activity.ComponentActivity (Google Maven only, not on Maven Central):
// an Activity that is a LifecycleOwner and hands permission results to registered launchers.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
    private val permissionCallbacks = mutableMapOf<Int, ActivityResultCallback<Map<String, Boolean>>>()

    /** The headless host made by androidx.activity.compose.setContent (an ImageComposeScene). */
    var composeHost: AutoCloseable? = null

    /** Only the contract the app uses: runtime permissions through Activity.requestPermissions. */
    fun registerForActivityResult(
        contract: ActivityResultContracts.RequestMultiplePermissions,
        callback: ActivityResultCallback<Map<String, Boolean>>,
    ): ActivityResultLauncher<Array<String>> {
        // Unlike the real ComponentActivity, whose registerForActivityResult accepts any contract,
        // this stub serves only RequestMultiplePermissions. It passes each launch straight to
        // Activity.requestPermissions.
        val requestCode = 0x4000 + permissionCallbacks.size
        permissionCallbacks[requestCode] = callback
        return object : ActivityResultLauncher<Array<String>>() {
            override fun launch(input: Array<String>) = requestPermissions(input, requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val callback = permissionCallbacks[requestCode] ?: return
        callback.onActivityResult(permissions.indices.associate { permissions[it] to (grantResults.getOrNull(it) == 0) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }
    override fun onStart() { super.onStart(); registry.handleLifecycleEvent(Lifecycle.Event.ON_START) }
    override fun onResume() { super.onResume(); registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
    override fun onPause() { registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); super.onPause() }
    override fun onStop() { registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP); super.onStop() }
    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        composeHost?.close()
        composeHost = null
        super.onDestroy()
    }
}

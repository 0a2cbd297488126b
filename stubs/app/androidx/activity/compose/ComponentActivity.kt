// Stand-in for androidx.activity.compose.setContent: hosts the composition in Compose desktop's
// headless ImageComposeScene, sized like the activity's display, its coroutines on the main
// Looper. Render with composeScene.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val metrics = resources.displayMetrics
    val scene = ImageComposeScene(
        width = metrics.widthPixels,
        height = metrics.heightPixels,
        density = Density(metrics.density, resources.configuration.fontScale),
        // Composition coroutines (rememberCoroutineScope, effects) resume on the main thread, as on Android.
        coroutineContext = Dispatchers.Main,
    )
    val activity = this
    scene.setContent { CompositionLocalProvider(LocalContext provides activity) { content() } }
    composeHost?.close()
    composeHost = AutoCloseable { scene.close() }
    scenes[this] = scene
}

private val scenes = java.util.WeakHashMap<ComponentActivity, ImageComposeScene>()

/** The scene that setContent made for this activity: render() it, send pointer and key events. */
val ComponentActivity.composeScene: ImageComposeScene
    get() = scenes[this] ?: error("setContent was not called")

// Stand-in for androidx.camera.view.PreviewView (a camera device's preview surface; Google Maven
// only). The screen shows its own placeholder box; this only hands out the surface provider.
package androidx.camera.view

import android.content.Context
import androidx.camera.core.Preview

class PreviewView(context: Context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}

// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (a camera device; Google Maven
// only). The host hands it frames (deliverFrame); they reach the ImageAnalysis bound while the
// lifecycle owner is started.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    private var owner: LifecycleOwner? = null
    private val bound = mutableListOf<UseCase>()

    @Synchronized
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        owner = lifecycleOwner
        bound += useCases
    }

    @Synchronized
    fun unbindAll() {
        bound.clear()
        owner = null
    }

    /** Plays the camera: one luminance frame (width x height bytes, no row padding). */
    fun deliverFrame(luma: ByteArray, width: Int, height: Int, rotationDegrees: Int = 0): Boolean {
        val targets = synchronized(this) {
            if (owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) != true) return false
            bound.filterIsInstance<ImageAnalysis>()
        }
        targets.forEach { it.deliver(Frame(luma, width, height, rotationDegrees)) }
        return targets.isNotEmpty()
    }

    private class Frame(luma: ByteArray, override val width: Int, override val height: Int, rotation: Int) : ImageProxy {
        override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override val buffer: ByteBuffer = ByteBuffer.wrap(luma)
            override val rowStride: Int = width
        })
        override val imageInfo: ImageInfo = object : ImageInfo {
            override val rotationDegrees: Int = rotation
        }
        override fun close() = Unit
    }

    /** The future getInstance returns: listeners run on their executor once the provider is ready. */
    class ProviderFuture internal constructor(private val provider: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        fun get(): ProcessCameraProvider = provider
    }

    companion object {
        /** The one camera of this process. */
        val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ProviderFuture = ProviderFuture(instance)
    }
}

// Stand-in for androidx.camera.core (a camera device; Google Maven only). Plain classes with the
// members the QR scanner calls: ImageAnalysis passes each frame that the camera stand-in
// (ProcessCameraProvider.deliverFrame) is handed to the analyzer bound to it.
package androidx.camera.core

import java.nio.ByteBuffer
import java.util.concurrent.Executor

interface UseCase

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
    }
}

class Preview private constructor() : UseCase {
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
        executor = null
    }

    /** Hands one frame to the analyzer on its executor; a frame with no analyzer is closed. */
    fun deliver(image: ImageProxy) {
        val target = analyzer
        val runOn = executor
        if (target == null || runOn == null) image.close() else runOn.execute { target.analyze(image) }
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun build(): ImageAnalysis = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

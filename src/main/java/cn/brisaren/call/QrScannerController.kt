/*
 * Binds a back-camera preview and a QR analyzer to a lifecycle, asynchronously once the camera
 * provider is ready. Each start opens a new lifecycle generation and delivery gate. stop
 * invalidates the generation so that a provider callback still in flight binds nothing, then
 * unbinds all use cases. resume reopens delivery after a decode, and close also shuts down the
 * analysis thread.
 */
package cn.brisaren.call

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors

class QrScannerController(private val context: Context) {
    /**
     * A single analysis thread, so frames are decoded one at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val lifecycleGate = QrScannerLifecycleGate()
    private var cameraProvider: ProcessCameraProvider? = null
    private var analysis: ImageAnalysis? = null
    private var deliveryGate: QrScanDeliveryGate? = null

    fun start(
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        onDecoded: (String) -> Unit,
    ) {
        val token = lifecycleGate.start()
        val gate = QrScanDeliveryGate()
        deliveryGate = gate
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            val provider = future.get()
            // Skipped when stop or a newer start has run since this start's token was taken.
            lifecycleGate.runIfCurrent(token) {
                cameraProvider = provider
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                val imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                imageAnalysis.setAnalyzer(executor, QrAnalyzer(gate, onDecoded))
                analysis = imageAnalysis
                // Clears any earlier bindings so that only this preview and analysis stay bound.
                provider.unbindAll()
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun stop() {
        lifecycleGate.stop()
        analysis?.clearAnalyzer()
        analysis = null
        deliveryGate = null
        cameraProvider?.unbindAll()
        cameraProvider = null
    }

    fun resume() {
        deliveryGate?.resume()
    }

    fun close() {
        stop()
        executor.shutdownNow()
    }
}

/*
 * Decodes QR codes from camera frames: each frame's luma plane is copied, rotated upright and
 * binarized for a QR-only reader, and the first non-blank text reaches onDecoded only if it claims
 * the shared delivery gate.
 */
package cn.brisaren.call

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

internal class QrAnalyzer(
    private val deliveryGate: QrScanDeliveryGate,
    private val onDecoded: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true))
    }

    override fun analyze(image: ImageProxy) {
        // After a delivery, frames are dropped unread, but each one still must be closed so the
        // camera can supply more.
        if (deliveryGate.isDelivered) {
            image.close()
            return
        }
        try {
            val frame = rotateLumaPlane(image.toLumaPlane(), image.width, image.height, image.imageInfo.rotationDegrees)
            val source = PlanarYUVLuminanceSource(
                frame.data,
                frame.width,
                frame.height,
                0,
                0,
                frame.width,
                frame.height,
                false,
            )
            val result = reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
            if (result.text.isNotBlank() && deliveryGate.claim()) onDecoded(result.text)
        } catch (_: Exception) {
            // normal no-QR frame
        } finally {
            // Runs on success and failure alike, so the reader's kept decode state never carries
            // into the next frame.
            reader.reset()
            image.close()
        }
    }
}

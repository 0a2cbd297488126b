/*
 * Copies the first image plane row by row into a width×height array, skipping any row padding that
 * rowStride adds.
 */
package cn.brisaren.call

import androidx.camera.core.ImageProxy

internal fun ImageProxy.toLumaPlane(): ByteArray {
    val plane = planes.first()
    val source = plane.buffer.duplicate()
    val output = ByteArray(width * height)
    for (row in 0 until height) {
        source.position(row * plane.rowStride)
        source.get(output, row * width, width)
    }
    return output
}

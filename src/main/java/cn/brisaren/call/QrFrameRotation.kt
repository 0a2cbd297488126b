/*
 * Rotates a tightly packed luma plane by a right-angle camera rotation into a new buffer, swapping
 * width and height for 90 and 270.
 */
package cn.brisaren.call

fun rotateLumaPlane(
    data: ByteArray,
    width: Int,
    height: Int,
    degrees: Int,
): RotatedLumaFrame {
    require(width > 0 && height > 0) { "亮度平面尺寸无效" }
    require(data.size == width * height) { "亮度平面数据长度无效" }
    // Normalizes negative or large angles, e.g. -90 becomes 270 and 450 becomes 90.
    val rotation = ((degrees % 360) + 360) % 360
    require(
        rotation == 0 ||
            rotation == 90 ||
            rotation == 180 ||
            rotation == 270,
    ) {
        "相机旋转角度无效"
    }
    val outputWidth = if (rotation == 90 || rotation == 270) height else width
    val outputHeight = if (rotation == 90 || rotation == 270) width else height
    val rotated = ByteArray(data.size)
    for (y in 0 until outputHeight) {
        for (x in 0 until outputWidth) {
            val sourceIndex = when (rotation) {
                0 -> y * width + x
                // Example: width 4, height 2 at 90 gives a 2 by 4 output whose first pixel comes
                // from index (2-1-0)*4+0 = 4, the start of the last source row.
                90 -> (height - 1 - x) * width + y
                180 -> (height - 1 - y) * width + (width - 1 - x)
                270 -> x * width + (width - 1 - y)
                else -> error("unreachable")
            }
            rotated[y * outputWidth + x] = data[sourceIndex]
        }
    }
    return RotatedLumaFrame(rotated, outputWidth, outputHeight)
}

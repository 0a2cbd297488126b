/*
 * Carries a luminance byte buffer together with its width and height.
 */
package cn.brisaren.call

data class RotatedLumaFrame(val data: ByteArray, val width: Int, val height: Int)

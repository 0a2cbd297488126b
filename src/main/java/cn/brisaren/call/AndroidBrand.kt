/*
 * Holds the application's display name as a compile-time constant.
 */
package cn.brisaren.call

object AndroidBrand {
  const val appName = "\u7c73\u996d\u901f\u62e8"
}

/*
 * Lists how a runtime permission is handled: request it, open app settings, or take no action.
 */
package cn.brisaren.call

enum class RuntimePermissionAction {
  REQUEST,
  OPEN_APP_SETTINGS,
  NONE,
}

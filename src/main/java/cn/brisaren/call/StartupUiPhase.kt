/*
 * Lists the phases the startup screen can be in.
 */
package cn.brisaren.call

enum class StartupUiPhase {
    INTERACTIVE_SHELL,
    ACCESS_CODE,
    PAIRED,
    UNAVAILABLE,
}

/*
 * Fixed set of three tabs: home, history and settings.
 */
package cn.brisaren.call

enum class AndroidTab {
    HOME,
    HISTORY,
    SETTINGS,
}

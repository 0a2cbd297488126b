/*
 * Goes home by invoking the supplied callback with AndroidTab.HOME.
 */
package cn.brisaren.call

object SettingsHeaderNavigation {
    fun goHome(onNavigate: (AndroidTab) -> Unit) {
        onNavigate(AndroidTab.HOME)
    }
}

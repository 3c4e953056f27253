/*
 * Manages how the app appears in the launcher when FlipboardManager reports isBoxer and the
 * user-wants-icon flag is set. refreshLauncherIcon is the entry point: outside first launch it may
 * broadcast a one-time home-screen shortcut install for LaunchActivity, then it sets the enabled
 * state of the LaunchActivityAliasForBriefing component. Both switches also depend on
 * ServiceConfig flags, and on whether an enabled "flipboard.app" package is found. The two
 * persisted flags are boolean preference delegates over globalSharedPrefs2.
 */
package flipboard.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import flipboard.app.R
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import flipboard.toolbox.boolPref

object ShortcutManager {

    /**
     * Set once the install broadcast is sent, so the shortcut is requested at most once while the
     * preference persists. Sending the broadcast does not confirm that a launcher added it.
     */
    private var hasInstalledShortcut: Boolean by AppPreferences.globalSharedPrefs2.boolPref()
    private var userWantsFlipboardIcon: Boolean by AppPreferences.globalSharedPrefs2.boolPref(defaultValue = true)
    
    /**
     * Skips when the package check reports installed, when an install was already requested, or
     * when the config does not allow it.
     */
    private fun shortcutInstaller (context: Context) {
        if (isShortcutInstalled(context)
            || hasInstalledShortcut
            || !ServiceConfig.getConfig().installFlipboardShortcutFromBriefing) {
            return
        }
        val shortcutIntent = Intent().setClassName(context, "flipboard.activities.LaunchActivity").apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("from_custom_shortcut", true)
        }

        // Install-shortcut broadcast that carries the launch intent, the app title and the app
        // icon resource for launchers that handle this action.
        Intent("com.android.launcher.action.INSTALL_SHORTCUT").run {
            putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
            putExtra(Intent.EXTRA_SHORTCUT_NAME, context.resources.getString(R.string.flipboard_app_title))
            putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.fl_app_icon))
            context.sendBroadcast(this);
        }

        hasInstalledShortcut = true
    }

    @JvmStatic fun refreshLauncherIcon() {
        try {
            if (FlipboardManager.getInstance().isBoxer && userWantsFlipboardIcon) {
                val context = FlipboardManager.getInstance().appContext

                if(!FlipboardManager.getInstance().isFirstLaunch) {
                    shortcutInstaller (context)
                }

                // The alias is enabled only when no enabled "flipboard.app" package is found, this
                // is not the first launch and the config allows it. Otherwise it goes back to
                // COMPONENT_ENABLED_STATE_DEFAULT, the state declared in the manifest.
                val enabledSetting = if (!isShortcutInstalled(context) &&
                    !FlipboardManager.getInstance().isFirstLaunch &&
                    ServiceConfig.getConfig().enableFlipboardIconInAppDrawerFromBriefing) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                }
                // DONT_KILL_APP keeps the running process alive while the component state changes.
                context.packageManager.setComponentEnabledSetting(
                    ComponentName(context.packageName, "flipboard.activities.LaunchActivityAliasForBriefing"),
                    enabledSetting,
                    PackageManager.DONT_KILL_APP
                )
            }
        } catch (ex: Exception) {
            // Any failure from the manager, config or package manager is reported rather than
            // thrown, so callers need no handling.
            reportException(ex)
        }
    }

    /**
     * Despite the name, this checks whether an enabled application with package "flipboard.app" is
     * installed.
     */
    fun isShortcutInstalled(context: Context): Boolean {
        // Starts as true, so if the package query throws, the result reads as installed:
        // shortcutInstaller returns early and the alias is set to its default state.
        var isShortcutInstalled = true
        try {
            isShortcutInstalled =
                    context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                        .any {
                            it.enabled && it.packageName == "flipboard.app"
                        }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return isShortcutInstalled
    }
}

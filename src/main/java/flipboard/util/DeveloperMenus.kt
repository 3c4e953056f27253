package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import flipboard.activities.DebugLayoutActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ReportIssueView
import flipboard.service.FlipboardManager
import flipboard.service.JiraClient
import flipboard.toolbox.observeOnMain

/**
 * The developer menus' hooks into push messaging: the last token is kept where the menus show it,
 * and a push whose payload names a developer-menu action is used up here instead of being shown.
 */
object DeveloperMenus {
    private const val KEY_FCM_TOKEN = "developer_fcm_token"
    private const val KEY_ACTION = "developer_menu_action"

    fun onFcmToken(context: Context, token: String?) {
        FlipboardManager.instance.sharedPrefs.edit().putString(KEY_FCM_TOKEN, token).apply()
        Logger.main.info("FCM token for %s: %s", context.packageName, token)
    }

    fun handleNotification(context: Context, data: Map<String, String>): Boolean {
        val action = data[KEY_ACTION] ?: return false
        Logger.main.info("Developer menu push for %s: %s", context.packageName, action)
        return true
    }

    /** Offers the developer screens: the section page-template browser and the issue report form. */
    fun open(activity: FlipboardActivity) {
        AlertDialog.Builder(activity).setItems(arrayOf("Layout templates", activity.getString(R.string.report_issue_title))) { _, which ->
            if (which == 0) activity.startActivity(Intent(activity, DebugLayoutActivity::class.java)) else reportIssue(activity)
        }.show()
    }

    /** The report form in a dialog: Send files the issue at the tracker and tells how that went. */
    private fun reportIssue(activity: FlipboardActivity) {
        val form = activity.layoutInflater.inflate(R.layout.report_issue, null) as ReportIssueView
        val dialog = AlertDialog.Builder(activity).setTitle(R.string.report_issue_title).setView(form)
                .setPositiveButton(R.string.report_issue_send, null).setNegativeButton(R.string.cancel_button, null).show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val issue = form.buildIssue() ?: return@setOnClickListener
            JiraClient.reportIssue(issue, null, null).observeOnMain().subscribe({ result ->
                activity.toastHelper.show(activity.getString(R.string.report_issue_sent, result.key))
                dialog.dismiss()
            }, { e -> activity.toastHelper.showError(activity.getString(R.string.report_issue_failed, e.message)) })
        }
    }
}

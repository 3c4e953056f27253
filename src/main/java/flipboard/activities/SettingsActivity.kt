package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import flipboard.app.R
import flipboard.util.ImageManager

/**
 * The settings screen: a list of the user's preferences, each a check box that is stored at once
 * in the app's preferences and applied where it is read.
 */
class SettingsActivity : FlipboardActivity() {
    override fun getScreenName(): String = "settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_screen)
        val listView = findViewById<ListView>(R.id.settings_listview)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // the last row opens the about screen
        val about = layoutInflater.inflate(android.R.layout.simple_list_item_1, listView, false) as TextView
        about.text = getString(R.string.about_screen_title)
        about.setOnClickListener { startActivity(Intent(this, AboutActivity::class.java)) }
        listView.addFooterView(about, null, false)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice,
                SettingsFragment.SETTINGS.map { getString(it.titleRes) })
        SettingsFragment.SETTINGS.forEachIndexed { index, setting ->
            listView.setItemChecked(index, sharedPreferences.getBoolean(setting.key, setting.defaultValue))
        }
        listView.setOnItemClickListener { _, _, position, _ ->
            val setting = SettingsFragment.SETTINGS[position]
            val checked = listView.isItemChecked(position)
            sharedPreferences.edit().putBoolean(setting.key, checked).apply()
            if (setting.key == SettingsFragment.PREF_ANIMATE_GIFS) {
                ImageManager.setAnimateGifs(checked)
            }
        }
    }
}

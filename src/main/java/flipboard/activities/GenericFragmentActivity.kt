/*
 * Builds a titled list screen from the intent's extras: createIntent stores the title, type and
 * navigation source, and onCreate reads them back; only type 2 fills the list, with the current
 * user's accounts.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.service.FlipboardManager

/** A screen of one list under a title; its type says what it lists (2: the user's accounts, one row per service). */
class GenericFragmentActivity : FlipboardActivity() {
    override fun getPageName() = "generic_fragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("extra_title")
        val list = ListView(this)
        // A missing type reads as -1, so it and any type but 2 show an empty list.
        if (intent.getIntExtra("extra_type", -1) == 2) {
            // Each row is the service then the screen name, or the name when the screen name is
            // null.
            val rows = FlipboardManager.instance.currentUser.accounts.values.map { it.service + ": " + (it.screenName ?: it.name) }
            list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        }
        setContentView(list)
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, title: String, type: Int, navFrom: String): Intent =
                Intent(context, GenericFragmentActivity::class.java).putExtra("extra_title", title).putExtra("extra_type", type).putExtra("extra_nav_from", navFrom)
    }
}

package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity

/**
 * The search screen on phones: the search box with its suggestions, typeahead and tabbed results.
 * [start] opens it, running the given query at once when there is one.
 */
class SearchPhoneActivity : FlipboardActivity() {

    override fun getScreenName(): String = "search"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }
        setContentView(SearchView(this, intent.getStringExtra(EXTRA_QUERY), false, null).contentView)
    }

    companion object {
        const val EXTRA_QUERY = "extra_search_query"

        @JvmStatic
        fun start(context: Context, query: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java).putExtra(EXTRA_QUERY, query)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}

/*
 * Lists section layout templates from SectionTemplateAdapter, as a two-column grid on tablets and
 * as a list otherwise. The same adapter supplies both the items and the click handling.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager

class DebugLayoutActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_screen)
        // A separate copy of the settings layout is inflated here and later set as the content,
        // replacing the one set above.
        val listSections = View.inflate(this, R.layout.settings_screen, null) as ViewGroup
        val adapter = SectionTemplateAdapter(this)

        if (FlipboardManager.getInstance().isTablet) {
            // On tablets the list view is removed from the container and a GridView is appended in
            // its place.
            listSections.removeView(listSections.findViewById(R.id.settings_listview))
            val templateGrid = GridView(this)
            templateGrid.adapter = adapter
            templateGrid.numColumns = 2
            templateGrid.onItemClickListener = adapter
            listSections.addView(templateGrid)
        } else {
            val listView = listSections.findViewById<ListView>(R.id.settings_listview)
            listView.adapter = adapter
            listView.onItemClickListener = adapter
        }

        setContentView(listSections)
        val flToolbar: FLToolbar = getFlToolbar()
        flToolbar.setTitle("Layout templates")
    }

    override fun getScreenName(): String {
        return "debug_layout"
    }
}

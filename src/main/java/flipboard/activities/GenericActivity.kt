/*
 * Hosts one Presenter, chosen by the integer extra_type in the launch intent. The layout is built
 * from the presenter's answers about toolbar, title and immersive mode, and its content view is
 * added to fragment_container. Type 0 gives ChangePasswordController. Any other value is reported
 * to CrashReporter and replaced by a presenter showing an empty layout, so the activity still
 * opens. Activity results and the page name are passed on to the presenter.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.util.CrashReporter

class GenericActivity : FlipboardActivity() {
    /**
     * Null only until onCreate assigns it; getPageName and onActivityResult both handle that case.
     */
    private var presenter: Presenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter: Presenter
        // -1 is the default when the extra is absent, so a missing type falls to the reporting
        // branch.
        when (intent.getIntExtra("extra_type", -1)) {
            0 -> presenter = ChangePasswordController(this)
            else -> {
                CrashReporter.reportException(IllegalArgumentException("Invalid presenter type for GenericActivity"))
                presenter = object : Presenter {
                    private val pageName = "empty_generic_presenter"

                    // Inflated with no parent, so the root's XML layout params are dropped;
                    // addView in onCreate then gives it fragment_container's default params.
                    @SuppressLint("InflateParams")
                    private val contentView = LayoutInflater.from(this@GenericActivity).inflate(R.layout.generic_empty, null)

                    override fun getPageName() = pageName
                    override fun getContentView(): View = contentView
                }
            }
        }
        this.presenter = presenter
        // Both layouts must contain fragment_container, because it is looked up after this branch.
        if (presenter.shouldShowToolbar()) {
            setContentView(R.layout.fragment_container_with_toolbar)
            val toolbar = findViewById<FLToolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            val title = presenter.getTitle()
            if (!title.isBlank()) {
                // as the activity's title, which onPostCreate puts on the toolbar
                setTitle(title)
            }
        } else {
            setContentView(R.layout.fragment_container)
        }
        immersive = presenter.isImmersive()
        val container = findViewById<ViewGroup>(R.id.fragment_container)
        container.addView(presenter.getContentView())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        this.presenter?.onActivityResult2(requestCode, resultCode, data)
    }

    override fun getPageName(): String {
        return presenter?.getPageName() ?: "unknown_generic"
    }

    /**
     * Only getPageName and getContentView must be implemented. By default a presenter gets a
     * toolbar, immersive mode and no title, and it ignores activity results.
     */
    interface Presenter {
        fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {}

        fun shouldShowToolbar(): Boolean {
            return true
        }

        fun isImmersive(): Boolean {
            return true
        }

        fun getTitle(): String {
            return ""
        }

        fun getPageName(): String
        fun getContentView(): View
    }

    companion object {
        fun start(context: Context, presenterType: Int) {
            context.startActivity(createIntent(context, presenterType))
        }

        fun createIntent(context: Context, presenterType: Int): Intent {
            val intent = Intent(context, GenericActivity::class.java)
            intent.putExtra("extra_type", presenterType)
            return intent
        }
    }
}

/*
 * Lists every section page template in an AdapterView and opens a fragment with the template's
 * JSON when a row is tapped. The full list comes from TemplateHelper.allTemplates. A lazily
 * computed subset, the templates that fit the activity's content view size in dp, decides whether
 * a row is marked unavailable and is passed to each preview. getView builds a fresh row layout on
 * every call, and onItemClick adds the description fragment over android.R.id.content.
 */
package flipboard.activities

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.TemplateHelper
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.json.JsonSerializer as JsonHelper

class SectionTemplateAdapter(val activity: FlipboardActivity) : BaseAdapter(), AdapterView.OnItemClickListener {
    private val templates: List<SectionPageTemplate>
    /**
     * Computed on first use rather than at construction, so the content view's size is read only
     * when a row is first drawn. Pixels are divided by density to get dp: 1080 px at density 2.75
     * gives 392 after toInt.
     */
    private val availableTemplates: List<SectionPageTemplate> by lazy {
        val density = activity.resources.displayMetrics.density;
        val dims = activity.contentView
        TemplateHelper.getTemplatesForSize((dims.width / density).toInt(), (dims.height / density).toInt())
    }
    private val itemSpacing: Int

    init {
        this.templates = TemplateHelper.allTemplates
        itemSpacing = activity.resources.getDimensionPixelSize(R.dimen.item_space)
    }

    /**
     * The count and positions come from the full template list, so templates that don't fit still
     * get a row.
     */
    override fun getCount() = templates.size

    override fun getItem(position: Int): Any = getTemplate(position)
    override fun getItemId(position: Int) = position.toLong()

    fun getTemplate(position: Int) = templates[position]

    /**
     * convertView is ignored, so every call inflates nothing and instead builds a new view tree
     * for the row.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val template = getTemplate(position)

        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        val padding = root.resources.getDimensionPixelSize(R.dimen.item_space_extra)
        root.setPadding(padding, padding, padding, padding)

        val nameView = FLStaticTextView(activity)
        nameView.text = "Name: ${template.getName()}"
        root.addView(nameView)

        val descriptionView = FLStaticTextView(activity)
        descriptionView.text = "Description: ${template.getDescription()}"
        root.addView(descriptionView)

        // Membership in the size-filtered list decides the extra label, and the same check is
        // passed to each preview below.
        val templateSupported = availableTemplates.contains(template)
        if (!templateSupported) {
            val unsupportedView = FLStaticTextView(activity)
            unsupportedView.text = "Unavailable for pagination on this device"
            root.addView(unsupportedView)
        }

        val imagesRow = LinearLayout(activity)
        imagesRow.orientation = LinearLayout.HORIZONTAL
        imagesRow.gravity = Gravity.CENTER_VERTICAL
        // Width 0 with weight 10 against the tablet detail view's 15 splits the row 2:3; on phones
        // the master view is the only weighted child and takes the whole width.
        val layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10f)

        val masterView = DetailView(activity, template, true, availableTemplates.contains(template))
        imagesRow.addView(masterView, layoutParams)
        if (FlipboardManager.instance.isTablet()) {
            val detailView = DetailView(activity, template, false, availableTemplates.contains(template))
            val detailLP = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 15f)
            detailLP.leftMargin = itemSpacing
            imagesRow.addView(detailView, detailLP)
        }
        root.addView(imagesRow)
        return root
    }

    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val template = getTemplate(position)

        // The fragment is added on top of the activity content rather than replacing it, so the
        // list stays underneath.
        val descriptionFragment = TemplateDescriptionFragment(template)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, descriptionFragment).commit()
    }

    /**
     * The template's JSON is kept in the arguments, so the system can make the fragment again
     * after a rotation or process death.
     */
    class TemplateDescriptionFragment() : FlipboardFragment() {
        /**
         * Stores the template as JSON under the key "template", which onCreateView reads back; the
         * empty primary constructor is the one used when the fragment is re-created.
         */
        constructor(template: SectionPageTemplate) : this() {
            arguments = Bundle().apply { putString("template", JsonHelper.toJson(template)) }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val description = FLStaticTextView(inflater.context)
            description.setBackgroundResource(R.color.background_light)
            // Shows the raw JSON string as the text; with no arguments the text is null.
            description.text = arguments?.getString("template")
            return description
        }
    }
}

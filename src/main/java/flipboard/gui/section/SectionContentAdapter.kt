/*
 * Binds a list of rows of three kinds into two layouts. Headers use the header layout, while add
 * rows and section items share the row layout, chosen through each row's viewType. setItems swaps
 * the list without notifying the RecyclerView, so the shown rows change only once a notify method
 * is called on the adapter. Binding branches on the row's class. It looks up the views anew on
 * every bind and resets their visibility, tint and listeners, because a recycled row view may come
 * from the other row kind.
 */
package flipboard.gui.section

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageManager

/** One row of the content guide's list. */
sealed class SectionRow(val viewType: Int)

/** A row inviting to add something (sources, contributors): icon, title and description. */
class AddRowItem(val title: String, val description: String, val iconRes: Int, val action: () -> Unit) : SectionRow(SectionContentAdapter.TYPE_ROW)

/** A group title, with an optional action text at its end (e.g. "Edit"). */
class SectionHeaderItem(val title: String?, val actionText: String? = null, val action: (() -> Unit)? = null) : SectionRow(SectionContentAdapter.TYPE_HEADER)

/**
 * A section to open: image (or [placeholderRes]; without an image, the icon of its [service]),
 * title and subtitle; an optional icon at its end runs [secondaryAction] (e.g. remove).
 */
class SectionItem(
        val title: String?,
        val subtitle: String?,
        val service: String? = null,
        val image: Image? = null,
        val placeholderRes: Int,
        val circleCrop: Boolean,
        val primaryAction: () -> Unit,
        val secondaryActionIcon: Int? = null,
        val secondaryActionTint: Int? = null,
        val secondaryAction: (() -> Unit)? = null) : SectionRow(SectionContentAdapter.TYPE_ROW)

/** Shows the rows of the content guide (and of the section picker). */
class SectionContentAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<SectionRow> = emptyList()

    /**
     * Keeps the given list as is, with no copy and no notify call.
     */
    fun setItems(items: List<SectionRow>) {
        this.items = items
    }

    override fun getItemCount() = items.size

    /**
     * The value is TYPE_HEADER or TYPE_ROW as set by the row's class, and onCreateViewHolder picks
     * the layout from it.
     */
    override fun getItemViewType(position: Int) = items[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any viewType other than TYPE_HEADER gets the row layout.
        val layout = if (viewType == TYPE_HEADER) R.layout.section_content_guide_header_row else R.layout.section_content_guide_row
        // The holder caches no views, so onBindViewHolder finds them by id on every bind.
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val row = items[position]
        if (row is SectionHeaderItem) {
            view.findViewById<TextView>(R.id.section_content_guide_header_row_title).text = row.title
            val action = view.findViewById<TextView>(R.id.section_content_guide_header_row_action)
            action.setTextOrHide(row.actionText)
            // The listener is replaced on every bind, so a recycled header never keeps another
            // header's action. A header with no action ignores taps.
            action.setOnClickListener { row.action?.invoke() }
            return
        }
        // Add rows and section items share these views, so each branch below sets every view it
        // uses.
        val imageView = view.findViewById<ImageView>(R.id.section_content_guide_row_image)
        val title = view.findViewById<TextView>(R.id.section_content_guide_row_title)
        val subtitle = view.findViewById<TextView>(R.id.section_content_guide_row_subtitle)
        val secondary = view.findViewById<ImageView>(R.id.section_content_guide_row_action)
        if (row is AddRowItem) {
            imageView.setImageResource(row.iconRes)
            title.text = row.title
            subtitle.setTextOrHide(row.description)
            // The secondary icon is hidden here because a recycled section item may have shown it.
            secondary.visibility = View.GONE
            view.setOnClickListener { row.action() }
        } else if (row is SectionItem) {
            title.text = row.title
            subtitle.setTextOrHide(row.subtitle)
            // The image is the row's own image if there is one. Otherwise it is the icon32URL of
            // the row's service config, and it is null when there is no service, no config or no
            // URL.
            val image = row.image ?: row.service?.let { FlipboardManager.instance.getConfigService(it)?.icon32URL }?.let { Image(it) }
            var request = ImageManager.with(view.context).placeholder(row.placeholderRes)
            // A new request is built on every bind, so the circle crop applies only to rows that
            // ask for it.
            if (row.circleCrop) request = request.circleCrop()
            request.load(image).into(imageView)
            view.setOnClickListener { row.primaryAction() }
            val icon = row.secondaryActionIcon
            if (icon == null) {
                secondary.visibility = View.GONE
            } else {
                secondary.visibility = View.VISIBLE
                secondary.setImageResource(icon)
                // The tint is a color resource resolved against the view's context. Without a
                // tint, the filter is cleared so a recycled view's earlier tint does not stay.
                row.secondaryActionTint?.let { secondary.setColorFilter(ContextCompat.getColor(view.context, it)) } ?: secondary.clearColorFilter()
                secondary.setOnClickListener { row.secondaryAction?.invoke() }
            }
        }
    }

    companion object {
        /**
         * AddRowItem and SectionItem both report TYPE_ROW, so only SectionHeaderItem gets the
         * header layout.
         */
        const val TYPE_HEADER = 0
        const val TYPE_ROW = 1
    }
}

package flipboard.gui.section

import flipboard.json.JsonSerializer
import flipboard.json.TypeToken
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager

/** The section page templates the app ships (assets/section_templates.json) and which of them fit a screen. */
object TemplateHelper {
    val allTemplates: List<SectionPageTemplate> by lazy {
        FlipboardManager.instance.appContext.assets.open("section_templates.json").use {
            JsonSerializer.fromJson(it.reader().readText(), object : TypeToken<List<SectionPageTemplate>>() {})
        }
    }

    /** The templates whose minimum size fits a content area of [widthDp] x [heightDp]. */
    fun getTemplatesForSize(widthDp: Int, heightDp: Int): List<SectionPageTemplate> =
            allTemplates.filter { it.minWidthDp <= widthDp && it.minHeightDp <= heightDp }
}

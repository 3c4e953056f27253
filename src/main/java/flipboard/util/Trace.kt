package flipboard.util

import flipboard.toolbox.AndroidUtil

/** Marks [label] in the system trace (what a step of the ad requests is doing). */
fun tr(label: String) = AndroidUtil.trace(label)

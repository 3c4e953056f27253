package flipboard.model

import flipboard.json.BaseModel

/** One counter of a profile or section (followers, magazines, ...) with its text. */
class Metric @JvmOverloads constructor(val type: String, val value: String? = null, val raw: Int = 0, val displayName: String? = null) : BaseModel()

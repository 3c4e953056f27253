package flipboard.model

import flipboard.json.BaseModel

/** A banner size asked of the ad network. */
class DfpAdSize(val width: Int, val height: Int) : BaseModel()

/*
 * Holds the list of ad units, which starts empty rather than null.
 */
package flipboard.model

import flipboard.json.BaseModel

class AdHints : BaseModel() {
    var units: List<AdUnit> = listOf()
}

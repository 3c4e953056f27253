/*
 * Describes one ad unit by id, type and an untyped key-value map, all nullable.
 */
package flipboard.model

import flipboard.json.BaseModel

class AdUnit : BaseModel() {
    var kvs: Map<String, Any>? = null
    var unit_id: String? = null
    var type: String? = null
}

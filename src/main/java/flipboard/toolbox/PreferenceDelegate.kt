/*
 * Common delegate type returned by preference-backed properties on any owner.
 */
package flipboard.toolbox

import kotlin.properties.ReadWriteProperty

interface PreferenceDelegate<T> : ReadWriteProperty<Any?, T>

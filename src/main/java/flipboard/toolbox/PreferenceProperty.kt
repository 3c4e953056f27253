/*
 * Binds a property to a SharedPreferences key through a getter and a setter pair. Reads query the
 * preferences on every access, and writes go through a fresh editor that is committed with apply.
 */
package flipboard.toolbox

import android.content.SharedPreferences
import kotlin.reflect.KProperty

@Suppress("UNCHECKED_CAST")
private class PreferenceProperty<T>(
        private val preferences: SharedPreferences,
        private val key: String?,
        private val defaultValue: T,
        private val getter: SharedPreferences.(key: String, defaultValue: T) -> T,
        private val setter: SharedPreferences.Editor.(key: String, value: T) -> SharedPreferences.Editor) : PreferenceDelegate<T> {

    /**
     * The key falls back to the property's name when none was given, and defaultValue is passed on
     * to the getter.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>) =
            preferences.getter(key ?: property.name, defaultValue)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // Each write opens its own editor, so one set changes only this key.
        preferences.edit()
                .setter(key ?: property.name, value)
                .apply()
    }
}

/** A Boolean property stored in these preferences under [key] (by default the property's name). */
fun SharedPreferences.boolPref(key: String? = null, defaultValue: Boolean = false): PreferenceDelegate<Boolean> =
        PreferenceProperty(this, key, defaultValue, SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean)

package flipboard.gui

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Spinner rows for every constant of an enum, in declaration order, each shown by its toString.
 */
class EnumAdapter<E : Enum<E>>(context: Context, enumClass: Class<E>) : ArrayAdapter<E>(context, android.R.layout.simple_spinner_item, enumClass.enumConstants) {
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}

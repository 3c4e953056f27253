/*
 * Adapts a lambda into an activity result listener that passes on only the returned Intent and
 * ignores the request and result codes.
 */
package flipboard.util

import android.content.Intent
import flipboard.activities.FlipboardActivity

internal class ActivityResultCallback(val onResult: (Intent?) -> Unit) : FlipboardActivity.ActivityResultListener {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        onResult(data)
    }
}

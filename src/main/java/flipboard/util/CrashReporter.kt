package flipboard.util

import com.crashlytics.android.Crashlytics

fun reportException(throwable: Throwable, message: String? = null) {
    // Set before logging so this report carries the message.
    Crashlytics.setString("extraInfo", message)
    Crashlytics.logException(throwable)
}

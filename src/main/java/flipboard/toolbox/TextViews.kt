package flipboard.toolbox

import android.widget.TextView

/** Shows [text], or hides the view when there is none (see [ObservableHelper.setTextOrHide]). */
fun TextView.setTextOrHide(text: CharSequence?) = ObservableHelper.setTextOrHide(this, text)

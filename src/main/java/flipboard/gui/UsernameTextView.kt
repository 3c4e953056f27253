package flipboard.gui

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import flipboard.app.R

/**
 * A name, followed by a badge when the account is verified.
 */
class UsernameTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Any verified type shows the badge; null or blank shows none.
     */
    fun setVerifiedType(verifiedType: String?) {
        val badge = if (verifiedType.isNullOrBlank()) 0 else R.drawable.vip_account
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, badge, 0)
    }
}

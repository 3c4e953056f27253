package flipboard.activities

import android.os.Bundle
import android.support.v4.app.Fragment
import flipboard.service.ServiceReloginHelper

/**
 * Signs in again, in place, to a service whose credentials stopped working (see
 * [ServiceReloginHelper]); the helper hears of a failure. The fragment removes itself when done.
 */
class SocialLoginFragment : Fragment() {
    enum class FragmentAction { RELOGIN_TO_FACEBOOK_SERVICE }

    private var reloginHelper: ServiceReloginHelper? = null

    fun initForRelogin(helper: ServiceReloginHelper, errorMessage: String?) {
        reloginHelper = helper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity ?: return
        if (arguments?.getSerializable("fragmentAction") == FragmentAction.RELOGIN_TO_FACEBOOK_SERVICE) {
            reloginService(activity, "facebook") { errorMessage ->
                if (errorMessage != null) {
                    reloginHelper?.onError(errorMessage)
                }
                fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            }
        }
    }
}

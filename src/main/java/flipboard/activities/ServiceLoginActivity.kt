package flipboard.activities

import android.app.Activity
import android.os.Bundle
import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.ServiceDialogs
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.SimpleSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import stubs.signin.SsoProvider

/**
 * Signs in to a service again (extra "service") when its credentials stopped working: the
 * service's sign-in hands over a new token, which the server takes for the user's account of
 * that service. Ends with RESULT_OK, or with an alert when the server refuses.
 */
class ServiceLoginActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = intent.getStringExtra("service")
        if (service == null) {
            finish()
            return
        }
        reloginService(this, service) { errorMessage ->
            if (errorMessage == null) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                ServiceDialogs.show(this, StringFormatter.format(getString(R.string.service_login_message), service), errorMessage, true)
            }
        }
    }

    override fun getPageName() = "service_login"
}

/**
 * Gets a new token from [service]'s sign-in and has the server sign the service in with it; the
 * user's services are updated from the answer. [onDone] gets null on success, else the message.
 */
internal fun reloginService(activity: Activity, service: String, onDone: (errorMessage: String?) -> Unit) {
    SsoProvider.signIn(activity, service, object : SsoProvider.Callback {
        override fun onToken(token: String?, secret: String?, username: String?) {
            FlipboardManager.instance.flapClient2.api.loginServiceWithToken(service, token, secret)
                    .subscribeOnIo()
                    .observeOnMain()
                    .subscribe(object : SimpleSubscriber<UserInfo>() {
                        override fun onNext(userInfo: UserInfo) {
                            if (userInfo.success) {
                                val info = userInfo.userInfo ?: userInfo
                                FlipboardManager.instance.currentUser.setServices(info.myServices, info.myReadLaterServices)
                                onDone(null)
                            } else {
                                onDone(userInfo.errormessage ?: activity.getString(R.string.please_try_again_later))
                            }
                        }

                        override fun onError(e: Throwable) {
                            onDone(activity.getString(R.string.please_try_again_later))
                        }
                    })
        }

        override fun onCancelled() {
            onDone(activity.getString(R.string.please_try_again_later))
        }
    })
}

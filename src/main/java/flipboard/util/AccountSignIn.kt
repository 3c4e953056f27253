/*
 * Signs a user in or creates an account against the server using a single sign-on token, a
 * password or stored credentials, and reports the outcome to a SignInResultListener. On the
 * isBoxer build, the token and password paths first upload any pending user state through
 * syncUserStateFirst. Outcomes go through onSignInSucceeded or onSignInFailed, which log analytics
 * or a usage error and then defer the listener call with runAfterSync. completeLaunch and
 * trackActivation finish the first-launch flow, and toSignInMethod maps service identifiers to the
 * SignInMethod used in tracking.
 */
package flipboard.util

import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.app.R
import flipboard.experiments.ExperimentManager
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.UserSessionManager
import flipboard.toolbox.EventListener
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.SimpleSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.usage.UsageEvent
import rx.Observable

object AccountSignIn {
    fun signInWithSsoToken(serviceIdentifier: String, token: String, alternateEmail: String?, smartLockIdToken: String?,
                           isLogin: Boolean, resultListener: SignInResultListener) {
        // This runs before the blank-token check, so an unsupported serviceIdentifier throws
        // IllegalArgumentException to the caller instead of reaching the listener.
        val signInMethod = toSignInMethod(serviceIdentifier)

        // isBlank also rejects tokens made only of whitespace, and reports the empty_token type
        // without making any request.
        if (token.isBlank()) {
            onSignInFailed(resultListener, signInMethod, null, UsageEvent.EventDataType.empty_token.name, isLogin)
            return
        }

        // isLogin selects loginWithSsoToken rather than connectWithSsoToken, and both get the same
        // four arguments; nothing is sent until the chain below is subscribed.
        val observable =
                if (isLogin) {
                    FlipboardManager.instance.flapClient2.api.loginWithSsoToken(serviceIdentifier, token, alternateEmail, smartLockIdToken)
                } else {
                    FlipboardManager.instance.flapClient2.api.connectWithSsoToken(serviceIdentifier, token, alternateEmail, smartLockIdToken)
                }

        // observeOnMain is applied after syncUserStateFirst, so an error from either the state
        // upload or the sign-in request reaches doOnError, which passes the exception message as
        // both the shown message and the error code.
        syncUserStateFirst(observable)
                .observeOnMain()
                .doOnNext { userInfo ->
                    if (userInfo == null) {
                        onSignInFailed(resultListener, signInMethod, "Unexpected null response from flap", "empty_flap_response", isLogin)
                    } else if (!userInfo.success) {
                        // errorcode is turned into a string for the usage event type, while
                        // errormessage goes to the listener.
                        onSignInFailed(resultListener, signInMethod, userInfo.errormessage, userInfo.errorcode.toString(), isLogin)
                    } else {
                        ExperimentManager.saveServerExperiments(userInfo.experiments)
                        // onEvent does not inspect result or extra, so the listener reports
                        // success whenever this callback fires; hasToc decides whether
                        // onSignInSucceeded logs logged_in or created_account.
                        FlipboardManager.instance.loginWithUserInfo(userInfo, object : EventListener<FlipboardManager, FlipboardManager.LoginResult, Any> {
                            override fun onEvent(type: FlipboardManager?, result: FlipboardManager.LoginResult?, extra: Any?) {
                                // Only the login path clears the first-launch flag here; the
                                // connect path leaves it set.
                                if (isLogin) {
                                    FlipboardManager.instance.clearFirstLaunch()
                                }
                                onSignInSucceeded(resultListener, signInMethod, userInfo.hasToc, null)
                            }
                        })
                    }
                }.doOnError { e: Throwable ->
                    onSignInFailed(resultListener, signInMethod, e.message, e.message, isLogin)
                }.subscribe(SimpleSubscriber())
    }

    /**
     * flatMap subscribes to the sign-in observable only after putState emits, so the sign-in
     * request waits for the upload; outside isBoxer the observable is returned unchanged.
     */
    private fun syncUserStateFirst(observable: Observable<UserInfo>): Observable<UserInfo> {
        // Ensure that we've put out current state before applying login.
        if (FlipboardManager.instance.isBoxer) {
            val user = FlipboardManager.instance.getCurrentUser()
            user.changeState {
                user.syncDisabled = true
                true
            }
            // The pending state is captured and then set to null on the user, so the same state is
            // not sent again; the captured value goes to putState.
            val pendingState = user.pendingUserState
            user.pendingUserState = null
            return user.putState(pendingState)
                    .doOnError { CrashReporter.reportException(RuntimeException("Error upsyncing state before creating an account", it)) }
                    .flatMap { observable }
        } else {
            return observable
        }
    }

    fun signInWithPassword(usernameOrEmail: String, password: String, alternateEmail: String?,
                           smartLockIdToken: String?, resultListener: SignInResultListener) {
        // The fromApp value sent to connect depends only on isBoxer.
        val fromApp = if (FlipboardManager.instance.isBoxer) "briefing_plus" else "flipboard"
        val observable = FlipboardManager.instance.flapClient2.api.connect(
                usernameOrEmail,
                alternateEmail,
                password,
                null,
                fromApp,
                smartLockIdToken)

        // The main-thread handlers wrap the connect request itself, and syncUserStateFirst wraps
        // the result, so the state upload is subscribed before connect.
        val loginObservable = observable.observeOnMain().doOnNext { userInfo ->
            if (userInfo == null) {
                // Failures here are tracked with a null error code and isLogin false, so the usage
                // event's nav_from is always signup.
                onSignInFailed(resultListener, SignInMethod.flipboard, "Unexpected null response from flap", null, false)
            } else if (!userInfo.success) {
                onSignInFailed(resultListener, SignInMethod.flipboard, userInfo.errormessage, null, false)
            } else {
                ExperimentManager.saveServerExperiments(userInfo.experiments)
                // Account data comes from the nested userInfo when present, otherwise from the
                // top-level response.
                val backendUserInfo = userInfo.userInfo ?: userInfo
                val userId = backendUserInfo.userid
                var user = FlipboardManager.instance.getCurrentUser()
                // For example, if the response userid is 42 and the current userId is "17", the
                // session switches to UserSessionManager("42") and that user is synced before
                // services and magazines are set; if they match, the existing user is updated in
                // place.
                if (userId.toString() != user.userId) {
                    FlipboardManager.instance.switchUser(UserSessionManager(userId.toString()))
                    user = FlipboardManager.instance.getCurrentUser()
                    user.sync()
                }

                user.setServices(backendUserInfo.myServices, backendUserInfo.myReadLaterServices)
                user.setMagazines(backendUserInfo.magazines)

                // hasSmartLockId follows whether a token was supplied and savedCredential is
                // false, so analytics records sign_in_hint whenever a token is present.
                val userCredentials = UserCredentials(usernameOrEmail, alternateEmail, password, smartLockIdToken, smartLockIdToken != null, false)
                onSignInSucceeded(resultListener, SignInMethod.flipboard, userInfo.hasToc, userCredentials)
                // Observers are notified once onSignInSucceeded returns; the listener itself runs
                // whenever runAfterSync schedules it.
                FlipboardManager.instance.getObservers().notifyObservers(FlipboardManager.Message.FLIPBOARD_ACCOUNT_CREATED, user)
            }
        }.doOnError { onSignInFailed(resultListener, SignInMethod.flipboard, null, null, false) }

        syncUserStateFirst(loginObservable).subscribe(EmptySubscriber())
    }

    fun signInWithCredentials(usernameOrEmail: String, password: String, smartLockIdToken: String?, isLogin: Boolean, resultListener: SignInResultListener) {
        // There is no alternate email, and savedCredential is false.
        val userCredentials = UserCredentials(usernameOrEmail, null, password, smartLockIdToken, smartLockIdToken != null, false)
        signInWithUserCredentials(userCredentials, isLogin, resultListener)
    }

    fun signInWithUserCredentials(userCredential: UserCredentials, isLogin: Boolean, resultListener: SignInResultListener) {
        FlipboardManager.instance.login(userCredential.email, userCredential.password, isLogin, {
            _, result, extra ->
            if (result === FlipboardManager.LoginResult.SUCCEEDED) {
                FlipboardManager.instance.clearFirstLaunch()
                onSignInSucceeded(resultListener, SignInMethod.flipboard, true, userCredential)
            } else {
                // ACCOUNT_DISABLED shows the extra text as delivered, and any result not listed
                // falls back to the generic retry string.
                val errorMessage: String? = when (result) {
                    FlipboardManager.LoginResult.OFFLINE -> FlipboardManager.instance.appContext.getString(R.string.fl_account_login_failed_offline_message)
                    FlipboardManager.LoginResult.MAINTENANCE -> FlipboardManager.instance.appContext.getString(R.string.under_construction_msg)
                    FlipboardManager.LoginResult.ACCOUNT_DISABLED -> extra as String?
                    FlipboardManager.LoginResult.WRONG_CREDENTIALS -> FlipboardManager.instance.appContext.getString(R.string.generic_unauthorized_err_msg)
                    else -> FlipboardManager.instance.appContext.getString(R.string.please_try_again_later)
                }

                onSignInFailed(resultListener, SignInMethod.flipboard, errorMessage, null, isLogin)
            }
        })
    }

    private fun onSignInSucceeded(resultListener: SignInResultListener, signInMethod: SignInMethod, isLoggedIn: Boolean, userCredentials: UserCredentials?) {
        // isLoggedIn true logs logged_in and false logs created_account; the method parameter is
        // the enum constant's name, such as google.
        val eventName = if (isLoggedIn) "logged_in" else "created_account"
        val analyticsLogger = FlipboardManager.instance.firebaseAnalytics
        val bundle = Bundle()
        bundle.putString("method", signInMethod.name)
        // The smart_lock_usage_type parameter is added only for credentials with hasSmartLockId,
        // as saved_credential or sign_in_hint depending on savedCredential.
        if (userCredentials != null && userCredentials.hasSmartLockId) {
            bundle.putString("smart_lock_usage_type", if (userCredentials.savedCredential) "saved_credential" else "sign_in_hint")
        }
        analyticsLogger.logEvent(eventName, bundle)
        // Analytics is logged at once, but the listener callback waits for runAfterSync.
        FlipboardManager.instance.runAfterSync {
            resultListener.onSignInResult(signInMethod, isLoggedIn, userCredentials)
        }
    }

    private fun onSignInFailed(resultListener: SignInResultListener, signInMethod: SignInMethod,
                               message: String?, errorCode: String?, isLogin: Boolean) {
        // The error code only feeds the usage event; the listener receives just the message, which
        // may be null.
        trackSignInError(errorCode, signInMethod, isLogin)

        FlipboardManager.instance.runAfterSync {
            resultListener.onSignInError(message)
        }
    }

    fun completeLaunch(alreadyLaunched: Boolean, navFrom: String) {
        // The onboarding state, activation tracking and default sections are applied only when
        // alreadyLaunched is false.
        if (!alreadyLaunched) {
            if (FlipboardManager.instance.isBoxer) {
                trackActivation(navFrom)
            } else {
                // Flipboard
                setOnboardingState(2)
            }
            FirstLaunchHelper.addDefaultSections()
        }

        // These cleanup steps run on every call, including when the launch was already completed.
        FlipboardManager.instance.clearFirstLaunch()
        FlipboardManager.instance.isRefreshPending = false
        FlipboardManager.instance.preferences.edit().remove("key_playstore_flipit_redirect").apply()
    }

    @JvmStatic
    fun trackActivation(navFrom: String) {
        // Sends a usage event, sets onboarding state 3, logs a Firebase activated event with the
        // source, and then sends an Adjust event, in that order.
        UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.firstlaunch).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
        setOnboardingState(3)

        val analyticsLogger = FlipboardManager.instance.firebaseAnalytics
        val bundle = Bundle()
        bundle.putString("source", navFrom)
        analyticsLogger.logEvent("activated", bundle)

        Adjust.trackEvent(AdjustEvent("ADJUST_ACTIVATION_EVENT_TOKEN"))
    }

    fun toSignInMethod(serviceIdentifier: String): SignInMethod {
        // "googleplus" maps to google, and no identifier maps to flipboard; anything not listed
        // throws.
        return when (serviceIdentifier) {
            "googleplus" -> SignInMethod.google
            "facebook" -> SignInMethod.facebook
            "twitter" -> SignInMethod.twitter
            "samsung" -> SignInMethod.samsung
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    @JvmStatic
    fun hasPendingAccount(): Boolean {
        // This is true if the current user has no account of its own, or if the pending-details
        // preference is set; when that key is absent it defaults to false.
        return FlipboardManager.instance.getCurrentUser().hasNoFlipboardAccount()
                || FlipboardManager.instance.preferences.getBoolean("pref_pending_account_details", false)
    }

    /** Whether an action that needs the app's own account must first send the user to sign in. */
    @JvmStatic
    fun isLoginRequired(): Boolean = hasPendingAccount()

    /**
     * Both construction sites in this object set hasSmartLockId from whether smartLockIdToken is
     * non-null and set savedCredential to false.
     */
    class UserCredentials(val email: String, val alternateEmail: String?, val password: String, val smartLockIdToken: String?, val hasSmartLockId: Boolean, val savedCredential: Boolean)

    /**
     * For each attempt that gets a response, one of these two methods is called, always through
     * runAfterSync.
     */
    interface SignInResultListener {
        fun onSignInResult(signInMethod: SignInMethod, isLoggedIn: Boolean, userCredentials: UserCredentials?)
        fun onSignInError(message: String?)
    }

    enum class SignInMethod {
        flipboard, facebook, google, samsung, twitter
    }

    fun trackSignInError(type: String?, signInMethod: SignInMethod, isLogin: Boolean) {
        // type may be null, and target_id holds the SignInMethod constant itself; nav_from is
        // signin for logins and signup otherwise.
        val event = UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(UsageEvent.CommonEventData.target_id, signInMethod)
        event.set(UsageEvent.CommonEventData.nav_from, if (isLogin) "signin" else "signup")
        event.submit()
    }
}

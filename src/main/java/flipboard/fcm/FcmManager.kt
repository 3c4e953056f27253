/*
 * Keeps the device's push token registered with flap for the signed-in user and routes incoming
 * push messages. Login, user changes and token refreshes all lead into registerWithFlap. It keeps
 * a persisted registered flag plus in-flight and pending flags, so one registration request runs
 * at a time and a request arriving mid-flight triggers one more attempt afterwards. Users for whom
 * isUserEligibleForFlap is true are not registered; their token, user changes and messages are
 * emitted as events instead. Other messages become scheduled local notifications.
 */
package flipboard.fcm

import android.content.Context
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import flipboard.json.JsonSerializer
import flipboard.model.NotificationMessage
import flipboard.notifications.NotificationScheduler
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.UserSessionManager
import flipboard.toolbox.boolPref
import flipboard.toolbox.events.BufferedSubject
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.DeveloperMenus
import flipboard.util.Logger
import flipboard.util.ShortcutManager

object FcmManager {
    private val log = Logger.getLogger("fcm")

    /**
     * Delegated to a boolean in the global shared preferences. It is cleared whenever the token or
     * the user changes, so the next call registers again.
     */
    private var fcmRegisteredWithFlap by AppPreferences.globalSharedPrefs2.boolPref()
    /**
     * True while a registration request is in flight; read and written under the FcmManager lock.
     */
    private var registeringWithFlap = false
    /**
     * Set when a registration is asked for while another is in flight, so that request does not
     * mark the device registered and a new one is started once it ends.
     */
    private var pendingRegistration = false
    private var suppressLocalNotification = false

    /**
     * Read from the instance-ID API on each access; null before a token has been issued.
     */
    val fcmToken: String?
        @JvmStatic get() = FirebaseInstanceId.getInstance().getToken()

    /**
     * Carries token, user-change and notification events for users routed away from flap
     * registration.
     */
    private val eventBus = BufferedSubject<FcmEvent>()

    fun onUserLogin(user: UserSessionManager) {
        registerWithFlap(user)
    }

    /**
     * Unregisters the previous user's token, clears the registered flag and emits the change, then
     * may register the new user. The eligibility check uses the default argument, which reads the
     * manager's current user rather than current.
     */
    fun onUserChanged(current: UserSessionManager, previous: UserSessionManager?) {
        if (previous != null) {
            unregisterWithFlap(previous)
        }

        fcmRegisteredWithFlap = false
        eventBus.emit(UserChangeEvent(current, previous, fcmToken))

        if (!isUserEligibleForFlap()) {
            registerWithFlap(current)
        }
    }

    /**
     * A new token has not reached the server yet, so the registered flag is cleared before the
     * token is routed.
     */
    fun onTokenRefreshed() {
        if (log.isEnabled) {
            // The main logger logs under the bare tag; any other logger appends ": " and its name
            // to it.
            Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                "Got a new token: $fcmToken, user anonymous: ${FlipboardManager.instance.currentUser.hasNoFlipboardAccount()}")
        }

        fcmRegisteredWithFlap = false
        if (isUserEligibleForFlap()) {
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "Sending token to Briefing")
            }
            eventBus.emit(FcmTokenEvent(fcmToken))
        } else {
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "Sending token to Flipboard")
            }
            registerWithFlap(FlipboardManager.instance.currentUser)
        }
        DeveloperMenus.onFcmToken(FlipboardManager.instance.appContext, FcmManager.fcmToken)
    }

    @JvmStatic
    fun registerCurrentUser() {
        registerWithFlap(FlipboardManager.instance.currentUser)
    }

    fun handleNotification(context: Context, data: Map<String, String>) {
        // Checks run in order. A message consumed by the developer menus is neither emitted nor
        // shown, and an eligible user's message is emitted without a local notification.
        if (DeveloperMenus.handleNotification(context, data)) {
            // Don't display this notification to the user
        } else if (isUserEligibleForFlap()) {
            // Pass events to Briefing
            eventBus.emit(NotificationEvent(context, data))
        } else if (canShowNotifications() && !suppressLocalNotification) {
            NotificationScheduler.schedule(context, buildNotificationMessage(data))
        }
    }

    /**
     * Copies string fields straight from the payload; missing keys leave them null.
     */
    private fun buildNotificationMessage(data: Map<String, String>): NotificationMessage {
        return NotificationMessage().apply {
            uid = data["uid"]
            title = data["title"]
            alert = data["alert"]
            actionURL = data["actionURL"]
            ignoreUid = data["ignoreUid"]
            smallImage = data["smallImage"]
            largeImage = data["largeImage"]

            // Each number is parsed in its own try. A bad dateSent such as "abc" is logged and
            // skipped, while expireAt is still read.
            try {
                data["dateSent"]?.also {
                    dateSent = it.toLong()
                }
            } catch (e: NumberFormatException) {
                Logger.main.warnThrowable(e)
            }

            this.usage_event_type = data["usage_event_type"]
            this.flab_cell_id = data["flab_cell_id"]
            this.flab_experiment_id = data["flab_experiment_id"]

            try {
                data["expireAt"]?.also {
                    expireAt = it.toLong()
                }
            } catch (e: NumberFormatException) {
                Logger.main.warnThrowable(e)
            }

            // A group JSON that deserializes to null leaves group unchanged.
            data["group"]?.also {
                JsonSerializer.fromJson(it, NotificationMessage.Group::class.java)?.also {
                    group = it
                }
            }
        }
    }

    /**
     * True only for a boxer build whose user has no account; such users are kept off flap
     * registration.
     */
    private fun isUserEligibleForFlap(user: UserSessionManager = FlipboardManager.instance.currentUser): Boolean {
        return FlipboardManager.instance.isBoxer() && user.hasNoFlipboardAccount()
    }

    /**
     * False only when the build is boxer and the shortcut is installed.
     */
    private fun canShowNotifications(): Boolean {
        return !FlipboardManager.instance.isBoxer() || !ShortcutManager.isShortcutInstalled(FlipboardManager.instance.appContext)
    }

    /**
     * Locks the FcmManager object, the same lock the request callbacks take with
     * synchronized(FcmManager).
     */
    @Synchronized
    private fun registerWithFlap(user: UserSessionManager) {
        val registrationToken = fcmToken
        // With no token there is nothing to send; a later token refresh calls back in.
        if (registrationToken == null) {
            log.debug("FCM token is null when trying to register")
            return
        }
        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                "Trying to register with flap, already registered: $fcmRegisteredWithFlap, already registering something else: $registeringWithFlap")
        }
        // A call during an in-flight request is recorded, so the running request won't set the
        // registered flag and a new attempt follows.
        if (registeringWithFlap && !fcmRegisteredWithFlap) {
            pendingRegistration = true
        }
        if (fcmRegisteredWithFlap || registeringWithFlap) {
            return
        }
        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                "User logged in: ${user.isLoggedIn}, can show ${canShowNotifications()}")
        }
        // Logged-out, eligible or notification-blocked users are skipped without touching the
        // flags.
        if (user.isLoggedIn && canShowNotifications() && !isUserEligibleForFlap(user)) {
            registeringWithFlap = true
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "Actually starting to register with flap")
            }
            FlipboardManager.instance.flapClient2
                .notifications()
                .registerNotificationToken(registrationToken)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .compose(FlipboardManager.instance.networkManager2.transformer("register fcm token"))
                .doOnCompleted(rx.functions.Action0 {
                    synchronized(FcmManager) {
                        // If another call came in while this request ran, the flag stays false so
                        // the retry in doOnTerminate is not cut short.
                        if (!pendingRegistration) {
                            fcmRegisteredWithFlap = true
                        }
                    }
                    if (log.isEnabled) {
                        Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "Successfully registered with flap")
                    }
                })
                .doOnError(rx.functions.Action1 { e: Throwable ->
                    Logger.main.warn("registerNotification failed: %s", e)
                })
                .doOnTerminate(rx.functions.Action0 {
                    // Runs after success or error. The pending flag is read and cleared under the
                    // lock. The retry then happens outside the lock via registerCurrentUser, which
                    // re-enters registerWithFlap for whoever is current at that moment.
                    val retry = synchronized(FcmManager) {
                        registeringWithFlap = false
                        pendingRegistration.also { pendingRegistration = false }
                    }
                    if (retry) {
                        registerCurrentUser()
                    }
                })
                .subscribe(EmptySubscriber())
        }
    }

    private fun unregisterWithFlap(user: UserSessionManager) {
        // Only logged-in users are unregistered; this request leaves the registration flags
        // untouched.
        if (user.isLoggedIn) {
            FlipboardManager.instance.flapClient2
                .notifications()
                .unregisterNotificationToken(user.userId, fcmToken)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .doOnCompleted(rx.functions.Action0 {
                    if (log.isEnabled) {
                        Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "Device unregistered on server: $user")
                    }
                })
                .doOnError(rx.functions.Action1 { e: Throwable ->
                    Logger.main.warn("unregisterNotification failed: %s", e)
                })
                .subscribe(EmptySubscriber())
        }
    }
}

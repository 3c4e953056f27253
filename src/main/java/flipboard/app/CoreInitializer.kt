/*
 * Bootstraps the app's core services once per process, starting from the provider's onCreate. In
 * order, initialize sets up Firebase, logging, JSON classes, Stetho, the FlipboardManager
 * singleton, experiments, Adjust lifecycle tracking, and the usage and widget managers, since
 * later steps read FlipboardManager.instance. The initialized flag turns repeat calls into no-ops,
 * and the Button SDK and remote config steps come after it. Any failure is rethrown wrapped, and
 * the message names the thread when the call was not on the main thread.
 */
package flipboard.app

import android.content.ContentProvider
import android.content.ContentValues
import android.app.Application
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.rallelio.sdk.Button
import rx.functions.Func0
import flipboard.core.BuildConfig
import flipboard.experiments.ExperimentManager
import flipboard.experiments.RemoteConfig
import flipboard.json.JsonSerializer
import flipboard.model.TocSection
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.CrashReporter
import flipboard.util.Logger
import flipboard.widget.FlipboardWidgetManager

/**
 * This [android.content.ContentProvider] is used to initialize stuff before app startup.
 */
class CoreInitializer : ContentProvider() {

    /**
     * Returning true tells the system the provider loaded.
     */
    override fun onCreate(): Boolean {
        initialize(context!!)
        return true
    }

    /**
     * The provider serves no data: queries and type lookups return null, and delete and update
     * report zero rows.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    companion object Bootstrapper {
        private var configured = false
        private var initialized = false

        @JvmStatic
        fun initialize(context: Context) {
            if (!initialized) {
                try {
                    val appContext = context.applicationContext
                    FirebaseApp.initializeApp(appContext)
                    com.google.firebase.perf.FirebasePerformance.getInstance().isPerformanceCollectionEnabled()
                    Logger.attachContext(appContext)
                    JsonSerializer.registerClasses(
                            TocSection::class.java,
                            UserState.Data::class.java,
                            UserState.MutedAuthor::class.java)
                    BuildConfig.STETHO.initialize(appContext)

                    // Handler() binds to the calling thread's looper, and that same thread is
                    // recorded as the main thread, so this must run on the main thread.
                    val mainHandler = Handler()
                    val mainThread = Thread.currentThread()
                    FlipboardManager(appContext, mainHandler, mainThread, BuildConfig.STETHO.createHttpClient()).initialize()
                    // Experiments and usage setup read FlipboardManager.instance, so they must
                    // follow the manager's initialize call.
                    ExperimentManager.loadExperiments(FlipboardManager.instance.sharedPrefs)
                    (appContext as? Application)?.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())

                    FlipboardUsageManager(appContext, FlipboardManager.instance.networkManager2.getHttpClient())

                    UsageEvent.getUsageManager = Func0 { FlipboardUsageManager.instance }
                    FlipboardWidgetManager(appContext)

                    // Set before the Button SDK step, so a Button failure, which is reported
                    // rather than thrown, cannot make initialization rerun. A failure in any
                    // earlier step leaves the flag false, and a later call starts over.
                    initialized = true

                    if (configured) {
                        BuildConfig.STETHO.enableDebugger(context)
                    }

                    try {
                        Button.configure(context, RemoteConfig.buttonSdkAppId, ConfigureCallback)
                    } catch (t: Throwable) {
                        CrashReporter.reportException(RuntimeException("Error initializing Button SDK", t))
                    }

                    RemoteConfig.activateOnComplete()

                } catch (t: Throwable) {
                    // The wrapped message names the wrong thread when the call was off the main
                    // looper's thread, for example a background thread failing at Handler().
                    val current = Thread.currentThread()
                    val main = Looper.getMainLooper().thread
                    throw when {
                        main != current -> RuntimeException("Called from wrong thread ($current instead of $main)", t)
                        else -> RuntimeException("Something went wrong while initializing", t)
                    }
                }
            }
        }

        /**
         * Errors passed to the configure callback only go to the crash reporter.
         */
        private object ConfigureCallback : Button.OnConfigureListener {
            override fun onComplete(error: Throwable?) {
                if (error != null) {
                    CrashReporter.reportException(error)
                }
            }
        }
    }
}

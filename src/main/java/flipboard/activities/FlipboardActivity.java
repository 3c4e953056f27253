package flipboard.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * Base of the app's screens: the managers they use, the page name their usage events carry,
 * activity results delivered to listeners, managed dialogs, toasts, and rx streams bound to the
 * screen's life.
 */
public class FlipboardActivity extends AppCompatActivity {
    private static final List<WeakReference<FlipboardActivity>> instances = new ArrayList<WeakReference<FlipboardActivity>>();

    public final FlipboardManager flipboardManager = FlipboardManager.getInstanceOrCreate();
    public final Logger log = Logger.getLogger("activity");
    public final SharedPreferences sharedPreferences = flipboardManager.getSharedPrefs();
    public final Toaster toaster = new Toaster();
    public final LifecycleProvider lifecycleProvider = new LifecycleProvider();

    public boolean showToolbar = true;
    public boolean immersive;
    public boolean defaultBehaviorEnabled = true;
    public boolean shouldCheckFirstLaunch = true;
    public boolean skipCreate;
    public String launchedBy;
    public boolean launchedFromOutside;
    public boolean launchedInsideApp;

    private boolean active;
    private boolean sectionMode;
    private boolean loading;
    private Dialog progressDialog;
    private flipboard.flip.FlipView flipView;
    private BottomSheetLayout bottomSheetLayout;
    private final List<Dialog> managedDialogs = new ArrayList<Dialog>();
    private final SparseArray<ActivityResultListener> resultListeners = new SparseArray<ActivityResultListener>();

    /**
     * Receives the result of an activity started with a listener.
     */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface Callback<T> {
        void call(T t);
    }

    /**
     * Shows short messages of this screen.
     */
    public class Toaster {
        public void show(String message) {
            Toast.makeText(FlipboardActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        public void showError(String message) {
            Toast.makeText(FlipboardActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ends rx streams bound to this screen when it is destroyed.
     */
    public static class LifecycleProvider {
        private final BehaviorSubject<Boolean> destroyed = BehaviorSubject.create(false);

        public <T> Observable.Transformer<T, T> bindTransformer() {
            return new Observable.Transformer<T, T>() {
                @Override
                public Observable<T> call(Observable<T> observable) {
                    return observable.takeUntil(destroyed.filter(new rx.functions.Func1<Boolean, Boolean>() {
                        @Override
                        public Boolean call(Boolean isDestroyed) {
                            return isDestroyed;
                        }
                    }));
                }
            };
        }
    }

    /**
     * Calls back every live instance of the given screen class.
     */
    public static <T extends FlipboardActivity> void forEachInstance(Class<T> type, Callback<T> callback) {
        List<FlipboardActivity> live = new ArrayList<FlipboardActivity>();
        synchronized (instances) {
            for (WeakReference<FlipboardActivity> ref : instances) {
                FlipboardActivity activity = ref.get();
                if (activity != null && type.isInstance(activity)) {
                    live.add(activity);
                }
            }
        }
        for (FlipboardActivity activity : live) {
            callback.call(type.cast(activity));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (instances) {
            instances.add(new WeakReference<FlipboardActivity>(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        flipboardManager.getNetworkManager2().setPaused(false);
        flipboardManager.getCrashInfo().lastEnteredScreen = getPageName();
        if (homeActivity) {
            onCarouselRefresh();
        }
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        lifecycleProvider.destroyed.onNext(true);
        for (Dialog dialog : new ArrayList<Dialog>(managedDialogs)) {
            dismissDialog(dialog);
        }
        synchronized (instances) {
            for (int i = instances.size() - 1; i >= 0; i--) {
                FlipboardActivity activity = instances.get(i).get();
                if (activity == null || activity == this) {
                    instances.remove(i);
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Whether the screen is resumed and can show dialogs.
     */
    public boolean isActive() {
        return active && !isFinishing();
    }

    /** Whether the screen is still there to show results on: not finishing or destroyed. */
    public boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    public flipboard.gui.AlertHelper alertHelper() {
        return new flipboard.gui.AlertHelper(this);
    }

    // Page name: each screen overrides one of these names; all of them give the same answer.

    public String getPageName() {
        return getScreenName();
    }

    public String getScreenName() {
        return getPageId();
    }

    public String getPageId() {
        return getActivityName();
    }

    public String getActivityName() {
        return getUsageName();
    }

    public String getUsageName() {
        return getClass().getSimpleName();
    }

    public Section getCurrentSection() {
        return null;
    }

    public List<FeedItem> getCurrentItems() {
        return null;
    }

    /** The item groups (pages) this screen shows, when it lays its items out in pages. */
    public List<flipboard.gui.section.Group> getCurrentGroups() {
        return null;
    }

    public void setSectionMode(boolean sectionMode) {
        this.sectionMode = sectionMode;
    }

    public boolean isSectionMode() {
        return sectionMode;
    }

    public View getContentView() {
        ViewGroup content = findViewById(android.R.id.content);
        return content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
    }

    /**
     * The layer over this screen's content that shows bottom sheets; made on first use and put
     * back on top when the content was replaced since.
     */
    public BottomSheetLayout getBottomSheetLayout() {
        if (bottomSheetLayout == null) {
            bottomSheetLayout = new BottomSheetLayout(this);
        }
        if (bottomSheetLayout.getParent() == null) {
            ViewGroup content = findViewById(android.R.id.content);
            content.addView(bottomSheetLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return bottomSheetLayout;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    public Toaster getToastHelper() {
        return toaster;
    }

    public Toaster messageDisplay() {
        return toaster;
    }

    public Toaster getMessageHelper() {
        return toaster;
    }

    // Activity results

    public void startActivityWithListener(Intent intent, int requestCode, ActivityResultListener listener) {
        startActivityForResult(intent, requestCode, listener, null);
    }

    public void startActivityForResult(Intent intent, int requestCode, ActivityResultListener listener, Bundle options) {
        resultListeners.put(requestCode, listener);
        startActivityForResult(intent, requestCode, options);
    }

    public void startActivityForResult(Intent intent, int requestCode, ActivityResultListener listener) {
        startActivityForResult(intent, requestCode, listener, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener = resultListeners.get(requestCode);
        if (listener != null) {
            resultListeners.remove(requestCode);
            listener.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Dialogs

    /**
     * Shows the dialog while the screen is active and dismisses it with the screen.
     */
    public void showManagedDialog(Dialog dialog) {
        if (!isFinishing()) {
            managedDialogs.add(dialog);
            dialog.show();
        }
    }

    public void dismissManagedDialog(DialogInterface dialog) {
        if (dialog instanceof Dialog) {
            dismissDialog((Dialog) dialog);
        } else if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void dismissDialog(Dialog dialog) {
        if (dialog != null) {
            managedDialogs.remove(dialog);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        if (dialog == progressDialog) {
            progressDialog = null;
        }
    }

    /** A progress dialog of this screen, shown as the screen's one progress dialog. */
    public ProgressDialogBuilder progressDialog() {
        return new ProgressDialogBuilder();
    }

    public class ProgressDialogBuilder {
        private final flipboard.gui.dialog.FlipboardProgressDialog dialog = new flipboard.gui.dialog.FlipboardProgressDialog(FlipboardActivity.this, null);

        public ProgressDialogBuilder setMessage(int messageRes) {
            dialog.setMessage(getString(messageRes));
            return this;
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public void show() {
            showProgressDialog(dialog);
        }
    }

    public void showDialog(android.support.v7.app.AlertDialog.Builder builder) {
        showManagedDialog(builder.create());
    }

    /** The flip view that shows this screen's pages. */
    public void attachFlipView(flipboard.flip.FlipView flipView) {
        this.flipView = flipView;
    }

    public void showProgressDialog(Dialog dialog) {
        dismissProgressDialog();
        progressDialog = dialog;
        showManagedDialog(dialog);
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            dismissDialog(progressDialog);
        }
    }

    /** The screen's toolbar: the one its layout holds with the id toolbar (null when none). */
    public flipboard.gui.actionbar.FLToolbar getFlToolbar() {
        return (flipboard.gui.actionbar.FLToolbar) findViewById(flipboard.app.R.id.toolbar);
    }

    public void applyExitTransition() {
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Takes the back key before the screen does (e.g. an expanded ad that closes instead); returns
     * whether it handled it.
     */
    public interface BackHandler {
        boolean onBackPressed();
    }

    private final List<BackHandler> backHandlers = new ArrayList<BackHandler>();

    public interface OnBackPressedListener extends BackHandler {
    }

    public void addBackHandler(BackHandler handler) {
        backHandlers.add(handler);
    }

    public void removeBackHandler(BackHandler handler) {
        backHandlers.remove(handler);
    }

    /**
     * The handler added last is asked first; then a showing bottom sheet is dismissed; the screen
     * goes back only when none of them takes the key.
     */
    @Override
    public void onBackPressed() {
        // A shown bottom sheet is dismissed first.
        if (bottomSheetLayout != null && bottomSheetLayout.isSheetShowing()) {
            bottomSheetLayout.dismissSheet();
            return;
        }
        for (int i = backHandlers.size() - 1; i >= 0; i--) {
            if (backHandlers.get(i).onBackPressed()) {
                return;
            }
        }
        if (bottomSheetLayout != null && bottomSheetLayout.isSheetShowing()) {
            bottomSheetLayout.dismissSheet();
        } else {
            super.onBackPressed();
        }
    }

    /** The up/back action of the screen's own navigation. */
    public void handleBack() {
        finish();
    }

    // The home screen (the carousel with the bottom navigation)

    private boolean homeActivity;
    public boolean shouldShowCarouselFooter = true;

    public void setIsHomeActivity(boolean homeActivity) {
        this.homeActivity = homeActivity;
    }

    public boolean isHomeActivity() {
        return homeActivity;
    }

    /** Called on the home screen each time it comes back to the front (after any activity result). */
    public void onCarouselRefresh() {
    }
}

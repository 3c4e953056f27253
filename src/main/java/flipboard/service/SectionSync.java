/*
 * Downloads the content of a list of sections while a progress dialog tracks the work. startSync
 * shows the dialog and has FeedRefresher refresh all sections. When a section's refresh ends, its
 * activity data is requested and its images and articles are downloaded as one merged stream.
 * startedCount and completedCount drive the progress percentage. fetchedByteCount and
 * syncedSectionCount are updated under the object's lock and decide when the whole sync is
 * complete. Completion, failure and cancellation all pass through finish, and the finished flag
 * lets only the first of them act.
 */
package flipboard.service;

import android.content.DialogInterface;
import android.util.Pair;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.AlertHelper;
import flipboard.gui.dialog.ConfirmDialog;
import flipboard.gui.dialog.FlipboardProgressDialog;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.util.HttpDownloader;
import flipboard.util.ImageManager;
import flipboard.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class SectionSync {
    private static final Logger log = Logger.forName("sync");

    final FlipboardActivity activity;
    private final UserSessionManager userStore;
    private final List<Section> sections;

    final FlipboardProgressDialog progressDialog;
    /**
     * Downloads finished and begun; RxJava callbacks raise both and updateProgress reads them.
     */
    int completedCount;
    int startedCount;
    /**
     * Sections whose downloads have all completed; the sync completes once this equals
     * sections.size().
     */
    private int syncedSectionCount;
    private long fetchedByteCount;
    /**
     * Set once by finish; the outcome methods return early when it is true.
     */
    private boolean finished;

    public SectionSync(FlipboardActivity context, List<Section> sections) {
        activity = context;
        this.userStore = FlipboardManager.getInstanceOrCreate().getCurrentUser();
        // Copied so that later changes to the caller's list do not alter the count the completion
        // check relies on.
        this.sections = new ArrayList<Section>(sections);

        progressDialog = new FlipboardProgressDialog(context, context.getString(R.string.sync_fetching));
        progressDialog.setProgress(0);
        // Cancelling the dialog ends the sync through onSyncCancelled; callbacks arriving later
        // find finished set and do nothing.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                onSyncCancelled();
            }
        });
    }

    public void startSync() {
        // With no network available, only an alert is shown: no dialog and no refresh.
        if (FlipboardManager.getInstanceOrCreate().getNetworkManager2().isAvailable()) {
            progressDialog.show();
            syncSections();
        } else {
           AlertHelper.showAlert(activity, activity.getString(R.string.toc_no_internet));
        }
    }

    /** Download the section, all of its bitmaps and articles. */
    Observable<Pair<byte[], String>> fetchSection(final Section section) {
        log.debug("updated %s, %s, %s", section.getPosition(), section.getTitle(), section.getRemoteId());

        final long currentTime = System.currentTimeMillis();
        // Keyed by activity id, so items sharing an id are requested once, keeping the last such
        // item.
        Map<String, FeedItem> fontIds = new HashMap<String, FeedItem>();
        for (FeedItem item : section.getFeedItems()) {
            if (item.canFetchActivity() && item.shouldFetchActivity(currentTime)) {
                fontIds.put(item.getItemActivityId(), item);
            }
        }

        // The activity fetch is started alongside the downloads; its result is not part of the
        // returned observable.
        FlipboardManager.getInstanceOrCreate().getActivityFetcher2().fetchActivity(fontIds);

        // Images and articles merge into one stream. Each emitted pair, including the null that
        // stands for a failed image, counts as one completed download.
        return downloadImages(section.getFeedItems())
                .mergeWith(downloadArticles(section.getFeedItems()))
                .doOnNext(new Action1() {
                    @Override
                    public void call(Object o) {
                        onDownloadFinished((Pair<byte[], String>)o);
                    }

                    public void onDownloadFinished(Pair<byte[], String> pair) {
                        completedCount++;
                        updateProgress();
                    }
                });
    }

    /** Download the bitmaps required by the section. */
    private Observable<Pair<byte[], String>> downloadImages(List<FeedItem> items) {
        return Observable.from(items).flatMap(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return getImageUrls((FeedItem) o);
                    }

                    public Observable<String> getImageUrls(FeedItem item) {
                        final List<String> list = new ArrayList<String>(2);
                        // Up to two URLs per item: the best image for the screen size, and the
                        // author image when one is present.
                        String imageUrl = item.getBestUrl(FlipboardManager.getInstanceOrCreate().getScreenWidth(), FlipboardManager.getInstanceOrCreate().getScreenHeight());
                        if (imageUrl != null) {
                            list.add(imageUrl);
                        }

                        Image authorImage = item.getPrimaryItem().getAuthorImage();
                        if (authorImage != null && authorImage.getImage() != null) {
                            list.add(authorImage.getImage());
                        }

                        return Observable.from(list);
                    }
                }).flatMap(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return fetchImage((String) o);
                    }

                    public Observable<Pair<byte[], String>> fetchImage(String imageUrl) {
                        // Counted when the request is created rather than when it ends, so
                        // startedCount runs ahead of completedCount while downloads are in flight.
                        startedCount++;
                        updateProgress();

                        // onErrorReturn turns a failed image into a null pair, so one bad image
                        // does not fail the section; article downloads get no such handler here.
                        return ImageManager.with(FlipboardManager.getInstanceOrCreate().getAppContext()).load(imageUrl).toObservable().onErrorReturn(new Func1() {
                            @Override
                            public Object call(Object o) {
                                return ignoreError((Throwable) o);
                            }

                            public Pair<byte[], String> ignoreError(Throwable t) {
                                return null;
                            }
                        });
                    }
                });
    }

    /** Download the articles linked in the section. */
    private Observable<Pair<byte[], String>> downloadArticles(List<FeedItem> items) {
        return Observable.from(items).flatMap(new Func1() {
            @Override
            public Object call(Object o) {
                return getArticleUrl((FeedItem) o);
            }

            public Observable<String> getArticleUrl(FeedItem item) {
                return Observable.just(FeedItemUtils.getItemUrl(item, true));
            }
        }).flatMap(new Func1() {
            @Override
            public Object call(Object o) {
                return fetchArticle((String) o);
            }

            public Observable<Pair<byte[], String>> fetchArticle(String articleUrl) {
                startedCount++;
                updateProgress();

                return HttpDownloader.fetchBytesAsync(articleUrl);
            }
        });
    }

    /** Update the sync progress dialog with sync progress. */
    void updateProgress() {
        FlipboardManager.getInstanceOrCreate().runOnUiThread(new Runnable() {
            public void run() {
                // Percentage of started downloads that have finished: 3 of 4 gives 300 / 4 = 75.
                // Before anything has started the division is skipped, avoiding a division by
                // zero. The update is posted to the UI thread because it changes the dialog.
                int progress = completedCount * 100;
                if (startedCount > 0) {
                    progress /= startedCount;
                }
                progressDialog.setProgress(progress);
            }
        });
    }

    /** Refresh the section and fetch all the necessary sync'ed content. */
    synchronized private void syncSections() {
        // One listener serves all sections and ignores events other than the end message. On that
        // message it detaches itself from the section, so each section is fetched once.
        EventListener sectionRefreshListener = new EventListener<Section, Section.Event, Object>() {
            @Override
            public void onEvent(final Section section, Section.Event event, Object message) {
                if (!event.isEndMessage()) {
                    return;
                }
                section.removeListener(this);

                fetchSection(section).subscribe(new EmptySubscriber<Pair<byte[], String>>() {
                    @Override
                    public void onNext(Pair<byte[], String> o) {
                        // Counts the bytes of each download; a failed image emits null.
                        synchronized (SectionSync.this) {
                            fetchedByteCount += o != null ? o.first.length : 0;
                        }
                    }

                    @Override
                    public void onCompleted() {
                        // Complete when every section's downloads are done.
                        synchronized (SectionSync.this) {
                            if (++syncedSectionCount == sections.size()) {
                                onSyncComplete(fetchedByteCount);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // An error in any one section fails the whole sync.
                        onSyncFailed();
                    }
                });
            }
        };

        // Starts the refresh of every section with the shared listener. markRefreshed is called
        // right away, without waiting for the refreshes or downloads to finish.
        FeedRefresher.refreshSectionsWithOptions(sections, true, -1, null, Collections.emptyMap(), sectionRefreshListener);
        userStore.markRefreshed();
    }

    /**
     * Only the first terminal outcome gets past the finished check. The success dialog is shown on
     * the UI thread, and only if the activity is still active.
     */
    synchronized void onSyncComplete(long fetchedByteCount) {
        if (finished) {
            return;
        }
        log.info("sync completed, %,d bytes", fetchedByteCount);
        finish();

        FlipboardManager.getInstanceOrCreate().runOnUiThread(new Runnable() {
            public void run() {
                if (activity.isActive()) {
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setTitle(R.string.sync_complete);
                    dialog.setPositiveButton(R.string.ok_button);
                    dialog.show(activity.getSupportFragmentManager(), "success");
                }
            }
        });
    }

    /**
     * Same guard as onSyncComplete; any section error lands here and shows a retry-later message.
     */
    synchronized void onSyncFailed() {
        if (finished) {
            return;
        }
        log.info("sync failed");
        finish();
        FlipboardManager.getInstanceOrCreate().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isActive()) {
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setTitle(R.string.sync_failed);
                    dialog.setMessage(R.string.please_try_again_later);
                    dialog.setPositiveButton(R.string.ok_button);
                    dialog.show(activity.getSupportFragmentManager(), "success");
                }
            }
        });
    }

    /**
     * Dismisses the progress dialog and shows no message.
     */
    synchronized void onSyncCancelled() {
        if (finished) {
            return;
        }
        log.info("sync cancelled");
        finish();
    }

    /**
     * Sets finished and dismisses the progress dialog once; all three outcome methods go through
     * here.
     */
    private synchronized void finish() {
        if (!finished) {
            finished = true;

            activity.dismissDialog(progressDialog);
        }
    }
}

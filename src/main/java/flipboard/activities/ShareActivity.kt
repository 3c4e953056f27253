/*
 * Handles content shared into the app from another app by turning the incoming text, text file or
 * image into a single FeedItem and showing it in a bottom share sheet. onCreate reads the intent
 * extras and works out two values: a source URL taken from the text, or a local image path. It
 * rejects inputs it cannot use with a generic error and finishes. It may route through account
 * sign-in first, then passes both values to shareFromUri, which builds the item, and
 * showShareSheet, which displays it. The activity finishes when the sheet is dismissed.
 */
package flipboard.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.gui.ShareSheet
import flipboard.model.FeedItem
import flipboard.app.R
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.FileUtil
import flipboard.usage.ShareUsageTracker
import flipboard.util.AccountSignIn
import flipboard.util.UriUtil
import okio.Okio
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException

class ShareActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the activity is already finishing after the base setup, nothing is built and no sheet
        // is shown.
        if (!isFinishing) {
            val intent = intent
            val extras = intent.extras
            if (extras != null) {
                setLoading(true)
                // A bare View is the content, and the sheet layout is made transparent, so only
                // the bottom sheet appears over the calling app.
                setContentView(View(this))
                bottomSheetLayout.setBackgroundColor(0)
                bottomSheetLayout.setDefaultViewTransformer(null)
                // The section is null when no section id extra is present; it is only used for the
                // share sheet and the usage event.
                val section =
                        if (extras.containsKey("extra_section_id"))
                            flipboardManager.user.getSectionById(extras.getString("extra_section_id"))
                        else
                            null as Section?
                val navFrom = extras.getString("flipboard.extra.navigating.from", "other_app")

                // extraString and shareUrl are rewritten below depending on what the stream turns
                // out to be; at most one of them ends up driving the share.
                var extraString = extras.getString(Intent.EXTRA_TEXT)
                var imageUri: Uri? = extras.get(Intent.EXTRA_STREAM) as? Uri
                var shareUrl: String? = null
                val imagePath: String?
                log.debug("User wants to share this text: $extraString")
                log.debug("and these are the extras %s", extras)
                if (imageUri != null) {
                    log.debug("User wants to share this URI: %s", imageUri)
                    imagePath = UriUtil.getPath(imageUri, this)
                    // The copy always goes to the same cache file name, so each share overwrites
                    // the last one. If the copy fails, shareUrl stays null and the share only
                    // continues if the text holds a URL.
                    if (imagePath == null) {
                        // No direct path available, so copy the content into a cache file
                        try {
                            contentResolver.openFileDescriptor(imageUri!!, "r").use { fd ->
                                Okio.buffer(Okio.source(FileInputStream(fd?.fileDescriptor))).use { source ->
                                    val tempFile = File(cacheDir, "temp_file")
                                    Okio.buffer(Okio.sink(tempFile)).use { sink ->
                                        sink.writeAll(source)
                                        shareUrl = tempFile.absolutePath
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } else if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
                        // it's a text not an image
                        extraString = imagePath
                        // A path that is really a web address is handled as text, so the URL
                        // extraction below picks it up.
                        shareUrl = null
                    } else {
                        val file = File(imagePath)
                        // Files inside the app's own data directory are refused with an error
                        // instead of being shared.
                        if (isInPrivateDataDir(file)) {
                            messageDisplay().showError(getString(R.string.flip_error_generic))
                            finish()
                            return
                        }
                        val mimeType = FileUtil.mimeType(file)
                        if (mimeType != null && mimeType.equals("text/plain", ignoreCase = true)) {
                            log.debug("User wants to share a text file, trying to read it: %s", imagePath)
                            // At most 10000 chars are read. If the buffer fills, the last one
                            // becomes an ellipsis, so a 20000-char file yields 9999 chars plus
                            // '…'.
                            val chars = CharArray(10000)
                            var charsRead = 0
                            try {
                                BufferedReader(FileReader(file)).use { reader ->
                                    charsRead = reader.read(chars, 0, chars.size)
                                    if (charsRead == chars.size) {
                                        chars[chars.size - 1] = '…'
                                    }
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                            // read returns -1 for an empty file and charsRead stays 0 on
                            // IOException; maxOf clamps both to 0, giving an empty string.
                            extraString = String(chars, 0, maxOf(charsRead, 0))
                            shareUrl = null
                        } else {
                            log.debug("User wants to share this image: %s", imagePath)
                            shareUrl = imagePath
                        }
                    }
                }
                // Only the first URL found in the text is kept; the loop breaks right after the
                // first assignment.
                var sourceUrl: String? = null
                if (extraString != null) {
                    val extractedUrl = AndroidUtil.getUrlsFromText(extraString, 0)
                    for (url in extractedUrl) {
                        sourceUrl = url
                        break
                    }
                }
                if (sourceUrl == null) {
                    if (shareUrl == null) {
                        messageDisplay().showError(getString(R.string.flip_error_generic))
                        finish()
                        return
                    }
                    val uri = Uri.parse(shareUrl!!)
                    if (!uri.isRelative) {
                        messageDisplay().showError(getString(R.string.flip_error_generic))
                        finish()
                        return
                    }
                }
                // With a pending account the user signs in first; the share proceeds only on
                // success, otherwise the activity finishes.
                if (AccountSignIn.hasPendingAccount()) {
                    AccountLoginActivity.loginFromBriefingForResult(this, "flip_compose", MessageDialog(null), { success: Boolean ->
                        if (success) {
                            shareFromUri(section, shareUrl, sourceUrl, navFrom)
                        } else {
                            finish()
                        }
                    })
                } else {
                    shareFromUri(section, shareUrl, sourceUrl, navFrom)
                }
            }
        }
    }

    private fun isInPrivateDataDir(file: File): Boolean {
        return try {
            // The trailing separator keeps a sibling directory whose name merely starts with the
            // data dir path from matching.
            val dataDir = File(applicationInfo.dataDir).canonicalPath + File.separator
            file.canonicalPath.startsWith(dataDir)
        } catch (e: IOException) {
            // If canonical paths cannot be resolved, the file is treated as private and so
            // refused.
            true
        }
    }

    /**
     * A URL from the text takes priority; otherwise the local path becomes the source URL of an
     * item typed as an image.
     */
    private fun shareFromUri(section: Section?, shareUrl: String?, sourceUrl: String?, navFrom: String) {
         val item:FeedItem
        if (sourceUrl != null) {
            item =  FeedItem()
            item.setSourceURL(sourceUrl)
        } else {
            item =  FeedItem()
            item.setSourceURL(shareUrl)
            item.setType("image")
        }
        showShareSheet(section, item, navFrom)
    }

    private fun showShareSheet(section: Section?, item: FeedItem, navFrom: String) {
        // A null source URL only shows an error here and does not finish the activity.
        if (item.getSourceURL() != null) {
            ShareUsageTracker.createShareEvent(section?.getRemoteId(), navFrom).submit()
            val shareSheet = ShareSheet(this, section, item, null, navFrom) {
                bottomSheetLayout.dismissSheet()
            }
            shareSheet.setSheetCallback {
                bottomSheetLayout.expandSheet()
            }

            // The keyboard is hidden whenever the sheet leaves the expanded state. The listener
            // removes itself once the sheet is hidden, so it does not pile up.
            bottomSheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                    if (state != BottomSheetLayout.State.EXPANDED) {
                        AndroidUtil.hideSoftKeyboard(this@ShareActivity)
                    }
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        bottomSheetLayout.removeOnSheetStateChangeListener(this)
                    }
                }
            })
            // Posting defers the sheet until the layout has been attached. The dismiss listener
            // then finishes the activity without a transition and unregisters itself.
            bottomSheetLayout.post {
              bottomSheetLayout.setPeekSheetTranslation(0.0f)
                    bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
                        override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                            this@ShareActivity.finish()
                            this@ShareActivity.overridePendingTransition(0, 0)
                            bottomSheetLayout.removeOnSheetDismissedListener(this)
                        }
                    })
                bottomSheetLayout.showWithSheetView(shareSheet.contentView)
            }
        }
        else {
            messageDisplay().showError(getString(R.string.flip_error_generic))
        }
    }

    /**
     * Fixed name reported for this screen.
     */
    override fun getActivityName(): String {
        return "share"
    }
}

package flipboard.util

import android.media.MediaScannerConnection
import android.os.Environment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import java.io.File

/** Saves an item's picture among the device's pictures. */
object ImageSaver {
    /**
     * Downloads the picture of [item] into the app's Pictures folder and has it scanned into the
     * gallery; a toast says whether it worked.
     */
    @JvmStatic
    fun saveImage(activity: FlipboardActivity, item: FeedItem, section: Section) {
        val bytes = ImageManager.with(activity).load(item.availableImage).fetchBytes()
        if (bytes == null) {
            activity.toaster.showError(activity.getString(R.string.something_wrong_error_message))
            return
        }
        bytes.map { response ->
            val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(activity.filesDir, Environment.DIRECTORY_PICTURES)
            dir.mkdirs()
            val extension = response.second.substringAfter("image/", "jpg").substringBefore(';').replace("jpeg", "jpg")
            File(dir, "${item.id ?: System.currentTimeMillis()}.$extension").apply { writeBytes(response.first) }
        }.subscribeOnIo().observeOnMain().subscribe({ file ->
            MediaScannerConnection.scanFile(activity, arrayOf(file.path), null, null)
            activity.toaster.show(activity.getString(R.string.image_saved_message))
        }, { activity.toaster.showError(activity.getString(R.string.something_wrong_error_message)) })
    }
}

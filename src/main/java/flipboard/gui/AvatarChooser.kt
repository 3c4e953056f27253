/*
 * Lets the user pick a profile avatar for the ImageView it is given and keeps the chosen image URL
 * in photoUrl. Tapping the view opens a ConfirmDialog listing the options: camera, gallery, the
 * image of each linked non-flipboard account, and remove. Account and remove options set the
 * avatar directly. Camera and gallery images go through uploadImage, which decodes them on a
 * background thread, rotates camera shots by their EXIF orientation, compresses them to JPEG and
 * uploads them. The upload's returned URL becomes the avatar. Each finished choice dismisses the
 * dialog and calls onChooseComplete.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.support.media.ExifInterface
import android.support.v4.app.DialogFragment
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogListener
import flipboard.model.FlapObjectResult
import flipboard.service.ConfigServiceRegistry
import flipboard.service.FlipboardManager
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.SimpleSubscriber
import flipboard.util.ImageManager
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.ByteArrayOutputStream

/**
 * onChooseComplete runs from finishSelection, both after a completed choice and when the dialog is
 * dismissed, so it can be called without the avatar having changed.
 */
class AvatarChooser(
        private val activity: FlipboardActivity,
        private val imageView: ImageView,
        private val onChooseComplete: () -> Unit = {}
) {
    // The URL currently shown, or null when no avatar is set; it is written only through
    // updateAvatar and decides whether the remove option is offered.
    var photoUrl: String? = null
        private set

    init {
        // Starts from the image of the account with id "flipboard"; when that account or its
        // imageUrl is missing, the add-photo placeholder is shown.
        updateAvatar(FlipboardManager.instance.currentUser.getAccount("flipboard")?.imageUrl)
        imageView.setOnClickListener {
            showSourceChooser()
        }
    }

    private fun updateAvatar(photoUrl: String?) {
        this.photoUrl = photoUrl
        if (photoUrl == null) {
            imageView.setImageResource(R.drawable.ic_add_a_photo_circle)
        } else {
            ImageManager.with(activity)
                    .centerInside()
                    .placeholder(R.drawable.ic_add_a_photo_circle)
                    .load(photoUrl)
                    .into(imageView)
        }
    }

    // closeDialog is true when a choice completed while the dialog may still be open; the dialog's
    // own onDismiss passes false because it is already going away.
    private fun finishSelection(closeDialog: Boolean) {
        if (closeDialog) {
            (activity.supportFragmentManager.findFragmentByTag(DIALOG_TAG_SOURCE) as? ConfirmDialog)?.dismiss()
        }
        onChooseComplete()
    }

    private fun showSourceChooser() {
        // Each capture gets a new cache file named by the current millisecond time; if
        // createCacheFile returns null the option does nothing.
        val showCamera: () -> Unit = {
            val file = AndroidUtil.createCacheFile(activity, "avatar_images", System.currentTimeMillis().toString() + ".jpg")
            if (file != null) {
                // A FileProvider content Uri lets the camera app write into this app's cache file.
                val takePhotoUri = FileProvider.getUriForFile(activity, activity.getString(R.string.share_file_provider_authorities), file)
                val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri)

                // Let every camera app that can handle the intent write to the output file
                val possibleCameraActivities = activity.packageManager.queryIntentActivities(takePhotoIntent, PackageManager.MATCH_DEFAULT_ONLY)
                val packages = possibleCameraActivities.map { it.activityInfo.packageName }
                // Write access is granted to every package that resolves the capture intent,
                // because the app the user will pick is not known in advance.
                for (packageName in packages) {
                    activity.grantUriPermission(packageName, takePhotoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                activity.startActivityForResult(takePhotoIntent, 123, object : FlipboardActivity.ActivityResultListener {
                    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                        // Permissions are revoked for any result, including cancel, and the file
                        // path is passed on only for RESULT_OK so its EXIF orientation can be
                        // read.
                        activity.revokeUriPermission(takePhotoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        if (resultCode == Activity.RESULT_OK) {
                            uploadImage(takePhotoUri, file.absolutePath)
                        }
                    }
                })
            }
        }

        // Gallery picks pass no file path, so no EXIF rotation is applied to them; a result with
        // no data Uri makes uploadImage do nothing.
        val showGallery: () -> Unit = {
            val getImageIntent = Intent()
            getImageIntent.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            getImageIntent.type = "image/*"
            getImageIntent.action = Intent.ACTION_GET_CONTENT
            activity.startActivityForResult(getImageIntent, 124, object : FlipboardActivity.ActivityResultListener {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    if (resultCode == Activity.RESULT_OK) {
                        uploadImage(data?.data, null)
                    }
                }
            })
        }

        // Options are listed in this order: camera, gallery, one entry per linked account other
        // than flipboard that has an imageUrl, then remove when an avatar is set.
        val options = ArrayList<ChooserOption>()
        options += ChooserOption.ActionOption(R.string.take_photo, R.drawable.camera, showCamera)
        options += ChooserOption.ActionOption(R.string.choose_existing_photo, R.drawable.photos, showGallery)
        options += ConfigServiceRegistry.servicesById.values
                .filterNot { it.name == "flipboard" }
                .mapNotNull { FlipboardManager.instance.currentUser.getAccount(it.id) }
                .mapNotNull {
                    val imageUrl = it.imageUrl
                    if (imageUrl != null) {
                        // Choosing a linked account's image uses its URL as the avatar as it is,
                        // with no upload.
                        ChooserOption.AccountOption(name = it.name, imageUrl = imageUrl) {
                            ImageManager.with(activity)
                                    .centerInside()
                                    .load(imageUrl)
                                    .into(imageView)
                            updateAvatar(imageUrl)
                            finishSelection(true)
                        }
                    } else {
                        null
                    }
                }
        if (photoUrl != null) {
            // After remove, photoUrl becomes null, so the next dialog will not offer remove again.
            options += ChooserOption.ActionOption(R.string.remove_photo, R.drawable.icon_remove, {
                updateAvatar(null)
                finishSelection(true)
            })
        }

        // The dialog is shown under DIALOG_TAG_SOURCE so finishSelection can find and dismiss it
        // after a camera or gallery upload finishes later.
        ConfirmDialog().apply {
            setTitle(R.string.compose_screen_pick_source)
            setAdapter(object : RecyclerView.Adapter<OptionViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OptionViewHolder(parent)
                override fun onBindViewHolder(holder: OptionViewHolder, position: Int) = holder.bind(options[position])
                override fun getItemCount() = options.size
            })
            callback = object : DialogListener() {
                override fun onDismiss(dialogFragment: DialogFragment) {
                    finishSelection(false)
                }
            }
        }.show(activity.supportFragmentManager, DIALOG_TAG_SOURCE)
    }

    // A null Uri returns at once, with no error shown and onChooseComplete not called.
    private fun uploadImage(imageUri: Uri?, photoPath: String?) {
        if (imageUri != null) {
            ImageManager.with(activity)
                    .load(imageUri.toString())
                    .resize(256, 256)
                    .let { ObservableHelper.subscribeOnBackground(it) }
                    .subscribe(object : SimpleSubscriber<Bitmap>() {
                        override fun onNext(bitmap: Bitmap) {
                            // Posted to the main thread because this callback runs on the thread
                            // the load was subscribed on.
                            FlipboardManager.instance.post { activity.progressDialog().show() }

                            var transformedBitmap = bitmap
                            if (photoPath != null) {
                                // Camera photos may be stored unrotated, with the orientation kept in EXIF
                                val exif = ExifInterface(photoPath)
                                // A missing tag reads as 0, which matches no rotate case, so the
                                // bitmap is kept unchanged.
                                val exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                                transformedBitmap = when (exifOrientation) {
                                    ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(transformedBitmap, 90f)
                                    ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(transformedBitmap, 180f)
                                    ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(transformedBitmap, 270f)
                                    else -> transformedBitmap
                                }
                            }

                            val imageOutputStream = ByteArrayOutputStream()
                            // Quality 85 of 100; the whole JPEG is held in memory as the request
                            // body.
                            transformedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, imageOutputStream)
                            val imageByteArray = imageOutputStream.toByteArray()

                            val uploadStreamObservable = FlipboardManager.instance.flapClient2.api.uploadAvatarImage(RequestBody.create(MediaType.parse("image/jpeg"), imageByteArray))
                            // The upload is subscribed on IO and observed on main, so updateAvatar
                            // and the dialog calls below run on the UI thread.
                            ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(uploadStreamObservable)).subscribe(object : SimpleSubscriber<FlapObjectResult<String>>() {
                                override fun onNext(result: FlapObjectResult<String>) {
                                    // The server's returned URL becomes photoUrl and is loaded
                                    // into the view.
                                    updateAvatar(result.result)
                                    activity.dismissProgressDialog()
                                    finishSelection(true)
                                }

                                // A failed upload only hides the progress dialog; the source
                                // dialog stays open and photoUrl keeps its old value.
                                override fun onError(e: Throwable) {
                                    activity.dismissProgressDialog()
                                }
                            })
                        }

                        override fun onError(e: Throwable) {
                            // Decode failures arrive off the main thread, so the dialog and error
                            // message are switched to the UI thread.
                            FlipboardManager.instance.runOnUiThread {
                                activity.dismissProgressDialog()
                                activity.messageHelper.showError(activity.getString(R.string.upload_bad_image))
                            }
                        }
                    })
        }
    }

    // Rotation happens around the origin, and createBitmap recomputes bounds, so 90 or 270 degrees
    // swaps the sides; for example, 256x192 becomes 192x256. Filtering is on to smooth the
    // resampled pixels.
    private fun rotateBitmap(bitmap: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    // An inner class so it can reach activity for ImageManager; each row shows one ChooserOption.
    private inner class OptionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.avatar_chooser_option_row, parent, false)) {
        private val icon = itemView.findViewById(R.id.avatar_chooser_option_row_icon) as ImageView
        private val label = itemView.findViewById(R.id.avatar_chooser_option_row_text) as TextView
        var item: ChooserOption? = null
            private set

        init {
            // The item is read at click time, so a recycled holder always runs the option it was
            // last bound to.
            itemView.setOnClickListener { item?.action?.invoke() }
        }

        fun bind(item: ChooserOption) {
            this.item = item
            when (item) {
                is ChooserOption.ActionOption -> {
                    icon.setImageResource(item.iconRes)
                    label.setText(item.labelRes)
                }
                is ChooserOption.AccountOption -> {
                    // Account rows load their icon from the account image URL, while action rows
                    // use a drawable resource.
                    ImageManager.with(activity)
                            .centerInside()
                            .load(item.imageUrl)
                            .into(icon)
                    label.text = item.name
                }
            }
        }
    }

    companion object {
        private val DIALOG_TAG_SOURCE = "dialog_avatar_chooser_source"
    }
}

/*
 * Reads the title, description and private checkbox from the create_magazine layout, sends them to
 * the server's createMagazine call on an IO thread and handles the reply on the main thread. The
 * screen takes its options only from intent extras that launch writes; start is launch with no
 * root topic or origin section. The create button is disabled for the whole request and enabled
 * again when the stream ends or fails. A successful reply goes to onCreated, which records the
 * magazine on the current user, sets the activity result and finishes.
 */
package flipboard.createMagazine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber

/**
 * Makes a new magazine: title, description, private or public. The server creates it; it joins
 * the user's magazines and the result (extras magazine_id, add_to_home, magazine_was_group) goes
 * back to the opener. A group magazine made for a topic also tells the home screen, which links it
 * to the topic's board.
 */
class CreateCustomMagazineActivity : FlipboardActivity() {

    enum class MagazineType { Magazine, GroupMagazine }

    /**
     * Read from the intent on each access; a missing extra, or one that is not a MagazineType,
     * means a plain magazine.
     */
    private val magazineType: MagazineType
        get() = intent.getSerializableExtra(EXTRA_TYPE) as? MagazineType ?: MagazineType.Magazine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_magazine)
        val titleView = findViewById<EditText>(R.id.create_magazine_title)
        // Only a non-null title extra fills the field; otherwise it starts empty.
        intent.getStringExtra(EXTRA_TITLE)?.let { titleView.setText(it) }
        findViewById<Button>(R.id.create_magazine_button).setOnClickListener { createMagazine() }
    }

    override fun getUsageName() = "create_magazine"

    private fun createMagazine() {
        // The text is trimmed before the check, so a title of only spaces counts as empty and
        // nothing is sent.
        val title = findViewById<EditText>(R.id.create_magazine_title).text.toString().trim()
        if (title.isEmpty()) {
            alertHelper().showError(getString(R.string.create_magazine_title_required))
            return
        }
        val description = findViewById<EditText>(R.id.create_magazine_description).text.toString().trim()
        val visibility = if (findViewById<CheckBox>(R.id.create_magazine_private).isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        val button = findViewById<Button>(R.id.create_magazine_button)
        // Disabled before the request so a second tap cannot send a second create; doOnTerminate
        // turns it back on.
        button.isEnabled = false
        val create = FlipboardManager.instance.flapClient2.client.createMagazine(title, description, visibility.key)
        ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(create))
                .doOnNext { response ->
                    val magazine = response.magazine
                    // A reply can report success yet carry no magazine; both that case and success
                    // == false show the server's errormessage, falling back to the generic edit
                    // error text.
                    if (!response.success || magazine == null) {
                        alertHelper().showError(response.errormessage ?: getString(R.string.edit_magazine_error_message))
                    } else {
                        onCreated(magazine)
                    }
                }
                .doOnError { _ -> alertHelper().showError(getString(R.string.edit_magazine_error_message)) }
                .doOnTerminate { button.isEnabled = true }
                .subscribe(EmptySubscriber())
    }

    private fun onCreated(magazine: flipboard.model.Magazine) {
        val user = FlipboardManager.instance.currentUser
        user.addMagazine(magazine)
        val isGroup = magazineType == MagazineType.GroupMagazine
        if (isGroup) {
            // The section for the new magazine is fetched or made, with "flipboard" as the service
            // when the magazine names none, and marked private only for privateMagazine
            // visibility.
            val section = user.getOrCreateSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service ?: "flipboard",
                    magazine.imageURL, magazine.magazineVisibility == MagazineVisibility.privateMagazine)
            section.meta.magazineTarget = magazine.magazineTarget
            // The event carries the root topic id passed to launch, which is null when the screen
            // was opened through start.
            user.sectionEvents.post(UserSessionManager.ServiceEvent(UserSessionManager.ServiceEventType.GROUP_MAGAZINE_CREATED, user, section,
                    null, intent.getStringExtra(EXTRA_ROOT_TOPIC_ID), magazine.title))
        }
        // add_to_home only echoes what the opener asked, false when it asked nothing.
        setResult(Activity.RESULT_OK, Intent()
                .putExtra("magazine_id", magazine.remoteid)
                .putExtra("add_to_home", intent.getBooleanExtra(EXTRA_ADD_TO_HOME, false))
                .putExtra("magazine_was_group", isGroup))
        finish()
    }

    companion object {
        private const val EXTRA_TYPE = "extra_magazine_type"
        private const val EXTRA_ADD_TO_HOME = "extra_add_to_home"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_ROOT_TOPIC_ID = "extra_root_topic_id"
        private const val EXTRA_ORIGIN_SECTION_ID = "extra_origin_section_id"

        /** Opens the screen for a result; [title] fills in the title field. */
        @JvmStatic
        fun start(activity: Activity, type: MagazineType, addToHome: Boolean, navFrom: String, requestCode: Int, title: String?) =
                launch(activity, type, addToHome, navFrom, requestCode, null, title, null)

        @JvmStatic
        fun launch(activity: Activity, type: MagazineType, addToHome: Boolean, navFrom: String?, requestCode: Int,
                   rootTopicId: String?, title: String?, originSectionId: String?) {
            // Every option travels as an extra; null values are put as well and read back as
            // absent.
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java)
                    .putExtra(EXTRA_TYPE, type)
                    .putExtra(EXTRA_ADD_TO_HOME, addToHome)
                    .putExtra("extra_nav_from", navFrom)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_ROOT_TOPIC_ID, rootTopicId)
                    .putExtra(EXTRA_ORIGIN_SECTION_ID, originSectionId)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}

/*
 * Implements a two-state follow control: a text button for following and an image button for the
 * followed state, swapped by a ViewFlipper with fade animations. A tap on either child calls
 * setFollowing and then forwards the tap to the listener stored by the overridden
 * setOnClickListener. setFollowing sends the request to a login prompt, an unfollow guard, or the
 * current user's add and remove calls. It does nothing until setSection has supplied a section.
 * The flipper's shown child follows the section's follow state, which is refreshed on setSection,
 * on attach, and by the user's section events.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.app.DialogFragment
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.activities.AccountLoginActivity
import flipboard.activities.MessageDialog
import flipboard.activities.SectionLoginCallback
import flipboard.app.R
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogListener
import flipboard.model.Ad
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.ColorFilters as ColorHelper
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.ObservableHelper.getColor as color
import flipboard.toolbox.drawable
import flipboard.toolbox.mainThread
import flipboard.util.AccountSignIn
import flipboard.util.ViewUtil
import flipboard.util.bindTo

class FollowButton : FrameLayout {

    /**
     * Null until setSection is called, and while it is null a tap only reaches the forwarded click
     * listener.
     */
    private var section: Section? = null
    private val followButton: TextView by bindView(R.id.follow_button_internal)
    private val followingButton: FLChameleonImageView by bindView(R.id.following_button_internal)
    private val followingButtonFlipper: ViewFlipper by bindView(R.id.follow_button_flipper)
    /**
     * Stored here instead of on the FrameLayout, so it fires only for taps on the two child
     * buttons, after setFollowing has run.
     */
    private var onClickListener: View.OnClickListener? = null
    /**
     * When true, a follow request made while AccountSignIn reports a pending account goes through
     * login first (see setFollowing).
     */
    private var requireAccount = false
    var ad: Ad? = null
    /**
     * Passed to the login flow and to the current user's add and remove calls, along with ad.
     */
    var from = "follow_button"

    /**
     * The layout is inflated into this view before anything else, so the bound child views exist
     * when listeners and animations are attached. The follow child requests following (true) and
     * the following child requests unfollowing (false).
     */
    constructor(context: Context) : super(context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener { view ->
            setFollowing(true)
            onClickListener?.onClick(view)
        }
        followingButton.setOnClickListener { view ->
            setFollowing(false)
            onClickListener?.onClick(view)
        }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_out)
    }

    /**
     * Same setup as the one-argument constructor, used when the view is inflated from XML.
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener { view ->
            setFollowing(true)
            onClickListener?.onClick(view)
        }
        followingButton.setOnClickListener { view ->
            setFollowing(false)
            onClickListener?.onClick(view)
        }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_out)
    }

    /**
     * Same setup as the other constructors, with a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener { view ->
            setFollowing(true)
            onClickListener?.onClick(view)
        }
        followingButton.setOnClickListener { view ->
            setFollowing(false)
            onClickListener?.onClick(view)
        }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_out)
    }

    /**
     * Child 1 means following and child 0 means not following. The index is set only when it
     * differs, so an unchanged state leaves the flipper alone.
     */
    fun showFollowingState(flipper: ViewFlipper, isFollowing: Boolean) {
        if (isFollowing && flipper.displayedChild != 1) {
            flipper.displayedChild = 1
        } else if (!isFollowing && flipper.displayedChild != 0) {
            flipper.displayedChild = 0
        }
    }

    /**
     * Switches the buttons between the inverted and the default style.

     * @param isInverted Whether the inverted style is used
     */
    fun setInverted(isInverted: Boolean) {
        if (isInverted) {
            followButton.setBackgroundResource(R.drawable.paperbutton_round)
            followButton.setTextColor(color(context, R.color.text_black))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following)
            followingButton.setDefaultColorResource(R.color.separator_inverted)
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button)
            followButton.setTextColor(color(context, R.color.text_white))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following_dark)
            followingButton.setDefaultColorResource(R.color.grey_text_attribution)
        }
    }

    /**
     * The checks run in order and only the first match acts: pending-account login, then
     * account-required prompt, then the unfollow restriction, then the actual follow or unfollow.
     * The unfollow restriction is tested before on is looked at, so it also stops a follow when it
     * matches. Nothing here flips the display; that waits for a section event.
     */
    private fun setFollowing(on: Boolean) {
        val section = this.section
        if (section != null) {
            // On a successful login, setFollowing runs again with the same on value, and every
            // check is evaluated afresh.
            if (on && AccountSignIn.hasPendingAccount() && requireAccount) {
                AccountLoginActivity.loginFromBriefingForResult(ViewUtil.getActivity(this), from, SectionLoginCallback(section.title)) { success ->
                    if (success)
                        setFollowing(on)
                }
            } else if (section.needsAccountToFollow() && FlipboardManager.instance.currentUser.hasNoFlipboardAccount()) {
                // Cancel does nothing further; OK starts login and retries the same request if the
                // login succeeds.
                val confirmDialog = ConfirmDialog()
                confirmDialog.setTitle(R.string.login_alert_title)
                confirmDialog.setMessage(R.string.login_alert_follow_item_msg_format)
                confirmDialog.setPositiveButton(R.string.ok_button)
                confirmDialog.setNegativeButton(R.string.cancel_button)
                confirmDialog.setCallback(object : DialogListener() {
                    override fun onPositive(dialogFragment: DialogFragment) {
                        AccountLoginActivity.loginFromBriefingForResult(ViewUtil.getActivity(this@FollowButton), "follow_button", MessageDialog(section.title)) { success ->
                            if (success)
                                setFollowing(on)
                        }
                    }
                })
                confirmDialog.show(ViewUtil.getActivity(this).supportFragmentManager, "login")
            } else if (section.isUnfollowRestricted() && FlipboardManager.instance.currentUser.sections.size <= 2) {
                ViewUtil.getActivity(this).toaster.show(context.getString(R.string.unfollow_fail_error_title))

            } else if (on) {
                // The ad metric value may be null when the section has no adMetricValues.
                FlipboardManager.instance.currentUser.addSectionInBackground(section, true, true, from, section.adMetricValues?.follow, ad)
                AlertHelper.showToast(context, StringFormatter.format(context.getString(R.string.section_subscribed_toast_message_format), section.title))
            } else {
                // The section is handed to addPendingSection right away, before the user answers
                // the dialog.
                showUnfollowConfirmation(section)
                FlipboardManager.instance.currentUser.addPendingSection(section)
            }
        }
    }

    /**
     * Removal happens only in the positive callback, and cancelling leaves the subscription as it
     * is.
     */
    private fun showUnfollowConfirmation(section: Section) {
        val confirmDialog = ConfirmDialog()
        confirmDialog.setTitle(R.string.remove_subscription_alert_title)
        confirmDialog.setMessage(
                StringFormatter.format(resources.getString(R.string.remove_subscription_alert_message), section.title))
        confirmDialog.setPositiveButton(R.string.unfollow_button)
        confirmDialog.setNegativeButton(R.string.cancel_button)
        confirmDialog.setCallback(object : DialogListener() {
            override fun onPositive(dialogFragment: DialogFragment) {
                FlipboardManager.instance.currentUser.removeSectionAndUnfollow(section, true, from, section.adMetricValues?.unfollow, ad)
                AlertHelper.showToast(context, context.getString(R.string.unfollow_success_title))
            }
        })
        confirmDialog.show(ViewUtil.getActivity(this), "unfollow_confirmation")
    }

    /**
     * The display is first synced to the section's current state, and then the view listens for
     * that section's changes. The subscription is skipped in the layout editor, where isInEditMode
     * is true.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section?.let {
            showFollowingState(followingButtonFlipper, it.isFollowing())
        }

        if (!isInEditMode) {
            ViewUtil.bindTo(FlipboardManager.instance.currentUser.sectionEvents.eventsFor(
                    UserSessionManager.ServiceEventType.SECTION_ADDED,
                    UserSessionManager.ServiceEventType.SECTION_REMOVED,
                    UserSessionManager.ServiceEventType.FOLLOWING_CHANGED,
                    UserSessionManager.ServiceEventType.SYNC_FAILED), this)
                    .mainThread()
                    .doOnNext { event ->
                        event.section?.let { eventSection ->
                            if (section?.hasIdentifier(eventSection.identifier) == true) {
                                // A sync failure shows an alert instead of changing the display.
                                // Events with no section, or for a different identifier, are
                                // ignored.
                                if (event.message == UserSessionManager.ServiceEventType.SYNC_FAILED) {
                                    AlertHelper.showAlert(ViewUtil.getActivity(this), resources.getString(R.string.generic_social_error_message_generic))
                                } else {
                                    showFollowingState(followingButtonFlipper, eventSection.isFollowing())
                                }
                            }
                        }
                    }
                    .subscribe()
        }
    }

    /**
     * This must be called before taps have any effect, and it updates the flipper at once.
     */
    fun setSection(section: Section) {
        this.section = section
        showFollowingState(followingButtonFlipper, section.isFollowing())
    }

    /**
     * The fixed width is used whenever the user has no account, even if requireAccount is false.
     * The lock icon needs both conditions.
     */
    fun setRequireAccount(requireAccount: Boolean) {
        val currentUser = FlipboardManager.instance.currentUser
        this.requireAccount = requireAccount
        followButton.layoutParams.width = if (currentUser.hasNoFlipboardAccount()) resources.getDimensionPixelOffset(R.dimen.search_lock_follow_button_size) else WRAP_CONTENT
        if (currentUser.hasNoFlipboardAccount() && requireAccount) {
            val lock = drawable(ViewUtil.getActivity(this), R.drawable.ic_lock_small)!!
            lock.colorFilter = ColorHelper.create(context, R.color.white)
            // Explicit bounds are needed because setCompoundDrawables draws using them. At 65%, a
            // 24px icon becomes 15px (15.6 truncated by toInt).
            lock.setBounds(0, 0, (lock.intrinsicWidth * .65).toInt(), (lock.intrinsicHeight * .65).toInt())
            followButton.setCompoundDrawables(lock, null, null, null)
        } else {
            followButton.setCompoundDrawables(null, null, null, null)
        }
    }

    /**
     * Overriding means that clicking the frame outside its children never reaches this listener.
     */
    override fun setOnClickListener(onClickListener: View.OnClickListener?) {
        this.onClickListener = onClickListener
    }

    fun setFollowingGravity(alignCenter: Boolean) {
        val params = followingButton.layoutParams as LayoutParams
        // Either fully centered, or vertically centered at the end edge. The params are reassigned
        // so that the change takes effect.
        params.gravity = if (alignCenter) Gravity.CENTER else Gravity.CENTER_VERTICAL or Gravity.END
        followingButton.layoutParams = params
    }
}

/*
 * Shows a full-cover invitation to join a group magazine: a default magazine background, the
 * invite title, the author's circular avatar and byline, and a bottom sheet with accept and
 * not-now buttons. bind fills the views and wires the buttons. When an account is pending,
 * accepting first goes through an account-required dialog, and then through acceptInvite. The
 * accept and not-now paths both end by calling onDismissed. onMeasure fixes the height to the
 * cover height and leaves the content block the space above the sheet, and onLayout places the
 * sheet just beneath the content.
 */
package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.acceptContributorInvite
import flipboard.gui.section.showAccountRequiredDialog
import flipboard.model.Invite
import flipboard.service.ConfigHelper
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.StringFormatter
import flipboard.util.AccountSignIn
import flipboard.util.ImageManager
import flipboard.util.ViewUtil

class GroupMagazineInviteCoverView(context: Context) : AdContainerView(context) {
    private val coverView: View by bindView(R.id.private_magazine_accept_cover_layout)
    private val backgroundImageView: FLMediaView by bindView(R.id.private_magazine_accept_cover_image)
    private val titleTextView: TextView by bindView(R.id.private_magazine_accept_cover_title)
    private val avatarImageView: FLMediaView by bindView(R.id.private_magazine_accept_cover_avatar)
    private val authorTextView: TextView by bindView(R.id.private_magazine_accept_cover_author)
    private val borderThicknessPx: Int by viewDimen(R.dimen.facepile_border_thickness)
    /**
     * Created in the constructor from the view's activity, then configured and attached as a child
     * in bind.
     */
    private val dialog: EducationSheetView = EducationSheetView(ViewUtil.getActivity(this))

    init {
        val inflater = LayoutInflater.from(context)
        // Inflating with this view as root attaches the layout's children, and the ids that the
        // bound properties look up must come from this layout.
        inflater.inflate(R.layout.private_group_magazine_accept_invite_cover, this)
    }

    fun bind(section: Section, invite: Invite, onDismissed: (Boolean) -> Unit) {
        titleTextView.text = invite.title
        // The background is always the configured default magazine image, never an image taken
        // from the invite.
        ImageManager.with(context).load(ConfigHelper.getConfig().getDefaultMagazineImageURLString()).into(backgroundImageView)
        // The avatar is loaded only when the invite has an author image; otherwise nothing is
        // loaded into the avatar view.
        invite.authorImage?.let {
            ImageManager.with(ViewUtil.getActivity(this)).circleCrop(borderThicknessPx, -1).load(it).into(avatarImageView)
        }
        authorTextView.text = ViewUtil.getActivity(this).getString(R.string.toc_magazine_byline, invite.authorDisplayName)

        //dialog
        dialog.titleTextView.setText(R.string.group_magazine_accept_invite_dialog_title)
        // The message template receives the author's display name and then the invite title as its
        // format arguments.
        dialog.descriptionTextView.text = StringFormatter.format(ViewUtil.getActivity(this).getString(R.string.group_magazine_accept_invite_dialog_message),
                invite.authorDisplayName, invite.title)

        //accept
        dialog.actionButtonPrimary.setText(R.string.accept_button)
        dialog.actionButtonPrimary.setVisibility(View.VISIBLE)
        dialog.actionButtonPrimary.setOnClickListener {
            // With a pending account, the user passes through the account-required dialog, whose
            // completion block then accepts; otherwise accepting starts at once.
            if (AccountSignIn.hasPendingAccount()) {
                showAccountRequiredDialog(ViewUtil.getActivity(this), section, invite) {
                    acceptInvite(section, invite, onDismissed)
                }
            } else {
                acceptInvite(section, invite, onDismissed)
            }
        }

        //dismiss
        dialog.actionButtonSecondary.visibility = View.VISIBLE
        dialog.actionButtonSecondary.setText(R.string.not_now_button)
        // Not now reports false without making any accept request.
        dialog.actionButtonSecondary.setOnClickListener { onDismissed(false) }

        addView(dialog)
    }

    /**
     * Shows progress on the accept button while the request runs; the completion hides it and
     * forwards the Boolean it receives to onDismissed.
     */
    private fun acceptInvite(section: Section, invite: Invite, onDismissed: (Boolean) -> Unit) {
        dialog.actionButtonPrimary.showProgress(resources.getString(R.string.accepting_contributor_invite))
        acceptContributorInvite(ViewUtil.getActivity(this), section, invite) {
            dialog.actionButtonPrimary.hideProgress()
            onDismissed(it)
        }
    }

    /**
     * The height spec is ignored and the height is always the cover height. The background is
     * measured to exactly that height and the sheet to at most that height. The content block
     * counts the sheet's height and vertical margin as height already used.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = AndroidUtil.getCoverHeight()
        setMeasuredDimension(width, height)

        //measure cover image
        measureChildView(backgroundImageView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        //measure dialog
        measureChildView(dialog, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
        // The sheet's measured height plus its vertical margins becomes the height already used,
        // so the content gets what remains before its own margins and padding. For example, cover
        // 1000, sheet 300 and margins 24 leave 676.
        val topMargin = AdContainerView.getVerticalMargin(dialog)
        //measure content
        measureChildWithMargins(
                coverView,
                widthMeasureSpec,
                0,
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
                dialog.measuredHeight + topMargin
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Children are placed in this view's own coordinates, so the right edge is the width.
        val contentRight = right - left
        // 17 = centered, 1 = centered horizontally
        AdContainerView.layoutView(backgroundImageView, 0, 0, contentRight, 17)

        val coverHeight = AdContainerView.layoutView(coverView, 0, 0, contentRight, 1)
        // The sheet's top is the value returned from laying out the content, so it sits below the
        // content block.
        AdContainerView.layoutView(dialog, coverHeight, 0, contentRight, 1)
    }
}

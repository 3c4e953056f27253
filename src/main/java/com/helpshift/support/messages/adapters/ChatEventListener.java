/*
 * Declares callbacks for chat events: context-menu requests; taps on attachments, images,
 * messages, review requests and attachment requests; an app review request; an opened link; and a
 * submitted CSAT rating.
 */
package com.helpshift.support.messages.adapters;

import android.view.ContextMenu;
import android.view.View;

import com.helpshift.conversation.model.messages.AdminRequestAttachmentMessage;
import com.helpshift.conversation.model.messages.GenericAttachmentMessage;
import com.helpshift.conversation.model.messages.ImageAttachmentMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.conversation.model.messages.ReviewRequestMessage;

public interface ChatEventListener {
    void onContextMenuRequested(ContextMenu menu, View targetView);
    void onAttachmentClicked(GenericAttachmentMessage message);
    void onImageClicked(ImageAttachmentMessage message);
    void onMessageClicked(Message message);
    void onReviewRequestClicked(ReviewRequestMessage message);
    void onRequestAttachmentClicked(AdminRequestAttachmentMessage message);
    void onAppReviewRequested();
    void onLinkOpened(String url);

    /**
     * Takes the same rating and feedback parameters as
     * FooterAdapter.FooterListener.onCsatSubmitted.
     */
    void onCsatSubmitted(int rating, String feedback);
}

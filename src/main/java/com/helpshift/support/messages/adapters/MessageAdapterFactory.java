/*
 * Maps each conversation message to an integer view type and holds one adapter per type. A
 * RecyclerView adapter can call getViewType for an item, then getAdapter with that type to create
 * and bind its holder. All message adapters are created eagerly in the constructor and keyed in a
 * SparseArray. The footer and typing-indicator adapters are kept apart and fetched through their
 * own getters. No listeners are set here, so callers attach them to the adapters they obtain.
 */
package com.helpshift.support.messages.adapters;

import android.content.Context;
import android.util.SparseArray;

import com.helpshift.conversation.model.messages.AcceptedAppReviewMessage;
import com.helpshift.conversation.model.messages.AdminRequestAttachmentMessage;
import com.helpshift.conversation.model.messages.AdminTextMessage;
import com.helpshift.conversation.model.messages.ConfirmationRejectedMessage;
import com.helpshift.conversation.model.messages.GenericAttachmentMessage;
import com.helpshift.conversation.model.messages.ImageAttachmentMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.conversation.model.messages.RequestForReopenMessage;
import com.helpshift.conversation.model.messages.ReviewRequestMessage;
import com.helpshift.conversation.model.messages.UserScreenshotMessage;
import com.helpshift.conversation.model.messages.UserTextMessage;

public class MessageAdapterFactory {

    /**
     * Keyed by MessageViewType.key, with each key mapped to its own adapter instance.
     */
    private SparseArray<BaseMessageAdapter> adapters = new SparseArray<>();
    private FooterAdapter footerAdapter;
    private TypingIndicatorAdapter typingAdapter;

    public MessageAdapterFactory(Context context) {
        adapters.put(MessageViewType.ADMIN_TEXT_MESSAGE.key, new AdminTextAdapter(context));
        adapters.put(MessageViewType.USER_TEXT_MESSAGE.key, new UserTextAdapter(context));
        adapters.put(MessageViewType.USER_SCREENSHOT_ATTACHMENT.key, new UserScreenshotAdapter(context));
        adapters.put(MessageViewType.ADMIN_ATTACHMENT_IMAGE.key, new ImageAttachmentAdapter(context));
        adapters.put(MessageViewType.ADMIN_ATTACHMENT_GENERIC.key, new GenericAttachmentAdapter(context));
        adapters.put(MessageViewType.REQUESTED_APP_REVIEW.key, new ReviewRequestAdapter(context));
        adapters.put(MessageViewType.ACCEPTED_APP_REVIEW.key, new AcceptedReviewAdapter(context));
        adapters.put(MessageViewType.CONFIRMATION_REJECTED.key, new ConfirmationRejectedAdapter(context));
        adapters.put(MessageViewType.ADMIN_REQUEST_ATTACHMENT.key, new AdminRequestAttachmentAdapter(context));
        // Reopen requests reuse the support-side text rendering, through a second AdminTextAdapter
        // instance separate from the one for ADMIN_TEXT_MESSAGE.
        adapters.put(MessageViewType.REQUEST_FOR_REOPEN.key, new AdminTextAdapter(context));

        footerAdapter = new FooterAdapter(context);
        typingAdapter = new TypingIndicatorAdapter(context);
    }

    public int getViewType(Message message) {
        // The first instanceof that matches decides the type, so if one message class extends
        // another, the order of these checks determines which adapter it gets.
        if (message instanceof AdminTextMessage) {
            return MessageViewType.ADMIN_TEXT_MESSAGE.key;
        } else if (message instanceof UserTextMessage) {
            return MessageViewType.USER_TEXT_MESSAGE.key;
        } else if (message instanceof UserScreenshotMessage) {
            return MessageViewType.USER_SCREENSHOT_ATTACHMENT.key;
        } else if (message instanceof ImageAttachmentMessage) {
            return MessageViewType.ADMIN_ATTACHMENT_IMAGE.key;
        } else if (message instanceof GenericAttachmentMessage) {
            return MessageViewType.ADMIN_ATTACHMENT_GENERIC.key;
        } else if (message instanceof ReviewRequestMessage) {
            return MessageViewType.REQUESTED_APP_REVIEW.key;
        } else if (message instanceof AcceptedAppReviewMessage) {
            return MessageViewType.ACCEPTED_APP_REVIEW.key;
        } else if (message instanceof ConfirmationRejectedMessage) {
            return MessageViewType.CONFIRMATION_REJECTED.key;
        } else if (message instanceof AdminRequestAttachmentMessage) {
            return MessageViewType.ADMIN_REQUEST_ATTACHMENT.key;
        } else if (message instanceof RequestForReopenMessage) {
            return MessageViewType.REQUEST_FOR_REOPEN.key;
        }
        // A message matching none of the checks gets -1, which has no adapter in the array.
        return -1;
    }

    public BaseMessageAdapter getAdapter(int viewType) {
        // SparseArray.get returns null for a key with no entry, such as -1 from getViewType, so
        // callers must handle a null adapter.
        return adapters.get(viewType);
    }

    public FooterAdapter getFooterAdapter() {
        return footerAdapter;
    }

    public TypingIndicatorAdapter getTypingAdapter() {
        return typingAdapter;
    }
}

/*
 * Provides the shared base for per-type message adapters. Each subclass creates and binds one kind
 * of RecyclerView holder, reusing the Context and the optional MessageActionListener stored here,
 * plus helpers for linkifying, HTML-to-text conversion and visibility. The listener is set after
 * construction through setListener, and the subclasses shown check it for null before each
 * callback.
 */
package com.helpshift.support.messages.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.conversation.model.messages.AdminRequestAttachmentMessage;
import com.helpshift.conversation.model.messages.GenericAttachmentMessage;
import com.helpshift.conversation.model.messages.ImageAttachmentMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.conversation.model.messages.ReviewRequestMessage;
import com.helpshift.util.LinkUtils;
import com.helpshift.util.TextPatterns;

import java.util.regex.Pattern;

public abstract class BaseMessageAdapter<VH extends RecyclerView.ViewHolder, M extends Message> {

    protected MessageActionListener listener;
    protected Context context;

    public BaseMessageAdapter(Context context) {
        this.context = context;
    }

    public void setListener(MessageActionListener listener) {
        this.listener = listener;
    }

    public abstract void bindViewHolder(VH viewHolder, M message);
    public abstract VH createViewHolder(ViewGroup parent);

    protected void linkifyText(TextView textView, LinkUtils.LinkClickListener listener) {
        // Runs in two passes: first the standard Linkify patterns, then the custom link pattern,
        // with both passes reporting taps to the same listener.
        int linkMask = Linkify.ALL;
        LinkUtils.addLinks(textView, linkMask, listener);
        Pattern pattern = TextPatterns.getLinkPattern();
        LinkUtils.addLinks(textView, pattern, null, null, null, listener);
    }

    protected String formatHtml(String html) {
        // Raw newlines become <br/> first because HTML parsing treats them as whitespace. toString
        // then drops any spans, so the result is plain text. A null html throws
        // NullPointerException.
        return Html.fromHtml(html.replace("\n", "<br/>")).toString();
    }

    protected void setVisible(View view, boolean isVisible) {
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
        } else {
            // Uses GONE rather than INVISIBLE, so hidden views take no layout space.
            view.setVisibility(View.GONE);
        }
    }

    public interface MessageActionListener {
        void onContextMenuRequested(ContextMenu menu, View targetView);
        void onAttachmentClicked(GenericAttachmentMessage message);
        void onImageClicked(ImageAttachmentMessage message);
        void onReviewRequestClicked(ReviewRequestMessage message);
        void onRequestAttachmentClicked(AdminRequestAttachmentMessage message);
        void onLinkClicked(String url);
        void onItemAction(int type);
    }

}

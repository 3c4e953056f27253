/*
 * Renders a support-side file attachment as a bubble with the file name, size and date, plus icons
 * that reflect the download state. bindGenericAttachment uses message.state to pick which of a
 * download ring, download icon, attachment icon and progress bar to show. Taps on the bubble go to
 * MessageActionListener.onAttachmentClicked with the bound message. Icon and background tints are
 * applied once, when the holder is built.
 */
package com.helpshift.support.messages.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.helpshift.conversation.model.messages.GenericAttachmentMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.res.IdResources;
import com.helpshift.res.LayoutResources;
import com.helpshift.support.util.ViewUtils;

class GenericAttachmentAdapter extends BaseMessageAdapter {

    GenericAttachmentAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Message message) {
        GenericAttachmentViewHolder holder = (GenericAttachmentViewHolder) viewHolder;
        GenericAttachmentMessage attachmentMessage = (GenericAttachmentMessage) message;
        bindGenericAttachment(holder, attachmentMessage);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createGenericAttachmentViewHolder(parent);
    }

    public GenericAttachmentViewHolder createGenericAttachmentViewHolder(ViewGroup parent) {
        // Inflates with the adapter's context rather than the parent's.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutResources.hs__msg_attachment_generic, parent, false);
        return new GenericAttachmentViewHolder(view);
    }

    public void bindGenericAttachment(GenericAttachmentViewHolder holder, final GenericAttachmentMessage message) {
        // These defaults apply to any state the switch does not handle.
        boolean showDownloadRing = false;
        boolean showDownloadIcon = true;
        boolean showAttachmentIcon = false;
        boolean showProgressBar = false;
        // Trace: DOWNLOADED shows only the attachment icon; DOWNLOAD_NOT_STARTED shows the ring
        // and the download icon; DOWNLOADING shows the progress bar and keeps the download icon;
        // any other state shows only the download icon.
        switch(message.state) {
            case DOWNLOADED:
                showAttachmentIcon = true;
                showDownloadIcon = false;
                break;
            case DOWNLOAD_NOT_STARTED:
                showDownloadRing = true;
                showDownloadIcon = true;
                break;
            case DOWNLOADING:
                showProgressBar = true;
                break;
        }

        // Every indicator is set on each bind, so a recycled holder drops the previous message's
        // indicators.
        setVisible(holder.downloadRing, showDownloadRing);
        setVisible(holder.downloadIcon, showDownloadIcon);
        setVisible(holder.attachmentIcon, showAttachmentIcon);
        setVisible(holder.progressBar, showProgressBar);

        holder.dateText.setText(message.getFormattedDate());
        holder.fileName.setText(message.fileName);
        holder.fileSize.setText(message.getFormattedFileSize());

        // A new listener is attached on every bind, whatever the state. It captures this message
        // and replaces the one from the holder's previous item; the tap is dropped when no
        // listener is set.
        holder.messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAttachmentClicked(message);
                }
            }
        });
    }

    protected final class GenericAttachmentViewHolder extends RecyclerView.ViewHolder {

        final TextView fileName;
        final TextView fileSize;
        final View messageView;
        final View downloadRing;
        final ImageView downloadIcon;
        final ProgressBar progressBar;
        final ImageView attachmentIcon;
        final TextView dateText;


        GenericAttachmentViewHolder(View itemView) {
            super(itemView);
            fileName = (TextView) itemView.findViewById(IdResources.attachment_file_name);
            fileSize = (TextView) itemView.findViewById(IdResources.attachment_file_size);
            // The bubble view, used both as the click target and as the background to tint.
            messageView = itemView.findViewById(IdResources.admin_message);
            downloadRing = itemView.findViewById(IdResources.download_button_ring);
            downloadIcon = (ImageView) itemView.findViewById(IdResources.download_icon);
            progressBar = (ProgressBar) itemView.findViewById(IdResources.progress);
            attachmentIcon = (ImageView) itemView.findViewById(IdResources.attachment_icon);
            dateText = (TextView) itemView.findViewById(IdResources.attachment_date);

            // Tints run once per holder here, so binding never repeats them; the inner class reads
            // the outer adapter's context.
            ViewUtils.tintMessageBackground(context, itemView.findViewById(IdResources.admin_message).getBackground());
            ViewUtils.tintIconDrawable(context, downloadIcon.getDrawable());
            ViewUtils.tintIconDrawable(context, attachmentIcon.getDrawable());
            ViewUtils.tintIconDrawable(context, progressBar.getIndeterminateDrawable());
            ViewUtils.tintIconDrawable(context, downloadRing.getBackground());
        }
    }

}

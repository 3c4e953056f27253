/*
 * Renders a support-side image attachment whose thumbnail and full image download in stages.
 * bindImageAttachment uses message.state to choose which file path to load, whether the progress
 * overlay, spinner, download button and image are visible, and what is clickable. Taps on the
 * download button or the image call MessageActionListener.onImageClicked with the bound message.
 * Background and progress-bar tints are applied once, when the holder is built.
 */
package com.helpshift.support.messages.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.helpshift.conversation.model.messages.ImageAttachmentMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.res.IdResources;
import com.helpshift.res.LayoutResources;
import com.helpshift.support.util.ViewUtils;
import com.helpshift.support.views.HSRoundedImageView;

class ImageAttachmentAdapter extends BaseMessageAdapter {

    ImageAttachmentAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Message message) {
        ImageAttachmentViewHolder holder = (ImageAttachmentViewHolder) viewHolder;
        ImageAttachmentMessage imageAttachmentMessage = (ImageAttachmentMessage) message;
        bindImageAttachment(holder, imageAttachmentMessage);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createImageAttachmentViewHolder(parent);
    }

    public ImageAttachmentViewHolder createImageAttachmentViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutResources.hs__msg_attachment_image, parent, false);
        return new ImageAttachmentViewHolder(view);
    }

    public void bindImageAttachment(ImageAttachmentViewHolder holder, final ImageAttachmentMessage message) {
        // Stays null unless a state below supplies a path; a null path keeps the image hidden.
        String filePath = null;
        boolean showDownloadProgressBar = true;
        boolean userInteractionEnabled = false;
        boolean showProgressBar = true;
        boolean imageViewEnabled = true;
        // The image only opens on click once a thumbnail or the full image is available
        boolean imageClickable = true;
        // Trace: THUMBNAIL_DOWNLOADING loads no path and shows the spinner. THUMBNAIL_DOWNLOADED
        // shows the thumbnail and a clickable download button over the still-visible progress
        // container. IMAGE_DOWNLOADING shows the thumbnail with the spinner but allows no clicks.
        // IMAGE_DOWNLOADED shows the full image, hides both progress views and makes the image
        // clickable. Any other state keeps the defaults: no path, progress visible, nothing
        // clickable.
        switch (message.state) {
            case IMAGE_DOWNLOADING:
                imageViewEnabled = true;
                showProgressBar = true;
                imageClickable = false;
                filePath = message.getThumbnailFilePath();
                break;
            case IMAGE_DOWNLOADED:
                showDownloadProgressBar = false;
                showProgressBar = false;
                imageViewEnabled = true;
                filePath = message.getImageFilePath();
                break;
            case THUMBNAIL_DOWNLOADING:
                imageViewEnabled = false;
                showProgressBar = true;
                imageClickable = false;
                break;
            case THUMBNAIL_DOWNLOADED:
                imageViewEnabled = true;
                userInteractionEnabled = true;
                showProgressBar = false;
                filePath = message.getThumbnailFilePath();
                break;
        }

        // Needs both a path and an enabled image view; for example, IMAGE_DOWNLOADING with a null
        // thumbnail path leaves the image hidden.
        boolean showImageView = filePath != null && imageViewEnabled;

        setVisible(holder.downloadProgressContainer, showDownloadProgressBar);
        setVisible(holder.progressBar, showProgressBar);
        setVisible(holder.downloadButton, userInteractionEnabled);
        setVisible(holder.image, showImageView);
        // Called on every bind with whatever path the state chose, null included.
        holder.image.loadImage(filePath);
        holder.dateText.setText(message.getFormattedDate());
        holder.fileSize.setText(message.getFormattedFileSize());

        // One listener serves both targets; it captures this message, so a recycled holder reports
        // the message it is currently bound to.
        View.OnClickListener openScreenshot = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onImageClicked(message);
                }
            }
        };

        if (!userInteractionEnabled) {
            holder.downloadButton.setOnClickListener(null);
        } else {
            holder.downloadButton.setOnClickListener(openScreenshot);
        }

        // The image is tappable only when it is shown and the state allows it, which in the switch
        // means THUMBNAIL_DOWNLOADED or IMAGE_DOWNLOADED. Otherwise the listener is cleared so an
        // old one cannot fire.
        if (!showImageView || !imageClickable) {
            holder.image.setOnClickListener(null);
        } else {
            holder.image.setOnClickListener(openScreenshot);
        }
    }

    protected final class ImageAttachmentViewHolder extends RecyclerView.ViewHolder {
        final HSRoundedImageView image;
        final View downloadButton;
        final View downloadProgressContainer;
        final ProgressBar progressBar;
        private final View messageContainer;
        final TextView fileSize;
        final TextView dateText;

        ImageAttachmentViewHolder(View itemView) {
            super(itemView);
            image = (HSRoundedImageView) itemView.findViewById(IdResources.admin_attachment_imageview);
            downloadButton = itemView.findViewById(IdResources.download_button);
            downloadProgressContainer = itemView.findViewById(IdResources.download_progressbar_container);
            progressBar = (ProgressBar) itemView.findViewById(IdResources.download_attachment_progressbar);
            messageContainer = itemView.findViewById(IdResources.admin_message);
            fileSize = (TextView) itemView.findViewById(IdResources.attachment_file_size);
            dateText = (TextView) itemView.findViewById(IdResources.date);

            // Tints run once per holder, using the outer adapter's context; binding never repeats
            // them.
            ViewUtils.tintMessageBackground(context, messageContainer.getBackground());
            ViewUtils.tintProgressContainerBackground(context, downloadProgressContainer.getBackground());
            ViewUtils.tintProgressBar(context, progressBar);
        }
    }

}

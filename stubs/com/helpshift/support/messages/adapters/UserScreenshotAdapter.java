package com.helpshift.support.messages.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.conversation.model.messages.Message;
import com.helpshift.conversation.model.messages.UserScreenshotMessage;
import com.helpshift.res.IdResources;
import com.helpshift.res.LayoutResources;
import com.helpshift.support.views.HSRoundedImageView;

/**
 * Stand-in for the support SDK's UserScreenshotAdapter (not in the first commit), written like
 * ImageAttachmentAdapter: the screenshot the user attached, its size and the date.
 */
class UserScreenshotAdapter extends BaseMessageAdapter {

    UserScreenshotAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Message message) {
        UserScreenshotViewHolder viewHolder = (UserScreenshotViewHolder) holder;
        UserScreenshotMessage screenshot = (UserScreenshotMessage) message;
        viewHolder.image.loadImage(screenshot.getFilePath());
        viewHolder.fileSize.setText(screenshot.getFormattedFileSize());
        viewHolder.dateText.setText(screenshot.getFormattedDate());
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(LayoutResources.hs__msg_screenshot, parent, false);
        return new UserScreenshotViewHolder(view);
    }

    protected final class UserScreenshotViewHolder extends RecyclerView.ViewHolder {
        final HSRoundedImageView image;
        final TextView fileSize;
        final TextView dateText;

        UserScreenshotViewHolder(View itemView) {
            super(itemView);
            image = (HSRoundedImageView) itemView.findViewById(IdResources.user_attachment_imageview);
            fileSize = (TextView) itemView.findViewById(IdResources.attachment_file_size);
            dateText = (TextView) itemView.findViewById(IdResources.date);
        }
    }
}

/*
 * Renders a request to review the app: a fixed request string, the message date, and a review
 * button whose visibility and clickability come from two independent message flags. A click
 * reports the bound message to MessageActionListener.onReviewRequestClicked when a listener is
 * set. Generic create and bind calls cast their arguments and delegate to the typed methods.
 */
package com.helpshift.support.messages.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.helpshift.conversation.model.messages.Message;
import com.helpshift.conversation.model.messages.ReviewRequestMessage;
import com.helpshift.res.IdResources;
import com.helpshift.res.LayoutResources;
import com.helpshift.res.StringResources;
import com.helpshift.support.util.ViewUtils;

public class ReviewRequestAdapter extends BaseMessageAdapter {

    public ReviewRequestAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Message message) {
        // Throws ClassCastException unless the holder came from this adapter and the message is a
        // ReviewRequestMessage.
        ReviewRequestViewHolder holder = (ReviewRequestViewHolder) viewHolder;
        ReviewRequestMessage reviewRequestMessage = (ReviewRequestMessage) message;
        bindReviewRequest(holder, reviewRequestMessage);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createReviewRequestViewHolder(parent);
    }

    public ReviewRequestViewHolder createReviewRequestViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutResources.hs__msg_review_request, parent, false);
        return new ReviewRequestViewHolder(view);
    }

    public void bindReviewRequest(ReviewRequestViewHolder holder, final ReviewRequestMessage message) {
        holder.messageText.setText(StringResources.hs__review_request_message);
        holder.dateText.setText(message.getFormattedDate());
        // reviewButtonHidden controls only visibility; a shown button may still do nothing,
        // because clickability is decided separately below.
        if (message.reviewButtonHidden) {
            holder.button.setVisibility(View.GONE);
        } else {
            holder.button.setVisibility(View.VISIBLE);
        }

        // The listener captures this message; when the button is not clickable, the listener is
        // cleared so a recycled holder does not report an earlier message.
        if (message.reviewButtonClickable) {
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onReviewRequestClicked(message);
                    }
                }
            });
        } else {
            holder.button.setOnClickListener(null);
        }
    }

    protected final class ReviewRequestViewHolder extends RecyclerView.ViewHolder {

        final TextView messageText;
        final Button button;
        final TextView dateText;

        ReviewRequestViewHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(IdResources.review_request_message);
            button = (Button) itemView.findViewById(IdResources.review_request_button);
            dateText = (TextView) itemView.findViewById(IdResources.review_request_date);
            // Tinted once per holder, using the outer adapter's context; binding does not touch
            // the background.
            ViewUtils.tintMessageBackground(context, itemView.findViewById(IdResources.review_request_message_container).getBackground());
        }

    }

}

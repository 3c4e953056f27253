/*
 * Renders the conversation item shown once an app review has been accepted. It inflates the
 * accepted-review layout, tints its bubble, and fills in a fixed confirmation string plus the
 * message's formatted date. createViewHolder and bindViewHolder are the generic entry points; they
 * cast their arguments and delegate to the typed create and bind methods.
 */
package com.helpshift.support.messages.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.conversation.model.messages.AcceptedAppReviewMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.res.IdResources;
import com.helpshift.res.LayoutResources;
import com.helpshift.res.StringResources;
import com.helpshift.support.util.ViewUtils;

public class AcceptedReviewAdapter extends BaseMessageAdapter {

    public AcceptedReviewAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Message message) {
        // The casts assume the holder came from this adapter and the item is an
        // AcceptedAppReviewMessage; any other pairing throws ClassCastException.
        AcceptedReviewViewHolder holder = (AcceptedReviewViewHolder) viewHolder;
        AcceptedAppReviewMessage acceptedAppReviewMessage = (AcceptedAppReviewMessage) message;
        bindAcceptedReview(holder, acceptedAppReviewMessage);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createAcceptedReviewViewHolder(parent);
    }

    public AcceptedReviewViewHolder createAcceptedReviewViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutResources.hs__msg_review_accepted, parent, false);
        return new AcceptedReviewViewHolder(view);
    }

    public void bindAcceptedReview(AcceptedReviewViewHolder holder, AcceptedAppReviewMessage acceptedAppReviewMessage) {
        // The text is the same for every accepted review; only the date varies per message.
        holder.messageText.setText(StringResources.hs__review_accepted_message);
        holder.dateText.setText(acceptedAppReviewMessage.getFormattedDate());
    }

    protected final class AcceptedReviewViewHolder extends RecyclerView.ViewHolder {
        final TextView messageText;
        final TextView dateText;

        AcceptedReviewViewHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(IdResources.review_accepted_message);
            dateText = (TextView) itemView.findViewById(IdResources.review_accepted_date);
            // Tinting happens once per holder here, not on each bind, because the background does
            // not depend on the message; the inner class reads the outer adapter's context.
            ViewUtils.tintMessageBackground(context, itemView.findViewById(IdResources.review_accepted_message_container).getBackground());
        }
    }

}

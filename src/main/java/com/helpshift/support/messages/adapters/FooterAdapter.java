/*
 * Renders the footer under a conversation, using a FooterState to decide which of four parts are
 * visible: a status message, a start-new-conversation button, a CSAT rating view and an archival
 * notice. bindFooter maps the state to flags and then applies them. The holder forwards button
 * taps and CSAT submissions to the adapter's FooterListener. The listener is read at event time,
 * so setListener can be called before or after binding.
 */
package com.helpshift.support.messages.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.helpshift.conversation.model.messages.FooterState;
import com.helpshift.res.IdResources;
import com.helpshift.res.LayoutResources;
import com.helpshift.res.StringResources;
import com.helpshift.support.widget.CSATView;

public class FooterAdapter {

    private Context context;
    /**
     * Package-private and possibly null; the holder reads it on each event and skips the callback
     * when it is null.
     */
    FooterListener listener;

    public FooterAdapter(Context context) {
        this.context = context;
    }

    public FooterViewHolder createFooterViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutResources.hs__messages_list_footer, parent, false);
        return new FooterViewHolder(view);
    }

    public void bindFooter(FooterViewHolder holder, FooterState footerState) {
        // Default text, kept by START_NEW_CONVERSATION; CSAT_RATING and CONVERSATION_ENDED_MESSAGE
        // switch to the confirmation text.
        String messageText = context.getResources().getString(StringResources.hs__conversation_end_msg);
        boolean showFooter = true;
        boolean showMessage = true;
        boolean showNewConversation = false;
        boolean showCsat = false;
        boolean showArchival = false;
        // For example, CSAT_RATING shows the confirmation text, the new-conversation button and
        // the CSAT view, and hides the archival notice, while NONE hides the whole root. A state
        // not listed keeps the defaults, which show the default text only.
        switch (footerState) {
            case NONE:
                showFooter = false;
                showMessage = false;
                break;
            case CSAT_RATING:
                messageText = context.getResources().getString(StringResources.hs__confirmation_footer_msg);
                showNewConversation = true;
                showCsat = true;
                break;
            case START_NEW_CONVERSATION:
                showNewConversation = true;
                break;
            case CONVERSATION_ENDED_MESSAGE:
                messageText = context.getResources().getString(StringResources.hs__confirmation_footer_msg);
                break;
            case ARCHIVAL_MESSAGE:
                showMessage = false;
                showArchival = true;
                showNewConversation = true;
                break;
        }

        // Each part sets both its visibility and its listener in every branch, so a recycled
        // holder never keeps a listener from a previous state.
        if (showFooter) {
            holder.rootView.setVisibility(View.VISIBLE);
            if (showMessage) {
                holder.messageText.setText(messageText);
                holder.messageText.setVisibility(View.VISIBLE);
            } else {
                holder.messageText.setVisibility(View.GONE);
            }
            if (showNewConversation) {
                holder.newConversationContainer.setVisibility(View.VISIBLE);
                holder.newConversationButton.setOnClickListener(holder);
            } else {
                holder.newConversationContainer.setVisibility(View.GONE);
                holder.newConversationButton.setOnClickListener(null);
            }
            if (showCsat) {
                holder.csatView.setVisibility(View.VISIBLE);
                holder.csatView.setCSATListener(holder);
            } else {
                holder.csatView.setVisibility(View.GONE);
                holder.csatView.setCSATListener(null);
            }
            if (showArchival) {
                holder.archivalMessageView.setVisibility(View.VISIBLE);
            } else {
                holder.archivalMessageView.setVisibility(View.GONE);
            }
        } else {
            // The child views are left as they were; only the root is hidden.
            holder.rootView.setVisibility(View.GONE);
        }
    }

    public void setListener(FooterListener listener) {
        this.listener = listener;
    }

    /**
     * As an inner class it reads the outer adapter's listener field; it serves as both the button
     * click listener and the CSAT submit listener.
     */
    public final class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CSATView.CSATSubmitListener {

        final View rootView;
        final TextView messageText;
        final LinearLayout newConversationContainer;
        final Button newConversationButton;
        final CSATView csatView;
        final View archivalMessageView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            messageText = (TextView) itemView.findViewById(IdResources.footer_message);
            newConversationContainer = (LinearLayout) itemView.findViewById(IdResources.hs__new_conversation);
            newConversationButton = (Button) itemView.findViewById(IdResources.hs__new_conversation_btn);
            csatView = (CSATView) itemView.findViewById(IdResources.csat_view_layout);
            archivalMessageView = itemView.findViewById(IdResources.issue_archival_message_view_stub);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onNewConversationClicked();
            }
        }

        @Override
        public void onCsatSubmitted(int rating, String feedback) {
            if (listener != null) {
                listener.onCsatSubmitted(rating, feedback);
            }
        }
    }

    public interface FooterListener {

        /**
         * Fired by the new-conversation button, which has a click listener only while its
         * container is visible.
         */
        void onNewConversationClicked();

        /**
         * Receives the rating and feedback from CSATView unchanged.
         */
        void onCsatSubmitted(int rating, String feedback);

    }

}

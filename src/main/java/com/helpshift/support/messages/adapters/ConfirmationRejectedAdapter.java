/*
 * Renders the item shown when a confirmation has been rejected. It reuses the support-side text
 * message layout and view ids, but shows a fixed string instead of a message body. Generic create
 * and bind calls delegate to the typed methods after casting; unlike AdminTextAdapter, it adds no
 * links or context menu.
 */
package com.helpshift.support.messages.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.conversation.model.messages.ConfirmationRejectedMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.res.IdResources;
import com.helpshift.res.LayoutResources;
import com.helpshift.res.StringResources;
import com.helpshift.support.util.ViewUtils;

class ConfirmationRejectedAdapter extends BaseMessageAdapter {


    ConfirmationRejectedAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Message message) {
        // Throws ClassCastException unless the holder came from this adapter and the message is a
        // ConfirmationRejectedMessage.
        ConfirmationRejectedViewHolder holder = (ConfirmationRejectedViewHolder) viewHolder;
        ConfirmationRejectedMessage confirmationRejectedMessage = (ConfirmationRejectedMessage) message;
        bindConfirmationRejected(holder, confirmationRejectedMessage);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createConfirmationRejectedViewHolder(parent);
    }

    public ConfirmationRejectedViewHolder createConfirmationRejectedViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Uses the same layout as AdminTextAdapter, which is why the holder below looks up the
        // admin ids.
        View view = inflater.inflate(LayoutResources.hs__msg_txt_admin, parent, false);
        return new ConfirmationRejectedViewHolder(view);
    }

    public void bindConfirmationRejected(ConfirmationRejectedViewHolder holder, ConfirmationRejectedMessage confirmationRejectedMessage) {
        // Only the date comes from the message; the text is the same string resource every time.
        holder.messageText.setText(StringResources.hs__cr_msg);
        holder.dateText.setText(confirmationRejectedMessage.getFormattedDate());
    }

    protected final class ConfirmationRejectedViewHolder extends RecyclerView.ViewHolder {
        final TextView messageText;
        final TextView dateText;

        ConfirmationRejectedViewHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(IdResources.admin_message_text);
            dateText = (TextView) itemView.findViewById(IdResources.admin_date_text);
            // The bubble is tinted once, when the holder is built, using the outer adapter's
            // context read from this inner class.
            ViewUtils.tintMessageBackground(context, itemView.findViewById(IdResources.admin_message_container).getBackground());
        }

    }

}

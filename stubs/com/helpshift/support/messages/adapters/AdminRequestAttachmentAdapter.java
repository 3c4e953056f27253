package com.helpshift.support.messages.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.helpshift.conversation.model.messages.AdminRequestAttachmentMessage;
import com.helpshift.conversation.model.messages.Message;
import com.helpshift.res.IdResources;
import com.helpshift.res.LayoutResources;
import com.helpshift.support.util.ViewUtils;

/**
 * Stand-in for the support SDK's AdminRequestAttachmentAdapter (not in the first commit), written
 * like AdminTextAdapter and ReviewRequestAdapter: the agent's request for a screenshot, the date and
 * an attach button that reports onRequestAttachmentClicked.
 */
class AdminRequestAttachmentAdapter extends BaseMessageAdapter {

    AdminRequestAttachmentAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Message message) {
        RequestAttachmentViewHolder viewHolder = (RequestAttachmentViewHolder) holder;
        final AdminRequestAttachmentMessage request = (AdminRequestAttachmentMessage) message;
        viewHolder.messageText.setText(formatHtml(request.body));
        viewHolder.dateText.setText(request.getFormattedDate());
        viewHolder.attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRequestAttachmentClicked(request);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutResources.hs__msg_request_attachment, parent, false);
        ViewUtils.tintMessageBackground(context, view.findViewById(IdResources.admin_message_container).getBackground());
        return new RequestAttachmentViewHolder(view);
    }

    protected final class RequestAttachmentViewHolder extends RecyclerView.ViewHolder {
        final TextView messageText;
        final TextView dateText;
        final Button attachButton;

        RequestAttachmentViewHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(IdResources.admin_message_text);
            dateText = (TextView) itemView.findViewById(IdResources.admin_date_text);
            attachButton = (Button) itemView.findViewById(IdResources.request_attachment_button);
        }
    }
}

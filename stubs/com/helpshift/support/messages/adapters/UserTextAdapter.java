package com.helpshift.support.messages.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.conversation.model.messages.Message;
import com.helpshift.res.IdResources;
import com.helpshift.res.LayoutResources;
import com.helpshift.util.LinkUtils;

/**
 * Stand-in for the support SDK's UserTextAdapter (not in the first commit), written like
 * AdminTextAdapter: the user's own text in a bubble on the right, with links and the date.
 */
class UserTextAdapter extends BaseMessageAdapter implements LinkUtils.LinkClickListener {

    UserTextAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Message message) {
        UserTextViewHolder viewHolder = (UserTextViewHolder) holder;
        viewHolder.messageText.setText(message.body);
        viewHolder.dateText.setText(message.getFormattedDate());
        linkifyText(viewHolder.messageText, this);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutResources.hs__msg_txt_user, parent, false);
        return new UserTextViewHolder(view);
    }

    @Override
    public void onLinkClicked(String url) {
        if (listener != null) {
            listener.onLinkClicked(url);
        }
    }

    protected final class UserTextViewHolder extends RecyclerView.ViewHolder {
        final TextView messageText;
        final TextView dateText;

        UserTextViewHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(IdResources.user_message_text);
            dateText = (TextView) itemView.findViewById(IdResources.user_date_text);
        }
    }
}

/*
 * Renders text messages from the support side: the body is converted from HTML to plain text, its
 * links become clickable, and a long press opens a context menu. Link taps and context-menu
 * requests are forwarded to the adapter's MessageActionListener when one is set. The factory also
 * uses this adapter for reopen-request items, so binding relies only on fields every Message has.
 */
package com.helpshift.support.messages.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.conversation.model.messages.Message;
import com.helpshift.res.IdResources;
import com.helpshift.res.LayoutResources;
import com.helpshift.support.util.ViewUtils;
import com.helpshift.util.LinkUtils;

class AdminTextAdapter extends BaseMessageAdapter implements LinkUtils.LinkClickListener {

    AdminTextAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Message message) {
        bindAdminText((AdminTextViewHolder) holder, message);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createAdminTextViewHolder(parent);
    }

    public AdminTextViewHolder createAdminTextViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutResources.hs__msg_txt_admin, parent, false);
        // Tinting and context-menu registration happen once per created holder; binding only
        // changes text, so a recycled holder keeps both.
        ViewUtils.tintMessageBackground(context, view.findViewById(IdResources.admin_message_container).getBackground());
        AdminTextViewHolder holder = new AdminTextViewHolder(view);
        holder.registerContextMenu();
        return holder;
    }

    public void bindAdminText(AdminTextViewHolder holder, Message message) {
        holder.messageText.setText(formatHtml(message.body));
        holder.dateText.setText(message.getFormattedDate());
        // linkifyText works on the TextView itself, so it has to run after setText has placed the
        // formatted body there; the adapter passes itself as the link listener.
        linkifyText(holder.messageText, this);
    }

    protected final class AdminTextViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final TextView messageText;
        final TextView dateText;

        AdminTextViewHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(IdResources.admin_message_text);
            dateText = (TextView) itemView.findViewById(IdResources.admin_date_text);
        }

        void registerContextMenu() {
            messageText.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // With no listener set, the request is dropped and this code adds nothing to the menu.
            if (listener != null) {
                listener.onContextMenuRequested(menu, v);
            }
        }
    }

    @Override
    public void onLinkClicked(String url) {
        if (listener != null) {
            listener.onLinkClicked(url);
        }
    }
}

/*
 * Lays out a conversation as a list with one row per message and then a single footer row.
 * Positions below the message count map to messages, and the one position past them maps to the
 * footer. The view type chooses which factory adapter builds a row, and binding repeats that same
 * lookup.
 */
package com.helpshift.support.messages.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.helpshift.conversation.model.messages.FooterState;
import com.helpshift.conversation.model.messages.Message;

import java.util.List;

/**
 * Example host of the support conversation list: a RecyclerView adapter that shows each message
 * through the MessageAdapterFactory's adapter for its kind, then the footer.
 */
public class ConversationExample extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int FOOTER = 0;

    final MessageAdapterFactory factory;
    private final List<Message> messages;
    private final FooterState footerState;

    public ConversationExample(Context context, List<Message> messages, FooterState footerState) {
        this.factory = new MessageAdapterFactory(context);
        this.messages = messages;
        this.footerState = footerState;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 messages, positions 0 to 2 take their message's view type from the factory, and
        // position 3 takes FOOTER.
        return position < messages.size() ? factory.getViewType(messages.get(position)) : FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FOOTER) {
            return factory.getFooterAdapter().createFooterViewHolder(parent);
        }
        return factory.getAdapter(viewType).createViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < messages.size()) {
            // Looks the adapter up again from the position's view type, so the adapter that binds
            // is the one that created the holder.
            factory.getAdapter(getItemViewType(position)).bindViewHolder(holder, messages.get(position));
        } else {
            // The cast holds because a position past the messages always reports FOOTER and so was
            // given a footer holder.
            factory.getFooterAdapter().bindFooter((FooterAdapter.FooterViewHolder) holder, footerState);
        }
    }

    @Override
    public int getItemCount() {
        // One row more than the messages for the footer, so an empty list still shows the footer.
        return messages.size() + 1;
    }
}

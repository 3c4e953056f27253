/*
 * Builds the holder for the agent-typing indicator: it inflates the typing layout and tints its
 * bubble once, and there is no bind step because the view carries no per-item data.
 */
package com.helpshift.support.messages.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.helpshift.res.IdResources;
import com.helpshift.res.LayoutResources;
import com.helpshift.support.util.ViewUtils;

public class TypingIndicatorAdapter {

    private Context context;

    TypingIndicatorAdapter(Context context) {
        this.context = context;
    }

    public RecyclerView.ViewHolder createTypingViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutResources.hs__msg_agent_typing, parent, false);
        ViewUtils.tintMessageBackground(context, view.findViewById(IdResources.agent_typing_container).getBackground());
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is created.
        return new RecyclerView.ViewHolder(view) {
        };
    }

}

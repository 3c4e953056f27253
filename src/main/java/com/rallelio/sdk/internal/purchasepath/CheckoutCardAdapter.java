/*
 * Backs a RecyclerView of cards and exposes them through the CardList operations. Every add,
 * insert, replace or remove builds a new list and hands it to setCards. setCards attaches the
 * shared browser to incoming cards and clears it from dropped ones. It then refills the single
 * backing list, reports the new first card to the listener, and requests a full redraw through the
 * proxy. Binding asks each card to build its own view inside an inflated card container.
 */
package com.rallelio.sdk.internal.purchasepath;

import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallelio.sdk.R;
import com.rallelio.sdk.purchasepath.BrowserInterface;
import com.rallelio.sdk.purchasepath.Card;
import com.rallelio.sdk.purchasepath.CardList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CheckoutCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements CardList {

    public interface CheckoutCardAdapterListener {
        void onTopCardChanged(@Nullable Card newTopCard);
    }

    private ArrayList<Card> cardList = new ArrayList<>();
    private CheckoutCardAdapterListener listener;
    /**
     * Change notifications go through this object so a test can pass its own; the public
     * constructor builds one tied to this adapter.
     */
    private RecyclerViewProxy proxy;
    private final BrowserInterface browser;

    public CheckoutCardAdapter(BrowserInterface browser) {
        proxy = new RecyclerViewProxy();
        this.browser = browser;
    }

    @VisibleForTesting
    CheckoutCardAdapter(BrowserInterface browser, RecyclerViewProxy proxy) {
        this.browser = browser;
        this.proxy = proxy;
    }

    public void setCheckoutCardAdapterListener(CheckoutCardAdapterListener listener) {
        this.listener = listener;
    }

    @VisibleForTesting
    CheckoutCardAdapterListener getCheckoutCardAdapterListener() {
        return listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        CardView container = (CardView) inflater.inflate(R.layout.btn_view_card, parent, false);
        return new RecyclerView.ViewHolder(container) {
            @Override
            public String toString() {
                return super.toString();
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Card card = cardList.get(position);
        ViewGroup parent = (ViewGroup) holder.itemView;
        // The card builds a fresh view on every bind, and the container's old child is removed
        // first, so a recycled holder shows only the current card.
        View cardView = card.createView(parent);
        parent.removeAllViews();
        parent.addView(cardView);
        card.bindView(cardView);
    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }

    // region CardList

    @Override
    public List<Card> getCards() {
        // Returns the live backing list rather than a copy, so edits made through it skip the
        // browser, listener and redraw steps of setCards.
        return cardList;
    }

    @Override
    public void setCards(List<Card> newCardList) {
        // Must run before clear(), while cardList still holds the old cards to detach; newCardList
        // must not be the backing list itself, since clear() would empty it before addAll.
        updateCardCheckout(cardList, newCardList);
        cardList.clear();
        cardList.addAll(newCardList);

        // Fires on every setCards, even when the first card is unchanged, and passes null once the
        // list is empty.
        if (listener != null) {
            if (!cardList.isEmpty()) {
                listener.onTopCardChanged(cardList.get(0));
            } else {
                listener.onTopCardChanged(null);
            }
        }

        proxy.notifyDataSetChanged();
    }

    // Attaches the browser to incoming cards and detaches it from cards that are no longer shown
    private void updateCardCheckout(List<Card> currentCards, List<Card> updatedCards) {
        // A card present in both lists keeps its browser: old [A,B] and new [B,C] give B and C the
        // browser and A null.
        Set<Card> updatedCardsSet = new HashSet<>();
        for (Card card : updatedCards) {
            card.setBrowser(browser);
            updatedCardsSet.add(card);
        }

        for (Card card : currentCards) {
            if (!updatedCardsSet.contains(card)) {
                card.setBrowser(null);
            }
        }
    }

    @Override
    public Card getCard(Object key) {
        for (Card card : cardList) {
            // Cards with a null key never match, and the earliest match wins when keys repeat.
            if (card.getKey() != null && card.getKey().equals(key)) {
                return card;
            }
        }
        return null;
    }

    @Override
    public void addCard(Card card) {
        insertCard(card, cardList.size());
    }

    @Override
    public void insertCard(Card card, int position) {
        List<Card> updatedCards = new ArrayList<>(cardList);
        // Position must lie in 0..size; otherwise ArrayList throws before any adapter state
        // changes.
        updatedCards.add(position, card);
        setCards(updatedCards);
    }

    @Override
    public void replaceCard(Card card, Object key) {
        Card removedCard = getCard(key);
        // An unknown key changes nothing and does not notify the listener.
        if (removedCard == null) {
            return;
        }

        List<Card> updatedCards = new ArrayList<>(cardList);
        // The index is taken before removal, so the new card takes the old slot: replacing B in
        // [A,B,C] with D gives [A,D,C].
        int position = cardList.indexOf(removedCard);
        updatedCards.remove(removedCard);
        updatedCards.add(position, card);
        setCards(updatedCards);
    }

    @Override
    public void removeCard(Object key) {
        Card removedCard = getCard(key);
        if (removedCard == null) {
            return;
        }

        List<Card> updatedCards = new ArrayList<>(cardList);
        updatedCards.remove(removedCard);
        setCards(updatedCards);
    }

    @Override
    public void removeAllCards() {
        setCards(Collections.<Card>emptyList());
    }

    // endregion

    public void reloadCards() {
        // Redraws the current cards without touching the list or the listener.
        proxy.notifyDataSetChanged();
    }

    @VisibleForTesting
    class RecyclerViewProxy {

        void notifyDataSetChanged() {
            CheckoutCardAdapter.this.notifyDataSetChanged();
        }

        void notifyItemInserted(int position) {
            CheckoutCardAdapter.this.notifyItemInserted(position);
        }

        void notifyItemRemoved(int position) {
            CheckoutCardAdapter.this.notifyItemRemoved(position);
        }
    }
}

package com.rallelio.sdk.purchasepath;

import java.util.List;

/**
 * Stand-in for the purchase-path SDK's card list interface (not in the first commit), which
 * CheckoutCardAdapter implements. The first card is the top card.
 */
public interface CardList {
    List<Card> getCards();

    void setCards(List<Card> cards);

    Card getCard(Object key);

    void addCard(Card card);

    void insertCard(Card card, int position);

    void replaceCard(Card card, Object key);

    void removeCard(Object key);

    void removeAllCards();
}

/*
 * Callbacks a search row uses to report swipe and countdown state.
 */
package com.vr.deer.controller.candidate;

interface SearchListItemDelegate {

    void registerSwipeListItem(SearchViewHolder holder);

    void unregisterSwipeListItem();

    void searchListItemIsCounting(boolean isCounting);
}

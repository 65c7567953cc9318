/*
 * List adapter for the search screen's rows: SearchListItem and InvitationListItem entries under
 * SearchHeaderItem headers. It keeps the list passed in, a swipe helper limited to one open row,
 * and two delegates that items reach through the adapter. Both delegates must be set before an
 * invitation row binds, because binding takes its Context from the fragment delegate and later
 * clicks call the invitation delegate.
 */
package com.vr.deer.controller.candidate;

import java.util.List;

public class SearchAdapter extends eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> {

    private final com.chauthai.swipereveallayout.ViewBinderHelper viewBinderHelper;
    protected SearchFragmentDelegate searchFragmentDelegate;
    InvitationDelegate invitationDelegate;
    private List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> candidateSet;

    /**
     * Returns the list given to the constructor, which may differ from getCurrentItems after
     * filtering or updates.
     */
    public List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> getCandidateSet() {
        return candidateSet;
    }


    public SearchAdapter(List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> items, Object listeners) {

        super(items, listeners);
        this.candidateSet = items;
        viewBinderHelper = new com.chauthai.swipereveallayout.ViewBinderHelper();
        // Opening one swipe row closes any other that is open.
        viewBinderHelper.setOpenOnlyOne(true);

    }

    /**
     * Null payload means a full rebind of the row at index rather than a partial update.
     */
    void replaceAt(int index, SearchListItem item) {
        super.updateItem(index, item, null);
    }


    void setSearchFragmentDelegate(SearchFragmentDelegate searchFragmentDelegate) {
        this.searchFragmentDelegate = searchFragmentDelegate;
    }

    void setInvitationDelegate(InvitationDelegate invitationDelegate) {
        this.invitationDelegate = invitationDelegate;
    }


    /**
     * Linear scan of the current items by id, skipping headers and any other item types; returns
     * null when no row matches.
     */
    eu.davidea.flexibleadapter.items.AbstractFlexibleItem getItemById(String id) {

        for (eu.davidea.flexibleadapter.items.AbstractFlexibleItem searchItem : this.getCurrentItems()) {
            if (searchItem instanceof SearchListItem) {
                SearchListItem searchListItem = (SearchListItem) searchItem;
                if (searchListItem.getId().equals(id)) {
                    return searchItem;
                }
            } else if (searchItem instanceof InvitationListItem) {
                InvitationListItem invitationListItem = (InvitationListItem) searchItem;
                if (invitationListItem.getId().equals(id)) {
                    return searchItem;
                }
            }
        }

        return null;
    }


}

/*
 * Section header item in the search list that groups rows by id. Its bound view shows the id, and
 * equality and hashCode also use only the id, so headers with the same id count as the same
 * section. In a grid it spans the full row width.
 */
package com.vr.deer.controller.candidate;

import eu.davidea.flexibleadapter.items.AbstractHeaderItem;

import android.view.View;

import com.vr.deer.R;

import java.util.List;

public class SearchHeaderItem extends AbstractHeaderItem<SearchHeaderViewHolder> {
    private String id;
    private String title;

    public SearchHeaderItem(String id) {

        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SearchHeaderItem) {
            SearchHeaderItem inItem = (SearchHeaderItem) o;

            // Compares ids through getId, so an item with a null id fails here with a
            // NullPointerException.
            return this.getId().equals(inItem.getId());
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public SearchHeaderViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new SearchHeaderViewHolder(view, adapter);
    }


    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, SearchHeaderViewHolder holder, int position, List payloads) {
        // bind the view using the viewHolder
        holder.headerTitle.setText(this.getId() + "");
        holder.headerTitle.setEnabled(isEnabled());


    }

    @Override
    public int getLayoutRes() {

        return R.layout.search_header_item;
    }

    @Override
    public int getSpanSize(int totalSpanSize, int position) {
        return totalSpanSize; //make the header take up the full size of the row

    }

}

package com.vr.deer.controller.candidate;

import a.a.b.c.b_2;

import android.view.View;

import com.vr.deer.R;

import java.util.List;

/**
 * Section header in the search list, identified only by its id. getTitle is never set here and
 * returns null.
 */
public class SearchHeaderItem extends b_2<SearchHeaderViewHolder> {
    private String id;
    private String title;

    public SearchHeaderItem(String id) {

        this.id = id;
    }

    /**
     * Headers are equal by id, which matches hashCode. id must not be null.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SearchHeaderItem) {
            SearchHeaderItem inItem = (SearchHeaderItem) o;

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
    public SearchHeaderViewHolder createViewHolder(View view, a.a.b.b_2 adapter) {
        return new SearchHeaderViewHolder(view, adapter);
    }


    @Override
    public void bindViewHolder(a.a.b.b_2 adapter, SearchHeaderViewHolder holder, int position, List payloads) {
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
        // The header spans the full row width.
        return totalSpanSize; //make the header take up the full size of the row

    }

}

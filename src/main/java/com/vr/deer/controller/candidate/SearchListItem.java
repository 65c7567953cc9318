/*
 * Shows one search candidate as a swipeable row under a SearchHeaderItem section in a
 * FlexibleAdapter list. bindViewHolder fills the holder from the item's strings: an interest icon
 * from a JSON list kept in shared preferences, a gender icon and a location icon. It then makes
 * the item the click listener for the row's ignore and report buttons. The item keeps the holder
 * and adapter from its latest bind, and onClick uses them to send ignore or flag requests to the
 * fragment delegate.
 */
package com.vr.deer.controller.candidate;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.ISectionable;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.vr.deer.R;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.Interest;

import java.lang.reflect.Type;
import java.util.List;

public class SearchListItem extends AbstractFlexibleItem<SearchViewHolder> implements ISectionable<SearchViewHolder, SearchHeaderItem>, View.OnClickListener {

    /**
     * Candidate id as a string, used for equals, hashCode and swipe state; onClick parses it with
     * Integer.parseInt, so it must be non-null and hold a valid int.
     */
    String id;
    /**
     * Assigned from outside after construction; it is copied to the holder and called when the row
     * opens, so it must be set before binding.
     */
    SearchListItemDelegate delegate;
    private FetchAPI api;

    private SearchHeaderItem headerItem;
    /**
     * Holder from the latest bind; onClick reads its isCounting flag and closes its swipe layout.
     */
    SearchViewHolder searchViewHolder;
    private SearchAdapter searchAdapter;
    private String title;
    private String interest;
    private String gender;
    private String location;
    private final ViewBinderHelper viewBinderHelper;
    private int cid;
    private int searchItemPosition;
    private int countDown = 15;

    public SearchListItem(String id, String title, String interest, String gender, String location,
                          ViewBinderHelper viewBinderHelper, SearchHeaderItem headerItem) {
        this.id = id;
        this.title = title;
        this.viewBinderHelper = viewBinderHelper;
        this.headerItem = headerItem;
        this.interest = interest;
        this.gender = gender;
        this.location = location;
        // This setting reaches every layout bound through the helper, so opening one row closes
        // any other open row.
        this.viewBinderHelper.setOpenOnlyOne(true);
        this.api = new Fetch().getRetrofit().create(FetchAPI.class);
    }

    /**
     * Items with the same id are equal whatever their other fields, so the adapter treats a
     * refreshed candidate as the same row.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SearchListItem) {
            SearchListItem inItem = (SearchListItem) o;
            return this.id.equals(inItem.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public SearchViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new SearchViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, SearchViewHolder holder, int position, List payloads) {
        SearchAdapter searchAdapter = (SearchAdapter) adapter;

        Context context = searchAdapter.searchFragmentDelegate.getContext();

        Type type = new com.google.gson.reflect.TypeToken<List<Interest>>() {
        }.getType();
        List<Interest> interestList = null;

        SharedPreferences sharedPreferences = context.getSharedPreferences("heymandi", Context.MODE_PRIVATE);
        final String interestListJson = sharedPreferences.getString("interest_list", null);
        Interest selectedInterest = null;
        // A missing preference makes fromJson return null, and malformed JSON is swallowed, so
        // interestList stays null and the icon is hidden.
        try {
            interestList = new Gson().fromJson(interestListJson, type);
        } catch (JsonParseException ignored) {
        }

        // Look up the stored interest entry matching this candidate's interest to pick its icon
        if (!this.interest.equals("disabled") && interestList != null) {
            // single() needs exactly one entry whose field equals this interest; no match or
            // several matches make it throw instead of returning null.
            selectedInterest = com.annimon.stream.Stream.of(interestList)
                    .filter(interest -> interest.getField().equals(this.interest))
                    .single();
        }

        if (selectedInterest != null) {
            holder.imgCat.setImageDrawable(context.getDrawable(context.getResources().getIdentifier(selectedInterest.getIcon(),
                    "drawable", context.getPackageName())));
            holder.imgCat.setVisibility(View.VISIBLE);
        } else {
            holder.imgCat.setVisibility(View.INVISIBLE);
        }

        // Switching on a null String throws NullPointerException, so gender and location must be
        // non-null; unlisted values hide the icon.
        switch (this.gender){
            case "male":
                // Converts 2 dp to pixels with rounding, e.g. density 3.0 gives 2 * 3.0 + 0.5 =
                // 6.5, truncated to 6 px of side padding.
                int dpAsPixels = (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f);
                holder.imgQuote.setPadding(dpAsPixels, 0, dpAsPixels, 0);
                holder.imgQuote.setImageDrawable(context.getDrawable(R.drawable.ic_gender_male));
                holder.imgQuote.setVisibility(View.VISIBLE);
                break;
            case "female":
                // Reset because a recycled holder may still carry the male padding from an earlier
                // bind.
                holder.imgQuote.setPadding(0, 0, 0, 0);
                holder.imgQuote.setImageDrawable(context.getDrawable(R.drawable.ic_gender_female));
                holder.imgQuote.setVisibility(View.VISIBLE);
                break;
            default:
                holder.imgQuote.setVisibility(View.INVISIBLE);
                break;
        }


        switch (this.location){
            case "closeBy":
                holder.imgLocator.setVisibility(View.VISIBLE);
                break;
            default:
                holder.imgLocator.setVisibility(View.INVISIBLE);
                break;
        }

        // Z grows with position, so row 3 draws above row 2.
        holder.getContentView().setZ(position);
        this.searchItemPosition = position;
        searchViewHolder = holder;
        this.searchAdapter = searchAdapter;
        holder.title.setText(title);
        holder.title.setEnabled(isEnabled());

        // Keyed by id, so the helper restores each row's open or closed state when holders are
        // recycled.
        viewBinderHelper.bind(holder.searchSwipeRevealLayout, id);

        holder.delegate = delegate;

        // Replaces the listener from any earlier bind; opening hands this holder to the item
        // delegate.
        holder.searchSwipeRevealLayout.setSwipeListener(new SwipeRevealLayout.SimpleSwipeListener() {
            @Override
            public void onOpened(SwipeRevealLayout view) {
                super.onOpened(view);
                SearchListItem.this.delegate.registerSwipeListItem(holder);
            }

            @Override
            public void onClosed(SwipeRevealLayout view) {
                super.onClosed(view);
            }
        });

        holder.deleteBtn.setOnClickListener(this);
        holder.reportBtn.setOnClickListener(this);
    }

    @Override
    public SearchHeaderItem getHeader() {
        return headerItem;
    }

    @Override
    public void setHeader(SearchHeaderItem header) {
        this.headerItem = header;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.search_flexible_item;
    }

    /**
     * Relies on bindViewHolder having run. Taps are ignored while the countdown runs. Otherwise
     * the delegate gets the parsed id and the item's global position, looked up at click time, and
     * the row closes with animation.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_right_view_ignore:
                if (!searchViewHolder.isCounting) {
                    searchAdapter.searchFragmentDelegate.ignoreCandidate(Integer.parseInt(id),
                            searchAdapter.getGlobalPositionOf(this));
                    searchViewHolder.searchSwipeRevealLayout.close(true);
                }
                break;
            case R.id.search_right_view_report:
                if (!searchViewHolder.isCounting) {
                    searchAdapter.searchFragmentDelegate.flagCandidate(Integer.parseInt(id),
                            searchAdapter.getGlobalPositionOf(this));
                    searchViewHolder.searchSwipeRevealLayout.close(true);
                }
                break;
        }
    }

    public String getId() {
        return this.id;
    }

}

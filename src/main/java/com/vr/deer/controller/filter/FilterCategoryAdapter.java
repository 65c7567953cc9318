/*
 * Shows a list of Interest categories as cards, each with an icon, a title and a selected or
 * unselected style taken from the interest. Every bind resets the outer margins, gives the first
 * and last cards a 5dp outer margin, and restyles the card from scratch so recycled holders carry
 * no old state. Taps on a card's selector background go to the FilterCategoryDelegate with the
 * adapter position. setInterestList swaps the whole list and redraws every row.
 */
package com.vr.deer.controller.filter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.vr.deer.R;
import com.vr.deer.fetch.models.Interest;
import com.vr.deer.utils.UiUtils;

import java.util.List;

public class FilterCategoryAdapter extends RecyclerView.Adapter<FilterCategoryAdapter.CategoryViewHolder> {

    /**
     * Held by reference; getItemCount and binding read this list directly.
     */
    private List<Interest> interestList;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Null until setFilterCategoryDelegate is called; a tap before that throws
     * NullPointerException in onClick.
     */
    private FilterCategoryDelegate delegate;

    public FilterCategoryAdapter(Context context, List<Interest> interestList, LayoutInflater inflater) {
        this.mContext = context;
        this.interestList = interestList;
        this.mInflater = inflater;
    }

    /**
     * A non-static inner class, so onClick can reach the adapter's delegate field.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.category_item_root)
        RelativeLayout itemRoot;

        @BindView(R.id.category_item_cardview)
        CardView cardView;

        @BindView(R.id.category_tick)
        ImageView categoryTick;

        @BindView(R.id.category_selector)
        RelativeLayout categoryBg;

        @BindView(R.id.category_img)
        ImageView imgCategory;

        @BindView(R.id.category_title)
        TextView tvCategory;

        /**
         * field and isSelected are copied from the bound interest on each bind; isSelected starts
         * false until the first bind.
         */
        String field;
        Boolean isSelected;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            isSelected = false;
            // Binding has to come first, because categoryBg is null until ButterKnife fills it.
            ButterKnife.bind(this, itemView);

            categoryBg.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.category_selector:
                    // getAdapterPosition can be -1 (RecyclerView.NO_POSITION) when the row's item
                    // was removed, and that value is passed on unchanged.
                    delegate.onItemClick(v, getAdapterPosition());
                    break;
            }
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.filter_category_list_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        // A recycled holder may come from the first or last card, so its outer margins start at 0.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemRoot.getLayoutParams();
        params.leftMargin = 0;
        params.rightMargin = 0;
        // With a single item, position 0 is both first and last, and only the left margin is set.
        // For a margin of 5dp at density 2.0, the sum is 5 × 2.0 + 0.5 = 10.5, which truncates to
        // 10 px.
        if ((position == 0) || (position == interestList.size() - 1)) {
            Resources r = mContext.getResources();
            // 5dp, rounded to the nearest pixel
            int px = (int) (5 * r.getDisplayMetrics().density + 0.5F);
            if (position == 0)
                params.leftMargin = px;
            else
                params.rightMargin = px;
        }

        Interest interest = interestList.get(position);
        holder.isSelected = interest.getSelected();
        holder.field = interest.getField();
        holder.tvCategory.setText(interest.getChineseName());
        // The icon is looked up by its resource name among the app's drawables; a name with no
        // match gives id 0, and getDrawable(0) throws Resources.NotFoundException.
        holder.imgCategory.setImageDrawable(mContext.getDrawable(mContext.getResources().getIdentifier(interest.getIcon(), "drawable", mContext.getPackageName())));

        // Both branches set the background, tick visibility and text colour, so a recycled holder
        // never keeps the previous row's style.
        if (interest.getSelected()) {
            holder.categoryBg.setBackground(mContext.getDrawable(R.drawable.hey_cat_selection_on));
            holder.categoryTick.setVisibility(View.VISIBLE);
            holder.tvCategory.setTextColor(UiUtils.themeAttributeToColor(R.attr.colorPrimary,
                    mContext,
                    R.color.colorPrimary));
        } else {
            holder.categoryBg.setBackground(mContext.getDrawable(R.drawable.hey_cat_selection_off));
            holder.tvCategory.setTextColor(UiUtils.themeAttributeToColor(R.attr.colorGrey,
                    mContext,
                    R.color.colorGrey));
            holder.categoryTick.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the list reference and rebinds every visible row.
     */
    void setInterestList(List<Interest> interestList) {
        this.interestList = interestList;
        notifyDataSetChanged();
    }

    /**
     * Has no bounds check, so an out-of-range position throws IndexOutOfBoundsException.
     */
    public Interest getItem(int pos) {
        return interestList.get(pos);
    }

    @Override
    public int getItemCount() {
        return interestList.size();
    }

    public void setFilterCategoryDelegate(FilterCategoryDelegate filterCategoryDelegate) {
        this.delegate = filterCategoryDelegate;
    }
}

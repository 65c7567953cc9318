/*
 * Feeds region rows to a RecyclerView and filters them by search text. It keeps two references.
 * originalList is fixed at construction and is the source every search filters from. list is what
 * rows are bound from and what click positions index into; setList and onQueryTextChange replace
 * it. Row clicks pass through the view holder to the listener set with setClickListener.
 */
package com.vr.deer.controller.smsReg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.vr.deer.R;

import java.util.List;

public class SmsRegionSelectAdapter
    extends RecyclerView.Adapter<SmsRegionSelectAdapter.SmsRegionViewHolder> {

  private List<DialCode> list;
  private List<DialCode> originalList;
  private LayoutInflater mInflater;
  private ItemClickListener mClickListener;

  // data is passed into the constructor
  SmsRegionSelectAdapter(List<DialCode> list, Context context) {
    this.originalList = list;
    this.list = list;
    this.mInflater = LayoutInflater.from(context);
  }

  void setClickListener(ItemClickListener itemClickListener) {
    mClickListener = itemClickListener;
  }

  public void setList(List<DialCode> list) {
    this.list = list;
  }

  public List<DialCode> getList() {
    return list;
  }

  @Override
  public SmsRegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = mInflater.inflate(R.layout.region_selection_list_item, parent, false);
    return new SmsRegionViewHolder(view);
  }

  @Override
  public void onBindViewHolder(SmsRegionViewHolder holder, int position) {
    DialCode dialCode = list.get(position);
    holder.regionName.setText(dialCode.getNameEn());
    // Stored dial codes are shown with a plus sign added in front, so a stored "1" displays as
    // "+1".
    holder.dialCode.setText("+" + dialCode.getDialCode());
  }

  @Override
  public int getItemCount() {
    // A null list counts as zero rows.
    return list == null ? 0 : list.size();
  }

  class SmsRegionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    @BindView(R.id.region_name)
    TextView regionName;

    @BindView(R.id.dial_code)
    TextView dialCode;

    SmsRegionViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      // getAdapterPosition gives the holder's current index in list, which the listener uses to
      // look up the entry.
      mClickListener.onItemClick(view, getAdapterPosition());
    }
  }

  /**
   * Builds a new list from originalList, not from the current one, so deleting characters widens
   * the results again. An empty query matches every entry. The name is lowercased before matching.
   * For example, "ch" keeps any entry whose English name contains "ch" in any case.
   */
  void onQueryTextChange(String newText) {

    final String searchText = newText.toLowerCase();
    this.list =
        com.annimon.stream.Stream.of(this.originalList)
            .filter(
                    c -> {
                      return c.getDialCode().contains(searchText)
                          || c.getNameEn().toLowerCase().contains(searchText);
                    })
            .toList();
    // The whole list reference changed, so every row has to be rebound.
    notifyDataSetChanged();
  }

  interface ItemClickListener {
    void onItemClick(View view, int position);
  }
}

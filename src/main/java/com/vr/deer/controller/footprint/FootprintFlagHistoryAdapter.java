/*
 * Shows a list of flag records in a RecyclerView, one row per record, each with a sentence picked
 * by the flag's type and the flag's date. Each row inflates system_flag_list_item, and the holder
 * binds its two text views when it is created. onBindViewHolder then fills those views by position
 * from the current list. setFootprintFlagList swaps in a new list and redraws every row.
 */
package com.vr.deer.controller.footprint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.vr.deer.R;
import com.vr.deer.fetch.models.FootprintFlag;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class FootprintFlagHistoryAdapter extends RecyclerView.Adapter<FootprintFlagHistoryAdapter.FootprintFlagHistoryViewHolder> {

    private List<FootprintFlag> mFootprintFlagList;
    private LayoutInflater mInflater;
    private Context mContext;

    public FootprintFlagHistoryAdapter(Context context, List<FootprintFlag> flags, LayoutInflater inflater) {
        this.mFootprintFlagList = flags;
        this.mInflater=inflater;
        this.mContext = context;
    }

    @NonNull
    @Override
    public FootprintFlagHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, but parent is still
        // passed so the layout params are resolved.
        View root = mInflater.inflate(R.layout.system_flag_list_item, parent, false);
        return new FootprintFlagHistoryViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull FootprintFlagHistoryViewHolder holder, int position) {
        FootprintFlag flag = mFootprintFlagList.get(position);
        // Flag types other than 0, 1 and 2 show no sentence.
        switch (flag.getFlagType()) {
            case 0:
                holder.mtvFlagSentence.setText(mContext.getText(R.string.account_flag_quote));
                break;
            case 1:
                holder.mtvFlagSentence.setText(mContext.getText(R.string.account_flag_conversation));
                break;
            case 2:
                holder.mtvFlagSentence.setText(mContext.getText(R.string.account_flag_system));
                break;
            default:
                // Clearing matters because holders are reused, so without it a recycled row would
                // keep the previous flag's sentence.
                holder.mtvFlagSentence.setText(null);
                break;
        }

        // The locale is fixed to UK rather than the device's, so medium style puts the day before
        // the month.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.UK);
        String date = dateFormat.format(flag.getTimestamp());
        holder.mtvFlagTimestamp.setText(date);
    }

    @Override
    public int getItemCount() {
        return mFootprintFlagList.size();
    }

    /**
     * Stores the given list reference as-is and rebinds all rows, since no per-item change is
     * computed.
     */
    public void setFootprintFlagList(List<FootprintFlag> footprintFlagList) {
        this.mFootprintFlagList = footprintFlagList;
        notifyDataSetChanged();
    }

    public class FootprintFlagHistoryViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.flag_sentences) TextView mtvFlagSentence;
        @BindView(R.id.flag_timestamp) TextView mtvFlagTimestamp;

        public FootprintFlagHistoryViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}

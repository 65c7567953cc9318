/*
 * Extends the chatkit dialog list adapter so one list can mix ordinary chat dialogs, native banner
 * ad rows and a chat-count row. setItems keeps its own reference to the list. getItemViewType and
 * onBindViewHolder pick the row kind by testing each item's class. onCreateViewHolder inflates the
 * layout for that kind and builds the matching private holder by reflection. setItems must run
 * before any binding, type query or position lookup, because items is null until then.
 */
package com.vr.deer.controller.dialogs;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.vr.deer.MainActivity;
import com.vr.deer.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class ConversationDialogListAdapter extends DialogsListAdapter {
    // View types
    private static final int MESSAGE_TYPE = 0;
    private static final int AD_TYPE = 1;
    private static final int NUM_TYPE = 2;

    private int itemLayoutId;
    private int adLayoutId;
    private int numLayoutId;
    /**
     * The same list object passed to setItems, read here for class-based dispatch and id lookup.
     */
    private List<com.stfalcon.chatkit.commons.models.IDialog> items;

    /**
     * itemLayoutId goes to the parent for ordinary rows; adLayoutId and numLayoutId are inflated
     * only in this class, for ad and count rows.
     */
    ConversationDialogListAdapter(int itemLayoutId, int adLayoutId, int numLayoutId, com.stfalcon.chatkit.commons.ImageLoader imageLoader) {
        super(itemLayoutId, imageLoader);
        this.itemLayoutId = itemLayoutId;
        this.adLayoutId = adLayoutId;
        this.numLayoutId= numLayoutId;
    }

    @Override
    public void onBindViewHolder(DialogsListAdapter.BaseDialogViewHolder holder, int position) {
        // These class checks must match getItemViewType, or the holder casts below fail; ad and
        // count rows never reach the parent's binding.
        if (items.get(position) instanceof ConversationNativeAdDialog) {
            ((AdDialogViewHolder) holder).onBind(items.get(position));
        } else if (items.get(position) instanceof ConversationDialogNumDialog) {
            ((DialogNumViewHolder) holder).onBind(items.get(position));
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    /**
     * Returns the very list object last passed to setItems, not a copy.
     */
    List<com.stfalcon.chatkit.commons.models.IDialog> getItems() {
        return items;
    }

    @Override
    public void setItems(List items) {
        super.setItems(items);
        // Kept here as well because the parent's copy is not read by the dispatch methods in this
        // class.
        this.items = items;
    }

    /**
     * For example, a list of [chat dialog, ConversationNativeAdDialog,
     * ConversationDialogNumDialog] yields view types 0, 1 and 2.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof ConversationNativeAdDialog) {
            return AD_TYPE;
        } else if (items.get(position) instanceof ConversationDialogNumDialog) {
            return NUM_TYPE;
        } else {
            return MESSAGE_TYPE;
        }
    }

    @Override
    public DialogsListAdapter.BaseDialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        switch (viewType) {
            case AD_TYPE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(adLayoutId, parent, false);
                // The holder is built through its View constructor by reflection; if that throws,
                // the stack trace is printed and null is returned as the holder.
                try {
                    Constructor<AdDialogViewHolder> constructor = AdDialogViewHolder.class
                            .getDeclaredConstructor(View.class);
                    constructor.setAccessible(true);
                    return constructor.newInstance(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            case NUM_TYPE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(numLayoutId, parent, false);
                try {
                    Constructor<DialogNumViewHolder> constructor = DialogNumViewHolder.class
                            .getDeclaredConstructor(View.class);
                    constructor.setAccessible(true);
                    return constructor.newInstance(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            case MESSAGE_TYPE:
            default:
                // MESSAGE_TYPE and any unrecognised view type fall through to the parent's own
                // holder creation.
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * This is a linear scan that returns the first item whose id equals the given id, or -1 if none does.
     * Every item's getId must be non-null.
     */
    int getItemPosition(String id) {
        for (int i = 0; i < this.items.size(); ++i) {
            // Every count row reports the same fixed id, so looking that id up finds only the
            // first count row.
            if (items.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Formats the conversation_dialog_chat_num string with the item's chat count and a second
     * number: 8 when the activity is a subscriber and 3 otherwise.
     */
    private static class DialogNumViewHolder<DIALOG extends com.stfalcon.chatkit.commons.models.IDialog> extends DialogsListAdapter.BaseDialogViewHolder<DIALOG> {
        private TextView tvChatNum;

        public DialogNumViewHolder(View itemView) {
            super(itemView);
            tvChatNum = itemView.findViewById(R.id.conversation_num_textview);
        }

        @Override
        public void onBind(DIALOG dialog) {
            ConversationDialogNumDialog numDialog = (ConversationDialogNumDialog) dialog;
            Activity activity= numDialog.getDelegate().getActivity();
            long chatNum = numDialog.getChatNum();
            // With no activity there is nothing to format the string from; the text keeps whatever
            // a previous bind of this recycled holder set.
            if (activity == null) {
                return;
            }

            // The cast assumes the delegate's activity is a MainActivity; any other Activity
            // throws ClassCastException here.
            if (activity!=null && ((MainActivity) activity).isSubscriber())
                tvChatNum.setText(String.format(activity.getString(R.string.conversation_dialog_chat_num), chatNum, 8));
            else
                tvChatNum.setText(String.format(activity.getString(R.string.conversation_dialog_chat_num), chatNum, 3));
        }
    }

    /**
     * Holds the views of one ad row and the banner ad currently loading or shown in it; a bind
     * calls showNativeAd, and only when the ad loads does inflateAd fill and register the views.
     */
    private static class AdDialogViewHolder<DIALOG extends com.stfalcon.chatkit.commons.models.IDialog> extends DialogsListAdapter.BaseDialogViewHolder<DIALOG> {
        private View adView;
        private AdIconView nativeAdIcon;
        private TextView nativeAdTitle, nativeAdBody;
        private Button nativeAdCallToAction;
        private RelativeLayout adChoicesContainer;
        private TextView nativeSponsorLabel;
        private NativeBannerAd nativeAd;

        public AdDialogViewHolder(View itemView) {
            super(itemView);

            adView = itemView;
            nativeAdIcon = itemView.findViewById(R.id.native_ad_icon);
            nativeAdTitle = itemView.findViewById(R.id.native_ad_title);
            nativeAdBody = itemView.findViewById(R.id.native_ad_body);
            nativeAdCallToAction = itemView.findViewById(R.id.native_ad_call_to_action);
            adChoicesContainer = itemView.findViewById(R.id.ad_choices_container);
            nativeSponsorLabel = itemView.findViewById(R.id.sponsored_label);
        }

        @Override
        public void onBind(DIALOG dialog) {
            // Each bind starts a new ad request, with the delegate's activity as the context.
            showNativeAd(((ConversationNativeAdDialog) dialog).getDelegate().getActivity());
        }

        /**
         * Clears any earlier view registration of this ad, fills the texts, replaces the AdChoices
         * icon and registers the row for clicks.
         */
        private void inflateAd(NativeBannerAd nativeBannerAd, Context context) {
            if (nativeBannerAd != null) {
                nativeBannerAd.unregisterView();
            }

            nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
            nativeAdBody.setText(nativeBannerAd.getAdBodyText());
            nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
            // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
            // call to action.
            nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

            // Add the Ad Choices icon
            AdChoicesView adChoicesView = new AdChoicesView(context, nativeBannerAd, true);
            // Emptied first so a rebind holds one AdChoices icon instead of adding another each
            // time.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adChoicesView, 0);

            nativeSponsorLabel.setText(nativeBannerAd.getSponsoredTranslation());

            // The title, the whole row and the button react to clicks; the icon view is passed to
            // the SDK separately.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdTitle);
            clickableViews.add(adView);
            clickableViews.add(nativeAdCallToAction);
            nativeBannerAd.registerViewForInteraction(adView, nativeAdIcon, clickableViews);
        }

        void showNativeAd(Context context) {
            // Each call destroys and replaces nativeAd, so an earlier request no longer answers.
            if (nativeAd != null) {
                nativeAd.destroy();
            }
            nativeAd = new NativeBannerAd(context, "YOUR_PLACEMENT_ID");
            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {

                    // Errors are only logged by code; the row keeps whatever it showed before.
                    String errCode = "" + adError.getErrorCode();
                    Log.d("fb error", errCode);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Compared by reference: a load from a request that a later bind has already
                    // replaced is ignored, so old ads never overwrite the row.
                    if (nativeAd == null || nativeAd != ad) {
                        return;
                    }
                    // Inflate Native Banner Ad into Container
                    inflateAd(nativeAd, context);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    Log.d("Fb ad","Native ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }

                @Override
                public void onMediaDownloaded(Ad ad) {
                }
            });
            nativeAd.loadAd();
        }
    }
}

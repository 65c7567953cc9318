/*
 * Shows the user's activity counters and recent flag history, and lets the user edit a matching
 * profile made of a gender choice, one interest category and a location toggle. onCreateView binds
 * the views and loads the interest options from shared preferences, linking each option to its
 * category button. When the host reports the fragment visible, it fetches the counters and
 * restores the switches from the cached profile. On stop or when hidden, confirmProfile builds the
 * profile from the switches and selection flags, logs it to analytics, posts it to the server, and
 * on HTTP 200 caches it for the next restore. Turning the location switch on goes through a
 * permission request and then either a last known GPS fix or live updates.
 */
package com.vr.deer.controller.footprint;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.vr.deer.MainActivity;
import com.vr.deer.MainActivityDelegate;
import com.vr.deer.R;
import com.vr.deer.controller.inAppPurchase.InAppPurchaseActivity;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.Footprint;
import com.vr.deer.fetch.models.FootprintFlag;
import com.vr.deer.fetch.models.Interest;
import com.vr.deer.socket.models.ServerMessage;
import com.vr.deer.utils.DateUtils;
import com.vr.deer.utils.LocationUtils;

import io.realm.Realm;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * The fragment is its own listener for clicks, switch changes, location fixes and permission
 * results. It also receives visibility callbacks from the host activity through
 * MainActivityDelegate, and those callbacks drive loading and saving.
 */
public class FootprintFragment extends Fragment implements LocationListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, MainActivityDelegate {
    @BindView(R.id.total_conversation)
    TextView mtvTotalConversation;

    @BindView(R.id.flag_times)
    TextView mtvFlagTimes;

    @BindView(R.id.invite_success_count)
    TextView mtvInviteSuccessCount;

    @BindView(R.id.chosen_count)
    TextView mtvChosenCount;
    @BindView(R.id.keyword_violation)
    TextView mtvKeywordViolate;
    @BindView(R.id.no_flag_history)
    TextView mtvNoFlag;

    @BindView(R.id.account_flag_recyclerview)
    RecyclerView mRecyclerViewFlag;
    /**
     * Assigned at the end of onCreateView and used by onClick and confirmProfile, so neither works
     * before the view has been created.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The adapter starts on the empty mFootprintFlag list, and getFootprint later passes it the
     * server's recent flags.
     */
    private FootprintFlagHistoryAdapter mAdapter;
    private List<FootprintFlag> mFootprintFlag;

    @BindView(R.id.switch_category)
    Switch mSwitchCategory;

    @BindView(R.id.switch_location)
    Switch mSwitchLocation;

    @BindView(R.id.switch_gender)
    Switch mSwitchGender;
    @BindView(R.id.gender_female_selector)
    ImageView mImgFemale;
    @BindView(R.id.gender_male_selector)
    ImageView mImgMale;

    @BindView(R.id.category_root)
    LinearLayout mCatRoot;

    @BindView(R.id.gender_selection_root)
    LinearLayout mGenderRoot;

    @BindView(R.id.btn_gender_female)
    RelativeLayout mBtnFemale;

    @BindView(R.id.btn_gender_male)
    RelativeLayout mBtnMale;

    @BindView(R.id.btn_cat_travel)
    RelativeLayout mBtnTravel;

    @BindView(R.id.btn_cat_pet)
    RelativeLayout mBtnPet;

    @BindView(R.id.btn_cat_music)
    RelativeLayout mBtnMusic;

    @BindView(R.id.btn_cat_sport)
    RelativeLayout mBtnSport;

    @BindView(R.id.btn_cat_heart)
    RelativeLayout mBtnHeart;

    @BindView(R.id.btn_premium_view)
    Button mBtnViewPremium;

    @BindView(R.id.iap_expiry_date_set)
    RelativeLayout mExpiryDateLayout;

    @BindView(R.id.iap_expiry_date)
    TextView mtvExpiryDate;

    @BindView(R.id.iap_btn_view_set)
    RelativeLayout mViewBtnLayout;


    /**
     * In confirmProfile the male flag is checked first. If both flags are true, for example after
     * restoring a profile with male = 1 and female = 1, the profile is sent as male.
     */
    private Boolean isMaleSelected = false;
    private Boolean isFemaleSelected = false;

    private SparseArray<Interest> mInterestViewList = new SparseArray<>();
    /**
     * Maps each category button's view id to its layout, so an Interest's btnViewID can find the
     * button to highlight or clear.
     */
    private SparseArray<RelativeLayout> mCategoryButtonList = new SparseArray<>();

    /**
     * The interest options parsed from preferences. Each Interest's selected flag holds the
     * category choice that getSelectedCategory and confirmProfile read.
     */
    private List<Interest> mInterestOptionsList = new ArrayList<>();

    private Boolean isPaidUser = false;

    /**
     * Created with the fragment; confirmProfile posts through api, while getFootprint builds its
     * own client.
     */
    Fetch fetch = new Fetch();
    FetchAPI api = fetch.getRetrofit().create(FetchAPI.class);

    @BindView(R.id.account_upgrade_title)
    TextView mtvAccountUpgradeTitle;

    /**
     * Stops a second tap from opening the purchase screen twice; onResume resets it.
     */
    private Boolean isClickedShowIap = false;

    public FootprintFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_footprint, container, false);
        // Binding must follow inflation, because every @BindView field used below is null until
        // then.
        ButterKnife.bind(this, v);

        mFootprintFlag = new ArrayList<>();
        mAdapter = new FootprintFlagHistoryAdapter(getContext(), mFootprintFlag, inflater);

        if (getActivity() != null) {
            isPaidUser = !((MainActivity) getActivity()).isSubscriber();
        } else {
            isPaidUser = false;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerViewFlag.setLayoutManager(layoutManager);
        mRecyclerViewFlag.setAdapter(mAdapter);
        mRecyclerViewFlag.setFocusable(false);

        mSwitchCategory.setOnCheckedChangeListener(this);
        mSwitchLocation.setOnCheckedChangeListener(this);
        mSwitchGender.setOnCheckedChangeListener(this);

        mBtnFemale.setOnClickListener(this);
        mBtnMale.setOnClickListener(this);

        mBtnViewPremium.setOnClickListener(this);
        // The same preferences file is read by setupProfile and written by confirmProfile.
        SharedPreferences prefs = getActivity().getSharedPreferences("heymandi", Context.MODE_PRIVATE);


        // The anonymous TypeToken subclass keeps the generic type List<Interest> so Gson can build
        // the list elements.
        Type listType = new com.google.gson.reflect.TypeToken<List<Interest>>() {
        }.getType();
        try {
            // A missing key gives a null string. That case and malformed JSON both end in the
            // catch below, which falls back to an empty list so the category buttons select
            // nothing.
            mInterestOptionsList = new Gson().fromJson(prefs.getString(getActivity().getString(R.string.interest_list), null), listType);
            com.annimon.stream.Stream.of(mInterestOptionsList).forEach(interest -> {
                // Links the server's field name to its button id. Fields other than these five get
                // no button id here.
                switch (interest.getField()) {
                    case "travel":
                        interest.setBtnViewID(R.id.btn_cat_travel);
                        break;
                    case "pet":
                        interest.setBtnViewID(R.id.btn_cat_pet);
                        break;
                    case "music":
                        interest.setBtnViewID(R.id.btn_cat_music);
                        break;
                    case "sport":
                        interest.setBtnViewID(R.id.btn_cat_sport);
                        break;
                    case "heart":
                        interest.setBtnViewID(R.id.btn_cat_heart);
                        break;
                }
                // Every option starts unselected; setupProfile selects from the saved profile
                // afterwards.
                interest.setSelected(false);
            });
        } catch (JsonParseException | NullPointerException e) {
            mInterestOptionsList = new ArrayList<>();
        }
        // Must be filled before any click or restore, because onClickCategory and
        // clearSelectedCategory look buttons up here.
        mCategoryButtonList.put(R.id.btn_cat_travel, mBtnTravel);
        mCategoryButtonList.put(R.id.btn_cat_pet, mBtnPet);
        mCategoryButtonList.put(R.id.btn_cat_music, mBtnMusic);
        mCategoryButtonList.put(R.id.btn_cat_sport, mBtnSport);
        mCategoryButtonList.put(R.id.btn_cat_heart, mBtnHeart);

        mBtnTravel.setOnClickListener(this);
        mBtnPet.setOnClickListener(this);
        mBtnMusic.setOnClickListener(this);
        mBtnSport.setOnClickListener(this);
        mBtnHeart.setOnClickListener(this);

        // Subscribers see their expiry date and no purchase button; everyone else sees the
        // reverse.
        if (getActivity() != null && ((MainActivity) getActivity()).isSubscriber()) {
            Date mSubscriptionExpiryDate = ((MainActivity) getActivity()).getSubscriptionExpiryDate();
            mtvExpiryDate.setText(DateUtils.formatToLongDate(mSubscriptionExpiryDate, Locale.getDefault()));
            mExpiryDateLayout.setVisibility(View.VISIBLE);
            mViewBtnLayout.setVisibility(View.GONE);

            mtvAccountUpgradeTitle.setText(getText(R.string.account_upgraded));
        } else {
            mExpiryDateLayout.setVisibility(View.GONE);
            mViewBtnLayout.setVisibility(View.VISIBLE);

            mtvAccountUpgradeTitle.setText(getText(R.string.account_upgrade));
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the premium button after the user comes back from the purchase screen.
        isClickedShowIap = false;
    }

    @Override
    public void onStop() {
        // Saves the profile every time the fragment stops. It runs before super.onStop, and
        // confirmProfile needs the activity through getActivity().
        confirmProfile();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A GPS fix may no longer reach the fragment once it is gone.
        stopReceivingLocationUpdates();
        super.onDestroy();
    }

    /**
     * Loads the counters on an IO thread and applies them on the main thread. Only a 200 with a
     * body updates the views; any other code is ignored, and errors only print a stack trace.
     */
    private void getFootprint() {
        new Fetch()
                .getRetrofit()
                .create(FetchAPI.class)
                .getFootprint()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.code() == 200) {
                        if (response.body() == null) {
                            return;
                        }

                        Footprint footprint = response.body();

                        mtvInviteSuccessCount.setText(String.valueOf(footprint.getInviteSuccessCount()));
                        mtvChosenCount.setText(String.valueOf(footprint.getChosenCount()));
                        mtvFlagTimes.setText(String.valueOf(footprint.getUserFlag()));
                        mtvKeywordViolate.setText(String.valueOf(footprint.getSystemFlag()));
                        mtvTotalConversation.setText(String.valueOf(footprint.getConversationCount()));

                        // An empty list shows the "no flag" text but leaves the adapter's earlier
                        // list in place.
                        if (footprint.getRecentFlags().size() > 0) {
                            mAdapter.setFootprintFlagList(footprint.getRecentFlags());
                            mtvNoFlag.setVisibility(View.GONE);
                        } else {
                            mtvNoFlag.setVisibility(View.VISIBLE);
                        }
                    }
                }, Throwable::printStackTrace);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cat_travel:
            case R.id.btn_cat_pet:
            case R.id.btn_cat_music:
            case R.id.btn_cat_sport:
            case R.id.btn_cat_heart:
                onClickCategory(view.getId());
                break;
            // The two gender buttons are exclusive, and both setters also check the gender switch.
            case R.id.btn_gender_female:
                setMaleSelected(false);
                setFemaleSelected(true);
                break;
            case R.id.btn_gender_male:
                setMaleSelected(true);
                setFemaleSelected(false);
                break;
            case R.id.btn_premium_view:
                // Ignores repeated taps until onResume clears the flag.
                if (isClickedShowIap) {
                    return;
                }
                isClickedShowIap = true;
                Intent paymentIntent = new Intent(getContext(), InAppPurchaseActivity.class);
                // The extra tells the purchase screen where it was opened from, and the event is
                // logged before the screen starts.
                paymentIntent.putExtra("transit_from", "footprint");
                mFirebaseAnalytics.logEvent("mandi_open_iap_from_footprint", new Bundle());
                startActivity(paymentIntent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_in_bottom);
                break;
        }
    }

    /**
     * Removes the highlight (background 0) from every option's button and unselects each option.
     * confirmProfile then sends 0 for every interest.
     */
    private void clearSelectedCategory() {
        for (int i = 0; i < mInterestOptionsList.size(); i++) {
            Interest interest = mInterestOptionsList.get(i);
            mCategoryButtonList.get(interest.getBtnViewID()).setBackgroundResource(0);

            if (interest != null) {
                interest.setSelected(false);
            }
        }
    }

    /**
     * Makes the selection work like a radio group. With btnID = btn_cat_pet, pet gets the border
     * and is selected, while travel, music, sport and heart are cleared. If no option has that id,
     * all options end up cleared.
     */
    private void onClickCategory(Integer btnID) {
        for (int i = 0; i < mInterestOptionsList.size(); i++) {
            Interest interest = mInterestOptionsList.get(i);
            if (!interest.getBtnViewID().equals(btnID)) {
                mCategoryButtonList.get(interest.getBtnViewID()).setBackgroundResource(0);
                interest.setSelected(false);
            } else {
                mCategoryButtonList.get(interest.getBtnViewID()).setBackgroundResource(R.drawable.circular_cardview_boarder);
                interest.setSelected(true);
            }
        }
    }

    /**
     * single() fails unless exactly one option is selected. The catch turns both none and several
     * into null, which callers treat as no selection.
     */
    private Interest getSelectedCategory() {
        Interest interest = null;
        try {
            interest = com.annimon.stream.Stream.of(mInterestOptionsList).filter(Interest::getSelected).single();
        } catch (Exception e) {
        }
        return interest;
    }

    /**
     * Restores the controls from the cached profile JSON. Without a cache it builds a default with
     * every interest at 0, which leaves the gender and location switches as they are and selects
     * no category.
     */
    private void setupProfile() {
        SharedPreferences prefs = getActivity().getSharedPreferences("heymandi", Context.MODE_PRIVATE);
        JSONObject profileObj = null;
        try {
            String jsonProfile = prefs.getString(getActivity().getString(R.string.profile), null);

            if (jsonProfile == null) {
                profileObj = new JSONObject();
                final JSONObject finalProfileObj = profileObj;
                com.annimon.stream.Stream.of(mInterestOptionsList).forEach(interest -> {
                            try {
                                finalProfileObj.put(interest.getField(), 0);
                            } catch (JSONException e) {
                            }
                        }
                );
            } else {
                profileObj = new JSONObject(jsonProfile);
            }
            // getDouble is used, so both 1 and 1.0 count as set. A value that is not numeric
            // throws JSONException, and the keys after it are skipped.
            Iterator<String> keys = profileObj.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                switch (k) {
                    case "male":
                        setMaleSelected(profileObj.getDouble(k) == 1);
                        if (profileObj.getDouble(k) == 1) {
                            mSwitchGender.setChecked(true);
                        }
                        break;
                    case "female":
                        setFemaleSelected(profileObj.getDouble(k) == 1);
                        if (profileObj.getDouble(k) == 1) {
                            mSwitchGender.setChecked(true);
                        }
                        break;
                    case "location":
                        // The cache holds an area name here, so any value other than "disabled"
                        // turns the switch on. That change fires onCheckedChanged, which may
                        // request permission and turn the switch back off.
                        mSwitchLocation.setChecked(!profileObj.getString(k).equals("disabled"));
                        break;
                    // Every other key is treated as an interest field. For a saved {"music":1},
                    // checking the category switch first fires onCheckedChanged, which highlights
                    // travel because nothing is selected yet; setInterestSelected("music") then
                    // moves the highlight to music.
                    default:
                        if (profileObj.getDouble(k) == 1) {
                            mSwitchCategory.setChecked(true);
                            setInterestSelected(k);
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFragmentVisible() {
        // Runs only while the fragment is attached, because both calls use the activity and the
        // bound views.
        if (this.isAdded()) {
            getFootprint();
            setupProfile();
        }
    }

    @Override
    public void onFragmentInvisible() {
        // Saves when the host hides the fragment, but only while it still has an activity, since
        // confirmProfile needs one.
        if (getActivity() != null) {
            confirmProfile();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.switch_category:
                // Turning the switch on keeps an existing single selection or falls back to
                // travel. Turning it off clears every option, so confirmProfile sends 0 for each.
                mCatRoot.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    Interest interest = getSelectedCategory();
                    if (interest == null) {
                        onClickCategory(R.id.btn_cat_travel);
                    } else {
                        onClickCategory(interest.getBtnViewID() != null ? interest.getBtnViewID() : R.id.btn_cat_travel);
                    }
                } else {
                    clearSelectedCategory();
                }
                break;
            case R.id.switch_gender:
                // Turning the switch on with no gender chosen picks female. Turning it off clears
                // both, so confirmProfile sends male = 0 and female = 0.
                mGenderRoot.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    if (!isMaleSelected && !isFemaleSelected) {
                        setFemaleSelected(true);
                    }
                } else {
                    setFemaleSelected(false);
                    setMaleSelected(false);
                }
                break;
            case R.id.switch_location:
                // Without permission the switch goes straight back off, and hasLocationPermission
                // has already sent the request. The result arrives in onRequestPermissionsResult,
                // which may turn the switch on later.
                if (isChecked && !hasLocationPermission()) {
                    compoundButton.setChecked(false);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one hasLocationPermission uses.
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PERMISSION_GRANTED) {
                try {
                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    // A cached GPS fix turns the switch on at once. Without one, or if the lookup
                    // throws, updates are registered and onLocationChanged turns the switch on
                    // with the first fix.
                    Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (lastKnownLocation == null) {
                        startReceivingLocationUpdates();
                    } else {
                        mSwitchLocation.setChecked(true);
                    }
                } catch (SecurityException | NullPointerException e) {
                    startReceivingLocationUpdates();
                }
            } else if (grantResults[0] == PERMISSION_DENIED) {
                // On denial the switch stays off, and the dialog offers to open this app's
                // settings page so the permission can be granted there.
                mSwitchLocation.setChecked(false);
                new com.afollestad.materialdialogs.MaterialDialog(getActivity()).message(R.string.gps_permission_required, null, false, 1.0f)
                        .positiveButton(R.string.setting, null, (dialog) -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            getActivity().startActivity(intent);
                            return null;
                        })
                        .negativeButton(R.string.btn_cancel, null, null)
                        .show();
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install, so the method returns true. On newer
     * versions a missing permission also starts the request with code 1 as a side effect before
     * returning false.
     */
    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationPermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationPermission != PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * The Disposable returned by subscribe is not kept.
     */
    @SuppressLint("CheckResult")
    private void confirmProfile() {
        // The map built here is posted to the server, logged to analytics in a converted form, and
        // cached after a successful post.
        Map<String, Object> profile = new HashMap<>();
        SharedPreferences prefs = getActivity().getSharedPreferences("heymandi", Context.MODE_PRIVATE);
        // Read now: the answer to onStop's update may come after the activity is gone.
        String profileKey = getActivity().getString(R.string.profile);
        // The location key is added only when the switch is on and the area lookup returns a
        // value. Otherwise the cached profile has no location key, and setupProfile then leaves
        // the switch unchanged.
        if (mSwitchLocation.isChecked()) {
            String subAdmin = LocationUtils.getSubAdminArea(getActivity());
            if (subAdmin != null) {
                profile.put("location", subAdmin);
            }
        }

        // Male takes precedence, and exactly one of the three male/female pairs is written.
        if (isMaleSelected) {
            profile.put("female", 0);
            profile.put("male", 1);
        } else if (isFemaleSelected) {
            profile.put("female", 1);
            profile.put("male", 0);
        } else {
            profile.put("female", 0);
            profile.put("male", 0);
        }

        // Each interest is sent as 1 when selected and 0 otherwise, keyed by its field name.
        com.annimon.stream.Stream.of(mInterestOptionsList).forEach(interest -> {
            if (interest.getSelected()) {
                profile.put(interest.getField(), 1);
            } else {
                profile.put(interest.getField(), 0);
            }
        });

        // The analytics bundle holds every value as a string. Location becomes a "1" or "0" flag,
        // so for {location: an area name, male: 1, music: 1} the bundle holds location "1", male
        // "1" and music "1", and never the area name.
        Bundle bundle = new Bundle();

        for (Map.Entry<String, Object> entry : profile.entrySet()) {
            if (entry.getKey().equals("location")) {
                continue;
            }
            bundle.putString(entry.getKey(), entry.getValue().toString());
        }

        if (profile.containsKey("location") && !profile.get("location").equals("disabled")) {
            bundle.putString("location", "1");
        } else {
            bundle.putString("location", "0");
        }


        mFirebaseAnalytics.logEvent("mandi_change_profile", bundle);


        // prefs and profileKey were captured above, so the callback does not need the activity.
        // Only a 200 caches the map as JSON, and that cache is what setupProfile restores next
        // time.
        api.updateProfile(profile)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.code() == 200) {
                        JSONObject jsonProfile = new JSONObject(profile);
                        prefs.edit().putString(profileKey, jsonProfile.toString()).apply();
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Registers this fragment for GPS updates every 1000 ms with no minimum distance. A missing
     * provider or a permission error is only logged.
     */
    private void startReceivingLocationUpdates() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            for (final String provider : Arrays.asList(LocationManager.GPS_PROVIDER)) {
                try {
                    locationManager.requestLocationUpdates(provider, 1000, 0, this);
                } catch (java.lang.SecurityException ex) {
                    Log.i("FilterFragment", "fail to request location update, ignore", ex);
                } catch (IllegalArgumentException ex) {
                    Log.d("FilterFragment", "provider does not exist " + ex.getMessage());
                }
            }
            Log.d("FilterFragment", "startReceivingLocationUpdates");
        }
    }

    private void stopReceivingLocationUpdates() {
        // Removes this fragment as the location listener.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Selects each option whose field matches, through onClickCategory. Because that call is
     * exclusive, only the last match stays selected.
     */
    private void setInterestSelected(String field) {
        com.annimon.stream.Stream.of(mInterestOptionsList).filter(interest -> interest.getField().equals(field)).forEach(interest -> {
            onClickCategory(interest.getBtnViewID());
        });
    }

    /**
     * Selecting shows the male marker and checks the gender switch, which fires onCheckedChanged
     * and shows the gender row. Deselecting only hides the marker and clears the flag.
     */
    private void setMaleSelected(Boolean selected) {
        if (selected) {
            mImgMale.setVisibility(View.VISIBLE);
            isMaleSelected = true;
            mSwitchGender.setChecked(true);
        } else {
            isMaleSelected = false;
            mImgMale.setVisibility(View.GONE);
        }
    }

    /**
     * Selecting female also clears the male flag, so confirmProfile then sends female = 1.
     */
    private void setFemaleSelected(Boolean selected) {
        if (selected) {
            mImgFemale.setVisibility(View.VISIBLE);
            isFemaleSelected = true;
            isMaleSelected = false;
            mSwitchGender.setChecked(true);
        } else {
            isFemaleSelected = false;
            mImgFemale.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix only turns the switch on; confirmProfile looks up the area name separately.
        // One fix is enough, so the updates stop here; onDestroy stops them if none came.
        if (getActivity() != null) {
            stopReceivingLocationUpdates();
            mSwitchLocation.setChecked(true);
        }
    }

    /**
     * Provider status changes do not affect the switch; only onLocationChanged does.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * The host's toolbar and remote message callbacks have no effect on this screen.
     */
    @Override
    public void onClickToolbarButton() {

    }

    @Override
    public void onReceiveBroadcastInviteReply(Integer newConversationCount) {

    }

    @Override
    public void onReceiveRemoteChat(Integer conversationID) {

    }

    @Override
    public void onReceiveRemoteNotification(ServerMessage serverMessage, Realm realm, FragmentActivity activity) {

    }
}

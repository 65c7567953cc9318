/*
 * Lets the user choose a matching filter (location on or off, one gender, at most one interest
 * category) and sends it as a profile update. setupProfile runs on every onStart. It reads the
 * stored interest list and stored profile JSON from shared preferences and replays them into the
 * check boxes, gender rows and adapter. Clicks change mIsLocationOn, mIsGenderOn, the two gender
 * flags and the selected flags in mInterestList. confirmProfile turns that state into a map, logs
 * an analytics event and posts the map through FetchAPI; on a 200 reply it stores the map and
 * closes. When location is on, confirmProfile first needs fine location permission, and it is
 * called again from the permission result or from the first GPS fix.
 */
package com.vr.deer.controller.filter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.vr.deer.R;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.Interest;
import com.vr.deer.utils.DialogUtils;
import com.vr.deer.utils.LocationUtils;
import com.vr.deer.utils.UiUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterFragment extends Fragment implements LocationListener, View.OnClickListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, FilterCategoryDelegate {
    /**
     * Interests shown in the horizontal list. setupProfile replaces this list with the stored one,
     * and each entry's selected flag is what confirmProfile sends as 1 or 0 under the entry's
     * field.
     */
    List<Interest> mInterestList;
    /**
     * This fragment is the adapter's delegate, so taps on list items come back through
     * onItemClick.
     */
    FilterCategoryAdapter mAdapter;

    /**
     * Built in onCreateView; api is used only by confirmProfile to post the profile map.
     */
    Fetch fetch;
    FetchAPI api;

    /**
     * Whether location goes into the profile. The location row flips it, a stored location other
     * than "disabled" sets it, and a permission grant or a GPS fix sets it again.
     */
    Boolean mIsLocationOn = false;
    /**
     * Whether the gender check box is on. setMaleSelected(true) and setFemaleSelected(true) turn
     * it on, and only the gender row's click can turn it off.
     */
    Boolean mIsGenderOn = false;

    /**
     * confirmProfile tests isMaleSelected before isFemaleSelected, so if both are true the request
     * carries male 1 and female 0.
     */
    Boolean isMaleSelected = false;
    Boolean isFemaleSelected = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    /** Profile updates still waiting for their answer; onDestroy drops them. */
    private final io.reactivex.disposables.CompositeDisposable mDisposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * These fields stay null until ButterKnife.bind in onCreateView fills them through
     * FilterFragment_ViewBinding.
     */
    @BindView(R.id.filter_close)
    ImageView btnClose;
    @BindView(R.id.filter_location)
    View btnLocation;
    @BindView(R.id.filter_location_checkbox)
    ImageView imgBtnLocation;
    @BindView(R.id.filter_gender)
    View btnGender;
    @BindView(R.id.filter_gender_checkbox)
    ImageView imgBtnGender;

    @BindView(R.id.radio_f) RelativeLayout mRadioFemale;
    @BindView(R.id.female_text) TextView mtvFemale;
    @BindView(R.id.female_quote) ImageView imgFemale;

    @BindView(R.id.male_text) TextView mtvMale;
    @BindView(R.id.male_quote) ImageView imgMale;
    @BindView(R.id.radio_m) RelativeLayout mRadioMale;

    @BindView(R.id.filter_confirm) Button btnConfirm;
    @BindView(R.id.filter_category_list) RecyclerView mRecyclerView;

    /**
     * The analytics instance is made here because onCreateView logs the open event with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_filter, container, false);

        // Starts empty so the adapter can be built now; setupProfile, called from onStart,
        // supplies the real list.
        mInterestList = new ArrayList<>();

        mAdapter = new FilterCategoryAdapter(getContext(), mInterestList, inflater);
        mAdapter.setFilterCategoryDelegate(this);

        fetch = new Fetch();
        api = fetch.getRetrofit().create(FetchAPI.class);

        // Looked up directly so the layout manager and adapter can be set before ButterKnife.bind
        // assigns the same view again.
        mRecyclerView = view.findViewById(R.id.filter_category_list);

        LinearLayoutManager llManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(llManager);
        mRecyclerView.setAdapter(mAdapter);

        // Must run before the listeners below are set, because every bound field is null until
        // now.
        ButterKnife.bind(this, view);
        btnClose.setOnClickListener(this);
        btnLocation.setOnClickListener(this);
        btnGender.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        mRadioFemale.setOnClickListener(this);
        mRadioMale.setOnClickListener(this);
        // Only greys both rows; the gender flags are left as they are, and setupProfile recolours
        // the rows from the stored profile.
        setMaleSelected(false);
        setFemaleSelected(false);
        mFirebaseAnalytics.logEvent("mandi_open_filter_view", new Bundle());

        return view;
    }
    /**
     * Runs on each start, so returning to this fragment re-reads preferences and rebuilds the
     * interest list from storage.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onStart() {
        super.onStart();

        setupProfile();
    }

    @Override
    public void onDestroy() {
        // Neither a late answer nor a GPS fix may reach the fragment once it has closed.
        mDisposables.clear();
        stopReceivingLocationUpdates();
        super.onDestroy();
    }

    /**
     * Interests come from the Gson-parsed JSON stored under R.string.interest_list, with every
     * selection cleared. The profile is the JSONObject stored under R.string.profile; when none is
     * stored, it is one with each interest field set to 0. Each profile key then drives the
     * screen: "male" or "female" equal to 1 selects that row, "location" turns location on unless
     * its value is "disabled", and any other key equal to 1 selects the interest with that field.
     */
    void setupProfile() {
        SharedPreferences sp = this.getActivity().getSharedPreferences("heymandi", Context.MODE_PRIVATE);
        Type listType = new com.google.gson.reflect.TypeToken<List<Interest>>() {}.getType();
        try {
            mInterestList = new Gson().fromJson(sp.getString(getActivity().getString(R.string.interest_list), null), listType);

            // Clearing here leaves the profile loop below as the only source of which interest is
            // selected.
            com.annimon.stream.Stream.of(mInterestList)
                    .forEach((Interest i) -> i.setSelected(false));
        }
        catch (JsonParseException e) {
            // An unreadable stored list leaves no interests, and the profile loop below then has no
            // fields to select.
            mInterestList = new ArrayList();
        }

        try {
            String profileString = sp.getString(getActivity().getString(R.string.profile), null);
            JSONObject profile;
            if (profileString == null) {
                // With nothing stored, every interest is 0 and there are no gender or location
                // keys, so the loop selects nothing and leaves those controls as they are.
                profile = new JSONObject();
                JSONObject finalProfile = profile;
                com.annimon.stream.Stream.of(mInterestList).forEach((Interest i) -> {
                    try {
                        finalProfile.put(i.getField(), 0);
                    }
                    catch (JSONException e) {

                    }
                });
            } else {
                profile = new JSONObject(profileString);
            }

            // A key that cannot be read as a number (outside "location") throws JSONException,
            // which ends the loop and skips the remaining keys; setInterestList below still runs.
            for (Iterator<String> iterator = profile.keys(); iterator.hasNext();) {
                String key = iterator.next();
                switch (key) {
                    case "male":
                        // getDouble accepts both 1 and 1.0. For example, a stored "male":1 selects
                        // the male row and sets mIsGenderOn, and toggleGender(false) then draws
                        // the check box as on without touching the choice.
                        setMaleSelected(profile.getDouble(key) == 1);
                        if (profile.getDouble(key) == 1) {
                            toggleGender(false);
                        }
                        break;
                    case "female":
                        setFemaleSelected(profile.getDouble(key) == 1);
                        if (profile.getDouble(key) == 1) {
                            toggleGender(false);
                        }
                        break;
                    case "location":
                        // confirmProfile stores the sub-admin area name here, so any stored string
                        // other than exactly "disabled" turns location on.
                        mIsLocationOn = !profile.getString(key).equals("disabled");
                        toggleLocation();
                        break;
                    default:
                        if (profile.getDouble(key) == 1) {
                            // setInterestSelected clears all other interests, so if two interest
                            // keys are stored as 1, only the one iterated last stays selected.
                            setInterestSelected(key);
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter still holds the empty list from onCreateView until this call hands it the
        // list built above.
        mAdapter.setInterestList(mInterestList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_close:
                // Closing pops the back stack without sending or saving anything.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.filter_confirm:
                confirmProfile();
                break;
            case R.id.filter_location:
                // Turning location on only redraws the check box; the permission check and area
                // lookup wait for confirmProfile.
                mIsLocationOn = !mIsLocationOn;
                toggleLocation();
                break;
            case R.id.filter_gender:
                // Turning gender on preselects female through toggleGender(true); turning it off
                // greys both rows and clears both flags.
                mIsGenderOn = !mIsGenderOn;
                toggleGender(true);
                break;
            case R.id.radio_m:
                // The setter turns gender on, and toggleGender(false) then only draws the check
                // box as on, keeping this choice.
                setMaleSelected(true);
                setFemaleSelected(false);
                toggleGender(false);
                break;
            case R.id.radio_f:
                setMaleSelected(false);
                setFemaleSelected(true);
                toggleGender(false);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one hasLocationPermission uses, and only one permission is
        // requested, so only the first result is read.
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // With a last GPS fix, location is turned on and the profile is sent at once.
                    // Otherwise, or if the lookup throws, the fragment waits for the first fix,
                    // which calls confirmProfile from onLocationChanged.
                    if (((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                        mIsLocationOn = true;
                        toggleLocation();
                        confirmProfile();
                    }
                    else {
                        startReceivingLocationUpdates();
                    }
                } catch (SecurityException | NullPointerException e) {
                    startReceivingLocationUpdates();
                }
            }
            else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // On denial, location is switched off and a dialog offers to open this app's
                // settings page, where the permission can be granted by hand.
                mIsLocationOn = false;
                toggleLocation();
                new com.afollestad.materialdialogs.MaterialDialog(getActivity())
                        .message(R.string.gps_permission_required, null, false, 1.0F)
                        .positiveButton(R.string.setting, null, (materialDialog) -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            getActivity().startActivity(intent);
                            return null;
                        })
                        .negativeButton(R.string.btn_cancel, null, null).show();
            }
        }
    }

    /**
     * Returns true below API 23 or when fine location is already granted. Otherwise it starts the
     * request with code 1 and returns false, so the caller has to stop and let
     * onRequestPermissionsResult carry on.
     */
    boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return false;
            }
        }
        return true;
    }

    @SuppressLint("CheckResult")
    private void confirmProfile() {
        Map<String, Object> profile = new HashMap<>();

        SharedPreferences sp = this.getActivity().getSharedPreferences("heymandi", Context.MODE_PRIVATE);

        if (mIsLocationOn) {
            // Without permission the update stops here; once permission is granted and a location
            // is known, the permission callback or onLocationChanged calls this method again.
            if (!hasLocationPermission()) return;
            String adminArea = LocationUtils.getSubAdminArea(getActivity());
            // When the area lookup returns null, no "location" key is sent, and the analytics
            // event records location as "0".
            if (adminArea != null) {
                profile.put("location", adminArea);
            }
        }

        // Neither row selected, as after turning gender off, sends both female and male as 0.
        if (isMaleSelected) {
            profile.put("female", 0);
            profile.put("male", 1);
        }
        else if (isFemaleSelected) {
            profile.put("female", 1);
            profile.put("male", 0);
        }
        else {
            profile.put("female", 0);
            profile.put("male", 0);
        }

        com.annimon.stream.Stream.of(mInterestList)
                .forEach((Interest i) -> {
                    if (i.getSelected()) {
                        profile.put(i.getField(), 1);
                    }
                    else profile.put(i.getField(), 0);
                });

        Bundle eventValue = new Bundle();

        // Analytics values are strings. For example, male selected and one interest "x" selected
        // gives male "1", female "0" and x "1"; location is reduced to "1" or "0" below.
        for (Map.Entry<String, Object> entry : profile.entrySet()) {
            if (entry.getKey().equals("location")) continue;

            eventValue.putString(entry.getKey(), entry.getValue().toString());
        }

        if (profile.containsKey("location") && !profile.get("location").equals("disabled")) {
            eventValue.putString("location", "1");
        } else {
            eventValue.putString("location", "0");
        }

        mFirebaseAnalytics.logEvent("mandi_change_profile", eventValue);

        // The request runs on the IO scheduler, and the reply is handled on the main thread
        // because it touches views and preferences.
        mDisposables.add(api.updateProfile(profile)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.code() == 200) {
                        // After a 200 reply, the sent map is stored as JSON under
                        // R.string.profile, which is what setupProfile reads back on the next
                        // start.
                        getActivity().getSupportFragmentManager().popBackStack();
                        JSONObject jsonObject = new JSONObject(profile);
                        sp.edit().putString(getActivity().getString(R.string.profile), jsonObject.toString()).apply();
                        DialogUtils.getSuccessAlerterContentOnly(getActivity(), getString(R.string.filter_update_success)).show();
                    }
                    else {
                        // The HTTP code goes into the message, for example "Update:500".
                        DialogUtils.getErrorAlerter(getActivity(), getString(R.string.error_exist), String.format(getString(R.string.error_general), "Update:" + response.code())).show();
                    }
                }, e -> {
                    // Reached when the request itself fails, with no HTTP response to report.
                    DialogUtils.getErrorAlerterContentOnly(getActivity(), getString(R.string.error)).show();
                    e.printStackTrace();
                }));
    }

    /**
     * Listens on GPS every 1000 ms with no minimum distance. The first fix calls confirmProfile
     * through onLocationChanged, which then stops the updates.
     */
    private void startReceivingLocationUpdates() {
        LocationManager mgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (mgr != null) {
            // A missing permission or missing GPS provider is only logged; no fix then arrives,
            // and confirmProfile is not called from here.
            try {
                mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            }
            catch (SecurityException se) {
                Log.i("FilterFragment", "fail to request location update, ignore", se);
            }
            catch (IllegalArgumentException le) {

                Log.d("FilterFragment", "provider does not exist " + le.getMessage());
            }
            Log.d("FilterFragment", "startReceivingLocationUpdates");
        }

    }

    /**
     * Also runs from onDestroy when no updates were ever requested.
     */
    private void stopReceivingLocationUpdates() {
        LocationManager mgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (mgr != null) {
            mgr.removeUpdates(this);
        }
    }

    /**
     * Draws the check box from mIsLocationOn alone, so callers set the flag before calling.
     */
    private void toggleLocation() {
        if (!mIsLocationOn) {
            imgBtnLocation.setBackground(getActivity().getDrawable(R.drawable.hey_checkbox_off));
            imgBtnLocation.setImageDrawable(getActivity().getDrawable(R.drawable.btn_tick_default));
        }
        else {
            imgBtnLocation.setBackground(getActivity().getDrawable(R.drawable.hey_checkbox_on));
            imgBtnLocation.setImageDrawable(getActivity().getDrawable(R.drawable.btn_tick_selected));

        }
    }

    /**
     * With gender off, it greys both rows and clears both flags, so confirmProfile then sends male
     * 0 and female 0. With gender on, preselectFemale true selects the female row; false keeps the
     * current choice. In both cases the check box is drawn as on.
     */
    private void toggleGender(Boolean preselectFemale) {
        if (!mIsGenderOn) {
            imgBtnGender.setBackground(getActivity().getDrawable(R.drawable.hey_checkbox_off));
            imgBtnGender.setImageDrawable(getActivity().getDrawable(R.drawable.btn_tick_default));

            int gray = UiUtils.getColorGrey(getActivity());

            mtvMale.setTextColor(gray);
            mtvFemale.setTextColor(gray);

            imgMale.setColorFilter(gray, PorterDuff.Mode.SRC_IN);
            imgFemale.setColorFilter(gray, PorterDuff.Mode.SRC_IN);
            isFemaleSelected = false;
            isMaleSelected =false;
        }
        else {
            if (preselectFemale) {
                setMaleSelected(false);
                setFemaleSelected(true);

                isFemaleSelected = true;
                isMaleSelected = false;
            }

            imgBtnGender.setBackground(getActivity().getDrawable(R.drawable.hey_checkbox_on));
            imgBtnGender.setImageDrawable(getActivity().getDrawable(R.drawable.btn_tick_selected));
        }
    }

    /**
     * The adapter position is turned into that item's field, and the field is toggled.
     */
    @Override
    public void onItemClick(View view, int position) {
        setInterestSelected(mAdapter.getItem(position).getField());
    }

    /**
     * Tapping the selected interest deselects it, leaving none; tapping another selects it and
     * clears the rest. For example, [a on, b off] tapped on b becomes [a off, b on], and tapping b
     * again leaves both off.
     */
    void setInterestSelected(String field) {
        com.annimon.stream.Stream.of(mInterestList)
                .forEach((Interest interest) -> {
                    if(interest.getField().equals(field)) {
                        interest.setSelected(!interest.getSelected());
                    } else {
                        interest.setSelected(false); // only allow one category be selected
                    }
                });
        mAdapter.setInterestList(mInterestList);
    }

    /**
     * true colours the male row and turns gender on; false only greys the row and leaves
     * isMaleSelected unchanged.
     */
    private void setMaleSelected(Boolean selected) {
        if (selected) {
            mtvMale.setTextColor(UiUtils.getPrimaryColor(getActivity()));
            imgMale.setColorFilter(UiUtils.getMaleBlue(getActivity()), PorterDuff.Mode.SRC_IN);
            isMaleSelected = true;
            mIsGenderOn = true;


        } else {
            mtvMale.setTextColor(UiUtils.getColorGrey(getActivity()));
            imgMale.setColorFilter(UiUtils.getColorGrey(getActivity()), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * true also clears isMaleSelected and turns gender on; false only greys the row and leaves
     * isFemaleSelected unchanged.
     */
    private void setFemaleSelected(Boolean selected) {
        if (selected) {
            mtvFemale.setTextColor(UiUtils.getPrimaryColor(getActivity()));
            imgFemale.setColorFilter(UiUtils.getFemaleRed(getActivity()), PorterDuff.Mode.SRC_IN);
            isFemaleSelected = true;
            isMaleSelected = false;
            mIsGenderOn = true;

        } else {
            mtvFemale.setTextColor(UiUtils.getColorGrey(getActivity()));
            imgFemale.setColorFilter(UiUtils.getColorGrey(getActivity()), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The flag is set even when the fragment is detached, but the redraw and the request run only
     * while an activity exists, since both need it.
     */
    @Override
    public void onLocationChanged(Location location) {
        mIsLocationOn = true;
        // One fix is enough, so the updates stop here; onDestroy stops them if none came.
        if (this.getActivity() != null) {
            stopReceivingLocationUpdates();
            toggleLocation();
            confirmProfile();
        }
    }

    /**
     * This and the next two callbacks are required by LocationListener and do nothing here.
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
}

/*
 * Shows a searchable list of regions passed in as JSON and returns the one the user picks to the
 * caller. onCreate decodes the "region" extra into DialCode entries and hands them to the adapter.
 * onCreateOptionsMenu sends search box text to the adapter, which filters its rows. A tap comes
 * back through onItemClick, which reads the entry from the adapter's current, possibly filtered,
 * list. It returns that entry's dial code and country code with RESULT_OK.
 */
package com.vr.deer.controller.smsReg;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.vr.deer.R;
import com.vr.deer.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class SmsRegionSelectActivity extends AppCompatActivity implements SmsRegionSelectAdapter.ItemClickListener {

  @BindView(R.id.choose_region_recycler_view)
  RecyclerView recyclerView;

  @BindView(R.id.region_select_toolbar)
  Toolbar mToolbar;

  SmsRegionSelectAdapter mAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_region_select);

    // Binding must come after setContentView so that the toolbar and recycler view fields exist
    // before they are used below.
    ButterKnife.bind(this);

    Intent intent = getIntent();

    List<DialCode> dialCodeList = new ArrayList<>();

    if (intent != null) {

      String regions = intent.getStringExtra("region");
      // If the extra is absent, Gson returns null for a null string, and the adapter counts a null
      // list as zero rows.
      dialCodeList = new Gson().fromJson(regions, new com.google.gson.reflect.TypeToken<List<DialCode>>() {}.getType());
    }

    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    mToolbar.setTitle(R.string.registration_choose_region);

    // This must follow setDisplayHomeAsUpEnabled, which gives the toolbar the navigation icon
    // tinted here. SRC_IN keeps the icon's shape and replaces its colour.
    mToolbar.getNavigationIcon().setColorFilter(
        UiUtils.themeAttributeToColor(R.attr.colorBlack, this, R.color.colorBlack),
        PorterDuff.Mode.SRC_IN);

    mToolbar.setNavigationOnClickListener(view -> onBackPressed());

    // The adapter keeps this list as the source for every later search and uses this activity as
    // the context for inflating rows.
    mAdapter = new SmsRegionSelectAdapter(dialCodeList, this);
    mAdapter.setClickListener(this);


    LinearLayoutManager orientationManager =
        new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

    DividerItemDecoration itemDividerDecoration =
        new DividerItemDecoration(recyclerView.getContext(),
            orientationManager.getOrientation());

    itemDividerDecoration.setDrawable(getDrawable(R.drawable.divier_stroke));
    recyclerView.addItemDecoration(itemDividerDecoration);

    recyclerView.setLayoutManager(orientationManager);
    recyclerView.setAdapter(mAdapter);
  }

  @Override
  public void onItemClick(View view, int position) {

    // The position indexes the adapter's current list, so after a search it refers to the filtered
    // row rather than the original order.
    DialCode dialCode = mAdapter.getList().get(position);

    Intent intent = new Intent();
    intent.putExtra("dial_code", dialCode.getDialCode());
    intent.putExtra("country_code", dialCode.getCountryCode());

    setResult(Activity.RESULT_OK, intent);

    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    this.getMenuInflater().inflate(R.menu.region_search, menu);

    MenuItem searchItem = menu.findItem(R.id.action_search);
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    // The action view is the search widget only when the menu item exists. Otherwise both stay
    // null and the search setup below is skipped.
    SearchView searchView = searchItem != null ? (SearchView) searchItem.getActionView() : null;

    if (searchItem != null) {

      LinearLayout linearLayout = searchView.findViewById(R.id.search_edit_frame);
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
      // This zeroes the left margin of the widget's internal edit frame by changing its layout
      // params object in place.
      layoutParams.leftMargin = 0;
    }

    if (searchView != null) {

      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      searchView.setQueryHint(getResources().getString(R.string.registration_search_region));

      searchView.setOnQueryTextListener(
          new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {

              // Each keystroke refilters the rows. Returning false lets the widget also run its
              // default handling.
              mAdapter.onQueryTextChange(newText);
              return false;

            }

            @Override
            public boolean onQueryTextSubmit(String query) {

              return false;
            }
          });
    }

    return super.onCreateOptionsMenu(menu);
  }
}

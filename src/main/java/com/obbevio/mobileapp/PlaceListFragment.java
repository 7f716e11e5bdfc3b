/*
 * Lists map locations as rows, one per ATM or branch, and hands a tapped row to the hosting
 * MapActivity. setPlaces flattens the locations into two parallel lists, places and items, where
 * index i holds the location and the ATM or branch shown in row i. The adapter and the click
 * listener both read these lists by row position. The adapter is created in setPlaces when the
 * list view exists, or otherwise in onResume once data has arrived.
 */
package com.obbevio.mobileapp;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.obbevio.mobileapp.fba.database.Branch;
import com.obbevio.mobileapp.fba.database.BranchLocation;

import io.realm.RealmObject;

import java.util.ArrayList;

import md.classic.at.blackville.R;

public class PlaceListFragment
  extends Fragment
{
  private ListView listView;
  /**
   * Same length as items; a location appears once for every row it contributes.
   */
  private ArrayList<BranchLocation> places;
  private ArrayList<RealmObject> items;

  public void scrollToItem(RealmObject item)
  {
    // indexOf finds the first row whose item equals the given object; an item that isn't listed
    // leaves the list untouched.
    int idx = this.items.indexOf(item);
    if (idx > -1) {
      ((PlaceAdapter)this.listView.getAdapter()).notifyDataSetChanged();
      this.listView.smoothScrollToPosition(idx);
    }
  }

  public void setPlaces(ArrayList<BranchLocation> value, int filter)
  {
    this.places = new ArrayList<>();
    this.items = new ArrayList<>();
    for (BranchLocation branchAtm : value) {
      // Filter 1 gives one row per location with its ATM, filter 2 one row per branch, and any
      // other value both. For example, a location with an ATM and two branches yields three rows
      // under the default, with the location repeated three times in places.
      switch (filter)
      {
      case 1:
        this.places.add(branchAtm);
        this.items.add(branchAtm.getAtm());
        break;
      case 2:
        // Locations with a null branch list add no rows under this filter.
        if (branchAtm.getBranches() == null) {
          continue;
        }
        for (Branch branch : branchAtm.getBranches()) {
          this.places.add(branchAtm);
          this.items.add(branch);
        }
        break;
      default:
        if (branchAtm.getAtm() != null) {
          this.places.add(branchAtm);
          this.items.add(branchAtm.getAtm());
        }
        if (branchAtm.getBranches() == null) {
          continue;
        }
        for (Branch branch : branchAtm.getBranches()) {
          this.places.add(branchAtm);
          this.items.add(branch);
        }
      }
    }

    // Before onCreateView the list view is null, and onResume sets the adapter instead.
    if (this.listView != null)
      this.listView.setAdapter(new PlaceAdapter(getActivity()));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View vw = inflater.inflate(R.layout.place_list_view, container, false);
    if (MainActivity.isTablet) {
      vw.findViewById(R.id.view_map_button).setVisibility(View.GONE);
    }
    ((ImageView)vw.findViewById(R.id.view_map_button_image)).setColorFilter(MainActivity.brandColor);
    this.listView = vw.findViewById(R.id.place_list_view);
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View viewItem, int position, long id) {
        // Assumes the host activity is a MapActivity; the tapped row's item is passed as the
        // branch only when it is one, and as null for an ATM row.
        MapActivity activity = (MapActivity)PlaceListFragment.this.getActivity();
        BranchLocation place = PlaceListFragment.this.places.get(position);
        RealmObject item = PlaceListFragment.this.items.get(position);
        activity.showPlace(place, (item instanceof Branch) ? (Branch)item : null);
        // On tablets every visible row is redrawn through bindPlaceRow after a selection.
        if (MainActivity.isTablet)
          ((PlaceListFragment.PlaceAdapter)PlaceListFragment.this.listView.getAdapter()).notifyDataSetChanged();
      }
    });
    return vw;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Refreshes the rows on return, or creates the adapter if setPlaces ran before the list view
    // existed.
    PlaceAdapter adapter = (PlaceAdapter)this.listView.getAdapter();
    if (adapter != null)
      adapter.notifyDataSetChanged();
    else if (this.places != null)
      this.listView.setAdapter(new PlaceAdapter(getActivity()));
  }

  private class PlaceAdapter
    extends BaseAdapter
  {
    private Context context;

    public PlaceAdapter(Context context)
    {
      this.context = context;
    }

    @Override
    public int getCount() {
      return PlaceListFragment.this.places.size();
    }

    @Override
    public Object getItem(int position)
    {
      // Always null; rows are looked up in places and items by position instead.
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // A fresh row view is inflated on every call, with convertView unused, and MapActivity fills
      // it in.
      View vw = inflater.inflate(R.layout.simple_list_2, null);

      ((ImageView)vw.findViewById(R.id.right_arrow)).setColorFilter(Color.BLACK);

      BranchLocation place = PlaceListFragment.this.places.get(position);
      RealmObject item = PlaceListFragment.this.items.get(position);
      Branch branch = (item instanceof Branch) ? (Branch)item : null;
      ((MapActivity)PlaceListFragment.this.getActivity()).bindPlaceRow(place, branch, vw);

      return vw;
    }
  }
}

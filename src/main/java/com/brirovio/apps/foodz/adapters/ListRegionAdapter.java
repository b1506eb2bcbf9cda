/*
 * Lists region names, narrows them by name prefix as the user types, and opens
 * ListRestaurantActivity for the tapped region. Two lists are kept. The filter scans
 * _listRegionOriginal, while getCount, getItem and getView read _filteredList. Both point to the
 * same list until a filter result replaces the second one, and setRegions resets both. The choice
 * value given to the constructor is passed on unchanged, together with the region's id and name.
 */
package com.brirovio.apps.foodz.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brirovio.apps.foodz.ListRestaurantActivity;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.model.Region;

import java.util.ArrayList;
import java.util.List;

public class ListRegionAdapter extends ArrayAdapter<String>
                implements Filterable {

    private List<Region> _listRegionOriginal;
    private List<Region> _filteredList;
    private Context _context;
    private int rowLayout, choice;


    public ListRegionAdapter(Context context, int textViewResourceId, List<Region> listRegion, int choice) {
        // The superclass gets no items; counts and names come from _filteredList through the
        // overrides.
        super(context, textViewResourceId);
        _listRegionOriginal = listRegion;
        _filteredList = listRegion;
        _context = context;
        rowLayout = textViewResourceId;
        this.choice = choice;
    }

    @Override
    public int getCount() {

        // A null list counts as zero rows.
        return (null != _filteredList) ? _filteredList.size() : 0;
    }

    @Override
    public String getItem(int position) {
        return _filteredList.get(position).Name;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(rowLayout, null);
            holder = new ViewHolder((TextView)convertView.findViewById(R.id.villetextView));
            convertView.setTag(holder);
        }else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        String currentRegion = _filteredList.get(position).Name;
        // Stored so that the click handler, which reads the holder from the clicked view's tag,
        // uses the position this recycled row shows now.
        holder.position = position;
        holder.regionName.setText(currentRegion);

        // The region is looked up in _filteredList at click time, so the index must still be valid
        // in the current filtered list.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Region current = _filteredList.get(((ViewHolder)v.getTag()).position);
                Intent listRestoIntent = new Intent(_context, ListRestaurantActivity.class);

                Bundle data = new Bundle();
                data.putInt("choice", choice);
                data.putInt("location_id", current.ID);
                data.putString("RegionOrVille_name", current.Name);
                data.putString("location_type", "is_region");
                listRestoIntent.putExtra("bundle", data);
                _context.startActivity(listRestoIntent);

            }
        });

        return convertView;
    }


    private static class ViewHolder
    {
        final TextView regionName;
        public int position;

        private ViewHolder(TextView regionName) {
            this.regionName = regionName;
        }
    }

    @Override
    public Filter getFilter() {

        Filter filter= new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Runs on the UI thread after performFiltering; the unchecked cast holds because
                // performFiltering in this method stores an ArrayList of Region.
                _filteredList =(List<Region>) results.values;
                notifyDataSetChanged();


            }


            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ArrayList<Region> FilteredArrayNames = new ArrayList<Region>();

                // Keep regions whose name starts with the constraint, ignoring case
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < _listRegionOriginal.size(); i++) {
                    Region dataNames = _listRegionOriginal.get(i);
                    // For example, the constraint "Al" becomes "al" and matches "Alpes" but not
                    // "Val". An empty constraint matches every name, so clearing the text restores
                    // the full list.
                    if  (dataNames.Name.toLowerCase().startsWith(constraint.toString())) {
                        FilteredArrayNames.add(dataNames);
                    }
                }

                results.count = FilteredArrayNames.size();
                results.values = FilteredArrayNames;
                // Logs the matching regions, with the package name as the tag.
                Log.d(_context.getPackageName(), results.values.toString());

                return results;


            }
        };

        return filter;

    }

    /**
     * Both lists point to the new one, so any earlier filter result is dropped.
     */
    public void setRegions(List<Region> listRegion) {
        this._filteredList = listRegion;
        this._listRegionOriginal = listRegion;
        notifyDataSetChanged();

    }
}

/*
 * Lists restaurants with their name, address and distance. Tapping a row opens DetailActivity for
 * that restaurant. Two list fields work together: restaurants is what is displayed, and original
 * is the full set that the name filter searches. Filter results replace only restaurants.
 * setRestaurants resets both, so a later filter searches the new data. Each row keeps the id of
 * the restaurant bound to it in its holder, and the click handler reads that id.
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
import android.widget.TextView;

import com.brirovio.apps.foodz.DetailActivity;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.model.Restaurant;

import java.util.ArrayList;
import java.util.List;

public class NearByRestaurantAdapter extends ArrayAdapter<Restaurant> {
    private Context context;
    private int layout;
    private List<Restaurant> restaurants;
    private Restaurant currentRestaurant;
    /**
     * Unfiltered source for performFiltering. Only the constructor and setRestaurants assign it.
     */
    private List<Restaurant> original;

    public NearByRestaurantAdapter(Context context, int textViewResourceId, List<Restaurant> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        layout = textViewResourceId;
        restaurants = objects;
        // Both fields start as the same list. The filter later gives restaurants a new list and
        // leaves original untouched.
        original = objects;
    }


    @Override
    public int getCount() {
        return restaurants != null ? restaurants.size() : 0;
    }

    @Override
    public Restaurant getItem(int position) {
        // A null list returns null instead of throwing.
        return restaurants != null ? restaurants.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout, null);
            holder = new ViewHolder(
                    (TextView) convertView.findViewById(R.id.wifi_restaurant_name),
                    (TextView) convertView.findViewById(R.id.wifi_restaurant_address),
                    (TextView) convertView.findViewById(R.id.wifi_restaurant_distance)
            );
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        currentRestaurant = restaurants.get(position);
        // The id is copied into the holder on every bind. The click handler reads it through the
        // clicked view's tag, so it gets the restaurant now shown in the row, not the one shown
        // when the row was created.
        holder.Id = currentRestaurant.ID;
        holder.restoName.setText(currentRestaurant.Name);
        holder.restoAddress.setText(currentRestaurant.Address);
        // The rounded distance is joined to " km". For example, a rounded value of 1.25 displays
        // as "1.25 km".
        holder.restoDistance.setText(Helper.round(currentRestaurant.Distance,2) + " km");
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener uses the adapter's context to start the activity, so that context
                // must be able to start activities.
                Intent gotoDetail = new Intent(context, DetailActivity.class);

                Bundle bundle = new Bundle();
                // The values travel inside a Bundle stored under the extra key "bundle", so the
                // receiver must unpack that Bundle first. is_home is 1 here.
                bundle.putInt("resto_id", ((ViewHolder) v.getTag()).Id);
                bundle.putInt("is_home", 1);

                gotoDetail.putExtra("bundle", bundle);
                context.startActivity(gotoDetail);
            }
        });
        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Called on the UI thread with the list built in performFiltering. It replaces the
                // displayed list, and original stays the full set.
                restaurants = (List<Restaurant>) results.values;
                NearByRestaurantAdapter.this.notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                List<Restaurant> FilteredArrayNames = new ArrayList<Restaurant>();

                // Keep the restaurants whose name contains the typed text, ignoring case
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < original.size(); i++) {
                    Restaurant dataNames = original.get(i);
                    if (dataNames.Name.toLowerCase().contains(constraint.toString())) {
                        FilteredArrayNames.add(dataNames);
                    }
                }

                results.count = FilteredArrayNames.size();
                results.values = FilteredArrayNames;
                // Logs the matched restaurants' string forms under the app's package name as the
                // tag.
                Log.d(context.getPackageName(), results.values.toString());

                return results;
            }
        };
        return filter;
    }

    public void setRestaurants(List<Restaurant> restaurants_)
    {
        restaurants = restaurants_;
        // Resetting original as well means the next filter searches this list. Any filter result
        // currently shown is replaced by the full new list.
        original = restaurants_;
        notifyDataSetChanged();
    }
    private static class ViewHolder {
        final TextView restoName;
        final TextView restoAddress;
        final TextView restoDistance;
        /**
         * Mutable because getView rewrites it each time the row is rebound to another restaurant.
         */
        public int Id;


        private ViewHolder(TextView restoName, TextView restoAddress, TextView restoDistance) {
            this.restoName = restoName;
            this.restoAddress = restoAddress;
            this.restoDistance = restoDistance;
        }
    }
}

/*
 * Shows restaurants in a list with alternating row backgrounds and a rating badge coloured by the
 * whole-number part of the note. Tapping a row opens DetailActivity for that restaurant. Rows read
 * from the public data list. setRestaurant appends to that list rather than replacing it, so
 * repeated calls make it grow. Each row's holder keeps the bound restaurant's ID, and the click
 * handler reads it back from the view's tag.
 */
package com.brirovio.apps.foodz.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brirovio.apps.foodz.DetailActivity;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.model.Restaurant;

import java.util.ArrayList;
import java.util.List;

public class ListRestoAdapter extends ArrayAdapter<Restaurant> {
    /**
     * Public and held by reference, so the caller's list and this one are the same object.
     */
    public List<Restaurant> data;
    /**
     * Overwritten on each bind and used only inside getView.
     */
    private Restaurant current;
    private Context context;
    private int rowLayout;



    public ListRestoAdapter(Context _context, ArrayList<Restaurant> source, int textViewResourceId) {
        // The superclass gets no items; getCount and getItem read data instead.
        super(_context, textViewResourceId);
        data = source;
        context = _context;
        rowLayout = textViewResourceId;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return data != null?data.size() : 0;
    }

    @Override
    public Restaurant getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder
    {
        final TextView restoName;
        final TextView restoAddress;
        final TextView restoCuisines;
        final TextView restoRating;
        final TextView restoRated;
        final TextView restoRegion;

        /**
         * Id of the restaurant currently bound to this row, read by the click listener; it is 0
         * until the first bind.
         */
        public int Id;

        private ViewHolder(TextView restoName, TextView restoAddress, TextView restoCuisines,
                           TextView restoRating, TextView restoRated, TextView restoRegion, int id) {
            this.restoName = restoName;
            this.restoAddress = restoAddress;
            this.restoCuisines = restoCuisines;
            this.restoRating = restoRating;
            this.restoRated = restoRated;
            this.restoRegion = restoRegion;
            this.Id = id;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(rowLayout, null);
            holder = new ViewHolder((TextView)convertView.findViewById(R.id.restaurant_name),
                    (TextView)convertView.findViewById(R.id.restaurant_address),
                    (TextView)convertView.findViewById(R.id.restaurant_cuisines),
                    (TextView)convertView.findViewById(R.id.restaurant_rating),
                    (TextView)convertView.findViewById(R.id.restaurant_rating_rated),
                    (TextView)convertView.findViewById(R.id.restaurant_region), 0);

            convertView.setTag(holder);
        }else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        // Even positions get whitebuttoncustomback and odd ones reso_result_list_item. The
        // background is set on every bind because a recycled view keeps its previous row's
        // background. setBackground exists only from Jelly Bean on, so older versions use
        // setBackgroundDrawable.
        switch (position % 2) {
            case 0:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    convertView.setBackground(context.getResources().getDrawable(R.drawable.whitebuttoncustomback));
                else
                    convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.whitebuttoncustomback));

                break;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    convertView.setBackground(context.getResources().getDrawable(R.drawable.reso_result_list_item));
                else
                    convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.reso_result_list_item));

                break;
        }

        // Entries may be null; the binding below runs only for non-null ones.
        current = data.get(position);

        if (null != current) {

            holder.Id = current.ID;
            holder.restoName.setText(current.Name);
            holder.restoAddress.setText(current.Address);
            // The region is appended after a comma only when it is non-null and does not contain
            // the text "null". For example, Ville "Town" with Region "Area" shows "Town, Area",
            // while Region "null" shows just "Town".
            holder.restoRegion.setText(current.Ville + (null != current.Region && !current.Region.contains("null") ? ", " + current.Region : ""));
            holder.restoCuisines.setText(current.Category);

            // intValue truncates the note to choose the colour band, so 3.76 becomes 3 and picks
            // rating_2_3; the text shows Helper.round(note, 1).
            int rate = current.Note.intValue();
            if (rate > 0) {
                holder.restoRating.setText("" + Helper.round(current.Note, 1));
                switch (rate) {
                    case 1:
                        holder.restoRating.setBackgroundColor(context.getResources().getColor(R.color.rating_0_1));
                        break;
                    case 2:
                        holder.restoRating.setBackgroundColor(context.getResources().getColor(R.color.rating_1_2));
                        break;
                    case 3:
                        holder.restoRating.setBackgroundColor(context.getResources().getColor(R.color.rating_2_3));
                        break;
                    case 4:
                        holder.restoRating.setBackgroundColor(context.getResources().getColor(R.color.rating_3_4));
                        break;
                    case 5:
                        holder.restoRating.setBackgroundColor(context.getResources().getColor(R.color.rating_4_5));
                        break;
                }
            } else {
                // A note below 1, including 0, shows "-" on the zhl_darker colour.
                holder.restoRating.setText("-");
                holder.restoRating.setBackgroundColor(context.getResources().getColor(R.color.zhl_darker));
            }


            // Set on each bind; it reads the id from the holder at click time, so a recycled row
            // opens the restaurant it shows now.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent gotoDetail = new Intent(context, DetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("resto_id", ((ViewHolder)v.getTag()).Id);
                    // This list always sends is_home as 1.
                    bundle.putInt("is_home", 1);
                    gotoDetail.putExtra("bundle", bundle);
                    context.startActivity(gotoDetail);

                }
            });

        }
        return convertView;
    }

    /**
     * Creates the list if the adapter was built with null, then appends the new items and redraws.
     */
    public void setRestaurant(List<Restaurant> items) {
        if (this.data == null)
            this.data = new ArrayList<Restaurant>();
        this.data.addAll(items);
        this.notifyDataSetChanged();
    }
}

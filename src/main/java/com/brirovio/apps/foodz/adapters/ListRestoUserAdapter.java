/*
 * Shows the restaurants linked to a list of SocialInteraction entries, one row each, with name,
 * address, cuisine, an optional first photo and a rating badge. Tapping a row opens DetailActivity
 * for that restaurant. Items are the interactions' Restaurant fields. An interaction with no
 * restaurant gives a null item, and getView then blanks the row and removes its click listener.
 * The holder keeps the bound restaurant's id, which the click handler reads from the view's tag.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.brirovio.apps.foodz.DetailActivity;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.SocialInteraction;

import java.util.List;

public class ListRestoUserAdapter extends ArrayAdapter<Restaurant> {

    private Context context;

    private int rowLayout;
    /**
     * Held by reference; getCount counts every interaction, including those without a restaurant.
     */
    private List<SocialInteraction> data;
    private Restaurant currentRestaurant;


    public ListRestoUserAdapter(Context _context, List<SocialInteraction> source, int textViewResourceId) {
        // The superclass gets no items; the overrides read data instead.
        super(_context, textViewResourceId);
        data = source;
        context = _context;
        rowLayout = textViewResourceId;
    }

    @Override
    public int getCount() {
        return data != null?data.size() : 0;
    }

    @Override
    public Restaurant getItem(int position) {
        // Returns null for an interaction that has no restaurant.
        return data.get(position).Restaurant;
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
        final ImageView restoImage;
        /**
         * Id of the restaurant bound to this row, read by the click listener.
         */
        public int id;

        private ViewHolder(TextView restoName, TextView restoAddress, TextView restoCuisines,
                           TextView restoRating, TextView restoRated, ImageView restoImage) {
            this.restoName = restoName;
            this.restoAddress = restoAddress;
            this.restoCuisines = restoCuisines;
            this.restoRating = restoRating;
            this.restoRated = restoRated;
            this.restoImage = restoImage;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(rowLayout, null);
            holder = new ViewHolder((TextView) convertView.findViewById(R.id.restaurant_name),
                    (TextView) convertView.findViewById(R.id.restaurant_address),
                    (TextView) convertView.findViewById(R.id.restaurant_cuisines),
                    (TextView) convertView.findViewById(R.id.restaurant_rating),
                    (TextView) convertView.findViewById(R.id.restaurant_rating_rated),
                    (ImageView) convertView.findViewById(R.id.restaurant_image));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Overwritten on each bind and used only inside getView.
        currentRestaurant = data.get(position).Restaurant;

        if (null != currentRestaurant) {

            holder.id = currentRestaurant.ID;
            holder.restoName.setText(currentRestaurant.Name);
            holder.restoAddress.setText(currentRestaurant.Address);
            holder.restoCuisines.setText(currentRestaurant.Cuisine);

            // Shows the first entry's photo only when at least one entry exists. Otherwise the
            // image is set to GONE, so it takes no layout space, and a recycled row does not keep
            // an old picture in view.
            if (currentRestaurant.PhotoThumbList != null && currentRestaurant.PhotoThumbList.size() > 0) {
                holder.restoImage.setImageBitmap(currentRestaurant.PhotoThumbList.get(0).getPhoto());
                holder.restoImage.setVisibility(View.VISIBLE);
            }
            else
                holder.restoImage.setVisibility(View.GONE);

            // The truncated note chooses the colour, so 4.5 gives case 4 and rating_3_4, while the
            // text shows the note rounded by Helper.round.
            int rate = currentRestaurant.Note.intValue();
            if (rate > 0) {
                double rounded = Helper.round(currentRestaurant.Note, 1);
                holder.restoRating.setText("" + rounded);
                Log.i(context.getPackageName(), "note = " + rounded);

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
                // A note below 1 shows "0" on color_6d.
                holder.restoRating.setText("0");
                holder.restoRating.setBackgroundColor(context.getResources().getColor(R.color.color_6d));
            }


            // Reads the id from the tagged holder at click time, so it opens the restaurant this
            // recycled row currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent gotoDetail = new Intent(context, DetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("resto_id", ((ViewHolder)v.getTag()).id);
                    bundle.putInt("is_home", 1);
                    gotoDetail.putExtra("bundle", bundle);
                    context.startActivity(gotoDetail);

                }
            });

        } else {
            // An interaction without its restaurant: the row, maybe recycled, shows and opens none
            holder.restoName.setText("");
            holder.restoAddress.setText("");
            holder.restoCuisines.setText("");
            holder.restoRating.setText("");
            holder.restoImage.setVisibility(View.GONE);
            // Clearing the listener stops a recycled row from opening the restaurant it showed
            // before.
            convertView.setOnClickListener(null);
        }
        return convertView;
    }


}

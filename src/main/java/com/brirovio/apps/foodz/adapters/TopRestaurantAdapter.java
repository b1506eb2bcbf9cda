/*
 * Feeds a list of Restaurant objects into rows that show a rank, the name, Ville, cuisines, a
 * colour-coded score and a picture. getView reuses row views through a ViewHolder kept as the
 * view's tag and fills the text at once. When a Restaurant has no cached bitmap, getView queues a
 * Volley ImageRequest; its callback stores the bitmap back on the Restaurant and paints it only if
 * the row still shows the same position. A click on a row opens DetailActivity for that
 * restaurant. The list is held by reference, so changes to it appear on the next bind.
 */
package com.brirovio.apps.foodz.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.brirovio.apps.foodz.DetailActivity;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.data.Restaurant;
import com.brirovio.apps.foodz.utils.ImageDownloader;

import java.util.ArrayList;

public class TopRestaurantAdapter extends ArrayAdapter<Restaurant> {
    private Context context;
    private ArrayList<Restaurant> data;
    private int rowLayout;
    /**
     * Scratch reference to the item being bound, overwritten on every getView call, which is why
     * the callbacks look items up by position instead.
     */
    private Restaurant currentRestaurant;
    private ImageDownloader downloader;
    private RequestQueue requestQueue;
    /**
     * Holds only the most recently built request; each download builds a new one and the queue
     * keeps track of them.
     */
    private ImageRequest imageRequest;
    public TopRestaurantAdapter(Context context, int resource, ArrayList<Restaurant> objects) {
        // The list is not handed to the superclass; the overridden getCount and getItem read data
        // directly.
        super(context, resource);
        this.context = context;
        this.data = objects;
        this.rowLayout = resource;
        downloader = new ImageDownloader();
        // One Volley queue per adapter, and every image download for this list goes through it.
        requestQueue = Volley.newRequestQueue(context);
    }

    @Override
    public int getCount() {
        // A null list gives an empty list view instead of an exception.
        return data != null ? data.size() : 0;
    }

    @Override
    public Restaurant getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so it changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        // A new row is inflated only when the list has none to recycle; otherwise the cached
        // holder is reused and findViewById is skipped.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(rowLayout, null);

            holder = new ViewHolder(
                    (TextView) convertView.findViewById(R.id.top_restaurant_rank),
                    (TextView) convertView.findViewById(R.id.top_restaurant_name),
                    (TextView) convertView.findViewById(R.id.top_restaurant_address),
                    (TextView) convertView.findViewById(R.id.top_restaurant_cuisines),
                    (TextView) convertView.findViewById(R.id.top_restaurant_rating),
                    (ImageView) convertView.findViewById(R.id.top_restaurant_image));
            convertView.setTag(holder);

        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Records which item this row now shows, so the image callback can tell whether the row
        // was recycled.
        holder.position = position;
        currentRestaurant = data.get(position);

        // Positions start at 0, so the first row shows rank 1.
        holder.topRestaurantRank.setText((position + 1) + "");
        holder.restoId = currentRestaurant.getId();
        holder.topRestaurantName.setText(currentRestaurant.getName());
        holder.topRestaurantAddress.setText(currentRestaurant.getVille());
        holder.topRestaurantCuisines.setText(currentRestaurant.getCuisines());
        // intValue truncates: a note of 3.7 gives 3 and the rating_2_3 colour, while 0.8 gives 0
        // and takes the "." branch below.
        int rate = currentRestaurant.getNote().intValue();
        if(rate > 0) {
            holder.topRestaurantRating.setText(Helper.round(currentRestaurant.getNote().doubleValue(), 1) + "");
            // A truncated value of 6 or more matches no case and leaves whatever background the
            // recycled view last had.
            switch (rate) {
                case 1:
                    holder.topRestaurantRating.setBackgroundColor(context.getResources().getColor(R.color.rating_0_1));
                    break;
                case 2:
                    holder.topRestaurantRating.setBackgroundColor(context.getResources().getColor(R.color.rating_1_2));
                    break;
                case 3:
                    holder.topRestaurantRating.setBackgroundColor(context.getResources().getColor(R.color.rating_2_3));
                    break;
                case 4:
                    holder.topRestaurantRating.setBackgroundColor(context.getResources().getColor(R.color.rating_3_4));
                    break;
                case 5:
                    holder.topRestaurantRating.setBackgroundColor(context.getResources().getColor(R.color.rating_4_5));
                    break;
            }
        } else {
            holder.topRestaurantRating.setText(".");
            holder.topRestaurantRating.setBackgroundColor(context.getResources().getColor(R.color.zhl_darker));
        }
        // A bitmap set by an earlier download is reused, so each restaurant's image is fetched
        // only once while the download succeeds.
        if (currentRestaurant.getImage() != null) {
            holder.topRestaurantImage.setImageBitmap(currentRestaurant.getImage());
            Log.e("", "already exist");
        } else {
            // Until the image arrives (or if it never does) a recycled row shows none of another
            // restaurant.
            holder.topRestaurantImage.setImageDrawable(null);
            // Spaces in the path are encoded as %20. A max width and height of 0 make Volley
            // decode the image at full size.
            imageRequest = new ImageRequest(Helper.ServerUrl("https://203.0.113.10/resto" + currentRestaurant.getPath().replace(" ", "%20")),
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            // The bitmap is cached on the item at this position even when the row
                            // has moved on, so a later bind shows it without a new request.
                            data.get(position).setImage(response);
                            // The row may have been recycled for another item meanwhile
                            if (holder.position == position) {
                                holder.topRestaurantImage.setImageBitmap(response);
                            }

                            Log.d("", "image downloaded");
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        // Nothing is cached on failure, so the next bind of this item sends the
                        // request again.
                        public void onErrorResponse(VolleyError error) {
                            Log.e("", "something wrong [" + error + "]");
                        }
                    });
            requestQueue.add(imageRequest);
            Log.e("", "download....");
        }

        // The listener is replaced on every bind, so a recycled row opens the item it currently
        // shows and not the one it was built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gotoDetail = new Intent(context, DetailActivity.class);
                Bundle bundle = new Bundle();
                // DetailActivity receives the restaurant's server id under "resto_id", and 0
                // under "is_home".
                bundle.putInt("resto_id", data.get(position).getId());
                bundle.putInt("is_home", 0);
                // Both values go inside one Bundle stored under the "bundle" extra, not as
                // top-level extras.
                gotoDetail.putExtra("bundle", bundle);
                context.startActivity(gotoDetail);

            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views so a recycled row needs no new lookups. Its position field lets
     * an async image callback check that the row still belongs to the item it was started for.
     */
    private static class ViewHolder {
        final TextView topRestaurantRank;
        final TextView topRestaurantName;
        final TextView topRestaurantAddress;
        final TextView topRestaurantRating;
        final TextView topRestaurantCuisines;
        final ImageView topRestaurantImage;
        int restoId;
        int position;

        private ViewHolder(TextView topRestaurantRank, TextView topRestaurantName, TextView topRestaurantAddress, TextView topRestaurantCuisines, TextView topRestaurantRating, ImageView topRestaurantImage) {
            this.topRestaurantRank      = topRestaurantRank;
            this.topRestaurantName      = topRestaurantName;
            this.topRestaurantAddress   = topRestaurantAddress;
            this.topRestaurantRating    = topRestaurantRating;
            this.topRestaurantCuisines = topRestaurantCuisines;
            this.topRestaurantImage     = topRestaurantImage;
        }
    }
}

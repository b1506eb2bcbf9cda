/*
 * Lists Collection rows with a title, a restaurant count and an image, and opens
 * ListRestaurantActivity for the tapped collection. The image comes from the collection's thumb
 * bitmap, or else its image bitmap, or else from a Volley ImageRequest added to
 * Helper.mRequestQueue. A downloaded bitmap is set on the Collection object both as a Bitmap and
 * as bytes, and is then written through the given DAO with createOrUpdate. setData replaces the
 * list and redraws.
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.ListRestaurantActivity;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.data.db.RestoDB;
import com.brirovio.apps.foodz.model.Collection;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class CollectionAdapter extends ArrayAdapter<Collection> {
    private Context context;
    private List<Collection> data;

    private int rowLayout;
    private RestoDB db;

    private Collection collection;
    private Dao<Collection,Integer> collectionDao;
    private ImageRequest imageRequest;

    public CollectionAdapter(Context context, int textViewResourceId, List<Collection> data, Dao<Collection, Integer> collectionDao) {
        // The base ArrayAdapter gets no items. getCount, getItem and getView read the data field
        // instead.
        super(context, textViewResourceId);
        this.context = context;
        this.data = data;
        this.collectionDao = collectionDao;

        rowLayout = textViewResourceId;
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Collection getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions in the current list.
        return position;
    }

    /**
     * Replaces the list read by getCount, getItem, getView and the click handler, then asks the
     * attached list view to redraw.
     */
    public void setData(List<Collection> modelItems){
        data = modelItems;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder viewHolder;

        if (v == null) {

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = vi.inflate(rowLayout, null);

            viewHolder = new ViewHolder(
                (TextView) v.findViewById(R.id.collection_item_title),
                (TextView) v.findViewById(R.id.collection_item_count),
                (ImageView) v.findViewById(R.id.collection_item_image)
            );

            v.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        collection = data.get(position);

        // Kept on the holder so that the click handler and the download callback can tell which
        // position the row shows at the moment they run.
        viewHolder.position = position;
        viewHolder.collectionId = collection.Id;
        viewHolder.collectionTitle.setText(collection.Title);
        // For example, a Count of 3 shows as "3 restaurant(s)".
        viewHolder.collectionCount.setText(collection.Count + " restaurant(s)");

        if(collection.getThumb()!=null){
            viewHolder.collectionImage.setImageBitmap(collection.getThumb());
        }
        else if(collection.getImage()!=null){
            viewHolder.collectionImage.setImageBitmap(collection.getImage());
        }
        else {
            // download the thumbnail, show it and cache it in the database; meanwhile a recycled
            // row shows no image of another collection
            viewHolder.collectionImage.setImageDrawable(null);
            // Spaces in the thumb path are escaped as %20 before the URL is built. A width and
            // height of 0, 0 tell Volley not to scale the bitmap down.
            this.imageRequest = new ImageRequest(Helper.ServerUrl("https://203.0.113.10/resto" + collection.ThumbPath.replace(" ", "%20")), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    // If the list or the bitmap is null, the response does nothing.
                    if(data !=null && bitmap != null){

                        // The collection the request was made for, whichever position the
                        // recycled row shows now.
                        Collection rc = data.get(position);

                        rc.Thumb = bitmap;
                        // Both the Bitmap and its byte array from Helper.BitmapToArray are set on
                        // the object before the DAO write below.
                        rc.ThumbByte = Helper.BitmapToArray(bitmap);
                        // The row may have been recycled for another collection meanwhile
                        if (viewHolder.position == position)
                            viewHolder.collectionImage.setImageBitmap(bitmap);

                        try {
                            // createOrUpdate inserts the row, or updates it if a row with the same
                            // id exists. A failure is only logged, and the row still shows the
                            // bitmap.
                            collectionDao.createOrUpdate(rc);
                        } catch (SQLException e) {
                            Log.e("", "", e);
                        }

                        Log.d("", "image downloaded");
                    }
                }
            }, 0, 0, null,new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are only logged, and the row stays without an image.
                    Log.e("","something wrong [" + error + "]");
                }
            });

            // The request runs asynchronously on the shared queue. Volley delivers both callbacks
            // on the main thread, after getView has returned.
            Helper.mRequestQueue.add(this.imageRequest);
        }


        // Reads the position from the view's tag at tap time rather than the captured one, so a
        // recycled row opens the collection it shows now.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder viewHolder = (ViewHolder) v.getTag();
                final Collection selectedCollection = data.get(viewHolder.position);

                Intent goToListActivity = new Intent(context, ListRestaurantActivity.class);
                Bundle bundle = new Bundle();
                // The receiving activity must read these keys from the Bundle stored under the
                // "bundle" extra, not from the Intent's top level.
                bundle.putInt("is_home", 1);
                bundle.putInt("isCollection", 1);
                bundle.putInt("idCollection", selectedCollection.Id);
                bundle.putString("collectionName", selectedCollection.Title);

                goToListActivity.putExtra("bundle", bundle);
                context.startActivity(goToListActivity);
            }
        });
        return v;
    }

    private static class ViewHolder {
        final TextView collectionTitle;
        final TextView collectionCount;
        final ImageView collectionImage;
        int collectionId;
        int position;

        private ViewHolder(TextView collectionTitle, TextView collectionCount, ImageView collectionImage) {
            this.collectionTitle = collectionTitle;
            this.collectionCount = collectionCount;
            this.collectionImage = collectionImage;

        }
    }
}

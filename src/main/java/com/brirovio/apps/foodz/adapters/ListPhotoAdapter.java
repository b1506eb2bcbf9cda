/*
 * Shows a list of photos as thumbnail images, one per row, using whatever image data each
 * PhotoWithThumb already holds. When a photo has neither a thumbnail nor a full photo, getView
 * queues a Volley image request on the static Helper.mRequestQueue. The response handler stores
 * the bitmap and its byte form back into the list item and persists it through the ORMLite DAO.
 * Tapping an image opens DetailImageActivity with the row position, the restaurant id and the
 * client id.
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.brirovio.apps.foodz.DetailImageActivity;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.PhotoWithThumb;
import com.brirovio.apps.foodz.utils.ImageDownloader;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class ListPhotoAdapter extends ArrayAdapter {

    /**
     * Held by reference, not copied, so changes the caller makes to this list show up on the next
     * redraw.
     */
    private List<PhotoWithThumb> _listPhoto;
    /**
     * Reassigned at the start of each getView call; the listeners use the captured position
     * instead, because this field may point to another row by the time they run.
     */
    private PhotoWithThumb currentPhoto;
    private Context _context;
    private int rowLayout;
    private ImageDownloader downloader;
    private Dao<PhotoWithThumb, Integer> photoDao;
    private Client client;


    public ListPhotoAdapter(Context context, int textViewResourceId, List<PhotoWithThumb> listPhoto, Dao<PhotoWithThumb, Integer> photoDao, Client client) {
        // Only the layout id goes to the superclass, so its own item list stays empty; getCount
        // and getItem are overridden to read _listPhoto instead.
        super(context, textViewResourceId);
        _listPhoto = listPhoto;
        _context = getContext();
        rowLayout = textViewResourceId;
        downloader = new ImageDownloader();
        this.photoDao = photoDao;
        this.client = client;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows rather than failing.
        return (null != _listPhoto) ? _listPhoto.size() : 0;
    }

    @Override
    public Bitmap getItem(int position) {
        // May return null when no thumbnail bitmap has been stored for that photo yet.
        return _listPhoto.get(position).ThumbBmp;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain row positions, so they do not stay attached to a photo if the list
        // changes.
        return position;
    }

    /**
     * Attached to the row view through setTag so a recycled row skips findViewById; position
     * records which row the view currently shows.
     */
    private static class ViewHolder {
        final ImageView image;
        public int position;


        private ViewHolder(ImageView image) {
            this.image = image;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(rowLayout, null);
            holder = new ViewHolder((ImageView) convertView.findViewById(R.id.photo_thumbnail_gallery_image));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Must be set before the download starts, because the response handler compares it with
        // its own position to tell whether the row still shows its photo.
        holder.position = position;

        currentPhoto = _listPhoto.get(position);


        try {
            // Tried in order: a stored thumbnail, then the full photo, and only when both are null
            // a network download.
            if (currentPhoto.getThumb() != null) {
                holder.image.setImageBitmap(currentPhoto.ThumbBmp);
            } else if (currentPhoto.getPhoto() != null) {
                holder.image.setImageBitmap(currentPhoto.getPhoto());
            } else {

                // No local image yet: download the thumbnail and store it in the database
                try {

                    // Hidden until the request finishes, on success or error, and cleared, so a
                    // recycled row shows no stale image.
                    holder.image.setVisibility(View.INVISIBLE);
                    holder.image.setImageDrawable(null);

                    // Final copy of the holder for the anonymous listeners to capture.
                    final ViewHolder viewHolder = holder;
                    // Spaces in the stored thumbnail path are encoded before the path is appended
                    // to the base URL and passed through Helper.ServerUrl, so "/img/my photo.jpg"
                    // becomes "/img/my%20photo.jpg". A maximum width and height of 0 tell Volley
                    // not to scale the image down.
                    ImageRequest ir = new ImageRequest(Helper.ServerUrl("https://203.0.113.10/resto" + currentPhoto.ThumbPath.replace(" ", "%20")), new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {

                            // The row may have been recycled for another photo meanwhile
                            if (viewHolder.position == position)
                                viewHolder.image.setImageBitmap(response);
                            // Shown again whether or not the bitmap was applied, because the row
                            // was hidden before the request.
                            viewHolder.image.setVisibility(View.VISIBLE);
                            // The result is stored under the position captured when the request
                            // was made, whichever row now shows that photo.
                            PhotoWithThumb restoThumb = _listPhoto.get(position);
                            restoThumb.ThumbBmp = response;
                            // The byte form is kept beside the bitmap so that it can be written to
                            // the database.
                            restoThumb.ThumbByte = Helper.BitmapToArray(response);

                            try {
                                // createOrUpdate updates the record if it already exists, so
                                // downloading the same thumbnail again does not create a
                                // duplicate.
                                photoDao.createOrUpdate(restoThumb);

                            } catch (SQLException e) {
                                // Database failures are only logged; the bitmap stays in the
                                // in-memory list for the rest of the session.
                                Log.e("", "", e);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, 0, 0, null,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    Log.e("", "image_error" + volleyError.toString());
                                    // Made visible again on failure too, without an image.
                                    viewHolder.image.setVisibility(View.VISIBLE);

                                }
                            });

                    // The queue is created on first use and kept in a static field, so later
                    // requests reuse it.
                    if (Helper.mRequestQueue == null)
                        Helper.mRequestQueue = Volley.newRequestQueue(_context);

                    Helper.mRequestQueue.add(ir);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Set on every bind, replacing the listener a recycled row had; it reads the
            // restaurant through the captured position at click time.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent detailImageActivity = new Intent(_context, DetailImageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt(Helper.POSITION, position);
                    bundle.putInt("resto_id", _listPhoto.get(position).Restaurant.ID);
                    // Without a client, 0 is sent as the client id.
                    bundle.putInt("ClientId", client != null ? client.ID : 0);

                    detailImageActivity.putExtra("bundle", bundle);
                    _context.startActivity(detailImageActivity);
                }
            });

        } catch (Exception e) {
            // A failure while binding is only printed, and the row is returned in whatever state
            // it reached.
            e.printStackTrace();
        }

        return convertView;
    }

}

/*
 * Lists Event rows with the title, description, restaurant name, address, phone number and an
 * optional image. On a tap it opens DetailActivity for the event's restaurant. When the adapter is
 * built with IsFromRestaurant set to true, taps do nothing. Images come only from the event
 * objects themselves.
 */
package com.brirovio.apps.foodz.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirovio.apps.foodz.DetailActivity;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.model.Event;
import com.brirovio.apps.foodz.utils.ImageDownloader;

import java.util.List;

public class ListEventAdapter extends ArrayAdapter<Event> {
    private Context context;
    private List<Event> data;
    private Event event;
    private int rowLayout;
    private ImageDownloader downloader;
    /**
     * When true, row taps do nothing.
     */
    private boolean IsFromRestaurant;

    public ListEventAdapter(Context context, int textViewResourceId, List<Event> data, boolean IsFromRestaurant) {
        // The base ArrayAdapter gets no items. getCount, getItem and getView read the data field
        // instead.
        super(context, textViewResourceId);
        this.context = context;
        this.data = data;
        rowLayout = textViewResourceId;
        this.IsFromRestaurant = IsFromRestaurant;

        downloader = new ImageDownloader();
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Event getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions in the current list.
        return position;
    }

    /**
     * Only swaps the list reference. The list view shows the new rows once notifyDataSetChanged is
     * called.
     */
    public void setData(List<Event> modelItems){
        data = modelItems;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder viewHolder;

        if (v == null) {

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = vi.inflate(rowLayout, null);

            viewHolder = new ViewHolder(
                (TextView) v.findViewById(R.id.event_item_title),
                (TextView) v.findViewById(R.id.event_item_description),
                (TextView) v.findViewById(R.id.event_item_resto_name),
                (TextView) v.findViewById(R.id.event_item_resto_address),
                (TextView) v.findViewById(R.id.event_item_resto_tel),
                (ImageView) v.findViewById(R.id.event_item_image)
            );

            v.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        event = data.get(position);

        viewHolder.eventTitle.setText(event.Title);
        // The holder keeps the row's list position. The click listener uses it
        // to index data.
        viewHolder.position = position;
        viewHolder.eventDescription.setText(event.Description);

        viewHolder.eventRestoName.setText(event.RestaurantName);
        viewHolder.eventRestoAddress.setText(event.RestaurantAddress);
        viewHolder.eventRestoTel.setText(event.RestaurantTel);

        // With no image, the ImageView is cleared, so a recycled row keeps no earlier bitmap.
        if(event.getImage() != null) {
            viewHolder.eventImage.setImageBitmap(event.getImage());
        } else {
            viewHolder.eventImage.setImageDrawable(null);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag is checked at tap time, so every row still gets a listener even when
                // its taps are ignored.
                if(!IsFromRestaurant) {
                    ViewHolder viewHolder = (ViewHolder) v.getTag();
                    final Event ev = data.get(viewHolder.position);

                    Intent goToResto = new Intent(context, DetailActivity.class);
                    Bundle bundle = new Bundle();
                    // DetailActivity receives the restaurant id and is_home=1 inside the Bundle
                    // stored under the "bundle" extra.
                    bundle.putInt("resto_id", ev.RestaurantId);
                    bundle.putInt("is_home", 1);

                    goToResto.putExtra("bundle", bundle);
                    context.startActivity(goToResto);
                }
            }
        });

        return v;
    }

    private static class ViewHolder {
        final TextView eventTitle;
        final TextView eventDescription;
        final TextView eventRestoName;
        final TextView eventRestoAddress;
        final TextView eventRestoTel;
        final ImageView eventImage;
        int position;

        private ViewHolder(TextView eventTitle, TextView eventDescription,
                           TextView eventRestoName, TextView eventRestoAddress, TextView eventRestoTel,
                           ImageView eventImage) {
            this.eventTitle = eventTitle;
            this.eventDescription = eventDescription;
            this.eventRestoName = eventRestoName;
            this.eventRestoAddress = eventRestoAddress;
            this.eventRestoTel = eventRestoTel;
            this.eventImage = eventImage;
        }
    }


}

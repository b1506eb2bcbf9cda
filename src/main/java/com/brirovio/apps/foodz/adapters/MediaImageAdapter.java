/*
 * Shows one album image per row or cell, binding each Album's bitmap to a single ImageView held in
 * a recycled view holder. setAlbums swaps in a new list, and addAlbums appends to the current one
 * in place. Both then make the list redraw.
 */
package com.brirovio.apps.foodz.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.data.Album;

import java.util.ArrayList;

public class MediaImageAdapter extends ArrayAdapter<Album> {
    private ArrayList<Album> albums;
    private int resource;
    private Context context;
    private Album album;

    public MediaImageAdapter(Context context, int resource, ArrayList<Album> albums) {
        // The superclass receives the same list object, so the two stay the same object until
        // setAlbums replaces the field.
        super(context, resource, albums);
        this.albums = albums;
        this.resource = resource;
        this.context = context;
    }

    @Override
    public Album getItem(int position) {
        // A null list returns null instead of throwing.
        return albums != null ? albums.get(position) : null;
    }

    @Override
    public int getCount() {
        return (albums != null) ? albums.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, null);
            holder = new ViewHolder((ImageView) convertView.findViewById(R.id.img));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        album = albums.get(position);
        // The position lives in the holder, which is the view's tag, so code reading the tag
        // always sees the position most recently bound to that recycled view.
        holder.position = position;
        holder.Image.setImageBitmap(album.image);
        // A new listener is attached on every bind and replaces the one left from the row's
        // earlier position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = albums.get(((ViewHolder) v.getTag()).position).id;
            }
        });

        return convertView;
    }

    public void setAlbums(ArrayList<Album> albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }

    public void addAlbums(ArrayList<Album> newList) {
        // Appends to the existing list object, so the list shared with the superclass grows as
        // well. Positions already shown do not move.
        this.albums.addAll(newList);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        final ImageView Image;
        public int position;

        private ViewHolder(ImageView Image) {
            this.Image = Image;
        }
    }

}

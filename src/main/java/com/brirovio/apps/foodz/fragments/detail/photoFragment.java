/*
 * Shows a restaurant's photo thumbnails in a grid, or a message naming the restaurant when it has
 * none. init supplies the restaurant, the photo DAO and a Client, all of which are handed to
 * ListPhotoAdapter. onCreateView inflates the layout, hides the list view and the empty panel, and
 * then initData decides what to show.
 */
package com.brirovio.apps.foodz.fragments.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.adapters.ListPhotoAdapter;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.PhotoWithThumb;
import com.brirovio.apps.foodz.model.Restaurant;
import com.j256.ormlite.dao.Dao;

public class photoFragment extends Fragment {

    private Restaurant resto;
    private Dao<PhotoWithThumb, Integer> photoDao;
    private ListView restaurantPhotoListView;
    private LinearLayout restaurantPhotosNoPhotosContainer;
    private TextView restaurantNoPhotoText;

    private GridView gridView;

    private boolean initialized;
    private ListPhotoAdapter adapter;
    private Client client;


    public photoFragment() {

    }

    /**
     * Must run before the view is created, because initData reads resto.
     */
    public photoFragment init(Restaurant restaurant, Dao<PhotoWithThumb, Integer> phDao, Client client) {
        this.resto = restaurant;
        this.photoDao = phDao;
        this.client = client;
        return this;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.restaurant_tab_photo, container, false);

        Log.e("", "on create view");
        restaurantPhotoListView = (ListView) rootView.findViewById(R.id.restaurant_photos_listview);
        // The list view stays hidden; thumbnails are shown through gridView instead.
        restaurantPhotoListView.setVisibility(View.GONE);
        restaurantPhotosNoPhotosContainer = (LinearLayout) rootView.findViewById(R.id.restaurant_photos_no_photos_container);
        restaurantPhotosNoPhotosContainer.setVisibility(View.GONE);
        restaurantNoPhotoText = (TextView) rootView.findViewById(R.id.restaurant_photos_no_photos);
        gridView = (GridView) rootView.findViewById(R.id.gridView);
        initData();
        return rootView;
    }

    /**
     * Any exception here, including a NullPointerException when resto was never set, is only
     * logged, leaving the grid without an adapter and the empty panel hidden.
     */
    private void initData() {
        try {
            // A null or empty PhotoThumbList counts as no photos and reveals the empty-state panel
            // instead of the grid.
            if (resto.PhotoThumbList != null && resto.PhotoThumbList.size() > 0) {
                adapter = new ListPhotoAdapter((getActivity()), R.layout.photo_thumbnail_gallery_view, resto.PhotoThumbList, photoDao, client);
                gridView.setAdapter(adapter);
            } else {
                restaurantPhotosNoPhotosContainer.setVisibility(View.VISIBLE);
                restaurantNoPhotoText.setText(String.format(getString(R.string.restaurant_no_photos), resto.Name));
            }
        } catch (Exception e) {
            Log.e("", "", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void clearBitmaps() {
    }
}

/*
 * Shows the restaurant's location on a map tab. onCreateView inflates the layout into
 * Helper.mapView, adds a SupportMapFragment child when none exists, and requests the map
 * asynchronously. onMapReady stores the map and calls addMarker, which reads the coordinates on a
 * background task. Back on the UI thread it centres the camera and adds a marker, or shows a toast
 * when there is no location. init must supply context and restaurant before the view is created.
 */
package com.brirovio.apps.foodz.fragments.detail;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.data.Poi;
import com.brirovio.apps.foodz.model.Restaurant;

public class mapFragment extends Fragment implements OnMapReadyCallback {

    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    private Poi mPois;
    private Restaurant resto;
    private Context mContext;

    /**
     * Call before the view is created: mContext serves the fallback view and the toast, and resto
     * the marker.
     */
    public mapFragment init(Context context, Restaurant resto) {
        mContext = context;
        this.resto = resto;
        return this;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        try {
            // The inflated layout is stored in the static Helper.mapView and returned from there.
            Helper.mapView = inflater.inflate(
                    R.layout.restaurant_tab_map, container, false);
            // The child map fragment is added only while this instance has none, so a recreated
            // view does not add a second one.
            if (mMapFragment == null) {
                mMapFragment = SupportMapFragment.newInstance();
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.res_map_container,mMapFragment);
                fragmentTransaction.commit();
            }

            setUpMapIfNeeded();
            view = Helper.mapView;
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
            view = new View(mContext);
        }
        return view;

    }


    /**
     * getMapAsync hands the map over later through onMapReady, so right after it mMap is normally
     * still null and the else branch logs. The marker then comes from onMapReady.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            mMapFragment.getMapAsync(this);
        }


        if (mMap != null) {
            // The Map is verified. It is now safe to manipulate the map.
            addMarker();

        } else {
            Log.e("","can't initialize the maps");
        }
    }


    private void addMarker() {

        if(resto != null) {
            // Coordinates are read off the UI thread. The result is kept in restoLatLng, which
            // onPostExecute reads instead of its parameter; both hold the same value.
            new AsyncTask<Integer, Integer, LatLng>() {

                LatLng restoLatLng = null;

                @Override
                protected LatLng doInBackground(Integer... params) {
                    try {
                        // A latitude or longitude of zero (not given) counts as no location.
                        if (resto.getLatitudeD() == 0 || resto.getLongitudeD() == 0) {
                            restoLatLng = null;
                        }else{
                            restoLatLng = new LatLng(resto.getLatitudeD(), resto.getLongitudeD());
                        }

                    } catch (Exception e) {
                        // An exception here leaves restoLatLng null, which leads to the not-found
                        // toast.
                        e.printStackTrace();
                    }
                    return restoLatLng;
                }

                @Override
                protected void onPostExecute(LatLng locationLatLng) {
                    try {
                        // mMap is checked again because onDestroyView sets it to null if the view
                        // went away while the task ran.
                        if (restoLatLng != null && mMap != null) {
                            // Without location permission this throws a SecurityException, which
                            // the catch below logs, so the camera move and marker are skipped.
                            // Zoom 13 then centres on the restaurant.
                            mMap.setMyLocationEnabled(true);
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(restoLatLng, 13));

                            // Appending an empty string turns a null address into the snippet text
                            // null.
                            mMap.addMarker(new MarkerOptions().title(resto.Name).snippet(resto.Address + "").position(restoLatLng));

                        } else {
                            Toast.makeText(mContext, mContext.getString(R.string.location_not_found), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    private void setUpLVSCMap(ViewGroup mFirstFragmentLayout) {
    }

    void renderAllPoisOnMap()  {
        Log.d(mContext.getPackageName(),"end rendering...");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map belongs to the view: the next view asks getMapAsync for its own map.
        mMap = null;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;
        // This is where the marker is normally added, since setUpMapIfNeeded runs before the map
        // exists.
        addMarker();
    }

}

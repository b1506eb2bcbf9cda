/*
 * Builds the restaurant page in a fixed order. The logged client's language is applied first. Then
 * the restaurant and everything the tabs need (photos, reviews, whether an event is active, the
 * favourite flag) are read from the ORMLite database. The five pages are then made with that data.
 * Everything is loaded in onCreate before any page exists, because each fragment receives its data
 * through init rather than reading it itself. The tab bar and the info page's two actions only
 * move the pager or open another screen with the same restaurant id.
 */
package com.brirovio.apps.foodz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.fragments.detail.infoFragment;
import com.brirovio.apps.foodz.fragments.detail.mapFragment;
import com.brirovio.apps.foodz.fragments.detail.menuFragment;
import com.brirovio.apps.foodz.fragments.detail.photoFragment;
import com.brirovio.apps.foodz.fragments.detail.reviewFragment;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Event;
import com.brirovio.apps.foodz.model.PhotoWithThumb;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.Review;
import com.brirovio.apps.foodz.model.SocialInteraction;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.pagers.NewHomePagerAdapter;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

/**
 * Restaurant page: the info, menu, photos, reviews and map tabs of the restaurant whose id comes
 * in the "bundle" extra under "resto_id".
 */
public class DetailActivity extends FragmentActivity {

    /**
     * The order must match the order in which initUi adds the fragments: index i selects page i.
     * For example, detail_tab_reviews at index 3 shows reviewFragment.
     */
    private static final int[] TABS = {R.id.detail_tab_info, R.id.detail_tab_menu,
            R.id.detail_tab_photos, R.id.detail_tab_reviews, R.id.detail_tab_map};

    private DatabaseHelper dbHelper;
    private Dao<Restaurant, Integer> restaurantDao;
    private Client client;
    private Restaurant resto;
    private int idResto;
    private ViewPager pager;
    private infoFragment info;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pages are made anew below, each with its restaurant: the system's copies of the old
        // ones, made without init, are not restored in their place.
        super.onCreate(null);
        // The locale is set before setContentView, so the layout is inflated with the chosen
        // language. Language 0 gives "fr" and any other value gives "en-us". If no client is
        // logged, the locale is left untouched.
        try {
            dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
            client = dbHelper.getClientDao().queryBuilder().where().eq("IsLogged", true).queryForFirst();
            if (client != null) {
                if (client.Language == 0)
                    Helper.setLocale("fr", getBaseContext());
                else
                    Helper.setLocale("en-us", getBaseContext());
            }
        } catch (Exception e) {
            Log.e("", "", e);
        }
        setContentView(R.layout.detail_activity);

        Intent incoming = getIntent();
        // With no "bundle" extra, idResto is 0. The id is then looked up like any other, and when
        // no row matches, resto stays null and the screen closes below.
        if (incoming != null) {
            Bundle bundle = incoming.getBundleExtra("bundle");
            idResto = bundle != null ? bundle.getInt("resto_id") : 0;
        }

        List<Review> reviews = new ArrayList<Review>();
        boolean isEvent = false;
        try {
            restaurantDao = dbHelper.getRestaurantDao();
            resto = restaurantDao.queryForId(idResto);
            if (resto != null) {
                resto.PhotoThumbList = dbHelper.getPhotoWithThumbDao().queryBuilder().where()
                        .eq("Restaurant_id", idResto).query();
                reviews = dbHelper.getReviewDao().queryBuilder().where()
                        .eq("IDRestaurant", idResto).query();
                // isEvent is true when at least one row for this restaurant has IsActive set.
                isEvent = dbHelper.getEventDao().queryBuilder().where()
                        .eq("RestaurantId", idResto).and().eq("IsActive", true).countOf() > 0;
                if (client != null) {
                    SocialInteraction si = dbHelper.getSocialInteractionDao().queryBuilder().where()
                            .eq("Client_id", client.ID).and().eq("RestaurantId", idResto).queryForFirst();
                    // The favourite flag becomes 1 only when the logged client's interaction
                    // exists and its Favoris is TRUE. A missing row or a null Favoris gives 0.
                    // With no logged client, the flag is not set here.
                    resto.setFavorite(si != null && si.Favoris != null && si.Favoris ? 1 : 0);
                }
            }
        } catch (Exception e) {
            // A failure after queryForId has returned a row still leaves resto set. The page is
            // then shown with whatever was read before the failing step.
            Log.e("", "", e);
        }

        // This check must come before initUi, because initUi reads resto's fields straight away.
        if (resto == null) {
            Toast.makeText(this, getString(R.string.detail_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initUi(reviews, isEvent);
    }

    private void initUi(List<Review> reviews, boolean isEvent) {
        ((TextView) findViewById(R.id.header_text)).setText(resto.Name);

        // Reads the server's dates in the form yyyy-MM-dd'T'HH:mm:ss and turns byte[] fields into
        // Base64 strings and back. Only the menu tab receives this Gson instance.
        Gson mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        // If the DAO cannot be obtained, photoDao stays null and photoFragment is given null.
        Dao<PhotoWithThumb, Integer> photoDao = null;
        try {
            photoDao = dbHelper.getPhotoWithThumbDao();
        } catch (Exception e) {
            Log.e("", "", e);
        }

        info = new infoFragment().init(resto, isEvent, this);
        // The position in this list is the page number used by the pager and by TABS.
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(info);
        fragments.add(new menuFragment().init(resto, restaurantDao, new Networking(), mGson));
        fragments.add(new photoFragment().init(resto, photoDao, client));
        fragments.add(new reviewFragment().init(this, resto, reviews));
        fragments.add(new mapFragment().init(this, resto));

        // The info tab's two actions have no listener of their own: they are set once its view exists.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                // The check is by identity, against the same instance handed to the adapter. The
                // false argument limits the callback to fragments of this manager, not fragments
                // nested inside them.
                if (f == info) {
                    v.findViewById(R.id.action_list).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // action_list opens ReservationActivity and action_photo opens
                            // EventsActivity, each with this restaurant's id.
                            openWithResto(ReservationActivity.class);
                        }
                    });
                    v.findViewById(R.id.action_photo).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openWithResto(EventsActivity.class);
                        }
                    });
                }
            }
        }, false);

        pager = (ViewPager) findViewById(R.id.detail_pager);
        pager.setAdapter(new NewHomePagerAdapter(getSupportFragmentManager(), fragments));

        for (int i = 0; i < TABS.length; i++) {
            // Each listener captures its own final copy of i, so tab 2 always moves the pager to
            // page 2.
            final int page = i;
            findViewById(TABS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
        }
    }

    /**
     * Sends resto_id inside a "bundle" extra, the same shape this activity reads in onCreate.
     */
    private void openWithResto(Class<?> activity) {
        Bundle bundle = new Bundle();
        bundle.putInt("resto_id", idResto);
        Intent intent = new Intent(this, activity);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    public void goBack(View v) {
        finish();
    }
}

/*
 * Shows one restaurant's photos as a paged gallery. onCreate reads the start position, restaurant
 * id and client id from the "bundle" extra, then loads the client's Config and that restaurant's
 * PhotoWithThumb rows. ImagePagerAdapter builds a RestoImageFragment for each page from those rows
 * when the pager asks for it. The left and right arrow click handlers move the pager one page and
 * recolour the arrows: each arrow turns red when the target page is the first or last. isWhite and
 * isWhiteRight mirror the current arrow colours, so the handlers redraw only on a change.
 */
package com.brirovio.apps.foodz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.data.RestaurantPhotoThumb;
import com.brirovio.apps.foodz.data.User;
import com.brirovio.apps.foodz.data.db.RestoDB;
import com.brirovio.apps.foodz.fragments.detail.image.RestoImageFragment;
import com.brirovio.apps.foodz.model.Config;
import com.brirovio.apps.foodz.model.PhotoWithThumb;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.brirovio.apps.foodz.utils.NoSwipeViewPager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DetailImageActivity extends FragmentActivity {


    private Context context;

    private Gson mGson;
    private Networking networking;

    private NoSwipeViewPager viewPager;
    private List<PhotoWithThumb> photoWithThumbs;
    private ImageView goLeftImg, goRightImg;

    private ArrayList<RestaurantPhotoThumb> listPhoto;

    private Config config;
    private User user;

    private PhotoWithThumb photoWithThumb;
    private RestoDB db;

    private int idRestaurant;
    private int idClient;
    private int idPhotoThumb;
    /**
     * Number of photos loaded; onNavigateRight compares against it to detect the last page.
     */
    private int pagerCount = 0;
    private int currentIndice = 0;
    /**
     * Start page from the extras; it stays 0 when the bundle or key is missing.
     */
    private int pos;

    /**
     * Tracks the left arrow's colour; goWhite and goRed keep it in step with the drawable.
     */
    private boolean isWhite = false;
    /**
     * Tracks the right arrow's colour in the same way.
     */
    private boolean isWhiteRight = true;

    /**
     * Selector values passed to goWhite and goRed.
     */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;


    private Dao<PhotoWithThumb, Integer> photoWithThumbDao;
    private Dao<Config, Integer> configDao;
    private DatabaseHelper dbHelper;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zgallery);

        viewPager = (NoSwipeViewPager) findViewById(R.id.view_pager);

        goLeftImg = (ImageView) findViewById(R.id.gallery_header_navigation_left_icon);
        goRightImg = (ImageView) findViewById(R.id.gallery_header_right_navigation_icon);
        Intent data = getIntent();
        if (data != null) {
            // getInt returns 0 for any missing key, so a missing extra means page 0, restaurant 0
            // and client 0.
            Bundle bundle = data.getBundleExtra("bundle");
            if (bundle != null) {
                pos = bundle.getInt(Helper.POSITION);
                idRestaurant = bundle.getInt("resto_id");
                idClient = bundle.getInt("ClientId");
            }
        }


        try {
            // The helper must exist before the two DAO getters, which read dbHelper directly.
            getDbHelper();
            getPhotoDao();
            getConfigDao();
            mGson = new GsonBuilder()
                    .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();

            networking = new Networking();

            // queryForFirst gives null when the client has no Config row, and that null is passed
            // on to every fragment.
            config = configDao.queryBuilder().where().eq("Client_id", idClient).queryForFirst();

            photoWithThumbs = photoWithThumbDao.queryBuilder()
                    .where()
                    .eq("Restaurant_id", idRestaurant)
                    .query();

            List<Fragment> pictures = new ArrayList<Fragment>();
            if (photoWithThumbs != null && photoWithThumbs.size() > 0) {
                pagerCount = photoWithThumbs.size();
                goWhite(RIGHT);

                // The left arrow is red only when the gallery opens on page 0.
                if (pos > 0) {
                    goWhite(LEFT);
                } else {
                    goRed(LEFT);
                }

                for (PhotoWithThumb pho : photoWithThumbs) {
                    Fragment fragment = new RestoImageFragment().init(pho, photoWithThumbDao,config);
                    pictures.add(fragment);
                }

                ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager());
                // The adapter reports zero pages until initPager is called, so this must come
                // before setAdapter.
                adapter.initPager(photoWithThumbs.size());
                viewPager.setAdapter(adapter);
                // Called after setAdapter, so the pager already knows the page count when it jumps
                // to pos.
                viewPager.setCurrentItem(pos);
            }

        } catch (Exception e) {
            // Any failure here leaves the pager with no adapter, so the gallery shows nothing.
            Log.e("", "", e);
        }
    }

    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return dbHelper;
    }

    private Dao<PhotoWithThumb, Integer> getPhotoDao() throws SQLException {
        if (photoWithThumbDao == null) {
            photoWithThumbDao = dbHelper.getPhotoWithThumbDao();
        }
        return photoWithThumbDao;
    }

    private Dao<Config, Integer> getConfigDao() throws SQLException {
        if (configDao == null) {
            configDao = dbHelper.getConfigDao();
        }
        return configDao;
    }

    public void onNavigateLeft(View v) {
        if (viewPager != null) {
            currentIndice = viewPager.getCurrentItem();

            // Checks the target index, currentIndice - 1. From page 1 the target is 0, so the left
            // arrow turns red. From page 0 the target is -1, which ViewPager clamps back to page
            // 0.
            if (currentIndice - 1 <= 0) {
                if (isWhite) {
                    goRed(LEFT);
                }
                if (!isWhiteRight) {
                    // Moving left always leaves a page to the right, so the right arrow is made
                    // white in both branches.
                    goWhite(RIGHT);
                }


            } else {
                if (!isWhite) {
                    goWhite(LEFT);
                }
                if (!isWhiteRight) {
                    goWhite(RIGHT);
                }

            }
            viewPager.setCurrentItem(currentIndice - 1);
            Log.i(getPackageName(), "i " + currentIndice);
        }
    }
    public void onNavigateRight(View v) {
        if (viewPager != null) {
            currentIndice = viewPager.getCurrentItem();
            // Checks the target index against the last page. With 5 photos, moving from page 3
            // targets page 4, and 4 >= 4 turns the right arrow red.
            if (currentIndice + 1 >= pagerCount - 1) {
                if (isWhiteRight)
                    goRed(RIGHT);
                if (isWhite)
                    goWhite(LEFT);
            }
            else {
                if (!isWhiteRight)
                    goWhite(RIGHT);
                if (!isWhite)
                    goWhite(LEFT);
            }
            viewPager.setCurrentItem(currentIndice + 1);
            Log.i(getPackageName(), "i= " + currentIndice + "1 pagecount= " + pagerCount);
        }
    }


    /**
     * Sets the white drawable and the matching flag for the chosen arrow; goRed mirrors this with
     * the red drawables.
     */
    private void goWhite(int i) {
        switch (i) {
            case LEFT:
                goLeftImg.setImageDrawable(getResources().getDrawable(R.drawable.backarrow_white));
                isWhite = true;
                break;
            case RIGHT:
                goRightImg.setImageDrawable(getResources().getDrawable(R.drawable.nextarrow_white));
                isWhiteRight = true;
                break;
        }
    }

    private void goRed(int i) {
        switch (i) {
            case LEFT:
                goLeftImg.setImageDrawable(getResources().getDrawable(R.drawable.backarrow_red));
                isWhite = false;
                break;
            case RIGHT:
                goRightImg.setImageDrawable(getResources().getDrawable(R.drawable.nextarrow_red));
                isWhiteRight = false;
                break;
        }
    }

    public void goBack(View view) {
        onBackPressed();
    }

    /**
     * Serves prebuilt fragments from a list; setImageList must be called before the pager queries
     * getCount or getItem.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> imageList;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return imageList.get(i);
        }

        @Override
        public int getCount() {
            return getImageList().size();
        }

        public List<Fragment> getImageList() {
            return imageList;
        }

        public void setImageList(List<Fragment> imageList) {
            this.imageList = imageList;
        }
    }

    /**
     * Creates a new fragment for each position from photoWithThumbs. Being a state adapter, it can
     * destroy off-screen pages and rebuild them later.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Stays 0 until initPager is called, so the pager shows no pages.
         */
        public int ITEM_COUNT = 0;
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void initPager(int itemCount) {
            ITEM_COUNT = itemCount;
        }

        @Override
        public Fragment getItem(int i) {
            return new RestoImageFragment().init(photoWithThumbs.get(i), photoWithThumbDao, config);
        }

        @Override
        public int getCount() {
            return ITEM_COUNT;
        }
    }
}

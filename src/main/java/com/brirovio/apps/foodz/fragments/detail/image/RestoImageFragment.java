/*
 * Shows one restaurant photo: a photo that already holds its full image goes straight into the
 * small view; otherwise the thumbnail is shown while a background task downloads the full image,
 * saves it through the photo DAO and switches to the large view. init fills the photo, DAO and
 * config fields and records their ids in the arguments. onCreateView reads those ids back from the
 * database only when the fields are empty, which happens after the system recreates the fragment.
 */
package com.brirovio.apps.foodz.fragments.detail.image;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.model.Config;
import com.brirovio.apps.foodz.model.PhotoWithThumb;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Fragment to display image
 */
public class RestoImageFragment extends Fragment {

    /**
     * These three fields are not kept when the system recreates the fragment; onCreateView refills
     * them from the ids in the arguments.
     */
    private PhotoWithThumb pic;

    private Dao<PhotoWithThumb, Integer> photoWithThumbDao;
    private Config config;

    /**
     * init must run before the view is created; the ids it keeps in the arguments let a copy that
     * the system recreates without init read the photo and config again. It returns this so it can
     * be chained after the constructor.
     */
    public RestoImageFragment init(PhotoWithThumb pic, Dao<PhotoWithThumb, Integer> photoWithThumbDao, Config config) {
        this.pic = pic;
        this.photoWithThumbDao = photoWithThumbDao;
        this.config = config;
        Bundle args = new Bundle();
        args.putInt("IdPhoto", pic.IdPhoto);
        // -1 records that no config was given; after recreation it is looked up like any other id.
        args.putInt("IdConfig", config != null ? config.Id : -1);
        setArguments(args);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (pic == null) { // recreated by the system: init did not run
            try {
                DatabaseHelper dbHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
                photoWithThumbDao = dbHelper.getPhotoWithThumbDao();
                pic = photoWithThumbDao.queryForId(getArguments().getInt("IdPhoto"));
                config = dbHelper.getConfigDao().queryForId(getArguments().getInt("IdConfig"));
            } catch (SQLException e) {
                Log.e("", "", e);
            }
        }
        View view = inflater.inflate(R.layout.wifi_image_layout, container, false);
        final ImageView img = (ImageView) view.findViewById(R.id.imageView);
        final ImageView imgBig = (ImageView) view.findViewById(R.id.imageView_big);
        // A photo that already holds its full image needs no download.
        if (pic.getPhoto() != null) {
            img.setImageBitmap(pic.getPhoto());
        } else {
            new AsyncTask<Integer, Integer, Integer>() {
                ProgressDialog progressDialog = new ProgressDialog(getActivity());

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The thumbnail fills the small view until the download finishes.
                    img.setImageBitmap(pic.getThumb());
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.setCancelable(false);
                }

                @Override
                protected Integer doInBackground(Integer... integers) {
                    // The result codes are 1 when the download is skipped, 2 when it succeeded and
                    // 3 when it returned no bitmap; onPostExecute acts only on 2.
                    if (!Helper.isNetworkAvailable(getActivity())) {
                        return 1;
                    }

                    // On a mobile network the download is skipped only when a config exists and
                    // forbids downloads over 3G; with no config it goes ahead.
                    if (Helper.isMobileNetworkAvailable(getActivity()) && config != null && !config.DownloadOver3G) {
                        return 1;
                    }

                    Log.d("", "downloading image...");

                    // Spaces in the stored path become %20 so that the appended path forms a valid
                    // URL, e.g. "/img/my photo.jpg" becomes "/img/my%20photo.jpg".
                    Bitmap bitmap = Helper.downloadBitmap("https://203.0.113.10/resto" + pic.PhotoPath.replace(" ", "%20"));
                    if (bitmap != null) {
                        pic.PhotoBmp = bitmap;

                        // Failures while converting or saving are only logged and the task still
                        // returns 2, so the new bitmap is shown even if it was not stored;
                        // createOrUpdate inserts the row or updates the one with the same id.
                        try {
                            pic.PhotoByte = Helper.BitmapToArray(bitmap);
                            photoWithThumbDao.createOrUpdate(pic);
                        } catch (SQLException e) {
                            Log.e("", "", e);
                        } catch (Exception e) {
                            Log.e("", "", e);
                        }

                        return 2;
                    }
                    return 3;
                }

                @Override
                protected void onPostExecute(Integer integer) {
                    super.onPostExecute(integer);
                    // On success the large view takes over and the small one is removed from the
                    // layout; on 1 or 3 the thumbnail stays.
                    if (integer == 2) {
                        imgBig.setImageBitmap(pic.getPhoto());
                        imgBig.setVisibility(View.VISIBLE);
                        img.setVisibility(View.GONE);
                    }
                    progressDialog.dismiss();
                }
            }.execute();
        }
        return view;
    }
}

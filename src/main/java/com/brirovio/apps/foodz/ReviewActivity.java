/*
 * Lets the logged-in client write a text review with a star rating for one restaurant and posts it
 * to a web service. onCreate prepares the JSON serializer, network client and ORMLite DAOs, then
 * loads the restaurant named in the launching Intent's bundle along with its thumbnails. proceed()
 * checks the text length and builds a Review from the client, restaurant, text and rating, then
 * runs sendReviewAsync. That task posts the JSON in the background, keeps the review locally when
 * the server answers 201 with a positive id, and then leaves the screen. The screen slides in from
 * the bottom on a fresh start and slides out before finishing.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.PhotoWithThumb;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.Review;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.sql.SQLException;
import java.util.Date;
import org.apache.http.HttpStatus;

public class ReviewActivity extends Activity {

    /**
     * Read from the bundle's "GoToProfil" key, which getInt turns into 0 when missing. After a
     * successful post, 2 just closes this screen; any other value opens StartPageActivity instead.
     */
    private int backAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before getDbHelper() runs, because the helper is obtained with this
        // context.
        context = this;

        try {
            mGson = new GsonBuilder()
                    .registerTypeHierarchyAdapter(byte[].class,
                            new ByteArrayToBase64TypeAdapter())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            // Only fields carrying @Expose are serialized, and sendReviewAsync posts the review
            // through this instance.
            sGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            networking = new Networking();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);

            // The helper comes first because every DAO getter reads dbHelper directly. An
            // exception anywhere in this block is only logged, so the fields assigned after it
            // stay null.
            getDbHelper();
            getReviewDao();
            getRestaurantDao();
            getPhotoRestaurantDao();
            getClientDao();
            client = clientDao.queryBuilder().where().eq("IsLogged", true).queryForFirst();
            if (client != null) {
                // A Language of 0 selects French and any other value selects US English; with no
                // logged-in client the locale is left unchanged.
                if (client.Language == 0) {
                    Helper.setLocale("fr", getBaseContext());
                } else {
                    Helper.setLocale("en-us", getBaseContext());
                }
            }
        } catch (Exception e) {
            Log.e("", "", e);
        }
        setContentView(R.layout.review_screen);
        Display display = getWindowManager().getDefaultDisplay();
        // Full screen height is the distance the root view travels in both the enter and close
        // slide animations.
        screenHeight = display.getHeight();
        initUI(savedInstanceState);
        Intent incoming = getIntent();
        if (incoming != null) {
            Bundle bundle = incoming.getBundleExtra("bundle");
            if (bundle != null) {
                // A missing "resto_id" reads as 0, and the query for that id then gives null.
                int idResto = bundle.getInt("resto_id");
                backAction = bundle.getInt("GoToProfil");
                try {
                    currentRestaurant = restaurantDao.queryForId(idResto);
                    // The thumbnails are attached here so proceed() can use the first one as the
                    // review picture.
                    currentRestaurant.PhotoThumbList = photoRestaurantDao.queryBuilder().where()
                            .eq("Restaurant_id", idResto).query();
                } catch (Exception e) {
                    Log.e("", "", e);
                }
            }
        }
        // currentRestaurant is null when the Intent has no bundle, the id is unknown or a query
        // failed. Then only a toast is shown and the save button in the header stays hidden.
        if (currentRestaurant != null) {
            headerText.setText(getString(R.string.writereview));
            headerSutitle.setText(getString(R.string.f_or) + " " + currentRestaurant.Name);
            headerButtonRight.setVisibility(View.VISIBLE);

            reviewRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                    // Maps the bar's value to the stored note: 0 stays 0, and otherwise each step
                    // above 1 adds 0.5. For example, 1 → 1.0, 3 → 2.0 and 5 → 3.0.
                    rate = rating > 0 ? (rating - 1) * .5f + 1 : 0;
                    ratingValue.setText("" + rate);
                    // The clear icon appears only for a positive rating; clearRating() hides it
                    // again.
                    if (rating > 0) {
                        imgClearRating.setVisibility(View.VISIBLE);
                    }
                    Log.d(getPackageName(), "real rating value " + rating);
                }
            });

            reviewText.setFocusable(true);
            reviewText.requestFocus();
            InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Opens the soft keyboard so the user can type into the focused review field straight
            // away.
            inputMgr.toggleSoftInput(0, 0);
        } else {
            Toast.makeText(this, getString(R.string.no_such_restaruant), Toast.LENGTH_SHORT).show();
        }
    }

    // //////////////// DATABASE /////////////////////
    private DatabaseHelper dbHelper;
    /**
     * Each DAO is fetched lazily through its getter and cached in these fields.
     */
    private Dao<Review, Integer> reviewDao;
    private Dao<Restaurant, Integer> restaurantDao;
    private Dao<Client, Integer> clientDao;
    private Dao<PhotoWithThumb, Integer> photoRestaurantDao;

    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }

        return dbHelper;
    }

    /**
     * Relies on getDbHelper() having already set dbHelper; called before that, the method throws a
     * NullPointerException.
     */
    private Dao<Review, Integer> getReviewDao() throws SQLException {
        if (reviewDao == null) {
            reviewDao = dbHelper.getReviewDao();
        }
        return this.reviewDao;
    }

    private Dao<Restaurant, Integer> getRestaurantDao() throws SQLException {
        if (restaurantDao == null) {
            restaurantDao = dbHelper.getRestaurantDao();
        }
        return this.restaurantDao;
    }

    private Dao<Client, Integer> getClientDao() throws SQLException {
        if (clientDao == null) {
            clientDao = dbHelper.getClientDao();
        }
        return this.clientDao;
    }

    private Dao<PhotoWithThumb, Integer> getPhotoRestaurantDao() throws SQLException {
        if (photoRestaurantDao == null) {
            photoRestaurantDao = dbHelper.getPhotoWithThumbDao();
        }
        return this.photoRestaurantDao;
    }

    // //////////////// DATABASE ///////////////////////////

    // //////////////// ANIMATION /////////////////////
    private void runEnterAnimation() {
        // set the root view out from the bottom
        ViewHelper.setTranslationY(root, screenHeight);

        // animate the root view to its original position
        ViewPropertyAnimator.animate(root)
                .setDuration(300)
                .translationY(0)
                .start();
    }

    /**
     * Slides the root view down by the screen height over 300 ms and calls finish() only when the
     * animation ends. The View argument lets layout onClick attributes call this method.
     */
    public void closeScreen(View v) {
        ViewPropertyAnimator.animate(root)
                .setDuration(300)
                .translationY(screenHeight)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finish();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                })
                .start();

        // Turns off the system window animation so only the slide is visible.
        ReviewActivity.this.overridePendingTransition(0, 0);
    }

    public void clearRating(View v) {
        // Setting the rating to 0 also fires the change listener, which resets rate to 0 and
        // writes "0.0". The next line then blanks that text.
        reviewRatingBar.setRating(0);
        ratingValue.setText("");
        imgClearRating.setVisibility(View.INVISIBLE);
    }

    public void proceed(View v) {
        // Counts characters, not words. A text that is too short turns the header subtitle into a
        // red message, and nothing is sent.
        if (reviewText.getText().length() < Helper.MIN_CAR_REVIEW) {
            headerSutitle.setTextColor(Color.RED);
            headerSutitle.setText(getString(R.string.review_min_words));
        } else {
            // Posting needs both a logged-in client and a loaded restaurant; without either, the
            // user gets a sign-in prompt instead.
            if (client != null && currentRestaurant != null) {

                try {
                    review = new Review();
                    review.Client = client;
                    review.IDClient = client.ID;
                    review.Restaurant = currentRestaurant;
                    review.UserName = client.Email;
                    review.IDRestaurant = currentRestaurant.ID;
                    review.RestaurantAddress = currentRestaurant.Address;
                    review.RestaurantName = currentRestaurant.Name;
                    // The first thumbnail's bytes become the review picture, or null when the
                    // restaurant has no thumbnails.
                    review.Picture = (currentRestaurant.PhotoThumbList != null && !currentRestaurant.PhotoThumbList.isEmpty()) ? currentRestaurant.PhotoThumbList.get(0).ThumbByte : null;
                    review.Detail = reviewText.getText().toString();
                    // Converts the float through its string form: a rate of 2.5f becomes "2.5" and
                    // then 2.5.
                    review.Note = Double.parseDouble("" + rate);
                    review.DateTime = new Date();

                    // Either network check is enough to start the upload; if both fail, only a
                    // toast is shown and nothing is queued.
                    if (Helper.isNetworkAvailable(this) || Helper.isMobileNetworkAvailable(this)) {
                        new sendReviewAsync(review).execute();
                    } else {
                        Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e("", "", e);
                }
            } else {
                Toast.makeText(this, getString(R.string.signin_or_signup) + " "
                        + getString(R.string.to_get_the_most), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void goBack(View v) {
        closeScreen(null);
    }

    /**
     * Binds the views that onCreate and the handlers use. For a fresh start (no saved state), it
     * also schedules the enter animation.
     */
    private void initUI(Bundle savedInstanceState) {
        root = (LinearLayout) findViewById(R.id.root);

        headerText = (TextView) findViewById(R.id.header_text);

        headerSutitle = (TextView) findViewById(R.id.header_subtitle);
        headerButtonLeft = (ImageButton) findViewById(R.id.header_button_left);
        headerButtonRight = (LinearLayout) findViewById(R.id.header_button_right);
        reviewText = (EditText) findViewById(R.id.ReviewText);
        ratingValue = (TextView) findViewById(R.id.rating_value);
        reviewRatingBar = (RatingBar) findViewById(R.id.ReviewRatingbar);
        imgClearRating = (ImageView) findViewById(R.id.clear_rating);
        if (savedInstanceState == null) {
            ViewTreeObserver observer = root.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself so the enter animation runs once, on the first
                    // draw, when root has been laid out.
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                    runEnterAnimation();

                    return true;
                }
            });
        }

    }

    // //////////////// ANIMATION END//////////////////

    @Override
    public void finish() {
        // Every finish path, including the one after the close animation, skips the system
        // transition.
        super.finish();
        this.overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        closeScreen(null);
    }

    // //////////////// WEBSERVICE //////////////////

    private class sendReviewAsync extends AsyncTask<String, Integer, Integer> {

        /**
         * The review JSON is posted to this fixed endpoint.
         */
        private String url = "https://203.0.113.10/resto/Api/RestoApi/PostReview";
        private Review review;

        public sendReviewAsync(Review review) {
            this.review = review;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                String reviewSent = networking.PostData(url, sGson.toJson(review));
                // The review is stored locally only when the status is 201 and the response body
                // parses to an id above 0; the server id then becomes the local key. A body that
                // is not a number throws, and the exception is logged.
                if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                    int id = Integer.parseInt(reviewSent);
                    if (id > 0) {
                        review.ID = id;
                        reviewDao.createOrUpdate(review);
                    }
                }
            } catch (Exception e) {
                Log.e("", "", e);
            }

            // Returns the HTTP status for onPostExecute, or -1 when no status line was received,
            // for example after a connection failure.
            return networking.getStatusLine() != null ? networking.getStatusLine()
                    .getStatusCode() : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result != null) {
                switch (result) {
                    // Both 201 and 200 count as posted. Any other code, including -1, only shows
                    // the failure toast and leaves the screen open.
                    case HttpStatus.SC_CREATED:
                    case HttpStatus.SC_OK:
                        Toast.makeText(ReviewActivity.this, getString(R.string.review_posted), Toast.LENGTH_LONG).show();
                        if (backAction == 2) {
                            goBack(null);
                        } else {
                            Intent startPage = new Intent(ReviewActivity.this, StartPageActivity.class);
                            startActivity(startPage);
                            finish();
                        }
                        break;

                    default:
                        Toast.makeText(ReviewActivity.this,
                                getString(R.string.could_not_upload_review), Toast.LENGTH_LONG).show();
                        break;
                }
            }

        }
    }

    // //////////////// REST ///////////////////
    private LinearLayout root;
    private TextView headerText;
    private TextView headerSutitle;
    private ImageButton headerButtonLeft;
    private LinearLayout headerButtonRight;

    private EditText reviewText;
    private TextView ratingValue;
    private RatingBar reviewRatingBar;
    private ImageView imgClearRating;

    private Context context;
    private ProgressDialog progressDialog;
    private Networking networking;
    private Gson mGson;
    private Gson sGson;
    private Review review;
    private float rate;

    private int screenHeight;
    private Client client;
    private Restaurant currentRestaurant;
}

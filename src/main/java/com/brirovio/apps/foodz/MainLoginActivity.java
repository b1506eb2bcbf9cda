/*
 * Runs the sign-in screen. If the local database already holds a client flagged IsLogged, it jumps
 * straight to the start page; otherwise it offers Facebook or Google+ sign-in, separate login and
 * sign-up screens, or a skip button. Whichever social provider answers fills the shared client
 * object. That starts a chain of AsyncTasks: getUserAsync registers the client with the server,
 * then syncUserData, reviewAsync and reservationAsync each run in turn, and each task starts the
 * next from onPostExecute. The last one opens the start page. All of them share the client,
 * networking, mGson and the lazily created DAO fields, and Google sign-in progress is tracked
 * across callbacks in mSignInProgress.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.data.User;
import com.brirovio.apps.foodz.data.db.RestoDB;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.PhotoWithThumb;
import com.brirovio.apps.foodz.model.Reservation;
import com.brirovio.apps.foodz.model.RestauOpen;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.Review;
import com.brirovio.apps.foodz.model.SocialInteraction;
import com.brirovio.apps.foodz.model.TableAttribute;
import com.brirovio.apps.foodz.model.ZoneActivity;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.model.db.DbHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.services.CampaignService;
import com.brirovio.apps.foodz.services.EventService;
import com.brirovio.apps.foodz.services.ReservationService;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.HttpStatus;

/**
 * Acts as its own Google API connection listener and people-load callback, so connection success,
 * failure and suspension all arrive as the overridden methods below.
 */
public class MainLoginActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<People.LoadPeopleResult> {
    // Request code to use when launching the resolution activity
    private static final int RC_SIGN_IN = 0;
    // Id of the Google Play services error dialog
    private static final int DIALOG_PLAY_SERVICES_ERROR = 0;
    // Client used to interact with Google APIs
    private GoogleApiClient mGoogleApiClient;

    private SignInButton mSignInButton;
    private Button facebookBtn, btnNeverMind;
    private Button buttonZomatoLogin, buttonZomatoSignup;
    private TextView loadingMessageTextView;

    /**
     * Results arriving in onActivityResult with this request code are passed to the active
     * Facebook session.
     */
    protected static final int FACEBOOK_REQUEST = 64206;
    private Session session;
    /**
     * One shared callback instance, so the same object that is registered on the session can later
     * be removed from it in onStop.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    private boolean logged;
    private boolean canPresentShareDialog;

    private GraphUser userFacebook;
    private Context context;
    private String name;

    private Client client;
    private RestoDB db;
    private LinearLayout connectingLayout;
    private Networking networking;
    private DatabaseHelper dbHelper;
    private Dao<Client, Integer> clientDao;
    private Gson mGson;
    private User user;

    private DbHelper dateHelper;

    private boolean dbInitialized;
    private SharedPreferences sharedpreferences;
    /**
     * Shared-preferences key read in onStart and googleAction. It is written as 1 on the first
     * onStart, and a stored value of 0 makes the next onStart start a Google connection and reset
     * it to 1.
     */
    private static String FirstExec = "firstExec";
    private Dao<Restaurant, Integer> restaurantDao;
    private Dao<SocialInteraction, Integer> socialInteractionDao;
    private Dao<Review, Integer> reviewDao;
    private Dao<Reservation, Integer> reservationDao;
    private Dao<TableAttribute, Integer> tableAttributeDao;
    private Dao<ZoneActivity, Integer> zoneDao;
    private Dao<RestauOpen, Integer> restauOpenDao;
    private Dao<PhotoWithThumb, Integer> photoDao;

    /**
     * Appended to the Google photo URL after its last two characters are dropped. For example, a
     * URL ending "sz=50" becomes one ending "sz=200".
     */
    private static final int PROFILE_PIC_SIZE = 200;

    /**
     * Read permissions requested when the Facebook session is opened in onClickLogin; the
     * double-brace initializer builds an anonymous ArrayList subclass once, when the class loads.
     */
    private static final List<String> PERMISSIONS = new ArrayList<String>() {
        {
            add("user_friends");
            add("public_profile");
            add("email");
        }
    };


    /**
     * Key of the saved sign in progress in the instance state.
     */
    private static final String SAVED_PROGRESS = "sign_in_progress";

    /**
     * Indicates that the sign in process is not currently in progress.
     */
    private static final int STATE_DEFAULT = 0;

    /**
     * Indicates that a sign in resolution intent is in progress.
     */
    private static final int STATE_IN_PROGRESS = 2;

    /**
     * Indicates that sign in should continue resolving errors.
     */
    private static final int STATE_SIGN_IN = 1;

    /**
     * Error code of the most recent failed Google connection, read by onCreateDialog to choose
     * between the Play services dialog and the plain alert.
     */
    private int mSignInError;
    /**
     * Holds one of the STATE_ constants; while it equals STATE_IN_PROGRESS, onConnectionFailed
     * ignores new failures so that a second resolution screen cannot be launched on top of the
     * first.
     */
    private int mSignInProgress;
    /**
     * Resolution intent from the last handled connection failure; resolveSignInError launches it,
     * or shows the error dialog when it is null.
     */
    private PendingIntent mSignInIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        logged = false;
        try {
            // Single Gson instance used by every task: byte arrays go through
            // ByteArrayToBase64TypeAdapter, and dates use a fixed pattern with no time zone, so
            // server dates must match it exactly.
            mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            networking = new Networking();
            dateHelper = new DbHelper(this);
            // Must run before any DAO getter, because the getters read the dbHelper field directly
            // instead of calling getDbHelper.
            getDbHelper();

            getClientDao();
            // The first client row with IsLogged true counts as an existing login; getUserAsync
            // writes such a row after a successful registration, which is what lets a later launch
            // skip this screen.
            client = clientDao.queryBuilder().where().eq("IsLogged", true).queryForFirst();
            if (client != null) {
                Helper.USER_NAME = client.Name;
                Helper.USER_EMAIL = client.Email;
                // finish() does not return from onCreate, so the services below and the layout
                // setup still run before the activity closes.
                gotoStartPage();
            }

            // The services start on every launch; when no logged client exists, the Email extra is
            // left out of their bundles.
            startReservationService();
            startCampagneService();
            startEventService();
        } catch (Exception ex) {
            // Any failure above is only logged, and the screen is built anyway, with client
            // possibly still null.
            Log.e("", "", ex);
        }

        setContentView(R.layout.main);
        connectingLayout = (LinearLayout) findViewById(R.id.connecting_container);
        loadingMessageTextView = (TextView) findViewById(R.id.loading_message);

        // Restores the Google sign-in state so that a recreated activity keeps ignoring failures
        // while a resolution is still showing.
        if (savedInstanceState != null)
            mSignInProgress = savedInstanceState.getInt(SAVED_PROGRESS, STATE_DEFAULT);

        // The layout must already be set, because InitFace looks up the Facebook button.
        InitFace(savedInstanceState);

        InitGooglePlus();

        InComIntent();

        InitUi();
    }

    /**
     * Passes the client's e-mail (when known) and a fixed Date string to the reservation service
     * inside a bundle stored under the key "bundle".
     */
    private void startReservationService() {
        Intent i = new Intent(this, ReservationService.class);
        Bundle bundle = new Bundle();
        if (client != null)
            bundle.putString("Email", client.Email);
        bundle.putString("Date", "01/01/2015");
        i.putExtra("bundle", bundle);
        startService(i);
    }

    private void startCampagneService() {
        Intent i = new Intent(this, CampaignService.class);
        Bundle bundle = new Bundle();
        if (client != null)
            bundle.putString("Email", client.Email);
        i.putExtra("bundle", bundle);
        startService(i);
    }

    private void startEventService() {
        Intent i = new Intent(this, EventService.class);
        startService(i);
    }

    /**
     * Obtains the ORMLite helper through OpenHelperManager once and caches it in dbHelper.
     */
    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }
        return dbHelper;
    }

    /**
     * This getter and most of the others cache their DAO; on SQLException they log and return
     * null, so callers can receive null.
     */
    private Dao<Client, Integer> getClientDao() {
        if (clientDao == null) {
            try {
                clientDao = dbHelper.getClientDao();
            } catch (SQLException ex) {
                Log.e("", "", ex);
            }
        }
        return clientDao;
    }

    private Dao<SocialInteraction, Integer> getSocialInteractionDao() {
        if (socialInteractionDao == null) {
            try {
                socialInteractionDao = dbHelper.getSocialInteractionDao();
            } catch (SQLException ex) {
                Log.e("", "", ex);
            }
        }
        return socialInteractionDao;
    }

    private Dao<Restaurant, Integer> getRestaurantDao() {
        if (restaurantDao == null) {
            try {
                restaurantDao = dbHelper.getRestaurantDao();
            } catch (SQLException ex) {
                Log.e("", "", ex);
            }
        }
        return restaurantDao;
    }

    private Dao<Review, Integer> getReviewDao() {
        if (reviewDao == null) {
            try {
                reviewDao = dbHelper.getReviewDao();
            } catch (SQLException ex) {
                Log.e("", "", ex);
            }
        }
        return reviewDao;
    }

    private Dao<Reservation, Integer> getReservationDao() {
        if (reservationDao == null) {
            try {
                reservationDao = dbHelper.getReservationDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return reservationDao;
    }

    /**
     * Unlike the getters above, this one and the next two pass SQLException on to the caller,
     * where syncUserData's per-restaurant catch handles it.
     */
    private Dao<TableAttribute, Integer> getTableAttributeDao() throws SQLException {
        if (tableAttributeDao == null)
            tableAttributeDao = dbHelper.getTableAttributeDao();
        return tableAttributeDao;
    }

    private Dao<RestauOpen, Integer> getRestauOpenDao() throws SQLException {
        if (restauOpenDao == null)
            restauOpenDao = dbHelper.getRestauOpenDao();
        return restauOpenDao;
    }

    private Dao<ZoneActivity, Integer> getZoneDao() throws SQLException {
        if (zoneDao == null)
            zoneDao = dbHelper.getZoneActivitieDao();
        return zoneDao;
    }

    private Dao<PhotoWithThumb, Integer> getPhotoDao() {
        if (photoDao == null) {
            try {
                photoDao = dbHelper.getPhotoWithThumbDao();
            } catch (SQLException ex) {
                Log.e("", "", ex);
            }
        }
        return photoDao;
    }

    /**
     * Picks a Facebook session in this order: the application's active session, else one restored
     * from the saved state, else a new one. Whichever is chosen is then made the active session so
     * that later calls to getActiveSession find it.
     */
    private void InitFace(Bundle savedInstanceState) {
        /// Login With Facebook
        facebookBtn = (Button) findViewById(R.id.layout_connect_using_facebook_text);

        // enable logging
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

        // get the application opened session
        session = Session.getActiveSession();

        if (session == null) {

            // If the Saved Instance State wasn't null (we have a saved session)
            // Try to restore the session
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }

            // We didn't have a saved state, create new session
            if (session == null) {
                session = new Session(this);
            }

            // Set the application active session
            Session.setActiveSession(session);

            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            }
        }

        // check if the user can present the FB dialog
        canPresentShareDialog = FacebookDialog.canPresentShareDialog(this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
    }

    /**
     * Only builds the client; connect() is called later from onStart, googleAction,
     * onConnectionSuspended or the retry paths after a sign-in resolution.
     */
    private void InitGooglePlus() {
        mGoogleApiClient = buildGoogleApiClient();
    }

    /* Creates a GoogleApiClient with access to the Google Plus API */
    private GoogleApiClient buildGoogleApiClient() {
        return new GoogleApiClient.Builder(this)
                // The next two lines tell the new client that "this" current class will handle connection stuff
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                        //next we add the Google+ API
                .addApi(Plus.API, Plus.PlusOptions.builder().build())
                        //finally we add the Plus login scope
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
    }

    /**
     * The skip button opens the start page with no login. The login and sign-up buttons open their
     * own activities with transition animations turned off and leave this activity running.
     */
    private void InitUi() {
        btnNeverMind = (Button) findViewById(R.id.button_skip_this_step);
        btnNeverMind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoStartPage();
            }
        });

        buttonZomatoLogin = (Button) findViewById(R.id.button_zomato_login);
        buttonZomatoSignup = (Button) findViewById(R.id.button_zomato_signup);

        buttonZomatoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent loginActivity = new Intent(context, SimpleLoginActivity.class);
                startActivity(loginActivity);
                overridePendingTransition(0, 0);
            }
        });
        buttonZomatoSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signUpActivity = new Intent(context, SimpleRegisterActivity.class);
                startActivity(signUpActivity);
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Has the public (View) signature Android expects for a layout onClick handler.
     */
    public void facebookAction(View v) {
        onClickLogin();
    }

    /**
     * sharedpreferences is assigned in onStart, which always runs before any click. A stored value
     * of 1 starts a connection, and isConnecting() then turns true, so resolveSignInError is
     * skipped and the outcome arrives through onConnected or onConnectionFailed.
     */
    public void googleAction(View v) {
        if (sharedpreferences.contains(FirstExec)) {
            if (sharedpreferences.getInt(FirstExec, 0) == 1) {
                if (mGoogleApiClient != null)
                    mGoogleApiClient.connect();
            }
        }

        // When no connection attempt is underway, the last recorded failure is resolved directly.
        if (!mGoogleApiClient.isConnecting()) {
            resolveSignInError();
        }
    }

    /**
     * Reads an optional "full_name" from the "bundle" extra of the launching intent into name.
     */
    private void InComIntent() {
        Intent incoming = getIntent();
        if (incoming != null) {
            Bundle gData = incoming.getBundleExtra("bundle");
            if (gData != null)
                name = gData.getString("full_name");
        }
    }

    /**
     * Finishing this activity keeps the login screen out of the back stack behind the start page.
     */
    private void gotoStartPage() {
        Intent mainPageIntent = new Intent(context, StartPageActivity.class);
        startActivity(mainPageIntent);
        finish();
    }

    /**
     * Entry point of the registration and sync chain; client must already hold the provider
     * profile, because getUserAsync posts it as is.
     */
    private void syncUser() {
        new getUserAsync().execute();
    }

    /**
     * Fades in the connecting overlay, then asks the Graph API for the signed-in user; the request
     * is sent only when a session exists.
     */
    private void getFacebookUser() {
        if (session != null) {
            // Make an API call to get user data and define a
            // new callback to handle the response.
            ViewPropertyAnimator.animate(connectingLayout).alpha(1).setDuration(200).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view is made visible only once the fade has ended, so the alpha
                    // animation and the visibility change come from separate steps.
                    connectingLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();

            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser mUser, Response response) {

                    // If the session is still the active one and a user was returned
                    if (session == Session.getActiveSession()) {
                        if (mUser != null) {
                            userFacebook = mUser;

                            // The server knows its users by e-mail: an account that gives none cannot log in.
                            if (mUser.asMap().get("email") == null) {
                                Toast.makeText(context, R.string.email_blank_error, Toast.LENGTH_SHORT).show();
                                connectingLayout.setVisibility(View.GONE);
                                return;
                            }
                            // Reuses the client loaded in onCreate when there is one, so its
                            // stored fields survive, and creates a new one otherwise.
                            if (client == null)
                                client = new Client();
                            try {
                                client.Name = mUser.getName();
                                client.Email = mUser.asMap().get("email").toString();
                                client.IsLogged = true;
                                client.Token = session.getAccessToken();
                                // getUserAsync later downloads this large profile picture and
                                // attaches it to the client before registering it.
                                client.PicturePath = "https://graph.facebook.com/" + mUser.getId() + "/picture?type=large";
                                syncUser();
                            } catch (Exception ex) {
                                Log.e("", "", ex);
                            }
                        }
                    }
                }
            });
            Request.executeBatchAsync(request);
        }
    }

    /**
     * Runs on every Facebook session state change. An opened session goes straight to fetching the
     * user; in any other state the Facebook button is rebound so that a tap first checks
     * connectivity and then starts the login.
     */
    private void updateView() {
        session = Session.getActiveSession();
        if (session.isOpened()) {
            getFacebookUser();
        } else {
            facebookBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Login is blocked only when both Wi-Fi and mobile data report unavailable.
                    if (!Helper.isNetworkAvailable(context) && !Helper.isMobileNetworkAvailable(context))
                        Toast.makeText(context, "Wifi is not enabled or 3G not enabled", Toast.LENGTH_SHORT).show();
                    else {
                        onClickLogin();
                    }
                }
            });
        }
    }

    /**
     * Opens the Facebook session with the read permissions in PERMISSIONS, and reports the result
     * to statusCallback.
     */
    private void onClickLogin() {
        if (!Helper.isNetworkAvailable(context) && !Helper.isMobileNetworkAvailable(context)) {
            Toast.makeText(context, getString(R.string.no_internet_found), Toast.LENGTH_SHORT).show();
        } else {
            Session.OpenRequest request = new Session.OpenRequest(this);
            request.setPermissions(PERMISSIONS);
            request.setCallback(statusCallback);

            session = Session.getActiveSession();
            // Only a session that has been neither opened nor closed can be opened in place.
            // Otherwise openActiveSession creates and opens a fresh active session, with the login
            // UI allowed.
            if (!session.isOpened() && !session.isClosed()) {
                try {
                    session.openForRead(request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Session.openActiveSession(this, true, statusCallback);
            }
        }
    }

    /**
     * Called from onConnectionFailed() to resolve connection errors by either showing a dialog
     * with Google Play services's localized message or start an consent intent that will prompt the user
     * to select a Google account to sign in with and grant permissions for this application.
     */
    private void resolveSignInError() {
        if (mSignInIntent != null) {
            try {
                // The state is set before launching, so failures reported while the resolution
                // screen is up are ignored until onActivityResult changes the state.
                mSignInProgress = STATE_IN_PROGRESS;
                startIntentSenderForResult(mSignInIntent.getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent. Attempt to connect
                // again to get an updated ConnectionResult.
                Log.i("", "Sign in intent could not be sent: " + e.getLocalizedMessage());
                mSignInProgress = STATE_SIGN_IN;
                mGoogleApiClient.connect();
            }
        } else {
            showDialog(DIALOG_PLAY_SERVICES_ERROR);
        }
    }

    //Google on connected
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i("", "onConnected");
        // getCurrentPerson can return null, and getProfileInformation then shows a toast instead
        // of logging in.
        Person currentUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        getProfileInformation(currentUser);

        // Indicate that the sign in process is complete.
        mSignInProgress = STATE_DEFAULT;
    }

    /**
     * Fetching user's information name, email, profile pic
     */
    private void getProfileInformation(Person currentPerson) {
        try {
            if (currentPerson != null) {
                String personName = currentPerson.getDisplayName();
                String personPhotoUrl = currentPerson.getImage().getUrl();
                String personGooglePlusProfile = currentPerson.getUrl();
                String email = Plus.AccountApi.getAccountName(mGoogleApiClient);

                // Relies on the URL ending in a two-character size value: "…sz=50" loses "50" and
                // gains "200".
                personPhotoUrl = personPhotoUrl.substring(0, personPhotoUrl.length() - 2) + PROFILE_PIC_SIZE;

                Log.e("", "Name: " + personName + ", plusProfile: "
                        + personGooglePlusProfile + ", email: " + email
                        + ", Image: " + personPhotoUrl);

                if (client == null)
                    client = new Client();
                client.Name = personName;
                client.Email = email;
                client.IsLogged = true;
                client.PicturePath = personPhotoUrl;
                // Ville takes the profile's current-location text as is.
                client.Ville = currentPerson.getCurrentLocation();

                // Starts the same registration and sync chain as the Facebook path, so both
                // providers end in identical server and database steps.
                syncUser();
            } else {
                Toast.makeText(getApplicationContext(),
                        "Person information is null", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResult(People.LoadPeopleResult peopleData) {
        if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
            Log.d("", "google - got data successfully");
        } else {
            Log.e("", "google - Error requesting visible circles: " + peopleData.getStatus());
        }
    }

    /**
     * Handles a failure only when no resolution is already running. Sign-in-required opens the
     * account chooser directly; service-missing goes through resolveSignInError. Any other error
     * is only stored, and is acted on the next time the Google button is tapped.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("", "onConnectionFailed: ConnectionResult.getErrorCode() = " + result.getErrorCode());

        if (mSignInProgress != STATE_IN_PROGRESS) {
            mSignInIntent = result.getResolution();
            mSignInError = result.getErrorCode();

            try {
                switch (mSignInError) {
                    case ConnectionResult.SIGN_IN_REQUIRED:
                        mSignInProgress = STATE_IN_PROGRESS;
                        startIntentSenderForResult(result.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
                        break;
                    case ConnectionResult.SERVICE_MISSING:
                        resolveSignInError();
                        break;
                }
            } catch (IntentSender.SendIntentException e) {
                // If the intent could not be sent, the state is reset and a new connection attempt
                // produces a fresh ConnectionResult.
                mSignInProgress = STATE_DEFAULT;
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // Reconnects immediately; no state is reset, because a suspension is not a sign-in
        // failure.
        mGoogleApiClient.connect();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both branches return, so the DIALOG_PLAY_SERVICES_ERROR case never falls through to the
        // default.
        switch (id) {
            case DIALOG_PLAY_SERVICES_ERROR:
                // A recoverable error gets the Play services dialog, whose result comes back to
                // onActivityResult under RC_SIGN_IN; any other error gets a plain alert.
                // Cancelling or closing either one returns the state to STATE_DEFAULT.
                if (GooglePlayServicesUtil.isUserRecoverableError(mSignInError)) {
                    return GooglePlayServicesUtil.getErrorDialog(
                            mSignInError,
                            this,
                            RC_SIGN_IN,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Log.e("", "Google Play services resolution cancelled");
                                    mSignInProgress = STATE_DEFAULT;
                                }
                            });
                } else {
                    return new AlertDialog.Builder(this)
                            .setMessage(R.string.play_services_error)
                            .setPositiveButton(R.string.close,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.e("", "Google Play services error could not be "
                                                    + "resolved: " + mSignInError);
                                            mSignInProgress = STATE_DEFAULT;
                                        }
                                    }).create();
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // RC_SIGN_IN is 0, the same value as DIALOG_PLAY_SERVICES_ERROR, but request codes and
        // dialog ids are separate, so the two do not clash.
        switch (requestCode) {
            case RC_SIGN_IN:
                if (resultCode == RESULT_OK) {
                    // If the error resolution was successful we should continue
                    // processing errors.
                    mSignInProgress = STATE_SIGN_IN;
                } else {
                    // If the error resolution was not successful or the user canceled,
                    // we should stop processing errors.
                    mSignInProgress = STATE_DEFAULT;
                }

                // RESULT_OK and any other non-cancel result both retry the connection; only an
                // explicit cancel stops it.
                if (resultCode != RESULT_CANCELED) {
                    if (!mGoogleApiClient.isConnecting()) {
                        // If Google Play services resolved the issue with a dialog then
                        // onStart is not called so we need to re-attempt connection here.
                        mGoogleApiClient.connect();
                    }
                }
                break;
            case FACEBOOK_REQUEST:
                // Lets the session finish opening, which also fires statusCallback, then asks for
                // the user profile directly.
                Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);
                getFacebookUser();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        /**
         * Restore the state of the app:
         *      - Retrieve shared preferences file
         *      - Try to get value of FirstExec preference
         */
        sharedpreferences = getSharedPreferences("restaurantPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedpreferences.edit();
        // On the very first start, the flag is stored as 1 and no Google connection is made, so
        // Google sign-in waits for a button tap.
        if (!sharedpreferences.contains(FirstExec)) {
            edit.putInt(FirstExec, 1);
            edit.commit();
        } else {
            Log.d("", "---------------------------------not first time------------------------------------------");
            int i = sharedpreferences.getInt(FirstExec, 0);
            // Value 0 connects and then stores 1, so the automatic connect happens once; value 1
            // and any other value do nothing.
            switch (i) {
                case 0:
                    if (mGoogleApiClient != null)
                        mGoogleApiClient.connect();
                    edit.putInt(FirstExec, 1);
                    edit.commit();
                    break;
                case 1:

                default:
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Disconnects only a connected client; a connection still in progress is left running.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();

        // The Facebook callback is removed only when Wi-Fi or mobile data is available; otherwise
        // it stays registered on the active session.
        if (Helper.isNetworkAvailable(this) || Helper.isMobileNetworkAvailable(this))
            Session.getActiveSession().removeCallback(statusCallback);
    }

    /**
     * Ignores the state and exception it is given and always re-reads the active session in
     * updateView.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            updateView();
        }
    }

    /**
     * AsyncTasks
     */
    private class syncUserData extends AsyncTask<String, Integer, Integer> {
        private String url = "https://203.0.113.10/resto/Api/RestoApi/GetSocialInteractionByUser";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingMessageTextView.setText(getString(R.string.sync_user_data));
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Sends the client's e-mail and the newest last-updated date stored locally for
                // SocialInteraction, taken from DbHelper.
                String json = networking.getHttpResponseAsString(url + "?email=" + client.Email + "&lastUpdatedDate=" + dateHelper.getMaxLastUpdatedDate(SocialInteraction.class));

                if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // The response body must be a JSON array; each element may carry a nested
                    // restaurant along with its photos, table attributes, opening times and zone
                    // activities.
                    SocialInteraction[] siArray = mGson.fromJson(json, SocialInteraction[].class);

                    for (SocialInteraction si : siArray) {
                        if (si.Restaurant != null) {
                            try {
                                getRestaurantDao().createOrUpdate(si.Restaurant);

                                if (si.Restaurant.PhotoThumbList != null && si.Restaurant.PhotoThumbList.size() > 0) {
                                    for (PhotoWithThumb pt :
                                            si.Restaurant.PhotoThumbList) {
                                        // Each child gets its Restaurant back-reference set before
                                        // it is saved, so that the ORM stores the link to the
                                        // restaurant saved just before.
                                        pt.Restaurant = si.Restaurant;
                                        getPhotoDao().createOrUpdate(pt);
                                    }
                                }

                                if (si.Restaurant.TableAttributes != null && si.Restaurant.TableAttributes.size() > 0) {
                                    for (TableAttribute at :
                                            si.Restaurant.TableAttributes) {
                                        at.Restaurant = si.Restaurant;
                                        getTableAttributeDao().createOrUpdate(at);
                                    }
                                }

                                if (si.Restaurant.RestauOpens != null && si.Restaurant.RestauOpens.size() > 0) {
                                    for (RestauOpen ro :
                                            si.Restaurant.RestauOpens) {
                                        ro.Restaurant = si.Restaurant;
                                        getRestauOpenDao().createOrUpdate(ro);
                                    }
                                }

                                if (si.Restaurant.ZoneActivity != null && si.Restaurant.ZoneActivity.size() > 0) {
                                    for (ZoneActivity zoneActivity :
                                            si.Restaurant.ZoneActivity) {
                                        zoneActivity.Restaurant = si.Restaurant;
                                        getZoneDao().createOrUpdate(zoneActivity);
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e("", "", ex);
                            }
                        }
                        // Every interaction is tied to the current client before it is saved, with
                        // or without a restaurant.
                        si.Client = client;
                        getSocialInteractionDao().createOrUpdate(si);
                    }
                    return HttpStatus.SC_OK;
                }
            } catch (IOException e) {
                Log.e("", "", e);
            } catch (SQLException e) {
                Log.e("", "", e);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the code of the last HTTP response when the success path was not completed,
            // or -1 when no response was recorded.
            return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
        }

        @Override
        protected void onPostExecute(Integer res) {
            super.onPostExecute(res);

            switch (res) {
                case HttpStatus.SC_OK:
                    Log.d("", "social interaction found");
                    break;
                default:
                    Log.e("", "no social interaction found");
                    break;
            }

            // The review step always starts next, whether or not this step succeeded.
            new reviewAsync().execute();
        }
    }

    /**
     * Third step: fetches the user's reviews changed since the newest locally stored review date,
     * and saves them linked to the client.
     */
    private class reviewAsync extends AsyncTask<String, Integer, Integer> {
        private String url = "https://203.0.113.10/resto/Api/RestoApi/GetReviewByUser";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingMessageTextView.setText(getString(R.string.sync_review));
        }

        @Override
        protected Integer doInBackground(String... strings) {
            try {
                String json = networking.getHttpResponseAsString(url + "?email=" + client.Email + "&lastUpdatedDate=" + dateHelper.getMaxLastUpdatedDate(Review.class));

                if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Review[] re = mGson.fromJson(json, Review[].class);

                    for (Review r : re) {
                        r.Client = client;
                        // A review whose UserPicture string is not empty gets its bytes decoded by
                        // Helper.StrToByte into Picture before it is saved.
                        if (r.UserPicture != null && r.UserPicture.length() > 0) {
                            r.Picture = Helper.StrToByte(r.UserPicture);
                        }
                        getReviewDao().createOrUpdate(r);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                Log.e("", "", ex);
            }

            // Returns the HTTP status even when parsing or saving threw, so onPostExecute logs
            // only the transport result.
            return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
        }

        @Override
        protected void onPostExecute(Integer res) {
            super.onPostExecute(res);

            switch (res) {
                case HttpStatus.SC_OK:
                    Log.d("", "reviews ok");
                    break;
                default:
                    Log.e("", "reviews down");
                    break;
            }

            // Always continues to the reservation step.
            new reservationAsync().execute();
        }
    }

    /**
     * Last step: fetches all of the user's reservations, with no date filter, and creates or
     * updates each one by its id.
     */
    private class reservationAsync extends AsyncTask<String, Integer, Integer> {
        private String url = "https://203.0.113.10/resto/Api/RestoApi/GetMyReservation";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingMessageTextView.setText(getString(R.string.sync_reservation));
        }

        @Override
        protected Integer doInBackground(String... strings) {
            try {
                String json = networking.getHttpResponseAsString(url + "?email=" + client.Email);
                if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Reservation[] re = mGson.fromJson(json, Reservation[].class);
                    for (Reservation reservation : re) {
                        reservation.Client = client;
                        getReservationDao().createOrUpdate(reservation);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
        }

        @Override
        protected void onPostExecute(Integer res) {
            super.onPostExecute(res);
            switch (res) {
                case HttpStatus.SC_OK:
                    Log.d("", "reservation ok");
                    break;
                default:
                    Log.e("", "reservation down");
                    break;
            }

            //Remove Progress Layout & Launch next Screen
            connectingLayout.setVisibility(View.GONE);
            gotoStartPage();
        }
    }

    /**
     * First step: downloads the profile picture, posts the client to the registration endpoint,
     * and saves the server's version of the client locally.
     */
    private class getUserAsync extends AsyncTask<String, Void, Integer> {
        private String url = "https://203.0.113.10/resto/Api/RestoApi/SimpleRegister";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... strings) {
            Bitmap picture = null;
            try {
                // Check if user have a picture
                if (client.PicturePath != null && client.PicturePath.length() > 0) {
                    try {
                        URL picUrl = new URL(Helper.ServerUrl(client.PicturePath));
                        URLConnection ucon = picUrl.openConnection();
                        InputStream is = ucon.getInputStream();
                        // Reads the stream one byte at a time into a buffer that starts at 128
                        // bytes and grows as needed, then decodes the whole array into a Bitmap.
                        BufferedInputStream bis = new BufferedInputStream(is, 128);
                        ByteArrayBuffer baf = new ByteArrayBuffer(128);
                        int current = 0;
                        while ((current = bis.read()) != -1) {
                            baf.append((byte) current);
                        }
                        picture = BitmapFactory.decodeByteArray(baf.toByteArray(), 0, baf.length());
                    } catch (Exception ex) {
                        Log.e("", ex.getMessage());
                    }
                }
            } catch (Exception ex) {
                Log.e("", "", ex);
            }

            try {
                client.UserPicture = Helper.BitmapToStr(picture);
                client.AccountType = 1;
                String clientJson = networking.PostData(url, mGson.toJson(client));

                // Both 200 and 201 count as success; the server's JSON replaces the local client,
                // so any fields the server returns (ids, for example) are used from here on.
                if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK || networking.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                    client = mGson.fromJson(clientJson, Client.class);
                    if (client != null) {
                        client.IsLogged = true;
                        client.PictureBmp = picture;
                        client.Picture = picture != null ? Helper.BitmapToArray(picture) : null;
                        // clientDao comes from onCreate. Saving with IsLogged true is what lets
                        // the next launch skip the login screen.
                        clientDao.createOrUpdate(client);
                    } else return 417;
                }
            } catch (Exception ex) {
                Log.e("", "", ex);
            }

            return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
        }

        @Override
        protected void onPostExecute(Integer res) {
            super.onPostExecute(res);

            // Success starts the sync chain. Any other code, including -1 when no response was
            // recorded, shows a toast and hides the overlay, leaving the user on this screen to
            // try again.
            switch (res) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                    Log.d("", "login successfully");
                    new syncUserData().execute();
                    break;
                default:
                    Log.e("", "can't login");
                    Toast.makeText(MainLoginActivity.this, "can't login right now try again later", Toast.LENGTH_SHORT).show();
                    connectingLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }
}

/*
 * Runs an email-and-password sign-in screen. It validates the two fields and posts them as JSON,
 * together with the device and registration ids, from a background task. On an HTTP 200 response
 * it stores the returned Client in the local database as the logged-in user. The form slides up
 * from the bottom on a fresh start and slides back down before closing. When the launching Intent
 * carries a bundle with a positive "profile" value, the screen reports back through setResult;
 * otherwise a successful sign-in opens StartPageActivity.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.data.exposed.UserToSend;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import org.apache.http.HttpStatus;

import java.sql.SQLException;

public class SimpleLoginActivity extends Activity {

    //Json
    private Gson mGson;
    //Networking
    private Networking networking;
    //DB
    private DatabaseHelper dbHelper;
    private Dao<Client, Integer> clientDao;
    //Data
    private Client client;
    //UI variable
    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView headerText;

    /**
     * Positive when the screen was opened from the profile flow. It decides whether Back and a
     * successful sign-in return a result to the caller or, on success, open the start page.
     */
    private int startedFromProfile = 0;
    private LinearLayout loginRoot;
    private int screenHeight;
    private LinearLayout progressContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            // byte[] values and their subtypes go through ByteArrayToBase64TypeAdapter. Dates use
            // a date-time pattern with no time zone, both in the request and in the parsed Client.
            mGson = new GsonBuilder()
                    .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();
            networking = new Networking();
            getDbHelper();

        } catch (Exception ex) {
            // Errors are only printed, and the layout is still inflated.
            ex.printStackTrace();
        }

        setContentView(R.layout.foodz_login_screen);

        initUi(savedInstanceState);
        
    }

    private void initUi(Bundle savedInstanceState) {
        Intent incom = getIntent();
        if (incom != null) {
            // The flag is read from a Bundle stored under the "bundle" extra, not from a top-level
            // extra. A missing bundle leaves it at 0.
            Bundle bundle = incom.getBundleExtra("bundle");
            if (bundle != null) {
                startedFromProfile = bundle.getInt("profile", 0);
            }
        }

        Display display = getWindowManager().getDefaultDisplay();
        screenHeight = display.getHeight();

        loginRoot = (LinearLayout) findViewById(R.id.login_root);
        // The entry animation runs only on a fresh start, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            final ViewTreeObserver observer = loginRoot.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removing itself keeps the animation to a single run. By the time this first
                    // frame draws, runEnterAnimation has already moved the form off-screen, so it
                    // never shows at its final place first.
                    loginRoot.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Start the animation here
                    runEnterAnimation();

                    return true;
                }
            });
        }

        emailEdit = (EditText) findViewById(R.id.login_zomato_email);
        passwordEdit = (EditText) findViewById(R.id.login_zomato_password);
        progressContainer = (LinearLayout) findViewById(R.id.progress_container);
        headerText = (TextView) findViewById(R.id.header_text);
    }

    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return dbHelper;
    }

    private Dao<Client, Integer> getClientDao() throws SQLException {
        if (clientDao == null) {
            clientDao = dbHelper.getClientDao();
        }
        return clientDao;
    }

    private void runEnterAnimation() {
        // Example: on a 1920 px tall display, the form starts 1920 px below its place and rises to
        // 0 over 300 ms.
        ViewHelper.setTranslationY(loginRoot, screenHeight);
        ViewPropertyAnimator.animate(loginRoot).setDuration(300).translationY(0).start();
    }

    public void closeScreen(View v) {
        // Slides the form down by the screen height over 200 ms and calls finish only when that
        // animation ends.
        ViewPropertyAnimator.animate(loginRoot).setDuration(200).translationY(screenHeight).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
        overridePendingTransition(0, 0);
    }

    /**
     * Uses the password field's window token when that field has focus, otherwise the email
     * field's.
     */
    private void hideKeyBoard() {
        View v = emailEdit;
        if (passwordEdit.hasFocus()) {
            v = passwordEdit;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Runs the checks in order: email, then password, then connectivity, and reports only the
     * first failure. A blank field turns the header red with a message, while a missing network
     * only shows a toast.
     */
    public void zomatoLogin(View v) {
        //validate fields
        if (emailEdit.getText() != null
                && emailEdit.getText().length() > 0) {
            if (passwordEdit.getText() != null
                    && passwordEdit.getText().length() > 0) {
                if (Helper.isNetworkAvailable(this)) {
                    // The values go to the task's constructor, and execute is given no arguments,
                    // so doInBackground ignores its varargs.
                    new loginToServerAsync(emailEdit.getText().toString(), passwordEdit.getText().toString()).execute();
                } else {
                    Toast.makeText(this, getString(R.string.could_not_connect), Toast.LENGTH_SHORT).show();
                }
            } else {
                headerText.setText(getString(R.string.no_blank_pwd));
                headerText.setTextColor(Color.RED);
            }
        } else {
            headerText.setText(getString(R.string.email_blank_error));
            headerText.setTextColor(Color.RED);
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED is set explicitly only in the profile flow. Back always goes through the
        // slide-down close.
        if (startedFromProfile > 0) {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
        }
        closeScreen(null);
    }

    /**
     * Every finish, including those from closeScreen and the login task, turns off the default
     * window animation, because the slide is animated by hand.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Sends the sign-in request off the UI thread and returns the HTTP status code, or -1 when the
     * request throws or no status line is available.
     */
    public class loginToServerAsync extends AsyncTask<String, Integer, Integer> {

        private String url = "https://203.0.113.10/resto/Api/RestoApi/SimpleLogin";
        private String email;
        private String password;

        public loginToServerAsync(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress overlay until onPostExecute hides it.
            progressContainer.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... strings) {
            UserToSend toSend = new UserToSend();
            toSend.Email = email;
            toSend.Password = password;
            // The device and registration ids come from static fields on Helper and are sent with
            // every request.
            toSend.DeviceId = Helper.DEVICE_ID;
            toSend.Regid = Helper.REG_ID;
            try {
                String response = networking.PostData(url, mGson.toJson(toSend));
                // Only a 200 response is parsed. The returned Client is flagged IsLogged and
                // written from this background thread, which is the flag SettingsActivity queries
                // to find the current user.
                if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    client = mGson.fromJson(response, Client.class);
                    if (client != null) {
                        client.IsLogged = true;
                        getClientDao().createOrUpdate(client);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
            // A non-200 status is returned unchanged, and in that case nothing has been stored.
            return networking.getStatusLine() != null
                    ? networking.getStatusLine().getStatusCode() : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressContainer.setVisibility(View.GONE);
            hideKeyBoard();
            // Only 200 counts as success. A 401, a 500 or the -1 from a failure all take the
            // default branch and show the invalid-credentials message.
            switch (result) {
                case HttpStatus.SC_OK:
                    Helper.USER_EMAIL = email;
                    // In the profile flow, the caller gets RESULT_OK with "connected" set to 1.
                    // Otherwise the start page opens and this screen closes.
                    if (startedFromProfile > 0) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("connected", 1);
                        SimpleLoginActivity.this.setResult(RESULT_OK, returnIntent);
                        finish();
                    } else {
                        Intent toStartPage = new Intent(SimpleLoginActivity.this, StartPageActivity.class);
                        SimpleLoginActivity.this.startActivity(toStartPage);
                        finish();
                    }
                    break;
                default:
                    headerText.setText("Invalid Email/Password");
                    Toast.makeText(SimpleLoginActivity.this, getString(R.string.invalid_username_or_password), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}

/*
 * Lets the logged-in client edit the reservation interval kept in its Config row. onCreate loads
 * that client and its config, creates and saves a default config with every interval at 10 when
 * none exists, and applies the client's locale. It then builds the views, schedules the slide-in
 * animation and fills the field from the config. Clearing the field immediately saves an interval
 * of 10. proceed() parses the entered number, saves it and closes the screen only when the row was
 * updated.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Config;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.sql.SQLException;

/**
 * Sets the interval used for reservations.
 */
public class SettingReservationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            getDbHelper();
            // Only the client flagged IsLogged is used; with none, config stays null and nothing
            // is loaded or saved.
            client = getClientDao().queryBuilder().where().eq("IsLogged", true)
                    .queryForFirst();
            if (client != null) {
                config = getConfigDao().queryBuilder().where()
                        .eq("Client_id", client.ID).queryForFirst();
                // A client without a config gets defaults: no 3G downloads and every interval set
                // to 10. The row is saved at once, so later saves update it.
                if (config == null) {
                    config = new Config();
                    config.DownloadOver3G = false;
                    config.IntervalReservation = 10;
                    config.IntervalEvent = 10;
                    config.IntervalCampaign = 10;
                    config.Client = client;
                    getConfigDao().createOrUpdate(config);
                }

                if (client.Language == 0) {
                    Helper.setLocale("fr", getBaseContext());
                } else {
                    Helper.setLocale("en-us", getBaseContext());
                }
            }
        } catch (Exception e) {
            Log.e("", "", e);
        }

        // Order matters here: initUi binds resSettingEdit and root before initAnimation and initDb
        // use them.
        setContentView(R.layout.reservation_setting_layout);
        initUi();
        initAnimation(savedInstanceState);
        initDb();
    }

    // //////////////////// DATABASE /////////////////////////
    private DatabaseHelper dbHelper;
    private Client client;
    private Config config;

    private Dao<Client, Integer> clientDao;
    private Dao<Config, Integer> configDao;

    private Dao<Client, Integer> getClientDao() throws SQLException {
        if (clientDao == null) {
            clientDao = dbHelper.getClientDao();
        }
        return this.clientDao;
    }

    private Dao<Config, Integer> getConfigDao() throws SQLException {
        if (configDao == null) {
            configDao = dbHelper.getConfigDao();
        }
        return this.configDao;
    }

    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager
                    .getHelper(this, DatabaseHelper.class);
        }

        return dbHelper;
    }

    // //////////////////// DATABASE END /////////////////////

    private int screenHeight;
    private LinearLayout root;
    private TextView headerText;
    private TextView headerSutitle;
    private ImageButton headerButtonLeft;
    private LinearLayout headerButtonRight;

    private EditText resSettingEdit;

    // ////////////// ANIMATION /////////////////
    private void initAnimation(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            ViewTreeObserver observer = root.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                    runEnterAnimation();

                    return true;
                }
            });
        }
    }

    // ////////////// ANIMATION END //////////////

    private void initDb() {
        try {
            if (config != null) {
                // An interval of 0 or below is shown as 10 but is not written back.
                if (config.IntervalReservation > 0) {
                    resSettingEdit.setText("" + config.IntervalReservation);
                } else {
                    resSettingEdit.setText("" + 10);
                }
            }
        } catch (Exception e) {
            Log.e(getPackageName(), "exception", e);
        }

    }

    private void initUi() {
        root = (LinearLayout) findViewById(R.id.root);

        Display display = getWindowManager().getDefaultDisplay();

        screenHeight = display.getHeight();

        headerText = (TextView) findViewById(R.id.header_text);
        headerText.setText(getString(R.string.reservation_setting));

        headerSutitle = (TextView) findViewById(R.id.header_subtitle);
        headerSutitle.setVisibility(View.GONE);
        headerButtonLeft = (ImageButton) findViewById(R.id.header_button_left);
        headerButtonRight = (LinearLayout) findViewById(R.id.header_button_right);

        resSettingEdit = (EditText) findViewById(R.id.reservation_setting_time_edit);
        resSettingEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // This also fires when initDb sets the text, so a loaded value makes the save
                // button visible at once.
                if (s != null && s.length() > 0) {
                    headerButtonRight.setVisibility(View.VISIBLE);
                } else {
                    headerButtonRight.setVisibility(View.GONE);
                    try {
                        // An emptied field saves the default of 10 straight away, without waiting
                        // for proceed().
                        config.IntervalReservation = 10;
                        getConfigDao().createOrUpdate(config);
                    } catch (SQLException e) {
                        Log.e("", "", e);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void saveTimeSetting() {

        // An empty field does nothing; the watcher has already stored 10 for that case.
        if (resSettingEdit.getText().length() > 0) {
            if (client != null && config != null) {

                try {
                    // A value that is not an integer throws NumberFormatException, which is
                    // logged, and the screen stays open.
                    config.IntervalReservation = Integer
                            .parseInt(resSettingEdit.getText().toString());

                    Dao.CreateOrUpdateStatus status = getConfigDao()
                            .createOrUpdate(config);

                    // The screen closes only when an existing row was updated; if a new row was
                    // created, it stays open.
                    if (status.isUpdated()) {
                        Log.d(getPackageName(), "Data successfully updated");
                        closeScreen(null);
                    }

                } catch (Exception e) {
                    Log.e("", "", e);
                }
            }
        }
    }

    public void proceed(View v) {
        saveTimeSetting();
    }

    public void goBack(View v) {
        closeScreen(null);
    }

    @Override
    public void onBackPressed() {
        closeScreen(null);
    }

    /**
     * Slides the root view down by the screen height over 300 ms and finishes the activity when
     * the animation ends. The system transition is turned off.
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
                }).start();

        this.overridePendingTransition(0, 0);
    }

    /**
     * Starts the root one screen height below its place and animates it back to 0 over 300 ms.
     */
    private void runEnterAnimation() {
        // set the root view out from the bottom
        ViewHelper.setTranslationY(root, screenHeight);

        // animate the root view to its original position
        ViewPropertyAnimator.animate(root).setDuration(300)
                .translationY(0).start();
    }
}

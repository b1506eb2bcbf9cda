/*
 * Shows the settings screen for the client flagged IsLogged in the local ORMLite database and
 * writes the user's changes straight back to it. onCreate loads that client and its Config row,
 * creating a Config with DownloadOver3G off if none exists, and applies the client's language
 * before the layout is inflated. initUi then wires the widgets and their listeners, and initDb
 * pushes the stored values into them. The download checkbox saves Config on each change, and the
 * language radios save Client.Language after a confirmation dialog and close the screen with
 * RESULT_OK. Logout clears the flag and opens the start page in a fresh task. client and config
 * stay null when no client is logged in, and the listeners check for that before using them.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Config;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class SettingsActivity extends Activity {

    /**
     * Codes stored in Client.Language. onCreate and initDb test only for FRENCH, so any value
     * other than 0 is handled there as English.
     */
    public final static int FRENCH = 0;
    public final static int ENGLISH = 1;
    //UI VARIABLE
    private Context context;
    private TextView settingEditProfile;
    private CheckBox networkUsageCheck;
    private RadioButton frRadio, enRadio;
    private int screenWidth;
    private LinearLayout goBack;
    private TextView currUserLabel;
    private TextView headerText;
    private LinearLayout logout;
    private EditText serviceCheckTime;
    private LinearLayout slidBtn;
    private ScrollView root;
    //DB
    private DatabaseHelper dbHelper;
    private Dao<Client, Integer> clientDao;
    /**
     * Loaded once in onCreate. config is the row whose Client_id matches client.ID, and both stay
     * null when no client has IsLogged set.
     */
    private Client client;
    private Dao<Config, Integer> configDao;
    private Config config;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // getDbHelper must run before the two DAO getters, because they read the dbHelper
            // field directly instead of calling getDbHelper.
            getDbHelper();
            getConfigDao();
            getClientDao();
            // Takes the first client flagged IsLogged. If none is flagged, client stays null and
            // the widgets keep their layout defaults.
            client = clientDao.queryBuilder().where().eq("IsLogged", true).queryForFirst();
            if (client != null) {
                config = configDao.queryBuilder().where().eq("Client_id", client.ID).queryForFirst();
                // A logged-in client without a Config row gets one here, with 3G downloads off, so
                // the checkbox listener has a row to save.
                if (config == null) {
                    config = new Config();
                    config.DownloadOver3G = false;
                    config.Client = client;
                    configDao.createOrUpdate(config);
                }
                
                // The locale is applied here, before setContentView inflates the layout. Any
                // Language value other than FRENCH selects "en-us".
                if (client.Language == FRENCH) {
                    Helper.setLocale("fr", getBaseContext());
                } else {
                    Helper.setLocale("en-us", getBaseContext());
                }
            }
        } catch (Exception ex) {
            // A database error is only logged. The screen still opens, possibly with client or
            // config left null.
            Log.e("", "", ex);
        }

        setContentView(R.layout.settings_tab);

        // initUi must run before initDb. initDb uses the widgets that initUi looks up, and the
        // listeners are already registered when initDb sets the initial states.
        initUi();

        initDb();
    }

    private void initUi() {
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        root = (ScrollView) findViewById(R.id.root_scrol);
        currUserLabel = (TextView) findViewById(R.id.curr_user_label);
        slidBtn = (LinearLayout) findViewById(R.id.btn_slide);
        slidBtn.setVisibility(View.GONE);
        // context is set only here, and signOut uses it to build its Intent.
        context = this;
        headerText = (TextView) findViewById(R.id.header_text);
        headerText.setText(getString(R.string.settings));
        settingEditProfile = (TextView) findViewById(R.id.settings_edit_profile_text);
        logout = (LinearLayout) findViewById(R.id.logout);
        networkUsageCheck = (CheckBox) findViewById(R.id.network_check_box);
        // Each state change is written to the Config row at once, whether it comes from a tap,
        // from onNetworkUsageClick or from initDb's setChecked. With config null, the change stays
        // on screen only.
        networkUsageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                         @Override
                                                         public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                                             if (config != null) {
                                                                 try {
                                                                     config.DownloadOver3G = b;
                                                                     if (client != null) {
                                                                         config.Client = client;
                                                                     }
                                                                     configDao.createOrUpdate(config);
                                                                 } catch (SQLException e) {
                                                                     Log.e("", "", e);
                                                                 } catch (Exception e) {
                                                                     e.printStackTrace();
                                                                 }
                                                             }
                                                         }
                                                     }

        );
        frRadio = (RadioButton) findViewById(R.id.fr_check_box);
        // The user is asked to confirm French only when the stored language differs. This guard
        // also stops initDb's setChecked, and the revert from the English dialog, from opening a
        // second dialog.
        frRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                               @Override
                                               public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
                                                   if (b && client != null
                                                           && client.Language != FRENCH) {                                                       
                                                       new AlertDialog.Builder(SettingsActivity.this)
                                                               .setTitle(getString(R.string.change_language_title))
                                                               .setMessage(String.format(getString(R.string.change_langue_message, getString(R.string.french))))
                                                               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(DialogInterface dialogInterface, int i) {
                                                                       try {
                                                                           // On Yes, the new language is saved on the Client
                                                                           // row and the screen closes with RESULT_OK. The
                                                                           // locale itself is applied by onCreate the next time
                                                                           // this screen is created.
                                                                           client.Language = FRENCH;
                                                                           if (client != null) {
                                                                               config.Client = client;
                                                                           }
                                                                           clientDao.createOrUpdate(client);
                                                                           restartApp();
                                                                       } catch (SQLException e) {
                                                                           e.printStackTrace();
                                                                       } catch (Exception e) {
                                                                           e.printStackTrace();
                                                                       }
                                                                   }
                                                               })
                                                               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(DialogInterface dialogInterface, int i) {
                                                                       // Example: the client is English and taps French,
                                                                       // then picks No. French is unchecked and English is
                                                                       // checked, and the English listener sees Language ==
                                                                       // ENGLISH, so it opens no dialog.
                                                                       compoundButton.setChecked(false);
                                                                       dialogInterface.dismiss();
                                                                       enRadio.setChecked(true);
                                                                   }
                                                               })
                                                               .create().show();
                                                   }
                                               }
                                           }
        );
        enRadio = (RadioButton) findViewById(R.id.en_check_box);
        // Mirrors the French listener with the two codes swapped.
        enRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                               @Override
                                               public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
                                                   if (b && client != null
                                                           && client.Language != ENGLISH) {
                                                       new AlertDialog.Builder(SettingsActivity.this)
                                                               .setTitle(getString(R.string.change_language_title))
                                                               .setMessage(String.format(getString(R.string.change_langue_message, getString(R.string.english))))
                                                               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(DialogInterface dialogInterface, int i) {
                                                                       try {
                                                                           client.Language = ENGLISH;
                                                                           if (client != null) {
                                                                               config.Client = client;
                                                                           }
                                                                           clientDao.createOrUpdate(client);
                                                                           restartApp();
                                                                       } catch (SQLException e) {
                                                                           e.printStackTrace();
                                                                       } catch (Exception e) {
                                                                           e.printStackTrace();
                                                                       }
                                                                   }
                                                               })
                                                               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(DialogInterface dialogInterface, int i) {
                                                                       compoundButton.setChecked(false);
                                                                       // Restores the French selection. The French listener
                                                                       // sees the stored FRENCH value and shows nothing.
                                                                       frRadio.setChecked(true);
                                                                       dialogInterface.dismiss();
                                                                   }
                                                               }).create().show();
                                                   }
                                               }
                                           }
        );
    }

    /**
     * Sends RESULT_OK to the calling activity, if it started this screen for a result, and closes
     * the screen. Nothing here restarts anything by itself.
     */
    private void restartApp() {
        SettingsActivity.this.setResult(RESULT_OK);
        finish();
    }

    /**
     * Copies the loaded client into the widgets. The checkbox is set from config only inside the
     * non-empty Name check, so a client without a name keeps the layout's default check state. If
     * that state changes, its listener fires and saves the same value back.
     */
    private void initDb() {
        try {
            if (client != null) {
                if (client.Name != null && !client.Name.isEmpty()) {
                    // Appends the client name in parentheses to the label text set by the layout.
                    settingEditProfile.setText(settingEditProfile.getText() + " ( " + client.Name + " )");
                    networkUsageCheck.setChecked(config.DownloadOver3G);
                }
                // Checking the radio that matches the stored language fires its listener, but the
                // language guard there prevents the dialog.
                if (client.Language ==
                        FRENCH) {
                    frRadio.setChecked(true);
                } else {
                    enRadio.setChecked(true);
                }
            }
        } catch (Exception ex) {
            Log.e("", "", ex);
        }
    }

    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            // called from onCreate before the context field is set
            dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return dbHelper;
    }

    /**
     * Reads dbHelper directly, so getDbHelper must have run first, as it does in onCreate.
     */
    private Dao<Client, Integer> getClientDao() throws
            SQLException {
        if (clientDao == null) {
            clientDao = dbHelper.getClientDao();
        }
        return clientDao;
    }

    private Dao<Config, Integer> getConfigDao() throws
            SQLException {
        if (configDao == null) {
            configDao = dbHelper.getConfigDao();
        }
        return configDao;
    }

    /**
     * Has the public one-View signature Android requires for a layout onClick handler. Nothing
     * happens unless the loaded client is flagged as logged in.
     */
    public void Logout(View v) {
        if (client != null && client.IsLogged) {
            // log out 
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.logout_title));
            builder.setMessage(getString(R.string.logout_message));
            builder.setCancelable(true);

            builder.setPositiveButton(getString(R.string.logout_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    signOut();
                }
            });
            builder.setNegativeButton(getString(R.string.logout_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    /**
     * Clears IsLogged and saves the client. A failed save is only logged, and the user is still
     * sent to the start page.
     */
    private void signOut() {
        client.IsLogged = false;
        try {
            clientDao.createOrUpdate(client);
        } catch (SQLException e) {
            Log.e("", "setting exception", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent homePage = new Intent(context, StartPageActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so Back
        // cannot return to the signed-in screens.
        homePage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // finish only schedules this activity to close, so the startActivity call after it still
        // runs from this context.
        finish();
        startActivity(homePage);
    }

    public void aboutus(View v) {
        Intent aboutIntent = new Intent(SettingsActivity.this, AboutActivity.class);
        startActivity(aboutIntent);
    }

    /**
     * Same as goBack: both close the screen through onBackPressed.
     */
    public void navigateMe(View v) {
        onBackPressed();
    }

    public void UpdateTime(View v) {
        Intent editTime = new Intent(SettingsActivity.this, SettingReservationActivity.class);
        startActivity(editTime);
    }

    public void editProfile(View v) {
        Intent editProfile = new Intent(SettingsActivity.this, EditProfileActivity.class);
        startActivity(editProfile);
    }

    /**
     * Lets a tap on the row toggle the box. The checkbox listener then saves the new value.
     */
    public void onNetworkUsageClick(View v) {
        networkUsageCheck.setChecked(!networkUsageCheck.isChecked());

    }

    /**
     * Closes without setting a result, so a caller that is waiting for one receives
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    public void goBack(View v) {
        onBackPressed();
    }

    /**
     * Requests the slide-in-from-right transition each time the activity starts.
     */
    @Override
    protected void onStart() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onStart();
    }
}

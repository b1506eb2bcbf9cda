/*
 * Presents a sign-up form that slides up from the bottom of the screen, checks that name, email
 * and password are filled, and posts them as JSON to a registration endpoint on a background task.
 * When the server answers 201, the returned client is marked logged in and saved to the local
 * database. On a 200 or 201 result the screen either returns RESULT_OK to its caller (when started
 * with a positive "profile" value in the "bundle" extra) or opens StartPageActivity. The Gson,
 * networking and database helper are built in onCreate and shared with the task, which reads the
 * response status back from the same networking object.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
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
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.net.HttpURLConnection;
import java.sql.SQLException;

public class SimpleRegisterActivity extends Activity {
	
	private EditText userName, userEmail, userPassword;
	private LinearLayout signupRoot, progressContainer;
	private TextView headerText;
	/**
	 * screenHeight is the slide distance for both enter and exit animations; startedFromProfile
	 * above zero means a caller is waiting for a result.
	 */
	private int screenHeight, startedFromProfile = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any failure here is only printed, so the shared fields can stay null; Gson encodes byte
		// arrays as Base64 and dates without a zone.
		try {
			mGson = new GsonBuilder()
				.registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
			networking = new Networking();
			// Caches the helper in dbHelper, which getClientDao reads directly.
			getDbHelper();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setContentView(R.layout.foodz_signup_screen);
		// Must follow setContentView because initUi looks up views in that layout.
		initUi(savedInstanceState);
	}
	
	private void initUi(Bundle savedInstanceState) {
		
		Intent incoming = getIntent();
		if (incoming != null) {
			Bundle bundle = incoming.getBundleExtra("bundle");
			if (bundle != null) {
				// Stays 0 when the extra or key is absent, which means no result is returned.
				startedFromProfile = bundle.getInt("profile",0);
			}
		}
		
		signupRoot = (LinearLayout) findViewById(R.id.signup_root);
		progressContainer = (LinearLayout) findViewById(R.id.progress_container);
		headerText = (TextView) findViewById(R.id.header_text);
		userName = (EditText) findViewById(R.id.signup_zomato_name);
		userEmail = (EditText) findViewById(R.id.signup_zomato_email);
		userPassword = (EditText) findViewById(R.id.signup_zomato_password);
		
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		
		// Slide the form in once, right before the first draw
		if (savedInstanceState == null) {
			ViewTreeObserver observer = signupRoot.getViewTreeObserver();
			observer.addOnPreDrawListener(new OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					// Removed first so the slide starts once; returning true lets this frame draw.
					signupRoot.getViewTreeObserver().removeOnPreDrawListener(this);
					runEnterAnimation();
					return true;
				}
			});
		}
		
	}
	
	private DatabaseHelper dbHelper;
	private Dao<Client, Integer> clientDao;
	private Client client;
	private Networking networking;
	private Gson mGson;
	
	/**
	 * Lazily fetched once, then the same helper is returned.
	 */
	private DatabaseHelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
			return dbHelper;
		} else {
			return dbHelper;
		}
	}
	
	/**
	 * Requires dbHelper to be set already, which onCreate does through getDbHelper.
	 */
	private Dao<Client, Integer> getClientDao() throws SQLException {
		if (clientDao == null) {
			clientDao = dbHelper.getClientDao();
			return clientDao;
		} else {
			return clientDao;
		}
	}
	
	/**
	 * Both branches use userName; hiding works by the window token, which is shared by all views
	 * in the window.
	 */
	private void toggleKeyboard(boolean visibile) {
		if (visibile) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(userName, InputMethodManager.SHOW_IMPLICIT);
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
		}
	}
	
	private void runEnterAnimation() {
		// Places the form one screen height below its position, then animates it back to 0 over
		// 300 ms.
		ViewHelper.setTranslationY(signupRoot, screenHeight);
		ViewPropertyAnimator.animate(signupRoot).setDuration(300).translationY(0).start();
	}
	
	/**
	 * The view argument is unused, so onBackPressed can pass null.
	 */
	public void closeScreen(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
		ViewPropertyAnimator.animate(signupRoot).setDuration(300).translationY(screenHeight).setListener(new AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Finishing only when the slide ends keeps the form visible while it moves out.
				finish();
				overridePendingTransition(0, 0);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		}).start();
		
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Fields are checked in order name, email, password; the first blank one shows its error in
	 * red and stops, e.g. name "a" with an empty email shows only the email error. Wi-Fi or mobile
	 * data must be available before the task starts.
	 */
	public void zomatoSignUp(View v) {
		if (userName.getText() != null && userName.getText().length() > 0) {
			if (userEmail.getText() != null && userEmail.getText().length() > 0) {
				if (userPassword.getText() != null && userPassword.getText().length() > 0) {
					if (Helper.isNetworkAvailable(this) || Helper.isMobileNetworkAvailable(this)) {
						new RegisterToServerAsync(userName.getText().toString(), userEmail.getText().toString(), userPassword.getText().toString()).execute();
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
			
		} else {
			headerText.setText(getString(R.string.name_cant_blank));
			headerText.setTextColor(Color.RED);
		}
	}
	
	/**
	 * The values come from the constructor rather than execute's parameters; onPreExecute and
	 * onPostExecute run on the UI thread around the network call.
	 */
	public class RegisterToServerAsync extends AsyncTask<String, Integer, Integer> {
		
		private String name, email, password;
		private String url = "https://203.0.113.10/resto/Api/RestoApi/SimpleRegister";
		
		public RegisterToServerAsync(String name, String email, String password) {
			this.name = name;
			this.email = email;
			this.password = password;
		}
		
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressContainer.setVisibility(View.VISIBLE);
		}



		@Override
		protected Integer doInBackground(String... params) {
			
			UserToSend toSend = new UserToSend();
			toSend.Email = email;
			toSend.Name = name;
			toSend.DeviceId = Helper.DEVICE_ID;
			toSend.Regid = Helper.REG_ID;
			toSend.Password = password;
			toSend.AccountType = 2;
			
			try
            {
                    // The body is returned, while the status code is read afterwards from the same
                    // networking object.
                    String response = networking.PostData(url, mGson.toJson(toSend));
                    // A created account is stored locally as the logged-in client
                    if (networking.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_CREATED)
                    {
                            // Only a 201 response is parsed; createOrUpdate inserts a new client
                            // row or updates an existing one.
                            client = mGson.fromJson(response, Client.class);
                            if (client != null)
                            {
                                    client.IsLogged = true;
                                    getClientDao().createOrUpdate(client);
                            }
                    }
            }catch (Exception e){
                    e.printStackTrace();
            }
			
			// -1 means no status line was obtained, and onPostExecute treats it like any other
			// failure.
			return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
		}



		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressContainer.setVisibility(View.GONE);
			hideKeyBoard();
			// 200 and 201 both count as success, 403 as an existing email, and every other code as
			// invalid credentials.
			switch (result) {
			case HttpURLConnection.HTTP_CREATED:
			case HttpURLConnection.HTTP_OK:
				// A caller that opened this screen for a result gets RESULT_OK; otherwise the
				// start page replaces this screen.
				if (startedFromProfile > 0) {
					Intent returnResult = new Intent();
					setResult(RESULT_OK,returnResult);
					finish();
				} else {
					Intent toMainActivity = new Intent(SimpleRegisterActivity.this, StartPageActivity.class);
					startActivity(toMainActivity);
					finish();
				}
				break;
			case HttpURLConnection.HTTP_FORBIDDEN:
				Log.d("", "register failed " + result);
				headerText.setText(getString(R.string.email_exist));
				headerText.setTextColor(Color.RED);
				break;
			default:
				Log.d("", "register failed " + result);
				headerText.setText(getString(R.string.invalid_username_or_password));
				break;
			}
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// RESULT_CANCELED is set only when a caller expects a result, before the slide-out.
		if (startedFromProfile > 0) {
			setResult(RESULT_CANCELED, new Intent());
		}
		closeScreen(null);
	}
	
	@Override
	public void finish() {
		// Overridden so every finish, including those from the task, suppresses the system
		// transition.
		super.finish();
		
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Uses whichever field holds focus, defaulting to userName when neither email nor password
	 * does.
	 */
	private void hideKeyBoard() {
		View v  = userName;
		
		if (userEmail.hasFocus()) {
			v = userEmail;
		} else if (userPassword.hasFocus()) {
			v = userPassword;
		}
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	

}

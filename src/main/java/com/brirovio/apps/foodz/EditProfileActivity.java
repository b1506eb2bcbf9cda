/*
 * Lets the logged-in client rename themselves and remove or change their profile picture, with the
 * selected city shown read-only. onCreate loads the client whose IsLogged flag is set and applies
 * its language. It then builds the views, schedules the slide-in animation and fills the fields
 * from that client. proceed and delPicture change that shared client object and write it back
 * through the same Client DAO. goBack, proceed and the back key all leave through closeScreen,
 * which slides the screen down and finishes only when that animation ends.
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
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Ville;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.sql.SQLException;

public class EditProfileActivity extends Activity {
	private LinearLayout root;

	private Context context;

	/**
	 * The logged-in client found in onCreate; stays null when no row is flagged or the query
	 * fails, in which case initData and proceed leave it alone.
	 */
	private Client client;
	/**
	 * Set lazily by getDbHelper; the DAO getters read this field directly, so getDbHelper must run
	 * before either of them.
	 */
	private DatabaseHelper dbHelper;
	private Dao<Client, Integer> clientDao;
	private Dao<Ville, Integer> villeDao;

	/**
	 * Full display height in pixels, used as the off-screen offset for both the enter and the exit
	 * slide.
	 */
	private int screenHeight;

	private TextView editProfileCityTxt;
	private EditText editProfileNameEdit;
	private LinearLayout editProfileRemovePictureLayout;
	private TextView editProfileSetPictureTxt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Called only for its side effect of setting dbHelper, which getClientDao dereferences
			// right after.
			getDbHelper();
			client = getClientDao().queryBuilder().where()
					.eq("IsLogged", true).queryForFirst();
			if (client != null) {
				// Language 0 selects French and any other value selects US English; this runs
				// before setContentView so the layout is inflated after the locale change.
				if (client.Language == 0) {
					Helper.setLocale("fr", getBaseContext());
				} else {
					Helper.setLocale("en-us", getBaseContext());
				}
			}
		} catch (Exception e) {
			Log.e("", "", e);
		}

		setContentView(R.layout.edit_profile_layout);

		context = this;

		// Order matters: initUi looks up the views that initData writes into, so it must run
		// first.
		initUi();
		initAnimation(savedInstanceState);
		initData();
	}

	private DatabaseHelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
		}
		return dbHelper;
	}

	private Dao<Client, Integer> getClientDao() throws SQLException {
		if (clientDao == null) {
			// Assumes dbHelper is already set, since this getter does not call getDbHelper itself.
			clientDao = dbHelper.getClientDao();
		}
		return clientDao;
	}

	private Dao<Ville, Integer> getVilleDao() throws SQLException {
		if (villeDao == null) {
			villeDao = dbHelper.getVilleDao();
		}
		return villeDao;
	}

	private void initUi() {
		findViewById(R.id.header_button_right).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.header_text)).setText("Edit Profile");
		findViewById(R.id.header_subtitle).setVisibility(View.GONE);

		root = (LinearLayout) findViewById(R.id.root);

		editProfileCityTxt = (TextView) findViewById(R.id.edit_profile_city);
		editProfileNameEdit = (EditText) findViewById(R.id.edit_profile_name_text);
		editProfileRemovePictureLayout = (LinearLayout) findViewById(R.id.remove_picture);
		editProfileSetPictureTxt = (TextView) findViewById(R.id.edit_profile_set_picture);
	}

	private void initAnimation(Bundle savedInstanceState) {
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();

		root = (LinearLayout) findViewById(R.id.root);
		// The slide-in runs only on a fresh start; when state is restored the screen appears in
		// place.
		if (savedInstanceState == null) {
			ViewTreeObserver observer = root.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					// Removing the listener first makes the animation start once, on the first
					// frame after layout, when root has been measured.
					root.getViewTreeObserver().removeOnPreDrawListener(this);

					runEnterAnimation();

					// Returning true lets this frame draw, with root already moved off screen by
					// runEnterAnimation.
					return true;
				}
			});
		}

	}

	private void initData() {
		try {
			if (client != null) {
				editProfileNameEdit.setText(client.Name);
				Ville currentVille = getVilleDao().queryBuilder().where()
						.eq("Selected", true).queryForFirst();
				editProfileCityTxt.setText(currentVille != null ? currentVille.Name
						: " - ");

				// A stored picture switches the prompt to the change text and shows the remove
				// option; without one the remove option is hidden.
				if (client.getPicture() != null) {
					editProfileSetPictureTxt.setText(getString(R.string.change_picture));
					editProfileRemovePictureLayout.setVisibility(View.VISIBLE);
				} else {
					editProfileSetPictureTxt.setText(getString(R.string.set_picture));
					editProfileRemovePictureLayout.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			Log.e("", "exception database", e);
		}
	}

	private void runEnterAnimation() {
		// Start one screen height below, e.g. 1920 px down on a 1920-px-tall display, then slide
		// up to 0 over 300 ms.
		ViewHelper.setTranslationY(root, screenHeight);

		ViewPropertyAnimator.animate(root).setDuration(300).translationY(0)
				.start();
	}

	/**
	 * The view argument is never read, which is why onBackPressed can pass null.
	 */
	public void closeScreen(View v) {
		ViewPropertyAnimator.animate(root).setDuration(200)
				.translationY(screenHeight)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Finishing only in onAnimationEnd keeps the activity visible until the
						// 200 ms slide-down completes; a cancelled animation does not finish it.
						EditProfileActivity.this.finish();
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

	public void goBack(View v) {
		closeScreen(v);
	}

	public void proceed(View v) {

		String userName = editProfileNameEdit.getText().toString();
		// Writes only a non-empty name that differs from the stored one, so retyping the same name
		// or clearing the field causes no update; the screen closes in every case, even when the
		// update throws.
		if (client != null && !userName.isEmpty() && !userName.equals(client.Name)) {
			client.Name = userName;
			try {
				getClientDao().update(client);
			} catch (Exception e) {
				Log.e("", "", e);
			}
		}
		closeScreen(v);
	}

	public void setPicture(View v) {

		Intent choosePicIntent = new Intent(this, ChoosePhotoActivity.class);
		startActivity(choosePicIntent);
	}

	/**
	 * Asks for confirmation first: only the Remove button reaches delPicture, while Cancel or
	 * tapping outside the cancelable dialog keeps the picture.
	 */
	public void removePicture(View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Remove picture");
        builder.setMessage("Are you sure?");
        builder.setCancelable(true);
        builder.setPositiveButton("Remove",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    	delPicture();
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

	}

	private void delPicture() {
		try {
			client.Picture = null;
			// update returns the number of rows written; the UI switches back to the set-picture
			// state only when at least one row changed, though the in-memory picture is cleared
			// either way.
			int updated = getClientDao().update(client);
			if (updated > 0) {
				Toast.makeText(context, getString(R.string.picture_removed), Toast.LENGTH_SHORT).show();
				editProfileRemovePictureLayout.setVisibility(View.GONE);
				editProfileSetPictureTxt.setText("Set picture");
			} 
		} catch (Exception e) {
			Log.e("", "", e);
		}
	}

	@Override
	public void onBackPressed() {
		// Sends the back key through the same slide-down exit instead of finishing at once.
		closeScreen(null);
	}

	@Override
	public void finish() {
		super.finish();
		// Disables the system transition so only the slide animation is seen.
		overridePendingTransition(0, 0);
	}
}

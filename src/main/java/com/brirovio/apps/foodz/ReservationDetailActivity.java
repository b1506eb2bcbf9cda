/*
 * Shows one reservation stored on the device and lets the user cancel or delete it on the server.
 * onCreate gets the database helper and its DAOs, applies the logged-in client's language, reads
 * the reservation id from the intent, loads that reservation and its selected attributes, and
 * fills the views through refreshView. The cancel and delete buttons each ask for confirmation,
 * then start a background task that sends the id to the server. When the server answers 200 with a
 * positive number, the task updates or deletes the local row. Both tasks share currentReservation,
 * the single Networking instance and the progress dialog.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.adapters.ListAttributeAdapter;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Reservation;
import com.brirovio.apps.foodz.model.SelectedAttribute;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.IOException;
import java.sql.SQLException;
import org.apache.http.HttpStatus;

public class ReservationDetailActivity extends Activity {

    private ListView listAttributes;
	private ListAttributeAdapter adapter;

	private TextView dateSend, dateReservation,dateValidation, numPeople, state, headerText, restoName,reservationDetail;
	private ImageView imgSmoking, imgBaby, imgTable, imgStool;
	private CheckBox smokingProperty, babyProperty, comptoirProperty;
	/**
	 * Which of these two buttons is visible depends on the reservation state, as set in
	 * setReservationState.
	 */
	private Button cancelBtn, deleteBtn;

	private Gson mGson;
	/**
	 * Loaded once in onCreate and then changed by the cancel task on its background thread.
	 */
	private Reservation currentReservation;
	/**
	 * Stays 0 when the intent carries no bundle, which makes onCreate close the activity.
	 */
	private int idReservation;
	private Context context;

	private Networking networking;
	private ProgressDialog progressDialog;
	private DatabaseHelper dbHelper;
	private Dao<Reservation, Integer> reservationDao;
	private Dao<SelectedAttribute,Integer> selectedAttributeDao;
    private Dao<Client, Integer> clientDao;
	private UpdateBuilder<Reservation, Integer> updateBuilder;
	private Client client;
	private ProgressBar progressBar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        try {
            mGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class,
                    new ByteArrayToBase64TypeAdapter()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            networking = new Networking();
            // Must run before any DAO getter, because each getter reads dbHelper without a null
            // check.
            getDbHelper();
            // Created once here and reused by the cancel task; if the setup above throws, it stays
            // null.
            updateBuilder = getReservationDao().updateBuilder();
            // Only the first client with IsLogged true is used. Language 0 selects French and any
            // other value selects en-us. With no logged-in client the locale is left as it is.
            // This all runs before setContentView.
            client = getClientDao().queryBuilder().where().eq("IsLogged", true).queryForFirst();
            if (client != null) {
                if (client.Language == 0) {
                    Helper.setLocale("fr", getBaseContext());
                } else {
                    Helper.setLocale("en-us", getBaseContext());
                }
            }
        } catch (Exception ex) {
            Log.e("", "", ex);
        }
		setContentView(R.layout.wifi_reservation_detail_activity);

		context = this;

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("loading...");

		initUi();

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("bundle");
			if (bundle != null) {
				// The extra named "resto_id" is read as the reservation's id.
				idReservation = bundle.getInt("resto_id");
			}

			// Zero or a negative id shows an error toast and closes the activity. If there is no
			// intent at all, nothing is loaded and the activity stays open.
			if (idReservation > 0) {

				try {
					currentReservation = getReservationDao().queryForId(idReservation);
					if (currentReservation != null) {
						// Attributes are matched on the Reservation_id column. An empty result
						// hides the attribute list in refreshView.
						currentReservation.attributes = getSelectedAttributeDao().queryBuilder().where().eq("Reservation_id",currentReservation.Id).query();
					}
					refreshView();
					// RESULT_OK is set whether or not a row was found for the id.
					setResult(Activity.RESULT_OK);
				} catch (SQLException ex) {
					Log.e(getPackageName(), ex.getMessage());
				}
			} else {
				Toast.makeText(this, getString(R.string.reservation_error_message), Toast.LENGTH_SHORT).show();
				finish();
			}
		}

	}

	/**
	 * Looked up lazily and cached. If the helper throws SQLException, the trace is printed and
	 * null is returned, and the next call tries again.
	 */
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
     * Same lazy pattern as getReservationDao; returns null on SQLException.
     */
    private Dao<SelectedAttribute,Integer> getSelectedAttributeDao(){
        if(selectedAttributeDao == null){
            try {
                selectedAttributeDao = dbHelper.getSelectedAttributeDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return selectedAttributeDao;
    }

    /**
     * Same lazy pattern; the exception is logged and null is returned.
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


	private DatabaseHelper getDbHelper() {
		if (dbHelper == null) {
			// the context field is not yet set when this is first called from onCreate
			dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return dbHelper;
	}

	private void initUi() {
		headerText = (TextView) findViewById(R.id.header_text);
		headerText.setText("Reservation");

		findViewById(R.id.btn_slide).setVisibility(View.GONE);

		restoName = (TextView) findViewById(R.id.resd_restaurant_name);
		dateSend = (TextView) findViewById(R.id.resd_date_send);
		dateReservation = (TextView) findViewById(R.id.resd_date_reservation);
        dateValidation = (TextView) findViewById(R.id.resd_date_validation);
		listAttributes = (ListView) findViewById(R.id.list);

		state = (TextView) findViewById(R.id.resd_state);
		numPeople = (TextView) findViewById(R.id.num_people);
        reservationDetail = (TextView) findViewById(R.id.reservationDetail);

		imgSmoking = (ImageView) findViewById(R.id.img_smoking);
		imgBaby = (ImageView) findViewById(R.id.img_baby);
		imgTable = (ImageView) findViewById(R.id.img_table);
		imgStool = (ImageView) findViewById(R.id.img_stool);


		smokingProperty = (CheckBox) findViewById(R.id.reservation_property_smoking);
		babyProperty = (CheckBox) findViewById(R.id.reservation_property_baby);
		comptoirProperty = (CheckBox) findViewById(R.id.reservation_property_comptoir);

		cancelBtn = (Button) findViewById(R.id.cancel_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final AlertDialog ad = new AlertDialog.Builder(ReservationDetailActivity.this).setTitle(getString(R.string.reservation_dialog_cancel)).setMessage(getString(R.string.reservation_dialog_message)).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The task starts only when one of the two network checks passes;
						// otherwise a no_internet toast is shown.
						if (!Helper.isMobileNetworkAvailable(ReservationDetailActivity.this) && !Helper.isNetworkAvailable(ReservationDetailActivity.this)) {
							Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
						} else {
							// A new task is made for each confirmation, because an AsyncTask
							// instance can run only once. This also makes its url field start
							// without an id appended.
							new cancelReservationAsync().execute(idReservation);
						}
					}
				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

				ad.show();

			}
		});

		deleteBtn = (Button) findViewById(R.id.delete_button);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final AlertDialog ad = new AlertDialog.Builder(ReservationDetailActivity.this).setTitle(getString(R.string.reservation_dialog_delete)).setMessage(getString(R.string.reservation_dialog_delete_message)).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The delete task starts only if a network check passes. Otherwise the
						// dialog closes and no message is shown.
						if (Helper.isMobileNetworkAvailable(ReservationDetailActivity.this) || Helper.isNetworkAvailable(ReservationDetailActivity.this)) {
							new deleteReservationAsync().execute(idReservation);
						}
					}
				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

				ad.show();

			}
		});
        progressBar = (ProgressBar) findViewById(R.id.reservation_detail_progressBar);
	}

	private void refreshView() {

		if (currentReservation != null) {
            try {
                restoName.setText(currentReservation.RestaurantName);
                dateSend.setText(Helper.DateTimeToString(currentReservation.DateTime));
                dateReservation.setText(Helper.DateTimeToString(currentReservation.ReservationDateTime));

                try{
                    // The validation date is shown only when it is strictly later than the send
                    // date. A null DateTime throws here; the inner catch logs it so the rest of
                    // the view still fills.
                    if(currentReservation.ValidationDate != null && (currentReservation.ValidationDate.getTime() > currentReservation.DateTime.getTime())) {
                        dateValidation.setText(""+Helper.DateTimeToString(currentReservation.ValidationDate));
                        dateValidation.setVisibility(View.VISIBLE);
                    }else{
                        dateValidation.setVisibility(View.GONE);
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }

                numPeople.setText(""+currentReservation.NombrePlace);

                // A null message leaves the detail text as it is in the layout.
                if(currentReservation.ResponseMessage != null){
                    reservationDetail.setText(""+currentReservation.ResponseMessage);
                }

                setReservationState();

                // The list is shown only when at least one attribute was loaded.
                if(currentReservation.attributes != null && currentReservation.attributes.size() > 0){
                    adapter = new ListAttributeAdapter(this,R.layout.attr_layout_item,currentReservation.attributes);
                    listAttributes.setAdapter(adapter);
                    listAttributes.setVisibility(View.VISIBLE);
                }else{
                    listAttributes.setVisibility(View.GONE);
                }



            } catch (Exception e) {
                e.printStackTrace();
            }
		}else{
			Toast.makeText(this, getString(R.string.no_reservation_in_db), Toast.LENGTH_SHORT).show();
		}

	}

	private void setReservationState() {

		// The match is exact and case-sensitive on five values. Canceled and Refused show the
		// delete button; Validated, Pending and Accepted show the cancel button. Any other value
		// leaves the label, colour and buttons unchanged.
		if (currentReservation.Etat.equals("Canceled")) {
			state.setText(getString(R.string.cancelled));
			cancelBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.VISIBLE);
			state.setBackgroundColor(getResources().getColor(R.color.zomato_red));
			state.invalidate();
		} else if (currentReservation.Etat.equals("Validated")) {
			state.setText(getString(R.string.validated));
			cancelBtn.setVisibility(View.VISIBLE);
			deleteBtn.setVisibility(View.GONE);
			state.setBackgroundColor(getResources().getColor(R.color.submit_green));
			state.invalidate();
		} else if (currentReservation.Etat.equals("Pending")) {
			state.setText(getString(R.string.pending));
			cancelBtn.setVisibility(View.VISIBLE);
			deleteBtn.setVisibility(View.GONE);
			state.setBackgroundColor(getResources().getColor(R.color.zomato_orange));
			state.invalidate();
		} else if (currentReservation.Etat.equals("Accepted")) {
			state.setText(getString(R.string.accepted));
			cancelBtn.setVisibility(View.VISIBLE);
			deleteBtn.setVisibility(View.GONE);
			state.setBackgroundColor(getResources().getColor(R.color.zomato_blue));
			state.invalidate();
		} else if (currentReservation.Etat.equals("Refused")) {
			state.setText(getString(R.string.refused));
			cancelBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.VISIBLE);
			state.setBackgroundColor(getResources().getColor(R.color.zomato_red_feedback));
			state.invalidate();
		}

	}

	/**
	 * Does the same as pressing the device back button.
	 */
	public void goBack(View view) {
		onBackPressed();
	}

	private class cancelReservationAsync extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * Stays 0 unless the server accepted the cancel and the local row update changed at least
		 * one row.
		 */
		private int updated;
		private String url = "https://203.0.113.10/resto/Api/RestoApi/CancelReservation";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			try {

				// For example, id 12 produces the query string ?id=12. The url field is appended
				// to just once, because each task instance runs only once.
				url += "?id=" + params[0];

				// The request is a PUT with an empty body. The status is read from the shared
				// Networking object after the call returns.
				String respose = networking.PutData(url, "");

				// If the call left no status line, this throws and the catch below logs it; the
				// return statement then reports -1.
				if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					// The body must be a plain integer. A body of "1" goes on to update the row,
					// while "0" or a negative number changes nothing. Text that isn't a number
					// throws NumberFormatException, which the generic catch logs.
					int responseValue = Integer.parseInt(respose);

					if (responseValue > 0) {

						// The state is changed in memory first, so the later setReservationState
						// call shows Canceled.
						currentReservation.Etat = "Canceled";
						updated = getReservationDao().update(currentReservation);
						if (updated > 0) {
							updateBuilder.updateColumnValue("Etat", "Canceled").where().eq("Id", params[0]);
						}
					}
				}
			} catch (IOException ex) {
				Log.e("", "", ex);
			} catch (Exception ex) {
				Log.e("", "", ex);
			}

			// The returned status drives onPostExecute, and -1 stands for no response.
			return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case HttpStatus.SC_OK:

				// A 200 response whose local update changed no row shows no message at all.
				if (updated > 0) {
					setReservationState();
					Toast.makeText(context, "reservation updated successfully", Toast.LENGTH_SHORT).show();
				}

				break;

			// Covers both non-200 server codes and -1, so the toast can show "server code -1".
			default:
				Toast.makeText(context, "can't update reservation, server code " + result, Toast.LENGTH_SHORT).show();
				break;
			}

			progressDialog.dismiss();
		}

	}

	private class deleteReservationAsync extends AsyncTask<Integer, Integer, Integer> {

		String url = "https://203.0.113.10/resto/Api/RestoApi/DeleteReservation";
		/**
		 * Set only when the server accepted the delete; it holds the number of local rows removed.
		 */
		private int deleted;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			try {
				url += "?id=" + params[0];

				// The same PUT call as the cancel task, sent to the delete endpoint with an empty
				// body.
				String response = networking.PutData(url, "");

				if (networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					int responseValue = Integer.parseInt(response);

					if (responseValue > 0) {
						// The local row is removed only after the server returns a positive
						// number.
						deleted = getReservationDao().delete(currentReservation);
					}

				}
			} catch (Exception e) {
				Log.e("", "", e);
			}

			// As in the cancel task, -1 means no status line was available.
			return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case HttpStatus.SC_OK:

				// On success the activity returns RESULT_OK and closes. A 200 response that
				// removed no local row shows cant_delete_reservation instead.
				if (deleted > 0) {
					Toast.makeText(context, getString(R.string.delete_reservation_ok), Toast.LENGTH_SHORT).show();
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					Toast.makeText(context, getString(R.string.cant_delete_reservation), Toast.LENGTH_SHORT).show();
				}

				break;

			default:
				// Any non-200 code, including -1, ends up here.
				Toast.makeText(context, getString(R.string.cant_delete_reservation_server), Toast.LENGTH_SHORT).show();
				break;
			}

			progressDialog.dismiss();
		}

	}
}

/*
 * Shows a client's profile header (name, picture, four counts and a list of active campaigns),
 * read from local ORMLite tables and refreshed on demand from a remote API. init must be called
 * before the view is created, because onCreateView and the background tasks use the DAOs, query
 * builder, Gson instance and networking helper it stores. onCreateView inflates the layout and
 * binds views through initUi. It then starts a background task that counts favourites, wish-list
 * entries, reviews and upcoming pending reservations and loads unexpired campaigns, filling the
 * views on the UI thread. When no picture is cached or stored it may download one, save it locally
 * and post the client back to the server; the refresh button reloads campaigns from the server and
 * stores them.
 */
package com.brirovio.apps.foodz.fragments.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.ReservationHistoryActivity;
import com.brirovio.apps.foodz.adapters.ListCampaignAdapter;
import com.brirovio.apps.foodz.data.User;
import com.brirovio.apps.foodz.data.db.RestoDB;
import com.brirovio.apps.foodz.model.Campaign;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Reservation;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.Review;
import com.brirovio.apps.foodz.model.SocialInteraction;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;

public class UserInfoFragment extends Fragment {

	private Client client;
	private Dao<Client, Integer> clientDao;
	private Dao<SocialInteraction, Integer> socialInteractionIntegerDao;
	/**
	 * Built once in init from the social-interaction DAO and reused for both the favourite and the
	 * wish-list count.
	 */
	private QueryBuilder<SocialInteraction, Integer> queryBuilder;
	private Networking networking;
	private Gson mGson;
	private RestoDB db;

	// View
	private ImageView userImage;
	private TextView userName, userReviewCount, userFollowerCount,
	userFavCount, userNotificationCount, noCompagneText;
	private LinearLayout userNotificationsContainer;
	/**
	 * Written on a background thread by the counting task; counts not yet reached when a query
	 * throws keep their default of 0, so their views show "0".
	 */
	private int reviewCount, wishListCount, favorisCount, reservationCount;
	private ListView compagneList;
	private ImageView compagneRefresh;
	private ProgressBar compagneProgress;
	private User user;
	private ListCampaignAdapter compagneAdapter;
	private Dao<Reservation, Integer> reservationDao;
	private Dao<Review, Integer> reviewDao;

	private Dao<Campaign, Integer> campaignDao;
	/**
	 * Active campaigns from the local table; null until the counting task runs, and replaced by an
	 * empty list in onPostExecute if the query failed.
	 */
	private List<Campaign> compagnes;




	public UserInfoFragment() {

	}

	/**
	 * Stands in for constructor arguments and returns this so it can be chained after new; it
	 * needs a non-null social-interaction DAO, since the query builder is taken from it right
	 * away.
	 */
	public UserInfoFragment init(Client client, Dao<Client, Integer> clientDao,
			Dao<SocialInteraction, Integer> socialInteractionIntegerDao, Dao<Review, Integer> reviewDao,  Dao<Reservation, Integer> reservationDao, Dao<Campaign, Integer> campaignDao) {

		this.client = client;
		this.clientDao = clientDao;
		this.socialInteractionIntegerDao = socialInteractionIntegerDao;
		this.reservationDao = reservationDao;
		this.reviewDao = reviewDao;
		this.campaignDao = campaignDao;
		this.queryBuilder = this.socialInteractionIntegerDao.queryBuilder();
		// Byte arrays such as the client picture are written as Base64 through the registered
		// adapter, and dates use the pattern below with no time-zone part, for both the picture
		// upload and the campaign download.
		mGson = new GsonBuilder().
				registerTypeHierarchyAdapter(byte[].class,
						new ByteArrayToBase64TypeAdapter())
						.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

		networking = new Networking();
		return this;

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.user_tab_info_top, container, false);

		try {
			initUi(v);
			/**
			 * Get counts and active campaigns
			 */
			try {
				// All queries run off the UI thread; the views are touched only in onPostExecute,
				// after doInBackground has returned.
				AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {


							// Both counts filter on the same client and differ only in which flag
							// column must be true.
							favorisCount =  (int) queryBuilder.where().eq("Client_id", client.ID).and().eq("Favoris", true).countOf();
							wishListCount =  (int) queryBuilder.where().eq("Client_id", client.ID).and().eq("WishList", true).countOf();
							reviewCount = (int) reviewDao.queryBuilder().where().eq("IDClient",client.ID).countOf();
							// Counts only reservations still in the "Pending" state whose time is
							// now or later, so a pending reservation from yesterday is left out.
							reservationCount = (int) reservationDao.queryBuilder().where().eq("IDClient", client.ID).and()
									.eq("Etat", "Pending")
									.and().ge("ReservationDateTime", new Date())
									.countOf();

							// A campaign is active when it is not deleted, not paused and its
							// DateTo is set and not yet past; campaigns with no end date are
							// excluded.
							compagnes = campaignDao.queryBuilder()
									.where().eq("IsDeleted", false)
									.and().eq("IsPaused", false)
									.and().isNotNull("DateTo")
									.and().ge("DateTo", new Date())
									.query();

						} catch (SQLException e) {
							// After a failure the task still returns null, so onPostExecute runs
							// with whatever counts were already set.
							e.printStackTrace();
						}catch (Exception ex){
							ex.printStackTrace();
						}



						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						// The user has left the screen: nothing to show the counts in.
						if (getActivity() == null)
							return;

						userReviewCount.setText(reviewCount + "");
						userFollowerCount.setText(wishListCount+ "");
						userFavCount.setText(favorisCount + "");
						userNotificationCount.setText(reservationCount + "");

						// Gives the adapter a list even when the query failed, so the no-campaign
						// text is shown instead.
						if(compagnes == null){
							compagnes = new ArrayList<>();
						}

						compagneAdapter = new ListCampaignAdapter(getActivity(), R.layout.compagne_item,compagnes);
						compagneAdapter.setType(1);
						compagneList.setAdapter(compagneAdapter);

						if(compagnes != null && compagnes.size() > 0){
							noCompagneText.setVisibility(View.GONE);
							compagneList.setVisibility(View.VISIBLE);
						}else{
							noCompagneText.setVisibility(View.VISIBLE);

						}
					}
				};
				asyncTask.execute();

			} catch (Exception e1) {
				Log.e("", "", e1);
			}

			// Name and picture are set at once and do not wait for the counting task.
			if (client != null)
				userName.setText(client.Name);
			// Picture source order: the cached bitmap in Helper, then the client's stored picture,
			// then a download from PicturePath when online, and the default icon only when
			// PicturePath is null or empty; with a path but no network the image keeps whatever
			// the layout gives it.
			if (Helper.USER_PROFILE_PIC != null)
				userImage.setImageBitmap(Helper.USER_PROFILE_PIC);
			else {
				if (client != null) {

					if (client.getPicture() != null)
						userImage.setImageBitmap(client.getPicture());
					else if (client.PicturePath != null
							&& client.PicturePath.length() > 0) {

						if (Helper.isNetworkAvailable(getActivity())
								|| Helper.isMobileNetworkAvailable(getActivity())) {
							new AsyncTask<Void, Void, Integer>() {

								private String url = "https://203.0.113.10/resto/Api/RestoApi/UpdateUser";


								@Override
								protected Integer doInBackground(Void... params) {

									try {

										// The downloaded bytes are saved to the local client row
										// before the upload, so a failed upload still leaves the
										// picture stored locally; a failed download skips the
										// local update.
										client.Picture = Helper
												.DownloadGooglePlusProfilePicture(client.PicturePath).toByteArray();
										clientDao.update(client);
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										// The whole client, picture included as Base64, is posted
										// as JSON; the task yields the HTTP status, -1 when there
										// is no status line, or null when posting threw.
										networking.PostData(url,
												mGson.toJson(client));
										if (networking.getStatusLine() != null)
											return networking.getStatusLine()
													.getStatusCode();
										else
											return -1;
									} catch (Exception e) {
										e.printStackTrace();
										return null;
									}
								}

								@Override
								protected void onPostExecute(
										Integer statusCodeInteger) {
									super.onPostExecute(statusCodeInteger);
									try {
										// Only a 200 shows the new picture; any other status just
										// logs, and null does nothing, leaving the image
										// unchanged.
										if (statusCodeInteger != null)
											switch (statusCodeInteger) {
											case HttpStatus.SC_OK:
												Log.e("", "user picture saved");
												userImage.setImageBitmap(client
														.getPicture());
												break;

											default:
												Log.e("",
														"some data can't be transmitted");
												break;
											}

									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}

							}.execute();
						}

					} else {
						userImage
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.com_facebook_profile_default_icon));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return v;
	}



	/**
	 * Looks up every view the fragment uses and wires the two click handlers; it has to run before
	 * any task touches these fields.
	 */
	private void initUi(View v)
	{

		userImage = (ImageView) v.findViewById(R.id.user_image);
		userName = (TextView) v.findViewById(R.id.user_name);
		userReviewCount = (TextView) v.findViewById(R.id.user_review_count);
		userFollowerCount = (TextView) v.findViewById(R.id.user_follower_count);
		userFavCount = (TextView) v.findViewById(R.id.user_fav_count);
		userNotificationCount = (TextView) v.findViewById(R.id.user_notifications_count);

		userNotificationsContainer = (LinearLayout) v.findViewById(R.id.user_notifications_container);
		userNotificationsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the pending-reservations count opens the reservation history screen.
				Intent notificationIntent = new Intent(getActivity(), ReservationHistoryActivity.class);
				startActivity(notificationIntent);
			}
		});
		compagneRefresh = (ImageView) v.findViewById(R.id.user_compagne_refresh);
		compagneRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				refreshCampaign();
			}
		});

		compagneProgress = (ProgressBar) v.findViewById(R.id.user_compagne_progress);

		noCompagneText = (TextView) v.findViewById(R.id.user_no_compagne_text);

		compagneList = (ListView) v.findViewById(R.id.user_compagne_list);

	}

	/**
	 * Without a connection it only shows a toast; otherwise it fetches the client's pending
	 * campaigns by email, stores them with their restaurants, and shows them in the adapter built
	 * by onCreateView.
	 */
	private void refreshCampaign(){

		if (Helper.isNetworkAvailable(getActivity())
				|| Helper
				.isMobileNetworkAvailable(getActivity()))
		{

			new AsyncTask<Integer, Integer, Integer>() {

				String url = "https://203.0.113.10/resto/Api/RestoApi/GetPendingCompagnes";


				private List<Campaign> updatedCompagnes;
				@Override
				protected void onPreExecute() {
					// The spinner replaces the refresh button while the request runs, so the
					// button cannot be tapped again until onPostExecute brings it back.
					compagneProgress.setVisibility(View.VISIBLE);
					compagneRefresh.setVisibility(View.GONE);
				}

				@Override
				protected Integer doInBackground(Integer... params) {

					try {

						// String.valueOf turns a null Email into the text "null" rather than
						// passing null to encode.
						String s = networking.getHttpResponseAsString((url + "?email="
								+ URLEncoder.encode(String.valueOf(client.Email), "UTF-8")));
						if(networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
							Campaign[] comps = mGson.fromJson(s, Campaign[].class);
							updatedCompagnes = new ArrayList<Campaign>();
							// The restaurant DAO shares the campaign DAO's connection source, so
							// both writes go to the same database.
							Dao<Restaurant, Integer> restaurantDao = DaoManager.createDao(campaignDao.getConnectionSource(), Restaurant.class);
							for(Campaign campaign : comps){
								// Each restaurant is written before its campaign; createOrUpdate
								// inserts a new row or updates the one whose id already exists.
								if (campaign.Restaurant != null)
									restaurantDao.createOrUpdate(campaign.Restaurant);
								campaignDao.createOrUpdate(campaign);
								updatedCompagnes.add(campaign);
							}
						}

					} catch (IOException ie){
						ie.printStackTrace();
					} catch (SQLException s){
						s.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Returns the last status code, or -1 when there is no status line; a 404, for
					// example, returns 404 with updatedCompagnes still null.
					return networking.getStatusLine() != null ? networking.getStatusLine().getStatusCode() : -1;
				}

				@Override
				protected void onPostExecute(Integer result) {
					// 200 and 201 count as success; -1 or any other code hides the list and shows
					// the no-campaign text. A 200 with an empty array also shows the text, because
					// updatedCompagnes is then empty.
					switch (result){
					case HttpStatus.SC_OK:
					case HttpStatus.SC_CREATED:


						if(updatedCompagnes != null && updatedCompagnes.size() > 0){

							// Replaces the adapter's data in place instead of building a new
							// adapter as onCreateView does.
							compagneAdapter.setCampaign(updatedCompagnes);
							compagneList.setVisibility(View.VISIBLE);
							noCompagneText.setVisibility(View.GONE);
						} else{
							compagneList.setVisibility(View.GONE);
							noCompagneText.setVisibility(View.VISIBLE);
						}
						compagneList.invalidate();
						break;
					default:

						compagneList.setVisibility(View.GONE);
						noCompagneText.setVisibility(View.VISIBLE);

						break;
					}

					// Runs for every outcome, so the refresh button always comes back after a
					// request.
					compagneProgress.setVisibility(View.GONE);
					compagneRefresh.setVisibility(View.VISIBLE);
				}
			}.execute();

		}else {
			Toast.makeText(getActivity(), "connect and try again", Toast.LENGTH_SHORT).show();
		}

	}



	@Override
	public void onResume() {


		super.onResume();

	}




}

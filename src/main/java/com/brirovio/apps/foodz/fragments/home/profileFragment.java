/*
 * Shows the user's profile screen. With a logged-in Client it shows a header name and a three-page
 * ViewPager (info, lists, reviews); without one it shows a login panel with in-app login and
 * sign-up, Facebook and Google+ buttons. init must run before the view is created, because it
 * supplies the DatabaseHelper, DAOs, Gson and Networking used later. Both social paths fill the
 * shared client field from the provider's profile, then getUserAsync posts it to the server,
 * stores the server's reply through clientDao and calls UpdateUI to switch from the login panel to
 * the pages.
 */
package com.brirovio.apps.foodz.fragments.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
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
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.MainLoginActivity;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.SettingsActivity;
import com.brirovio.apps.foodz.SimpleLoginActivity;
import com.brirovio.apps.foodz.SimpleRegisterActivity;
import com.brirovio.apps.foodz.data.User;
import com.brirovio.apps.foodz.data.db.RestoDB;
import com.brirovio.apps.foodz.data.exposed.UserToSend;
import com.brirovio.apps.foodz.fragments.user.UserInfoFragment;
import com.brirovio.apps.foodz.fragments.user.UserListFragment;
import com.brirovio.apps.foodz.fragments.user.UserReviewsFragment;
import com.brirovio.apps.foodz.model.Campaign;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Reservation;
import com.brirovio.apps.foodz.model.Review;
import com.brirovio.apps.foodz.model.SocialInteraction;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.networking.Networking;
import com.brirovio.apps.foodz.pagers.NewHomePagerAdapter;
import com.brirovio.apps.foodz.utils.ByteArrayToBase64TypeAdapter;
import com.j256.ormlite.dao.Dao;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Receives clicks on the tab titles, Google API connection callbacks and people-load results
 * itself, so buildGoogleApiClient can register this instance directly.
 */
public class profileFragment extends Fragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<People.LoadPeopleResult> {
	/**
	 * Constants
	 ***/
	private final int LOGIN_REQUEST = 1;
	private static final int SIGN_IN_REQUIRED = 4;
	/**
	 * The id handed to the host activity's showDialog, and the only id onCreateDialog builds a
	 * dialog for.
	 */
	private static final int DIALOG_PLAY_SERVICES_ERROR = 0;
	/**
	 * Request code for SettingsActivity; a RESULT_OK reply makes onActivityResult restart into
	 * MainLoginActivity.
	 */
	private static final int SETTING_ID = 215;



	/** Context**/
	private Context context;
	private FrameLayout content;
	private ImageView btnBackIcon;

	/***Database section ***/
	private DatabaseHelper dbHelper;
	private RestoDB db;
	/**
	 * Filled once by init through the lazy getters below; if DatabaseHelper throws, the exception
	 * is only logged and the remaining DAOs stay null.
	 */
	private Dao<Client,Integer> clientDao;
	private Dao<SocialInteraction,Integer> socialInteractionDao;
	private Dao<Review,Integer> reviewDao;
	private Dao<Reservation,Integer> reservationDao;
	private Dao<Campaign,Integer> campaignDao;

	/***User section***/
	private Client client;
	private GraphUser userFacebook;
	private User user;
	private Gson mGson;
	private Networking networking;
	private List<SocialInteraction> socialInteractions;

	/***Facebook section ***/
	protected static final int FACEBOOK_REQUEST = 64206;
	private Session session;
	/**
	 * Every Facebook session state change lands in updateView through this callback.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Read permissions asked for on Facebook login; email matters because getUser refuses an
	 * account that returns none.
	 */
	private static final List<String> PERMISSIONS = new ArrayList<String>() {
		{
			add("user_friends");
			add("public_profile");
			add("email");
		}
	};

	/***Tabs section***/
	private TextView tabTitleInfo;
	private TextView tabTitleList;
	private TextView tabTitleNetwork;
	private TextView tabTitleReviews;
	private TextView tabTitlePhotos;
	private LinearLayout login;

	private ViewPager viewPager;

	/***Google section ***/
	private boolean canPresentShareDialog;
	/**
	 * Loading overlay shown by the upload tasks in onPreExecute and hidden again in onPostExecute.
	 */
	private RelativeLayout progressDialogContainer;
	/**
	 * Appended to the Google photo URL in place of its last two characters, in
	 * getProfileInformation.
	 */
	private static final int PROFILE_PIC_SIZE = 100;
	/**
	 * Request code for Google resolution intents; onActivityResult reconnects the GoogleApiClient
	 * on its results.
	 */
	private static final int RC_SIGN_IN = 0;
	private static final int STATE_DEFAULT = 0;
	private static final int STATE_SIGN_IN = 1;
	/**
	 * While mSignInProgress holds this state, a resolution intent is already showing, so
	 * onConnectionFailed keeps the stored intent instead of overwriting it.
	 */
	private static final int STATE_IN_PROGRESS = 2;
	private static final String SAVED_PROGRESS = "sign_in_progress";
	private GoogleApiClient mGoogleApiClient;
	/**
	 * The latest resolution taken from onConnectionFailed; resolveSignInError launches it, or
	 * falls back to a dialog when it is null.
	 */
	private PendingIntent mSignInIntent;
	/**
	 * Error code of the last connection failure; onCreateDialog uses it to pick a Play services
	 * dialog or a plain message.
	 */
	private int mSignInError;
	private int mSignInProgress;
	private SignInButton mSignInButton;
	private LinearLayout progressContainer;
	private TextView googleLogin;
	private TextView fbLogin;
	private TextView meSignUp;
	private TextView meLogin;
	private  TextView headerTitle;
	private ImageView filterText;
	/**
	 * Holds the same value as Activity.RESULT_OK, which a support Fragment does not inherit.
	 */
	private static final int RESULT_OK = -1;

	/**
	 * Must be called before the fragment is shown and returns this, so a caller can write new
	 * profileFragment().init(...). The context given here is used only until onCreateView replaces
	 * it with the host activity.
	 */
	public profileFragment init(Context context,DatabaseHelper dbHelper,Client client){
		this.context = context;
		this.dbHelper =dbHelper;
		this.client = client;
		this.db = new RestoDB(context);
		// Each getter fetches its DAO from dbHelper only while the field is still null, so each
		// DAO is requested once here.
		try {
			this.clientDao = getClientDao();
			this.socialInteractionDao = getSocialInteractionDao();
			this.reviewDao = getReviewDao();
			this.reservationDao = getReservationDao();
			this.campaignDao = getCampaignDao();
		} catch (Exception e) {
			Log.e("", "", e);
		}
		// Byte arrays go to and from JSON as Base64 and dates use a pattern without a time zone;
		// the same instance encodes the client for upload and parses the server reply.
		mGson = new GsonBuilder()
		.registerTypeHierarchyAdapter(byte[].class,
				new ByteArrayToBase64TypeAdapter())
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
		this.networking = new Networking();
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.user_page,  container, false);
		// From here on, toasts and database work use the host activity as context.
		context= getActivity();

		// initialize UI
		InitUI(rootView);

		//update the user interface
		UpdateUI();

		// initialize facebook service and its login delegate
		InitFace(savedInstanceState);

		// initialize google service and its login delegate
		InitGooglePlus();

		return rootView;
	}

	/**
	 * Binds every view field and installs all click listeners; the tab titles share this
	 * fragment's onClick.
	 */
	private void InitUI(ViewGroup rootView){
		//user profile
		login = (LinearLayout) rootView.findViewById(R.id.login);
		content = (FrameLayout) rootView.findViewById(R.id.content);
		Log.i(getActivity().getPackageName(), "user profile fragment created");

		// Loading overlay shown while the user is being synced
		progressDialogContainer = (RelativeLayout) rootView.findViewById(R.id.dialog_loading_container);

		meLogin = (TextView) rootView.findViewById(R.id.me_login);
		// Login and sign-up both pass a "profile" flag inside a nested "bundle" extra and use
		// LOGIN_REQUEST, so a successful return from either reloads the client.
		meLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openLogin = new Intent(getActivity(),SimpleLoginActivity.class);
				Bundle bundle= new Bundle();
				bundle.putInt("profile", 1);
				openLogin.putExtra("bundle",bundle);
				startActivityForResult(openLogin,LOGIN_REQUEST);
			}
		});

		meSignUp = (TextView) rootView.findViewById(R.id.me_signup);
		meSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openLogin = new Intent(getActivity(),SimpleRegisterActivity.class);
				Bundle bundle= new Bundle();
				bundle.putInt("profile", 1);
				openLogin.putExtra("bundle",bundle);
				startActivityForResult(openLogin,LOGIN_REQUEST);
			}
		});

		//facebook
		fbLogin = (TextView) rootView.findViewById(R.id.fb_login);
		fbLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("", "login using facebook");
				onClickLogin();
			}
		});

		//google
		googleLogin = (TextView) rootView.findViewById(R.id.google_login);
		googleLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("", "login using google");
				googleAction();
			}
		});


		//header
		headerTitle = (TextView) rootView.findViewById(R.id.header_text);

		// The back icon is hidden on this screen; goBack only logs.
		rootView.findViewById(R.id.btn_back_icon).setVisibility(View.GONE);

		filterText = (ImageView) rootView.findViewById(R.id.filter_text);
		// The filter icon is reused to show a settings icon; showFilters opens SettingsActivity
		// for logged-in users.
		filterText.setImageDrawable(getResources().getDrawable(R.drawable.home_settings));

		tabTitleInfo = (TextView) rootView.findViewById(R.id.tab_title_info);
		tabTitleList = (TextView) rootView.findViewById(R.id.tab_title_lists);
		tabTitleNetwork = (TextView) rootView.findViewById(R.id.tab_title_network);
		tabTitleReviews = (TextView) rootView.findViewById(R.id.tab_title_reviews);
		tabTitlePhotos = (TextView) rootView.findViewById(R.id.tab_title_photos);

		// onClick has cases only for info, lists and reviews, so taps on the network and photos
		// titles fall to its default branch and change nothing.
		tabTitleInfo.setOnClickListener(this);
		tabTitleList.setOnClickListener(this);
		tabTitleNetwork.setOnClickListener(this);
		tabTitleReviews.setOnClickListener(this);
		tabTitlePhotos.setOnClickListener(this);

		viewPager = (ViewPager) rootView.findViewById(R.id.view_pager_user);
		progressContainer = (LinearLayout) rootView.findViewById(R.id.progress_container);
	}

	/**
	 * Builds a new adapter and new child fragments on each call, which is why every successful
	 * login calls it again: the pages are rebuilt around the current client.
	 */
	private void UpdateUI(){
		try {
			if(client != null){
				// if the user is not logged , we show the login view, else we show the fragments 

				login.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.VISIBLE);
				// Line breaks are removed and the name is trimmed, so a name like "Ana\n " shows
				// as "Ana"; a null name falls back to a generic string.
				if(client.Name != null)
					headerTitle.setText(client.Name.replace("\n", "").trim());
				else
					headerTitle.setText(getString(R.string.user));
				Log.i(getActivity().getPackageName(), "setting up viewpager");
				ArrayList<Fragment> userFragments = new ArrayList<Fragment>();

				// Page order 0 info, 1 lists, 2 reviews must match the indices used in
				// onPageSelected and in onClick.
				userFragments.add(new UserInfoFragment().init(client,clientDao,socialInteractionDao,reviewDao,reservationDao,campaignDao));
				userFragments.add(new UserListFragment().init(client, socialInteractionDao));
				userFragments.add(new UserReviewsFragment().init(client, reviewDao,networking,mGson));
				NewHomePagerAdapter userAdapter = new NewHomePagerAdapter(getChildFragmentManager(),userFragments);

				viewPager.setAdapter(userAdapter);
				// With only three pages, a limit of 3 keeps every page alive while the user
				// swipes.
				viewPager.setOffscreenPageLimit(3);
				viewPager.setCurrentItem(0);

				// Swipes keep the highlighted tab title in step with the visible page.
				viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						switch (position) {
						case 0:
							SelectTabOne();
							break;
						case 1:
							SelectTabTwo();
							break;
						case 2:
							SelectTabThree();
							break;
						default:
							break;
						}
					}

					@Override
					public void onPageScrolled(int position, float positionOffset,
							int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});

			}else{
				content.setVisibility(View.GONE);
				login.setVisibility(View.VISIBLE);
				headerTitle.setText(getString(R.string.profile));
			}

		} catch (Exception e) {
			Log.e(getActivity().getPackageName(), e.getMessage());
		}
	}


	//Database initilizing section
	private Dao<Client, Integer> getClientDao() throws SQLException {
		if (clientDao == null) {
			this.clientDao = dbHelper.getClientDao();
		}
		return clientDao;
	}

	private Dao<SocialInteraction,Integer> getSocialInteractionDao() throws SQLException{
		if(this.socialInteractionDao == null){
			this.socialInteractionDao = dbHelper.getSocialInteractionDao();
		}
		return this.socialInteractionDao;
	}

	private Dao<Review,Integer> getReviewDao() throws SQLException{
		if(this.reviewDao == null){
			this.reviewDao = dbHelper.getReviewDao();
		}

		return this.reviewDao;
	}

	private Dao<Reservation,Integer> getReservationDao() throws SQLException{
		if(this.reservationDao == null){
			this.reservationDao = dbHelper.getReservationDao();

		}
		return this.reservationDao;
	}

	private Dao<Campaign,Integer> getCampaignDao() throws SQLException{
		if(this.campaignDao == null){
			this.campaignDao = dbHelper.getCampaignDao();
		}
		return this.campaignDao;
	}

	//Facebook initilizing section
	private void InitFace(Bundle savedInstanceState){
		// start Facebook Login
		session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(getActivity(), null,
						statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(getActivity());
			}
			Session.setActiveSession(session);
			if (session.getState().equals(
					SessionState.CREATED_TOKEN_LOADED)) {
			}
		}
		// Computed once per view creation.
		canPresentShareDialog = FacebookDialog.canPresentShareDialog(
				getActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
	}

	//Google initilizing section
	private void InitGooglePlus(){
		mGoogleApiClient = buildGoogleApiClient();
	}

	/**
	 * Only builds the client; connecting waits until googleAction runs on the user's tap.
	 */
	private GoogleApiClient buildGoogleApiClient() {
		// When we build the GoogleApiClient we specify where connected and
		// connection failed callbacks should be returned, which Google APIs our
		// app uses and which OAuth 2.0 scopes our app requests.
		return new GoogleApiClient.Builder(getActivity())
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(Plus.API,
				Plus.PlusOptions.builder()
				.build())
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_title_info:
			SelectTabOne();
			viewPager.setCurrentItem(0);
			break;
		case R.id.tab_title_reviews:
			SelectTabThree();
			viewPager.setCurrentItem(2);
			break;
		case R.id.tab_title_lists:
			SelectTabTwo();
			viewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}


	/**
	 * Each Select method resets the three paged tabs to the default colours and then highlights
	 * only its own title.
	 */
	private void SelectTabThree(){
		ChangeMenuBackgroundColor();
		tabTitleReviews.setBackgroundColor(getResources().getColor(R.color.zhl));
		tabTitleReviews.setTextColor(Color.BLACK);
	}

	private void SelectTabTwo(){
		ChangeMenuBackgroundColor();
		tabTitleList.setBackgroundColor(getResources().getColor(R.color.zhl));
		tabTitleList.setTextColor(Color.BLACK);
	}

	private void SelectTabOne(){
		ChangeMenuBackgroundColor();
		tabTitleInfo.setBackgroundColor(getResources().getColor(R.color.zhl));
		tabTitleInfo.setTextColor(Color.BLACK);
	}

	/**
	 * Only the info, lists and reviews titles are reset; the network and photos titles keep
	 * whatever colours the layout gave them.
	 */
	private void ChangeMenuBackgroundColor (){
		tabTitleInfo.setBackgroundColor(getResources().getColor(R.color.tab_4_background));
		tabTitleInfo.setTextColor(Color.WHITE);

		tabTitleList.setBackgroundColor(getResources().getColor(R.color.tab_4_background));
		tabTitleList.setTextColor(Color.WHITE);

		tabTitleReviews.setBackgroundColor(getResources().getColor(R.color.tab_4_background));
		tabTitleReviews.setTextColor(Color.WHITE);
	}
	/**
	 * Settings are open only to a logged-in client; anyone else gets a toast asking them to log
	 * in.
	 */
	public void showFilters(View v){
		Log.i(v.getContext().getPackageName(), "filter btn user...");
		if(client != null){
			Intent settingTab = new Intent(getActivity(),SettingsActivity.class);
			startActivityForResult(settingTab,SETTING_ID);
		}else{
			Toast.makeText(context, R.string.log_in_setting,Toast.LENGTH_SHORT).show();

		}
	}

	public void goBack(View v){
		Log.i(v.getContext().getPackageName(), "back btn user...");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("", "resume to profile fragment");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Sends each result to the flow that started it, by request code.
		switch (requestCode) {
		case RC_SIGN_IN:
			// A result of -1 marks sign-in as under way, and anything else returns to the default
			// state. Any nonzero result reconnects unless a connection is already starting; a
			// cancel (0) leaves the client disconnected.
			if(resultCode == RESULT_OK){
				mSignInProgress = STATE_SIGN_IN;
			}
			else
				mSignInProgress = STATE_DEFAULT;

			if (resultCode != 0 && !mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
			break;

		case FACEBOOK_REQUEST:
			// The Facebook session must see the result first so it can finish opening; getUser
			// then asks for the profile with that session.
			Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, intent);
			this.getUser();
			break;
		case LOGIN_REQUEST:

			// Only RESULT_OK is acted on. The client is reloaded from the database as the first
			// row with IsLogged true; if no row matches, client becomes null and UpdateUI shows
			// the login panel.
			switch(resultCode){
			case RESULT_OK:
				Log.d("", "successfully logged in");
				try {
					client = clientDao.queryBuilder().where().eq("IsLogged", true).queryForFirst();
				} catch (SQLException e) {
					Log.e("", "", e);
				}
				UpdateUI();
				break;
			}
			break;
		case SETTING_ID:
			// A RESULT_OK reply from settings finishes the host activity and starts
			// MainLoginActivity, which restarts the app's flow.
			if (resultCode == RESULT_OK) {
				
				Toast.makeText(context, "restarting the app now", Toast.LENGTH_SHORT).show();
				getActivity().finish();
				startActivity(new Intent(getActivity(), MainLoginActivity.class));
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Without a network it only shows a toast. Otherwise it starts connecting, and the result
	 * arrives in onConnected or onConnectionFailed; resolveSignInError runs here only when the
	 * client is not in the middle of connecting.
	 */
	public void googleAction(){

		if(Helper.isNetworkAvailable(getActivity())){

			if (mGoogleApiClient != null) {
				mGoogleApiClient.connect();
			}
			if (!mGoogleApiClient.isConnecting()) {
				// We only process button clicks when GoogleApiClient is not transitioning
				// between connected and not connected.
				resolveSignInError();
			}
		}else{
			Toast.makeText(getActivity(),getString(R.string.no_internet_found), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Copies name, account email, photo URL and current location into the client, creating one if
	 * none is logged in, then starts getUserAsync to upload it. A null person only produces a
	 * toast.
	 */
	private void getProfileInformation(Person currentPerson) {
		try {
			if (currentPerson != null) {
				String personName = currentPerson.getDisplayName();
				String personPhotoUrl = currentPerson.getImage().getUrl();
				String personGooglePlusProfile = currentPerson.getUrl();

				String email = Plus.AccountApi.getAccountName(mGoogleApiClient);

				// replace the trailing size value of the photo url (sz=X)
				// with the wanted dimension
				personPhotoUrl = personPhotoUrl.substring(0,
						personPhotoUrl.length() - 2)
						+ PROFILE_PIC_SIZE;

				Log.e("", "Name: " + personName + ", plusProfile: "
						+ personGooglePlusProfile + ", email: " + email
						+ ", Image: " + personPhotoUrl);
				
				if(client == null)
					client =new Client();
				
				client.Name = personName;
				client.Email = email;
				client.IsLogged = true;
				client.PicturePath = personPhotoUrl;
				client.Ville = currentPerson.getCurrentLocation();

				new getUserAsync().execute();

			} else {
				Toast.makeText(getActivity(),
						"Person information is null", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* A helper method to resolve the current ConnectionResult error. */
	private void resolveSignInError() {
		if (mSignInIntent != null) {
			try {
				mSignInProgress = STATE_IN_PROGRESS;
				getActivity().startIntentSenderForResult(
						mSignInIntent.getIntentSender(), RC_SIGN_IN, null, 0, 0,
						0);
			} catch (IntentSender.SendIntentException e) {
				Log.i("",
						"Sign in intent could not be sent: "
								+ e.getLocalizedMessage());
				// The intent was canceled before it was sent. Attempt to connect to
				// get an updated ConnectionResult.
				mSignInProgress = STATE_SIGN_IN;
				mGoogleApiClient.connect();
			}
		} else {
			// Google Play services wasn't able to provide an intent. Some error
			// types allow resolution through a user-facing dialog.
			getActivity().showDialog(DIALOG_PLAY_SERVICES_ERROR);
		}
	}

	/** The dialog resolveSignInError asks the host activity for, as MainLoginActivity shows it. */
	public Dialog onCreateDialog(int id) {
		if (id != DIALOG_PLAY_SERVICES_ERROR)
			return null;
		if (GooglePlayServicesUtil.isUserRecoverableError(mSignInError)) {
			return GooglePlayServicesUtil.getErrorDialog(mSignInError, getActivity(), RC_SIGN_IN,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Log.e("", "Google Play services resolution cancelled");
							mSignInProgress = STATE_DEFAULT;
						}
					});
		}
		return new AlertDialog.Builder(getActivity()).setMessage(R.string.play_services_error)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.e("", "Google Play services error could not be resolved: " + mSignInError);
						mSignInProgress = STATE_DEFAULT;
					}
				}).create();
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.i("", "onConnected");
		Person currentUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		getProfileInformation(currentUser);
		mSignInProgress = STATE_DEFAULT;
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Asks to reconnect as soon as the connection is suspended.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i("", "onConnectionFailed: ConnectionResult.getErrorCode() = "
				+ result.getErrorCode());

		if (mSignInProgress != STATE_IN_PROGRESS) {
			// We do not have an intent in progress so we should store the latest
			// error resolution intent for use when the sign in button is clicked.
			mSignInIntent = result.getResolution();
			mSignInError = result.getErrorCode();

			try {
				switch (mSignInError) {

				case ConnectionResult.SERVICE_MISSING:
					resolveSignInError();
					break;
				case ConnectionResult.SIGN_IN_REQUIRED:
					mSignInProgress = STATE_IN_PROGRESS;
					getActivity().startIntentSenderForResult(
							result.getResolution().getIntentSender(),
							RC_SIGN_IN, null, 0, 0, 0);
					break;
				default:
					break;
				}
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent. Return to the default
				// state and attempt to connect to get an updated ConnectionResult.
				mSignInProgress = STATE_DEFAULT;
				mGoogleApiClient.connect();
			}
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
	 * Class implementing callback of user's login
	 */
	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			updateView();
		}

	}

	/**
	 * Sends a Graph "me" request for the current session. The callback drops the answer if the
	 * active session has changed in the meantime, and it refuses users without an email. Otherwise
	 * it fills the client with name, email, access token and a large Graph picture URL, then
	 * uploads it with getUserAsync.
	 */
	private void getUser() {
		if (session != null) {
			Request request = Request.newMeRequest(session,
					new Request.GraphUserCallback() {
						// callback after Graph API response with user
						// object
						@Override
						public void onCompleted(GraphUser mUser,
								Response response) {
							if (session == Session.getActiveSession()) {
								if (mUser != null) {
									userFacebook = mUser;

									try {
										// The server knows its users by e-mail: an account that gives none cannot log in.
										if (mUser.asMap().get("email") == null) {
											Toast.makeText(context, R.string.email_blank_error, Toast.LENGTH_SHORT).show();
											return;
										}

										if(client == null)
											client =new Client();
										
										client.Name = mUser.getName();
										client.Email = mUser.asMap().get("email").toString();
										client.IsLogged = true;
										// The Facebook access token is kept on the client so it is
										// posted to the server along with the profile.
										client.Token = session.getAccessToken();
										client.PicturePath = "https://graph.facebook.com/" +mUser.getId()+ "/picture?type=large";


										new getUserAsync().execute();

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

	//This method is updating user interface
	private void updateView() {
		session = Session.getActiveSession();
		if (session.isOpened()) {
			getUser();
		} else {
			fbLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(!Helper.isNetworkAvailable(context) && !Helper.isMobileNetworkAvailable(context))
						Toast.makeText(context, "Wifi is not enabled or 3G not enabled", Toast.LENGTH_SHORT).show();
					else
						onClickLogin();
				}
			});
		}
	}

	//This method is setting facebook's callback
	private void onClickLogin() {
		
		if (Helper.isNetworkAvailable(context)) {

			Session.OpenRequest request = new Session.OpenRequest(this);
			request.setPermissions(PERMISSIONS);
			request.setCallback(statusCallback);
			session = Session.getActiveSession();

			if (!session.isOpened() && !session.isClosed()) {
				try {
					session.openForRead(request);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				Session.openActiveSession(getActivity(), true, statusCallback);

			}
		} else {
			Toast.makeText(context,
					"Connection error Please try to connect to the internet!",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	//A sync task that uploads user's information to the server
	private class SyncUser  extends AsyncTask<String, Void, Integer> {

		private String url = "https://203.0.113.10/resto/Api/RestoApi/SimpleRegister";
		private boolean isNewUser;

		public SyncUser(boolean isNew){
			this.isNewUser = isNew;
		}

		@Override
		protected void onPreExecute() {
			progressDialogContainer.setVisibility(View.VISIBLE);
			progressDialogContainer.invalidate();


		}


		@Override
		protected Integer doInBackground(String... urls) {
			// execute must be given at least one string, the picture URL.
			String urldisplay = urls[0];

			Bitmap picture = null;

			StatusLine result = null;
			try {
				InputStream in = new java.net.URL(urldisplay).openStream();
				picture = BitmapFactory.decodeStream(in);
				user.setPicture(picture);

				UserToSend toSend = new UserToSend();
				toSend.Email = user.getEmail();
				toSend.Token = user.getToken();
				toSend.Name = user.getName();
				toSend.UserPicture =  Helper.BitmapToStr(user.getPicture());
				toSend.AccountType = 1;

				Gson gson = new Gson();
				Log.i(context.getPackageName(), "syncing user " + toSend.Name);
				result =this.PostData(url, gson.toJson(toSend));



			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}

			// -1 stands for any failure before a response arrived, since every exception above is
			// caught and only logged.
			return result != null ? result.getStatusCode() : -1;
		}

		/**
		 * Posts the JSON body as UTF-8 with JSON headers and returns the status line, or null when
		 * there is no response.
		 */
		public StatusLine PostData(String path, String postData)
				throws Exception {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httpost = new HttpPost(Helper.ServerUrl(path));
			StringEntity se = new StringEntity(postData,"UTF-8");

			httpost.setEntity(se);
			httpost.setHeader("Accept", "application/json");
			httpost.setHeader("Content-type", "application/json");
			httpost.setHeader("Accept-Encoding", "gzip");
			httpost.setHeader("Cache-Control", "no-cache");

			HttpResponse response = httpclient.execute(httpost);

			if (response != null)
				return response.getStatusLine();

			return null;
		}


		@Override
		protected void onPostExecute(Integer result) {
			progressDialogContainer.setVisibility(View.GONE);
			progressDialogContainer.invalidate();

			// Only 200 stores the user; every other code just hides the overlay.
			switch (result) {
			case HttpStatus.SC_OK:
				try {
					db.open();

					if(isNewUser){
						db.CreateUser(user);
						Toast.makeText(context,"Welcome "+user.getName(),Toast.LENGTH_SHORT).show();
					}else{
						db.updateUser(user);
						Toast.makeText(context,"Welcome back "+user.getName(),Toast.LENGTH_SHORT).show();
					}
					db.close();
				} catch (Exception e) {
					Log.e("", "",e);
				}
				UpdateUI();
				break;
			default:
				break;
			}
		}
	}

	//Doing a backgroud job for getting and user uplading it through asynchronous task.

	private class getUserAsync  extends AsyncTask<String, Void, Integer> {

		private String url = "https://203.0.113.10/resto/Api/RestoApi/SimpleRegister";

		public getUserAsync(){
		}

		@Override
		protected void onPreExecute() {
			progressDialogContainer.setVisibility(View.VISIBLE);
			progressDialogContainer.invalidate();
		}


		@Override
		protected Integer doInBackground(String... strings) {

			Bitmap picture = null;
			try {
				// The download is skipped for a null or empty path, and a failed download leaves
				// picture null; the upload still runs either way.
				if(client.PicturePath != null && client.PicturePath.length() > 0){
					try {
						//You need to add Internet permission to be able to download file from server
						URL url = new URL(Helper.ServerUrl(client.PicturePath));
						URLConnection ucon = url.openConnection();

						//Define InputStreams to read from the URLConnection.
						InputStream is = ucon.getInputStream();
						// Reads one byte at a time into a growable buffer that starts at 128
						// bytes, then decodes the whole array at once.
						BufferedInputStream bis = new BufferedInputStream(is, 128);

						//Read bytes to the Buffer until there is nothing more to read(-1).
						ByteArrayBuffer baf = new ByteArrayBuffer(128);
						int current = 0;
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}

						picture = BitmapFactory.decodeByteArray(baf.toByteArray(), 0, baf.length());
					} catch (Exception e) {
						Log.e("", e.getMessage());
					}
				}
			} catch (Exception e) {
				Log.e("","",e);
			}

			try {

				// The picture is sent as a string built by Helper.BitmapToStr, and the account
				// type is fixed at 1.
				client.UserPicture =  Helper.BitmapToStr(picture);
				client.AccountType = 1;
				String clientStr =networking.PostData(url, mGson.toJson(client));
				if(networking.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					// The server's JSON replaces the local client; local-only fields such as
					// IsLogged, the bitmap and the picture bytes are set again afterwards, and
					// createOrUpdate saves the row.
					client = mGson.fromJson(clientStr, Client.class);
					if(client != null){
						client.IsLogged = true;
						client.PictureBmp=picture;
						client.Picture = picture != null ? Helper.BitmapToArray(picture) : null;
						clientDao.createOrUpdate(client);
					}else{
						// A reply that parses to null becomes 417, which onPostExecute treats as a
						// failed login.
						return HttpStatus.SC_EXPECTATION_FAILED;
					}
				}
			} catch (Exception e) {
				Log.e("","",e);
			}

			// Otherwise returns the status of the last request networking made, so a non-200 reply
			// reaches onPostExecute unchanged.
			return networking.getStatusLine().getStatusCode();
		}


		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The user has left the screen: nothing to show the profile in.
			if (getActivity() == null)
				return;
			progressDialogContainer.setVisibility(View.GONE);
			progressDialogContainer.invalidate();

			// 200 and 201 both count as success and rebuild the screen around the new client; any
			// other code leaves the login panel in place.
			switch (result) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
				Log.d("", "login successfully");
				UpdateUI();
				break;
			default:
				Log.e("", "can't login");
				break;
			}
		}
	}

}

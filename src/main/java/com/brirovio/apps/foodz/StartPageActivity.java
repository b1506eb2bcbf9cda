/*
 * Runs the home screen: a pager of five fragments that cannot be swiped and is switched by tab
 * views, plus buttons that open other screens for the selected city. onCreate opens the ORMLite
 * helper and looks up the logged-in client. It sets the locale from that client and then builds
 * the UI, whose fragments share the helper, the DAOs and the client. Each tab handler recolors the
 * tabs, shrinks or grows the logo and slides the tab containers before changing page. Back
 * presses, activity results and dialogs are handed to the home or profile fragment first.
 */
package com.brirovio.apps.foodz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirovio.apps.foodz.fragments.home.addFragment;
import com.brirovio.apps.foodz.fragments.home.featuredFragment;
import com.brirovio.apps.foodz.fragments.home.homeFragment;
import com.brirovio.apps.foodz.fragments.home.nearbyFragment;
import com.brirovio.apps.foodz.fragments.home.profileFragment;
import com.brirovio.apps.foodz.model.Campaign;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.Ville;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.pagers.NewHomePagerAdapter;
import com.brirovio.apps.foodz.utils.NoSwipeViewPager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.sql.SQLException;
import java.util.ArrayList;

public class StartPageActivity extends FragmentActivity {

	private NewHomePagerAdapter _adapter;
	private NoSwipeViewPager swipeViewPager;
	private ViewPager viewPager;

	private homeFragment homeFragment;
	private profileFragment profilFragment;
	private nearbyFragment nearbyFragment;
	private featuredFragment featuredFragment;
	private addFragment addFragment;

	private LinearLayout homeLogo;
	private TextView logoTextView;

	private LinearLayout tab1, tab2, tab3, tab4, tab5;

	private LinearLayout tab2c, tab3c, tab4c, tab5c;

	private LinearLayout homeTabs;
	private boolean isHome;
	/**
	 * Length in milliseconds of every logo and tab-container animation in this class.
	 */
	private final static int DURATION = 100;
	public static final int TRANSLATE_X_BY = 30;
	private static int i = 0;

	private DatabaseHelper dbHelper;
	private Dao<Client, Integer> clientDao;
	private Dao<Ville, Integer> villeDao;
	private Client client;
	private Ville ville;
	private Context context;

	private LinearLayout progressContainer;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The tabs are made anew in initUi with their data: the system's copies of the old ones,
		// made without init, are not restored in their place.
		super.onCreate(null);
		try {
			getDbHelper();
			getClientDao();
			getVilleDao();
			// Takes the first client whose IsLogged column is true; with none, client stays null
			// and the locale is left alone. Language 0 selects French and any other value selects
			// en-us.
			client = clientDao.queryBuilder().where().eq("IsLogged", true).queryForFirst();
			if(client != null){
				if(client.Language == 0){
					Helper.setLocale("fr", getBaseContext());
				}else{
					Helper.setLocale("en-us", getBaseContext());
				}
			}
		} catch (Exception e) {
			// A failure is only logged and the layout still loads, so client, or a DAO whose
			// lookup threw, can stay null.
			Log.e("", "", e);
		}
		// Inflated after the locale step so that the layout is built once that step has run.
		setContentView(R.layout.homenew);

		initUi();
	}

	

	@SuppressWarnings("deprecation")
	private void initUi() {
		swipeViewPager = (NoSwipeViewPager) findViewById(R.id.home_pager);
		homeLogo = (LinearLayout) findViewById(R.id.home_logo);
		logoTextView = (TextView) findViewById(R.id.logo_text_view);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Qarmic_sans_Abridged.ttf");
		logoTextView.setTypeface(font);
		homeTabs = (LinearLayout) findViewById(R.id.home_tabs);
		tab1 = (LinearLayout) findViewById(R.id.tab1);
		tab2c = (LinearLayout) findViewById(R.id.tab2_container);
		tab3c = (LinearLayout) findViewById(R.id.tab3_container);
		tab4c = (LinearLayout) findViewById(R.id.tab4_container);
		tab5c = (LinearLayout) findViewById(R.id.tab5_container);
		tab2 = (LinearLayout) findViewById(R.id.tab2);
		tab3 = (LinearLayout) findViewById(R.id.tab3);
		tab4 = (LinearLayout) findViewById(R.id.tab4);
		tab5 = (LinearLayout) findViewById(R.id.tab5);

		// Must come after every tab view above is found, since tab1 animates homeLogo and the tab
		// containers and recolors tabs 2 to 5.
		tab1(null);

		// A pivot at the top-left corner makes the scale animations shrink and grow the logo
		// toward that corner.
		ViewHelper.setPivotX(homeLogo, 0);
		ViewHelper.setPivotY(homeLogo, 0);
		isHome = true;
		
		Display display = getWindowManager().getDefaultDisplay();
		// Uses the deprecated getHeight, hence the suppression; the pixel height is only handed to
		// the home fragment.
		int screenHeight = display.getHeight();
		
		homeFragment = new homeFragment().init(getApplicationContext(), handler, screenHeight, dbHelper, villeDao, client);
		profilFragment = new profileFragment().init(this.getApplicationContext(), dbHelper, client);
		nearbyFragment = new nearbyFragment().init(this, dbHelper);
		featuredFragment = new featuredFragment().init(this.getApplicationContext(), dbHelper);
		addFragment = new addFragment().init(client);

		// The list order fixes the page indices: 0 home, 1 nearby, 2 profile, 3 featured, 4 add.
		// So tab3 selecting item 2 shows the profile fragment.
		ArrayList<Fragment> listFrag = new ArrayList<Fragment>();

		listFrag.add(homeFragment);
		listFrag.add(nearbyFragment);
		listFrag.add(profilFragment);
		listFrag.add(featuredFragment);
		listFrag.add(addFragment);

		_adapter = new NewHomePagerAdapter(getSupportFragmentManager(), listFrag);

		swipeViewPager.setAdapter(_adapter);
		swipeViewPager.setCurrentItem(0);

	}

	

	/**
	 * Created when the activity is built, so it posts to the main thread's looper; the home
	 * fragment receives it through init.
	 */
	private Handler handler = new Handler();
	public Runnable ViewPagerVisibleScroll;

	private DatabaseHelper getDbHelper() {
		if (dbHelper == null) {
			// the context field is never assigned, so the activity itself is used
			dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return dbHelper;
	}

	/**
	 * Reads the dbHelper field directly, so getDbHelper must have run first or this throws a
	 * NullPointerException; getVilleDao has the same precondition.
	 */
	private Dao<Client, Integer> getClientDao() throws SQLException {

		if (clientDao == null) {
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
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		// Back first closes the home fragment's city panel if it is open. Otherwise it returns to
		// page 0 from any other page, and only on page 0 does the default back behaviour run.
		if (homeFragment.cityOpen) {
			homeFragment.CloseAnimaion();
		} else {
			if (swipeViewPager != null && swipeViewPager.getCurrentItem() > 0) {
				tab1(null);
			} else {
				super.onBackPressed();

			}
		}
	}

	@Override
	protected void onStart() {
		// Set before super.onStart on every start, including a return from another screen.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onStart();
	}

	public void tab1(View v) {
		// Grows the logo back to full size. It is made visible when the animation starts because
		// closeLogoAnimation leaves it GONE.
		ViewPropertyAnimator.animate(homeLogo).setDuration(DURATION).scaleX(1.0f).scaleY(1.0f).setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				homeLogo.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		})

		.start();

		isHome = true;
		// Tab 1 has no background change of its own, so clearing tabs 2 to 5 to font_color leaves
		// none marked black.
		commonColor();
		
		// The staggered offsets of 40, 20, 10 and 0 pixels push the later tab containers right by
		// smaller amounts while the logo is shown.
		ViewPropertyAnimator.animate(tab2c).setDuration(DURATION).translationX(40f).start();
		ViewPropertyAnimator.animate(tab3c).setDuration(DURATION).translationX(20f).start();
		ViewPropertyAnimator.animate(tab4c).setDuration(DURATION).translationX(10f).start();
		ViewPropertyAnimator.animate(tab5c).setDuration(DURATION).translationX(0f).start();

		swipeViewPager.setCurrentItem(0);

	}

	/**
	 * Tabs 2 to 5 follow one pattern: the other three get font_color, the pressed tab gets black,
	 * the logo closes while isHome is set, and the pager moves to that tab's index (1 to 4).
	 */
	public void tab2(View v) {
		tab3.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab4.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab5.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab2.setBackgroundColor(getResources().getColor(R.color.black));
		if (isHome) {
			closeLogoAnimation();
		}
		// The null check makes a press before initUi finds the pager only recolor the tabs.
		if (swipeViewPager != null) {
			swipeViewPager.setCurrentItem(1);
		}
	}

	public void tab3(View v) {

		tab2.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab4.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab5.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab3.setBackgroundColor(getResources().getColor(R.color.black));

		if (isHome) {
			closeLogoAnimation();
		}
		if (swipeViewPager != null) {
			swipeViewPager.setCurrentItem(2);
		}
	}

	public void tab4(View v) {

		tab2.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab3.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab5.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab4.setBackgroundColor(getResources().getColor(R.color.black));

		if (isHome) {
			closeLogoAnimation();
		}
		if (swipeViewPager != null) {
			swipeViewPager.setCurrentItem(3);
		}

	}

	public void tab5(View v) {

		tab2.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab3.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab4.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab5.setBackgroundColor(getResources().getColor(R.color.black));

		if (isHome) {
			closeLogoAnimation();
		}
		if (swipeViewPager != null) {
			swipeViewPager.setCurrentItem(4);
		}

	}

	public void logoClick(View v) {
		tab1(v);
	}

	private void commonColor() {
		tab2.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab3.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab4.setBackgroundColor(getResources().getColor(R.color.font_color));
		tab5.setBackgroundColor(getResources().getColor(R.color.font_color));
	}

	/**
	 * The language is added only when a client was found; without it StepOneActivity reads 0 and
	 * uses French. If no ville is marked Selected, reading selectedVille.Name throws, the catch
	 * logs it and the bundle goes without a name, so step one's first choice will then refuse with
	 * a toast.
	 */
	public void goToStep1(View v) {

		Bundle bundle = new Bundle();
		if(client != null){
			bundle.putInt(Helper.LANGUAGE_VALUE, client.Language);
		}
		try {
			Ville selectedVille = villeDao.queryBuilder().where().eq("Selected", true).queryForFirst();
			bundle.putString("RegionOrVille_name", selectedVille.Name);
		} catch (Exception e) {
			Log.e("", "", e);
		}

		// LAUNCH STEP ONE PAGE
		Intent stepOneIntent = new Intent(StartPageActivity.this, StepOneActivity.class);
		stepOneIntent.putExtra("bundle", bundle);
		startActivity(stepOneIntent);

	}

	private void closeLogoAnimation() {
		// Shrinks the logo to zero scale and sets it GONE when the animation ends, which frees its
		// layout space. All four tab containers shift to -10 pixels.
		ViewPropertyAnimator.animate(homeLogo).setDuration(DURATION).scaleX(0.0f).scaleY(0.0f).setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				homeLogo.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		})

		.start();
		ViewPropertyAnimator.animate(tab2c).setDuration(DURATION).translationX(-10).start();
		ViewPropertyAnimator.animate(tab3c).setDuration(DURATION).translationX(-10).start();
		ViewPropertyAnimator.animate(tab4c).setDuration(DURATION).translationX(-10).start();
		ViewPropertyAnimator.animate(tab5c).setDuration(DURATION).translationX(-10).start();

	}

	/**
	 * This method and the three after it differ only in the Type value, 1 to 4, that
	 * TopRestaurantActivity receives. The selected ville's name is added only if such a row
	 * exists, and a query error is printed and skipped.
	 */
	public void goTopRestaurantAction(View v) {
		Intent goToList = new Intent(StartPageActivity.this, TopRestaurantActivity.class);
		Bundle bundle = new Bundle();
		Ville village = null;
		try {
			village = getVilleDao().queryBuilder().where().eq("Selected", true).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(village != null){
			bundle.putString("RegionOrVille_name", village.Name);
		}
		bundle.putInt("Type", 1);
		goToList.putExtra("bundle", bundle);
		startActivity(goToList);
	}

	public void goFoodieAction(View v){
		Intent goToList = new Intent(StartPageActivity.this, TopRestaurantActivity.class);
		Bundle bundle = new Bundle();
		Ville village = null;
		try {
			village = getVilleDao().queryBuilder().where().eq("Selected", true).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(village != null){
			bundle.putString("RegionOrVille_name", village.Name);
		}
		bundle.putInt("Type", 2);
		goToList.putExtra("bundle", bundle);
		startActivity(goToList);
	}
	
	public void goFridyAction(View v) {
		Intent goToList = new Intent(StartPageActivity.this, TopRestaurantActivity.class);
		Bundle bundle = new Bundle();
		Ville village = null;
		try {
			village = getVilleDao().queryBuilder().where().eq("Selected", true).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(village != null){
			bundle.putString("RegionOrVille_name", village.Name);
		}
		bundle.putInt("Type", 3);
		goToList.putExtra("bundle", bundle);
		startActivity(goToList);
	}

	public void goFourFiveStarAction(View v) {
		Intent goToList = new Intent(StartPageActivity.this, TopRestaurantActivity.class);
		Bundle bundle = new Bundle();
		Ville village = null;
		try {
			village = getVilleDao().queryBuilder().where().eq("Selected", true).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(village != null){
			bundle.putString("RegionOrVille_name", village.Name);
		}
		bundle.putInt("Type", 4);
		goToList.putExtra("bundle", bundle);
		startActivity(goToList);
	}
	
	public void goRestoFromCampaign(Campaign curCampaign) {
		// A null campaign does nothing; otherwise only the campaign Id is passed, under "ID".
		if(curCampaign != null){
			Intent detailCampaignIntent = new Intent(StartPageActivity.this, CampaignDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("ID", curCampaign.Id);
			detailCampaignIntent.putExtra("bundle", bundle);
			startActivity(detailCampaignIntent);
		}
	}
	
	/**
	 * Same ville lookup as the restaurant-list actions but with no Type, and it opens
	 * EventsActivity.
	 */
	public void goCurrentEvent(View v){
		Intent goToEvent= new Intent(StartPageActivity.this, EventsActivity.class);
		Bundle bundle = new Bundle();
		Ville village = null;
		try {
			village = getVilleDao().queryBuilder().where().eq("Selected", true).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(village != null){
			bundle.putString("RegionOrVille_name", village.Name);
		}
		goToEvent.putExtra("bundle", bundle);
		startActivity(goToEvent);
	}
	
	
	/**
	 * Click handlers named in the layout land on the activity, so this method and showFilters pass
	 * them to the profile fragment when it exists.
	 */
	public void goBack(View v){
		if(profilFragment != null){
			profilFragment.goBack(v);
		}
	}
	
	public void showFilters(View v){
		if(profilFragment != null){
			profilFragment.showFilters(v);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are handed to the profile fragment before the superclass handles them.
		if(profilFragment != null){
			profilFragment.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The profile fragment's Google sign-in shows its Play-services error dialog through showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return profilFragment != null ? profilFragment.onCreateDialog(id) : null;
	}
}

/*
 * Runs the first of two choice steps: it reads a ville name and a language from the "bundle" extra
 * and sets the locale before inflating its layout. Each choice handler writes a "choice" number
 * into one shared bundle. Choice 1 opens the restaurant list straight away and needs a non-empty
 * ville name. Choices 2 to 4 open StepTwoActivity with the bundle.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class StepOneActivity extends Activity {

	private String villeName;
	private Intent stepTwoIntent;
	
	// HELPER VARIABLES : BUNDLE TO PASS ARGUMENTS
	private Bundle choiceBundle;
	private LinearLayout btnSlide;
	private TextView headerText, headerSubtitle;
	private int Language;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("bundle");
			if (bundle != null) {
				villeName = bundle.getString("RegionOrVille_name");
				// getInt returns 0 when the key is missing, so a sender that omits the language
				// gets French.
				Language = bundle.getInt(Helper.LANGUAGE_VALUE);
			}
		}
		try {
			if(Language == 0){
				Helper.setLocale("fr", getBaseContext());
			}else{
				Helper.setLocale("en-us", getBaseContext());
			}
		} catch (Exception e) {
			Log.e("", "", e);
		}
		setContentView(R.layout.row_step_one);

		btnSlide = (LinearLayout)findViewById(R.id.btn_slide);
		btnSlide.setVisibility(LinearLayout.INVISIBLE);
		
		headerText = (TextView)findViewById(R.id.header_text);
		headerText.setText(getString(R.string.step_1_of_2));

		headerSubtitle = (TextView)findViewById(R.id.header_subtitle);
		headerSubtitle.setVisibility(TextView.VISIBLE);
		headerSubtitle.setText(getString(R.string.step_1_of_2_detail));

		stepTwoIntent = new Intent(StepOneActivity.this, StepTwoActivity.class);
		// One bundle is reused for every press. If choice 1 ran and the user comes back, its name
		// and location_type entries stay in the bundle sent for choices 2 to 4.
		choiceBundle = new Bundle();
	}

	// HOME STEP ONE FUNCTIONNALITIES



	public void firstChoice(View v) {
		
		// A null or empty name, as when the sender found no selected ville, shows a toast instead
		// of opening the list.
		if (villeName != null && villeName.length() > 0) {
			choiceBundle.putInt("choice", 1);
			choiceBundle.putString("RegionOrVille_name", villeName);
			choiceBundle.putString("location_type", "is_ville");

			// LAUNCH LIST RESTAURANT ACTIVITY
			Intent listRestoDirict = new Intent(StepOneActivity.this,
					ListRestaurantActivity.class);
			listRestoDirict.putExtra("bundle", choiceBundle);
			startActivity(listRestoDirict);
			
		} else {
			Toast.makeText(StepOneActivity.this, "please select ville first",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void secondChoice(View v) {
		choiceBundle.putInt("choice", 2);
		
		// LAUNCH STEP TWO PAGE
		stepTwoIntent.putExtra("bundle", choiceBundle);
		startActivity(stepTwoIntent);

	}

	public void thirdChoice(View v) {
		choiceBundle.putInt("choice", 3);
		
		// LAUNCH STEP TWO PAGE
		stepTwoIntent.putExtra("bundle", choiceBundle);
		startActivity(stepTwoIntent);

	}

	public void forthChoice(View v) {
		choiceBundle.putInt("choice", 4);
		
		// LAUNCH STEP TWO PAGE
		stepTwoIntent.putExtra("bundle", choiceBundle);
		startActivity(stepTwoIntent);

	}

	public void goBack(View v){
		// Uses the superclass back behaviour, which finishes this activity.
		super.onBackPressed();
	}
	
	public void showFilters(View v) {
		Toast.makeText(StepOneActivity.this, "show filters",
				Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onStart() {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onStart();
	}
}

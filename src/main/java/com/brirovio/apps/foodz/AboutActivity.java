/*
 * Shows an about screen that slides in from the right when first created and slides back out
 * before it finishes. onCreate sets the locale from the logged-in client's Language (0 gives
 * French, anything else English), then inflates the layout, reads the screen width in initUi and,
 * only on a fresh start, schedules the entry slide. The screen width stored by initUi is used by
 * both the entry and exit slides, so initUi must run before either. The back key and the back
 * button both go through closeScreen, which finishes only when the slide-out ends.
 */
package com.brirovio.apps.foodz;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.sql.SQLException;

public class AboutActivity extends Activity {

    private int screenWidth;
    private LinearLayout root;
    private TextView headerText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any exception from this lookup or from reading Language is logged, and the locale is
            // left unchanged.
            Client user = getClientDao().queryBuilder().where().eq("IsLogged", true).queryForFirst();
            if (user.Language == 0) {
                Helper.setLocale("fr", getBaseContext());
            } else {
                Helper.setLocale("en-us", getBaseContext());
            }
        } catch (Exception e) {
            Log.e("", "", e);
        }
        // Runs after the locale step, so any locale change is already in place when the layout is
        // inflated.
        setContentView(R.layout.about_activity_layout);
        initUi();
        // A restored activity has a saved state and skips the slide-in.
        initAnimation(savedInstanceState);
    }

    private DatabaseHelper getDbHelper() {
        return OpenHelperManager.getHelper(this, DatabaseHelper.class);
    }

    private Dao<Client, Integer> getClientDao() throws SQLException {
        return getDbHelper().getClientDao();
    }

    private void initUi() {
        headerText = (TextView) findViewById(R.id.header_text);
        headerText.setText("About");
        findViewById(R.id.btn_slide).setVisibility(View.GONE);
        Display d = getWindowManager().getDefaultDisplay();
        screenWidth = d.getWidth();
        root = (LinearLayout) findViewById(R.id.root);
    }

    private void initAnimation(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            final ViewTreeObserver observer = root.getViewTreeObserver();
            // Waits for the pre-draw pass, when root is laid out but not yet drawn, so it can be
            // moved off-screen before the first frame.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself so the slide runs once, not on every redraw.
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                    runEnterAnimation();
                    return true;
                }
            });
        }
    }

    private void runEnterAnimation() {
        // Starts root one full screen width to the right (for example 720 px on a 720-wide
        // display), then animates it back to 0 over 300 ms.
        ViewHelper.setTranslationX(root, screenWidth);
        ViewPropertyAnimator.animate(root).setDuration(300).translationX(0).start();
    }

    public void closeScreen(View v) {
        // finish is called from onAnimationEnd, so the activity stays open until the slide-out
        // completes.
        ViewPropertyAnimator.animate(root).setDuration(300).translationX(screenWidth).setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
            }
            @Override public void onAnimationEnd(Animator animation) {
                finish();
            }
            @Override public void onAnimationCancel(Animator animation) {
            }
            @Override public void onAnimationRepeat(Animator animation) {
            }
        }).start();
        // Passing 0,0 turns off the system window animation so that only the slide is seen.
        overridePendingTransition(0,0);
    }

    public void goBack(View v) {
        closeScreen(null);
    }

    /**
     * The back key uses the same slide-out instead of an immediate finish.
     */
    @Override public void onBackPressed() { goBack(null);}

    @Override public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }

}

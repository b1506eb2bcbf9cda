/*
 * Shows one restaurant's detail tab. init stores the restaurant, context and event flag, and
 * onCreateView then inflates the layout and fills it: name, address, rating with a colour band by
 * score, review count, rate icon by favourite state, feature labels, cuisine, hours, cost and
 * tags. setFavorite later swaps the rate icon and needs the view, since imgRateAction is only set
 * in onCreateView.
 */
package com.brirovio.apps.foodz.fragments.detail;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.model.Restaurant;

/**
 * sub fragment showing restaurant information like restaurant note, address, etc..
 */
public class infoFragment extends Fragment {
    private LinearLayout homeCities;

    private TextView restoName;
    private TextView restAddress;
    private TextView restRating;
    private TextView restVote;
    private LinearLayout restNoteContainer;
    private ImageView imgRateAction;
    private TextView HomeDeliv;
    private TextView DineIn;
    private TextView Bar;
    private TextView Vegeta;
    private TextView cuisines;
    private TextView timings;

    private TextView ctf;
    private TextView facilities;
    private EditText editText;
    private Restaurant resto;
    private Context context;
    private LinearLayout actionReservation;
    private LinearLayout actionEvent;
    private boolean isEvent;
    private LinearLayout cadrsContainer;


    /**
     * save all data on class variable and return instance of this fragment
     */
    public infoFragment init(Restaurant resto, boolean isEvent, Context context){

        // Must run before the view is created, because onCreateView dereferences resto and context
        // with no null check.
        this.resto = resto;
        this.context = context;
        this.isEvent = isEvent;
        // Returns this so the call can be chained onto the constructor.
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false; the fragment framework attaches the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.restaurant_tab_info, container, false);


        this.editText = (EditText) rootView.findViewById(R.id.home_search_text);


        this.homeCities = (LinearLayout) rootView.findViewById(R.id.home_cities);

        this.actionEvent = (LinearLayout) rootView.findViewById(R.id.action_photo);

        // The event action row is shown only when init received isEvent true.
        if(isEvent) {
            this.actionEvent.setVisibility(View.VISIBLE);
        } else {
            this.actionEvent.setVisibility(View.GONE);
        }

        this.actionReservation = (LinearLayout) rootView.findViewById(R.id.action_list);

        // IsReservation is a boxed Boolean, so null is tested first and treated as false; the same
        // test picks the reservation icon below.
        if(resto.IsReservation != null && resto.IsReservation) {
            this.actionReservation.setVisibility(View.VISIBLE);
        } else {
            this.actionReservation.setVisibility(View.GONE);
        }
        this.restoName = (TextView)rootView.findViewById(R.id.rest_name);
        this.restAddress = (TextView)rootView.findViewById(R.id.rest_full_address);
        this.restRating = (TextView)rootView.findViewById(R.id.rest_rating_user);
        this.restVote = (TextView)rootView.findViewById(R.id.rest_votes_taptorate);

        this.restNoteContainer = (LinearLayout)rootView.findViewById(R.id.rest_rating_container);
        // resto.Note must not be null, since it is unboxed in every comparison below.
        Double note = resto.Note;
        restoName.setText(resto.Name);
        restAddress.setText(resto.Address);
        // A positive note is passed to Helper.round with 1 decimal; zero or a negative note shows
        // as 0.
        if(note > 0 ){
            restRating.setText(""+Helper.round(note,1));
        }else{
            restRating.setText("0");
        }
        restVote.setText(resto.ReviewCount + " reviews");

        // Branches run in order, so each upper bound implies the lower one: 1.0 gets rating_0_1,
        // 1.5 gets rating_1_2, 4.2 gets rating_4_5, and 0 or less gets grey.
        if(note <= 0) {
            restNoteContainer.setBackgroundColor(context.getResources().getColor(R.color.grey));
        } else if(note > 0 && note <= 1) {
            restNoteContainer.setBackgroundColor(context.getResources().getColor(R.color.rating_0_1));
        } else if (note <= 2) {
            restNoteContainer.setBackgroundColor(context.getResources().getColor(R.color.rating_1_2));
        } else if (note <= 3) {
            restNoteContainer.setBackgroundColor(context.getResources().getColor(R.color.rating_2_3));
        } else  if(note <= 4) {
            restNoteContainer.setBackgroundColor(context.getResources().getColor(R.color.rating_3_4));
        } else if (note > 4){
            restNoteContainer.setBackgroundColor(context.getResources().getColor(R.color.rating_4_5));
        }
        restNoteContainer.invalidate();


        this.imgRateAction = (ImageView)rootView.findViewById(R.id.resButtonRate);

        // A positive favourite value shows the rated icon, otherwise the plain rate button,
        // matching setFavorite's cases 1 and 0.
        if(resto.getFavorite() > 0) {
            imgRateAction.setImageDrawable(getResources().getDrawable(R.drawable.res_rate_rated));
        } else {
            imgRateAction.setImageDrawable(getResources().getDrawable(R.drawable.res_button_rate));
        }


        this.HomeDeliv = (TextView)rootView.findViewById(R.id.home_deliv);
        this.DineIn = (TextView)rootView.findViewById(R.id.dine_in);
        this.Bar = (TextView)rootView.findViewById(R.id.bar);
        this.Vegeta = (TextView)rootView.findViewById(R.id.pure_veg);


        // Without home delivery, the _ae icon and zdhl6 text colour are used; with it, the text
        // keeps the layout colour.
        if(resto.IsHomeDelivery) {
            HomeDeliv.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.res_delivery), null, null, null);
        } else {
            HomeDeliv.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.res_delivery_ae), null, null, null);
            HomeDeliv.setTextColor(getResources().getColor(R.color.zdhl6));
        }
        HomeDeliv.invalidate();
        // As for delivery, only a restaurant without dine-in gets the zdhl6 colour; otherwise the
        // layout's colour stays.
        if(!resto.IsDineInAvailable) {
            DineIn.setTextColor(getResources().getColor(R.color.zdhl6));
        }

        // As for delivery, the _ae icon and the zdhl6 colour mark a restaurant that takes no
        // reservations.
        if(resto.IsReservation != null && resto.IsReservation) {
            Bar.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.res_reservation), null, null, null);
        } else {
            Bar.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.res_reservation_ae), null, null, null);
            Bar.setTextColor(getResources().getColor(R.color.zdhl6));
        }
        Bar.invalidate();
        // Only the text colour changes here, to zdhl6 when the restaurant serves non-vegetarian
        // food; no icon is set.
        if(resto.IsServeNoVegetarian) {
            Vegeta.setTextColor(getResources().getColor(R.color.zdhl6));
        }

        this.cuisines = (TextView)rootView.findViewById(R.id.cuisines);
        // Concatenating with an empty string turns a null Cuisine into the text null instead of
        // passing null.
        this.cuisines.setText(""+resto.Cuisine);

        this.timings = (TextView)rootView.findViewById(R.id.timings);
        this.timings.setText(resto.Horaires);


        this.cadrsContainer = (LinearLayout)rootView.findViewById(R.id.cards_container);
        // INVISIBLE hides the cards but keeps their layout space, unlike GONE.
        this.cadrsContainer.setVisibility(View.INVISIBLE);


        this.ctf = (TextView)rootView.findViewById(R.id.cft);
        // A null cost, or one containing the text NULL, shows a single space instead.
        if(resto.Cost == null || resto.Cost.contains("NULL")) {
            this.ctf.setText(" ");
        } else {
            this.ctf.setText(resto.Cost);
        }

        this.facilities = (TextView)rootView.findViewById(R.id.facilities1);
        this.facilities.setText(resto.Tags);
        return rootView;
    }

    /**
     * Only 0 and 1 change the icon; any other value leaves it as it is. Called before
     * onCreateView, imgRateAction is still null and this throws.
     */
    public void setFavorite(int favorite){
        switch (favorite){
            case 0:
                imgRateAction.setImageDrawable(getResources().getDrawable(R.drawable.res_button_rate));
                break;
            case 1:
                imgRateAction.setImageDrawable(getResources().getDrawable(R.drawable.res_rate_rated));
                break;
        }
    }
}

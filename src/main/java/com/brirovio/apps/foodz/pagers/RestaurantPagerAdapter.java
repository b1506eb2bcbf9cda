/*
 * Supplies a fixed five-page restaurant detail pager whose pages are inflated on demand from
 * separate layouts. Only the first page is filled with data: the name, address, numeric note and
 * review count of the Restaurant given to the constructor, plus a rating container tinted by the
 * note's range. The other four pages are inflated as they are. Each inflated view is its own page
 * key, so instantiateItem adds it to the ViewPager, isViewFromObject compares by identity, and
 * destroyItem removes it.
 */
package com.brirovio.apps.foodz.pagers;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.data.Restaurant;

public class RestaurantPagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * Source of every value on the info page. It is read each time page 0 is instantiated, so it
     * must be non-null before the pager asks for that page.
     */
    private Restaurant resto;
    private int restoId;

    public RestaurantPagerAdapter(Context context, Restaurant resto){
        this.context=context;
        this.resto=resto;
    }

    @Override
    public int getCount() {
        // Matches the switch cases 0 through 4 in instantiateItem, so the count and the cases must
        // change together.
        return 5;
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        // The inflater comes from the pager's own context, while the colour lookups below use the
        // context stored by the constructor.
        LayoutInflater inflater = (LayoutInflater) collection.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        int resId;
        switch (position) {
            case 0:
                resId = R.layout.restaurant_tab_info;
                // The view is inflated with no parent, so it is attached only by the addView call
                // after the switch.
                view = inflater.inflate(resId, null);
                EditText edt = (EditText)view.findViewById(R.id.home_search_text);
                LinearLayout homeCities = (LinearLayout)view.findViewById(R.id.home_cities);
                TextView restoName = (TextView)view.findViewById(R.id.rest_name);
                TextView restAddress = (TextView)view.findViewById(R.id.rest_full_address);
                TextView restRating = (TextView)view.findViewById(R.id.rest_rating_user);
                TextView restVote = (TextView)view.findViewById(R.id.rest_votes_taptorate);
                LinearLayout restNoteContainer = (LinearLayout)view.findViewById(R.id.rest_rating_container);

                double note = resto.getNote();
                restoName.setText(resto.getName());
                restAddress.setText(resto.getAddress());
                // Concatenating with an empty string uses Java's double formatting, so a note of 4
                // shows as "4.0".
                restRating.setText(note+"");
                restVote.setText(resto.getReviewCount()+" reviews");
                // rating badge colour depends on the note range
                if (note<=1){
                    restNoteContainer.setBackgroundColor(context.getResources().getColor(R.color.rating_0_1));
                } else if(note<=2){
                    restNoteContainer.setBackgroundColor(context.getResources().getColor(R.color.rating_1_2));
                } else if(note<=3){
                    restNoteContainer.setBackgroundColor(context.getResources().getColor(R.color.rating_2_3));
                } else if(note<=4){
                    restNoteContainer.setBackgroundColor(context.getResources().getColor(R.color.rating_3_4));
                } else if (note>4){
                    restNoteContainer.setBackgroundColor(context.getResources().getColor(R.color.rating_4_5));
                }
                break;
            case 1:
                resId = R.layout.restaurant_tab_menu;
                view = inflater.inflate(resId, null);
                break;
            case 2:
                resId = R.layout.restaurant_tab_photo;
                view = inflater.inflate(resId, null);
                break;
            case 3:
                resId = R.layout.restaurant_tab_reviews;
                view = inflater.inflate(resId, null);
                break;
            case 4:
                resId = R.layout.restaurant_tab_map;
                view = inflater.inflate(resId, null);
                break;
            default:
                view = null;
                break;
        }

        ((ViewPager) collection).addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return view == ((View) object);
    }

    @Override
    public Parcelable saveState() {
        // No pager state is saved; after a restore the pages are rebuilt from resto.
        return null;
    }
}

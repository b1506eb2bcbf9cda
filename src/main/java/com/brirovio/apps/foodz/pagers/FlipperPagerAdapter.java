/*
 * Pages a ViewPager through TopRestaurant items from the data package. Restaurants (Type 0) and
 * collections (Type 1) are merged into one list, and each page shows an image, the address and the
 * name. A tap opens the detail screen or the collection's restaurant list. The View-based
 * instantiateItem and destroyItem overloads cast the container to ViewPager. setTopRestaurants
 * adds items and refreshes, with no image loading or sorting.
 */
package com.brirovio.apps.foodz.pagers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirovio.apps.foodz.DetailActivity;
import com.brirovio.apps.foodz.ListRestaurantActivity;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.data.Restaurant;
import com.brirovio.apps.foodz.data.RestaurantCollection;
import com.brirovio.apps.foodz.data.TopRestaurant;

import java.util.ArrayList;

public class FlipperPagerAdapter extends PagerAdapter{

	private Context context;
	private ArrayList<TopRestaurant> listResto;
	private ImageView flipperImage;
	private TextView flipperName;
	private TextView flipperLocality;
	
	public FlipperPagerAdapter(Context _context, ArrayList<TopRestaurant> resto)
	{
		listResto = resto;
		context = _context;
	}
	
	/**
	 * Restaurants come first with Type 0, then collections with Type 1, so the collection with
	 * RestaurantCount 5 and Title "Grill" shows "5 restaurant(s)" and "Collection: Grill". When
	 * both inputs are null or empty, listResto stays null and the pager has no pages.
	 */
	public FlipperPagerAdapter(Context c, 
			ArrayList<Restaurant> resto, 
			ArrayList<RestaurantCollection> collection)
	{
		context = c;
		
		if (resto != null && resto.size() > 0) {
			listResto = new ArrayList<TopRestaurant>();
			for (Restaurant r : resto){
				listResto.add(new TopRestaurant(r.getId(), r.getAddress(), r.getName(), r.getImage(), 0));
			}
		}
		if (collection != null && collection.size() > 0) {			
			if (listResto == null)
				listResto = new ArrayList<TopRestaurant>();
			for (RestaurantCollection rc : collection){
				listResto.add(new TopRestaurant(rc.id, rc.RestaurantCount + " restaurant(s)", 
						"Collection: " + rc.Title, rc.getImage(), 1));
			}
		}
	}
	
	@Override
	public int getCount() {
		return listResto != null ? listResto.size() : 0;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		LayoutInflater inflater = (LayoutInflater)collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final int LAYOUT = R.layout.flipper_layout;
		View layout = inflater.inflate(LAYOUT, null);
		final int pos = position;
		
		// The entry is looked up again at click time, so the page's position, not the item shown
		// when it was built, decides where a tap goes.
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				switch (listResto.get(pos).Type){
				case 0://resto
					Intent goToDetailActivity = new Intent(context,DetailActivity.class);
					bundle.putInt("is_home", 1);
					bundle.putInt("resto_id", listResto.get(pos).getId());
					goToDetailActivity.putExtra("bundle",bundle);
					context.startActivity(goToDetailActivity);
					
					break;
				case 1://collection
					Intent goToListActivity = new Intent(context, ListRestaurantActivity.class);
					bundle.putInt("is_home", 1);
					bundle.putInt("resto_id", listResto.get(pos).getId());
					bundle.putInt("isCollection", listResto.get(pos).Type);
					bundle.putInt("idCollection", listResto.get(pos).getId());
					// Unlike the collection pager, no location_type extra is added here.
					bundle.putString("collectionName", listResto.get(pos).getAddress());
					goToListActivity.putExtra("bundle", bundle);
					context.startActivity(goToListActivity);
					break; 
				}
				
			}
		});
		
		
		// The view with the name id shows getAddress, and the locality view shows getName.
		flipperImage = (ImageView)layout.findViewById(R.id.flipperImage);
		flipperImage.setImageBitmap(listResto.get(position).getImage());
		flipperName = (TextView)layout.findViewById(R.id.flipper_res_name);
		flipperName.setText(listResto.get(position).getAddress());
		flipperLocality = (TextView)layout.findViewById(R.id.flipper_locality);
		flipperLocality.setText(listResto.get(position).getName());
		
		((ViewPager) collection).addView(layout, 0);
		return layout;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		return o == view;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
	
	/**
	 * On the first call the passed list itself becomes listResto, so later appends also change the
	 * caller's list. Later calls append to it. getItemPosition is not overridden, so existing
	 * pages are kept and only the new count is picked up.
	 */
	public void setTopRestaurants(ArrayList<TopRestaurant> topRestaurants){
		if (listResto == null)
			listResto = topRestaurants;
		else
			listResto.addAll(topRestaurants);
		
		notifyDataSetChanged();
	}

}

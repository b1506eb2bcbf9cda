/*
 * Shows four fixed filter pages (location, cuisines, budget and more) in a ViewPager, inflating
 * each page's layout by position and adding it to the container.
 */
package com.brirovio.apps.foodz.pagers;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirovio.apps.foodz.R;

public class FilterPagerAdapter extends PagerAdapter {

	private int restoId;

	@Override
	public int getCount() {
		// Always four, matching cases 0 to 3 below, so the default branch is not reached through
		// the pager.
		return 4;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View layout;
		switch (position) {
		case 0:
			layout = inflater.inflate(R.layout.filters_location, null);
			break;
		case 1:
			layout = inflater.inflate(R.layout.filters_cusines, null);
			break;
		case 2:
			layout = inflater.inflate(R.layout.filters_budget, null);
			break;
		case 3:
			layout = inflater.inflate(R.layout.filters_more, null);
			break;
		default:
			layout = null;
			break;
		}

		collection.addView(layout, 0);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page is matched to its key by identity, because instantiateItem returns the inflated
		// view itself.
		return view == (View) object;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
}

/*
 * Pages a ViewPager through restaurants and collections held as CollectionViewModel entries. Each
 * entry's Type picks the screen a tap opens: 0 opens the detail screen and 1 opens the restaurant
 * list for a collection. Entries come from a constructor, from setCollections (append) or from
 * loadCollections (replace). loadCollections also queues Volley downloads for entries that have a
 * path but no bitmap, then sorts by PremiumOrder. Each download callback stores the bitmap,
 * refreshes the pager and saves the image through ORMLite DAOs, which are opened lazily from the
 * context.
 */
package com.brirovio.apps.foodz.pagers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.brirovio.apps.foodz.DetailActivity;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.ListRestaurantActivity;
import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.model.Collection;
import com.brirovio.apps.foodz.model.PhotoWithThumb;
import com.brirovio.apps.foodz.model.Restaurant;
import com.brirovio.apps.foodz.model.db.DatabaseHelper;
import com.brirovio.apps.foodz.viewmodel.CollectionViewModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CollectionPagerAdapter extends PagerAdapter {

	private Context context;
	private ArrayList<CollectionViewModel> collections;
	/**
	 * These hold the last page built and are overwritten on every instantiateItem call, so they
	 * need not match the page on screen.
	 */
	private CollectionViewModel currentCollection;
	private ImageView flipperImage;
	private TextView flipperName;
	private TextView flipperLocality;

	private DatabaseHelper dbHelper;
	private Dao<Collection, Integer> collectionDao;
	private Dao<PhotoWithThumb, Integer> photoWithThumbsDao;

	public CollectionPagerAdapter(Context _context, ArrayList<CollectionViewModel> grids) {

		collections = grids;
		context = _context;
	}

	/**
	 * Restaurants are added first as Type 0, using their first thumbnail, or a null image and ""
	 * path when they have none. Collections follow as Type 1, built from count and title; for
	 * example Count 3 and Title "Paris" give "3 restaurant(s)" and "Collection: Paris". If both
	 * inputs are null or empty, collections stays null and getCount returns 0.
	 */
	public CollectionPagerAdapter(Context c,
			ArrayList<Restaurant> resto,
			ArrayList<Collection> collection) {

		context = c;

		if (resto != null && resto.size() > 0) {
			collections = new ArrayList<CollectionViewModel>();
			for (Restaurant r : resto) {
				collections.add(new CollectionViewModel(r.ID, r.Address, r.Name,
						(r.PhotoThumbList != null && r.PhotoThumbList.size() > 0 ? r.PhotoThumbList.get(0).getPhoto() : null),
						(r.PhotoThumbList != null && r.PhotoThumbList.size() > 0 ? r.PhotoThumbList.get(0).PhotoPath : ""),
						0,
						r.PremiumOrder));
			}
		}
		if (collection != null && collection.size() > 0) {
			if (collections == null)
				collections = new ArrayList<CollectionViewModel>();
			for (Collection rc : collection) {
				collections.add(new CollectionViewModel(rc.Id, rc.Count + " restaurant(s)",
						"Collection: " + rc.Title, rc.getImage(), rc.ImagePath, 1, rc.PremiumOrder));
			}
		}
	}

	@Override
	public int getCount() {
		return (collections != null ? collections.size(): 0);
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final int LAYOUT = R.layout.flipper_layout;
		// Inflated without a parent because the page is attached by hand with addView below.
		View layout = inflater.inflate(LAYOUT, null);
		final int pos = position;

		// The listener looks up collections.get(pos) when the tap happens. If the list was
		// replaced or re-sorted since the page was built, the tap acts on whatever entry now sits
		// at pos.
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				switch (collections.get(pos).Type){
				case 0://resto
					Intent goToDetailActivity = new Intent(context,DetailActivity.class);
					bundle.putInt("is_home", 1);
					bundle.putInt("resto_id", collections.get(pos).getId());
					goToDetailActivity.putExtra("bundle",bundle);
					context.startActivity(goToDetailActivity);

					break;
				case 1://collection
					Intent goToListActivity = new Intent(context, ListRestaurantActivity.class);
					bundle.putInt("is_home", 1);
					bundle.putInt("resto_id", collections.get(pos).getId());
					// In this branch Type is always 1, so isCollection receives 1.
					bundle.putInt("isCollection", collections.get(pos).Type);
					bundle.putInt("idCollection", collections.get(pos).getId());
					bundle.putString("location_type", "is_ville");
					bundle.putString("collectionName", collections.get(pos).getAddress());
					goToListActivity.putExtra("bundle", bundle);
					context.startActivity(goToListActivity);
					break;
				}

			}
		});

		currentCollection = collections.get(position);
		flipperImage = (ImageView)layout.findViewById(R.id.flipperImage);
		flipperImage.setImageBitmap(currentCollection.getImage());
		flipperName = (TextView)layout.findViewById(R.id.flipper_res_name);
		// The view with the name id shows getAddress, and the locality view shows getName.
		flipperName.setText(currentCollection.getAddress());
		flipperLocality = (TextView)layout.findViewById(R.id.flipper_locality);
		flipperLocality.setText(currentCollection.getName());

		collection.addView(layout, 0);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return object == view;
	}

	// New collections (another city) replace the pages already shown
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the ViewPager destroy and rebuild every page on each
		// notifyDataSetChanged call.
		return POSITION_NONE;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	/**
	 * Appends grids to the current list, copying it only when no list exists yet. It does not load
	 * images or sort.
	 */
	public void setCollections(ArrayList<CollectionViewModel> grids) {
		if (collections == null)
			collections = new ArrayList<CollectionViewModel>(grids);
		else
			collections.addAll(grids);
		notifyDataSetChanged();
	}

	/**
	 * Replaces the list with a copy of grids, or keeps the current list when grids is null. It
	 * then queues image loads and sorts before notifying the pager.
	 */
	public void loadCollections(ArrayList<CollectionViewModel> grids){
		if (grids != null)
			collections = new ArrayList<CollectionViewModel>(grids);
		checking();
		notifyDataSetChanged();
	}

	public void setContext(Context _context) {
		context = _context;
	}

	/**
	 * The sort runs right after the requests are queued, before any image arrives. Each callback
	 * holds its entry c itself rather than an index, so re-sorting does not send a bitmap to the
	 * wrong entry.
	 */
	private void checking() {
		try {
			if (collections != null && collections.size() > 0) {
				for (final CollectionViewModel c : collections) {
					if (c.Image == null && c.ImagePath != null) {
						ImageRequest imageRequest = new ImageRequest(
								Helper.ServerUrl("https://203.0.113.10/resto" + c.ImagePath.replace(" ", "%20")),
								new Response.Listener<Bitmap>() {
									@Override
									public void onResponse(Bitmap response) {
										c.Image = response;
										// Volley delivers responses on the main thread by default,
										// which lets the adapter be notified directly from here.
										notifyDataSetChanged();
										switch (c.Type){
										case 0:
											if (c.Resto != null) {
												if (c.Resto.PhotoThumbList == null)
													c.Resto.PhotoThumbList = new ArrayList<PhotoWithThumb>();
												// A restaurant's downloaded image is saved as its
												// first-page thumbnail row. It is added to the
												// in-memory list even if the save fails, because
												// that failure is only printed.
												PhotoWithThumb photoWithThumb = new PhotoWithThumb();
												photoWithThumb.PhotoByte = Helper.
														BitmapToArray(response);
												photoWithThumb.Restaurant = c.Resto;
												photoWithThumb.IsFirstPage = true;
												photoWithThumb.PhotoPath = c.ImagePath;

												try {
													getPhotoWithThumbsDao().createOrUpdate(photoWithThumb);
												} catch (Exception e) {
													e.printStackTrace();
												}

												c.Resto.PhotoThumbList.add(photoWithThumb);
											}
											break;
										case 1:
											if (c.Collection != null)
											{
												// A collection keeps both the bitmap and its bytes
												// on the Collection entity, which is then written
												// with createOrUpdate.
												c.Collection.Image = response;
												c.Collection.ImageByte = Helper.BitmapToArray(response);
												c.Collection.ImagePath = c.ImagePath;
												try {
													getCollectionDao().createOrUpdate(c.Collection);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
											break;
										}
									}
								}, 640, 800,
								null,
								null);
						Helper.mRequestQueue.add(imageRequest);
					}
				}

				// Sorts by PremiumOrder, lowest first; for example orders 3, 1, 2 come out as 1,
				// 2, 3.
				Collections.sort(collections, new Comparator<CollectionViewModel>(){
					@Override
					public int compare(CollectionViewModel c1, CollectionViewModel c2) {
						return (c1.PremiumOrder > c2.PremiumOrder ? 1 : -1);
					}
				});
			}
		} catch (Exception e) {
			// Any exception from queueing or sorting is printed, and the list can then be left
			// unsorted.
			e.printStackTrace();
		}
	}

	/**
	 * The helper is taken from OpenHelperManager on the first DAO request, using the context set
	 * at that time.
	 */
	private DatabaseHelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		}
		return dbHelper;
	}

	/**
	 * The DAO is cached after the first lookup. SQLException reaches the download callbacks, which
	 * catch it and print it.
	 */
	private Dao<Collection, Integer> getCollectionDao() throws SQLException {
		if (collectionDao != null) {
			return collectionDao;
		} else {
			return collectionDao = getDbHelper().getCollectionDao();
		}
	}

	private Dao<PhotoWithThumb, Integer> getPhotoWithThumbsDao() throws SQLException {
		if (photoWithThumbsDao != null) {
			return photoWithThumbsDao;
		} else {
			return photoWithThumbsDao = getDbHelper().getPhotoWithThumbDao();
		}
	}
}

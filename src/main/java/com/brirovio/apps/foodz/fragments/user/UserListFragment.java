/*
 * Shows a client's three restaurant lists (favorites, wish list, been there) as collapsible
 * sections filled from social-interaction rows. onCreateView first builds the views and wires the
 * tab clicks through initUi, then starts the background query through initialization, so every
 * view field is set before onPostExecute uses it. Three boolean flags record which section is
 * expanded, and opening one section by click closes any other that is open, so clicks leave at
 * most one section expanded. init must be called before the view is created, because the query
 * reads the client's ID and the DAO passed there.
 */
package com.brirovio.apps.foodz.fragments.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovio.apps.foodz.R;
import com.brirovio.apps.foodz.adapters.ListRestoUserAdapter;
import com.brirovio.apps.foodz.data.Restaurant;
import com.brirovio.apps.foodz.data.User;
import com.brirovio.apps.foodz.data.db.RestoDB;
import com.brirovio.apps.foodz.model.Client;
import com.brirovio.apps.foodz.model.SocialInteraction;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserListFragment extends Fragment {

    private Client client;
    private User user;
    private Dao<SocialInteraction, Integer> socialInteractionDao;

    private List<SocialInteraction> beenList;
    private List<SocialInteraction> wishList;
    private List<SocialInteraction> favList;
    private ArrayList<Restaurant> listFavorites;

    private ArrayList<Restaurant> listBeenThere;
    private ArrayList<Restaurant> listWishList ;

    private LinearLayout tabFavorites;
    private LinearLayout tabWishList;
    private LinearLayout tabBeenThere;
    private LinearLayout viewFavs;
    private LinearLayout viewWish;
    private LinearLayout viewBeen;
    private ListView listFavs;
    private ListView listWish;
    private ListView listBeen;
    private TextView numFavorites;
    private TextView numWish;
    private TextView numBeen;
    private TextView favEmpty;
    private TextView emptyWish;
    private TextView emptyBeen;
    private TextView textFavorites;

    /**
     * Each flag mirrors whether its section view is VISIBLE; a click handler clears the flags of
     * the sections it closes, then flips its own flag as its last step.
     */
    private boolean isFavOpen = false;
    private boolean isWishOpen = false;
    private boolean isBeenOpen = false;

    private RestoDB db;

    public UserListFragment() { }

    /**
     * Returns this so creation and setup chain, e.g. new UserListFragment().init(client, dao);
     * both values are read only later, when the background query runs.
     */
    public UserListFragment init(Client client, Dao<SocialInteraction, Integer> socialInteractionDao) {
        this.client = client;
        this.socialInteractionDao = socialInteractionDao;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUi must run first: initialization's onPostExecute writes into the views it looks up.
        View rootView = initUi(inflater, container);
        initialization();
        return rootView;
    }

    private View initUi(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.user_tab_lists, container, false);

        tabFavorites = (LinearLayout) rootView.findViewById(R.id.tab_favorites);
        viewFavs = (LinearLayout) rootView.findViewById(R.id.view_favs);
        textFavorites = (TextView) rootView.findViewById(R.id.text_favorites);
        numFavorites = (TextView) rootView.findViewById(R.id.num_favorites);
        listFavs = (ListView) rootView.findViewById(R.id.list_favs);
        favEmpty = (TextView) rootView.findViewById(R.id.fav_empty);

        tabWishList = (LinearLayout) rootView.findViewById(R.id.tab_wishlist);
        viewWish = (LinearLayout) rootView.findViewById(R.id.view_wish);
        listWish = (ListView) rootView.findViewById(R.id.list_wish);
        emptyWish = (TextView) rootView.findViewById(R.id.wish_empty);
        numWish = (TextView) rootView.findViewById(R.id.num_wishlist);

        tabBeenThere = (LinearLayout) rootView.findViewById(R.id.tab_beenthere);
        viewBeen = (LinearLayout) rootView.findViewById(R.id.view_been);
        listBeen = (ListView) rootView.findViewById(R.id.list_been);
        emptyBeen = (TextView) rootView.findViewById(R.id.been_empty);
        numBeen = (TextView) rootView.findViewById(R.id.num_beenthere);

        // Every section starts collapsed; onPostExecute may later expand favorites.
        viewFavs.setVisibility(View.GONE);
        viewWish.setVisibility(View.GONE);
        viewBeen.setVisibility(View.GONE);

        tabFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(getActivity().getPackageName(), "tab fav clicked");
               // An open tab only collapses itself. Otherwise the other open sections are closed
               // and their flags cleared here, because their own handlers are not running to do
               // it.
               if (isFavOpen){
                 CloseFav();
               }else {
                if(isWishOpen){ CloseWish(); isWishOpen=false;}
                if(isBeenOpen){CloseBeen(); isBeenOpen=false;}
                viewFavs.setVisibility(View.VISIBLE);
                numFavorites.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.profile_arrowup), null);
              }
              // Flipped after either branch: a click on an open tab (true) leaves it false, and a
              // click on a closed one leaves it true.
              isFavOpen  = (isFavOpen)? false: true;
            }
        });

        tabWishList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(getActivity().getPackageName(), "tab wish clicked");
                if (isWishOpen) {
                    CloseWish();
                } else {
                    if (isFavOpen){ CloseFav(); isFavOpen =false; };
                    if(isBeenOpen){CloseBeen(); isBeenOpen=false;}
                    viewWish.setVisibility(View.VISIBLE);
                    numWish.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.profile_arrowup), null);
                }
                isWishOpen = (isWishOpen) ? false : true;
            }
        });

        tabBeenThere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(getActivity().getPackageName(), "tab been clicked");
                 if (isBeenOpen){
                     CloseBeen();
                 }else {
                     // Inside these branches the flag is known to be true, so negating it sets it
                     // to false, the same as the other handlers do.
                     if (isFavOpen) { CloseFav();isFavOpen= !isFavOpen; }
                     if (isWishOpen) { CloseWish(); isWishOpen = !isWishOpen;  }
                     viewBeen.setVisibility(View.VISIBLE);
                     numBeen.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.profile_arrowup), null);
                 }
                 isBeenOpen = (isBeenOpen) ? false : true;
            }
        });
        return rootView;
    }

    private void initialization() {

        try {
            // The queries run off the UI thread and leave their results in the list fields, which
            // onPostExecute then reads on the UI thread.
            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... aVoid) {
                    try {

                       // Each query keeps the client's rows whose flag column is true. The three
                       // flags are tested separately, so one row can appear in several lists.
                       favList = socialInteractionDao.queryBuilder()
                                .where().eq("Favoris", true)
                                .and().eq("Client_id", client.ID)
                                .query();

                        wishList = socialInteractionDao.queryBuilder()
                                .where().eq("WishList", true)
                                .and().eq("Client_id", client.ID)
                                .query();

                        beenList = socialInteractionDao.queryBuilder()
                                .where().eq("BeenThere", true)
                                .and().eq("Client_id", client.ID)
                                .query();

                    } catch (SQLException e) {
                        // If a query throws, the queries after it are skipped and their fields
                        // keep their old value, which is null on a first load, so the guard in
                        // onPostExecute stops the display.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Nothing to show when a query failed, nor once the user has left the screen.
                    if (favList == null || wishList == null || beenList == null || getActivity() == null)
                        return;

                        // The count is shown even when it is zero, e.g. "0" next to an empty
                        // favorites section.
                        numFavorites.setText("" + favList.size());
                        // With at least one favorite, the section is expanded and isFavOpen is set
                        // to true, so the next click on the favorites tab collapses it instead of
                        // reopening it.
                        if(favList.size() >0 ){
                            listFavs.setVisibility(View.VISIBLE);
                            ListRestoUserAdapter favAdapter = new ListRestoUserAdapter(getActivity(), favList, R.layout.restaurant_snippet_small);

                            listFavs.setAdapter(favAdapter);
                            // INVISIBLE keeps the empty message's space in the layout, whereas the
                            // wish and been sections use GONE.
                            favEmpty.setVisibility(View.INVISIBLE);
                            viewFavs.setVisibility(View.VISIBLE);
                            isFavOpen = true;
                        }else{
                            listFavs.setVisibility(View.GONE);
                            favEmpty.setVisibility(View.VISIBLE);
                            favEmpty.setText(getActivity().getString(R.string.user_no_favorits));
                        }

                        numWish.setText("" + wishList.size());
                        // Unlike favorites, a non-empty wish list is filled but stays collapsed
                        // until its tab is clicked.
                        if(wishList.size() >0 ){
                            listWish.setVisibility(View.VISIBLE);
                            ListRestoUserAdapter wishAdapter = new ListRestoUserAdapter(getActivity(), wishList, R.layout.restaurant_snippet_small);
                            listWish.setAdapter(wishAdapter);
                            emptyWish.setVisibility(View.GONE);
                        }else{
                            listWish.setVisibility(View.GONE);
                            emptyWish.setVisibility(View.VISIBLE);
                            // The empty wish list and the empty been list show the same string
                            // resource.
                            emptyWish.setText(getActivity().getString(R.string.user_restaurant_list));
                        }

                        numBeen.setText("" + beenList.size());
                        if( beenList.size() >0 ){
                            listBeen.setVisibility(View.VISIBLE);
                            ListRestoUserAdapter beenAdapter = new ListRestoUserAdapter(getActivity(), beenList, R.layout.restaurant_snippet_small);
                            listBeen.setAdapter(beenAdapter);
                            emptyBeen.setVisibility(View.GONE);
                        }else{
                            listBeen.setVisibility(View.GONE);
                            emptyBeen.setVisibility(View.VISIBLE);
                            emptyBeen.setText(getActivity().getString(R.string.user_restaurant_list));
                        }
                }
            };
            // The surrounding catch covers only creating and starting the task; errors during the
            // queries are handled inside doInBackground.
            task.execute();
        } catch (Exception e) {
            Log.e("", "", e);
        }
    }

    /**
     * The close helpers hide a section and turn its arrow to point down, but leave the flags to
     * their callers.
     */
    private void CloseFav(){
        viewFavs.setVisibility(View.GONE);
        numFavorites.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.profile_arrowdown), null);
    }

    private void CloseWish(){
        viewWish.setVisibility(View.GONE);
        numWish.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.profile_arrowdown), null);
    }

    private void CloseBeen(){
        viewBeen.setVisibility(View.GONE);
        numBeen.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.profile_arrowdown), null);
    }
}

/*
 * Records one user's been-there, wish-list and favourite flags for one restaurant, keyed by
 * restaurant id and user email; all fields are public, and the no-argument constructor leaves them
 * at their defaults.
 */
package com.brirovio.apps.foodz.data;

public class Socialinteraction {

    public int Id;
    public boolean BeenThere;
    public boolean WishList;
    public boolean Favoris;
    public int RestaurantId;
    public String UserEmail;

    public Socialinteraction(int id, boolean beenthere, boolean wishlist, boolean favoris, int idRestaurant, String userEmail)
    {
        Id =id;
        BeenThere =beenthere;
        WishList =wishlist;
        Favoris =favoris;
        RestaurantId= idRestaurant;
        UserEmail =userEmail;
    }

    public Socialinteraction()
    {


    }
}

/*
 * A plain holder for one event, carrying copies of its restaurant's name, address, phone, region
 * and city next to the event's own fields. There is no logic: each setter stores its argument
 * unchanged and each getter returns the field, with no checks or conversions.
 */
package com.brirovio.apps.foodz.data;

import android.graphics.Bitmap;

/**
 * One restaurant event as RestoDB stores it. Id is the local row id, IdServer the server's id.
 * ImageStr is the Base64 image and Image its decoded bitmap.
 */
public final class Event {
    private int id;
    private int IdServer;
    private int IdRestaurant;
    private String Title;
    private String Description;
    /**
     * Nothing in this class keeps ImageStr and Image in step; setting one leaves the other as it
     * was.
     */
    private String ImageStr;
    private Bitmap Image;
    private String RestaurantName;
    private String RestaurantAddress;
    private String RestaurantTel;
    private String Region;
    private String Ville;
    /**
     * Kept as an int and passed through exactly as given.
     */
    private int Is_Active;

    /**
     * A new Event has every int field at 0 and every reference at null until its setters run.
     */
    public Event() {}

    public void setId(int id) {
        this.id = id;
    }

    public int getIdServer() {
        return IdServer;
    }

    public void setIdServer(int idServer) {
        IdServer = idServer;
    }

    public int getIdRestaurant() {
        return IdRestaurant;
    }

    public void setIdRestaurant(int idRestaurant) {
        IdRestaurant = idRestaurant;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getImageStr() {
        return ImageStr;
    }

    public void setImageStr(String imageStr) {
        ImageStr = imageStr;
    }

    public void setImage(Bitmap image) {
        Image = image;
    }

    public String getRestaurantName() {
        return RestaurantName;
    }

    public void setRestaurantName(String restaurantName) {
        RestaurantName = restaurantName;
    }

    public String getRestaurantAddress() {
        return RestaurantAddress;
    }

    public void setRestaurantAddress(String restaurantAddress) {
        RestaurantAddress = restaurantAddress;
    }

    public String getRestaurantTel() {
        return RestaurantTel;
    }

    public void setRestaurantTel(String restaurantTel) {
        RestaurantTel = restaurantTel;
    }

    public String getRegion() {
        return Region;
    }

    public void setRegion(String region) {
        Region = region;
    }

    public String getVille() {
        return Ville;
    }

    public void setVille(String ville) {
        Ville = ville;
    }

    public int getIs_Active() {
        return Is_Active;
    }

    public void setIs_Active(int is_Active) {
        Is_Active = is_Active;
    }
}

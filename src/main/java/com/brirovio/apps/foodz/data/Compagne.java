/*
 * Plain data holder for a campaign that belongs to a restaurant, with its title, a from and to
 * pair of strings, contact details, a description, a target id and a seen flag. The end string to
 * is also kept as epoch milliseconds in toMs, parsed with Helper.getDateTimeFromString, so callers
 * can compare ends numerically. IdCompagne and id are separate fields, each with its own
 * accessors.
 */
package com.brirovio.apps.foodz.data;

import com.brirovio.apps.foodz.Helper;

public final class Compagne {
    private int IdCompagne;
    private String title;
    private String to;
    private String from;
    private long toMs;
    private String RestaurantName;
    private int RestaurantId;
    private String RestaurantAddress;
    private String RestaurantTel;
    private String RestaurantMobile;
    private String userEmail;
    private String Description;
    private int IdCible;
    private boolean seen;
    private int id;

    public Compagne() {}

    /**
     * Only the campaign id, title, period and restaurant name and id are set here. The other
     * fields keep their defaults until their setters are called.
     */
    public Compagne(int idCompagne, String title, String from, String to,
                    String restaurantName, int restaurantId) {
        IdCompagne = idCompagne;
        this.title = title;
        this.to = to;
        // toMs is parsed only when to is non-null; a null to leaves toMs at 0.
        if(this.to != null) {
            toMs = Helper.getDateTimeFromString(to).getTime();
        }
        this.from = from;
        RestaurantName = restaurantName;
        RestaurantId = restaurantId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdCompagne() {
        return IdCompagne;
    }

    public void setIdCompagne(int idCompagne) {
        IdCompagne = idCompagne;
    }

    public String getRestaurantAddress() {
        return RestaurantAddress;
    }

    public void setRestaurantAddress(String restaurantAddress) {
        RestaurantAddress = restaurantAddress;
    }

    public int getRestaurantId() {
        return RestaurantId;
    }

    public void setRestaurantId(int restaurantId) {
        RestaurantId = restaurantId;
    }

    public String getRestaurantMobile() {
        return RestaurantMobile;
    }

    public void setRestaurantMobile(String restaurantMobile) {
        RestaurantMobile = restaurantMobile;
    }

    public String getRestaurantName() {
        return RestaurantName;
    }

    public void setRestaurantName(String restaurantName) {
        RestaurantName = restaurantName;
    }

    public String getRestaurantTel() {
        return RestaurantTel;
    }

    public void setRestaurantTel(String restaurantTel) {
        RestaurantTel = restaurantTel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
        // Null or empty input stores the string but leaves toMs at its previous value, so the two
        // can disagree afterwards.
        if(to != null && to.length() > 0) {
            toMs = Helper.getDateTimeFromString(to).getTime();
        }
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public long getToMs() {
        return toMs;
    }

    /**
     * Sets the milliseconds directly without touching the to string, so callers that use this keep
     * the two in step themselves.
     */
    public void setToMs(long toMs) {
        this.toMs = toMs;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public int getIdCible() {
        return IdCible;
    }

    public void setIdCible(int idCible) {
        IdCible = idCible;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}

/*
 * Public-field record of one day's opening entry for a restaurant: a day name and its number, an
 * IsOpen int and four hour fields H11, H12, H21 and H22.
 */
package com.brirovio.apps.foodz.data;

public final class RestauOpen {
    public int Id;
    public String Day;
    public int DayInt;
    public int H11;
    public int H12;
    public int H21;
    public int H22;
    public int IsOpen;
    public int IdRestaurant;

    /**
     * Leaves Id, DayInt and the four hour fields at 0.
     */
    public RestauOpen(String day, int isOpen, int idRestaurant) {
        this.Day = day;
        IsOpen = isOpen;
        IdRestaurant = idRestaurant;
    }

    public RestauOpen(int id, String day, int dayInt, int h11, int h12, int h21, int h22, int isOpen, int idRestaurant) {
        Id = id;
        Day = day;
        DayInt = dayInt;
        H11 = h11;
        H12 = h12;
        H21 = h21;
        H22 = h22;
        IsOpen = isOpen;
        IdRestaurant = idRestaurant;
    }

    /**
     * Takes dayInt and isOpen before the hours, an order different from the constructor above, so
     * arguments must be placed by name and not by habit.
     */
    public RestauOpen(String day, int dayInt, int isOpen, int h11, int h12, int h21, int h22, int idRestaurant) {
        this.Day = day;
        IsOpen = isOpen;
        DayInt = dayInt;
        H11 = h11;
        H12 = h12;
        H21 = h21;
        H22 = h22;
        IdRestaurant = idRestaurant;
    }

}

/*
 * Public-field record of a place with its Name, Adresse, Latitude and Longitude.
 */
package com.brirovio.apps.foodz.data;

public final class Poi {
    public String Name, Adresse;
    public double Latitude, Longitude;

}

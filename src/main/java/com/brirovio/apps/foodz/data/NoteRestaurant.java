/*
 * Public-field record pairing a float Value with restaurant, user and device identifiers.
 */
package com.brirovio.apps.foodz.data;

public final class NoteRestaurant {
    public int id, ID_Restaurant;
    public float Value;
    public String UserEmail, DeviceId;
}

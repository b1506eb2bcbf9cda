/*
 * Holds a restaurant summary with id, name, address, picture and an int Type; the fields are
 * public and mutable, so the read-only getters do not stop callers from changing values.
 */
package com.brirovio.apps.foodz.data;

import android.graphics.Bitmap;

public final class TopRestaurant
{
    public int Id;
    public String Name;
    public String Address;
    public int Type;

    public Bitmap Image;

    public TopRestaurant() {}

    public TopRestaurant(int id, String name, String address, Bitmap image, int type)
    {
        Id = id;
        Name = name;
        Address = address;

        Image = image;
        Type = type;
    }

    public int getId()
    {
        return Id;
    }

    public String getName()
    {
        return Name;
    }

    public String getAddress()
    {
        return Address;
    }

    public Bitmap getImage()
    {
        return Image;
    }
}

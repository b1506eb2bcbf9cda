/*
 * Holds a cuisine name and a checked flag, which stays false unless the two-argument constructor
 * sets it.
 */
package com.brirovio.apps.foodz.data;

public final class Cuisine {
    public String Name;
    public boolean IsChecked;

    public Cuisine() {}

    public Cuisine(String name) {
        this.Name = name;
    }

    public Cuisine(String name, boolean isChecked) {
        Name = name;
        IsChecked = isChecked;
    }

}

/*
 * Carries the display data for one list entry: id, name, address, an image as a bitmap and as a
 * path, a type and a premium order, optionally linked to restaurant and collection models. Fields
 * are public and set directly or through two constructors, while the getters cover only id, name,
 * address and image.
 */
package com.brirovio.apps.foodz.viewmodel;

import android.graphics.Bitmap;

import com.brirovio.apps.foodz.model.Collection;
import com.brirovio.apps.foodz.model.Restaurant;

public class CollectionViewModel {
    public int Id;
    public String Name;
    public String Address;
    public String ImagePath;
    public Bitmap Image;
    public int Type;
    public int PremiumOrder;
    public Restaurant Resto;
    public Collection Collection;
    public CollectionViewModel(){

    }
    /**
     * Leaves Resto and Collection null.
     */
    public CollectionViewModel(int id, String name, String address, Bitmap image, String imagePathExt, int type,int order){
        this.Id = id;
        this.Name = name;
        this.Address = address;
        this.Image = image;
        this.ImagePath = imagePathExt;
        this.Type = type;
        this.PremiumOrder = order;
    }

    /**
     * Same as the shorter constructor, plus the linked restaurant and collection.
     */
    public CollectionViewModel(int id, String name, String address, Bitmap image, String imagePathExt, int type,int order, Restaurant resto, Collection c){
        this.Id = id;
        this.Name = name;
        this.Address = address;
        this.Image = image;
        this.ImagePath = imagePathExt;
        this.Type = type;
        this.PremiumOrder = order;
        this.Resto = resto;
        this.Collection = c;
    }

    public int getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public String getAddress() {
        return Address;
    }

    public Bitmap getImage() {
        return Image;
    }
}

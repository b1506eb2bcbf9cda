/*
 * Holds one city's id, name, info text, selection flag and code as plain fields. The four
 * constructors each fill a different subset, and anything a constructor leaves out keeps the Java
 * default of 0 or null.
 */
package com.brirovio.apps.foodz.data;

/**
 * represent city object
 */

public final class Ville {

    protected int Id;

    protected String Name;

    protected String VilleInfo;

    protected int isSelected;

    protected int villeCode;

	public Ville(int id, String name, String villeInfo , int villecode , int isSelected) {
		Id = id;
		Name = name;
		VilleInfo = villeInfo;
		villeCode=villecode;
		this.isSelected=isSelected;
	}
    /**
     * Same as the five-argument constructor, except villeCode stays 0.
     */
    public Ville(int id, String name, String villeInfo , int isSelected) {
        Id = id;
        Name = name;
        VilleInfo = villeInfo;
        this.isSelected=isSelected;
    }

    /**
     * VilleInfo stays null, and isSelected and villeCode stay 0.
     */
    public Ville(int id, String name) {
        Id = id;
        Name = name;
    }

    public Ville() {

	}

	public int getId() {

        return Id;
    }

    public void setId(int id) {

        Id = id;
    }

    public String getName() {

        return Name;
    }

    public void setName(String name) {

        Name = name;
    }

    public String getVilleInfo() {

        return VilleInfo;
    }

    public void setVilleInfo(String villeInfo) {

        VilleInfo = villeInfo;
    }

    public int getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(int isSelected) {
        this.isSelected = isSelected;
    }

    public int getVilleCode() {
        return villeCode;
    }

    public void setVilleCode(int villeCode) {
        this.villeCode = villeCode;
    }

    @Override
    public String toString() {
        // Only the name is shown, so two cities with the same name print alike.
        return "Vile name = " + Name ;
    }
}

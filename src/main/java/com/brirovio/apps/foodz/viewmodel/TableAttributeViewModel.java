/*
 * Holds one table attribute of a restaurant: an attribute id, a restaurant id, a name and a
 * separate id that only the setter fills. Equality and hashing use idAttr alone, so two entries
 * with the same idAttr count as equal in sets and maps even if the other fields differ.
 */
package com.brirovio.apps.foodz.viewmodel;

import android.util.Log;

public class TableAttributeViewModel {

    protected int id;
    protected int idAttr;
    protected int idResto;
    protected String name;

    public TableAttributeViewModel(){

    }

    /**
     * Leaves id at 0 until setId is called.
     */
    public TableAttributeViewModel(int idAttr,int idResto, String name){
        this.idAttr = idAttr;
        this.idResto = idResto;
        this.name = name;

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdResto() {
        return idResto;
    }

    public void setIdResto(int idResto) {
        this.idResto = idResto;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIdAttr() {
        return idAttr;
    }

    public void setIdAttr(int idAttr) {
        this.idAttr = idAttr;
    }


    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Null or a different type throws inside the try, is logged, and yields false.
        try{
            result = this.idAttr == ((TableAttributeViewModel)o).idAttr;
        }catch(Exception e){
            Log.e("","",e);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only idAttr.
        return this.idAttr;
    }
}

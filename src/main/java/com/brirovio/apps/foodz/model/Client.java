/*
 * Maps one row of the Clients table through ORMLite, with ID as the primary key and the profile
 * picture kept as raw bytes in a blob column. getPicture decodes those bytes into a Bitmap on
 * first use and keeps the result in PictureBmp. PictureBmp, AccountType and UserPicture have no
 * annotation, so they are not persisted.
 */
package com.brirovio.apps.foodz.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Clients")
public class Client {
    public static final String IS_LOGGED = "IsLogged";
    @DatabaseField(id = true)
    public int ID;
    @DatabaseField
    public String Email;
    @DatabaseField
    public String Name;
    @DatabaseField
    public String Password;
    @DatabaseField
    public String Phone;
    @DatabaseField
    public String Address;
    @DatabaseField
    public String Ville;
    @DatabaseField
    public String Pays;
    @DatabaseField
    public String PicturePath;
    @DatabaseField
    public String Token;
    @DatabaseField
    public String DeviceId;
    @DatabaseField
    public String Regid;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    public byte[] Picture;
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date InscriptionDate;
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date LastUpdate;
    @DatabaseField
    public int Language;
    @DatabaseField
    public Boolean IsLogged;

    public int AccountType;
    public String UserPicture;

    public Bitmap PictureBmp;

    /**
     * Returns the cached bitmap if there is one; otherwise it decodes Picture, and it returns null
     * when Picture is null or empty. Once a bitmap is cached, later changes to Picture are not
     * seen until PictureBmp is cleared.
     */
    public Bitmap getPicture() {

        if (PictureBmp != null)
            return PictureBmp;

        if (Picture != null && Picture.length > 0) {
            PictureBmp = BitmapFactory.decodeByteArray(Picture, 0, Picture.length);
        }

        return PictureBmp;
    }
}

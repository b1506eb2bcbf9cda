package com.brirovio.apps.foodz.data;

import android.graphics.Bitmap;

import java.util.Date;

import org.apache.http.util.ByteArrayBuffer;

/**
 * represent user object linked to their account of the application
 */
public final class User {

    protected int Id;

    protected String Name;

    protected String Email;

    protected String Tel;

    protected String Address;

    protected Date DateInscription;

    /** User account picture */
    protected String PictureUrl;

    /** User account picture */
    protected Bitmap Picture;

    /**
     * Stored as an int rather than a boolean; the setter accepts any value and no range is
     * checked.
     */
    protected int isLogged;
    protected String Password;

    protected ByteArrayBuffer TmpImage;

    /**
     * Plain long with no conversion here, so every caller must use the same unit.
     */
    protected long Expire;
    /**
     * Defaults to 0, which isDownloadImageWithMobileData reads as false.
     */
    protected int DownloadImageWithMobileData = 0;
    protected String Token;
    protected byte[] ImageByte;
    protected String DeviceId;
    protected String Regid;
    /**
     * Public, unlike the other fields, so it can be read and written without a setter.
     */
    public int language;

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    /**
     * Returns the same array the field holds, so changes made by the caller show up here.
     */
    public byte[] getImageByte() {
        return ImageByte;
    }

    /**
     * Keeps the caller's array itself, so later writes to it also change this user.
     */
    public void setImageByte(byte[] imageByte) {
        ImageByte = imageByte;
    }

    /**
     * get user id
     */
    public int getId() {

        return Id;
    }

    /**
     * set user id
     */
    public void setId(int id) {

        Id = id;
    }

    /**
     * get user name
     */
    public String getName() {

        return Name;
    }

    /**
     * set user name
     */
    public void setName(String name) {

        Name = name;
    }

    /**
     * get user email
     */
    public String getEmail() {

        return Email;
    }

    /**
     * set user email
     */
    public void setEmail(String email) {

        Email = email;
    }

    /**
     * get user phone number
     */
    public String getTel() {

        return Tel;
    }

    /**
     * set user phone number
     */
    public void setTel(String tel) {

        Tel = tel;
    }

    /**
     * get user access token
     */
    public String getToken() {

        return Token;
    }

    /**
     * set user access token
     */
    public void setToken(String token) {

        Token = token;
    }

    /**
     * get account expired time
     */
    public long getExpire() {

        return Expire;
    }

    /**
     * set account expired time
     */
    public void setExpire(long expire) {

        Expire = expire;
    }

    /**
     * get link to user picture
     */
    public String getPictureUrl() {
        return PictureUrl;
    }

    /**
     * set link to user picture
     */
    public void setPictureUrl(String pictureUrl) {
        PictureUrl = pictureUrl;
    }

    /** get user picture */
    public Bitmap getPicture() {

        return Picture;
    }

    /** set user picture */
    public void setPicture(Bitmap picture) {

        Picture = picture;
    }
    /** get temporary user picture */
    public ByteArrayBuffer getTmpImage() {

        return TmpImage;
    }

    /** set temporary user picture */
    public void setTmpImage(ByteArrayBuffer tmpImage) {

        TmpImage = tmpImage;
    }
    /**
     * get user address
     */
    public String getAddress() {

        return Address;
    }

    /**
     * set user address
     */
    public void setAddress(String address) {

        Address = address;
    }

    /**
     * get user creation date
     */
    public Date getDateInscription() {

        return DateInscription;
    }

    /**
     * set user creation date
     */
    public void setDateInscription(Date dateInscription) {

        DateInscription = dateInscription;
    }

    /** is user logged */
    public int getIsLogged() {
        return isLogged;
    }

    /** set is user logged */
    public void setIsLogged(int isLogged) {
        this.isLogged = isLogged;
    }

    public String getPassword() {

        return Password;
    }

    public void setPassword(String password) {

        Password = password;
    }

    public String getRegid() {
        return Regid;
    }

    public void setRegid(String regid) {
        Regid = regid;
    }

    /**
     * Only strictly positive values count as enabled: 1 gives true, while 0 or -1 give false.
     */
    public boolean isDownloadImageWithMobileData() {
        return DownloadImageWithMobileData > 0 ? true : false;
    }

    public int getDownloadImageWithMobileData() {
        return DownloadImageWithMobileData;
    }

    public void setDownloadImageWithMobileData(int downloadImageWithMobileData) {
        DownloadImageWithMobileData = downloadImageWithMobileData;
    }
}

/*
 * Holds one restaurant photo and its thumbnail, each as a path plus a Bitmap and a byte array.
 * Byte getters re-encode the current Bitmap to PNG and overwrite the stored bytes, while Bitmap
 * getters decode stored bytes only when no Bitmap is set and cache the result. Identity rests on
 * IdServer alone.
 */
package com.brirovio.apps.foodz.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

@SuppressWarnings("ALL")
public final class RestaurantPhotoThumb
{
    public int id;
    public int idRestaurant;
    public String PhotoPath;
    public String ThumbPath;
    /**
     * Private, unlike the Bitmaps: bytes go through the accessors, while PhotoBmp and ThumbBmp can
     * also be set directly.
     */
    private byte[] PhotoByte;
    private byte[] ThumbByte;
    public Bitmap PhotoBmp;
    public Bitmap ThumbBmp;
    public int IdServer;


    public RestaurantPhotoThumb(String newPath, String smallPath, int _idServer)
    {
        this.PhotoPath = newPath;
        this.ThumbPath = smallPath;
        this.IdServer = _idServer;
    }

    public RestaurantPhotoThumb(String newPath, String smallPath, int _idServer, int _idResto)
    {
        this.PhotoPath = newPath;
        this.ThumbPath = smallPath;
        this.IdServer = _idServer;
        this.idRestaurant = _idResto;
    }

    public RestaurantPhotoThumb()
    {

    }

    /**
     * Compresses PhotoBmp to PNG on every call and overwrites PhotoByte with the result; PNG is
     * lossless, so the quality value 100 has no effect. With no Bitmap it returns null even when
     * bytes were set through setPhotoByte.
     */
    public byte[] getPhotoByte()
    {
        byte[] Tmp = null;
        if (PhotoBmp != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PhotoBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            Tmp = baos.toByteArray();
            PhotoByte = Tmp;
        }
        return Tmp;
    }

    public void setPhotoByte(byte[] photoByte)
    {
        PhotoByte = photoByte;
    }

    /**
     * Same as getPhotoByte, for ThumbBmp and ThumbByte.
     */
    public byte[] getThumbByte()
    {
        byte[] Tmp = null;
        if (ThumbBmp != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ThumbBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            Tmp = baos.toByteArray();
            ThumbByte = Tmp;
        }
        return Tmp;
    }

    public void setThumbByte(byte[] thumbByte)
    {
        ThumbByte = thumbByte;
    }

    /**
     * Prefers the Bitmap; only when none is set does it decode PhotoByte and keep the result, so
     * bytes set after a Bitmap exists are not seen here.
     */
    public Bitmap getPhotoBmp()
    {
        Bitmap Tmp = null;
        if (PhotoBmp != null)
            Tmp = PhotoBmp;

        else if (PhotoByte != null)
        {
            Tmp = BitmapFactory.decodeByteArray(PhotoByte, 0, PhotoByte.length);
            PhotoBmp = Tmp;
        }


        return Tmp;
    }

    public void setPhotoBmp(Bitmap photoBmp)
    {
        PhotoBmp = photoBmp;
    }

    public Bitmap getThumbBmp()
    {
        Bitmap Tmp = null;
        if (ThumbBmp != null)
            Tmp = ThumbBmp;

        else if (ThumbByte != null)
        {
            Tmp = BitmapFactory.decodeByteArray(ThumbByte, 0, ThumbByte.length);
            ThumbBmp = Tmp;
        }

        return Tmp;
    }

    public void setThumbBmp(Bitmap thumbBmp)
    {
        ThumbBmp = thumbBmp;
    }


    /**
     * Two thumbs are equal when their IdServer values match; paths, ids and images are not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        RestaurantPhotoThumb that = (RestaurantPhotoThumb) o;

        if (this.IdServer != that.IdServer)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Like equals, only IdServer counts: for example, IdServer 5 gives 36.
        return IdServer + 31;
    }


}

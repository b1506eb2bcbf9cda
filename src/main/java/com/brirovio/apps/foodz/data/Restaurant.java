/*
 * Holds one restaurant's listing data as a mutable bean: mostly plain get/set pairs over protected
 * fields, plus some public fields that callers read and write directly. Only four getters compute
 * anything: getPrixMoyenFloat, getNote, getLongitudeD and getLatitudeD turn stored text or a null
 * into a number, with 0 as the fallback for null or empty input. An image may sit in Image as a
 * Bitmap, in TmpImage as a ByteArrayBuffer or in byteLogo as raw bytes, and no method moves data
 * between these forms. Lists and Bitmaps are stored and returned by reference, so callers share
 * them with this object.
 */
package com.brirovio.apps.foodz.data;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Because the class is final, its protected fields act as package access: other classes in this
 * package can read and write them directly, bypassing the setters, and the public fields further
 * down have no setters at all.
 */
@SuppressWarnings("ALL")
public final class Restaurant
{

    protected int id;
    protected String Name;
    protected String Address;
    protected String Cuisines;
    protected String Description;
    protected String Path;
    protected Bitmap Image;
    protected String Ville;
    protected String Region;
    protected String Horaires;
    /**
     * Average price as free text; getPrixMoyenFloat parses it, so it should hold a decimal with a
     * comma or dot and an optional DA suffix.
     */
    protected String PrixMoyen;
    /**
     * May be null: getNote then reports 0.0, whereas AverageNote below has no such fallback and
     * getAverageNote returns null when it is unset.
     */
    protected Double Note;
    protected int Etoile;
    protected Double AverageNote;
    protected String WebSite;
    protected String Email;
    protected String Tel;
    protected String Tel2;
    protected String Mobile;
    protected String Fax;
    /**
     * Yes/no features are held as ints, and nothing in this class limits them to particular
     * values, so callers decide what counts as set.
     */
    protected int IsHomeDelivery;
    protected int IsDineInAvailable;
    protected int IsServeNoVegetarian;
    protected int IsBarAvailable;
    protected String Tags;
    /**
     * Coordinates are stored as text and parsed again on each call to getLongitudeD or
     * getLatitudeD.
     */
    protected String Longitude;
    protected String Latitude;
    protected String TelDelivery;

    protected ArrayList<String> ZoneActivity;
    protected int IsPremium;
    protected int IsReservation;
    protected int IsTopRestaurant;
    protected int IsFoodieLeaderboard;
    protected int IsFridayBrunches;
    protected int IsFourFiveStarHotel;
    protected ArrayList<RestaurantAttributs> Attributs;

    /**
     * No accessor; photos compare by IdServer alone, so contains or remove on this list treat two
     * thumbs with the same server id as one.
     */
    public ArrayList<RestaurantPhotoThumb> PhotoList;

    public List<RestauOpen> RestauOpens;

    protected ArrayList<String> ImagesPath;
    protected ArrayList<String> MenuPath;
    protected int ReviewCount;
    protected String Cost;
    /**
     * Per-user markers are held as ints here, while Socialinteraction keeps fields of the same
     * names as booleans.
     */
    protected int Favorite;
    protected int BeenThere;
    protected int WishList;
    protected ArrayList<Review> reviews;
    /**
     * Stays null until setDistance is called, and getDistance returns it as is.
     */
    protected Double Distance;

    /**
     * Raw logo bytes with no accessor; nothing here decodes them into Image or fills them from it.
     */
    public byte[] byteLogo;


    /**
     * Kept apart from Attributs; setting one list does not update the other.
     */
    protected ArrayList<String> AttributsStr;
    protected String Category;
    protected String MenuDate;
    protected String MenuDetail;
    protected String KeyWords;

    /**
     * The day-off text and Date fields are independent; nothing here parses one into the other.
     */
    public String DayOffFrom;
    public String DayOffTo;
    public Date DayOffFromDate;
    public Date DayOffToDate;

    public int IsPetFriendly;
    public int IsDessertsBakes;
    public int IsAfternoonTea;
    public int IsOutdoorSeating;
    public int IsRoofTop;
    public int IsLuxuryDining;
    public int IsWifi;
    public int IsEvent;


    public String getKeyWords() {
        return KeyWords;
    }

    public void setKeyWords(String keyWords) {
        this.KeyWords = keyWords;
    }


    public String getCategory()
    {
        return Category;
    }

    public void setCategory(String category)
    {
        this.Category = category;
    }

    public String getMenuDate()
    {
        return MenuDate;
    }

    public void setMenuDate(String menuDate)
    {
        this.MenuDate = menuDate;
    }

    public String getMenuDetail()
    {
        return MenuDetail;
    }

    public void setMenuDetail(String menuDetail)
    {
        this.MenuDetail = menuDetail;
    }


    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return Name;
    }

    public void setName(String name)
    {
        this.Name = name;
    }

    public String getAddress()
    {
        return Address;
    }

    public void setAddress(String address)
    {
        this.Address = address;
    }

    public String getCuisines()
    {
        return Cuisines;
    }

    public void setCuisines(String cuisines)
    {
        this.Cuisines = cuisines;
    }

    public String getPath()
    {
        return Path;
    }

    public void setPath(String path)
    {
        this.Path = path;
    }

    public Bitmap getImage()
    {
        return Image;
    }

    public void setImage(Bitmap image)
    {
        this.Image = image;
    }

    public String getDescription()
    {
        return Description;
    }

    public void setDescription(String description)
    {
        this.Description = description;
    }

    public String getVille()
    {
        return Ville;
    }

    public void setVille(String ville)
    {
        this.Ville = ville;
    }

    public String getRegion()
    {
        return Region;
    }

    public void setRegion(String region)
    {
        this.Region = region;
    }

    public String getHoraires()
    {
        return Horaires;
    }

    public void setHoraires(String horaires)
    {
        this.Horaires = horaires;
    }

    public String getPrixMoyen()
    {
        return PrixMoyen;
    }

    public void setPrixMoyen(String prixMoyen)
    {
        this.PrixMoyen = prixMoyen;
    }

    /**
     * Cleans the price text before parsing: for "450,50 DA" the comma becomes a dot, "DA" is
     * removed and trimming leaves "450.50", giving 450.5. The trim comes last so spaces left
     * around the removed suffix go too. Text that is still not numeric after this, such as "DA"
     * alone, makes Float.parseFloat throw NumberFormatException, which reaches the caller.
     */
    public float getPrixMoyenFloat()
    {
        // Starting at 0 means a null or empty PrixMoyen yields 0 rather than an exception.
        float Tmp = 0;
        if (PrixMoyen != null && !PrixMoyen.isEmpty())
        {
            String Prix = PrixMoyen.replace(",", ".");
            Prix = Prix.replace("DA", "");
            Prix = Prix.trim();

            Tmp = Float.parseFloat(Prix);
        }
        return Tmp;
    }

    /**
     * Never returns null: an unset Note is reported as 0.0, so from this getter an unrated place
     * looks the same as one scored zero.
     */
    public Double getNote()
    {
        if (Note != null)
            return Note;
        else
            return 0.0;
    }

    public void setNote(Double note)
    {
        this.Note = note;
    }

    public int getEtoile()
    {
        return Etoile;
    }

    public void setEtoile(int etoile)
    {
        this.Etoile = etoile;
    }

    public Double getAverageNote()
    {
        return AverageNote;
    }

    public void setAverageNote(Double averageNote)
    {
        this.AverageNote = averageNote;
    }

    public String getWebSite()
    {
        return WebSite;
    }

    public void setWebSite(String webSite)
    {
        this.WebSite = webSite;
    }

    public String getEmail()
    {
        return Email;
    }

    public void setEmail(String email)
    {
        this.Email = email;
    }

    public String getTel()
    {
        return Tel;
    }

    public void setTel(String tel)
    {
        this.Tel = tel;
    }

    public String getTel2()
    {
        return Tel2;
    }

    public void setTel2(String tel2)
    {
        this.Tel2 = tel2;
    }

    public String getMobile()
    {
        return Mobile;
    }

    public void setMobile(String mobile)
    {
        this.Mobile = mobile;
    }

    public String getFax()
    {
        return Fax;
    }

    public void setFax(String fax)
    {
        this.Fax = fax;
    }

    public int getIsHomeDelivery()
    {
        return IsHomeDelivery;
    }

    public void setIsHomeDelivery(int isHomeDelivery)
    {
        this.IsHomeDelivery = isHomeDelivery;
    }

    public int getIsDineInAvailable()
    {
        return IsDineInAvailable;
    }

    public void setIsDineInAvailable(int isDineInAvailable)
    {
        this.IsDineInAvailable = isDineInAvailable;
    }

    public int getIsServeNoVegetarian()
    {
        return IsServeNoVegetarian;
    }

    public void setIsServeNoVegetarian(int isServeNoVegetarian)
    {
        this.IsServeNoVegetarian = isServeNoVegetarian;
    }

    public int getIsBarAvailable()
    {
        return IsBarAvailable;
    }

    public void setIsBarAvailable(int isBarAvailable)
    {
        this.IsBarAvailable = isBarAvailable;
    }

    public String getTags()
    {
        return Tags;
    }

    public void setTags(String tags)
    {
        Tags = tags;
    }

    /**
     * Parses Longitude on each call: "3.05" gives 3.05, while null or empty gives 0.0, the int 0
     * widened and boxed. Non-numeric text makes Double.parseDouble throw NumberFormatException.
     */
    public Double getLongitudeD()
    {
        return (Longitude != null && !Longitude.isEmpty()) ? Double.parseDouble(Longitude) : 0;
    }

    public String getLongitude()
    {
        return Longitude;
    }

    public void setLongitude(String longitude)
    {
        this.Longitude = longitude;
    }

    public String getLatitude()
    {
        return Latitude;
    }

    /**
     * Same parsing and fallback as getLongitudeD, applied to Latitude.
     */
    public Double getLatitudeD()
    {
        return (Latitude != null && !Latitude.isEmpty()) ? Double.parseDouble(Latitude) : 0;
    }

    public void setLatitude(String latitude)
    {
        this.Latitude = latitude;
    }

    /**
     * Image data as an Apache ByteArrayBuffer, held apart from the Image bitmap; no code here
     * converts one into the other.
     */
    protected ByteArrayBuffer TmpImage;

    public ByteArrayBuffer getTmpImage()
    {
        return TmpImage;
    }

    public void setTmpImage(ByteArrayBuffer image)
    {
        this.TmpImage = image;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this object; it
     * is null until the setter runs.
     */
    public ArrayList<String> getImagesPath()
    {
        return ImagesPath;
    }

    public void setImagesPath(ArrayList<String> imagesPath)
    {
        this.ImagesPath = imagesPath;
    }

    public int getIsPremium()
    {
        return IsPremium;
    }

    public void setIsPremium(int isPremium)
    {
        this.IsPremium = isPremium;
    }

    public ArrayList<String> getMenuPath()
    {
        return MenuPath;
    }

    public void setMenuPath(ArrayList<String> menuPath)
    {
        this.MenuPath = menuPath;
    }

    public int getReviewCount()
    {
        return ReviewCount;
    }

    public void setReviewCount(int reviewCount)
    {
        this.ReviewCount = reviewCount;
    }

    public String getCost()
    {
        return Cost;
    }

    public void setCost(String cost)
    {
        this.Cost = cost;
    }


    public int getFavorite()
    {
        return Favorite;
    }

    public void setFavorite(int favorite)
    {
        this.Favorite = favorite;
    }

    public int getBeenThere()
    {
        return BeenThere;
    }

    public void setBeenThere(int beenThere)
    {
        this.BeenThere = beenThere;
    }

    public int getWishList()
    {
        return WishList;
    }

    public void setWishList(int wishList)
    {
        this.WishList = wishList;
    }

    public int getIsTopRestaurant()
    {
        return IsTopRestaurant;
    }

    public void setIsTopRestaurant(int IsTopRestaurant)
    {
        this.IsTopRestaurant = IsTopRestaurant;
    }

    public int getIsFoodieLeaderboard()
    {
        return IsFoodieLeaderboard;
    }

    public void setIsFoodieLeaderboard(int IsFoodieLeaderboard)
    {
        this.IsFoodieLeaderboard = IsFoodieLeaderboard;
    }

    public int getIsFridayBrunches()
    {
        return IsFridayBrunches;
    }

    public void setIsFridayBrunches(int IsFridayBrunches)
    {
        this.IsFridayBrunches = IsFridayBrunches;
    }

    public int getIsFourFiveStarHotel()
    {
        return IsFourFiveStarHotel;
    }

    public void setIsFourFiveStarHotel(int IsFourFiveStarHotel)
    {
        this.IsFourFiveStarHotel = IsFourFiveStarHotel;
    }

    /**
     * Returns null until setReviews has been called.
     */
    public ArrayList<Review> getReviews()
    {
        return reviews;
    }

    public void setReviews(ArrayList<Review> reviews)
    {
        this.reviews = reviews;
    }

    public ArrayList<String> getZoneActivity()
    {
        return ZoneActivity;
    }

    public void setZoneActivity(ArrayList<String> zoneActivity)
    {
        this.ZoneActivity = zoneActivity;
    }

    public Double getDistance()
    {
        return Distance;
    }

    public void setDistance(Double distance)
    {
        Distance = distance;
    }

    public int getIsReservation()
    {
        return IsReservation;
    }

    public void setIsReservation(int isReservation)
    {
        IsReservation = isReservation;
    }

    public String getTelDelivery()
    {
        return TelDelivery;
    }

    public void setTelDelivery(String telDelivery)
    {
        TelDelivery = telDelivery;
    }

    public ArrayList<RestaurantAttributs> getAttributs()
    {
        return Attributs;
    }

    public void setAttributs(ArrayList<RestaurantAttributs> attributs)
    {
        Attributs = attributs;
    }

    public ArrayList<String> getAttributsStr()
    {
        return AttributsStr;
    }

    public void setAttributsStr(ArrayList<String> attributsStr)
    {
        AttributsStr = attributsStr;
    }
}

/*
 * Data holder for one reservation at a restaurant: seat count, user, restaurant, seating options,
 * state and response message, plus split day, month and year fields. The reservation time is kept
 * both as text and as epoch milliseconds, parsed with Helper.getDateTimeFromStringReservation when
 * the text is set. The edited state is mirrored between a boolean and a public int, and the two
 * setters keep both in step.
 */
package com.brirovio.apps.foodz.data;

import com.brirovio.apps.foodz.Helper;

import java.util.ArrayList;

/**
 * Represents an instance of restaurant's reservation
 */
public final class Reservation {
    /**
     * day, month and year are set on their own and are never derived from DateTime or
     * ReservationDateTime here.
     */
    protected int Id, day, month, year, IDClient;
    protected String DateTime;
    protected int NombrePlace;
    /**
     * Boolean wrappers, so these stay null (not false) after the shorter or no-argument
     * constructors, and unboxing them then throws.
     */
    protected Boolean IsFumeur;
    protected Boolean IsSiegeBebe;
    protected Boolean IsTable;
    protected Boolean IsComptoir;
    protected String UserEmail;
    protected int IDRestaurant;
    protected String Etat;
    protected String ResponseMessage;
    protected String ValidationDate;
    protected String ReservationDateTime;
    protected String RestoName;
    protected ArrayList<RestaurantAttributs> attributes;
    /**
     * Derived from ReservationDateTime by its setter and stays 0 until a non-empty value is set.
     */
    protected long ReservationDateTimeMs;
    protected boolean isEdited;
    /**
     * Integer mirror of isEdited, 1 or 0 when written through setEdited. Assigning this public
     * field directly skips the sync with isEdited.
     */
    public int _edited;

    /**
     * Sets only the time text, seat count, user and restaurant; the seating options, state and
     * message stay null.
     */
    public Reservation(String dateTime, int nombrePlace,
                       String userEmail, int IDRestaurant) {
        this.DateTime = dateTime;
        this.NombrePlace = nombrePlace;
        this.UserEmail = userEmail;
        this.IDRestaurant = IDRestaurant;
    }

    public Reservation(String dateTime, int nombrePlace,
                       Boolean isFumeur, Boolean isTable, String userEmail, int IDRestaurant,
                       Boolean isSiegeBebe, Boolean isComptoir, String etat, String responseMessage) {
        this.DateTime = dateTime;
        this.NombrePlace = nombrePlace;
        this.IsFumeur = isFumeur;
        this.IsTable = isTable;
        this.UserEmail = userEmail;
        this.IDRestaurant = IDRestaurant;
        this.IsSiegeBebe = isSiegeBebe;
        this.IsComptoir = isComptoir;
        this.Etat = etat;
        this.ResponseMessage = responseMessage;
    }

    public Reservation() {

    }


    public long getReservationDateTimeMs() {
        return ReservationDateTimeMs;
    }

    public void setReservationDateTimeMs(long reservationDateTimeMs) {
        ReservationDateTimeMs = reservationDateTimeMs;
    }

    public ArrayList<RestaurantAttributs> getAttributes() {
        return attributes;
    }

    public void setAttributes(ArrayList<RestaurantAttributs> attributes) {
        this.attributes = attributes;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getDateTime() {
        return DateTime;
    }

    public void setDateTime(String dateTime) {
        DateTime = dateTime;
    }

    public int getNombrePlace() {
        return NombrePlace;
    }

    public void setNombrePlace(int nombrePlace) {
        NombrePlace = nombrePlace;
    }

    public Boolean getIsFumeur() {
        return IsFumeur;
    }

    public void setIsFumeur(Boolean isFumeur) {
        IsFumeur = isFumeur;
    }

    public Boolean getIsSiegeBebe() {
        return IsSiegeBebe;
    }

    public void setIsSiegeBebe(Boolean isSiegeBebe) {
        IsSiegeBebe = isSiegeBebe;
    }

    public Boolean getIsTable() {
        return IsTable;
    }

    public void setIsTable(Boolean isTable) {
        IsTable = isTable;
    }

    public Boolean getIsComptoir() {
        return IsComptoir;
    }

    public void setIsComptoir(Boolean isComptoir) {
        IsComptoir = isComptoir;
    }

    public String getEtat() {
        return Etat;
    }

    public void setEtat(String etat) {
        Etat = etat;
    }

    public String getResponseMessage() {
        return ResponseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        ResponseMessage = responseMessage;
    }

    public String getUserEmail() {
        return UserEmail;
    }

    public void setUserEmail(String userEmail) {
        UserEmail = userEmail;
    }

    public int getIDRestaurant() {
        return IDRestaurant;
    }

    public void setIDRestaurant(int IDRestaurant) {
        this.IDRestaurant = IDRestaurant;
    }

    public int getIDClient() {
        return IDClient;
    }

    public void setIDClient(int IDClient) {
        this.IDClient = IDClient;
    }

    public String getReservationDateTime() {
        return ReservationDateTime;
    }

    public void setReservationDateTime(String reservationDateTime) {
        // A null input is stored as an empty string. Any "T" between date and time becomes a
        // space, so a value of the form dateTtime is stored as date time before parsing.
        ReservationDateTime = (reservationDateTime != null) ? reservationDateTime.replace("T", " "):"";
        // Empty text skips parsing and leaves ReservationDateTimeMs at its previous value.
        if(ReservationDateTime != null && ReservationDateTime.length() > 0) {
            this.setReservationDateTimeMs(Helper.getDateTimeFromStringReservation(ReservationDateTime).getTime());
        }
    }

    public String getValidationDate() {
        return ValidationDate;
    }

    public void setValidationDate(String validationDate) {
        ValidationDate = validationDate;
    }

    public String getRestoName() {
        return RestoName;
    }

    public void setRestoName(String restoName) {
        RestoName = restoName;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public boolean isEdited() {
        return isEdited;
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
        _edited = isEdited ? 1 : 0;
    }

    public int get_edited() {
        return _edited;
    }

    public void set_edited(int _edited) {
        // Any positive value counts as edited: 2 makes isEdited true while keeping _edited at 2,
        // and 0 or a negative value makes it false.
        this._edited = _edited;
        this.isEdited = (this._edited > 0);
    }

}

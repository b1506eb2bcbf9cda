/*
 * Public fields carry one user's account data, with city and country as strings, and no methods or
 * checks on any value.
 */
package com.brirovio.apps.foodz.data.exposed;

import java.util.Date;

public class UserToSend{
    public int ID;
    public String Name;
    public String Email;
    public String Address;
    public String Password;
    public String Phone;
    public int AccountType;
    public String UserPicture;
    public Date InscriptionDate;
    public String Token;
    public String Ville;
    public String Pays;
    public String Regid;
    public String DeviceId;
}

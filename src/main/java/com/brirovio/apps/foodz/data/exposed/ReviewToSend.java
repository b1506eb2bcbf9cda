/*
 * Public fields carry one restaurant review as plain data, with no methods.
 */
package com.brirovio.apps.foodz.data.exposed;

public class    ReviewToSend{
    public int ID;
    public Double Note;
    public String Detail;
    public String Date;
    public String UserName;
    public int IDRestaurant;
    public String userPicture;
}

/*
 * Links an attribute id to a restaurant id with a display name; equality and hashing use idAttr
 * alone, so lists and sets treat entries with the same idAttr as duplicates whatever their id,
 * idResto or name.
 */
package com.brirovio.apps.foodz.data;

import android.util.Log;

public final class RestaurantAttributs
{
	public RestaurantAttributs()
	{
	}

	public RestaurantAttributs(int _idAttr, int _idResto, String _name)
	{
		this.idAttr = _idAttr;
		this.idResto = _idResto;
		this.name = _name;
	}

	protected int id;
	protected int idResto;
	protected String name;
	protected int idAttr;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getIdResto()
	{
		return idResto;
	}

	public void setIdResto(int idResto)
	{
		this.idResto = idResto;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getIdAttr()
	{
		return idAttr;
	}

	public void setIdAttr(int idAttr)
	{
		this.idAttr = idAttr;
	}

	/**
	 * An argument of another type makes the cast throw, and null throws NullPointerException;
	 * either is caught and logged, and the method returns false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean Same = false;
		try {
			if (idAttr == ((RestaurantAttributs)o).idAttr)
				Same = true;
		}
		catch (Exception ex)
		{
			Log.e("", "", ex);
		}
		return Same;
	}

	@Override
	public int hashCode() {
		return idAttr;
	}
}

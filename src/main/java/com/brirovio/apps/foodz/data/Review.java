/*
 * Carries one review: its ids, the author's details, text, creation date and score, plus the name,
 * address and picture of the reviewed restaurant. Outside the package the fields are reached only
 * through plain getters and setters, except the two public byte arrays at the end. No method
 * converts between the picture forms, so readers must use whichever form the writer filled.
 */
package com.brirovio.apps.foodz.data;

import android.graphics.Bitmap;

import java.util.Date;

import org.apache.http.util.ByteArrayBuffer;

@SuppressWarnings("ALL")
public final class Review
{
	protected int Id;
	protected int UserId;
	protected int IdResto;
	protected String TelId;
	protected String Text;
	protected Date CreationDate;
	/**
	 * First of several independent forms of the user picture: this buffer, the UserPic Bitmap, the
	 * UserPicStr text and byteUserPic below.
	 */
	protected ByteArrayBuffer TmpUserPic;
	protected Bitmap UserPic;
	protected String UserPicStr;
	protected String UserName;
	protected String UserEmail;
	/**
	 * Nullable and returned as is by getNote, with no 0.0 fallback as in Restaurant.getNote.
	 */
	protected Double Note;

	/**
	 * Restaurant display data carried with the review; its picture has the same buffer and Bitmap
	 * pair as the user picture.
	 */
	protected ByteArrayBuffer TmpRestoPic;
	protected Bitmap RestoPic;
	protected String RestoName;
	protected String RestoAddress;

	public int getId()
	{
		return Id;
	}

	public void setId(int id)
	{
		this.Id = id;
	}

	public int getUserId()
	{
		return UserId;
	}

	public void setUserId(int userId)
	{
		this.UserId = userId;
	}

	public String getTelId()
	{
		return TelId;
	}

	public void setTelId(String telID)
	{
		this.TelId = telID;
	}

	public Date getCreationDate()
	{
		return CreationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.CreationDate = creationDate;
	}

	public Double getNote()
	{
		return Note;
	}

	public void setNote(Double note)
	{
		this.Note = note;
	}

	public String getText()
	{
		return Text;
	}

	public void setText(String text)
	{
		this.Text = text;
	}

	public String getUserEmail()
	{
		return UserEmail;
	}

	public void setUserEmail(String userEmail)
	{
		this.UserEmail = userEmail;
	}

	public int getIdResto()
	{
		return IdResto;
	}

	public void setIdResto(int idResto)
	{
		this.IdResto = idResto;
	}

	public ByteArrayBuffer getTmpUserPic()
	{
		return TmpUserPic;
	}

	public void setTmpUserPic(ByteArrayBuffer userPic)
	{
		this.TmpUserPic = userPic;
	}

	public Bitmap getUserPic()
	{
		return UserPic;
	}

	public void setUserPic(Bitmap userPic)
	{
		this.UserPic = userPic;
	}

	public String getUserName()
	{
		return UserName;
	}

	public void setUserName(String userName)
	{
		this.UserName = userName;
	}

	public String getUserPicStr()
	{
		return UserPicStr;
	}

	public void setUserPicStr(String userPic)
	{
		this.UserPicStr = userPic;
	}

	public ByteArrayBuffer getTmpRestoPic()
	{
		return TmpRestoPic;
	}

	public void setTmpRestoPic(ByteArrayBuffer restoPic)
	{
		this.TmpRestoPic = restoPic;
	}

	public Bitmap getRestoPic()
	{
		return RestoPic;
	}

	public void setRestoPic(Bitmap restoPic)
	{
		this.RestoPic = restoPic;
	}

	public String getRestoName()
	{
		return RestoName;
	}

	public void setRestoName(String restoName)
	{
		this.RestoName = restoName;
	}

	public String getRestoAddress()
	{
		return RestoAddress;
	}

	public void setRestoAddress(String restoAddress)
	{
		this.RestoAddress = restoAddress;
	}

	/**
	 * Public byte arrays with no accessors, separate from the buffer and Bitmap fields above;
	 * nothing here fills them from those.
	 */
	public byte[] byteUserPic;
	public byte[] byteRestoPic;

}

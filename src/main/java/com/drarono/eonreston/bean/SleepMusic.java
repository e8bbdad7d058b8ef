/*
 * Sleep music entry passed between Android components as a Parcelable; CREATOR rebuilds it through
 * the private Parcel constructor.
 */
package com.drarono.eonreston.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述:睡眠音乐信息
 */
public class SleepMusic implements Parcelable
{
	public short id;
	public String name;
	public String format;
	public String fileUrl;
	public int size;//文件大小
	
	public boolean isLoad;
	public byte loadProgress;
		
	public SleepMusic()
	{
		
	}
	
	public static final Parcelable.Creator<SleepMusic> CREATOR = new Creator<SleepMusic>()
	{
		@Override
		public SleepMusic createFromParcel(Parcel source)
		{
			return new SleepMusic(source);
		}

		@Override
		public SleepMusic[] newArray(int size)
		{
			return new SleepMusic[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Write order must match the reads in the Parcel constructor. isLoad and loadProgress are
		// not written, so a rebuilt copy has them false and 0.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(format);
		dest.writeString(fileUrl);
		dest.writeInt(size);
	}
	
	private SleepMusic(Parcel in)
	{
		// id travels as an int and is narrowed back to short.
		id = (short) in.readInt();
		name = in.readString();
		format = in.readString();
		fileUrl = in.readString();
		size = in.readInt();
	}

	@Override
	public String toString() 
	{
		return "SleepMusic [id=" + id + ", name=" + name + ", format=" + format + ", fileUrl=" + fileUrl
				+ ", size=" + size + ", isLoad=" + isLoad + ", loadProgress=" + loadProgress + "]";
	}
	
}

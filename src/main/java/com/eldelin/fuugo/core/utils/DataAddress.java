/*
 * Identifies a piece of content by page, section and content ids plus a kind code, and carries it
 * between Android components as a Parcelable. The static factories set the ids and kind together.
 * ContentLoader.resolveContent switches on kind: it does nothing for 0, resolves a whole section
 * for 1 and resolves a single item for any other value. writeToParcel and the Parcel constructor
 * must read and write the six fields in the same order.
 */
package com.eldelin.fuugo.core.utils;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class DataAddress implements Parcelable
{
	//- Public attributes --------------------------------------------
	public Integer page = 0;
	public Integer section = 0;
	/**
	 * No factory sets index, so it stays 0 unless it is assigned directly or read from a parcel.
	 */
	public Integer index = 0;
	public Integer content = 0;

	//- Private attributes -------------------------------------------
	private Integer selected = 0;
	/**
	 * The kind code is package-private and defaults to 2, so a freshly constructed address counts
	 * as a content address.
	 */
	Integer kind = 2;
	
	//- Constructors -------------------------------------------------
	public DataAddress()
	{
	}

	public DataAddress(Parcel parcel)
	{
		this.page    = parcel.readInt();
		this.section = parcel.readInt();
		this.index   = parcel.readInt();
		this.content = parcel.readInt();
		this.selected = parcel.readInt();
		this.kind    = parcel.readInt();
	}
	
	//- Static functions ---------------------------------------------
	public static DataAddress forPage(int page)
	{
		DataAddress da = new DataAddress();
		da.page = page;
		da.kind = 0;
		
		return da;
	}

	public static DataAddress forSection(int page, int section)
	{
		DataAddress da = new DataAddress();
		da.page = page;
		da.section = section;
		da.kind = 1;
		
		return da;
	}
	
	/**
	 * This has the same kind as forSection, but it also records selected, which toString prints
	 * and getSelectedOrContent prefers over content.
	 */
	public static DataAddress forSelectedSection(int page, int section, int selected)
	{
		DataAddress da = new DataAddress();
		da.page = page;
		da.section = section;
		da.selected = selected;
		da.kind = 1;
		
		return da;
	}
	
	public static DataAddress forContent(int page, int section, int content, int selected)
	{
		DataAddress da = new DataAddress();
		da.page = page;
		da.section = section;
		da.content = content;
		da.selected = selected;
		da.kind = 2;

		return da;
    }

	public static DataAddress forContentItem(int page, int section, int content)
	{
		DataAddress da = new DataAddress();
		da.page = page;
		da.section = section;
		da.content = content;
		da.kind = 2;
		
		return da;
    }

	//- Public Functions ---------------------------------------------
    public String toString()
    {
    	if (kind == 0)
    	{
    		return "DataAddress@page=" + page;
    	}
    	else if (kind == 1)
    	{
    		if (selected == 0)
    		{
    			return "DataAddress@page=" + page + ", section=" + section;
    		}
    		else
    		{
    			return "DataAddress@page=" + page + ", section=" + section + ", selected=" + selected;
    		}
    	}
    	else if (selected == 0)
    	{
    		// Reached for kind 2 and for any other kind that is neither 0 nor 1.
    		return "DataAddress@page=" + page + ", section=" + section + ", content=" + content;
    	}
    	else
    	{
    		return "DataAddress@page=" + page + ", section=" + section + ", content=" + content + ", selected=" + selected;
    	}
    }
    
    public final int getSelectedOrContent()
	{
		// A nonzero selected wins: selected 3 with content 5 gives 3, while selected 0 with
		// content 5 gives 5.
		return (selected != 0) ? selected : content;
	}
	
    /***************************************************************************************************
     * 
	 *-------------------------------------------------------------------------------------------------
	 * Implementation of Parcelable
	 *-------------------------------------------------------------------------------------------------
	 */

	//- Define the Parcelable.Creator
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
		public DataAddress createFromParcel(Parcel p) 
		{
			return new DataAddress(p);
		}

		public DataAddress[] newArray(int size) 
		{
			return new DataAddress[size];
		}
	};

	public int describeContents() 
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeInt(this.page);
		out.writeInt(this.section);
		out.writeInt(this.index);
		out.writeInt(this.content);
		out.writeInt(this.selected);
		out.writeInt(this.kind);
	}
}

/*
 * Holds player on/off settings as int flags, 1 for on and 0 for off, together with a context key,
 * a name and a card layout, and carries them between Android components as a Parcelable.
 * PlayerConfigBuilder collects the settings as booleans, and build() copies them into a new
 * PlayerConfig, converting each one to 1 or 0. The is* getters test a flag for exactly 1, while a
 * few flags are public ints that are read directly. writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package com.eldelin.fuugo.core.utils;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class PlayerConfig implements Parcelable
{
	/**
	 * A built config gets these defaults for any flag that is not changed. Several fields are
	 * package-private, so only code in this package can change them.
	 */
	public static final class PlayerConfigBuilder
	{
		//- Plain attributes ---------------------------------------------
	    public boolean enabled   = true;
	    public boolean visible   = true;
	    public boolean fullscreen = false;
	    public boolean muted     = false;
	    public boolean autoStart = true;
	    public boolean subtitles   = false;
	    public boolean captions   = false;
	    boolean controls   = true;
	    public boolean looping    = true;
	    boolean shuffle    = true;
	    boolean repeat     = false;
	    boolean lowLatency = true;
	    public boolean preload     = true;
	    boolean adaptive   = false;
	    @Deprecated
	    boolean legacy     = false;
	    boolean hd         = false;
	    boolean monitoring = true;
	    boolean live       = false;
	    boolean defaultTrack = false;
	    boolean primary    = true;
	    /**
	     * The builder defaults layout to SMALL_16_TO_9_L12, while a config made with the
	     * no-argument constructor has a null layout.
	     */
	    com.eldelin.fuugo.model.sections.Section.CardLayout layout = com.eldelin.fuugo.model.sections.Section.CardLayout.SMALL_16_TO_9_L12;
	    String name;

	    //- Private Attributes -------------------------------------------
		final String source;

		//- Constructor --------------------------------------------------
		public PlayerConfigBuilder(String source)
		{
			this.source = source;
			
			// the name is the part following "context."
			int index = source.indexOf("context.");
			// The name is whatever follows the first "context." in the source. For
			// "app.context.home" the index is 4, and 4 + 8 = 12, so name becomes "home". If the
			// text is absent, indexOf gives -1 and the name starts at offset 7, so source must be
			// non-null and at least 7 characters long.
			this.name  = source.substring(index + "context.".length());
		}

		//- Public functions ---------------------------------------------
		public final PlayerConfig build()
		{
	        return new PlayerConfig(this);
	    }
	}
    
	//- Public Attributes --------------------------------------------
    public String contextKey = "";

    public String name;

    public com.eldelin.fuugo.model.sections.Section.CardLayout layout = null;
    /**
     * Flags such as autoStart, muted, captions, repeat and hd are public ints that can be set
     * directly, so they may hold values other than 0 or 1.
     */
    public int autoStart = 1;

    /**
     * hd has no is* getter, so callers read the int directly.
     */
    public int hd;

    //- Attributes ---------------------------------------------------
    private int enabled = 1;
	private int visible = 1;
	private int fullscreen = 0;
	public  int       muted = 0;
	private int subtitles = 0;
    public  int       captions = 0;
    private int controls = 1;
    private int looping = 1;
    private int shuffle = 1;
    public  int repeat = 0;
    private int lowLatency = 1;
    private int preload = 1;
    private int adaptive = 0;
    @Deprecated
    private int legacy = 0;
    private int monitoring = 1;
    private int live = 0;
    private int defaultTrack = 0;
    private int primary = 1;
	
	//- Constructors -------------------------------------------------
	public PlayerConfig()
	{
		
	}
	
	/**
	 * Copies every builder flag as 1 for true and 0 for false. contextKey gets the full source,
	 * and name gets the part after "context.".
	 */
	private PlayerConfig(PlayerConfigBuilder b)
	{
        this.contextKey = b.source;
        this.enabled = b.enabled ? 1 : 0;
        this.visible= b.visible ? 1 : 0;
        this.fullscreen = b.fullscreen ? 1 : 0;
        this.muted     = b.muted ? 1 : 0;
        this.autoStart = b.autoStart ? 1 : 0;
        this.controls = b.controls ? 1 : 0;
        this.subtitles = b.subtitles ? 1 : 0;
        this.captions = b.captions ? 1 : 0;
        this.looping = b.looping ? 1 : 0;
        this.shuffle = b.shuffle ? 1 : 0;
        this.repeat = b.repeat ? 1 : 0;
        this.lowLatency = b.lowLatency ? 1 : 0;
        this.preload = b.preload ? 1 : 0;
        this.adaptive = b.adaptive ? 1 : 0;
        this.legacy = b.legacy ? 1 : 0;
        this.hd = b.hd ? 1 : 0;
        this.monitoring = b.monitoring ? 1 : 0;
        this.layout = b.layout;
        this.live = b.live ? 1 : 0;
        this.name = b.name;
        this.defaultTrack = b.defaultTrack ? 1 : 0;
        this.primary = b.primary ? 1: 0;
	}

	public PlayerConfig(Parcel parcel)
	{
		this.contextKey = parcel.readString();
		this.enabled = parcel.readInt();
		this.visible = parcel.readInt();
		this.fullscreen = parcel.readInt();
		this.muted = parcel.readInt();
		this.autoStart = parcel.readInt();
		this.subtitles = parcel.readInt();
		this.captions = parcel.readInt();
		this.controls = parcel.readInt();
		this.looping = parcel.readInt();
		this.shuffle = parcel.readInt();
		this.repeat = parcel.readInt();
		this.lowLatency = parcel.readInt();
		this.preload = parcel.readInt();
		this.adaptive = parcel.readInt();
		this.legacy = parcel.readInt();
		this.hd = parcel.readInt();
		this.monitoring = parcel.readInt();
		// layout is stored as an enum ordinal, so reordering the CardLayout constants changes
		// which layout is read back. An ordinal outside the range throws
		// ArrayIndexOutOfBoundsException.
		this.layout = com.eldelin.fuugo.model.sections.Section.CardLayout.values()[parcel.readInt()];
		this.live = parcel.readInt();
		this.name = parcel.readString();
		this.defaultTrack = parcel.readInt();
		this.primary = parcel.readInt();
	}
    
	//- Public Functions ---------------------------------------------
    public String toString()
    {
    	return "PlayerConfig@name=" + name;
    }

    public final boolean isEnabled()
    {
    	// Each getter tests for exactly 1, so any other stored value, such as 2 read from a
    	// parcel, counts as off.
    	return (enabled == 1);
    }

    public final boolean isVisible()
    {
    	return (visible == 1);
    }

    public final boolean isFullscreen()
    {
    	return (fullscreen == 1);
    }

	public final boolean isSubtitles()
	{
		return (subtitles == 1);
	}

	public final boolean isCaptions()
	{
		return captions == 1;
	}

	public final boolean isControls()
	{
		return (controls == 1);
	}
	
	public final boolean isLooping()
	{
		return (looping == 1);
	}

	public final boolean isShuffle()
	{
		return (shuffle == 1);
	}

	@Deprecated
	public final boolean isLegacy()
	{
		return (legacy == 1);
	}

	public final boolean isLowLatency()
	{
		return (lowLatency == 1);
	}
	
	public final boolean isPreload()
	{
		return (preload == 1);
	}

	public final boolean isAdaptive()
	{
		return (adaptive == 1);
	}

	public final boolean isMonitoring()
	{
		return (monitoring == 1);
	}

	public final boolean isLive()
	{
		return (live == 1);
	}

	public final boolean isDefaultTrack()
	{
		return (defaultTrack == 1);
	}

    public final boolean isPrimary()
    {
    	return (primary == 1);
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
		public PlayerConfig createFromParcel(Parcel p) 
		{
			return new PlayerConfig(p);
		}

		public PlayerConfig[] newArray(int size) 
		{
			return new PlayerConfig[size];
		}
	};

	public int describeContents() 
	{
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags)
	{
		// The field order must match the Parcel constructor exactly, so a new field must be added
		// at the same position in both.
		out.writeString(this.contextKey);
		out.writeInt(this.enabled);
		out.writeInt(this.visible);
		out.writeInt(this.fullscreen);
		out.writeInt(this.muted);
		out.writeInt(this.autoStart);
		out.writeInt(this.subtitles);
		out.writeInt(this.captions);
		out.writeInt(this.controls);
		out.writeInt(this.looping);
		out.writeInt(this.shuffle);
		out.writeInt(this.repeat);
		out.writeInt(this.lowLatency);
		out.writeInt(this.preload);
		out.writeInt(this.adaptive);
		out.writeInt(this.legacy);
		out.writeInt(this.hd);
		out.writeInt(this.monitoring);
		// layout must be non-null here because ordinal() is called on it, and the no-argument
		// constructor leaves it null.
		out.writeInt(this.layout.ordinal());
		out.writeInt(this.live);
		out.writeString(this.name);
		out.writeInt(this.defaultTrack);
		out.writeInt(this.primary);
    }	
}

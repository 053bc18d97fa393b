package com.eldelin.fuugo.player.model;

/**
 * Playback parameters of a stream: its duration and how seeking is done.
 */
public class PlayerParam {

	public enum SeekType {
		NATIVE,
		BACKEND,
		NOT_SEEKABLE
	}

	public long duration;
	public SeekType seekType = SeekType.NATIVE;
	public boolean seekable = true;
	/** Whether the stream may be kept by a cast receiver, as for on-demand media */
	public boolean cacheable = false;
}

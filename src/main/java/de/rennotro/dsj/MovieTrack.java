package de.rennotro.dsj;

/**
 * <p>One track of an editable (timeline) DSMovie. Instances are made by the native half
 * (DSMovie.nativeGetTracks) and attached to their movie; their times are kept up to date
 * through DSMovie.updateTrackParams.</p>
 */
public class MovieTrack
{
	int id;
	/**
	 * 0 video, 1 audio
	 */
	int majorType;
	int timelineIn, timelineOut, mediaIn, mediaOut;
	/**
	 * Null until attach, and cleared again by detach.
	 */
	DSMovie movie;

	MovieTrack(int id, int majorType, int timelineIn, int timelineOut, int mediaIn, int mediaOut)
	{
		this.id = id;
		this.majorType = majorType;
		// Goes through the same setters as later updates, so construction and updates store the
		// times alike.
		setTimelineTimes(timelineIn, timelineOut);
		setMediaTimes(mediaIn, mediaOut);
	}

	final void attach(DSMovie movie)
	{
		this.movie = movie;
	}

	final void detach()
	{
		movie = null;
	}

	public int getID()
	{
		return id;
	}

	/**
	 * @return 0 video, 1 audio
	 */
	public int getMediaMajorType()
	{
		return majorType;
	}

	final void setTimelineTimes(int in, int out)
	{
		timelineIn = in;
		timelineOut = out;
	}

	final void setMediaTimes(int in, int out)
	{
		mediaIn = in;
		mediaOut = out;
	}
}

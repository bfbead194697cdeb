package de.rennotro.dsj;

/**
 * <p>Base of the timed sample containers: JSampleBuffer (samples made in Java) and
 * DSSampleBuffer (samples copied from the native graph).</p>
 * <p>The fields are written by the subclasses; srcTime, callbackLength and readCount may
 * also be written by the native half.</p>
 */
public abstract class SampleBuffer
{
	byte[] sample;
	DSMediaType mediaType;
	/**
	 * Sample (source) time in ms.
	 */
	int srcTime;
	int timeStamp;
	/**
	 * The 5th constructor value of JSampleBuffer. Every source passes a running sequence number
	 * here, so getSequenceNumber returns it.
	 */
	int duration;
	int delta;
	int sampleFlags;
	int userData;
	/**
	 * Length of a transformed sample handed back by the native side; -1 once acknowledged.
	 */
	int callbackLength;
	/**
	 * Number of samples read so far.
	 */
	int readCount;

	protected SampleBuffer()
	{
	}

	public byte[] getSample()
	{
		return sample;
	}

	/**
	 * Length of the sample data in bytes. A sample held in a file is read back first.
	 */
	public int getSampleLength()
	{
		// Calls getSample so a subclass override can load the data first. Null data counts as
		// length 0.
		if(sample == null) getSample();
		return sample == null ? 0 : sample.length;
	}

	public int getSampleTime()
	{
		return srcTime;
	}

	public int getSampleFlags()
	{
		return sampleFlags;
	}

	public int getSequenceNumber()
	{
		// Returns the duration field, which holds the sequence number (see the field).
		return duration;
	}

	public DSMediaType getMediaType()
	{
		return mediaType;
	}

	public int getDeltaTime()
	{
		return delta;
	}

	public void setDeltaTime(int delta)
	{
		// Only changes the value kept here.
		this.delta = delta;
	}
}

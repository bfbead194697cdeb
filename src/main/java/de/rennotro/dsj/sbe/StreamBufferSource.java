package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSStreamBufferGraph;

/**
 * <p>The source side of a DSStreamBufferGraph: a capture device (type 0), a digital TV (BDA)
 * device (type 1) or a file (type 2). The object is handed to the native graph setup, which reads
 * its devices, flags and parameters; afterwards notifySource tells it the graph and the native
 * pointer of its source device.</p>
 */
public abstract class StreamBufferSource
{
	/**
	 * 0 capture, 1 BDA, 2 file
	 */
	protected int type;
	/**
	 * For capture [0] is the video and [1] the audio device; BDA and file hold one entry.
	 */
	protected DSFilterInfo[] deviceInfos;
	protected int srcFlags;
	/**
	 * Capture: {crossBarIndex}; BDA: {tunerDevIndex}; file: empty.
	 */
	protected int[] srcParameters;
	protected DSStreamBufferGraph graph;
	/**
	 * 0 until notifySource runs, so native calls made before that get 0.
	 */
	protected long devicePointer;

	protected StreamBufferSource(int type, DSFilterInfo[] deviceInfos, int[] srcParameters)
	{
		this.type = type;
		this.deviceInfos = deviceInfos;
		this.srcParameters = srcParameters;
	}

	/**
	 * @return 0 capture, 1 BDA, 2 file
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * @return the source devices; for capture [0] is video and [1] audio
	 */
	public DSFilterInfo[] getDeviceInfos()
	{
		// Returns the array itself, so changes by the caller are seen by this source.
		return deviceInfos;
	}

	public int getSrcFlags()
	{
		return srcFlags;
	}

	public int[] getSrcParameters()
	{
		return srcParameters;
	}

	/**
	 * Called by the graph once the native source graph is set up.
	 */
	public void notifySource(DSStreamBufferGraph graph, long devicePointer)
	{
		this.graph = graph;
		this.devicePointer = devicePointer;
	}
}

package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;

/**
 * <p>A capture device as the source of a DSStreamBufferGraph.</p>
 */
public class StreamBufferCaptureSource extends StreamBufferSource
{
	/**
	 * One device delivering both video and audio.
	 */
	public StreamBufferCaptureSource(DSFilterInfo device)
	{
		// The same device serves as video and audio source; -1 keeps its current crossbar input.
		this(device, device, -1);
	}

	/**
	 * Separate video and audio devices.
	 *
	 * @param crossBarIndex crossbar input to route, -1 to keep the current one
	 */
	public StreamBufferCaptureSource(DSFilterInfo videoDevice, DSFilterInfo audioDevice, int crossBarIndex)
	{
		// Type 0 is capture, and the parameter array holds only the crossbar index.
		super(0, new DSFilterInfo[] {videoDevice, audioDevice}, new int[] {crossBarIndex});
	}
}

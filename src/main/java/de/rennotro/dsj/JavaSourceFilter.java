package de.rennotro.dsj;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;

/**
 * <p>Source filter fed with video images or audio data from Java.
 *
 */
public class JavaSourceFilter extends DSFilter
{
	/**
	 * Defaults: 40 ms video frames, 125 ms audio buffers. bufferSize stays -1 until
	 * configureAudio.
	 */
	private int mode, bufferSize = -1, videoFrameTime = 40, audioFrameTime = 125;
	private int videoWidth, videoHeight, bitDepth, bytesPerPixel;
	private ByteBuffer directBuffer;
	private long sourceHandle;
	private byte[] frameBuffer;
	private boolean useDirectBuffer, stopped, disposed;
	private Graphics2D drawingSurface;

	public static final int RUNNING = 0;
	public static final int BLOCKING = 1;
	public static final int CALLBACK = 2;
	public static final int BLOCK_STRICT = 4;

	JavaSourceFilter(long graph, int mode, long handle)
	{
		// Mode 0 builds the video source; any other mode builds the audio source.
		super(mode == 0 ? "dsj_JavaSourceFilter" : "dsj_JavaAudioSource",
		mode == 0 ? "{459512c0-efa9-11da-8ad9-0800200c9a66}" : "{3B9DD18A-B008-4b26-BDCB-5AE2753AACE1}",
		graph);
		this.mode = mode;
		this.filterPointer = handle;
		DSFilterInfo info = getFilterInfo();
		DSFilterInfo.DSPinInfo pi = info.addNewPin();
		pi.direction = 0;	pi.name = "Output";		pi.id = "Output";
		System.currentTimeMillis();
		switch(mode)
		{
			case 0: pi.addMediaType(new DSMediaType(0, -1, -1));	break;
			case 1: pi.addMediaType(new DSMediaType(1, -1, -1));
		}
	}

	void configureVideo(int width, int height, float fps, int captureCaps)
	{
		// Example: 25 fps gives 40 ms, 29.97 gives 33. fps 0 divides to infinity and casts to
		// Integer.MAX_VALUE.
		this.videoFrameTime = (int)(1000/fps);
		int bits = 24;
		// A missing or unparsable preference keeps 24 bits. Any other depth gets a 4-byte ABGR
		// image.
		try{ 	bits = Integer.valueOf(DSEnvironment.getJavaPreference("JSource_bitdepth")); }catch(Exception e){}
		videoWidth = width;
		// Buffers use the absolute height; the signed height still goes to configureVideoType
		// below.
		videoHeight = Math.abs(height);
		bitDepth = bits;
		bytesPerPixel = bitDepth/8;
		// Capability flag 0x400 turns off the direct buffer, so images then go as byte arrays
		// through setSourceBuffer.
		useDirectBuffer = (captureCaps & 0x400) == 0;
		BufferedImage bi = new BufferedImage(width, Math.abs(height), bitDepth==24 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_4BYTE_ABGR);
		drawingSurface = bi.createGraphics();
		frameBuffer = ((DataBufferByte)bi.getWritableTile(width, Math.abs(height)).getDataBuffer()).getData();
		if(useDirectBuffer)
			directBuffer = ByteBuffer.allocateDirect(videoWidth*videoHeight*bitDepth/8);
		try{ (getFilterInfo().getDownstreamPins()[0]).getFormats()[0].configureVideoType(videoWidth, height, bitDepth, fps);	}
		catch(Exception e)	{	}
	}

	ByteBuffer getByteBuffer()
	{
		return directBuffer;
	}

	final void setSourceHandle(long sourceHandle)
	{
		this.sourceHandle = sourceHandle;
	}

	/**
	 * Returns the drawing surface, null until video has been configured.
	 *
	 * @return drawing surface or null
	 */
	public Graphics2D getDrawingSurface()
	{
		return drawingSurface;
	}

	/**
	 * @return frame duration in ms
	 */
	public int getVideoFrameTime()
	{
		return videoFrameTime;
	}

	void configureAudio(int bufferSize, int bitDepth, int channelCount, float sampleRate)
	{
		this.bufferSize = bufferSize;
		// Example: 17640 bytes at 44100 Hz, 2 channels, 16 bits gives 100 ms.
		audioFrameTime = (int)((bufferSize / (sampleRate * channelCount * (bitDepth / 8))) * 1000);
		try{ (getFilterInfo().getDownstreamPins()[0]).getFormats()[0].configureAudioType((int)sampleRate, bitDepth, channelCount, 0);	}
		catch(Exception e)	{	}
	}

	/**
	 * @return buffer size
	 */
	public int getBufferSize()
	{
		return bufferSize;
	}

	/**
	 * @return buffer length in ms
	 */
	public int getAudioFrameTime()
	{
		return audioFrameTime;
	}

	/**
	 * Sends a null buffer to the graph and marks this source as stopped.
	 */
	public void stop()
	{
		if(mode == 0)
			setJavaImage(null);
		else
			setJavaAudio(null);
		stopped = true;
	}

	final void loadPropPages()// stops and releases drawing surface and direct buffer
	{
		// Runs its cleanup at most once.
		if(disposed) return;
		if(!stopped) stop();
		if(mode == 0)
		{
			drawingSurface.dispose();
			if(useDirectBuffer)
			{
				directBuffer.clear();
				directBuffer.limit(0);
				System.gc();
			}
		}
		disposed = true;
	}

	/**
	 * Send an image to the filter graph.
	 *
	 * @param source pixel data, or null
	 * @return result of the native call, -1 on failure or for an audio source
	 */
	public int setJavaImage(byte[] source)
	{
		if(mode != 0) return -1;
		ensureNativeValid();
		stopped = false;
		if(useDirectBuffer && source != null)
		{
			try
			{
				directBuffer.position(0);
				// The whole source is written from position 0. A source larger than the capacity
				// throws and returns -1. The native side always gets the full capacity, not
				// source.length.
				directBuffer.put(source, 0, source.length);
				return nativeDrawJavaImage(graphPointer, sourceHandle, directBuffer.capacity(), null);
			}
			catch(Exception e) { return -1; }
		}
		else
			return setSourceBuffer(graphPointer, source, 0);
	}

	/**
	 * Send the image of the drawing surface to the filter graph.
	 *
	 * @return result of the native call, -1 on failure or for an audio source
	 */
	public int setJavaImage()
	{
		if(mode != 0) return -1;
		ensureNativeValid();
		stopped = false;
		if(!useDirectBuffer)
			return setSourceBuffer(graphPointer, frameBuffer, 0);
		try
		{
			directBuffer.position(0);
			directBuffer.put(frameBuffer, 0, frameBuffer.length);
			return nativeDrawJavaImage(graphPointer, sourceHandle, directBuffer.capacity(), null);
		}
		catch(Exception e) {	return -1; }
	}

	/**
	 * Sends the rectangle {x, y, width, height} of the drawing surface to the filter graph.
	 * A rectangle of the full video size sends the whole image.
	 *
	 * @return result of the native call, -1 for an audio source
	 */
	public int drawJavaImage(int[] rect)
	{
		if(mode != 0) return -1;
		ensureNativeValid();
		stopped = false;
		int x = rect[0];
		int y = rect[1];
		int w = rect[2];
		int h = rect[3];
		// A full-size rectangle, or any rectangle without a direct buffer, goes through
		// setJavaImage. Otherwise rows are copied into directBuffer at the same offsets.
		if((w == videoWidth && h == videoHeight) || !useDirectBuffer)
			return setJavaImage();
		byte[] tmp = new byte[w*bytesPerPixel];
		for(int i = y; i < y + h; i++)
		{
			System.arraycopy(frameBuffer, i*videoWidth*bytesPerPixel+x*bytesPerPixel, tmp, 0, tmp.length);
			directBuffer.position(i*videoWidth*bytesPerPixel+x*bytesPerPixel);
			directBuffer.put(tmp, 0, tmp.length);
		}
		return nativeDrawJavaImage(graphPointer, sourceHandle, directBuffer.capacity(), rect);
	}

	/**
	 * Send raw audio samples to the filter graph.
	 *
	 * @return result of the native call, -1 for a video source
	 * @throws DSJException if the data size differs from the buffer size
	 */
	public synchronized int setJavaAudio(byte[] source) throws DSJException
	{
		if(mode != 1) return -1;
		ensureNativeValid();
		stopped = false;
		// null is accepted and is what stop sends. Any other array must match bufferSize exactly.
		if(source != null && source.length != bufferSize) throw new DSJException("SetJavaAudio: wrong data size", -31);
		return setSourceBuffer(graphPointer, source, 1);
	}

	native int setSourceBuffer(long graph, byte[] rawData, int audioVideo);
	native int nativeDrawJavaImage(long graph, long sourceHandle, int size, int[] rect);
}

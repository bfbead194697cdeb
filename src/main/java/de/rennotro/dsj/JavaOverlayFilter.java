package de.rennotro.dsj;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * <p>Filter that overlays an image drawn in Java onto the video stream.
 *
 */
public class JavaOverlayFilter extends DSFilter
{
	private int width, height, bytesPerPixel, bitDepth;
	/**
	 * The default is Color.getRGB order, 0xFF000000. setKeyColor packs alpha, blue, green, red
	 * instead; opaque red gives 0xFF0000FF.
	 */
	private long keyColorArgb = Color.black.getRGB();
	/**
	 * -1 is byte 255, the documented 1.0 default.
	 */
	private byte alpha = -1;
	private Color keyColor;
	private byte[] pixelBuffer;
	private byte[] partialBuffer;
	/**
	 * Reused on every partial submit in the order x, y, width, height, key color, alpha, write
	 * mode; slot 7 stays 0.
	 */
	private int[] partialParams = new int[8];
	private Graphics2D drawingSurface;

	public static final int RUNNING = 0;
	public static final int BLOCKING = 1;
	public static final int CALLBACK = 2;
	/** value is a flag */
	public static final int FORCE_CAPTURE_BRANCH = 0x40;

	public static final int STATIC = 1;
	public static final int STATIC_ADD = 2;

	JavaOverlayFilter(long graph, int bitsPerPixel, int mode)
	{
		super("dsj_JavaOverlayFilter", "{1F977E5C-302D-4be7-AC6D-994C76DD003F}", graph);
		filterPointer = nativeGetFilterPointer(graph, "dsj_JavaOverlayFilter");
		DSFilterInfo info = getFilterInfo();
		DSFilterInfo.DSPinInfo pi = info.addNewPin();
		pi.direction = 0;		pi.name = "Output";		pi.id = "Output";
		pi = info.addNewPin();
		pi.direction = 1;	pi.name = "Input";		pi.id = "Input";
		getGraph().cacheFilter(this);
		Dimension dim = null;
		// With this flag on a type 4 graph, the size comes from the input pin's media type. Any
		// failure falls back to the graph's media dimension.
		if(getGraph().type == 4 && (mode & FORCE_CAPTURE_BRANCH) != 0)
		{
			try
			{
				DSMediaType mt = getPin(1, 0).getConnectionMediaType();
				dim = new Dimension(mt.getWidth(), mt.getHeight());
			}
			catch(Exception e) { }
		}
		if(dim == null)
			dim = DSEnvironment.getGraph(graph).getMediaDimension();
		bitDepth = bitsPerPixel;
		bytesPerPixel =  bitDepth/8;
		width = (int)dim.getWidth();
		height = (int)dim.getHeight();
		BufferedImage bi;
		// A zero or negative size falls back to the input pin's media type; if that is also
		// invalid, construction fails with -39.
		if(width <= 0 || height <= 0)
		{
			DSMediaType mt = getPin(1, 0).getConnectionMediaType();
			width = mt.getWidth();		height = mt.getHeight();
		}
		if(width <= 0 || height <= 0)
			throw new DSJException("invalid dimensions "+width+" * "+height, -39);
		else
			bi = new BufferedImage(width, height, bitDepth==24 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_4BYTE_ABGR);
		drawingSurface = bi.createGraphics();
		// pixelBuffer is the image's backing array, so drawing on drawingSurface directly changes
		// the bytes that are submitted.
		pixelBuffer = ((DataBufferByte)bi.getWritableTile(width, height).getDataBuffer()).getData();
	}

	/**
	 * Set key color.
	 *
	 * @param color
	 */
	public void setKeyColor(Color color)
	{
		keyColor = color;
		keyColorArgb = ((int)(color.getAlpha()) & 0xff) << 24 |
					  ((int)(color.getBlue()) & 0xff) << 16 |
				      ((int)(color.getGreen()) & 0xff) << 8 | ((int)(color.getRed()) & 0xff);
		drawingSurface.setBackground(keyColor);
	}

	/**
	 * Get key color.
	 * @return color
	 */
	public Color getKeyColor()
	{
		return keyColor;
	}

	/**
	 * Alpha level of the overlay, 0.0 to 1.0.
	 * Default is 1.0.
	 *
	 * @param level
	 */
	public void setAlpha(float level)
	{
		// Example: 1.0 gives 255 (byte -1), 0.5 gives 127.
		alpha = (byte)(level*255);
	}

	/**
	 * @return alpha as a byte
	 */
	public byte getAlpha()
	{
		return alpha;
	}

	/**
	 * @return bitsPerPixel
	 */
	public int getBitDepth()
	{
		return bitDepth;
	}

	/**
	 * @return width
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * @return height
	 */
	public int getHeight()
	{
		return height;
	}

	public Graphics2D getDrawingSurface()
	{
		return drawingSurface;
	}

	/**
	 * Send overlaid image to filter graph using mode RUNNING.
	 *
	 * @return result of the native call
	 * @throws java.lang.ArrayIndexOutOfBoundsException
	 * @throws DSJException
	 */
	public int submitFrame() throws ArrayIndexOutOfBoundsException, DSJException
	{
		return submitFrame(RUNNING);
	}

	/**
	 * Send overlaid image buffer to filter graph.
	 * <br>
	 * If the native side reports a new image size, the drawing surface is recreated at that size
	 * and an ArrayIndexOutOfBoundsException is thrown.
	 *
	 * @param writeMode
	 * @return result of the native call
	 * @throws java.lang.ArrayIndexOutOfBoundsException
	 * @throws DSJException
	 */
	public int submitFrame(int writeMode) throws ArrayIndexOutOfBoundsException, DSJException
	{
		if(!isGraphActive()) throw new DSJException("Graph not active", -2);
		if(filterPointer == -1) throw new DSJException("JavaOverlayFilter - the native object is no longer valid", -43);
		int ret = setOverlayBuffer(graphPointer, pixelBuffer, keyColorArgb, alpha, writeMode);
		if(ret > 0)
		{
			// new size is packed as width << 12 | height
			width = ret >> 12;
			height = ret & 0xfff;
			BufferedImage bi = new BufferedImage(width, height, bitDepth==24 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_4BYTE_ABGR);
			drawingSurface = bi.createGraphics();
			pixelBuffer = ((DataBufferByte)bi.getWritableTile(width, height).getDataBuffer()).getData();
			// Surfaces obtained earlier from getDrawingSurface no longer reach pixelBuffer; the
			// exception tells callers to fetch the new one.
			throw new ArrayIndexOutOfBoundsException("Image size changed");
		}
		return ret;
	}

	/**
	 * Update a rectangle of the overlaid image buffer in the filter graph.
	 *
	 * @param rect rectangle to update
	 * @param writeMode
	 */
	public void submitPartialFrame(Rectangle rect, int writeMode) throws ArrayIndexOutOfBoundsException, DSJException
	{
		if(!isGraphActive()) throw new DSJException("Graph not active", -2);
		if(filterPointer == -1) throw new DSJException("JavaOverlayFilter - the native object is no longer valid", -43);
		// Reallocated only when too small or over twice the needed size. Example: a 100 x 50
		// rectangle at 4 bytes needs 20000 and keeps any buffer of 20000 to 40000 bytes.
		if(partialBuffer == null || partialBuffer.length < (rect.width*rect.height*bytesPerPixel) ||
		   partialBuffer.length > (rect.width*rect.height*bytesPerPixel)<<1)
			partialBuffer = new byte[rect.width*rect.height*bytesPerPixel];
		// Packs the rectangle's rows tightly from the full-width buffer. Example: x 10, y 20,
		// width 640 at 3 bytes starts at 38430.
		for(int i = 0, offset = rect.y*width*bytesPerPixel+rect.x*bytesPerPixel, size = rect.width*bytesPerPixel; i < rect.height; i++, offset += width*bytesPerPixel)
			System.arraycopy(pixelBuffer, offset, partialBuffer, i*size, size);
		partialParams[0] = rect.x;		partialParams[1] = rect.y;
		partialParams[2] = rect.width;	partialParams[3] = rect.height;
		partialParams[4] = (int)keyColorArgb;
		// Masked so that 255 stays 255 instead of -1 in the int slot.
		partialParams[5] = alpha & 0xff;
		partialParams[6] = writeMode;
		int ret = setPartialOverlayBuffer(graphPointer, partialBuffer, partialParams);
		if(ret != 0) throw new DSJException("Failed to update image rectangle: "+ret, ret);
	}

	native int setOverlayBuffer(long graph, byte[] pixels, long keyColorrgba, byte alpha, int writeMode);
	native int setPartialOverlayBuffer(long graph, byte[] rectByteArr, int[] paramsIntArr);
}

package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * EVRControls.java
 * Controller for Enhanced Video Renderer
 */

public class EVRControls extends DSRendererControls {	
	
	private int overlayWidth, overlayHeight, inputCount = 4; 											// IMG will be first non-main stream (1: mono; 4: quad)
	public int type;
	private float overlayAlpha;
	private long graphId;
	private boolean overlayActive;
	private float[] vProcAmpRanges = new float[16];
	private Color overlayColor;

	// render prefs
	public static final int RP_DoNotRenderBorder = 0x0001;
	public static final int RP_DoNotClipToDevice = 0x0002;
	public static final int RP_AllowOutputThrottling = 0x0004;
	public static final int RP_ForceOutputThrottling = 0x0008;
	public static final int RP_ForceBatching = 0x0010;
	public static final int RP_AllowBatching = 0x0020;
	public static final int RP_ForceScaling = 0x0040;
	public static final int RP_AllowScaling = 0x0080;
	public static final int RP_DoNotRepaintOnStop = 0x0100;
	// AspectRatioModes
	public static final int AR_None=0;
	public static final int AR_PreservePicture=1;
	public static final int AR_PreservePixel=2;
	public static final int AR_NonLinearStretch=4;
	

	EVRControls(DSFiltergraph dsj) throws DSJException {
		super(dsj);
		int[] defaultPrefs = new int[] {0x020000, 0, 0, 0, 0, 0, -1, -1};
		graphId = dsj.getID();
		super.type = type = RendererControls.EVR;
		long res = setupEVRControls(graphId, vProcAmpRanges);
		// A negative native result is treated as a failed HRESULT, and the object is never handed
		// out.
		if (res < 0) throw new DSJException("EVRControls: initialization failed: "+DSJException.hresultToHexString((int)res), (int)res);
		try {
			inputCount = Integer.valueOf(DSEnvironment.getXMLPreference("EVR_Inputs")).intValue();
		} catch (Exception e) { inputCount = 1;	}
		// Zero or negative preference values are clamped to 1 so that IMG never points at or
		// before the main stream.
		inputCount = inputCount < 1 ? 1 : inputCount;
		// The overlay stream index is the configured input count, so with the default of 4 inputs
		// IMG is 4 and setOutputRect routes channel 4 to the bitmap instead of a video stream. IMG
		// is static, so this also changes it for every other controls instance.
		IMG = inputCount;
	 }
	
	// four (min, max, ...) values per input stream
	public float [] getVProcAmpRanges(int channel) {
		float [] ranges = new float[4];
		// Each input occupies four consecutive floats, so channel n starts at index n*4; channel 1
		// copies indices 4..7. A channel of 4 or more reads past the 16-float array and throws.
		System.arraycopy(vProcAmpRanges, channel<<2, ranges, 0, 4);
		return ranges;
	}
	
	
	public void setContrast(int channel, float value) throws DSJException {
		// Channels above inputCount are ignored silently, while channel == inputCount is still
		// accepted.
		if (channel > inputCount) return;
		if (!filtergraph.getActive()) {
			throw new DSJException("Graph not active", -2);
		}
		// Only the range of stream 0 (indices 0 and 1) is checked, whatever channel is passed.
		// Values are sent as thousandths, so 1.25 becomes 1250.
		if ((value < vProcAmpRanges[0]) || (value > vProcAmpRanges[1])) {
			throw new DSJException("VMRControls: value out of range", -401); 
		} else {
			params[0] = channel;
			params[1] = CONTRAST;
			params[2] = (int)(1000.0f*value);
			controlRenderer(graphId, 8, params );
		}	
	}
	
	public float getContrast(int channel) throws DSJException {
		if (channel > inputCount) return -1;
		if (!filtergraph.getActive()) {
			throw new DSJException("Graph not active", -2);
		}
		params[0] = channel;
		// The negative property codes -1 to -4 request a read; the native side writes the value,
		// scaled by 1000, into params[2].
		params[1] = -4;
		controlRenderer(graphId, 8, params );
		return ((float)params[2])/1000.0f;	
	}
	
	public void setBrightness(int channel, float value) throws DSJException {
		if (channel > inputCount) return;
		if (!filtergraph.getActive()) {
			throw new DSJException("Graph not active", -2);
		}
		if ((value < vProcAmpRanges[4]) || 
			(value > vProcAmpRanges[5])) {
			throw new DSJException("VMRControls: value out of range", -401); 
		} else {
			params[0] = channel;
			params[1] = BRIGHTNESS;
			params[2] = (int)(1000.0f*value);
			controlRenderer(graphId, 8, params );
		}	
	}
	
	public float getBrightness(int channel) throws DSJException {
		if (channel > inputCount) return -1;
		if (!filtergraph.getActive()) {
			throw new DSJException("Graph not active", -2);
		}		
		params[0] = channel;
		params[1] = -1;
		controlRenderer(graphId, 8, params );
		return ((float)params[2])/1000.0f;	
	}
	
	public void setHue(int channel, float value) throws DSJException {
		if (channel > inputCount) return;
		if (!filtergraph.getActive()) {
			throw new DSJException("Graph not active", -2);
		}
		if ((value < vProcAmpRanges[8]) || 
			(value > vProcAmpRanges[9])) {
			throw new DSJException("VMRControls: value out of range", -401); 
		} else {
			params[0] = channel;
			params[1] = HUE;			params[2] = (int)(1000.0f*value);
			controlRenderer(graphId, 8, params );
		}	
	}
	
	public float getHue(int channel) throws DSJException {
		if (channel > inputCount) return -1;
		if (!filtergraph.getActive()) {
			throw new DSJException("Graph not active", -2);
		}
		params[0] = channel;
		params[1] = -2;
		controlRenderer(graphId, 8, params );
		return ((float)params[2])/1000.0f;	
	}
	
	public void setSaturation(int channel, float value) throws DSJException {
		if (channel > inputCount) return;
		if (!filtergraph.getActive()) {
			throw new DSJException("Graph not active", -2);
		}
		if ((value < vProcAmpRanges[12]) || 
			(value > vProcAmpRanges[13])) {
			throw new DSJException("VMRControls: value out of range", -401); 
		} else {
			params[0] = channel;
			params[1] = SATURATION;
			params[2] = (int)(1000.0f*value);
			controlRenderer(graphId, 8, params );
		}	
	}
	
	public float getSaturation(int channel) throws DSJException {
		if (channel > inputCount) return -1;
		if (!filtergraph.getActive()) {
			throw new DSJException("Graph not active", -2);
		}	
		params[0] = channel;
		params[1] = -3;
		controlRenderer(graphId, 8, params );
		return ((float)params[2])/1000.0f;	
	}

	public void setAlpha(int channel, float alpha) throws DSJException {
		if (channel > inputCount) return;
		// Negative alpha is ignored without an error, and the stored alpha stays unchanged.
		if (alpha < 0) return;
		
		if (!filtergraph.getActive()) {
			throw new DSJException("Graph not active", -2);
		}
		overlayAlpha = alpha;
		// A null colour key is sent as -1, and the stored overlay alpha is re-sent with it.
		updateBitmapParams(graphId, null, overlayColor == null ? -1 : overlayColor.getRGB(), overlayAlpha);
	}
	
	
	/** 
	 * Set position and dimensions of the video output relative to the targeted component's coordinate
	 * system. 
	 * 
	 * @param channel number
	 * @param xPos x position relative to reference component
	 * @param yPos y position relative to reference component
	 * @param width display width of video
	 * @param height display height of video
	 * 
	 * @throws DSJException if graph is not active
	 */
	
	public void setOutputRect(int channel, int xPos, int yPos, int width, int height) throws DSJException {
		if (channel > inputCount) return; 
		if (!filtergraph.getActive()) {
			throw new DSJException("Graph not active", -2);
		}
		// The overlay stream takes the bitmap path. The first four rect entries stay zero, and the
		// destination goes in entries 4 to 7.
		if (channel != IMG) {
			params[0] = channel; params[1] = xPos; params[2] = yPos; params[3] = width; params[4] = height;
			controlRenderer(graphId, 4, params );
		} else {
			// overlay is last stream
			int[] rect = new int[] {0,0,0,0,xPos,yPos,width,height};
			updateBitmapParams(graphId, rect, overlayColor == null ? -1 : overlayColor.getRGB(), overlayAlpha);
		}
	}
	
	public void setRenderingPrefs(int prefs) throws DSJException {
		// Only the nine RP_ bits (mask 0x1ff) are forwarded; params[1] = -1 goes with the command.
		params[0] = prefs & 0x0001ff; params[1] = -1;
		int ret = controlRenderer(graphId, 32, params );
		if (ret < 0) {
			throw new DSJException("setMixingPrefs failed: "+DSJException.hresultToHexString(ret), ret);
		}
	}
	
	public int getRenderingPrefs() {
		int prefs = controlRenderer(graphId, 64, params );
		if (prefs < 0) {
			throw new DSJException("getRenderingPrefs failed: "+DSJException.hresultToHexString(prefs), prefs);
		}
		return prefs;	
	}
	
	public void setAspectRatioMode(int arMode) throws DSJException {
		// The mask keeps only the low three bits, so the AR_ modes 0, 1, 2 and 4 pass through
		// unchanged.
		params[0] = arMode & 0x0007; params[1] = -1;
		int ret = controlRenderer(graphId, 0x200, params );
		if (ret < 0) {
			throw new DSJException("setAspectRatioMode failed: "+DSJException.hresultToHexString(ret), ret);
		}
	}
	
	public int getAspectRatioMode() {
		int ar = controlRenderer(graphId, 0x400, params );
		if (ar < 0) {
			throw new DSJException("getAspectRatioMode failed: "+DSJException.hresultToHexString(ar), ar);
		}
		return ar;	
	}
	
	
	private byte[] overlayBuffer;

	/**
	 * set an alpha overlay image on main input.<br>
	 * Images other than 4BYTE_ABGR(_PRE) get their pixel bytes reordered in the overlay 
	 * buffer before being passed on to the renderer.<br><br>
	 * 
	 * @param img the overlay image (or null in order to disable an existing image)
	 * @param rect destination (x, y, w, h) rect
	 * @param clr transparent key color
	 * @param alpha opaque value
	 * 
	 * @throws DSJException if graph is not active
	 * @return true if successful, false if not
	 */
	public synchronized boolean setOverlayImage(BufferedImage img, int[] rect, Color clr, float alpha) throws DSJException {
		if (!filtergraph.getActive()) {
			throw new DSJException("Graph not active", -2);
		}

		if (img == null) {
			renderAlphaBitmap(graphId, null, null, -1, -1.0f);
			overlayActive = false;
			return false;
		}

		if (!img.getColorModel().hasAlpha()) {
			throw new DSJException("VMRControls: supplied overlay image has no alpha channel", -120);
		}

		// A change in image size clears the active flag, so the native side gets a new-sized
		// bitmap rather than an update.
		if (overlayActive && ((img.getWidth() != overlayWidth) || (img.getHeight() != overlayHeight))) { // force re-create
			overlayActive = false;
		}

		try {
			// The image must be byte-backed; an int-packed raster fails the cast and is reported
			// as an incompatible buffer.
			overlayBuffer = ((DataBufferByte)img.getWritableTile(img.getWidth(), img.getHeight()).getDataBuffer()).getData();
		} catch (Exception e) {
			throw new DSJException("VMRControls: incompatible image buffer", -120);
		}
		
		// ABGR images already have the byte order the renderer expects. Every other layout is
		// rewritten in place, four bytes per pixel, as alpha, blue, green, red. The caller's image
		// is modified as a result.
		if ((img.getType() != BufferedImage.TYPE_4BYTE_ABGR) && (img.getType() != BufferedImage.TYPE_4BYTE_ABGR_PRE)) { 
			// The row stride is assumed to be width*4 bytes. A 3-byte format would be walked with
			// the wrong stride.
			int len = img.getWidth()<<2, offs=0, off;
			byte[] argb = new byte[4];
			byte[] c = new byte[4];
			for (int j=0; j < img.getHeight(); j++, offs += len) {
				for (off = 0; off < len;) {
					System.arraycopy(overlayBuffer, offs+off, c, 0, 4);
					try {
						argb[0] = (byte)img.getColorModel().getAlpha(c);
						argb[1] = (byte)img.getColorModel().getBlue(c); 
						argb[2] = (byte)img.getColorModel().getGreen(c);
						argb[3] = (byte)img.getColorModel().getRed(c);
						overlayBuffer[offs+off++] = argb[0];
						overlayBuffer[offs+off++] = argb[1];
						overlayBuffer[offs+off++] = argb[2];
						overlayBuffer[offs+off++] = argb[3];
					} catch (Exception e) { // may be loaded up with crap
						throw new DSJException("VMRControls: incompatible image buffer", -120);
					}
				}
			}
		}


		overlayColor = clr;
		overlayAlpha = alpha;
		overlayWidth = img.getWidth();
		overlayHeight = img.getHeight();

		int flags = 0;
		// params[7] is the shared scratch array and holds whatever the last native call left
		// there.
		if (params[7] != 0) {
			flags |= 0x20000;
		}
		int[] prefs = new int[] {flags, 0, img.getWidth(), img.getHeight(), 
								 (rect == null ? 0 : rect[0]), (rect == null ? 0 : rect[1]), 
								 (rect == null ? img.getWidth() : rect[2]), (rect == null ? img.getHeight() : rect[3])};
		// The graph is checked again because the pixel conversion can take long enough for the
		// graph to stop.
		if (!filtergraph.getActive()) {
			throw new DSJException("Graph not active", -2);
		}
		// A null colour key is passed as -1, and the native result becomes the new active state.
		overlayActive = renderAlphaBitmap(graphId, overlayBuffer, prefs, (clr == null ? -1 : clr.getRGB()), alpha);
		return overlayActive;
	}


	
	/**
	 * Overlay a bitmap. Passing in null for the buffer disables an overlay.
	 */
	
	native boolean renderAlphaBitmap(long filtergraph, byte[] buffer, int[] prefs, int colorKey, float alpha);	
	
	native long setupEVRControls(long lGraph, float[] vProcAmpRanges);
	
	/**
	 * Update the alpha bitmap parameters
	 * 
	 * @param lGraph - handle to outer filtergraph
	 * @param dest - destination rect, or null to keep the current one
	 * @param transpClr - Overlay image transparent colour key
	 * @param alpha - overlay alpha
	 * @return
	 */
	
	native int updateBitmapParams(long lGraph, int[] dest, int transpClr, float alpha);
}

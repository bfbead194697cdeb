package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Vector;

/**
 * Class for controling DirectShow's Video Mixing Renderer.
 * VMR capable DSJ filtergraphs can handle multiple graph/file sources in multiple inputs.
 * Sources can be grouped via addGraphSource(), addFileSource() and addFilterSource()
 * into a single filtergraph.<br>
 * The number of inputs is read from the preference key VMR_Inputs, with 4 being the minimum.
 * @see DSFilterInfo
 * @see DSFiltergraph
 */
public class VMRControls extends DSRendererControls {
	
	private int inputCount = 4;
	public int type;
	private long graphId;
	private float[] procAmpRanges = new float[16];
	
	VMRControls(DSFiltergraph fg) throws DSJException {
		super(fg);
		graphId = fg.getID();
		super.type = type = 32;
		long ret;
		// The native setup fills procAmpRanges with 4 floats per control, starting with min and
		// max, in the order contrast, brightness, hue, saturation.
		if ((ret = setupVMRControls(graphId, procAmpRanges)) < 0) 
			throw new DSJException("VMRControls: initialization failed: " + DSJException.hresultToHexString((int) ret), (int) ret);
		
		try {
			inputCount = Integer.valueOf(DSEnvironment.getXMLPreference("VMR_Inputs")).intValue();
		} catch (Exception e) { 
			inputCount = 4;
		}
		// Values below 4, and unreadable or missing preferences, fall back to 4 inputs.
		inputCount = inputCount < 4 ? 4 : inputCount;
		// IMG mirrors the input count for the base class.
		IMG = inputCount;
	}
	
	native long setupVMRControls(long graphId, float[] procAmpProps);
	/**
	 * Adds a media file as source to the given input.
	 * Returns false if the input id exceeds the number of inputs or the file could not be added.
	 */
	public boolean addFileSource(String path, int id, int layer) {
		// Only ids greater than inputCount are rejected, so id == inputCount and negative ids are
		// passed on to the native side.
		if (id > inputCount) return false;
		boolean ret = addVMRFileSource(graphId, path, id, layer);
		if (!ret) return false;
		// Input 0 is the primary stream, so the graph is told that it changed.
		if (id == 0) filtergraph.graphChanged();
		if (filtergraph.type == 0 || filtergraph.type == 7 || filtergraph.type == 2) 
			filtergraph.setTimeValue(filtergraph.getTime());
		return true;
	}
	
	/**
	 * Adds a DSJ filtergraph to a single input of the VMR Mixer.
	 * The layer argument is not used, layer 0 is always passed on.
	 * Returns false if the input id exceeds the number of inputs or the graph could not be added.
	 */
	public boolean addGraphSource(DSFiltergraph graph, int id, int layer) {
		if (id > inputCount) return false;
		// The layer argument is ignored and 0 is always passed.
		return addVMRGraphSource(graphId, graph.getID(), id, 0);
	}
	
	native boolean addVMRFileSource(long graphID, String path, int id, int layer);
	native boolean addVMRGraphSource(long graphID, long srcGraphID, int id, int layer);
	
	/**
	 * Add a filtergraph source via a DSFilterInfo object and connect it to the specified renderer pin.
	 * @param fi The source filter DSFilterInfo or DO_NOT_RENDER.
	 * @param id 0 - inputCount (inclusive)
	 * @param layer input layer
	 * @return true for success, false if the input id is invalid or the graph could not change state
	 * @throws DSJException if the source could not be added
	 */
	public boolean addFilterSource(DSFilterInfo fi, int id, int layer) throws DSJException {
		if (id > inputCount) return false;
		int ret = addVMRFilterSource(graphId, fi, id, layer);
		if (ret < 0) throw new DSJException("failed to add filtersource "+DSJException.hresultToHexString(ret), ret);
		if (ret == 1) de.rennotro.dsj.DSJUtils.logln(1, "VMRControls - filter connection succeeded, but the graph could not change state");
		// A return of 1 means the filter connected but the graph could not change state, and it is
		// reported as false.
		return ret == 0 ? true : false;
	}
	
	native int addVMRFilterSource(long graphID, DSFilterInfo fi, int id, int layer);
	
	public boolean removeSource(int id, int layer) throws DSJException {
		if (id > inputCount) return false;
		// Removal connects the DO_NOT_RENDER placeholder to the input, always on layer 0.
		int ret = addVMRFilterSource(graphId, DSFilterInfo.doNotRender(), id, 0);
		if (ret < 0) throw new DSJException("failed to add filtersource "+DSJException.hresultToHexString(ret), ret);
		return ret == 0 ? true : false;
	}
	
	/**
	 * Show the VMRs property pages.
	 */
	public void showVMRPropertyPage() {
		controlRenderer(graphId, -1, params);
	}
		
	/**
	 * 
	 * @return the number of video inputs of the VMR in multiple input mode.
	 */
	public int getNumberOfInputs() {
		return inputCount;
	}
	
	public void setAutoRefresh(boolean val) {
		params[7] = val ? 1 : 0;
	}
	
	/**
	 * Checks whether the VMR is automatically redrawing itself on move, resize, window restore and z-order change.
	 */
	public boolean getAutoRefresh() { return ((params[7] & 0x1) != 0) ? true : false; }
	
	/**
	 * Asks the renderer to repaint.
	 * Throws exception when the graph is inactive.
	 */
	public void forceRedraw() {
		if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
		controlRenderer(graphId, -2, params);
	}
	
	/**
	 * Sets transparency of an individual input to the mixer according to the specified value.
	 * The value 0.0f is fully transparent, 1.0f  fully opaque.<br>
	 * Does nothing for an invalid input id, throws exception when the graph is inactive. 
	 */
	public void setAlpha(int id, float val) throws DSJException {
		if (id > inputCount) return;
		if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
		params[0] = id;
		// Alpha crosses to native code as a percentage. For example, 0.5f becomes 50.
		params[1] = (int) (val * 100f);
		controlRenderer(graphId, 1, params);
	}

	/**
	 * Sets position of an individual input within the output z-order - i.e. stacking level.<br>
	 * Does nothing for an invalid input id, throws exception when the graph is inactive.
	 */
	public void setZOrder(int id, int zOrder) throws DSJException {
		if (id > inputCount) return;
		if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
		params[0] = id;
		params[1] = zOrder;
		controlRenderer(graphId, 2, params);
	}
	
	/**
	 * Sets clipping or scaling a VMR input on the VMR's output surface.
	 * Does nothing for an invalid input id, throws exception when the graph is inactive.
	 */
	public void setOutputRect(int id, int left, int top, int right, int bot) throws DSJException {
		if (id > inputCount) return;
		if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
		params[0] = id;
		params[1] = left;
		params[2] = top;
		params[3] = right;
		params[4] = bot;
		controlRenderer(graphId, 4, params);
	}
	
	/**
	 * Provides access to the VMR ProcAmp ranges for the particular descriptor, as set by the current video source.
	 * Delivers a 4 element float[], starting with min and max.
	 */
	public float[] getVProcAmpRanges(int id) {
		float[] ret = new float[4];
		// id << 2 picks the 4-float block: 0 contrast, 1 brightness, 2 hue, 3 saturation. Any id
		// above 3 runs past the 16-element array and throws.
		System.arraycopy(procAmpRanges, id << 2, ret, 0, 4);
		return ret;
	}

	/**
	 * Sets contrast for an individual input to the VMR mixer. Needs to be within the range as, reported by the VMR (getVProcAmpRanges(id);)
	 * @param id Input/ layer ID
	 * @param val New Contrast, float
	 * @throws DSJException -401 if the value is out of range
	 */
	public void setContrast(int id, float val) throws DSJException  {
		if (id > inputCount) return;
		if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
		// Only the min and max at indices 0 and 1 are checked, and they are the same for every
		// input id.
		if (val < procAmpRanges[0] || val > procAmpRanges[1]) throw new DSJException("VMRControls: value out of range", -401);
		params[0] = id;
		// params[1] selects the control (0 contrast, 1 brightness, 2 hue, 3 saturation). Negative
		// values -1 to -4 in the getters read a control back instead.
		params[1] = 0;
		// The value crosses to native code as thousandths. For example, 1.25f becomes 1250, and
		// precision finer than 0.001 is lost.
		params[2] = (int) (val * 1000.0f);
		controlRenderer(graphId, 8, params);
	}
	
	/**
	 * Gets contrast for an individual input to the VMR mixer.
	 * @param id Input/ layer ID
	 * @return Current Contrast, float
	 */
	public float getContrast(int id) throws DSJException  {
		if (id > inputCount) return -1.0f;
		if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
		params[0] = id;
		params[1] = -4;
		controlRenderer(graphId, 8, params);
		// The native side writes the current value into params[2] in thousandths.
		return (float) params[2] / 1000.0f;
	}
	
	/**
	 * Sets brightness for an individual input to the VMR mixer. Needs to be within the range as, reported by the VMR (getVProcAmpRanges(id);)
	 * @param id Input/ layer ID
	 * @param val New brightness value
	 * @throws DSJException -401 if the value is out of range
	 */
	public void setBrightness(int id, float val) throws DSJException {
		if (id > inputCount) return;
		if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
		if (val < procAmpRanges[4] || val > procAmpRanges[5]) throw new DSJException("VMRControls: value out of range", -401);
		params[0] = id;
		params[1] = 1;
		params[2] = (int) (val * 1000.0f);
		controlRenderer(graphId, 8, params);
	}
	
	/**
	 * Gets brightness for an individual input to the VMR mixer.
	 * @param id Input/ layer ID
	 * @return Current brightness, float
	 */
	public float getBrightness(int id) throws DSJException  {
		if (id > inputCount) return -1.0f;
		if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
		params[0] = id;
		params[1] = -1;
		controlRenderer(graphId, 8, params);
		return (float) params[2] / 1000.0f;
	}
	
	/**
	 * Sets hue for an individual input to the VMR mixer. Needs to be within the range as, reported by VMR (getVProcAmpRanges(id);)
	 * @param id Input/ layer ID, starting from 0.
	 * @param val New hue value
	 * @throws DSJException -401 if the value is out of range
	 */
	public void setHue(int id, float val) throws DSJException  {
		if (id > inputCount) return;
		if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
		if (val < procAmpRanges[8] || val > procAmpRanges[9]) throw new DSJException("VMRControls: value out of range", -401);
		params[0] = id;
		params[1] = 2;
		params[2] = (int) (val * 1000.0f);
		controlRenderer(graphId, 8, params);
	}
	
	/**
	 * Gets hue value for an individual input to the VMR mixer.
	 * @param id Input/ layer ID
	 * @return Current hue, float
	 */
	public float getHue(int id) throws DSJException  {
		if (id > inputCount) return -1.0f;
		if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
		params[0] = id;
		params[1] = -2;
		controlRenderer(graphId, 8, params);
		return (float) params[2] / 1000.0f;
	}
		
	/**
	 * Sets saturation for an individual input to the VMR mixer. Needs to be within the range as, reported by the VMR (see getVProcAmpRanges(id);)
	 * @param id Input/ layer ID
	 * @param val New saturation value
	 * @throws DSJException -401 if the value is out of range
	 */
	public void setSaturation(int id, float val) throws DSJException  {
		if (id > inputCount) return;
		if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
		if (val < procAmpRanges[12] || val > procAmpRanges[13]) throw new DSJException("VMRControls: value out of range", -401);
		params[0] = id;
		params[1] = 3;
		params[2] = (int) (val * 1000.0f);
		controlRenderer(graphId, 8, params);
	}
	
	/**
	 * Gets saturation for an individual input to the VMR mixer.
	 * @param id Input/ layer ID
	 * @return Current saturation value, float
	 */
	public float getSaturation(int id) throws DSJException  {
		if (id > inputCount) return -1.0f;
		if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
		params[0] = id;
		params[1] = -3;
		controlRenderer(graphId, 8, params);
		return (float) params[2] / 1000.0f;
	}
	
	
	native int grabBMP(long graphID, byte[] tgt, int offset, int length);
	private byte[] grabBuffer;
	/**
	 * Copies the current frame from the VMRs canvas buffer.<br>
	 * The buffer is reallocated when the native side reports a different frame size.
	 * @return byte[] holding the frame
	 * @throws DSJException (-2, Graph not active, or Error while grabbing frame: ...)
	 */
	public byte[] grabBitmap() throws DSJException {
		if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
		if (grabBuffer == null) {
			// The first buffer assumes 4 bytes per pixel of the media dimension. If this
			// allocation throws, grabBuffer stays null and the next line throws a
			// NullPointerException.
			try { grabBuffer = new byte[(int) (filtergraph.getMediaDimension().getWidth() * filtergraph.getMediaDimension().getHeight() * 4)]; } 
			catch (Exception e) { };
		}
		int ret = grabBMP(graphId, grabBuffer, 0, grabBuffer.length);
		// -1 is a plain failure code. Every other negative value is a packed frame size, not an
		// error.
		if (ret < 0 && ret != -1) {
			// negative result packs the needed bytes per pixel, width and height
			int bpp_width_height = -ret;
			// Decoding example: -ret = 0x4003C21E gives bpp 4 (top bits), width 0xF0 = 240 (bits
			// 14..25) and height 0x21E = 542 (low 12 bits). Width and height each fit in 12 bits,
			// so at most 4095.
			int bpp = bpp_width_height >> 28;
			int width = (bpp_width_height >> 14) & 0xFFF;
			int height = bpp_width_height & 0xFFF;
			// Guards against a garbled size so the recursive retry cannot allocate a huge buffer.
			// A height above 4000 only throws while the graph is still active.
			if (width > 4000 || (height > 4000 && filtergraph.getActive())) throw new DSJException("Error while grabbing frame: ", -bpp_width_height);
			grabBuffer = new byte[width * height * bpp];
			// Retries with the resized buffer. The next call either fills it or reports another
			// size, which recurses again.
			return grabBitmap();
		} else if (ret == -1) throw new DSJException("Error while grabbing frame: ", ret);
		return grabBuffer;
	}
	
	
    /*
     * static MixerPref field can be used to set VMR
     * prefs via setMixingPrefs().
     */
/**
 * These are the Mixer preference bit flags, which can be or'd and passed to setMixingPrefs() 
 */
	
	/**
	 * Filtering Prefs.
	 */
	public final static int MixerPref9_BiLinearFiltering 			= 0x00000010;
    public final static int MixerPref9_PointFiltering 				= 0x00000020;
    public final static int MixerPref9_AnisotropicFiltering 		= 0x00000040;
    public final static int MixerPref9_PyramidalQuadFiltering 		= 0x00000080;
    public final static int MixerPref9_GaussianQuadFiltering 		= 0x00000100;
    
	/**
	 * Render targets.
	 */
    public final static int MixerPref9_RenderTargetRGB 				= 0x00001000; 
    public final static int MixerPref9_RenderTargetYUV 				= 0x00002000;
    
   /**
    * Dynamic deinterlacing options.
    */    
    public final static int MixerPref9_DynamicSwitchToBOB 			= 0x00100000;
    public final static int MixerPref9_DynamicDecimateBy2 			= 0x00200000; 
    
    public final static int[] MixerPref9 = {
    	 MixerPref9_BiLinearFiltering, MixerPref9_PointFiltering, MixerPref9_AnisotropicFiltering,
    	 MixerPref9_PyramidalQuadFiltering, MixerPref9_GaussianQuadFiltering,
    	 MixerPref9_RenderTargetRGB, MixerPref9_RenderTargetYUV,
    	 MixerPref9_DynamicSwitchToBOB, MixerPref9_DynamicDecimateBy2
    };
    
 
    /**
     * Set renderer, filtering and compositing preferences from MixerPref9 field.
     * The lowest four bits of the flags are ignored.
     * 
     * @param flags Or'd bit flags, as defined in the MixerPref9 array.
     * @throws DSJException if the renderer rejects the preferences
     */
    public void setMixingPrefs(int flags) throws DSJException {
    	// The low 4 bits are cleared before the flags are sent.
    	params[0] = flags & ~0xF;
    	// -1 in params[1] marks a set request.
    	params[1] = -1;
    	int ret;
    	if ((ret = controlRenderer(graphId, 32, params)) < 0) 
    		throw new DSJException("setMixingPrefs failed: " + DSJException.hresultToHexString(ret), ret);
    }
    
    
    /**
     * Get current renderer, filtering and compositing preferences.
     * 
     * @see #setMixingPrefs(int)
     */
    public int getMixingPrefs() {
    	int ret;
    	if ((ret = controlRenderer(graphId, 64, params)) < 0) 
    		throw new DSJException("getMixingPrefs failed: " + DSJException.hresultToHexString(ret), ret);
    	// A non-negative result is the current preference flag set itself.
    	return ret;
    }
    
 /**
  * Find deinterlacing filter(s) suitable for the current mediatype.
  * Throws exception if the mediatype has no VideoInfo2 or is not flagged as interlaced.
  */
 public String[] getAvailableDeinterlacers(int DS_VMR) throws DSJException {
	 Vector dintModes = new Vector();
	 int rv;
	 // -1 means the mediatype has no VideoInfo2, and -2 means it is not flagged as interlaced.
	 if ((rv = VMRDeinterlace(graphId, DS_VMR, null, dintModes)) == -1) throw new DSJException("No VideoInfo2", -39);
	 if (rv == -2) throw new DSJException("Mediatype not flagged as interlaced", -39);
	 String[] modes = new String[dintModes.size()];
	 dintModes.toArray(modes);
	 return modes;
 } 
 
 /**
  * Stops the graph, sets the deinterlacer and restarts playback.
  */
 public void setDeinterlacingMode(int DS_VMR, String deint) {
	 // The deinterlacer is changed only while stopped. Playback restarts even if setting it
	 // failed, and only then is the failure thrown.
	 filtergraph.stop();
	 // Bit 0x100 selects setting a mode, and 0x200 below selects reading it.
	 int ret = VMRDeinterlace(graphId, 0x100 | DS_VMR, deint, null);
	 filtergraph.play();
	 if (ret < 0) throw new DSJException("Can't set Deinterlacer", ret);
 }

 native int VMRDeinterlace(long graphId, int VMRflag, String text, Vector v);
 
 public String getDeinterlacingMode(int DS_VMR) throws DSJException {
	 Vector dintModes = new Vector();
	 VMRDeinterlace(graphId, (0x200 | DS_VMR), null, dintModes);
	 // The native call fills the vector with the current mode as its first element. An empty
	 // vector makes get(0) throw.
	 return dintModes.get(0).toString();
 } 
 
 /*
  * Internals for rendering alpha and image overlays via low level functions.
  */
 private int overlayWidth;
 private int overlayHeight;
 private boolean overlayActive;
 native boolean renderAlphaBitmap(long graphID, byte[] alphaBuffer, int[] desc, int bkCol, float globalAlpha);
 private byte[] overlayBuffer;
 
 /**
  * Synchronized because overlayBuffer, the overlay size and overlayActive are shared between
  * calls.
  */
 public synchronized boolean setOverlayImage(BufferedImage image, int[] desc, Color mask, float globalAlpha) throws DSJException {
	 if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
	 if (image == null) {
		 // A null image removes the overlay, and the -1 values mean no mask color and no alpha.
		 renderAlphaBitmap(graphId, null, null, -1, -1.0f);
		 return (overlayActive = false);
	 }
	 if (!image.getColorModel().hasAlpha()) throw new DSJException("VMRControls: supplied overlay image has no alpha channel", -120); 
	 // A size change clears overlayActive, so flag 0x10000 is not sent and the native side treats
	 // this as a new overlay, not an update.
	 if (overlayActive && (image.getWidth() != overlayWidth || image.getHeight() != overlayHeight)) overlayActive = false;
	 try { overlayBuffer = ((DataBufferByte) image.getWritableTile(image.getWidth(), image.getHeight()).getDataBuffer()).getData(); }
	 catch (Exception e) { throw new DSJException("VMRControls: incompatible image buffer", -120); }
	 // The native renderer expects bytes in alpha, blue, green, red order per pixel. Other layouts
	 // are rewritten in place in the image's own backing array, so the caller's image is changed.
	 if (image.getType() != BufferedImage.TYPE_4BYTE_ABGR && image.getType() != BufferedImage.TYPE_4BYTE_ABGR_PRE) {
		 // reorder every pixel to alpha, blue, green, red
		 int len = image.getWidth() << 2;
		 byte[] rv = new byte[4];
		 byte[] color = new byte[4];
		 int off = 0;
		 for (int row = 0; row < image.getHeight(); row++) {
			 for (int col = 0; col < len; col += 4) {
				 System.arraycopy(overlayBuffer, (off + col), color, 0, 4);
				 try {
					 rv[0] = (byte) image.getColorModel().getAlpha(color);
					 rv[1] = (byte) image.getColorModel().getBlue(color);
					 rv[2] = (byte) image.getColorModel().getGreen(color);
					 rv[3] = (byte) image.getColorModel().getRed(color);
					 overlayBuffer[off + col] = rv[0];
					 overlayBuffer[off + col + 1] = rv[1];
					 overlayBuffer[off + col + 2] = rv[2];
					 overlayBuffer[off + col + 3] = rv[3];
				 } catch (Exception e) { throw new DSJException("VMRControls: incompatible image buffer", -120); }
			 }
			 off += len;
		 }
	 }
	 overlayWidth = image.getWidth();
	 overlayHeight= image.getHeight();
	 int flags = 0x0;
	 if (overlayActive) flags |= 0x10000;
	 // Auto refresh (params[7]) is passed to the native overlay as flag 0x20000.
	 if (params[7] != 0) flags |= 0x20000;
	 // Layout is flags, 0, image width, image height, then the destination rect. With no desc, the
	 // rect defaults to 0, 0, image width, image height.
	 int[] descr = new int[] {flags, 0, image.getWidth(), image.getHeight(), 
			 				   desc == null ? 0 : desc[0], desc == null ? 0 : desc[1], 
			 				   desc == null ? image.getWidth() : desc[2], desc == null ? image.getHeight() : desc[3]};
	 // The activity check is repeated here because the pixel conversion above can take long enough
	 // for the graph to stop.
	 if (!filtergraph.getActive()) throw new DSJException("Graph not active", -2);
	 // overlayActive records whether the native side accepted the overlay, so the next call can
	 // send the update flag.
	 return (overlayActive = renderAlphaBitmap(graphId, overlayBuffer, descr, mask == null ? -1 : mask.getRGB(), globalAlpha)); 
 }

}

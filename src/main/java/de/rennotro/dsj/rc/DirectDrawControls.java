package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Controls for the DirectDraw video renderer.
 */
public class DirectDrawControls extends RendererControls {
    public static final int VERTICAL_SYNC = 0x01;

    /**
     * Defaults to opaque white until the graph's background colour can be read.
     */
    private int backgroundRGB = 0xffffffff;
    private int lastWidth, lastHeight, mediaWidth, mediaHeight;
    public int type;
    /**
     * The overlay image and colour are kept so that displayResized can apply them again.
     */
    private BufferedImage overlayImage;
    private long overlayColorRGB = -1L;
    private long graphId;
    private boolean yuvMode;
    private Color overlayColor;
    private float lastOverlayAlpha;

    /**
     * Row 0 holds the media rectangle and row 1 the overlay target, each as x, y, w, h.
     */
    private int[][] overlayRects = new int[2][4];

    /**
     * @param filtergraph controlled
     */
    DirectDrawControls(DSFiltergraph filtergraph) {
	super(filtergraph);
	graphId = filtergraph.getID();
	type = 0;
	try {
	    overlayRects[0][2] = (int)filtergraph.getMediaDimension().getWidth(); 
	    overlayRects[0][3] = (int)filtergraph.getMediaDimension().getHeight();
	    backgroundRGB = filtergraph.getBackground().getRGB();

	} catch (Exception e) {}

	// Initial renderer flags come from the DD7Flags preference; if it is absent or not a number,
	// the inherited value is kept.
	try {
	    flags = Integer.parseInt(DSEnvironment.getXMLPreference("DD7Flags"));
	} catch(Exception fe) {}

	yuvMode = (filtergraph.getOutFlags() & 0x10000) != 0 ;
	mediaWidth = overlayRects[0][2];
	mediaHeight = overlayRects[0][3];
    }

    /** 
     * Set position and size of video rendering area within Java component.
     * @param x horizontal origin of rendering area
     * @param y vertical origin of rendering area
     * @param w width of rendering area
     * @param h height of rendering area
     * @param flags renderer flags
     * @throws DSJException if the graph is not active or in yuv mode
     */
    public void setOutputRect(int x, int y, int w, int h, int flags) throws DSJException {
	if(filtergraph.getActive() == false)
	    throw new DSJException("Graph not active", -2);

	if(yuvMode) throw new DSJException("DirectDrawControls - resizing not available in yuv mode", -400);

	params[0] = x;
	params[1] = y;
	params[2] = w;
	params[3] = h;
	params[4] = flags;

	controlRenderer(graphId, 4, params);

    }

    /** 
     * Sets an overlay to be used by the renderer. Passing null removes the overlay.
     * @param image overlay image with alpha channel <i>(yuv mode: dimensions must be equal to media)</i>
     * @param rects target rectangle (x, y, w, h), or null for the full image
     * @param color a color to use as transparent (possibly null)
     * @param overlayAlpha the alpha transparency of the overlay
     * @return true
     * @throws DSJException if the graph is not active, the image has no alpha channel
     * or its dimensions don't match the media in yuv mode
     */
    public synchronized boolean setOverlayImage(java.awt.image.BufferedImage image, int[] rects, java.awt.Color color, float overlayAlpha) throws DSJException {
	if(filtergraph.getActive() == false)
	    throw new DSJException("Graph not active", -2);

	// Stored before the checks below, so a rejected image is still used on the next resize, and
	// null stops resize updates.
	overlayImage = image;
	lastOverlayAlpha = overlayAlpha;

	if(image == null) { //resets back to previously used background color
	    if(filtergraph.getParent() != null)
	        nativeSetOverlay(graphId, filtergraph, null, null, 0L, 0.0F, backgroundRGB, (filtergraph.isFullScreen()?0x100:0));
	    
	    return true;
	}
	if(!image.getColorModel().hasAlpha()) throw new DSJException("DirectDrawControls: supplied overlay image has no alpha channel", -120);

	if(yuvMode && (image.getWidth() != mediaWidth || image.getHeight() != mediaHeight))
	    throw new DSJException("DirectDrawControls - overlay must be of equal dimensions in yuv mode", -39);

	overlayRects[1][0] = rects==null || yuvMode ? 0 : rects[0];
	overlayRects[1][1] = rects==null || yuvMode ? 0 : rects[1];
	overlayRects[1][2] = rects==null || yuvMode ? image.getWidth() : rects[2];
	overlayRects[1][3] = rects==null || yuvMode ? image.getHeight() : rects[3];

	// A null colour leaves overlayColor at its previous value, which resizes will reuse.
	if(color !=null) {
	    overlayColor = color;
	    overlayColorRGB = color.getRGB()&0xffffff;
	} else 
	    overlayColorRGB = -2323L;

	java.awt.image.DataBufferByte db = (java.awt.image.DataBufferByte)image.getWritableTile(image.getWidth(), image.getHeight()).getDataBuffer();
	byte[] imageData = db.getData();

	//aspect lock, input alpha and full screen flags
	int flags = (filtergraph.getAspectLocked() ? 1 : 0) | (filtergraph.getOutFlags() & 0x40000) >> 17 | (filtergraph.isFullScreen() ? 4 : 0) ;

	// Unlike the D3D9 version, alpha is passed without clamping.
	if(filtergraph.getParent() != null)
	    nativeSetOverlay(
		graphId, filtergraph, imageData, new int[]{0, 0, image.getWidth(), image.getHeight(), overlayRects[1][0], overlayRects[1][1], overlayRects[1][2], overlayRects[1][3]}, 
		overlayColorRGB,
		overlayAlpha,
		backgroundRGB, flags
	    );

	return true;
    }
    
    /**
     * Re-applies the overlay when the display size changes.
     */
    public void displayResized(int x, int y, int w, int h) {
	if(overlayImage != null) {
	    if(yuvMode) throw new DSJException("DirectDrawControls - resizing not available in yuv mode", -400);

	    if(w != lastWidth || h != lastHeight) {
		lastWidth = w; lastHeight = h;
		if(!filtergraph.isFullScreen()) setOverlayImage(overlayImage, new int[]{x, y, w, h}, overlayColor, lastOverlayAlpha);
		else  { //full screen: only update when the upper 16 bits of x are set
		    if(x>>16 != 0)
			setOverlayImage(overlayImage, new int[]{x&0xffff, y, w, h}, overlayColor, lastOverlayAlpha);
		}
	    }	
	}

    }

    /**
     * The flags are stored only when the native call returns 0.
     */
    public void setFlags(int flags) {
	if(controlRenderer(graphId, 0x100, new int[]{0, flags, 0, 0, 0}) == 0)
	    this.flags = flags;
    }
        
}

package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

/**
 * Controls for the Direct3D9 video renderer.
 */
public class D3D9Controls extends RendererControls {

    /**
     * Defaults to opaque white until the graph's background colour can be read.
     */
    private int backgroundRGB = 0xffffffff;
    private int mediaWidth, mediaHeight;
    public int type;
    private long overlayColorRGB = -1L;
    private long graphId;
    private boolean yuvMode;

    /**
     * Row 0 holds the media rectangle and row 1 the overlay target, each as x, y, w, h.
     */
    private int[][] overlayRects = new int[2][4];

    /**
     * @param filtergraph controlled
     */
    D3D9Controls(DSFiltergraph filtergraph) {
	super(filtergraph);
	graphId = filtergraph.getID();
	super.type = type = 1;
	// Media size or background may not be available yet; the defaults are kept in that case.
	try {
	    overlayRects[0][2] = (int)filtergraph.getMediaDimension().getWidth(); 
	    overlayRects[0][3] = (int)filtergraph.getMediaDimension().getHeight();
	    backgroundRGB = filtergraph.getBackground().getRGB();

	} catch (Exception e) {}
	// Bit 0x10000 of the graph's out flags selects yuv mode, in which overlays are refused.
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
     * @throws DSJException if the graph is not active or x is positive
     */
    public void setOutputRect(int x, int y, int w, int h, int flags) throws DSJException {
	if(filtergraph.getActive() == false)
	    throw new DSJException("Graph not active", -2);
	
	// Only the size can change with this renderer, so any positive x is rejected. Zero and
	// negative x are passed through.
	if(x > 0) throw new DSJException("D3D9Controls - can only resize video", -400);

	// params is reused across calls and filled in the order x, y, w, h, flags.
	params[0] = x;
	params[1] = y;
	params[2] = w;
	params[3] = h;
	params[4] = flags;

	controlRenderer(graphId, 4, params);

    }

    /** 
     * Sets an overlay to be used by the renderer. Passing null removes the overlay.
     * @param image overlay image with alpha channel
     * @param rects target rectangle (x, y, w, h), or null for the full image
     * @param color a color to use as transparent (possibly null)
     * @param overlayAlpha the alpha transparency of the overlay, clamped to 0..1
     * @return true
     * @throws DSJException if the graph is not active, in yuv mode or if the image has no alpha channel
     */
    public synchronized boolean setOverlayImage(java.awt.image.BufferedImage image, int[] rects, java.awt.Color color, float overlayAlpha) throws DSJException {
		if(filtergraph.getActive() == false)
		    throw new DSJException("Graph not active", -2);

		if(yuvMode) throw new DSJException("D3D9Controls - no overlays in yuv mode", -400);

		// Clearing sends no image data, only the stored background colour, plus 0x100 when full
		// screen.
		if(image == null) { //resets back to previously used background color
		    if(filtergraph.getParent() != null)
			nativeSetOverlay(graphId, filtergraph, null, null, 0L, 0.0F, backgroundRGB, (filtergraph.isFullScreen()?0x100:0));
		    
		    return true;
		}
		if(!image.getColorModel().hasAlpha()) throw new DSJException("D3D9Controls: supplied overlay image has no alpha channel", -120);

		if(yuvMode && (image.getWidth() != mediaWidth || image.getHeight() != mediaHeight))
		    throw new DSJException("D3D9Controls - overlay must be of equal dimensions in yuv mode", -39);

		overlayRects[1][0] = rects==null || yuvMode ? 0 : rects[0];
		overlayRects[1][1] = rects==null || yuvMode ? 0 : rects[1];
		overlayRects[1][2] = rects==null || yuvMode ? image.getWidth() : rects[2];
		overlayRects[1][3] = rects==null || yuvMode ? image.getHeight() : rects[3];
		
		// Only the RGB bits are kept, so the alpha of the key colour is ignored; -2323 marks that
		// no colour key is used.
		if(color !=null)
		    overlayColorRGB = color.getRGB()&0xffffff;
		else 
		    overlayColorRGB = -2323L;

		// The cast requires a byte-backed image, for example TYPE_4BYTE_ABGR; an int-backed image
		// throws ClassCastException.
		java.awt.image.DataBufferByte db = (java.awt.image.DataBufferByte)image.getWritableTile(image.getWidth(), image.getHeight()).getDataBuffer();
		byte[] imageData = db.getData();

		//aspect lock, input alpha and full screen flags
		int flags = (filtergraph.getAspectLocked() ? 1 : 0) | (filtergraph.getOutFlags() & 0x40000) >> 17 | (filtergraph.isFullScreen() ? 4 : 0) ;

		// Clamped to the range 0 to 1 before it is passed on.
		if(overlayAlpha < 0) overlayAlpha = 0;
		else if(overlayAlpha > 1) overlayAlpha = 1;
		// Nothing is sent while the graph has no parent component, but the stored colour and
		// rectangle are still updated.
		if(filtergraph.getParent() != null)
		    nativeSetOverlay(
			graphId, filtergraph, imageData, new int[]{0, 0, image.getWidth(), image.getHeight(), rects==null ? 0 : rects[0], rects==null ? 0 : rects[1], rects==null ? image.getWidth() : rects[2], rects==null ? image.getHeight() : rects[3]}, 
			overlayColorRGB,
			overlayAlpha,
			backgroundRGB, flags
		    );

		return true;
    }
}

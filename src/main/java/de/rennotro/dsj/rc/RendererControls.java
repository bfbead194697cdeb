package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class RendererControls {
	
	DSFiltergraph filtergraph;
	
	/**
	 * This scratch array is shared by every native call on this instance and is not synchronized
	 * apart from setOverlayImage.
	 */
	int[] params = new int[8];
	
	public static final int CONTRAST		= 0;
	public static final int BRIGHTNESS 		= 1;
	public static final int HUE 			= 2;
	public static final int SATURATION 		= 3;

	/**
	 * This is static and shared by all instances; EVRControls overwrites it with its input count.
	 */
	public static int IMG = 1;        // index isn't fixed (first non-main stream)
	
	// java constants to be kept in sync with c++ values
	public static final int DDR 	= 0;
	public static final int D3D9 	= 1;
	public static final int J2D 	= 2;
	public static final int VMR 	= 32;
	public static final int NVR 	= 64;
	public static final int EVR		= 128;		
	public int type;
	
	int flags;
	
	RendererControls() {}
	
	RendererControls(DSFiltergraph dsj) {
		this.filtergraph = dsj;
	}
	
	public static RendererControls getControls(DSFiltergraph dsj) {
		// Only the low byte of the out flags selects the renderer class.
		int outFlags = (dsj.getOutFlags() & 0x000000FF);
		RendererControls rc = null;
		
		// Graphs without media type 0 always get Java2D controls, whatever the flags say.
		if (!dsj.hasMediaOfType(0)) {
			rc = new J2DControls(dsj);
		} else {
			switch (outFlags) {
				case DDR:
					rc = new DirectDrawControls(dsj);
					break;
				case D3D9:
					rc = new D3D9Controls(dsj);
					break;
				case J2D:
					rc = new J2DControls(dsj);
					break;
				case VMR:
					rc = new VMRControls(dsj);
					break;	
				case NVR:
				// 0x10 is handled like NVR, getting basic controls only.
				case 0x10:
					rc = new DSRendererControls(dsj); // at least give it graph & events
					break;
				// This is 0x90 and not EVR (128), so the EVR constant alone does not reach this
				// case.
				case 0x90:	
					rc = new EVRControls(dsj);
					break;	
				default:
					throw new DSJException("Renderer has no controls", -505);
			}
		}
		
		return rc;
	}
		
	/**
	 * This is a no-op, so getFlags keeps returning the field's initial 0 unless a subclass sets
	 * it.
	 */
	public void setFlags(int flags) {

	}
	
	public int getFlags() {
		return flags;
	}

	/* 
	 * -------------------------------------------------------------------------------------------------------
	 *  Overlay image compositing
	 * -------------------------------------------------------------------------------------------------------
	 */

	public synchronized boolean setOverlayImage(BufferedImage img, int[] rect, Color clr, float alpha) throws DSJException {
		return false; 
	}
	
	/** 
	 * Adjust location and dimensions of video output by the renderer. 
	 * 
	 * @param channel (input) number
	 * @param xPos x coordinate or left edge of display area
	 * @param yPos y coordinate or upper edge of display area
	 * @param width adjust width of display area
	 * @param height adjust height of display area
	 * 
	 * @throws DSJException if graph is not active
	 */
	public void setOutputRect(int channel, int xPos, int yPos, int width, int height) throws DSJException {}

	
	public void displayResized(int width, int height, int orgWidth, int orgHeight) {}
	
	public int[] getRendererStatistics() throws DSJException { return null; }
	
	// ------------------------------------------------------------------------
	// -------------------------------------------------------------------------
	//   Native Methods
	// -------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	
	native boolean nativeSetOverlay(long filtergraph, DSFiltergraph dsj, byte[] buffer, int[] srcRect, long destRect, float alpha, int width, int height );
	
	native int controlRenderer(long filtergraph, int command, int[] params);
		
}

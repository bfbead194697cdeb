/*
 * Composites a media frame and an optional overlay image with Java2D instead of a native renderer.
 * The constructor sizes an off-screen ARGB buffer and the media rectangle, setOutputRect and
 * setOverlayImage fill the two destination rectangles, and composite reads them to draw into the
 * buffer and scale it onto the caller's Graphics.
 */
package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * J2DControls.java
 * (DSRendererControls | VMRContols)-like functionality for Java2D 
 */

public class J2DControls extends RendererControls {

	/**
	 * True when the graph has no media of type 0; composite then draws only the overlay.
	 */
	private boolean noMedia;
	private BufferedImage buffer, mediaImage, overlayImage;
	private Graphics2D graphics;
	/**
	 * Row 0 is the media destination and row 1 the overlay destination, each {x, y, width,
	 * height}; the overlay row stays all zero until set.
	 */
	private int[][] rects = new int[2][4];	
	public int type, orgWidth, orgHeight;	
	
	J2DControls(DSFiltergraph filtergraph) {
		super(filtergraph);
		
		double[] m = new double[] {1.0,1.0,1.0,1.0};
		Vector<BufferedImage> buffers = new Vector<BufferedImage>();
		
		long graphId = filtergraph.getID();
		super.type = type = RendererControls.J2D;
		
		noMedia = !filtergraph.hasMediaOfType(0);
		
		try {
			if (!noMedia) {
				mediaImage = filtergraph.getImage();
				// Sized to the media, so at the default rect the media frame fills the buffer
				// exactly.
				buffer = new BufferedImage((int)filtergraph.getMediaDimension().getWidth(), (int)filtergraph.getMediaDimension().getHeight(), BufferedImage.TYPE_INT_ARGB);
				graphics = buffer.createGraphics();
				AffineTransform af = new AffineTransform(graphics.getTransform());
				rects[0][2] = (int)filtergraph.getMediaDimension().getWidth();
				rects[0][3] = (int)filtergraph.getMediaDimension().getHeight();
			} else {
				// Placeholder size; composite replaces it once the component width differs.
				buffer = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
				graphics = buffer.createGraphics();
				AffineTransform af = new AffineTransform(graphics.getTransform());
				rects[0][2] = (int)filtergraph.asComponent().getBounds().getWidth();
				rects[0][3] = (int)filtergraph.asComponent().getBounds().getHeight();
			}	
			// A transparent background makes clearRect reset pixels to fully transparent, not
			// opaque.
			graphics.setBackground(new Color(0,0,0,0));
			orgWidth = rects[0][2];
			orgHeight = rects[0][3];
		} catch (Exception e) { e.printStackTrace();}
	}


	public void composite(Graphics g) {
		if (!noMedia) {
			if (overlayImage != null) {
				// The overlay lands on top of the media, then the whole buffer is scaled to the
				// component; a 640x480 buffer in a 1280x960 component doubles the overlay rect
				// too.
				graphics.drawImage(mediaImage, rects[0][0], rects[0][1], rects[0][2], rects[0][3], null);
				graphics.drawImage(overlayImage, rects[1][0], rects[1][1], rects[1][2], rects[1][3], null);
				g.drawImage(buffer, 0, 0, (int)filtergraph.asComponent().getBounds().getWidth(), (int)filtergraph.asComponent().getBounds().getHeight(), null);
			} else {
				// Offset by the media x/y but stretched to the component size, so the media width
				// and height are not used here.
				g.drawImage(mediaImage, rects[0][0], rects[0][1], (int)filtergraph.asComponent().getBounds().getWidth(), (int)filtergraph.asComponent().getBounds().getHeight(), null);
			}
		} else {
			// Only the width is compared, so a height-only change keeps the old buffer.
			if (buffer == null || buffer.getWidth() != filtergraph.asComponent().getSize().getWidth()) {
				buffer = new BufferedImage((int)filtergraph.asComponent().getSize().getWidth(), (int)filtergraph.asComponent().getSize().getHeight(), BufferedImage.TYPE_INT_ARGB);
				graphics = buffer.createGraphics();
				graphics.setBackground(new Color(0,0,0,0));
			}
			// Clears just the overlay area so a previous overlay frame does not linger.
			graphics.clearRect(rects[1][0], rects[1][1], rects[1][2], rects[1][3]);
			if (overlayImage != null) {
				graphics.drawImage(overlayImage, rects[1][0], rects[1][1], rects[1][2], rects[1][3], null);
			}
			g.drawImage(buffer, 0, 0, (int)filtergraph.asComponent().getBounds().getWidth(), (int)filtergraph.asComponent().getBounds().getHeight(), null);
		}
	}	

	public void setRenderingHint(RenderingHints.Key x, Object y) {
		graphics.setRenderingHint(x, y);
	}	


	/** 
	 * channel 0 is the media image, channel 1 the overlay image.
	 */
	public void setOutputRect(int channel, int xPos, int yPos, int width, int height) throws DSJException {
		if (channel > 1) return;
		if (!filtergraph.getActive()) {
			throw new DSJException("Graph not active", -2);
		}
		rects[channel][0] = xPos;
		rects[channel][1] = yPos;
		rects[channel][2] = width;
		rects[channel][3] = height;
	}
	
	
	
	public boolean setOverlayImage(BufferedImage img, int[] rect, Color clr, float alpha) throws DSJException {
		if (!filtergraph.getActive()) {
			throw new DSJException("Graph not active", -2);
		}

		// Null disables the overlay; rects[1] keeps its old values.
		overlayImage = img;
		
		if (img == null) return true;
		
		// Without a rect the overlay sits at the origin at its own size.
		rects[1][0] = rect == null ? 0 : rect[0];
		rects[1][1] = rect == null ? 0 : rect[1];
		rects[1][2] = rect == null ? img.getWidth() : rect[2];
		rects[1][3] = rect == null ? img.getHeight() : rect[3];
		
		return true;
	}

}

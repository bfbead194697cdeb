/*
 * Plays a DVD through a native playback graph and exposes navigation, menus, streams, bookmarks
 * and control options as Java calls. Each constructor calls buildGraph, which picks the MPEG and
 * AC3 decoders, sets up the native instance, reads the video format into the size and aspect
 * fields, and starts the graph. Once active is set, the public methods send commands through
 * nativeSetParameter, nativeGetParameter, handleMovieTransport or navigate, and turn negative
 * results into DSJException. The mouse listeners read buttonMapping, prefWidth2, prefHeight2 and
 * the scale fields through static accessors, so they pick up later setButtonMapping calls.
 * streamIds caches the ids from getStreams, and the menu-language and default-stream methods call
 * getStreams first when their slot is still null.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Node;

public class DSDvd extends DSFiltergraph {

	// navigation commands, used with navigate(int)
	public static final int NAV_SELECT = 2;
	/**
	 * navigate() accepts any value from 0 to 8. Values 0 and 1 have no constant here, but the
	 * mouse listeners in releaseFilters send them with coordinates, 0 for a pointer move and 1 for
	 * a left press.
	 */
	public static final int NAV_LEFT = 3;
	public static final int NAV_RIGHT = 4;
	public static final int NAV_UP = 5;
	public static final int NAV_DOWN = 6;
	public static final int NAV_TITLE_MENU = 7;
	public static final int NAV_ROOT = 8;
	
	// menu ids
    public static final int DVD_MENU_Title        		 = 0x2;		//used with showMenu()
    /**
     * showMenu passes these ids unchanged as the value of nativeSetParameter with group -1 and key
     * 0.
     */
    public static final int DVD_MENU_Root        		 = 0x3;
    public static final int DVD_MENU_Subpicture  		 = 0x4;
    public static final int DVD_MENU_Audio       		 = 0x5;
    public static final int DVD_MENU_Angle       		 = 0x6;
    public static final int DVD_MENU_Chapter     		 = 0x7;
    
    // stream types
    public static final int DVD_AUDIO		= 0;
    /**
     * These values index the five-slot streamIds array and are passed as the type argument to the
     * stream methods. Only DVD_MENU_LANGUAGE indices are translated to and from stored ids.
     */
    public static final int DVD_SUBPICTURE	= 1;
    public static final int DVD_MENU_LANGUAGE	= 2;
    
    // stream attributes
    // audio
    public static final int DVD_AUD_EXT_NotSpecified = 0;
    /**
     * setDefaultStream shifts an attribute left by 16 bits and ORs it with the stream id. For
     * example, DVD_AUD_EXT_DirectorComments1 (3) with id 0x1f gives 0x3001f.
     */
    public static final int DVD_AUD_EXT_Captions   = 1;
    public static final int DVD_AUD_EXT_VisuallyImpaired = 2;
    public static final int DVD_AUD_EXT_DirectorComments1 = 3;
    public static final int DVD_AUD_EXT_DirectorComments2 = 4;
    // subpicture
    public static final int DVD_SP_EXT_NotSpecified             = 0;
    public static final int DVD_SP_EXT_Caption_Normal           = 1;
    public static final int DVD_SP_EXT_Caption_Big              = 2;
    public static final int DVD_SP_EXT_Caption_Children         = 3;
    public static final int DVD_SP_EXT_CC_Normal                = 5;
    public static final int DVD_SP_EXT_CC_Big                   = 6;
    public static final int DVD_SP_EXT_CC_Children              = 7;
    public static final int DVD_SP_EXT_Forced                   = 9;
    public static final int DVD_SP_EXT_DirectorComments_Normal  = 13;
    public static final int DVD_SP_EXT_DirectorComments_Big     = 14;
    public static final int DVD_SP_EXT_DirectorComments_Children= 15;
    
    // options for setDVDControlOption()
    public static final int DVD_ResetOnStop									= 1;
    public static final int DVD_NotifyParentalLevelChange					= 2;
    public static final int DVD_HMSF_TimeCodeEvents							= 3;
    public static final int DVD_AudioDuringFFwdRew							= 4;
    public static final int DVD_EnableNonblockingAPIs						= 5;
    public static final int DVD_CacheSizeInMB								= 6;
    public static final int DVD_EnablePortableBookmarks						= 7;
    public static final int DVD_EnableExtendedCopyProtectErrors				= 8;
    public static final int DVD_NotifyPositionChange						= 9;
    public static final int DVD_IncreaseOutputControl						= 10;
    public static final int DVD_EnableStreaming								= 11;
    public static final int DVD_EnableESOutput								= 12;
    public static final int DVD_EnableTitleLength							= 13;
    public static final int DVD_DisableStillThrottle						= 14;
    public static final int DVD_EnableLoggingEvents							= 15;
    public static final int DVD_MaxReadBurstInKB							= 16;
    public static final int DVD_ReadBurstPeriodInMS							= 17;	
    
    // user operation flags, as returned by getUOPs()
    public static final int UOP_Play_Title_Or_AtTime = 1;
    /**
     * Each flag is a distinct power of two, from 1 up to 2^24, so one getUOPs result can be tested
     * for several flags with a bitwise AND. For example, (getUOPs() & (UOP_Stop | UOP_Resume))
     * tests bits 8 and 65536 together.
     */
    public static final int UOP_Play_Chapter = 2;
    public static final int UOP_Play_Title = 4;
    public static final int UOP_Stop = 8;
    public static final int UOP_ReturnFromSubMenu = 16;
    public static final int UOP_Play_Chapter_Or_AtTime = 32;
    public static final int UOP_PlayPrev_Or_Replay_Chapter = 64;
    public static final int UOP_PlayNext_Chapter = 128;
    public static final int UOP_Play_Forwards = 256;
    public static final int UOP_Play_Backwards = 512;
    public static final int UOP_ShowMenu_Title = 1024;
    public static final int UOP_ShowMenu_Root = 2048;
    public static final int UOP_ShowMenu_SubPic = 4096;
    public static final int UOP_ShowMenu_Audio = 8192;
    public static final int UOP_ShowMenu_Angle = 16384;
    public static final int UOP_ShowMenu_Chapter = 32768;
    public static final int UOP_Resume = 65536;
    public static final int UOP_Select_Or_Activate_Button = 131072;
    public static final int UOP_Still_Off = 262144;
    public static final int UOP_Pause_On = 524288;
    public static final int UOP_Select_Audio_Stream = 1048576;
    public static final int UOP_Select_SubPic_Stream = 2097152;
    public static final int UOP_Select_Angle = 4194304;
    public static final int UOP_Select_Karaoke_Audio_Presentation_Mode = 8388608;
    public static final int UOP_Select_Video_Mode_Preference = 16777216;
	
	// domains, as returned by getCurrentDomain()
    public static final int DVD_DOMAIN_FirstPlay            = 0x0;
    /**
     * getCurrentDomain returns the native value unchanged, so compare it against these constants.
     */
    public static final int DVD_DOMAIN_VideoManagerMenu     = 0x1;
    public static final int DVD_DOMAIN_VideoTitleSetMenu    = 0x2;
    public static final int DVD_DOMAIN_Title                = 0x3;
    public static final int DVD_DOMAIN_Stop                 = 0x4;
	
	// button mapping
	public static final int BM_DISPLAY = 0;
	/**
	 * In the mouse listeners, any mapping other than 0 takes the scaled coordinate path.
	 * setButtonMapping recomputes the scale only for these two values.
	 */
	public static final int BM_SOURCE = 1;
	
	// error codes
    public static final int InvalidDVD1_0Disc = 1;
    public static final int	FormatNotSupported = 2;
    public static final int IllegalNavCommand = 3;
    public static final int Open = 4;
    public static final int Seek = 5;
    public static final int Read = 6;

	/**
	 * Filled from cachedFormat[5] and [6] during buildGraph. An aspectWidth of 16 triggers the
	 * widescreen preferred size.
	 */
	private int aspectWidth;
	private int aspectHeight;
	/**
	 * Filled from cachedFormat[3] and [4]. These are the numerators of the BM_SOURCE scale
	 * factors.
	 */
	private int sourceWidth;
	private int sourceHeight;
	/**
	 * Stays 0 unless buildGraph saw an aspectWidth of 16 or setButtonMapping(BM_SOURCE) filled it
	 * from width and height. The listeners divide by the component size and multiply by this
	 * value.
	 */
	private int prefWidth2;
	private int prefHeight2;
	
	/**
	 * Starts as BM_DISPLAY (0) with both scales at 1, so the listeners send raw component pixels
	 * until setButtonMapping changes it.
	 */
	private int buttonMapping;
	private float scaleX = 1f;
	private float scaleY = 1f;
	
	/**
	 * Refreshed only as a side effect of getSelectedStream(DVD_SUBPICTURE).
	 */
	private boolean subpictureEnabled;
	
	/**
	 * One slot per stream type index, 0 to 4. A slot stays null until getStreams(type) fills it
	 * with the hex-parsed native ids, in the same order as the returned names.
	 */
	private int[][] streamIds = new int[5][];
			
	
	/**
	 * Passes "None" as the disc location. Both decoders come from the XML setup, or no decoder is
	 * rendered if the lookup fails.
	 */
	public DSDvd(int noAudio, int flags, PropertyChangeListener l) throws DSJException {
		
	    if (l != null) addPropertyChangeListener(l);
		buildGraph(noAudio, "None", flags, null, null);
	}

	/**
	 * A null decoder argument falls back to the XML setup lookup inside buildGraph.
	 */
	public DSDvd(int noAudio, int flags, DSFilterInfo mpvDec, DSFilterInfo ac3Dec, PropertyChangeListener l) throws DSJException {

	    if (l != null) addPropertyChangeListener(l);
		buildGraph(noAudio, "None", flags, mpvDec, ac3Dec);
	}

	/**
	 * A missing path raises IOException before any native work. A path to an existing file is
	 * replaced by its parent directory, so the containing folder is opened.
	 */
	public DSDvd(String dvdLoc, int noAudio, int flags, DSFilterInfo mpvDec, DSFilterInfo ac3Dec, PropertyChangeListener l) throws Exception {
	    if (l != null) addPropertyChangeListener(l);
		File f = new File(dvdLoc);
		if (!f.exists()) throw new IOException(dvdLoc+" - directory not found");
		if (!f.isDirectory()) dvdLoc = f.getParent();
		buildGraph(noAudio, dvdLoc, flags, mpvDec, ac3Dec);
	}
	
	
	/**
	 * The steps must run in this order: native setup, init wait, initDvd, format read, display
	 * setup, then initGraph. initGraph comes last on every path, and active is set only after it,
	 * so the public methods refuse commands during construction or after a failed build.
	 */
	private void buildGraph(int noAudio, String dvdLoc, int flags, DSFilterInfo mpvDec, DSFilterInfo ac3Dec) throws DSJException {
	    type = 1;
		
		flags = applyFlags(flags | 0x40000);
		
		// The XML class node is read only when at least one decoder is missing. Any exception from
		// the lookup, such as a missing element or an unknown filter name, falls back to
		// DSFilterInfo.doNotRender() and construction continues.
		if (mpvDec == null || ac3Dec == null) {
			Node decs = DSEnvironment.getClassNode("DSDvd", xmlSetup);
			if (mpvDec == null) 
				try {
					mpvDec = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(decs, "mpegdecoder", null, false).getAttribute("name"));
				} catch (Exception e) {
					mpvDec = DSFilterInfo.doNotRender();
				}
			if (ac3Dec == null) 
				try {
					ac3Dec = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(decs, "ac3decoder", null, false).getAttribute("name"));
				} catch (Exception e) {
					ac3Dec = DSFilterInfo.doNotRender();
				}
		}
		
		// plainRender uses a 32 frame delay, every other mode uses 70.
		frameDelay = plainRender ? 32 : 70;
		
		// The handle string also becomes the component name. Every native call after this uses
		// nativeHandle.
		nativeHandle = initInstance(1);
		setName(String.valueOf(nativeHandle));
		initializeGraph(nativeHandle, DSEnvironment.getRequestedLevel());
		setBackground(Color.black);
		
		int error = 0;
			
		// An exception thrown by the native setup is wrapped as DSJException code -1 and marks the
		// instance disposed.
		try {
			error = setupDSDvd(nativeHandle, dvdLoc, noAudio, flags, mpvDec, ac3Dec);		
		} catch (Exception er) {
			disposed = true;
			throw new DSJException("DSDvd, unknown error in dll: "+er.toString(), -1);
		}
			
		// Codes -1 and -10 only set disposed. Code -150 and any other negative code also call
		// dispose() before throwing. The last case reports the raw code in hex.
		if (error < 0) {
		    disposed = true;
		    if (error == -1) throw new DSJException("DSDvd, unknown error in dll", -1);
			else if (error == -10) throw new DSJException("DSDvd, could not build DVD Graph. No decoder found.", error);
			else if (error == -150) {
			    dispose();
			    throw new DSJException("DSDvd, no disc.", -150);
			} else {
			    dispose();
			    throw new DSJException("DSDvd, failed to build DVD Graph: "+DSJException.hresultToHexString(error), error);
			}
		}
		
		try {
			// An interrupt ends the wait early and is ignored, so initDvd still runs.
			Thread.currentThread().sleep(3500);	//wait for init time
		} catch (Exception err) {}
		
		// A negative result aborts construction. Otherwise the result is a bit set: bit 2 switches
		// audio delivery off and rebuilds outFlags from flags without bit 0x100.
		error = initDvd(nativeHandle, mouseEnabled);
		
		if (error < 0) {
			disposed = true;
			throw new DSJException("DSDvd, unknown error in dll: "+error, error);
		}		
		if ((error & 2) != 0) {
			deliverAudio = false;
			outFlags = flags & ~0x100;			
		}

		if (deliverAudio) {
			// If the audio stream cannot be created, construction fails with code -20.
			try { audioStream = new DSAudioStream(); } 
			catch (Exception er) { throw new DSJException("error in dll, can't deliver audio.", -20); }
		} 
				
		// On this path the format is never read and the display is never set up. No mouse
		// listeners are attached and no render thread is started, so width, height and the aspect
		// fields keep their defaults.
		if (mode4Flag) {
			getMovieInfo(nativeHandle, infos);
			initGraph(nativeHandle);
			active = true;
			return;
		}
		
		// On this path the mouse listeners are attached whatever mouseEnabled holds. The method
		// returns before the render-thread step. The source size falls back when cachedFormat[3]
		// or [4] is not positive.
		if (mode6Flag || mode5Flag || evrMode) {				
			outFlags = refreshFormat();
			// On this path width and height are taken as absolute values of cachedFormat.
			height = Math.abs(cachedFormat[1]);
			width = Math.abs(cachedFormat[0]);
			mediaWidth = width;
			mediaHeight = height;
		
			sourceWidth = cachedFormat[3] > 0 ? cachedFormat[3] : width; 
			sourceHeight = cachedFormat[4] > 0 ? cachedFormat[4] : width;
			
			aspectWidth = cachedFormat[5];
			aspectHeight = cachedFormat[6];
			
			// A cachedFormat[8] of 625 sets pal to 1, otherwise 0.
			int pal = cachedFormat[8] == 625 ? 1 : 0;
			
			// pal 0 gives a preferred size of 848 x 480. pal 1 gives 848+176 = 1024 by 480+96 =
			// 576.
			if (aspectWidth == 16)	{
				prefWidth2 = 848 + 176 * pal;
				prefHeight2 = 480 + 96 * pal;
				setPreferredSize(new Dimension(prefWidth2, prefHeight2));
			}			
			getMovieInfo(nativeHandle, infos);
			setupDisplay();
			releaseFilters();
			initGraph(nativeHandle);
			active = true;
			return;
		}
		
		// On the default path the format values are used as read, without Math.abs.
		outFlags = refreshFormat();
		yuvMode = (outFlags & 0x10000) != 0;
		width = cachedFormat[0];
		height = cachedFormat[1];
		mediaWidth = width;
		mediaHeight = height;
		sourceWidth = cachedFormat[3];
		sourceHeight = cachedFormat[4];
		
		int pal = cachedFormat[8] == 625 ? 1 : 0;
		aspectWidth = cachedFormat[5];
		aspectHeight = cachedFormat[6];
		
		// Here the movie info and display are set up before the widescreen preferred size is
		// applied, which is the reverse of the branch above.
		getMovieInfo(nativeHandle, infos);
		setupDisplay();
		if (aspectWidth == 16)	{
			prefWidth2 = 848 + 176 * pal;
			prefHeight2 = 480 + 96 * pal;
			setPreferredSize(new Dimension(prefWidth2, prefHeight2));
		}

		// On this path the mouse listeners exist only when mouseEnabled is true.
		if (mouseEnabled) releaseFilters();
		
		initGraph(nativeHandle);
		active = true;
		
		if (!mode4Flag && (plainRender || componentMode || mode0Flag)) {
			startRenderThread();
		} 
	}
	
	/**
	 * After this call getNativeHandle returns -1, and any later native call receives -1 as the
	 * instance.
	 */
	final void clearNativeHandle() {
		this.nativeHandle = -1;
	}

	final long getNativeHandle() {
		return nativeHandle;
	}
	
	/**
	 * Produces, for example, "DVD \nwidth: 720, height: 480\naspect: 16:9\nbitDepth:
	 * ...\nduration: ...", with the values taken from the fields filled in buildGraph.
	 */
	public String getInfo() {
		String info = "DVD \nwidth: "+width+", height: "+height+"\n";
		info += "aspect: "+aspectWidth+":"+aspectHeight+"\n";
		info += "bitDepth: "+cachedFormat[2]+"\n";
		// infos holds duration at 0, chapter count at 1 and title count at 2.
		info += "duration: "+infos[0];
		return info;
	}	
	
	public void showMenu(int menu) throws DSJException {		
		if (!active) throw new DSJException("Graph not active", -2);
		int error;
		// The menu id goes into the value slot of group -1, key 0. Only a negative native result
		// is treated as failure.
		if ((error = nativeSetParameter(nativeHandle, -1, 0, menu)) < 0){
			throw new DSJException("can't go to menu: "+DSJException.hresultToHexString(error),error);
		}
	}
	
	public void chapterStep(int direction) throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		// Uses the same transport command 8 as playChapter, with the direction in transportArgs[4]
		// in place of a chapter number.
		transportCommand = 8;
		transportArgs[4] = direction;
		handleMovieTransport(nativeHandle, transportArgs, transportCommand);
	}
	
	public int gotoTitle(int title) throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		int error; 
		transportCommand = 16;
		transportArgs[4] = title;
		if ((error = handleMovieTransport(nativeHandle, transportArgs, transportCommand)) < 0){
			throw new DSJException("go to title failed: "+DSJException.hresultToHexString(error),error);
		}
		// Returns transportArgs[4] after the call, which is the requested title unless the native
		// side writes a different value back into the array.
		return transportArgs[4];
	}
	
	/**
	 * Select DVD button.
	 * @param button button index, 1 to 36
	 * @param repaint sets the 0x100 flag on the request
	 */
	public void selectButton(int button, boolean repaint) throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		// The range check runs before the repaint bit is added. For example, button 5 with repaint
		// becomes 0x105 (261).
		if (button<1 || button>36) throw new DSJException("Invalid button index", -2);
		int error;
		if (repaint) button |= 0x100;
		if ((error = nativeSetParameter(nativeHandle, -1, 4, button)) < 0){ 
			throw new DSJException("can't select button: "+DSJException.hresultToHexString(error),error);
		}
	}
		
	public int getNumChapters() {
		// infos is filled by getMovieInfo during construction and is not refreshed here. The
		// stored value is cast to int.
		return (int) infos[1];
	}
	
	public int getNumTitles() {
		return (int) infos[2];
	}
	
	public void playChapter(int chapter) throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		int error;
		transportCommand = 8;
		// Callers pass a zero-based chapter that is sent one-based, so chapter 0 requests chapter
		// 1.
		transportArgs[4]= chapter + 1;
		if ((error = handleMovieTransport(nativeHandle, transportArgs, transportCommand)) < 0){
			throw new DSJException("play chapter failed: "+DSJException.hresultToHexString(error),error);
		}
	}

	native int dvdFormatChange(long inst);
	
	// forwards mouse moves and left clicks on the component to DVD navigation
	private void releaseFilters() {
		// For a mapping other than 0, x becomes x * (prefWidth2 / componentWidth) * scaleX, using
		// double division. For example, on a 512-wide component with prefWidth2 1024 and scaleX
		// 0.703125, x = 256 gives 256 * 2 * 0.703125 = 360. Navigation exceptions are swallowed so
		// they never reach the AWT event thread.
		final Component c = asComponent();
		c.addMouseMotionListener(new MouseMotionAdapter() {
			public final void mouseMoved(MouseEvent e) {
				if (getButtonMapping(DSDvd.this) == 0) {
					try {sendNavigation(0, e.getX(), e.getY());
					} catch (Exception ex) {}
				} else {
					try {sendNavigation(0, (int) (e.getX() * (getPrefWidth(DSDvd.this)/c.getSize().getWidth())*getScaleX(DSDvd.this)), 
										 (int) (e.getY() * (getPrefHeight(DSDvd.this)/c.getSize().getHeight())*getScaleY(DSDvd.this)));
					} catch (Exception ex) {}
				}
			}
		});
		c.addMouseListener(new MouseAdapter() {
			public final void mousePressed(MouseEvent e) {
				// Only a press of the left button triggers a select. Releases and other buttons
				// are ignored.
				if (e.getButton() != MouseEvent.BUTTON1) return;
				if (getButtonMapping(DSDvd.this) == 0) {
					try {sendNavigation(1, e.getX(), e.getY());
					} catch (Exception ex) {}
				} else {
					try {sendNavigation(1, (int) (e.getX() * (getPrefWidth(DSDvd.this)/c.getSize().getWidth())*getScaleX(DSDvd.this)), 
										 (int) (e.getY() * (getPrefHeight(DSDvd.this)/c.getSize().getHeight())*getScaleY(DSDvd.this)));
					} catch (Exception ex) {}
				}
			}
		});
	}
	
	/**
	 * DVD navigation.
	 * @param navCmd navigation command (use NAV-constants)
	 */
	public void navigate(int navCmd) throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		// Checks only the range 0 to 8, so the mouse codes 0 and 1 are accepted too, but without
		// coordinates.
		if (navCmd<0 || navCmd>8) throw new DSJException("Invalid nav type", -39);
		sendNavigation(navCmd, 0, 0);
	}
	
	/**
	 * Shared by navigate(int) and the mouse listeners. It calls the native navigate overload and
	 * returns its non-negative result unchanged.
	 */
	final int sendNavigation(int navCmd, int v1, int v2) throws DSJException {
		int error;
		if ((error = navigate(nativeHandle, navCmd, v1, v2)) < 0){
			throw new DSJException("DVD navigation failed: "+DSJException.hresultToHexString(error),error);
		}
		return error;
	}
	
	public void setButtonMapping(int mapping) {
		// Returns silently, leaving mapping and scale untouched, unless outFlags has one of the
		// bits in 0x4b0.
		if ((outFlags & 0x4b0) == 0) return;

		// The mapping is stored before the switch, so a value other than 0 or 1 is kept with the
		// previous scale factors.
		buttonMapping = mapping;
		
		//adjust scaling
		switch (mapping) {
		case BM_DISPLAY:
			scaleX = 1f;
			scaleY = 1f;
			break;
		case BM_SOURCE:			
			// BM_SOURCE maps display coordinates onto source pixels. For example, a source width
			// of 720 with prefWidth2 1024 gives scaleX 720/1024 ≈ 0.703. prefWidth2 and
			// prefHeight2 are assigned at construction when aspectWidth is 16, otherwise here
			// from the video width and height.
			if (prefWidth2 == 0 || prefHeight2 == 0) {
				prefWidth2 = width;
				prefHeight2 = height;
			}
			scaleX = (float)sourceWidth/prefWidth2;
			scaleY = (float)sourceHeight/prefHeight2;
		}
	}
	
	/**
	 * Stop playback, exit to STOP domain.
	 */
	public void stopDVD() throws DSJException {
		// The one-second pause runs even when the native call failed, and only then is the error
		// thrown.
		int error = navigate(nativeHandle, -2, 0, 0);
		try {
			Thread.currentThread().sleep(1000);
		} catch (InterruptedException e) {
		}
		if (error < 0) {
			throw new DSJException("DVD failed to go to stop domain: "+DSJException.hresultToHexString(error), error);
		}		
	}
	
	/**
	 * Resume playback.
	 * @return the native result
	 */
	public int playDVD() throws DSJException {
		int error;
		// Navigation code -1 resumes playback. The returned value is the non-negative native
		// result.
		error = navigate(nativeHandle, -1, 0, 0);
		if (error < 0) {
			throw new DSJException("DVD failed to resume playback: "+DSJException.hresultToHexString(error), error);
		}		
		return error;
	}
	
	public void stillOff() {
		int error;
		// DSJException is thrown here without a throws clause, which the compiler allows only for
		// an unchecked exception.
		error = navigate(nativeHandle, -3, 0, 0);
		if (error < 0) {
			throw new DSJException("DVD stillOff failed: "+DSJException.hresultToHexString(error), error);
		}		
	}
	
	public String[] getStreams(int type) throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		Vector<Object> results = new Vector<Object>();
		// Each native entry's toString() must have the form "label_hexid". For example, "abc_1f"
		// gives the name "abc" and the id 31. An entry without "_" causes
		// ArrayIndexOutOfBoundsException, and a non-hex id causes NumberFormatException.
		int error = nativeGetObjectParameters(nativeHandle, type, 0, results);
		if (error < 0) throw new DSJException("Failed to get streams: "+DSJException.hresultToHexString(error), error);
		
		String[] out = new String[results.size()];
		// Each call replaces the cached ids for this type, keeping them in step with the names
		// just returned.
		streamIds[type] = new int[results.size()];
		
		for (int i = 0; i<results.size(); i++) {
			out[i] = results.get(i).toString().split("_")[0].trim();
			streamIds[type][i] = Integer.parseInt(results.get(i).toString().split("_")[1].trim(), 16);
		}	
		return out;
	}
		
	public int getSelectedStream(int type) throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		int index = nativeGetParameter(nativeHandle, type, 0);

		// For menu language the native value is an id, mapped back to its position in streamIds.
		// If no cached id matches, the raw id is returned.
		if (type == DVD_MENU_LANGUAGE) {
			if (streamIds[type] == null) getStreams(DVD_MENU_LANGUAGE);
			for (int i = 0; i<streamIds[type].length; i++) {
				if (index == streamIds[type][i]) {
					index = i;
					break;
				}				
			}
		} else if (type == DVD_SUBPICTURE) {
			subpictureEnabled = (index & 0x100) == 0;
			index &=0xff;
		}	
		if (index < 0) throw new DSJException("Failed to get selected stream: "+DSJException.hresultToHexString(index), index);
		return index;
	}

	public void selectStream(int type, int index) throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		
		// Only menu-language indices are translated to stored ids. Other types pass the index
		// straight to the native side.
		if (type == DVD_MENU_LANGUAGE) {
			if (streamIds[type] == null) getStreams(DVD_MENU_LANGUAGE);
			if (streamIds[type] == null || index >= streamIds[type].length) throw new DSJException("Menu language-codes not available or index out of range", -39);

			index = streamIds[type][index];
		} 
		int error = nativeSetParameter(nativeHandle, 0, type, index);
		if (error < 0) throw new DSJException("Failed to select stream: "+DSJException.hresultToHexString(error), error);
	}

	public void setSubpictureState(boolean enable) throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		// Sends 1 or 0 as the value in group 0.
		int error = nativeSetParameter(nativeHandle, 0, DVD_IncreaseOutputControl, enable ? 1 : 0);
		if (error < 0) throw new DSJException("Failed to set subpicture state: "+DSJException.hresultToHexString(error), error);
	}
	
	public boolean getSubpictureState() throws DSJException {
		getSelectedStream(DVD_SUBPICTURE);	// refreshes subpictureEnabled
		return subpictureEnabled;
	}
	
	public void setDefaultStream(int type, int index, int attribute) throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		
		// getStreams fills the cache on first use, so index refers to the order of that method's
		// returned names.
		if (streamIds[type] == null) getStreams(type);
		if (streamIds[type] == null || type > streamIds.length || index >= streamIds[type].length) throw new DSJException("language-codes not available or index out of range", -39);
		
		// The event is registered before stopDVD, which already pauses for a second. If no event
		// comes within 2000, the method fails with code -950 and playback stays stopped.
		expectEvent(274);
		stopDVD();
		if (waitForEvent(2000) < 0) throw new DSJException("Failed to stop DVD, timeout", -950);

		// Group 1 receives the id in the low 16 bits and the attribute above it. Playback resumes
		// only if this call succeeds.
		int error = nativeSetParameter(nativeHandle, 1, type, streamIds[type][index] | (attribute << 16));
		if (error < 0) throw new DSJException("Failed to set default stream: "+DSJException.hresultToHexString(error), error);
		playDVD();
	}
	
	public int getCurrentDomain() {
		if (!active) throw new DSJException("Graph not active", -2);
		// getCurrentDomain, getTitleDuration, getTitleTime and getUOPs share one pattern: a native
		// query by parameter number, where a negative result is an error and anything else is
		// returned unchanged.
		int error = nativeGetParameter(nativeHandle, 20, 0);
		if (error < 0) throw new DSJException("Failed to get domain: "+DSJException.hresultToHexString(error), error);		
		
		return error;
	}
	
	public int getTitleDuration() {
		if (!active) throw new DSJException("Graph not active", -2);
		int error = nativeGetParameter(nativeHandle, 22, 0);
		if (error < 0) throw new DSJException("Failed to get title duration: "+DSJException.hresultToHexString(error), error);		
		
		return error;
	}
	
	public int getTitleTime() {
		if (!active) throw new DSJException("Graph not active", -2);
		int error = nativeGetParameter(nativeHandle, 23, 0);
		if (error < 0) throw new DSJException("Failed to get title time: "+DSJException.hresultToHexString(error), error);		
		
		return error;
	}
	
	public int getUOPs() {
		if (!active) throw new DSJException("Graph not active", -2);
		// The result is the UOP bit set and can be tested against the UOP_ flags.
		int error = nativeGetParameter(nativeHandle, 21, 0);
		if (error < 0) throw new DSJException("Failed to get UOPs: "+DSJException.hresultToHexString(error), error);		
		
		return error;
	}
	
	public void saveBookmark(String toLoc) throws IOException, DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		// The bookmark directory is created on demand, and a failed mkdirs is ignored. The copy
		// then reads latest.dvds from that directory after the native save.
		String userDir = DSEnvironment.getProperty(2);
		try {
			if (!new File(userDir+"/dsj/dvd").exists())
				new File(userDir+"/dsj/dvd").mkdirs();
		} catch (Exception e) {}
			
		int error = nativeSetParameter(nativeHandle, -1, 2, 0);
		if (error < 0) throw new DSJException("Failed to set bookmark: "+DSJException.hresultToHexString(error), error);
		if (toLoc != null) 
			DSJUtils.copyFile(new File(userDir+"/dsj/dvd/latest.dvds").getAbsoluteFile(), 
							new File(toLoc).getAbsoluteFile());
	}
	
	public void restoreBookmark(String fromLoc) throws IOException, DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		// A non-null source overwrites latest.dvds before the native restore reads it. A null
		// source restores whatever bookmark that file already holds.
		if (fromLoc != null) {
			String userDir = DSEnvironment.getProperty(2);
			
			DSJUtils.copyFile( 	new File(fromLoc).getAbsoluteFile(), 
							new File(userDir+"/dsj/dvd/latest.dvds").getAbsoluteFile());
		}
		int error = nativeSetParameter(nativeHandle, -1, 3, 0);
		if (error < 0) throw new DSJException("Failed to restore bookmark: "+DSJException.hresultToHexString(error), error);
	}
	
	public void setDVDControlOption(int option, int state) throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		// Options go to group 2 as the key, with state as the value, and must be set after
		// construction because of the active check.
		int error = nativeSetParameter(nativeHandle, 2, option, state);
		if (error < 0) throw new DSJException("Failed to set option: "+DSJException.hresultToHexString(error), error);
	}
	
 	/**
 	 * buildGraph turns the negative codes from setupDSDvd into exceptions. noAudio is passed as
 	 * the softDec argument.
 	 */
 	native int setupDSDvd(long inst, String dvdPath, int softDec, int flags, DSFilterInfo mpv, DSFilterInfo ac3);
	native int initDvd(long inst, boolean mouseEnabled);
	native int navigate(long inst, int navType, int x, int y);
	
	/**
	 * @return the buttonMapping
	 */
	static int getButtonMapping(DSDvd fg) {
		// The listeners read this on every move and press, so a setButtonMapping call takes effect
		// on the next mouse event without adding new listeners.
		return fg.buttonMapping;
	}
	
	/**
	 * @return the prefWidth2
	 */
	static int getPrefWidth(DSDvd fg) {
		return fg.prefWidth2;
	}

	/**
	 * @return the scaleX
	 */
	static float getScaleX(DSDvd fg) {
		return fg.scaleX;
	}
	
	/**
	 * @return the prefHeight2
	 */
	static int getPrefHeight(DSDvd fg) {
		return fg.prefHeight2;
	}
	/**
	 * @return the scaleY
	 */
	static float getScaleY(DSDvd fg) {
		return fg.scaleY;
	}	
}

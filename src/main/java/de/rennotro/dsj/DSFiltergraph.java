/*
 * Wraps a native media graph in an AWT Canvas and drives it from Java. createDSFiltergraph picks a
 * subclass from the path, and applyFlags turns the render flags into the mode booleans that later
 * methods test. setupDisplay and addNotify attach the chosen renderer, and RenderThread redraws or
 * pulls a frame every frameDelay milliseconds. Native code reports back through nativeCallback,
 * which turns numeric codes into PropertyChangeEvents delivered synchronously, on the AWT event
 * thread, on a new thread or through the EventDispatchThread queue. The flags active,
 * nativeStarted, ready and callbackExporting are shared by caller, render and dispatch threads,
 * and getLock guards the native calls that dispose can race with.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.com.COMObject;
import de.rennotro.dsj.rc.J2DControls;
import de.rennotro.dsj.rc.RendererControls;
import de.rennotro.dsj.sink.FileSink;
import de.rennotro.dsj.sink.Sink;
import de.rennotro.dsj.src.Source;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/**
 * Canvas based wrapper around a native DirectShow filter graph.
 */
public class DSFiltergraph extends Canvas {
	/**
	 * Setup document fetched once in the static initializer, after the native library has been
	 * loaded.
	 */
	static Document xmlSetup;
	/**
	 * Only paint reads this, as its tracing threshold; it is reset at class load and refreshed
	 * from DSEnvironment on every applyFlags.
	 */
	private static int debugLevel;

	public static DSFiltergraph createDSFiltergraph(String path, int flags, PropertyChangeListener pcl) throws DSJException {
		DSFiltergraph ds;

		// Rejects a path such as "folder/null", since only a bare null or empty path is a DVD
		// request; the test needs a slash after the first character.
		if (path != null && path.indexOf("/") > 0) {
			if (path.substring(path.lastIndexOf("/") + 1).equalsIgnoreCase("null"))
				throw new DSJException("Invalid path: " + path + ", null is only valid for DVD construction when passed in alone", -40);			
		}
		// A null path has to be caught here, before any method is called on it further down.
		if (path == null || path.length() == 0 || path.equalsIgnoreCase("dvd")) {
			ds = new DSDvd(0, flags, pcl);
			return ds;
		}
		// A path without a dot makes lastIndexOf return -1, so substring throws
		// StringIndexOutOfBoundsException; the catch below turns that into an invalid-path error
		// with code -40, e.g. for "C:\clip".
		try {
			if (path.equalsIgnoreCase("DV"))
				ds = new DSDVCam(flags, pcl);
			else if (path.equalsIgnoreCase("HDVTape"))
				ds = new DSHDVTape(flags, pcl);
			else if (path.equalsIgnoreCase("capture"))
				ds = new DSCapture(flags, pcl);
			else if (path.indexOf("http") > -1 || path.indexOf("icy") > -1 || path.indexOf("mms") > -1)
				ds = new DSMovie(path, flags, pcl);
			else if (path.substring(path.lastIndexOf("."), path.length()).equalsIgnoreCase(".grf") 
					|| path.substring(path.lastIndexOf("."), path.length()).equalsIgnoreCase(".xgr"))
				ds = new DSGraph(path, flags, pcl);
		    else if (path.substring(path.lastIndexOf("."), path.length()).equalsIgnoreCase(".IFO"))
				ds = new DSDvd(0, flags, pcl);
			else 
				ds = new DSMovie(path, flags, pcl);
		} catch (StringIndexOutOfBoundsException e) {
			throw new DSJException("Invalid path: " + path, -40);			
		}
		return ds;
	}

	static { 
		// The native library must be loaded before initMethodIDs, a native method, can run.
		DSEnvironment.loadDLL();
		xmlSetup = DSEnvironment.getXMLSetup();
		initMethodIDs();
		debugLevel = 0;
	}

	/**
	 * Event codes sent as the new value of the PropertyChangeEvents this class fires; the old
	 * value carries event data, and nativeCallback matches several codes by their numeric value.
	 */
	public static final int CLOSED = -1;
	public static final int ACTIVATING = 0;
	public static final int INITIALIZED = 1;
	public static final int IP_READY = 2;
	public static final int TRANSPORT = 3;
	public static final int DV_STATE_CHANGED = 4;
	public static final int FORMAT_CHANGED = 5;
	public static final int CAP_STATE_CHANGED = 6;
	public static final int EXPORT_PROGRESS = 7;
	public static final int LOOP = 8;
	public static final int DONE = 9;
	public static final int FRAME_NOTIFY = 10;
	public static final int GRAPH_EVENT = 11;
	public static final int GRAPH_ERROR = 12;
	public static final int BDA_SCAN_PROGRESS = 13;
	public static final int BDA_SCANNED_FREQ = 14;
	public static final int BDA_SIG_REC = 15;
	public static final int PLAYLIST_PARSED = 16;
	public static final int BUFFERING = 17;
	public static final int BUFFER_COMPLETE = 18;
	public static final int KF_NOTIFY = 19;
	public static final int MOUSE_EVENT = 20;
	public static final int KEY_EVENT = 21;
	public static final int CLOSING = 22;
	public static final int HDV_STATE_CHANGED = 30;
	public static final int SBE_REC_STATE_CHANGED = 35;
	public static final int ENTER_FS = 0x00000028;
	public static final int EXIT_FS = 0x00000029;
	public static final int NIO_UPDATE = 45;
	public static final int GRAPH_CHANGED = 50;
	public static final int FILTER_CHANGED = 51;
	public static final int SIZE_CHANGED = 52;
	public static final int DVD_FORMAT_CHANGED = 53;
	public static final int TIME_FORMAT_CHANGED = 54;
	public static final int TS_BUFFER_FILLED = 0x000042;
	public static final int EPG = 0x000043;
	public static final int BDA_PRG_CHANGED = 0x000044;
	public static final int SUBCLASS_EVENT = 0x00000064;
	public static final int EXT_API_EVENT = 0x00000065;
	public static final int EXPORT_STARTED = 0x00000067; // 103
	public static final int EXPORT_FINISHING = 0x00000068;
	public static final int EXPORT_DONE = 0x00000069;
	public static final int SAVE_STARTED = 0x0000006a;
	public static final int SAVE_DONE = 0x0000006b;
	public static final int INDEXER_STARTED = 0x0000006c;
	public static final int INDEXER_DONE = 0x0000006d;
	public static final int DES_ERROR = 0x00000078; // 120
	public static final int SOURCE_STATE_CHANGED = 0x00000096; // 150
	public static final int SOURCE_USER_DATA = 0x000097; // 151
	public static final int SOURCE_ERROR = 0x000098; // 152
	public static final int SOURCE_STATE_NOTIFY = 0x000099; // 153
	public static final int SINK_STATE_CHANGED = 0x00000009B; // 155
	public static final int SINK_ERROR = 0x00000009D; // 157
	public static final int RTMP_EVENT = 0x0000000A0; // 160
	public static final int RTMP_STATE_CHANGED = 0x0000000A1; // 161
	public static final int RTMP_SO_CHANGED = 0x0000000A2; // 162
	public static final int RTCP_EVENT = 0x0000000AA; // 170 
	public static final int SERVICE_EVENT = 0x0000000B4;
	public static final int SERVICE_ERROR = 0x0000000B5;

	// 8xx callbacks
	public static final int VIDEO_BUFFER_REQUEST = 0x000000320; // 800
	/**
	 * Requests 805 to 812 are delivered by the dispatch thread only to CompressedJavaSource
	 * listeners.
	 */
	public static final int OVERLAY_BUFFER_REQUEST = 0x000000321;
	public static final int AUDIO_BUFFER_REQUEST = 0x000000322;
	public static final int COMP_BUFFER_FILLED = 0x00000323;
	public static final int SAMPLE_BUFFER_FILLED = 0x00000324;
	public static final int COMP_VIDEO_BUFFER_REQ = 0x00000325;
	public static final int COMP_AUDIO_BUFFER_REQ = 0x00000326;
	public static final int SYNC_BUFFER_REQ = 0x000000329;
	public static final int ASYNC_BUFFER_REQ = 0x00000032a;
	public static final int ASYNC_BUFFER_GET = 0x00000032b;
	public static final int STREAM_SEEK = 0x00000032c;
	public static final int RESTART_REQ = 0x00000032d; // 813
	public static final int TRANS_IN_PLACE = 0x000000334; // 820
	public static final int LOCK_BUFFER = 0x000000335; // 821
	public static final int TABLE_RECEIVED = 0x00000336; // 822
	public static final int STILL_IMG_RECEIVED = 0x00000337; // 823

	/**
	 * Sent as the old value of a GRAPH_ERROR event when native graph event 31 arrives.
	 */
	public static final int GE_DEVICE_LOST = 0x00000032;
	public static final int GE_DEVICE_CONNECTED = 0x00000033;
	public static final int GE_REF_REC_STOPPED = 0x000001F5;

	// graph types
	public static final int MOVIE = 0;
	/**
	 * Graph types stored in the type field; several methods cast this to the matching subclass
	 * (CAPTURE to DSCapture, DV to DSDVCam, MOVIE to DSMovie), so type and class must agree.
	 */
	public static final int DVD = 1;
	public static final int GRAPH = 2;
	public static final int DV = 3;
	public static final int CAPTURE = 4;
	public static final int SBE = 5;
	public static final int BDA = 6;
	public static final int EDITABLE = 7;
	public static final int HDV = 8;
	
	// render modes
	public static final int RENDER_NATIVE = 0x00;
	/**
	 * applyFlags takes the highest set bit of the low byte as the mode index, so constants sharing
	 * a bit select the same mode: J2D and JAVA_AUTODRAW, VMR9 and VMR_EMBED, OVERLAY and VMR7; DD7
	 * and RENDER_NATIVE set no bit and mean plain rendering.
	 */
	public static final int DD7 = 0x00;
	public static final int D3D9 = 0x01;
	public static final int JAVA_AUTODRAW = 0x02;
	public static final int J2D = 0x02;
	public static final int JAVA_POLL = 0x04;
	public static final int JAVA_POLL_RGB = 0x08;
	public static final int HEADLESS = 0x10;
	public static final int VMR_EMBED = 0x20;
	public static final int VMR9 = 0x20;
	public static final int OVERLAY = 0x40;
	public static final int VMR7 = 0x40;
	public static final int NATIVE_FORCE_GDI = 0x80;
	/**
	 * NULL and EVR both set bit 7; applyFlags tells them apart by the remaining low bits: 0x81
	 * gives mode7Flag, 0x90 gives evrMode, 0x80 alone gives mode7Plain.
	 */
	public static final int NULL = 0x81;
	public static final int EVR = 0x90;
	/**
	 * Bits from 0x100 up are option bits tested one by one in applyFlags; DVD_MENU_ENABLED,
	 * MOUSE_ENABLED and NO_AMW share 0x400, and MGD shares 0x10000 with YUV.
	 */
	public static final int DELIVER_AUDIO = 0x100;
	public static final int JAVASOUND = 0x100;
	public static final int INIT_PAUSED = 0x200;
	public static final int DVD_MENU_ENABLED = 0x400;
	public static final int MOUSE_ENABLED = 0x400;
	public static final int NO_AMW = 0x400;
	public static final int INIT_MUTED = 0x1000;
	public static final int NO_SYNC = 0x2000;
	public static final int FRAME_CALLBACK = 0x8000;
	public static final int YUV = 0x10000;
	public static final int YUV_ORG = 0x20000;
	public static final int RGB32 = YUV_ORG;
	public static final int ANAMORPHIC = 0x40000;
	public static final int FRAME_LOCKED = 0x80000;
	public static final int E_INIT_HEADLESS = -2;
	public static final int E_CANT_PUMP_AUDIO = 2;
	/**
	 * Tested against Sink.flags: a sink without PREVIEW takes over the output, so addNotify sets
	 * up no on-screen renderer and connectSink pauses the render thread.
	 */
	public static final int PREVIEW = 0x01;
	public static final int MGD = 0x10000;
	public static final int DECKLINK = 0x11000;
	public static final int VPJ = 0x11001;

	// goFullScreen() flags
	public static final int GD = 0x00;
	public static final int CALLER = 0x01;
	public static final int SWING = 0x02;
	public static final int ONESHOT = 0x04;

	/**
	 * The type of this Filtergraph.
	 * Is one of MOVIE, DVD, GRAPH, DV, CAPTURE, SBE, BDA, EDITABLE, HDV.
	 */
	public int type;
	/**
	 * Only clearNativeHandle and setAviExportOptions use this field directly; every other native
	 * call takes its handle from getNativeHandle().
	 */
	long nativeHandle = -1L;
	/**
	 * Set by initGraph after startDS; RenderThread.run loops while it is true, and getActive
	 * reports it in pre-init modes.
	 */
	boolean nativeStarted;
	/**
	 * Cleared first in dispose so racing getters throw or return 0; most public methods throw
	 * DSJException -2 while it is false.
	 */
	boolean active;
	boolean jawtLoaded;
	/**
	 * True for plain rendering and modes 0 and 1 (mode <= 1 includes -1); getActive then waits for
	 * nativeStarted, and the dispatch thread waits for it before reporting ready.
	 */
	boolean preInitState;
	/**
	 * Set when the low byte of the render flags is zero; the native side then draws into this
	 * Canvas through doPaint.
	 */
	boolean plainRender;
	boolean initPaused;
	boolean componentMode;
	boolean audioOnly;
	boolean noAudio;
	boolean sinkConnected;
	boolean mouseEnabled;
	boolean callbackExporting;
	boolean queueExportEvents;
	/**
	 * Width divided by height of the display, set in setupDisplay and used by setBounds to keep
	 * the aspect when it is locked.
	 */
	float displayAspect = 1;
	/**
	 * Media aspect pair such as 16 and 9; anamorphic scaling uses it instead of displayAspect.
	 */
	float aspectNum = 1;
	float aspectDen = 1;
	boolean anamorphic;
	/**
	 * One flag per mode index from applyFlags; index 1 is componentMode, and index 7 splits into
	 * mode7Plain, mode7Flag and evrMode.
	 */
	boolean mode0Flag;
	boolean mode2Flag;
	private boolean mode3Flag;
	boolean mode4Flag;
	boolean mode5Flag;
	boolean mode6Flag;
	private boolean mode7Flag;
	boolean mode7Plain;
	boolean yuvMode;
	/**
	 * disposed is set once releaseGraph has run; disposing guards against running the main
	 * teardown twice.
	 */
	boolean disposed;
	boolean disposing;
	boolean frameLocked;
	/**
	 * graphStarted and frameCount are advanced by native graph events 13 and 14; the dispatch
	 * thread waits on them, for up to 500 ms, before setting ready.
	 */
	boolean graphStarted;
	/**
	 * Set only by the dispatch thread; waitForReady polls it.
	 */
	boolean ready;
	boolean restartOnPlay;
	String sourcePath;
	DSMediaType primaryMediaType;
	DSMediaType secondaryMediaType;
	/**
	 * width and height are the display size, which may have been widened for anamorphic media;
	 * mediaWidth and mediaHeight copy them after each refreshFormat.
	 */
	int width, height, mediaWidth, mediaHeight;
	int fullScreenWidth, fullScreenHeight;
	/**
	 * outFlags holds the flags the graph really runs with, as returned by applyFlags or
	 * getFormatInfo; any of bits 0x2, 0x4, 0x8 (mask 0xe) means frames are delivered into a Java
	 * image.
	 */
	int mode, outFlags;
	int transportCommand;
	/**
	 * 1 playing, 0 paused, -1 stopped or disposed; set by setRate, stop and dispose.
	 */
	private int playState = 1;
	boolean aspectLocked = true;
	/**
	 * -1 means no preferred size was set, so getPreferredSize falls back to the media size.
	 */
	int prefWidth = -1, prefHeight = -1;
	/**
	 * Last fitted rectangle computed by setBounds; VideoPanel also uses it as its draw size.
	 */
	int boundsWidth, boundsHeight, boundsX, boundsY;
	private boolean notified, buffering;
	boolean deliverAudio;
	private boolean subGraph;
	boolean frameReady;
	float volume = 1;
	/**
	 * Background as 0xRRGGBB passed to doPaint; stays -1 until a background is read.
	 */
	int backgroundRGB = -1;
	/**
	 * Cached frame rate; -1 means not yet queried.
	 */
	private float fps = -1;
	/**
	 * Time of the last applyFlags; redraw does not dispose on rendering errors in the first 5
	 * seconds after it.
	 */
	private long startTime;
	private int errCount;
	private int buttonMask, fullScreenX, fullScreenY, destX, destY, offsetX, offsetY;
	int[] transportArgs = new int[8];
	/**
	 * Not the constructor flags: bit 0 is the aspect lock, bit 1 is set for anamorphic media and
	 * bit 2 for fullscreen; passed to setDestRect and doPaint.
	 */
	int renderFlags;
	int frameCount;
	/**
	 * Starts at 1 and is raised by applyFlags and addNotify; the dispatch thread waits until
	 * frameCount reaches it.
	 */
	int paintCount = 1;
	private boolean looping = false;
	/**
	 * Format block filled by getFormatInfo: index 0 width (-1 when no sink is connected), 1
	 * height, 2 bit depth, 5 and 6 the aspect pair, 7 the YUV type.
	 */
	int[] cachedFormat = new int[] {320, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Last requested windowed bounds; used to skip repeated setBounds calls and to restore the
	 * size after fullscreen.
	 */
	int[] tempRect = new int[4];
	/**
	 * Five reusable 3-int slots for GRAPH_EVENT payloads.
	 */
	private int[][] intdBuffer = new int[5][3];
	/**
	 * Filled by getMovieInfo: index 0 duration in ms, 1 shows the frame rate in getInfo when above
	 * 0, 3 video subtype, 4 capture subtype, 6 audio format tag, 7 capability bits.
	 */
	long[] infos = new long[8];
	/**
	 * expectedEvent is -1 while no wait is armed.
	 */
	private int eventSlot, expectedEvent = -1;
	/**
	 * Milliseconds the render thread sleeps per cycle; values outside 20..100 are replaced by 32.
	 */
	int frameDelay = 40;
	private boolean shiftDown, ctrlDown, drawDirect, fullScreen, recording, clickPending;
	boolean frameDone;
	private boolean eventPending;
	private Object lock;
	/**
	 * Pixel bytes of frameImage, or a separate raw buffer in YUV mode; getData returns it.
	 */
	private byte[] baData;
	private RenderThread renderThread;
	private Frame fullScreenFrame;
	DSAudioStream audioStream;

	private BufferedImage frameImage;
	/**
	 * Event codes that get one dedicated listener each, held at the same index in buffListeners.
	 */
	private int[] buffTypeSlots = new int[] {TS_BUFFER_FILLED, SAMPLE_BUFFER_FILLED, TABLE_RECEIVED};
	private PropertyChangeListener[] buffListeners = new PropertyChangeListener[buffTypeSlots.length];
	/**
	 * General listeners; the dispatch loops read it by index on every delivery.
	 */
	Vector listeners = new Vector();
	Vector sampleBuffers;
	private Vector filterList;
	private Vector propPages, comObjects;

	private Container savedParent;
	private VideoPanel videoPanel;
	private GraphicsDevice fsDevice;
	private Sink sink;
	private RendererControls rControls;
	private Rectangle2D.Double mouseBounds;
	
	JavaOverlayFilter jOverlay;
	EventDispatchThread edt;
	private KeyDispatcher rDis;

	public long getID() {
		return getNativeHandle();
	}

	/**
	 * Returns the flags actually used, which also become outFlags; a low byte of 0 leaves the mode
	 * index at -1 for plain rendering, 0x08 gives mode 3 and 0x20 gives mode 5.
	 */
	final int applyFlags(int renderFlags) {
		startTime = System.currentTimeMillis();
		int mode = -1;

		boolean oldStyle = (renderFlags & 0xff) == 0;

		// index of the highest set bit in the render mode byte
		for (int i = 7; i >= 0; i--) {
			if ((renderFlags & (1 << i)) != 0) {
				mode = i;
				break;
			}
		}
		plainRender = oldStyle;

		mode0Flag = mode == 0;
		componentMode = mode == 1;
		// An index of -1 also counts as pre-init, so plain rendering waits for nativeStarted as
		// well.
		preInitState = mode <= 1;
		mode2Flag = mode == 2;
		mode3Flag = mode == 3;
		mode4Flag = mode == 4;
		mode5Flag = mode == 5;
		mode6Flag = mode == 6;
		// With bit 7 set the remaining low bits decide: 0x80 gives mode7Plain, 0x81 gives
		// mode7Flag, 0x90 gives evrMode.
		mode7Plain = (mode == 7 & (renderFlags & 0x7f) == 0);
		mode7Flag = (mode == 7 & (renderFlags & 0x7f) == 1);
		evrMode = (mode == 7 & (renderFlags & 0xff) == EVR);
		// An unsupported EVR request falls back by clearing the whole low byte and re-running this
		// method: 0x290 becomes 0x200, plain rendering with INIT_PAUSED. Callers must use the
		// returned value.
		if (evrMode) {
			if (DSEnvironment.getOSVersion() < 6 || (type != MOVIE && type != DVD && type != GRAPH && type != SBE && type != BDA)) {
				DSJUtils.logln("EVR only available on Vista and Windows 7 / not for this subclass");
				int fallbackFlags = renderFlags & 0xffff00;
				applyFlags(fallbackFlags);
				return fallbackFlags;
			}
		}
		deliverAudio = (renderFlags & DELIVER_AUDIO) != 0;
		initPaused = (renderFlags & INIT_PAUSED) != 0;
		mouseEnabled = (renderFlags & MOUSE_ENABLED) != 0;
		if (mouseEnabled)
			mouseBounds = new Rectangle2D.Double();
		// YUV applies only to modes below 3; otherwise the RGB32 bit decides whether mapped images
		// use 32 instead of 24 bits.
		yuvMode = mode < 3 && (renderFlags & YUV) != 0;
		if (!yuvMode)
			noWriteBack = (renderFlags & RGB32) != 0;
		anamorphic = (renderFlags & ANAMORPHIC) != 0;
		// Frame locking waits on native frame notifications, so FRAME_CALLBACK is forced into the
		// returned flags.
		if (plainRender || mode0Flag) {
			frameLocked = (renderFlags & FRAME_LOCKED) != 0;
			if (frameLocked && (renderFlags & FRAME_CALLBACK) == 0)
				renderFlags |= FRAME_CALLBACK;
		}
		// With none of bits 0x10..0x80 set, one more painted frame is awaited before the dispatch
		// thread reports ready.
		if ((renderFlags & 0xf0) == 0)
			paintCount++;

		// The field renderFlags is overwritten with the native draw flags; the parameter of the
		// same name survives only in outFlags.
		this.renderFlags = anamorphic ? 3 : 1;
		outFlags = renderFlags;
				
		debugLevel = DSEnvironment.getRequestedDebugLevel();
		
		return outFlags;
	}

	/**
	 * Prepares drawing for the decoded mode. Audio-only graphs and the Java image modes get image
	 * buffers. Plain, mode 0 and mode7Plain load JAWT and decide on direct drawing. Modes 5, 6 and
	 * EVR size the Canvas and load JAWT. A JAWT load failure throws DSJException with the native
	 * code.
	 */
	final void setupDisplay() {
		// displayAspect keeps its default of 1 while the size is still 0.
		if (height > 0 && width > 0)
			displayAspect = width / (float)height;

		if (audioOnly) {
			initImageBuffers();
			return;
		}

		if (plainRender || mode7Plain || mode0Flag) {
			// redraw posts this event when direct drawing is off, which makes AWT call paint on
			// its own thread.
			eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
			repaintEvent = new PaintEvent(this, PaintEvent.UPDATE, new Rectangle(0, 0, 1, 1));
			try {
				// Direct drawing from the render thread is enabled for Java 6 with a bugfix level
				// above 0 or update 10 or later, and for Java 7 and newer. The minor number counts
				// only for "1.x" versions; from Java 9 on the first number is the version, and a
				// short version such as "17" is padded with zeros. Any parse failure falls back to
				// direct drawing.
				String jver = System.getProperty("java.version");
				// Appending ".0.0" keeps indexes 1 and 2 present: "1.6.0_10" gives subver 6,
				// bugfixV 0 and updateN 10, so drawDirect is on; "17" gives subver 17.
				String[] jverTok = (jver + ".0.0").split("\\.");
				int subver = Integer.parseInt(jverTok[0].equals("1") ? jverTok[1] : jverTok[0]);
				int bugfixV = jverTok[2].indexOf("_") != -1 ? Integer.parseInt(jverTok[2].substring(0, jverTok[2].indexOf("_"))) : Integer.parseInt(jverTok[2]);
				int updateN = 0;
				try {
					updateN = Integer.parseInt(jver.substring(jver.lastIndexOf("_") + 1));
				} catch (Exception e) {
				}
				if (subver == 6 && (bugfixV > 0 || updateN >= 10))
					drawDirect = true;
				else if (subver >= 7)
					drawDirect = true;

				// A stored DrawDirect preference of 0 or nonzero overrides the version decision;
				// "unknown" leaves it.
				try {
					String prop = DSEnvironment.getJavaPreference("DrawDirect");
					if (!prop.equalsIgnoreCase("unknown"))
						drawDirect = Integer.parseInt(prop) != 0;
				} catch (Exception e) {
				}
			} catch (Exception e) {drawDirect = true;}
			
			// The JAWT library path is built under java.home with a backslash separator.
			String jawtPath = System.getProperty("java.home") + "\\bin\\jawt.dll";
			DSJUtils.logln(4, "initing JAWT");
			int ret;
			if ((ret = initJAWT(jawtPath)) != 0) {
				throw new DSJException("failed to load JAWT library from:" + jawtPath + ", " + ret, ret);
			}
			jawtLoaded = true;
			setBackground(DSEnvironment.getDefaultGraphBackground());
			try {
				// Only the low 24 bits are kept, dropping alpha, because doPaint takes 0xRRGGBB.
				backgroundRGB = getBackground().getRGB() & 0xffffff;
			} catch (NullPointerException npe) {}
			// Only movie and editable graphs in plain or mode 0 react: while paused they re-seek
			// to the current time on a move, and on a resize only past position 0.
			if ((plainRender || mode0Flag) && (type == MOVIE || type == EDITABLE)) {
				addComponentListener(new ComponentAdapter() {
					public final void componentResized(ComponentEvent ce) {
						try {
							if (isDisplayable() && active && getRate() == 0 && getTime() > 0) {
								setTimeValue(getTime());
							}
						} catch (Exception e) {}
					}
					public final void componentMoved(ComponentEvent ce) {
						try {
							if (isDisplayable() && active && getRate() == 0) {
								setTimeValue(getTime());
							}
						} catch (Exception e) {}
					}
				});
			}
		} else if (componentMode || mode2Flag || mode3Flag)
			initImageBuffers();
		else if (mode5Flag || mode6Flag || evrMode) {
			// The Canvas takes the media size before the native renderer attaches in addNotify.
			setSize(new Dimension(width, height));
			setBackground(DSEnvironment.getDefaultGraphBackground());
			try {
				backgroundRGB = getBackground().getRGB() & 0xffffff;
			} catch (NullPointerException npe) {}
			String jdkPath = System.getProperty("java.home") + "\\bin\\jawt.dll";
			int ret;
			if ((ret = initJAWT(jdkPath)) != 0) {
				throw new DSJException("failed to load JAWT library from:" + jdkPath + ", " + ret, ret);
			}
		}
	}

	/**
	 * Starts the RenderThread; plain rendering also makes the Canvas visible and repaintable, and
	 * direct drawing turns AWT repaints off again because the render thread draws itself.
	 */
	final void startRenderThread() {
		renderThread = new RenderThread();
		renderThread.start();
		renderThread.signal(true);

		if (plainRender) {
			setIgnoreRepaint(false);
			setVisible(true);
		}
		if (drawDirect)
			setIgnoreRepaint(true);
	}

	/**
	 * Creates the mapped frame image for plain and mode 0 the first time it is needed; failures
	 * are ignored so a later getImage can retry.
	 */
	final void ensureImage() {
		if ((plainRender || mode0Flag) && frameImage == null)
			try {getImage();} catch (Exception e) {}
	}

	/**
	 * Returns the current frame of this Filtergraph as image.
	 * @return a BufferedImage that represents the current frame or null if the current mode can not provide an image.
	 * @throws DSJException 
	 */
	public BufferedImage getImage() throws DSJException {
		// Returns null without waiting for modes with no readable frame (field mode 1, modes 4 and
		// 6, mode7Flag, EVR, YUV), for audio-only graphs and when inactive.
		if (mode == 1 || mode6Flag || mode4Flag || mode7Flag || evrMode || !active || audioOnly || yuvMode)
			return null;
		// Waits up to about 400 ms for the dispatch thread to mark the graph ready.
		waitForReady();
		// In Java image modes frameImage already is the shared buffer; the poll modes (bits 0x4 or
		// 0x8) first copy the newest frame into it.
		if ((getOutFlags() & 0xe) != 0) {
			if ((getOutFlags() & 0xc) != 0) {
				((MappedImage)frameImage).readFrame(-1);
			}
			return frameImage;
		}
		// Plain and mode 0 read frames from a memory-mapped file named after the native handle in
		// the directory given by property 11; it is opened once and kept.
		if ((plainRender) || mode0Flag) {
			if (frameImage == null) {
				RandomAccessFile raf = null;
				try {
					raf = new RandomAccessFile(DSEnvironment.getProperty(11) + getNativeHandle() + ".dat", "r");
				} catch (FileNotFoundException e) {}
				if (raf == null) {
					// ask the native side to create the mapped frame file
					nativeSetControlParameter(getNativeHandle(), -1, 0, 0);
					try {
						raf = new RandomAccessFile(DSEnvironment.getProperty(11) + getNativeHandle() + ".dat", "r");
					} catch (Exception e) {
						throw new DSJException("getImage: can't access mapped file: " + e.toString(), -9);
					}
				}
				try {
					frameImage = new MappedImage(this, raf, width, height, noWriteBack ? 32 : 24);
					baData = ((MappedImage)frameImage).pixels;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (frameImage == null)
				return null;
			((MappedImage)frameImage).readFrame(-1);
			return frameImage;
		} else {
			frameImage.flush();
			int filled;
			// A negative result other than -1 in mode 5 reports a changed frame format; -1 alone
			// is a failure.
			if ((filled = fillBuffer(getNativeHandle(), baData, 0, baData.length)) < 0 && mode5Flag && filled != -1) {
				// a negative result carries the new native color space, width and height
				int format = -filled;
				// For 640x480 the native side returns -((640 << 14) | 480) = -10486240, which
				// decodes back to 640 and 480; bit value 4 in the top nibble selects a 4-byte ABGR
				// image.
				int nativeCS = format >> 28;
				int nwidth = (format >> 14) & 0xfff;
				int nheight = format & 0xfff;
				if (nwidth > 4000 || nheight > 4000)
					throw new DSJException("Error while grabbing frame: " + format, format);
				
				frameImage = new BufferedImage(nwidth, nheight, (nativeCS & 4) != 0 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
				baData = ((DataBufferByte)frameImage.getWritableTile(nwidth, nheight).getDataBuffer()).getData();
				// Retries with the resized buffer; another size change would recurse again.
				return getImage();
			}
			if (filled == -1)
				throw new DSJException("Error while grabbing frame: ", filled);
			return frameImage;
		}
	}

	/**
	 * Provides an array of bytes with the current frame. 
	 * @return byte array or null if the current mode does not allow to return the current frame as byte array
	 */
	public byte[] getData() {
		if (mode == 1 || mode6Flag || mode4Flag || mode7Flag || evrMode || !active || audioOnly)
			return null;
		// In RGB modes getImage refreshes baData as a side effect; YUV plain and mode 0 fill a raw
		// buffer of width * height * bitDepth / 8 bytes, e.g. 720 * 576 * 16 / 8 = 829440.
		if (!yuvMode)
			getImage();
		else {
			if (plainRender || mode0Flag) {
				if (baData == null)
					baData = new byte[width * height * getBitDepth() / 8];
				try {
					fillBuffer(getNativeHandle(), baData, 0, baData.length);
				} catch (Exception e) {}
			} else {
				// Poll modes read the newest frame into the mapped image, limited to baData.length
				// bytes.
				if ((outFlags & 0xc) != 0) {
					((MappedImage)frameImage).readFrame(baData.length);
				}
			}
		}
		return baData;
	}

	/**
	 * Starts playback.
	 */
	public void play() {
		setRate(1.0f);
	}

	/**
	 * Stops the graph.
	 * @throws DSJException 
	 */
	public void stop() throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		// A capture graph that is not recording but reports state 2 gets record() before the
		// transport stop.
		if (type == CAPTURE) {
			if (!recording && ((DSCapture)this).getState() == 2)
				((DSCapture)this).record();
		}
		// -1 marks the graph stopped; setRate re-seeks on the next play when restartOnPlay is set.
		playState = -1;
		transportCommand = 64;
		transportArgs[4] = 7;
		transportArgs[0] = 0;
		handleMovieTransport(getNativeHandle(), transportArgs, transportCommand);
	}

	/**
	 * Pauses playback.
	 */
	public void pause() {
		setRate(0);
	}

	/**
	 * Sets the playback rate. 0 pauses.
	 * @param v
	 * @throws DSJException 
	 */
	public void setRate(float v) throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		// Pausing (0) is always allowed; other rates need isRateAllowed.
		if (v == 0 || isRateAllowed()) {
			int oldState = playState;
			playState = v != 0 ? 1 : 0;
			transportCommand = 1;
			// The rate is sent in thousandths, e.g. 1.5 becomes 1500.
			transportArgs[0] = (int)(v * 1000);
			int ret;
			if ((ret = handleMovieTransport(getNativeHandle(), transportArgs, transportCommand)) < 0) {
				// -2 from native means the rate is refused; other negative results are ignored.
				if (ret == -2)
					throw new DSJException("Media does not support desired rate: " + String.valueOf(v), -110);
			} else {
				// frameDelay follows the rate only at or above 1: 25 fps at 2x gives 1000 / 50 =
				// 20 ms; at 4x it would be 10 ms, outside 20..100, so 32 is used.
				if (v >= 1) 
					frameDelay = (int)(1000 / (getFrameRate() * v));
				else 
					frameDelay = (int)(1000 / getFrameRate());
				frameDelay = frameDelay >= 20 && frameDelay <= 100 ? frameDelay : 32;
			}
			// Coming out of a stop, a movie with restartOnPlay re-seeks to its current time.
			if (oldState < 0 && type == MOVIE && restartOnPlay)
				setTimeValue(getTime());
		}
	}

	int getState() {
		return playState;
	}    

	/**
	 * Hook for subclasses; the base class accepts every rate.
	 */
	boolean isRateAllowed() {
		return true;
	}

	/**
	 * Cues playback to a specific time.
	 * @param time position in milliseconds, from 0 to the duration
	 */
	public void setTimeValue(int time) throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		// getDuration reads infos[0], so the upper bound depends on graphChanged having filled
		// infos.
		if (time < 0 || time > getDuration())
			throw new DSJException("Invalid time", -39);
		nativeSetTime(getNativeHandle(), time);
	}

	/**
	 * Returns the current playback position.
	 * @return the time of the current frame.
	 * @throws DSJException 
	 */
	public int getTime() throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		// The second active check runs under the same lock dispose holds around stopDS and
		// releaseGraph, so a call that loses the race returns 0 instead of reaching a released
		// native graph.
		synchronized (getLock()) {
			if (!active)
				return 0;
			return nativeGetTime(getNativeHandle());
		}
	}

	/**
	 * Returns the playback rate of this Filtergraph.
	 * @return the current playback rate.
	 * @throws DSJException 
	 */
	public float getRate() throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		// Same double check as getTime.
		synchronized (getLock()) {
			if (!active)
				return 0;
			return this.nativeGetRate(getNativeHandle());
		}
	}

	/**
	 * Steps a number of frames.
	 * @param frames The number of frames to step 
	 */
	public void step(int frames) throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		transportCommand = 4;
		transportArgs[4] = frames;
		handleMovieTransport(getNativeHandle(), transportArgs, transportCommand);
		// Plain rendering repaints the stepped frame at once through the native update.
		if (plainRender)
			update(getNativeHandle());
	}

	/**
	 * Toggles playback looping. Only MOVIE, EDITABLE and GRAPH types support looping.
	 * @param loop true if playback should be looped
	 * @throws DSJException 
	 */
	public void setLoop(boolean loop) throws DSJException {
		// Other graph types ignore the call without error, even when inactive.
		if (type != MOVIE && type != EDITABLE && type != GRAPH)
			return;
		if (!active)
			throw new DSJException("Graph not active", -2);
		looping = loop;
		nativeSetLooping(getNativeHandle(), looping);
	}

	/**
	 * @return true if playback is looped
	 */
	public boolean getLoop() {
		return looping;
	}

	/**
	 * Returns the natural width and height of the media.
	 */
	public Dimension getMediaDimension() {
		// For anamorphic media refreshFormat widened width, so the native width in cachedFormat[0]
		// is reported: 720x576 at 16:9 is displayed 1024 wide but reported as 720.
		return new Dimension((anamorphic) ? cachedFormat[0] : mediaWidth, mediaHeight);
	}
	
	/**
	 * Returns the current display width and height.
	 */
	public Dimension getDisplaySize() {
		return new Dimension(width, height);
	}
		
	/**
	 * Resizes the display of this Filtergraph, keeping the aspect ratio if it is locked.
	 */
	public void setBounds(int x, int y, int w, int h) throws DSJException {
		// Repeating the last windowed rectangle does nothing; in fullscreen every call is applied.
		if (!fullScreen && x == tempRect[0] && y == tempRect[1] && w == tempRect[2] && h == tempRect[3])
			return;
		synchronized (getLock()) {
			if (!active || audioOnly || w == 0 || h == 0)
				return;
			// tempRect keeps the windowed rectangle so leaveFullScreen can restore it.
			if (!fullScreen) {
				tempRect[0] = x;
				tempRect[1] = y;
				tempRect[2] = w;
				tempRect[3] = h;
			}
			if (!aspectLocked) {
				super.setBounds(x, y, w, h);
				// Modes 6 and EVR measure this component's offset inside its Frame once and pass
				// it to the native side with every rectangle.
				if ((mode6Flag || evrMode) && (offsetX == 0 && offsetY == 0)) {
					try {
						offsetX = asComponent().getLocationOnScreen().x - getParentFrame(asComponent()).getLocationOnScreen().x;
						offsetY = asComponent().getLocationOnScreen().y - getParentFrame(asComponent()).getLocationOnScreen().y;
					} catch (Exception e) {}
				}
				if (plainRender || mode7Plain || mode5Flag || mode6Flag || evrMode)
					setDestRect(getNativeHandle(), x, y, w, h, offsetX, offsetY, renderFlags);
				boundsX = x;
				boundsY = y;
				boundsWidth = w;
				boundsHeight = h;
				if (mouseEnabled)
					mouseBounds.setRect(x, y, w, h);
			} else {
				boundsWidth = w;
				boundsHeight = h;
				// Locked aspect fits the video inside w x h, led by whichever side changed more
				// from the current size. Example: display 640x480 (aspect 1.333), request 800x500:
				// width changed more, the derived height of roughly 600 exceeds 500, so height
				// becomes 500 and width 666, centred at x + 67. DVD anamorphic media always start
				// from the width.
				if ((type == DVD && anamorphic) || Math.abs(w - width) > Math.abs(h - height)) {
					boundsWidth = w;
					boundsHeight = (anamorphic ? (int)((w / aspectNum) * aspectDen) : (int)((w / displayAspect)));
					if (boundsHeight > h) {
						boundsHeight = h;
						boundsWidth = (anamorphic ? (int)((h / aspectDen) * aspectNum) : (int)(h * displayAspect));
					}
				} else {
					boundsHeight = h;
					boundsWidth = (anamorphic ? (int)((h / aspectDen) * aspectNum) : (int)(h * displayAspect));
					if (boundsWidth > w) {
						boundsWidth = w;
						boundsHeight = (anamorphic ? (int)((w / aspectNum) * aspectDen) : (int)((w / displayAspect)));
					}
				}
				// Centres the fitted video; if the fitted size were larger the origin is kept.
				boundsX = boundsWidth > w ? x : x + (w - boundsWidth) / 2;
				boundsY = boundsHeight > h ? y : y + ((h - boundsHeight) / 2);

				int ret = 0;
				super.setBounds(boundsX, boundsY, boundsWidth, boundsHeight);
				if (mouseEnabled)
					mouseBounds.setRect(x, y, w, h);

				// Modes 6 and EVR need the position relative to the Frame; in a BorderLayout with
				// several components the vertical offset is measured from the top-most component
				// instead of the Frame edge.
				if (mode6Flag || evrMode) {
					Frame f = null;
					try {						
						f = getParentFrame(asComponent());
						if (f.getLayout() instanceof BorderLayout && f.getComponentCount() > 1) {
							// find the top most component to measure the vertical offset from
							Component target = asComponent();
							for (int i = 0; i < f.getComponentCount(); i++)
								if (f.getComponent(i).getLocationOnScreen().y < target.getLocationOnScreen().y)
									target = f.getComponent(i);
							if (!target.equals(this)) {
								offsetX = asComponent().getLocationOnScreen().x - f.getLocationOnScreen().x;
								offsetY = asComponent().getLocationOnScreen().y - target.getLocationOnScreen().y;
							} else {
								offsetX = asComponent().getLocationOnScreen().x - f.getLocationOnScreen().x;
								offsetY = asComponent().getLocationOnScreen().y - f.getLocationOnScreen().y;
							}
						} else {
							offsetX = asComponent().getLocationOnScreen().x - f.getLocationOnScreen().x;
							offsetY = asComponent().getLocationOnScreen().y - f.getLocationOnScreen().y;
						}							
					} catch (Exception e) {}

					// The frame offset is added only when it is smaller than the requested origin;
					// with an origin of 0, a larger offset is used directly.
					destX = boundsX - x + (offsetX < x ? offsetX : 0);
					destY = boundsY - y + (offsetY < y ? offsetY : 0);
					if (x == 0 && offsetX > boundsX) 
						destX = offsetX;
					if (y == 0 && offsetY > boundsY)
						destY = offsetY;
				}

				if (plainRender || mode7Plain || mode5Flag)
					ret = setDestRect(getNativeHandle(), boundsX, boundsY, boundsWidth, boundsHeight, offsetX, offsetY, renderFlags);
				else if (mode6Flag || evrMode) {
					ret = setDestRect(getNativeHandle(), destX, destY, boundsWidth, boundsHeight, offsetX, offsetY, renderFlags);
				}
				// A native failure leaves the Canvas resized but skips the repaint and the
				// controls notice.
				if (ret < 0)
					return;
				
				// Plain rendering repaints at once except on Vista and Windows 7, detected from
				// the os.name text.
				if (plainRender) {
					String os = System.getProperty("os.name");
					if ((os.indexOf("Vista") == -1 && os.toLowerCase().indexOf("windows 7") == -1))
						update(getGraphics());
				}

				if (rControls != null)
					rControls.displayResized(boundsX, boundsY, boundsWidth, boundsHeight);
			}
		}
	}

	/**
	 * Overridden to set up the native renderer once the component is displayable.
	 */
	public void addNotify() throws DSJException {
		super.addNotify();

		if (audioOnly)
			return;
		// A sink without PREVIEW takes over the output, so no on-screen renderer is set up.
		if (sink != null && (((Sink)sink).flags & PREVIEW) == 0)
			return;
		if (plainRender) {
			if (renderThread == null)
				return;
			// Re-adding a plain Canvas after removeNotify restores the full destination rectangle
			// and resumes the render thread.
			if (notified) {
				setDestRect(getNativeHandle(), 0, 0, width, height, offsetX, offsetY, renderFlags);
				renderThread.signal(true);
				return;
			}
		}
		if (mode5Flag || mode6Flag || evrMode) {
			// Mode 5 allocates its 4-byte ABGR frame image only on the first add.
			if (mode5Flag && !notified) {
				try {
					frameImage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
					baData = ((DataBufferByte)frameImage.getWritableTile(width, height).getDataBuffer()).getData();
				} catch (Exception e) {}					
			}
			try {
				// Short pause before setupVMR, which receives the top Frame's title and the
				// windowed or fullscreen size.
				Thread.sleep(200);
			} catch (Exception acE) {}

			int ret = setupVMR(getNativeHandle(), getFrameTitle(this), fullScreen ? fullScreenWidth : width, fullScreen ? fullScreenHeight : height);
			// A failed renderer setup disposes the whole graph before throwing, so the instance
			// cannot be used afterwards.
			if (ret < 0) {
				dispose();
				throw new DSJException("Could not set up VMR " + DSJException.hresultToHexString(ret), ret);
			}

			if (!fullScreen) {
				try {
					asComponent().getLocationOnScreen();
					getParentFrame(asComponent()).getLocationOnScreen();
					asComponent().getLocationOnScreen();
				} catch (Exception e) {}
			} else {
				// When added inside the fullscreen frame, the fullscreen rectangle is applied
				// again.
				setBounds(fullScreenX, fullScreenY, fullScreenWidth, fullScreenHeight);
			}

			// Mode 5 movies re-seek to the current time after setup.
			if (mode5Flag && type == MOVIE) {
				try {
					setTimeValue(getTime());
				} catch (Exception e) {}
			}
		} else
			paintCount++;
		notified = true;

		try {
			// Wakes a paused render thread; a missing thread is caught and ignored.
			if ((plainRender || mode0Flag) && renderThread.waiting)
				renderThread.signal(true);
		} catch (Exception iseE) {}
	}

	/**
	 * Overridden to detach the native renderer before the component is removed.
	 */
	public void removeNotify() {
		// Pauses the render thread first; native-drawn modes then get a rectangle of -1 values
		// before the Canvas loses its peer.
		try {
			renderThread.signal(false);
		} catch (Exception e) {}
		if (active && (outFlags & 0xe) == 0) {
			setDestRect(getNativeHandle(), -1, -1, -1, -1, 0, 0, renderFlags);
		}
		super.removeNotify();
	}

	/**
	 * True when RGB32 was requested outside YUV mode; mapped images then use 32 instead of 24
	 * bits.
	 */
	private boolean noWriteBack;
	boolean evrMode;

	/**
	 * Re-reads the native format into cachedFormat and derives width, height and the aspect pair
	 * from it; returns the flags getFormatInfo reports.
	 */
	final int refreshFormat() throws DSJException {
		int ret = getFormatInfo(getNativeHandle(), cachedFormat);		
		
		// A YUV request the native side did not grant is reported as GRAPH_ERROR with old value
		// -34 and dropped; outFlags takes the granted flags.
		if (yuvMode && (ret & DSFiltergraph.YUV) == 0) {
			this.outFlags = ret;
			fireEventPlain(-34, GRAPH_ERROR);
			yuvMode = false;
		}

		// A width of -1 means no sink is connected: the graph is disposed and DSJException -14
		// thrown.
		if (cachedFormat[0] == -1) {
			this.disposed = true;
			dispose();
			throw new DSJException("Sink not connected, can't run this graph", -14);
		}

		width = cachedFormat[0];
		height = cachedFormat[1];
		// A DSGraph fed by a Java source can override the native size with values from that
		// source's media type.
		if (this instanceof DSGraph && ((DSGraph)this).getSource() != null) {
			try {
				CompressedJavaSource javaSource = ((DSGraph)this).getSource().getSourceFilter(0);
				if (javaSource != null) {
					// Format type 0: width and height are read as 2-byte values at offsets 12 and
					// 14 of the format block.
					if (javaSource.getMediaType().getFormatType() == 0) {
						int sw = DSJUtils.readInt(javaSource.getMediaType().getFormatBlock(), 12, 2);
						int sh = DSJUtils.readInt(javaSource.getMediaType().getFormatBlock(), 14, 2);
						if (sw > 0 && sw != width){
							width = sw; 
							float aspect = sw / (sh > 0 ? sh : height) ;
							if (aspect > 1.7f && aspect < 1.8f) { 
								cachedFormat[5] = 16;
								cachedFormat[6] = 9;
							}
						}
						if (sh > 0 && sh != height)
							height = sh;
					} else if (javaSource.getMediaType().getFormatType() == 3) {
						// Format type 3: extended fields 11 and 12 give an aspect pair that widens
						// width, e.g. 720 at 16:9 becomes 1280; a second value of 11 is stored as
						// 9.
						int asx = javaSource.getMediaType().getExtendedField(11);
						int asy = javaSource.getMediaType().getExtendedField(12);
						if (asx > 0 && asy > 0) {
							width *= (float)asx / asy;
							cachedFormat[5] = asx;
							cachedFormat[6] = asy == 11 ? 9 : asy;
						}
					}
				}						
			} catch (Exception ex) {}
		}
		// The stored pair wins; otherwise a ratio below 1.35 gives 4:3 (640x480 is 1.33), above
		// 1.7 gives 16:9 (1280x720 is 1.78), and ratios in between keep the previous pair.
		if (cachedFormat[5] > 0 && cachedFormat[6] > 0) {
			aspectNum = cachedFormat[5];
			aspectDen = cachedFormat[6];
			// Anamorphic native-drawn video is widened from its height: 576 / 9 * 16 = 1024.
			if (anamorphic && (outFlags & 0xe) == 0)
				width = (int)((height / aspectDen) * aspectNum);
		} else if (width / (float)height < 1.35) {
			aspectNum = 4;
			aspectDen = 3;
		} else if (width / (float)height > 1.7f) {
			aspectNum = 16;
			aspectDen = 9;
		}

		mediaWidth = width;
		mediaHeight = height;

		return ret;
	}

	/**
	 * @return the YUV type of this filtergraph or -1, if not in YUV mode
	 */
	public int getYUVType() {
		if ((outFlags & DSFiltergraph.YUV) != 0)
			return cachedFormat[7];
		return -1;
	}

	/**
	 * @return always 1, 1
	 */
	public Dimension getMinimumSize() {
		return new Dimension(1, 1);
	}

	/**
	 * Sets the preferred size of this Filtergraph.
	 * @param size A Dimension representing the preferred size.
	 */
	public void setPreferredSize(Dimension size) {
		// Also forwarded to the VideoPanel when one exists; without one the exception is ignored.
		prefWidth = (int)size.getWidth();
		prefHeight = (int)size.getHeight(); 

		try {
			videoPanel.setPreferredSize(size);
		} catch (Exception e) {}
	}

	/**
	 * @return the preferred size for this Filtergraph.
	 */
	public Dimension getPreferredSize() {
		Dimension d = null;
		// Java image modes report the panel's preferred size.
		if (!audioOnly && (getOutFlags() & 0xe) != 0) {
			return videoPanel.getPreferredSize();
		}
		// Unset sides (0 or below) fall back to the media size.
		if (!fullScreen)
			d = new Dimension(prefWidth <= 0 ? mediaWidth : prefWidth, prefHeight <= 0 ? mediaHeight : prefHeight);
		else
			d = super.getPreferredSize();
		return d;
	}	

	/**
	 * @return the video bit depth
	 */
	public int getBitDepth() {
		return cachedFormat[2];
	}

	/**
	 * Returns the frame size in bytes.
	 */
	public int getDataSize() {return width * height * (cachedFormat[2] / 8);}

	/**
	 * Returns the duration in milliseconds.
	 */
	public int getDuration() {return (int)infos[0];}

	/**
	 * Returns the frame rate of this Filtergraph. Unknown frame rates are reported as 25.
	 * @throws DSJException 
	 */
	public float getFrameRate() throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		// Queried from native once and cached until resetFrameRate; a negative answer becomes 25.
		if (fps < 0)
			fps = nativeGetFrameRate(getNativeHandle());
		if (fps < 0)
			fps = 25;
		return fps;
	}

	/**
	 * Makes the next getFrameRate query native again, e.g. after a format change.
	 */
	final void resetFrameRate() {
		fps = -1;
	}

	/**
	 * Returns the effective frame rate of this Filtergraph.
	 * @throws DSJException 
	 */
	public float getEffectiveFrameRate() throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		return nativeGetEffectiveFrameRate(getNativeHandle());
	}

	/**
	 * Sets the audio volume.
	 * @param vol The volume (range 0 - 1).
	 * @throws DSJException 
	 */
	public void setVolume(float vol) throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		// Volume is clamped to at least 0.05 and mapped linearly onto -10000..0: 1.0 gives 0, 0.5
		// gives -5000, 0.05 gives -9500.
		if (vol <= 0.05)
			vol = 0.05f;
		volume = vol;
		int ret;
		// Native results below -10000 are treated as errors.
		if  ((ret = nativeSetVolume(getNativeHandle(), 0, (int)(10000.0f * vol - 10000.0f))) < -10000)
			throw new DSJException("Failed to set volume - " + DSJException.hresultToHexString(ret), ret);
	}

	/**
	 * Sends the lowest level, -10000, without changing the stored volume field.
	 */
	final void muteAudio(float newVolume) {
		nativeSetVolume(getNativeHandle(), 0, -10000);
	}
	
	/**
	 * Returns the audio volume (range 0 - 1).
	 * @throws DSJException 
	 */
	public float getVolume() throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		long ret;
		if ((ret = nativeGetVolume(getNativeHandle(), 0)) < -10000)
			throw new DSJException("Failed to get volume - " + DSJException.hresultToHexString((int)ret), (int)ret);
		// Inverse of setVolume: -5000 gives 0.5.
		return (ret + 10000) / 10000.0f;
	}

	/**
	 * Sets the audio pan.
	 * @param p The pan (range -1 to 1, 0 = center).
	 * @throws DSJException 
	 */
	public void setPan(float p) throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		int ret;
		// Pan maps -1..1 onto -10000..10000 on channel 1 of the same native volume call.
		if  ((ret = nativeSetVolume(getNativeHandle(), 1, (int)(p *10000))) < -10000)
			throw new DSJException("Failed to set pan - " + DSJException.hresultToHexString(ret), ret);
	}

	/**
	 * Returns the audio pan (range -1 to 1).
	 * @throws DSJException 
	 */
	public float getPan() throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);

		long ret;
		if ((ret = nativeGetVolume(getNativeHandle(), 1)) < -10000)
			throw new DSJException("Failed to get pan - " + DSJException.hresultToHexString((int)ret), (int)ret);
		return ret / 10000.0f;
	}

	/**
	 * Queries the graph's capabilities.
	 * @param prop the queried capability bits.
	 * @return true if any of the queried bits is supported.
	 */
	public boolean queryCapability(int prop) {
		// Capability bits come from infos[7], filled by getMovieInfo; any matching bit is enough,
		// e.g. prop 0x3 is true when either bit is set.
		if ((infos[7] & prop) != 0)
			return true;
		return false;
	}

	/**
	 * Disposes this Filtergraph and tears down the native graph. 
	 * After disposal the Filtergraph instance may no longer be used.
	 */
	public void dispose() {
		if (getNativeHandle() == -1)
			return;
		
		// A connected sink is marked disconnected first; capture and DV graphs also silence
		// callbacks, remove the sink and wait 500 ms before teardown continues.
		if (sink != null) {
			sink.connected = false; 
			if (type == CAPTURE || type == DV) {
				setCallbackSuspended(true);				
				removeSink();
				try {Thread.sleep(500);} catch (InterruptedException iE) {}
			}
		}
		
		if (plainRender || mode0Flag)
			setIgnoreRepaint(true);

		// Clearing active and nativeStarted first makes getters return early and lets the render
		// thread leave its loop once woken.
		active = false;
		nativeStarted = false;
		if (renderThread != null && renderThread.waiting) {
			renderThread.signal(true);
		}

		// A second call stops here, after re-running the steps above.
		if (disposing)
			return;
		DSJUtils.logln(2, "\nJava - dispose(): " + getNativeHandle() + "  " + Thread.currentThread());

		// CLOSING is delivered synchronously so listeners see it while the native graph still
		// exists.
		fireEvent(-1, CLOSING, 1);
		releaseFilters();
		disposing = true;

		boolean noGUI = false;
		try {
			// Closing the audio pipe makes further reads return -1.
			if (deliverAudio && audioStream != null) {
				audioStream.closePipe();
			}
		} catch (Exception ste) {}
		try { 
			if (plainRender && !audioOnly && !mode4Flag) {
				setVisible(false);
				setName("-1");
				setEnabled(false);
				try {
					getGraphics().dispose();
				} catch (Exception e) {}
			} else if (componentMode) {
				try {
					videoPanel.setVisible(false);
					videoPanel.getGraphics().dispose();
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
		try {
			if (frameImage != null)
				((MappedImage)frameImage).release();
		} catch (Exception npe) {}
		// stopDS runs under the lock shared with getTime and getRate.
		synchronized (getLock()) {
			playState = -1;
			setRenderingPaused(true);
			frameDone = false;
			closePropertyPages();

			stopDS(getNativeHandle());
		}
		try {
			if (!disposed && !audioOnly && !mode4Flag) {
				// For values below 4 in the low five flag bits, waits up to 10 x 5 ms for the
				// render thread to finish its current frame.
				if ((getOutFlags() & 0x1f) < 4) {
					// give the render thread a moment to finish the current frame
					int wCount = 0;
					while (!frameDone && wCount++ < 10)
						Thread.sleep(5);
				}
				// Removing the component here sets noGUI, so the removal is not repeated at the
				// end.
				if (asComponent().getParent() != null) {
					asComponent().getParent().remove(asComponent());
					if (plainRender)
						super.removeNotify();
					else if (videoPanel != null)
						videoPanel.removeNotify();
					noGUI = true;
				}
			}
		} catch (Exception e) {}
		synchronized (getLock()) {	
			// releaseGraph and the handle reset run under the lock, so getTime and getRate see
			// active false before the handle becomes invalid.
			releaseGraph(getNativeHandle(), false, DSEnvironment.getEnvironmentFlags());
			disposed = true;

			try {
				if ((getOutFlags() & 0x440) == 1088) { // OVERLAY | MOUSE_ENABLED
					while (asComponent().getMouseListeners().length > 0)
						asComponent().removeMouseListener(asComponent().getMouseListeners()[0]);					
					while (asComponent().getMouseMotionListeners().length > 0)
						asComponent().removeMouseMotionListener(asComponent().getMouseMotionListeners()[0]);					
				}
			} catch (Exception e) {}

			DSEnvironment.unregisterGraph(this);
			if (edt != null)
				edt.flushEvents();

			if (frameImage != null) {
				frameImage.flush();
				baData = null;
				try {
					((MappedImage)frameImage).release();
				} catch (Exception e) {}
			}
			clearNativeHandle();
			// The final event with new value -1 is delivered synchronously just before the
			// listener list is cleared.
			fireEvent(-1, -1, 1);
			listeners.removeAllElements();
		}
		if (noGUI == false) {
			try {
				asComponent().getParent().remove(asComponent());
			} catch (Exception e) {}
		}
		// Empty hook in this class for subclasses to extend.
		onDisposed();
	}

	/**
	 * Empty hook; subclasses can pause their own rendering here.
	 */
	void setRenderingPaused(boolean b) {}

	void onDisposed() {}

	void clearNativeHandle() {
		nativeHandle = -1L;
	}

	/**
	 * Shutdown variant of dispose: stops the graph instead of hiding components, releases it with
	 * avoidFlush set and does not remove the component.
	 */
	final void disposeOnExit() {
		if (sink != null) {
			sink.connected = false; 
			if (type == CAPTURE || type == DV) {
				setCallbackSuspended(true);
				removeSink();
			}
		}
		if (getNativeHandle() == -1 || !active || disposing)
			return;
		DSJUtils.logln(2, "dispose on jvm exit");

		if (plainRender || mode0Flag)
			setIgnoreRepaint(true);
		// Plain rendering is stopped unless both the YUV and RGB32 bits (0x30000) are set; mode 0
		// stops only movies.
		if (plainRender) {
			if ((outFlags & 0x30000) != 0x30000)
				stop();
			if (frameImage != null)
				((MappedImage)frameImage).release();
		} else if (mode0Flag) {
			if (type == MOVIE)
				stop();
			if (frameImage != null)
				((MappedImage)frameImage).release();
		} else stop();
		active = false;
		nativeStarted = false;
		if (renderThread != null && renderThread.waiting)
			renderThread.signal(true);

		if (disposing)
			return;
		
		releaseFilters();

		disposing = true;

		fireEvent(-1, CLOSING, 1);
		
		try {
			if (deliverAudio && audioStream != null) {
				audioStream.closePipe();
			}
		} catch (Exception e) {}
		setRenderingPaused(true);
		// 100 ms pause before stopDS and releaseGraph.
		try {Thread.sleep(100);} catch (Exception e) {}

		synchronized (getLock()) {
			closePropertyPages();

			stopDS(getNativeHandle());	
			releaseGraph(getNativeHandle(), true, DSEnvironment.getEnvironmentFlags());
		}

		if (edt != null)
			edt.flushEvents();
		fireEvent(-1, -1, 1);
		listeners.removeAllElements();
		onDisposed();
	}

	/**
	 * Marks each cached filter detached by setting graphPointer to -1, then releases every
	 * registered COM object; per-item failures are ignored so one bad entry does not stop the
	 * rest.
	 */
	private void releaseFilters() {
		if (filterList != null) {
			for (int i = 0; i < filterList.size(); i++) {
				try {
					DSFilter filter = (DSFilter)filterList.get(i);
					filter.graphPointer = -1;
				} catch (Exception e) {}
			}
			filterList.removeAllElements();
		}

		if (comObjects != null) {
			for (int i = 0; i < comObjects.size(); i++)
				try {
					((COMObject) comObjects.get(i)).release();
				} catch (Exception iex) {}
			comObjects.removeAllElements();
		}
	}
	
	/**
	 * Empties propPages from the front, closing each page; entries that are not filters are
	 * skipped by the ClassCastException catch.
	 */
	private void closePropertyPages() {
		if (propPages != null)
			while (propPages.size() > 0)
				try {
					((DSFilter)propPages.remove(0)).closePropPage();
				} catch (ClassCastException cce) {}
	}

	/**
	 * Tracks open property pages; -1 removes the page, anything else adds it.
	 */
	final void trackPropPage(int mOD, int dlgResult, Object data) {
		// Failures, including a removal before any page was added, are swallowed.
		try {
			if (mOD == -1) {
				propPages.remove(data);
				return;
			}
			if (propPages == null)
				propPages = new Vector();
			propPages.add(data);
		} catch (Exception e) {}
	}

	/**
	 * Keeps each COM object once; releaseFilters releases them all on dispose.
	 */
	public void register(COMObject co) {
		if (comObjects != null && comObjects.contains(co))
			return;
		if (comObjects == null)
			comObjects = new Vector();
		comObjects.add(co);
	}

	/**
	 * Presents this Filtergraph fullscreen.
	 * @param gd the GraphicsDevice to use, null for the default screen device.
	 * @param mode - CALLER keeps the media size, SWING fills the borders with panels,
	 * bits 8 and up give the background color.
	 */
	public synchronized void goFullScreen(GraphicsDevice gd, int mode) {
		// Ignored when inactive, headless, audio-only or already fullscreen.
		if (!active || mode4Flag || audioOnly || fullScreen)
			return;
		
		boolean playing = getRate() != 0;
		
		// Playback is paused during the switch except for DVD graphs and movies with the stream
		// type or video codec names tested here, and resumed at rate 1 afterwards if it was
		// playing.
		if (!(this instanceof DSDvd) && !(type == MOVIE && (((DSMovie)this).getStreamType().equalsIgnoreCase("WM9_ASF") ||
				((DSMovie)this).getVideoCodec().equalsIgnoreCase("WMV3"))))
			setRate(0);

		try {
			// Setting the field directly marks the render thread paused without a notify; the
			// frame-based branch below wakes it with signal(true) at its end.
			renderThread.waiting = true;
		} catch (NullPointerException npe) {}
		// The parent is remembered so leaveFullScreen can put the component back.
		savedParent = asComponent().getParent();
		
		if (plainRender || mode7Plain || mode5Flag || mode6Flag || mode0Flag || evrMode)
			nativeGoFullScreen(getNativeHandle(), asComponent());

		// Modes 6 and EVR keep the component in place: the native side goes fullscreen and Escape
		// leaves it; EVR also shows a frame on the device, 4 pixels wider and 1 taller than its
		// bounds, with an invisible cursor.
		if (mode6Flag || evrMode) {
			fullScreen = true;
			KeyAdapter ka = new KeyAdapter() {
                public final void keyPressed(KeyEvent ke) {
                    if (ke.getKeyCode() == 27 && fullScreen) {
                        leaveFullScreen();
                    }
                }
            };
            addKeyListener(ka);

			if (evrMode) {
				fsDevice = (gd == null ? GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice() : gd);
				fullScreenFrame = new Frame(fsDevice.getDefaultConfiguration());
				fullScreenFrame.setSize(new Dimension((int)(fsDevice.getDefaultConfiguration().getBounds().getWidth() + 4),
						(int)(fsDevice.getDefaultConfiguration().getBounds().getHeight() + 1)));		      	
				fullScreenFrame.setPreferredSize(new Dimension((int)(fsDevice.getDefaultConfiguration().getBounds().getWidth() + 4),
						(int)(fsDevice.getDefaultConfiguration().getBounds().getHeight() + 1)));		      	
				fullScreenFrame.pack();
				fullScreenFrame.setVisible(true);
				Image image = loadImageResource("img/spacer.gif");
				Cursor c = Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(0, 0), "no");
				fullScreenFrame.pack();
				fullScreenFrame.setCursor(c);
				fullScreenFrame.addKeyListener(ka);
				setCursor(c);
				fullScreenFrame.setVisible(true);
			}
			if (playing)
				setRate(1);
			fireEventPlain(-1, ENTER_FS);
			
		} else {
			// Other modes move the component into a new undecorated Frame with BorderLayout,
			// padding the edges so the video stays centred.
			fullScreen = true;
			fsDevice = (gd == null ? GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice() : gd);
			GraphicsConfiguration gc = fsDevice.getDefaultConfiguration();

			fullScreenFrame = new Frame(gc);
			fullScreenFrame.setLayout(new BorderLayout());
			// The background comes from bits 8 and up of mode, e.g. (0x202020 << 8) | SWING gives
			// dark grey with Swing panels.
			Color background = new Color((mode >> 8));
			fullScreenFrame.setBackground(background);

			int screenWidth = (int)(gc.getBounds().getWidth());
			int screenHeight = (int)(gc.getBounds().getHeight());
			int x = fullScreenFrame.getX();
			fullScreenFrame.getY();

			// Width fills the screen unless CALLER keeps the media size. Example 720x576 on
			// 1920x1080: height 576 * 1920 / 720 = 1536 exceeds 1080, so height becomes 1080 and
			// width 720 * 1080 / 576 = 1350, placed at x + 285.
			fullScreenWidth = (mode & CALLER) != 0 ? mediaWidth : screenWidth;
			fullScreenHeight = 0;
			if (!anamorphic) {
				if ((float)mediaWidth / mediaHeight == (float)screenWidth / screenHeight)
					fullScreenHeight = (mode & CALLER) != 0 ? mediaHeight : (int)(mediaHeight * 
							Toolkit.getDefaultToolkit().getScreenSize().getWidth() / mediaWidth);
				else fullScreenHeight = (mode & CALLER) != 0 ? mediaHeight : (int)(mediaHeight * ((float)fullScreenWidth / mediaWidth));
				if (fullScreenHeight > screenHeight) {
					fullScreenHeight = screenHeight;
					fullScreenWidth = (int)(mediaWidth * ((float)fullScreenHeight / mediaHeight));
				}
			} else {
				// Anamorphic media derive the height from the aspect pair: 1920 at 16:9 gives
				// 1080.
				fullScreenHeight = (int)((fullScreenWidth / aspectNum) * aspectDen);
			}

			// The frame is 4 pixels wider and 1 taller than the screen.
			fullScreenFrame.setSize(new Dimension(screenWidth + 4, screenHeight + 1));
			fullScreenFrame.setBounds(x, 0, screenWidth + 4, screenHeight + 1);
			fullScreenY = (screenHeight - fullScreenHeight) / 2;
			fullScreenX = x + ((screenWidth - fullScreenWidth) / 2);

			if (plainRender || mode7Plain || mode5Flag || mode6Flag || mode0Flag || evrMode)
				setDestRect(getNativeHandle(), fullScreenX, fullScreenY, fullScreenWidth, fullScreenHeight, 0, 0, renderFlags);
			else 
				videoPanel.setPanelSize(fullScreenX, fullScreenY, fullScreenWidth, fullScreenHeight);
			asComponent().setSize(new Dimension(fullScreenWidth, fullScreenHeight));

			// Top and bottom bars appear only when the video is shorter than the screen; SWING
			// uses coloured JPanels, otherwise empty rigid areas.
			if (screenHeight - fullScreenHeight > 0) {
				if ((mode & SWING) != 0) {
					JPanel topPanel = new JPanel();
					topPanel.setPreferredSize(new Dimension(screenWidth, (screenHeight - fullScreenHeight) / 2));
					topPanel.setBackground(background);
					fullScreenFrame.add("North", topPanel);

					JPanel bottomPanel = new JPanel();
					bottomPanel.setPreferredSize(new Dimension(screenWidth, (screenHeight - fullScreenHeight) / 2));
					bottomPanel.setBackground(background);
					fullScreenFrame.add("South", bottomPanel);		
				} else {
					fullScreenFrame.add("North", Box.createRigidArea(new Dimension(screenWidth, (
							screenHeight - fullScreenHeight) / 2)));
					fullScreenFrame.add("South", Box.createRigidArea(new Dimension(screenWidth, (
							screenHeight - fullScreenHeight) / 2)));
				}
			}

			fullScreenFrame.add("Center", asComponent());

			// Side bars are 2 pixels wider than half the gap, e.g. 287 in the 1350 example.
			if (screenWidth - fullScreenWidth > 0) {
				if ((mode & SWING) != 0) {
					JPanel leftPanel = new JPanel();
					leftPanel.setPreferredSize(new Dimension((screenWidth - fullScreenWidth) / 2 + 2, fullScreenHeight));
					leftPanel.setBackground(background);
					fullScreenFrame.add("West", leftPanel);

					JPanel rightPanel = new JPanel();
					rightPanel.setPreferredSize(new Dimension((screenWidth - fullScreenWidth) / 2 + 2, fullScreenHeight));
					rightPanel.setBackground(background);
					fullScreenFrame.add("East", rightPanel);
				} else {
					fullScreenFrame.add("West", Box.createRigidArea(new Dimension((screenWidth - fullScreenWidth) / 2 + 2, fullScreenHeight)));
					fullScreenFrame.add("East", Box.createRigidArea(new Dimension((screenWidth - fullScreenWidth) / 2 + 2, fullScreenHeight)));
				}
			}
			fullScreenFrame.setUndecorated(true);

			// The KeyDispatcher leaves fullscreen when Escape is released and then unregisters
			// itself.
			if (rDis == null)
				rDis = new KeyDispatcher();
			KeyboardFocusManager km = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			km.addKeyEventDispatcher(rDis);
			// invisible cursor
			Image spacerImage = loadImageResource("img/spacer.gif");
			Cursor c = Toolkit.getDefaultToolkit().createCustomCursor(spacerImage, new Point(0,0),
					"no");
			fullScreenFrame.setCursor(c);

			fullScreenFrame.pack();
			fullScreenFrame.setVisible(true);
			if (playing == true) {
				setRate(1);
			}
			fireEventPlain(-1, ENTER_FS);
			
			try {
				renderThread.signal(true);
			} catch (NullPointerException e) {}
			if (plainRender && rControls != null)
				rControls.displayResized(fullScreenX | 0x10000, fullScreenY, fullScreenWidth, fullScreenHeight);
			// Bit 2 of renderFlags tells doPaint and setDestRect that fullscreen is on;
			// leaveFullScreen clears it.
			renderFlags |= 4;
			return;
		}
	}

	/**
	 * Exits fullscreen mode.
	 */
	public synchronized void leaveFullScreen() {
		if (!fullScreen || !active)
			return;
		// Pauses the render thread during the switch; modes 2, 3, 5, 6 and EVR skip this.
		if (!mode2Flag && !mode3Flag && !mode5Flag && !mode6Flag && !evrMode)
			renderThread.signal(false);

		boolean playing = getRate() != 0;

		// Modes 6 and EVR leave natively, then fall through to the tempRect restore at the end.
		if (mode6Flag || evrMode) {
			nativeLeaveFullScreen(getNativeHandle(), asComponent());
			if (evrMode) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				fullScreenFrame.setVisible(false);
				SwingUtilities.invokeLater(new Runnable() {public void run() {fullScreenFrame.dispose();}});
			}
		} else {
			try {
				fullScreenFrame.setVisible(false);
				// Mode 5 clears fullScreen before restoring, so setBounds records and aspect-fits
				// the windowed rectangle again.
				if (mode5Flag)
					fullScreen = false;
				if (savedParent != null)
					try {
						if (!componentMode)
							asComponent().setSize(new Dimension(tempRect[2], tempRect[3]));
						else 
							((VideoPanel)asComponent()).setPreferredSize(new Dimension(tempRect[2], tempRect[3]));
						// tempRect still holds the windowed bounds because setBounds does not
						// touch it while fullscreen.
						asComponent().setBounds(tempRect[0], tempRect[1], tempRect[2], tempRect[3]);
						savedParent.add(asComponent());
                        if (mode5Flag && anamorphic) {
                            getParentFrame(asComponent()).pack();
                        }
					} catch (Exception e) {}
				if (plainRender || mode7Plain || mode5Flag || mode0Flag)
					nativeLeaveFullScreen(getNativeHandle(), asComponent());

				fullScreen = false;
				fireEventPlain(-1, EXIT_FS);
				if (playing == true) {
					setRate(1);
				}
				// Clears fullscreen bit 2 while keeping bits 0, 1 and 3..15.
				renderFlags &= 0xfffb;
			} catch (Exception e) {}
			if (mode2Flag == false && mode3Flag == false && mode5Flag == false)
				renderThread.signal(true);
			
			// The fullscreen frame is disposed later on the AWT event thread.
			SwingUtilities.invokeLater(new Runnable() {public void run() {fullScreenFrame.dispose();}});
			return;
		}
		setBounds(tempRect[0], tempRect[1], tempRect[2], tempRect[3]);
		fullScreen = false;
		if (playing == true) {
			setRate(1);
		}
		return;
	}

	public Frame getFullScreenWindow() {
		return fullScreenFrame;
	}
	
	/**
	 * Lists all filters of this graph to the log.
	 */
	public void dumpGraph(boolean connections) {
		// Logs index and name of each listed filter, and with connections true also each filter's
		// pin links; nothing is logged when the native list fails.
		DSFilter[] filters;
		if ((filters = listFilters()) == null) 
			return;
		for (int i = 0; i < filters.length; i++) {
			try {
				DSJUtils.logln(i + ": " + filters[i].getName());
				if (connections)
					filters[i].dumpConnections();
			} catch (Exception e) {}
		}
	}

	/**
	 * Returns all filters in this Filtergraph except null renderers.
	 * Known filters are reused, new ones are cached.
	 * @throws DSJException 
	 */
	public DSFilter[] listFilters() throws DSJException {
		// GRAPH types can list filters before activation.
		if (!active && type != GRAPH)
			throw new DSJException("Graph not active", -2);
		Vector filterNames = new Vector();
		// getFilters fills the Vector with one triple per filter: name, pointer as text, class id.
		if (!getFilters(getNativeHandle(), filterNames))
			return null;
		if (filterList == null)
			filterList = new Vector();
		int filteredFilterCount = 0;
		// Each Null Renderer name lowers the array size, e.g. 12 entries with one such name give
		// (12 - 1) / 3 = 3 slots.
		for (int i = filterNames.size() - 1; i >= 0; i--)
			if (filterNames.get(i).toString().equalsIgnoreCase("Null Renderer"))
				filteredFilterCount++;

		// native list holds name, pointer and clsid for each filter
		DSFilter[] filters = new DSFilter[(filterNames.size() - filteredFilterCount) / 3];
		int vecCount = 0;
		// Triples are walked from last to first.
		for (int i = filterNames.size() - 3; i >= 0; i -= 3) {
			long pointer = 0;
			try {
				pointer = Long.valueOf(filterNames.get(i + 1).toString().trim());
			} catch (Exception e) {}
			String guidString = filterNames.get(i + 2).toString().trim();
			// A known pointer reuses the cached instance, so callers keep one object per native
			// filter.
			DSFilter df = findFilterByPointer(pointer);
			if (df != null) {
				if (!filterNames.get(i).toString().equalsIgnoreCase("Null Renderer")) {
					filters[vecCount++] = df;
				}
			} else {
				// New entries get special types for the dsj names, a path-based filter for names
				// containing ":\", a device filter for names containing "\?", and otherwise a
				// filter info looked up by name.
				if (filterNames.get(i).toString().equalsIgnoreCase("Null Renderer"))
					continue;
				else if (filterNames.get(i).toString().equalsIgnoreCase("Grabber"))
					filters[vecCount] = new DSFilter(this, "dsj_Sink");
				else if (filterNames.get(i).toString().equalsIgnoreCase("dsj_JavaSourceFilter"))
					filters[vecCount] = new JavaSourceFilter(getNativeHandle(), 0, pointer);
				else if (filterNames.get(i).toString().equalsIgnoreCase("dsj_JavaAudioSource"))
					filters[vecCount] = new JavaSourceFilter(getNativeHandle(), 1, pointer);
				else {
					try {
						if (filterNames.get(i).toString().indexOf(":\\") > 0) {
							filters[vecCount] = new DSFilter(this, new String(filterNames.get(i).toString().getBytes()));
						} else if (filterNames.get(i).toString().indexOf("\\?") >= 0) {
							// device moniker, complete truncated paths from the device list
							String monikerName = new String(filterNames.get(i).toString().getBytes()).trim();
							 // A moniker not ending with a closing brace is treated as truncated
							 // and replaced by the full capture device path that contains it; the
							 // debug level is set to 0 during the device query and restored.
							 if ((monikerName.indexOf("}\\{") > 0) && !(monikerName.substring(monikerName.length() - 1)).equalsIgnoreCase("}")) {
								 int dbgLevel = DSEnvironment.getDebugLevel();
								 DSEnvironment.setDebugLevel(0);
								 DSFilterInfo[][] inputs = DSCapture.queryDevices(0);
								  for (int j = 0; j < inputs[0].length; j++) {
									  if (inputs[0][j].getPath().indexOf(monikerName) != -1) {
										  monikerName = inputs[0][j].getPath();
									  }
								 }
								 DSEnvironment.setDebugLevel(dbgLevel);
							}
							filters[vecCount] = new DSFilter(this,  monikerName);
						}
						else {
							DSFilterInfo fi = null;
							try {fi = new DSFilterInfo(new String(filterNames.get(i).toString().getBytes()), null);
							} catch (Exception e) {}
							if (fi != null)
								filters[vecCount] = new DSFilter(this, fi);
							else {
								filters[vecCount] = new DSFilter(this, new String(filterNames.get(i).toString().getBytes()));
							}
						}
					} catch (Exception e) {e.printStackTrace();}
				}
				// Each new filter records its pointer and class id and joins the cache.
				try {
					filters[vecCount].filterPointer = pointer;
					filters[vecCount].clsid = guidString;
					filterList.add(filters[vecCount]);								
				} catch (Exception e) {}
				vecCount++;
			}
		}
		// Cached filters whose pointer is missing from the result are dropped from the cache.
		try {
			for (int i = 0; i < filterList.size(); i++) {
				boolean inList = false;
				for (int j = 0; j < filters.length; j++)
					if (filters[j] != null && filters[j].filterPointer == ((DSFilter)filterList.get(i)).filterPointer) {
						inList = true;
						break;
					}
				if (!inList)
					filterList.remove(i);
			}
		} catch (Exception e) {e.printStackTrace();}
		filterNames.removeAllElements();
		return filters;
	}

	/**
	 * finds the cached DSFilter instance for the given native pointer
	 * @param pointer
	 * @return DSFilter instance if found, null else
	 */
	final DSFilter findFilterByPointer(long pointer) {
		// An empty cache is filled first; listFilters creates filterList before its own lookups,
		// so this does not recurse again.
		if (filterList == null)
			listFilters();
		for (int i = 0; i < filterList.size(); i++)
			if (((DSFilter)filterList.get(i)).filterPointer == pointer)
				return ((DSFilter)filterList.get(i));
		return null;
	}

	/**
	 * adds a filter to the cache
	 * @param filter
	 */
	final void cacheFilter(DSFilter filter) {
		// Adds a filter whose pointer is not cached; when the cache holds only one filter and it
		// has that pointer, the new instance replaces it; otherwise the cached instance stays.
		if (filterList == null)
			listFilters();
		if (findFilterByPointer(filter.filterPointer) == null)
			filterList.add(filter);
		else if (filterList.size() == 1 && ((DSFilter)filterList.get(0)).filterPointer == filter.filterPointer) {
			filterList.remove(0);
			filterList.add(filter);
		}
	}

	/**
	 * removes a filter from the cache and invalidates its pointers
	 * @param filter
	 */
	private void uncacheFilter(DSFilter filter) {
		// Removes by identity, else by matching pointer, and always sets both pointers of the
		// given filter to -1.
		if (filterList == null)
			return;
		if (filterList.contains(filter))
			filterList.remove(filter);
		else if (findFilterByPointer(filter.filterPointer) != null)
			filterList.remove(findFilterByPointer(filter.filterPointer));
		filter.graphPointer = -1;
		filter.filterPointer = -1;
	}

	/**
	 * looks up a cached filter, refreshing the filter list if not found
	 * @param source pointer
	 * @return DSFilter instance or null
	 */
	final DSFilter getOrFindFilter(long source) {
		// A cache miss refreshes the list once and retries.
		DSFilter target = findFilterByPointer(source);
		if (target == null) {
			listFilters();
			target = findFilterByPointer(source);
		}
		return target;
	}

	/**
	 * Adds a filter to the graph.
	 * @param fi filter information of filter to add
	 * @return DSFilter object of the added filter
	 * @throws DSJException 
	 */
	public DSFilter addFilterToGraph(DSFilterInfo fi) throws DSJException {
		// canActivate lets subclasses add filters before activation; the base class returns false.
		if (!active && !canActivate()) 
			throw new DSJException("Graph not active", -2);

		long ret;
		// A positive result is the native filter pointer; errors below -1000 are shown as hex
		// HRESULTs and others as plain numbers.
		if ((ret = addFilter(getNativeHandle(), fi.name, fi.CLSID, null, 0)) > 0) {
			DSFilter added = new DSFilter(this, fi);
			added.filterPointer = ret;
			cacheFilter(added);
			
			// On GRAPH types with bit 0x10 or 0x40 in outFlags, an added video renderer is taken
			// out of the cache again.
			if (type == GRAPH && (outFlags & 0x50) != 0 && fi.getName().indexOf("Video Renderer") != -1)
				((DSGraph)this).uncacheFilter(added);
			
			return added;
		}
		throw new DSJException("failed to add filter: " + fi.getName() + ", " + (ret < -1000 ? 
				DSJException.hresultToHexString((int)ret) : String.valueOf(ret)), -12);
	}

	/**
	 * lookup filter by name
	 * @param name of filter to find
	 * @return DSFilter object if found, null else
	 * @throws DSJException 
	 */
	public DSFilter findFilterByName(String name) throws DSJException {
		// GRAPH types may look up one specific decoder name while inactive.
		if (!active && !canActivate() && !(type == GRAPH && name.indexOf("DTV-DVD Video") > 0))
			throw new DSJException("Graph not active", -2);
		long pointer = 0;
		// The name dsj_Sink maps to the native filter name Grabber.
		if ((pointer = findFilterByName(getNativeHandle(), name.indexOf("dsj_Sink") != -1 ? "Grabber" : name)) > 0) {
			if (findFilterByPointer(pointer) != null)
				return findFilterByPointer(pointer);
			// An unknown pointer gets a new DSFilter, returned without being cached.
			DSFilterInfo info;
			try {
				info = DSFilterInfo.filterInfoForName(name);
			} catch (Exception e) {
				info = new DSFilterInfo(name, null);
			}
			DSFilter df = new DSFilter(this, info);
			df.filterPointer = pointer;
			return df;
		} 
		
		return null;
	}

	/**
	 * Type 0 looks up the video renderer and names it dsj_Sink; any other type is named as the
	 * default sound device.
	 */
	public DSFilter findRenderer(int type) {
		long pointer = 0;
		if ((pointer = nativeFindRenderer(getNativeHandle(), type)) > 0) {
			if (findFilterByPointer(pointer) != null)
				return findFilterByPointer(pointer);
			DSFilter df = new DSFilter(this, new DSFilterInfo(type == 0 ? "dsj_Sink" : "Default DirectSound Device", null));
			df.filterPointer = pointer;
			return df;
		}
		return null;
	}

	/**
	 * Removes a filter from the graph.
	 * @param filter The filter to remove.
	 * @param dispose true to also dispose the filter.
	 * @throws DSJException 
	 */
	public void tearDown(DSFilter filter, boolean dispose) throws DSJException {
		if (!active && !canActivate())
			throw new DSJException("Graph not active", -2);
		waitForReady();
		// Removing the sink filter with dispose pauses the render thread first; the sink is
		// removed under its native name Grabber with mode 1.
		if (filter.getName().indexOf("dsj_Sink") != -1) {
			if  (dispose)
				renderThread.signal(false);
			nativeRemoveFilter(getNativeHandle(), "Grabber", 1, dispose);
		} else nativeRemoveFilter(getNativeHandle(), filter.getName(), 1, dispose);
		// Only disposal drops the filter from the cache.
		if (dispose)
			uncacheFilter(filter);
	}

	/** 
	 * Removes a filter from the graph.
	 * @param filter The filter to remove.
	 * @param dispose true to also dispose the filter.
	 * @throws DSJException 
	 */
	public void removeFilter(DSFilter filter, boolean dispose) throws DSJException {
		if (!active && !canActivate())
			throw new DSJException("Graph not active", -2);
		waitForReady();
		// Uses removal mode 0 and uncaches only when the native removal succeeds.
		if (nativeRemoveFilter(getNativeHandle(), filter.getName(), 0, dispose)) {
			uncacheFilter(filter);
		}
	}

	/**
	 * reloads a filter of this graph
	 * @param target - filter to be reloaded
	 * @throws DSJException if inactive
	 */
	public void reloadFilter(DSFilter target) throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		reloadFilter(getNativeHandle(), target.getName());
	}
	
	/**
	 * Inserts a filter into an existing connection.
	 * @param leg0 First leg of existing connection
	 * @param leg1 Second leg of existing connection
	 * @param filterToInsert
	 * @return the inserted filter or null
	 * @throws IllegalArgumentException
	 * @throws DSJException
	 */
	public DSFilter insertFilter(DSFilter leg0, DSFilter leg1, DSFilterInfo filterToInsert) throws IllegalArgumentException, DSJException {
		if (leg0 == null || leg1 == null || filterToInsert == null)
			throw new IllegalArgumentException("insertFilter: no parameter can be null");
		
		int ret;
		waitForReady();
		// A negative result throws, a positive one is the new filter's pointer and gets a cached
		// DSFilter, and 0 returns null.
		if ((ret = nativeInsertFilter(getNativeHandle(), leg0.getFilterInfo(), leg0.filterPointer, 
				leg1.getFilterInfo(), leg1.filterPointer, filterToInsert)) < 0)
			throw new DSJException("Could not insert filter: " + DSJException.hresultToHexString(ret), ret);
		else if (ret > 0) {
			DSFilter added = new DSFilter(this, filterToInsert);
			added.filterPointer = ret;
			cacheFilter(added);
			return added;
		}
		
		return null;
	}	
	
	/**
	 * Sets the audio renderer. null or "none" selects the Null Renderer.
	 * @throws DSJException 
	 */
	public void setAudioRenderer(DSFilterInfo ren) throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		// Refused with -51 while a sink is connected.
		if (sinkConnected)
			throw new DSJException("Can't change renderer, wrong state", -51);
		waitForReady();
		int ret;
		if ((ret = nativeSetAudioRenderer(getNativeHandle(), ren != null && !ren.getName().equalsIgnoreCase("none") ? 
				ren.getName() : "Null Renderer")) < 0)
			throw new DSJException("setAudioRenderer failed: " + DSJException.hresultToHexString(ret), ret);
	}
	
	/**
	 * Inserts a JavaOverlayFilter. Only one overlay filter per graph is allowed.
	 * @param position - insertion flags
	 * @return the filter instance
	 * @throws DSJException
	 */
	public JavaOverlayFilter insertOverlayFilter(int position) throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		waitForReady();
		// A second overlay request throws -4.
		if (findFilterByName("dsj_JavaOverlayFilter") != null)
			throw new DSJException("no more than 1 overlay filter per graph", -4);
		
		// With position bit 0x40 on a recording capture graph whose record has not started,
		// record() is called, 500 ms pass and the graph is stopped before inserting; playback
		// resumes afterwards.
		if ((position & 0x40) != 0 && type == CAPTURE && recording && !((DSCapture)this).recordStarted) {
			((DSCapture)this).record();
			
			try {
				Thread.sleep(500);
			} catch (Exception e) {}

			((DSCapture)this).recordStarted = false;
			stop();
		}
		
		int ret;
		if ((ret = nativeInsertOverlay(getNativeHandle(), position)) < 0)
			throw new DSJException("failed to insert overlay: " + DSJException.hresultToHexString(ret), ret);
		
		jOverlay = new JavaOverlayFilter(getNativeHandle(), ret, position);

		if ((position & 0x40) != 0 && type == CAPTURE && recording)
			play();
		
		return jOverlay;
	}

	/**
	 * Sets the reference clock source.
	 * @param filter - the clock source filter, null for the default clock
	 * @return true on success
	 * @throws DSJException on failure
	 */
	public boolean setClockSource(DSFilter filter) throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		int ret;
		String rn = null;
		// A null filter is sent as the name def with pointer -1.
		if (filter == null)
			rn = "def";
		else rn = filter.getName();
		if ((ret = nativeSetClockSource(getNativeHandle(), rn, filter == null ? -1 : filter.filterPointer)) < 0)
			throw new DSJException("can't set reference clock: " + 
					DSJException.hresultToHexString(ret), ret);
		return true;
	}

	boolean canActivate(){
		return false;
	}
	
	/**
	 * Inserts a sample access filter behind the given filter and pin.
	 * Without a downstream filter a dump filter is used.
	 */
	public DSSampleBuffer insertSampleAccessFilter(DSFilter target, DSFilter.DSPin targetPin, DSFilter otherPin1, int parametersOrType) {
		if (sampleBuffers == null)
			sampleBuffers = new Vector();
		long[] rVals = new long[8];
		
		// With otherPin1 given only bits 0x21f go native; without it the whole value goes native
		// and bits 16..23 become the buffer type, e.g. 0x50003 gives type 5.
		if (otherPin1 != null) {
			rVals[2] = (parametersOrType & 0x21f);
		} else {
			rVals[2] = parametersOrType;
			parametersOrType = (parametersOrType >> 16) & 0xff;
		}
		
		String pname = "none";
		try {
			pname = targetPin.getName();
		} catch (Exception e) {}
		int ret;
		if ((ret = nativeInsertAccessPoint(getNativeHandle(), target.getName(), target.filterPointer, 
				pname, otherPin1 != null ? otherPin1.getName() : "none", 
						otherPin1 != null ? otherPin1.filterPointer : -1, rVals)) == 667) {
			// 667 means a buffer for the returned id already exists and is returned; 666 throws.
			return findSampleBuffer((int)rVals[0]);
		} else  if (ret == 666) {
			throw new DSJException("no MPEG2 Demultiplexer", -4);
		}
		// low word: buffer id, high word: filter pointer
		int id = (int)rVals[0];
		int fpointer = (int)(rVals[0] >> 32);
		// Errors -1..-3 are reported with code -1, -4 and below as hex HRESULTs.
		if (ret < 0 && ret > -4)
			throw new DSJException("can't insert sample access filter: " + ret, -1);
		else if (ret <= -4)
			throw new DSJException("can't insert sample access filter: " + DSJException.hresultToHexString(ret), ret);
		// The new filter is named dsj_Dump without otherPin1 and dsj_SampleAccessFilter_ plus the
		// id otherwise, and cached under the returned pointer.
		DSFilter dsf = new DSFilter(this, otherPin1 == null ? "dsj_Dump" : "dsj_SampleAccessFilter_" + String.valueOf(id));
		dsf.filterPointer = fpointer;
		cacheFilter(dsf);
		
		DSSampleBuffer sb = new DSSampleBuffer(getNativeHandle(), fpointer, id, ret, parametersOrType, otherPin1 == null ? 1 : 0);
		sampleBuffers.add(sb);
		// HDV graphs start playback once the buffer is inserted.
		if (type == HDV)
			setRate(1);
		return sb;
	}
	
    /**
     * Linear search by id; null when none matches.
     */
    private DSSampleBuffer findSampleBuffer(long id) {
    	for (int i = 0; i < sampleBuffers.size(); i++) {
    		DSSampleBuffer dsb = ((DSSampleBuffer)sampleBuffers.get(i));
    		if (dsb.getID() == id)
    			return dsb;
    	}
    	return null;
    }
	
	/**
	 * Inserts a transform in place filter between two filters.
	 * @param leg0 upstream filter
	 * @param pin
	 * @param leg1 downstream filter
	 * @param transformer
	 * @param parameters
	 * @return the filter object of the transforming filter
	 */
	public DSFilter insertTransInPlaceFilter(DSFilter leg0, DSFilter.DSPin pin, DSFilter leg1, JTransInPlaceFilter transformer, int parameters) throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		if (sampleBuffers == null)
			sampleBuffers = new Vector();
		
		// rVals[1] = -2 and rVals[2] = 32 are passed in; rVals[0] comes back with the id in its
		// low 32 bits and the pointer in its high 32 bits.
		long[] rVals = new long[4];
		rVals[1] = -2;
		rVals[2] = 32;
		String pname = "none";
		try {
			pname = pin.getName();
		} catch (Exception e) {}
		int ret;
		ret = nativeInsertAccessPoint(getNativeHandle(), leg0.getName(), leg0.getID(), 
				pname, leg1.getName(), leg1.getID(), rVals);
		
		int id = (int)rVals[0];
		int fpointer = (int)(rVals[0] >> 32);
		if (ret < 0 && ret > -4)
			throw new DSJException("can't insert TransInPlace filter: " + ret, -1);
		else if (ret <= -4)
			throw new DSJException("can't insert TransInPlace  filter: " + DSJException.hresultToHexString(ret), ret);

		DSFilter dsf = new DSFilter(this, "dsj_TransInPlace_" + String.valueOf(id), "{DFFE689D-4B9A-4cf8-A4F9-5DE13FD32FAB}", fpointer);
		dsf.getFilterInfo().addPinPair("Input", "Output");
		cacheFilter(dsf);
		// Buffer with flags 32 and kind 2 holding the transformer; nativeCallback code 820 later
		// calls applyTransform on it.
		DSSampleBuffer sb = new DSSampleBuffer(getNativeHandle(), fpointer, id, ret, 32, 2);
		sb.setTransformer(transformer);
		sampleBuffers.add(sb);
		return dsf;
	}	
	
	/**
	 * Connects a dump filter to an output pin.
	 * @param out - pin to connect to.
	 * @param mediaString - media type description
	 * @return the dump filter
	 */
	public DSFilter connectDump(DSFilter.DSPin out, String mediaString) throws DSJException {
		DSFilter outf = out.getFilter();
		// Connects a dump filter to the pin's index with the media string; a positive result is
		// its pointer and is cached with one input pin.
		long ptr = nativeConnectDump(getNativeHandle(), outf.getName(), outf.getID(), out.getIndex(), mediaString);
		if (ptr > 0) {
			DSFilter dsf = new DSFilter(this, "dsj_Dump", "{1209bb63-e9d1-4f03-ac-25-426367deb524}", ptr);
			dsf.getFilterInfo().addPinPair("Input", null);
			cacheFilter(dsf);
			return dsf;
		}
		throw new DSJException("Failed to connect Dump " + DSJException.hresultToHexString((int)ptr), (int)ptr);
	}
	
	/**
	 * Adds a Color Space Converter to this Filtergraph
	 * @return the filter as DSFilter object
	 */
	public DSFilter addColorSpaceConverter(int bitdepth, int format) {
		// A positive pointer is cached as a filter with XForm In and XForm Out pins; anything else
		// throws.
		long ptr = nativeAddCSC(getNativeHandle(), bitdepth, 0);
		if (ptr > 0) {
			DSFilter dsf = new DSFilter(this, "dsj_ColorSpaceConverter", "{B473959E-8EC3-4cac-B5D0-AD8F711D4569}", ptr);
			dsf.getFilterInfo().addPinPair("XForm In", "XForm Out");
			cacheFilter(dsf);
			return dsf;
		}
		throw new DSJException("Failed to add ColorSpaceConverter " + DSJException.hresultToHexString((int)ptr), (int)ptr);
	}
	
	/**
	 * Returns the flags this Filtergraph actually runs with.
	 */
	public int getOutFlags() {
		return outFlags;
	}

	/**
	 * Returns a textual description of this Filtergraph's media.
	 */
	public String getInfo() {
		// GRAPH types take the video subtype from the first source filter whose media major type
		// is 0.
		if (type == GRAPH) {
			if (infos[0] <= 0)
				infos[0] = getDuration();
			Source srcObj;
			if ((((DSGraph)this).getSource()) != null) {
				srcObj = ((DSGraph)this).getSource();
				if (srcObj.getSourceFilters() == null)
					return "";
				for (int i = 0; i < srcObj.getSourceFilters().length;i++) {
					try {
						if (srcObj.getSourceFilters()[i].getMediaType().getMajorType() == 0) {
							infos[3] = srcObj.getSourceFilters()[i].getMediaType().getSubType();
							break;
						}
					} catch (Exception e) {
					}
				}
			}
		}
		if (!audioOnly) {
			int[] d = getAudioProperties();
			// Video text: FourCC of infos[3] by default, the subtype name of infos[4] for capture
			// and DV, and the subtype name of infos[3] on graphs when it lies between 1 and 299.
			String formatDesc = infos[3] != 0 ? "video: " + DSJUtils.toFCC((int)infos[3]) : "";
			if (type == CAPTURE || type == DV)
				formatDesc = "video: " + DSEnvironment.getMediaSubTypeName((int)infos[4], 0);
			else if (type == GRAPH && (infos[3] > 0 && infos[3] < 300))
				formatDesc = "video: " + DSEnvironment.getMediaSubTypeName((int)infos[3], 0);
			// Lines: format, size, optional aspect, bit depth, frame rate when infos[1] > 0, audio
			// when a sample rate is known, and duration in ms with its SMPTE form.
			return new String (formatDesc +
					"\n" + "width: " + width + ", height: " + height + 
					(cachedFormat[5] != 0 && cachedFormat[6] != 0 ? "\naspect: " + cachedFormat[5] + ":" + cachedFormat[6] : "") + 
					"\n" + "bitDepth: " + cachedFormat[2] + 
					(infos[1] > 0 ? "\nframeRate: " + getFrameRate() : "") +
					(d != null && d[0] != 0 ? 
							"\n" + "audio: " + (infos[6] != 0 ? DSEnvironment.getAudioFormatName((int)infos[6]) : "") + ", " + d[0] + " Hz, " + d[1] + " bit, " + d[2] + " ch." : "") +
					"\nduration: " + infos[0] + "ms (" + DSJUtils.msecToSMPTE((int)infos[0], -1, false) + ")");
		} else {
			// Audio-only graphs give audio and duration only, or an empty string when no sample
			// rate is known.
			int[] audioProps = getAudioProperties();
			if (audioProps != null && audioProps[0] != 0)
				return new String("audio: " + audioProps[0] + " Hz, " + audioProps[1] + " bit, " + audioProps[2] + " ch.") +
				"\nduration: " + infos[0] + "ms (" + DSJUtils.msecToSMPTE((int)infos[0], -1, false) + ")";
			else return "";
		}
	}

	/**
	 * Native-drawn, headless, mode7Flag and audio-only graphs are the Canvas itself; the Java
	 * image modes 1, 2 and 3 return the VideoPanel, which initImageBuffers creates.
	 */
	public Component asComponent() {
		if (mode4Flag || mode7Flag || audioOnly)
			return this;
		else if (!audioOnly && (plainRender || mode7Plain || mode5Flag || mode6Flag || mode0Flag || evrMode))
			return this;
		else
			return videoPanel;
	}

	/**
	 * Adds a listener for events of this Filtergraph. PropertyChangeListenerProxy instances named
	 * SAMPLE_BUFFER_FILLED, TS_BUFFER_FILLED or TABLE_RECEIVED receive only those buffer events.
	 */
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		// A proxy takes the only slot for its event type, replacing an earlier one; a proxy with
		// any other name is not stored.
		if (pcl instanceof PropertyChangeListenerProxy) {
			String propName = ((PropertyChangeListenerProxy)pcl).getPropertyName();
			int cEvt = -1;
			if (propName.equalsIgnoreCase("SAMPLE_BUFFER_FILLED"))
				cEvt = SAMPLE_BUFFER_FILLED;
			else if (propName.equalsIgnoreCase("TS_BUFFER_FILLED"))
				cEvt = TS_BUFFER_FILLED;
			else if (propName.equalsIgnoreCase("TABLE_RECEIVED"))
				cEvt = TABLE_RECEIVED;
			int sz = buffTypeSlots.length;
			for (int i = 0; i < sz; i++) {
				if (buffTypeSlots[i] == cEvt) {
					buffListeners[i] = pcl;
					break;
				}
			}
		} else if (!listeners.contains(pcl))
			listeners.add(pcl);
		// The first registration starts the dispatch thread.
		if (edt == null) {
			edt = new EventDispatchThread(this);
			edt.start();
		}
	}
	
	/**
	 * removes a PropertyChangeListener from this Filtergraph.
	 */
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		// Buffer slot listeners are not removed here.
		if (listeners.contains(pcl))
			listeners.remove(pcl);
	}

	private PropertyChangeListener getBufferListener(int evt) {
		int sz = buffTypeSlots.length;
		for (int i = 0; i < sz; i++) {
			if (buffTypeSlots[i] == evt)
				return buffListeners[i];
		}
		return null;
	}
		
	final void fireEvent(int oldV, int newV, int mode) {
		fireEventWithData(oldV, newV, mode, -1);
	}
	
	/**
	 * No listeners means no event is built; the property name is this graph's toString and the
	 * propagation id its native handle.
	 */
	private void fireEventWithData(int oldV, int newV, int mode, int cDat) {
		if (listeners.size() == 0)
			return;
		PropertyChangeEvent pce = new PropertyChangeEvent(this, toString(), Integer.valueOf(oldV), Integer.valueOf(newV));
		pce.setPropagationId(String.valueOf(getID()));
		dispatchPropertyEvent(pce, mode, cDat);
	}
	
	// mode: 0 dispatch thread queue, 1 synchronous, 2 AWT event thread, 4 new thread
	// cDat 1 limits delivery to CompressedJavaSource listeners
	private void dispatchPropertyEvent(PropertyChangeEvent pce, int mode, int cDat) {
		switch(mode) {
		case 0:
			// Queued events are filtered later by the dispatch thread; cDat is not used here.
			edt.enqueue(pce);
			return;
		case 1:
			for (int i = 0; i < listeners.size(); i++){
				PropertyChangeListener pcl =  (PropertyChangeListener)listeners.elementAt(i);
				if (cDat < 0) 
					pcl.propertyChange(pce);
				else if (cDat == 1) {
					if (pcl instanceof CompressedJavaSource)
						pcl.propertyChange(pce);
				}
			}
			return;
		// Exceptions from listeners are swallowed only in this AWT-thread branch.
		case 2:
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					for (int i = 0; i < listeners.size(); i++){
						try {			
							((PropertyChangeListener)listeners.elementAt(i)).propertyChange(pce);
						} catch (Exception npe) {}
					}
				}
			});
			return;
		case 4:
			// A new thread per event, so order between such events is not kept.
			Runnable r = new Runnable() {
				public final void run() {
					for (int i = 0; i < listeners.size(); i++){
						PropertyChangeListener pcl =  (PropertyChangeListener)listeners.elementAt(i);
						if (cDat < 0) 
							pcl.propertyChange(pce);
						else if (cDat == 1) {
							if (pcl instanceof CompressedJavaSource)
								pcl.propertyChange(pce);
						}
					}
				}
			};
			Thread t = new Thread(r);
			t.start();
			break;
		default:
			break;
		}
	}
	
	final void fireEventPlain(int oldV, int newV) {
		fireEventWithData(oldV, newV, 0, -1);
	}
	
	/**
	 * Like fireEventWithData but value becomes the old value; on the AWT branch a
	 * SAMPLE_BUFFER_FILLED buffer is reported done to native after all listeners ran.
	 */
	final void fireEventObject(Object value, int newV, int mode) {
		if (listeners.size() == 0)
			return;
		PropertyChangeEvent pce;
		try {
			pce = new PropertyChangeEvent(this, toString(), value, Integer.valueOf(newV));
			pce.setPropagationId(String.valueOf(getID()));
			if (mode == 0)
				edt.enqueue(pce);
			else if (mode == 1){
				for (int i = 0; i < listeners.size(); i++)
					((PropertyChangeListener)listeners.elementAt(i)).propertyChange(pce);
			} else if (mode == 2) {
				final PropertyChangeEvent pce2 = pce;
				final int evt = newV;
				SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						for (int i = 0; i < listeners.size(); i++){
							((PropertyChangeListener)listeners.elementAt(i)).propertyChange(pce2);
						}
						if (evt == SAMPLE_BUFFER_FILLED){
							try {
								DSSampleBuffer dsb = (DSSampleBuffer)value;
								callbackDone(getNativeHandle(), SAMPLE_BUFFER_FILLED, (int)dsb.getID(), dsb.getSampleTime());
							} catch (Exception e) {}
						}
					}
				});
			}
		} catch (Exception e) {}
	}

	/**
	 * Creates the Java frame image for the image modes and hands its direct buffer to native slot
	 * 0, so native frames land in the memory baData views.
	 */
	private void initImageBuffers() {
		try {
			if (audioOnly) {
				aspectLocked = false;
				return;
			}
			if (getBitDepth() == 24)
				frameImage = new MappedImage(width, height, 24);
			else if (getBitDepth() == 32)
				frameImage = new MappedImage(width, height, 32);
			else if (yuvMode && getBitDepth() <= 16)
				frameImage = new MappedImage(width, height, getBitDepth());

			MappedImage mi = ((MappedImage)frameImage);
			ByteBuffer directBuffer = mi.directBuffer;					

			setNIOBuffer(getNativeHandle(), directBuffer, 0);
			baData = ((MappedImage)frameImage).pixels;
			// The VideoPanel is built directly on the AWT event thread; other threads create it
			// there through invokeAndWait.
			if (componentMode && SwingUtilities.isEventDispatchThread())
				videoPanel = new VideoPanel();
			else {
				Runnable r = new Runnable() {
					public final void run() {
						videoPanel = new VideoPanel();					
					}
				};

				try {
					if (!SwingUtilities.isEventDispatchThread()) {
						SwingUtilities.invokeAndWait(r);
						return;
					}
					videoPanel = new VideoPanel();
				} catch (Exception e) {
					videoPanel = new VideoPanel();
					return;
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Rebuilds images after a size change: Java image modes get a new mapped image registered with
	 * native, plain and mode 0 remap the existing mapped buffer or open the .dat file, and mode 5
	 * gets a new ABGR image.
	 */
	final void resetImageBuffers() {
		mediaWidth = width;
		mediaHeight = height;		
		if ((getOutFlags() & 0xe) != 0) {
			if (getBitDepth() == 24)
				frameImage = new MappedImage(width, height, 24);
			else if (getBitDepth() == 32)
				frameImage = new MappedImage(width, height, 32);
			else if (yuvMode && getBitDepth() <= 16)
				frameImage = new MappedImage(width, height, getBitDepth());
			MappedImage mi = ((MappedImage)frameImage);
			ByteBuffer directBuffer = mi.directBuffer;					
			setNIOBuffer(getNativeHandle(), directBuffer, 0);
			baData = ((DataBufferByte)frameImage.getWritableTile(width, height).getDataBuffer()).getData();
		} else if (plainRender || mode0Flag) {
			if (frameImage != null) {
				try {
					frameImage = new MappedImage(((MappedImage)frameImage).mappedBuffer, width, height, noWriteBack ? 32 : 24);
				} catch (Exception e) {e.printStackTrace();}
				baData = ((MappedImage)frameImage).pixels;
			} else {
				try {
					RandomAccessFile raf = new RandomAccessFile(DSEnvironment.getProperty(11) + getNativeHandle() + ".dat", "r");
					frameImage = new MappedImage(this, raf, width, height, noWriteBack ? 32 : 24);
					baData = ((MappedImage)frameImage).pixels;
					getImage();					
				} catch (Exception e) {}
			}
		} else if (mode5Flag) {
			try {
				frameImage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
				baData = ((DataBufferByte)frameImage.getWritableTile(width, height).getDataBuffer()).getData();
			} catch (Exception e) {}					
		}
	}

	/**
	 * Toggles the lock on the aspect ratio used when resizing.
	 * @param lock
	 */
	public void lockAspectRatio(boolean lock) {
		// Bit 0 of renderFlags mirrors the lock for the native side.
		aspectLocked = lock;
		if (lock == true)
			renderFlags |= 1;
		else renderFlags &= 0xfffe;		
	}

	/**
	 * True, if the aspect ratio of this Filtergraph is locked.
	 */
	public boolean getAspectLocked() {
		return aspectLocked;
	}

	/**
	 * Returns the aspect ratio of this Filtergraph as pair, or -1, -1 if unknown.
	 */
	public int[] getAspectRatio() {
		// Without a stored pair the display aspect is returned per 100, e.g. 1.333 gives 133:100.
		if (cachedFormat[5] > 0)
			return new int[] {cachedFormat[5], cachedFormat[6]};
		if (displayAspect > 0)
			return new int[] {(int)(displayAspect * 100), 100};
		return new int[] {-1, -1};
	}
	
	/**
	 * Flips / mirrors the image.
	 * @param flags - orientation bits
	 * @return the applied flags
	 */
	public int flipImage(int flags) {
		if (audioOnly || mode4Flag || mode6Flag || evrMode || yuvMode)
			return 0;
		
		// Native-drawn modes pass the flags to native control parameter 1; unless bit value 4 is
		// set the Java image is left alone.
		if ((getOutFlags() & 0xe) == 0) {
			nativeSetControlParameter(getNativeHandle(), 1, 0, flags);
			if ((flags & 4) == 0)
				return flags;
		}
		try {
			if (frameImage == null)
				getImage();
			MappedImage mi = (MappedImage)frameImage;
			// Bit value 1 turns chunked reads off and 2 swaps row halves; below 24 bits the
			// chunked choice is inverted.
			mi.chunkedRead = (flags & 1) == 0;
			mi.swapRowHalves = ((flags & 2) != 0);
			if (mi.bitDepth < 24)
				mi.chunkedRead = !mi.chunkedRead;
		} catch (Exception e) {}
		// Java image modes report only bit value 1 as applied.
		if ((getOutFlags() & 0xe) == 0)
			return flags;
		return flags & 1;
	}

	/**
	 * Walks up the parents to the first Frame; null in fullscreen and a single space when no Frame
	 * is reached.
	 */
	final String getFrameTitle(Component c) {
		if (fullScreen)
			return null;
		try {
			return c instanceof Frame ? ((Frame)c).getTitle() : getFrameTitle(c.getParent());
		} catch (NullPointerException npe) {
			return " ";
		}
	}

	/**
	 * Recursive walk to the enclosing Frame; null when the parent chain ends first.
	 */
	final Frame getParentFrame(Component c) {
		if (c instanceof Frame)
			return (Frame)c;
		if (c.getParent() == null)
			return null;
		Component parent = c.getParent();
		return getParentFrame(parent);
	}	
	
	final DSFilterInfo resolveProfile(DSFilterInfo info) {
		// Editable graphs recompute audioOnly and noAudio from their track types first.
		if (type == EDITABLE) {
			audioOnly = (((DSMovie)this).getIndTrackType(0, 0) == null && ((DSMovie)this).getIndTrackType(0, 1) != null);
			noAudio = (((DSMovie)this).getIndTrackType(1, 0) == null && ((DSMovie)this).getIndTrackType(0, 0) != null);
		}
		
		if (info == null)
			return defaultProfile();
				
		// A numeric WMProfile path is a profile id: video-only media accept only 21 and 22,
		// audio-only media only 14 to 20; anything else falls back to the default profile.
		if (info.getName().equalsIgnoreCase("WMProfile")) {
			try {
				int id = Integer.parseInt(info.getPath());
				if (noAudio && id != 21 && id != 22)
					return defaultProfile();
				else if (audioOnly && !(id >= 14 && id <= 20))
					return defaultProfile();
				return info;
			} catch (NumberFormatException nfe) {
				// profile given as text, fill in zero sizes with the current ones
				try {
					int cIdx, cIdx2;
					// Zero sizes in a text profile are replaced by the current size, e.g.
					// biwidth="0" becomes biwidth="640" on a 640-wide graph.
					if ((cIdx = info.getPath().indexOf("biwidth=")) > 0) {
						if ((cIdx2 = Integer.valueOf(info.getPath().substring(cIdx + 9, info.getPath().indexOf("\"", cIdx + 9)))) <= 0) {
							StringBuffer sb = new StringBuffer();
							sb.append(info.getPath().substring(0, cIdx + 9));
							sb.append(String.valueOf(width));
							sb.append(info.getPath().substring(cIdx + 10, info.getPath().length()));
							info.setPath(sb.toString());
						}
					}
					if ((cIdx = info.getPath().indexOf("biheight=")) > 0) {
						if ((cIdx2 = Integer.valueOf(info.getPath().substring(cIdx + 10, info.getPath().indexOf("\"", cIdx + 10)))) <= 0) {
							StringBuffer sb = new StringBuffer();
							sb.append(info.getPath().substring(0, cIdx + 10));
							sb.append(String.valueOf(height));
							sb.append(info.getPath().substring(cIdx + 11, info.getPath().length()));
							info.setPath(sb.toString());
						}
					}
					// A missing audio or video format section sets bit 0x1 or 0x2 of
					// wmProfileFlags.
					if ((cIdx = info.getPath().indexOf("waveformatex")) < 0) {
						info.wmProfileFlags |= 0x1;
					}
					if ((cIdx = info.getPath().indexOf("videoinfoheader")) < 0) {
						info.wmProfileFlags |= 0x2;
					}
				} catch (Exception e) {}
			}
			return info;
		}
		return defaultProfile();
	}
	
	/**
	 * Returns -1 in this class; native calls throughout this class take their handle from here.
	 */
	long getNativeHandle() {
		return -1L;
	}
	
	/**
	 * Created lazily on first use and shared by all lock holders in this class.
	 */
	final Object getLock() {
		if (lock == null)
			lock = new Object();
		return lock;
	}
	
	/**
	 * Refreshes infos (duration, subtypes, audio tag, capability bits) from native.
	 */
	public void graphChanged() {
		getMovieInfo(getNativeHandle(), infos);
	}
	
	/**
	 * Waits for ready, then returns the stream only when audio delivery was requested.
	 */
	public DSAudioStream getAudioStream() {
		waitForReady();
		if (deliverAudio)
			return audioStream;
		else return null;
	}	
	
	/**
	 * Pre-init graphs count as active only once the native side has started.
	 */
	public boolean getActive() {
		if (active && preInitState)
			return nativeStarted;
		return active;
	}
	
	/**
	 * Polls up to 20 times 20 ms, about 400 ms, and returns the flag even if it is still false.
	 */
	final boolean waitForReady() {
		int count = 0;
		try {
			while (!ready && count++ < 20)
				Thread.sleep(20);
		} catch (Exception e) {}
		
		return ready;
	}
	
	/**
	 * Created once and cached.
	 */
	public RendererControls getRendererControls() throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		if (rControls != null)
			return rControls;
		rControls = RendererControls.getControls(this);
		return rControls;
	}
	
	/**
	 * Connects a sink to this Filtergraph and starts playback.
	 * @param target sink to connect
	 * @return the native connection result
	 * @throws DSJException 
	 */
	public int connectSink(Sink target) throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		// One sink at a time: both the sink's flag and this graph's field are checked.
		if (target.connected == true || this.sink != null)
			throw new DSJException("Sink already connected", -51); 
		waitForReady();
		// Callbacks are suspended while connecting and resumed just before playback starts.
		setCallbackSuspended(true);
		// Major types 2 and 0 get an encoder profile when their output path needs one; major type
		// 2 also creates missing directories.
		if (target.majorType == 2 || target.majorType == 0) {
			if (target.getOutputPath() != null && target.getVideoEncoderInfo() != null && DSJUtils.needsEncoderProfile(target.getOutputPath())) {
				target.setVideoEncoder(resolveProfile(target.getVideoEncoderInfo()));
			}
			try {
				if (target.majorType == 2 && !new File(target.getOutputPath()).getParentFile().exists())
					new File(target.getOutputPath()).mkdirs();
			} catch (Exception e) {}
		}
		
		// A DSGraph without a Java source resumes rendering before connecting.
		if (this instanceof DSGraph && ((DSGraph)this).getSource() == null)
			setRenderingPaused(false);

		try {
			Thread.sleep(100);
		} catch (Exception e) {}
		int ret;
		// Native result 1 marks the graph as recording; negative results throw -14.
		if ((ret = nativeConnectSink(getNativeHandle(), target)) < 0)
			throw new DSJException("Can't connect sink: " + (ret < -1000 ? 
					DSJException.hresultToHexString(ret) : String.valueOf(ret)), -14);
		target.connected = true;
		this.sink = target;
		this.sinkConnected = ret >= 0;
		this.recording = (ret == 1);
		// File sinks announce the export: movies and DVDs fire EXPORT_STARTED, recording capture
		// and DV graphs change state and fire their state events on the AWT thread.
		if (sinkConnected && target instanceof FileSink) {
			if (type == MOVIE || type == DVD)
				fireEventPlain(-1, EXPORT_STARTED);
			else if (type == CAPTURE && ret == 1) {
				((DSCapture)this).setState(1);
				((DSCapture)this).recordStarted = false;
				fireEvent(-1, CAP_STATE_CHANGED, 2);
			} else if (type == DV && ret == 1) {
				int dm = ((DSDVCam)this).getDeviceMode();
				((DSDVCam)this).setState(dm == 1 ? 1 : 3);
				fireEvent(-1, DV_STATE_CHANGED, 2);
			}
		}

		// Without PREVIEW the render thread is paused.
		if ((target.flags & PREVIEW) == 0)
			try {
				renderThread.signal(false);
			} catch (Exception e) {}

		if (target.majorType == 2 && type == GRAPH) {
			((DSGraph)this).progressRequested = true;
			((DSGraph)this).requestProgress();
		}

		setCallbackSuspended(false);
		// Playback is started after connecting.
		play();

		return ret;
	}	

	public boolean removeSink() throws DSJException {
		if (!active)
			throw new DSJException("Graph not active", -2);
		if (!sinkConnected || sink == null)
			return false;
		
		// A recording capture graph whose record has not started gets record() and 500 ms before
		// the stop.
		if (type == CAPTURE) {
			if (recording && !((DSCapture)this).recordStarted) {
				((DSCapture)this).record();
				try {
					Thread.sleep(500);
				} catch (Exception e) {}
				((DSCapture)this).recordStarted = false;
			}
		}
		
		stop();
		int ret;
		// Any nonzero native result throws and leaves the sink attached.
		if ((ret = nativeRemoveSink(getNativeHandle())) != 0)
			throw new DSJException("can't remove sink " + DSJException.hresultToHexString(ret), ret);

		this.sinkConnected = false;
		recording = false;
		if ((((Sink)sink).flags & PREVIEW) == 0)
			try {
				renderThread.signal(true);
			} catch (Exception e) {}
		sink.connected = false;
		// Major types 2 and 4 fire EXPORT_DONE and reset capture or DV state.
		if (!sinkConnected && (sink.majorType == 2 || sink.majorType == 4)) {
			fireEventPlain(-1, EXPORT_DONE);
			if (type == CAPTURE) {
				((DSCapture)this).setState(0);
				fireEvent(-1, CAP_STATE_CHANGED, 2);
			} else if (type == DV) {
				((DSDVCam)this).setState(0);
				fireEvent(-1, DV_STATE_CHANGED, 2);
			}
		}
		this.sink = null;
		return true;
	}	
	
	/**
	 * Sets AVI export options.
	 */
	public void setAviExportOptions(int options, int frames, int dFmt, boolean sJPG, int hdt) {
		if (!active)
			throw new DSJException("Graph not active", -2);
		nativeSetAviOptions(nativeHandle, options, frames, dFmt, sJPG, hdt);		
	}	
	
	public boolean isSubGraph() {
		return subGraph;
	}
	
	/**
	 * While suspended, nativeCallback drops every call and the dispatch thread holds back its
	 * queue; the queue is cleared in both directions and native control parameter 0 gets 1 or 0.
	 */
	final void setCallbackSuspended(boolean b) {
		callbackExporting = b;
		try {
			edt.clearPending();
		} catch (Exception npe) {}
		nativeSetControlParameter(getNativeHandle(), 0, 0, b ? 1 : 0);
	}
	
	/**
	 * Called from native code. args[0] is the event class, args[1] the event code, the rest event data.
	 */
	void nativeCallback(int[] args) {
		// Suspension drops the callback entirely; nothing is kept for later.
		if (callbackExporting) 
			return;
		
		// Class 0 carries general events keyed by args[1]; a match with expectedEvent ends
		// waitForEvent.
		if (args[0] == 0) {				
			if (args[1] == expectedEvent)
				eventPending = false;
			switch (args[1]) {
			// Code 1 reports position 0 and then DONE.
			case 1:
				fireEvent(0, TRANSPORT, 0);
				fireEventPlain(-1, DONE);			
				return;
				
			case 3:
				// The value in args[2] is divided by 1000, e.g. 2500 becomes 2.
				fireEvent(args[2] / 1000, TRANSPORT, 0);
				return;

			case 7:
				// Export progress goes out on the AWT thread.
				fireEvent(args[2], EXPORT_PROGRESS, 2);
				return;
				
			case 10:
			case 19:
				// frameReady releases a frame-locked render thread.
				frameReady = true;
				fireEvent(args[2], args[1], 0);
				return;
				
			case 45:
				if ((getOutFlags() & 0xc) == 0) {
					// sample bytes were written to the frame image's buffer
					((MappedImage)frameImage).readFrame(args[3]);
				}
				// With FRAME_CALLBACK set in a Java image mode, each update is also reported as
				// FRAME_NOTIFY.
				if ((getOutFlags() & 0x8000) != 0 && (getOutFlags() & 0xe) != 0)
					fireEvent(args[2], FRAME_NOTIFY, 0);
				return;
				
			case 51:
				try {
					// The filter's pins are dropped so they are queried again; an unknown pointer
					// is ignored.
					DSFilter df = findFilterByPointer(args[2]);
					df.pins = null;
					df.getFilterInfo().changed();
					return;
				} catch (Exception npe) {
					return;
				}
				
			case 52:
				// Size change: format and images are rebuilt and FORMAT_CHANGED fires on the AWT
				// thread; HDV graphs skip this.
				if (type != HDV) {
					refreshFormat();
					if (frameImage != null) {
						if (!(frameImage instanceof MappedImage)) {
							frameImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
							baData = ((DataBufferByte)frameImage.getWritableTile(width, height).getDataBuffer()).getData();
						} else if ((outFlags & 0xe) != 0) {
							frameImage = new MappedImage(width, height, getBitDepth());
							MappedImage mi = ((MappedImage)frameImage);
							ByteBuffer directBuffer = mi.directBuffer;					
							setNIOBuffer(getNativeHandle(), directBuffer, 0);
							baData = ((MappedImage)frameImage).pixels;
						}
						else if (frameImage != null)
							resetImageBuffers();
					}
					if ((outFlags & 0xe) != 0) {
						((JComponent)asComponent()).setPreferredSize(new Dimension(width, height));
					}
					fireEvent(-1, FORMAT_CHANGED, 2);
					return;
				}
				break;

			case 53: {
				final DSDvd dvd = (DSDvd)this;
				// The size arrives packed, e.g. args[2] = (720 << 16) | 576 gives 720 x 576. The
				// change runs on the AWT thread with callbacks suspended; a failed reconnect
				// reports GRAPH_ERROR -16 and disposes.
				SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						width = args[2] >> 16 & 0xffff;
						height = args[2] & 0xffff;
						callbackExporting = true;
						resetImageBuffers();
						int ret;
						if ((ret = dvd.dvdFormatChange(dvd.getNativeHandle())) < 0) {
							fireEvent(-16, GRAPH_ERROR, 2);
							dispose();
							DSJUtils.logln("DVD - failed to reconnect filters on format change: " + ret);
							return;
						}
						callbackExporting = false;
						fireEvent(-1, FORMAT_CHANGED, 2);
					}
				});
				return;
			}
				
			case 66:
			case 804:
			case 820:
			case 822:
				try {
					// args[4] is the buffer id; a negative args[2] resizes the buffer to args[3],
					// otherwise read gets args[3] and args[2], and a false result drops the event.
					DSSampleBuffer gsb = findSampleBuffer(args[4]);
					if (gsb == null)
						return;
					if (args[2] < 0) {
						gsb.resize(args[3]);
						return;
					}
					if (!gsb.read(args[3], args[2]))
						return;
					// Bits 5 and 6 of the buffer flags pick the delivery mode: 0x20 gives 1
					// (synchronous), 0x40 gives 2 (AWT thread).
					int notifyMode = (gsb.getFlags() & 0x60) >> 5;

					if (args[1] == 66 || args[1] == 804 || args[1] == 822) {
						// A dedicated buffer listener gets the event directly on this thread, and
						// no other listener does.
						PropertyChangeListener pcl = getBufferListener(args[1]);
						if (pcl != null) {
							final PropertyChangeEvent pce = new PropertyChangeEvent(this, toString(), gsb, Integer.valueOf(args[1]));
							pce.setPropagationId(String.valueOf(getID()));
							pcl.propertyChange(pce);
							return;
						}
					} else if (args[1] == 820) { 
						// In-place transform buffers run their transformer and fire nothing.
						gsb.applyTransform();
						return;
					}
					fireEventObject(gsb, args[1], notifyMode);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				
			case 104:
				fireEvent(-1, EXPORT_FINISHING, 2);
				return;
				
			case 105:
			// Export or save end runs on the AWT thread, waiting for it when called from another
			// thread; code 107 with a save path reloads the graph from it, otherwise the export is
			// cancelled.
			case 107: {
				sinkConnected = false;
				Runnable cr = new Runnable() {
					public void run() {
						DSMovie destDSM = (DSMovie)DSEnvironment.getGraph(getID());
						setCallbackSuspended(true);
						if (args[1] == 107 && destDSM.savePath != null)
							destDSM.reloadGraph(destDSM.savePath);
						else destDSM.nativeCancelExport(getNativeHandle()); 
						setCallbackSuspended(false);
					}
				};
				try {
					if (!SwingUtilities.isEventDispatchThread())
						SwingUtilities.invokeAndWait(cr);
					else SwingUtilities.invokeLater(cr);
				} catch (Exception e) {}
				
				// queueExportEvents routes the end event through the dispatch queue instead of the
				// AWT thread.
				if (queueExportEvents == false)
					fireEvent(-1, args[1], 2);	
				else fireEvent(-1, args[1], 0);	
				// Modes 6 and EVR dispose the graph afterwards.
				if (!mode6Flag && !evrMode)
					return;
				dispose();
				return;
			}
				
			case 120:
				fireEvent(args[2], DES_ERROR, 0);
				return;

			case 153:
				// Source state 17 sets buffering, so the next graph event 14 reports
				// BUFFER_COMPLETE.
				if (args[2] == 17)
					buffering = true;
				break;
				
			case 254:
				fireEvent(args[2], GRAPH_ERROR, 0);
				return;
				
			case 255:
				fireEventPlain(-1, LOOP);
				return;

			case 800:
				// Bit value 4 in args[3] asks for synchronous delivery of requests 800 and 802.
				fireEvent(args[2], 800, (args[3] & 4) != 0 ? 1 : 0);
				return;
			case 801:
				fireEvent(args[2], 801, 0);
				return;
			case 802:
				fireEvent(args[2], 802, (args[3] & 4) != 0 ? 1 : 0);
				return;
			case 803:
				fireEvent(args[2], 803, 0);
				return;
			case 805:
				// 805 is dropped while stopped; 805 and 806 go synchronously only to
				// CompressedJavaSource listeners.
				if (playState >= 0)
					fireEventWithData(-1, 805, 1, 1);
				return;
			case 806:
				fireEventWithData(-1, 806, 1, 1);
				return;
			case 807:
			case 808:
				fireEvent(-1, args[1], 1);
				return;
			case 809:
			case 811:
			case 812:
			case 813:
				fireEventWithData(args[2], args[1], 1, 1);
				return;
			case 810:
				// 810 is queued once the native side has started and sent on a new thread before
				// that.
				fireEventWithData(args[2], args[1], nativeStarted ? 0 : 4, 1);
				return;
			case 821: {
				DSSampleBuffer lockBuffer;
				if ((lockBuffer = findSampleBuffer(args[4])) == null)
					return;
				// Marks the buffer with the matching id as locked.
				lockBuffer.lock(true);
				return;
			}
			default:
				break;
			}
			return;
		}
		if (args[0] == 11) { // graph events
			if (args[1] == expectedEvent)
				eventPending = false;

			switch (args[1]) {
			case 13:
				// graphStarted and frameCount gate the dispatch thread's ready signal.
				graphStarted = true;
				break;
				
			case 14:
				frameCount++;
				if (buffering) {
					fireEvent(0, BUFFER_COMPLETE, 2);
					buffering = false;
				}
				break;

			case 17:
				fireEvent(0, BUFFERING, 2);
				buffering = true;
				break;

			case 18: {
				// Only modes 6 and EVR handle 18: windowed bounds are restored on the AWT thread
				// and playback resumes unless it is at the end without looping.
				if (!mode6Flag && !evrMode)
					break;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setBounds(tempRect[0], tempRect[1], tempRect[2], tempRect[3]);
						fullScreen = false;
						if (getTime() != getDuration() || getLoop())
							setRate(1);
					}
				});
				return;
			}
				
			case 31: {
				// Device loss or connection goes out as GRAPH_ERROR; a lost device (args[3] 0)
				// also disposes the graph on the AWT thread.
				fireEventPlain(args[3] == 0 ? GE_DEVICE_LOST : GE_DEVICE_CONNECTED, GRAPH_ERROR);
				final Runnable r = new Runnable() {
					public void run() {
						dispose();
					}
				};
				if (args[3] == 0)
					SwingUtilities.invokeLater(r);
				return;
			}
				
			case 269:
				return;

			default:
				break;
			}
			// keep a small ring of recent graph events
			try {
				// args[1..3] are copied into the next of five slots and queued as GRAPH_EVENT;
				// each array is reused five events later, so a listener that keeps it sees it
				// overwritten.
				System.arraycopy(args, 1, intdBuffer[eventSlot], 0, 3); 
				fireEventObject(intdBuffer[eventSlot++], GRAPH_EVENT, 0);		
				if (eventSlot >= intdBuffer.length)
					eventSlot = 0;
				return;
			}
			catch (Exception ex) {
				return;
			}
		}
		// Mouse and key events are only handled with MOUSE_ENABLED, on the AWT thread.
		if (args[0] == 20 && mouseEnabled) {
			Runnable r = new Runnable() {
				public final void run() {handleMouseEvent(DSFiltergraph.this, args);}
			};
			SwingUtilities.invokeLater(r);
			return;
		}
		if (args[0] == 21 && mouseEnabled) {
			Runnable r = new Runnable() {
				public final void run() {handleKeyEvent(DSFiltergraph.this, args);}
			};
			SwingUtilities.invokeLater(r);
			return;
		}
		if (args[0] == 100) { // subclass events
			// 23 and 24 report an aspect pair packed in args[2], e.g. (16 << 8) | 9 = 0x1009 gives
			// 16:9; 24 also re-reads the format.
			if (args[1] == 23 || args[1] == 24) {
				if (args[1] == 24)
					refreshFormat();
				// A new width in args[3] rebuilds the Java image and re-registers its buffer.
				if ((getOutFlags() & 0xe) != 0 && args[3] != frameImage.getWidth()) {
					frameImage = new MappedImage(args[3], height, getBitDepth());
					MappedImage mi = ((MappedImage)frameImage);
					ByteBuffer directBuffer = mi.directBuffer;					
					setNIOBuffer(getNativeHandle(), directBuffer, 0);
					baData = ((DataBufferByte)frameImage.getWritableTile(args[3], height).getDataBuffer()).getData();
				}
				if (aspectNum != args[2] >> 8 || args[1] == 24) {
					aspectNum = (args[2] >> 8);
					aspectDen = args[2] & 0xff;
					// Anamorphic graphs recompute width: 16:9 on 576 lines gives 576 / 9 * 16 =
					// 1024; other pairs keep the native width.
					if (anamorphic) {
						width = aspectNum == 16 ? (int)((cachedFormat[1] / aspectDen) * aspectNum) : cachedFormat[0];
						if (componentMode == false)
							setPreferredSize(new Dimension(width, height));
						else {
							videoPanel.applyAspect();
							videoPanel.setPanelSize(-1, -1, width, height);
							videoPanel.setPreferredSize(new Dimension(width, height));
						}
						fireEventPlain(-1, FORMAT_CHANGED);
						return;
					}
					if (componentMode) {
						videoPanel.applyAspect();
						fireEventPlain(-1, FORMAT_CHANGED);
					}
					return;
				}
			}
			// Other subclass codes are forwarded with args[1] as the new value.
			fireEventPlain(-1, args[1]);
			return;
		}
		if (args[0] == 101) {
			// Bit 16 in args[1] marks this graph as a sub graph.
			if ((args[1] & 0x10000) == 0x10000)
				subGraph = true;
			if ((args[1] & 0x11000) == 0x11000) {
				switch(args[1]) {
				// 69633 (0x11001) forwards args[2]; 69634 (0x11002) unpacks a byte array.
				case 69633:
					fireEventPlain(args[2], args[1]);
					return;
				case 69634: {
					// raw metadata bytes are packed big endian into the following ints
					byte[] ra = new byte[(args[2] >> 24 & 0xf) + 3];
					for (int i = 0; i < ra.length; i++)
						ra[i] = (byte)(args[2 + i / 4] >> (8 * (3 - (i % 4))));
					fireEventObject(ra, args[1], 1);
					break;
				}
				default:
					break;
				}
			}
		} 
	}
	
	/**
	 * checks if this Filtergraph has audio or video.
	 * @param mediaType 1 for audio, anything else for video
	 * @return true if type is present, false otherwise
	 */
	public boolean hasMediaOfType(int mediaType) {
		if (mediaType == 1) {
			if (noAudio == false)
				return true;
			else return false;
		} else if (audioOnly == false)
			return true;
		else return false;
	}	
	
	public boolean isFullScreen() {
		return fullScreen;
	}
	
	/**
	 * Returns the audio properties of this Filtergraph.
	 * @return sample rate, bits per sample and channel count
	 */
	public int[] getAudioProperties() {
		// Native ints are reordered to rate, bits, channels (indexes 2, 5, 1); index 0 is stored
		// in infos[6] for getInfo.
		int[] ai = getAudioFormatInt(getNativeHandle());
		if (infos != null)
			infos[6] = ai[0];
		return new int[] {ai[2], ai[5], ai[1]};
	}
	
    /**
     * Arms waitForEvent for event code 274; nativeCallback clears eventPending when that code
     * arrives.
     */
    final void expectEvent(int s) {
		expectedEvent = 274;
		eventPending = true;
	}
    
    /**
     * Polls up to 200 times 10 ms, about 2 s; returns -1 on timeout and disarms in both cases.
     */
    final int waitForEvent(int s) {
    	int count = 0;
		while (eventPending && count++ < 200) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		DSJUtils.logln(2, "received wanted event " + expectedEvent);
		expectedEvent = -1;

		if (count >= 200)
			return -1;
		return 0;
    }
    
	/**
	 * Lets other classes deliver an event through the same modes to all general listeners.
	 */
	public void setEvent(PropertyChangeEvent pce, int mode) {
		dispatchPropertyEvent(pce, mode, -1);
	}
	
	static native String getDLLVersion();
	static native void initMethodIDs();
	
	native long initInstance(int typeFlag);
	native boolean initializeGraph(long nativeHandle, int subType);
	native boolean releaseGraph(long nativeHandle, boolean avoidFlush, int envFlags);
	native long setNIOBuffer(long nativeHandle, ByteBuffer direct, int slot);
	native int getBufferSize(long nativeHandle);
	native int getFormatInfo(long nativeHandle, int[] formatInfo);
	native int getMovieInfo(long nativeHandle, long[] infoVec);
	native int fillBuffer(long nativeHandle, byte[] buffer, int i, int size);

	/**
	 * Last setup step: marks audio, registers the graph, refreshes an existing filter cache and
	 * starts native playback; setting nativeStarted last releases the render and dispatch threads.
	 */
	final void initGraph(long nativeHandle) {
		noAudio = !hasAudio(nativeHandle);
		// Audio-only graphs get a 400 x 1 Canvas.
		if (audioOnly) 
			setSize(new Dimension(400, 1));
		
		DSEnvironment.registerGraph(this);
		if (filterList != null)
			listFilters();
		startDS(nativeHandle);
		nativeStarted = true;
	}
	
	native void startDS(long nativeHandle);
	native void stopDS(long nativeHandle);
	native int handleMovieTransport(long nativeHandle, int[] movieParams, int command);
	native int nativeGetTime(long nativeHandle);
	native void nativeSetTime(long nativeHandle, int time);
	native float nativeGetRate(long nativeHandle);
	native float nativeGetFrameRate(long nativeHandle);
	native float nativeGetEffectiveFrameRate(long nativeHandle);
	native int nativeSetVolume(long nativeHandle, int mode, int vol);
	native long nativeGetVolume(long nativeHandle, int mode);
	native int nativeSetLooping(long nativeHandle, boolean loop);
	
	native void nativeGoFullScreen(long nativeHandle, Component tContainer);
	native void nativeLeaveFullScreen(long nativeHandle, Component source);
	
	native void update(long nativeHandle);
	native int setDestRect(long nativeHandle, int x, int y, int w, int h, int ox, int oy, int flags);
	
	native int initJAWT(String jawtPath);
	native int setupVMR(long nativeHandle, String title, int width, int height);
	
    /**
     * Passed on only while active, repaintable and not in mode7Flag; errors are swallowed.
     */
    public void update(Graphics g) {
    	if (active && (getIgnoreRepaint() == false) && mode7Flag == false) {
	        try {
	        	super.update(g);
	        } catch (Exception npe) {}
    	}
    }

    public void redraw() {
		// Called by the render thread for native-drawn modes.
		if (active && (plainRender || mode0Flag || mode7Plain) && !audioOnly && callbackExporting == false && isDisplayable()) {
        	int ret = 0;
        	if (drawDirect) {
        		// The first direct-draw call only caches the Canvas Graphics and draws nothing;
        		// later calls draw through it.
        		if (paintGraphics == null) {
        			paintGraphics = getGraphics();
        			return;
        		}
        		ret = doPaint(paintGraphics, backgroundRGB, renderFlags);
        	} else {
	    		// Without direct drawing a repaint event is posted so AWT calls paint.
	    		try {
	    			eventQueue.postEvent(repaintEvent);
	    		} catch (Exception npe) {}
        	}
			// Errors within 2 s of the previous one add to errCount; the 11th, or a -5000,
			// disposes the graph once 5 s have passed since applyFlags, with GRAPH_ERROR sent on a
			// new thread.
			if (ret < -100) {
				// give up after repeated rendering errors, but not during startup
				if (System.currentTimeMillis() - lastRepaint < 2000)
					errCount++;
				else errCount = 1;
				if ((errCount > 10 || ret == -5000) && (System.currentTimeMillis() - startTime > 5000)) {
					fireEvent(-5000, GRAPH_ERROR, 4);
					DSJUtils.logln(1, "Error in rendering system " + DSJException.hresultToHexString(ret));
					dispose();
				}
				lastRepaint = System.currentTimeMillis();
			}
		}        
    }

    private long lastRepaint;
    private Graphics paintGraphics;
    private PaintEvent repaintEvent;
    private EventQueue eventQueue;

    public void paint(Graphics g) {
    	if (!active || !isDisplayable() || audioOnly || mode7Flag)
    		return;
   		int ret = 0;
    	try {
	    	// Mode 5 only asks the native renderer to refresh.
	    	if (mode5Flag == true && notified == true) {
	    		refreshVMR(getNativeHandle());
	            return;
	    	}
		    // Any of bits 1..6 in outFlags means another path draws, so native painting is
		    // skipped.
		    if (getIgnoreRepaint() || ((outFlags & 0x7e) > 1))
		    	return;
		    // With direct drawing the render thread paints, so calls on the AWT event thread are
		    // ignored.
		    if (drawDirect && Thread.currentThread().getName().indexOf("AWT-EventQueue") != -1)
		    	return;
	    	if (debugLevel > 256)
	    		System.out.println(getNativeHandle() + " paint called by: " + Thread.currentThread().getName());
		    ret = doPaint(g, backgroundRGB, renderFlags);
			// Same counting as redraw, but without the startup grace and with GRAPH_ERROR
			// delivered synchronously.
			if (ret < -100) {
				if (System.currentTimeMillis() - lastRepaint < 2000)
					errCount++;
				else errCount = 1;
				if (errCount > 10) {
					fireEvent(-5000, GRAPH_ERROR, 1);
					DSJUtils.logln("Error in rendering system " + DSJException.hresultToHexString(ret));
					dispose();
				}
				lastRepaint = System.currentTimeMillis();
			}
		} catch (Exception e) {
			if (debugLevel > 1)
				e.printStackTrace();
		}
   }

    native int doPaint(Graphics g, int backgroundRGB, int renderFlags);
    native boolean refreshVMR(long nativeHandle);

	native void getAudioFormat(long nativeHandle, int[] infoValues);
	native int[] getAudioFormatInt(long nativeHandle);
	native int readAudio(long nativeHandle, byte[] data, int size);
	native boolean hasAudio(long nativeHandle);
	
	native boolean getFilters(long nativeHandle, Vector filterNames);	
	native long addFilter(long nativeHandle, String name, String category, String clsid, int mode);
	native long findFilterByName(long nativeHandle, String name);
	native long nativeFindRenderer(long nativeHandle, int rType);
	native boolean reloadFilter(long nativeHandle, String name);
	native boolean nativeRemoveFilter(long nativeHandle, String fromF, int type, boolean dispose);
	native int connect(long nativeHandle, String name1, String name2, String pin1, String pin2, boolean direct);
	
	static native int setFilterParameter(long nativeHandle, String name, long filterPointer, String command, String params, byte[] yuv);
	native long getNativeDevicePointer(long nativeHandle, int type);
	native int nativeConnectSink(long nativeHandle, Sink sink);
	native int nativeRemoveSink(long nativeHandle);	
	native boolean nativeSetAviOptions(long nativeHandle, int flags, int frameCompress, int iHdt, boolean swapKeyframes, int kfInterval);
	native int nativeInsertOverlay(long nativeHandle, int position);
	native int nativeInsertFilter(long nativeHandle, DSFilterInfo source1, long pointer1, DSFilterInfo source2, long pointer2, DSFilterInfo target);
	native long nativeConnectDump(long nativeHandle, String filterName, long filterPointer, int pinN, String mediaString);
	native long nativeAddCSC(long nativeHandle, int bitDepth, int flags);
	native int nativeSetClockSource(long nativeHandle, String name, long filterPointer);
	native int nativeInsertAccessPoint(long nativeHandle, String filterTarget, long targetPointer, String targetPinName, String sourceFPin, long sourcePointer, long[] rValues);
	
	native long setCompressedBuffer(long nativeHandle, long buffer, ByteBuffer direct, int action, int offset);	
	native int nativeSetAudioRenderer(long nativeHandle, String name);
	
	native int nativeSetStringParam(long nativeHandle, int propertyID, int mode, String directory);
	synchronized native int nativeSetParameter(long nativeHandle, int propertyID, int mode, int param);
	native int nativeSetControlParameter(long nativeHandle, int command, int mode, int param);
	native int nativeGetParameter(long nativeHandle, int propertyID, int mode);
	native int nativeGetObjectParameters(long nativeHandle, int propertyID, int mode, Vector values);
	synchronized native int nativeSetMultiParameter(long nativeHandle, int[] propertydat, String context);
	native int[] nativeGetMultiParameter(long nativeHandle, int propertyID, int mode);
	
	native int nativeSendRawCommand(long nativeHandle, int commandByte, int objectId, byte[] command);
	
	native int callbackDone(long nativeHandle, int eventID, int id, int length);
	
	/**
	 * Reads a classpath resource sized by available(), falling back to a file path under the
	 * working directory.
	 */
	private Image loadImageResource(String path) {
    	Image timg = null;
		try {
	   		InputStream is = getClass().getResourceAsStream("/" + path);
    		byte[] buffer = new byte[is.available()];
    		int read;
    		for (int i = 0; i < buffer.length && (read = is.read(buffer, i, is.available())) >= 0; i += read) {}
    		timg = Toolkit.getDefaultToolkit().createImage(buffer);
		} catch (Exception e) {
			try {
				timg = Toolkit.getDefaultToolkit().createImage((new File(path)).getAbsolutePath());
			} catch (Exception ex) {}
		}
		return timg;
	}
	
	/**
	 * Audio-only media get the audio.prx profile, video-only media video.prx, and media with both
	 * the doNotRender marker.
	 */
	final DSFilterInfo defaultProfile() {
		DSJUtils.logln(3, "profile fallback, using default WMV8 profile");
		if (type == EDITABLE) {
			audioOnly = (((DSMovie)this).getIndTrackType(0, 0) == null && ((DSMovie)this).getIndTrackType(0, 1) != null);
			noAudio = (((DSMovie)this).getIndTrackType(1, 0) == null && ((DSMovie)this).getIndTrackType(0, 0) != null);
		}
		if (audioOnly) {
			return DSFilterInfo.filterInfoForProfile(readResourceText("img/audio.prx"));
		}
		if (noAudio)
			return DSFilterInfo.filterInfoForProfile(readResourceText("img/video.prx"));
		return DSFilterInfo.doNotRender();
	}

	final DSFilterInfo profileForFormat(String formatName) {
		if (type == EDITABLE) {
			audioOnly = (((DSMovie)this).getIndTrackType(0, 0) == null && ((DSMovie)this).getIndTrackType(0, 1) != null);
			noAudio = (((DSMovie)this).getIndTrackType(1, 0) == null && ((DSMovie)this).getIndTrackType(0, 0) != null);
		}
		
		// A format name containing wma or WMA also selects the audio profile.
		if (audioOnly || formatName.indexOf("wma") != -1 || formatName.indexOf("WMA") != -1)
			return DSFilterInfo.filterInfoForProfile(readResourceText("img/audio.prx"));
		if (noAudio) {	
			return DSFilterInfo.filterInfoForProfile(readResourceText("img/video.prx"));
		}
		return DSFilterInfo.doNotRender();
	}
	
	static boolean isWindowsMedia(String path) {
		// Matches the extension anywhere after the first character, case-insensitive, so
		// clip.wmv.bak also counts.
		if (path.toLowerCase().indexOf(".asf") > 0 || path.toLowerCase().indexOf(".wma") > 0 
				|| path.toLowerCase().indexOf(".wmv") > 0)
			return true;
		return false;
	}
	
	static boolean isAudioFile(String path) {
		// Same substring test as isWindowsMedia over five audio extensions.
		if (path.toLowerCase().indexOf(".wav") > 0 || path.toLowerCase().indexOf(".wma") > 0 
				|| path.toLowerCase().indexOf(".mp3") > 0 || path.toLowerCase().indexOf(".m4a") > 0
				|| path.toLowerCase().indexOf(".mka") > 0)
			return true;
		return false;
	}

	// reads a text resource, keeping printable characters and collapsing repeated blanks
	private String readResourceText(String path) {
		String ret = null;
		try {
	   		InputStream is = getClass().getResourceAsStream("/" + path);
    		byte[] buffer = new byte[is.available()];
    		int read;
    		for (int i = 0; i < buffer.length && (read = is.read(buffer, i, is.available())) >= 0; i += read) {}
    		
        	StringBuffer sb = new StringBuffer();
        	byte lastChar = -1;
    		// Bytes below 32, from 126 up and negative bytes are dropped, as is a space after a
    		// space: "a\n  b" reads as "a b". A missing resource falls back to a file path.
    		for (int i = 0; i < buffer.length; i++) {
    			if (buffer[i] < 32 || buffer[i] >= 126 || (buffer[i] == 32 && lastChar == 32))
    				continue;
    			sb.append(new String(new byte[] {buffer[i]}));
    			lastChar = buffer[i];
    		}
    		ret = sb.toString();
    		sb.setLength(0);
        
    		is.close();
		} catch (Exception e) {
			try {
				StringBuffer sb = new StringBuffer();
				FileInputStream fis = new FileInputStream(new File(path).getAbsoluteFile());
				int read;
				int lastChar = -1;
				while ((read = fis.read()) >= 0) {
					if (read < 32 || read >= 126 || (read == 32 && lastChar == 32))
						continue;
					sb.append(new String(new byte[] {(byte)read}));
					lastChar = read;
				}
				ret = new String(sb.toString());
				sb.setLength(0);
				fis.close();
			} catch (Exception ex) {ex.printStackTrace();}
		}
		return ret;
	}
	
	// turns native mouse messages into AWT mouse events on the video component
	static void handleMouseEvent(DSFiltergraph g, int[] data) {
		if (g.active) {
			try {
				// Ignored unless the component is visible in the active window, or fullscreen is
				// on.
				if (!g.fullScreen && (!g.asComponent().isVisible()
						|| !SwingUtilities.getWindowAncestor(g.asComponent()).isActive()))
					return;
				// mouseBounds is refreshed to the component's screen rectangle for every event.
				g.mouseBounds.setRect(g.asComponent().getLocationOnScreen().x, g.asComponent().getLocationOnScreen().y,
						(int)g.asComponent().getBounds().getWidth(), (int)g.asComponent().getBounds().getHeight());
			} catch (Exception e) {
				return;
			}
			if (g.mouseBounds.contains(data[2], data[3])) {
				// Screen coordinates become component coordinates: a click at 260,170 on a
				// component at 100,50 gives 160,120.
				int x = data[2] - (int)g.mouseBounds.getX(); 
				int y = data[3] - (int)g.mouseBounds.getY();
				MouseEvent me;
				switch (data[1]) {
				// Codes 1..3 press buttons 1..3 and set bits 1, 2, 4 of buttonMask; listeners are
				// called directly, and only when there are none and not in fullscreen is the event
				// posted to the AWT queue.
				case 1:
					g.buttonMask |= 1;
					me = new MouseEvent(g.asComponent(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
							0, x, y, 1, false, MouseEvent.BUTTON1);
					for (int i = 0; i < g.asComponent().getMouseListeners().length; i++)
						g.asComponent().getMouseListeners()[i].mousePressed(me);	
					if (g.asComponent().getMouseListeners().length == 0 && !g.fullScreen)
						Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(me);					
					break;
				case 2:
					g.buttonMask |= 2;
					me = new MouseEvent(g.asComponent(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
							0, x, y, 1, false, MouseEvent.BUTTON2);
					for (int i = 0; i < g.asComponent().getMouseListeners().length; i++)
						g.asComponent().getMouseListeners()[i].mousePressed(me);	
					if (g.asComponent().getMouseListeners().length == 0 && !g.fullScreen)
						Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(me);					
					break;
				case 3:
					g.buttonMask |= 4;
					me = new MouseEvent(g.asComponent(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
							0, x, y, 1, false, MouseEvent.BUTTON3);
					for (int i = 0; i < g.asComponent().getMouseListeners().length; i++)
						g.asComponent().getMouseListeners()[i].mousePressed(me);
					if (g.asComponent().getMouseListeners().length == 0 && !g.fullScreen)
						Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(me);					
					break;
	
				// Codes 4..6 are double clicks sent with count 2; clickPending suppresses the
				// single click on the following release.
				case 4:
				case 5:
				case 6:
					g.clickPending = true;
					int modifier = data[1] == 4 ? 
							MouseEvent.BUTTON1 : (data[1] == 5 ? 
									MouseEvent.BUTTON2 : MouseEvent.BUTTON3);
					me = new MouseEvent(g.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
							0, x, y, 2, false, modifier);
					for (int i = 0; i < g.asComponent().getMouseListeners().length; i++)
						g.asComponent().getMouseListeners()[i].mouseClicked(me);
					if (g.asComponent().getMouseListeners().length == 0 && !g.fullScreen)
						Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(me);					
					break;
				// Codes 7..9 release buttons 1..3, clear their buttonMask bit and add a click
				// unless a double click came before.
				case 7:
					g.buttonMask &= 6;
					me = new MouseEvent(g.asComponent(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
							0, x, y, 1, false, MouseEvent.BUTTON1);
					for (int i = 0; i < g.asComponent().getMouseListeners().length; i++)
						g.asComponent().getMouseListeners()[i].mouseReleased(me);
					if (g.asComponent().getMouseListeners().length == 0 && !g.fullScreen)
						Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(me);					
					if (g.clickPending == false) {
						me = new MouseEvent(g.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
								0, x, y, 1, false, MouseEvent.BUTTON1);
						for (int i = 0; i < g.asComponent().getMouseListeners().length; i++)
							g.asComponent().getMouseListeners()[i].mouseClicked(me);
						if (g.asComponent().getMouseListeners().length == 0 && !g.fullScreen)
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(me);					
					}
					g.clickPending = false;
					break;
				case 8:
					g.buttonMask &= 5;
					me = new MouseEvent(g.asComponent(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
							0, x, y, 1, false, MouseEvent.BUTTON2);					
					for (int i = 0; i < g.asComponent().getMouseListeners().length; i++)
						g.asComponent().getMouseListeners()[i].mouseReleased(me);
					if (g.asComponent().getMouseListeners().length == 0 && !g.fullScreen)
						Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(me);					
					if (g.clickPending == false) {
						me = new MouseEvent(g.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
								0, x, y, 1, false, MouseEvent.BUTTON2);
						for (int i = 0; i < g.asComponent().getMouseListeners().length; i++)
							g.asComponent().getMouseListeners()[i].mouseClicked(me);
						if (g.asComponent().getMouseListeners().length == 0 && !g.fullScreen)
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(me);					
					}
					g.clickPending = false;
					break;
				case 9:
					g.buttonMask &= 3;
					me = new MouseEvent(g.asComponent(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
							0, x, y, 1, false, MouseEvent.BUTTON3);
					for (int i = 0; i < g.asComponent().getMouseListeners().length; i++)
						g.asComponent().getMouseListeners()[i].mouseReleased(me);
					if (g.asComponent().getMouseListeners().length == 0 && !g.fullScreen)
						Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(me);					
					if (g.clickPending == false) {
						me = new MouseEvent(g.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
								0, x, y, 1, false, MouseEvent.BUTTON3);
						for (int i = 0; i < g.asComponent().getMouseListeners().length; i++)
							g.asComponent().getMouseListeners()[i].mouseClicked(me);
						if (g.asComponent().getMouseListeners().length == 0 && !g.fullScreen)
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(me);					
					}
					g.clickPending = false;
					break;
				// Code 10 is motion: a drag while any button is held, a move otherwise.
				case 10:
					if (g.buttonMask != 0) {
						me = new MouseEvent(g.asComponent(), MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
								0, x, y, 1, false, MouseEvent.NOBUTTON);
						for (int i = 0; i < g.asComponent().getMouseMotionListeners().length; i++)
							g.asComponent().getMouseMotionListeners()[i].mouseDragged(me);
						if (g.asComponent().getMouseMotionListeners().length == 0 && !g.fullScreen)
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(me);					
					} else {
						me = new MouseEvent(g.asComponent(), MouseEvent.MOUSE_MOVED, System.currentTimeMillis(),
								0, x, y, 1, false, MouseEvent.NOBUTTON);
						for (int i = 0; i < g.asComponent().getMouseMotionListeners().length; i++)
							g.asComponent().getMouseMotionListeners()[i].mouseMoved(me);
						if (g.asComponent().getMouseMotionListeners().length == 0 && !g.fullScreen)
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(me);					
					}						
					break;
				default:
					break;
				}
			}
		}
	}
	
	// turns native key messages into AWT key events on the video component
	static void handleKeyEvent(DSFiltergraph g, int[] data) {
		// Bit 31 of data[2] clear means pressed and bit 29 adds ALT; shift and control state is
		// tracked across calls from data[1].
		boolean pressed = (data[2] >> 31 & 1) == 0;
		boolean extended = (data[2] >> 29 & 1) == 1;
		if (data[1] == KeyEvent.VK_SHIFT)
			g.shiftDown = pressed;
		if (data[1] == KeyEvent.VK_CONTROL)
			g.ctrlDown = pressed;
		int modifiers = (g.shiftDown ? KeyEvent.SHIFT_DOWN_MASK : 0) | (g.ctrlDown ? KeyEvent.CTRL_DOWN_MASK : 0) |
		(extended ? KeyEvent.ALT_DOWN_MASK : 0);
		// The key char is the low byte of the key code; only this component's key listeners
		// receive the event.
		KeyEvent ke = new KeyEvent(g.asComponent(), pressed ? KeyEvent.KEY_PRESSED 
			: KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, data[1], 
			(char)(data[1] & 0xff), KeyEvent.KEY_LOCATION_STANDARD);
		for (int i = 0; i < g.asComponent().getKeyListeners().length; i++) {
			if ((data[2] >> 31 & 1) == 0)
				g.asComponent().getKeyListeners()[i].keyPressed(ke);
			else g.asComponent().getKeyListeners()[i].keyReleased(ke);
		}
	}
	
	final class RenderThread extends Thread {
		/**
		 * True means paused; changed through signal and directly by goFullScreen.
		 */
		private boolean waiting; 
		
		RenderThread () {
			// 25 fps gives 40 ms; 60 fps gives 16, outside 20..100, so 32.
			frameDelay = (int)(1000 / getFrameRate());
			if (frameDelay < 20 || frameDelay > 100)
				frameDelay = 32;

			setPriority(Thread.MAX_PRIORITY);
			setName("DSFiltergraph@" + Long.toHexString(getNativeHandle()) + "_RenderThread");
		}
		
		/**
		 * signal(false) pauses by setting waiting, signal(true) clears it and notifies; a call
		 * matching the current state does nothing.
		 */
		final synchronized void signal(boolean wake) {
			if (waiting != wake)
				return;
			waiting = !wake;
			if (wake)
				notify();
		}
		
		public final void run() {
			// Each cycle draws or pulls one frame, sets frameDone for dispose, sleeps frameDelay
			// or waits for frameReady when frame locked, then blocks while paused; the loop ends
			// when nativeStarted turns false.
			while (nativeStarted) {
				try {
					if (plainRender || mode7Plain || mode0Flag) 
						redraw();
					else if (!yuvMode) {
						// Java modes repaint a showing panel or otherwise pull the frame with
						// getImage; YUV modes pull raw bytes.
						if (videoPanel != null && videoPanel.isShowing()) {
							videoPanel.repaint();
						} else getImage();
					} else getData();
					frameDone = true;

					if (!frameLocked)
						sleep(frameDelay);
					else {
						// frame locked: wait for the native frame notification
						while (active && !frameReady)
							sleep(3);
						frameReady = false;
					}

					synchronized (this) {
						while (waiting && active && !disposed)
							wait();
					}
				} catch (InterruptedException eE) {}
				catch (Exception ex) {DSJUtils.logln(4, ex.toString());}
			}
		}
	}

	final class EventDispatchThread extends Thread {
		private DSFiltergraph source;
		private Vector pendingEvents = new Vector();
		private boolean waiting, named;
		
		EventDispatchThread (DSFiltergraph source) {
			super();
			this.source = source;
			setPriority(Thread.MIN_PRIORITY);
		}
		
		/**
		 * Adds an event and wakes the thread.
		 */
		final void enqueue(PropertyChangeEvent pce) {
			pendingEvents.add(pce);
			setWaiting(true);
		}
		
		/**
		 * Drops queued events and wakes the thread; dispose uses it so the loop can see the graph
		 * inactive.
		 */
		final void flushEvents() {
			pendingEvents.removeAllElements();
			setWaiting(true);
		}
		
		final void clearPending() {
			pendingEvents.removeAllElements();
		}
		
		/**
		 * Names the thread after the handle on first use; false marks it waiting, true clears
		 * waiting and notifies.
		 */
		private synchronized void setWaiting(boolean wake) {
			if (!named) {
				setName("DSFiltergraph@" + 
						Long.toHexString(getNativeHandle()) + "_DispatchThread");
				named = true;
			}
			if ((waiting = !wake) == true)
				return;
			waiting = !wake;
			if (wake)
				notify();
		}
		
		public final void run() {
			final PropertyChangeEvent pceStart = new PropertyChangeEvent(
					source, source.toString(), Integer.valueOf(-1), Integer.valueOf(0));
			pceStart.setPropagationId(String.valueOf(source.getID()));
			// Until active, sends a start event (-1 to 0) to all listeners every 100 ms; ends when
			// disposing or disposed.
			while (!active && !disposed && !disposing) {
				for (int i = 0; i < listeners.size(); i++) {
					try {
						((PropertyChangeListener)listeners.elementAt(i)).propertyChange(pceStart);
					} catch (Exception event) {}
				}
				try {
					if (!active)
						sleep(100);
				} catch (InterruptedException iE) {}
			}    
			if (disposed == true || getNativeHandle() == -1)
				return;

			// Pre-init modes also wait for nativeStarted.
			while (preInitState && !nativeStarted) {
				try {
					sleep(20);
				} catch (InterruptedException ie) {}
				
				if (disposed == true || getNativeHandle() == -1)
					return;
			}

			final PropertyChangeEvent pce = new PropertyChangeEvent(
					this, toString(), Integer.valueOf(-1), Integer.valueOf(1));
			pce.setPropagationId(String.valueOf(getID()));
			// Waits up to 25 x 20 ms for the graph to start and frameCount to reach paintCount,
			// then sets ready and sends the ready event (-1 to 1) to all listeners.
			int count = 0;
			try {
				while ((!graphStarted || frameCount < paintCount) && count++ < 25)
					Thread.sleep(20);
			} catch (Exception e) {}			
			
			ready = true;
			
			for (int i = 0; i < listeners.size(); i++)
				((PropertyChangeListener)listeners.elementAt(i)).propertyChange(pce);

			while (active && !disposed) {
				// Events are taken in order while callbacks are not suspended; BDA graphs first
				// wait for their ready2 flag.
				while (pendingEvents.size() > 0 && !callbackExporting) {
					if (source.type == BDA) {
						// BDA graphs hold delivery until their ready2 flag is set.
						while (((DSBDAGraph)source).ready2 == false) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {}
						}						
					}
					try {
						PropertyChangeEvent pce2;
						int sourceID;
						sourceID = DSJUtils.getEventType(pce2 = ((PropertyChangeEvent)pendingEvents.remove(0)));
						for (int i = 0; i < listeners.size(); i++) {
							PropertyChangeListener pcl = (PropertyChangeListener)listeners.elementAt(i);
							// compressed buffer requests only go to CompressedJavaSource listeners
							if (sourceID < 805 || sourceID > 812 || (pcl instanceof CompressedJavaSource)) 
								pcl.propertyChange(pce2);
						}

						// After a SAMPLE_BUFFER_FILLED event is delivered, the native side is told
						// the buffer is done.
						if (DSJUtils.getEventType(pce2) == SAMPLE_BUFFER_FILLED){
							try {
								DSSampleBuffer dsb = (DSSampleBuffer)pce2.getOldValue();
								callbackDone(getNativeHandle(), SAMPLE_BUFFER_FILLED, 
										(int)dsb.getID(), dsb.getSampleTime());
							} catch (Exception e) {}
						}
						continue;
					} catch (Exception e) {
						DSJUtils.logErr(2, e, "GD run");
					}
					// A delivery failure ends this round; the rest wait for the next wake.
					break;
				}
				// Marks waiting and blocks until enqueue or flushEvents wakes it, or the graph
				// goes inactive.
				setWaiting(false);
				synchronized (this) {
					while (waiting && active && !disposed) {
						try {
							wait();
						} catch (InterruptedException wE) {}
					}
				}
			}
		}
	}

	private final class VideoPanel extends JPanel {
		private int panelWidth, panelHeight;
		private float aspectScale = 1f;
		
		private VideoPanel() {
			setBackground(DSEnvironment.getDefaultGraphBackground());
			try {
				backgroundRGB = getBackground().getRGB() & 0xffffff;
			} catch (NullPointerException npe) {}

			// Anamorphic panels are 16/9 of the height wide: (576 / 9) << 4 = 1024.
			panelWidth = anamorphic ? ((height / 9) << 4) : width;
			panelHeight = height;
			setPreferredSize(new Dimension(panelWidth, panelHeight));
			// Non-anamorphic 16:9 media scale the panel height to width / 16 * 9: 720 x 576 gives
			// 405, an aspectScale of 0.703.
			if (anamorphic || getAspectRatio()[0] != 16) {
			} else {
				aspectScale = ((float)(panelWidth / 16 * 9)) / panelHeight;
				panelHeight *= aspectScale;
			}
		}

		final void setPanelSize(int x, int y, int w, int h) {
			panelWidth = w;
			panelHeight = h;
		}
		
		final void applyAspect() {
			// Rescales the height to the current aspect pair, e.g. 720 wide at 16:9 gives 405.
			aspectScale = (panelWidth / aspectNum * aspectDen) / panelHeight;
			panelHeight *= aspectScale;
		}
		
		public final void setBounds(int x, int y, int w, int h) {
			// Same fitting as the outer setBounds, then non-anamorphic heights are multiplied by
			// aspectScale; the result is centred and reported to the controls.
			if (!fullScreen) {
				tempRect[0] = x;
				tempRect[1] = y;
				tempRect[2] = w;
				tempRect[3] = h;
			}
			try {
				getParent().repaint();	
			} catch (Exception e) {}
			if (!aspectLocked) {
				super.setBounds(x, y, w, h);
				boundsWidth = w;
				boundsHeight = h;
				boundsHeight *= aspectScale;
				return;
			}

			boundsWidth = w;
			boundsHeight = h;
			if (Math.abs(w - width) > Math.abs(h - height)) {
				boundsWidth = w;
				boundsHeight = (anamorphic ? (int)((w / aspectNum) * aspectDen) : (int)((w / displayAspect)));
				if (boundsHeight > h) {
					boundsHeight = h;
					boundsWidth = (anamorphic ? (int)((h / aspectDen) * aspectNum) : (int)(h * displayAspect));
				}
			} else {
				boundsHeight = h;
				boundsWidth = (anamorphic ? (int)((h / aspectDen) * aspectNum) : (int)(h * displayAspect));
				if (boundsWidth > w) {
					boundsWidth = w;
					boundsHeight = anamorphic ? (int)((w / aspectNum) * aspectDen) : (int)(w / displayAspect);
				}
			}
			if (anamorphic == false)
				boundsHeight *= aspectScale;
			
			boundsX = boundsWidth > w ? x : x + (w - boundsWidth) / 2;
			boundsY = boundsHeight > h ? y : y + ((h - boundsHeight) / 2);

			super.setBounds(boundsX, boundsY, boundsWidth, boundsHeight);
			if (rControls != null)
				rControls.displayResized(boundsX, boundsY, boundsWidth, boundsHeight);
		}
		
		public final void setPreferredSize(Dimension size) {
			// Writes the outer preferred size fields shared with DSFiltergraph.
			prefWidth = (int)size.getWidth();
			prefHeight = (int)size.getHeight();
		}

		public final Dimension getMinimumSize() {
			return new Dimension(1, 1);
		}
		
		public final Dimension getPreferredSize() {
			Dimension d = null;
			if (audioOnly)
				super.getPreferredSize();
			// Fullscreen panels report the fullscreen size, others the preferred or media size.
			if (!fullScreen)
				d = new Dimension(prefWidth <= 0 ? mediaWidth : prefWidth, prefHeight <= 0 ? mediaHeight : prefHeight);
			else d = new Dimension(fullScreenWidth, fullScreenHeight);
			return d;
		}	
		
		public final void paint(Graphics g) {
			super.paintComponent(g);
			
			try {
				if (audioOnly) {
					if (rControls != null)
						((J2DControls)rControls).composite(g);
					return;
				}
				
				if (componentMode == true && active == true) {
					// The first paint of an init-paused movie sends native parameter 0 and clears
					// initPaused.
					if (initPaused && type == MOVIE) {
						nativeSetParameter(getNativeHandle(), 0, 1, 0);
						initPaused = false;
					}
					
					// Renderer controls, when present, composite the frame themselves.
					if (rControls != null) {
						((J2DControls)rControls).composite(g);
						return;
					}
					// The frame image is scaled to the fitted bounds.
					g.drawImage(frameImage, 0, 0, boundsWidth, boundsHeight, this);
				} else {
					// placeholder graphic while no video is shown
					g.setColor(Color.black);
					g.fillRect(0, 0, panelWidth, panelHeight);
					g.setColor(Color.darkGray.darker());
					g.fillRect(panelWidth / 2 - 90, panelHeight / 2 - 80, 50, 160);
					g.fillRect(panelWidth / 2 + 40, panelHeight / 2 - 80, 50, 160);
					g.fillRect(panelWidth / 2 - 90, panelHeight / 2 - 25, 140, 50);
					g.fillRect(panelWidth / 2 - 15, panelHeight / 2 - 105, 30, 70);
					g.fillRect(panelWidth / 2 - 15, panelHeight / 2 + 35, 30, 70);
					g.setColor(Color.black);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// leaves fullscreen when escape is released
	final class KeyDispatcher implements KeyEventDispatcher {
        public final boolean dispatchKeyEvent(final KeyEvent ke) {
        	KeyboardFocusManager km;
        	// Only key releases count; Escape in fullscreen is consumed.
        	if (ke.getID() != KeyEvent.KEY_RELEASED)
        		return false;
        	if (ke.getKeyCode() == KeyEvent.VK_ESCAPE && fullScreen) {
        		leaveFullScreen();
        		km = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        		km.removeKeyEventDispatcher(rDis);
        		return true;
        	}
            return false;
        }
    }
	
	/**
	 * Stream of the graph's decoded audio. Reads fail once the graph is no longer active.
	 */
	public class DSAudioStream extends InputStream {
		private byte[] buffer;
		private int[] infos = new int[8];
		private int formatFlag, channels, sampleRate, bits, block, bufferSize = -1, readCount = -1, pos = -1;
		private boolean ended;
		private PipedInputStream pipeIn;
		private PipedOutputStream pipeOut;
		
		DSAudioStream() {
			super();

			// Format 0 means no audio: deliverAudio is switched off and the fields stay unset.
			getAudioFormat(getNativeHandle(), infos);
			formatFlag = infos[0];
			if (formatFlag == 0) {
				deliverAudio = false;
				return;
			}
			channels = infos[1];
			sampleRate = infos[2];
			block = infos[4];
			bits = infos[5];
			// Buffer size starts at the sample rate, times channels for capture and DV: 44100 Hz
			// stereo capture gives 88200.
			bufferSize = sampleRate;
			if (type == CAPTURE || type == DV)
				bufferSize *= channels;
		}
		
		/**
		 * @return preferred buffer size
		 */
		public int getBufferSize() {
			return bufferSize;
		}
		
		/**
		 * @return the audio format of the stream
		 */
		public AudioFormat getFormat()  {
			// Signed little-endian PCM with frame size channels * bits / 8, e.g. 2 * 16 / 8 = 4
			// bytes.
			return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate, bits, channels,
				channels * bits/8, sampleRate, false);
		}
		
		/**
		 * @return the buffer size while playing, 0 otherwise
		 */
		public int available() {
			// Reports bufferSize only while playing, 0 when paused.
			if (getRate() > 0)
				return bufferSize;
			return 0;
		}
		
		// single byte reads are not supported
		public int read() throws IOException {
			return -1;
		}

		public int read(byte[] sink) throws DSJException {
			if (!active)
				throw new DSJException("Graph not active", -2);
			if (ended)
				return -1;
			return read(sink, 0, sink.length);
		}

		public int read(byte[] sink, int offset, int sinkSize) throws DSJException {
			if (!active)
				throw new DSJException("Graph not active", -2);
			if (ended)
				return -1;
			
			try {
				int count = 0;

				// Three paths: sinks shorter than bufferSize read from an internal buffer,
				// requests larger than bufferSize go through a pipe, others read straight into the
				// sink.
				if (sink.length < bufferSize) {
					// serve small reads from one buffered native read
					if (buffer == null)
						buffer = new byte[bufferSize];
					// Leftover bytes are served first, and when fewer remain than requested only
					// the remainder is returned: with 44100 bytes read and 4096-byte requests, ten
					// reads reach position 40960 and the eleventh returns 3140.
					if (readCount >= 0 && pos < readCount) {
						if (pos + sinkSize > readCount) {
							System.arraycopy(buffer, pos, sink, offset, readCount - pos);
							int copied = readCount - pos;
							pos = readCount;
							return copied;
						}
						System.arraycopy(buffer, pos, sink, offset, sinkSize);
						pos += sinkSize;
						return sinkSize;
					}
					readCount = 0;
					// Up to 50 native reads until one returns data.
					while (readCount == 0 && count++ < 50)
						readCount = readAudio(getNativeHandle(), buffer, bufferSize);
					pos = 0;
					System.arraycopy(buffer, pos, sink, offset, sinkSize);
					pos += sinkSize;
					return sinkSize;
				}
				if (sinkSize - offset > bufferSize) {
					// large reads are collected through a pipe
					if (pipeIn == null) {
						buffer = new byte[bufferSize];
						pipeOut = new PipedOutputStream();
						pipeIn = new PipedInputStream(pipeOut, (sinkSize - offset) << 1);
					}

					if (buffer == null || buffer.length < sinkSize - offset)
						buffer = new byte[(sinkSize - offset) << 1];
					int available = pipeIn.available();
					while (available < sinkSize - offset) {
						int out;
						if ((out = readAudio(getNativeHandle(), buffer, bufferSize)) < 0)
							return -1;
						available += out;
						pipeOut.write(buffer, 0, out);
					}
					
					return pipeIn.read(sink, offset, sinkSize);
				}
				readCount = 0;
				while (readCount == 0 && count++ < 50)
					readCount = readAudio(getNativeHandle(), sink, bufferSize);
				// A native read larger than expected grows bufferSize.
				if (readCount > bufferSize) {
					bufferSize = readCount;
				}
				// No data after 50 tries returns a full buffer of silence.
				if (readCount == 0) {
					for (int i = 0; i < sink.length; i++)
						sink[i] = (byte)0;
					return sink.length;
				}
			} catch (Exception e) { if (e.toString().indexOf("Pipe closed") == -1) e.printStackTrace(); }
			return readCount;
		}
		
		final void closePipe() {
			// Every later read returns -1; the pipe is closed only if one was made.
			ended = true;
			if (pipeIn != null)
				try {
					pipeIn.close();
					pipeOut.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

}

/*
 * JSink rewires a DSFiltergraph so that encoded or raw media samples reach Java code, and is the
 * base type returned by create for MKVSink and DumpSink. The constructors add tee filters, an
 * optional encoder, a mux or an additional filter, and sample-access filters that end in a Null
 * Renderer or a dsj_Dump filter. A SampleListener registered on the graph passes each matching
 * sample event to sampleReceived, which is an empty hook in this class. State changes and warnings
 * go back through the graph with fireEvent and are tagged with getID. The static socket settings
 * are shared by every sink.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSBDAGraph;
import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.DSSampleBuffer;
import de.rennotro.dsj.SampleBuffer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.util.Vector;

public class JSink implements PropertyChangeListener {

	/**
	 * Sink type codes. They are passed to the constructors and to create. MJPG triggers the RGB
	 * input check, and TSNET selects the transport-stream event name, event mask and supported
	 * subtypes.
	 */
	public static final int	MJPG = 4;
	public static final int	RTP = 5;
	public static final int RTMP = 6;
	public static final int TSNET = 1;
	public static final int	HTTP_AUDIO = 12;
	public static final int	MKV = 13;
	public static final int DUMP = 15;
	
	/**
	 * PREVIEW is an alias with the same value, 1, as LOCAL.
	 */
	public static final int	LOCAL =	1;
	public static final int	PREVIEW =	LOCAL;

	/**
	 * Bits of the flags argument. The graph-building code reads bit 0x01 as "replace", so the
	 * existing renderer stays and a tee branches off. Any of 0x02 or 0x04 opens filter property
	 * dialogs, and 0x04 also saves each filter's state to a .stg file.
	 */
	public static final int DISPLAY_LOCAL= 0x01;

	public static final int SHOW_ENC_DLG = 0x02;
	public static final int SHOW_DLG_SAVE = 0x04;

	public static final int UNCONNECTED = 0x08;
	
	/** flag for disabling audio from sink */
	public final static int	NO_AUDIO = 2048;
	/** flag for disabling video from sink */
	public final static int	NO_VIDEO = 4096;

	/**
	 * Not read anywhere in this class.
	 */
	public static final int OPT_PKT_SIZE = 8192;

	/**
	 * State values sent with setState. The rewiring constructors send CONNECT (0) right after
	 * stopping the graph.
	 */
	public static final int CONNECT				= 0; 
	public static final int	CONNECTED			= 1; 
	public static final int CLOSED				= 8;
	public static final int ERROR				= 16;

	/**
	 * Warning and event codes. checkTimeStall sends STARVING inside its warning payload.
	 */
	public static final int CONNECTION_TIMEOUT	= 2;
	public static final int BUFFER_OVERFLOW		= 8;
	public static final int MAX_DURATION		= 64;
	public static final int STARVING			= 128;
	public static final int	SOCKET_ERROR		= 256;
	public static final int AV_SYNC_IN			= 512;
	
	/**
	 * Option keys. SOCKET_SBS and PIPE_SIZE go to the static setSocketOption, and the rest go to
	 * setSinkOption. OFFSET_TIME_IN has the same value as NO_VIDEO, but the two are used in
	 * different contexts.
	 */
	public static final int SOCKET_SBS			= 1;
	public static final int PIPE_SIZE			= 8;
	public static final int MIN_BT				= 16;
	public static final int MAX_BT_WARN			= 32;
	public static final int MAX_BT_DROP			= 64;
	public static final int OFFSET_TIME_IN		= 4096;
	public static final int OFFSET_TIME_OUT		= 4097;
	
	/**
	 * The graph this sink rewires. Every event from fireEvent is delivered through it, so it must
	 * be non-null before setState or fireEvent run.
	 */
	DSFiltergraph graph;

    /**
     * Listener added to the graph by the constructors. It is the only path by which samples reach
     * sampleReceived.
     */
    private SampleListener sampleListener;
	boolean audioEnabled, transmuxing, videoEnabled;
	private boolean dumpOnly;
	boolean audioTiming, videoTiming;
	/**
	 * IDs of the sample-access filters inserted by setupGraph. They stay -1 when that step is
	 * skipped, for example when an additional filter is used.
	 */
	long videoFilterId = -1, audioFilterId = -1;
	long lastVideoTime, lastAudioTime;
	/**
	 * Frame times are in milliseconds; the 40 ms video default matches the 1000 / frameRate
	 * formula at 25 fps. outputBufferFrames is -1 until getOutputBufferSize computes and caches
	 * it.
	 */
	int flags, videoFrameCount, audioFrameCount, audioFrameTime = 26, videoFrameTime = 40, droppedFrames,
	bytesSent, reconnectCount, errorCount, streamCount, minSampleTime = Integer.MAX_VALUE, outputBufferFrames = -1,
	packetCount, eventMask, maxBufferMs = 2500, maxDuration = -1, offsetTimeIn, offsetTimeOut, offsetTimeReset,
	retryCount;
	/**
	 * Static, so a change made with setSocketOption affects every sink created after it.
	 */
	public static int socketSendBufferSize = 16384, pipeSize = 65536;
	/**
	 * Slots 0 and 1 hold the last frame time seen for stream types 0 and 1. Slots 2 and 3 are the
	 * stall counters that checkTimeStall compares against 50.
	 */
	private int[] timeCounters = new int[4];
	DSMediaType videoType, audioType;
	/**
	 * Cache for getID. The value -1 means "not yet computed".
	 */
	private int cachedId = -1;
	private int sinkType;
	String userName, password, newline = "\r\n", prefix = "";
	byte[] headerBytes, payloadBytes;
	/**
	 * Pending output buffers. Its size is the stream 0 result of getOutputBufferSize and the
	 * multiplier for the other streams.
	 */
	Vector bufferQueue = new Vector();

	/**
	 * Read once at construction. A value above 4 makes setupGraph dump filter connections.
	 */
	private int debugLevel = DSEnvironment.getDebugLevel();

	/**
	 * Minimal constructor. It stores the type in flags and leaves graph null and sinkType 0.
	 */
	JSink(int type) {
		flags = type;
	}

	/**
	 * Wraps a graph without rewiring it. A listener is added only for a DSBDAGraph. A TSNET sink
	 * listens for TS_BUFFER_FILLED with event mask 66; every other type listens for
	 * SAMPLE_BUFFER_FILLED with mask 804.
	 */
	JSink(int type, DSFiltergraph graph, int flags) {
		this.graph = graph;
		sinkType = type;
		this.flags = flags;
	    eventMask = (sinkType == TSNET) ? 66 : 804;
    	if (graph instanceof DSBDAGraph) {
    		sampleListener = new SampleListener((sinkType == TSNET) ? "TS_BUFFER_FILLED" : "SAMPLE_BUFFER_FILLED", this);
    		this.graph.addPropertyChangeListener(sampleListener);
    	}
	}

    /**
     * Full build path: validates the input, then lets setupGraph add the encoder, mux or
     * additional filter and the sample access. Any failure in setupGraph propagates out of the
     * constructor.
     */
    JSink(int type, DSFiltergraph graph, DSFilterInfo encoderInfo, DSFilterInfo muxInfo, DSFilterInfo addtlInfo, 
    																							int flags) throws Exception {
    	this.graph = graph;
    	sinkType = type;
    	this.flags = flags;

    	// The sink is refused when the graph's out flag 0x10000 is set and no real encoder is
    	// given. The exception carries error code -42.
    	if (sinkType == MJPG && (graph.getOutFlags() & 0x10000) != 0 && (encoderInfo == null || encoderInfo.isNullInfo()))
    		throw new DSJException("MJPGSink needs RGB input", -42);
    	// Both explicit pin arguments are passed as null, so setupGraph finds its own source pins.
    	setupGraph(type, graph, encoderInfo, null, muxInfo, null, addtlInfo, flags);
     }

    /**
     * Transmuxing constructor. It forces sinkType to TSNET first because isSupportedType accepts
     * pins only for TSNET sinks.
     */
    JSink(int type, DSFiltergraph graph, DSFilterInfo muxInfo, int flags) throws Exception {
    	this.graph = graph;
    	sinkType = TSNET;
    	this.flags = flags;

    	DSFilter.DSPin videoPin = null, audioPin = null;
    	
    	// A graph of type 4 is cast to DSCapture. Its active video device must report MPEG
    	// ability, and the graph's out flag 0x800 must be set, or construction fails.
    	if (this.graph.type == 4) {
    		if (!((DSCapture)this.graph).getActiveVideoDevice().canDoMPEG())
    			throw new DSJException("No MPEG capabilities on capture device, can't create transmuxing sink", -13);

    		if ((this.graph.getOutFlags() & 0x800) == 0)
    			throw new DSJException("Can only create transmuxing sink with audio from same device", -400);

    		// Looks for a device output already connected with major type 2 and subtype 124 or
    		// 125. A pin whose media type cannot be read is skipped.
    		DSFilter.DSPin[] pins = ((DSCapture)this.graph).getActiveVideoDevice().getOutputs();
    		boolean used = false;
    		for (int i = 0; i < pins.length; i++) {
    			DSMediaType type2 = null;
    			try { type2 = pins[i].getConnectionMediaType(); } catch(Exception e) { continue; }
    			if (type2.getMajorType() == 2 
    					&&  (type2.getSubType() == 124 ||  type2.getSubType() == 125)) {
    				used = true;
    				break;
    			}
    		}
    		// No such output was found, so MPEG capture is started. With a null mux info the mode
    		// argument is 1 and dumpOnly is set, so samples are later taken from the existing
    		// dsj_Dump path.
    		if (!used) {
    			DSJUtils.logln(3, "transmux, set up mpeg capture");
    			((DSCapture)this.graph).captureMPEG("none", muxInfo.isNullInfo() ? 1 : 0, true); 
    			dumpOnly = muxInfo.isNullInfo();
    		}
    	}

    	DSFilter[] filters = this.graph.listFilters();

    	// Takes the first filter output that has a supported media type for video (pin index 0)
    	// and for audio (index 1). The null checks stop a later filter from overriding an earlier
    	// match.
    	for (int i = 0; i < filters.length; i++) {
    		DSFilter.DSPin pin;
    		if (videoPin == null && (pin = filters[i].getPin(0, 0, true, -1)) != null && isSupportedType(pin.getConnectionMediaType()))
    			videoPin = pin;
    		if (audioPin == null && (pin = filters[i].getPin(0, 1, true, -1)) != null && isSupportedType(pin.getConnectionMediaType()))
    			audioPin = pin;
    	}
    	
    	// In dump-only mode the video connection point becomes the pin that feeds dsj_Dump's
    	// input.
    	if (muxInfo.isNullInfo() && dumpOnly) {
    		DSFilter d = this.graph.findFilterByName("dsj_Dump");
    		videoPin = d.getPin(1, 0).connectedTo();
    	}

    	DSJUtils.logln(3, "Transmux, connection points: " + videoPin + " " + audioPin);

    	// At least one stream is required. Without one no branch could be built.
    	if (videoPin == null && audioPin == null) throw new DSJException("no suitable output pins found", -13);

    	this.graph = graph;
    	sinkType = TSNET;
    	eventMask = 804;

    	// Same flag bits as in setupGraph: bit 0x01 replaces, 0x02 or 0x04 shows dialogs, and 0x04
    	// saves filter state.
    	boolean replace = (flags & 1) != 0;
    	boolean setup = (flags & 6) != 0;
    	boolean showDlg = (flags & SHOW_DLG_SAVE) != 0;

    	if (this.graph != null) {
    		this.graph.stop();
    		this.sampleListener = new SampleListener("SAMPLE_BUFFER_FILLED", this);
    		this.graph.addPropertyChangeListener(sampleListener);
    		// The graph is stopped before this CONNECT state is sent and before any filter is
    		// rewired.
    		this.setState(0);

    		DSFilter videoSource = null, videoTee = null, audioTee = null;
    		DSFilter.DSPin videoOut = null, audioOut = null;

    		if (videoPin != null) {
    			videoSource = this.graph.findFilterByName(videoPin.getFilter().getName());
    			// Without replace or dump-only, everything downstream of the video pin is removed
    			// and the source output is used directly. Otherwise an Infinite Pin Tee is
    			// inserted, so the existing downstream path keeps running.
    			if (!replace && !dumpOnly) {
    				this.graph.tearDown(videoPin.connectedTo().getFilter(), true);
    				videoOut = videoSource.getPin(0, 0, false, -1);
    			} else {
    				DSFilter.DSPin downstream = videoPin.connectedTo();
    				videoTee = this.graph.insertFilter(videoSource, downstream.getFilter(),
    						DSFilterInfo.filterInfoForName("Infinite Pin Tee Filter"));
    				videoOut = videoTee.getPin(0, 0, false, -1);
    			}
    			streamCount++;
    		}

    		// Audio always goes through a tee, so the existing audio path stays connected. Without
    		// replace the graph volume is set to zero.
    		if (audioPin != null) {
    			DSFilter audioSource = this.graph.findFilterByName(audioPin.getFilter().getName());
    			DSFilter.DSPin downstream = audioPin.connectedTo();
    			audioTee = this.graph.insertFilter(audioSource, downstream.getFilter(),
    					DSFilterInfo.filterInfoForName("Infinite Pin Tee Filter"));
    			audioOut = audioTee.getPin(0, 1, false, -1);
    			if (!replace) this.graph.setVolume(0.f);
    			streamCount++;
    		}

    		if (streamCount == 0) throw new Exception("no sourcestreams found in DSFiltergraph");

    		// With a real mux, video goes to mux input 0 and audio to input 1. The mux output then
    		// feeds a new dsj_Dump filter, and a sample-access filter (argument 32) is inserted
    		// between the mux and dsj_Dump.
    		if (muxInfo != null && !muxInfo.isNullInfo()) {
    			DSFilter mux = this.graph.addFilterToGraph(muxInfo);
    			if (setup) {
    				mux.showPropertiesDialog();
    				if (showDlg) {
    					// The state file path is configuration property 10 followed by the filter
    					// name and ".stg".
    					mux.saveFilterState(DSEnvironment.getProperty(10) + mux.getName() + ".stg");
    				}
    			}
    			if (videoOut != null) {
    				DSFilter.DSPin muxInput = mux.getPin(1, 0);
    				if (!replace) {
    					videoSource.connectDownstream(videoOut, muxInput, true);
    				} else {
    					videoTee.connectDownstream(videoOut, muxInput, true);
    				}
    			}
    			if (audioOut != null) audioTee.connectDownstream(audioOut, mux.getPin(1, 1), true);

    			DSFilterInfo dumpInfo = new DSFilterInfo("dsj_Dump", "{1209BB63-E9D1-4f03-AC25-426367DEB524}");
    			DSFilter dump = this.graph.addFilterToGraph(dumpInfo);
    			mux.connectDownstream(mux.getPin(0, 0), dump.getPin(1, 0), true);
    			this.graph.insertSampleAccessFilter(mux, null, dump, 32);
    		} else if (muxInfo.isNullInfo() && dumpOnly) {
    			this.graph.insertSampleAccessFilter(videoTee, null, this.graph.findFilterByName("dsj_Dump"), 32);
    		}
    	}
    }

	/**
	 * Factory: MKV gives an MKVSink, DUMP gives a DumpSink, and any other type gives null instead
	 * of throwing.
	 */
	public static JSink create(int type, DSFiltergraph graph, OutputStream out, DSMediaType[] types, int flags) throws Exception {
		switch (type) {
		case MKV:
				return new MKVSink(graph, out, types, flags);
		case DUMP:
				return new DumpSink(graph, out, flags);
		default:
				return null;
		}
	}

    /**
     * Builds the video branch (tee or direct, optional encoder, Null Renderer) and the audio
     * branch (muxInfo used as the audio filter). It then either routes both into the additional
     * filter and dsj_Dump, or inserts one sample-access filter per branch and records its ID and
     * media type. Every normal exit returns true; errors are thrown.
     */
    private boolean setupGraph(int type, DSFiltergraph graph, DSFilterInfo encoderInfo, DSFilter.DSPin videoOutPin, DSFilterInfo muxInfo, DSFilter.DSPin audioOutPin, DSFilterInfo addtlInfo, int flags) throws Exception {

    	this.graph			=	graph;
    	this.sinkType		=	type;

    	// Waits 500 ms before touching the graph. Any exception from the sleep, including
    	// interruption, is swallowed.
    	try { Thread.currentThread().sleep(500); } catch (Exception e) {};


		boolean replace = (flags & 1) != 0;
		boolean setup = (flags & 6) != 0;
		boolean showDlg = (flags & SHOW_DLG_SAVE) != 0;

		// The Smart Tee path is used only for graph types 3 and 4 and only when flag 0x400 is set.
		boolean withSmartTee = ((graph.type == 4 || graph.type == 3)
									&& (flags & 0x400) != 0);

		boolean noAudio = (flags & NO_AUDIO) != 0, noVideo = (flags & NO_VIDEO) != 0;
    	if (this.graph != null) {

    		/** add encoders */

    		eventMask = 804;
    		// The listener is registered before the graph is stopped and CONNECT is sent, so
    		// events from the rewired graph are not missed.
    		this.sampleListener = new SampleListener("SAMPLE_BUFFER_FILLED", this);
    		this.graph.addPropertyChangeListener(sampleListener);
    		this.graph.stop();
    		this.setState(0);

    		DSFilter videoStreamFilter = null, videoFilter = null, videoTee = null, videoASF = null, audioASF = null, audioStreamFilter = null, audioFilter = null;
    		DSFilter.DSPin pinV = null, pinEnc = null, pinA = null;
    		DSMediaType connectedType = null;

	    		DSFilter source;

	    		// When none of the out flags in 0xf0 are set, the video source is the dsj_Sink
	    		// filter. Otherwise it is the video renderer (findRenderer(0)).
	    		if ((graph.getOutFlags() & 0xf0) == 0)
	    			source = graph.findFilterByName("dsj_Sink");
	    		else
	    			source = graph.findRenderer(0);

	    		if (source != null && !noVideo) {
	    			streamCount++;
	    			DSFilter.DSPin output = source.getPin(1, 0);
	    			// The filter feeding the renderer's input pin is the point where the sink
	    			// branches off or reconnects.
	    			videoStreamFilter = output.connectedTo().getFilter();
    		
	    			if (replace) {
		    			graph.stop(); 
	    				if (!withSmartTee) {
	    					DSFilterInfo tInfo = DSFilterInfo.filterInfoForName("Infinite Pin Tee Filter");
	    					// The tee goes between the upstream filter and the renderer. Its
	    					// output pin index 1 feeds the sink, and the renderer keeps the other
	    					// output.
	    					videoTee = graph.insertFilter(videoStreamFilter, source, tInfo);
	    					pinV = videoTee.getPin(0, 1);
	    				} else {

	    					// Smart Tee path: a "DV Video" filter is replaced by the Smart Tee. A
	    					// device filter whose name contains \?\ is used through the device
	    					// output pin. A capture graph's AVI Decompressor or Color Space
	    					// Converter is skipped in favour of the Smart Tee.
	    					if (videoStreamFilter.getName().indexOf("DV Video") != -1) videoStreamFilter = graph.findFilterByName("Smart Tee");

	    					if (videoStreamFilter.getName().indexOf("\\?\\") != -1) {
	    						DSCapture.CaptureDevice cd = ((DSCapture)graph).getActiveVideoDevice();
	    						pinV = cd.getDeviceOutput((withSmartTee) ? 0 : 1);
	    					} else if (graph instanceof DSCapture
	    								&& (videoStreamFilter.getName().equalsIgnoreCase("AVI Decompressor") 
	    										|| videoStreamFilter.getName().equalsIgnoreCase("Color Space Converter")))
	    						videoStreamFilter = graph.findFilterByName("Smart Tee");
	    					// Fallback order: output pin index 0, then index 3. The last getPin
	    					// argument is 0 for a Smart Tee and -1 otherwise.
	    					if (pinV == null) 
	    						pinV = videoStreamFilter.getPin(0, 0, false, 
	    																(videoStreamFilter.getName().indexOf("Smart Tee") != -1) 
	    																	? 0 : -1);
	    					if (pinV == null) 
	    						pinV = videoStreamFilter.getPin(0, 3, 
	    																false, 
	    																(videoStreamFilter.getName().indexOf("Smart Tee") != -1) 
					    																? 0 : -1);
	    					videoTee = videoStreamFilter;
	    				}
	    			
	    				if (encoderInfo != null && !encoderInfo.isNullInfo()) {	    				
	    					videoFilter = graph.addFilterToGraph(encoderInfo);

	    					try {
			    				pinEnc = videoFilter.getPin(0, 0);
			    				
			    				boolean isVP8 = videoFilter.getCLSID().equalsIgnoreCase("{ED3110F5-5211-11DF-94AF-0026B977EEAA}");
			    				int cST = 0;
			    				
			    				// Reads the subtype that reaches the encoder, either from the
			    				// Smart Tee's pin 1 or from the device's selected media type. On
			    				// any failure cST stays 0, so no converter is inserted.
			    				if (isVP8) { // look up the subtype that reaches the VP8 encoder
			    					try {
				    					DSJUtils.logln(1, "Checking mediatype for VP8 Encoder:");
				    					
				    					if (videoTee.getName().equalsIgnoreCase("Smart Tee")) {                            
				    						DSFilter.DSPin pin = videoTee.getPin(0, 1);
				    						cST = pin.getConnectionMediaType().getSubType();                                        

				    						DSJUtils.logln(1, pin.toString() + " " + pin.getConnectionMediaType().toString());
				    					} else if (videoTee.getName().indexOf("\\?\\") != -1) {
				    						DSCapture.CaptureDevice cd = ((DSCapture)graph).getActiveVideoDevice();
				    						cST = cd.getSelectedMediaType(pinV).getSubType();
				    						DSJUtils.logln(1, pinV.toString() + " " + cd.getSelectedMediaType(pinV).toString());
				    					}
			    					} catch (Exception e) { DSJUtils.logln("failed to check mediaType for VP8 " + e.toString()); }
			    				}

			    				// For subtypes 4 or 3, or for UYVY, a colour space converter
			    				// created with 24576 goes between the tee and the encoder. Any
			    				// other subtype connects directly.
			    				if (isVP8 && (cST == 4 || cST == 3 
			    						|| cST == DSJUtils.subTypeFromFCC("UYVY"))) {
			    					
			    					DSFilter csc = graph.addColorSpaceConverter(24576, 0);
			    					videoTee.connectDownstream(pinV, csc.getPin(1, 0), true);
			    					csc.connectDownstream(csc.getPin(0, 0), videoFilter.getPin(1, 0), false);
			    				} else {
			    					videoTee.connectDownstream(pinV, videoFilter.getPin(1, 0), false);
			    				}
	    					} catch (DSJException de) {
	    						if (DSEnvironment.getDebugLevel() > 4) de.printStackTrace();

	    						DSJUtils.logln(1, "direct connection tee -> encoder failed " + DSJException.hresultToHexString(de.getErrorCode()));
	    						videoTee.renderPin(pinV);
	    						graph.tearDown(videoFilter, false);
	    					}
	    				
	    					// In this replace branch, dialog and save errors are swallowed. In the
	    					// non-replace branch below they propagate.
	    					if (setup) {
	    						try {
	    							videoFilter.showPropertiesDialog();
	    							if (showDlg) {
	    								videoFilter.saveFilterState(DSEnvironment.getProperty(10) 
	    										+ videoFilter.getName() + ".stg");
	    							}
	    						} catch (Exception e) {}
	    					}
	    				}
	    				// Without an additional filter, a Null Renderer ends the video branch. It
	    				// is fed by the encoder output or, without an encoder, by the tee pin.
	    				if (addtlInfo == null || addtlInfo.isNullInfo()) {
	    					DSFilterInfo inf = DSFilterInfo.filterInfoForName("Null Renderer");
	    					videoASF = this.graph.addFilterToGraph(inf);
	    					DSFilter.DSPin input = videoASF.getPin(1, 0);
	    					this.graph.stop();
	    			
	    					if (encoderInfo != null && !encoderInfo.isNullInfo()) {
	    						videoFilter.connectDownstream(pinEnc, input, true);
	    					} else {
	    						videoTee.connectDownstream(pinV, input, true);
	    					}
	    				}
	    			
	    			} else {
	    				// Non-replace mode removes the renderer and its connections, so the sink
	    				// becomes the only consumer of video.
	    				graph.tearDown(source, true);

	    				if (graph instanceof DSCapture && videoStreamFilter.getName().indexOf("\\?\\") != -1) {

	    					DSCapture.CaptureDevice cd = ((DSCapture)graph).getActiveVideoDevice();
	    					if (cd!= null) pinV = cd.getDeviceOutput((withSmartTee) ? 0 : 1);
	    				} else if (graph instanceof DSCapture && withSmartTee
	    							&& videoStreamFilter.getName().equalsIgnoreCase("AVI Decompressor")) {
	    					graph.removeFilter(videoStreamFilter, false);
	    					videoStreamFilter = graph.findFilterByName("Smart Tee");
	    				} else if (graph instanceof DSCapture && withSmartTee
								&& videoStreamFilter.getName().equalsIgnoreCase("Color Space Converter")) {
							graph.removeFilter(videoStreamFilter, false);
							videoStreamFilter = graph.findFilterByName("Smart Tee");
						}
	    				
	    				// On a Smart Tee, pin index 0 is used with the Smart Tee path and 1
	    				// without it. Any other filter uses -1. The last fallback is plain output
	    				// 0.
	    				if (pinV == null)
	    					pinV = videoStreamFilter.getPin(0, 0, false, 
									(videoStreamFilter.getName().indexOf("Smart Tee") != -1)
										? ((withSmartTee) ? 0 : 1) : -1);	

	    				if (pinV == null) 
	    					pinV = videoStreamFilter.getPin(0, 0);	

	    				if (encoderInfo != null && !encoderInfo.isNullInfo()) {
	    					videoFilter = graph.addFilterToGraph(encoderInfo);
	    					DSFilter.DSPin input = videoFilter.getPin(1, 0);
	    					pinEnc = videoFilter.getPin(0, 0);
	        				
	    					// A direct connection is tried first. On failure a colour space
	    					// converter is inserted, but only for the two encoder CLSIDs tested
	    					// below; any other encoder rethrows the original error.
	    					try {
	    						 videoStreamFilter.connectDownstream(pinV, input, true);
	    					} catch (DSJException pe) {
	    						int colorSpace = 0;
	    						
	    						if (graph.type == 4) {
	    							DSCapture cap = (DSCapture)graph;
	    							DSCapture.CaptureDevice cd = cap.getActiveVideoDevice();
	    							try {
	    								// A first VDig setting below 16 keeps colorSpace 0. Any
	    								// failure to read the settings also leaves 0.
	    								boolean simpleRGB = cd.getVDigSettings()[0] < 16;
	    								colorSpace = (simpleRGB) ? 0 : 1;
	    							} catch (Exception e) {}
	    						}

	    						DSFilter csc = null;
	    						if (videoFilter.getCLSID().equalsIgnoreCase("{ED3110F5-5211-11DF-94AF-0026B977EEAA}")) { 
	    							csc = graph.addColorSpaceConverter(24576, 0);
	    							// The connection to the converter is retried with false when
	    							// the first attempt with true fails.
	    							try {
	    								videoStreamFilter.connectDownstream(pinV, csc.getPin(1, 0), true);
	    							} catch (DSJException ce) {
	    								videoStreamFilter.connectDownstream(pinV, csc.getPin(1, 0), false);
	    							}
	    							csc.connectDownstream(csc.getPin(0, 0), videoFilter.getPin(1, 0), false);
	    						} else if (videoFilter.getCLSID().equalsIgnoreCase("{669EB16A-BBC0-4416-9909-33C8E1DEC617}")) {
	    							int cs = 24576;
	    							// 24576 is 0x6000, so adding 0x8000 gives 0xE000, which is
	    							// 57344.
	    							if (colorSpace == 1) cs = 0x6000 | 0x8000;

	    							csc = graph.addColorSpaceConverter(cs, 0);
	    							graph.stop();
	    							videoStreamFilter.connectDownstream(pinV, csc.getPin(1, 0), true);
	    							csc.connectDownstream(csc.getPin(0, 0), videoFilter.getPin(1, 0), false);
	    						} else throw pe;
	    					}
				
	    					if (setup) {
	    						videoFilter.showPropertiesDialog();
	    						if (showDlg) {
	    							videoFilter.saveFilterState(DSEnvironment.getProperty(10) 
	    									+ videoFilter.getName() + ".stg");
	    						}
	    					}
	    				}
	    				if (addtlInfo == null || addtlInfo.isNullInfo()) {
	    					videoASF = this.graph.addFilterToGraph(DSFilterInfo.filterInfoForName("Null Renderer"));
	    					DSFilter.DSPin input = videoASF.getPin(1, 0);
	    			
	    					if (encoderInfo != null && !encoderInfo.isNullInfo()) {
	    						videoFilter.connectDownstream(pinEnc, input, true);
	    					} else {
	    						videoStreamFilter.connectDownstream(pinV, input, true);
	    					}
	    				}
	    			}
	    		}

				// Audio is handled only when there is an audio renderer, NO_AUDIO is clear, and
				// muxInfo is non-null and not named "none". The muxInfo filter becomes the audio
				// stage, audioASF.
				DSFilter audioSource = graph.findRenderer(1);
				
				if (audioSource != null && !noAudio && null != muxInfo && !muxInfo.getName().equalsIgnoreCase("none")) {
					streamCount++;
					DSFilter.DSPin output = audioSource.getPin(1, 0);
					connectedType = output.getConnectionMediaType();
					audioStreamFilter = output.connectedTo().getFilter();
		
					// Without replace, and for any sink other than TSNET, the audio renderer is
					// removed and its upstream filter connects straight to the muxInfo filter.
					if (!replace && this.sinkType != TSNET) {
						graph.tearDown(audioSource, true);
						DSFilter.DSPin srcPin = audioStreamFilter.getPin(0, 1, false, 
										(audioStreamFilter.getName().indexOf("Smart Tee") != -1)
											? ((withSmartTee) ? 0 : 1) : -1);	

						if (srcPin == null) 
							srcPin = audioStreamFilter.getPin(0, 0);	

						audioASF = graph.addFilterToGraph(muxInfo);
						DSFilter.DSPin input = audioASF.getPin(1, 0);
						pinA = audioASF.getPin(0, 0);
						audioStreamFilter.connectDownstream(srcPin, input, false);

						if (setup) {
							audioASF.showPropertiesDialog();
							if (showDlg) {
								audioASF.saveFilterState(DSEnvironment.getProperty(10) 
										+ audioASF.getName() + ".stg");
							}
						}
				
						if (addtlInfo == null || addtlInfo.isNullInfo()) {
		    				DSFilterInfo inf = DSFilterInfo.filterInfoForName("Null Renderer");
		    				audioFilter = this.graph.addFilterToGraph(inf);
		    				DSFilter.DSPin input2 = audioFilter.getPin(1, 0);
		    				audioASF.connectDownstream(pinA, input2, true);
						}
					} else {
						DSFilterInfo inf = DSFilterInfo.filterInfoForName("Infinite Pin Tee Filter");
						DSFilter tee = null;
						DSFilter.DSPin srcPin;
						// With the Smart Tee path, an upstream Smart Tee is reused through its
						// output 0. Otherwise an Infinite Pin Tee is inserted and its output 1 is
						// used.
						if (withSmartTee != false && audioStreamFilter.getName().indexOf("Smart Tee") != -1) {
							tee = audioStreamFilter;
							srcPin = audioStreamFilter.getPin(0, 0);
						} else {
							tee = this.graph.insertFilter(audioStreamFilter, audioSource, inf);
							srcPin = tee.getPin(0, 1);
						}

						audioASF = graph.addFilterToGraph(muxInfo);
						DSFilter.DSPin input = audioASF.getPin(1, 0);
						pinA = audioASF.getPin(0, 0);
						tee.connectDownstream(srcPin, input, false);

						if (setup) {
							audioASF.showPropertiesDialog();
							if (showDlg) {
								audioASF.saveFilterState(DSEnvironment.getProperty(10) 
										+ audioASF.getName() + ".stg");
							}
						}
			    		if (addtlInfo == null || addtlInfo.isNullInfo()) {
	    					inf = DSFilterInfo.filterInfoForName("Null Renderer");
			    			audioFilter = this.graph.addFilterToGraph(inf);
			    			DSFilter.DSPin input2 = audioFilter.getPin(1, 0);
	    					audioASF.connectDownstream(pinA, input2, true);
						}
					
						// A TSNET sink keeps the renderer on the tee but sets the graph volume to
						// zero.
						if (this.sinkType == TSNET) this.graph.setVolume(0.f);
					}
				}

				// streamCount counts the video and audio branches built above.
				if (streamCount == 0) throw new Exception("no sourcestreams found in DSFiltergraph"); 

				// The additional filter takes encoded video on input 0 and audio on input 1, and
				// its output goes to a new dsj_Dump. The early return means videoFilterId,
				// audioFilterId, videoType and audioType are not set on this path.
				if (addtlInfo != null && !addtlInfo.isNullInfo()) {	
	    			DSFilter toe = graph.addFilterToGraph(addtlInfo);

					if (setup) {
						toe.showPropertiesDialog();
						if (showDlg) {
							toe.saveFilterState(DSEnvironment.getProperty(10) 
									+ toe.getName() + ".stg");
						}
					}
					
	    			if (pinEnc != null) videoFilter.connectDownstream(pinEnc, toe.getPin(1, 0), true);
	    			if (pinA != null) audioASF.connectDownstream(pinA, toe.getPin(1, 1), true);
	    			DSFilterInfo inf2 = new DSFilterInfo("dsj_Dump", "{1209BB63-E9D1-4f03-AC25-426367DEB524}");
	    			DSFilter dump = graph.addFilterToGraph(inf2);
	    			
	    			toe.connectDownstream(toe.getPin(0, 0), dump.getPin(1, 0), true);
	    						
	    			graph.insertSampleAccessFilter(toe, null, dump, 32);
	    			return true;
	    		}

				// Video sample access is inserted after the encoder (with pinEnc passed explicitly
				// only in replace mode) or, without an encoder, after the tee at pinV. In both
				// cases it sits before the Null Renderer.
				if (source != null && videoStreamFilter != null && (videoFilter != null || videoTee != null)) {
		    			
	    			DSSampleBuffer sabuf = null;

	    			if (videoFilter != null) {	    				
	    				if (replace){
	    					sabuf = graph.insertSampleAccessFilter(videoFilter, pinEnc, videoASF, 32);
	    				} else {
	    					sabuf = graph.insertSampleAccessFilter(videoFilter, null, videoASF, 32);
	    				}
	    			} else {
	    				sabuf = graph.insertSampleAccessFilter(videoTee, pinV, videoASF, 32);
	    			}

	    			videoFilterId = sabuf.getFilterID();
	    			DSFilter sampleFilter = sabuf.getFilter();

	    			videoType = sampleFilter.getPin(1, 0).getConnectionMediaType();
	    			// Frame time is 1000 / frameRate truncated to an int; for example 25 fps gives
	    			// 40 and 29.97 fps gives 33. A rate of 0 or less keeps the 40 ms default.
	    			if (videoType.getFrameRate() > 0) videoFrameTime = (int)(1000.f / videoType.getFrameRate());
	    			videoType.getFrameRate();

	    			DSJUtils.logln(5, videoType.toString() + " " + DSJUtils.hex(videoType.getSubType()));
	    			DSJUtils.dump(5, videoType.getFormatBlock());

	    			if (debugLevel > 4) if (videoFilter != null) videoFilter.dumpConnections();

	    		}

				// Audio sample access sits between the muxInfo filter and the Null Renderer. A
				// channel count of 0 becomes the upstream count capped at 2, or 2 when the
				// upstream type is unknown.
				if (audioSource != null && audioStreamFilter != null) {
					DSSampleBuffer sabuf = graph.insertSampleAccessFilter(audioASF, null, audioFilter, 32);
					audioFilterId = sabuf.getFilterID();
					DSFilter sampleFilter = sabuf.getFilter();
	    	
	    			audioType = sampleFilter.getPin(1, 0).getConnectionMediaType();
	    			if (audioType.getNumChannels() == 0) audioType.setNumChannels((connectedType == null) ? 2 : Math.min(2, connectedType.getNumChannels()));
	    			audioFrameTime = audioType.getFrameTime();

	    			DSJUtils.logln(5, audioType.toString() + " " + DSJUtils.hex(audioType.getSubType()));
	    			DSJUtils.dump(5, audioType.getFormatBlock());

		    		if (debugLevel > 4) if (audioASF != null) audioASF.dumpConnections();
				}
	}
		return true;
	}

	/**
	 * Has no effect.
	 */
	public static void setNetworkInterface(NetworkInterface ni) {
		
	}
	
	
	/**
	 * Always accepts.
	 */
	boolean acceptSample(SampleBuffer buffer) {
		boolean accept = true;

		return accept;
	}

	/**
	 * Sends the state as an event of type 155.
	 */
	final void setState(int state) {
		fireEvent(new Integer(state), 155);
	}

	/**
	 * A negative type selects delivery 0 and a positive type delivery 2; type 12 always uses
	 * delivery 1. For example, -157 is sent as type 157 with delivery 0. The message goes in the
	 * old value, the type in the new value, and the sink ID in the propagation ID. Delivery errors
	 * are printed, not thrown.
	 */
	final void fireEvent(Object message, int type) {
		int delivery = (type < 0) ? 0 : 2;
		type = Math.abs(type);
		if (type == 12) delivery = 1;

		PropertyChangeEvent evt = new PropertyChangeEvent(this, "JSinkState", message, new Integer(type));
		evt.setPropagationId(String.valueOf(getID()));

		try {
			this.graph.setEvent(evt, delivery);
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Stream 0 is video and stream 1 is audio. The result is null for any other index, or before
	 * setupGraph has read the types.
	 */
	public DSMediaType getOutputMediaType(int stream) {
		if (stream == 0) return this.videoType;
		else if (stream == 1) return this.audioType;
		return null;
	}

	/**
	 * Stream 0 returns the queue length. Other streams multiply it by a per-buffer frame time,
	 * computed once and cached. It is the average when both types exist: 40 and 26 give 33. It is
	 * the single value when only one type exists, and 0 when neither does.
	 */
	public int getOutputBufferSize(int stream) {
		if (stream == 0) return bufferQueue.size();
		else {
			if (this.outputBufferFrames < 0) outputBufferFrames = (((this.getOutputMediaType(0) != null)
																? this.getOutputMediaType(0).getFrameTime() : 0)
																+ ((this.getOutputMediaType(1) != null)
																? this.getOutputMediaType(1).getFrameTime() : 0))
																/ ((this.getOutputMediaType(1) != null && this.getOutputMediaType(0) != null) ? 2 : 1);
		}
		return bufferQueue.size() * outputBufferFrames;
	}

	/**
	 * Unknown options are ignored. The values apply to all sinks.
	 */
	public static void setSocketOption(int option, int parameter) {
		switch (option) {
		case SOCKET_SBS:
				socketSendBufferSize = parameter;
				break;

		case PIPE_SIZE:
				pipeSize = parameter;
				break;
		}
	}

	/**
	 * MIN_BT calls setQueueLimit, which is empty in this class. The two offset options ignore
	 * parameter and only set a field to -1. Unknown options are ignored.
	 */
	public void setSinkOption(int option, int parameter) {
		switch (option) {
		case MIN_BT:
				setQueueLimit(parameter);
				break;
		case MAX_BT_WARN:
				maxBufferMs = parameter;
				break;
		case MAX_BT_DROP:
				maxDuration = parameter;
				break;
		case OFFSET_TIME_IN:
				offsetTimeOut = -1;
				break;
		case OFFSET_TIME_OUT:
				offsetTimeReset = -1;
				break;
		}
	}

	void setQueueLimit(int useBytes) {
	}

	/**
	 * Only TSNET sinks accept a pin, and only for the listed subtypes. Every other sink type
	 * rejects every media type.
	 */
	private boolean isSupportedType(DSMediaType type) {
		switch (sinkType) {
		case TSNET:
				{ 	if (type.getSubType() != 60
						&& type.getSubType() != 124
						&& type.getSubType() != 125
						&& type.getSubType() != 127
						&& type.getSubType() != DSJUtils.subTypeFromFCC("AVC1")
						&& type.getSubType() != DSJUtils.subTypeFromFCC("avc1")
						&& type.getSubType() != DSJUtils.subTypeFromFCC("H264")
						&& type.getSubType() != DSJUtils.subTypeFromFCC("h264")
						&& type.getSubType() != 43
						&& type.getSubType() != 103
						&& type.getSubType() != 104
						&& type.getSubType() != 46
						&& type.getSubType() != 80
						&& type.getSubType() != 85
						&& type.getSubType() != 255) return false;
				}
				break;
		default:
				return false;
		}
		
		return true;
	}

	/**
	 * Parses the hex digits after '@' in toString. For example, "JSink@1b6d3586" gives 460141958.
	 * A value too large for an int, or any other parse error, gives a random ID below 10000.
	 * Without an '@', -1 is returned and recomputed on the next call.
	 */
	public int getID() {
		if (cachedId != -1) return cachedId;
		if (this.toString().indexOf("@") > 0) try { cachedId = Integer.parseInt(toString().substring(toString().indexOf("@")+1), 16); } catch (Exception e) { cachedId = (int)(Math.random() * 10000); }
		return cachedId;
	}
	
	/**
	 * Number of branches (video and audio) that the constructors built.
	 */
	final int getStreamCount() {
		return streamCount;
	}

	/**
	 * Empty hooks that subclasses override. In this class close, propertyChange and sampleReceived
	 * do nothing.
	 */
	public void close() 	{	}
	
	public void propertyChange(PropertyChangeEvent evt) {}

    public void sampleReceived(SampleBuffer buffer) {};	

    /**
     * Proxy bound to one event name. The inner listener forwards an event only when its type
     * exactly equals the owner's current eventMask. It reads the mask on each event, so later
     * changes apply. The sample is taken from the event's old value, and any exception, such as a
     * failed cast, is silently dropped.
     */
    final class SampleListener extends PropertyChangeListenerProxy {
    	SampleListener(String event, JSink owner) {
    		super(event, new PropertyChangeListener() {
        			private final JSink sink = owner;
        			public final void propertyChange (PropertyChangeEvent e) { 
        				if (DSJUtils.getEventType(e) != ((sink).eventMask)) return;
        				try {
        					DSSampleBuffer sampleBuf = (DSSampleBuffer)e.getOldValue();
            				(sink).sampleReceived((SampleBuffer)sampleBuf);
            			} catch (Exception ex) { } 
        			}
        		});
    	}
    }

	/**
	 * Runs only when both audioTiming and videoTiming are true. type must be 0 or 1, since it
	 * indexes slots 0 to 3.
	 */
	final void checkTimeStall(int type, int frameTime) {
		if (!audioTiming || !videoTiming) return;
		
		// A frame time that is unchanged and non-zero lets the stall count grow. A new value or 0
		// resets the slot for this type.
		if (frameTime != timeCounters[type] || frameTime == 0) timeCounters[type + 2] = 0;
		timeCounters[(type == 0) ? 3 : 2]++;

		// Warns on the 51st unchanged count and resets the counter, so the warning repeats about
		// every 51 samples while the stall lasts.
		if (videoTiming && timeCounters[2] > 50) { 
			fireEvent(new String[] {String.valueOf(getID()), "0", String.valueOf(STARVING), "warning - no change in video time"}, 157);
			timeCounters[2] = 0;
		}
		
		if (audioTiming && timeCounters[3] > 50) { 
			fireEvent(new String[] {String.valueOf(getID()), "1", String.valueOf(STARVING), "warning - no change in audio time"}, 157);
			timeCounters[3] = 0;
		}
		// Stores the current time for comparison on the next call of the same type.
		timeCounters[type] = frameTime;
	}

	static String[] parseCredentials(String url) {
		String[] out = null;

		try {
			if (url.indexOf("?username=") != -1) {
				out = new String[4];
				out[0] = url.substring(url.indexOf("?username=") + 10, url.indexOf("&password"));
				out[1] = url.substring(url.indexOf("password=") + 9);
				out[2] = url.substring(0, url.indexOf("?username="));
				out[3] = out[0] + ":" + out[1];
			}

			if (url.indexOf("@") != -1) {
				out = new String[4];
				// The user is the text between "://" and the next ':', and the password runs from
				// that ':' to '@'. A parse error is logged and may leave out partly filled.
				out[0] = url.substring(url.indexOf("://") + 3, url.indexOf(":", url.indexOf("://") + 3)	);
				out[1] = url.substring(url.indexOf(":", url.indexOf("://") + 3) + 1, url.indexOf("@") );
				out[2] = DSJUtils.parseURL(url, 0, "http://") + url.substring(url.indexOf("@") + 1);
				out[3] = out[0] + ":" + out[1];
			}
		}  catch (Exception e) { DSJUtils.logln(1, "error reading credentials: " + e.toString()); }

		return out;
	}


}

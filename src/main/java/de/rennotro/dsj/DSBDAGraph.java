/*
 * Drives a DirectShow graph for broadcast tuner (BDA) playback and ties it to an XML channel list.
 * Each constructor checks the network type, then calls buildGraph to pick decoders, read
 * oscillator values and build the native graph. It then loads the channel list and, unless told
 * not to, retunes to the last stored channel. Tuning, scanning, EPG reads and transport-stream
 * dumps go through native methods keyed by nativeHandle or devicePointer, so they need a graph
 * that was built. The parsed channel document xmlDocument is shared state: lookups add missing
 * network elements to it, and saveLastChannel and persistToXML write it back to channelListPath.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.sink.TSNetworkSink;
import de.rennotro.dsj.util.BitstreamParser;
import de.rennotro.dsj.util.MPEGProgram;
import de.rennotro.dsj.util.MPEGSource;
import de.rennotro.dsj.xml.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * <p>Video playback for BDA sources.</p>
 */
public class DSBDAGraph extends DSFiltergraph implements MPEGSource {

    /** Network type */
    public static final int DVBT = 0;
    /** Network type */
    public static final int DVBS = 1;
    /** Network type */
    public static final int DVBC = 2;
    /** Network type */
    public static final int ATSC = 3;


    /**
     * Codes 1 to 10 are numbered in sequence, and the M4T group carries on after the MT group ends
     * at 5.
     */
    public static final int BDA_MT_PAL = 1;
    
    public static final int BDA_MT_NTSC = 2;
    
    public static final int BDA_MT_PAL_NARROW = 3;
    
    public static final int BDA_MT_NTSC_NARROW = 4;
    
    public static final int BDA_MT_CUSTOM = 5;

	public static final int  BDA_M4T_PAL = 6;

	public static final int  BDA_M4T_NTSC = 7;

	public static final int  BDA_M4T_PAL_NARROW = 8;

	public static final int BDA_M4T_NTSC_NARROW = 9;

	public static final int BDA_M4T_CUSTOM = 10;


	/**
	 * NOT_SET is -1 and NOT_DEFINED is 0, so the named modulations run from 1 to 26.
	 */
	public static final int BDA_MOD_NOT_SET = -1;
	public static final int BDA_MOD_NOT_DEFINED = 0;

	/** 16-QAM */
	public static final int BDA_MOD_16QAM = 1;
	/** 32-QAM */
	public static final int BDA_MOD_32QAM = 2;
	/** 64-QAM */
	public static final int BDA_MOD_64QAM = 3;	
	/** 80-QAM */
	public static final int BDA_MOD_80QAM = 4;	
	/** 96-QAM */
	public static final int BDA_MOD_96QAM = 5;	
	/** 112-QAM */
	public static final int BDA_MOD_112QAM = 6;	
	/** 128-QAM */
	public static final int BDA_MOD_128QAM = 7;	
	/** 160-QAM */
	public static final int BDA_MOD_160QAM = 8;	
	/** 192-QAM */
	public static final int BDA_MOD_192QAM = 9;	
	/** 224-QAM */
	public static final int BDA_MOD_224QAM = 10;	
	/** 256-QAM */
	public static final int BDA_MOD_256QAM = 11;	
	/** 320-QAM */
	public static final int BDA_MOD_320QAM = 12;	
	/** 384-QAM */
	public static final int BDA_MOD_384QAM = 13;	
	/** 448-QAM */
	public static final int BDA_MOD_448QAM = 14;	
	/** 512-QAM */
	public static final int BDA_MOD_512QAM = 15;	
	/** 640-QAM */
	public static final int BDA_MOD_640QAM = 16;	
	/** 768-QAM */
	public static final int BDA_MOD_768QAM = 17;	
	/** 896-QAM */
	public static final int BDA_MOD_896QAM = 18;	
	/** 1024-QAM */
	public static final int BDA_MOD_1024QAM = 19;
	
	public static final int BDA_MOD_QPSK = 20;
	
	public static final int BDA_MOD_BPSK = 21;
	
	public static final int BDA_MOD_OQPSK = 22;

	public static final int BDA_MOD_8VSB = 23;
	
	public static final int BDA_MOD_16VSB = 24;
	
	public static final int BDA_MOD_ANALOG_AMPLITUDE = 25;

	/** Analog MOD */
	public static final int BDA_MOD_ANALOG_FREQUENCY = 26;

	/**
	 * One past the last modulation code, BDA_MOD_ANALOG_FREQUENCY (26).
	 */
	public static final int BDA_MOD_MAX = 27;
	
	/**
	 * Bit tested in dumpSITables; with table type 18 it switches on automatic EPG section parsing.
	 * It is neither final nor per-instance, so changing it affects every graph.
	 */
	public static int AUTO_PARSE = 0x0010;

	/**
	 * Indexed by the network type constants 0 to 3, which is why the constructors reject any other
	 * value before indexing.
	 */
	private static final String[] networkNames = {"DVBT", "DVBS", "DVBC", "ATSC"};
	/**
	 * Read from the native graph only when setup returns a mode of 0 or more; tuning, scanning and
	 * EPG calls pass it to native code.
	 */
	private long devicePointer;
	/** temp list for channels */
	private Vector channels;
	/** temp list for EPG events */
	private Vector epgEvents;
	/** one of DVBT, DVBS, DVBC, ATSC */
	private int networkType;
	/**
	 * Width of one frequency row in the int arrays built by buildChannelParams and passed by the
	 * scan methods; the native scan also receives the array length.
	 */
	private int valuesPerChannel = 8;
	/** name of the network type */
	private String networkName;
	/**
	 * Static, so setSatellite changes which DVBS frequency list readResourceText picks for every
	 * instance. An empty name matches no named list, and the first list is used.
	 */
	private static String satelliteName = "";
	/**
	 * Built from the XML at construction. It stays null if loading fails, because the constructors
	 * swallow that exception.
	 */
	private BDAChannelInfo[] channelList;
	/**
	 * Reused for every signal event, so listeners see the same array object refilled each time.
	 */
	private int[] sig = new int[4];
	
	/** oscillators & MPEG */
	private static int[] tuningParams = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	
	/**
	 * Set by saveLastChannel after a successful tune. setChannel compares against it to skip
	 * retuning to the same channel.
	 */
	private BDAChannelInfo currentChannel;

	/**
	 * Channel-list document loaded in buildGraph. It is null if loading failed, in which case the
	 * lookups that depend on it give nothing or throw.
	 */
	private org.w3c.dom.Document xmlDocument;
	private String channelListPath;

	/**
	 * Direct buffer that native code fills when the transport stream is intercepted.
	 */
	private java.nio.ByteBuffer dumpBuffer;
	/**
	 * dumpInserted records that the dump point was added once; dumpConnected records whether it
	 * currently writes to a file.
	 */
	private boolean dumpInserted, dumpConnected;

	/**
	 * True once dumpSITables enables auto-parsing. getEPG then returns events gathered by
	 * parseEpgTable instead of asking native code.
	 */
	private boolean sectionParsing;
	/**
	 * Set only after a constructor has finished building and channel loading.
	 */
	boolean ready2;
	/**
	 * Created on the first broadcast call; setChannel stops it when a tune changes the transport
	 * stream.
	 */
	private TSNetworkSink tsSink;
	/**
	 * Created by dumpSITables for type 18 and used by parseEpgTable to read table headers.
	 */
	private BitstreamParser bitstreamParser;

	/**
	 * Create a Directshow Filtergraph for playback from a BDA source.<br>
	 * Decoders are taken from dsj.xml, otherwise the streams are not rendered.
	 *
	 * @param networkType one of DVBS, DVBC, ATSC or DVBT
	 * @param creationFlags one of RENDER_FLAGS
	 * 	
	 */
	public DSBDAGraph(int networkType, int creationFlags, PropertyChangeListener l) throws DSJException {
		
		// Both constructors fail at once when the device enumeration is empty, before any native
		// graph is created.
		if(getBDADevices().length == 0) throw new DSJException("No BDA devices found", -10);
		if(l != null) addPropertyChangeListener(l);

		this.networkType = networkType;
		// networkType is assigned first, but a value outside 0-3 throws here, before networkNames
		// is indexed.
		if(this.networkType < 0 || networkType > 3) throw new DSJException("Invalid network type", -39);

		networkName = networkNames[networkType];

		// No decoders are passed in, so buildGraph takes both from dsj.xml or falls back to not
		// rendering.
		buildGraph(creationFlags, networkName, null, null);			
		try {
			// Channel loading and the last-channel restore are best-effort: any exception is
			// swallowed, so the graph stays usable with channelList possibly null.
			channelList = getChannelsFromXML(networkType);
			// When bit 0x200 of creationFlags is set, the stored last channel is not retuned.
			if((creationFlags & 0x200) == 0) loadLastChannel();
		} catch(Exception e) {}
		ready2 = true;
	}

	/**
	 * Create a Directshow Filtergraph for playback from a BDA source. A network type has to be specified, 
	 * decoders left null are taken from dsj.xml, otherwise the streams are not rendered.
	 *
	 * @param networkType one of DVBS, DVBC, ATSC or DVBT
	 * @param creationFlags one of the RENDER_FLAGS
	 *
	 */
	public DSBDAGraph(int networkType, int creationFlags, DSFilterInfo videoStd, DSFilterInfo audioStd, PropertyChangeListener l) throws DSJException {
		
		// Same sequence as the other constructor, except that callers may supply decoders and only
		// the null ones are looked up in dsj.xml.
		if(getBDADevices().length == 0) throw new DSJException("No BDA devices found", -10);
		if(l != null) addPropertyChangeListener(l);
		
		this.networkType = networkType;
		if(this.networkType < 0 || networkType > 3) throw new DSJException("Invalid network type", -39);

		networkName = networkNames[networkType];

		buildGraph(creationFlags, networkName, videoStd, audioStd);			
		try {
			channelList = getChannelsFromXML(networkType);
			if((creationFlags & 0x200) == 0) loadLastChannel();
		} catch(Exception e) {}
		ready2 = true;
	}
	
	/**
	 * Configures and builds the native graph, then chooses one of several startup paths from the
	 * mode value returned by setupBDAGraph. Failure to initialise marks the graph disposed and
	 * throws, so callers never get a half-built instance.
	 */
	private void buildGraph(int creationFlags, String networkName, DSFilterInfo videoStd, DSFilterInfo audioStd) throws DSJException {

		type = 6;
		// Bit 0x40000 is always added to the caller's flags before they are applied; outFlags
		// records the result.
		int flags = applyFlags(creationFlags | 0x40000);
		outFlags = flags;
		
		// Decoder lookup runs only when a decoder is missing. A missing element, a bad name or a
		// null lookup result all fall back to doNotRender, so the graph builds without that
		// stream.
		if(videoStd == null || audioStd == null) {
			org.w3c.dom.Node classNode = de.rennotro.dsj.DSEnvironment.getClassNode("DSBDAGraph", xmlSetup);
			
			if(videoStd == null) {
				try {
					videoStd = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(classNode, "mpegdecoder", null, false).getAttribute("name"));
				} catch(Exception e) {
					videoStd = DSFilterInfo.doNotRender();
				}
				if(videoStd == null) videoStd = DSFilterInfo.doNotRender();
			}

			if(audioStd == null) {
				try {
					audioStd = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(classNode, "audiodecoder", null, false).getAttribute("name"));
				} catch(Exception e) {
					audioStd = DSFilterInfo.doNotRender();
				}
				if(audioStd == null) audioStd = DSFilterInfo.doNotRender();
			}
		}		
		
		// The channel list is loaded before setup so the DVBS branch below can read oscillator
		// values from it. A load failure leaves xmlDocument null, which the following try blocks
		// tolerate.
		try {
			xmlDocument = loadChannelXml();
		} catch(Exception e) {}

		// Only DVBS reads the three oscillator and switch attributes into tuningParams[0..2]. A
		// missing or non-numeric attribute keeps the earlier value, which may be left over from
		// another instance because the array is static.
		if(networkType == DVBS) {
			try {
				org.w3c.dom.Element e = (org.w3c.dom.Element)readResourceText("DVBS");
				tuningParams[0] = Integer.parseInt(e.getAttribute("lowOscillator"));
				tuningParams[1] = Integer.parseInt(e.getAttribute("highOscillator"));
				tuningParams[2] = Integer.parseInt(e.getAttribute("LNBSwitch"));	
			} catch(Exception e) {}
		}

		try {
			nativeHandle = initInstance(6);
			setName(String.valueOf(nativeHandle));

			initializeGraph(nativeHandle, DSEnvironment.getRequestedLevel());
			// mode is negative on failure. Otherwise its bits and the mode flags select the
			// startup path below.
			mode = setupBDAGraph(nativeHandle, flags, networkName, networkType, videoStd, audioStd, tuningParams);
			if(mode >= 0) devicePointer = getNativeDevicePointer(nativeHandle, 0);
		} catch (Exception e) {
			disposed = true;
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		
		if(mode < 0) {
			disposed = true;
			// Codes below -1000 are formatted as hexadecimal HRESULTs; smaller negative codes are
			// shown in decimal.
			if(mode < -1000) throw new DSJException("DSBDAGraph, constructor failed, errorCode: "+DSJException.hresultToHexString(mode), mode);
			else throw new DSJException("DSBDAGraph, constructor failed, errorCode: "+mode, mode);
		}

		// Bit 2 in mode turns audio delivery off and clears bit 2 in outFlags. Bit 8 also turns it
		// off and fires event -15 with type 12.
		if((mode & 2) != 0) {
			deliverAudio = false;
			outFlags = flags ^ 2;
		}
		if((mode & 8) != 0) {
			deliverAudio = false;
			this.fireEventPlain(-15, 12);
		}
		if(deliverAudio) {
			try {
				audioStream = new DSAudioStream();
			} catch(Exception e) {
				deliverAudio = false;
				throw new DSJException("error in dll, can't deliver audio.", -20);
			}
		}
		// Mode 1 is handled as audio-only with a fixed 400x0 size. It and the mode flag paths
		// return early, skipping the buffer wait and the render thread.
		if(mode == 1) {
			audioOnly = true;
			width = 400;
			height = 0;
			getMovieInfo(nativeHandle, infos);
			initGraph(nativeHandle);
			active = true;
			return;
		} else if(mode4Flag) {
			getMovieInfo(nativeHandle, infos);
			initGraph(nativeHandle);
			active = true;
			return;

		} else if(mode6Flag || mode5Flag || evrMode) {
			refreshFormat();
			getMovieInfo(nativeHandle, infos);
			setupDisplay();
			initGraph(nativeHandle);
			active = true;
			return;
		}

		// Polls every 50 ms until native code reports a non-zero buffer size, which is needed
		// before refreshFormat can read the format. It blocks for as long as the size stays zero;
		// an interrupt ends the wait early.
		try {
			while(getBufferSize(nativeHandle) == 0) {
				Thread.currentThread().sleep(50);
			}
		} catch (Exception e) {
		}

		refreshFormat();
		getMovieInfo(nativeHandle, infos);
		setupDisplay();
		
		initGraph(nativeHandle);
		active = true;
		
		// The render thread is started only for plain rendering, mode0Flag or component mode.
		if((plainRender != false) || mode0Flag || componentMode) startRenderThread();
	}
		
	final void clearNativeHandle() {
		nativeHandle = -1;
	}

	final long getNativeHandle() {
		return nativeHandle;
	}
	
	/*
	 * set the MPEG type passed to the native graph setup
	 */
	public static void setMPEGType(int standard, int  xPct, int yPct) {
		tuningParams[8] = standard;
		if(standard > 3) {
			tuningParams[9] = xPct;
			tuningParams[10] = yPct;
		}
	}
	
	/**
	 * Returns the DSEnvironment filter list for category 23. An empty result makes both
	 * constructors throw.
	 */
	public static DSFilterInfo[] getBDADevices() {
		return DSEnvironment.getFilters(23);
	}
		
	/**
	 * Tune to the given channel.
	 *
	 * @return true if the channel has been tuned to, false if it is invalid or already current.
	 */
	public boolean setChannel(BDAChannelInfo info) throws DSJException {
		if(!active || devicePointer < 0) throw new DSJException("Graph not active", -2);
		
		if(info.getSID() < 0) return false;
		if(currentChannel != null) {
			if(info.equals(currentChannel)) return false;
		}
		// A running broadcast sink is stopped before switching to a different transport stream
		// (TSID); a program change within the same stream keeps it running.
		if(tsSink != null) {
			if(info.getTSID() != currentChannel.getTSID()) tsSink.stop(false);
		}
		
		boolean result = tuneToChannel(devicePointer, info);
			
		if(result) {
			saveLastChannel(info);
			return true;
		} else {
			throw new DSJException("DSBDA - can't get channel", -103);
		}
	}
	
	/**
	 * The first call creates the network sink and intercepts the transport stream with the same
	 * flags; later calls only reconfigure the sink. Errors are printed, not passed to the caller.
	 */
	public void broadcast(String fileName, MPEGProgram[] programs, int flags) throws Exception {
		try {
			if(tsSink == null) {
				tsSink = new TSNetworkSink(this, fileName, programs, flags);
				interceptTransportStream(flags);
			} else tsSink.reconfigure(fileName, programs, flags);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans every frequency row from the channel-list XML through native code. The shared channels
	 * vector is cleared first, so results from an earlier scan are dropped.
	 */
	public BDAChannelInfo[] performChannelScan(int flags) throws DSJException {
		if(!active || devicePointer < 0) throw new DSJException("Graph not active", -2);
		if(channels == null) channels = new Vector();
		channels.removeAllElements();

		int[] channelIniParams = buildChannelParams();

		getChannels(devicePointer, flags, channels, channelIniParams, channelIniParams.length);

		int len = channels.size();
		// Walks backwards so removing an entry does not shift entries not yet checked. Entries
		// with SID -1 are dropped.
		for(int i = len-1; i >= 0; i--) {
			BDAChannelInfo s = (BDAChannelInfo)channels.get(i);
			if(s.getSID() == -1) channels.remove(i);
		}
		BDAChannelInfo[] bc = new BDAChannelInfo[channels.size()];
		channels.toArray(bc);
		return bc;
	}
	
	/**
	 * Enables or disables listening for EPG event tables in the transport stream.
	 */
	public void enableEPG(boolean flag) {
		nativeSetParameter(getID(), -1, 1, flag ? 1 : 0);
	}

	/**
	 * Reports progress as event type 13 with the current count. The total is sent as type 14 only
	 * when it is positive.
	 */
	void channelScanNotify(int total, int current) {
		fireEventPlain(current, 13);
		if(total > 0) fireEventPlain(total, 14);
	}
	
	/**
	 * A set top bit marks a packed value. For example 0x80123456 becomes 0x00123456, giving sig =
	 * {18, 52, 1, 0} (bits 16-31, bits 8-15, bit 1, bit 0). Any other value goes into sig[1] with
	 * the other slots zero, so 75 gives {0, 75, 0, 0}.
	 */
	void signalStrengthNotify(int strength) {
		for(int i = 0; i < sig.length; i++) sig[i] = 0;
		if((strength & 0x80000000) != 0) {
			strength ^= 0x80000000; 
			sig[0] = (strength >> 16) & 0xffff;
			sig[1] = (strength >> 8) & 0xff;
			sig[2] = (strength >> 1) & 1;
			sig[3] = strength & 1;
		} else sig[1] = strength;
		
		fireEventObject(sig, 15, 2);
	}

	/**
	 * Scan a specific channel.
	 * 
	 * @return a BDAChannelInfo containing scan results or null.
	 */

	public BDAChannelInfo scanChannel(int freq, int param0, int param1, int mode) {
		return scanChannel(new int[]{freq, -1, -1, -1, param0, param1, 0, 0}, mode);
	}
	
	/**
	 * Scan a specific channel.
	 * 
	 * @return a BDAChannelInfo containing scan results or null.
	 */

	public BDAChannelInfo scanChannel(int[] params, int mode) {
		if(channels == null) channels = new Vector();
		channels.removeAllElements();

		getChannels(devicePointer, mode, channels, params, params.length);
		if(channels.size() == 0) return null;
		
		BDAChannelInfo[] bc = new BDAChannelInfo[channels.size()];
		channels.toArray(bc);
		// no frequency and no tuning parameter given: add an empty stream
		if(params[0] == -1 && params[4] == -1) bc[0].addStream(0, 0, 0);
		return bc[0];
	}

	/**
	 * Scan a specific transponder.
	 *
	 * @return all channels found on a specific transponder or null.
	 */
	public BDAChannelInfo[] scanTransponder(int frequency, int p1, int p2, int flags) {
		return scanTransponder(new int[]{frequency, -1, -1, -1, p1, p2, 0, 0}, flags);
	}
	
	/**
	 * Scan a specific transponder.
	 * 
	 * @return all channels found on a specific transponder or null.
	 */
	public BDAChannelInfo[] scanTransponder(int[] params, int flags) {
		if(channels == null) channels = new Vector();
		channels.removeAllElements();

		getChannels(devicePointer, flags, channels, params, params.length);
		
		if(channels.size() == 0) return null;
		
		BDAChannelInfo[] bc = new BDAChannelInfo[channels.size()];
		channels.toArray(bc);
		return bc;
	}
	
	/**
	 * Interrupts a running channel scan.
	 */
	public void interruptScan() {
		nativeSetParameter(getID(), -1, 5, 0);
	}
	
	/**
	 * Reads the channel-list path from the channellist element of dsj.xml and parses that file
	 * with external entities switched off. Parse failures are printed and null is returned; only
	 * an empty path throws.
	 */
	private org.w3c.dom.Document loadChannelXml() throws DSJException {
		org.w3c.dom.Node classNode = de.rennotro.dsj.DSEnvironment.getClassNode("DSBDAGraph", de.rennotro.dsj.DSEnvironment.getXMLSetup());
		Element chanList = XMLUtils.getElement(classNode, "channellist", -1, true);
	
		String path = chanList.getAttribute("file");
		if(path == null || path.length() == 0) throw new DSJException("Path to channel list is empty in dsj.xml", -605);

		org.w3c.dom.Document xmlDocument = null;
		javax.xml.parsers.DocumentBuilderFactory dbf = null;
		javax.xml.parsers.DocumentBuilder bp = null;
   		try {
			// channelListPath is set before parsing, so later saves target this file even when
			// parsing failed.
			channelListPath = new File(path).getAbsolutePath();
   		    dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
   		    bp = dbf.newDocumentBuilder();
   			xmlDocument = bp.parse(new File(path).getAbsoluteFile());
   		} catch(org.xml.sax.SAXParseException spe) {
		    spe.printStackTrace();
   		} catch(Exception e) {
		    e.printStackTrace();
   		}
		return xmlDocument;
	}

	/**
	 * Persist this transport stream's network/channel config to file.
	 */
	public void persistToXML(int netId, BDAChannelInfo[] channels) throws DSJException {
		Element fList = (Element)readResourceText(networkNames[netId]);
		org.w3c.dom.NodeList freqs = fList.getElementsByTagName("frequency");

		for(int freqLoop = 0; freqLoop < channels.length; freqLoop++) {
			BDAChannelInfo ch = channels[freqLoop];
			org.w3c.dom.Element freq = null;

			// search frequency
			for(int i = 0; i < freqs.getLength(); i++) {
				try {
					Element e = (Element)freqs.item(i);
					if(e.getAttribute("khz").equalsIgnoreCase(String.valueOf(ch.getFrequency()))) {
						freq = (Element)freqs.item(i);
						break;
					}
				} catch(Exception exx) {}
			}
			// A channel whose frequency is not in the list gets a new frequency element, which
			// later channels of the same frequency will not find because freqs was read before the
			// loop.
			if(freq == null) freq = (Element)XMLUtils.createElement(fList, "frequency");
			if(!freq.hasAttribute("khz")) freq.setAttribute("khz", String.valueOf(ch.getFrequency()));
			if(!freq.hasAttribute("ChID")) freq.setAttribute("ChID", String.valueOf(ch.getChannelNumber()));
			if(!freq.hasAttribute("provider")) freq.setAttribute("provider", ch.getProvider());
			if(!freq.hasAttribute("PID")) freq.setAttribute("PID", String.valueOf(ch.getPID()));
			if(!freq.hasAttribute("TSID")) freq.setAttribute("TSID", String.valueOf(ch.getTSID()));

			// search stream
			org.w3c.dom.NodeList streams = freq.getElementsByTagName("stream");
			org.w3c.dom.Element stream = null;

			for(int i = 0; i < streams.getLength(); i++) {
				try {
					Element e = (Element)streams.item(i);
					if(e.getAttribute("SID").equalsIgnoreCase(String.valueOf(ch.getSID()))) {
						stream = (Element)streams.item(i);
						break;
					}
				} catch(Exception exx) {}
			}
			if(stream == null) stream = (Element)XMLUtils.createElement(freq, "stream");
			if(!stream.hasAttribute("name")) stream.setAttribute("name", ch.getProgramName());
			if(!stream.hasAttribute("SID")) stream.setAttribute("SID", String.valueOf(ch.getSID()));

			// The service type is always written, so a rescan updates it even on an existing
			// stream.
			stream.setAttribute("type", String.valueOf(ch.getServiceType()));

			try {
			// One attribute per stream spec, named by its type name and holding its PID. A channel
			// with no stream specs is skipped by the caught NullPointerException.
			for(int j = 0; j < ch.getStreamSpecs().size(); j++) {
				BDAChannelInfo.StreamSpec cs = (BDAChannelInfo.StreamSpec)ch.getStreamSpecs().get(j);
				
				stream.setAttribute(cs.getTypeName(), String.valueOf(cs.pid));
			}
			} catch(NullPointerException npe) {}
		}
		// The write goes to channelListPath even though the list came from readResourceText; both
		// belong to the same document.
		XMLUtils.saveDocument(xmlDocument, channelListPath);
	}

	/**
	 * Records info as current before touching XML, so currentChannel is updated even if saving
	 * fails. The frequency, SID and network name go into the last element for this network type,
	 * and the document is written to disk on every call.
	 */
	public void saveLastChannel(BDAChannelInfo info) {
	
		try {
			currentChannel = info;
			org.w3c.dom.Element lastC = XMLUtils.getElement(xmlDocument.getDocumentElement(), "lastChannel", -1, true);
			org.w3c.dom.Element lC = XMLUtils.getElement(lastC, "last", networkType, true);
		
			lC.setAttribute("khz", String.valueOf(info.getFrequency()));
			lC.setAttribute("SID", String.valueOf(info.getSID()));
			lC.setAttribute("network", networkName);
		
			XMLUtils.saveDocument(xmlDocument, channelListPath);
		} catch(Exception e) {
			e.printStackTrace();
			System.out.println("DSBDAGraph: Could not save channel");
		}
	}

	/**
	 * Restores the stored channel for this network: it finds the last element whose network
	 * attribute matches, rebuilds a BDAChannelInfo from the frequency list, and tunes to it. Any
	 * failure silently leaves the graph untuned.
	 */
	public void loadLastChannel() {
		
		// a last channel stored as attributes of "lastChannel" is converted to a "last" child
	
		try {
			Element lastC = XMLUtils.getElement(xmlDocument.getDocumentElement(), "lastChannel", -1, false);

			if(lastC.hasAttribute("network")) {
				Element conv = XMLUtils.createElement(lastC, "last", networkType);
				conv.setAttribute("khz", lastC.getAttribute("khz"));
				conv.setAttribute("SID", lastC.getAttribute("SID"));
				conv.setAttribute("network", lastC.getAttribute("network"));
				try {
					lastC.removeAttribute("network");
					lastC.removeAttribute("SID");
					lastC.removeAttribute("khz");
				} catch(Exception ex) {}
			}

			// Only the first last element whose network matches networkName is used; none found
			// means nothing to restore.
			org.w3c.dom.NodeList lastChannels = lastC.getElementsByTagName("last");
			Element lC = null;

			for(int i = 0; i < lastChannels.getLength(); i++) {
				if(((Element)lastChannels.item(i)).getAttribute("network").equalsIgnoreCase(networkName)) {
					lC = (Element)lastChannels.item(i);
					break;
				}
			}
			if(lC == null) return;
			
			BDAChannelInfo last = new BDAChannelInfo();
			last.freq = XMLUtils.getAttValue_int(lC, "khz");
			last.SID = XMLUtils.getAttValue_int(lC, "SID");
			String nwt = lC.getAttribute("network");
			if(!nwt.equalsIgnoreCase(networkName)) return;

			// Every lookup below is keyed by frequency and returns -1 when that frequency is
			// missing from the list. DVBT and ATSC read bandwidth; the others read symbolrate.
			last.TSID = getChannelIntValue(nwt, last.freq, "TSID"); 
			if(nwt.equalsIgnoreCase("DVBT") || nwt.equalsIgnoreCase("ATSC")) {
				last.bandwidth = getChannelIntValue(nwt, last.freq, "bandwidth");
				if(nwt.equalsIgnoreCase("ATSC")) last.network = 3;
			} else {
				last.symbolrate = getChannelIntValue(nwt, last.freq, "symbolrate");
			}

			if(nwt.equalsIgnoreCase("DVBS")) {
				last.network = 1;
				last.TSID = getChannelIntValue(nwt, last.freq, "TSID");
				last.FEC = getChannelIntValue(nwt, last.freq, "FEC");
				last.polarization = getChannelIntValue(nwt, last.freq, "polarization");
			} else if(nwt.equalsIgnoreCase("DVBC")) last.network = 2;
			
			last.name = getChannelStringValue(nwt, last.freq, "name", last.SID);
			last.provider = getChannelStringValue(nwt, last.freq, "provider", last.SID);

			// Stream types 0, 1 and 3 are added with the PIDs of the Video, Audio and Data
			// attributes. A missing attribute yields PID 0 rather than skipping the stream.
			try {last.addStream(0, getChannelStreamInt(nwt, last.freq, "Video", last.SID), 0);} catch(Exception cse) {};
			try {last.addStream(1, getChannelStreamInt(nwt, last.freq, "Audio", last.SID), 0);} catch(Exception cse) {};
			try {last.addStream(3, getChannelStreamInt(nwt, last.freq, "Data", last.SID), 0);} catch(Exception cse) {};	

			DSJUtils.logln(2, "loading last channel: "+last);		
			// Goes through setChannel, so a successful restore also rewrites the same last channel
			// to disk.
			setChannel(last);
	
		} catch(Exception ex) {}
	}
	
	/**
	 * A channel restored from XML may lack a program name; in that case the first channelList
	 * entry with the same SID replaces it. For example, a restored SID 28006 without a name
	 * becomes the listed entry for 28006. This needs channelList to be non-null.
	 */
	public BDAChannelInfo getCurrentChannel() {
		if(currentChannel == null) return null;
		if(currentChannel.getProgramName() == null) {
			for(int i = 0; i < channelList.length; i++) {
				if(currentChannel.getSID() == channelList[i].getSID()) {
					currentChannel = channelList[i];
					break;
				}
			}
		}
		return currentChannel;
	}
	
	/**
	 * Builds the flat scan input: 8 ints per frequency element. Slot 0 holds kHz, 1 SID, 2 TSID, 3
	 * FEC (DVBS), 4 bandwidth (DVBT) or symbol rate (DVBS, DVBC), 5 polarization (DVBS), 6
	 * modulation (DVBC) and 7 stays 0. With 3 frequencies the array has 24 ints and the third row
	 * starts at index 16.
	 */
	private int[] buildChannelParams() {
		
		Element n = (Element)readResourceText(networkName);
		org.w3c.dom.NodeList channels = n.getElementsByTagName("frequency");
		
		int[] params = new int[valuesPerChannel * channels.getLength()];
		
		for(int i = 0; i < channels.getLength(); i++) {

			params[(i * valuesPerChannel)] = XMLUtils.getAttValue_int((Element)channels.item(i), "khz");
						
			if(networkType == DVBT) {
				params[(i * valuesPerChannel) + 4] = XMLUtils.getAttValue_int((Element)channels.item(i), "bandwidth");
			} else if(networkType == DVBS) {
				params[(i * valuesPerChannel) + 3] = XMLUtils.getAttValue_int((Element)channels.item(i), "FEC");
				params[(i * valuesPerChannel) + 4] = XMLUtils.getAttValue_int((Element)channels.item(i), "symbolrate");
				params[(i * valuesPerChannel) + 5] = XMLUtils.getAttValue_int((Element)channels.item(i), "polarization");
			} else if(networkType == DVBC) {
				params[(i * valuesPerChannel) + 4] = XMLUtils.getAttValue_int((Element)channels.item(i), "symbolrate");
				params[(i * valuesPerChannel) + 6] = XMLUtils.getAttValue_int((Element)channels.item(i), "modulation");
			}
			
			params[(i * valuesPerChannel) + 1] = XMLUtils.getAttValue_int((Element)channels.item(i), "SID");
			params[(i * valuesPerChannel) + 2] = XMLUtils.getAttValue_int((Element)channels.item(i), "TSID");
		} 
		return params;
	}

	/**
	 * Creates one BDAChannelInfo per stream element under each frequency, so a frequency with two
	 * streams yields two entries. It returns null when the network node is missing or no
	 * frequencies can be found even after falling back to the ini file.
	 */
	public BDAChannelInfo[] getChannelsFromXML(int networkType) {
	
		Vector classParams = new Vector();
		org.w3c.dom.Node network = getNetworkNode(networkNames[networkType]);
		if(network == null) return null;
		org.w3c.dom.NodeList channels;
		
		Element n = (Element)readResourceText(networkNames[networkType]);
		channels = n.getElementsByTagName("frequency");
		// An empty list with an ini element is filled once from that ini file.
		if(channels.getLength() == 0) {
			org.w3c.dom.NodeList ini = n.getElementsByTagName("ini");
			if(ini == null || ini.getLength() == 0) return null;
			
			channels = loadFrequenciesFromIni(((org.w3c.dom.Element)ini.item(0)).getAttribute("file"), n);
			if(channels == null || channels.getLength() == 0) return null;
		}
			
		for(int c = 0; c < channels.getLength(); c++) {
			Element channel = (Element)channels.item(c);
			
			org.w3c.dom.NodeList streams = channel.getElementsByTagName("stream");
			for(int s = 0; s < streams.getLength(); s++) {
				Element as = (Element)streams.item(s);
				
				// Per network: DVBT puts bandwidth in s1; DVBS puts symbol rate, polarization and
				// qam (modulation when qam is 0 or less) in s1-s3; DVBC puts symbol rate and
				// qam/modulation in s1 and s3. ATSC leaves all three at -1.
				int s1 = -1;
				int s2 = -1;
				int s3 = -1;
				if(networkType == DVBT) {
					s1 = XMLUtils.getAttValue_int(channel, "bandwidth");
				} else if(networkType == DVBS) {
					s1 = XMLUtils.getAttValue_int(channel, "symbolrate");
					s2 = XMLUtils.getAttValue_int(channel, "polarization");
					s3 = XMLUtils.getAttValue_int(channel, "qam");
					if(s3 <= 0) s3 = XMLUtils.getAttValue_int(channel, "modulation");
				} else if(networkType == DVBC) {
					s1 = XMLUtils.getAttValue_int(channel, "symbolrate");
					s3 = XMLUtils.getAttValue_int(channel, "qam");
					if(s3 <= 0) s3 = XMLUtils.getAttValue_int(channel, "modulation");
				}

				// The int array order is ChID, kHz, SID, TSID, FEC, s1, s2, s3, network type. The
				// channel-level values repeat for every stream of the same frequency.
				classParams.add( new BDAChannelInfo( 
					as.getAttribute("name"), 
					channel.getAttribute("provider"), 
					new int[] {
						XMLUtils.getAttValue_int(channel, "ChID"),
						XMLUtils.getAttValue_int(channel, "khz"),
						XMLUtils.getAttValue_int(as, "SID"),
						XMLUtils.getAttValue_int(channel, "TSID"),
						XMLUtils.getAttValue_int(channel, "FEC"),
						s1, s2, s3, networkType
			}));
			}
		}
		BDAChannelInfo[] bci = new BDAChannelInfo[classParams.size()];
		classParams.toArray(bci);
		return bci;
	}
	
	/**
	 * Picks the frequencies element of a network. With several lists, DVBS uses the one named like
	 * satelliteName and otherwise the first; other networks always use the first. When there are
	 * none, an empty element is created, so callers get an element rather than null.
	 */
	private org.w3c.dom.Node readResourceText(String network) {
		Element net = (Element)getNetworkNode(network);

		org.w3c.dom.NodeList freqLists = net.getElementsByTagName("frequencies");

		if(freqLists.getLength() > 1) {
			if(network.equalsIgnoreCase("DVBS")) {
				int slot = 0;
				for(int gs = 0; gs < freqLists.getLength(); gs++) {
					if(((Element)freqLists.item(gs)).getAttribute("name").equalsIgnoreCase(satelliteName)) {
						slot = gs;
						return freqLists.item(gs);
					}
				}
				return freqLists.item(slot);
			} else {
				return freqLists.item(0);
			}

		} else if(freqLists.getLength() == 1) {
			return freqLists.item(0);
		} 
		return XMLUtils.createElement(net, "frequencies");
	}
	
	/**
	 * Finds the network element with a case-insensitive name match under the first networks
	 * element, creating it when absent. It returns null when the document or networks element is
	 * missing, because the exception is swallowed.
	 */
	private org.w3c.dom.Node getNetworkNode(String network) {
		org.w3c.dom.Node rN = null;
		try {
			org.w3c.dom.NodeList networks = xmlDocument.getDocumentElement().getElementsByTagName("networks");
			org.w3c.dom.Node networksNode = networks.item(0);
			org.w3c.dom.NodeList list = ((org.w3c.dom.Element)networksNode).getElementsByTagName("network");
			for(int i = 0; i < list.getLength(); i++) {
				if(((Element)list.item(i)).getAttribute("name").equalsIgnoreCase(network)) {
					rN = list.item(i);
					break;
				}
			}
			if(rN == null) {
				Element e = XMLUtils.createElement(networksNode, "network");
				rN = e;
				e.setAttribute("name", network);
			}
		} catch(Exception e) {}
		return rN;
	}
	
	/**
	 * Returns the attribute aN of the first frequency whose kHz equals freq, or -1 when no
	 * frequency matches.
	 */
	private int getChannelIntValue(String network, int freq, String aN) {
	
		getNetworkNode(network);
		int k = -1;
	
		org.w3c.dom.NodeList channels = ((Element)readResourceText(network)).getElementsByTagName("frequency");
		for(int c = 0; c < channels.getLength(); c++) {
			Element el = (Element)channels.item(c);
			int ch = XMLUtils.getAttValue_int(el, "khz");
			if(ch == freq) {
				k = (int)XMLUtils.getAttValue_int(el, aN);
				break;
			}
		}
		return k;
	}
	
	/**
	 * For "name" it reads the stream with the given SID; otherwise it reads the frequency
	 * attribute. Matching continues past the first hit, so the last matching frequency wins, and
	 * null means no match.
	 */
	private String getChannelStringValue(String network, int freq, String aN, int sid) {
	
		getNetworkNode(network);
		String k = null;
	
		org.w3c.dom.NodeList channels = ((Element)readResourceText(network)).getElementsByTagName("frequency");
		for(int c = 0; c < channels.getLength(); c++) {
			Element el = (Element)channels.item(c);
			int ch = XMLUtils.getAttValue_int(el, "khz");
			if(ch == freq) {
				if(aN.equalsIgnoreCase("name")) {
					org.w3c.dom.NodeList streams = el.getElementsByTagName("stream");
					for(int s = 0; s < streams.getLength(); s++) {
						if(XMLUtils.getAttValue_int(((Element)streams.item(s)), "SID") == sid) {
							k = ((Element)streams.item(s)).getAttribute(aN);
							break;
						}
					}
				} else {
					k = el.getAttribute(aN);
				}
			}
		}
		return k;
	}

	/**
	 * Returns the integer attribute aN of the stream with the given SID under the matching
	 * frequency. It returns 0 when nothing matches or the value is missing or non-numeric.
	 */
	private int getChannelStreamInt(String network, int freq, String aN, int sid) {
	
		getNetworkNode(network);
		int k = 0;
	
		org.w3c.dom.NodeList channels = ((Element)readResourceText(network)).getElementsByTagName("frequency");
		for(int c = 0; c < channels.getLength(); c++) {
			Element el = (Element)channels.item(c);
			int ch = XMLUtils.getAttValue_int(el, "khz");
			if(ch == freq) {
				org.w3c.dom.NodeList streams = el.getElementsByTagName("stream");
				for(int s = 0; s < streams.getLength(); s++) {
					if(XMLUtils.getAttValue_int(((Element)streams.item(s)), "SID") == sid) {
						try {
							k = Integer.valueOf(((Element)streams.item(s)).getAttribute(aN)).intValue();
						} catch(Exception ex) {}
						break;
					}
				}
			}
		}
		return k;
	}
	
	/**
	 * Imports transponders from an ini file into root. The "0=" entry after the [DVB] header gives
	 * the count, and entries "1=", "2=" and so on hold comma-separated values. For example
	 * "1=11836,H,27500,..." adds khz 11836000, polarization 0 and symbolrate 27500, with the
	 * fourth field as FEC. The ini element is then removed and the setup saved, so the import runs
	 * once.
	 */
	private static org.w3c.dom.NodeList  loadFrequenciesFromIni(String ini, org.w3c.dom.Node root) {
		try {
			FileInputStream fis = new FileInputStream(new File(ini).getAbsoluteFile());
			byte[] buf = new byte[fis.available()];
			fis.read(buf, 0, fis.available());
			String s = new String(buf);
			int channelNr;

			int idx = s.indexOf("0=", s.indexOf("[DVB]")) + 2;
			int idx2 = idx;
			
			// the transponder count ends at the first control character
			while((buf[idx2++] & 0xff) >= 32) {}
			
			// The count is the text from after "0=" up to and including the first byte below 32,
			// trimmed. If this step fails, the whole import returns null.
			channelNr = Integer.parseInt(s.substring(idx, idx2).trim());
			
			int pos = idx2;
			String frequency;
			
			for(int i = 0; i < channelNr; i++) {
				String si = String.valueOf(i+1);
				String next = String.valueOf(i+2);
				try {
					// Each entry runs from "i=" to "i+1=". The last entry has no successor, so the
					// catch takes the rest of the file.
					frequency = s.substring(s.indexOf(si+"=", pos), s.indexOf(next+"=", pos)); 
				} catch(Exception e) {
					frequency = s.substring(s.indexOf(si+"=", pos));
				}
				
				// Moves the search start near the end of this entry so the next lookup begins
				// after it.
				pos += frequency.length()-1;

				try {
					String[] values = frequency.split(",");
					Element aTransponder = (Element)XMLUtils.createElement(root, "frequency", -1);
					aTransponder.setAttribute("khz", values[0].substring(values[0].indexOf("=") + 1) + "000");
					// Only "H" (any case) gives polarization 0; every other letter gives 1.
					aTransponder.setAttribute("polarization", values[1].equalsIgnoreCase("H") ? "0" : "1");
					aTransponder.setAttribute("symbolrate", values[2]);
					aTransponder.setAttribute("FEC", values[3]);
				} catch (Exception ex) {}
			}
			XMLUtils.removeElement(root, "ini", -1, false);
			DSEnvironment.saveSetup();

			return ((Element)root).getElementsByTagName("frequency");
		} catch(Exception e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	/**
	 * Only the name is stored; the other two arguments are not used here.
	 */
	public static void setSatellite(String name, int municipality, int lnbIndex) {
		satelliteName = name;
	}

	/**
	 * Without section parsing it pulls events from native code, returns them and clears the
	 * vector, then labels each with a program name from channelList by TSID and SID. With section
	 * parsing it returns a snapshot of what parseEpgTable collected and keeps it; if nothing was
	 * collected yet it returns null.
	 */
	public EPGData[] getEPG() {
		
		if(!sectionParsing) {
			if(epgEvents == null) epgEvents = new Vector();
			nativeGetEPG(getNativeDevicePointer(nativeHandle, 0), epgEvents);
		} else if(epgEvents == null) return null;

		EPGData[] epg = new EPGData[epgEvents.size()];
		epgEvents.toArray(epg);
		
		if(sectionParsing) return epg;

		epgEvents.removeAllElements();

		try {
			if(channelList != null) {
				for(int i = 0; i < epg.length; i++) {
					try {
						// The TSID is the second colon-separated field of program and the SID the
						// third field of descID; events that do not parse keep their name unset.
						int tsid = new Integer(epg[i].program.split(":")[1]).intValue();
						int sid = new Integer(epg[i].descID.split(":")[2]).intValue();
	
						for(int j = 0; j < channelList.length; j++) {
							if(channelList[j].getTSID() == tsid && channelList[j].getSID() == sid) {
								epg[i].setProgramName(channelList[j].getProgramName());
								break;
							}
						}
					} catch(Exception e) {}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return epg;
	}
	
	/**
	 * Returns the EPG events of the current channel, sorted by start time.
	 */
	public EPGData[] getCurrentChannelEPG() {

		// Needs a current channel. Without section parsing, events are filtered by SID only;
		// parsed events are already limited to the current channel.
		EPGData[] allEpg = getEPG();
		int curSID = getCurrentChannel().getSID();

		Vector channelEpg = new Vector();
		try {
			for(int i = 0; i < allEpg.length; i++) {
				try {
					if(!sectionParsing) {
						int tsid = new Integer(allEpg[i].program.split(":")[1]).intValue();
						int sid = new Integer(allEpg[i].descID.split(":")[2]).intValue();
						if(sid == curSID) channelEpg.add(allEpg[i]);
					} else {
						channelEpg.add(allEpg[i]);
					}
				} catch(Exception e) {}
			}
			EPGData[] sortEpg = new EPGData[channelEpg.size()];
			
			int fill = 0, idx;
			long nextStart;
			
			// Selection sort by gpsStart: each pass removes the earliest remaining event. For
			// example starts 300, 100, 200 come out as 100, 200, 300.
			while(!channelEpg.isEmpty()) {
				idx = 0;
				nextStart = Long.MAX_VALUE;
				for(int j = 0; j < channelEpg.size(); j++) {
					if(((EPGData)channelEpg.get(j)).gpsStart < nextStart) {
						idx = j;
						nextStart = ((EPGData)channelEpg.get(j)).gpsStart;
					}
				}
				sortEpg[fill++] = (EPGData)channelEpg.remove(idx);
			}
			return sortEpg;
		} catch(Exception eee) {
			eee.printStackTrace();
		}
		return null;
	}
	
	/**
	 * State machine for file dumps. The first call inserts the dump point and connects it. Later,
	 * a connected dump with a file name is reset to "none" and then pointed at the new file, while
	 * a null name disconnects it. A disconnected dump reconnects only when a name is given. Any
	 * native error throws; otherwise the result is true.
	 */
	public boolean dumpTransportStream(String fileName, boolean flags) throws DSJException {
		int err = 0;
			
		if(!dumpInserted) {
			err = nativeInsertDump(nativeHandle, fileName, flags);
			if(err < 0) throw new DSJException("cant insert dump connection point: "+err, err);
			dumpInserted = dumpConnected = true;
		} else {
			if(dumpConnected) {
				if(fileName != null) {
					err = nativeSetStringParam(nativeHandle, 0, 0, "none");
					if(err == 0) err = nativeSetStringParam(nativeHandle, 0, 0, fileName);
				} else {
					err = nativeSetStringParam(nativeHandle, 0, 0, "none");
					if(err == 0) dumpConnected = false;
				}
			} else {
				if(fileName != null) {
					err = nativeSetStringParam(nativeHandle, 0, 0, fileName);
					if(err == 0) dumpConnected = true;
				}
			}
			
			if(err != 0) throw new DSJException("cant (dis)connect dump", err);
		} 
		return true;
	}

	/**
	 * Intercept the transport stream for online parsing.<br>
	 * Retrieve samples with getSample().
	 *
	 * 
	 */
	public DSSampleBuffer interceptTransportStream(int flags) {
	
		int size = nativeInsertDump(nativeHandle, "none", (flags & 1) != 0);
		if(size < 0) throw new DSJException("BDA: can't insert dump: "+DSJException.hresultToHexString(size), size);
		
		if(sampleBuffers == null) sampleBuffers = new Vector();
		
		DSFilter[] filters = this.listFilters();
		long fptr = 0;
		for(int i = 0; i < filters.length; i++) {
			if(filters[i].getName().equalsIgnoreCase("dsj_Dump")) {
				fptr = filters[i].filterPointer;
				break;
			}
		}
		DSFilter dsfp = new DSFilter(this, "dsj_Dump");
		dsfp.filterPointer = fptr;
		cacheFilter(dsfp);
		
		dumpBuffer = java.nio.ByteBuffer.allocateDirect(size);
		long ptr = setTSBuffer(nativeHandle, dumpBuffer, size);
		
		DSSampleBuffer dsfb = new DSSampleBuffer(nativeHandle, dumpBuffer, ptr, fptr, size, flags);
		sampleBuffers.add(dsfb);

		return dsfb;
	}

	public void dumpSITables(int dumpType, int flags) {
		
		if(dumpType > 18) return;	// higher table types are not handled

		// Only type 18 with the AUTO_PARSE bit turns on section parsing: it registers
		// TableListener and a parser for type 48. Every accepted type still gets a sample filter
		// on the demultiplexer.
		if((dumpType == 18) && (flags & AUTO_PARSE) != 0) {
			sectionParsing = true;
			this.addPropertyChangeListener(new TableListener(this));
			switch(dumpType) {
			case 18: bitstreamParser = BitstreamParser.createForType(48); break;
			}
		}
		// The type is ORed with 0x8000, so type 18 is requested as 0x8012.
		insertSampleAccessFilter(this.findFilterByName("MPEG-2 Demultiplexer"), null, null, 0x8000 | dumpType);
	}

	public int getNetworkType() {
		return networkType;
	}
	
	/**
	 * Both arguments -1 select the current program, which the three accessors below use.
	 */
	private MPEGProgram getProgramInfo(int pNr, int sNr) {
		return nativeGetProgramInfo(getNativeDevicePointer(nativeHandle, 0), pNr, sNr);
	}

	public int getPMT_PID() {
		MPEGProgram program = getProgramInfo(-1, -1);
		return program.getPMT_PID();
	}

	/**
	 * Get the stream PIDs of the current program.
	 */
	public int[] getProgramPIDs() {
		MPEGProgram program = getProgramInfo(-1,-1);
		
		// getStreams() returns two arrays: index 0 holds the PIDs and index 1 the matching stream
		// types, in the same order.
		return program.getStreams()[0];
	}
	
	/**
	 * Get an array of streamtypes corresponding to the array returned by getProgramPIDs. 
	 */
	public int[] getStreamTypes() {
		MPEGProgram program = getProgramInfo(-1,-1);
		return program.getStreams()[1];
	}
	
	/**
	 *  Returns an array of the programs detected in the transport stream. 
	 */
	public MPEGProgram[] getPrograms() {
		// The native array is read in two ways. Below OS version 7 each entry is passed as the
		// first argument; otherwise entries come in pairs. For example {a, b, c, d} gives
		// getProgramInfo(b, a) and getProgramInfo(d, c).
		int[] programinfo = nativeGetStreamInfo(getNativeDevicePointer(nativeHandle, 0));
		
		if(programinfo == null) return null;
		else if(DSEnvironment.getOSVersion() < 7) {
			MPEGProgram[] theProgram = new MPEGProgram[programinfo.length];

			for(int i = 0; i < programinfo.length; i++) {
				theProgram[i] = getProgramInfo(programinfo[i], -1);

				// A missing program, or a numbered one without streams, is rebuilt from the
				// current channel's SID, PID and stream specs. This needs a current channel.
				if(theProgram[i] == null || (theProgram[i].getProgramNr() > 0 && theProgram[i].getStreams() == null)) {
					theProgram[i] = new MPEGProgram(currentChannel.getSID(), currentChannel.getPID());
					int[] as = new int[currentChannel.getStreamSpecs().size()];
					int[] sts = new int[currentChannel.getStreamSpecs().size()];
					for(int j = 0; j < currentChannel.getStreamSpecs().size(); j++) {
						as[j] = ((BDAChannelInfo.StreamSpec)currentChannel.getStreamSpecs().get(j)).pid;
						sts[j] = ((BDAChannelInfo.StreamSpec)currentChannel.getStreamSpecs().get(j)).streamType;
					}
					theProgram[i].setStreams(as, sts);
				}
			}
			return theProgram;
		} else {
			MPEGProgram[] theProgram = new MPEGProgram[programinfo.length/2];
			for(int i = 0; i < programinfo.length; i+=2) {
				theProgram[i/2] = getProgramInfo(programinfo[i+1], programinfo[i]);
			}
			return theProgram;
		}
	}

	/**
	 * Listens only for the "TABLE_RECEIVED" property and passes events of type 822 to
	 * parseEpgTable, with the sample buffer taken from the event's old value. Parse errors are
	 * dropped so the event dispatch keeps running.
	 */
	private final class TableListener extends PropertyChangeListenerProxy {
		
		TableListener(final DSBDAGraph graph) {
			super("TABLE_RECEIVED", new PropertyChangeListener() {
				public final void propertyChange(PropertyChangeEvent evt) {
					if(DSJUtils.getEventType(evt) != 822) return;
					try {
						graph.parseEpgTable((DSSampleBuffer)evt.getOldValue());
					} catch(Exception e) {
					}
				}
			});
		}
	}
	
	/**
	 * Turns one table section into at most one EPG event for the current channel. It reads length,
	 * service id, stream id and version from the header. Sections for other channels or an already
	 * stored version are ignored. It then walks the descriptors until the first name/text
	 * descriptor and stores the result, firing event type 67.
	 */
	private void parseEpgTable(DSSampleBuffer dsfb) {
		
		if(epgEvents == null) epgEvents = new Vector();
	
		byte[] sample = dsfb.getSample(), params;
		
		if( (params = bitstreamParser.getHeader(14000, sample)) == null) return;
		int tableLength = bitstreamParser.parseInt(14000, params, 0, params.length, 14100);
		int serviceId = bitstreamParser.parseInt(14000, params, 0, params.length, 14101);
		int streamId = bitstreamParser.parseInt(14000, params, 0, params.length, 14105);
		
		// just use data for 'current' channel
		BDAChannelInfo ci = getCurrentChannel();
		if(streamId != ci.getTSID() || serviceId != ci.getSID()) return;
		
		// drop events of other channels, stop if this table version is already known
		int verNr = bitstreamParser.parseInt(14000, params, 0, params.length, 14110);

		// An event with the same version stops the parse, so each version is added once. Events of
		// other channels are removed while scanning.
		for(int i = 0; i < epgEvents.size(); i++) {
			try {
				EPGData _ev_ = (EPGData)epgEvents.get(i);
				if(_ev_.getVersion() == verNr) return;

				if(_ev_.getTSID() != ci.getTSID() || _ev_.getSID() != ci.getSID()) {
					epgEvents.remove(i);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// just parse and add the first
		try {
			// The fixed layout used here: bytes 18-20 form program, bytes 21-23 form descID, and
			// descriptors start at byte 26. Each descriptor is a tag byte and a length byte.
			int idx = 16;
			idx += 2;
			String program = DSJUtils.hex(sample[idx++] & 0xff) +":"+ DSJUtils.hex(sample[idx++] & 0xff) +":"+ DSJUtils.hex(sample[idx++] & 0xff);
			String descID = DSJUtils.hex(sample[idx++] & 0xff) +":"+ DSJUtils.hex(sample[idx++] & 0xff) +":"+ DSJUtils.hex(sample[idx++] & 0xff);
			idx += 2;
			EPGData ev = null;
			// The loop stops at the first created event, the table length or the sample end,
			// whichever comes first.
			while((ev == null) && (idx < tableLength) && (idx < sample.length)) {
				int tag = sample[idx++] & 0xff;
				int length = sample[idx++] & 0xff;

				// Tag 0x4d holds a 3-byte language code, a length-prefixed name and a
				// length-prefixed text. These are the only fields that create the event.
				if(tag == 0x4d) {
					String language = new String(sample, idx, 3);
					idx += 3;
					int nameLength = sample[idx++] & 0xff;
					String name = new String(sample, idx, nameLength).trim();
					idx += nameLength;
					int textLength = sample[idx++] & 0xff;
					String shortDescription = new String(sample, idx, textLength).trim();
					idx += textLength;
					ev = new EPGData(streamId, serviceId, verNr, program, descID, name, shortDescription);
				} else if(tag == 0x4e) {
					int extNr = sample[idx++] & 0xff;
					String language = new String(sample, idx, 3);
					idx += 3;					

					DSJUtils.logln("ext: "+language);
					int itemlistLength = sample[idx++] & 0xff;
					for(int j = 0; j < itemlistLength; j++) {
						int itemLength = sample[idx++] & 0xff;
						String item = new String(sample, idx, itemLength).trim();
						idx += itemLength;
						itemLength = sample[idx++] & 0xff;
						String textDesc = new String(sample, idx, itemLength).trim();
						idx += itemLength;
					}
					int textLength = sample[idx++] & 0xff;
					String textDesc = new String(sample, idx, textLength).trim();
					idx += textLength;
				} else if(tag == 0x50) {
					idx++;
					int componentTag = sample[idx++] & 0xff;
					idx++;
					String language = new String(sample, idx, 3);
					idx += 3;
					String text = new String(sample, idx, length-6).trim();
					idx += length-6;
				} else {
					idx += length;
				}
				
			} 
			if(ev != null) {
				// Program names come from channelList by TSID and SID, as in getEPG.
				for(int i = 0; i < channelList.length; i++) {
					if(channelList[i].getTSID() == streamId && channelList[i].getSID() == serviceId) {
						ev.setProgramName(channelList[i].getProgramName());
						break;
					}
				}
				epgEvents.add(ev);
				fireEventPlain(-1, 67);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Native entry points. setupBDAGraph returns the mode read by buildGraph, getChannels fills
	 * the result vector from rows of cols ints, and tuneToChannel reports whether tuning
	 * succeeded.
	 */
	native int setupBDAGraph(long nativePtr, int creationFlags, String network, int networkType, DSFilterInfo videoStd, DSFilterInfo audioStd, int[] parameters);
	native int getChannels(long nativePtr, int scanFlags, Vector result, int[] parameters, int cols);
	native boolean tuneToChannel(long nativePtr, BDAChannelInfo channelInfo);

	/**
	 * nativeInsertDump returns an error code or, without a file, the buffer size. setTSBuffer
	 * returns the native pointer stored in DSSampleBuffer.
	 */
	native int nativeInsertDump(long nativePtr, String file_, boolean _sample_);
	native int setTSBuffer(long nativePtr, java.nio.ByteBuffer sb, int bLen);

	/**
	 * Device-level queries fed by devicePointer: EPG events, the program list read by getPrograms,
	 * and single program details.
	 */
	native int nativeGetEPG(long devicePointer, Vector events);
	native int[] nativeGetStreamInfo(long devicePointer);
	native MPEGProgram nativeGetProgramInfo(long devicePointer, int pid, int type);
}

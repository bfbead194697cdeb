/*
 * Builds and runs a stream-buffer filtergraph on top of DSFiltergraph, driven by a
 * StreamBufferSource that the native setup receives and is then told about through notifySource.
 * Each constructor checks the OS, calls buildGraph, and then does source-specific follow-up: tuner
 * sources (type 1) reload their last channel and restart at normal rate, and type 0 sources start
 * a short background timer. buildGraph creates the native instance, chooses decoders, reads the
 * returned mode to decide audio delivery and display setup, and marks the graph active. The
 * recording, time and parameter methods all require that active native handle; the static helpers
 * list devices and create sources to pass in.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.sbe.StreamBufferBDASource;
import de.rennotro.dsj.sbe.StreamBufferCaptureSource;
import de.rennotro.dsj.sbe.StreamBufferFileSource;
import de.rennotro.dsj.sbe.StreamBufferSource;
import de.rennotro.dsj.xml.XMLUtils;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * This class basically extends {@link de.rennotro.dsj.DSFiltergraph DSFiltergraph} to load and initialize StreamBufferEngine filtergraphs.<br>
 * It makes heavy use of {@link de.rennotro.dsj.sbe.StreamBufferSource StreamBufferSource} classes.
 */
public class DSStreamBufferGraph extends DSFiltergraph {

	/**
	 * Source the graph was built from; clearNativeHandle uses it to unregister the capture
	 * devices.
	 */
	private	StreamBufferSource	source;
	/**
	 * Native instance handle from initInstance, passed to every native call; clearNativeHandle
	 * sets it to -1.
	 */
	private long nativeHandle2;
	/**
	 * Holds only the first name given to setCaptureFile; later calls do not replace it.
	 */
	private String captureFile;
	/**
	 * Counts the background timer runs in releaseFilters; accessed only through the static helpers
	 * at the end of the class.
	 */
	private int tickCount;

	public DSStreamBufferGraph(int flags, StreamBufferSource source, PropertyChangeListener l) throws DSJException {	
		// OS names containing "XP", "Vista" or "windows 7" (the last in any case) are accepted,
		// as is any Windows with an os.version major of 6 or higher. Every other system throws.
		if(System.getProperty("os.name").indexOf("XP") < 0 && System.getProperty("os.name").indexOf("Vista") < 0 && System.getProperty("os.name").toLowerCase().indexOf("windows 7") < 0 && !isNewerWindows()) throw new DSJException("StreamBufferEngine requires Windows XP SP1 or higher", -1);

		if(l != null) super.addPropertyChangeListener(l);
		// Tuner sources get the extra 0x40000 flag before the graph is built.
		if(source.getType() == 1) flags |= 0x40000;
		buildGraph(flags, source, null, null);
		if(source.getType() == 1) {
			((StreamBufferBDASource)source).loadLastChannel();
			stop();
			try { Thread.currentThread().sleep(500); } catch(Exception e) { }
			setRate(1.0f);
		} else if(source.getType() == 0) {
			// For type 0 sources, releaseFilters may start a background thread that seeks after
			// the graph is built.
			releaseFilters();
		}
	}

	/**
	 * Same as the other constructor, but takes explicit video and audio decoders; buildGraph looks
	 * up a null decoder in the XML setup.
	 */
	public DSStreamBufferGraph(int flags, StreamBufferSource source, DSFilterInfo videoDec, DSFilterInfo audioDec, PropertyChangeListener l) throws DSJException {
		if(System.getProperty("os.name").indexOf("XP") < 0 && System.getProperty("os.name").indexOf("Vista") < 0 && System.getProperty("os.name").toLowerCase().indexOf("windows 7") < 0 && !isNewerWindows()) throw new DSJException("StreamBufferEngine requires Windows XP SP1 or higher", -1);

		if(l != null) super.addPropertyChangeListener(l);
		if(source.getType() == 1) flags |= 0x40000;
		buildGraph(flags, source, videoDec, audioDec);
		if(source.getType() == 1) {
			((StreamBufferBDASource)source).loadLastChannel();
			stop();
			try { Thread.currentThread().sleep(500); } catch(Exception e) { }
			setRate(1.0f);
		} else if(source.getType() == 0) {
			releaseFilters();
		}
	}
	 	
	private static boolean isNewerWindows() {
		try {
			// Parses the major part of os.version, so "6.1" gives 6 and is accepted while "5.1" is
			// not; a missing property or a non-numeric value returns false.
			return System.getProperty("os.name").startsWith("Windows") && Integer.parseInt(System.getProperty("os.version").split("\\.")[0]) >= 6;
		} catch(Exception e) { return false; }
	}

	//--------------------------------------/
	
	private void buildGraph(int flags, StreamBufferSource source, DSFilterInfo videoDec, DSFilterInfo audioDec) throws DSJException {

		this.source = source;
		if(source instanceof StreamBufferCaptureSource) {
			try {
				// Both capture devices, at index 0 and 1, are registered in use before the native
				// graph is built.
				if(!DSEnvironment.registerDeviceUse(this.source.getDeviceInfos()[0].getPath())) throw new DSJException("StreamBufferCaptureSource: device is busy: " + this.source.getDeviceInfos()[0].getName(), -200);
				if(!DSEnvironment.registerDeviceUse(this.source.getDeviceInfos()[1].getPath())) throw new DSJException("StreamBufferCaptureSource: device is busy: " + this.source.getDeviceInfos()[1].getName(), -200);
			} catch(Exception e) { }
		}

		type = 5;
		int iFlags = applyFlags(flags);
		outFlags = iFlags;
		// A missing decoder comes from the "mpegdecoder" or "audiodecoder" element of this class's
		// XML node; if the lookup or name resolution fails, DSFilterInfo.doNotRender() is used
		// instead.
		if(videoDec == null || audioDec == null) {
			Node n = DSEnvironment.getClassNode("DSStreamBufferGraph", xmlSetup);
			if(videoDec == null) {
				try { videoDec = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "mpegdecoder", null, false).getAttribute("name")); } catch(Exception e) { videoDec = DSFilterInfo.doNotRender(); }
			}
			if(audioDec == null) { 
				try { audioDec = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "audiodecoder", null, false).getAttribute("name")); } catch(Exception e) { audioDec = DSFilterInfo.doNotRender(); }
			}
		}
		try {
			// The graph is named after its native handle so that each instance has a distinct
			// name.
			nativeHandle2 = initInstance(5);
			setName(String.valueOf(nativeHandle2));
			initializeGraph(nativeHandle2, DSEnvironment.getRequestedLevel());

			mode	= setupStreamBufferGraph(nativeHandle2, iFlags, source, source.getSrcFlags(), videoDec, audioDec, source.getSrcParameters());
			long dptr = super.getNativeDevicePointer(nativeHandle2, 0);
			source.notifySource(this, dptr);
			int lock;
			// A negative lockProfile result replaces mode, so it fails the constructor through the
			// check below.
			if((lock = lockProfile(nativeHandle2, "none")) < 0) mode = lock;

		} catch(Exception e) {
			disposed = true;
			// Any exception from the native sequence marks the graph disposed and surfaces as one
			// generic error.
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		if(mode < 0) {
			disposed = true;
			// Codes below -1000 are shown as hex HRESULTs, and others in decimal; for example -5
			// prints as "-5".
			throw new DSJException("DSStreamBufferGraph, constructor failed, errorCode: " + ((mode < -1000) ? DSJException.hresultToHexString(mode) : String.valueOf(mode)), mode);
		}

		// Mode bit 2 turns off audio delivery and flips bit value 2 in the flags kept in outFlags.
		if((mode & 2) != 0) {
			deliverAudio = false;
			iFlags ^= 2;
			outFlags = iFlags;
		}
		if((mode & 8) != 0)
		{
			deliverAudio = false;
			// Mode bit 8 also turns off audio delivery and fires event -15 with value 12.
			fireEventPlain(-15, 12);
		} 
		if(deliverAudio) { 
			try { audioStream = new DSAudioStream(); } catch(Exception e) { deliverAudio = false; throw new DSJException("error in dll, can't deliver audio.", -20); }
		}

		// Mode 1 is handled as audio-only with a fixed 400 by 0 size, and no display setup.
		if(mode == 1) {
			audioOnly = true;
			width = 400;
			height = 0;
			getMovieInfo(nativeHandle2, infos);
			initGraph(nativeHandle2);
			active = true;
			return;
		}else if(mode4Flag) {
			getMovieInfo(nativeHandle2, infos);
			initGraph(nativeHandle2);
			active = true;
			return;
		}
		else if(mode5Flag || mode6Flag || evrMode) {
			refreshFormat();
			getMovieInfo(nativeHandle2, infos);
			setupDisplay();
			initGraph(nativeHandle2);
			active = true;
			return;
		} else {
			//wait until the buffer holds data
			try { while(getBufferSize(nativeHandle2) == 0) { Thread.currentThread().sleep(100); } } catch(Exception e) {}

			refreshFormat();
			getMovieInfo(nativeHandle2, infos);
			setupDisplay();
			initGraph(nativeHandle2);
			active = true;
			// A render thread is started only in this default branch, and only for the plain,
			// component or mode0 render settings.
			if(plainRender || componentMode || mode0Flag) startRenderThread();
		}
	}


	private void releaseFilters() {
		// Nothing happens below OS version 7. Otherwise a thread seeks to 20000 ms once a second
		// until tickCount reaches 2, which is two seeks for a new graph.
		if(DSEnvironment.getOSVersion() < 7) return;
		final  Runnable r = new Runnable() {
			public final void run() {
				while(getTickCount(DSStreamBufferGraph.this) < 2) {
					try { Thread.sleep(1000); } catch(Exception e) { }
					setTimeValue(20000);
					incrementTickCount(DSStreamBufferGraph.this);
				}
			}
		};
		(new Thread(r)).start();
	}

	final void clearNativeHandle() {
		if(source instanceof StreamBufferCaptureSource) {
			// Each device is unregistered separately so a failure on the first still lets the
			// second be released.
			try{ DSEnvironment.unregisterCaptureDevice(source.getDeviceInfos()[0].getPath()); } catch(Exception e) { }
			try{ DSEnvironment.unregisterCaptureDevice(source.getDeviceInfos()[1].getPath()); } catch(Exception e) { }
		}
		nativeHandle2 = -1;
	}
 
	final long getNativeHandle() {
		return nativeHandle2;
	}

	//--------------------------------------/

	public int getContentStart() {
		int res;
		// Negative native results are errors and are thrown with the HRESULT in hex; non-negative
		// values are returned as they are.
		if((res = nativeGetParameter(nativeHandle2, 1, 0)) < 0) throw new DSJException("Failed to get content start: " + DSJException.hresultToHexString(res), res);
		return res;
	}

	public int getContentEnd() {
		int res;
		if((res = nativeGetParameter(nativeHandle2, 2, 0)) < 0) throw new DSJException("Failed to get content end: " + DSJException.hresultToHexString(res), res);
		return res;
	}

	public int getContentDuration() {
		int res;
		if((res = nativeGetParameter(nativeHandle2, 3, 0)) < 0) throw new DSJException("Failed to get duration: " + DSJException.hresultToHexString(res), res);
		return res;
	}

	public int getContentTime() {
		// Current graph time relative to the content start; the start value is used raw, without
		// the negative check that getContentStart does.
		return getTime() - nativeGetParameter(nativeHandle2, 1, 0);
	}
	
	public void setTimeValue(int millis) throws DSJException {
		if(!active) throw new DSJException("Graph not active", -2);
		// Zero is allowed and negative times are rejected before reaching native code.
		if(millis < 0) throw new DSJException("Invalid time", -39);
		nativeSetTime(nativeHandle2, millis);
	}
	
	public void setCaptureFile(String captureName) throws DSJException {
		if(!active) throw new DSJException("Graph not active", -2);
		try{
			File delFile;
			// An existing file with the same name is deleted before the recorder is set up; a
			// deletion failure is ignored.
			if((delFile = new File(captureName)).exists()) delFile.delete();
		} catch(Exception e) { }
		int res;
		if((res = setupRecorder(nativeHandle2, captureName)) < 0) throw new DSJException("SBE: failed to set capture file " +  DSJException.hresultToHexString(res), res);
		if(captureFile == null) {
			captureFile = captureName;
		}
	}

	public String getCaptureFile() {
		return captureFile;
	}
	
	public void record() throws DSJException {
		if(!active) throw new DSJException("Graph not active", -2);
		transportCommand = 64;
		// Record uses transport command 64 with flag 0x0008 in slot 4 of the shared transportArgs
		// array.
		transportArgs[4] = 0x0008;
		int res;
		if((res = handleMovieTransport(nativeHandle2, transportArgs, transportCommand)) < 0) throw new DSJException("SBE: record error", res);
		fireEventPlain(-1, 35);
	}

	public void referenceRecord(int from, int to) throws DSJException {
		if(!active) throw new DSJException("Graph not active", -2);
		// The from and to values go into transportArgs slots 0 and 1 for transport command 256.
		transportCommand = 256;
		transportArgs[0] = from;
		transportArgs[1] = to;
		int res;
		if((res = handleMovieTransport(nativeHandle2, transportArgs, transportCommand)) < 0) throw new DSJException("SBE record error", res);
		fireEventPlain(-1, 35);
	}
	
	public int getState() {
		// Native parameter 0 returned unchecked, with no active-state test.
		return nativeGetParameter(nativeHandle2, 0, 0);
	}

	//--------------------------------------/

	public static DSFilterInfo[][] getStreamBufferSourceDevices(int devType, boolean strictOnly) {
		DSFilterInfo[][] srcDevs = null;

		switch(devType) {
			case 0 :
				try {
					DSFilterInfo[][] capDevs = DSCapture.queryDevices(1);
					Vector<DSFilterInfo> v = new Vector<DSFilterInfo>();
					for(int i = 0; i < capDevs[0].length; i++) {
						// Without strictOnly every device in the first group is kept. With it,
						// only types 2 and 3 are kept, or devices that have a decodable video pin.
						if(!strictOnly || (capDevs[0][i].type == 2 || capDevs[0][i].type == 3)) {
							v.add(capDevs[0][i]);
							continue;
						}
						if(hasDecodableVideoPin(capDevs[0][i])) v.add(capDevs[0][i]);
					}
					srcDevs = new DSFilterInfo[2][];
					// An entry stays null when there is nothing to put in it, so callers must
					// check both entries for null.
					if(v.size() > 0) {
						srcDevs[0] = new DSFilterInfo[v.size()];
						v.toArray(srcDevs[0]);
						v.removeAllElements();
					}
					// The second device group is copied only when strictOnly is false.
					if(!strictOnly && capDevs[1].length > 0) {
						srcDevs[1] = new DSFilterInfo[capDevs[1].length];
						System.arraycopy(capDevs[1], 0, srcDevs[1], 0, capDevs[1].length);
					}
				} catch(Exception e) { e.printStackTrace(); }
				break;
			case 1 :
				srcDevs = new DSFilterInfo[1][];
				// For devType 1 there is one group, filled from DSEnvironment.getFilters(23); any
				// other devType returns null.
				srcDevs[0] = DSEnvironment.getFilters(23);
				break;
			default :
				break;
		}
		return srcDevs;
	}

	private static boolean hasDecodableVideoPin(DSFilterInfo device) {
		try {
			DSFilterInfo.DSPinInfo[] pins;
			if((pins = device.getDownstreamPins()) == null) return false;			
			for(int i = 0; i < pins.length; i++) {
				// A pin named "656", in any case, counts at once without checking its formats.
				if(pins[i].getName().equalsIgnoreCase("656")) return true;
				DSMediaType mt[] = pins[i].getFormats();
				for(int j = 0; j < mt.length; j++) {
					// Otherwise one format with major type 2 and one of the five listed subtypes
					// is enough; null pins or any exception give false.
					if(mt[j].getMajorType() == 2 &&
							(mt[j].getSubType() == 60 ||
							 mt[j].getSubType() == 124 ||
							 mt[j].getSubType() == 120 ||
							 mt[j].getSubType() == 125 ||
							 mt[j].getSubType() == 127)) {
						return true;
					}
				}
			}
		} catch(Exception e) { e.printStackTrace(); }
		return false;
	}

	public static StreamBufferSource createSource(int type, DSFilterInfo device, int tunerDevIndex) {
		StreamBufferSource src = null;

		if(type == 0) src = new StreamBufferCaptureSource(device);
		else if(type == 1) src = new StreamBufferBDASource(device, tunerDevIndex);
		else if(type == 2) src = new StreamBufferFileSource(device);
		// Types 0, 1 and 2 map to capture, BDA tuner and file sources; tunerDevIndex is used only
		// for type 1, and any other type returns null.
		return src;
	}

	public static StreamBufferSource createNonStandardSource(int type, DSFilterInfo videoDevice, DSFilterInfo audioDevice, int crossBarIndex) {
		StreamBufferSource src = null;

		// Only type 0 is supported, building a capture source from separate video and audio
		// devices and a crossbar index; other types return null.
		if(type == 0) src = new StreamBufferCaptureSource(videoDevice, audioDevice, crossBarIndex);
		return src;
	}

	public void controlSourceGraph(int[] cmd) {
		// Sends the caller's command array with transport command 512 and discards the native
		// result.
		handleMovieTransport(nativeHandle2, cmd, 512);
	}

	//--------------------------------------/
	
	native int setupStreamBufferGraph(long nativeHandle, int flags, StreamBufferSource src, 
			int srcFlags, DSFilterInfo dVid, DSFilterInfo dAud, int[] params);

	native int setupRecorder(long nativeHandle, String file);
	native int lockProfile(long nativeHandle, String format);
	
	public static void setupEnvironment(String appFlags, int logLevel, int appID) {
		// The native library must be loaded before the native environment call below.
		DSEnvironment.loadDLL();
		nativeSetupEnvironment(appFlags, logLevel, appID);
	}
	
	static native void nativeSetupEnvironment(String imagePath, int flags, int delay);

	static int getTickCount(DSStreamBufferGraph g) { return g.tickCount; }
	/**
	 * Returns the count before it is incremented, so the first call returns 0.
	 */
	static int incrementTickCount(DSStreamBufferGraph g) { return g.tickCount++; }
}

/*
 * Drives an HDV camera or tape deck through a native filter graph. The constructors pass device
 * and decoder choices to configure, which builds the graph and keeps the returned status word in
 * mode. The status word's bits 8–11 hold the device mode and its low byte the operation mode; the
 * capture and preview calls replace it. The transport methods all write the shared transportArgs
 * array, so toggled pause and record state carries over from one call to the next. Transport,
 * capture, preview and raw-command calls throw while active is false, and configure sets active
 * only after setup succeeds.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.util.MPEGProgram;
import de.rennotro.dsj.util.MPEGSource;
import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import org.w3c.dom.Node;


public class DSHDVTape extends DSFiltergraph implements AVCDevice, MPEGSource {
	/**
	 * Device modes as decoded by getDeviceMode; seekToTime requires VCR.
	 */
	public static final int CAMERA = 0;
	public static final int VCR = 1;
	
	/**
	 * Operation modes as decoded by getOperationMode; setPreview returns early when it already
	 * reads PREVIEW.
	 */
	public static final int PREVIEW = 0;
	public static final int T2TS = 1;
	public static final int T2F = 2;
	public static final int C2TS = 3;
	public static final int C2F = 4;
	
	public static final int AVC = 0;
	public static final int UVC = 1;
	
	/**
	 * Last status from a transport command; -305 makes most transport methods throw.
	 */
	private int transportStatus;
	private String devicePath;
	/**
	 * The PID table from nativeGetPIDs. Slot 0 is read as the PMT PID, slots 2 and 4 as the
	 * program PIDs, and slots 3 and 5 as their stream types.
	 */
	private int[] pids = new int[16];
		
	/**
	 * Passes doNotRender for the device and both decoders, so configure falls back to the decoders
	 * named in the XML setup.
	 */
	public DSHDVTape(int format, PropertyChangeListener handler) throws DSJException {
		if (handler != null) addPropertyChangeListener(handler);
		configure(format, DSFilterInfo.doNotRender(), DSFilterInfo.doNotRender(), DSFilterInfo.doNotRender());
	}
		
	public DSHDVTape(int format, DSFilterInfo hdv, DSFilterInfo videoDecoder, DSFilterInfo audioDecoder, PropertyChangeListener handler) throws DSJException {
		if (hdv == null) hdv = DSFilterInfo.doNotRender();
		// A null hdv was replaced by doNotRender just above, so it passes only if that info
		// carries this CLSID. Any other device info is rejected before a native instance is
		// created.
		boolean devicePicked = hdv.getCLSID().equalsIgnoreCase("{8C0F6AF2-0EDB-44C1-8AEB-59040BD830ED}"); 
		if (!devicePicked) throw new DSJException("DSHDVTape: FilterInfo does not point to a HDV device", -1);
		if (handler != null) addPropertyChangeListener(handler);
		configure(format, hdv, videoDecoder, audioDecoder);
	}
	
	private void configure(int format, DSFilterInfo hdv, DSFilterInfo videoDecoder, DSFilterInfo audioDecoder) throws DSJException {
		// applyFlags runs before any native call, and its returned format is what reaches
		// setupDSHDVTape.
		format = applyFlags(format);
		this.type = 8;
				
		nativeHandle = initInstance(8);
		setName(String.valueOf(nativeHandle));
		initializeGraph(nativeHandle, DSEnvironment.getRequestedLevel());
		
		
		setBackground(Color.black);
		// XOR toggles bit 8 of outFlags rather than setting it, so the result depends on the bit's
		// prior value.
		if (this.deliverAudio) { outFlags ^= 1<<8; }
		
		// fall back to the decoders configured in the XML setup
		if (videoDecoder == null || videoDecoder.getName().equalsIgnoreCase("none")) {
			// If reading the class node itself throws, the outer catch leaves videoDecoder as
			// given, which may still be null or named none.
			try {
				Node n = DSEnvironment.getClassNode("DSHDVTape", xmlSetup);	
				try {
					videoDecoder = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "mpegdecoder", null, false).getAttribute("name"));
				} catch(Exception e) {
					videoDecoder=	DSFilterInfo.doNotRender();
				}
				if (videoDecoder == null) videoDecoder =	DSFilterInfo.doNotRender();
			} catch(Exception e) {}
		}
		// Same fallback as for video, read from the audiodecoder element.
		if (audioDecoder == null || audioDecoder.getName().equalsIgnoreCase("none")) {
			try {
				Node n = DSEnvironment.getClassNode("DSHDVTape", xmlSetup);	
				try {
					audioDecoder = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "audiodecoder", null, false).getAttribute("name"));
				} catch(Exception e) {
					audioDecoder=	DSFilterInfo.doNotRender();
				}
				if (audioDecoder == null) audioDecoder =	DSFilterInfo.doNotRender();
			} catch(Exception e) {}
		}
		
		String errMsg = "";
		
		try {
			mode = setupDSHDVTape(nativeHandle, format, hdv, videoDecoder, audioDecoder);
		}	catch(Exception e) {
			disposed = true;
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		
		// Codes below -100 are shown as hex HRESULTs, others in decimal. Three known codes get
		// their own text, and any negative mode marks the graph disposed before throwing.
		errMsg = "DSHDVTape, construction failed: "+(mode < -100 ? DSJException.hresultToHexString(mode) : String.valueOf(mode));
		if (mode < 0) {
			disposed = true;
			switch(mode) {
				case -300 : errMsg = "DSHDVTape, no HDV device found"; break;
				case -303 : errMsg = "DSHDVTape, device busy, cant render preview"; break;
				case -305 : errMsg = "DSHDVTape, device in VCR mode without tape"; break;
			}
			throw new DSJException(errMsg, mode);
		}
		
		// A failing getPath leaves devicePath null, which disables the path fallback in
		// getDeviceDescription.
		try { devicePath = hdv.getPath(); }catch(Exception e) {}
		// The native result replaces the initial 16-slot array.
		pids = nativeGetPIDs(nativeHandle);
		
		// The mode4Flag path skips refreshFormat, setupDisplay, the data wait and the render
		// thread. It only initialises the graph and, for a nonzero device mode such as VCR, sets
		// rate 0.
		if (mode4Flag) {
			getMovieInfo(nativeHandle, this.infos);
			initGraph(nativeHandle);
			active = true;
			if (getDeviceMode() > 0) setRate(0);
			return;
		}
		
		// With mode5Flag or mode6Flag the display is set up, but there is no wait for data and no
		// render thread.
		if (mode6Flag || mode5Flag) {
			refreshFormat();
			getMovieInfo(nativeHandle, this.infos);
			setupDisplay();
			initGraph(nativeHandle);
			active = true;
			if (getDeviceMode() > 0) setRate(0);
			return;
		} 
		
		// wait until the device delivers data
		try {
			while(getBufferSize(nativeHandle) == 0) {
				Thread.currentThread().sleep(100);
			}
		} catch(Exception e) {}
		
		refreshFormat();
		getMovieInfo(nativeHandle, this.infos);
		setupDisplay();
		
		initGraph(nativeHandle);
		active = true;
		if (getDeviceMode() > 0) setRate(0);
		
		// A render thread starts only on this path, and only for plainRender, componentMode or
		// mode0Flag.
		if (!mode4Flag && (plainRender || componentMode || mode0Flag)) startRenderThread();
	} 	
	
	/**
	 * Example: mode 0x0102 gives device mode 1 (VCR) here and operation mode 2 (T2F) below. The
	 * mask keeps four bits, so the range is 0 to 15.
	 */
	public int getDeviceMode() { return (mode >> 8) & 15; }
	public int getOperationMode() { return mode & 255; }
	
	public String getDeviceDescription() {
		String s = nativeGetDeviceDesc(nativeHandle);
		// Native text is cut at the first '?'. Only an all-blank description falls back to the
		// device path.
		if (s.indexOf("?") != -1) s = s.substring(0, s.indexOf("?")).trim();
		else if (s.trim().length() == 0 && devicePath !=null) {
			// derive a name from the section between the first two '#' of the device path
			try {
				// Example: a path x#AB&CD#y yields AB CD. With fewer than two '#' the substring
				// throws, the catch swallows it, and the blank text is returned.
				int idx = devicePath.indexOf("#");
				s = devicePath.substring(idx+1, devicePath.indexOf("#", idx+1));
				byte[] bb = s.getBytes();
				for (int i =0 ; i < bb.length; i++) {
					if (bb[i] == (byte)'&') bb[i] = (byte)' ';
				}
				s = new String(bb);
			} catch(Exception e) {}
		}
		
		return s.trim();
	}
	
	/**
	 * After this, getNativeHandle returns -1.
	 */
	final void clearNativeHandle() { nativeHandle = -1; }
	
	/**
	 * Each transport method sends command 1024 with its action in transportArgs[4]: 0 rewind, 1
	 * fastFwd, 2 scanBwd, 3 scanFwd, 4 stepBwd, 5 stepFwd, 6 pause, 7 stop, 8 record, 10
	 * extRecord. All but record and extRecord throw on status -305.
	 */
	public void rewind() throws DSJException { 
		if (!active) throw new DSJException("Graph not active", -2);
		transportCommand = 1024;
		transportArgs[4] = 0; 
		transportStatus = handleMovieTransport(nativeHandle, transportArgs, transportCommand);
		if (transportStatus == -305) throw new DSJException("DSHDVTape, device has no tape", -305);
	}
	
	public void scanBwd() throws DSJException { 
	if (!active) throw new DSJException("Graph not active", -2);
		transportCommand = 1024;
		transportArgs[4] = 2; 
		transportStatus = handleMovieTransport(nativeHandle, transportArgs, transportCommand);
		if (transportStatus == -305) throw new DSJException("DSHDVTape, device has no tape", -305);
	}
	
	public void stepBwd() throws DSJException { 
		if (!active) throw new DSJException("Graph not active", -2);
		transportCommand = 1024;
		transportArgs[4] = 4; 
		transportStatus = handleMovieTransport(nativeHandle, transportArgs, transportCommand);
		if (transportStatus == -305) throw new DSJException("DSHDVTape, device has no tape", -305);
	}
	
	public void fastFwd() throws DSJException { 
		if (!active) throw new DSJException("Graph not active", -2);
		transportCommand = 1024;
		transportArgs[4] = 1; 
		transportStatus = handleMovieTransport(nativeHandle, transportArgs, transportCommand);
		if (transportStatus == -305) throw new DSJException("DSHDVTape, device has no tape", -305);
	}
	
	public void scanFwd() throws DSJException { 
		if (!active) throw new DSJException("Graph not active", -2);
		transportCommand = 1024;
		transportArgs[4] = 3; 
		transportStatus = handleMovieTransport(nativeHandle, transportArgs, transportCommand);
		if (transportStatus == -305) throw new DSJException("DSHDVTape, device has no tape", -305);
	}
	
	public void stepFwd() throws DSJException { 
		if (!active) throw new DSJException("Graph not active", -2);
		transportCommand = 1024;
		transportArgs[4] = 5; 
		transportStatus = handleMovieTransport(nativeHandle, transportArgs, transportCommand);
		if (transportStatus == -305) throw new DSJException("DSHDVTape, device has no tape", -305);
	}
	
	public void pause() {
		
		if (!active) throw new DSJException("Graph not active", -2);
		transportCommand = 1024;
		transportArgs[4] = 6; 
		// Flips transportArgs[0] between 0 and 1 on each call, so calls alternate. stop and both
		// capture methods reset it to 0.
		transportArgs[0] = transportArgs[0] == 0 ? 1 : 0;
		transportStatus = handleMovieTransport(nativeHandle, transportArgs, transportCommand);
		if (transportStatus == -305) throw new DSJException("DSHDVTape, device has no tape", -305);
	}
	
	public void stop() {
		if (!active) throw new DSJException("Graph not active", -2);
		transportCommand = 1024;
		transportArgs[4] = 7; 
		transportArgs[0] = 0;
		transportStatus = handleMovieTransport(nativeHandle, transportArgs, transportCommand);
		if (transportStatus == -305) throw new DSJException("DSHDVTape, device has no tape", -305);
	}
	
	public void record() throws DSJException { 
		if (!active) throw new DSJException("Graph not active", -2);
		transportCommand = 1024;
		transportArgs[4] = 8; 
		// Flips transportArgs[2] on each call. The status is only stored, with no -305 check.
		transportArgs[2] = transportArgs[2] == 0 ? 1 : 0;
		transportStatus = handleMovieTransport(nativeHandle, transportArgs, transportCommand);
	}
	
	public void extRecord() throws DSJException { 
		if (!active) throw new DSJException("Graph not active", -2);
		transportCommand = 1024;
		transportArgs[4] = 10; 
		transportStatus = handleMovieTransport(nativeHandle, transportArgs, transportCommand);
	}
	
	public void seekToTime(int hour, int minute, int second, int frame) throws DSJException { 
		if (!active) throw new DSJException("Graph not active", -2);
		// Timecode seeks are refused unless the device mode is VCR.
		if (this.getDeviceMode()!=DSHDVTape.VCR) throw new DSJException("DSHDVTape: Device not in VCR mode", -4);
		// Command 2048 carries the timecode in transportArgs[4..7]. Its status is not stored in
		// transportStatus, and slots 5–7 keep these values for later transport calls.
		transportCommand = 1024+1024;
		transportArgs[4] = hour;
		transportArgs[5] = minute;
		transportArgs[6] = second;
		transportArgs[7] = frame;
		handleMovieTransport(nativeHandle, transportArgs, transportCommand);
	}
	
	public void seekToTime(int ms) {
		// Example: 3723500 ms gives 1 h, 2 min, 3 s and 500 ms left over. At 25 frames per second
		// the frame is 500*25/1000 = 12. The active check happens in the overload called below.
		int hour = ms / 3600000;
		int min = (ms % 3600000) / 60000;
		int sec = (ms % 60000)/1000;
		// The frame value is the number of frames elapsed within the second.
		int fr = (int)((ms % 1000) * getFrameRate() / 1000);
		seekToTime(hour,  min, sec, fr);
	}
	
	public int sendRawAVC(byte[] raw_command) {
		if (!active) throw new DSJException("Graph not active", -2);
		return nativeSendRawCommand(nativeHandle, 8, 0, raw_command);
	}
	
	public int getExtTransportState() {
		// Unlike the transport methods, this does not check active.
		return nativeGetParameter(nativeHandle, 1, -1);
	}
	
	native int setupDSHDVTape(long handle, int format, DSFilterInfo hdv, DSFilterInfo videoD, DSFilterInfo audioD);
	
	public void captureTransportStream(String fileName, boolean host, int pidOffset) throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		// & binds tighter than |, so only the low 8 bits of pidOffset are kept: host true with
		// pidOffset 0x120 gives 0x10020.
		int mode = ((host ? 1 : 0) << 16) | pidOffset & 0x000000ff;
		// The native result replaces the status word, so getDeviceMode and getOperationMode decode
		// it from here on. A negative value throws only after the pause toggle in transportArgs[0]
		// has been reset.
		this.mode = nativeCaptureTS(nativeHandle, fileName, mode);
		transportArgs[0] = 0;
		if (this.mode < 0) throw new DSJException("HDV, error setting up TS capture", this.mode); 
		fireEventPlain(-1, 30);
	}
	
	public void captureElementaryStreams(String baseName, boolean host) throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		// Sets bit 8 and puts the host flag in bit 4, giving 0x110 with host true.
		int mode = 0x100 | ((host ? 1 : 0) << 4);
		int dot = baseName.lastIndexOf(".");
		// Only a dot after the last path separator counts as an extension: C:\cap\clip.m2t becomes
		// C:\cap\clip, while C:\v1.0\clip is kept.
		if (dot > Math.max(baseName.lastIndexOf('/'), baseName.lastIndexOf('\\'))) baseName = baseName.substring(0, dot);
		this.mode = nativeCaptureTS(nativeHandle, baseName, mode);
		transportArgs[0] = 0;
		if (this.mode < 0) throw new DSJException("HDV, error setting up ES capture", this.mode);
		fireEventPlain(-1, 30);
	}
	
	public void setPreview() {
		if (!active) throw new DSJException("Graph not active", -2);
		// Returns without a native call or event if the operation mode is already PREVIEW.
		if (getOperationMode() == DSHDVTape.PREVIEW) return;
		mode = nativeSetPreview(nativeHandle);
		if (this.mode < 0) throw new DSJException("HDV, error setting preview", this.mode); 
		fireEventPlain(-1, 30);
	}
	
	/**
	 * Loads the native library before the static native call. A negative result throws; otherwise
	 * the filled vector is copied into an array in the same order.
	 */
	public static DSFilterInfo[] getHDVDevices() {
		DSEnvironment.loadDLL();
		int mode = DSEnvironment.getRequestedLevel();
		Vector v = new Vector();
		int num;
		
		if ((num = nativeGetHDVDevices(v, 0, mode)) < 0) throw new DSJException("HDV, cant get devices", num);
		DSFilterInfo[]	terminatedList = new DSFilterInfo[v.size()];
		v.copyInto(terminatedList);
		
		return terminatedList;
	}
	
	public int getPMT_PID() { return pids[0]; }
	/**
	 * Both arrays are built fresh from pids on each call, so callers may change them.
	 */
	public int[] getProgramPIDs() { return new int[] {pids[2], pids[4]}; }
	public int[] getStreamTypes() { return new int[] {pids[3], pids[5]}; }
	/**
	 * Always reports one program, numbered 0, whose PMT PID is pids[0].
	 */
	public MPEGProgram[] getPrograms() {
		MPEGProgram prog = new MPEGProgram(0, pids[0]);
		prog.setStreams(getProgramPIDs(), getStreamTypes());
		MPEGProgram[] pp = new MPEGProgram[1];
		pp[0] = prog;
		return pp;
	}
	
	final long getNativeHandle() { return nativeHandle; }

	
	native int nativeCaptureTS(long nativeHandle, String fileName, int pidOffs);
	native int nativeSetPreview(long nativeHandle);
	native String nativeGetDeviceDesc(long nativeHandle);
	static native int nativeGetHDVDevices(Vector v, int mode, int level);
	native int[] nativeGetPIDs(long nativeHandle);
}

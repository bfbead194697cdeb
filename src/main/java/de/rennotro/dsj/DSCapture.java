package de.rennotro.dsj;

import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import org.w3c.dom.Element;

public class DSCapture extends DSFiltergraph {
	/** Indicator values for play state */
	public static final int PREVIEW = 0, ARMED = 1, RECORDING = 2;
	/** Master stream values for setMasterStream() */
	public static final int MST_NONE = 3, MST_VIDEO = 1, MST_AUDIO = 2;
	/** Resolve flags for queryDevices */
	public static final int RESOLVE_OUTPUTS = 0x1, RESOLVE_INPUTS = 0x2;
	/** Flag values for selecting signal path */
	public static final int SKIP_VIDEO = 0x4, SKIP_AUDIO = 0x8, SKIP_XBARS = 0x10, SKIP_BDA = 0x20;
	/** flag for mode with resizeable window */
	public static final int MAX_RESIZEABLE = 0x400;
	/** flag for mode that provides an option for taking still images */
	public static final int STILL_ENABLED = 0x100000;

	/** @hidden */private int state, dimensionWaitCount = 0;
	private int mpegAudioFlag = 2048, masterStream = 0;
	private CaptureDevice videoDevice, audioDevice;
	private static DSFilterInfo[][] deviceLists;
	private String demuxName = "none", decoderName = "none", captureFileName;
	private boolean mpegRecordPending;
	boolean recordStarted;

	/** 
	 * Constructs DSCapture instance. If a DSFilterInfo object is 'null', the first
	 * device of given type is chosen and the respective {@link de.rennotro.dsj.DSCapture.CaptureDevice} instance
	 * can later be retrieved via {@link #getActiveVideoDevice} or {@link #getActiveAudioDevice}.
	 * Inputs can later be &quot;attached&quot; with {@link #activateDevice}.
	 * @param mode can be either one of the engine loading flags, combined with rendering flags,
	 * optionally suppressing audio/video or crossbar assembly with the respective SKIP_* constants.
	 * @param video the video device (queried by queryDevices) or null
	 * @param mpeg if true, audio is taken from the video device
	 * @param audio the audio device (queried by queryDevices) or null
	 * @param l an optional PropertyChangeListener
	 */
	public DSCapture(int mode, DSFilterInfo video, boolean mpeg, DSFilterInfo audio, PropertyChangeListener l) throws DSJException {
		mode = applyFlags(mode);
		// A type of -1 marks the doNotRender dummy, so MPEG audio is only flagged when a real
		// video device is given.
		if(mpeg && video != null && video.type != -1) {
			mode |= mpegAudioFlag;
			outFlags = mode;
		}
		// When audio comes from the video device, the separate audio device is replaced by the
		// dummy so that nothing is attached twice.
		if((mode & mpegAudioFlag) != 0) audio = DSFilterInfo.doNotRender();
		// A dummy video device clears the low 8 mode bits whenever any of the 0xb0 bits are set.
		if((mode & 0xb0) != 0 && video != null && video.type == -1) mode &= ~0xff;
		if(l != null) addPropertyChangeListener(l);
		setupGraph(mode, video, audio);
	}
	
	/** 
	 * Constructs DSCapture instance with the first available devices.
	 * @param mode ORs of one loading flag (e.g. LOAD_DS) and one or more rendering flags
	 * @param l an optional PropertyChangeListener
	 */
	public DSCapture(int mode, PropertyChangeListener l) throws DSJException	{
		mode = applyFlags(mode);
		if(l != null) addPropertyChangeListener(l);
		setupGraph(mode, null, null);
	}
	
	/** Constructs DSCapture instance on user-choice from dialog.
	 * @param parent Frame or subclass object of arbitrary class to serve as parent frame for query dialog
	 * @param mode ORs of one loading flag (e.g. LOAD_DS) and one or more rendering flags
	 * @param l an optional PropertyChangeListener
	 */
	public static DSCapture fromUserDialog(Frame parent, int mode, PropertyChangeListener l) throws DSJException {
		DSFilterInfo[][] dev = queryDevices();
		int[] selections = null;
		if((selections = F.showDialog(parent, dev)) == null)
			throw new DSJException("User cancelled", -210);
		// Index 2 of the dialog result is the MPEG choice, where 1 means audio is taken from the
		// video device.
		return new DSCapture(mode, dev[0][selections[0]], selections[2] == 1, dev[1][selections[1]], l);
	}
	
	/** @hidden */
	private void setupGraph(int mode, DSFilterInfo video, DSFilterInfo audio) throws DSJException {
		// In this mode, only the bits in 0xff80 are kept, and the flags are applied again from the
		// reduced value.
		if(mode6Flag) {
			mode &= 0xff80;
			applyFlags(mode);
		}
		type = 4;
		// The native graph must exist before any device is activated, because activate() passes
		// nativeHandle to addDeviceToGraph.
		nativeHandle = initInstance(4);
		setName(String.valueOf(nativeHandle));
		initializeGraph(nativeHandle, DSEnvironment.getRequestedLevel());
		setBackground(Color.black);
		this.mode = setupDSCapture(nativeHandle, mode);
		//video device
		boolean videoOK = false;
		if(video == null) {
			// The device lists are static and shared by every instance, and they are refreshed
			// only by queryDevices. The first list fetched here is kept for later calls.
			if(deviceLists == null) deviceLists = queryDevices(RESOLVE_OUTPUTS);
			// A length greater than 1 is needed because the last entry is always the doNotRender
			// dummy. A single entry means there is no real device to choose.
			if(deviceLists[0].length > 1) {
				CaptureDevice src = new CaptureDevice(deviceLists[0][0]);
				try { videoOK = src.activate(); }
				catch(DSJException e) { 
					//ensure 'active' flag is up, then clean up
					active = true;
					disposed = true;
					dispose();
					throw e; 
				}
			}
		}
		else if(video.type != -1) {
			//use selection from queryDevices()
			CaptureDevice src = new CaptureDevice(video);
			try { videoOK = src.activate(); } 
			catch(DSJException e) { 
				//ensure 'active' flag is up, then clean up
				active = true;
				disposed = true;
				dispose();
				throw e; 
			}
		}
		else audioOnly = true;
		
		// If the video device did not activate, the graph is treated as audio only, even when a
		// video device was requested.
		if(!videoOK && !audioOnly) audioOnly = true;
		
		if(audio == null)
		{	
			if(deviceLists == null) deviceLists = queryDevices(RESOLVE_OUTPUTS);
			// This is the same dummy rule as for video. An activation failure disposes the graph
			// before it reaches the caller.
			if(deviceLists[1].length > 1) {
				CaptureDevice src = new CaptureDevice(deviceLists[1][0]);
				try { src.activate(); }
				catch(DSJException e) {
					//ensure 'active' flag is up, then clean up
					active = true;
					disposed = true;
					dispose();
					throw e; 
				}
			}
		}
		else if(audio.type != -1) {
			CaptureDevice src = new CaptureDevice(audio);
			try { src.activate(); }
			catch(DSJException e) {
				//without video, a failing audio device leaves nothing to capture
				if(audioOnly) {
					//ensure 'active' flag is up, then clean up
					active = true;
					disposed = true;
					dispose();
					throw e; 
				}
			}
		}
		
		// setupDSCapture returns -1 on a native failure. This is checked only after the devices
		// have been attached.
		if(this.mode == -1) {
			disposed = true;
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		
		if(deliverAudio) {
			try {  audioStream = new DSFiltergraph.DSAudioStream(); } catch(Exception e) {
				throw new DSJException("error in dll, can't deliver audio.", -20); 
			}
		}
		
		// An audio-only graph has no picture. The width is fixed at 400 and the height at 0, and
		// the display and buffer wait are skipped.
		if(audioOnly) {
			width = 400;
			height = 0;
			initGraph(nativeHandle);
			active = true;
			return;
		}
		
		//wait until the native side reports a buffer size
		while(!disposed && getBufferSize(nativeHandle) == 0) { 
			try { Thread.currentThread().sleep(100); } catch (InterruptedException e1) { }			
			dimensionWaitCount++;
			if(dimensionWaitCount > 20) {
				disposed = true;
				dispose();
				throw new DSJException("Could not get Video dimension", -30);
			}
		}
		
		if(mode4Flag) {
			getMovieInfo(nativeHandle, infos);
			initGraph(nativeHandle);
			active = true;
		}
		else if(mode6Flag || mode5Flag) {
			getMovieInfo(nativeHandle, infos);
			refreshFormat();
			setupDisplay();
			initGraph(nativeHandle);
			active = true;
		}
		else {
			refreshFormat();
			getMovieInfo(nativeHandle, infos);
			if(!audioOnly) setupDisplay();
			initGraph(nativeHandle);
			active = true;
			if(!audioOnly && (plainRender || componentMode || mode0Flag)) startRenderThread();
		}
		// These AVI export defaults are best effort, and a failure here does not abort
		// construction.
		try { setAviExportOptions(2, -1, -1, false, -1); } catch(Exception e) { }
	}
	
	/** @hidden */
	final void setRenderingPaused(boolean pause) {
		// While recording, and if environment flag 8 is set, transport command 64 with argument 8
		// is sent. This is the same command that record() sends.
		if(state == RECORDING && (DSEnvironment.getEnvironmentFlags() & 8) != 0) {
			transportCommand = 64;
			transportArgs[4] = 8;
			handleMovieTransport(nativeHandle, transportArgs, transportCommand);
		}
		try { getActiveVideoDevice().loadPropPages(); } catch(Exception e) {}
		try { getActiveAudioDevice().loadPropPages(); } catch(Exception e) {}
	}
	
	/** @hidden */
	final void clearNativeHandle() {
		try { DSEnvironment.unregisterCaptureDevice(getActiveVideoDevice().getPath()); } catch(Exception e) {}
		try { DSEnvironment.unregisterCaptureDevice(getActiveAudioDevice().getPath()); } catch(Exception e) {}
		// Both device references are cleared and the handle is set to -1, which makes later native
		// calls fail the nativeHandle < 0 check in showDialog.
		if(videoDevice != null) videoDevice = null;
		if(audioDevice != null) audioDevice = null;
		nativeHandle = -1;
	}
	
	/** @hidden */
	native int setupDSCapture(long instance, int mode);

    /** 
     * Fetches video and audio device lists for the current DSEnvironment loading mode.<br>
     * The returned array contains two arrays corresponding to video and audio devices.
     * Each of the contained arrays has an extra last element set to a dummy device to allow to skip device attachment.
     * @return	an array consisting of two arrays of DSFilterInfo objects representing available video and audio devices 
     */
    public static DSFilterInfo[][] queryDevices() {
    	return queryDevices(65);
    }
    
    /** 
     * Fetches video and audio device lists for the current DSEnvironment loading mode.<br>
     * The returned array contains two arrays corresponding to video and audio devices.
     * Each of the contained arrays has an extra last element set to a dummy device to allow to skip device attachment.
     * With RESOLVE_OUTPUTS set, unresolved devices are returned in a third array.
     * @param mode query flags
     * @return	an array consisting of arrays of DSFilterInfo objects representing available video and audio devices 
     */
    public static synchronized DSFilterInfo[][] queryDevices(int mode) {
    	DSEnvironment.loadDLL();
    	int loadMode = DSEnvironment.getRequestedLevel();
    	Vector v = new Vector();
    	getDevicesEx(v, mode, loadMode);
		int mc = 0, ma = 0, cc = 0;
		// Devices whose outputs are unresolved are counted only when RESOLVE_OUTPUTS is set, so
		// they go to the third list instead of the video or audio lists.
		for(int i = 0; i < v.size(); i++) {
			DSFilterInfo dsfi = (DSFilterInfo)v.get(i);
			if(!dsfi.resolved && (mode & RESOLVE_OUTPUTS) != 0) cc++;
			else {
				if(dsfi.category == 7) mc++;
				else if(dsfi.category == 0) ma++;
			}
		}
		// A third array is made only when at least one unresolved device exists, so callers must
		// check the length before touching index 2.
		deviceLists = new DSFilterInfo[cc>0? 3 : 2 ][];
		// Each list gets one extra slot at the end, which is filled with the doNotRender dummy
		// below. For example, 2 cameras give an array of length 3.
		deviceLists[0] = new DSFilterInfo[mc+1];
		deviceLists[1] = new DSFilterInfo[ma+1];
		if(cc>0) deviceLists[2] = new DSFilterInfo[cc];
		int cm = 0, ca = 0, cx = 0;
		for(int i = 0; i < v.size(); i++) {
			DSFilterInfo dsfi = (DSFilterInfo)v.get(i);

			if(!dsfi.resolved && (mode & RESOLVE_OUTPUTS) != 0) {
				deviceLists[2][cx++] = dsfi;
				continue;
			}
			if(dsfi.category == 7) 
				deviceLists[0][cm++] = dsfi;
			else if (dsfi.category == 0) 
				deviceLists[1][ca++] = dsfi;
		}
		// The last slot always holds the dummy, so a list is never empty. A length of 1 means no
		// real device was found.
		deviceLists[0][deviceLists[0].length-1] = DSFilterInfo.doNotRender();
		deviceLists[1][deviceLists[1].length-1] = DSFilterInfo.doNotRender();
		return deviceLists;
	}
    
    /** @hidden */
    final long getNativeHandle() {
    	return nativeHandle;
    }
	
	/** @hidden */
	static native int getDevicesEx(Vector c, int mode, int loadmode);
	/** @hidden */
	native int addDeviceToGraph(long nativeHandle, DSFilterInfo filter, String demux, String decoder);
	/** @hidden */
	native boolean nativeSetPreview(long nativeHandle);
	/** @hidden */
	native int getDialogCaps(long nativeHandle, int type);
	/** @hidden */
	native int getPinIndexForCategory(long instance, long filterPointer, int category);
	/** @hidden */
	native float nativeGetPinFrameRate(long nativeHandle, long devicePointer, int outputPin);
	/** @hidden */
	native int getRecordState(long nativeHandle);
	/** @hidden */
	native int nativeShowDialog(long nativeHandle, int deviceType, int dialogType, String param);
	/** @hidden */
	native boolean crossBarConnect(long nativeHandle, int input, int output, boolean connect);
	/** @hidden */
	native int nativeGetCrossBarConnection(long nativeHandle, int output);
	/** @hidden */
	native boolean nativeSetTVParameters(long nativeHandle, int[] params);
	/** @hidden */
	native int nativeSetTVChannel(long nativeHandle, int channel, boolean enableAudio);
	
	/** 
	 * Returns the currently active video input device or null, if audio only
	 * @return the active device
	 */
	public CaptureDevice getActiveVideoDevice() {
		return videoDevice;
	}
	
	/** 
	 * Returns the currently active audio input device or null, if video only
	 * @return the active device
	 */
	public CaptureDevice getActiveAudioDevice() {
		return audioDevice;
	}
	
	/** 
	 * Creates CaptureDevice instance for given DSFilterInfo to activate the device in the current graph
	 * @param dsfi any DSFilterInfo object obtained via {@link #queryDevices}
	 */
	public CaptureDevice activateDevice(DSFilterInfo dsfi) {
		if (!active)
			throw new DSJException("Graph not active", -2);
		CaptureDevice cd = new CaptureDevice(dsfi);
		cd.activate();
		return cd;
	}

	/** Switches to preview mode - call this after stop from record mode. */
	public void setPreview() {
		if (!active)
			throw new DSJException("Graph not active", -2);
		if (getState() == PREVIEW) {
			return;
		}
		state = PREVIEW;
		// Callbacks are held off while the devices are released and then reactivated. Audio is
		// reactivated before video.
		setCallbackSuspended(true);

		nativeSetPreview(nativeHandle);
				
		// The overlay filter's native pointer is invalidated because switching to preview rebuilds
		// the graph. Keeping it would leave a stale pointer.
		if(jOverlay != null) {
			jOverlay.filterPointer = -1;
			jOverlay = null;
		}
		
		if(videoDevice != null) videoDevice.releaseDevice();
		if(audioDevice != null) audioDevice.releaseDevice();

		if (audioDevice != null)
			audioDevice.activate();
		if (videoDevice != null)
			videoDevice.activate();
		
		setCallbackSuspended(false);
		setRate(1F);
        // An MPEG capture armed with autoRecord defers the display refresh until the graph returns
        // to preview.
        if(mpegRecordPending)   {
			CaptureDevice.refreshDisplay(getActiveVideoDevice());
			mpegRecordPending = false;
		}
		fireEventPlain(-1, 6); 
	}

	/**
	 * Returns indices of supplied video and audio devices in the deviceLists maintained by DSCapture
	 * @return int array consisting of video device and audio device index
	 */
	public int[] getActiveDeviceIndices() {
		int[] idx = new int[2];
		// If no name matches, or a device is null, that index stays 0. This cannot be told apart
		// from a match at index 0.
		for (int v = 0; v < deviceLists[0].length && videoDevice != null; v++) {
			if (deviceLists[0][v].getName().equalsIgnoreCase(videoDevice.getName())) {
				idx[0] = v;
				break;
			}
		}
		for (int a = 0; a < deviceLists[1].length && audioDevice != null; a++) {
			if (deviceLists[1][a].getName().equalsIgnoreCase(audioDevice.getName())) {
				idx[1] = a;
				break;
			}
		}
		return idx;
	}
	
	/** 
	 * Assembles a capture filegraph from given devices (passed as DSFilterInfo objects).
	 * @param file absolute file path to capture to
	 * @param videoDevice the video device (queried by queryDevices) to use
	 * @param audioDevice the audio device (queried by queryDevices) to use
	 * @param dateCodes passed on to the native file setup
	 */
	public void setCaptureFile(String file, DSFilterInfo videoDevice, DSFilterInfo audioDevice, boolean dateCodes) {
		if (!active)
			throw new DSJException("Graph not active", -2);
		setCallbackSuspended(true);
		stop();
		try    {
			File f = new File(file);
			// getParent() returns null for a bare file name, which throws here. All file
			// preparation errors are swallowed.
			File fp = new File(f.getParent());
			if(!fp.getAbsoluteFile().exists()) {
				fp = new File(f.getParent());
				fp.getAbsoluteFile().mkdirs();
			}
			if(!f.getAbsoluteFile().exists()) f.createNewFile();
		} catch(Exception e) { }
		
		if(videoDevice == null) videoDevice = DSFilterInfo.doNotRender();
		if(audioDevice == null) audioDevice = DSFilterInfo.doNotRender();
		
		//master stream in the upper 16 bits, video device type in the lower
		int masterStream = 0;
		// Example: masterStream 1 with a video device of type 0 packs to 0x10000. With no video
		// device, the type part is 1.
		if(this.videoDevice != null) masterStream = this.masterStream << 16 | CaptureDevice.deviceTypeOf(this.videoDevice);
		else masterStream = this.masterStream << 16 | 1;
		
		//Windows Media targets get a profile
		if(isWindowsMedia(file)) {
    		// The preferred format is saved before the device is swapped for a profile, and then
    		// copied onto the profile.
    		int otsf = videoDevice.getPreferredFormat();
			if(videoDevice != null && videoDevice.getName().indexOf("none") == -1)
				videoDevice = resolveProfile(videoDevice);	
			else videoDevice = defaultProfile();
    		videoDevice.setPreferredFormat(otsf);
		}
		mode = setCapFile(nativeHandle, masterStream, file, videoDevice, audioDevice, dateCodes);
		// A negative result disposes the whole graph, so the instance cannot be used after this
		// exception. -402 gets its own message.
		if (mode < 0) {
			dispose();
			String m = "DSCapture; can't set up file capture: " + DSJException.hresultToHexString(mode);
			if (mode == -402)
				m = "DSCapture: cant write audio files with video device active";
			throw new DSJException(m, mode);
		}
		state = ARMED;
		// Bit 0x10 of the returned mode asks for a display resize, and bit 8 makes this method
		// fire event -403 and restart playback at rate 1.
		if((mode & 0x10) != 0) CaptureDevice.refreshDisplay(getActiveVideoDevice());
		if((mode & 8) != 0)  {
			fireEventPlain(-403, 12);
			setRate(1F);
		}
		// Only the part after the last "/" is kept, so a path using backslashes is stored whole.
		// The name is used later to find the writer filter.
		try { captureFileName = file.substring(file.lastIndexOf("/") + 1); } catch (Exception e) {}
		setCallbackSuspended(false);
		fireEventPlain(-1, 6);
	}
	
	/** Changes the file output path parameters of the internal FileWriter filter (e.g. mux for WM profiles)
	 * @param path the new target file
	 * @param autoRecord if set to true, record mode is enabled immediately */
	public void changeCaptureFile(String path, boolean autoRecord) {
		if(getState() == PREVIEW)   throw new DSJException("Graph is in preview mode", -51);
		// Calling record() while already recording is used here to leave record mode before the
		// writer is changed.
		if(getState() == RECORDING) record();
		setCallbackSuspended(true);
		stop();
		DSFilter fw = null;
		try {
			// Mux-based formats write through the "Mux" filter and others through "File Writer".
			// The stored file name is tried only if that lookup throws.
			if(DSJUtils.usesMux(captureFileName)) fw = findFilterByName("Mux");
			else fw = findFilterByName("File Writer");
		} catch(Exception e) {
			try { 
				if(fw == null) {
					fw = findFilterByName(captureFileName); 
				} 
			} catch (Exception e1) { }
		}
		if(fw == null) throw new DSJException("cant find FileWriter", -1);
		fw.setParameter("src", path);
		play();
		if(autoRecord) record();
		setCallbackSuspended(false);
		fireEventPlain(-1, 6);
	}
	
	/** 
	 * Sets up MPEG capture from the active video device. Audio has to come from the same device.
	 * @param file absolute file path to capture to
	 * @param format format index to start capturing with (given by the CaptureDevice to use)
	 * @param autoRecord if true, capturing starts immediately
	 * @exception DSJException
	 */
	public void captureMPEG(String file, int format, boolean autoRecord) throws DSJException	{
		if (!active || getActiveVideoDevice() == null)
			return;
		
		if (!getActiveVideoDevice().canDoMPEG()) {
				throw new DSJException("Device can not output MPEG", -400);
		}
		
		// MPEG capture requires the graph to have been built with the MPEG audio flag, which is
		// set in the constructor.
		if ((outFlags & this.mpegAudioFlag) == 0)
			throw new DSJException("Can only capture mpeg with audio from same device", -400);
		setCallbackSuspended(true);
		mode = nativeCaptureMPEG(nativeHandle, file, format, autoRecord);
		if (mode < 0) {
			dispose();
			throw new DSJException("DSCapture; can't set up mpeg capture", mode);
		}
		state = ARMED;
		if((mode & 0x10) != 0) CaptureDevice.refreshDisplay(getActiveVideoDevice());
		if((mode & 8) != 0)  fireEventPlain(-403, 12);
		this.mpegRecordPending = autoRecord;
		setCallbackSuspended(false);
		fireEventPlain(-1, 6);
	}

	/** @hidden */
	native int setCapFile(long nativeHandle, int masterStream, String file, DSFilterInfo videoDevice, DSFilterInfo audioDevice, boolean dateCodes);
	/** @hidden */
	native int nativeCaptureMPEG(long nativeHandle, String file, int format, boolean autoRecord);

	/** Switches to capture mode. */
	public void record() {
		if (!active)
			throw new DSJException("Graph not active", -2);
		if (state == PREVIEW)
			throw new DSJException("Graph is in preview mode", -400);
		// The graph goes to RECORDING only when the native record state is 0. Otherwise it stays
		// ARMED.
		state = getRecordState(nativeHandle) == 0 ? RECORDING : ARMED;
		transportCommand = 64;
		transportArgs[4] = 8;
		handleMovieTransport(nativeHandle, transportArgs, transportCommand);
		recordStarted = true;
		fireEventPlain(-1, 6);
	}
	
	/** 
	 * Returns the current recording state PREVIEW, ARMED or RECORDING
	 * @return the state index
	 */
	public int getState() {
		return state;
	}

	/** @hidden */
	void setState(int s) {
		state = s;
	}

	/**
	 * Get information about frames dropped in last capture session. The array contains Video-, then Audiostream frames dropped.
	 * @return frames dropped
	 */
	public int[] getFrameDropInfo() throws DSJException {
		if(!active)
			throw new DSJException("Graph not active", -2);
		if(getState() != DSCapture.RECORDING)
			throw new DSJException("DSCapture, not in record mode", -400);
		long i = getDroppedFrames(nativeHandle);
		// The native value packs video drops above bit 16 and audio drops in the low 16 bits. For
		// example, 0x30005 gives {3, 5}.
		return new int[] { (int)(i >> 16), (int)(i & 0xFFFF) };
	}
	
	/** @hidden */
	native long getDroppedFrames(long nativeHandle);
	
	/** 
	 * Sets the master stream used for file capture.
	 * @param index	one of the master stream constants of DSCapture
	 */
	public void setMasterStream(int index) throws DSJException {
		if(!active)
			throw new DSJException("Graph not active", -2);
		// Only MST_VIDEO (1), MST_AUDIO (2) and MST_NONE (3) are accepted.
		if(index > MST_NONE || index < 1)
			throw new DSJException("DSCapture, invalid master stream", -400);
		masterStream = index;
	}

	
	/** 
	 * Locks the capture volume to the given value.
	 * @param val	the volume
	 */
	public void lockVolume(float val) throws DSJException {
		if(!active)
			throw new DSJException("Graph not active", -2);
		nativeLockVolume(nativeHandle, val);
	}
	
	/** @hidden */
	native void nativeLockVolume(long nativeHandle, float val);
	
    /** @hidden */ static String getDemuxName(DSCapture o) { return o.demuxName; }
    /** @hidden */ static String setDemuxName(DSCapture o, String name) { return o.demuxName = name; }
    /** @hidden */ static String getDecoderName(DSCapture o) { return o.decoderName; }
    /** @hidden */ static String setDecoderName(DSCapture o, String name) { return o.decoderName = name; }
    /** @hidden */ static CaptureDevice getVideoDevice(DSCapture o) { return o.videoDevice; }
    /** @hidden */ static CaptureDevice setVideoDevice(DSCapture o, CaptureDevice dev) { return o.videoDevice = dev; }
    /** @hidden */ static CaptureDevice getAudioDevice(DSCapture o) { return o.audioDevice; }
    /** @hidden */ static CaptureDevice setAudioDevice(DSCapture o, CaptureDevice dev) { return o.audioDevice = dev; }
    
    
	/**
	 * Represents a physical video or audio capture source.<br>
	 * Provides methods to query for/set crossbar settings and allows to show the device dialogs.
	 * Encapsulates a DSFilter instance and allows access to the extended DSFilter methods.
	 *
	 */
	public class CaptureDevice extends DSFilter {	
		/** Device types */
		public final static int VIDEO = 0, AUDIO = 1, MPEG = 2, DV = 3, CAPTION = 4; 
		/** Supported dialogs - can be used as masks with {@link #showDialog} */
		public final static int VFW_SOURCE = 0x1, VFW_FORMAT = 0x2, WDM_DEVICE = 0x8, WDM_CAPTURE = 0x10, WDM_PREVIEW = 0x20, CROSSBAR_1 = 0x40, CROSSBAR_2 = 0x80, TV_VIDEO = 0x100, TV_AUDIO = 0x200;
		/** Pin categories known by Directshow */
		public final static int PIN_CATEGORY_CAPTURE = 0, PIN_CATEGORY_PREVIEW = 1, PIN_CATEGORY_STILL = 2, PIN_CATEGORY_CC = 3, PIN_CATEGORY_VBI = 4;
		private int deviceType, dialogMask = -1, preferredFormat = -1;
		private long devicePointer, streamPointer;
		private String deviceName, devicePath;
		private boolean activated;
		private int[] selectedFormats;
		private CaptureDeviceControls controls;
		
		/** @hidden */
		CaptureDevice(DSFilterInfo dsfi) {
			filterInfo = dsfi;
			// Pins are queried once, if needed, so that selectedFormats can be sized from the
			// downstream pins. A failure there leaves it null.
			if(!dsfi.resolved) dsfi.getPins();
			deviceType = dsfi.type;
			deviceName = dsfi.name;
			preferredFormat = dsfi.preferredFormat;
			devicePath = dsfi.getPath();
			graphPointer = DSCapture.this.getNativeHandle();
			try {
				selectedFormats = new int[dsfi.getDownstreamPins().length];
				for(int i =0 ; i < selectedFormats.length; i++)
					selectedFormats[i] = dsfi.getDownstreamPins()[i].getPreferredFormat();
			} catch(Exception e) {}
		}
		
	    final void loadPropPages() { if(controls != null) controls.update(-1); }
	    
		/** 
		 * Activates the device in the current graph.
		 */
		public boolean activate() {
			// Activation is idempotent. The device path is registered first, so a path already in
			// use throws -200 before the graph is touched.
			if(activated) return true;
			if(!DSEnvironment.registerDeviceUse(devicePath))
				throw new DSJException("DSCapture: device is busy: " + deviceName, -200);
			if(deviceType == MPEG) {
				// For MPEG devices, demux and decoder names come from the XML setup only while
				// they are still "none". A missing entry is ignored.
				Element props = XMLUtils.getElementByName(DSEnvironment.getClassNode("DSCapture", xmlSetup), "device", deviceName, false);
				if(DSCapture.getDemuxName(DSCapture.this).equalsIgnoreCase("none")) {
		    		try { setDemuxName(DSCapture.this, XMLUtils.getElementByName(props, "mpegdemux", null, false).getAttribute("name")); } catch (Exception e) { }
		    	}
				if(DSCapture.getDecoderName(DSCapture.this).equalsIgnoreCase("none"))	{
		    		try { setDecoderName(DSCapture.this, XMLUtils.getElementByName(props, "mpegdecoder", null, false).getAttribute("name")); } catch (Exception e) { }
		    	}
			}
			
			int i = addDeviceToGraph(nativeHandle, getFilterInfo(), getDemuxName(DSCapture.this), getDecoderName(DSCapture.this));
			activated = (i >= 0);
			if(!activated) {
				releaseDevice();
				throw new DSJException("DSCapture: Could not activate device: " + getFilterInfo().getName() + ", " + DSJException.hresultToHexString(i), i);
			}
			// The size is read only once the graph is active. During construction, setupGraph
			// reads the dimensions itself.
			if(active && deviceType != DSCapture.CaptureDevice.AUDIO) {
				getFormatInfo(nativeHandle, cachedFormat);
				width = cachedFormat[0];
				height = cachedFormat[1];
				fireEventPlain(-1, 5); 
			}
			if(deviceType != DSCapture.CaptureDevice.AUDIO) {
	    		// Activating a device of the same kind releases the previous one, so at most one
	    		// video and one audio device are held at a time.
	    		if(getVideoDevice(DSCapture.this) != null && getVideoDevice(DSCapture.this) != this)
	    			getVideoDevice(DSCapture.this).releaseDevice();
	    		setVideoDevice(DSCapture.this, this);
	    		devicePointer = getNativeDevicePointer(nativeHandle, 0);
	    	} else if(deviceType == DSCapture.CaptureDevice.AUDIO) {
	    		if(getAudioDevice(DSCapture.this) != null && getAudioDevice(DSCapture.this) != this)
	    			getAudioDevice(DSCapture.this).releaseDevice();
	    		setAudioDevice(DSCapture.this, this);
	    		streamPointer = getNativeDevicePointer(nativeHandle, 1);
	    	}
			return activated;
		}
		
		/** 
		 * Returns true, if the device could successfully be activated
		 * @return the active status (DirectShow filter present in filtergraph)
		 */
		public boolean isActive() {
			return activated;
		}
		
		final void releaseDevice() {
        	try { DSEnvironment.unregisterCaptureDevice(getPath()); } catch (Exception e) {}
			activated = false;
		}

		/** 
		 * Returns the device type of this CaptureDevice
		 * @return the device type
		 */
		public int getType() {
			return deviceType;
		}

		/** 
		 * Returns the device name of this CaptureDevice
		 * @return the device name
		 */
		public String getName() {
			return deviceName;
		}
		
		/** 
		 * Returns the raw device name of this CaptureDevice used to internally find the device
		 * @return the raw device name of this CaptureDevice
		 */
		public String getPath() {
			return devicePath;
		}
		
		/** 
		 * Returns true, if one of the device's output formats is MPEG
		 * @return true, if the device can do MPEG
		 */
		public boolean canDoMPEG() {
			try {
				DSFilterInfo.DSPinInfo[] pins = filterInfo.getDownstreamPins();
				for (int i = 0; i < pins.length; i++) {
					// A pin named "656" counts as MPEG-capable without its formats being checked.
					if(pins[i].getName().equalsIgnoreCase("656")) return true;
					DSMediaType[] mt = pins[i].getFormats();
					for (int j = 0; j < mt.length; j++) {
						if (mt[j].getMajorType() == 2) {
							if (mt[j].getSubType() == 60 || mt[j].getSubType() == 124 || mt[j].getSubType() == 120
							|| mt[j].getSubType() == 125 || mt[j].getSubType() == 127)
								return true;
						}
					}
				} return false;
			} catch(Exception e) {
				e.printStackTrace();
			} return false;
		}

		/** 
		 * Returns whether the DirectShow device given has a crossbar
		 * @return true, if the device has a crossbar
		 */
		public boolean hasCrossBar() {
			if(filterInfo.getCrossBarInfo() != null) return true;
			return false; 
		}
		
		/** 
		 * Connects the selected input pin on the xbar to the desired output pin, if possible
		 * @param input index to the desired pin on the input side
		 * @param output index to the desired pin of the output side
		 * @param audio passed on to the native crossbar connect
		 */
		public void connectCrossBarPins(int input, int output, boolean audio) {
			if(!hasCrossBar()) return;
			if (!active)
				throw new DSJException("Graph not active", -2);
			if(crossBarConnect(nativeHandle, input, output, audio))
				fireEventPlain(-1, 5);
		}
		
		/** 
		 * Returns the crossbar connection of the given pin
		 * @return the native crossbar connection result, -2 if there is no crossbar
		 */
		public int getCrossBarConnection(int pinIndex) {
			if(!hasCrossBar()) return -2;
			if (!active)
				throw new DSJException("Graph not active", -2);
			return nativeGetCrossBarConnection(nativeHandle, pinIndex);
		}
		
	    /** 
	     * Returns the crossbar info of this device
	     * @return DSCrossBarInfo representing the chosen devices crossbar
	     */
	    public DSFilterInfo.DSCrossBarInfo getCrossBar()	{
	    	return filterInfo.getCrossBarInfo();
	    }
		
		/** 
		 * Returns whether the DirectShow filter given has a tv tuner
		 * @return true, if the device has a tv tuner
		 */
		public boolean hasTVTuner() {
			if(filterInfo.getTVTunerInfo() != null) return true;
			return false; 
		}
		
	    /** 
	     * Returns the TV tuner associated with this CaptureDevice
	     * @return DSTVTunerInfo representing the chosen devices tuner
	     */
	    public DSFilterInfo.DSTVTunerInfo getTVTuner() {
	    	return filterInfo.getTVTunerInfo();
	    }
		
	    /** 
	     * Sets basic tuning aspects of associated tv tuners
	     * @param input  the input type
	     * @param channelSetIdx the channel set index
	     * @return the selections made for tuner and channel set
	     */
	    public int[] setBasicTVParameters(int input, int channelSetIdx) {
			if(!hasTVTuner()) return null;
			if (!active) throw new DSJException("Graph not active", -2);
	    	int[] settings = new int[] { input, channelSetIdx, -1, -1, -1, -1 };
	    	nativeSetTVParameters(nativeHandle, settings);
	    	return new int[] { settings[0], settings[1] };
	    }
	    
	    /** 
	     * Sets the tuner mode of associated tv tuners
	     * @param countryCode the countryCode
	     * @param tuningSpace the tuning space
	     * @return the selections made
	     */
	    public int[] setTunerMode(int countryCode, int tuningSpace) {
			if(!hasTVTuner()) return null;
			if (!active) throw new DSJException("Graph not active", -2);
	    	int[] settings = new int[] { -1, -1, countryCode, tuningSpace, -1, -1 };
	    	nativeSetTVParameters(nativeHandle, settings);
	    	return new int[] { settings[2], settings[3] };
	    }
	    
	    /** 
	     * Returns the current video and audio frequency of the device
	     * @return int[] {video frequency, audio frequency}
	     */
	    public int[] getCurrentFrequencies() {
			if(!hasTVTuner()) return null;
			if (!active) throw new DSJException("Graph not active", -2);
	    	int[] settings = new int[] { -1, -1, -1, -1, 0, 0 };
	    	nativeSetTVParameters(nativeHandle, settings);
	    	return new int[] { settings[4], settings[5] };
	    }
	    
	    /** 
	     * Sets the TV channel of the associated tv tuners
	     * @param channel the channel to set
	     * @param setCountryCode passed on to the native call
	     * @return the native result
	     */
	    public int setTVChannel(int channel, boolean setCountryCode)  {
			if (!active) throw new DSJException("Graph not active", -2);
	    	return nativeSetTVChannel(nativeHandle, channel, setCountryCode);
	    }
		
		/** 
	     * Configures the analog video decoder of the device (IAMAnalogVideoDecoder)
	     * @param video_format the video format
	     * @param channel the input
	     * @exception DSJException
	     */
		public void configureVDig(int video_format, int channel) throws DSJException {
			if (!active)
				throw new DSJException("Graph not active", -2);
			if(deviceType == AUDIO) throw new DSJException("Method not supported by audio devices", -4);
	    	int i;
	    	if((i = DSCapture.this.nativeSetMultiParameter(DSCapture.this.getNativeHandle(), new int[] { 1, video_format, channel }, "none")) < 0) {
	    		if(i == -2147467262) throw new DSJException("QI IAMAnalogVideoDecoder failed", i);
	    		else if(i == -2147024846) throw new DSJException("Format not supported " + DSJException.hresultToHexString(i), i);
	    		else throw new DSJException("Failed to configure VDig " + DSJException.hresultToHexString(i), i);
	    	}
		}
		
		
	    /** 
	     * Returns the configuration of the analog video decoder of the device.
	     * @return the settings as delivered by the native side
	     */
		public int[] getVDigSettings() throws DSJException {
			if (!active)
				throw new DSJException("Graph not active", -2);
			if(deviceType == AUDIO) throw new DSJException("Method not supported by audio devices", -4);
	    	int[] vals;
	    	if((vals = DSCapture.this.nativeGetMultiParameter(DSCapture.this.getNativeHandle(), 1, 4))[0] < 0) {
	    		if(vals[0] == -2147467262) throw new DSJException("QI IAMAnalogVideoDecoder failed", vals[0]);
	    		else throw new DSJException("Failed to get VDig settings " + DSJException.hresultToHexString(vals[0]), vals[0]);
	    	} return vals;
		}
		
	    /** 
	     * Returns a mask of the dialogs this device supports
	     * @return the dialog mask
	     */
		public int getSupportedDialogs() {
			if(!active)
				throw new DSJException("Graph not active", -2);
			if(dialogMask == -1) dialogMask = getDialogCaps(nativeHandle, deviceType);
			return dialogMask;
		}
	
		/** 
		 * Shows a specified property page for a filtersource.
		 * @param selector one of the dialog constants
		 * @return negative for dialog call failure
		 */
		public int showDialog(int selector) throws DSJException	{
			if (!active || nativeHandle < 0)
				throw new DSJException("Graph not active", -2);
			
			// The mask is cached after the first native query. A selector outside the mask returns
			// -1 without any native call.
			if(dialogMask < 0) dialogMask = getSupportedDialogs();
			if((dialogMask & selector) == 0) return -1;
			
			String title = DSCapture.this.getFrameTitle(asComponent());
			if(title == null || title.length() == 0) title = " ";
			
			if(deviceType != AUDIO) ensureImage();			

			// Repaint is suppressed only for the VFW and WDM dialogs (masks up to 0x20) and is
			// turned back on below.
			if(selector <= 0x20)
				DSCapture.this.setIgnoreRepaint(true);
			
			int i = 0;

			if((i = nativeShowDialog(nativeHandle, deviceType, selector, title)) < 0)
				throw new DSJException("Can't show dialog", i);
			
			//format dialog may change the pin format - selectedFormats-list needs 
			//updating in order for format changes to work properly
			try {
				if(selector == WDM_CAPTURE || selector == WDM_PREVIEW)	{
					DSPin out;
					// A preview dialog falls back to the capture pin when the device has no
					// preview pin.
					if((out = getDeviceOutput(selector == WDM_PREVIEW ? 1 : 0)) == null && selector == WDM_PREVIEW)
						out = getDeviceOutput(0);					
					if(out != null)	{
						DSMediaType mt = null;
						try { mt = out.getConnectionMediaType(); }
						catch(DSJException e) {
							//retry once after a short wait
							if(e.getErrorCode() == -2147220983)	{
								try { Thread.currentThread().sleep(500); mt = out.getConnectionMediaType(); }	
								catch (Exception e1) { }									
							}
						}
						if(mt != null) {
							DSMediaType[] dmt = out.getPinInfo().getFormats();
							for(int s = 0; s < dmt.length; s++)
								if(dmt[s].getSubType() == mt.getSubType() && 
								  (dmt[s].getSubType() == 1 ? dmt[s].getSampleRate() == mt.getSampleRate() : dmt[s].getWidth() == mt.getWidth()) &&
								  (dmt[s].getSubType() == 1 ? dmt[s].getNumChannels() == mt.getNumChannels() : dmt[s].getHeight() == mt.getHeight()) &&
								  dmt[s].getBitDepth() == mt.getBitDepth())	{
									selectedFormats[out.getIndex()] = s;
									break;
								}
						}
					}
				}
			} catch(Exception e) { e.printStackTrace(); }
			// The display is resized only after a successful video or MPEG format dialog. Device
			// and crossbar/TV dialogs are excluded.
			if(i == 0 && (deviceType == VIDEO || deviceType == MPEG) && selector != WDM_DEVICE && selector < 0x40) resizeDisplay();
			
			DSCapture.this.setIgnoreRepaint(false);			

			return i;
		}
		
		private void resizeDisplay() {
			// The aspect lock is dropped while the new size is applied and then restored, and the
			// display aspect is recomputed.
			boolean keepAspect = aspectLocked;
			aspectLocked = false;
			//ensure dimension is up to date
			getFormatInfo(nativeHandle, cachedFormat);
			// Format dimensions can be negative, so absolute values are used.
			width = Math.abs(cachedFormat[0]);
			height = Math.abs(cachedFormat[1]);
			mediaWidth = width;
			mediaHeight = height;
			setPreferredSize(new Dimension(width, height));
			int dx = 0, dy = 0;
			try {
				// These are offsets of the parent frame relative to the component on screen. They
				// stay 0 when either is not showing.
				dx = getParentFrame(asComponent()).getLocationOnScreen().x - asComponent().getLocationOnScreen().x;
				dy = getParentFrame(asComponent()).getLocationOnScreen().y - asComponent().getLocationOnScreen().y;
			} catch(Exception e) { }
			// The image buffers and the native destination rectangle change together under the
			// lock so that rendering never sees a mismatched size.
			synchronized(getLock()) {
				resetImageBuffers();
				setDestRect(nativeHandle, 0, 0, width, height, dx, dy, renderFlags);
			}
			fireEventPlain(-1, 5);
			displayAspect = (float)width/(float)height;		
			aspectLocked = keepAspect;		
		}
		
	    /** 
	     * Use this method to get an object giving you access to the device controls.
	     * @return the device controls
	     */
		public CaptureDeviceControls getControls() {
			if (!active)
				throw new DSJException("Graph not active", -2);
			if(controls != null) return controls;
			int[] v = new int[200];
			if(deviceType != AUDIO) {	//video nodes
				int[] status = null;
				// The native call returns a single status code on failure, and more than one value
				// on success.
				if((status = CaptureDeviceControls.getVProcControls(devicePointer)).length > 1) {
					controls = new CaptureDeviceControls(VIDEO, devicePointer, status, null);
					return controls;
				} else throw new DSJException("DeviceControls not available for video", status[0]);
			} else if (deviceType == AUDIO) {
				Vector pnV = new Vector();
				int av = -1;
				if((av = CaptureDeviceControls.getAudioInputs(streamPointer, v, pnV)) != -1) {
					int[] status = null;
					if((status = CaptureDeviceControls.getAudioInputMixer(streamPointer, av)).length > 1) {
						controls = new CaptureDeviceControls(AUDIO, streamPointer, status, pnV);
						return controls;
					} else throw new DSJException("DeviceControls not available for audio", status[0]);
				}
			}
			return null;
		}
		
		 /** 
	     * Returns device capture pin with requested category
	     * @param category the category of the pin one wants
	     * @return the pin or null, if no such pin exists
	     */
	    public DSPin getDeviceOutput(int category)   {
	    	if (!active)
				throw new DSJException("Graph not active", -2);
			int idx = -1;
			if((idx = getPinIndexForCategory(graphPointer, getID(), category)) < 0) return null;
			return getPin(0, idx);
	    }
	    
	    /**
		 * Returns the frame rate range supported by the given pin
		 * @param out the output pin
	     */
		public int[] getOutputFrameRates(DSPin out) {
	    	if (!active)
				throw new DSJException("Graph not active", -2);
			return out.getFormatRange(0);
		}

		/** 
		 * Returns the current framerate of the given pin
		 * @throws DSJException on native failure (check error code)
		 * @return the frame rate
       */
	    public float getFrameRate(DSPin output) throws DSJException {
			if (!active)
				throw new DSJException("Graph not active", -2);
			float fps = -1;
			// -2 is reported as error -42, and other negatives are passed through as the code.
			if((fps = nativeGetPinFrameRate(graphPointer, getID(), output.getIndex())) < 0) 
				throw new DSJException("failed to get framerate " + (int)((fps == -2) ? -42 : (fps == -1) ? -1 : fps), (int)((fps == -2) ? -42 : (fps == -1) ? -1 : fps));
	    	return (float)fps;
	    }
	    
	    /** 
		 * Attempts to set the frame rate on given capture pin
		 * @param rate the frame rate
	     * @throws DSJException if the value is out of range or could not be set
		 */
	    public float setFrameRate(DSPin pin, float rate) throws DSJException {
			if (!active)
				throw new DSJException("Graph not active", -2);
			if(deviceType == AUDIO) throw new DSJException("Can't set frame rate for audio devices", -4);
			int[] minMaxStep = pin.getFormatRange(0);
			if(rate < minMaxStep[0] || rate > minMaxStep[1]) throw new DSJException("Set capture device frame rate, value out of range", -401);
			// The frame rate change can stop the graph, so a running graph is restarted at rate 1
			// afterward.
			boolean runState = DSCapture.this.getRate() != 0;
			int i = 0;
			// The rate is passed in thousandths. For example, 29.97 fps is sent as 29970.
			if((i = pin.setOutputFormat(0, new int[] { (int)(rate*1000), 0, pin.getIndex() })) == 0)	{
				resetFrameRate();
				if(runState) DSCapture.this.setRate(1);
		    	return getFrameRate(pin);
			}
			else throw new DSJException("can't set framerate: " + DSJException.hresultToHexString(i), i);
	    }
	    
	    /**
		 * Sets the format for a pin of this capture device
		 * @param pin the pin to set format
		 * @param formatIdx the format index
		 * @return negative on an error
		 */
		public int setOutputFormat(DSPin pin, int formatIdx) {
			if (!active)
				throw new DSJException("Graph not active", -2);
			if(DSCapture.this.getState() != DSCapture.PREVIEW) throw new DSJException("Can't change format when record enabled", -400);
			if(pin == null) return -1;
			if(formatIdx >= pin.getPinInfo().getFormats().length) throw new DSJException("Format index out of bounds", -400);
			int i = 0;
			DSPin other = pin.connectedTo();
			
			if(deviceType != AUDIO) {
				ensureImage();
				i = pin.setOutputFormat(1, new int[] { formatIdx, other == null ? -1 : 0, pin.getIndex() });
				// An unconnected pin that succeeds returns 1 instead of 0, and the display is
				// resized only for a connected pin.
				if (other != null && i == 0) resizeDisplay();
				else if (other == null && i == 0) i = 1;
			} else { 
				i = pin.setOutputFormat(11, new int[] { formatIdx, other == null ? -1 : 0, pin.getIndex() });
			}
			if (i >= 0) selectedFormats[pin.getIndex()] = formatIdx;
			return i;
		}
			
		/**
		 * Performs cropping of the input stream to the given dimensions.
		 * @param pin the pin to crop
		 * @param left indent value for left starting point
		 * @param top indent value for top starting point
		 * @param wd width value for cropped stream
		 * @param ht height value for cropped stream
		 * @return negative on an error
		 * @throws DSJException
		 */
		public int setCropSize(DSPin pin, int left, int top, int wd, int ht) throws DSJException	{
			if (!active)
				throw new DSJException("Graph not active", -2);
			if(deviceType == AUDIO) throw new DSJException("Can't set cropping for audio devices", -4);
			DSPin other = pin.connectedTo();
			int[] minMaxStep = pin.getFormatRange(1);
			// The right and bottom edges must stay within the size range. Below, left and top must
			// be multiples of the crop granularity.
			if(left + wd < minMaxStep[0] || left + wd > minMaxStep[2] || top + ht < minMaxStep[1] || top + ht > minMaxStep[3])
				throw new DSJException("parameter out of range", -4);
			int[] crop = pin.getFormatRange(2);
			if(crop[2] == 0 || crop[3] == 0) throw new DSJException("Device can't crop - 0 granularity", -4);
			if(left % crop[2] != 0 || top % crop[3] != 0) throw new DSJException("crop x or y: invalid parameter", -4);
			
			ensureImage();
			// Suspending stops rendering while the format changes.
			callbackExporting = true;
			int i = pin.setOutputFormat(2, new int[] {  selectedFormats[pin.getIndex()], other == null ? -1 : 0, left, top, left + wd, top + ht, pin.getIndex()});
			if (other != null && i == 0) resizeDisplay();
			else if (other == null && i == 0) i = 1;
			callbackExporting = false;
			if (i < 0) throw new DSJException("Failed to set cropping: " + DSJException.hresultToHexString(i), i);
			return i;
		}
	
		/**
		 * Returns the currently selected format for given output pin
		 * @param pin the pin (whose format list acts as the selection)
		 * @return index to the list as contained in pin info of the selected format
		 */
		public int getSelectedFormat(DSPin pin) {
			if(pin.getDirection() != 0) return -1;
			// When selectedFormats is unset or too short, the preferred format is returned, or 0
			// when none is set.
			try { return selectedFormats[pin.getIndex()]; }
			catch(Exception e) { return preferredFormat < 0 ? 0 : preferredFormat; } 
		}
		
		/**
		 * Returns the format set for the given output pin
		 * @param pin the pin to query for the format
		 * @return the DSMediaType
		 */
		public DSMediaType getSelectedMediaType(DSPin pin) {
			return pin.getPinInfo().getFormats()[getSelectedFormat(pin)];
		}
		
		/**
		 * Returns the actual frame rate of a device as reported by IAMVideoControl
		 * @param pin the output pin, must not be null
		 * @return framerate, 0 for pins that are not outputs
		 */
		public float getActualFramerate(DSPin pin) throws DSJException {
			if(!active)
				throw new DSJException("Graph not active", -2);
			if(deviceType == AUDIO) 
				throw new DSJException("No IAMVideoControl on audio devices", -4);
			if(pin == null)
				throw new DSJException("pin can not be null", -39);
			if(pin.getDirection() != 0) return 0;
			int[] i = null;
			if((i = DSCapture.this.nativeGetMultiParameter(DSCapture.this.getNativeHandle(), pin.getIndex()<<8 | 2, 1))[0] < 0)
				throw new DSJException("Failed to get VideoControl framerate info: " + DSJException.hresultToHexString(i[0]), i[0]);
			// The native value is taken as a frame interval in milliseconds. For example, 40 gives
			// 25 fps.
			return 1000f/i[0];					
		}
		
		static void refreshDisplay(CaptureDevice cd) {
			cd.resizeDisplay();
		}
		
		static int deviceTypeOf(CaptureDevice cd) { return cd.deviceType; }
	}
}

package de.rennotro.dsj;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.io.File;

/**
 * Filtergraph around a DV device (AVC or UVC), offering tape transport control
 * and capturing to file.
 */

public class DSDVCam extends DSFiltergraph implements AVCDevice {

  /** Open in camera mode */
  public final static int CAMERA = 0;
  /** Open in VCR mode */
  public final static int VCR = 1;

  /** Preview, no capturing.*/
  public final static int PREVIEW = 0;
  /** Tape to file. */
  public final static int T2F = 1;
  /** File to tape. */
  public final static int F2T = 2;
  /** Camera to file. */
  public final static int C2F = 3;
  /** Recording. */
  public final static int RECORDING = 4;

  /** Flag to open the device without audio. */
  public final static int NO_AUDIO = 0x0800;
  /** Flag to switch the audio output to 16 bit. */
  public final static int AUDIO_BITS_16 = 0x100000;
  
  /** Device types returned by getDeviceType(). */
  public final static int AVC = 0;
  public final static int UVC = 1;
  private int captureKind;
  private int deviceType;
  
  private String captureFilePath = "";
  private String captureFileName = "";
  private boolean audioEnabled = false;
  
  
 /**
  * Constructs a filtergraph based on a DV device.
  * @param openPreview device mode (CAMERA or VCR), optionally combined with AUDIO_BITS_16 
  * and NO_AUDIO in bitwise manner.
  * @param listener. PropertyChangeListener to receive DSJEvents that happen during filtergraph-setup
  * or operation. Can be "null". <BR> <BR>
  * @throws DSJException if creation of the filtergraph failed (e.g. because the device is busy
  * or there is no DV device)
  */
 public DSDVCam(int openPreview, PropertyChangeListener listener) throws DSJException { 
 	// The listener is registered before setup, so events fired during setup (such as -305) already
 	// reach it.
 	if (listener != null) addPropertyChangeListener(listener);
 	setupDevice(openPreview, DSFilterInfo.doNotRender());
 } 
  
 /**
  * Constructs a filtergraph based on the given DV device.
  * @param openPreview device mode (CAMERA or VCR), optionally combined with AUDIO_BITS_16 
  * and NO_AUDIO in bitwise manner.
  * @param dvInfo the DV device to open.
  * @param listener. PropertyChangeListener to receive DSJEvents that happen during filtergraph-setup
  * or operation. Can be "null".
  * @throws DSJException if dvInfo does not point to a DV device or creation of the filtergraph 
  * failed (e.g. because the device is busy or there is no DV device) <BR> <BR>
  */
 public DSDVCam(int openPreview, DSFilterInfo dvInfo, PropertyChangeListener listener) throws DSJException {
 	DSFilterInfo.DSPinInfo[] dsp = dvInfo.getDownstreamPins();
 	boolean isDV = false;
 	// The device is accepted as soon as any format on any downstream pin has major type 3 or a
 	// subtype from 15 to 20. Both loops stop at the first match.
 	for (int i = 0; i < dsp.length; i++) {
 		DSMediaType[] mt = dsp[i].getFormats();
 		for (int j = 0; j < mt.length; j++) {
 			if (mt[j].getMajorType() == 3 ||
 				(mt[j].getSubType() >= 15 && mt[j].getSubType() <= 20)) {
 				isDV = true;
 				break;
 			}
 		}
 		if (isDV) break;
 	}
 	if (!isDV) throw new DSJException("DSDVCam: FilterInfo does not point to a DV device", -1);
 	if (listener != null) addPropertyChangeListener(listener);
 	setupDevice(openPreview, dvInfo);
 } 
 
/**
 * Creates the filtergraph, sets up the DV device and rendering.
 */
 private void setupDevice(int openPreview, DSFilterInfo dvInfo) throws DSJException {
 	// audioEnabled is only computed when AUDIO_BITS_16 is set; otherwise it stays false and
 	// releaseFilters never runs. The 16-bit flag is cleared before applyFlags, but NO_AUDIO is
 	// passed on.
 	if ((openPreview & AUDIO_BITS_16) != 0) {
 		audioEnabled = (openPreview & NO_AUDIO) == 0;
 		openPreview &= ~AUDIO_BITS_16;
 	}
 	openPreview = applyFlags(openPreview);
 	this.type = 3;
 	this.nativeHandle = initInstance(3);
 	this.setName(String.valueOf(nativeHandle));
 	initializeGraph(nativeHandle, DSEnvironment.getRequestedLevel());
 	this.setBackground(Color.black);
 	
 	if (deliverAudio) outFlags ^= 0x100;
	try {
   		mode = setupDSDVCam(nativeHandle, openPreview, dvInfo);
	} catch (Exception e) {
  		// Any exception from the native setup marks the graph disposed and is replaced by a
  		// generic DSJException with code -1.
  		disposed = true;
		throw new DSJException("dsj, unknown error in dll", -1);
   	}
 		
 	String errMsg = "DSDVCam, construction failed";
 	// A negative mode is an error code. Only -300 and -303 get specific messages; the code itself
 	// is always passed on.
 	if (mode < 0) {
  		disposed = true;
 		switch (mode) {
  			case -300 : errMsg = "DSDVCam, no DV device found"; break;
  			case -303 : errMsg = "DSDVCam, DV device might be busy, can't render preview"; break;
  		}
 		throw new DSJException(errMsg, mode);
 	}

	// This path and the next return before deviceType is assigned, so getDeviceType reports AVC
	// (0) for them. They also skip the buffer wait and the render thread.
	if (mode4Flag) {
		getMovieInfo(nativeHandle, infos);
		initGraph(nativeHandle);
		active = true;
		if (audioEnabled) releaseFilters();
		return;
	} 
	
	if (mode6Flag || mode5Flag) {
		refreshFormat();
		getMovieInfo(nativeHandle, infos);
		setupDisplay();
		
		initGraph(nativeHandle);
		active = true;
		if (audioEnabled) releaseFilters();;
		return;
	}
	
	DSJUtils.logln(3, "DV - setup: " + mode);
	
 	// Polls at most 20 times at 100 ms, about 2 s in all. Setup continues even if the buffer size
 	// is still 0, and an interrupt just ends the wait.
 	int cnt = 0;
 	try { 
 		while(getBufferSize(nativeHandle) == 0 && cnt++ < 20) {
 			Thread.currentThread().sleep(100);
 		}
 	} catch (Exception e) {}
 
 	
 	refreshFormat();

	getMovieInfo(nativeHandle, infos);
 	
 	if (((mode >> 12) & 1) != 0) fireEventPlain(-305, 12);
   	deviceType = (mode >> 15) & 1;
   	setupDisplay();
 	
 	initGraph(nativeHandle);
 	active = true;
 	if (audioEnabled) releaseFilters();
 	// mode4Flag is always false here, because that case returned earlier.
 	if (!mode4Flag && (plainRender || componentMode || mode0Flag)) startRenderThread();	
 }
 
/**
 * Removes the audio renderer and renders the splitter's audio pin again.
 */
private void releaseFilters() {
	// The order matters: pause and stop the transport, take the pin feeding renderer 1, remove the
	// renderer, cycle play/stop, then render that pin again. Any failure is only logged and the
	// graph is left as it stands.
	try {
		DSJUtils.logln(4, "changing splitter audio output type to 16bit, 48khz");
		pause();
		stop();
		DSFilter splitter = findRenderer(1);
		DSFilter.DSPin sPin = splitter.getPin(1, 0).connectedTo();
		removeFilter(splitter, false);
		play(); stop();
		sPin.getFilter().renderPin(sPin);
		play();
	} catch (Exception e) {
		DSJUtils.logln("failed to switch to 16 bit output type: " + e.toString());
	}
 }
 
 /**
  * Get current mode of the device (CAMERA, VCR);
  */
 public int getDeviceMode() {
 	// mode packs several fields. Bits 8-11 hold the device mode, the low 8 bits the operation
 	// mode, and bit 15 the device type. For example, mode 0x8103 gives device mode 1 (VCR),
 	// operation mode 3 (C2F) and deviceType 1 (UVC).
 	return ((mode >> 8) & 0xf);
 }
 
 /**
  * Returns the current operation mode (PREVIEW, T2F, F2T, C2F, RECORDING).
  */
 public int getOperationMode() {
 	return (mode & 0xff);
 }
 
  void setState(int state) {
 	mode = (mode & ~0xff) | state;
 }
 
/**
  * Get interface used for device communication (AVC, UVC)
  * */
 public int getDeviceType() {
 	return deviceType;
 }
 
 final void clearNativeHandle() {
  	// -1 marks the native handle as cleared.
  	nativeHandle = -1;
 }
 
 
 
 
 
 /*  tape transport commands */
 
 /**
  * Rewinds the tape.
  */
 public void rewind() throws DSJException {
	// Transport command 64 selects the action through transportArgs[4]: 0 rewind, 1 fast forward,
	// 2 scan back, 3 scan forward, 4 step back, 5 step forward, 6 pause, 7 stop, 8 record, 9 grab.
	// A native result of -305 means there is no tape.
	if (!active) throw new DSJException("Graph not active", -2);
	transportCommand = 64;
	transportArgs[4] = 0;
	if (handleMovieTransport(nativeHandle, transportArgs, transportCommand) == -305) {
			throw new DSJException("DSDVCam, device has no tape", -305); 
	}
 }
 
 /**
  * Searches backward.
  */
 public void scanBwd() throws DSJException {
 	if (!active) throw new DSJException("Graph not active", -2);
	transportCommand = 64;
	transportArgs[4] = 2;
	if (handleMovieTransport(nativeHandle, transportArgs, transportCommand) == -305) {
			throw new DSJException("DSDVCam, device has no tape", -305); 
	}
 }

 /**
  * Steps backward.
  */
 public void stepBwd() throws DSJException {
 	if (!active) throw new DSJException("Graph not active", -2);
	transportCommand = 64;
	transportArgs[4] = 4;
	if (handleMovieTransport(nativeHandle, transportArgs, transportCommand) == -305) {
			throw new DSJException("DSDVCam, device has no tape", -305); 
	}
 }


 
 /**
  * Fast forward.
  */
 public void fastFwd() throws DSJException {
 	if (!active) throw new DSJException("Graph not active", -2);
	transportCommand = 64;
	transportArgs[4] = 1;
	if (handleMovieTransport(nativeHandle, transportArgs, transportCommand) == -305) {
			 throw new DSJException("DSDVCam, device has no tape", -305); 
	}
 }

 
 
 
 /**
  * Searches forward.
  */
 public void scanFwd() throws DSJException {
 	if (!active) throw new DSJException("Graph not active", -2);
	transportCommand = 64;
	transportArgs[4] = 3;
	if (handleMovieTransport(nativeHandle, transportArgs, transportCommand) == -305) {
			throw new DSJException("DSDVCam, device has no tape", -305); 
	}
 }

 /**
  * Steps forward.
  */
 public void stepFwd() throws DSJException {
 	if (!active) throw new DSJException("Graph not active", -2);
	transportCommand = 64;
	transportArgs[4] = 5;
	if (handleMovieTransport(nativeHandle, transportArgs, transportCommand) == -305) {
			throw new DSJException("DSDVCam, device has no tape", -305); 
	}
 }

 
 
 /**
  * Pause; toggles the pause state.
  */
 public void pause() {
 	if (!active) throw new DSJException("Graph not active", -2);
	transportCommand = 64;
	transportArgs[4] = 6;
	// Each call flips transportArgs[0] between 0 and 1. stop() resets it to 0, so the next pause
	// sets it to 1 again.
	transportArgs[0] = transportArgs[0] == 0 ? 1:0;
	if (handleMovieTransport(nativeHandle, transportArgs, transportCommand) == -305) {
			throw new DSJException("DSDVCam, device has no tape", -305); 
	}
 }

 
 
 
 /**
  * Stops the tape transport.
  */
 public void stop() {
 	if (!active) throw new DSJException("Graph not active", -2);
	transportCommand = 64;
	transportArgs[4] = 7;
	transportArgs[0] = 0;
	if (handleMovieTransport(nativeHandle, transportArgs, transportCommand) == -305) {
			throw new DSJException("DSDVCam, device has no tape", -305); 
	}
 }


 
 /**
  * Toggles recording.
  */
 public void record() throws DSJException {
 	if (!active) throw new DSJException("Graph not active", -2);
	transportCommand = 64;
	transportArgs[4] = 8;
	// record and grabToDisc toggle the same transportArgs[2] flag. Their native result is ignored,
	// so no tape error is raised.
	transportArgs[2] = transportArgs[2] == 0 ? 1:0;
	handleMovieTransport(nativeHandle, transportArgs, transportCommand);
 }

 /**
  * Toggles grabbing to disc.
  *
  */
 public void grabToDisc() throws DSJException {
 	if (!active) throw new DSJException("Graph not active", -2);
	transportCommand = 64;
	transportArgs[4] = 9;
	transportArgs[2] = transportArgs[2] == 0 ? 1:0;
	handleMovieTransport(nativeHandle, transportArgs, transportCommand);
 }


 
 /**
  * Seeks the tape to the given time; only in VCR mode and not for USB devices.
  */
 public void seekToTime(int hours, int minutes, int seconds, int frames) throws DSJException {
 	if (!active) throw new DSJException("Graph not active", -2);
 	if (this.getDeviceMode()!= VCR) throw new DSJException("DSDVCam: Device not in VCR mode", -4);
  	if (deviceType == UVC) throw new DSJException("DSDVCam: seekToTime not supported for USB Devices", -4);
	// Command 128 takes the time in transportArgs[4..7], overwriting the slot that other transport
	// commands use for their action code.
	transportCommand = 128;
	transportArgs[4] = hours;
	transportArgs[5] = minutes;
	transportArgs[6] = seconds;
	transportArgs[7] = frames;
	handleMovieTransport(nativeHandle, transportArgs, transportCommand);
 }
 
 /**
  * Seeks the tape to a time given in milliseconds.
  */
 public void seekToTime(int timecode) {
 	// For example, 3723500 ms gives 1 h, 2 min and 3 s. The active, VCR and UVC checks are left to
 	// the four-argument overload.
 	int hours = timecode / 3600000;
 	int minutes = (timecode %  3600000) / 60000; 
 	int seconds = (timecode % 60000) / 1000;
 	int frames = (int)((timecode % 1000) * getFrameRate() / 1000);
 	seekToTime(hours, minutes, seconds, frames);
 }

 public int sendRawAVC(byte[] command)  {
 	if (!active) throw new DSJException("Graph not active", -2);
 	return nativeSendRawCommand(nativeHandle, 3, 0, command);
 }
 
 public Dimension setResolution() {
 	if (!active) throw new DSJException("Graph not active", -2); 
 	boolean zoomCont = aspectLocked;
 	aspectLocked = false;
 	// The native result packs width in the high 16 bits and height in the low 16 bits. For
 	// example, 0x02D001E0 gives 720x480. aspectLocked is cleared while the size event fires and is
 	// restored afterwards.
 	int res = nativeSetResolution(nativeHandle);
 	width = res >> 16;
 	height = res & 0xffff;
 	mediaWidth = width;
 	mediaHeight = height;
 	fireEventPlain(-1, 5);
 	displayAspect = width / (float)(height);
 	aspectLocked = zoomCont;
 	return new Dimension(width, height);
 }
 
 native int nativeSetResolution(long handle);
 
 
  
  native int setupDSDVCam(long handle, int preview, DSFilterInfo fi);

 
 /**
  * Writes the given file to tape.
  * 
  * @param outputFile the file to write to tape.
  * @param paddingPackets padding passed to the native tape writer, at least 1.
  */
  
 public void writeFileToTape(String outputFile, int paddingPackets) {
 	if (!active) throw new DSJException("Graph not active", -2);
 	captureKind = F2T;
 	// Values below 1 are raised to 1.
 	if (paddingPackets < 1) paddingPackets = 1;
 	// mode is replaced by the native result, so getDeviceMode and getOperationMode decode this
 	// value afterwards. A negative result throws with the code in hex.
 	mode = writeToTape(nativeHandle, outputFile, paddingPackets);
 	if (mode < 0) {
  		throw new DSJException("tape dump failed: "+ DSJException.hresultToHexString(mode), mode);
  	}
 	fireEventPlain(-1, 4);
 }
 
 native int writeToTape(long handle, String outputFile, int paddingPackets);
 
 
 
 /**
  * Dumps the contents of tape to a file. <br><br>
  * 
  * For Windows Media files the preset is resolved to an encoder profile.
  * 
  * @param outputFile the file to create.
  * @param codecPreset codec configuration. May be null.
  * @param overwriteFile whether to overwrite an existing file.
  * @param acceptAllSignals passed to the native capture.
  * @param grabType grab type; with 3 the file gets a .dv extension.
  */
 
 public void grabTapeToFile(String outputFile, DSFilterInfo codecPreset, boolean overwriteFile, boolean acceptAllSignals, int grabType) {
 	if (!active) throw new DSJException("Graph not active", -2);
 	captureKind = T2F;
 	setCallbackSuspended(true);
 	try {
  		// Only '/' is treated as a separator; a path using backslashes is kept whole.
  		captureFileName = outputFile.substring(outputFile.lastIndexOf("/")+1);
  	} catch (Exception e) {}
  	
 	try {
  		// With grabType 3 and no ".dv" anywhere in the name (case-insensitive), the text after the
  		// last '.' is replaced. Without any '.', the substring call throws and the name stays
  		// unchanged.
  		if (grabType == 3 && outputFile.toLowerCase().indexOf(".dv") < 0) outputFile = outputFile.substring(0, outputFile.lastIndexOf(".")) + ".dv";
  		captureFileName = outputFile.substring(outputFile.lastIndexOf("/")+1);
  	} catch (Exception e) {}
 	try{
  		File destPath = new File(outputFile);
  		// A path without a parent makes new File(null) throw. That exception and any file-creation
  		// failure are ignored.
  		if (!new File(destPath.getParent()).getAbsoluteFile().exists()) new File(destPath.getParent()).getAbsoluteFile().mkdirs();
 		destPath.createNewFile();
  	} catch (Exception e) {}
 	
//	resolve the preset to a Windows Media profile
	if (isWindowsMedia(outputFile)) {
		boolean hasPreset = codecPreset != null;
		int pf = hasPreset ? codecPreset.getPreferredFormat() : 0;
		// A null preset, or one whose name contains "none", gets the default profile. A given
		// preset's preferred format is copied onto the resolved profile.
		codecPreset = codecPreset != null && codecPreset.getName().indexOf("none") == -1 ? resolveProfile(codecPreset) : defaultProfile();
		if (hasPreset) codecPreset.setPreferredFormat(pf);
	}
 	
 	mode = tapeToFile(nativeHandle, outputFile, codecPreset, overwriteFile, acceptAllSignals, grabType);
 	setCallbackSuspended(false);
 	fireEventPlain(-1, 4);
 }
 
 native int tapeToFile(long handle, String outputFile, DSFilterInfo codecPreset, boolean overwriteFile, boolean acceptAllSignals, int grabType);
 
 
  
 /**
  * Captures the current video signal to a file.<br><br>
  * 
  * For Windows Media files the preset is resolved to an encoder profile.
  * 
  * @param outputFile the file to create.
  * @param codecPreset codec configuration. May be null.
  * @param overwriteFile whether to overwrite an existing file.
  * @param allowSubType passed to the native capture.
  */
 public void cameraToFile(String outputFile, DSFilterInfo codecPreset, boolean overwriteFile, boolean allowSubType) {
 	if (!active) throw new DSJException("Graph not active", -2);
 	captureKind = C2F;
 	setCallbackSuspended(true);
 	try {
 		captureFileName = outputFile.substring(outputFile.lastIndexOf("/")+1);
 	} catch (Exception e) {}
 	try{
  		File destPath = new File(outputFile);
  		if (!new File(destPath.getParent()).getAbsoluteFile().exists()) new File(destPath.getParent()).getAbsoluteFile().mkdirs();
 		destPath.createNewFile();
 	} catch (Exception e) {}
 	
	captureFilePath = outputFile;
	
//	resolve the preset to a Windows Media profile
	if (isWindowsMedia(outputFile)) {
		boolean hasPreset = codecPreset != null;
		int pf = hasPreset ? codecPreset.getPreferredFormat() : 0;
		codecPreset = codecPreset != null && codecPreset.getName().indexOf("none") == -1 ? resolveProfile(codecPreset) : defaultProfile();
		if (hasPreset) codecPreset.setPreferredFormat(pf);
	}
		
 	// Unlike tapeToFile, a null preset is replaced by doNotRender before the native call.
 	mode = camToFile(nativeHandle, captureFilePath, codecPreset == null ? DSFilterInfo.doNotRender():codecPreset, overwriteFile, allowSubType);
 	setCallbackSuspended(false);
 	fireEventPlain(-1, 4);
 }
  
 native int camToFile(long handle, String outputFile, DSFilterInfo codecPreset, boolean overwriteFile, boolean allowSubType);

 
 /*
  * changes the destination file during recording
  */
 public void changeCaptureFile(String newPath, boolean startRec) {
 	if (getState() == PREVIEW) throw new DSJException("Graph is in preview mode", -51);
 	
 	// If recording is on, it is toggled off before stopping.
 	if (nativeGetParameter(nativeHandle, 0, -1) == 1) record();
 	stop();	
 	DSFilter fw = null;
 	
 	// The writer is looked up by kind: a mux for mux-based names, "dsj_Dump" for names containing
 	// ".dv", otherwise "File Writer". The capture file name is the fallback.
 	if (DSJUtils.usesMux(captureFileName)) {
 		fw = findFilterByName("Mux");
 	} else {
 		if (captureFileName.indexOf(".dv") < 0) {
 			fw = findFilterByName("File Writer");
 		} else {
 			fw = findFilterByName("dsj_Dump");
 		}
 	}
 	if (fw == null) fw = findFilterByName(captureFileName);
 	if (fw == null) throw new DSJException("cant find FileWriter", -1);
	fw.setParameter("src", newPath);
 	
	play();
 	if (getDeviceMode() == VCR) {
 		pause();
 		// In VCR mode pause toggles, so it is sent a second time unless the transport state after
 		// the first one is 0x10C8.
 		if (getExtTransportState() != 0x10C8) pause();
 	}
 	if (startRec) record();
 	fireEventPlain(-1, 4);
 }
 
 /**
  * Switches the graph back to preview.
  */
 public void setPreview() {
 	if (!active) throw new DSJException("Graph not active", -2);
 	setCallbackSuspended(true);
 	mode = nativeSetPreview(nativeHandle);
 	// After switching to preview, the overlay filter's native pointer is set to -1 and the
 	// reference is dropped.
 	if (this.jOverlay != null) {
 		jOverlay.filterPointer = -1L;
 		this.jOverlay = null;
 	}
 	setCallbackSuspended(false);
 	fireEventPlain(-1, 4);
 }
 
 public int getExtTransportState() {
 	return nativeGetParameter(nativeHandle, 1, -1);
 }
 
 final long getNativeHandle() {
 	return nativeHandle;
 }

  
  native int nativeSetPreview(long handle);
 
}

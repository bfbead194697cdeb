package de.rennotro.dsj;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * DSMovie implements a DSFiltergraph for a single multimedia file. <br>
 * The graph can be switched into an editable (timeline) mode that supports
 * selections, cut, paste, trim and export.<p>
 */ 
    
public class DSMovie extends DSFiltergraph {
        
	/**
	 * Selection times are in ms. Equal start and end mean no selection.
	 */
	private int selectionStart, selectionEnd, timeFormat;	
	/**
	 * recueOnStop and rerendering start true on the Java side.
	 */
	private boolean playSelection, recueOnStop = true, editable, rerendering = true;
	/**
	 * Set only by saveAs for render targets and cleared by reloadGraph.
	 */
	String savePath;
	
	/**Flag for initialization in editable mode */
	public static final int INIT_EDITABLE = 8 << 8;
	
	/** Initialization flag (DES_SRE) */
	public static final int DES_SRE = 32 << 8;
	
    /** Time format in ms*/
    public static final int TIME_FORMAT_MSEC = 0;
	
	/** Time format in frames */
	public static final int TIME_FORMAT_FRAMES = 1;
	
	/** Scalable loading flag: seek to keyframe */
	public static final int SC_SEEK_KF = 1<<0;
	
	/** Scalable loading flag: no timeout */
	public static final int SC_NO_TIMEOUT = 1<<3;
	
	/**
	 * Null until getTracks first runs, which needs editable mode.
	 */
	private Vector tracks;
	
	/**
	 * Creates no native graph.
	 */
	DSMovie() {} 
	
	/**
	 * Create a DSMovie instance.
	 *
	 * @param file   location of file to play: full system path, URL pointing to web location or url pointing to XML
	 *				 formatted playlist.
	 * @param flags  integer denoting various options.
	 * @param l 	 listener for DSEvents
	 * @exception DSJException  on missing or invalid file.
	 */
	public DSMovie(String file, int flags, PropertyChangeListener l) throws DSJException {
		// Rejects null, strings shorter than 4 characters, and any source whose last path segment
		// is "null" in any case (code -11).
		if(file == null || file.length()<4 || (file.substring(file.lastIndexOf(File.separator)+1, file.length()).equalsIgnoreCase("null"))) {
			throw new DSJException("Invalid file, DSMovie construction failed", -11);
        }
		try {
            if(file.indexOf("://")<0) {
                file = (new File(file)).getAbsolutePath();
			}
            // Paths are URL-decoded only when they contain "%20".
            if(file.indexOf("%20")!=-1) file = DSJUtils.urlDecode(file);
        } catch(Exception e) {
        	throw new DSJException("Invalid file, DSMovie construction failed", -40);
        }
        if(l!=null)addPropertyChangeListener(l); 
		initPlayback(file, flags, null, null);
	}
	
	/**
	 * Create a DSMovie instance with parameters for the video and audio
	 * filters. If file is a .xtl file, the graph is created in editable mode.
	 *  
	 * @param file             location of file to play: full system path, URL pointing to
	 *                         web location or url pointing to XML formatted playlist.
	 * @param flags            integer denoting various options.
	 * @param videoCodecParams parameters for the video filter
	 * @param audioCodecParams parameters for the audio filter
	 * @param l                listener for DSEvents
	 * 
	 * @throws DSJException on error
	 */
	public DSMovie(String file, int flags, DSFilterInfo videoCodecParams, DSFilterInfo audioCodecParams, PropertyChangeListener l) throws DSJException {
		if(file == null || file.length()<4 || (file.substring(file.lastIndexOf(File.separator)+1, file.length()).equalsIgnoreCase("null"))) {
			throw new DSJException("Invalid file, DSMovie construction failed", -11);
		}
		try {
            // This overload tests ":/" rather than "://", so a drive path with forward slashes
            // such as C:/a.avi is passed on without being made absolute.
            if(file.indexOf(":/")<0) {
                file = (new File(file)).getAbsolutePath();
            }
            if(file.indexOf("%20")!=-1) file = DSJUtils.urlDecode(file);
        } catch(Exception e) {
        	throw new DSJException("Invalid file, DSMovie construction failed", -40);
        }
        if(l!=null)addPropertyChangeListener(l);
        initPlayback(file, flags, videoCodecParams, audioCodecParams);
	}

	private void initPlayback(String file, int flags, DSFilterInfo vCodecParams, DSFilterInfo aCodecParams) throws DSJException {
		type = 0;
		flags = applyFlags(flags);
		// Any path containing ".xtl" after its first character, or the INIT_EDITABLE bit, routes
		// to the editable timeline. rebuildGraph and createEmptyMovie rely on this.
		if((flags & INIT_EDITABLE)!=0 || file.indexOf(".xtl")>0) {
			initEditable(file, flags);
			return;
		}
		if(plainRender) {
			setIgnoreRepaint(true);
			setVisible(false);
		}
		sourcePath = file;
		outFlags = flags;
		try {
            nativeHandle = initInstance(0);
            DSJUtils.logln(5, "Java - inited(): "+nativeHandle);
            if(!initializeGraph(nativeHandle, DSEnvironment.getRequestedLevel()))
            	throw new DSJException("dsj, can not initialize", -1);
            mode = setupDSMovie(nativeHandle, sourcePath, flags, vCodecParams, aCodecParams);
        } catch(Exception e) {
			disposed = true;
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		String errTxt;
        if(mode<0) {
        	disposed = true;
 			errTxt = "DSMovie construction failed, errorCode: "+mode;
			// Codes below -10000 are shown in hex. The specific codes that follow replace that
			// text.
			if(mode<-10000) errTxt = "DSMovie construction failed, errorCode: "+DSJException.hresultToHexString(mode);
            if(mode == -10) errTxt = "DSMovie: can't find decoder.";
            else if(mode == -15) errTxt = "DSMovie: can't find audio codec.";
            else if(mode == -14) errTxt = "DSMovie: can't connect to sink, colorspace mismatch, no converter found";
            else if(mode == -18) errTxt = "DSMovie: can't instantiate VMR";
            else if(mode == -104) errTxt = "DSMovie: can't handle protocol: "+sourcePath;
            // These two native codes, and any failure below -10000 for an .asx source on OS
            // version 6 or later, are handled as an unrecognised stream (-17) so that the playlist
            // retry below is tried.
            if(mode == -1072887838 || mode == -1072889818
            	|| (mode<-10000 && DSEnvironment.getOSVersion()>=6 && file.indexOf(".asx")!=-1)) {
            		DSJUtils.logln(2, "DSMovie, stream not recognized: "+mode);
            	mode = -17;
            }
			// For -17 the source is read as text and its first href target is opened recursively.
			// If nothing usable is found, the graph is disposed and the constructor returns
			// without an exception.
			if(mode == -17) {
				try {
					Thread.currentThread().sleep(500);
				} catch(InterruptedException e) {}
				// the source may be an xml playlist: retry with the first referenced url
				try {
					InputStream is = null;
					try {
						URL u = new URL(sourcePath);
						is = u.openStream();
					} catch(MalformedURLException me) {
						File f2r = (new File(sourcePath)).getAbsoluteFile();
						is = new FileInputStream(f2r);
					}
					String uris = new String(is.readAllBytes());
					String[] parsed = loadImageResource(uris);
					// disposed must be reset before the recursive call because it was set on the
					// failed attempt above.
					if(parsed.length!=0) {
						disposed = false;
						fireEventObject(parsed, 16, 2);
						initPlayback(parsed[0], flags, vCodecParams, aCodecParams);
						return;
					} else errTxt = "DSMovie: can't read URLs from xml playlist";
				} catch(Exception e) {}
			}
            dispose();
			// Only -17 ends silently. Every other negative mode disposes the graph and throws with
			// the mode as code.
			if(mode!=-17) throw new DSJException(errTxt, mode);
            else return;
        }
        // Mode bit 2 turns audio delivery off and flips the same bit in outFlags. Mode bit 8 also
        // turns it off and fires event 12.
        if((mode & 2)!=0) {
        	deliverAudio = false;
        	outFlags = flags ^ 2;
        }
        if((mode & 8)!=0) {
        	deliverAudio = false;
            fireEventPlain(-15, 12);
        }  
        if(deliverAudio) try {
        	audioStream = new DSAudioStream();
        } catch(Exception e) {
        	deliverAudio = false;
            throw new DSJException("error in dll, can't deliver audio.", -20);
        }        
        if(mode == 1) {
			audioOnly = true;
			// 400x0 marks an audio-only graph. getInfo tests exactly this pair to leave out
			// dimensions and bit depth.
			width = 400; height = 0; 
			getMovieInfo(nativeHandle, infos);
            initGraph(nativeHandle);
            setupDisplay();
            active = true;
            return;
        }
        if((mode4Flag)) {
			refreshFormat();
			getMovieInfo(nativeHandle, infos);
            initGraph(nativeHandle);
            active = true;
            return;
        }
        if((!mode6Flag && !mode5Flag) && !evrMode) {
			try {
				// Polls every 100 ms until the native side has a buffer, with no upper bound on
				// the wait. refreshFormat below depends on that buffer.
				while(getBufferSize(nativeHandle)==0) {
					Thread.currentThread().sleep(100);
				}
			} catch(Exception e) {}
		
			// refreshFormat must run before cachedFormat is copied into width and height.
			refreshFormat();
			this.width = cachedFormat[0]; this.height = cachedFormat[1]; mediaWidth = width; mediaHeight = height;
			getMovieInfo(nativeHandle, infos);
			setupDisplay();
            initGraph(nativeHandle);
			active = true;
			if(initPaused) setTimeValue(0);
			
			// Depends on the video subtype in infos[3] and on an OS version above 6.
			restartOnPlay = (DSJUtils.requiresRestart((int)infos[3]) && DSEnvironment.getOSVersion()>6);
	
			if(plainRender || componentMode || mode7Plain || mode0Flag) {
				// The component name is set to the native handle before the render thread starts.
				setName(String.valueOf(nativeHandle));
				startRenderThread();
			}
            return;
		} else {
			refreshFormat();
			this.width = cachedFormat[0]; this.height = cachedFormat[1]; mediaWidth = width; mediaHeight = height;
			getMovieInfo(nativeHandle, infos);
			setupDisplay();
			initGraph(nativeHandle);
			active = true;
			if(initPaused) setTimeValue(0);
            return;
		}
	}
	
	/**
	 * Marks the native handle as released.
	 */
	final void clearNativeHandle() {
		// -1 is the released marker that every teardown path assigns.
		nativeHandle = -1;
	}
	
	/**
	 * Get current filename.
	 * @return  absolute path to current source file.
	 */
	public String getCurrentFile() {
		return sourcePath;
	}
	
	/**
	 * Load new file into existing graph, retaining display and untouched elements.
	 *
	 * @param file  path and name to file to load
	 * @param start start time in milliseconds
	 * @return int was insertion successful (negative otherwise)
	 *
	 * @exception DSJException if graph is not active or file is missing
	 */
	public int loadFile(String file, int start) throws DSJException {
		if(!active) throw new DSJException("Graph not active", -2);
		if(getEditable()) throw new DSJException("DSMovie: operation not supported when editable.", -51);
		// Strings containing "mms" or "http" anywhere skip the existence check and absolute-path
		// conversion.
		if((file.indexOf("mms")<0 && file.indexOf("http")<0) && !(new File(file).exists())) {
			throw new DSJException("DSMovie: file not found.", -9);
		}
		int result;
		if(file.indexOf("mms")<0 && file.indexOf("http")<0) {
			try {
				file = (new File(file)).getAbsolutePath();
			} catch(Exception e) {}
		}
		// The native swap and the updates to infos and sourcePath happen under the graph
		// lock, so readers see them together.
		synchronized(getLock()) {
			if((result = setMovieFile(nativeHandle, file, start))>=0) {
				getMovieInfo(nativeHandle, infos);
				sourcePath = file;
			}
		}
		// A failed load disposes the whole graph, not just the new source.
		if(result<0) {
			disposed = true;
			dispose();
			throw new DSJException("DSMovie: can't load new file into existing graph.", result);
		}
		return result;
	}
	
	/**
	 * Load new file into existing graph, retaining display and untouched elements.
	 *
	 * @param file  path and name to file to load
	 * @return int was insertion successful (negative otherwise)
	 *
	 * @exception DSJException if graph is not active or file is missing
	 */
	public int loadFile(String file) throws DSJException {
		return loadFile(file, -1);
	}
		
	/**
	 * Set Selection.
	 * @param in   start time in milliseconds
	 * @param out  end time in milliseconds
	 *
	 * @exception DSJException on invalid times
	 */
	public void setSelection(int in, int out) throws DSJException {
		if(!active) throw new DSJException("Graph not active", -2);
		// Valid range is 0 <= in <= out <= duration. in == out is allowed and is used to collapse
		// the selection.
		if((in > out) || (out > getDuration()) || (in < 0))
		   throw new DSJException("DSMovie: invalid selction times (in: "+in+", out: "+out+", dur: "+getDuration()+")", -121);
		selectionStart = in; selectionEnd = out;
		nativeSetSelection(nativeHandle, selectionStart, selectionEnd, getEditable() ? 1 : 0);
	}
	
	/**
	 * Get start of the current selection.
	 *
	 * @return selection in time [ms]
	 */
	public int getSelectionStart() {
		return selectionStart;
	}
	
	/**
	 * Get end of the current selection.
	 *
	 * @return selection out time [ms]
	 */
	public int getSelectionEnd() {
		return selectionEnd;
	}
	
	/**
	 * Play selection with one call.
	 *
	 * @param on prepare setting play range from in to out
	 * 
	 * @exception DSJException if times are invalid or graph is not active
	 */
	public void setPlaySelection(boolean on) throws DSJException {
		if(!active) throw new DSJException("Graph not active", -2);
		waitForReady();
		// Unlike setSelection, play selection needs start strictly before end.
		if((selectionStart >= selectionEnd) || (selectionEnd > getDuration()) || (selectionStart < 0))
		   throw new DSJException("DSMovie: invalid selction times", -121);
		playSelection = on;
		nativeSetPlaySelection(nativeHandle, on, getEditable() ? 1 : 0);
	}
	
	/**
	 * Get 'play selection' flag.
	 *
	 * @return flag value
	 */
	public boolean getPlaySelection() {
		return playSelection;
	}
	
	/**
	 * Re-cue to in point at stop. Otherwise stay at out point.
	 *
	 * @exception DSJException if graph is not active
	 */
	public void setRecueOnStop(boolean on) throws DSJException {
		if(!active) throw new DSJException("Graph not active", -2);
		recueOnStop = on;
		nativeSetRecue(nativeHandle, on, getEditable() ? 1 : 0);
	}
	
	/**
	 * Get recue on stop flag.
	 *
	 * @return <code>true</code> if flag was set and false otherwise
	 */
	public boolean getRecueOnStop() {
		return recueOnStop;
	}
	
	/**
	 * Set time format.
	 *
	 * @param format  TIME_FORMAT_MSEC or TIME_FORMAT_FRAMES
	 */
	public void setTimeFormat(int format) {
		// Ignored in editable mode. Cached state and event 54 change only when the native call
		// returns 0.
		if(editable) return;
		waitForReady();
		int ret;
		if((ret = nativeSetParameter(getID(), -1, 0, format)) == 0) {
			timeFormat = format;		
			getMovieInfo(nativeHandle, infos);
			fireEvent(timeFormat, 54, 2);
			return;
		}
		throw new DSJException("Can't change time format "+DSJException.hresultToHexString(ret), ret);
	}
	
	/**
	 * Get time format.
	 *
	 * @return TIME_FORMAT_MSEC or TIME_FORMAT_FRAMES
	 */
	public int getTimeFormat() {
		return timeFormat;
	}
	
	 /**
	 * Get thumbnail of video.
	 *
	 * @param time  time in ms where to take a snapshot
	 * @param res   horizontal resolution of returned image
	 * @return the thumbnail
	 */
	public BufferedImage getThumbnail(int time, int res) {
		if(!active) throw new DSJException("Graph not active", -2);
		waitForReady();
		int w = res;
		// Height follows the source aspect ratio: for a 640x480 source and res 160, h = 120 and
		// the first buffer is 160*120*3+40 = 57640 bytes.
		int h = (int)(res * ((float)height / (float)width));
		// 40 byte header in front of the pixel data
		byte[] data = new byte[w*h*3+40];
		int dataPtr = w * 3;
		int res_;
		if((res_ = nativeGetMovieIcon(nativeHandle, new int[]{-1, time, res, h, data.length}, data))>0) {
			data = new byte[res_];
			// If the native call reports a larger size, the buffer is reallocated and the call
			// repeated. Any size other than w*h*3+40 means rows are stored with a stride: e.g. 150
			// px rows of 450 bytes with a stride of 452 give res_ = 452*h+40 and dataPtr = 452.
			if((res_ - w*h*3)!=40) dataPtr = (res_-40)/h;
			res_ = nativeGetMovieIcon(nativeHandle, new int[]{-1, time, res, h, data.length}, data);
		}
        if(res_<0) throw new DSJException("failed to get thumbnail: "+DSJException.hresultToHexString(res_), res_);
        // A positive 4-byte little-endian value at header offset 8 means the rows arrive in
        // reverse order and the image is mirrored vertically below.
        boolean flip = DSJUtils.readInt_LE(data, 8, 4)>0;
        BufferedImage ret = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        WritableRaster wr = ret.getWritableTile(w, h);
        if(dataPtr==w*3) System.arraycopy(data, 40, ((DataBufferByte)wr.getDataBuffer()).getData(), 0, w*h*3);
        else {
        	int count = 40;
        	int ptr = 0;
        	// Padded rows are copied one at a time: only w*3 bytes per row go into the image, and
        	// the source offset advances by the full stride.
        	for(int i = 0; i<h; i++) {
        		System.arraycopy(data, count, ((DataBufferByte)wr.getDataBuffer()).getData(), ptr, w*3);
        		count += dataPtr;
        		ptr += w*3;
        	}
        }
        if(flip) {
        	// Scale by -1 and then translate by -h maps y to h - y, so the first row ends up at
        	// the bottom.
        	AffineTransform moj = AffineTransform.getScaleInstance(1, -1);
			moj.translate(0, -h);
			AffineTransformOp om = new AffineTransformOp(moj, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
			// save into BufferedImage
			ret = om.filter(ret, null);
        }
        return ret;
	}
	
	native int nativeGetMovieIcon(long nativeInstance, int[] params, byte[] buffArray);
	
	/**
	 * Set editable state of media source.
	 * Initializes  an internal (rendering) timeline and
	 * reactivates the graph.
	 *
	 * @param on  <code>true</code> to load in editable mode,
	 *            <code>false</code> to load in playback mode
	 */
	public void setEditable(boolean on) throws DSJException {
		// Once editable, this returns immediately. The call tears down the playback graph and
		// rebuilds it as an editable timeline.
		if(editable) return;
		if(!active) throw new DSJException("Graph not active", -2);
		waitForReady();
		// Play state and time are captured before the graph is released, because both are read
		// from the native graph.
		boolean play = getRate()!=0.0f;
		int in = getTime();
		if(edt!=null) edt.flushEvents();
		active = false;
		nativeStarted = false;
		stopDS(nativeHandle);
		releaseGraph(nativeHandle, false, DSEnvironment.getEnvironmentFlags());
		DSEnvironment.unregisterGraph(this);
		nativeHandle = -1;
		// 512 is added to the flags only when the graph was not playing. reloadGraph adds the same
		// bit as 0x200.
		outFlags |= play ? 0 : 512;
		editable = initEditable(sourcePath, outFlags);
		if(!editable) {
			throw new DSJException("Cant create editing session", -1);
		}
		// The event thread is recreated only when listeners exist and no live thread remains.
		if(listeners.size()>0 && (edt==null || !edt.isAlive())) {
			edt = new EventDispatchThread(this);
			edt.start();
		}
		fireEventPlain(-1, 50);
		// The selection and play-selection state kept in Java are pushed to the new native graph
		// before the old time is restored.
		if(selectionStart!=selectionEnd) setSelection(selectionStart, selectionEnd);
		if(getPlaySelection()) setPlaySelection(true);
		setTimeValue(in);
	}
	
	/**
	 * Get current editable state of graph.
	 * @return <code>true</code> when editable, <code>false</code> when playback only.
	 */
	public boolean getEditable() {
		return editable;
	}

	/**
	 * Get the current source stream's properties.<br>
	 * Media types are cached once resolved from the connected filters.
	 *
	 * @return array of media types or null if none were found
	 */
	public DSMediaType[] getSourceMediaTypes() {
		if(!active) throw new DSJException("Graph not active", -2);
		if(getEditable()) throw new DSJException("method unsupported when editable", -4);
		// Cached types are returned first. Otherwise the first filter with video or audio output
		// types ends the search, and null means none was found.
		if(primaryMediaType!=null && secondaryMediaType!=null) return new DSMediaType[]{primaryMediaType, secondaryMediaType};
		if(primaryMediaType!=null && secondaryMediaType==null) return new DSMediaType[]{primaryMediaType};
		if(primaryMediaType==null && secondaryMediaType!=null) return new DSMediaType[]{secondaryMediaType};
		DSFilter[] available = listFilters();
		Vector found = new Vector();
		for(int i = 0; i<available.length; i++) {
			DSFilter.DSPin[] pins = available[i].getOutputs();
			for(int j = 0; j<pins.length; j++) {
				DSMediaType types = pins[j].getConnectionMediaType();
				if(types==null) continue;
				// For major type 2 the search moves to the connected filter's outputs.
				if(types.getMajorType() == 2) {
					DSFilter.DSPin partner = pins[0].connectedTo();
					DSFilter.DSPin[] outputs = partner.getFilter().getOutputs();
					for(int k = 0; k<outputs.length; k++) {
						types = outputs[k].getConnectionMediaType();
						if(types!=null) {
							if(types.getMajorType() == 0) primaryMediaType = types;
							else if(types.getMajorType() == 1) secondaryMediaType = types;
							else continue;
							found.add(types);
						}
					}
					break;
				}
				if(types.getMajorType() == 0) primaryMediaType = types;
				else if(types.getMajorType() == 1) secondaryMediaType = types;
				else continue;
				found.add(types);
			}
			if(found.size()>0) {
				DSMediaType[] ret = new DSMediaType[found.size()];
				found.toArray(ret);
				return ret;
			}
		}
 		return null;
	}
	
	/** 
	 * Get video format info.
	 * @return the encoding
	 * @throws DSJException if graph is not active.
	 */	
	public String getVideoCodec() throws DSJException {
		if(!active) throw new DSJException("Graph not active", -2);
		if(infos[3]<=0) return "n.a.";
		if(infos[3]<=500) {
			return DSEnvironment.getMediaSubTypeString((int)infos[3]);
		} else {
			// Values above 500 are four characters packed low byte first, e.g. 0x64636261 gives
			// "abcd". Values from 1 to 500 are subtype ids, and 0 or below give "n.a.".
			byte[] streamType = new byte[]{(byte)(infos[3] & 0xff),(byte)((infos[3] >> 8) & 0xff),(byte)((infos[3] >> 16) & 0xff),(byte)((infos[3] >> 24) & 0xff)};
			return new String(streamType);
		}
	}
	
	/** 
	 * Get stream type info.
	 * @return the stream type
	 * @throws DSJException if graph is not active.
	 */	
	public String getStreamType() throws DSJException {
		if(!active) throw new DSJException("Graph not active", -2);
		return DSEnvironment.getMediaSubTypeString((int)infos[2]);
	}
	
	/** 
	 * Get stream media type encoding.
	 * @return the encoding
	 */	
	public int getStreamType_int() {
		// Unlike getStreamType, this does not check that the graph is active.
		return (int)infos[2];
	}
	
	/** 
	 * Get audio format info.
	 * @return the encoding
	 * @throws DSJException if graph is not active.
	 */	
	public String getAudioCodec() throws DSJException {
		if(!active) throw new DSJException("Graph not active", -2);
		return DSEnvironment.getMediaSubTypeString((int)infos[6]);
	}
	
    /**
	 * Get properties in textual form.
	 * @return brief parameter description
	 */
    public String getInfo() {
        // Aspect, frame rate, codecs and audio format are appended only when their values are
        // non-zero.
        int[] ai = getAudioProperties();
        return
			sourcePath+(width==400 && height==0 ? "" : "\nwidth: " + width + ", height: " + height)+
			(cachedFormat[5]!=0 && cachedFormat[6]!=0 ? "\naspect: "+cachedFormat[5]+":"+cachedFormat[6] : "")+(width==400 && height==0 ? "" : "\nbitDepth: " + cachedFormat[2])+
			"\nduration: " + infos[0] + "ms ("+DSJUtils.msecToSMPTE((int)infos[0], -1, false)+")"+
			(infos[1]>0 ? "\nframeRate: "+getFrameRate() : "")+
			(infos[2]>0 ? "\nstreamtype: "+DSEnvironment.getMediaSubTypeString((int)infos[2]) : "")+
			((infos[3]>0) ? "\nvideo: "+getVideoCodec() : "")+
			((yuvMode) && cachedFormat[7]!=0 ? "\nyuv type: "+DSJUtils.toFCC(cachedFormat[7]) : "")+
			((infos[6]!=0) ? "\naudio: "+DSEnvironment.getMediaSubTypeName((int)infos[6], 1) : "")+
			((ai!=null && ai[0]!=0) ? ((infos[6]!=0) ? ", " :"\naudio: ")+ai[0]+" Hz, "+ai[1]+" bit, "+ai[2]+" ch." : "");
    }
	
	/**
	 * Get metadata.
	 * @return metadata key/value pairs
	 * @throws DSJException if not active
	 */
	public String[][] getMetaData() {
		if(!active) throw new DSJException("Graph not active", -2);
		// In editable mode both rows are null, while an empty result gives two zero-length rows.
		if(getEditable()) return new String[2][];
		Vector meta = new Vector();
		nativeGetMetaData(nativeHandle, meta);
		if(meta.size()==0) return new String[2][0];
		// The native vector alternates key and value. Row 0 holds keys and row 1 holds values, and
		// an unpaired trailing entry is dropped by the caught exception.
		String[][] ret = new String[2][meta.size()/2];
		for(int i = 0; i<meta.size(); i+=2) {
			try {
				// Keys are cut at the first '|' unless it is the first character. Values are
				// cleaned first and then cut.
				if(meta.get(i).toString().indexOf("|")>0) ret[0][i/2] = meta.get(i).toString().substring(0, meta.get(i).toString().indexOf("|"));
				else ret[0][i/2] = DSJUtils.cleanString(meta.get(i).toString());
				ret[1][i/2] = DSJUtils.cleanString(meta.get(i+1).toString());
				if(ret[1][i/2].indexOf("|")>0) ret[1][i/2] = ret[1][i/2].substring(0, ret[1][i/2].indexOf("|"));
			} catch(Exception e) {}
		}
		meta.removeAllElements();
		return ret;
	}
		
	/**
	 * Get chapters.
	 * @return chapter markers and their titles (if available)
	 * @throws DSJException if not active
	 */
	public String[][] getChapters() {
		if(!active) throw new DSJException("Graph not active", -2);
		if(getEditable()) return new String[2][];
		Vector meta = new Vector();
		nativeGetChapters(nativeHandle, meta);
		if(meta.size()==0) return new String[2][0];
		String[][] ret = new String[2][meta.size()/2];
		for(int i = 0; i<meta.size(); i+=2) {
			try {
				if(meta.get(i).toString().indexOf("|")>0) ret[0][i/2] = meta.get(i).toString().substring(0, meta.get(i).toString().indexOf("|"));
				else ret[0][i/2] = DSJUtils.cleanString(meta.get(i).toString());
				ret[1][i/2] = DSJUtils.cleanString(meta.get(i+1).toString());
				if(ret[1][i/2].indexOf("|")>0) ret[1][i/2] = ret[1][i/2].substring(0, ret[1][i/2].indexOf("|"));
			} catch(Exception e) {}
		}
		meta.removeAllElements();
		return ret;
	}
    
    // collects the quoted values following HREF / href attributes
    private static String[] loadImageResource(String xml) {
		int searchFrom = 0;
		Vector entries = new Vector();
		while(true) {
			try {
				int a = 0;
				// Uppercase HREF is searched first. Lowercase href is only used once no uppercase
				// one remains after searchFrom, so lowercase entries before an uppercase one are
				// skipped.
				int b = xml.indexOf("HREF", searchFrom);
				if(b<0) b = xml.indexOf("href", searchFrom);
				if(b<0) break;
				searchFrom = b;
	  			// The value is the text between the next pair of double quotes, e.g. href="a.wmv"
	  			// gives a.wmv. A missing closing quote makes substring throw, which ends the scan.
	  			a = xml.indexOf("\"", searchFrom)+1;
				b = xml.indexOf("\"", a);
				entries.add(xml.substring(a, b));
				searchFrom = b+1;
			} catch(Exception e) {
	  			break;
			}
		}
    	String[] ret = new String[entries.size()];
    	entries.toArray(ret);
    	return ret;
	}
	    
	final long getNativeHandle() {
    	return nativeHandle;
    }
    	  
	native int doExport(long nativeInstance, String file, DSFilterInfo filter, DSFilterInfo mux);
	
	native boolean nativeCancelExport(long nativeInstance);
	
	native int setupDSMovie(long nativeInstance, String file, int flags, DSFilterInfo vFilter, DSFilterInfo aFilter);
	
	native int setMovieFile(long nativeInstance, String file, int start);
	
	native boolean nativeGetMetaData(long nativeHandle, Vector meta);
	
	native boolean nativeGetChapters(long nativeHandle, Vector chapters);
	
	native boolean nativeSetSelection(long nativeInstance, int in, int out, int mode);

	native boolean nativeSetPlaySelection(long nativeInstance, boolean on, int mode);
	
	native boolean nativeSetRecue(long nativeInstance, boolean on, int mode);
	
	/**
	 * Set up currently running to encode to a given file and format.
     *
     * @param target  Path of file and encoded stream to create.
     * @param videoFilter Compressor settings (video). 
     * @param audioFilter Compressor settings (audio/mux). 
     * @return success of instanciation
     */
    public int export(String target, DSFilterInfo videoFilter, DSFilterInfo audioFilter) throws DSJException {
		if(!active) throw new DSJException("Graph not active", -2);
		waitForReady();
		if(!(new File((new File(target)).getAbsoluteFile().getParent())).exists()) throw new DSJException("Parent directory does not exist", -9);
		// A null video filter becomes doNotRender before the Windows Media profile lookup.
		if(videoFilter==null) videoFilter = DSFilterInfo.doNotRender();
		if(isWindowsMedia(target)) {
			int pFormat = videoFilter.getPreferredFormat();
			if(videoFilter==null || videoFilter.getName().indexOf("none")!=-1) {
				videoFilter = profileForFormat(target);
			} else videoFilter = resolveProfile(videoFilter);
			// The preferred format of the given filter is carried over to the resolved profile.
			videoFilter.setPreferredFormat(pFormat);
		}
		callbackExporting = isAudioFile(target);
		waitForReady();
		// Callbacks stay suspended only around the native call and are resumed on both the failure
		// and success paths.
		setCallbackSuspended(true);
		int ret = doExport(nativeHandle, target.replace('/', '\\'), videoFilter==null ? DSFilterInfo.doNotRender() : videoFilter, audioFilter==null ? DSFilterInfo.doNotRender() : audioFilter);
		if(ret<0) {
			setCallbackSuspended(false);
			throw new DSJException("failed to setup encoding: "+DSJException.hresultToHexString(ret), ret);
		}
		// Set only on success, so cancelExport does nothing unless an export was set up.
		sinkConnected = true;
		setCallbackSuspended(false);
		fireEvent(-1, 103, 2);
		return ret;
	}
	
	/**
	 * Cancel encoding.
	 *
	 * @throws DSJException if the graph does not reconnect.
	 */
	public void cancelExport() throws DSJException {
		if(!sinkConnected) return;
		// Cleared before the native call, so after a failed cancel a second call returns
		// immediately.
		sinkConnected = false;
		if(nativeCancelExport(nativeHandle)) {
			fireEvent(-1, 105, 2);
			if(mode6Flag || evrMode) dispose();
		} else throw new DSJException("DSMovie, error on reseting export graph", -16);
	}
	
	/**
	 * Copy a section of a source file into a new file via direct stream copy.
	 * 
     * @param source    file to be copied
     * @param target    file to create
     * @param splitter  filter for splitting
     * @param muxer     filter for muxers
     * @param start     start of copied section in ms.
     * @param end       end of copied section in ms, must be greater than start if positive
     * @param pinNumber stream to target
     * @throws DSJException on error
     */
	public static void streamCopy(String source, String target, DSFilterInfo splitter, DSFilterInfo muxer, int start, int end, int pinNumber) {
		// end <= 0 passes. A positive end must exceed start, and start must not be negative.
		if((end>0 && end<=start) || start<0) throw new DSJException("Invalid times", -39);
		// Without a muxer, only stream-copy formats or paths containing avi, wav or mp3 are
		// accepted.
		if(!DSJUtils.isStreamCopyFormat(source) && source.toLowerCase().indexOf("avi")<0
			&& source.toLowerCase().indexOf("wav")<0
			&& source.toLowerCase().indexOf("mp3")<0
			&& (muxer==null || muxer.isNullInfo())) throw new DSJException("need to give muxer and evtl. splitter for this format!", -39);
		try {
			// A target without a parent directory makes getParentFile return null and ends in the
			// -39 exception below.
			if(!(new File(target)).getParentFile().exists()) (new File(target)).getParentFile().mkdirs();
		} catch(Exception e) {
			throw new DSJException("parent directory does not exist & could not be created", -39);
		}
		final int result;
		if((result = nativeDSC(source, target, splitter, muxer, start, end, pinNumber))<0) throw new DSJException("Failed to split file "+DSJException.hresultToHexString(result), result);
	}
	
	private boolean initEditable(String file, int flags) throws DSJException {
		// Clears the low 8 bits, e.g. 0x0A05 becomes 0x0A00. INIT_EDITABLE (2048) and DES_SRE
		// (8192) survive, and low-byte options such as the SC_ flags do not.
		int editFlags = flags >> 8 << 8;
		applyFlags(editFlags);
		if(plainRender) {
			setIgnoreRepaint(true);
			setVisible(false);
		}
		sourcePath = new File(file).getAbsolutePath();
		outFlags = editFlags;
		try {
			nativeHandle = initInstance(7);
			DSJUtils.logln(2, "Java - inited: "+nativeHandle);
			if(!initializeGraph(nativeHandle, DSEnvironment.getRequestedLevel()))
				throw new DSJException("dsj, can not initialize", -1);
			mode = setupEditable(nativeHandle, sourcePath, editFlags);
		} catch(Exception e) {
			disposed = true;
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		type = 7;
		if(mode<0) {
			disposed = true;
			String errTxt = "DSMovie construction failed, errorCode: "+mode;
			if(mode<-10000) {
				errTxt = "DSMovie construction failed, errorCode: "+DSJException.hresultToHexString(mode);
				String desError;
				if((desError = DSEnvironment.getCallbackMessage(nativeHandle))!=null && desError.length()>0) errTxt = errTxt+", DES errorcode: "+desError;
			}
			if(mode == -10) errTxt = "DSMovie: can't find decoder.";
			if(mode == -15) errTxt = "DSMovie: can't find audio codec.";
			if(mode == -14) errTxt = "DSMovie: can't connect to sink, colorspace mismatch, no converter found";
			dispose();
			throw new DSJException(errTxt, mode);
		}
		editable = true;
		if((mode & 2)!=0) {
			deliverAudio = false;
			outFlags = editFlags ^ 2;
		}
		if((mode & 8)!=0) {
			deliverAudio = false;
			fireEventPlain(-15, 12);
		}
		// Returns true on every path that does not throw.
		if(deliverAudio) try {
			audioStream = new DSAudioStream();
		} catch(Exception e) {
			deliverAudio = false;
			throw new DSJException("error in dll, can't deliver audio.", -20);
		}
		if(mode == 1) {
			audioOnly = true;
			width = 400; height = 0;
			getMovieInfo(nativeHandle, infos);
			initGraph(nativeHandle);
			active = true;
			return true;
		}
		if(mode4Flag) {
			getMovieInfo(nativeHandle, infos);
			initGraph(nativeHandle);
			active = true;
			return true;
		}
		if((!mode6Flag && !mode5Flag) && !evrMode) {
			try {
				// Same wait as in initPlayback, polling every 20 ms.
				while(getBufferSize(nativeHandle)==0) {
					Thread.currentThread().sleep(20);
				}
			} catch(Exception e) {}
			refreshFormat();
			this.width = cachedFormat[0]; this.height = cachedFormat[1]; mediaWidth = width; mediaHeight = height;
			getMovieInfo(nativeHandle, infos);
			setupDisplay();
			active = true;
			initGraph(nativeHandle);
			if(plainRender || componentMode || mode7Plain || mode0Flag) {
				setName(String.valueOf(nativeHandle));
				startRenderThread();
			}
			return true;
		}
		refreshFormat();
		getMovieInfo(nativeHandle, infos);
		setupDisplay();
		initGraph(nativeHandle);
		active = true;
		return true;
	}
	
	void getTracks() throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		if(tracks==null) tracks = new Vector();
		// cut and clear empty the vector before this runs. Each track is attached to this movie.
		if(nativeGetTracks(nativeHandle, tracks)<0) throw new DSJException("error reading movie tracks", -1);
		for(int i = 0; i<tracks.size(); i++) {
			((MovieTrack)(tracks.get(i))).attach(this);
		}
	}
	
	/**
	 * Mux separate avi source files into new file.
	 *
	 * @throws DSJException on error or invalid args
	 */
	public static void mux(String videoFile, String audioFile, int[] params, String target) throws DSJException {
		// The target only has to contain "avi" or "AVI" somewhere in the string.
		if(target.indexOf("avi")<0 && target.indexOf("AVI")<0) throw new DSJException("Mux: Invalid output file", -40);
		int result;
		if((result = nativeMux(videoFile, audioFile, target))<0) {
			int which;
			// Bits 29-30 of a failed result name the connection that failed. For example,
			// 0xC0000005 gives which = 0x40000000, reported as connection 2, with result reduced
			// to 0x80000005.
			if((which = result & (3<<29))!=0) {
				result &= ~(3<<29);
				throw new DSJException("avi mux, connection "+(which>>>29)+" failed "+DSJException.hresultToHexString(result), result);
			}
			throw new DSJException("avi mux failed "+DSJException.hresultToHexString(result), result);
		}
	}
	
	/**
	 * Rewrite the index for ASF files.
	 * @return false if the source is not an ASF file
	 */
	public boolean rewriteASFIndex() {
		// Playback is stopped through setRate(0) before the index is rewritten.
		if(!DSJUtils.isASFFile(sourcePath)) return false;
		setRate(0.0f);
		return nativeRewriteASFIndex(nativeHandle, sourcePath);
	}
	
	native boolean nativeRewriteASFIndex(long nativeHandle, String file);
	
	static native int nativeMux(String videoFile, String audioFile, String target);
	
	static native int nativeDSC(String source, String target, DSFilterInfo muxSplit, DSFilterInfo muxer, int start, int end, int pinNumber);
	
	native int setupEditable(long nativeInstance, String file, int flags);
	
	native int nativePaste(long nativeHandle, String path, int in, int out, String n, boolean copy, long srcID);
	
	native int nativeAdd(long nativeHandle, String path, int in, int out, String n, long srcID, int type, int index);
	
	native int nativeTrim(long nativeHandle, int in, int out);
	
	native int nativeCut(long nativeHandle, int in, int out, boolean shift);
	
	native int nativeSave(long nativeHandle, String path);
	
	native int nativeGetTracks(long ptr, Vector tracks);
	
	native int nativeRemoveTrack(long ptr, int type, int id);
	
	native String nativeGetAsXML(long nativeHandle);
	
	static void reopen(DSMovie me, String file, int flags, DSFilterInfo f1, DSFilterInfo f2) throws DSJException {
		me.initPlayback(file, flags, null, null);
	}
	  
	/**
	 * Create an empty movie from a generated timeline file.
	 * 
	 * @param videoFormat 	expected video format
	 * @param audioFormat 	expected audio format
	 * @param l 			DSEvent listener
	 * @return the movie or null on error
	 */
	public static DSMovie createEmptyMovie(DSMediaType videoFormat, DSMediaType audioFormat, PropertyChangeListener l) {
		try {
			StringBuffer index = new StringBuffer();
			if(videoFormat!=null) {
				// The audio group takes the video frame rate only when a video format is given.
				index.append("<timeline framerate=\""+videoFormat.getFrameRate()+"\">");
				index.append("<group type=\"video\" bitdepth=\""+videoFormat.getBitDepth()+"\" width=\""+videoFormat.getWidth()+"\" height=\""+videoFormat.getHeight()+"\" framerate=\""+videoFormat.getFrameRate()+"\"></group>");
			}
			if(audioFormat!=null) {
				if(videoFormat!=null) index.append("<group type=\"audio\" framerate=\""+videoFormat.getFrameRate()+"\"></group>");
				else index.append("<group type=\"audio\"></group>");
			}
			index.append("</timeline>");
			// The same temp.xtl is overwritten by every call and by rebuildGraph. Any failure
			// returns null.
			FileOutputStream fos = new FileOutputStream(DSEnvironment.getProperty(11)+"temp.xtl");
			fos.write(index.toString().getBytes());
			fos.flush();
			fos.close();
			return new DSMovie(DSEnvironment.getProperty(11)+"temp.xtl", 0, l);
		} catch(Exception e) {
			 return null;
		}
	}
	
	/**
	 * The timeline is saved to temp.xtl, or to temp1.xtl when temp.xtl is the source, and reopened.
	 * Because of the .xtl name, initPlayback routes to initEditable. Exceptions are printed and
	 * rethrown, otherwise 0 is returned.
	 */
	private int rebuildGraph() {
    	try {
			String tmp = DSEnvironment.getProperty(11)+"temp.xtl";
			if(new File(tmp).getAbsolutePath().equalsIgnoreCase(sourcePath)) tmp = DSEnvironment.getProperty(11)+"temp1.xtl";
			saveAs(tmp, false);
			if(edt!=null) edt.flushEvents();
			active = false;
			nativeStarted = false;
			stopDS(nativeHandle);
			releaseGraph(nativeHandle, false, DSEnvironment.getEnvironmentFlags());
			DSEnvironment.unregisterGraph(this);
			nativeHandle = -1;
			// audioOnly is cleared so the reopened graph sets it again from its own mode.
			audioOnly = false;
			initPlayback(tmp, outFlags, null, null);
			if(listeners.size()>0 && (edt==null || !edt.isAlive())) {
				edt = new EventDispatchThread(this);
				edt.start();
			}
			graphChanged();
			fireEventPlain(-1, 5);
		} catch(Exception e) {
			e.printStackTrace();
			if(e instanceof DSJException) throw (DSJException)e;
			throw new DSJException("DSMovie: can't rebuild graph", -1);
		}
        return 0;
    }
	
	boolean hasTrack(int track) {
		// Does not load tracks. It returns false until they have been read.
		if(tracks==null) return false;
		if(getTrack(track)!=null) return true;
		return false;
	}
	
	void updateTrackParams(int trackID, int TC, int in, int out) {
		try {
			MovieTrack track = getTrack(trackID);
			// TC 0 sets timeline times and 1 sets media times. Other values are ignored, and an
			// unknown id only prints the resulting exception.
			switch(TC) {
				case 0: track.setTimelineTimes(in, out); break;
				case 1: track.setMediaTimes(in, out); break;
			}
		} catch(Exception e) {
			System.err.println("updateTrack: "+e.toString());
		}
	}
	
	/**
	 * Only shrinks. Null entries are removed, and the index is stepped back so the element shifted
	 * into that slot is checked.
	 */
	void setSourceCount(int count) {
		if(tracks==null) return;
		if(count!=tracks.size()) {
			int found = 0;
			if(count<tracks.size()) {
				for(int i = 0; i<tracks.size(); i++) {
					MovieTrack track = getIndTrack(i);
					if(track==null) {
						tracks.removeElementAt(i);
						i--;
					} else found++;
					if(found>=tracks.size()) break;
				}
			}
		}
	}
	
	/**
	 * Set the master volume of the timeline.
	 *
	 * @param volume volume factor
	 * @throws DSJException if not editable or without audio track
	 */
	public void setMasterVolume(float volume) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		if(getIndTrackType(1, 0)==null) throw new DSJException("SetMAsterVolume: no audio track", -52);
		// Volume is passed as thousandths, e.g. 0.75 becomes 750.
		nativeSetMultiParameter(getID(), new int[]{2, 5, -1, 0, getDuration(), 0, 0, 3, 1000, 0, 0, (int)(volume * 1000.0f), 1, 0, 1000, getDuration(), 0}, "none");
	}
	
	public static class MovieSelection {
		
		private String path, name = "none", fileName;
		private int inPoint, outPoint;
		private boolean copy;
		private long sourceId = -1;
		
		MovieSelection(DSMovie movie, int in, int out, boolean copy) throws DSJException {
			if(in < 0) throw new DSJException("invalid selection start", -1);
			// An out point at or below in means "to end of file": in 1000 and out 0 on a 60000 ms
			// file give out 60000.
			if(out <= in) if((out = DSJUtils.getBasicFileStats(movie.sourcePath)[0]) <= in)
				throw new DSJException("invalid selection end", -121);
			path = movie.sourcePath;
			fileName = path.substring(path.lastIndexOf(File.separator)+1);
			try {
				int duration = movie.getDuration();
				if(out>duration || in>duration) throw new DSJException("MovieSelection: invalid times, max duration in "+fileName+" is "+duration+" msec", -1);
			} catch(Exception e) {
				e.printStackTrace();
			}
			inPoint = in;
			outPoint = out;
			this.copy = copy;
			sourceId = movie.getID();
		}
		
		/**
		 * Selections built from a path keep sourceId -1 and copy false.
		 */
		public MovieSelection(String path, int in, int out) throws DSJException {
			if(in < 0) throw new DSJException("invalid selection start", -1);
			if(out <= in) if((out = DSJUtils.getBasicFileStats(path)[0]) <= in)
				throw new DSJException("invalid selection end", -121);
			File f;
			if(!(f = new File(path)).exists()) throw new DSJException("file not found", -1);
			this.path = f.getAbsolutePath();
			fileName = this.path.substring(this.path.lastIndexOf(File.separator)+1);
			try {
				int[] stats = DSJUtils.getBasicFileStats(this.path);
				int duration = stats[0];
				if(out>duration || in>duration) throw new DSJException("MovieSelection: invalid times, max duration in "+fileName+" is "+duration+" msec", -1);
			} catch(Exception e) {
				e.printStackTrace();
			}
			inPoint = in;
			outPoint = out;
		}
		
		/**
		 * Set new name.
		 * @param name  new name
		 */
		public void setName(String name) {
			this.name = name;
		}
		
		/**
		 * Get the filename.
		 * @return full name of original (including extension)
		 */
		public String getFileName() {
			return fileName;
		}
		
		/**
		 * Get the path to original file.
		 * @return full alphanumeric path
		 */
		public String getPath() {
			return path;
		}
		
		/**
		 * Get the name of this clip.
		 * Will return <code>none</code> when no new name was set.
		 *
		 * @return new name or <code>none</code>
		 */
		public String getName() {
			return name;
		}
		
		/**
		 * Get in time.
		 * @return in time in native source units.
		 */
		public int getIn() {
			return inPoint;
		}
		
		/**
		 * Get out time.
		 * @return out time in native source units.
		 */
		public int getOut() {
			return outPoint;
		}
		
		/**
		 * Set new in point.
		 * @param in  in time in milliseconds
		 */
		public void setIn(int in) {
			inPoint = in;
		}
		
		/**
		 * Set new out point.
		 * @param out  out time in milliseconds
		 */
		public void setOut(int out) {
			outPoint = out;
		}
		
		/**
		 * @return Text representation: &lt;filename&gt;   &lt;in ms&gt;   &lt;out ms&gt;
		 */
		public String toString() {
			return new String(fileName+"  "+inPoint+"  "+outPoint);
		}
		
		final boolean isCopy() {
			return copy;
		}
		
		final long getSourceId() {
			return sourceId;
		}
	}
	    	
	/**
	 * Get number of MovieTracks info objects - DSMovie only!
	 *
	 * @return number of tracks
	 * @throws DSJException on error
	 */
	public int getTrackCount() throws DSJException {
		if(tracks==null) getTracks();
		return tracks.size();
	}
	
	/**
	 * Get number of tracks of a given track type - DSMovie only!
	 *
	 * @param type track type - 0 for video, 1 for audio
	 * @return number of tracks
	 * @throws DSJException on error
	 */
	public int getTrackCount(int type) throws DSJException {
		if(type!=0 && type!=1) return 0;
		int ret = 0;
		// Counts tracks of the type until the first index with no match. Types other than 0 and 1
		// give 0.
		for(int i = 0; i<getTrackCount(); i++) {
			MovieTrack track = getIndTrackType(type, i);
			if(track!=null) ret++;
			else {
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Get track info object - DSMovie only!
	 *
	 * @param index index of the track
	 * @return track info object
	 * @throws DSJException on error
	 */
	public MovieTrack getIndTrack(int index) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		if(tracks==null) getTracks();
		return (MovieTrack)(tracks.get(index));
	}
	
	/**
	 * Get track info object - DSMovie only!
	 *
	 * @param trackID track id
	 * @return track info object
	 * @throws DSJException on error
	 */
	public MovieTrack getTrack(int trackID) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		if(tracks==null) getTracks();
		for(int i = 0; i<tracks.size(); i++) {
			if(((MovieTrack)(tracks.get(i))).getID()==trackID) return (MovieTrack)(tracks.get(i));
		}
		return null;
	}
	
	/**
	 * Get track info object of specific type by index of all tracks of that type- DSMovie only!
	 *
	 * @param type  track type (0 for video, 1 for audio)
	 * @param index index of the track by type
	 * @return track info object
	 * @throws DSJException on error
	 */
	public MovieTrack getIndTrackType(int type, int index) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		if(tracks==null) getTracks();
		int counter = 0;
		for(int i = 0; i<tracks.size(); i++) {
			// index counts only tracks of the given type: in [video, audio, video], (0, 1) returns
			// the third entry.
			if(((MovieTrack)(tracks.get(i))).getMediaMajorType()==type) {
				if(counter++==index) return (MovieTrack)(tracks.get(i));
			}
		}
		return null;
	}
	
	/**
	 * Create background - DSMovie only!.
	 * 
	 * @throws DSJException on error
	 */
	public void createBackground(int w, int h, int res, int color, int dur) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		// A native result of -2 forces a full rebuild of the graph.
		if(nativeAdd(nativeHandle, "none", w, h, "none", res, color, dur) == -2) rebuildGraph();
	}
	
	/**
	 * Copy the current selection.
	 *
	 * @return selection object
	 * @throws DSJException on invalid selection
	 */
	public MovieSelection copy() throws DSJException {
		if(selectionEnd<=selectionStart) throw new DSJException("DSMovie copy: invalid selection.", -121);
		return new MovieSelection(this, selectionStart, selectionEnd, getEditable());
	}
	
	/**
	 * Get part of file of any format.
	 *
	 * @param filename media file
	 * @param in start
	 * @param out end
	 * @return selection object
	 * @throws DSJException on error
	 */
	public static MovieSelection copyToClipboard(String filename, int in, int out) throws DSJException {
		return new MovieSelection(new File(filename).getAbsolutePath(), in, out);
	}
	
	/**
	 * Paste selection at current position.
	 *
	 * @param clip selection to paste
	 * @throws DSJException on error
	 */
	public void paste(MovieSelection clip) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		boolean aOnly = audioOnly;
		if(clip.getOut()<=clip.getIn()) {
			clip.setOut(DSJUtils.getBasicFileStats(clip.getPath())[0]);
			if(clip.getOut()<=clip.getIn()) throw new DSJException("DSMovie add: invalid range.", -121);
		}
		int time = getTime();
		int res = nativePaste(nativeHandle, clip.getPath(), clip.getIn(), clip.getOut(), clip.getName(), clip.isCopy(), clip.getSourceId());
		if(res==0) {
			getTracks();
			// An audio-only timeline that gains a video track needs a rebuilt graph to get a
			// display.
			if(aOnly && getIndTrackType(0, 0)!=null) {
				rebuildGraph();
				return;
			}
			graphChanged();
			try {
				// Selects the pasted range from the previous play position: time 5000 and a clip
				// of 2000..7000 select 5000..10000.
				setSelection(time, time + (clip.getOut()-clip.getIn()));
			} catch(Exception e) {}
			fireEventPlain(-1, 50);
			return;
		}
		throw new DSJException("DSMovie paste failed! "+DSJException.hresultToHexString(res), res);
	}
	
	/**
	 * Add clip to current timeline.
	 *
	 * @param clip MovieSelection to add
	 * @throws DSJException on error
	 */
	public void add(MovieSelection clip)  throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		boolean aOnly = audioOnly;
		if(clip.getOut()<=clip.getIn()) {
			clip.setOut(DSJUtils.getBasicFileStats(clip.getPath())[0]);
			if(clip.getOut()<=clip.getIn()) throw new DSJException("DSMovie add: invalid range.", -121);
		}
		int time = getTime();
		int res = nativeAdd(nativeHandle, clip.getPath(), clip.getIn(), clip.getOut(), clip.getName(), -1, 1, -1);
		if(res>=0) {
			getTracks();
			if(aOnly && getIndTrackType(0, 0)!=null) {
				rebuildGraph();
				setSelection(time, time + (clip.getOut()-clip.getIn()));
				return;
			}
			graphChanged();
			try {
				setSelection(time, time + (clip.getOut()-clip.getIn()));
			} catch(Exception e) {}
			fireEventPlain(-1, 50);
			return;
		}
		throw new DSJException("DSMovie add failed!", res);
	}
	
	/**
	 * Remove the selected section from current timeline.
	 *
	 * @throws DSJException on error
	 */
	public void cut()  throws DSJException {
		removeSelection(true);
	}
	
	/**
	 * With shift false this returns right after the native cut without refreshing tracks or
	 * selection. replace relies on paste to do that.
	 */
	private void removeSelection(boolean shift)  throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		if(selectionEnd<=selectionStart) throw new DSJException("DSMovie cut: invalid selection.", -121);
		int res = nativeCut(nativeHandle, selectionStart, selectionEnd, true);
		if(res==0) {
			if(!shift) return;
			if(tracks!=null) tracks.removeAllElements();
			getTracks();
			graphChanged();
			try {
				// Collapses the selection to its start. setSelection accepts in == out.
				setSelection(selectionStart, selectionStart);
			} catch(Exception e) {}
			fireEventPlain(-1, 50);
			return;
		}
		throw new DSJException("DSMovie cut failed!", res);
	}
	
	/**
	 * Clear the selected section of the current timeline.
	 *
	 * @throws DSJException on error
	 */
	public void clear()  throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		if(selectionEnd<=selectionStart) throw new DSJException("DSMovie clear: invalid selection.", -121);
		int res = nativeCut(nativeHandle, selectionStart, selectionEnd, false);
		if(res==0) {
			if(tracks!=null) tracks.removeAllElements();
			getTracks();
			graphChanged();
			try {
				setSelection(selectionStart, selectionStart);
			} catch(Exception e) {}
			fireEventPlain(-1, 50);
			return;
		}
		throw new DSJException("DSMovie clear failed!", res);
	}
	
	/**
	 * Replace current selection with a clip.
	 *
	 * @param clip MovieSelection to insert
	 * @throws DSJException on error
	 */
	public void replace(MovieSelection clip)  {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		// Seeks to the selection start before and after removal, so the clip is pasted where the
		// removed section began. Removal errors are ignored.
		setTimeValue(selectionStart);
		try {
			removeSelection(false);
		} catch (DSJException e) {}
		setTimeValue(selectionStart);
		paste(clip);
	}
	
	/**
	 * Trim timecourse to selection range.
	 *
	 * @throws DSJException on error
	 */
	public void trim() throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		if(selectionEnd<=selectionStart) throw new DSJException("DSMovie trim: invalid selection.", -121);
		int res = nativeTrim(nativeHandle, selectionStart, selectionEnd);
		if(res==0) {
			getTracks();
			graphChanged();
			try {
				// After a successful trim the selection spans the whole new duration.
				setSelection(0, getDuration());
			} catch(Exception e) {}
			fireEventPlain(-1, 50);
		}
	}
	
    /**
    * Remove a MovieTrack.
    *
    * @throws DSJException on error
    */
    public void removeTrack(MovieTrack track) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
        if(track==null) throw new DSJException("invalid track: "+track, -1);
        int result;
		// The native removal must succeed before the local list changes. Tracks are then re-read
		// from the graph.
		if((result = nativeRemoveTrack(nativeHandle, track.getMediaMajorType(), track.getID())) < 0) throw new DSJException("error removing track: "+result, result);
		try {
			if(tracks!=null) tracks.remove(track);
			track.detach();
		} catch(Exception e) {
			e.printStackTrace();
		}
		getTracks();
		graphChanged();
		try {
			setSelection(0, getDuration());
		} catch(Exception e) {}
		fireEventPlain(-1, 50);
    }
	
	/**
	 * Set rerendering flag (editable mode only).
	 *
	 * @throws DSJException on error
	 */
	public void setRerendering(boolean on) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		rerendering = on;
		nativeSetParameter(getID(), -1, -1, on ? 1 : 0);
	}
	
	/**
	 * Get rerendering flag.
	 *
	 * @return flag value
	 */
	public boolean getRerendering() {
		return rerendering;
	}
	
	/**
	 * Set master frameRate.
	 *
	 * @throws DSJException on error
	 */
	public void setMasterFrameRate(float frameRate) throws DSJException  {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		// Thousandths, truncated: 12.3456 is stored as 12345 and read back as 12.345.
		nativeSetParameter(nativeHandle, -1, 1, (int)(frameRate * 1000));
	}
	
	/**
	 * Get master frameRate.
	 *
	 * @throws DSJException on error
	 */
	public float getMasterFrameRate() throws DSJException  {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		return nativeGetParameter(nativeHandle, -1, 1)/1000.0f; 
	}
	
	/**
	 * Get XML for current timeline.
	 *
	 * @return XML string from graph
	 * @throws DSJException on error
	 */
	public String getAsXML()  {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		String result;
		// A leading byte of value 63 is stripped from the native XML.
		if((result = nativeGetAsXML(nativeHandle)).getBytes()[0]==63) return result.substring(1);
		return result;
	}
	
	/**
	 * Save the timeline to a given destination.
	 *
	 * @param target file to save to
	 * @param cache  remember the target as save path
	 *
	 * @throws DSJException on error
	 * @throws IOException on invalid or busy target file
	 */
	public void saveAs(String target, boolean cache) throws DSJException, java.io.IOException   {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
		// The open source file cannot be a target. The comparison ignores case.
		if(target==null || target.equalsIgnoreCase(sourcePath)) throw new java.io.IOException("DSMovie saveAs: invalid or busy targetfile");
		// Targets containing neither "xtl" nor "grf" render to a media file. They mark the sink
		// connected, fire 106, and are cached in savePath when cache is set.
		if(target.indexOf("xtl")<0 && target.indexOf("grf")<0) {
			sinkConnected = true;
			fireEvent(-1, 106, 2);
			if(cache) savePath = target;
		}
		int result = nativeSave(nativeHandle, target.replace('/', '\\'));
		if(result!=0) {
			fireEvent(-1, 107, 2);
			// -120 is reported as is. Every other failure is reported as -106, with the native
			// code in the text.
			if(result==-120) throw new DSJException("DSMovie: format mismatch, can't save.", -120);
			throw new DSJException("DSMovie: error saving file "+DSJException.hresultToHexString(result), -106);
		}
	}
	
	final void reloadGraph(String file) {
		active = false;
		nativeStarted = false;
		if(edt!=null) edt.flushEvents();
		// Teardown order: stop, release, unregister, then mark the handle as -1, the same order as
		// in setEditable and rebuildGraph.
		stopDS(nativeHandle);
		releaseGraph(nativeHandle, false, DSEnvironment.getEnvironmentFlags());
		DSEnvironment.unregisterGraph(this);
		nativeHandle = -1;
		if(file==null) {
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					try {
						// A null file reopens the current source.
						reopen(DSMovie.this, sourcePath, outFlags | 0x200, null, null);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			// The new graph gets outFlags plus the 0x200 bit.
			initPlayback(file, outFlags | 0x200, null, null);
		}
		// Cleared after every reload.
		savePath = null;
	}
}

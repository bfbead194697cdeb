/*
 * Builds and runs a native media graph from one of three inputs: a .grf file, an XML graph
 * description given as a file, URL or stream, or an empty graph that is filled by later insert
 * calls. Every construction path ends in releaseFilters, except an empty graph, which reaches it
 * through setupComplete. releaseFilters runs once per active graph, picks the audio-only or video
 * set-up and starts rendering. Compressed sub-sources fed by a Source wait in pend_subSources
 * until they are merged into subSources. Native event codes then arrive through handleEvent, which
 * drives a buffering cycle: pausePlayback stops playback when buffers run low, and
 * initImageBuffers resumes it once every sub-source has buffered enough.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.src.AsyncSource;
import de.rennotro.dsj.src.Source;
import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.TimerTask;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Most of the state read here, such as nativeHandle, type, mode, active and the render flags, is
 * inherited from DSFiltergraph.
 */
public class DSGraph extends DSFiltergraph {

	/**
	 * Parsed graph description; only loadXmlGraph assigns it.
	 */
	private Document xmlDocument;

	/**
	 * Set when applying a "src" parameter returns 2; requestProgress does nothing until this is
	 * true.
	 */
	boolean progressRequested;

	/**
	 * True once every sub-source has buffered its minimum time; pausePlayback clears it and
	 * isPlaybackReady reports it.
	 */
	private boolean buffersReady;
	private Source source;
	private JavaSourceFilter videoSourceFilter;
	private JavaSourceFilter audioSourceFilter;
	
	/**
	 * Compressed sources collected before setup; null outside that window, and emptied into
	 * subSources by releaseFilters or by a late insert.
	 */
	private Vector pend_subSources;
	/**
	 * Filters queued by uncacheFilter; their native pointers are fetched when setup finishes.
	 */
	private Vector pend_exFilter;
	
	private CompressedJavaSource[] subSources ;
		
	/**
	 * Becomes true only at the end of initImageBuffers; until then setRate does not forward the
	 * rate to the source.
	 */
	private boolean sourceRateOK;
	
	private boolean endOfMedia;
	/**
	 * While set, initImageBuffers halves the buffer time each sub-source must reach.
	 */
	private boolean bufferingFinished;
	private boolean setupFinished;
	private boolean filtersShutDown;
	/**
	 * Set when the graph was built from "empty"; setupComplete clears it.
	 */
	private boolean emptyGraph;
	
	/**
	 * displayTime starts at -1, and requestedTime at -2 so that setSourceTimeHint updates
	 * displayTime until a time is requested.
	 */
	private int displayTime = -1;
	private int sourceTimeHint = -1;
	private int requestedTime = -2;
	
	/**
	 * Counts code 3 events from handleEvent; reaching subSources.length fires the final event.
	 */
	private int subSourceEosCount;
	private int lastBufferPercent;
	
	float playbackRate = 1.0f;
	
	private ShutdownTask shutdownTask; 

	/**
	 * Puts back the volume that muteTemporarily saved, once the scheduled delay has passed.
	 */
	private final class VolumeRestoreTask extends TimerTask{
		private float value;
		
		private VolumeRestoreTask(float value) {
			this.value = value;
		}
		
		public final void run() {
			setVolume(value);
		}
	}
	
	/**
	 * Shuts down every sub-source, then sets filtersShutDown so handleEvent stops scheduling this
	 * task.
	 */
	private final class ShutdownTask extends TimerTask {
		public final void run() {
			DSJUtils.logln(6, "shutdown filter, task run");
			for(int i = 0; i < subSources.length; i++)subSources[i].shutDown(true);
			fireEvent(-1, 9, 1);
			filtersShutDown = true;
		}
	}
	
	/**
	 * Does no native setup; every field keeps its default.
	 */
	DSGraph(){}
	
	/**
	 * Rejects null, names shorter than four characters and names whose last path part is "null".
	 * Bits 2 and 4 of dispFlags select componentMode and mode2Flag; plainRender holds only when
	 * neither bit is set. For example, 6 sets both bits and 1 gives plainRender with a frameDelay
	 * of 30.
	 */
	public DSGraph(String s, int dispFlags, PropertyChangeListener pcl) throws DSJException{
		
		if(s == null || s.length()<4 || s.substring(s.lastIndexOf(File.separator)+1, s.length()).equalsIgnoreCase("null")) throw new IllegalArgumentException("Invalid file, DSGraph construction failed");
		
		plainRender = (dispFlags & 6) == 0;
		componentMode = (dispFlags & 2) != 0;
		mode2Flag = (dispFlags & 4) != 0;
		
		if(plainRender) frameDelay = 30;
				
		if(pcl != null) this.addPropertyChangeListener(pcl);

		try {
			// With no dot, lastIndexOf returns -1 and substring throws; the catch at the end sends
			// the name to loadXmlGraph. That is how "empty" from createFilterGraph is handled.
			String ext = s.substring(s.lastIndexOf("."), s.length());
			if(ext.equalsIgnoreCase(".grf")){
				type = 2;

				applyFlags(dispFlags);
				setBackground(Color.black);
				
				nativeHandle = initInstance(type);
		
				this.setName(String.valueOf(nativeHandle));
				initializeGraph(nativeHandle, DSEnvironment.getRequestedLevel());
				
				try{
					// A result of 0 is success and -2 is accepted but turns on mode4Flag. Any
					// other value marks the graph disposed and throws with the hex code.
					mode = setupDSGraph(nativeHandle, s, dispFlags);
				} catch(Exception ex){
					disposed = true;
					throw new DSJException("dsj, unknown error in dll", -1);
				}
				if(mode != 0 && mode != -2){
					disposed = true;
					throw new DSJException("dsj, failed to load grf stream " + DSJException.hresultToHexString(mode), mode);
				} else if(deliverAudio) try{
					audioStream = new DSAudioStream();
				} catch(Exception e){
					throw new IllegalArgumentException("error in dll, can't deliver audio");
				}

				if(!mode4Flag) mode4Flag = mode == -2;
				// The graph counts as audio-only when renderer 0 is missing and renderer 1 exists.
				if(mode4Flag) audioOnly = (findRenderer(0) == null && findRenderer(1) != null);
				releaseFilters();
				
			} else loadXmlGraph(s, dispFlags);
		} catch(StringIndexOutOfBoundsException ex) { loadXmlGraph(s, dispFlags); }
	}

	/**
	 * Reads the whole stream into text using the platform default charset. The text itself, not a
	 * path, is handed to loadXmlGraph, which parses it with the String overload of buildDocument.
	 */
	public DSGraph(InputStream in, int dispFlags, PropertyChangeListener pcl) throws Exception{
		if(pcl != null) this.addPropertyChangeListener(pcl);
		
		StringBuffer sb = new StringBuffer();
		byte[] buf = new byte[1024];
		int read = 1;
		// Full buffers are requested; read blocks for data and the loop ends when it reports the
		// end of the stream.
		while(read > 0){
			if((read = in.read(buf, 0, buf.length)) > 0) sb.append(new String(buf, 0, read));
		}
		
		String xml = sb.toString().trim();
		// Case-insensitive. The first "</graph>" must be the last eight characters, so text with
		// an earlier closing tag is rejected.
		if(xml.toLowerCase().indexOf("<graph") == 0 && xml.toLowerCase().indexOf("</graph>") == xml.length() - 8){
			loadXmlGraph(xml, dispFlags);
			return;
		}
		throw new DSJException("Invalid xml", -41);
	}
	
	/**
	 * "empty" has no dot and so goes through loadXmlGraph, which stops after initGraphBuilder with
	 * emptyGraph set. setupComplete later runs the remaining setup.
	 */
	public static DSGraph createFilterGraph(int dispFlags, PropertyChangeListener pcl){
		return new DSGraph("empty", dispFlags, pcl);
	}
	
	public static JavaSourceGraph createJavaSourceGraph(int flags, int width, int height, float frameRate, String path, DSFilterInfo renderer, boolean render, PropertyChangeListener pcl){
		// A null renderer is replaced by doNotRender; this overload always passes mode 0.
		return new JavaSourceGraph(flags, 0, width, height, frameRate, path, renderer == null ? DSFilterInfo.doNotRender() : renderer, render, pcl);
	}
	
	public static JavaSourceGraph createJavaSourceGraph(int flags, int mode, int width, int height, float frameRate, String path, DSFilterInfo renderer, boolean render, PropertyChangeListener pcl){
		return new JavaSourceGraph(flags, mode, width, height, frameRate, path, renderer == null ? DSFilterInfo.doNotRender() : renderer, render, pcl);
	}
	
	final boolean isEmptyGraph(){ return emptyGraph; }

	private void loadXmlGraph(String url, int dispFlags) throws DSJException{
		type = 2;
		dispFlags = applyFlags(dispFlags);
		
		nativeHandle = initInstance(2);

		this.setName(String.valueOf(nativeHandle));
		
		initializeGraph(nativeHandle, DSEnvironment.getRequestedLevel());
		
		int ret;
		
		// A negative result aborts before any filter is added.
		if((ret = initGraphBuilder(nativeHandle, dispFlags)) < 0) throw new DSJException("graph setup failed " + ret, ret);
		
		// An empty graph returns before active is set and before releaseFilters runs.
		if(url.equalsIgnoreCase("empty")) {
			emptyGraph = true;
			return;
		} else active = true;
		
		// ".xgr" is read as a local file resolved to an absolute path. Any other value, including
		// raw XML from the stream constructor, goes to the String overload.
		String ext = url.lastIndexOf(".") < 0 ? "" : url.substring(url.lastIndexOf("."), url.length());
		
		if(ext.equalsIgnoreCase(".xgr")){
			xmlDocument = XMLUtils.buildDocument(new File(url).getAbsoluteFile());
		} else xmlDocument = XMLUtils.buildDocument(url);
		
		if(xmlDocument == null) throw new IllegalArgumentException("DSGraph: invalid XML");

		NodeList filters = xmlDocument.getDocumentElement().getElementsByTagName("FILTER");
		Element e;
		NodeList params;
		String fID;

		// k is reset for each filter. IDs turn underscores into spaces, so "File_Writer" becomes
		// "File Writer". IDs that contain ":/" or ":\" are loaded as dll paths.
		for(int i = 0, k = 0; i < filters.getLength(); i ++, k = 0){
			e = (Element)filters.item(i);
			fID = e.getAttribute("ID");
			fID = fID.replace('_', ' ');
			
			String clsid = ((Element)filters.item(i)).getAttribute("clsid");
			
			DSFilterInfo dspi = null;
			if(fID.indexOf(":/") != -1 || fID.indexOf(":\\") != -1) dspi = DSFilterInfo.filterInfoForDll(fID, clsid);
			else dspi = new DSFilterInfo(fID, clsid);
		
			DSFilter f;
			if((f = addFilterToGraph(dspi))  == null)
				throw new DSJException("failed to createFilter: " + fID, -12);

			params = ((Element)filters.item(i)).getElementsByTagName("PARAM");
			for(int j = 0; j < params.getLength(); j ++){
				// Only parameters named "src" and "data" are applied. The "src" value goes through
				// resolveParameterValue, and the "data" value is decoded from hex. A negative
				// result from either aborts the load.
				if(((Element)params.item(j)).getAttribute("name").equalsIgnoreCase("src")) {
					k = setFilterParameter(nativeHandle, fID, 
						f.getID(),	((Element)params.item(j)).getAttribute("name"), resolveParameterValue(fID, ((Element)params.item(j)).getAttribute("value")), new byte[1]);
					if(k == 2 && !progressRequested) progressRequested = true;
				}
				else if(((Element)params.item(j)).getAttribute("name").equalsIgnoreCase("data")) k = setFilterParameter(nativeHandle, fID, 
					f.getID(),	"data", "none", DSJUtils.byteArrayFromHexString( ((Element)params.item(j)).getAttribute("value") ));
				
				if( k < 0) throw new DSJException("Failed to set parameter \"" + ((Element)params.item(j)).getAttribute("name")+"\" on " + f.getName() + ": " + DSJException.hresultToHexString(k), k);
			}
			
		}

		NodeList con = xmlDocument.getDocumentElement().getElementsByTagName("connect");
		String srcID;
		String src_pin;
		String destID;
		String dest_pin;
		boolean direct;
		int r;
		Element ent;
		boolean found = false;
		
		Vector filtersToConnect = new Vector();
		Vector destinations = new Vector();
		Vector dPins = new Vector();
		Vector dTo = new Vector();
		// The connections are copied into a Vector so entries can be removed as they are ordered.
		for(int i = 0; i < con.getLength(); i++) filtersToConnect.add(con.item(i));

		// start the chain with a connection whose source is nobody's destination
		for(int i = 0; i < filtersToConnect.size(); i++){
			String str = ((Element)filtersToConnect.get(i)).getAttribute("src");
			int k = 0;
			found = false;
			
			for(; k < filtersToConnect.size(); k++)
				if((found = ((Element)filtersToConnect.get(k)).getAttribute("dest").equalsIgnoreCase(str))) break;
			if(!found){
				dTo.add(filtersToConnect.remove(i));
				break;
			}
			
		}
		// order the remaining connections so each one follows its upstream filter
		while(dTo.size() < con.getLength()){
			String str = ((Element)dTo.get(dTo.size()-1)).getAttribute("dest") ;
			String dPin = ((Element)dTo.get(dTo.size()-1)).getAttribute("destPin") ;
			
			for(int i = 0; i < filtersToConnect.size(); i++){
				if(((Element)filtersToConnect.get(i)).getAttribute("src").equalsIgnoreCase(str)){
					dTo.add(filtersToConnect.remove(i));
					break;
				}
				for(int n = 0; n < filtersToConnect.size(); n++){
					String nSrc = ((Element)filtersToConnect.get(n)).getAttribute("src");
					int k = 0;
					found = false;
					for(; k < filtersToConnect.size(); k++)
						if((found = ((Element)filtersToConnect.get(k)).getAttribute("dest").equalsIgnoreCase(nSrc))) break;
					if(!found){
						dTo.add(filtersToConnect.remove(n));
						break;
					}
				}
				
			}
		}

		for(int j = 0; j < dTo.size(); j ++){
			ent = ((Element)dTo.get(j));
			boolean e2 = false;
			srcID = ent.getAttribute("src") ;
			srcID = srcID.replace('_', ' ');
			src_pin = ent.getAttribute("srcpin") ;
			
			destID = ent.getAttribute("dest") ;
			destID = destID.replace('_', ' ');
			dest_pin = ent.getAttribute("destpin") ;
			
			// When connecting an earlier edge returned -2, its destination was recorded. An edge
			// leaving that destination is then skipped, and its own destination takes the recorded
			// one's place. For example, if A→B returns -2, then B→C is not connected and C is
			// recorded instead.
			for(int k = 0; k < destinations.size(); k++)
				if(srcID.equalsIgnoreCase(destinations.get(k).toString())){
					destinations.removeElementAt(k);
					dPins.removeElementAt(k);
					destinations.add(destID);
					dPins.add(dest_pin);
					e2 = true;
					break;
				}	
			if(e2) continue;
			
			direct = ent.getAttribute("direct").equalsIgnoreCase("yes") ? true : false;
			
			// -2 defers the edge as described above; any other negative result disposes the graph
			// and throws.
			if((r = connect(nativeHandle, srcID, src_pin, destID, dest_pin, direct)) == -2){
				destinations.add(destID);
				dPins.add(dest_pin);
			} else if(r < 0){
				dispose();
				throw new DSJException("DSGraph: cant connect " + srcID + " & " + destID+ ": " + r, r);
			}
		}
		
		// Safe to call here because active was set above, which requestProgress requires.
		if(progressRequested) requestProgress();

		if(pend_exFilter!=null) try{
			while(pend_exFilter.size()>0) registerFilterPointer((DSFilter)pend_exFilter.remove(0));
		} catch (Exception pE) {}		
		
		// mode4Flag turns on when initXMLGraph returns false; if it is already on, the result is
		// ignored.
		if(!mode4Flag){
			mode4Flag = !initXMLGraph(nativeHandle);
		} else initXMLGraph(nativeHandle);
		
		releaseFilters();
	}

	
	/**
	 * Runs once for an active graph. loadXmlGraph sets active before calling, so the first call
	 * passes because setupFinished is still false.
	 */
	void releaseFilters(){
		if(active && setupFinished) return;
		setupFinished = true;

		if(pend_subSources != null){
			subSources = new CompressedJavaSource[pend_subSources.size()];
			pend_subSources.copyInto(subSources);
			pend_subSources.removeAllElements();
			pend_subSources = null;
		}
		
		// The video path is taken unless mode is 1 or sub-sources exist with no major-type 0 or 2
		// listener. For example, a graph whose sub-sources carry only type 1 goes to the
		// audio-only branch.
		if(mode != 1 && (subSources == null || getBufferListener(0) != null || getBufferListener(2) != null)){
		
			// Under mode4Flag the outFlags bit 0x10 is set and the size becomes 400 by 0, and no
			// render thread is started.
			if(mode4Flag){
				outFlags |= 0x10;
				width = 400;
				height = 0;			
				getMovieInfo(nativeHandle, infos);
				
				initGraph(nativeHandle);
				
				active = true;
				return;
			}
	
			if(mode5Flag || mode6Flag){
				refreshFormat();
				getMovieInfo(nativeHandle, infos);

				startRenderThread();
				initGraph(nativeHandle);
				
				active = true;
				
			} else {
				// Blocks the calling thread, polling every 100 ms until the native buffer size is
				// non-zero. There is no timeout; an exception simply ends the wait.
				try{
					while(getBufferSize(nativeHandle) == 0) {
						Thread.currentThread().sleep(100);
					}
				} catch(Exception e){}
				refreshFormat();
				getMovieInfo(nativeHandle, infos);

				startRenderThread();
				initGraph(nativeHandle);
				active = true;
	
				if(plainRender || componentMode || mode0Flag) resetFrameRate(); 
			}
	
		} else {
			audioOnly = true;
			mode4Flag = false;
			width = 400;
			height = 0;
			
			getMovieInfo(nativeHandle, infos);
	
			initGraph(nativeHandle);
			
			startRenderThread();
			active = true;
		}
	}


	/**
	 * Finishes a graph built empty. If one registration throws, the remaining queued filters are
	 * left unregistered without notice. mode4Flag is overwritten from the result of initXMLGraph.
	 * The method returns true or throws.
	 */
	public boolean setupComplete(){
		if(pend_exFilter!=null) try{
			while(pend_exFilter.size()>0) registerFilterPointer((DSFilter)pend_exFilter.remove(0));
		} catch (Exception pE) {}

		emptyGraph = false;
		
		mode4Flag = !initXMLGraph(nativeHandle);

		if(deliverAudio) try{
			audioStream = new DSAudioStream();
		} catch(Exception e){
			deliverAudio = false;
			throw new DSJException("error in dll, can't deliver audio.", -20);
		}
		
		// With a source whose only sub-source is major type 1, the graph is marked audio-only
		// before releaseFilters chooses its branch.
		if(source != null && getBufferListener(0) == null && getBufferListener(2) == null && getBufferListener(1) != null)
			audioOnly = true;

		releaseFilters();
		
		return true;
	}
	
	/**
	 * Queues the filter; registerFilterPointer later replaces its filterPointer when setup drains
	 * the queue.
	 */
	final void uncacheFilter(DSFilter f){
		if(pend_exFilter == null) pend_exFilter = new Vector();
		
		DSJUtils.logln(6, "registerForExchange: "+ f + " " + f.getID() );
		pend_exFilter.add(f);
	}
		
	private void registerFilterPointer(DSFilter fil){
		// Fetches the native pointer with parameter code 2 and the filter's ID.
		fil.filterPointer = this.nativeSetParameter(nativeHandle, 2, 0, (int)fil.getID());
	}

	public void playRange(int from, int limit){
		if(!active) throw new DSJException("Graph not active", -2);
		nativeSetParameter(nativeHandle, 1, from, limit);
	}

	public int getDuration() {
		// A non-async source reports its own duration; AsyncSource and source-less graphs use the
		// graph's value.
		if(source != null && !(source instanceof AsyncSource)) return source.getSourceDuration();
		return super.getDuration();
	}
	
	/**
	 * Source type 6 returns displayTime, which may still be -1. Type 5 prefers displayTime when it
	 * is non-negative and otherwise the source time. Types 10, 9 and 3 ask the source, and all
	 * other types use the graph.
	 */
	public int getTime() throws DSJException {
		if(!active) throw new DSJException("Graph not active", -2);
		if(source != null){
			int sType = source.getType();
			if(sType == 6) {
				return displayTime;
			} else if(sType == 5){
				return displayTime >= 0 ? displayTime : source.getSourceTime();				
			} else if(sType == 10 || sType == 9 || sType == 3) return source.getSourceTime(); 
		}

		return super.getTime();
	}

	public void setTimeValue(int ms) throws DSJException {
		if(!active) throw new DSJException("Graph not active", -2);

		// A seek to 0, or a graph without a source, always goes to the graph.
		if(source == null || ms == 0) {
			super.setTimeValue(ms);
			return;
		}

		if((source instanceof AsyncSource)){
			// For subtype 21 the rate is dropped to 0 around the seek and then set to 1, whatever
			// it was before.
			boolean removeGraph = source.getSourceFilters()[0].getMediaType().getSubType() == 21;
			if(removeGraph) super.setRate(0);
			super.setTimeValue(ms);
			if(removeGraph) super.setRate(1);
			return;
		} else if(!source.canSeek()) throw new DSJException("Source - can't seek", -4);

		source.getSourceTime();
		
		source.setSourceTime(ms);
	}
	
	public void setRate(float f) throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		// The rate reaches the source only after initImageBuffers has set sourceRateOK; the graph
		// rate is set either way.
		if(source != null && sourceRateOK) source.setSourceRate(f);
		super.setRate(f);
	}

	/**
	 * Changes only the graph rate and never touches the source.
	 */
	public void setGraphRate(float f) throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		super.setRate(f);
	}

	public void requestProgress(){
		if(!active) throw new DSJException("Graph not active", -2);
		if(!progressRequested) return;
		nativeSetParameter(nativeHandle, 0, 0, 1);
	}

	/**
	 * A non-positive pointer is thrown back with its value cast to int as the error code.
	 */
	public DSFilter addFileSourceFilter(String path){
		long pointer = nativeAddFileSourceFilter(nativeHandle, path);
		if(pointer > 0){
			DSFilter df = new DSFilter(this, path);
			df.filterPointer = pointer;
			
			cacheFilter(df);
			return df;
		}
		
		throw new DSJException("no filter found for file " + pointer, (int)pointer);
	}

	
	public JavaSourceFilter insertJavaSourceFilter(int width, int height, float framerate, int format) throws IllegalArgumentException {
		// Cleared first, so a failed insert leaves no stale filter behind.
		videoSourceFilter = null;
		
		// Formats below 256 get bit 0x100 when the "JSource_bitdepth" preference is 32; an
		// unreadable preference counts as 24. For example, format 3 becomes 0x103.
		if(format < 256){
			int bits = 24;
			try{ bits = Integer.valueOf(DSEnvironment.getJavaPreference("JSource_bitdepth")).intValue();
			}catch(Exception e) {}

			if(bits == 32) format |= 0x100;
		}

		int idx = addJavaSourceFilter(nativeHandle, width, height, framerate, format);
		if(idx > 0){
			videoSourceFilter = new JavaSourceFilter(nativeHandle, 0, idx);
			videoSourceFilter.configureVideo(width, height, framerate, format);
		
			ByteBuffer bb = videoSourceFilter.getByteBuffer();
			// The filter's ByteBuffer is handed to native code, and the handle it returns is
			// stored on the filter.
			long sHandle = setSourceNIOBuffer(nativeHandle, 0, idx, bb);
			videoSourceFilter.setSourceHandle(sHandle);

			return videoSourceFilter;
		}
		
		throw new IllegalArgumentException("Filter not installed");
	}
	
	
	public JavaSourceFilter insertJavaAudioSource(int audioBits, int chans,	float framerate, int inpol, DSFilterInfo newRenderer, String sourceRenderer) throws DSJException {

		// Rates above 48000 are rejected, and rates up to 48 are taken as kHz. For example, 44.1
		// becomes 44100.
		if(framerate > 48000) throw new DSJException("dsj_JavaAudioSource, invalid sampleRate", -250);
		else if(framerate <= 48) framerate = framerate*1000;
		
		audioSourceFilter = null;

		if(newRenderer == null) newRenderer = DSFilterInfo.doNotRender();

		int idx;
		
		// Below 32000 Hz the buffer is 22050. Otherwise it is the rate divided by bytes per
		// sample: 48000 Hz at 16 bits gives 24000.
		int buffsize = 22050;
		if(framerate >= 32000) buffsize = (int)(framerate/(audioBits/8));
		
		idx = addJavaAudioSourceFilter(nativeHandle, audioBits, chans, framerate, buffsize, inpol, newRenderer, sourceRenderer);
		if(idx > 0){
			audioSourceFilter = new JavaSourceFilter(nativeHandle, 1, idx);
			audioSourceFilter.configureAudio(buffsize, audioBits, chans, framerate);

		} else throw new DSJException("Filter not available", -10);

		return audioSourceFilter;
	}

	
	public CompressedJavaSource insertCompressedSourceFilter(int flags, DSMediaType mType, Source ss) throws DSJException {
		// nSources becomes 1 only when a new pending list is started while subSources already
		// exists. In that late-add case the source is merged and started at once; otherwise
		// releaseFilters merges it later.
		int nSources = 0;
		
		if(pend_subSources == null) {
			pend_subSources = new Vector();
			if(subSources != null) nSources++;
		}
		int[] mt = mType.toIntArray();
		int res;
		
		// Only the low byte of flags goes to native code. Codes below -100 are shown in hex.
		if((res = nativeInsertCompressedSource(nativeHandle, mt, mType.getFormatBlock(), flags & 0x0ff)) < 0) throw new DSJException("CompressedSrc - filter creation failed: " + (res < -100 ? DSJException.hresultToHexString(res) : String.valueOf(res)) , res);
		
		CompressedJavaSource src  = new CompressedJavaSource(ss, nativeHandle, mt[11], flags, mType);
		pend_subSources.add(src);
		
		long pos;
		if((pos = setCompressedSourceBuffer(nativeHandle, mt[0], mt[11], src.getBuffer())) < 0) throw new DSJException("CompressedSrc - filter setup failed: " + DSJException.hresultToHexString((int)pos), (int)pos);
		
		// the high bits of the returned value flag that the source still needs rendering
		boolean requestRender = (pos & 0x0fl << 56) != 0;
		
		// Keeps the low 56 bits as the stream position; for example, 0x0100000000001000 sets
		// requestRender and leaves 0x1000.
		if(requestRender) pos &= 0x0ffffffffffffffl;

		src.setStreamPosition(pos);
		src.setGraph(this);
		
		if(requestRender) {
			// The source listens for graph events in both branches. A failed render disposes the
			// whole graph.
			this.addPropertyChangeListener(src);
			if((res = nativeRenderSource(nativeHandle, mType.getMajorType(), mType.getSubType())) < 0){
				dispose();
				throw new DSJException("Render AsyncSource failed: " + DSJException.hresultToHexString(res), res);
			}
		} else this.addPropertyChangeListener(src);
		
		// The most recently inserted source replaces any earlier one here.
		this.source = ss;
		
		if(nSources != 0) try{
			// The existing sub-sources are kept ahead of the new one when the array is
			// rebuilt; the new source starts at once, and failures here are only logged.
			for(int i = subSources.length - 1; i >= 0; i--) pend_subSources.insertElementAt(subSources[i], 0);
			subSources = new CompressedJavaSource[pend_subSources.size()];
			pend_subSources.copyInto(subSources);
			pend_subSources.removeAllElements();
			pend_subSources = null;
		
			src.start();
			this.setVolume(1.0f);
			
		} catch(Exception ex) {
			DSJUtils.logln("late add: "+ ex.toString());
		}
		
		return src;
	}
	
	final boolean isRateAllowed() {
		// Transports 2 and 4 always allow a rate change. Other graphs with sub-sources allow it
		// only when playback is ready, and graphs without sub-sources always allow it.
		if(subSources != null && (source.getTransport() == 2 || source.getTransport() == 4)) return true;
		if(subSources != null) return isPlaybackReady();
		return true;
	}
	

	final Source getSource() {	return source;	}
	final void setRequestedTime(int val) { requestedTime = val; displayTime = val; }
	final int getRequestedTime(){ return requestedTime; }
	/**
	 * The hint drives displayTime only while no time is requested, that is while requestedTime is
	 * negative.
	 */
	final void setSourceTimeHint(int srcTime){ sourceTimeHint = srcTime; if(requestedTime < 0) displayTime = srcTime; }
	final int getSourceTimeHint(){ return sourceTimeHint; }
	
	/**
	 * Returns the first sub-source of the given major type. It returns null when there is none,
	 * including when subSources is null and the exception is caught.
	 */
	private CompressedJavaSource getBufferListener(int type){
		try{
			for(int i = 0; i < subSources.length; i++) if(subSources[i].getMediaType().getMajorType() == type) return subSources[i];
		} catch(Exception e) {}

		return null;
	}
	
	/**
	 * Expects subSources to be set. A volume of 0.3 or less is left alone. Otherwise the volume
	 * drops to 0 and is restored after 1500 ms, or at once if scheduling fails. Always returns 0.
	 */
	final int muteTemporarily(int ms){

		for(int i = 0; i < subSources.length; i++) subSources[i].clearSeekFlag();
		
		float vol = this.getVolume();
		if(vol <= .3f) return 0;
		
		this.setVolume(0);
		
		try {
			DSEnvironment.schedule(new VolumeRestoreTask(vol), 1500, -1);
		} catch (Exception e) {
			this.setVolume(vol);
		}

		return 0;
	}
	
	final boolean isPlaybackReady(){ 
		// Reaching end of media counts as ready even when the buffers are not.
		if(!getActive()) return false;
		else if(endOfMedia) return true;

		return buffersReady;
	}
	
	final boolean isEndOfStream(){ 
		return endOfMedia;
	}
	
	/**
	 * Averages the sub-sources' buffered percentages, each capped at 100. The event fires only
	 * when the average changes; for example, 140 and 50 average to 75.
	 */
	final void closePropertyPages(){
		
		if(subSources == null) return;
		try{
			int p = 0;
			for(int i = 0; i < subSources.length; i++) p += Math.min(100, subSources[i].getBufferedPercent());
			if((p = p/subSources.length) != lastBufferPercent && p <= 100){
				fireEvent(p, 17, 2);
				lastBufferPercent = p;
			}
		} catch(NullPointerException e){}
	}

	
	final void pausePlayback(boolean suspend){
		if(!getActive()) return;
		
		// Without suspend, nothing happens at end of media or in the last tenth of the duration.
		// For a 60000 ms clip that means after 54000 ms.
		if(!suspend && (endOfMedia || (getDuration() > 0 && getTime() > getDuration() - getDuration()/10))) return;
		
		if(!buffersReady) return;
		
		buffersReady = false;
		bufferingFinished = false;

		fireEvent(-1, 17, 2);

		try{
			muteAudio(0.0f);
		} catch(DSJException e) {}
		
		// Goes through this class's setRate, so the source is also stopped once sourceRateOK is
		// set.
		if(!suspend) setRate(0);
	}

	final void initImageBuffers() {
		if(!active || subSources == null || buffersReady) return;
		
		for(int  i = 0; i < subSources.length; i++) {
			// Every sub-source must reach its minimum time; for example, a 4000 ms minimum becomes
			// 2000 while bufferingFinished is set. The first sub-source that falls short ends the
			// call.
			buffersReady = subSources[i].getBufferedTime() >= (subSources[i].getMinBufferTime()/(bufferingFinished ? 2 : 1));
			if(!buffersReady) return;
		}
	
		if(source != null) fireEvent(-1, 18, 2); 
		
		bufferingFinished = true;
		// Restarts through the superclass only when the graph is stopped, so the source rate is
		// not changed.
		if(buffersReady && super.getRate() == 0){
			super.setRate(1);
			if(source != null) fireEvent(0x08, 150, 2);
		}

		int needsLoad = 0;
		// Only when some sub-source's loadPropPages returns true are the first sample times read
		// and the audio trimmed.
		for(int i = 0; i < subSources.length; i++) if(subSources[i].loadPropPages()) needsLoad++;
		
		if(needsLoad > 0) {
			for(int i = 0; i < subSources.length; i++) subSources[i].getFirstSampleTime();
			
			// let the audio start at the first video keyframe
			CompressedJavaSource vS;
			if((vS = getBufferListener(0)) != null) try {
				int vKTime;
				if((vKTime = vS.discardBefore(-1)) > 0 && getBufferListener(1) != null){
					DSJUtils.logln(5, "after seek, 1st keyframe-time " + vKTime);
					getBufferListener(1).discardBefore(vKTime);
				}
			} catch(Exception e) {e.printStackTrace();	}
		}

		for (int i = 0; i < subSources.length; i++) {
			subSources[i].start();
		}

		// With fewer than two sub-sources, the requested time is dropped so that later source time
		// hints drive displayTime again.
		if(subSources.length < 2) requestedTime = -1; 
		
		sourceRateOK = true;		
	}
	
	final void handleEvent(long graphPointer, int code){
		switch(code){
			case -1:
				endOfMedia = true;
				break;
			case 0:
				pausePlayback(false);
				break;
			case 1:
				initImageBuffers();
				break;
			case 2:
				break;
			case 3:
				subSourceEosCount++;
				// In a graph with several sub-sources, each code 3 event short of the total either
				// schedules ShutdownTask after 500 ms or cancels the one already pending, in
				// turns.
				if(subSourceEosCount == subSources.length) fireEvent(-1, 9, 2);
				else if(subSources.length > 1 && !filtersShutDown) {
					if(shutdownTask != null) {
						shutdownTask.cancel();
						shutdownTask = null;
					} else {
						shutdownTask = new ShutdownTask();
						DSEnvironment.schedule(shutdownTask, 500, -1);
					}
				}
				break;
		}
	}

	/**
	 * The value is returned unchanged unless it is "LOAD" or "SAVE", which are replaced by the
	 * path picked in a dialog.
	 */
	static String resolveParameterValue(String fName, String value) {
		
		try{
			// If showing the dialog throws, the literal value goes on to the checks below
			// unchanged. A cancelled dialog (no file) throws to the caller.
			if(value.equalsIgnoreCase("LOAD")){
				FileDialog load = new FileDialog(new Frame(), "load source file", FileDialog.LOAD);
				load.setVisible(true);
				if(load.getFile() == null) throw new DSJException("no source file chosen", -1);
				return load.getDirectory() + File.separator + load.getFile();
			} else if(value.equalsIgnoreCase("SAVE")){
				FileDialog save = new FileDialog(new Frame(), "set destination file", FileDialog.SAVE);
				save.setVisible(true);
				if(save.getFile() == null) throw new DSJException("no destination file chosen", -1);
				return save.getDirectory() + File.separator + save.getFile();
			}
		} catch (DSJException e){
			throw e;
		} catch (Exception e){}
		
		// For the "File Writer" filter, missing parent directories of the absolute path are
		// created before the path is returned.
		if(fName != null && fName.equalsIgnoreCase("File Writer")){
			File val = new File(value).getAbsoluteFile();
			File parent = new File(val.getParent());
			if(!parent.exists()) try{
				new File(val.getParent()).mkdirs();		
			} catch (Exception e) {
				throw new DSJException("FileWriter: parent directory could not be created", -1);
			}
		}
		return value;
	}

	/**
	 * Pausing calls loadPropPages on the video source, resuming clears its Java image, and both
	 * clear the audio data. The flag is passed to the source's closeSource.
	 */
	void setRenderingPaused(boolean pause){
		if(videoSourceFilter != null){
			if(pause) videoSourceFilter.loadPropPages();
			else videoSourceFilter.setJavaImage(null);
		}
		
		if(audioSourceFilter != null) audioSourceFilter.setJavaAudio(null);
		
		if(source != null) source.closeSource(pause);
	}
	
	/**
	 * Each sub-source's failure is ignored so that every one gets its release attempt.
	 */
	final void onDisposed() {
		if(subSources != null){
			for(int i = 0; i < subSources.length; i++) {
				try{
					subSources[i].releaseBuffers();
				} catch(Exception e) {}
			}
		}
	}
	
	final long getNativeHandle(){	return nativeHandle; }


	/**
	 * Native entry points; callers above treat negative int results as error codes and positive
	 * indexes or pointers as success.
	 */
	native int setupDSGraph(long graphBuildPtr, String name, int flags);
	native int initGraphBuilder(long instance, int requestedType);
	native long nativeAddFileSourceFilter(long graphID, String path);
	
	native boolean initXMLGraph(long graphBuildPtr);

	native int addJavaSourceFilter(long graphBuildPtr, int width, int height, float framerate, int format);
	native int addJavaAudioSourceFilter(long graphBuildPtr, int audioBits, int chans, float sampleRate, int buffSize, int inputPin, DSFilterInfo newRenderer, String sourceRenderer);
	native int setSourceGraphRenderFile(long graphBuildPtr, String path, DSFilterInfo renderer, boolean render);
	
	native int nativeInsertCompressedSource(long graphBuildPtr, int[] mType, byte[] fmt, int type);
	native int nativeRenderSource(long graphBuildPtr, int majType, int subType);	
	
	native long setSourceNIOBuffer(long handle, int channel, long subchannel, ByteBuffer buffer);
	native long setCompressedSourceBuffer(long handle, int channel, long subchannel, ByteBuffer buffer);
	
	native int nioUpdate(long inst, int channel, long subchannel, int channels, int size);
}

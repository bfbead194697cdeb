/*
 * Base class for media sources that build a DSGraph from filters queued by worker threads and
 * report their state as property-change events. createSourceFilter_async builds each filter on its
 * own thread and adds it to pendingFilters. createGraph waits for those threads until
 * builtChannels reaches numChannels or TIMEOUT passes, then drains the queue into filters and
 * picks the video and audio filters by major type. sendEvent, postEvent and notifyChannelFailure
 * all go through dispatchEvent, which hands the event either to the graph with a priority or
 * straight to pcl. Helpers cover bitrate averaging, URL splitting, per-type id allocation and
 * timer scheduling, and several members return fixed defaults.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.util.BitstreamParser;

public class Source {
	
	/**
	 * Mode values. PULL, ASYNC and DIRECT are single distinct bits, while PUSH is zero and so has
	 * no bit of its own.
	 */
	public static final int PUSH		 	=	0;
	public static final int PULL			=	2;
	public static final int ASYNC		 	=	4;
	public static final int DIRECT		 	=	8;
	
	/**
	 * 16777216 is 2^24, a single bit well above the mode bits.
	 */
	public static final int AUTO_GC			=	16777216;
	/**
	 * Mutable and shared by all sources; createGraph gives up waiting for channels once its
	 * accumulated sleep passes this many milliseconds.
	 */
	public static int		TIMEOUT		 	=	20000;

	/**
	 * Stream states stored in streamState. Their numeric order matters, because dispatchEvent
	 * tests streamState <= SS_STREAMS_READ.
	 */
	public static final int SS_EOS			=	-1;
	public static final int SS_CONNECT  	=	1;
	public static final int SS_CONNECTED  	=	2;
	public static final int SS_TCP_ROLLOVER	=	3;
	public static final int SS_SETUP		=	4;
	public static final int SS_STREAMS_READ	=	5;
	public static final int SS_FORMAT_READ	=	6;
	public static final int SS_RUNNING		=	8;
	public static final int SS_SEEKING		=	10;
	public static final int SS_DONE			=	11;
	public static final int SS_CLOSED		=	12;

	/**
	 * Source type codes. They index typeNames and the rows of idTable; MKV, ES and RAW lie past
	 * the end of typeNames, so log messages print them as numbers.
	 */
	public static final int UNKNOWN			=	0;
	public static final int TSNET			=	1;
	public static final int PSNET			=	2;
	public static final int TSFILE			=	3;
	public static final int MJPG			=	4;
	public static final int RTSP			=	5;
	public static final int RTMP			=	6;
	public static final int JAS				=	7;
	public static final int RTP				=	8;
	public static final int MP4				=	9;
	public static final int FLV				=	10;
	public static final int HTTP			=	11;
	public static final int HTTP_AUDIO  	=   12;
	public static final int SHOUTCAST		=	13;
	public static final int MKV				=	15;
	public static final int ES				=	16;
	
	public static final int RAW				=	20;
	
	public static final int FILTER_SETUP_ERROR		=	0;
	
	/**
	 * Indexed by type code for messages; callers check the length before indexing.
	 */
	private String[] typeNames 				= { "UNKNOWN", "TSNET", "PSNET", "TSFILE", 
												"MJPG", "RTSP", "RTMP", "JAS", "RTP",
												"MP4", "FLV", "HTTP", "HTTP_AUDIO", "SHOUTCAST"};
	
	/**
	 * Static, so shared by every source; 0 or less makes getBuffered report true at once.
	 */
	static int				minBufferTime	=	0;
	
	int 					streamCount, connectTimeout = 10000;
	String					agentString = "";
	boolean 				stopRequested;
	
	String					path;
	
	/**
	 * Ids handed out per type, 24 slots each; 0 marks a free slot, and every type up to RAW has a
	 * row in the first dimension.
	 */
	private static int[][]	idTable = new int[RAW+1][24];
	
	CompressedJavaSource	cjs, filters[], videoSource, audioSource;
	DSGraph					graph;
	StreamReader 			streamReader;
	java.util.Timer			timer;
	java.util.TimerTask		timerTask;
	/**
	 * Queue filled by the filter-building threads and drained front first by createGraph or
	 * getSourceFilters.
	 */
	java.util.Vector pendingFilters = new java.util.Vector();
	
	BitstreamParser streamParser, audioParser;
	java.beans.PropertyChangeListener pcl;
	TimeoutTask			timeoutTask;
	
	static String agentName	=	"";
	
	int[] 					frameSizes, sampleSizes;
	
	/**
	 * Sliding window of the last eight per-interval bitrate samples used for bps_average.
	 */
	private int[]			bps = new int[8];
	
	int						type, transport, duration = 0, numChannels = 0, builtChannels, sourceTime = 0, waitedMillis,
							debugLevel = DSEnvironment.getDebugLevel(), pendingSeek, lastPTS, aSeqNumber, vSeqNumber,
							networkReadRate = -1, streamState, flags;
	
	/**
	 * Cached result of getID; -1 means not yet computed.
	 */
	private int				targetId = -1;	
	int						demuxMode,
							bytesRead, pendingBytes;
	private int				bps_current,
							bps_average;	
	
	/**
	 * Both stay -1 until setOffsetTime stores a value for that major type.
	 */
	private int videoOffsetTime = -1, audioOffsetTime = -1;

	long 					startTime;
	/**
	 * Time of the last bitrate sample; it starts at 0, so the first updateBitrate call always
	 * passes the one-second check.
	 */
	private	long			bpst;
	boolean					deliver,
							timedOut,
							closing, closed,
							live,
							buffering, connected, running = true;
							
	
	public Source() throws Exception {
		startTime = System.currentTimeMillis();
	}
	
	public Source(int channels) throws Exception {
        numChannels = channels;
        filters = new CompressedJavaSource[numChannels];
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Parses the text after '@' in toString() as hex, e.g. "...@1b6d3586" gives 0x1b6d3586, and
	 * caches it. A parse failure gives a random value below 10000. With no '@' past index 0, -1 is
	 * returned and nothing is cached.
	 */
	public int getID() {
		if(targetId != -1) return targetId;
		if(toString().indexOf("@") > 0) {
			try { 
				targetId = Integer.parseInt(toString().substring(toString().indexOf("@")+1), 16);
			} catch(Exception e) {
				targetId = (int)(Math.random() * 10000);
			}
		} 
		return targetId;
	}
	
	/** Creates a playback graph for this source.
	 * 
	 *  @return 	DSGraph on success; throws DSJException if no stream could be resolved.
	 */
	public DSGraph createGraph(int flags) {
	  return createGraph(flags, null, null);	
	}

	/**
	 * Adds the chosen renderers, then polls every 100 ms until all expected channels are built or
	 * TIMEOUT passes. waitedMillis is a field and is never reset here, so the wait budget is
	 * shared across calls. If no channel exists, the source is closed, the graph disposed and a
	 * DSJException thrown.
	 */
	public DSGraph createGraph(int flags, DSFilterInfo videorenderer, DSFilterInfo audiorenderer) {
		// A graph the async filter threads already made holds their filters, so it is kept.
		if(graph == null) graph = DSGraph.createFilterGraph(flags, pcl);
		else if(pcl != null) graph.addPropertyChangeListener(pcl);
		
		// A renderer named "none" in any case is skipped. If adding a renderer fails, a closed
		// event is posted, but building goes on.
		if(videorenderer != null && !videorenderer.getName().equalsIgnoreCase("none")) {
			if(graph.addFilterToGraph(videorenderer) == null) postEvent(-12, SS_CLOSED);
		}
		
		if(audiorenderer != null && !audiorenderer.getName().equalsIgnoreCase("none")) {
			if(graph.addFilterToGraph(audiorenderer) == null) postEvent(-12, SS_CLOSED);
		}

		while(true) {
			// With numChannels at 0 this test never passes, so the loop runs until the timeout and
			// the check below then throws.
			if(numChannels > 0 && builtChannels >= numChannels) break;
			try {
				Thread.currentThread().sleep(100);
				waitedMillis += 100;
				
				if(waitedMillis > TIMEOUT) {
					DSJUtils.logln(1, (type < typeNames.length ? typeNames[type] : String.valueOf(type))+"Source: only "+builtChannels+" of "+numChannels+" ch. built!");
					break;
				}
				
			} catch(Exception e) {}
		}

		if(numChannels == 0 || builtChannels == 0) {
			closeSource(true);
			graph.dispose();
			throw new DSJException((type < typeNames.length ? typeNames[type] : String.valueOf(type))+"Source could not resolve streams", -1);
		}
	
		// The array is sized to what was actually built, which can be fewer than numChannels after
		// a timeout.
		filters = new CompressedJavaSource[builtChannels];
		
		for(int i = 0; i < builtChannels; i++) {
			try { 
				// Removes the oldest queued filter. Major type 0 becomes videoSource and 1 becomes
				// audioSource; a later filter of the same type replaces an earlier one. An
				// exception leaves that slot null.
				filters[i] = (CompressedJavaSource)pendingFilters.remove(0);
				if(filters[i].getMediaType().getMajorType() == 0)  {
					videoSource = filters[i];
				}
				if(filters[i].getMediaType().getMajorType() == 1) {
					audioSource = filters[i];
				}

			} catch(Exception e) {}
		}

		// The graph is marked complete before SS_SETUP is sent, so listeners see a finished graph.
		graph.setupComplete();
		sendEvent(SS_SETUP);
		return graph;
	}

	
	public DSGraph getGraph() {
		return graph;
	}
	
	public int getNumChannels() {
		return numChannels;
	}
	
	/**
   	 *  Creates the SourceFilter for use with DSGraph.
   	 *  For protocol extension. Not meant to be called directly by the host application.
   	 *  @param mediaType DSMediaType defining the video or audio stream to be delivered by this filter.
   	 */
	public CompressedJavaSource createSourceFilter(int mpegVersion, DSMediaType mediaType) {
		return null;
	}
	
   	/**
   	 * Builds the filter on its own thread, waiting up to 2 s for createGraph to set graph; after
   	 * that it makes a bare graph, which createGraph then uses. builtChannels is raised last, so
   	 * createGraph sees the count only once the filter has been queued.
   	 */
   	public void createSourceFilter_async(final int mpegVersion, final DSMediaType mediaType) {		
		Runnable r = new Runnable() {
			public final void run() {
				long start = System.currentTimeMillis();
				
				while(graph == null) {
					if(System.currentTimeMillis()-start < 2000) {
						try {
							Thread.currentThread().sleep(100);
						} catch(Exception e) {}
					} else break;
				}
				
				if(graph == null) graph = DSGraph.createFilterGraph(0, null);
		
				DSJUtils.logln(3, "creating source filter for: "+mediaType.toString());
				CompressedJavaSource cjs = graph.insertCompressedSourceFilter(mpegVersion, mediaType, Source.this);
				pendingFilters.add(cjs);
				builtChannels++;
			}
		};
		
		new Thread(r).start();		
   	}
   	
   	public void addSourceFilter(CompressedJavaSource cjs) {
   		pendingFilters.add(cjs);
   	}
   	
   	/**
   	 * Builds the array only once, when filters is still null. The loop fills indexes from the top
   	 * down while taking from the queue front, so order is reversed: queue [A, B] gives
   	 * filters[1]=A and filters[0]=B.
   	 */
   	public CompressedJavaSource [] getSourceFilters() {
   		if(this.filters == null && pendingFilters.size() > 0) {
   			filters = new CompressedJavaSource[pendingFilters.size()];
   			for(int i = pendingFilters.size()-1; i >= 0; i--) {
   				try {
   					filters[i] = (CompressedJavaSource)pendingFilters.remove(0);
   					if(filters[i].getMediaType().getMajorType() == 0)   videoSource = filters[i];
   					if(filters[i].getMediaType().getMajorType() == 1) audioSource = filters[i];
   				} catch(Exception e) {	
   				}
   			}
   		}
   		return filters;
   	}
   	
   	/**
   	 * Returns the first filter whose major type matches, else null.
   	 */
   	public CompressedJavaSource getSourceFilter(int type) {
   		for(int i = 0; i < filters.length; i++) {
   			if(filters[i].getMediaType().getMajorType() == type) return filters[i];
   		}
   		return null;
   	}
	
   	public int getSourceFlags() {
   		return flags;
   	}
   	
   	public int getSourceDuration() {
   		return duration;
   	}
      
    public void setSourceTime(int seconds) {
    // empty by default, subclasses override
    }
   	
   	public int getSourceTime() {
   		return sourceTime;
   	}
   	
   	/**
   	 * True only for a non-live source with a positive duration.
   	 */
   	public boolean canSeek() {
   		if(!isLive() && getSourceDuration() > 0) return true;
   		return false;
   	}
   	
   	boolean sourcePaused;
   	
   	/**
   	 * A rate of 0 marks the source paused. StreamReader.setRate wakes a waiting reader only for a
   	 * non-zero rate.
   	 */
   	public void setSourceRate(float rate) {
   		sourcePaused = rate == 0.0f;
   		if(streamReader == null) return;
   		try {
   			streamReader.setRate(rate);
   		} catch(Exception e) {e.printStackTrace();}
   	}
   	
   	public int getTransport() {
    	return transport;
    }
   		
   	public DSMediaType [] getMediaTypes() {
   		return null;
   	}

   	
   	public void closeSource(boolean immed) {
	   	
   	}
   	
   	/**
   	 * Stores the new state and dispatches it with state code 150, which dispatchEvent gives
   	 * priority 2.
   	 */
   	public void sendEvent(int e) {
   		streamState = e;
   		dispatchEvent(new Integer(e), 150);
   	}
   	
   	/**
   	 * Updates streamState only when the state code is 150 or -150.
   	 */
   	final void postEvent(int e, int state) {
   		if(Math.abs(state) == 150) streamState = e;
   		dispatchEvent(new Integer(e), state);
   	}
   	
   	/**
   	 * Priority: a negative state gives 1 if it is ±150 while streamState is at most
   	 * SS_STREAMS_READ or equals SS_CLOSED, else 0. A non-negative state gives 2, and a state of
   	 * ±SS_CLOSED always ends at 1. E.g. postEvent(-12, SS_CLOSED) first gets 2, then 1. Without a
   	 * graph, the event goes straight to pcl and no priority is used.
   	 */
   	final void dispatchEvent(Object value, int state) {
   		if(pcl == null && graph == null) return;
   		 
   		int prio;
   		if(state < 0) {
   			if(Math.abs(state) == 150 && (streamState <= SS_STREAMS_READ || streamState == SS_CLOSED)) {
   				prio = 1;
   			} else prio = 0;
   		} else prio = 2;
   		   		
   		if((state = Math.abs(state)) == SS_CLOSED) prio = 1;
   		
   		java.beans.PropertyChangeEvent pe = new java.beans.PropertyChangeEvent(this, getPath(), value, new Integer(state));
   		// The source id is carried in the propagation id so listeners can tell sources apart.
   		pe.setPropagationId(String.valueOf(getID()));

   		if(graph == null) {
   			pcl.propertyChange(pe);
   			return;
   		} 
   		
   		try { 
   			graph.setEvent(pe, prio);
   		} catch(Exception e) {e.printStackTrace();}
   	}
   	
   	/**
   	 * Puts a one-byte marker sample into each existing video and audio filter, then sends SS_EOS.
   	 * If putting a sample throws, only a log line is written and no event is sent.
   	 */
   	void sendEndOfStream() {
   		try {
   			if(videoSource != null) videoSource.putSample(new JSampleBuffer(new byte[1], -1, -1, 0, 0, -1, 128));
   			if(audioSource != null) audioSource.putSample(new JSampleBuffer(new byte[1], -1, -1, 0, 0, -1, 128));
   			sendEvent(SS_EOS);
   			return;
   		} catch(Exception e) {
   			DSJUtils.logln(1, "Source - cant send eos");
   		}
   	}

   	public String getPath() {
   		if(path == null) return "unknown source path";
   		return path;
   	}
   	
   	/**
   	 * A positive prio logs at level -1, otherwise at 1. The event value is {sourceId, channelId,
   	 * cause, desc} under state code 152.
   	 */
   	public void notifyChannelFailure(int prio, int channelId, int cause, String desc) {
   		DSJUtils.logln(prio > 0 ? -1 : 1, desc);
   		dispatchEvent(new String[] {String.valueOf(getID()), String.valueOf(channelId), String.valueOf(cause), desc}, 152);
   	}
		
	public boolean isLive() {
		return live;
	}
	
	public int getAvailable() {
		return 0;
	}
	
	public byte [] read() {
		return null;
	}
	
	public byte [] syncRead(int len) {
		return null;	
	}
	
	public byte [] asyncRead(int len) {
		return null;
	}
	
	public boolean streamSeek(int millis) {
		return false;
	}
   	
   	public int getMinBufferTime() {
   		return minBufferTime;
   	}
   	
   	/**
   	 * False as soon as any filter holds less buffered time than the minimum. A null entry in the
   	 * array is skipped through the caught NullPointerException.
   	 */
   	public boolean getBuffered() {
   		if(getMinBufferTime() <= 0) return true;
   		boolean buffered = true;
   		for(int i = 0; i < getSourceFilters().length; i++) {
   			try {
   				if(getSourceFilters()[i].getBufferedTime() < getMinBufferTime()) return false;
   			} catch(NullPointerException e) {}
   		}
   		return buffered;
   	}
	
   	public int queryParameter_int(int i) {
   		return -1;
   	}
   	
   	/**
   	 * Largest buffered time among non-null filters; 0 when there are none.
   	 */
   	public int getMaxTimeLoaded() {
   		int ret = 0;
   		if(filters == null) return ret;
   		for(int i = 0; i < filters.length; i++) {
   			try {
   				if(filters[i] == null) continue;
   				ret = Math.max(ret, filters[i].getMaxBufferedTime());
   			} catch(Exception e) {
   				DSJUtils.logln("filter "+i+" not found");
   			}
   		}
   		return ret;
   	}
   	
   	
   	/**
   	 * Runs only when more than a second has passed since bpst. bytes/125/seconds gives kilobits
   	 * per second: 250000 bytes over 2000 ms gives 1000. The value enters the eight-slot window and
   	 * the average divides by all eight slots, so one sample of 1000 after zeros averages 125.
   	 * bytesRead is then reset.
   	 */
   	final void updateBitrate(int bytes) {
		long delta;
		if((delta = System.currentTimeMillis()-bpst) > 1000) {
			bps_current = (int) (bytes/125f/(delta/1000f));
			for(int i = 1; i < bps.length; i++) bps[i-1] = bps[i];
			bps[bps.length-1] = bps_current;
			int bpsSum = 0;
			for(int i = 0; i < bps.length; i++) {
				bpsSum += bps[i];
			}
			bps_average = bpsSum/bps.length;

			DSJUtils.logln(5, "in bps, current "+bps_current+", average: "+bps_average);
			bpst = System.currentTimeMillis();
			bytesRead = 0;
		}		
	}
   	
   	
   	public void setOffsetTime(DSMediaType mediaType, int offsetMillis) {
   		if(mediaType.getMajorType() == 0) {
   			videoOffsetTime = offsetMillis;
			DSJUtils.logln(7, "video offset time: "+videoOffsetTime);
   		} else if(mediaType.getMajorType() == 1) {
   			audioOffsetTime = offsetMillis;
			DSJUtils.logln(7, "audio offset time: "+audioOffsetTime);
   		}
   	}
   	
   	/**
   	 * Any major type other than 0 reads the audio offset.
   	 */
   	public int getOffsetTime(int majorType) {
   		 return majorType == 0 ? videoOffsetTime : audioOffsetTime; 
   	}
   	
	final String extractUrlPart(String url, int type, String defaultValue) {
		String part = "?";
		int inset = url.indexOf("//") < 0 ? 0 : url.indexOf("//")+2;
		
		switch(type) {
			case 0:
				part = url.substring(0, inset);
				break;
					
			case 1:
				try {
					// The host ends at the first ':' after "//", else at the first '/'. If neither
					// is found, cut is -1 and the substring throws, so the default is used.
					int cut = url.indexOf(":", inset) < 0 ? 
							url.indexOf("/", inset) : url.indexOf(":", inset);
							
					part = resolveHostAddress(url.substring(inset, cut));
				} catch(Exception e) {
					part = defaultValue;
				}
				break;
				
			case 2:
				try {
					if(url.indexOf(":", inset) < 0) throw new Exception();
					// Without "//", everything after the first ':' is returned; with it, the text
					// between ':' and the next '/' or the end.
					part = url.indexOf("//") < 0 ? 
								url.substring(url.indexOf(":")+1) : url.substring(url.indexOf(":", inset)+1, url.indexOf("/", inset) < 0 ? url.length() : url.indexOf("/", inset));
				} catch(Exception e) {
					part = defaultValue;
				}
				break;
				
			case 3:
				try {
					part = url.substring(url.lastIndexOf("/")+1);
				} catch(Exception e) {
					part = defaultValue;
				}
				break;		
		}
		
		return part;
	}
	
	private static String resolveHostAddress(String url) {
			
		if(url.toLowerCase().indexOf("localhost") >= 0 || url.toLowerCase().indexOf("127.0.0.1") >= 0) {
			try {
				url = java.net.InetAddress.getLocalHost().getHostAddress();
			} catch(Exception e) {				
			}
		}
	
		return url;
	}
	
	/**
	 * A stored preference other than "unknown" wins. A null preference throws, which the catch
	 * turns into H264. Otherwise the registry decides: H264 unless the "h264" value is readable
	 * and equals 1. Then AVC1 if "revision" is unreadable or at least 2600, else H264. The key
	 * paths depend on whether os.arch contains "64".
	 */
	static int detectH264SubType() {
		try {
			String ss = DSEnvironment.getXMLPreference("Source_H264_SubType"); 
			if(ss.equalsIgnoreCase("unknown") == false) return DSJUtils.subTypeFromFCC(ss);
			DSEnvironment.getVersionInfo();
			Registry.setAccessLevel(1);
			int nativeAccess = System.getProperty("os.arch").indexOf("64") != -1 ? 1 : 0;
			String keyPath = "SOFTWARE\\GNU\\ffdshow"+(System.getProperty("os.arch").indexOf("64") != -1 ? "64" : "");
			if(Registry.isSubKeyAccessible(1, keyPath, "h264") != 0 ||
					Registry.getSubKeyValue_Int(1, keyPath, "h264") != 1) return DSJUtils.subTypeFromFCC("H264");
			keyPath = "SOFTWARE"+(nativeAccess != 0 ? "\\Wow6432Node" : "")+"\\GNU\\ffdshow";	
			if(Registry.isSubKeyAccessible(2, keyPath, "revision") != 0 ||
					Registry.getSubKeyValue_Int(2,  keyPath, "revision") >= 2600) return DSJUtils.subTypeFromFCC("AVC1");
			
		} catch(Exception e) { 
		}
		return  DSJUtils.subTypeFromFCC("H264");
	}
	
	final void setDemuxMode(int newMode) {
		demuxMode = newMode;
	}
	
	native int nativeConfigureDemux(long inst, byte[] fmt);
	
	final void configureDemux(long source, DSMediaType mediaType) {
		nativeConfigureDemux(source, mediaType.getFormatBlock());
	}
	
	/**
	 * The video and audio sets do not overlap: 1 to 2 count as video, 3 to 4 as audio, and 0 as
	 * neither.
	 */
	static boolean isVideoStreamType(int streamId) {
		if( 
			(streamId >= 0xe0 && streamId <= 0xef)
			|| streamId == 0x10
			|| streamId == 0x1b
			|| streamId == 0x68		
			|| (streamId > 0 && streamId <= 0x02)
		) return true;
		return false;
	}
	
	static boolean isAudioStreamType(int streamId) {
		if( 
				(streamId >= 0xc0 && streamId <= 0xd6)
				|| streamId == 0x81
				|| streamId == 0x83
				|| streamId == 0x0f	
				|| (streamId > 0x02 && streamId <= 0x04)
			) return true;
			return false;
	}
	
	/**
	 * Draws from [2000*type, 2000*type+1998] and makes the value even, e.g. type 5 drawing 10001
	 * gives 10000. A clash with a stored id retries by recursion. The id goes into the first free
	 * slot; if all 24 slots are taken, it is returned without being recorded.
	 */
	final int generateUniqueId() {
		int id = (int) (Math.random()*1999+2000*type); 
		if(id%2 == 1) --id;
		for(int i = 0; i < idTable[type].length; i++) if(idTable[type][i] == id) return generateUniqueId();
		for(int i = 0; i < idTable[type].length; i++) if(idTable[type][i] == 0) {
			idTable[type][i] = id;
			break;
		}
		return id;
	}
	
	/**
	 * Frees the first slot holding id; an unknown id changes nothing.
	 */
	final void releaseId(int id) {
		for(int i = 0; i < idTable[type].length; i++) if(idTable[type][i] == id) {
			idTable[type][i] = 0;
			break;
		}
	}
	
	/**
	 * One Timer is created on first use and shared by all tasks of this source. A positive
	 * resolution repeats at fixed rate with negative delays raised to 0; otherwise the task runs
	 * once after timeoutDelay.
	 */
	final void scheduleTask(java.util.TimerTask task, int timeoutDelay, int resolutionInMillis) {
		if(timer == null) timer = new java.util.Timer();
		if(resolutionInMillis > 0) {
			timer.scheduleAtFixedRate(task, timeoutDelay >= 0 ? timeoutDelay : 0, resolutionInMillis);
		} else { 
			timer.schedule(task, timeoutDelay);
		}
	}
	
	/**
	 * When run, marks its owning source as timed out.
	 */
	final class TimeoutTask extends java.util.TimerTask {
		private final Source owner;
		TimeoutTask() {
			owner = Source.this;
		}
		public final void run() {
			owner.timedOut = true;
		}
	}
}

/*
 * Demultiplexes Matroska and WebM data from an HTTP stream or a local file and feeds each frame,
 * with a timestamp, into compressed source filters of a filter graph. The constructor opens the
 * input and starts a StreamReader thread, which walks top-level EBML elements, builds media types
 * from track entries and turns block payloads into sample buffers. createGraph blocks, polling
 * until every announced track has a filter, each of which is built on its own short-lived thread.
 * Samples that arrive before all expected filters exist are parked and later delivered in arrival
 * order. For local files, parsed cue points let a timer task move the file pointer, and the reader
 * and that task coordinate through the closing and inCluster flags.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSConstants;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

/**
 * MKVSource for Matroska and WebM.
 */

public class MKVSource extends NetworkSource {
	/**
	 * Holds samples created while builtChannels is still below expectedStreams;
	 * flushPendingSamples drains it, and it is called only from the video branch of parseBlock.
	 */
	private Vector pendingSamples = new Vector();
	private String userAgent;
	
	private static final byte[] ebmlHeaderId = new byte[]{0x1a, 0x45, (byte)0xdf, (byte)0xa3};
	private static final byte[] segmentId =  	new byte[]{0x18, 0x53, (byte)0x80, 0x67};
	private static final byte[] seekHeadId = new byte[]{0x11, 0x4d, (byte)0x9b, 0x74};
	private static final byte[] infoId = new byte[]{0x15, 0x49, (byte)0xa9, 0x66};
	private static final byte[] clusterId = new byte[]{0x1f, 0x43, (byte)0xb6, 0x75};
	private static final byte[] tracksId = new byte[]{0x16, 0x54, (byte)0xae, 0x6b};
	private static final byte[] cuesId = new byte[]{0x1c, 0x53, (byte)0xbb, 0x6b};
	private static final byte[] attachmentsId = new byte[]{0x19, 0x41, (byte)0xa4, 0x69};
	private static final byte[] chaptersId = new byte[]{0x10, 0x43, (byte)0xa7, 0x70};
	private static final byte[] tagsId = new byte[]{0x12, 0x54, (byte)0xc3, 0x67};
	
	/**
	 * readElementId uses only the length of this array, as the count of indices it asks the stream
	 * parser to match; the index that matches is the case number switched on in StreamReader.run.
	 */
	private static final byte[][] topLevelIds = new byte[][]{
		ebmlHeaderId,
		segmentId,
		seekHeadId,
		infoId,
		clusterId,
		tracksId,
		cuesId,
		attachmentsId,
		chaptersId,
		tagsId
	};
	
	/**
	 * Shared scratch buffer for every element read; readInto may replace it with a larger array,
	 * so code re-reads owner.buffer after each read instead of keeping an older reference.
	 */
	private byte[] buffer = new byte[0x10000]; 
	/**
	 * Compared against in readCluster when a 0x1f byte appears among a cluster's children, to
	 * detect the start of the next cluster.
	 */
	private byte[] clusterIdBuffer = new byte[]{0x1f, 0x43, (byte)0xb6, 0x75};
	
	private byte[] videoExtra, audioExtra;
	private byte[] attachmentBuffer;
	/**
	 * Up to 16 subtitle track numbers, stored in column 0; parseTrack records no further tracks
	 * once the array is full.
	 */
	private int[][] subtitleTracks = new int[16][4];
	/**
	 * Up to 16 byte arrays (muxing and writing app strings, attachment payloads) that createGraph
	 * dispatches together as event 151.
	 */
	private byte[][] attachments = new byte[16][];
	private StreamReader reader;
	
	/**
	 * Once setMinBufferTime has been called, the constructor keeps the chosen value instead of
	 * writing its 500 or 50 ms default; the value is static, so it is shared by every instance.
	 */
	private static boolean minBufferSet;
	private static int minBufferTime = 0;
	/**
	 * timeOffset receives the result of each body read; the reader's top-level loop stops once a
	 * read returns -1.
	 */
	private int expectedStreams, timeOffset, debugLevel = DSEnvironment.getDebugLevel();
	private int clusterTime, timeBase, lastClusterTime, videoTime, audioTime, baseOffset;
	private int videoTrack, audioTrack, videoSampleIndex, audioSampleIndex, pendingVideo, pendingAudio, subtitleIndex;
	/**
	 * -1 means unset: the first cluster timecode becomes clusterBaseTime so that sample times
	 * start near zero, and a defaultSubtitleTrack of -1 means no subtitle track is forwarded.
	 */
	private int clusterBaseTime = -1, defaultSubtitleTrack = -1;
	/**
	 * File offsets that stay -1 until the reader meets the segment, the first cluster or a seek
	 * head; levelOneOffset is the base for the positions stored in seek entries and cue points.
	 */
	private int levelOneOffset = -1, firstClusterOffset = -1, seekStartOffset = -1, attachmentCount;
	
	private DSMediaType videoType, audioType;
	
	/**
	 * inCluster is true while readCluster runs; SeekTask waits for it to drop before moving the
	 * file pointer.
	 */
	private boolean running, fileSource, tracksReady, timeBaseSet, seekRetry, inCluster;
	

	private HttpURLConnection httpConnection;
	private InputStream is;
	private RandomAccessFile raf;
	private URL url;
	private FileOutputStream recordStream;
	
	/**
	 * Both vectors are created lazily by parseSeekHead and parseCues; while cuePoints is null,
	 * canSeek reports false.
	 */
	private Vector seekEntries;
	private Vector cuePoints;
	
	/**
	 * Opens the input from the URL protocol: http gets a connection, a status check and a stream
	 * reader; file opens a RandomAccessFile. Any other protocol throws. It ends by starting the
	 * reader thread, so parsing runs concurrently with everything the caller does next.
	 */
	public MKVSource(URL url, int flags, PropertyChangeListener pcl) throws Exception {
		
		this.userAgent = "dsj_MKVSource ("+DSEnvironment.getJarVersion()+")";
		this.pcl = pcl;
		this.url = url;
		
		this.path = this.url.toString();		
		this.type = 15;
		
		DSJUtils.logln(2, "opening: "+ url);
		
		// connectTimeout is the total budget for the waits in createGraph, which all add to the
		// same waitedMillis counter.
		this.connectTimeout = this.TIMEOUT;
		this.flags = flags; 
		this.streamParser = BitstreamParser.createForType(13);
		
		this.stopRequested = (this.flags & 0x2000) != 0;
		
		this.url.getQuery();
	
		if(this.url.getProtocol().equalsIgnoreCase("http")) {
            // Flag bit 0x100 marks the source as connected, which later enables writing the raw
            // incoming bytes to a recording file.
            this.connected = (this.flags & 0x100) != 0;
			this.sendEvent(1);
			
			if(!this.minBufferSet) {
				this.minBufferTime = 500;
			}
			// Request properties are set before getInputStream, because HttpURLConnection rejects
			// property changes once the connection is open.
			this.httpConnection = this.openHttpConnection(this.url);
			
			if(this.agentName.length() > 0) {
				this.userAgent = this.agentName+" (dsj_MKVSource "+DSEnvironment.getJarVersion()+")";
			}
			httpConnection.setRequestProperty("User-Agent", this.userAgent);
			httpConnection.setRequestProperty("Connection", "Keep-Alive");
			
			this.is = httpConnection.getInputStream();
			// getInputStream already throws for error statuses, so this check rejects the
			// remaining non-200 answers and disconnects first.
			if(httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				httpConnection.disconnect();
				throw new DSJException("Http connection failure: "+httpConnection.getResponseCode()+" "+httpConnection.getResponseMessage(), 1);
			}
			try {
				Map m = httpConnection.getHeaderFields();
				String mime = "";
				// Index 0 of the header list is the status line, whose key is null, so the i > 0
				// guards keep indexOf from being called on it; any exception here is swallowed so
				// header logging cannot fail the open.
				for(int i = 0; i < m.size(); i++) {
					DSJUtils.logln(3, httpConnection.getHeaderFieldKey(i)+": "+httpConnection.getHeaderField(i));
					if(i > 0 && httpConnection.getHeaderFieldKey(i).indexOf("Server") != -1) {
						this.serverInfo = httpConnection.getHeaderField(i);
					} else if(i > 0 && httpConnection.getHeaderFieldKey(i).indexOf("Content-Type") != -1) {
						mime = ", MIME: "+httpConnection.getHeaderField(i);
					}
				}
				// The MIME type is appended only when a Server header was found, for example
				// "nginx, MIME: video/webm".
				if(this.serverInfo != null && this.serverInfo.length() > 0 && mime.length() > 0) {
					this.serverInfo = this.serverInfo+mime;
				}
			} catch(Exception e) {}
			this.reader = new StreamReader(this.is);
		} else if(this.url.getProtocol().equalsIgnoreCase("file")) {
            this.fileSource = true;
			this.raf = new RandomAccessFile(this.url.getHost()+":/"+this.url.getPath(), "r");
			if(!this.minBufferSet) {
				this.minBufferTime = 50;
			}
			// For files the reader gets no stream; readInto reads through raf instead.
			this.reader = new StreamReader(null);
		} else {
			throw new DSJException("MKVSource, unsupported protocol: "+this.url.getProtocol(), -4);
		}
		
		if(this.connected) {
			try {
				// Derives the recording name from the URL path, without its leading slash, with
				// "_rec" before the extension: "/live/show.webm" becomes "live/show_rec.webm". A
				// path without a dot makes substring throw, which is swallowed, leaving
				// recordStream null; readInto checks for that.
				String ofName = url.getPath().substring(1, url.getPath().lastIndexOf("."))+"_rec"+url.getPath().substring(url.getPath().lastIndexOf("."));
				DSJUtils.logln(3,"recording to "+ofName);
				this.recordStream = new FileOutputStream(ofName);
			} catch(Exception e) {}
		}		
		// Started last so that raf, is and every field set above exist before the reader thread
		// touches them.
		new Thread(this.reader).start();
	}
	
	/**
	 * Clearing running makes the reader loop stop at its next check; only with unlock true are the
	 * file or connection closed, which makes a blocked read fail so readInto returns -1. The
	 * vectors may never have been created, hence the caught NullPointerExceptions.
	 */
	public void closeSource(boolean unlock) {
		this.running = false;
		if(!unlock) return;
		try {
			if(this.fileSource) {
				this.raf.close();
			} else { 
				this.httpConnection.disconnect();
			}
		} catch(Exception e) {}
		
		try {
			this.cuePoints.removeAllElements();
		} catch(NullPointerException npe) {}
		try {
			this.seekEntries.removeAllElements();
		} catch(NullPointerException npe) {}
		try {
			if(this.connected) this.recordStream.close();			
		} catch(Exception e) {}
		this.sendEvent(12);
	}
	public int getNumChannels() {
		return 1;
	}
	/**
	 * Seeking is offered only for local files whose cues have been parsed.
	 */
	public boolean canSeek() {
		return this.fileSource && this.cuePoints != null;
	}	
	/**
	 * Set the minimum amount of data that is buffered before playback
	 * will start. Defaults to 50 ms (local file) or 500 ms (network).
	 * <br> 
	 * This value is shared among all MKVSource instances.
	 * 
	 * @param time_ms minimum time in ms 
	 */
	public static void setMinBufferTime(int time_ms) {
		minBufferSet = true;
		minBufferTime = time_ms;
	}
	public int getMinBufferTime() {
		return this.minBufferTime;
	}
	/**
	 * Each call cancels any seek still waiting and schedules a new one 500 ms later, so quick
	 * repeated calls end with only the last target being applied.
	 */
	public void setSourceTime(int time) {
		if(!this.canSeek()) return;
		if(this.timerTask != null) {
			this.timerTask.cancel();
			this.timerTask = null;
		}
		this.timerTask = new SeekTask(time);
		try {
			this.scheduleTask(this.timerTask, 500, -1);
		} catch(Exception e) {}		
	}
	/**
	 * Reports the largest current time over all filters, or -1 when there are none; filters is set
	 * by createGraph, which must run first.
	 */
	public int getSourceTime() {
		this.sourceTime = -1;
		for(int i = 0; i < this.filters.length; i++) this.sourceTime = Math.max(this.sourceTime, this.filters[i].getTime());
		return this.sourceTime;
	}

	public DSGraph createGraph(int graphFlags) {
		return this.createGraph(graphFlags, null, null);
	}
	
	/**
	 * Adds optional monitor and post-decoder filters, then waits (within connectTimeout) for
	 * samples and for one filter per expected stream, orders the filters video first, completes
	 * setup and hands over the collected attachments.
	 */
	public DSGraph createGraph(int graphFlags, DSFilterInfo monitorInfo, DSFilterInfo postDecoderInfo) throws DSJException {
		// A graph createSourceFilter already made holds its filters, so it is kept.
		if(this.graph == null) this.graph = DSGraph.createFilterGraph(graphFlags | 0x200, this.pcl);
		else if(this.pcl != null) this.graph.addPropertyChangeListener(this.pcl);
		
		// A filter named "none" is skipped; a filter that cannot be added posts an event and the
		// graph is built without it.
		if(monitorInfo != null && !monitorInfo.getName().equalsIgnoreCase("none")) {
			try {
				this.graph.addFilterToGraph(monitorInfo);
			} catch(Exception e) {
				this.postEvent(-12, 12);
			}
		}
		if(postDecoderInfo != null && !postDecoderInfo.getName().equalsIgnoreCase("none")) {
			try {
				this.graph.addFilterToGraph(postDecoderInfo);
			} catch(Exception e) {
				this.postEvent(-12, 12);
			}
		}
		
		// wait for data
		if(!this.fileSource) while(this.waitedMillis < this.connectTimeout && ((this.videoSampleIndex < 0? 12 : this.videoSampleIndex)+(this.audioSampleIndex < 0? 12 : this.audioSampleIndex)) < 25) {
			try { Thread.currentThread().sleep(100); }  catch(Exception e) {}
			this.waitedMillis += 100;
		}
		// wait for streams
		while((this.expectedStreams <= 0 || this.builtChannels < this.expectedStreams)) {
			try { 
				Thread.currentThread().sleep(100);
				this.waitedMillis += 100;
				if(this.waitedMillis > this.connectTimeout) {
					DSJUtils.logln(1, "MKVSource: only "+this.builtChannels+" of "+this.expectedStreams+" ch. built!");
					break;
				}
			}  catch(Exception e) {}
		}
		// With no channel built there is nothing to play, so the source is closed and the graph
		// disposed before throwing.
		if(this.builtChannels == 0) {
			this.closeSource(true);
			this.graph.dispose();
			throw new DSJException("MKVSource could not resolve streams", -1);
		}
		// The array is sized by builtChannels; video takes slot 0 when present and audio takes the
		// next free slot.
		this.filters = new CompressedJavaSource[this.builtChannels];
		if(this.videoSource != null) this.filters[0] = this.videoSource;
		if(this.audioSource != null) this.filters[this.videoSource != null? 1 : 0] = this.audioSource;
		// live streams: wait until samples are delivered
		while(this.live && !this.tracksReady && this.waitedMillis < this.connectTimeout) {
			try {Thread.currentThread().sleep(20);} catch(Exception e) {}
			this.waitedMillis += 20;
		}
		this.graph.setupComplete();
		this.graph.stop();
		this.sendEvent(4);
		
		// The attachments are dispatched as a trimmed array of attachmentCount entries; the count
		// is reset afterwards so a later call does not send them again.
		if(this.attachmentCount > 0) try {
			byte[][] tags = new byte[this.attachmentCount][];
			for(int i = 0; i < this.attachmentCount; i++) tags[i] = this.attachments[i];
			this.dispatchEvent(tags, 151);
			this.attachmentCount = 0;
		} catch(Exception e) {e.printStackTrace();}
		return this.graph;
	}
	
	/**
	 * Synchronized because parseTrack starts a separate thread per track, and each one calls here.
	 * It waits up to 4 s for createGraph to create the graph, otherwise creates one itself with
	 * the same 0x200 flag, which createGraph then keeps. builtChannels grows for every call,
	 * whatever the major type.
	 */
	public synchronized CompressedJavaSource createSourceFilter(DSMediaType mt) {
		if(this.streamState != 5) {
			this.postEvent(5, -150);
		}
		long start = System.currentTimeMillis();
		while(this.graph == null && System.currentTimeMillis() - start < 4000) {
			try { Thread.currentThread().sleep(100); }  catch(Exception e) {}
		}
		if(graph == null) this.graph = DSGraph.createFilterGraph(512, null);
		DSJUtils.logln(3, "creating source filter for: "+mt.toString());
		CompressedJavaSource source = this.graph.insertCompressedSourceFilter(2, mt, this);
		if(mt.getMajorType() == 0) this.videoSource = source;
		else if(mt.getMajorType() == 1) this.audioSource = source;
		this.builtChannels++;
		return source;
	}
	
	public CompressedJavaSource[] getSourceFilters() {
		return this.filters;
	}
	/**
	 * An entry is null when the stream has no track of that kind.
	 */
	public DSMediaType[] getMediaTypes() {
		return new DSMediaType[]{this.videoType, this.audioType};
	}
	
	/**
	 * Local files count as fully buffered; for network input, true when any filter holds data past
	 * ms.
	 */
	static boolean hasBufferedBeyond(MKVSource source, int ms) {
		if(source.fileSource) return true;
		for(int i = 0; i < source.filters.length; i++) {
			if(source.filters[i].getMaxBufferedTime() > ms) return true;
		}
		return false;
	}
	/**
	 * Returns the first cue, in stored order, whose time is strictly later than ms, so a seek
	 * lands at or after the target: with cues at 0, 5000 and 10000 and ms 5000 the result is the
	 * 10000 cue. It returns null when there are no cues or none is later.
	 */
	static CuePoint findCuePoint(MKVSource source, int ms) {
		CuePoint cp;
		if(source.cuePoints != null) {
			for(int i = 0; i < source.cuePoints.size(); i++) {
				if((cp = (CuePoint)source.cuePoints.get(i)).time > ms) return cp;
			}
		}
		return null;
	}
	
	// ------------------------------------------------------------------- THREADS ---- THREAD ----------------------------------------------------------------
	
	private final class SeekTask extends TimerTask {
		private int time;
		private final MKVSource owner;
		private SeekTask(int toMs) {
			super();
			this.owner = MKVSource.this;
			this.time = toMs;
		}
		/**
		 * Raises closing, which ends readCluster's loop and parks the reader, and waits for
		 * inCluster to clear so the file pointer moves only between clusters. For files it jumps
		 * to the next cue after the target; the finally block clears closing on every exit,
		 * including the early returns.
		 */
		public final void run() {
			try {
				this.owner.closing = true;
				while(this.owner.inCluster) {
					try {Thread.currentThread().sleep(10);}catch(Exception e) {}
				}
				this.owner.graph.getTime();
				DSJUtils.logln(3, "current read position: "+this.owner.raf.getFilePointer());
				this.owner.sendEvent(10);
				
				// Computed before the file branch, which does not use it.
				boolean flush = this.owner.hasBufferedBeyond(this.owner, time);
				
				if(this.owner.fileSource) {
					CuePoint cp;
					// Without a later cue the seek is dropped, and playback continues from the
					// current position.
					if((cp = this.owner.findCuePoint(this.owner, this.time)) == null) return;
					DSJUtils.logln(3, "going to cue: "+cp.toString());
					graph.setGraphRate(0f);
					// New sample times are baseOffset plus their distance from clusterBaseTime, so
					// timestamps after the jump continue from the last video time instead of
					// jumping to the cue time: with videoTime 12000 and a cue at 30000, a frame at
					// cluster time 30000 gets time 12000.
					this.owner.baseOffset = this.owner.videoTime;
					for(int i = 0; i < this.owner.filters.length; i++) this.owner.filters[i].flush();
					
					// Cue positions are relative to the segment data start saved in
					// levelOneOffset.
					this.owner.raf.seek(this.owner.levelOneOffset+cp.position);
					this.owner.closing = false;
					this.owner.clusterBaseTime = cp.time;
					try{Thread.currentThread().sleep(100);} catch(Exception e) {}
					
					graph.setGraphRate(1f);
					return;
				}
				
				// The network branch serves a forward seek with data already buffered past the
				// target by flushing each filter's buffers up to that time and restarting the
				// filters; any other request is ignored after a 500 ms pause.
				if(this.time > this.owner.graph.getTime() && flush) {
					this.owner.closing = true;
					for(int i = 0; i < this.owner.filters.length; i++) {
						this.owner.filters[i].flushBuffers(this.time, false);
					}
					for(int i = 0; i < this.owner.filters.length; i++) {
						this.owner.filters[i].start();
					}
					this.owner.closing = false;
					this.owner.graph.setGraphRate(1.0f);
				} else {
					try{Thread.currentThread().sleep(500);} catch(Exception e) {}
					return;
				}
			} catch(Exception e) {
				// Failures are reported as event 152 carrying the source id and the exception
				// text.
				this.owner.dispatchEvent(new String[]{String.valueOf(this.owner.getID()), "0", String.valueOf(32), "seek request error "+e.toString()}, 152);
			} finally {
				this.owner.closing = false;
			}
		}
	}
	/**
	 * Reader thread: parses the container sequentially from the stream or file, fills
	 * owner.buffer, and turns blocks into samples for the owner's filters.
	 */
	private final class StreamReader extends StreamThread {
		private InputStream is;
		private int delay = 10, videoTimestamp, audioTimestamp;
		/**
		 * vfd and afd are per-frame durations used to space the frames of a laced block; they
		 * start at 40 and 27 and are re-measured from consecutive block times.
		 */
		private int vfd = 40, afd = 27, lastVideoTime, lastAudioTime, totalRead;
		private boolean clusterStarted, mpeg4;
		
		private int[] laceSizes = new int[1];
		
		private final MKVSource owner;
		
		private StreamReader(InputStream is) {
			super();
			this.owner = MKVSource.this;
			this.is = is;
			this.owner.running = true;
		}
		final void halt() {
			this.owner.running = false;
		}
		
		/**
		 * Each pass reads one element ID. Known top-level elements are read whole or parsed, a
		 * segment is entered by reading only its size, and clusters are streamed child by child.
		 * Reading ends when a read returns -1, when running is cleared, or on an unknown ID with
		 * no retry pending; end-of-stream is sent after the loop.
		 */
		public final void run() {
			//--top level loop
			while(this.owner.timeOffset != -1 && this.owner.running) {
				try {
					//--check and obtain element ID
					int type = this.readElementId();
					if(type >= 0) {
						int size;
					
						//--switch on element ID
						switch(type) {
						case 0: // EBML header
							size = this.readElementSize();
							this.owner.timeOffset = this.readInto(this.owner.buffer, 0, size);
							DSJUtils.dump(7, "ebml", this.owner.buffer, 0, size);
							if(this.owner.debugLevel > 3) this.owner.streamParser.parseInt(0, this.owner.buffer, 0, size, -1);
							// The doctype is read as one number and must equal webm, weba or one
							// of two further numeric values; any other value throws, and the catch
							// below closes the source.
							int fcc = this.owner.streamParser.parseInt(0, this.owner.buffer, 0, size, 15004); 
							if(fcc == DSJUtils.subTypeFromFCC("webm", true) || fcc == DSJUtils.subTypeFromFCC("weba", true) || fcc == 1700949367 || fcc == 1869840243) {
								// OK
							} else throw new DSJException("unsupported doctype: "+DSJUtils.hex(this.owner.streamParser.parseInt(0, this.owner.buffer, 0, size, 15004)), -4);
							break;
						case 1: // Matroska (+WebM) segment
							size = this.readElementSize();
							DSJUtils.logln(7, "found segment, length "+size);
							// Only the segment's ID and size are consumed, so the next pass reads
							// its first child; the file position right after the size becomes
							// levelOneOffset.
							if(this.owner.fileSource && this.owner.levelOneOffset < 0) {
								this.owner.levelOneOffset = (int)this.owner.raf.getFilePointer();
								DSJUtils.logln(7, "levelOneOffset "+this.owner.levelOneOffset);
							}
							break;
						case 2: // Matroska (+WebM) seek head
							size = this.readElementSize();
							this.owner.timeOffset = this.readInto(this.owner.buffer, 0, size);
							DSJUtils.logln(7, "seekHead, size "+size);
							// seekRetry lets an unrecognised ID that follows jump to the first
							// cluster or back to seekStartOffset (see the else branch below); once
							// seekEntries exists, later seek heads are read past but not parsed.
							this.owner.seekRetry = true;
							if(this.owner.seekEntries == null) {
								try {
									this.parseSeekHead(this.owner.buffer, 0, size, true);
								} catch(Exception e) {}
							}
							break;
						case 3: // Matroska (+WebM) info
							size = this.readElementSize();
							this.owner.timeOffset = this.readInto(this.owner.buffer, 0, size);
							DSJUtils.dump(7, "info", this.owner.buffer, 0, size);
							if(this.owner.debugLevel > 3) this.owner.streamParser.parseInt(3, this.owner.buffer, 0, size, -1);
							// A duration of zero or less marks the input as live, which makes
							// createGraph wait for delivered samples.
							this.owner.duration = (int)this.owner.streamParser.parseFloat(3, this.owner.buffer, 0, size, 15027);
							if(this.owner.duration <= 0) {
								this.owner.duration = 0;
								this.owner.live = true;
							}
							this.owner.streamParser.parseInt(3, this.owner.buffer, 0, size, 15026);
							try {
								// The app strings are queued as attachments; if the parser throws
								// or the array is full, the rest of this step is skipped.
								this.owner.attachments[this.owner.attachmentCount++] = ("Muxing app: "+this.owner.streamParser.parseString(3, this.owner.buffer, 0, size, 15029)).getBytes();
								this.owner.attachments[this.owner.attachmentCount++] = ("Writing app: "+this.owner.streamParser.parseString(3, this.owner.buffer, 0, size, 15030)).getBytes();
							} catch(Exception e) {}
							break;
						case 4: // Matroska (+WebM) cluster
							this.owner.seekRetry = false;
							this.clusterStarted = true;
							// Subtracting 4 points back at the 4-byte cluster ID that was just
							// read.
							if(this.owner.fileSource && this.owner.firstClusterOffset < 0) this.owner.firstClusterOffset = (int)(this.owner.raf.getFilePointer()-4);
							size = this.readElementSize();
							this.readCluster(size);
							break;
						case 5: // Matroska (+WebM) tracks
							size = this.readElementSize();
							this.owner.timeOffset = this.readInto(this.owner.buffer, 0, size);
							int len = 0;
							byte[] trackBuffer;
							// Each TrackEntry starts at len: 1 ID byte, a size varint, then the
							// payload, so an entry with a 1-byte size and a 120-byte payload
							// advances len by 122.
							while(len < size) {
								if((trackBuffer = this.owner.streamParser.getHeader(15100, this.owner.buffer, len, size)) == null) {
									DSJUtils.logln(7, "no more trackdata "+len +" "+size);
									break;
								}
								DSJUtils.dump(7, "track "+trackBuffer.length, trackBuffer);
								if(this.owner.debugLevel > 3) this.owner.streamParser.parseInt(15100, trackBuffer, 0, trackBuffer.length, -1);
								parseTrack(trackBuffer);
								len++; // track entry ID
								// readEBML_int returns the value in [0] and the byte length of the
								// varint in [1]; here only the length is used.
								len += DSJUtils.readEBML_int(this.owner.buffer, len)[1]+trackBuffer.length;
							}
							break;
						case 6: // Matroska (+WebM) cues
							size = this.readElementSize();
							this.owner.timeOffset = this.readInto(this.owner.buffer, 0, size);
							DSJUtils.logln(7, "cues, size "+size);
							this.owner.seekRetry = true;
							if(this.owner.cuePoints == null) {
								try {
									this.parseCues(this.owner.buffer, 0, size);
								} catch(Exception e) {}
							}
							break;
						case 7: // Matroska (+WebM) attachments
							size = this.readElementSize();
							this.owner.timeOffset = this.readInto(this.owner.buffer, 0, size);
							DSJUtils.logln(7, "attachments, size "+size);
							int off;
							// Looks for the two-byte ID 0x46 0x5c, reads its size, and copies the
							// payload only if it fits inside the bytes read and the array has
							// room; at most one payload per attachments element is taken, and a
							// match at offset 0 is not accepted.
							if((off = DSJUtils.findBytes(this.owner.buffer, 0, size, new byte[]{0x46, 0x5c}, 2)) > 0) {
								int[] topb = DSJUtils.readEBML_int(this.owner.buffer, off + 2);
								int available = Math.min(size, this.owner.buffer.length)-(off + 2 + topb[1]);
								if(topb[0] >= 0 && topb[0] <= available && this.owner.attachmentCount < this.owner.attachments.length) {
									this.owner.attachments[this.owner.attachmentCount] = new byte[topb[0]];
									System.arraycopy(this.owner.buffer, off + 2 + topb[1], this.owner.attachments[this.owner.attachmentCount++], 0, topb[0]);
								}
							}
							break;
						case 8: // Matroska (+WebM) chapters
							size = this.readElementSize();
							this.owner.timeOffset = this.readInto(this.owner.buffer, 0, size);
							DSJUtils.logln(7, "chapters, size "+size);
							break;
						case 9: // Matroska (+WebM) tags
							size = this.readElementSize();
							this.owner.timeOffset = this.readInto(this.owner.buffer, 0, size);
							DSJUtils.logln(7, "tags, size "+size);
							break;
						case 15200: // EBML void
							// readElementId read 4 bytes, with the void ID in byte 0 and its size
							// varint starting at byte 1; a varint longer than 3 bytes needs its
							// remaining bytes read in after byte 3.
							int vIntLength = DSJUtils.getVIntLength(this.owner.buffer[1]);
							int skip = vIntLength-3;
							if(skip > 0) this.readInto(this.owner.buffer, 4, 4+skip);
							int voidLen = DSJUtils.readEBML_int(this.owner.buffer, 1)[0];							
							DSJUtils.dump(7, "void "+", length "+voidLen, this.owner.buffer, 0, skip > 0? 4+skip : 4);
							// With a 1- or 2-byte size, some of the 4 bytes already read belong to
							// the payload: for a 1-byte size and voidLen 10, bytes 2 and 3 are
							// payload, so 8 more are skipped.
							if(vIntLength < 3) {
								this.readInto(this.owner.buffer, 0, voidLen-(4-(1+vIntLength)));	
							} else {
								this.readInto(this.owner.buffer, 0, voidLen);
							}
							break;
						default:
							DSJUtils.logln("MKVSource - unknown element ");
							break;
							
						}
						// Sleeps longer after a cluster to pace reading, then holds here while a
						// seek has closing set.
						try {Thread.sleep(type == 4? 100 : 10);} catch(InterruptedException e) {}
						while(this.owner.closing) try {Thread.sleep(10);} catch(InterruptedException e) {}
					} else {
						// An unrecognised ID in a file that follows a seek head or cues, before
						// any cluster, triggers one jump to the first cluster or to
						// seekStartOffset; in every other case the loop ends.
						if(this.owner.fileSource && this.owner.seekRetry && !this.clusterStarted) {
							try {
								this.owner.seekRetry = false;
								this.owner.raf.seek(this.owner.firstClusterOffset < 0? this.owner.seekStartOffset : this.owner.firstClusterOffset);
							} catch(Exception e) {
								this.owner.sendEndOfStream();
								return;
							}
						} else break;
					}
				} catch(Exception e) {
					DSJUtils.logErr(1, e, "MKVSource, read");
					this.owner.closeSource(true);
					this.owner.running = false;
				}
			}
			this.owner.sendEndOfStream();
			return;
		}

		/**
		 * Reads into owner.buffer from offset up to the end index toRead, and returns that end or
		 * -1. A toRead smaller than offset is taken as a count: (buf, 4, 2) reads bytes 4 to 5.
		 * Bytes read are counted in totalRead and, when connected, copied to the recording file.
		 */
		private int readInto(byte[] b, int offset, int toRead) {
			int read = 0;
			if(toRead < offset) toRead += offset;
			
			if(toRead > b.length) {
				// Above 4 MiB the buffer is not grown, so the read below fails for lack of room
				// and the method returns -1.
				if(toRead > 4194304) {
					DSJUtils.logln(7, "invalid resize request: "+toRead);
					this.owner.buffer = b;
				} else {
					// keep the bytes before offset, grow the buffer
					byte[] resized = new byte[Math.max(toRead+1024, (int)(b.length*2.5f))];
					System.arraycopy(b, 0, resized, 0, offset);
					DSJUtils.logln(7, "resized, required: "+toRead+" nl "+resized.length);
					this.owner.buffer = resized;
				}
			}
			// Loops because a single read may return fewer bytes than asked; end of input sets
			// totalRead to -1, which ends the cluster and block-group loops.
			while(read != -1 && offset < toRead) {
				try {
					if(this.owner.fileSource) read = this.owner.raf.read(this.owner.buffer, offset, toRead-offset);
					else read = this.is.read(this.owner.buffer, offset, toRead-offset);
					if(read != -1) {
						this.totalRead += read;
						try {
							if(this.owner.connected && this.owner.recordStream != null) {
								this.owner.recordStream.write(this.owner.buffer, offset, read);
								this.owner.recordStream.flush();
							}
						} catch(IOException ioe) {}
					} else this.totalRead = -1;
					offset += read;
				} catch(Exception e) {
					// Messages about read errors or closed streams, as caused by closeSource
					// closing the input, are not logged; every exception returns -1.
					if(e.toString().toLowerCase().indexOf("read error") < 0 &&
							e.toString().toLowerCase().indexOf("closed") < 0 &&
							e.toString().toLowerCase().indexOf("write error") < 0)
						DSJUtils.logln(1, "MKVSource, read: "+e.toString()+" "+offset+" "+toRead);
					return -1;
				}
			}
			if(read < 0) return -1;
			return offset;
		}
		
		/**
		 * Reads cluster children one ID byte at a time until size bytes have been consumed
		 * (counted through totalRead), input ends, or a seek sets closing. A negative size keeps
		 * reading until another cluster ID shows up.
		 */
		private void readCluster(int size) {
			int tot = this.totalRead;
			
			DSJUtils.logln(5, "found cluster, length "+size);
			
			this.owner.inCluster = true;
			if(this.owner.fileSource) {
				try {
					DSJUtils.logln(5, "position "+(int)(this.owner.raf.getFilePointer()-12-this.owner.levelOneOffset));
				} catch(Exception e) {}
			}
			while((size < 0 || this.totalRead-tot < size) && this.totalRead != -1 && !this.owner.closing) {
				this.readInto(this.owner.buffer, 0, 1);
				if((this.owner.buffer[0] & 0xff) == 0xBF) { // CRC-32
					int crcSize = this.readElementSize();
					this.readInto(this.owner.buffer, 0, crcSize);
				} else if((this.owner.buffer[0] & 0xff) == 0xE7) { // Time
					// The timecode's size is read as a single byte and decoded with readEBML_int.
					this.readInto(this.owner.buffer, 0, 1);
					int timeSize = DSJUtils.readEBML_int(this.owner.buffer, 0)[0];
					this.readInto(this.owner.buffer, 0, timeSize);
					this.owner.clusterTime = DSJUtils.readInt(this.owner.buffer, 0, timeSize);
					DSJUtils.logln(5, "cluster time: "+this.owner.clusterTime+" "+timeSize);
					// negative cluster time: continue from the running time base
					if(this.owner.clusterTime < 0) {
						if(!this.owner.timeBaseSet) {
							this.owner.timeBaseSet = true;
							if(this.owner.clusterBaseTime < 0) this.owner.clusterBaseTime = 0;
							this.owner.lastClusterTime = this.owner.clusterTime;
							this.owner.clusterTime = this.owner.timeBase;
						}
					} else if(!this.owner.timeBaseSet) {
						this.owner.timeBase = this.owner.clusterTime;
					}
					// The first cluster time becomes the zero point for sample timestamps, unless
					// a seek already set it to a cue time.
					if(this.owner.clusterBaseTime < 0) this.owner.clusterBaseTime = this.owner.clusterTime;
					if(this.owner.timeBaseSet && this.owner.clusterTime != 0) {
						// accumulate the cluster time difference into the time base
						this.owner.timeBase += Math.abs(Math.abs(this.owner.clusterTime)-Math.abs(this.owner.lastClusterTime));
						this.owner.lastClusterTime = this.owner.clusterTime;
						this.owner.clusterTime = this.owner.timeBase;
					}
				} else if((this.owner.buffer[0] & 0xff) == 0xAB) { // PrevSize
					int prevSize = this.readElementSize();
					this.readInto(this.owner.buffer, 0, prevSize);
				} else if((this.owner.buffer[0] & 0xff) == 0xA0) { // Block group
					this.readBlockGroup();
				} else if((this.owner.buffer[0] & 0xff) == 0xa3 || (this.owner.buffer[0] & 0xff)== 0xa1) {       // simple block
					// Blocks (0xa1) and simple blocks (0xa3) are both handed to parseBlock; the
					// flag only changes the log text.
					this.readSimpleBlock((this.owner.buffer[0] & 0xff) == 0xa3);
				} else if((this.owner.buffer[0] & 0xff) == 0x1f) {       // cluster id?
					DSJUtils.logln(7, "prematurely leaving cluster after "+(this.totalRead-tot-1));
					// Reads bytes 1 to 3 after the 0x1f byte; if the four bytes form a cluster ID,
					// the new cluster is read recursively and this call returns, leaving inCluster
					// to the inner call.
					this.readInto(this.owner.buffer, 1, 4);
					if(DSJUtils.findBytes(this.owner.buffer, 0, 8, this.owner.clusterIdBuffer, 4) == 0) {
						this.readCluster(this.readElementSize());
						return;
					}
				}
			}
			this.owner.inCluster = false;
			DSJUtils.logln(7, "leaving cluster after "+(this.totalRead-tot));
		}
		
		/**
		 * Reads block, duration and reference children; durations and references are only logged.
		 * Any other byte is consumed alone and the scan moves on to the next byte.
		 */
		private void readBlockGroup() {
			int size, dur;
			
			size = this.readElementSize();
			int tot = this.totalRead;
			
			DSJUtils.logln(6, "BlockGroup, size: "+size);
			
			while(this.totalRead-tot < size && this.totalRead > 0) {
				this.readInto(this.owner.buffer, 0, 1);
				if((this.owner.buffer[0] & 0xff) == 0xa3 || (this.owner.buffer[0] & 0xff) == 0xa1) {       // simple block
					this.readSimpleBlock((this.owner.buffer[0] & 0xff) == 0xa3);
				} else if((this.owner.buffer[0] & 0xff) == 0x9b) { // block duration
					int elementSize = this.readElementSize();
					this.readInto(this.owner.buffer, 0, elementSize);
					dur = DSJUtils.readInt(this.owner.buffer, 0, elementSize);
					DSJUtils.logln(6, "BlockDuration "+dur);
				} else if((this.owner.buffer[0] & 0xff) == 0xfb) { // block reference
					int elementSize = this.readElementSize();
					this.readInto(this.owner.buffer, 0, elementSize);
					DSJUtils.logln(6, "BlockReference  "+DSJUtils.readEBML_sint(this.owner.buffer, 0));
				}
			}
		}
		
		/**
		 * The whole block is read into owner.buffer before parsing, so parseBlock sees the track
		 * varint at offset 0.
		 */
		private void readSimpleBlock(boolean isSimple) {
			int size = this.readElementSize();
			this.readInto(this.owner.buffer, 0, size);
			DSJUtils.logln(6, (isSimple? "simple " : "")+"block, size: "+size);
			this.parseBlock(this.owner.buffer, 0, size);
		}
	
		
		/**
		 * Reads 4 bytes and returns the first parser index whose header begins at offset 0. A
		 * one-byte void ID (0xec) returns 15200, and the other three bytes already read stay in
		 * the buffer for the void case; otherwise it returns -1.
		 */
		private int readElementId() {
			this.readInto(this.owner.buffer, 0, 4);
			for(int i = 0; i < this.owner.topLevelIds.length; i++) {
				if(this.owner.streamParser.getNextHeaderStart(i, this.owner.buffer, 0, 8) == 0) {
					return i;
				}
			}
			if((this.owner.buffer[0] & 0xff) == 0xec) return 15200;
			return -1;
		}
		/**
		 * Reads the first size byte, then the remaining bytes of the varint into positions 1
		 * onward; for a one-byte varint the second readInto reads nothing.
		 */
		private int readElementSize() {		
			this.readInto(this.owner.buffer, 0, 1);
			this.readInto(this.owner.buffer, 1, DSJUtils.getVIntLength(this.owner.buffer[0]));
			return DSJUtils.readEBML_int(this.owner.buffer, 0)[0];
		}
		/**
		 * A block is laid out as track varint, 16-bit time relative to the cluster, a flags byte
		 * (bit 0x80 keyframe, bits 1 and 2 lacing), an optional lace header, then frame data. Each
		 * frame becomes a sample timed as block time plus cluster time plus i frame durations,
		 * minus clusterBaseTime, plus baseOffset: cluster 10000, base 10000, block time 80 and
		 * frame 1 with vfd 40 give 120.
		 */
		private void parseBlock(byte[] buf, int offset, int len) {
			int[] info = DSJUtils.readEBML_int(buf, 0);
			int ofs = offset+info[1];
	
			short time  = DSJUtils.readShort(buf, ofs);
			ofs += 2;
			int flags = buf[ofs] & 0xff;
			int keyframe = (flags & 0x80) != 0 ? 1 : 0;
			int lacing = (flags & 0x6) >> 1;
			int rlf = 0;
			int numFrames = 1;
			ofs++;
			int start = ofs;
			
			DSJUtils.log(7, "   Sample, track: "+info[0]+", "+(len-ofs)+" databytes at "+ofs+"\n" +
					"   header: ");
			DSJUtils.dump(7, buf, 0, 16);
	
			// Computed before the lace header is consumed, so it includes the lace header bytes.
			int payLoadBytes = len-ofs;
			this.bytesRead += payLoadBytes;
			
			if(lacing > 0)  {
				numFrames = 1+(buf[ofs++] & 0xff);
				if(this.laceSizes.length < numFrames) this.laceSizes = new int[numFrames];
				int tl = 0;
				switch(lacing) {
					case 1: // xiph-style lacing
						for(int i = 0; i < numFrames; i++) this.laceSizes[i] = 0;
						for(int i = 0; i < numFrames-1; i++) {
							// Xiph sizes add bytes until one is below 255: bytes 255 and 44 give
							// 299. The last frame gets the remainder after the lace bytes, the
							// earlier sizes and a further 4.
							do {
								this.laceSizes[i] += buf[ofs] & 0xff;
								rlf++;
							} while((buf[ofs++] & 0xff) == 255);
							tl += this.laceSizes[i];
						}
						this.laceSizes[numFrames-1] = payLoadBytes-rlf-tl-4;
						break;
					case 2: // fixed size lacing
						// Every frame gets an equal share of payLoadBytes.
						for(int i = 0; i < numFrames; i++) this.laceSizes[i] = payLoadBytes/numFrames;
						break;
					case 3: // ebml lacing
						int[] lace = DSJUtils.readEBML_int(buf, ofs);
						ofs += lace[1];
						this.laceSizes[0] = lace[0];
						tl = this.laceSizes[0];
						// After the first absolute size, each size is a signed delta from the
						// previous one: 500 followed by -20 gives 480.
						for(int i = 1; i < numFrames-1; i++) {
							lace = DSJUtils.readEBML_sint(buf, ofs);
							ofs += lace[1];
							this.laceSizes[i] = this.laceSizes[i-1]+lace[0];
							tl += this.laceSizes[i];
						}
						this.laceSizes[numFrames-1] = payLoadBytes-(ofs-start)-tl-4;
						break;
				}
			} else {
				this.laceSizes[0] = payLoadBytes;
			}
			
			if(info[0] == this.owner.videoTrack) {
				// The frame duration is re-measured only when time has grown since a positive
				// previous time: times 40 and 120 over 4 frames give 20 ms per frame.
				if(time > this.lastVideoTime && this.lastVideoTime > 0) {
					this.vfd = time-this.lastVideoTime;
					this.vfd /= numFrames;
				}
				this.lastVideoTime = time;
			} else if(info[0] == this.owner.audioTrack) {
				if(time > this.lastAudioTime && this.lastAudioTime > 0) {
					this.afd = time-this.lastAudioTime;
					this.afd /= numFrames;
				}
				this.lastAudioTime = time;
			} 
			
			for(int i = 0; i < numFrames; i++) {
				// Stops at a negative size or one that runs past the buffer.
				if(this.laceSizes[i] < 0 || ofs < 0 || this.laceSizes[i] > buf.length-ofs) break;
				if(i > 0) keyframe = 0;
				JSampleBuffer sample = null;
				if(info[0] == this.owner.videoTrack) {
					// For MPEG-4 tracks a block without a flags byte is still marked as a keyframe
					// when either of two bit fields near the start of the frame is zero.
					if(this.mpeg4 && flags == 0 && 
							(DSJUtils.getBits(buf, (ofs<<3)+32, 2) == 0 ||
							DSJUtils.getBits(buf, (ofs<<3)+28, 4) == 0)) keyframe = 1;
					this.videoTimestamp = time+this.owner.clusterTime+this.vfd*i;
					this.videoTimestamp -= this.owner.clusterBaseTime;
					this.owner.videoTime = this.owner.baseOffset+this.videoTimestamp;
					// Frames whose time falls below zero are not delivered.
					if(this.owner.videoTime < 0) continue;	
		
					if(this.owner.videoExtra != null)  {
						sample = new JSampleBuffer(this.owner.videoType, this.owner.videoExtra, buf, ofs, ofs+this.laceSizes[i], this.owner.videoTime, this.owner.videoSampleIndex++, 0, keyframe);
					} else sample = new JSampleBuffer(this.owner.videoType, buf, ofs, ofs+this.laceSizes[i], this.owner.videoTime, this.owner.videoSampleIndex++, 0, keyframe);
					DSJUtils.logln(5, "creating video sample "+ofs+" "+this.laceSizes[i]+" flags: "+flags+" time "+videoTimestamp+" lacing "+lacing);
					DSJUtils.dump(7, (keyframe == 1 ? "keyframe " : ""), sample.getSample(), 0, 16);
					// Video is delivered only once every expected filter exists; pending samples
					// are flushed first to keep the order. delay becomes the mean of the latest
					// putSample results per stream.
					if(this.owner.videoSource != null && ((MKVSource)this.owner).builtChannels >= this.owner.expectedStreams) {
						if(this.owner.pendingSamples.size() > 0) this.flushPendingSamples();
						this.owner.pendingVideo = this.owner.videoSource.putSample(sample);
						this.owner.tracksReady = true;		
						this.delay = (this.owner.pendingVideo + this.owner.pendingAudio)/this.owner.expectedStreams;
					} else {
						this.owner.pendingSamples.add(sample);
						this.owner.pendingVideo++;
					}
				} else if(info[0] == this.owner.audioTrack) {
					this.audioTimestamp = time+this.owner.clusterTime+this.afd*i;
					this.audioTimestamp -= this.owner.clusterBaseTime;
					this.owner.audioTime = this.owner.baseOffset+this.audioTimestamp;
					if(this.owner.audioTime < 0) continue;	
					
					if(this.owner.audioExtra != null) {
						sample = new JSampleBuffer(this.owner.audioType, this.owner.audioExtra, buf, ofs, ofs+this.laceSizes[i], this.owner.audioTime, this.owner.audioSampleIndex++, 0, keyframe);
					} else sample = new JSampleBuffer(this.owner.audioType, buf, ofs, ofs+this.laceSizes[i], this.owner.audioTime, this.owner.audioSampleIndex++, 0, keyframe);
					DSJUtils.logln(5, "   creating audio sample "+ofs+" "+this.laceSizes[i]+" flags: "+flags+" time "+audioTimestamp+" lacing "+lacing);
					DSJUtils.dump(7, sample.getSample(), 0, 16);
					// Audio goes straight to its filter only while nothing is pending, so it never
					// overtakes queued samples.
					if(this.owner.audioSource != null && ((MKVSource)this.owner).builtChannels >= this.owner.expectedStreams && this.owner.pendingSamples.size() <= 0) {
						this.owner.pendingAudio = this.owner.audioSource.putSample(sample);
						this.owner.tracksReady = true;
						this.delay = (this.owner.pendingVideo + this.owner.pendingAudio)/this.owner.expectedStreams;
					} else {
						this.owner.pendingSamples.add(sample);
						this.owner.pendingAudio++;
					}
				} else if(info[0] == this.owner.defaultSubtitleTrack) {
					try {
						// Subtitle frames of the default track are copied and dispatched at once
						// as event 151.
						this.owner.attachmentBuffer = new byte[this.laceSizes[i]];
						System.arraycopy(buf, ofs, this.owner.attachmentBuffer, 0, this.laceSizes[i]);
						this.owner.dispatchEvent(new byte[][]{this.owner.attachmentBuffer}, 151);
					} catch(Exception e) {}
				} else {
					DSJUtils.logln(5, "MKVSource - unknown / inactive track, ID: "+info[0]);
				}
				if(this.owner.fileSource) {
					// Only file input is paced, by min(20, delay/numFrames) ms per frame.
					try {Thread.currentThread().sleep(Math.min(20, this.delay/numFrames));} catch(InterruptedException e) {}
				}
				ofs += this.laceSizes[i];
			}
		}
		
		/**
		 * Drains the queue in insertion order, routing each sample by its major type.
		 */
		private void flushPendingSamples() {
			while(this.owner.pendingSamples.size() > 0) {
				JSampleBuffer sample = (JSampleBuffer)this.owner.pendingSamples.remove(0);
				if(sample.getMediaType().getMajorType() == 0) this.owner.videoSource.putSample(sample);
				else if(sample.getMediaType().getMajorType() == 1) this.owner.audioSource.putSample(sample);
			}
		}
		/**
		 * Maps the track's codec ID to a subtype, builds a DSMediaType with format block and size
		 * or rate, and stores it as the owner's video or audio type. For video and audio it counts
		 * an expected stream and starts a thread that creates the matching filter. Subtitle and
		 * unsupported track types return before that step.
		 */
		private void parseTrack(byte[] buf) throws Exception {
			int track, type;
			DSMediaType mt;
			String codecId;
			long subType = 0;
			int profile = 2, sbrFactor = 1;
			
			track = this.owner.streamParser.parseInt(15100, buf, 0, buf.length, 15150);
			type = this.owner.streamParser.parseInt(15100, buf, 0, buf.length, 15152);
			mt = new DSMediaType();
			if(DSEnvironment.getDebugLevel() > 3) this.owner.streamParser.parseInt(15100, buf, 0, buf.length, -1);
			codecId = this.owner.streamParser.parseString(15100, buf, 0, buf.length, 15165); 
			
			// The exception leaves through the tracks case in run, whose catch closes the source.
			if(codecId == null) throw new DSJException("MKVSource - no codec ID", -39);
			DSJUtils.logln(7, "MKV - codecID: "+codecId);
			// Vorbis and VP8 are also matched by substring, so any ID containing those words maps
			// to them; an ID matching no branch keeps subType 0.
			if(codecId.equalsIgnoreCase("A_VORBIS") || codecId.toUpperCase().indexOf("VORBIS") != -1) subType = 1398759263L;
			else if(codecId.equalsIgnoreCase("V_VP8") || codecId.toUpperCase().indexOf("VP8") != -1) subType = 1599492222L;
			else if(codecId.equalsIgnoreCase("A_AC3")) subType = 0x2000;
			else if(codecId.equalsIgnoreCase("V_MPEG4/ISO/AVC")) subType = DSJUtils.subTypeFromFCC("AVC1");
			else if(codecId.indexOf("A_AAC") != -1) {
				subType = 0xff;
				if(codecId.equalsIgnoreCase("A_AAC/MPEG4/LC/SBR") || codecId.equalsIgnoreCase("A_AAC/MPEG2/LC/SBR")) {
					profile = 2;
					sbrFactor = 2;
				} else if(codecId.equalsIgnoreCase("A_AAC/MPEG4/LC") || codecId.equalsIgnoreCase("A_AAC/MPEG2/LC")) {
					profile = 2;
				} else if(codecId.equalsIgnoreCase("A_AAC/MPEG4/MAIN") || codecId.equalsIgnoreCase("A_AAC/MPEG2/MAIN")) {
					profile = 1;
				}
			} else if(codecId.equalsIgnoreCase("A_MPEG/L1")) subType  = 0x67;
			else if(codecId.equalsIgnoreCase("A_MPEG/L2"))  subType = 0x68;
			else if(codecId.equalsIgnoreCase("A_MPEG/L3"))  subType = 0x55;
			else if(codecId.equalsIgnoreCase("A_PCM/INT/LIT") || codecId.equalsIgnoreCase("A_PCM/INT/BIG")) subType = 100;
			else if(codecId.equalsIgnoreCase("V_MPEG1")) subType = 0x2c;
			else if(codecId.equalsIgnoreCase("V_THEORA")) subType = 0xfb;
			else if(codecId.equalsIgnoreCase("V_MPEG4/ISO/AP") || codecId.equalsIgnoreCase("V_MPEG4/ISO/ASP") || codecId.equalsIgnoreCase("V_MPEG4/ISO/SP")) {
				subType = 0x82;
				this.mpeg4 = true;
			} else if(codecId.equalsIgnoreCase("V_MS/VFW/FOURCC")) subType = -2;
			
			// media subtype derived from the codec id
			int mediaSubType = subType == 1398759263L ? -1926246133 : subType == 1599492222L ? 808996950 : subType == 1598112627L ? 8192 : (int)subType;
			
			switch(type) {
				case 1: // video
					this.owner.videoTrack = track;
					mt.setMajorType(0);
					mt.setSubType(mediaSubType);
					mt.setFormatType(subType == DSJUtils.subTypeFromFCC("AVC1")? 3 : 0);
					int channels = 0; 
					this.owner.streamParser.parseInt(15100, buf, 0, buf.length, 15156);
					int width  = this.owner.streamParser.parseInt(15100, buf, 0, buf.length, 15181);
					int height = this.owner.streamParser.parseInt(15100, buf, 0, buf.length, 15182);
					try {
						int rwidth = this.owner.streamParser.parseInt(15100, buf, 0, buf.length, 15187);
						int rheight = this.owner.streamParser.parseInt(15100, buf, 0, buf.length, 15188);
						// When a VP8 track's display width differs from its coded width, a 16-byte
						// format block carries the display size at bytes 12 and 14.
						if(rwidth > 0 && rwidth != width && subType == 1599492222L) {
							byte[] tmpFormat = new byte[16];
							DSJUtils.writeShort((short)rwidth, tmpFormat, 12);
							DSJUtils.writeShort((short)rheight, tmpFormat, 14);
							mt.setFormatBlock(tmpFormat);
						}
					} catch(Exception e) {}
					
					float fps = this.owner.streamParser.parseFloat(15100, buf, 0, buf.length, 15193);
					// A missing (NaN) or implausible rate of 1 fps or less is replaced by 25.
					mt.configureVideoType(width, height, 0, new Float(fps).isNaN() | fps <= 1? 25 : fps); //---- assume 25 fps if no frame rate is given
					byte[] tmp;
					if((tmp = this.owner.streamParser.getHeader(15166, buf, 0, buf.length)) != null) {
						DSJUtils.dump(4, "codec private ", tmp);
						byte[] b = null;
						boolean h264 = false;
						if(mediaSubType == DSJUtils.subTypeFromFCC("AVC1")) {
							// Reads the SPS length from bytes 6 and 7 (plus 2 for the length field
							// itself); the PPS count byte follows the SPS and is skipped when it
							// is 1. With SPS length 25: spsLen 27, ppsOff 33 then 34, a 4-byte PPS
							// gives ppsLen 6 and a 55-byte block.
							int spsLen = 2+((tmp[6] & 0xff) << 8)+(tmp[7] & 0xff);
							int ppsOff = spsLen+6;
							if(tmp[ppsOff] == 1) ppsOff++;
							int ppsLen = 2+((tmp[ppsOff] & 0xff) << 8)+(tmp[ppsOff+1] & 0xff);
							b = new byte[spsLen+22+ppsLen];
							// Layout after 16 leading bytes: the first 6 codec-private bytes, then
							// the length-prefixed SPS, then the length-prefixed PPS.
							System.arraycopy(tmp, 0, b, 16, 6);
							System.arraycopy(tmp, 6, b, 22, spsLen);
							System.arraycopy(tmp, ppsOff, b, spsLen+22, ppsLen);
							mt.setFormatBlock(b);
						} else if(mediaSubType >= 0) {
				            // Other codecs get their codec private data after 16 leading bytes.
				            b = new byte[tmp.length+16];
				            System.arraycopy(tmp, 0, b, 16, tmp.length);
				            mt.setFormatBlock(b);
						} else if(mediaSubType == -2) {
							// For V_MS/VFW/FOURCC the codec private data is a bitmap info header,
							// whose compression fourcc at byte 16 becomes the subtype.
							mt.setSubType(DSJUtils.readInt_LE(tmp, 16));
							mt.setBitDepth(24);
							
							this.mpeg4 = mt.getSubType() == DSJUtils.subTypeFromFCC("MP4V", true) || mt.getSubType() == DSJUtils.subTypeFromFCC("mp4v", true) ||
											mt.getSubType() == DSJUtils.subTypeFromFCC("DX50", true) || mt.getSubType() == DSJUtils.subTypeFromFCC("XviD", true) ||
											mt.getSubType() == DSJUtils.subTypeFromFCC("xvid", true) ||  mt.getSubType()== DSJUtils.subTypeFromFCC("Div3", true) ||
											mt.getSubType() == DSJUtils.subTypeFromFCC("DX40", true);
							if(mt.getSubType() == DSJUtils.subTypeFromFCC("H264", false) || mt.getSubType() == DSJUtils.subTypeFromFCC("h264", false) ||
									mt.getSubType() == DSJUtils.subTypeFromFCC("AVC1", false) || mt.getSubType() == DSJUtils.subTypeFromFCC("avc1", false)) {
								mt.setFormatType(3);
								h264 = true;
							}
							if(mt.getSubType() == 826496599) mt.setFormatType(1);
							else if(this.mpeg4) mt.setFormatType(3);
							// Data after the 40-byte header is copied after 16 leading bytes; for
							// three H.264 subtype values byte 15 is then set to 2 or 1.
							if(tmp.length > 40) {
								b = new byte[tmp.length-40+16];
								System.arraycopy(tmp, 40, b, 16, tmp.length-40);
								mt.setFormatBlock(b);

								if(h264) switch(mt.getSubType()) {
									case -1926401589: b[15] = 2; break;
									case 826496577:
									case 828601953: b[15] = 1; break;
									default: break;
								}
							}
						}
					}
					try {
						// When field 15207 equals 3, the object from field 15208 is kept and
						// passed with every video sample.
						if(this.owner.streamParser.parseInt(15100, buf, 0, buf.length, 15207) == 3)  {
							this.owner.videoExtra = (byte[])this.owner.streamParser.parseObject(15100, buf, 0, buf.length, 15208);
						}
					} catch(Exception e) {}
					this.owner.videoType = mt.copy();
					break;
				case 2: // audio
					// audioTrack starts at 0 and track numbers are positive, so the first audio
					// entry is kept and later ones return without counting a stream.
					if(this.owner.audioTrack > 0) return; // only the first audio track is used
					this.owner.audioTrack = track;
					mt.setMajorType(1);
					mt.setSubType(mediaSubType);
					mt.setFormatType(subType == 1398759263L? -1284632449 : 0);

					this.owner.streamParser.parseInt(15100, buf, 0, buf.length, 15156);
					this.owner.streamParser.parseInt(15100, buf, 0, buf.length, 15154);
					float freq = this.owner.streamParser.parseFloat(15100, buf, 0, buf.length, 15195);
					int chans = this.owner.streamParser.parseInt(15100, buf, 0, buf.length, 15197);
					
					// The rate is multiplied by sbrFactor, so an SBR track at 24000 Hz is
					// configured as 48000 Hz; 16 bits per sample is assumed.
					mt.configureAudioType((int)freq*sbrFactor, 16, chans, 0);
					
					if((tmp = this.owner.streamParser.getHeader(15166, buf, 0, buf.length)) != null) {
						if(subType == 1398759263L) {
							// Vorbis: two header sizes at 0 and 4, remaining size at 8, header data from 12
							byte[] d = new byte[12+((tmp.length-3))];
							d[0] = tmp[1];
							d[4] = tmp[2];
							d[8] = (byte)(tmp.length-3-(d[0] &0xff)-(d[4] & 0xff));
							d[9] = (byte)((tmp.length-3-(d[0] & 0xff)-(d[4] & 0xff)) >> 8);
							System.arraycopy(tmp, 3, d, 12, tmp.length-3);
							mt.setFormatBlock(d);
                        } else mt.setFormatBlock(tmp);
					}
					// Replaces any earlier block with a 2-byte AAC config: 5 bits of profile, 4
					// bits of rate index, then the channel count. Profile 2, index 4 and 2
					// channels give 0x12 0x10; a rate not in the table uses index 0, and the
					// lookup uses the rate before the SBR factor.
					if(mediaSubType == 0xff) { // configure AAC
						int rate = 0;
						for(int i = 0; i < DSConstants.AACSampleRates.length; i++) {
							if(freq == DSConstants.AACSampleRates[i]) {
								rate = i;
								break;
							}
						}
						byte[] inf = new byte[2];
						inf[0] = (byte)((profile << 3) | (rate >> 1));
						inf[1] = (byte)(((rate & 1) << 7) | (chans << 3));
						mt.setFormatBlock(inf);
						BitstreamParser.createForType(5).parseInt(2, inf, 0, 2, -1);
					}
					try {
						if(this.owner.streamParser.parseInt(15100, buf, 0, buf.length, 15207) == 3)  {
							this.owner.audioExtra = (byte[])this.owner.streamParser.parseObject(15100, buf, 0, buf.length, 15208);
						}
					} catch(Exception e) {}
					this.owner.audioType = mt.copy();
					break;
				case 0x11: // subtitle
					// Subtitle tracks are not counted in expectedStreams, so createGraph never
					// waits for them.
					if(this.owner.subtitleIndex < this.owner.subtitleTracks.length) {
						this.owner.subtitleTracks[this.owner.subtitleIndex++][0] = track;
					}
					
					try {
						String lang = this.owner.streamParser.parseString(15100, buf, 0, buf.length, 15164);
						// A track without a language counts as "eng"; each English or forced track
						// replaces the previous default, so the last such track wins.
						if(lang == null) lang = "eng";
						String name = this.owner.streamParser.parseString(15100, buf, 0, buf.length, 15163);
						DSJUtils.logln(5, "subtitles "+codecId+", "+lang+", "+name);
						boolean forced =  this.owner.streamParser.parseInt(15100, buf, 0, buf.length, 15154) == 1;
						if(lang.equalsIgnoreCase("eng") || forced) {
							this.owner.defaultSubtitleTrack = track;
							DSJUtils.logln(5, "default subtitle track: "+this.owner.defaultSubtitleTrack);
						}
					} catch(Exception e) {}
					
					return;
				default:
					DSJUtils.logln(3, "unsupported track type "+type);
					return;
			}
			// Incremented before the filter thread starts, so createGraph waits for the filter
			// that thread creates.
			this.owner.expectedStreams++;
			
			// dispatch matching filter creation
			new Thread(new Runnable() {
				private final StreamReader reader;
				private final DSMediaType mediaType;
				{
					this.reader = StreamReader.this;
					this.mediaType = mt;
				}
				public final void run() {
					// Filter creation runs off the reader thread because createSourceFilter can
					// block for up to 4 s waiting for the graph.
					try {Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
					this.reader.owner.createSourceFilter(this.mediaType);
				}
			}).start();
		}

		/**
		 * Scans for Seek entries (0x4d 0xbb), each with an ID (0x53 0xab) and a position (0x53
		 * 0xac), and stops at the first missing part or an ID size that does not fit. For files
		 * with followUp, it then reads cues and nested seek heads at the listed positions and
		 * returns the file pointer to where reading left off.
		 */
		private void parseSeekHead(byte[] buf, int start, int len, boolean followUp) {
			int[] off;
			int pos;
			SeekEntry se;
			byte[] b = null;
			
			DSJUtils.dump(7, "parsing seekhead", buf, 0, len);
			if(this.owner.seekEntries == null) this.owner.seekEntries = new Vector();
			while(start < len && (pos = DSJUtils.findBytes(buf, start, len, new byte[]{0x4d, (byte)0xbb}, 2)) >= 0) {
				start = pos+2+DSJUtils.readEBML_int(buf, pos+2)[1];
				if((pos = DSJUtils.findBytes(buf, start, len, new byte[]{0x53, (byte)0xab}, 2)) < 0) break;
				off = DSJUtils.readEBML_int(buf, pos+2);
				start = off[1]+pos+2;
				// Rejects an ID size that would run past the bytes actually in the buffer.
				if(off[0] < 0 || off[0] > Math.min(len, buf.length)-start) break;
				b = new byte[off[0]];
				System.arraycopy(buf, start, b, 0, off[0]);
				start += off[0];
				if((pos = DSJUtils.findBytes(buf, start, len, new byte[]{0x53, (byte)0xac}, 2)) < 0) break;
				off = DSJUtils.readEBML_int(buf, pos+2);
				start = off[1]+pos+2;
				int ofs = DSJUtils.readInt(buf, start, off[0]);
				start += off[0];
				this.owner.seekEntries.add(this.owner.new SeekEntry(b, ofs));
			}
			if(this.owner.fileSource && followUp) {
				// Saved only once: it is the point that the main loop resumes from, and the retry
				// target when no cluster has been found yet.
				try {if(this.owner.seekStartOffset < 0)  this.owner.seekStartOffset = (int)this.owner.raf.getFilePointer();} catch(IOException ioe) {}
				for(int i = 0; i < this.owner.seekEntries.size(); i++) {
					// Only entries positioned beyond start+len are followed; a nested seek head is
					// parsed with followUp false, so its own entries are not followed and the
					// return seek stays with this call.
					if((se = (SeekEntry)this.owner.seekEntries.get(i)).position  > (start+len)) {
						try {
							this.owner.raf.seek(this.owner.levelOneOffset+se.position);
						} catch(IOException ioe) {
							ioe.printStackTrace();
							continue;
						}
						int type = this.readElementId();
						if(type == 6) {
							int size = this.readElementSize();
							this.owner.timeOffset = this.readInto(this.owner.buffer, 0, size);
							DSJUtils.logln(7, "cues, size "+size);
							this.owner.seekRetry = true;
							if(this.owner.cuePoints == null) {
								try {
									this.parseCues(this.owner.buffer, 0, size);
								} catch(Exception e) {}
							}
						} else if(type == 2) {
							this.owner.seekRetry = true;
							int size = this.readElementSize();
							DSJUtils.logln(7, "another seekhead, size "+size);
							this.owner.timeOffset = this.readInto(this.owner.buffer, 0, size);
							try {
								this.parseSeekHead(this.owner.buffer, 0, size, false);
							} catch(Exception e) {}
						}
					}
				}
				// Restores the position so the top-level loop continues from where the seek head
				// ended.
				try {this.owner.raf.seek(this.owner.seekStartOffset);} catch(IOException ioe) {ioe.printStackTrace();}
			}
		}
		
		/**
		 * Scans cue points (0xBB) for time (0xb3), then track positions (0xb7) with track (0xf7)
		 * and cluster position (0xf1); the scan ends at the first missing ID. Cues are stored in
		 * buffer order, which findCuePoint walks to find the first later time.
		 */
		private void parseCues(byte[] buf, int start, int len) {
			int[] off, track;
			if(this.owner.cuePoints == null) this.owner.cuePoints = new Vector();
			while(start < len && (start = DSJUtils.findBytes(buf, start, len, new byte[]{(byte)0xBB}, 1)) >= 0) {
				start += 1+DSJUtils.readEBML_int(buf, start+1)[1];
				if((start = DSJUtils.findBytes(buf, start, len, new byte[]{(byte)0xb3}, 1)) < 0) break;
				off = DSJUtils.readEBML_int(buf, start+1);
				start = off[1]+start+1;
				int time = DSJUtils.readInt(buf, start, off[0]);
				if((start = DSJUtils.findBytes(buf, start+off[0], len, new byte[]{(byte)0xb7}, 1)) < 0) break;
				if((start = DSJUtils.findBytes(buf, start+1+DSJUtils.readEBML_int(buf, start+1)[1], len, new byte[]{(byte)0xf7}, 1)) < 0) break;
				track = DSJUtils.readEBML_int(buf, start+1);
				start = track[1]+start+1;
				int tr = DSJUtils.readInt(buf, start, track[0]);
				if((start = DSJUtils.findBytes(buf, start+track[0], len, new byte[]{(byte)0xf1}, 1)) < 0) break;
				off = DSJUtils.readEBML_int(buf, start+1);
				start = off[1]+start+1;
				int ofs = DSJUtils.readInt(buf, start, off[0]);
				start += off[0];
				this.owner.cuePoints.add(this.owner.new CuePoint(time, tr, ofs));
			}
		}
	}
	/**
	 * Holds a SeekID's raw bytes and its position relative to levelOneOffset.
	 */
	private final class SeekEntry {
		private byte[] data;
		private int position;
		private SeekEntry(byte[] data, int position) {
			this.data = data;
			this.position = position;
			DSJUtils.log(7, "SeekEntry: ");
			for(int i = 0; i < data.length; i++) {
				DSJUtils.log(7, DSJUtils.hex(data[i]));
			}
			DSJUtils.logln(7, ", pos.:"+position);
		}
	}
	/**
	 * Holds a cue's time, its track and a cluster position relative to levelOneOffset, which
	 * SeekTask adds to reach the cluster.
	 */
	private final class CuePoint {
		private int time, track, position;
		private CuePoint(int timeCode, int tr, int pos) {
			this.time = timeCode;
			this.track = tr;
			this.position = pos;
			DSJUtils.logln(7, this.toString());
		}
		public final String toString() {
			return "Cue: "+this.time+", track "+this.track+", pos.:"+this.position;
		}
	}
}

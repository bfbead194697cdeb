/*
 * Reads an FLV stream from a local file or an HTTP URL, splits it into tags on a background reader
 * thread, and feeds the tag bodies as samples to compressed source filters inside a DSGraph. The
 * constructor opens the stream, starts a StreamReader and waits until the first tags have yielded
 * the video size. createGraph then adds any renderers, waits for the filter-building threads
 * started from sendSample, and collects the filters they made. Seeking runs through SeekTask on a
 * timer: local files reposition the RandomAccessFile through seekTo, while remote streams either
 * flush to a keyframe already loaded or reconnect with a start query and a new StreamReader that
 * resyncs under readerState 3. Fields such as tagLength, bufferedBytes, frameBuffer, closing and
 * readerState are read and written by both the reader thread and the seek task, so the order of
 * their updates matters.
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
import de.rennotro.dsj.src.rtmp.AMF;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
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
 * Reader for FLV streams
 */
public class FLVSource extends NetworkSource {
	/**
	 * Sent as the User-Agent header on the first request and on every reconnect after a seek; the
	 * constructor replaces it with an agentName-prefixed form when agentName is non-empty.
	 */
	private String userAgent;
	private boolean endOfStream;
	/**
	 * Raised by SeekTask just before a resync reader starts. While it is true, the tag loop does
	 * not read a new 15-byte window; it consumes the header that the resync branch already parsed
	 * and then clears the flag.
	 */
	private boolean seekInProgress;	
	/**
	 * Set by the local-file seek through requestSeek(true). SeekTask spins until sendSample clears
	 * it, either on a video sample whose first byte has upper nibble 1 or on an audio sample when
	 * no video type exists.
	 */
	private boolean seekPending;
	private boolean localFile;
	private RandomAccessFile randomAccessFile;
	/**
	 * Holds the body of the tag being assembled and is handed directly to each JSampleBuffer. It
	 * is allocated after initial sync and only ever grows, through ensureFrameBufferCapacity or
	 * the video-area check in sendSample.
	 */
	private byte[] frameBuffer;
	private int frameBufferSize;
	/**
	 * Doubles as the reader's running flag through isRunning and setRunning. Every reader loop
	 * tests it, closeSource clears it first so readers wind down, and each new StreamReader sets
	 * it again.
	 */
	private boolean started;
	/**
	 * Set only at the end of createGraph. Until then sendSample leaves queued samples in
	 * pendingSamples, and the tag loop idles whenever both media types are known.
	 */
	private boolean ready2;
    private boolean dumpEnabled;
    private FileOutputStream dumpStream;
    private boolean debugEnabled;
    private InputStream inputStream;
    private HttpURLConnection connection;
    private int tagLength;
    /**
     * Filled from the header field parsed under 12010, which both sendSample overloads treat as
     * the tag type (0x08, 0x09 or 0x12) rather than as a time.
     */
    private int tagTimestamp;
    /**
     * The low and high extra fields are combined as high<<24 | low and passed to sendSample, where
     * the result becomes the JSampleBuffer time and feeds the frame-time averaging.
     */
    private int tagExtraLow;
    private int tagExtraHigh;
    /**
     * Count of bytes already placed for the current header window or tag body; the read loops keep
     * reading until it reaches 15 or tagLength.
     */
    private int bufferedBytes;
    /**
     * Stream offset reached by the reader; seekTo reloads it from the file pointer, and the resync
     * branch advances it by every byte it skips.
     */
    private int readPosition;
    private URL url;
    private BitstreamParser parser;
    private Source sourceOwner;
    /**
     * Incremented once per media type when its first tag is seen; createGraph waits until
     * builtChannels2 reaches this count.
     */
    private int expectedChannels;
    /**
     * Incremented by each filter-building thread from startSourceFilter once its filter is in
     * pendingFilters.
     */
    private int builtChannels2;
    
    /**
     * Opens the stream, starts the reader thread and blocks until the first tags have revealed the
     * video size. A query such as ?start=12.5 yields seekStartMs 12500, and ?start=3000 yields
     * 3000. The query is then stripped from url so that reconnects can append their own. A parse
     * error leaves both seekStartMs and url unchanged.
     */
    public FLVSource(URL url, int options, PropertyChangeListener pcl) throws Exception {
		userAgent = "dsj_FLVSource ("+DSEnvironment.getJarVersion()+")";
		debugEnabled = DSEnvironment.getDebugLevel()>2;
		videoWidth = -1;
		videoHeight = -1;
		frameBufferSize = 65536;	
		this.pcl = pcl;
		this.url = url;
		path = this.url.toString();
		type = 10;
		sendEvent(1);
		DSJUtils.logln(2, "opening: "+this.url);
		if(this.url.getQuery()!=null) {
			String q = url.getQuery();
			try {
				// attempt decoding start-position attribute
				if(q.toLowerCase().indexOf("start=")!=-1)
					q = q.substring(q.indexOf("=")+1);		
				// The text after the first '=' is read as seconds when it contains a dot,
				// multiplied by 1000 and truncated.
				if(q.indexOf(".")!=-1) {
					seekStartMs = (int)(new Float(q).floatValue()*1000);
				} else
					seekStartMs = new Integer(q).intValue(); // in milliseconds
				this.url = new URL(url.toString().substring(0, url.toString().indexOf("?")));
			} catch (Exception e) {}
		}		 
		// The same parser serves the reader, parseMetaData and seekTo for all header and field
		// parsing.
		parser = BitstreamParser.createForType(12);
		if(this.url.getProtocol().equalsIgnoreCase("file")) {
			minBufferTime = 1000;
			localFile = true;
			// Local data is read mostly through the RandomAccessFile, which seekTo can reposition;
			// the FileInputStream backs only the reader's stream reads, and closeSource closes
			// both.
			randomAccessFile = new RandomAccessFile(this.url.getPath(), "r");
			inputStream = new FileInputStream(new File(this.url.getPath()));
		} else if(this.url.getProtocol().equalsIgnoreCase("http")) {
			// Remote streams get a larger minimum buffer time of 2000 ms unless the host is a
			// local address.
			minBufferTime = (isLocalAddress(url.getHost())) ? 1000 : 2000;
			connection = openHttpConnection(this.url);
			if(agentName.length()>0) userAgent = agentName+" (dsj_FLVSource "+DSEnvironment.getJarVersion()+")";
			connection.setRequestProperty("x-flash-version", "10,0,12,36");
			connection.setRequestProperty("User-Agent", userAgent);
			connection.setRequestProperty("Connection", "Keep-Alive");
			inputStream = connection.getInputStream();		
			// Any status other than 200 disconnects and aborts construction with error code 1.
			int response = connection.getResponseCode();
			if(response!=HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new DSJException("Http connection failure: "+response+" "+connection.getResponseMessage(), 1);
			} else {
				// process return header
				try {
					Map headerMap = connection.getHeaderFields();	
					String mime = "";
					// Header index 0 is the status line, whose key is null, so the name checks
					// start at index 1. The MIME type is appended to serverInfo only when a Server
					// header was also found.
					for(int n=0;n<headerMap.size(); n++) {
						DSJUtils.logln(3, connection.getHeaderFieldKey(n)+": "+connection.getHeaderField(n));
						if(n>0 && connection.getHeaderFieldKey(n).indexOf("Server")!=-1) {
							serverInfo = connection.getHeaderField(n);
						} else if(n>0 && connection.getHeaderFieldKey(n).indexOf("Content-Type")!=-1) {
							mime = ", MIME: "+connection.getHeaderField(n);
						}
					}
					if(serverInfo!=null && serverInfo.length()>0 && mime.length()>0) {
						serverInfo += mime;
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}		    	
			}
		} else throw new DSJException("FLVSource, unsupported protocol: "+this.url.getProtocol(), -4);
		
		// Handed to every filter that startSourceFilter inserts, as that filter's source.
		sourceOwner = this;

		sendEvent(2);
        
        // Option bit 0x100 on a remote stream enables dump mode. The reader copies the raw stream,
        // from the located header onward, into a file in the working directory named after the
        // last path segment, then closes the source. The constructor therefore returns without
        // waiting, and createGraph returns null.
        if(!localFile && (options & 0x100)!=0) {
	        dumpEnabled = true;
	        // The path segment keeps its leading slash, so for a path ending in /clip.flv the file
	        // name becomes .//clip.flv.
	        dumpStream = new FileOutputStream("./"+this.url.getPath().substring(this.url.getPath().lastIndexOf("/")));
        }
	    
		// The reader must be running before the wait below, because only its first 0x09 tag,
		// handled in sendSample, sets videoWidth and videoHeight.
		reader = new StreamReader(inputStream);
		new Thread(reader).start();
		
		// The loop below polls once a second for up to TIMEOUT/2 ms and stops as soon as either
		// dimension is set. If started has been cleared meanwhile, for instance because the reader
		// closed the source on bad data, it fails at once with code -952.
		if(dumpEnabled) return;
		
		// allow source and demuxer to prepare
		while((videoWidth < 0 && videoHeight < 0) && waitedMs<TIMEOUT/2) {
			try {
				Thread.currentThread().sleep(1000);
			} catch (InterruptedException ie) {}
			if(!started) throw new DSJException("FLVSource: unexpected http return: "+serverName, -952);
			waitedMs += 1000;
		}
		// A dimension still not above zero means no usable video header arrived in time, so the
		// reader is told to stop through started and construction fails.
		if(videoWidth<=0 || videoHeight<=0) {
			started = false;			
			throw new Exception("FLVSource: could not read format");
		} else if(waitedMs>=TIMEOUT) {
			started = false;
			throw new Exception("FLVSource: connection-timeout "+TIMEOUT);
		}
    }
	
	/**
	 * Acts only once, since it returns when started is already false; clearing started first makes
	 * every reader loop exit at its next test. Each filter is shut down separately so that one
	 * failure does not skip the rest. Then the streams close and event 12 is sent; any other
	 * exception ends the method silently.
	 */
	public void closeSource(boolean sync) {
		if(!started) return;
		try {
			started = false;
			for(int i=0; i<filters.length; i++) {
				try {
					filters[i].shutDown(true);
				} catch (Exception e){}
			}
			inputStream.close();
			if(localFile) randomAccessFile.close();
			DSJUtils.logln(2, "FLVSource - closed");
			sendEvent(12);
		} catch (Exception e) {}
	}
	
	/**
	 * Seeking needs ready, which parseMetaData sets only after reading both keyframe times and
	 * file positions. A pending SeekTask is cancelled and the new one starts after 500 ms, so a
	 * burst of calls performs only the last target.
	 */
	public void setSourceTime(int ms) {
		if(!ready) throw new DSJException("FLVSource - can't seek", -4);
		if(timerTask!=null) {
			timerTask.cancel();
			timerTask = null;
		}
		timerTask = new SeekTask(ms);
		try {
			scheduleTask(timerTask, 500, -1);	
		} catch (Exception e){}   
	}
	
	public DSGraph createGraph(int graphID) {
        return createGraph(graphID, null, null);
	}
	
	/**
	 * Returns the graph holding the source filters and any renderers, or null in dump mode or when
	 * the source closed meanwhile. It must run after the constructor, because the filters are
	 * created from the reader thread and handed over through pendingFilters.
	 */
	public DSGraph createGraph(int graphID, DSFilterInfo videoRendererInfo, DSFilterInfo audioRendererInfo) {
		int n = 0;
		if(dumpEnabled) return null;
		
    	// A graph the filter threads already made holds their filters, so it is kept.
    	if(graph == null) graph = DSGraph.createFilterGraph(graphID, pcl);
    	else if(pcl != null) graph.addPropertyChangeListener(pcl);
		
    	// A renderer that fails to insert posts an event instead of aborting, so the graph can
    	// still be built without it.
    	if(videoRendererInfo != null && !videoRendererInfo.getName().equalsIgnoreCase("none")) {
			try {
    			graph.addFilterToGraph(videoRendererInfo);
			} catch(Exception e) {
				postEvent(-12, 12);
			}
    	}
    	if(audioRendererInfo != null && !audioRendererInfo.getName().equalsIgnoreCase("none")) { 
			try {
    			graph.addFilterToGraph(audioRendererInfo);
			} catch(Exception e) {
				postEvent(-12, 12);
			}
    	}
    	
    	// wait for the source filters to be built
        while(expectedChannels<=0 || builtChannels2<expectedChannels) {
			try{
				Thread.currentThread().sleep(100);
	            // Sleeps in 100 ms steps until every announced channel is built. waitedMillis
	            // keeps its total across calls, and once it passes TIMEOUT the loop logs how many
	            // channels exist and stops waiting. With no channel announced it waits the full
	            // timeout.
	            if((waitedMillis+=100)<=TIMEOUT) continue;
                DSJUtils.logln(1, "FLVSource: only "+builtChannels2+" of "+expectedChannels+" ch. built!");
	        } catch(Exception e){
	        	continue;
	        }
            break;
        }
    	
    	// No stream at all is fatal: the source is closed and the graph disposed before throwing.
    	if(expectedChannels==0 || builtChannels2==0) {
    		closeSource(true);
    		graph.dispose();
    		throw new DSJException("FLVSource could not resolve streams", -1);
    	}
		 
		if(!started) return null;
		
    	// Filters leave pendingFilters in build order; n stays 0 because each remove shifts the
    	// list down. Major type 0 becomes the video source and major type 1 the audio source.
    	filters = new CompressedJavaSource[builtChannels2];
    	for(int i=0; i<filters.length; i++) {    		
    		try {
    			filters[i] = (CompressedJavaSource)pendingFilters.remove(n);
    			if(filters[i].getMediaType().getMajorType()==0) videoSource = filters[i];
    			if(filters[i].getMediaType().getMajorType()==1) audioSource = filters[i];
			} catch (Exception e) {}
    	}	
		
    	// Setting ready2 after setupComplete lets the next sendSample call flush the queued
    	// startup samples and stops the reader's idling.
    	graph.setupComplete();
		sendEvent(4);
		ready2 = true;
		
		// A start offset from the URL query is applied only when seeking is possible. A target
		// past duration is reported through an event; otherwise a SeekTask runs after 100 ms.
		if(seekStartMs>0 && canSeek()) {
			if(seekStartMs>duration) {
				dispatchEvent(new String[]{String.valueOf(this.getID()), "-1", String.valueOf(32), "seektime is beyond duration"}, 152);
			} else {
				timerTask = new SeekTask(seekStartMs);
				try {
					this.scheduleTask(timerTask, 100, -1);	
				} catch (Exception e){}
			}
		}
    	return graph;
	}
	
	/**
	 * Builds a filter on its own thread so that the reader thread never blocks on graph creation.
	 * It waits up to 2 s for createGraph to create graph; failing that, it creates one with id 0
	 * and no listener, which createGraph later keeps. builtChannels2 is raised only after the
	 * filter is queued, so createGraph's wait loop finds a filter for each increment.
	 */
	private synchronized void startSourceFilter(final DSMediaType mt) {
    	Runnable r = new Runnable() {
    		public final void run() {
    			long waited = System.currentTimeMillis();
    			while(graph==null && System.currentTimeMillis()-waited<2000) {
    				try {
						Thread.sleep(100);
					} catch (Exception e) {}
    			}
    			if(graph==null)
    				graph = DSGraph.createFilterGraph(0, null);
    			DSJUtils.logln(3, "creating source filter for: "+mt.toString());
    	    	CompressedJavaSource cjs = graph.insertCompressedSourceFilter(2, mt, sourceOwner);
    			pendingFilters.add(cjs);
    			builtChannels2++;
    		}
    	};
    	(new Thread(r)).start();
	}

	/**
	 * Video comes first when both types exist; the result is null while no tag has defined a type.
	 */
	public DSMediaType[] getMediaTypes() {
		if(videoType!=null && audioType!=null)
			return new DSMediaType[]{videoType, audioType};
		else if(videoType!=null)
			return new DSMediaType[]{videoType};
		else if(audioType!=null)
			return new DSMediaType[]{audioType};	
		return null;
	}
	
	/**
	 * Reports the furthest time among the filters, or -1 when there are none.
	 */
	public int getSourceTime() {
		sourceTime = -1;
		for(int i=0; i<filters.length; i++)
			sourceTime = Math.max(sourceTime, filters[i].getTime());
		return sourceTime;
	}
	
	/**
	 * Seeking needs both the keyframe index (ready) and a positive duration from the metadata.
	 */
	public boolean canSeek() {	
		if(ready && duration>0) return true;
		return false;
	}

	
	// ---------------------------------------------
	// pure reader

	private final class StreamReader extends Thread {
		/**
		 * Holds the initial chunk at first. Afterwards bytes 0-3 hold the previous-tag-size field
		 * and bytes 4-14 the header of the next tag.
		 */
		private byte[] buffer = new byte[1452];
		private int bufferPos;
		private byte[] tagHeader;	
		private int bytesTotal;
		private InputStream stream;
		private int fileStart;
		private int prevTagSize;
		private final FLVSource owner = FLVSource.this;
		StreamReader(InputStream is) {
			this.stream = is;
			// Marks the source as running before the thread starts, which the constructor's wait
			// loop relies on.
			setRunning(true);
		}		
		/**
		 * Each pass of the outer loop has three stages. It locates the header and emits the tags
		 * in the first chunk, then reacts to the seek handshake in readerState, then reads one tag
		 * per iteration through a 15-byte window. A new reader is created for each remote seek,
		 * each one on the input stream current at that time.
		 */
		public final void run() {
			int t_p;
			int read = 0;
			int probed = 0;
			while(isRunning()) {
				try {		
					// initial sync
					if(getSyncOffset()<0) {
						// Initial sync runs only while syncOffset is negative, and syncOffset is
						// never reset afterwards, so readers started for a seek go straight to the
						// readerState checks.
						if(isLocalFile())
							read = getRandomAccessFile().read(buffer, 0, buffer.length);	
						else {
							int n = 0;
							// A remote chunk is filled by repeated reads until all 1452 bytes are
							// in or the stream ends.
							while(read<buffer.length && n!=-1) {		
								n = stream.read(buffer, read, buffer.length-read);
								read += n;
							}
						}
						bytesTotal += read;
						DSJUtils.dump(6, read+"\n", buffer, 0, buffer.length);
						setSyncOffset(getParser().getNextHeaderStart(12, buffer, 0, buffer.length));
						if(getSyncOffset()<0) continue;  // header not yet readable
						byte[] fh = getParser().getHeader(12, buffer, getSyncOffset(), buffer.length);
						if(isDebugEnabled())
							getParser().parseInt(12, fh, -1);
						getParser().parseInt(12, fh, 0, fh.length, 12001);
						getParser().parseInt(12, fh, 0, fh.length, 12002);
						
						fileStart = getSyncOffset();
						// t_p now points just past the file header, at the first previous-tag-size
						// field.
						t_p = getSyncOffset()+fh.length;
						DSJUtils.logln(3, "fileStart "+fileStart+" "+fh.length);
						
						// Dump mode writes everything from the header onward and copies the rest
						// of the stream until it ends, then closes the source. A write with a
						// negative length, as after a final read of -1, raises
						// IndexOutOfBoundsException, which posts an event instead of failing.
						if(isDumpEnabled()) {
							getDumpStream().write(buffer, getSyncOffset(), buffer.length-getSyncOffset());
							do {
								if(isLocalFile())
									read = getRandomAccessFile().read(buffer, 0, buffer.length);
								else
									read = stream.read(buffer, 0, buffer.length);
								try {
									getDumpStream().write(buffer, 0, read);
								} catch (IndexOutOfBoundsException io) {
									owner.postEvent(0, 105);
								}
							} while(read!=-1);
							getDumpStream().close();
							owner.closeSource(true);
							return;
						}
						
						// allocate buffer to hold sample data
						frameBuffer = new byte[getFrameBufferSize()];
			
						//----
						// synchronous reading and passing of read data
						prevTagSize = getParser().parseInt(14, buffer, t_p, t_p+4, 12020);
						// The first previous-tag-size must read 0. On a normal open any other
						// value abandons the pass. After a remote seek (closing), the start offset
						// may miss the boundary, so t_p slides forward byte by byte, up to 33,
						// looking for a zero field; if none is found, the source closes.
						if(prevTagSize!=0) {
							if(!closing) {
								DSJUtils.dump(3, "FLVSource, out of sync, invalid tag", buffer, t_p, t_p+16);
								continue;
							} else {
								boolean tagfound = false;
								do {
									t_p++;
									int pti = getParser().parseInt(14, buffer, t_p, t_p+4, 12020);
									if(pti==0) {
										tagfound = true;
										DSJUtils.logln("network seek, corrected filestart: "+t_p);
										break;
									}
								} while(t_p<=32);
								
								if(!tagfound) {
									dispatchEvent(new String[]{String.valueOf(owner.getID()), "0", String.valueOf(32), "invalid flv data at filestart after seek"}, 152);	
									owner.closeSource(true);
									return;
								}
							}
						} 				
						
						// The tag header follows the 4 size bytes; a null header abandons the
						// pass.
						bufferPos = t_p + 4;
						tagHeader = getParser().getHeader(13, buffer, bufferPos, buffer.length);
						if(tagHeader==null) {
							DSJUtils.logln("FLVSource, out of sync, invalid tag");
							continue;
						}
						bufferPos += tagHeader.length;					
						if(isDebugEnabled())
							getParser().parseInt(13, tagHeader, -1);
						// The field parsed under 12010 goes into tagTimestamp and is passed as
						// sendSample's type argument, with 0 as the extra argument.
						tagLength = getParser().parseInt(13, tagHeader, 12011);
						ensureFrameBufferCapacity(tagLength);
						tagTimestamp = getParser().parseInt(13, tagHeader, 12010);
						// When the whole first body lies in the chunk, it and each following
						// complete tag are copied out and sent. The loop ends by assembling a tag
						// that runs past the chunk, and that tag is sent after the loop.
						if(tagLength <= buffer.length-bufferPos) {
							System.arraycopy(buffer, bufferPos, frameBuffer, 0, tagLength);
							sendSample(frameBuffer, tagTimestamp, tagLength, 0);
							bufferPos += tagLength;
							bufferedBytes = 0;
							// read other tags available
							while(bufferPos<buffer.length) {
								// Fewer than 15 bytes cannot hold a size field plus a header, so
								// the tail is moved back and the missing bytes are read in.
								// Example: bufferPos 1443 leaves 9 bytes and 6 missing; the 9
								// bytes move to 1437-1445, six bytes are read into 1446-1451, and
								// bufferPos becomes 1437.
								if(buffer.length-bufferPos<15) {
									read = 0;
									int missing = 15-(buffer.length-bufferPos);
									DSJUtils.logln(5, "fragmented tag, missing "+missing);
									System.arraycopy(buffer, bufferPos, buffer, buffer.length-15, buffer.length-bufferPos);
									if(isLocalFile())
										read = getRandomAccessFile().read(buffer, buffer.length-missing, missing);
									else
										read = stream.read(buffer, buffer.length-missing, missing);
									bufferPos = buffer.length-15;
									addBufferedBytes(read);
									bytesTotal += read;
								}
								prevTagSize = getParser().parseInt(14, buffer, bufferPos, bufferPos+4, 12020);
								bufferPos +=4;
								tagHeader = getParser().getHeader(13, buffer, bufferPos, buffer.length);
								tagLength = getParser().parseInt(13, tagHeader, 12011);
								ensureFrameBufferCapacity(tagLength);
								tagTimestamp = getParser().parseInt(13, tagHeader, 12010);
								bufferPos += tagHeader.length;
								// A body ending before the chunk end is copied and sent. Otherwise
								// its present part seeds frameBuffer, and the rest is read from
								// the source until tagLength bytes are in.
								if(bufferPos+tagLength<buffer.length) {
									System.arraycopy(buffer, bufferPos, frameBuffer, 0, tagLength);
									bufferPos += tagLength;
									sendSample(frameBuffer, tagTimestamp, tagLength, 0);
								} else {
									bufferedBytes = 0;
									System.arraycopy(buffer, bufferPos, frameBuffer, getBufferedBytes(), buffer.length-bufferPos);
									addBufferedBytes(buffer.length-bufferPos);
									int toRead = tagLength-(buffer.length-bufferPos);
									bufferPos += buffer.length-bufferPos;
									if(toRead>0) {
										while(getBufferedBytes()<tagLength) {
											if(isLocalFile())
												read = getRandomAccessFile().read(frameBuffer, getBufferedBytes(), tagLength-getBufferedBytes());
											else
												read = stream.read(frameBuffer, getBufferedBytes(), tagLength-getBufferedBytes());
											addBufferedBytes(read);
											bytesTotal += read;
										}
									}
									break;
								}
							}
							sendSample(frameBuffer, tagTimestamp, tagLength, 0);
						} else {
							try {
								System.arraycopy(buffer, bufferPos, frameBuffer, 0, buffer.length-(t_p+4+tagHeader.length));
								addBufferedBytes(buffer.length-(t_p+4+tagHeader.length));
								while(getBufferedBytes()<tagLength) {
									if(isLocalFile())
										read = getRandomAccessFile().read(frameBuffer, getBufferedBytes(), tagLength-getBufferedBytes());
									else
										read = stream.read(frameBuffer, getBufferedBytes(), tagLength-getBufferedBytes());
									addBufferedBytes(read);
									bytesTotal += read;
								}
								sendSample(frameBuffer, tagTimestamp, tagLength, 0);
								bufferPos += tagLength;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The window starts fresh for the tag loop, and a local file pointer is
						// aligned with bytesTotal, the count of bytes consumed so far.
						bufferPos = 0;
						if(isLocalFile())
							getRandomAccessFile().seek(bytesTotal);
					}

					readPosition = bytesTotal;
					// State 1 comes from SeekTask before a reconnect. The buffer is cleared, state
					// 2 signals that the reader has stopped, and this reader ends for good.
					if(getReaderState()==1) {
						read=0;
						for(int i=0; i<buffer.length; i++) buffer[i]=0; // clear old buffer
						setReaderState(2); // ready to seek
						return;
					} else if(closing && getReaderState()>2) {
						int p = getParser().getNextHeaderStart(12, buffer, 0, 4);
						if(p==-1) {
							for(int i=0; i<3; i++) buffer[i] = buffer[i+1];
							buffer[3] = (byte)stream.read();
							continue;
						}
						read = stream.read(buffer, 0, p+9);
						addReadPosition(read);
						read = stream.read(buffer, 0, 15); // 4 _ PREV +  11 TagHeader
						addReadPosition(read);
						tagHeader = getParser().getHeader(13, buffer, 4, 15);
						if(tagHeader==null) {
							if((p = findTagStart(buffer, 1, 15))<0)
								throw new DSJException("invalid flv tag after seek", -38);
							else if(p>4) {
								stream.read(buffer, 15, p-4);
							} else {
								for(int i=15; i>4-p; i--)
									buffer[i] = buffer[i-(4-p)];									
								for(int i=0; i<4-p; i++) 
									buffer[i] = 0;
							}
							tagHeader = getParser().getHeader(13, buffer, p>4 ? p:4, 15);
						}
						// The parsed header is consumed first by the tag loop, because
						// seekInProgress skips the next window read; clearing closing and setting
						// state 0 return the reader to normal operation.
						if(tagHeader!=null) {
							parseTagHeader(tagHeader);
							setSeekFlag(true);
							closing = false; 
							setReaderState(0);
						} 
					} else if (getReaderState()==2) {
						try {
							Thread.currentThread().sleep(5);
						} catch (Exception e) {}					
						continue;
					}
					// normal streamreading loop
					while(tagHeader!=null && (read!=-1 || isLocalFile()) && isRunning()) {
						// During a local seek, seekTo moves the file pointer, so the reader holds
						// off until closing is cleared.
						if(isLocalFile() && closing) {
							DSJUtils.logln(3, "seek, wait");
							try {
								Thread.currentThread().sleep(5);
							} catch (Exception e) {}
							continue;
						}
						int ti = 0;	
						if(!isSeekInProgress()) {									
							if(!isLocalFile()) {
								// A byte probed at the end of the previous iteration already sits
								// in buffer[0], so reading resumes after it.
								setBufferedBytes(probed);
								probed = 0;
								while(getBufferedBytes()<15 && read!=-1 && !closing && getReaderState()!=1) {
									try {
										read = stream.read(buffer, getBufferedBytes(), 15-getBufferedBytes());
										addBufferedBytes(read);
										addReadPosition(read);
									} catch (Exception e) {
										break;
									}
								}
							} else
								addReadPosition(getRandomAccessFile().read(buffer, 0, 15)); // pre-buffer 4 PREV + 11 TagHeader 
							// The size field must equal the previous body length plus 11, for
							// example 311 after a 300-byte body. On a mismatch with no tag-type
							// byte at index 4, offsets 1 to 11 are searched for that value as a
							// 4-byte or 2-byte number, to measure how far the data has shifted.
							prevTagSize = getParser().parseInt(14, buffer, 0, 4, 12020);
							if(getTagLength()>0 && prevTagSize!=getTagLength()+11 && findTagStart(buffer, 1, 15)!=4) {
								// During a seek or an interrupt, a mismatch ends the tag loop
								// instead of attempting repair.
								if(closing || getReaderState()>0) break;
								DSJUtils.dump(4, "FLV alert: wrong size at "+getReadPosition()+" "+prevTagSize, buffer, 0, 15);
								int t = 0;
								boolean i = false;
								boolean s = false;
								while(t++<11 && !closing && getReaderState()!=1) {
									if(DSJUtils.readInt(buffer, t)==getTagLength()+11) {
										DSJUtils.logln(4, "int match at "+t);
										i = true;
										break;
									} else if(DSJUtils.readShort(buffer, t)==getTagLength()+11) {
										DSJUtils.logln(4, "short match at "+t);
										s = true;
										break;
									} else
										DSJUtils.logln(4, "   "+DSJUtils.readInt(buffer, t)+" exp.:"+getTagLength());
								}
								// Only matches below offset 11 are acted on. A 4-byte match at
								// offset t moves the window left by t, then reads up to t single
								// bytes from the source into position 15-t.
								if(t<11) {								
									// damage
									if(i) {
										// move actual TagHeader start to buffer start
										for(int q=0; q<15-t; q++) buffer[q] = buffer[q+t];
										// try to read missing bytes one by one and advance offset
										int r = 0;
										while(r++<t && buffer[15-t]!=-1 && !closing && getReaderState()!=1) {
											if(!isLocalFile())
												buffer[15-t] = (byte)stream.read();
											else
												getRandomAccessFile().read(buffer, 15-t, 1);
										}
									} else if(s) {
										// move TagHeader to start of buffer
										for(int q=14, r=0; q>t; q--,r++) {
											// For a 2-byte match, the top t bytes of the window
											// are saved into frameBuffer from index 0 in reverse
											// order (frameBuffer[0] gets buffer[14]), while the
											// bytes above t move up by one.
											if(r<t) frameBuffer[r] = buffer[q];
											buffer[q] = buffer[q-1];
										}
										// The first t bytes are zeroed, and ti = t makes the body
										// read fill frameBuffer from offset t, after the saved
										// bytes.
										for(int r=0; r<t; r++) {
											buffer[r] = 0;
										}
										ti = t;
									}	
								}
							} 
							// The header is expected right after the 4 size bytes.
							tagHeader = getParser().getHeader(13, buffer, 4, 15);
							// Up to 10 attempts are made. Each time, findTagHeader searches the
							// first 16 bytes for the expected size value, and the window then
							// slides left one byte, with a new stream byte at index 14. The loop
							// stops early when index 14 holds -1.
							if(tagHeader==null) {
								// corrupt tag header found
								int t = 0;
								while(t++<10 && tagHeader==null && buffer[14]!=-1 && !closing && getReaderState()!=1) {
									tagHeader = findTagHeader(buffer, getTagLength()+11, 16);
									// shift buffer by one to try to find actual start of TagHeader
									for(int i=0; i<14; i++) buffer[i] = buffer[i+1];
									buffer[14] = (byte)stream.read();
									if(isDebugEnabled()) 
										getParser().parseInt(13, buffer, -1);
								}
							}
							// A null header leaves the previous tag's length, type and extra
							// fields in place.
							parseTagHeader(tagHeader);
						} 
						setSeekFlag(false);
						// The body fills frameBuffer from offset ti. Remote reads loop until
						// tagLength bytes arrive, stopping early on end of stream, closing or a
						// reader-state change; a local file takes a single read.
						if(!isLocalFile()) {
							setBufferedBytes(ti);
							while(getBufferedBytes()<tagLength && read!=-1 && !closing && getReaderState()<=0) {
								try {
									read = stream.read(frameBuffer, getBufferedBytes(), tagLength-getBufferedBytes());
									addBufferedBytes(read);
									addReadPosition(read);
								} catch(Exception e) {
									break;
								}
							}
						} else // already have some of this
							addReadPosition(getRandomAccessFile().read(frameBuffer, ti, tagLength-ti));
						// The extra fields form the sample time as high<<24 | low.
						sendSample(frameBuffer, tagTimestamp, tagLength, getTagExtraHigh()<<24 | getTagExtraLow());
						// At the end of a local file, each filter gets a one-byte sample with flag
						// 128, stamped 10 after the last time and numbered one past the sample
						// count. Event -1 is sent once, guarded by endOfStream. The reader then
						// waits until the file grows or a seek moves the pointer.
						if(isLocalFile()) {
							try {
								Thread.currentThread().sleep(5);
							} catch (Exception e) {}
							if(getRandomAccessFile().getFilePointer()>=getRandomAccessFile().length()) {
								if(!isEndOfStream()) {
									for(int i=0; i<filters.length; i++) {								
										if(filters[i].getMediaType().getMajorType()==0) 
											filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, getVideoLastTs()+10, getVideoSampleCount()+1, -1, 128));
										else
											filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, getAudioLastTs()+10, getAudioSampleCount()+1, -1, 128));
									}
									owner.sendEvent(-1);						
									setEndOfStream(true);
								}
								try {
									Thread.currentThread().sleep(5);
								} catch (Exception e) {}					
								while(isRunning() && getRandomAccessFile().getFilePointer()>=getRandomAccessFile().length()) {
									try {
										Thread.currentThread().sleep(5);
									} catch (Exception e) {}
								}
								continue;
							} else
								setEndOfStream(false);
						} else {
							// With no data available, a remote reader waits up to 100 × 10 ms,
							// then probes with a blocking one-byte read. A result of -1 sends the
							// same end markers as for a local file; any other byte is kept in
							// buffer[0] with probed = 1.
							if(!closing && stream.available()==0) {
								int t = 0;
								while(stream.available()==0 && t++<100) {
									try {
										Thread.currentThread().sleep(10);
									} catch (Exception ee) {}
								}
								int b = stream.read();
								if(b<0) {
									if(!isEndOfStream()) {
										for(int i=0; i<filters.length; i++) {								
											if(filters[i].getMediaType().getMajorType()==0) 
												filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, getVideoLastTs()+10, getVideoSampleCount()+1, -1, 128));
											else
												filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, getAudioLastTs()+10, getAudioSampleCount()+1, -1, 128));
										}
										owner.sendEvent(-1);
										setEndOfStream(true);
									}
								} else {
									buffer[0] = (byte)b;
									probed = 1;
									addReadPosition(1);
									setEndOfStream(false);
								}
								
							}
						}
						// Once both media types are known, the loop idles until createGraph has
						// set ready2.
						if(getVideoType()!=null && getAudioType()!=null && !ready2) { // wait for both filters to build
							try {
								Thread.currentThread().sleep(100);
							} catch (Exception e) {}					
							continue;
						}
						// give data some time to pass through pipeline
						try {
							// The pause is 2 ms normally. It is 14 ms remote or 17 ms local when
							// the last video putSample returned at least 200; for example, a
							// result of 250 on a remote stream gives 14 ms.
							Thread.currentThread().sleep(2+(getVideoPutResult()<200 ? 0 : isLocalFile() ? 15 : 12));
						} catch (Exception e) {}				
					}
				} catch (IOException io) {
					if(!closed) DSJUtils.logln(1, io.toString()); 
				} catch (Exception e) {
					e.printStackTrace();
					if(isRunning()) DSJUtils.logln(1, e.toString()); 
				}
				if(isLocalFile()) {
					try {
						Thread.currentThread().sleep(20);
					} catch (Exception e) {}
				}
				// Leaving a pass resets readerState to 0.
				setReaderState(0);
			}
		}
	}
	
    /**
     * Returns the 11 bytes starting at the first offset below searchLen whose 4-byte value equals
     * prevSize, so the copy begins with the matched number itself; returns null when no offset
     * matches.
     */
    private byte[] findTagHeader(byte[] buffer, int prevSize, int searchLen) {    	
    	for(int n=0; n<searchLen; n++)
    		if(DSJUtils.readInt(buffer, n)==prevSize) {
    			byte[] th = new byte[11];
    			System.arraycopy(buffer, n, th, 0, 11);
    			return th;
    		}
    	return null;
    }
    
    /**
     * Returns the first index from start up to searchLen-1 that holds 8, 9 or 18, the tag types
     * sendSample handles, or -1 when there is none.
     */
    static int findTagStart(byte[] b, int start, int searchLen) {
    	for(int i=start; i<searchLen; i++)
			if(b[i]==8 || b[i]==9 || b[i]==18)
				return i;
    	return -1;
    }
	
    /**
     * Grows only and keeps existing content. While frameBuffer is still null, before initial sync
     * allocates it, requests are ignored.
     */
    private void ensureFrameBufferCapacity(int size) {
    	if(frameBuffer!=null && size>frameBuffer.length) {
    		byte[] bb = new byte[size];
    		System.arraycopy(frameBuffer, 0, bb, 0, frameBuffer.length);
    		frameBuffer = bb;
    		frameBufferSize = size;
    	}
    }

    /**
     * A null header leaves every tag field untouched. Otherwise length, type and both extra fields
     * are reloaded, and the buffer grows to the new length.
     */
    private void parseTagHeader(byte[] th) {  
		if(th!=null) {			
			if(closing) getParser().parseInt(13, th, -1);
			setTagLength(getParser().parseInt(13, th, 12011));
			ensureFrameBufferCapacity(getTagLength());
			setTagTimestamp(getParser().parseInt(13, th, 12010));
			setTagExtraLow(getParser().parseInt(13, th, 12012));
			setTagExtraHigh(getParser().parseInt(13, th, 12013));				
		}
    }
        
	/**
	 * Counts 0x08 tags; the fifth one starts the audio filter.
	 */
	private int videoTagCount;
	/**
	 * Counts 0x09 tags; the fifth one starts the video filter.
	 */
	private int audioTagCount;
	private int videoLastTs;
	private int audioLastTs;
	private DSMediaType audioType;
	private DSMediaType videoType;
	/**
	 * Holds samples that arrive before their filter exists or that a filter refuses with error -3;
	 * they are flushed in order once ready2 is set.
	 */
	private Vector pendingSamples = new Vector();
	private int audioFrameTime;
	private int videoFrameTime;
	/**
	 * Sum of the extra values of the first four 0x08 tags, later divided by five into
	 * audioFrameTime.
	 */
	private int audioCodecBytes;
	private int videoCodecBytes;
	private int videoSampleCount;
	private int audioSampleCount;
	/**
	 * Last return value of the video filter's putSample, which sets the reader's pause length.
	 */
	private int videoPutResult;
	
	/**
	 * Routes one tag by its type: 0x08 goes to the audio stream, 0x09 to the video stream and 0x12
	 * to the metadata parser. While a stream has no filter, its first tag derives the DSMediaType
	 * and announces a channel, and its fifth starts the filter build. Every media tag is still
	 * forwarded, and it is queued when no filter is ready.
	 */
	final void sendSample(byte[] buffer, int type, int length, int extra) {
		DSJUtils.logln(7, "handleFLVData "+type+" "+length);
		byte[] dsi;
		switch (type) {
		case 0x08:			 
			videoTagCount++;
			if(audioSource == null) {  // audio stream not yet opened
				if(audioType == null) {
					expectedChannels++;
					// check audio properties and build intermediate audio stream
					int samplerate = 0;
				    int channels = 1;
					int codec;
					int format = 0;
					dsi = null;
					// The first payload byte is split into fields: upper nibble for the sound
					// format, bits 2-3 for the rate index, bit 1 for the sample size and bit 0 for
					// the channel count. Example: 0x2F gives format 2, 44100 Hz, 16 bits and 2
					// channels, and format 2 also stores the next four bytes as the format block.
					// Formats not listed keep format 0.
					int sformat = (buffer[0]&0xFF)>>4;
					codec = FLVCodecMap.subTypeFor(1, buffer[0]&0xFF);
					switch(sformat) {
					case 0x0:
					case 0x1:
					case 0x5:
					case 0x6:
					case 0xA: format = 0; break;
					case 0x2:					
					case 0xE: format = 2; break;
					}					
					audioType = new DSMediaType(1, codec, format);
					switch((buffer[0]&0x0C)>>2) {
					case 0: samplerate = 5500; break;
					case 1: samplerate = 11000; break;
					case 2: samplerate = 22050; break;
					case 3: samplerate = 44100; break;
					}
					channels = ((buffer[0]&0x01)==0) ? 1 : 2;
					audioType.configureAudioType(samplerate, (((buffer[0]&0x02)>>1)==0) ? 8 : 16, channels, -1);
					if(sformat==2) {
						// mp3
						dsi = new byte[4];
						System.arraycopy(buffer, 1, dsi, 0, 4);
						audioType.setFormatBlock(dsi);
					}
				}
				// while waiting for other thread to configure the filter
				// accumulate sample-info
				if(videoTagCount<5)
					audioCodecBytes += extra;
				else if(videoTagCount==5) {
					// Example: extra values 0, 23, 46 and 69 on the first four tags sum to 138,
					// and the fifth tag sets the frame time to 138/5 = 27.
					audioFrameTime = audioCodecBytes/5;
					audioType.setFrameTime(audioFrameTime);
					startSourceFilter(audioType);
				}
			}
			sendSample(1, buffer, length, extra);
			break;
		case 0x09: 
			audioTagCount++;
			if(videoSource == null) { // video stream not yet opened			
				if(videoType == null) {
					expectedChannels++;
					// check video properties and build intermediate video stream
					int codec;
					int w = 0, h = 0;
					// The low nibble of the first byte selects the codec. Only codec id 2 has its
					// size read from the bitstream, through a 3-bit code at bit 38: 0 reads an
					// 8-bit width and height, 1 reads 16-bit values, 2 to 6 pick fixed sizes such
					// as 352x288, and 7 leaves 0x0.
					int codecID = buffer[0]&0x0F;
					if((codec = FLVCodecMap.subTypeFor(0, buffer[0]))!=-1) {
						videoType = new DSMediaType(0, codec, 0);
						int r;
						switch(codecID) {
						case 0x02: // H.263
							DSJUtils.getBits(buffer, 25, 5);
							DSJUtils.getBits(buffer, 30, 8);
							r = DSJUtils.getBits(buffer, 38, 3);
							switch(r) {
							case 0: w = DSJUtils.getBits(buffer, 41, 8); h = DSJUtils.getBits(buffer, 49, 8); break;
							case 1: w = DSJUtils.getBits(buffer, 41, 16); h = DSJUtils.getBits(buffer, 57, 16); break;
							case 2:	w = 352; h = 288; break;
							case 3: w = 176; h = 144; break;
							case 4: w = 128; h = 96; break;
							case 5: w = 320; h = 240; break;
							case 6: w = 160; h = 120; break;
							}	
							videoType.setWidth(w);
							videoType.setHeight(h);
							videoType.setBitDepth(24);
							break;
						}
					}
					// An unmapped codec gets no video type, but the tag is still passed on.
					if(videoType==null) {
						sendSample(0, buffer, length, extra);
						break;
					}					
					// Any subtype other than FLV1 takes its size from the metadata width and
					// height, which are -1 when the metadata lacks them or has not yet arrived.
					if(videoType.getSubType() == DSJUtils.subTypeFromFCC("FLV1")) {
						videoWidth = videoType.getWidth();
						videoHeight = videoType.getHeight();
					} else {
						videoWidth = getMetaValue("width");
						videoHeight = getMetaValue("height");
						videoType.setWidth(videoWidth);
						videoType.setHeight(videoHeight);
					}
				}
				// while waiting for other thread to configure the filter
				// accumulate sample-info
				if(audioTagCount<5)
					videoCodecBytes += extra;
				else if(audioTagCount==5) {
					// Same averaging as for audio: the extra values of the first four 0x09 tags
					// are divided by five.
					videoFrameTime = videoCodecBytes/5;
					videoType.setFrameTime(videoFrameTime);
					startSourceFilter(videoType);
				}
				
				// A video area larger than frameBufferSize sets the buffer to twice the area,
				// keeping the old content. For example, 640x480 = 307200 exceeds 65536 and gives
				// 614400 bytes; later tags of the same size do not grow it again.
				if(videoWidth*videoHeight>frameBufferSize) {
					frameBufferSize = videoWidth*videoHeight<<1;
					byte[] bb = new byte[frameBuffer.length];
					System.arraycopy(frameBuffer, 0, bb, 0, bb.length);
					frameBuffer = new byte[frameBufferSize];
					System.arraycopy(bb, 0, frameBuffer, 0, bb.length);
				}
			}
			sendSample(0, buffer, length, extra);
			break;
		case 0x12: // script data			
			parseScriptTag(buffer, length);
			break;
		default:	
			DSJUtils.logln(1, "FLVSource, undefined tag: "+type);
		}
	}
	
	/**
	 * Scans the tag byte by byte. At each 0x02 marker it reads a string with a 2-byte length
	 * prefix, and only the name onMetaData leads into parseMetaData, whose return value moves n
	 * on.
	 */
	private void parseScriptTag(byte[] data, int length) {
		int n=0;
		while(n<length) { 
			switch(data[n++]) {
			case 0x02:
				String scriptMethod = AMF.readString(data, n);
				n += scriptMethod.length()+2;
				if(scriptMethod.equalsIgnoreCase("onMetaData")) {
					n += parseMetaData(data, n, length);
				}	
				break;
			}
		}
	}
	
	private Vector metaData = new Vector();
	private int[] keyframeTimes;
	private int[] keyframeFilePositions;
	
	/**
	 * Parses the metadata value starting at its type marker. Scalar entries are stored in metaData
	 * as alternating key and value, and a keyframes object becomes the keyframeTimes and
	 * keyframeFilePositions arrays. Old entries are cleared first, and parsing stops 3 bytes
	 * before length.
	 */
	private int parseMetaData(byte[] data, int start, int length) {
		int n = start+1; // skip dataformat
		try {
			metaData.removeAllElements();
		} catch (Exception e) {}
		int arrayElements = DSJUtils.readInt(data, n);
		DSJUtils.dump(7, "metadata "+length, data, n, length);
		n+=4;
		while(n<length-3) {
			String key = AMF.readString(data, n); // ECMA = Object (4byte) STRICT = Map (4byte+)
			n += key.length()+2;			
			Object value = null;
			if(key.equalsIgnoreCase("keyframes") && data[n]==3) { // 03 = Object
				// The keyframes object's first property name is skipped (marker, 2-byte length,
				// name), then a strict array (marker 10) of times is parsed. Each element takes 9
				// bytes after a 5-byte prefix of marker and count, so 3 elements advance n by 32.
				// The positions array follows the second name, and an optional 00 00 09 sequence
				// after it is stepped over.
				n += 3 + new String(data, n+2, DSJUtils.readInt(data, n+1, 2)).length();
				if(data[n]==10) { // 0A = StrictArray
					int eCount = DSJUtils.readInt(data, n+1);
					DSJUtils.logln(4, "reading "+eCount+" keyframe times ");
					value = parser.parseObject(14, data, n, length, 0);
					n += 5+eCount*9;
					DSJUtils.dump(5, "after times ", data, n, n+16);					
					n += 2 + new String(data, n+2, DSJUtils.readInt(data, n, 2)).length();
					Object filePositions = null;
					if(data[n]==10) { // 0A = StrictArray
						eCount = DSJUtils.readInt(data, n+1);
						DSJUtils.logln(4, "reading "+eCount+" keyframe positions");
						filePositions = parser.parseObject(14, data, n, length, 0);					
						n += 5+eCount*9;
						DSJUtils.dump(5, "after positions "+n, data, n, n+16);
						n = n<length-3 && data[n]==0 && data[n+1]==0 && data[n+2]==9 ? n+3 : n;
					}
					value = new Object[] {"times", value, "filepositions", filePositions};
				}
			}
			else {
				// Any other key is parsed generically, and n advances by the encoded length; a
				// value the parser rejects leaves the key out of metaData.
				try {
					value = parser.parseObject(14, data, n, length, 0);
					metaData.add(key);
					metaData.add(value);
					DSJUtils.logln(7, key+"  "+value.toString()+" at "+n+" length: "+AMF.objectLength(data, n, length)+" "+length);
					n += AMF.objectLength(data, n, length);
				} catch (Exception e) {
					//couldn't parse meta data
				}
			}
			// Durations are read as seconds and stored as milliseconds, so 12.48 becomes 12480.
			// lastkeyframetimestamp is used only if no positive duration is set.
			if(key.equalsIgnoreCase("duration")) duration = (int)(Float.parseFloat(value.toString())*1000);
			if(key.equalsIgnoreCase("lastkeyframetimestamp") && duration<=0) duration = (int)(Float.parseFloat(value.toString())*1000);
			// Array values are read as name/array pairs. The array after "times" becomes
			// keyframeTimes in milliseconds, and the one after "filepositions" becomes
			// keyframeFilePositions, truncated to int. keyset gains 1 for times and 2 for
			// positions. ready is recomputed for each array-valued entry and is true only when
			// both arrays were filled. The last keyframe time supplies a missing duration.
			if(value instanceof Object[]) {
				Object k = null;
				int keyset = 0;
				boolean parsingTs = false;
				boolean parsingPs = false;
				for(int i=0; i<((Object[])value).length; i++) {
					k = ((Object[])value)[i];					
					try {
						if(k instanceof String) {
							if(k.toString().equalsIgnoreCase("times")) {
								parsingTs = true;
							} else if(k.toString().equalsIgnoreCase("filepositions")) {
								parsingPs = true;
							}
						} else if(k instanceof Object[]) {
							if(parsingTs) {
								keyframeTimes = new int[((Object[])k).length];
								DSJUtils.logln(5, "times: ");
							} else if(parsingPs) {
								keyframeFilePositions = new int[((Object[])k).length];
								DSJUtils.logln(5, "positions "+keyframeFilePositions.length);
							}
							for(int v=0; v<((Object[])k).length; v++) {
								if(parsingTs) {
									keyframeTimes[v] = (int)(Float.parseFloat(((Object[])k)[v].toString())*1000);
									keyset |= 1;
								} else if(parsingPs) {
									keyframeFilePositions[v] = (int)Float.parseFloat(((Object[])k)[v].toString());
									keyset |= 2;
								}
							}
							if(parsingTs && duration<=0) duration = keyframeTimes[keyframeTimes.length-1];
							parsingTs = parsingTs ? false : parsingTs;
							parsingPs = parsingPs ? false : parsingPs;
						}
					} catch (Exception e) {e.printStackTrace();}
				}
				if(DSEnvironment.getDebugLevel()>4) {
					try {
						for(int i=0; i<keyframeTimes.length; i++) {
							DSJUtils.logln(4, "   "+keyframeTimes[i]+"   "+keyframeFilePositions[i]);
						}
					} catch (Exception e) {}
				}
				ready = keyset==3;
			}
		}
		
		return n;
	}
	
	/**
	 * Looks up a key among the even slots of metaData and truncates its value, so 640.0 gives 640;
	 * returns -1 when the key is absent.
	 */
	private int getMetaValue(String key) {
		for(int n=0; n<metaData.size()-1; n+=2)
			if(metaData.get(n).toString().equalsIgnoreCase(key))
				return (int)Float.parseFloat(metaData.get(n+1).toString());
		return -1;
	}
		
	/**
	 * Wraps frameBuffer as a sample for stream 0 (video) or stream 1 (audio) and hands it to that
	 * filter. Here timestamp is the combined extra value from the tag header. Once ready2 is set,
	 * queued samples go first, so they stay ahead of the new one.
	 */
	private JSampleBuffer sendSample(int streamType, byte[] buffer, int length, int timestamp) {
		if(ready2 && pendingSamples.size()>0) {
			// flush pending samples
			while(pendingSamples.size()>0) {
				try {
					JSampleBuffer ps;
					if((ps = (JSampleBuffer)pendingSamples.remove(0)).getMediaType().getMajorType()==0) {						
						videoSource.putSample(ps);
					} else {
						audioSource.putSample(ps);						
					}
					DSJUtils.dump(6, "startup "+ps.getSampleTime(), ps.getSample(), 0, 16);
				} catch (NullPointerException pe) {
					break;
				}
			}
		}	
		JSampleBuffer csb;
		// Each stream numbers its samples from 0 in arrival order.
		int tc = streamType==0 ? videoSampleCount++ : audioSampleCount++;
		int sampleformat = streamType==0 ? 
				videoType.getSubType()==DSJUtils.subTypeFromFCC("FLV1") ? 1 :
				videoType.getSubType()==DSJUtils.subTypeFromFCC("FLV4") ? 2 :
				videoType.getSubType()==DSJUtils.subTypeFromFCC("VP62") ? 5 :
				videoType.getSubType()==DSJUtils.subTypeFromFCC("AVC1") ? 5 :
				1 :
				streamType==1 && audioType.getSubType()==255 ? 2 :
				1;
		
		int flags = 0;
		if(streamType==0) {
			// Video samples get flag 1 for the listed subtypes when the first byte's upper nibble
			// is 1. That same nibble ends a pending local seek, as does any audio sample when
			// there is no video type.
			if((videoType.getSubType()==DSJUtils.subTypeFromFCC("FLV1")
					|| videoType.getSubType()==DSJUtils.subTypeFromFCC("FLV4")
					|| videoType.getSubType()==DSJUtils.subTypeFromFCC("VP62")) && ((buffer[0]&0xF0)>>4)==1) {
				flags = 1;
			}
			if(((buffer[0]&0xF0)>>4)==1)
				seekPending = false;
		} else if(streamType==1) {
			if(videoType==null)
				seekPending = false;
			if(audioType.getSubType()==85)
				flags = 1;
			else if(audioType.getSubType()==255)
				flags = 2;
		}
		
		csb = new JSampleBuffer(frameBuffer, sampleformat, length, timestamp, tc, -1, flags);
		csb.setMediaType(streamType==0 ? videoType : audioType);		
		// A missing filter shows up as NullPointerException and a refusal as DSJException -3; both
		// queue the sample for the next flush, while other DSJException codes drop it.
		try {
			if(streamType==0) {
				videoPutResult = videoSource.putSample(csb);
			} else {
				audioSource.putSample(csb);
			}
		} catch (NullPointerException pe) {
			// startup not yet completed, keep the sample for later
			pendingSamples.add(csb);
		} catch (DSJException whoops) {
			if(whoops.getErrorCode()==-3)
				pendingSamples.add(csb);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return csb;
	}

	/**
	 * Performs one seek on a timer thread in one of three ways: reposition a local file, skip
	 * forward inside data already loaded, or reconnect with a start offset and a new reader.
	 */
	private final class SeekTask extends TimerTask {
		private int seekTarget;
		private final FLVSource owner = FLVSource.this;
		SeekTask(int ms) {
			seekTarget = ms;
		}
		public final void run() {
			try {
				// Playback is paused, and both last-time fields take the target, so end-of-stream
				// markers sent later are stamped from it.
				graph.setGraphRate(0);
				sourceTime = -1;
				setVideoLastTs(setAudioLastTs(seekTarget));
	            DSJUtils.logln(3, "FLV, init seek, current "+graph.getTime()+" seekTo: "+seekTarget+" keyFrame: "+
	            		findKeyframeTime(owner, seekTarget)+" max loaded: "+owner.getMaxTimeLoaded());
	            // For a local file, closing holds the reader while seekTo flushes the filters,
	            // moves the file pointer and sends the first tag. The task then waits until
	            // sendSample clears seekPending before lowering minBufferTime to 20 and restoring
	            // the volume.
	            if(localFile) {
	            	float v = graph.getVolume();
		    		closing = true;
	            	minBufferTime = 1000;
					owner.postEvent(153, 17);
					seekTo(owner, seekTarget);
					closing = false;					
					owner.requestSeek(true);
					while(owner.isSeekPending()) {
						try {
							Thread.currentThread().sleep(2);
						} catch (Exception e) {}
					}
	            	minBufferTime = 20;
		            graph.setVolume(v);
					return;
	            } 
	            
	        	// skip (begin loading keyframe preceding seek target directly)
	    		if(seekTarget>graph.getTime() && owner.getMaxTimeLoaded() > seekTarget) {
	    			// A forward target already covered by loaded data is reached by flushing each
	    			// filter up to the keyframe time and restarting it, without touching the
	    			// stream.
	    			closing = true;
					int keyTime = findKeyframeTime(owner, seekTarget);
		            for(int i=0; i<filters.length; i++) {
		            	filters[i].flushBuffers(keyTime, false);
		            }
		            for(int i=0; i<filters.length; i++) {
		            	filters[i].start();
		            }
					closing = false;
	    			graph.setGraphRate(1f);
	    		
	    		} else 
	    			{ // clear pipes and restart
	    			// Otherwise the reader is stopped through the readerState handshake and waited
	    			// on for at most about 100 ms. The filters are then flushed, only the last
	    			// with true, and the connection is closed.
	    			owner.sendEvent(10);
   					owner.setReaderState(1); // flag reader thread to exit
	    			setRunning(false);
	    			int n = 0;
	    			while(getReaderState()==1 && n++ < 10) // wait until reader has exited
	    				Thread.currentThread().sleep(10);
		            DSJUtils.logln(4, "maxTimeLoaded: "+owner.getMaxTimeLoaded());
		            for(int i=0; i<filters.length; i++) {
				        int r;
				        if((r = filters[i].flushBuffers(i==filters.length-1))==0)
		            		filters[i].flush();
		            }
	    			getInputStream().close();
					getConnection().disconnect();
					Thread.currentThread().sleep(200);
	            	
	            	// The request carries ?start= with the keyframe byte offset. When no offset is
	            	// found, -1 drops the query and the stream restarts from its beginning.
	            	String newStart = String.valueOf(findKeyframeFilePosition(seekTarget));
	            	String query = newStart.equalsIgnoreCase("-1") ? "" : "?start="+newStart;

	            	DSJUtils.logln(4, "seek request: "+getUrl().toString()+query);
					setConnection(openHttpConnection(new URL(getUrl().toString()+query)));
					getConnection().setRequestProperty("x-flash-version", "10,0,12,36");
					getConnection().setRequestProperty("User-Agent", getUserAgent());
					getConnection().setRequestProperty("Connection", "Keep-Alive");	        	            	
					setInputStream(getConnection().getInputStream());
					try {
						Map m = getConnection().getHeaderFields();						
						for(int i=0; i<m.size(); i++)
							DSJUtils.logln(3, getConnection().getHeaderFieldKey(i)+": "+getConnection().getHeaderField(i));							
					} catch (Exception e) {}
					// seekInProgress and closing are set before the new reader runs, and
					// readerState 3 then routes it into the resync branch. syncOffset keeps its
					// old value, so the new reader skips initial sync.
					setSeekFlag(true);
					closing = true;
					new Thread(new StreamReader(getInputStream())).start();				
					setReaderState(3);
	    		}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Returns the first keyframe time at or after time, minus 1 unless it is the first keyframe,
     * or time itself when no keyframe follows. Example: times 0, 2000 and 4000 with target 3000
     * give 3999.
     */
    private static int findKeyframeTime(FLVSource ls, int time) {
    	for(int i=0; i<ls.keyframeTimes.length; i++)
    		if(ls.keyframeTimes[i]>=time)
    			return i>0 ? ls.keyframeTimes[i]-1 : ls.keyframeTimes[i];
    	return time;
    }
    
    /**
     * Flushes every filter to the target, moves the file to the keyframe before it, realigns to a
     * tag boundary, and reads and sends that tag at once. Example: times 0, 2000, 4000 and
     * positions 400, 90000, 180000 with target 3000 match index 2 and seek to 90000-4 = 89996, so
     * the preceding size field is read again.
     */
    private static void seekTo(FLVSource target, int time) {
    	int mSampleTime = 0;
        for (int i=0; i<target.filters.length; i++) {
        	int r = target.filters[i].flushBuffers(time, i==target.filters.length -1);
        	mSampleTime = Math.max(mSampleTime, target.filters[i].getMaxBufferedTime());
        	if(r==0)
        		target.filters[i].flush();
        }

        // initial seek to preceding key-frame
    	for(int i=0; i<target.keyframeTimes.length; i++)
    		if(target.keyframeTimes[i]>=time) {
    			// A target at or before the first keyframe matches index 0, where i-1 throws. The
    			// exception is caught and the loop moves on, so the file seeks to the first
    			// keyframe instead. A target past the last keyframe leaves the pointer where it
    			// was.
    			try {
    				target.randomAccessFile.seek(target.keyframeFilePositions[i-1]-4);
    				DSJUtils.logln(4, "start position: "+target.keyframeFilePositions[i-1]);
    				break;
    			} catch (Exception e) {}
    		}
        
        // resync to tag-boundary and acquire tag-header
        try {
        	// The 15 bytes are read into frameBuffer rather than the reader's window and realigned
        	// as in the reader's resync branch. A p up to 4 also moves the file pointer back by
        	// 4-p bytes.
        	target.readPosition = (int)target.randomAccessFile.getFilePointer();
			target.randomAccessFile.read(target.frameBuffer, 0, 15);
			byte[] th = target.parser.getHeader(13, target.frameBuffer, 4, 15);
			if(th == null) {
				int p = findTagStart(target.frameBuffer, 1, 15);
				if(p<0)
					throw new DSJException("invalid flv tag after seek", -38);
				else if(p>4) {
					target.randomAccessFile.read(target.frameBuffer, 15, p-4);
				} else {
					for(int i=15; i>4-p; i--)
						target.frameBuffer[i] = target.frameBuffer[i-(4-p)];									
					for(int i=0; i<4-p; i++) 
						target.frameBuffer[i] = 0;
					target.randomAccessFile.seek(target.randomAccessFile.getFilePointer()-(4-p));
				}
				th = target.parser.getHeader(13, target.frameBuffer, p>4 ? p:4, 15);
				if(th == null) 
					return;
			}
			// The header's type and extra fields go to sendSample as read, so this tag is
			// delivered before the reader resumes.
			target.tagLength = target.parser.parseInt(13, th, 12011);
			target.ensureFrameBufferCapacity(target.tagLength);
			int type = target.parser.parseInt(13, th, 12010);
			int exL = target.parser.parseInt(13, th, 12012);
			int exH = target.parser.parseInt(13, th, 12013);
			target.randomAccessFile.read(target.frameBuffer, 0, target.tagLength);
			target.sendSample(target.frameBuffer, type, target.tagLength, (exH<<24) | exL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    private void requestSeek(boolean on) {
    	seekPending = on;
    }
    
    private boolean isSeekPending() {
    	return seekPending;
    }
    
	private StreamReader reader;

	void setSeekFlag(boolean on) {
		seekInProgress = on;		
	}
		
	boolean isSeekInProgress() {
		return seekInProgress;
	}
		
	boolean isEndOfStream() {
		return endOfStream;
	}
	
	void setEndOfStream(boolean on) {
		endOfStream = on;
	}
		
	private int getVideoPutResult() {
		return videoPutResult;
	}
	
	private int getVideoLastTs() {
		return videoLastTs;
	}
	
	private int getAudioLastTs() {
		return audioLastTs;
	}
	
	private void setVideoLastTs(int videoLastTs) {
		this.videoLastTs = videoLastTs;
	}
	
	/**
	 * Returns its argument so that SeekTask can set both last-time fields in one expression.
	 */
	private int setAudioLastTs(int audioLastTs) {
		this.audioLastTs = audioLastTs;
		return audioLastTs;
	}
	
	private int getVideoSampleCount() {
		return videoSampleCount;
	}
	
	private int getAudioSampleCount() {
		return audioSampleCount;
	}
	
	private int getReadPosition() {
		return readPosition;
	}
	
	private int addReadPosition(int num) {
		return readPosition+=num;
	}

	private DSMediaType getVideoType() {
		return videoType;
	}

	private DSMediaType getAudioType() {
		return audioType;
	}

	private void setBufferedBytes(int bytes) {
		this.bufferedBytes = bytes;
	}

	private int addBufferedBytes(int bytes) {
		this.bufferedBytes+= bytes;
		return bufferedBytes;
	}
	
	private int getBufferedBytes() {
		return bufferedBytes;
	}

	private int getTagExtraHigh() {
		return tagExtraHigh;
	}

	private void setTagExtraHigh(int tagExtraHigh) {
		this.tagExtraHigh = tagExtraHigh;
	}

	private int getTagExtraLow() {
		return tagExtraLow;
	}

	private void setTagExtraLow(int tagExtraLow) {
		this.tagExtraLow = tagExtraLow;
	}

	private void setTagTimestamp(int tagTimestamp) {
		this.tagTimestamp = tagTimestamp;
	}

	private int getTagLength() {
		return tagLength;
	}

	private void setTagLength(int tagLength) {
		this.tagLength = tagLength;
	}

	private boolean isDebugEnabled() {
		return debugEnabled;
	}

	private int getFrameBufferSize() {
		return frameBufferSize;
	}

	private boolean isLocalFile() {
		return localFile;
	}

	private boolean isRunning() {
		return started;
	}

	private int getSyncOffset() {
		return syncOffset;
	}

	private void setSyncOffset(int syncOffset) {
		this.syncOffset = syncOffset;
	}
	
	private BitstreamParser getParser() {
		return parser;
	}
	
	private FileOutputStream getDumpStream() {
		return dumpStream;
	}

	private void setRunning(boolean running) {
		this.started = running;
	}

	private boolean isDumpEnabled() {
		return dumpEnabled;
	}

	/**
	 * Stays -1 until the reader's first chunk yields a header offset, and is never reset
	 * afterwards.
	 */
	private int syncOffset = -1;
	private int videoWidth;
	private int videoHeight;
	/**
	 * Set from the URL query; createGraph schedules a seek to it when it is positive.
	 */
	private int seekStartMs = -1;
	int getReaderState() { return readerState;}
	void setReaderState(int state) { this.readerState = state;}
	private int readerState; // 0 normal, 1 interrupt, 2 ready to seek, 3 resync after seek
	/**
	 * Total time in ms the constructor's format loop has waited.
	 */
	private long waitedMs = 0;
	
	private RandomAccessFile getRandomAccessFile() {
		return randomAccessFile;
	}

	private URL getUrl() {
		return url;
	}
	
	String getUserAgent() {
		return userAgent;
	}

	InputStream getInputStream() {
		return inputStream;
	}
	
	void setInputStream(InputStream is) {
		inputStream = is;
	}

	HttpURLConnection getConnection() {
		return connection;
	}

	void setConnection(HttpURLConnection connection) {
		this.connection = connection;
	}

    /**
     * Gives the byte offset to request after a remote seek: the position of the keyframe before
     * the first one at or after time, minus 4 to include the previous size field. Example: times
     * 0, 2000, 4000 with positions 400, 90000, 180000 and time 3000 give 89996. A time at or
     * before the first keyframe, or past the last one, gives -1.
     */
    private int findKeyframeFilePosition(int time) {
    	for(int i=0; i<keyframeTimes.length; i++)
    		if(keyframeTimes[i]>=time)
    			try {
    				return keyframeFilePositions[i-1]-4;
    			} catch (Exception e) {
    				return -1;
    			}
    	return -1;
    }	
}

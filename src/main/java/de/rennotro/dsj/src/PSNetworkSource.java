package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;
import de.rennotro.dsj.util.MPEGProgram;
import de.rennotro.dsj.util.MPEGSource;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/** Compressed source for MPEG program streams read over HTTP.
 */
public class PSNetworkSource extends NetworkSource implements MPEGSource {
	
	/** Default size in bytes for data buffering. */
	static int bufferSize = 1316;
		
	private DSMediaType mt;
	private boolean ready3, pal = true, hasPids, mpeg2, mpeg4, sequenceHeaderFound, extensionFound, audioHeaderFound, videoObjectFound;
	private boolean useDatagram = true, headerChecked = true;
	private int[] pidTable;
	private int packetSize = 1316, extraDataLength = -1;
	private int retryCount, packetCount, bufferOffset;
	private int zeroByteCount;
	private static String userAgent = "dsj_PSNetworkSource (" +DSEnvironment.getJarVersion()+ ")";
	private long elapsedTime;
	
	private byte[] buffer, packetBuffer = new byte[1316], sequenceHeader, extensionHeader, videoLayerHeader;
	
	/** Opens an MPEG program stream from the given URL and waits until its stream information is known.
	 * 
	 * @param url
	 * @param flags
	 * @param pcl
	 * @throws Exception
	 */
	public PSNetworkSource(URL url, int flags, PropertyChangeListener pcl) throws Exception {
		
		this.type = 2;
		this.path = url.toString();
		this.pcl = pcl;
		useDatagram = false;
		transport = 2;
		buffering = (flags & 0x800) != 0;
		pidTable = new int[8];
		buffer = new byte[bufferSize];
		for (int i = 0; i < pidTable.length; i++) pidTable[i] = -1;
		streamParser = BitstreamParser.createForType(2);
			
		sendEvent(1);
		
		String agent = userAgent;
		if (agentName.length() > 0)
			agent = agentName +" ( "+userAgent+" )";

		mt = new DSMediaType(2, 124, 3);
		HttpURLConnection connection = openHttpConnection(url);
		connection.setRequestProperty("User-Agent", agent);
		connection.setRequestProperty("Range", "bytes=0-");
		connection.setRequestProperty("Connection", "Close");
		sendEvent(2);
		in = connection.getInputStream();
		bufIn = new BufferedInputStream(in);
		new Thread(new PacketReader(url)).start();
		waitForStreamInfo();
	}
	
	/**
	 * <p> Sets the size in bytes of the data reading buffer. The size is rounded down to a multiple of 1316 bytes.</p>
	 * 
	 * @param capacity not used
	 * @param live buffer size in bytes, -1 to leave it unchanged
	 */
	public static void setBufferSizes(int capacity, int live) {
		if (live != -1) { 
			bufferSize = live;
			// Rounds down, for example 5000 becomes 3948 (3 × 1316); any value below 1316 becomes
			// 0.
			if (bufferSize % 1316 != 0) bufferSize -= (bufferSize % 1316); 
		}
	}

	/**	Finalize and create filtergraph from DSMediaTypes describing format of source stream.
	 *  
	 * @param flags filtergraph flags
	 * 
	 * @return DSGraph encapsulating the created source.
	 * 
	 * @see DSGraph
	 */
	public DSGraph createGraph(int flags) {
		return createGraph(flags, null, null);
	}
	
	/**	Finalize and create filtergraph from DSMediaTypes describing format of source stream.
	 *  
	 * @param flags filtergraph flags
	 * @param preDec Filter to connect between source and decoder (optional)
	 * @param postDec Filter to connect between decoder and renderer (optional)
	 * 
	 * @return DSGraph encapsulating the created source.
	 * 
	 * @see DSGraph
	 */
	public DSGraph createGraph(int flags, DSFilterInfo preDec, DSFilterInfo postDec) {
		graph = DSGraph.createFilterGraph(flags, pcl);

		if (preDec != null && !preDec.getName().equalsIgnoreCase("none"))
			try { 
				graph.addFilterToGraph(preDec);
			} catch (Exception e) { postEvent(-12, 12); }
		if (postDec != null && !postDec.getName().equalsIgnoreCase("none"))
			try { 
				graph.addFilterToGraph(postDec);
			} catch (Exception e) { postEvent(-12, 12); }
		
		mt.configureVideoType(720, (pal ? 576 : 480), 24, (pal ? 25f : 29.97f));
		
		mt.setDataSize(bufferSize);
		
		// The first 16 bytes hold the eight pidTable entries as 16-bit values and any extra header
		// data starts at offset 16; with no extra data, 22 bytes are used and the last 6 stay
		// zero.
		byte[] fb = new byte[extraDataLength < 0 ? 22 : 16 + extraDataLength];
		
		for (int i = 0, k = 0; i < pidTable.length; i++, k +=2) {
			// With buffering, the audio entries (4 and 5) are left zero; entries still at -1 are
			// written as 0xFFFF.
			if (!buffering || !(i == 4 || i == 5)) {
				fb[k] = (byte)(pidTable[i] >> 8);	/* store the pid table entries as 16 bit values */
				fb[k+1] = (byte)pidTable[i];
			}
		}
		if (sequenceHeader != null) 
			System.arraycopy(sequenceHeader, 0, fb, 16, extraDataLength); 
		else if (videoLayerHeader != null)			
			System.arraycopy(videoLayerHeader, 0, fb, 16, extraDataLength); 
		
		mt.setFormatBlock(fb);
		// This call overrides the earlier setDataSize(bufferSize).
		mt.setDataSize(packetSize);
		cjs = graph.insertCompressedSourceFilter(2, mt, this);
		graph.addPropertyChangeListener(cjs);
		if (pcl != null) graph.addPropertyChangeListener(pcl);
		
		filters = new CompressedJavaSource[]{cjs};
		
		graph.setupComplete();	
		sendEvent(8);		
		return graph;
	}
	
	/**
	 * Returns the media type of the source stream, or null if there is none.
	 */
	public DSMediaType[] getMediaTypes() { 
		return mt != null ? new DSMediaType[] { mt } : null; 
	}

	public void closeSource(boolean full) {
		try { 
			// cjs exists only after createGraph, and any failure here is ignored.
			cjs.shutDown(full);
		} catch (Exception e) { }
		
		if (full) {
			closed = true;
			try {
				if (out != null) out.close();
				in.close();
				socket.close();
			} catch (Exception e) { }
			sendEvent(12);
		}
		
		try { Thread.currentThread().sleep(50); } catch (Exception e) { }
	}
	
	
// PRIVATE ---------------------------------
	
	
	private void waitForStreamInfo() {
		
		/* wait until the reader thread has determined
		 * program pids and stream types.
		 */
		while (!hasPids && elapsedTime < TIMEOUT) {
			try { 
				elapsedTime+=100;
				Thread.currentThread().sleep(100);
			} catch (InterruptedException ie) { }
		}
		// Stricter than the check in processPacket: a positive video or audio id is needed, not
		// just a video id of 0 or more.
		hasPids = pidTable[2] > 0 || pidTable[4] > 0;
		if (!hasPids) {
			ready3 = false;
			throw new DSJException("PSNetworkSource: timeout! Could not determine PES PIDs", -1201);
		}

		if (!headerChecked) {
			while (!headerChecked && elapsedTime < TIMEOUT) {
				try { 
					elapsedTime+=100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ie) { }
			}
		}
		sendEvent(5);
		elapsedTime = 0;
		
    
		if (mpeg2) {
			DSJUtils.logln(2, "PSNetworkSource: found MPEG2 stream, waiting for extension header");
			while (!extensionFound && elapsedTime < TIMEOUT) {
				try {
					elapsedTime+=100; 
					Thread.currentThread().sleep(100); 
				} catch (InterruptedException ie) { }
			}

    
            elapsedTime = 0;  
			DSJUtils.logln(2, "PSNetworkSource: waiting for mpa header");
    		/* search for the header of the audio stream (only if buffering is
    		 * not selected), falling back to default values
    		 */
    		if (!buffering) 
    		{		
    			audioParser = BitstreamParser.createForType(3);
                // The audio header gets only half the usual timeout.
                while (!audioHeaderFound && elapsedTime < TIMEOUT/2) {
	   				try { 
	   					elapsedTime+=100;
	   					Thread.currentThread().sleep(100);
	   				} catch (InterruptedException ie) { }
   				}
   				if (!audioHeaderFound) {
			    	DSJUtils.logln(2, "PSNetworkSource: no mpa header");
   					// Without a detected audio header, fixed default header words are used so the
   					// format block is still complete.
   					pidTable[6] = 0xFFFA;
			    	pidTable[7] = 0x1445;
   					audioHeaderFound = true;
   				}	   					
       		}
            
			elapsedTime = 0;

			DSJUtils.logln(2, "PSNetworkSource: waiting for sequence header");
			/* search for video stream header */
			while (!sequenceHeaderFound && elapsedTime < TIMEOUT) {
				try {
					elapsedTime+=100; 
					Thread.currentThread().sleep(100); 
				} catch (InterruptedException ie) { }
			}
			if (!sequenceHeaderFound) DSJUtils.logln("no sequenceHeader found!!");		
		}
		else if (mpeg4) {
			DSJUtils.logln(2, "PSNetworkSource: found non MPEG2 stream types, reading bitstream");
			while (!videoObjectFound && elapsedTime < TIMEOUT) {
				try {
					elapsedTime+=100; 
					Thread.currentThread().sleep(100); 
				} catch (InterruptedException ie) { }
			}
			// Only a missing video object layer is fatal here; for MPEG-2, a missing sequence
			// header is just logged.
			if (elapsedTime >= TIMEOUT) {
				if (!videoObjectFound) {
					ready3 = false;
					logPidInfo();
	            	throw new DSJException("PSNetworkSource: timeout! video_object_layer info not found", -1240);
				}
			}
		}	
		else if (!headerChecked) {
			// Runs on the calling thread against the last packet read; after more than 50 attempts
			// without a header, the stream is taken as MPEG-2.
			byte[] tmp = streamParser.getHeader(32, packetBuffer);
			headerChecked = tmp != null || retryCount++ > 50;
			if (headerChecked) {
				if ((mpeg4 = tmp != null)) pidTable[3] = 0x10;
				else mpeg2 = true;
				retryCount = 0;
			}
		}

		if (DSEnvironment.getDebugLevel() > 1) logPidInfo();
		sendEvent(6);

		/* stop the reader thread by setting its loop variable to false */

		if (transport == 2) ready3 = false;
	}
	
	private void logPidInfo() {
		if (hasPids) {
			DSJUtils.logln("basic PS params: ");
			DSJUtils.logln("video PID: " +DSJUtils.decHex(pidTable[2])+ ", streamtype: " +DSJUtils.decHex(pidTable[3]));
			DSJUtils.logln("audio PID: " +DSJUtils.decHex(pidTable[4])+ ", streamtype: " +DSJUtils.decHex(pidTable[5]));
		}		
	}
	
	
// INTERFACE METHODS ------------------------	
    
	/** 
	 * Returns with elementary stream id of PMT table.
	 * 
	 */
	public int getPMT_PID() {
	    return pidTable[0];
	}

	/** 
     * Returns with elementary stream ids of the video and audio streams, in this order.
     * 
     */
    public int[] getProgramPIDs() {
        return new int[] { pidTable[2], pidTable[4] };
    }

	/**
	 * Returns with stream types for video and audio streams.
	 * 
	 */
	public int[] getStreamTypes() { 
		return new int[] { pidTable[3], pidTable[5] }; 
	}
	
	/**
	 * Returns a single MPEGProgram holding the PMT pid, program pids and stream types.
	 * 
	 */
	public MPEGProgram[] getPrograms() {
	    MPEGProgram mp= new MPEGProgram(0, pidTable[0]);
	    mp.setStreams(getProgramPIDs(), getStreamTypes());
	    return new MPEGProgram[] { mp };
	}

	public String getServerInfo() { return path; }
	
    final void processPacket(byte[] b) {
		
		try {
		if (!hasPids) {
			byte[] tmp;
			if ((tmp = streamParser.getHeader(62, b)) != null) {
				if (DSEnvironment.getDebugLevel() > 3) streamParser.parseInt(62, tmp, -1);
				int[] stype = streamParser.getIntValues(62, tmp, 627);
				int[] pid = streamParser.getIntValues(62, tmp, 626);
				if (pid != null) 
					for (int i = 0; i < pid.length; i++)
						if (isVideoStreamType(stype[i])) { 
							pidTable[2] = pid[i];
							pidTable[3] = stype[i];
						} else if (!buffering && isAudioStreamType(stype[i])) {
							pidTable[4] = pid[i];
							pidTable[5] = stype[i];
						}
				hasPids = pidTable[2] >= 0;
				// Stream types 1 and 2 take the MPEG-2 path and 16 or 27 the MPEG-4 path; values
				// 0xE0 to 0xEF are stream ids, and only 0xE0 triggers a bitstream check; anything
				// else falls back to MPEG-2.
				if (pidTable[3] == 1 || pidTable[3] == 2) mpeg2 = true;      
				else if (pidTable[3] == 16 || pidTable[3] == 27) { mpeg4 = true; streamParser = BitstreamParser.createForType(4); elapsedTime = -TIMEOUT; }
				else if (pidTable[3] >= 0xE0 && pidTable[3] <= 0xEF) {
					/* the first video stream id needs a check of the video bitstream */
					if (pidTable[3] == 0xE0) { headerChecked = false; streamParser = BitstreamParser.createForType(4); }
				}
				else mpeg2 = true;
			}
			return;
		}

		if (!headerChecked) {
			byte[] tmp = streamParser.getHeader(32, b);
			if (tmp != null || retryCount++ > 50) {
				if ((mpeg4 = tmp != null)) pidTable[3] = 0x10;
				else mpeg2 = true;
				retryCount = 0;
				headerChecked = true;
			}
			return;
		}

		if (mpeg2) {

			if (!extensionFound) {
				extensionHeader = streamParser.getHeader(4, b);	//extension_start_code
				// After more than 50 packets without an extension header, a default one is used so
				// that the wait in waitForStreamInfo ends.
				if (++retryCount > 50) {
                    DSJUtils.logln(2, "this is likely mpeg1, using default extension header");
                    extensionHeader = new byte[] { 0x0, 0x0, 0x1, (byte)0xB5, 0x14, (byte)0x82, 0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0  };	//extension_start_code
				}
				extensionFound = extensionHeader != null;
				return;
			}   
			else if (!buffering && pidTable[4] > 0 && !audioHeaderFound) {		//audio_start_code

				for (int i = 0; i < b.length; i++) {
					// The byte after the start code prefix is the stream id, which is matched
					// against the audio id in pidTable[4].
					if (DSJUtils.MPEGStart(b, i) && ((b[i+3]) & 0xFF) == pidTable[4]) {
						byte[] tmp = audioParser.getHeader(30, b, i);
						if (tmp != null) {
							// The first four audio header bytes are packed into two 16-bit words,
							// which end up in format block bytes 12 to 15.
							pidTable[6] = ((tmp[0] & 0xFF) << 8) | (tmp[1] & 0xFF);
							pidTable[7] = ((tmp[2] & 0xFF) << 8) | (tmp[3] & 0xFF);
							audioHeaderFound = true;
						}
					}
				}
				return;
			}
			else if (!sequenceHeaderFound) {	//sequence_start_code
				sequenceHeader = streamParser.getHeader(2, b);				
				sequenceHeaderFound = (sequenceHeader != null);
				if (sequenceHeaderFound) extraDataLength = sequenceHeader.length;
				return;
			}
		} else if (mpeg4 && !videoObjectFound) {
			videoLayerHeader = streamParser.getHeader(16, b);
			videoObjectFound = videoLayerHeader != null;
			if (videoObjectFound) {
				extraDataLength = streamParser.parseInt(16, videoLayerHeader, 4323);
				if (extraDataLength < 0) extraDataLength = videoLayerHeader.length;
				// The first header byte is replaced by the extra data length, so only the low 8
				// bits of a length above 255 are kept.
				videoLayerHeader[0] = (byte)extraDataLength;
			}
return;
		}
	
		// Reached only after all headers have been found, and only for a transport other than 2.
		if (transport != 2) cjs.putSample(new JSampleBuffer(b, 0, b.length, -1, packetCount++,-1, 0));
} catch (Exception e) { }
	}
	
	public byte[] read() {

		try {
		if (useDatagram) {
			// Each received datagram is copied as packetSize bytes at bufferOffset, so the loop
			// fills the buffer exactly only when its length is a multiple of packetSize; the
			// rounding in setBufferSizes keeps that true for 1316-byte packets.
			if (packetSize < buffer.length) {
				while (bufferOffset < buffer.length) {
					ds.receive(packet);
					System.arraycopy(packet.getData(), 0, buffer, bufferOffset, packetSize);
					bufferOffset += packetSize;
				}
				bufferOffset = 0;
				try { Thread.currentThread().sleep(1); } catch (Exception e) { }
				return buffer;
			}
			ds.receive(packet);
			try { Thread.currentThread().sleep(1); } catch (Exception e) { }
			return packet.getData();
		} else {

			int available = 0, length = 0;					
			// When less than a full buffer is available, bytes are read one at a time; every
			// end of stream returned by read counts toward zeroByteCount, which is reset only by a full-buffer read.
			if ((available = bufIn.available()) < buffer.length) {
				for (int i = 0; i < buffer.length; i++) {
					int c = bufIn.read();
					if (c != -1) buffer[length++] = (byte)c;
					if (c == -1) { 
						zeroByteCount++;
						// After more than 500 such bytes, a one-byte sample with flag 128 is
						// pushed and null tells the caller to stop.
						if (zeroByteCount > 500) {
							cjs.putSample(new JSampleBuffer(new byte[1], -1, -1, 0, -1, -1, 128));
							sendEvent(-1);
							return null;
						}
					}
					/* with nothing available, only a single byte is read per call */
					if (available == 0) break;
				}
				if (available == 0) try { Thread.currentThread().sleep(1); } catch (Exception e) { }
			}
			else {
				length = bufIn.read(buffer, 0, buffer.length);
				zeroByteCount = 0;
			}
			return length < buffer.length ? Arrays.copyOf(buffer, length) : buffer;
		}
		} catch (Exception e) { return null; }
	}


// INNER CLASSES ----------------------------
	
	final class PacketReader extends StreamReader {
		
		PacketReader(URL url) {
			ready3 = true;
			// Reallocates the read buffer with the current bufferSize; ready3 is set before the
			// thread starts so the run loop is entered.
			buffer = new byte[bufferSize];
		}
		
	    public final void run() {
	        while (ready3) {
		        try {
		            synchronized (this) {
		                while (sourcePaused && graph.getActive())  wait();
		            }
	        		bufIn.read(packetBuffer, 0, 1316);
	        		processPacket(packetBuffer);
	        	} catch (Exception e) { e.printStackTrace(); }
	        }
	    }
	}
}

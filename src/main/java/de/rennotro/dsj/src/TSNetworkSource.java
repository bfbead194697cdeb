/*
 * Receives an MPEG transport stream over UDP (unicast or multicast), HTTP or an InputStream,
 * learns the PMT PID, the video and audio PIDs, their stream types and the codec headers from the
 * data, and then serves as a compressed source in a filter graph. Each constructor opens its input
 * and starts a reader thread that passes every block to processPacket. It then blocks in
 * probeStreams, which polls the flags processPacket sets as each stage resolves. When probing
 * ends, running is cleared, the datagram and URL readers stop, and read() pulls later blocks on
 * demand, sending each through forwardData. The pids array holds the shared result, and
 * createGraph and forwardData pack it into the media type's format block.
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
import de.rennotro.dsj.sink.TSNetworkSink;
import de.rennotro.dsj.util.BitstreamParser;
import de.rennotro.dsj.util.MPEGProgram;
import de.rennotro.dsj.util.MPEGSource;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.URL;
import java.util.Vector;

/**
* Transport stream network source.
* Receives MPEG transport streams via UDP (unicast or multicast), HTTP or an InputStream
* and resolves the PMT, the PES PIDs and the stream types from the stream. If no PMT is
* found in time, the PIDs are read from the packets seen.
*/

public class TSNetworkSource extends NetworkSource implements MPEGSource {
	/**
	 * The reader thread sets these flags inside processPacket while the constructor thread polls
	 * them in probeStreams, so together they mark how far probing has got. mpeg2Video starts true
	 * and is cleared only by updateStreamTypes (types 0x10/0x1b) or by updateFromStreamType, so a
	 * stream with an unrecognized type is handled on the MPEG-2 path. palVideo is never changed in
	 * this class.
	 */
	private boolean monitorPat, programChanged, programInfoSeen, pidsResolved, pmtParsed,
					pidsPreset, streamTypesKnown, multiProgram, 
					mpeg2Video = true, mpeg4Video, aacAudio, ac3Audio, rescanAudio, videoHeaderFound, 
					mpaHeaderFound, aacHeaderFound,	ac3HeaderFound, sequenceHeaderFound, 
					extensionHeaderFound, multicast, datagramMode = true, streamInputMode, 
					vps,
					recordToFile, graphReady, graphStarted, running, palVideo = true,
					sinkClosed, pesReady = true, noAudio;
	/**
	 * packetSize 0 means not measured yet, and a negative value makes probeStreams reject the
	 * input. readChunkSize starts at seven 188-byte packets and becomes the first datagram's
	 * length. packetsSeen starts at -1, so processPacket skips the first eleven blocks. pmtPid -1
	 * means no PMT PID was given, and parsePmt then tries the PAT candidates.
	 */
	private int packetSize = 0,
				timeoutCount, readChunkSize = 188*7, sampleCount, probeCount, fillOffset,
				extraDataLength = -1, programsResolved, pmtPid = -1, packetsSeen = -1,
				debugLevel = DSEnvironment.getDebugLevel();
	/**
	 * Time probeStreams has spent in its current stage. When the reader thread sets it to
	 * -TIMEOUT, that stage can run up to twice as long; when closeSource sets it to TIMEOUT, every
	 * wait loop ends.
	 */
	private long waitedMillis; //msec
	/**
	 * These are static, so setBufferSizes affects every instance built afterwards. bufferSize also
	 * sets the output buffer length and the media type's data size.
	 */
	private static int socketBufferSize = 32678, bufferSize = 188*7;
	/**
	 * pids has eight slots: PMT PID at 0, video PID and stream type at 2 and 3, audio PID and
	 * stream type at 4 and 5, and two audio header values at 6 and 7; -1 means unknown. videoSize
	 * is {width, height}, set only on the H.264 path.
	 */
	private int[] pids, programNumbers, programPmtPids, videoSize;
	/**
	 * videoExtraData holds the MPEG-2 header and codecConfig holds the other video configs; either
	 * one is copied into the format block at offset 16. overflowBuffer keeps the tail of a
	 * datagram that did not fit into outBuffer. probeData is the first 1316-byte block read from
	 * an InputStream.
	 */
	private byte[] videoExtraData, extensionHeader, readBuffer, outBuffer, probeData,
					overflowBuffer = new byte[188 * 7 + 2], codecConfig;
	static int pmtProbeLimit = 4000;
	// packets (datagram mode) or 7-packet blocks (stream mode) probed before falling back to seen PIDs
	private int probeLimit = pmtProbeLimit;
	/**
	 * The constructors also test the unnamed bits 0x10 (multiProgram) and 0x0800 (noAudio).
	 */
	public static final int MONITOR_PAT = 0x08, RECORD = 0x0100, VPS = 0x1000;
	/**
	 * rawMediaType tags the raw blocks handed to the broadcast sink in forwardData.
	 */
	private DSMediaType mediaType, rawMediaType = new DSMediaType(2, 125, 0);
	private BitstreamParser spsParser;
	/**
	 * Number of bytes held in overflowBuffer for the next read() in vps mode; -1 means none.
	 */
	private int leftoverBytes = -1;
	/**
	 * Frame rate taken from the H.264 header, or -1 to fall back to 25 or 29.97 in createGraph.
	 */
	private float fixedFrameRate = -1;

	private TSNetworkSink sink;
	private TSBufferReader bufferReader;
	private java.net.HttpURLConnection connection;
	/**
	 * Gets an MPEGProgram for each entry of every PAT that differs from the previous one;
	 * programsResolved counts the programs whose streams have been set.
	 */
	private Vector programs = new Vector();
	private static String userAgent = "dsj_TSNetworkSource (" + DSEnvironment.getJarVersion() + ")";

	/** 
	 * Source from an MPEG transport stream received via UDP (unicast or multicast).
	 * @param address address 
	 * @param port UDP port
	 * @param flags source flags (a combination of flags such as TSNetworkSource.MONITOR_PAT,
	 * TSNetworkSource.RECORD, TSNetworkSource.VPS).
	 * @param pcl PropertyChangeListener
	 * @exception Exception thrown if source opening fails.
	 */
	public TSNetworkSource(String address, int port, int flags, PropertyChangeListener pcl) throws Exception {
		type = 1;
		path = address+":"+String.valueOf(port);
		transport = 2;
		this.pcl = pcl;
		
		// Every PID starts at -1. processPacket reads pids[0] < 0 as "read the PAT first".
		pids = new int[8]; for(int i = 0; i < pids.length; pids[i++] = - 1);
		outBuffer = new byte[TSNetworkSource.bufferSize];
		readBuffer = new byte[188 * 7];

		// Each flag bit is tested on its own; for example, flags 0x0108 give PAT monitoring plus
		// recording.
		monitorPat =  (flags & 0x08) != 0;
		noAudio =  (flags & 0x0800) != 0;
		vps =  (flags & 0x1000) != 0;
		multiProgram = (flags & 0x10) != 0;
		recordToFile = (flags & 0x0100) != 0;
		String dumpName = address+":"+String.valueOf(port)+".ts";
		
		streamParser = BitstreamParser.createForType(2);
		mediaType = new DSMediaType(2, 125, 3);
		// openSocket returns only after probeStreams finishes or throws, so a constructed object
		// has already been probed.
		openSocket(port, address);
	}

	/** 
	 * Source from an MPEG transport stream received via UDP, using the given program.
	 * @param address address 
	 * @param port UDP port
	 * @param program MPEGProgram to use (containing one PMT PID), or null
	 * @param flags source flags (a combination of flags such as TSNetworkSource.MONITOR_PAT,
	 * TSNetworkSource.RECORD, TSNetworkSource.VPS).
	 * @param pcl PropertyChangeListener
	 * @exception Exception thrown if source opening fails.
	 */
	public TSNetworkSource(String address, int port, MPEGProgram program, 
						int flags, PropertyChangeListener pcl) throws Exception {

		path = address+":"+String.valueOf(port);
		type = 1;
		this.pcl = pcl;
		transport = 2;

		pids = new int[8]; for(int i = 0; i < pids.length; pids[i++] = - 1);
		outBuffer = new byte[TSNetworkSource.bufferSize];
		readBuffer = new byte[188 * 7];
		
		monitorPat =  (flags & 0x08) != 0;
		noAudio =  (flags & 0x0800) != 0;
		vps =  (flags & 0x1000) != 0;
		multiProgram = (flags & 0x10) != 0;
		recordToFile = (flags & 0x0100) != 0;
		String dumpName = address+":"+String.valueOf(port)+".ts";
		
		// With a PMT PID given, pids[0] is not negative, so processPacket skips the PAT and
		// parsePmt looks only at this PID.
		if(program != null) {
			pmtPid = program.getPMT_PID();
			pids[0] = pmtPid;
		}
		streamParser = BitstreamParser.createForType(2);
		mediaType = new DSMediaType(2, 125, 3);
		openSocket(port, address);
	}

	/** 
	 * Source from an MPEG transport stream served via HTTP.<br>
	 * Use this constructor for streaming.
	 * @param url URL to stream from
	 * @param flags source flags (a combination of flags such as TSNetworkSource.MONITOR_PAT,
	 * TSNetworkSource.RECORD, TSNetworkSource.VPS).
	 * @param pcl PropertyChangeListener
	 * @exception Exception thrown if opening fails.
	 */
	public TSNetworkSource(URL url, int flags, PropertyChangeListener pcl) throws Exception {
		type = 1;
		path = url.toString();
		this.pcl = pcl;
		// Clearing datagramMode sends read() down the HTTP branch and stops closeSource from
		// touching the datagram sockets.
		datagramMode = false;
		this.transport = 2;

		pids = new int[8];
		outBuffer = new byte[TSNetworkSource.bufferSize];
		readBuffer = new byte[188 * 7];
		for(int i = 0; i < pids.length; pids[i++] = - 1);

		monitorPat =  (flags & 0x08) != 0;
		noAudio =  (flags & 0x0800) != 0;
		vps =  (flags & 0x1000) != 0;
		multiProgram = (flags & 0x10) != 0;
		recordToFile = (flags & 0x0100) != 0;
		String dumpName = url.getPath()+".ts";
		
		streamParser = BitstreamParser.createForType(2);
		String agent = userAgent;
		// A non-empty inherited agentName is put in front of the default agent string, which then
		// follows in parentheses.
		if(agentName.length() > 0) agent = agentName + " ( " + userAgent +" )";
		mediaType = new DSMediaType(2, 125, 3);

		sendEvent(1);
		connection = openHttpConnection(url);
		connection.setRequestProperty("User-Agent", agent);
		// Asks for the resource starting at byte 0.
		connection.setRequestProperty ("Range", "bytes=0-");
		connection.setRequestProperty("Connection", "Keep-Alive");
		in = connection.getInputStream();
		bufIn = new BufferedInputStream(in);	

		if(recordToFile) {
			// A failure to open the record file is ignored, and streaming goes on.
			try { fileOutput = new FileOutputStream(url.getPath()+".ts");
			} catch(Exception e) {}
		}		
		// The reader thread must be running before probeStreams, because probeStreams only waits
		// for flags that processPacket sets from that thread.
		new Thread(new UrlStreamReader(url)).start();
		probeStreams();
	}

	/** 
	 * Source from an MPEG transport stream received via UDP where the basic PES PIDs are already known.
	 * @param address address 
	 * @param port UDP port
	 * @param pids int[] with up to 8 values: PMT PID at index 0, video PID and stream type at 2 and 3,
	 * audio PID and stream type at 4 and 5
	 * @param flags source flags (a combination of flags such as TSNetworkSource.MONITOR_PAT,
	 * TSNetworkSource.RECORD).
	 * @param pcl PropertyChangeListener
	 * @exception Exception thrown if source opening fails.
	 */
	public TSNetworkSource(String address, int port, int[] pids, 
						int flags, PropertyChangeListener pcl) throws Exception {
		type = 1;						
		path = address+":"+String.valueOf(port);
		transport = 2;
		this.pcl = pcl;
		this.pids = new int[8];
		// Copies at most eight values; slots a shorter array does not reach stay 0.
		System.arraycopy(pids, 0, this.pids, 0, Math.min(8, pids.length));
		// A PMT PID of 0 or less becomes 0 and leaves pmtPid at -1; a positive one is also stored
		// in pmtPid so that parsePmt looks only at it.
		if(this.pids[0] <= 0) this.pids[0] = 0;
		else pmtPid = this.pids[0];
		if(this.pids[1] < 0) this.pids[1] = 0;
		// At least one of the PMT PID, the video stream type or the audio stream type must be
		// positive. For example, {0, 0, 0x100, 0, 0x101, 0} is rejected.
		if(this.pids[0] <= 0 && this.pids[3] <= 0 && this.pids[5] <= 0)
			throw new DSJException("invalid PIDs", -39);

		// pidsPreset lets probeStreams end the PID stage as soon as a packet size has been
		// measured, without waiting for a PAT or PMT.
		pidsPreset = true;
		// vps is forced on, so read() packs datagrams of any size into outBuffer and
		// DatagramReceiver does not set the chunk size from the first datagram.
		vps = true;
		
		outBuffer = new byte[TSNetworkSource.bufferSize];
		readBuffer = new byte[188 * 7];

		monitorPat =  (flags& 0x08) != 0;
		noAudio =  (flags & 0x0800) != 0;
		multiProgram = (flags& 0x10) != 0;
		recordToFile = (flags & 0x0100) != 0;
		String dumpName = address+":"+String.valueOf(port)+".ts";
		streamParser = BitstreamParser.createForType(2);
		mediaType = new DSMediaType(2, 125, 3);
		openSocket(port, address);
	}
	
	/**
	 * Source from an InputStream.
	 * InputStream must provide an MPEG transport stream.
	 * @param in InputStream
	 * @param flags source flags, as for the other constructors.
	 * @param pcl PropertyChangeListener
	 */
	TSNetworkSource(InputStream in, int flags, PropertyChangeListener pcl) throws Exception {
		type = 1;
		this.pcl = pcl;
		datagramMode = false;
		// In stream input mode read() takes queued blocks from bufferReader, and closeSource
		// leaves sockets and connections alone.
		streamInputMode =  true;
		this.transport = 2;

		pids = new int[8]; 
		outBuffer = new byte[TSNetworkSource.bufferSize];
		readBuffer = new byte[188 * 7];
		for(int i = 0; i < pids.length; pids[i++] = - 1);

		monitorPat =  (flags & 0x08) != 0;
		noAudio =  (flags & 0x0800) != 0;
		vps =  (flags & 0x1000) != 0;
		multiProgram = (flags & 0x10) != 0;
		recordToFile = (flags & 0x0100) != 0;
		streamParser = BitstreamParser.createForType(2);

		// An existing BufferedInputStream is used directly instead of being wrapped again.
		if(in instanceof BufferedInputStream) bufIn = (BufferedInputStream)in;
		else bufIn = new BufferedInputStream(in);
		
		mediaType = new DSMediaType(2, 125, 3);
		// TSBufferReader sets packetsSeen to 10, so processPacket skips no blocks on this path.
		bufferReader = new TSBufferReader();
		new Thread(bufferReader).start();
		probeStreams();
	}

	///set the socket receive buffer size and the output buffer size (rounded down to a multiple of 1316 bytes).
	public static void setBufferSizes(int socketSize, int packetBufferSize) {
		// Values of -1 or below 1316 leave the current size unchanged.
		if(socketSize != -1 && socketSize >= 1316)
			TSNetworkSource.socketBufferSize = socketSize;
		// The packet buffer size is rounded down to whole 1316-byte blocks. For example, 5000
		// loses 5000 % 1316 = 1052 and becomes 3948, three blocks.
		if(packetBufferSize != -1 && packetBufferSize >= 1316) {
			TSNetworkSource.bufferSize = packetBufferSize;
			if(packetBufferSize % 1316 != 0)
				TSNetworkSource.bufferSize -= packetBufferSize % 1316;
		}
	}

	public DSGraph createGraph(int graphType) {
		return createGraph(graphType, null, null);
	}

	/** 
	* Create a filter graph of the given type with this source inserted as compressed source filter.<br>
	* The optional filters are added to the graph first; pass null or a filter named "none" to skip them.
	* @param graphType graph type
	* @param videoDecoder optional filter, or null if not used.
	* @param audioDecoder optional filter, or null if not used.
	* @return DSGraph with media streams attached
	**/
	public DSGraph createGraph(int graphType, DSFilterInfo videoDecoder, DSFilterInfo audioDecoder) {
		// The decoders are added before the source filter is inserted. If adding one fails, an
		// event is posted and the graph is still built.
		graph = DSGraph.createFilterGraph(graphType, pcl);
		if(videoDecoder != null && !videoDecoder.getName().equalsIgnoreCase("none")) {
			try {
				graph.addFilterToGraph(videoDecoder);
			} catch(Exception e) {
				postEvent(-12, 12);
			}
		}
		if(audioDecoder != null && !audioDecoder.getName().equalsIgnoreCase("none")) {
			try {
				graph.addFilterToGraph(audioDecoder);
			} catch(Exception e) {
				postEvent(-12, 12);
			}
		}
		if(mediaType == null) mediaType = new DSMediaType(2, 125, 3);
		// MPEG-2, or any stream without a parsed H.264 size, gets 720x576 at 25 fps, since
		// palVideo stays true. Other streams use the parsed size and the parsed frame rate when
		// there is one.
		if(mpeg2Video || videoSize == null)
			mediaType.configureVideoType(720, palVideo ? 576 : 480, 24, palVideo ? 25f : 29.97f);
		else 
			mediaType.configureVideoType(videoSize[0], videoSize[1], 24, (fixedFrameRate > 0) ? fixedFrameRate : (palVideo ? 25f : 29.97f));
		mediaType.setDataSize(TSNetworkSource.bufferSize);
		// The format block holds the eight pids as 16-bit big-endian values in bytes 0 to 15, then
		// the codec data. With no codec data it is 22 bytes, the last six zero. For example, a
		// video PID of 0x100 gives bytes 4 and 5 the values 0x01 and 0x00.
		byte[] tmp = new byte[(extraDataLength < 0) ? 22 : 16 + extraDataLength];
		for(int k =0, cp = 0; k < this.pids.length; k++, cp += 2) {
			// With noAudio set, slots 4 and 5 are skipped and their bytes stay zero, so the block
			// carries no audio PID or type.
			if(!noAudio || (k != 4 && k != 5)) {
				tmp[cp] = (byte)(pids[k] >> 8);
				tmp[cp+1] = (byte)(pids[k]);
			}
		}
		if(videoExtraData != null) 
			System.arraycopy(videoExtraData, 0, tmp, 16, extraDataLength);
		else if(codecConfig != null)
			System.arraycopy(codecConfig, 0, tmp, 16, extraDataLength);
		mediaType.setFormatBlock(tmp);

		// cjs is used later by closeSource, and it would take pushed samples in processPacket.
		cjs = graph.insertCompressedSourceFilter(2, mediaType, this);
		graph.addPropertyChangeListener(cjs);
		filters = new CompressedJavaSource[] {cjs};
		graph.setupComplete();
		graphStarted = true;
		// The stream parser is set back to type 2 because parseProgramTable returns at once for
		// any other type, and forwardData relies on it for PAT monitoring.
		streamParser = BitstreamParser.createForType(2);
		sendEvent(8);
		return graph;
	}

	/**
	 * Without force, only the source filter is shut down. With force, the flags are cleared first
	 * so that wait loops and reader threads can stop, and then the transport and the buffered
	 * stream are closed.
	 */
	public void closeSource(boolean force) {
		DSJUtils.logln(3, "TSNetworkSource close");
		try {
			cjs.shutDown(force);
		} catch(Exception e) {
		}
		if(force) {
			closed = true;
			running = false;
			// Setting waitedMillis to TIMEOUT ends any probeStreams wait loop that is still
			// running.
			waitedMillis = TIMEOUT;
			try {
				// Gives the reader threads a moment to see closed and running before their sockets
				// are closed.
				Thread.currentThread().sleep(50);
			} catch(Exception e) {}
				
			try{
				if(datagramMode) {
					if(multicast) mcsocket.close();
					else ds.close();	
				}else if(!streamInputMode) {
					if(socket != null)socket.close();
					else if(connection != null) connection.disconnect();
				}
			} catch(Exception e) { e.printStackTrace(); }
			// In stream input mode this also closes the InputStream passed in, which ends
			// TSBufferReader's blocking read.
			try { bufIn.close(); } catch(Exception e) {}

			sendEvent(12);
			if(recordToFile) {
				try { fileOutput.close(); } catch(Exception e) {}
			}	
		}
		try {
			Thread.currentThread().sleep(50);
		} catch(Exception e) {}
	}


	public DSMediaType[] getMediaTypes() {
		if(mediaType != null) return new DSMediaType[] {mediaType};
		return null;
	}
	
	private void openSocket(int port, String address) throws Exception {
		sendEvent(1);
		// A multicast address gets a MulticastSocket that joins the group; any other address gets
		// a DatagramSocket bound to that local address and port.
		if(DSJUtils.isMulticast(address)) {
			multicast = true; 
			mcsocket = new java.net.MulticastSocket(port);
			if(theInterface != null) {
				// Only the first address of the chosen network interface is used for multicast.
				java.util.Enumeration en = theInterface.getInetAddresses();
				java.net.InetAddress  addr = (java.net.InetAddress)en.nextElement();			
				mcsocket.setInterface(addr);
				DSJUtils.logln(2, "TS multicast, using interface: " + theInterface);				
			}
			this.address = java.net.InetAddress.getByName(address);
			mcsocket.setReuseAddress(true);
			// With a 500 ms timeout, receive wakes up regularly, so the reader loops can count
			// timeouts and check running.
			mcsocket.setSoTimeout(500);
			mcsocket.joinGroup(this.address);
			mcsocket.setReceiveBufferSize(socketBufferSize);
		}else {
			ds = new java.net.DatagramSocket(port, java.net.InetAddress.getByName(address));
			ds.setReuseAddress(true);
			ds.setSoTimeout(500);
			ds.setReceiveBufferSize(socketBufferSize);
		}
		// The record file is named from the address only, without the port.
		if(recordToFile) {
			try { fileOutput = new FileOutputStream(address+".ts");
			} catch(Exception e) {}
		}
		// Holds the first datagram, up to fourteen 188-byte packets. DatagramReceiver replaces it
		// once the real datagram size is known.
		byte[] buffer = new byte[2632];
		packet = new DatagramPacket(buffer,buffer.length);
		// The receiver thread starts before probing because probeStreams only waits on state that
		// this thread sets.
		new Thread(new DatagramReceiver()).start();
		probeStreams();
	}
	

	/**
	 * Runs on the constructor thread in stages: packet size and PIDs, then stream types, then PES
	 * readiness, then the video and audio headers, then extra programs. Each stage polls every 100
	 * ms until the timeout and resets waitedMillis afterwards. Failing to find PIDs, stream types
	 * or a required header throws DSJException unless the source was closed meanwhile.
	 */
	private void probeStreams() {
		sendEvent(2);	
		//first we make sure at least the PATs audio / video PIDs or a rough MPEG PID structure are found.
		while(!pidsResolved && waitedMillis < TIMEOUT) {
			// processPacket sets a negative packetSize when the parser cannot measure a packet
			// size and the block is longer than 192 bytes.
			if(packetSize < 0) throw new DSJException("Not a transport stream", -1200);
			try {waitedMillis += 100; Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
			// running is cleared by closeSource or by a failed stage, and probing then ends
			// without an exception.
			if(!running) return;
			// With preset PIDs, measuring the packet size is enough to finish this stage.
			if(pidsPreset && packetSize > 0) {
				pidsResolved = true;
				streamTypesKnown = true;
				updateStreamTypes();
			}
		}

		// PIDs count as resolved if a PMT was parsed, if a video or audio PID is known, or if
		// audio is not wanted.
		pidsResolved =  pmtParsed || pids[2] > 0 || pids[4] >  0 || noAudio;
		if(!pidsResolved) {
			running = false;
			// The sockets are closed here because the reader thread stops once running is false.
			if(datagramMode) { if(multicast) mcsocket.close(); else ds.close(); }
			if(!closed) throw new DSJException("TSNetworkSource: Timeout! Could not determine PES PIDs", -1201);
			else return;
		}

		// No PMT was parsed and only a video PID is known, so processPacket is asked to look for
		// audio next to it. For video PID 0x100 it first tries 0x101.
		if(!pmtParsed && pids[2] > 0 && pids[4] == -1 && !noAudio) {
			pids[4] = pids[2] + 1;
			rescanAudio = true;
			DSJUtils.logln("no audio pid found, rescanning with video pid+/-1");
			while(rescanAudio && waitedMillis < TIMEOUT) {
				try {waitedMillis += 100; Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
				if(!running) return;
			}
		}
		waitedMillis = 0;

		if(!streamTypesKnown) DSJUtils.logln(1, "TSNetworkSource: got PES PIDs, reading streamTypes");
		while(!streamTypesKnown && waitedMillis < TIMEOUT) {
			try {waitedMillis += 100; Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
		}
	
		// This fails only after a full timeout with both stream types unknown while audio is
		// wanted; one known type is enough to go on.
		if(!checkTimeout(!(pids[3] <= 0 && !noAudio && pids[5] <= 0))) {
			if(!closed) throw new DSJException("TSNetworkSource: TIMEOUT! Could not determine streamtypes", -1240);
			else return;
		}else
			pidsResolved = true;
		if (!pesReady) {
			while(!pesReady && waitedMillis < TIMEOUT) {
				try {waitedMillis += 100; Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
			}
		}
		waitedMillis = 0;

		logPids();
		sendEvent(5);

		// Audio with a known stream type starts with the type 3 parser; the AAC and AC3 branches
		// below replace it.
		if(pids[4] > 0 && pids[5] > 0) {
			audioParser = BitstreamParser.createForType(3);
		}

		if(mpeg2Video) {
			DSJUtils.logln(1, "TSNetworkSource: found MPEG2 stream, waiting for extension header");

			while((!extensionHeaderFound) && waitedMillis < TIMEOUT) {
				try {waitedMillis += 100; Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
			}
			waitedMillis = 0;

			if(pids[4] > 0 && !noAudio) {
				if(!ac3Audio) {
					DSJUtils.logln(1, "TSNetworkSource: waiting for mpa header");

					//give up waiting for audio header after short time.
					while(!mpaHeaderFound && waitedMillis < TIMEOUT/4) {
						try {waitedMillis += 100; Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
					}
					
					//no mpa header found, fall back to a default mpa header
					if(!mpaHeaderFound) {
						DSJUtils.logln(1, "TSNetworkSource: no mpa header, using defaults");
						pids[6] = 0xfffa;
						pids[7] = 0x1445;
						mpaHeaderFound = true;
					}
				}else {
					DSJUtils.logln(1, "TSNetworkSource: waiting for ac3 header");
					// AC3 audio with MPEG-2 video needs its own parser before processPacket can
					// look for the header.
					audioParser = BitstreamParser.createForType(17);

					while(!ac3HeaderFound && waitedMillis < TIMEOUT) {
						try {waitedMillis += 100; Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
					}
					if(!checkTimeout(ac3HeaderFound)) throw new DSJException("TSNetworkSource: TIMEOUT! AC3 headers not found", -1240);
					waitedMillis = 0;
				}
			}

			waitedMillis = 0;
			DSJUtils.logln(1, "TSNetworkSource: waiting for sequence header");

			while(!sequenceHeaderFound && waitedMillis < TIMEOUT) {
				try {waitedMillis += 100; Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
			}
			if(!sequenceHeaderFound) DSJUtils.logln(1, "no sequenceHeader found!!");
		}

		if(mpeg4Video) {
			//make sure parser type 4 is active
			if(streamParser.getType() != 4) streamParser = BitstreamParser.createForType(4);
			if(pids[3] == 0x1b && spsParser == null) spsParser = BitstreamParser.createForType(8);
			
			if(!videoHeaderFound) DSJUtils.logln(1, "TSNetworkSource: found non MPEG2 stream types, reading bitstream");
			while(!videoHeaderFound && waitedMillis < TIMEOUT) {
				try {waitedMillis += 100; Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
			}
			if(!checkTimeout(videoHeaderFound)) throw new DSJException("TSNetworkSource: TIMEOUT! video_object_layer / SPS info not found", -1240);
			waitedMillis = 0;

			if(pids[4] > 0 && !aacAudio && !ac3Audio && !noAudio) {
				DSJUtils.logln(1, "TSNetworkSource: waiting for mpa header");

				//give up waiting for audio header after short time.
				while(!mpaHeaderFound && waitedMillis < TIMEOUT/4) {
					try {waitedMillis += 100; Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
				}
				
				//no mpa header found, fall back to a default mpa header
				if(!mpaHeaderFound) {
					DSJUtils.logln(1, "TSNetworkSource: no mpa header, using defaults");
					pids[6] = 0xfffa;
					pids[7] = 0x1445;
					mpaHeaderFound = true;
				}
			}
		}

		if(aacAudio && !noAudio) {
			audioParser = BitstreamParser.createForType(5);
			while(!aacHeaderFound && waitedMillis < TIMEOUT) {
				try {waitedMillis += 100; Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
			}
			if(!checkTimeout(aacHeaderFound)) throw new DSJException("TSNetworkSource: TIMEOUT! AAC headers not found", -1240);
			waitedMillis = 0;
		}
		
		if(ac3Audio && !noAudio) {
			audioParser = BitstreamParser.createForType(17);
			while(!ac3HeaderFound && waitedMillis < TIMEOUT) {
				try {waitedMillis += 100; Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
			}
			if(!checkTimeout(ac3HeaderFound)) throw new DSJException("TSNetworkSource: TIMEOUT! AC3 headers not found", -1240);
			waitedMillis = 0;
		}
		
		// Waits for every program found in the PAT to get its streams, then clears multiProgram so
		// processPacket stops looking.
		if(multiProgram) {
			DSJUtils.logln(1, "TSNetworkSource: resolving additional programs");
			while(programsResolved < programs.size() && waitedMillis < TIMEOUT) {
				try {waitedMillis += 100; Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
			}
			multiProgram = false;
		}

		sendEvent(6);
		// Clearing running stops the datagram and URL reader threads; from here on read() pulls
		// the data. TSBufferReader keeps going because it loops on closed.
		if(transport == 2) running = false;
		
	}

	/**
	 * Returns false only when the stage used the whole timeout and its condition still fails; in
	 * that case it also stops the readers and logs the PIDs found so far.
	 */
	private boolean checkTimeout(boolean state) {
		if(waitedMillis >= TIMEOUT && !state) {
			running = false;
			logPids();
			return false;
		}else return true;
	}

	private void logPids() {
		if(pidsResolved || streamTypesKnown) {
			DSJUtils.logln(2, "basic TS params: ");
			DSJUtils.logln(2, "PMT: " + DSJUtils.decHex(pids[0]));
			DSJUtils.logln(2, "video PID: "+DSJUtils.decHex(pids[2]) + ", streamtype: "+ DSJUtils.decHex(pids[3]));
			DSJUtils.logln(2, "audio PID: "+DSJUtils.decHex(pids[4]) + ", streamtype: "+ DSJUtils.decHex(pids[5]));
		}
	}
	
	
	/**
	* Get the PID of the program map table in use.
	* @return int: PMT PID
	**/
	public int getPMT_PID() {
		return pids[0];
	}
	
	/**
	* Get PIDs of the video and audio stream.
	* @return int[]: video, audio pids.
	**/
	public int[] getProgramPIDs() {
		// Returns a new array on each call, so changing it does not affect pids.
		return new int[] {pids[2], pids[4]};
	}

	/**
	* Get types of video and audio stream.
	* @return int[]: video, audio stream types.
	**/
	public int[] getStreamTypes() {
		return new int[] {pids[3], pids[5]};
	}

	/**
	* Get MPEGPrograms found.
	* @return MPEGProgram[]: programs resolved so far.
	**/
	public MPEGProgram[] getPrograms() {
		// The copy reflects the programs known at call time; programs whose streams are not yet
		// resolved are included.
		MPEGProgram[] ps = new MPEGProgram[programs.size()];
		programs.copyInto(ps);
		return ps;
	}

	/**
 	 * Broadcast transport stream.
 	 * The stream is re-broadcast as a transport stream.
 	 * @param address IPv4 or DNS IP address
	 * @param program MPEGPrograms to broadcast, or null.
 	 * @param port UDP port number
 	 * @exception Exception thrown if the graph is null or inactive.
 	 */
	public void broadcast(String address, MPEGProgram[] program, int port)
												throws Exception {

		// A sink needs an active graph to receive data.
		if(graph == null || !graph.getActive()) 
			throw new DSJException("Graph null or imactive", -2);

		try {
			// The sink is created only once, and later calls keep it. A failure is printed but not
			// thrown to the caller.
			if(sink == null)
				sink = new TSNetworkSink(graph, address == null ? null : address + ":" + port, program, 0);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public String getServerInfo() {
		return path;
	}

	/**
	 * Number of blocks buffered by the InputStream reader, 0 for other inputs.
	 */
	final int bufferedSamples() {
		// Only the InputStream reader queues blocks; the other inputs have nothing buffered.
		if(!streamInputMode) return 0;
		try {
			return bufferReader.availableSamples();
		} catch(Exception e) {
			return 0;
		}
	}

	
	////////////////////////////////////////////////
	/// InputStream reader thread

	final class TSBufferReader extends StreamReader {
		/**
		 * Queue of copied 1316-byte blocks; the reader thread adds to it and read() takes from it
		 * through takeSample.
		 */
		private Vector samples = new Vector();

		TSBufferReader() {
			running = true;
			// Setting packetsSeen to 10 stops processPacket from skipping the first blocks of this
			// stream.
			packetsSeen = 10;
		}

		public final void run() {
			int add, off, len = 1316;
			//sync to the first packet start
			try {
				while(bufIn.read() != 0x47);
				bufIn.read(readBuffer, 0, 187);
			}catch(Exception e) {};
			
			while(!closed) {
				// While the source is paused and the graph is active, the thread waits on this
				// reader's monitor.
				try {synchronized(this) {while(sourcePaused && graph.getActive()) this.wait();}
					// Fills a whole 1316-byte block. End of stream marks the sink closed, so
					// takeSample returns null once the queue is empty.
					for(off = 0; off < len; off += add)
						if((add = bufIn.read(readBuffer, off, len - off)) < 0) { sinkClosed = true; return; }
					// Blocks are probed only until createGraph runs; after that they are just
					// queued.
					if(!TSNetworkSource.this.graphStarted)
						TSNetworkSource.this.processPacket(readBuffer, len);
					// readBuffer is reused for every read, so each queued sample gets its own
					// copy.
					samples.add(new JSampleBuffer(readBuffer.clone(), 0, len, 0, 0, 0, 0));
					// The first block is kept as probeData, where processPacket looks first for
					// the MPEG-4 or H.264 configuration.
					if(TSNetworkSource.this.probeData == null) {
						TSNetworkSource.this.probeData = new byte[len];
						System.arraycopy(readBuffer, 0, TSNetworkSource.this.probeData, 0, len);
					}
				} catch(Exception e) {
					// An exception whose text contains "Write end dead" marks the sink closed and
					// ends the loop; other exceptions are ignored and reading goes on.
					if(e.toString().indexOf("Write end dead") != -1) {
						sinkClosed = true;						
						break;
					}
				} 
			}
		}

		final JSampleBuffer takeSample() {
			try {
				// Polls every 5 ms. It returns null only when the queue is empty and the reader
				// has marked the sink closed.
				while(samples.size() == 0) {
					if(sinkClosed) return null;
					Thread.currentThread().sleep(5);
				}
			} catch(Exception e) { e.printStackTrace(); }	
			return (JSampleBuffer)samples.remove(0);	
		}

		final int availableSamples() {
			return samples.size();
		}
	}





	////////////////////////////////////////////////
	/// get streams via URL

	final class UrlStreamReader extends StreamReader {
	
		UrlStreamReader(java.net.URL url) {
			TSNetworkSource.this.running = true;
			// Each call to processPacket on this path carries seven packets, so the PMT probe
			// limit counts blocks: 4000 / 7 = 571.
			probeLimit = TSNetworkSource.pmtProbeLimit / 7;
		}

		public final void run() {
			// Reuses readBuffer for every block, so processPacket has to finish with the data
			// before the next read.
			byte[] data = readBuffer;						

			while(TSNetworkSource.this.running) {
				try {synchronized(this) {
					while(sourcePaused && graph.getActive()) this.wait();
					}
					int got = 0, r;
					while(got < 188*7 && (r = bufIn.read(data, got, 188*7 - got)) > 0) got += r;
					if(got < 188*7) break;
					processPacket(data, got);
					
				} catch(Exception e) { 
					e.printStackTrace(); 
				}
			}
		}
	}
	
	
	////////////////////////////////////////////////
	/// get streams via datagramm packets

	private final class DatagramReceiver extends Thread {

		DatagramReceiver() {
			TSNetworkSource.this.running = true;		
		}
		
		public final void run() {
			// Receives only while probing runs, because probeStreams clears running when it
			// finishes.
			while(TSNetworkSource.this.running) {
				try {
					try {
						if(multicast) mcsocket.receive(packet);
						else ds.receive(packet);
					}catch(java.net.SocketTimeoutException ex) {
						Thread.currentThread().sleep(50);
						timeoutCount++;
						if(timeoutCount <= 10) continue;
						TSNetworkSource.this.dispatchEvent(new String[]{String.valueOf(TSNetworkSource.this.getID()), "-1", 
									String.valueOf(128), "SocketTimeoutException: no more data received"}, 152);
						timeoutCount = 0;
						continue;
					}
					timeoutCount = 0;	

					// The first datagram only sets readChunkSize, and later receives use a buffer
					// of exactly that size; its data is not processed.
					if(!graphReady && !vps) { //first datagram: its size becomes the read chunk size
						readChunkSize = packet.getLength();
						byte[] buffer = new byte[readChunkSize];
						packet = new DatagramPacket(buffer,buffer.length);
						graphReady = true;
						
						//grow the output buffer to a multiple of the chunk size
						if(outBuffer.length % readChunkSize != 0) {
							int len = outBuffer.length;
							while(len % readChunkSize != 0) len += outBuffer.length;
							DSJUtils.logln(5, "resized outData to " + len);
							outBuffer = new byte[len];
						}
						continue;
					}
					byte[] tmp = packet.getData();
					processPacket(tmp, packet.getLength());
				} catch(Exception e) {}
			}
		}
	}	




	////////////////////////////////////////////////
	/// parsing / data send

	/**
	 * Check streams in socket input, receive packet size, PID and stream type information and send data.
	 * @param data byte[] with a packet of the stream
	 * @param length number of valid bytes in data
	 */
	final void processPacket(byte[] data, int length) {
		// The post-increment lets values -1 to 9 return here: eleven skipped blocks from the
		// initial -1, none from 10.
		if(packetsSeen++ < 10) return; //skip the first packets
		if(packetsSeen == 10) probeCount = 0;
		try {
			if(!pidsResolved) {
				// The packet size is measured while the block starts with a sync byte. If the
				// parser cannot measure it, a block of at most 192 bytes counts as a single
				// packet; the value is fixed only on the twelfth call.
				if(packetSize == 0 && data[0] == 0x47) {
					int pk = length;
					if((pk = streamParser.parseInt(50, data, 0, length, 500)) < 0) 
						if(length <= 192) pk = length;
					if(probeCount++ > 10) {
						packetSize = pk;						
						probeCount = 0;
					}
					return;
				}

				// Without a known PMT PID, the PAT is read first, and parsePmt runs only once
				// parseProgramTable has set pids[0].
				if(pids[0] < 0) {
					parseProgramTable(data);
					probeCount = 0;
					if(pids[0] >  0) 
						pidsResolved = parsePmt(data);
				} else {
					pidsResolved = parsePmt(data);
				}
				
				///somehow we found none...
				if(probeCount++ > probeLimit && !pidsResolved) {
					if(probeCount == probeLimit + 2) DSJUtils.logln(1, "no PMT table found, trying to read from seen PIDs");
					pids = streamParser.fillValues(50, data, 0, length, 502, pids);
					pidsResolved = pids[0] >=0 && pids[2] >= 0 && pids[4] >= 0;
					if(pidsResolved) updateFromStreamType();
				}
				if(pidsResolved) probeCount = 0;
				return;
			}

			if(rescanAudio) {
				// After 70 blocks without a match, audio is given up by setting its PID to -2.
				if(probeCount++ > 70) {
					rescanAudio = false;
					probeCount = 0;
					pids[4] = -2;
					updateFromStreamType();
				}else {
					// A video PID one above the PMT PID means the candidate one below is the PMT,
					// so it is not tried. Otherwise, after 35 blocks, the PID one below the video
					// PID is tried instead. For example, with video 0x100 it tries 0x101, then
					// 0xff.
					boolean pmtResolved = pids[2] - 1 != pids[0];
					int pid = pids[4];
					if(pmtResolved && probeCount > 35)
						pid = pids[2] - 1;
					// Only the first packet of the block is checked. A match sets the audio stream
					// type to 0xc0.
					if((((data[1] & 0x1f) << 8) | (data[2] & 0xff)) == pid) {
						rescanAudio = false;
						pids[5] = 0xc0;
						probeCount = 0;
						updateFromStreamType();
					}
				}
			}else {
				if(!streamTypesKnown) {
					// The parser reads the PMT directly. Its two lists are used as PIDs and stream
					// types, and fillValues writes them into pids.
					byte[] byArr = streamParser.getHeader(52, data);
					if(byArr == null) return;
					frameSizes = streamParser.getIntValues(52, byArr, 0, 
															byArr.length, 502);
					sampleSizes = streamParser.getIntValues(52, byArr,  0, 
															byArr.length, 503);
					pids =  streamParser.fillValues(52, byArr, 0, 
															byArr.length, 503, pids);
					streamTypesKnown = (pids[2] < 0 || pids[3] >= 0) &&
										(pids[4] < 0 || pids[5] >= 0);

					if(!streamTypesKnown) {
						// If the PMT has no types, byte 7 of the first payload-start packet of
						// each PID is used instead. For a packet without an adaptation field this
						// is the PES stream id, which is why the range 0xe0 to 0xef is treated as
						// video below.
						pids[3] = findAdaptationLength(data, pids[2]);
						pids[5] = findAdaptationLength(data, pids[4]);
						streamTypesKnown = (pids[2] < 0 || pids[3] >= 0) &&
											(pids[4] < 0 || pids[5] >= 0);
					}
					if(pids[3] == 1 || pids[3] == 2) {
						mpeg2Video = true; return;
					}
					else if ((pids[3] == 0x10) || (pids[3] == 0x1b)) {
						mpeg4Video = true;
						streamParser = BitstreamParser.createForType(4);
						// -TIMEOUT gives probeStreams extra time to find the MPEG-4 or H.264
						// header.
						waitedMillis = -TIMEOUT;
					}else if(pids[3] >= 0xe0 && pids[3] <= 0xef) {
						if(pids[3] == 0xe0) {
							// Stream id 0xe0 alone is not enough; pesReady stays false until a
							// type 4 parser finds a header or 50 blocks pass.
							pesReady = false;
							streamParser = BitstreamParser.createForType(4);
							waitedMillis = -TIMEOUT;
						}else mpeg2Video = true;
					}
					return;
				}else if (!pesReady) {
					byte[] byArr = streamParser.getHeader(32, data);
					pesReady = byArr != null || probeCount++ > 50;
					if(pesReady) {
						mpeg4Video = byArr != null;
						if(!mpeg4Video) mpeg2Video = true;
						else {
							// A header found here sets the video type to 16 and shrinks the shared
							// bufferSize to one datagram.
							this.pids[3] = 16;
							if(TSNetworkSource.bufferSize != readChunkSize) {
								TSNetworkSource.bufferSize = readChunkSize;
								outBuffer =  new byte[TSNetworkSource.bufferSize];
							}
						}
						probeCount = 0;
					}
					return;
				}
			}
			if (mpeg2Video) {
				if(!extensionHeaderFound) {
					extensionHeader = streamParser.getHeader(4, data);
					probeCount++;
					// After 50 blocks without an extension header, a fixed default header is used
					// so that probing can go on.
					if(probeCount > 50) {
						DSJUtils.logln(7, "using default extension header");
						extensionHeader = new byte[] {0, 0, 1, (byte) 0xb5, 20, (byte) 0x82, 0, 1,  0, 0, 0, 0, 0, 0, };
					}
					extensionHeaderFound = extensionHeader != null;
					return;
				}
				
				if(pids[4] > 0 && !noAudio) {
					if(!ac3Audio && !mpaHeaderFound) { ///use MPA audio
						// Steps through the block one packet at a time. Only packets that start
						// with 0x47 and carry the audio PID are searched for a header.
						for(int i = 0; i < length; i += packetSize) {
							if(((data[i] & 0xff) == 0x47)) {
								int  pid =(((data[i + 1] & 0x1f) << 8) | (data[i + 2] & 0xff));
								if(pid == pids[4]) {					
									if(audioParser == null) 
										audioParser = BitstreamParser.createForType(3);
									byte[] byArr = audioParser.getHeader(30, data, i,  i + 188);
									// A header whose second byte is 0xff is rejected. Otherwise
									// its first four bytes become two 16-bit values in pids[6] and
									// pids[7].
									if(byArr != null && (byArr[1] & 0xff) != 0xff) {
										pids[6] = (byArr[0] & 0xff) <<8 | (byArr[1] & 0xff);
										pids[7] = (byArr[2] & 0xff) <<8 | (byArr[3] & 0xff);
										if(debugLevel > 4) audioParser.parseInt(30, byArr, 0, 4, -1);
										mpaHeaderFound = true;
										return;
									}
								}
							}
						}
						return;
					}else if(ac3Audio && !ac3HeaderFound) {
						for(int i = 0; i < length; i += packetSize) {
							int  pid = (((data[i + 1] & 0x1f) << 8) | (data[i + 2] & 0xff));
							if(pid == pids[4]) {
								byte[] byArr = audioParser.getHeader(17000, data, i, i + packetSize);
								if(byArr != null) {
									DSJUtils.dump(3, "AC3 frame header", byArr);
									// pids[6] gets byte 4 of the header shifted right by six, and
									// pids[7] gets a value the parser reads from the header.
									pids[6] = byArr[4] >> 6;
									pids[7] = audioParser.parseInt(17000, byArr, 0, byArr.length, 17053);
									ac3HeaderFound = true;
									return;
								}
							}
						}
						return;
					}
				}
				if(!sequenceHeaderFound) {
					// The header found here is the extra data that createGraph and forwardData
					// copy into the format block.
					videoExtraData = streamParser.getHeader(2, data);
					sequenceHeaderFound = videoExtraData != null;
					if(sequenceHeaderFound) extraDataLength = videoExtraData.length;
					return;
				}
			}
			// MPEG-2 video comes here once its headers are found, for the AAC header below.
			{
				if(mpeg4Video && !videoHeaderFound) {
					// For type 0x10 the configuration is searched in probeData first, then in the
					// current block. Its length is capped at the header size and written into byte
					// 0.
					if(pids[3]	== 0x10) {
						if(this.probeData != null) {
							codecConfig = streamParser.getHeader(16, probeData);
						}							
						if(codecConfig == null) codecConfig = streamParser.getHeader(16, data);
						videoHeaderFound = codecConfig != null;
						if(videoHeaderFound) {
							extraDataLength = streamParser.parseInt(16, codecConfig, 4323);
							if(extraDataLength < 0 || extraDataLength > codecConfig.length) extraDataLength = codecConfig.length;
							codecConfig[0] = (byte)extraDataLength;
						}
					}else if(pids[3]	== 0x1b) {
						//try SPS / PPS of the first buffered block first
						Object param = null;
						// For H.264 the SPS and PPS are taken from the first buffered block when
						// both are there; otherwise the current block's packets are scanned below.
						if(this.probeData != null) {
							byte[] sps = spsParser.getHeader(7, probeData, 0);
							byte[] pps = spsParser.getHeader(8, probeData, 0);
							
							if(sps != null && pps != null) {
								// Layout: byte 0 is kept for the aspect value, the SPS starts at
								// byte 1, one zero byte follows, then the PPS. For example, a
								// 10-byte SPS and a 4-byte PPS give 16 bytes, with the PPS at
								// bytes 12 to 15.
								byte[] spsPps = new byte[sps.length + pps.length + 2];
								System.arraycopy(sps, 0, spsPps, 1, sps.length);
								System.arraycopy(pps, 0, spsPps, 2 + sps.length, pps.length);
								int nalType;
								// When the parser reports a positive result for query 8020, the
								// buffer is transformed before the size fields are read.
								if((nalType = spsParser.parseInt(8020, spsPps, 0, spsPps.length, -1)) > 0)
									spsPps = spsParser.transform(spsPps, 8020);
								DSJUtils.dump(5, "fs sps_pps ", spsPps, 0,  spsPps.length);

								int vsize = spsParser.parseInt(104, spsPps, 5, spsPps.length, 8035);
								int fpic = spsParser.parseInt(104, spsPps, 5, spsPps.length, 8036);
								int fmbo = spsParser.parseInt(104, spsPps, 5, spsPps.length, 8037);
								int haspt = spsParser.parseInt(104, spsPps, 5, spsPps.length, 8040);
							
								int tlCrop = 0, trCrop = 0, leftRightCrop = 0, topBottomCrop = 0;
								// Width is (vsize + 1) * 16 and height is (fpic + 1) * (2 - fmbo)
								// * 16. For example, vsize 119, fpic 67 and fmbo 1 give 1920 x
								// 1088.
								videoSize = new int[] {(vsize + 1)<<4, (int)((fpic + 1) * (2 - fmbo)) <<4};

								// The crop values are doubled, or multiplied by four when fmbo is
								// 0. In the example, a bottom value of 4 with fmbo 1 takes 8 off
								// the height: 1088 becomes 1080.
								if(haspt > 0) {
									leftRightCrop = 2 * spsParser.parseInt(104, spsPps, 5, spsPps.length, 8041);
									leftRightCrop += 2 * spsParser.parseInt(104, spsPps, 5, spsPps.length, 8042);
									videoSize[0] -= leftRightCrop;
									int topCrop = 0, bottomCrop = 0;
									if(fmbo > 0) { //frame only
										topBottomCrop = 2 * spsParser.parseInt(104, spsPps, 5, spsPps.length, 8043);
										topBottomCrop += 2 * spsParser.parseInt(104, spsPps, 5, spsPps.length, 8044);
									}else {
										topBottomCrop = 4 * spsParser.parseInt(104, spsPps, 5, spsPps.length, 8043);
										topBottomCrop += 4 * spsParser.parseInt(104, spsPps, 5, spsPps.length, 8044);
									}
									videoSize[1] -= topBottomCrop;
								}

								int ar = spsParser.parseInt(104, spsPps, 5, spsPps.length, 8060), fps = 0;
								// Only an aspect value from 1 to 15 is stored in byte 0; any other
								// value leaves it zero.
								if(ar > 0 && ar < 16)
									spsPps[0] = (byte)ar;
								codecConfig = spsPps;

								// The parsed rate is in hundredths, so 2500 gives 25.0 fps; 0 or
								// less leaves the default rate in force.
								fixedFrameRate = ((fps = spsParser.parseInt(104, spsPps, 5, spsPps.length, 8049)) > 0) ? ((float)fps)/100f : -1;

								extraDataLength = codecConfig.length;
								videoHeaderFound = true;
								return;
							}
						}

						for(int i = 0; i < length; i += packetSize) {
							int  pid = (((data[i + 1] & 0x1f) << 8) | (data[i + 2] & 0xff));
							if(pid == pids[2]) {
								for(int j = i; j < i + packetSize  - 3; j++) {
									// Looks for start codes only in packets of the video PID and
									// stops three bytes before the packet's end.
									if(DSJUtils.MPEGStart(data,j)) {
										byte[] byArr = spsParser.getHeader(102, data, j);
										if(codecConfig == null && byArr != null && byArr[0] != 0x47) {

											int vt = spsParser.parseInt(102, byArr, 0, 1, 8000);
											int nalType = spsParser.parseInt(102, byArr, 0, 1, 8001);
											int poffset = spsParser.parseInt(102, byArr, 0, 1, 8002);
											// Only a header whose nalType is 7 and whose vt is
											// non-zero is used; any other start code is skipped.
											if(nalType != 7 || vt == 0) continue;

											param = null;

											// The configuration is read again starting just after
											// the offset the parser reported, and is then sized
											// and cropped as above.
											byArr = spsParser.getHeader(105, data, poffset + 1);
											if(spsParser.parseInt(8020, byArr, 0, byArr.length, -1) > 0) {
												byArr = spsParser.transform(byArr, 8020);
											}					
											DSJUtils.dump(5, "sps_pps ",byArr,0,byArr.length);
											int vsize = spsParser.parseInt(104, byArr, 5, byArr.length, 8035);
											int fpic = spsParser.parseInt(104, byArr, 5, byArr.length, 8036);
											int fmbo = spsParser.parseInt(104, byArr, 5, byArr.length, 8037);
											int haspt = spsParser.parseInt(104, byArr, 5, byArr.length, 8040);			
	
											int tlCrop = 0, trCrop = 0, leftRightCrop = 0, topBottomCrop = 0;
											videoSize = new int[] {(vsize + 1)<<4, (int)((fpic + 1) * (2 - fmbo)) <<4};

											if(haspt > 0) {
												leftRightCrop = 2 * spsParser.parseInt(104, byArr, 5, byArr.length, 8041);
												leftRightCrop += 2 * spsParser.parseInt(104, byArr, 5, byArr.length, 8042);
												videoSize[0] -= leftRightCrop;
												int topCrop = 0, bottomCrop = 0;
												if(fmbo > 0) { //frame only
													topBottomCrop = 2 * spsParser.parseInt(104, byArr, 5, byArr.length, 8043);
													topBottomCrop += 2 * spsParser.parseInt(104, byArr, 5, byArr.length, 8044);
												}else {
													topBottomCrop = 4 * spsParser.parseInt(104, byArr, 5, byArr.length, 8043);
													topBottomCrop += 4 * spsParser.parseInt(104, byArr, 5, byArr.length, 8044);
												}
												videoSize[1] -= topBottomCrop;
											}

											int ar = spsParser.parseInt(104, byArr, 5, byArr.length, 8060), fps = 0;
											if(ar > 0 && ar < 16) byArr[0] = (byte)ar;
											codecConfig = byArr;
								
											fixedFrameRate = ((fps = spsParser.parseInt(104, byArr, 5, byArr.length, 8049)) > 0) ? ((float)fps)/100f : -1;
	
											extraDataLength = byArr.length;
											videoHeaderFound = true;
										}
									}
								}
							}
						}
					}
					return;
				}

				if(aacAudio && !aacHeaderFound) {
					for(int i = 0; i < length; i += packetSize) {
						int  pid = (((data[i + 1] & 0x1f) << 8) | (data[i + 2] & 0xff));
						if(pid == pids[4]) {					
							if(audioParser == null) 
								audioParser = BitstreamParser.createForType(5);
							byte[] byArr = audioParser.getHeader(3, data, i,  i + packetSize);
							if(byArr != null) {
								// obt is one more than the parsed value, and a result of zero or
								// less, or a negative frq or cfg, makes the code try the next
								// packet.
								int obt = 1 + audioParser.parseInt(3, byArr, 0, byArr.length, 5214);
								int frq = audioParser.parseInt(3, byArr, 0, byArr.length, 5215);
								int cfg = audioParser.parseInt(3, byArr, 0, byArr.length, 5217);
								if(obt <= 0 || frq < 0 || cfg < 0) continue;
								// Packs obt into 5 bits, frq into 4 bits and cfg into the next 4
								// bits of two bytes. For example, obt 2, frq 3 and cfg 2 give 0x11
								// and 0x90, so pids[6] = 0x1190.
								pids[6] = (obt << 3 | frq >> 1) << 8 | (((frq & 1) << 7) | (cfg << 3));
								pids[7] = 0;
								aacHeaderFound = true;
								if(debugLevel  > 4) {
									DSJUtils.dump("aac header", byArr);
									audioParser.parseInt(3, byArr, 0, byArr.length, -1);
									byArr = new byte[4];
									byArr[0] = (byte)((obt << 3) | (frq >> 1));
									byArr[1] = (byte)(((frq & 1) << 7) | (cfg << 3));
									audioParser.parseInt(2, byArr, 0, 4, -1);
								}
								return;
							}
						}
					}	
					return;
				}
				
				if(ac3Audio && !ac3HeaderFound) {
					for(int i = 0; i < data.length; i += packetSize) {
						int  pid = (((data[i + 1] & 0x1f) << 8) | (data[i + 2] & 0xff));
						if(pid == pids[4]) {
							// Pauses 2 ms for each packet of the audio PID while an AC3 header is
							// being looked for.
							try {Thread.currentThread().sleep(2);}catch(Exception e) {}
							if(audioParser == null) 
								audioParser = BitstreamParser.createForType(17);
							byte[] byArr = audioParser.getHeader(17000, data, i,  i + packetSize);
							if(byArr != null) {
								DSJUtils.dump(3, "AC3 frame header", byArr);
								pids[6] = byArr[4] >> 6;
								pids[7] = audioParser.parseInt(17000, byArr, 0, byArr.length, 17053);
								ac3HeaderFound = true;
								return;
							}
						}
					}
					return;
				}

			}
			if(multiProgram && programsResolved < programs.size()) {
				try {
					MPEGProgram resolve = null;
					for(int i = 0; i < programs.size(); i++) {
						resolve = (MPEGProgram)programs.get(i);
						if(resolve.getStreams() != null) continue;
						// The parser is aimed at each unresolved program's PMT PID in turn; the
						// programs found are counted so that probeStreams can stop waiting.
						streamParser.setParserParameter(52, resolve.getPMT_PID());
						byte[] byArr = streamParser.getHeader(52, data);
						if(byArr != null) {
							resolve.setStreams(streamParser.getIntValues(52, byArr, 0,
										byArr.length, 502),
									streamParser.getIntValues(52, byArr, 0,
										byArr.length, 503));
							programsResolved++;
						}
					}
				}catch(Exception e) {}
				//restore pmt pid in case we look for others...
				streamParser.setParserParameter(52, pids[0]);
			}
			// Every constructor here sets transport to 2, so no sample is pushed; the data reaches
			// the graph through read().
			if(transport != 2) {
				cjs.putSample(new JSampleBuffer(data, 0, data.length, -1, sampleCount++, -1, 0));
			}
		}catch(Exception e) {
			e.printStackTrace();
			DSJUtils.logln(1, "processNetworkData "+e.toString());
		}
	}

	//pulls the next block of stream data
	public byte[] read() {
		try {
			if(datagramMode) {
				if(!vps) {
					// Datagrams smaller than outBuffer are gathered until the buffer is full. A
					// timeout returns null but keeps fillOffset, so the next call goes on filling
					// the same buffer.
					if(readChunkSize < outBuffer.length) {
						while(fillOffset < outBuffer.length) {
							try {
								if(multicast) mcsocket.receive(packet);
								else ds.receive(packet);
							}catch(java.net.SocketTimeoutException ex) {
								timeoutCount++;
								if(timeoutCount > 10)  {
						    		dispatchEvent(new String[]{String.valueOf(getID()), "-1", String.valueOf(128),
														"SocketTimeoutException: no more data received"}, 152);
									timeoutCount = 0;
								}  
								return null;
							}
							// Copies exactly readChunkSize bytes from each datagram, which fits
							// because outBuffer was sized as a multiple of it.
							System.arraycopy(packet.getData(), 0, outBuffer, fillOffset, readChunkSize);
							fillOffset += readChunkSize;
						}
						timeoutCount = fillOffset = 0;
						forwardData(outBuffer);
						return outBuffer;
					}else {
						try {
							if(multicast) mcsocket.receive(packet);
							else ds.receive(packet);
						}catch(java.net.SocketTimeoutException ex) {
							timeoutCount++;
							if(timeoutCount > 10)  {
					    		dispatchEvent(new String[]{String.valueOf(getID()), "-1", String.valueOf(128),
														"SocketTimeoutException: no more data received"}, 152);
								timeoutCount = 0;
							}  
							return null;
						}
						timeoutCount = 0;
						// A datagram at least as large as outBuffer is passed on as the packet's
						// own buffer, without copying.
						forwardData(packet.getData());
						return packet.getData();
					}

				}else {
					//first, if we have a leftover from last frame, prepend it.
					if(leftoverBytes > 0) {
						System.arraycopy(overflowBuffer, 0, outBuffer, 0, leftoverBytes);
						fillOffset = leftoverBytes;
						leftoverBytes = -1;
					}

					while(fillOffset < outBuffer.length) {
						try {
							if(multicast) mcsocket.receive(packet);
							else ds.receive(packet);
						}catch(java.net.SocketTimeoutException ex) {
							timeoutCount++;
							if(timeoutCount > 10)  {
					    		dispatchEvent(new String[]{String.valueOf(getID()), "-1", String.valueOf(128),
												"SocketTimeoutException: no more data received"}, 152);
								timeoutCount = 0;
							}  
							return null;
						}
						timeoutCount = 0;

						int cpLen = 0;
						// A datagram that overruns the buffer is split. For example, with a
						// 1316-byte buffer, fillOffset 1000 and a 1316-byte datagram, 316 bytes
						// complete this block and 1000 are kept for the next one.
						if(fillOffset + packet.getLength() > outBuffer.length) {
							cpLen = outBuffer.length - fillOffset;
							leftoverBytes = packet.getLength() - cpLen;
							System.arraycopy(packet.getData(), cpLen, overflowBuffer, 0, leftoverBytes);
						}else {
							cpLen = packet.getLength();
						}
						System.arraycopy(packet.getData(), 0, outBuffer, fillOffset, cpLen);
						fillOffset += cpLen;
					}
					fillOffset = 0;
					forwardData(outBuffer);
					return outBuffer;
				}	

			}else if(!streamInputMode) {
				int avail = 0, off = 0, len = 0;
				// When no more than a buffer's worth is available, the buffer is filled one byte
				// at a time so that it is always full. Otherwise a single bulk read is made.
				if((avail = bufIn.available()) <= outBuffer.length) {
					int k = 0;
					do {
						if(k >= outBuffer.length) break;
						int b = bufIn.read();
						// End of the HTTP stream force-closes the source.
						if(b < 0) { closeSource(true); return null; }	// end of stream
						outBuffer[k++] = (byte)b;
					} while(k < outBuffer.length);
				}else {
					bufIn.read(outBuffer, off, outBuffer.length);
				}
				forwardData(outBuffer);
				return outBuffer;
			}else {
				// Blocks until the reader thread has queued a block. A null result means that
				// reader has ended, and the source is closed.
				JSampleBuffer jsb = bufferReader.takeSample();	
				if(jsb == null) {
					DSJUtils.logln(4, "TSNet: rawRead returned null, closing");
					closeSource(true);
				}
				if(recordToFile) {
					try {
						fileOutput.write(jsb.getSample(), 0, jsb.getSampleLength());
						fileOutput.flush();
					}catch(Exception e) {}	
				}
				return jsb.getSample();
			}
		}catch(Exception e) { 
			// A closed socket, as after a forced close, also closes this source.
			if(e.toString().toLowerCase().indexOf("socket closed") != -1) closeSource(true);		
		}
		return null;
	}
	
	
	private void forwardData(byte[] buffer) {
		// With PAT monitoring on, each block is checked for a changed PAT; once a change is seen,
		// later blocks are searched for the new PMT. Then the format block is rebuilt and the
		// demultiplexer is set up again.
		if(monitorPat) {
			if(!programChanged) parseProgramTable(buffer);
			///got new program (i.e. PMT)
			if(programChanged) {
				pidsResolved = parsePmt(buffer);
				if(pidsResolved) { //rebuild the format block for the new program
					logPids();
					byte[] tmp = new byte[(extraDataLength < 0) ? 22 : 16 + extraDataLength];
					for(int k =0, cp = 0; k < pids.length; k++, cp += 2) {
						tmp[cp] = (byte)(pids[k] >> 8);
						tmp[cp+1] = (byte)(pids[k]);
					}
					if(videoExtraData != null) 
						System.arraycopy(videoExtraData, 0, tmp, 16, extraDataLength);
					else if(codecConfig != null)
						System.arraycopy(codecConfig, 0, tmp, 16, extraDataLength);
					mediaType.setFormatBlock(tmp);
					configureDemux(graph.getID(), mediaType);
					programChanged = false;
				}
			}				
		}
		// Records and re-broadcasts the block only after the PAT check, so the sink and the file
		// get the same bytes the graph does.
		if(recordToFile) {
			try {
				fileOutput.write(buffer);
				fileOutput.flush();
			}catch(Exception e) {}	
		}
		if(sink != null)
			sink.sampleReceived(new JSampleBuffer(rawMediaType, buffer));		
	}

	/**
	 * Derives the video flags again from pids[3] after PIDs were found without a PMT. An H.264,
	 * MPEG-4 or 0xe0 stream switches to the type 4 parser and gets extra probing time.
	 */
	private void updateFromStreamType() {
		mpeg2Video = pids[3] == 1 || pids[3] == 2;
		mpeg4Video = pids[3] == 0x10 || pids[3] == 0x1b;
		pesReady = pids[3] != 0xe0;
		if(mpeg4Video || !pesReady) {
			streamParser = BitstreamParser.createForType(4);
			waitedMillis = -TIMEOUT;
		}
	}



	private void parseProgramTable(byte[] data) {
		// Any parser other than type 2 cannot read the PAT, so nothing is done.
		if(streamParser.getType() != 2) return;
		byte[] byArr = streamParser.getHeader(51, data);
		if(byArr != null) {
			if(debugLevel > 4) 
				streamParser.parseInt(51, byArr, 0, byArr.length, -1);
			int[] previousNumbers = programNumbers, previousPmtPids = programPmtPids;
			programNumbers = streamParser.getIntValues(51, byArr, 0, byArr.length, 511);
			// A first value of 5000 or more is ignored, and the previous lists stay in place.
			if(programNumbers != null && programNumbers[0] < 5000) {
				programPmtPids = streamParser.getIntValues(51, byArr, 0, byArr.length, 512);
				// Programs are appended only when either list differs from the previous PAT, so a
				// PAT that repeats unchanged adds nothing.
				if(!java.util.Arrays.equals(programNumbers, previousNumbers)
						|| !java.util.Arrays.equals(programPmtPids, previousPmtPids))
				for(int i = 0; i < programNumbers.length; i++)
					programs.add(new MPEGProgram(programPmtPids[i], programNumbers[i]));	

				// A first entry that differs from the PMT PID in use counts as a program change.
				// The video and audio slots are reset to 0, and forwardData then looks for the new
				// PMT.
				if(monitorPat && pids[0] > 0 && pids[0] != programNumbers[0]) {
					DSJUtils.logln("TSNetworkSource: Program changed!");
					programChanged = true;
					programInfoSeen = false;
					pidsResolved = false;
					for(int i = 2; i < 6; pids[i++] = 0);
				}

				if(!programInfoSeen && debugLevel > 3) 
					streamParser.getIntValues(51, byArr, 0, byArr.length, -1);
				programInfoSeen = true;
				// pids[0] always takes the PAT's first entry, so later calls compare against it.
				pids[0] = programNumbers[0];
			}
		}
	}

///looks like we found the pmt, try to get video / audio pid / streamtypes
	private boolean parsePmt(byte[] data) {
		byte[] byArr = null;
		// Without a preset PMT PID, each PAT candidate is tried in turn. With several candidates,
		// a table for which query 0x203 gives 0x7f is skipped; with a single candidate the first
		// table found is taken.
		if(pmtPid < 0) {
			for(int j = 0; j < programNumbers.length; j++) {
				streamParser.setParserParameter(52, programNumbers[j]);
				byArr = streamParser.getHeader(52, data);
				if(byArr != null) {
					if(programNumbers.length <= 1 || (streamParser.parseInt(52, byArr, 0, byArr.length, 0x203) != 0x7f)) {
						pids[0] = programNumbers[j];
						DSJUtils.logln(3, "Using program: " + j + ", PMT PID: " + programNumbers[j]);
						break;
					}
				}
			}
		}else {
			streamParser.setParserParameter(52, pmtPid);
			byArr = streamParser.getHeader(52, data);
			if(byArr != null) pids[0] = pmtPid;
		}
		// No table in this block means the caller tries again with the next one.
		if(byArr == null) return false;
		
		if(debugLevel > 3) streamParser.getIntValues(52, byArr, 0,
											byArr.length, -1);
		frameSizes = streamParser.getIntValues(52, byArr, 0,
											byArr.length, 502);
		sampleSizes = streamParser.getIntValues(52, byArr,  0,
											byArr.length, 503);

		// The matching program, if any, is given its stream lists and counted as resolved.
		for(int i = 0; i < programs.size(); i++) {
			MPEGProgram resolve = (MPEGProgram)programs.get(i); 
			if(resolve.getPMT_PID() ==  pids[0] ) {
				resolve.setStreams(frameSizes, sampleSizes);
				programsResolved++;
				break;
			}
		}											

		// Each stream is sorted by the inherited type checks. Where several video or several audio
		// streams are listed, the last one wins.
		for(int i = 0; i < frameSizes.length; i++) {
			try {
				if(isVideoStreamType(sampleSizes[i])) {
					pids[2] = frameSizes[i];
					pids[3] = sampleSizes[i];
				}else if(isAudioStreamType(sampleSizes[i])) {
					pids[4] = frameSizes[i];
					pids[5] = sampleSizes[i];
				}
			}catch(Exception e) {}
		}
		pmtParsed = true;
		// Types count as known when every known PID has a type; audio does not count when noAudio
		// is set.
		streamTypesKnown = (pids[2] < 0 || pids[3] >= 0) 
							&&
							((noAudio || pids[4] < 0) || pids[5] >= 0);

		updateStreamTypes();
		streamParser.setParserParameter(52, pids[0]);
		return true;
	}

	private void updateStreamTypes() {

		// Sets the video and audio flags from the stream types. Types 0x10 and 0x1b switch to the
		// type 4 parser, and 0x1b also creates the SPS parser. Audio type 0xf marks AAC, and 0x81
		// or 6 mark AC3.
		if(pids[3] == 1 || pids[3] == 2) {
			mpeg2Video = true;
		}else if (pids[3] == 0x10 || pids[3] == 0x1b) {
			mpeg4Video = true;
			mpeg2Video = false;
			streamParser = BitstreamParser.createForType(4);
			if(pids[3] == 0x1b && spsParser == null) spsParser = BitstreamParser.createForType(8);
			probeCount = 0;
		}else if(pids[3] >= 0xe0 && pids[3] <= 0xef) {
			// Stream id 0xe0 leaves pesReady false until processPacket has probed with the type 4
			// parser; the ids 0xe1 to 0xef count as MPEG-2.
			if(pids[3] == 0xe0) {
				pesReady = false;
				streamParser = BitstreamParser.createForType(4);
				probeCount = 0;
			}else mpeg2Video =  true;
		}

		if(pids[5] == 0xf) { 
			aacAudio = true;
		}else if(pids[5] == 0x81 || pids[5] == 6){
			ac3Audio = true;
		}

	}

	//byte 7 of the first packet of the given pid that starts a payload unit, -1 if none
	private static int findAdaptationLength(byte[] data, int pid) {
		int  length;
		for(int i = 0; i < data.length - 10; i++) {
			// Only offsets that are multiples of 188 and start with 0x47 are taken as packet
			// starts.
			if((data[i] & 0xff) == 0x47 && i %  188 == 0) {
				if((((data[i + 1] & 0x1f) << 8) | (data[i + 2] & 0xff)) == pid) {
					// Bit 0x40 of byte 1 marks the start of a payload unit; only such a packet is
					// read, at byte 7.
					if(((data[i + 1] & 0x40) >> 6) != 0 ) {
						length = data[i+7] & 0xff;
						return length;
					}
				}
			}
		}
		return -1;
	}	

}

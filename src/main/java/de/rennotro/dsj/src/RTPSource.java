/*
 * Receives up to two RTP streams over UDP and feeds their payload bytes into compressed source
 * filters of a DSGraph. Stream addresses come either directly as "host:port" strings or from an
 * SDP description that parseSdp turns into addresses and preconfigured RTPChannel objects. setup
 * starts a thread that opens one socket and one ChannelReceiver thread per stream and then waits
 * until each stream has delivered a packet. Receivers parse RTP headers, find or create the
 * RTPChannel for the payload type, and pass payload bytes to it. createGraph waits for channel
 * source filters, trims their buffers and starts RTCP reporting, whose timer task clears the
 * shared dataReceived flag that receivers set and sends end of stream after repeated idle runs.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.src.rtp.RTCPHandler;
import de.rennotro.dsj.src.rtp.RTPChannel;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.TimerTask;
import java.util.Vector;

/** 
 Network source receiving up to two RTP streams, given either as a list of stream urls
 ("host:port") or as an SDP session description read from a http url or a file.
 */
public class RTPSource extends NetworkSource {
	/** 
	Disable generation of RTCP packets. */
	public static final int	NO_RTCP						= 0x1000;
	/** 
	Forces usage of framerate deliverd in sdp stream description. */
	public static final int	FORCE_SDP_FRAMERATE			= 0x10000;	
	
	/**
	 * One ChannelReceiver per opened socket; closeSource shuts each down and then empties the
	 * list.
	 */
	private Vector receivers = new Vector();
	private RTCPHandler rtcpHandler;
	/**
	 * RTPChannel objects in creation order, added by parseSdp or on the first packet of a new
	 * payload type via getOrCreateChannel; a channel's position is the index passed to its
	 * constructor.
	 */
	private Vector channels = new Vector();
	/**
	 * Each entry is "host:port"; setup rejects more than two.
	 */
	private String[] streamUrls;
	/**
	 * Remote RTP port per stream, filled by openStreams; startRtcp marks slots with no matching
	 * channel as -1 before handing the array to the RTCP handler.
	 */
	private int[] 			remotePorts;
	/**
	 * UDP ports bound for unicast reception, indexed like streamUrls; parseSdp fills them for
	 * local sessions, otherwise setup takes the argument or generates two ids.
	 */
	private int[] localPorts;
	/**
	 * Set by a receiver thread on its first packet; openStreams polls it to decide when all
	 * streams are resolved.
	 */
	private boolean[] channelResolved;
	private String host;
	private String sessionName;

	/**
	 * Shared wait counter, raised by 100 per sleep in both openStreams and createGraph and never
	 * reset, so createGraph's budget includes time already spent resolving.
	 */
	private int elapsedMillis;
	private int port;
	/**
	 * Local port handed to RTCPHandler.createRTCPChannels.
	 */
	private int rtcpPort = 8080;

	private boolean allResolved;
	private boolean multicast;
	/**
	 * Set by receivers on each packet and cleared by RtcpTimerTask after each run, so it means
	 * "data since the last timer run"; createGraph also doubles its wait once it is true.
	 */
	private boolean dataReceived;
	/**
	 * True when the stream targets this host itself, in which case unicast sockets stay
	 * unconnected to accept inbound packets.
	 */
	private boolean local;
	private boolean canSeek;
	private int bufferDepth;
	private String sessionTitle;

	/**
	 * Static, so a change applies to every RTPSource; FlushTask raises it to 5000.
	 */
	private static int minBufferTime = 500;
	/**
	 * Static, read only when openStreams creates a socket.
	 */
	private static int receiveBufferSize = 32768;

	public RTPSource(String[] urls, PropertyChangeListener pcl) throws Exception {
		String userAgent = "User-Agent: dsj_RTPSource (" + DSEnvironment.getJarVersion() + ")";
		setup(urls, null, 0, pcl);
	}

	public RTPSource(String[] urls, int[] localPorts, PropertyChangeListener pcl) throws Exception {
		String userAgent = "User-Agent: dsj_RTPSource (" + DSEnvironment.getJarVersion() + ")";
		setup(urls, localPorts, 0, pcl);
	}


	public RTPSource(String[] urls, int[] localPorts, int flags, PropertyChangeListener pcl) throws Exception {
		String userAgent = "User-Agent: dsj_RTPSource (" + DSEnvironment.getJarVersion() + ")";
		setup(urls, localPorts, flags, pcl);
	}


	/**
	 * parseSdp runs before setup and may already fill channels, localPorts and local; setup then
	 * keeps these localPorts.
	 */
	public RTPSource(String url, int flags, PropertyChangeListener pcl) throws Exception {
		String userAgent = "User-Agent: dsj_RTPSource (" + DSEnvironment.getJarVersion() + ")";
		String[] urls = readSessionDescription(url);
		setup(urls, null, flags, pcl);
	}


	/**
	 * Returns right after starting the resolve thread, so sockets are opened in the background;
	 * any exception from runResolve, including the timeout failure, is swallowed inside that
	 * thread.
	 */
	private void setup(String[] urls, int[] localPorts, int flags, PropertyChangeListener pcl) throws Exception {
		streamUrls = urls;
		if(streamUrls.length > 2) throw new DSJException("RTPSource, no more than 2 streams per session", -1);
		bufferDepth = 8;
		type = RTP;
		transport = 0;
		sessionName = streamUrls[0];
		path = streamUrls[0];
		this.flags = flags;
		canSeek = true;
		connectTimeout = TIMEOUT;
		
		// A non-null localPorts here was set by parseSdp for a local session and takes precedence
		// over the argument.
		if(this.localPorts == null) {
			if(localPorts != null) this.localPorts = localPorts;
			else this.localPorts = new int[] {generateUniqueId(), generateUniqueId()}; 
		}
		
		this.pcl = pcl;
		
		if(agentName.length() > 0) {
			String userAgent = "User-Agent: " + agentName + " (dsj_RTP_SOURCE - " + DSEnvironment.getJarVersion() + ")";
		}
		// One channel per stream for now; openStreams may lower it when only some streams resolve
		// in time.
		numChannels = this.streamUrls.length;
		channelResolved = new boolean[numChannels];
		remotePorts = new int[numChannels];
		
		sendEvent(1);
		Runnable r = new Runnable() {
			public final void run() {
				try{runResolve(RTPSource.this);}catch(Exception e) {};
			}
		}; 
		Thread t = new Thread(r);
		t.start();
	}

	/**
	Set the value of the minimum buffer fill time to reach on stream start (defaults to 500, never below 80).
	@param min the minimum buffer time to aim for, in milliseconds
	 */
	public static void setMinBufferTime(int min) {
		// For example setMinBufferTime(50) stores 80, while 600 is stored unchanged.
		minBufferTime = Math.max(80, min);
	}

	/**
	Returns the value of the minimum buffer fill time in milliseconds.
	 * @return the minimum buffer time
	 */
	public int getMinBufferTime() {
		return minBufferTime;
	}



	/**
	Sets the receive buffer size of the sockets opened afterwards (defaults to 32768).
	@param size the size of the receive buffer in bytes.
	 */
	public static void setReceiveBufferSize(int size) {
		// Not validated; sockets already open keep their size.
		receiveBufferSize = size;
	}


	/**
	 * Opens a socket per stream, then polls channelResolved every 100 ms until all streams have
	 * received data or the shared counter passes TIMEOUT.
	 */
	private boolean openStreams() throws Exception {
		String port;
		boolean valid = false;

		for(int i = 0; i < streamUrls.length; i++) {
			host = parseUrlPart(streamUrls[i], 1);
			port = parseUrlPart(streamUrls[i], 2);
			valid = ((this.port = Integer.parseInt(port)) > 0);

			// A port of 0, as parseUrlPart returns when no colon is present, skips the stream
			// without opening a socket.
			if(!valid) {
				continue;					//try next stream
			}

			remotePorts[i] = this.port;
			
			try {
				// Once true it stays true for later streams; local requires the loopback or local
				// host address and a remote port equal to the local port for that stream.
				if(!local) local = (host.equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress()) || host.equalsIgnoreCase("127.0.0.1")) && (this.port == localPorts[i]);
			}catch(Exception e1) {}
			multicast = DSJUtils.isMulticast(host);
			// Multicast binds the remote port itself and joins the group instead of using
			// localPorts.
			if(multicast) {
				MulticastSocket ms = null;
				ms = new MulticastSocket(this.port);
				Enumeration nifs = NetworkInterface.getNetworkInterfaces();
				InetAddress addr = null;
				boolean found = false;
				// Without a preset interface, walks all interfaces until one carries the local
				// host address; if none matches, theInterface and addr keep the last ones
				// examined.
				if(theInterface == null) while(nifs.hasMoreElements() && !found) {
					try {
						try{
							theInterface = (NetworkInterface)nifs.nextElement();
						}catch(NoSuchElementException ne) {continue;}
						Enumeration ips = theInterface.getInetAddresses();
						while(ips.hasMoreElements()) {
							try {addr = (InetAddress)ips.nextElement();}
							catch(NoSuchElementException nne) {break;}
							if(addr == null) break;
							if(addr.getHostAddress().equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())) {
								found = true;
								break;
							}
						}//inner while
					}catch(Exception e) {DSJUtils.logln(4, e.toString());}
				} else {
					// A preset interface uses its first address.
					addr = (InetAddress)theInterface.getInetAddresses().nextElement();
				}//else
				DSJUtils.logln(4, "RTP multicast, using interface: " + theInterface);
				ms.setInterface(addr);
				address = InetAddress.getByName(host);
				ms.joinGroup(address);
				ms.setReceiveBufferSize(receiveBufferSize);
				ChannelReceiver cr = new ChannelReceiver(ms, i);
				receivers.add(cr);
				cr.start();
			} else {
				DatagramSocket ds;
				ds  = new DatagramSocket(localPorts[i]);
				ds.setReceiveBufferSize(receiveBufferSize);
				// Connecting limits reception to packets from host:port; local inbound sessions
				// stay unconnected so any sender is accepted.
				if(!local) ds.connect(InetAddress.getByName(host), this.port);
				DSJUtils.logln(4, "RTP unicast, local socket: " + ds.getLocalSocketAddress() + (local ? " - inbound connection" : (" remote " + ds.getRemoteSocketAddress())));
				// streamReader ends up referring to the last unicast receiver started.
				streamReader = new ChannelReceiver(ds, i);
				receivers.add(streamReader);
				streamReader.start();
			}
			sendEvent(2);
		}//outer for(streamUrls)

		int num = 0;
		// For two streams of which only one has delivered by the time the counter passes TIMEOUT,
		// numChannels becomes 1, event 12 is dispatched and the method still reports success.
		while(!allResolved) {
			num = 0;
			for(int s1 = 0; s1 < streamUrls.length; s1++) {
				if(channelResolved[s1]) num++;
			}
			allResolved = (num == streamUrls.length);
			try{
				elapsedMillis += 100;
				if(elapsedMillis <= TIMEOUT) Thread.currentThread().sleep(100);
				else if (num> 0) {
					numChannels = num;
					dispatchEvent("not all streams could be resolved", 12);
					return true;
				} else break;
			}catch(Exception e){}
		}

		// Reached only when no stream delivered; the source is closed before the exception is
		// thrown.
		if(!allResolved) {
			closeSource(true);
			throw new DSJException("no data received for " + (float)TIMEOUT / 1000 + " seconds", -950);
		}
		
		return true;
	}


	/**
	 * Order matters: delivery stops first, then channels close, then receivers close their
	 * sockets, which ends their blocking receive, then the timer and RTCP handler stop. Exceptions
	 * are logged rather than thrown.
	 */
	public void closeSource(boolean close) {
		try {
			deliver = false;
			for(int i = 0; i < channels.size(); i++) {
				try{((RTPChannel)channels.get(i)).close();} catch(Exception e) {}
			}

			ChannelReceiver cr;
			{
				for(int i = 0; i < receivers.size(); i++) {
					cr = ((ChannelReceiver)receivers.get(i));
					cr.shutdown();
				}
				receivers.removeAllElements();
			}

			if(timer != null)timer.cancel();
			
			if(rtcpHandler != null) rtcpHandler.close();

			closed = true;
			DSJUtils.logln(2, "RTPSource closed");
		} catch(Exception e) {
			DSJUtils.logln(e.toString());
		}
	}


	/**
	 * Returns source time.
	 * @return	sourceTime	the maximum of the last sent times of all channels in ms
	 */
	public int getSourceTime() {
		// Recomputed on every call as the largest getLastSentTime of all channels; 0 when no
		// channel exists.
		sourceTime = 0;
		for(int i = 0; i < channels.size(); i++) {
			sourceTime = Math.max(sourceTime, ((RTPChannel) channels.get(i)).getLastSentTime());
		}

		return sourceTime;
	}


	/**
	 * Schedules a flush of the source filters' buffers, the requested time itself is not used.
	 * @param	newTime	desired source time in ms.
	 */
	public void setSourceTime(int newTime) {
		// Cancelling first keeps at most one pending FlushTask, so repeated calls restart the
		// delay.
		if(timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		timerTask = new FlushTask(newTime);
		scheduleTask(timerTask, 1000, -1);
	}


	/**
	 * Play rate changes are not supported, this does nothing.
	 * @param 	newRate	desired source rate.
	 */
	public void setSourceRate(float newRate) {
		if(!getBuffered()) return;

	}


	public DSGraph createGraph(int flags) throws DSJException {
		return createGraph(flags, null, null);
	}


	/**
	 * Two paths: if a graph already exists, typically created by createSourceFilter, it collects
	 * the filters and returns it; otherwise it creates the graph and waits for channels to build
	 * their filters.
	 */
	public DSGraph createGraph(int flags, DSFilterInfo pre, DSFilterInfo post) throws DSJException {
		if(graph != null) {
			int b = 0;
			long start = System.currentTimeMillis();
			// Waits only when no filter has been built yet, until builtChannels reaches the
			// channel count or TIMEOUT milliseconds pass.
			if(builtChannels == 0) while(true) {
				if(builtChannels < channels.size() && System.currentTimeMillis() - start < TIMEOUT) {
					try{Thread.currentThread().sleep(100);}catch(Exception e){}
				} else break;
			}
			// One slot per channel, filled from the front with channels that already have a source
			// filter.
			filters = new CompressedJavaSource[channels.size()];
			RTPChannel[] cIf = new RTPChannel[channels.size()];
			for(int i = 0; i < channels.size(); i++) {
				if(((RTPChannel)channels.get(i)).getSourceFilter() != null) {
					filters[b] = ((RTPChannel)channels.get(i)).getSourceFilter();
					cIf[b++] = (RTPChannel)channels.get(i);
				}
			}
			if(pcl != null) graph.addPropertyChangeListener(pcl);
			// Finalizes an inactive graph only, so a running graph is left alone.
			if(!graph.getActive()) {
				graph.setupComplete();
				graph.stop();
				sendEvent(4);
			}
			if(rtcpHandler == null) startRtcp();
			// Extra filters are not inserted on this path; event -12 is posted instead.
			if(pre != null || post != null) postEvent(-12, 12);
			return graph;
		} else graph = DSGraph.createFilterGraph(flags | 0x200, pcl);
		
		// A filter named "none" is treated as no filter; insertion failures only post event -12.
		if(pre != null && !pre.getName().equalsIgnoreCase("none")) {
			try{
				graph.addFilterToGraph(pre);
			}catch(Exception e) {postEvent(-12, 12);}
		}
		if(post != null && !post.getName().equalsIgnoreCase("none")) {
			try{
				graph.addFilterToGraph(post);
			}catch(Exception e) {postEvent(-12, 12);}
		}

		// Waits until every expected channel has built its filter; the budget doubles once data
		// arrived, and on expiry it logs and continues with the channels built so far.
		while(true) {
			if(numChannels <= 0 || builtChannels < numChannels) {
				try{
					Thread.currentThread().sleep(100);
					elapsedMillis += 100;
					if(elapsedMillis <= (dataReceived ? (2 * TIMEOUT) : TIMEOUT))continue;
					else DSJUtils.logln(1, "RTPSource" + (!allResolved ? ": no data received" : "") + ", only " + builtChannels + " of " + numChannels + " ch. built!");
				}catch(Exception e){continue;} break;
			}
			break;
		}

		// Fails only when not a single channel built a filter; the graph is disposed along with
		// the source.
		if(channels.size() == 0 || builtChannels == 0) {
			closeSource(true);
			graph.dispose();
			throw new DSJException("RTPSource could not resolve streams" + (!allResolved ? ", no data received" : ""), -1);
		}
		filters = new CompressedJavaSource[builtChannels];
		RTPChannel[] cIf = new RTPChannel[builtChannels];
		int b = 0;

		for(int i = 0; i < channels.size(); i++) {
			if(((RTPChannel)channels.get(i)).getSourceFilter() != null) {
				filters[b] = ((RTPChannel)channels.get(i)).getSourceFilter();
				cIf[b++] = (RTPChannel)channels.get(i);
			}
		}

		graph.setupComplete();
		graph.stop();

		if((this.flags & NO_RTCP) == 0 && rtcpHandler == null) startRtcp();
		
		// Aligns buffering: with the lowest buffered time at 1200 ms and a minimum of 500, every
		// filter is flushed by 700 ms; when the lowest is 500 or less nothing is flushed.
		int min = Integer.MAX_VALUE;
		for(int i = 0; i < filters.length; i++) {
			min = Math.min(min, (int)filters[i].getBufferedTime());
		}
		for(int i = 0; i < filters.length; i++) {
			if(min > getMinBufferTime()) filters[i].flushBuffers(min - getMinBufferTime());
		}
		
		sendEvent(4);
		return graph;
	}

	/**
	 * Registers every channel that has a source filter with a new RTCP handler, sends an SDES
	 * packet and schedules RtcpTimerTask. If channel creation fails the handler is reset to null,
	 * so a later createGraph call tries again.
	 */
	private void startRtcp() {
		if((flags & NO_RTCP ) != 0) return;
		try {
			RTPChannel[] cIf = new RTPChannel[numChannels];
			int b = 0;
			for(int i = 0; i < channels.size(); i++) {
				if(((RTPChannel)channels.get(i)).getSourceFilter() != null) {
					cIf[b++] = (RTPChannel)channels.get(i);
				}
			}
			rtcpHandler = new RTCPHandler(sessionName, true);
			// Ports beyond the created channels are marked -1 so the handler gets one entry per
			// stream.
			if(channels.size() < remotePorts.length) {
				for(int j = channels.size(); j < remotePorts.length; j++) remotePorts[j] = -1;
			}
			if(rtcpHandler.createRTCPChannels(rtcpPort, remotePorts, null, cIf)) {
				rtcpHandler.sendRTCP(202, false);	//SDES
				scheduleTask(new RtcpTimerTask(), 0, 1000);
			} else rtcpHandler = null;
			
		} catch(Exception e) {e.printStackTrace();}
	}


	private static String parseUrlPart(String url, int part) {
		int b;
		String result = "";
		// indexOf returns -1 when "//" is missing, so b becomes 1 and is reset to start at the
		// beginning.
		if((b = url.indexOf("//") + 2) == 1) b = 0;	// no "//" found

		switch(part) {
		  case 0 :
			result = url.substring(0, b);
			break;
		  case 1 :
			try{
				result = url.substring(b, url.indexOf(":", b));	//host
			}catch(Exception e) {
				result =(url.indexOf("/", b) != -1) ? url.substring(b, url.indexOf("/", b)) : url.substring(b);
			}
			break;
		  case 2 :
			try{
				// Everything after the first colon is returned, and "0" when there is none, which
				// openStreams treats as an invalid stream.
				result = ((url.indexOf(":", b) < 0) ? "0"		//no port expr found
				: (url.substring(url.indexOf(":", b) + 1, url.length())));
			}catch(Exception e) {
				result = "0";
			}//port
			break;
		  default :
			result = "?";
			break;
		}//switch
		return result;
	}


	/**
	 * Maps static RTP payload type numbers to four-character codes, space-padded where shorter,
	 * for DSJUtils.subTypeFromFCC; unassigned and dynamic types yield null.
	 */
	private String payloadTypeToFcc(int plt) {
		switch(plt) {
		  case 0 :
			return "PCMU";	// PCM mu-law (G.711)
		  case 1 :
			return "1016";	//reserved
		  case 2 :
			return "G721";	//reserved
		  case 3 :
			return "GSM ";	//GSM
		  case 4 :
			return "G723";	//G723
		  case 5 :
			return "DVI4";	//DVI4 - 8,000 sam./s
		  case 6 :
			return "DVI4";	//DVI4 - 16,000 sam./s
		  case 7 :
			return "LPC ";	//LPC
		  case 8 :
			return "PCMA";  //PCM A-law (G.711)
		  case 9 :
			return "G722";	//G722
		  case 10 :
			return "L16 ";	//L16 - 44.1 kHz linear PCM, 2 chans
		  case 11 :
			return "L16 ";	//L16 - 44.1 kHz linear PCM, 1 chan
		  case 12 :
			return "QCEL";	//QCELP
		  case 13 : 
			return "CN  ";	//CN
		  case 14 :
			return "MPA ";	//MPEG-1/2 AUDIO
		  case 15 :
			return "G728";	//G728
		  case 16 :
			return "DVI4";	//DVI4 - 11,025 samples/s
		  case 17 :
			return "DVI4";	//DVI4 - 22,050 samples/s
		  case 18 :
			return "G729";	//G729 - 8,000 samples/s
		  //19 reserved
		  //20..23 unassigned
		  case 26 :
			return "JPEG";	//JPEG
		  //27 unassigned
		  case 28 :
			return "nv  ";	//nv
		  case 29 : return null;//unassigned 
		  case 30 : return null;//unassigned 
		  case 31 :
			return "H261";	//H261
		  case 32 :
			return "MPV ";	//MPV
		  case 33 :
			// Side effect: payload type 33 adds flag 0x80 to this source's flags in addition to
			// returning the code.
			flags |= 0x80;	//MP2T (== Mpeg 2 Transport Stream)
			return "MP2T";
		  case 34 :
			return "H263";	//H263
		  case 35 : return null;//unassigned 
		  case 36 :
			return "H263";
		  /* 37..71 unassigned
		   72..76 reserved for RTCP conflict avoidance
		   77..95 unassigned
		   96..127 dynamic, specified by an out-of-band session description */
		  default : return null;
		}//switch
	}


	/**
	 Retrieves the <a href="RTPChannel.html">RTPChannel</a> for the given payload type and creates
	 it if no channel for the payload type has been created yet.
	 @param plt	assigned payload type index for channel
	 @return	the Channel for the requested Payload Type
	 */
	private RTPChannel getOrCreateChannel(int plt) {
		// Linear search by payload type, so each payload type gets exactly one channel.
		RTPChannel c = null;
		try {
			for(int i = 0; i < channels.size(); i++) {
				if((c = (RTPChannel)channels.get(i)).getPayloadType() == plt) return c; //channel(s) built already?
			}
			// The new channel's name is its one-based position and its index is its zero-based
			// position, e.g. "1" and 0 for the first channel.
			c = new RTPChannel(this, String.valueOf(channels.size() +1), plt, channels.size(), flags);
			DSMediaType media = null;

			// Payload types up to 18 get major type 1, as parseSdp uses for audio sections; higher
			// ones get 0, with 32 mapped to subtype 0x2C directly.
			if(plt <= 18) {
				media = new DSMediaType(1, DSJUtils.subTypeFromFCC(payloadTypeToFcc(plt)), 0);
			} else {				
				media = new DSMediaType(0, plt == 32 ? 0x2C : DSJUtils.subTypeFromFCC(payloadTypeToFcc(plt)), 0);
				// Payload type 33 also makes the source unseekable.
				if(plt == 33) canSeek = false;
			}

			c.setMediaType(media);
			c.setSDPCodecInfo(String.valueOf(plt));
			channels.addElement(c);
			DSJUtils.logln(5, "RTPSource, created channel: " + c);
			return c;
		} catch(DSJException e) {
			// Only error -1100 propagates to the receiver, which then stops; other failures return
			// null and the caller logs a null channel.
			if(e.getErrorCode() == -1100) {
				DSJUtils.logln(-1, e.toString());
				throw e;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Each channel receives a -1 timestamp and sizes as its end marker, then an RTCP BYE (203) is
	 * sent; a missing RTCP handler is ignored.
	 */
	final void sendEndOfStream() {
		for(int i = 0; i < channels.size(); i++) {
			((RTPChannel)channels.get(i)).prepareNextPacket(-1, -1, -1, false);
		}
		try{rtcpHandler.sendRTCP(203, false);}catch(Exception e) {}	//BYE
		sendEvent(-1);
	}


	/**
	 Returns all the created <a href="RTPChannel.html">RTPChannel</a>'s DSJ mediatypes.
	 @return	all channels' mediatypes
	 */
	public DSMediaType[] getMediaTypes() {
		DSMediaType[] result = new DSMediaType[channels.size()];
		for(int i = 0; i < result.length; i++) {
			result[i] = ((RTPChannel)channels.get(i)).getMediaType();
		}
		return result;
	}

	/**
	 Creates a compressed source filter for the given mediatype and inserts it into the
	 <a href="DSGraph.html">FilterGraph</a>, creating the graph if none shows up within 4 seconds.
	 @param flags not used, the source's own flags are applied
	 @param fmt		mediatype of the filter to create
	 @return	the source filter created.
	 */
	public CompressedJavaSource createSourceFilter(int flags, DSMediaType fmt) {
		// Waits up to four seconds for another thread to create the graph, then creates one with
		// flags 512, the same 0x200 bit createGraph adds.
		if(streamState != 5) postEvent(5, -150);
		long time = System.currentTimeMillis();
		while(graph == null && System.currentTimeMillis() - time < 4000) {
			try{Thread.currentThread().sleep(100);}catch(Exception e){}
		}
		if(graph == null) graph = DSGraph.createFilterGraph(512, null);

		DSJUtils.logln(3, "creating source filter for: " + fmt.toString());
		int plt = 0;
		CompressedJavaSource result = graph.insertCompressedSourceFilter(2 | this.flags, fmt, this);
		// createGraph waits on this counter to learn how many channels have filters.
		builtChannels++;
		return result;
	}


	/**
	 Returns all created <a href="RTPChannel.html">RTPChannel'</a> source filters.
	 @return	all source filters.
	 */
	public CompressedJavaSource[] getSourceFilters() {
		// Null until createGraph has collected the filters.
		return filters;
	}


	/**
	 * Always reports the failure as event 152 with source id, channel id, payload type and
	 * message; only when num is 2 or more is the whole source closed and the graph disposed.
	 */
	public void notifyChannelFailure(int num, int id, int plt, String msg) {
		String[] info = {String.valueOf(getID()), String.valueOf(id), String.valueOf(plt), msg};
		dispatchEvent(info, 152);
		if(num < 2) return;
		closeSource(true);
		graph.dispose();
	}


	private String[] readSessionDescription(String url) throws Exception {
		byte[] sdaBuf = null;
		HttpURLConnection urlCon = null;

		if(url.indexOf("http") != -1) {
			URL sdoUrl;
			sdoUrl = new URL(url);
			urlCon = openHttpConnection(sdoUrl);
			if(urlCon == null) throw new DSJException("URLConnection, failed to open: " + url, 1);
			InputStream in = null;
			try{
				in = urlCon.getInputStream();
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				byte[] tmp = new byte[4096];
				int n;
				while((n = in.read(tmp)) != -1) bo.write(tmp, 0, n);
				sdaBuf = bo.toByteArray();
			}catch(Exception e) {
				throw new DSJException("URLConnection, cant open stream: " + e.toString(), 1);
			}
		} else {
			File f = null;
			FileInputStream fIn = null;
			if(url.indexOf("file://") != -1) url = url.substring(url.indexOf("file://") + 7);

			f = new File(url);
			fIn = new FileInputStream(f);
			// The file is sized and read using available().
			sdaBuf = new byte[fIn.available()];
			fIn.read(sdaBuf, 0, fIn.available());
		}
		return parseSdp(new String(sdaBuf));
	}


	/**
	 * Turns SDP text into "address:port" strings, one per usable audio or video section, and
	 * creates a preconfigured RTPChannel for each as a side effect.
	 */
	private String[] parseSdp(String sdp) throws Exception {
		String globalOCDURL = null;
		String tmP = null;
		String ttl = "255";
		int b = 0;
		b = sdp.indexOf("c=IN IP4 ") + 9;
		globalOCDURL = sdp.substring(b, sdp.indexOf("\n", b)).trim();
		if(globalOCDURL.indexOf("/") != -1) {
			ttl = globalOCDURL.substring(globalOCDURL.indexOf("/") + 1);
			globalOCDURL = globalOCDURL.substring(0, globalOCDURL.indexOf("/"));
		}
		// Local means the session address is this host's address or loopback; this then decides
		// how localPorts are chosen below.
		local = globalOCDURL.equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress()) || globalOCDURL.equalsIgnoreCase("127.0.0.1");
		
		// Each element is one media section without its "m=", e.g. "video 5004 RTP/AVP 96\r\n...".
		String[] descriptions = sdp.substring(sdp.indexOf("m=") + 2).split("m=");	//single media sections
		String[] urls = new String[descriptions.length];
		int[] ports = new int[descriptions.length];
		// Two slots per section; only even slots, i << 1, are written below.
		remotePorts = new int[descriptions.length << 1];
		
		if(globalOCDURL != null && globalOCDURL.split("/").length == 3) {
			urls = new String[Integer.parseInt(globalOCDURL.split("/")[2])];
			ports = new int[urls.length];
			InetAddress addr = InetAddress.getByName(globalOCDURL.split("/")[0]);
			byte[] ip = addr.getAddress();
			for(int c = 0; c < urls.length; c++) {
				ip[3]++;
				urls[c] = InetAddress.getByAddress(ip).getHostAddress();
				ports[c] = Integer.parseInt(globalOCDURL.split("/")[1]);
			}
		}

		try {
			// The title runs from "s=" to the following carriage return; any failure leaves it
			// null.
			sessionTitle = sdp.substring(sdp.toLowerCase().indexOf("s=") + 2, sdp.toLowerCase().indexOf("\r", sdp.toLowerCase().indexOf("s=")));
		} catch(Exception e) {}

		int[] pns = new int[descriptions.length];

		for(int i = 0; i < descriptions.length; i++) {
			// Sections naming neither audio nor "video " are skipped and leave a null url, removed
			// by the compaction loop.
			if(descriptions[i].indexOf("audio") < 0 && descriptions[i].indexOf("video ") < 0 ) continue;

			numChannels++;
			// A media-level connection line overrides the session address; a "/"-suffix is parsed
			// into ports[i].
			if(descriptions[i].indexOf("c=IN IP4 ") != -1) {	//media section has its own connection line
				b = descriptions[i].indexOf("c=IN IP4 ") + 9;
				int e = descriptions[i].indexOf("\n", b);
				urls[i] = descriptions[i].substring(b, e).trim();
				if(urls[i].indexOf("/") != -1) {
					tmP = urls[i].substring(urls[i].indexOf("/"));
					try {
						ports[i] = Integer.parseInt(tmP.split("/")[1]);
					} catch(Exception ne) {}
					urls[i] = urls[i].substring(0, urls[i].indexOf("/"));
				}
			} else {
				if(globalOCDURL != null) {
					urls[i] = globalOCDURL;
					try{ports[i] = Integer.valueOf(ttl);}catch(Exception e){}
				}
			}
			// Reads the port after the media name: "video 5004 RTP/AVP 96" gives b at "5004" and
			// b1 at the following space, so pns[i] is 5004.
			b = descriptions[i].indexOf("audio") >= 0 ? (descriptions[i].indexOf("audio ") + 6) : (descriptions[i].indexOf("video ") + 6);
			int b1 = descriptions[i].indexOf(" ", b);
			pns[i] = Integer.valueOf(descriptions[i].substring(b, b1));

			// Port 0 drops the section: numChannels is lowered and entries from index i on are
			// reset to null or zero; later sections refill their own slots and the compaction loop
			// drops this one.
			if(pns[i] == 0){
				DSJUtils.logln(4, "port is 0, removing track");
				numChannels--;
				String[] nw = new String[urls.length];
				System.arraycopy(urls, 0, nw, 0, i);
				urls = new String[nw.length];
				System.arraycopy(nw, 0, urls, 0, i);
				try{
					int[] ac = new int[ports.length];
					System.arraycopy(ports, 0, ac, 0, i);
					ports = new int[ac.length];
					System.arraycopy(ac, 0, ports, 0, i);
				}catch(Exception e){}
				int[] ac = new int[remotePorts.length];
				System.arraycopy(remotePorts, 0, ac, 0, i);
				remotePorts= new int[ac.length];
				System.arraycopy(ac, 0, remotePorts, 0, i);
				
				continue;
			}
			
			// For local sessions the media port is the port to bind.
			if(local) {
				if(localPorts== null) localPorts= new int[descriptions.length];
				localPorts[i] = pns[i];
			}
			
			// Only for multicast sessions is the remote RTP port recorded, in the even slot.
			if(DSJUtils.isMulticast(globalOCDURL)) remotePorts[(i << 1)] = pns[i];
			int payloadType = 0;
			// The payload type comes from "a=fmtp:<pt> " if present, otherwise from the last token
			// of the first line, e.g. 96 in "video 5004 RTP/AVP 96".
			if(descriptions[i].indexOf("a=fmtp:") != -1) {
				b = descriptions[i].indexOf("a=fmtp:") + 7;
				int b2 = descriptions[i].indexOf(" ", b);
				payloadType = new Integer(descriptions[i].substring(b, b2)).intValue();
			} else {
				tmP = descriptions[i].split("\r\n")[0];
				payloadType = Integer.parseInt(tmP.substring(tmP.lastIndexOf(" ") + 1).trim());
			}
			
			RTPChannel chan = new RTPChannel(this, String.valueOf(i), payloadType, channels.size(), flags);
			
			String td = descriptions[i];
			if(td.substring(0, 5).equalsIgnoreCase("video") || td.substring(0, 5).equalsIgnoreCase("OTHER")) {
						
				String fcc = null;
				// With "a=rtpmap:96 H264/90000" the four characters after the space give "H264";
				// without an rtpmap line the static table is used.
				b1= td.indexOf(" ", td.indexOf("a=rtpmap"));
				if(td.indexOf("a=rtpmap") >= 0 && b1 >= 0) fcc = td.substring(b1 + 1, b1 + 5);
				else fcc = payloadTypeToFcc(chan.getPayloadType());	//static rtp payload type
				DSJUtils.logln(6, "video fcc: " + fcc);
				
				int subt = -1;
				int spec = 0;
				
				// Codes containing "X-" leave the subtype at -1.
				if(fcc.toUpperCase().indexOf("X-") < 0) {			//not a proprietary fcc
					if(fcc.equalsIgnoreCase("H263")) {
						subt = DSJUtils.subTypeFromFCC("H263");
						try {
							tmP = td.substring(td.indexOf(fcc) + 4, td.indexOf(fcc) + 9);
							if(tmP.equalsIgnoreCase("-1998") || tmP.equalsIgnoreCase("-2000")) fcc += tmP;
						}catch(Exception e){DSJUtils.logln(e.toString());}
					} else if(fcc.equalsIgnoreCase("MPV ")) {				//static MP2V
						spec = 2;
						subt = 0x2C;
					} else if(fcc.equalsIgnoreCase("IMP2")) {
						spec = 3;
						subt = 0x32504D49;
					} else subt = DSJUtils.subTypeFromFCC(fcc);
				}//not prop
				
				DSMediaType fmt = new DSMediaType(0, subt, spec);
				
				int b2;
				try{
					// The clock rate is the number between the "/" after the rtpmap name and the
					// carriage return, e.g. 90000 from "H264/90000"; parse failures are ignored.
					chan.setClockRate(Integer.valueOf(td.substring(td.indexOf("/", b1) + 1, td.indexOf("\r",  b1))));
				}catch(Exception e) {}
				
				// With "640-480" the two numbers become the first two arguments of
				// configureVideoType, 640 then 480.
				if((b = td.indexOf("a=framesize")) > 0) {
					b1= td.indexOf(" ", b) + 1;
					b2= td.indexOf("\r", b);
					tmP = td.substring(b1, b2);
					fmt.configureVideoType(Integer.valueOf(tmP.split("-")[0]), Integer.valueOf(tmP.split("-")[1]), -1, -1f);
				} else if((b = td.indexOf("a=cliprect")) > 0) {
					b1= td.indexOf(":", b) + 1;
					b2= td.indexOf("\r", b);
					tmP = td.substring(b1, b2);
					fmt.configureVideoType(Integer.valueOf(tmP.split(",")[3]), Integer.valueOf(tmP.split(",")[2]), -1, -1f);
				}
				// The text after "a=framerate:" up to the newline is parsed as a float; without
				// that line FORCE_SDP_FRAMERATE is cleared from the flags with a log message.
				if((b = td.indexOf("a=framerate:")) > 0) {
					try {
						fmt.setFrameRate(new Float(td.substring(b + 12, td.indexOf("\n", b))));
					} catch(Exception e) {}
				} else if((flags & FORCE_SDP_FRAMERATE) != 0) {DSJUtils.logln(1, "FORCE_SDP_FRAMERATE - invalid option, no framerate given in sdp"); flags &= ~FORCE_SDP_FRAMERATE;}
				// The fmtp line, up to the next line break or the section end, becomes codec info
				// except for subtype 149 and H263.
				if(td.indexOf("a=fmtp:") != -1 && subt != 149 && subt != DSJUtils.subTypeFromFCC("H263")) {
					chan.setMediaType(fmt);
					if((b2 = DSJUtils.getNextLineBreak(td, td.indexOf("a=fmtp:"))) < 0) b2 = td.length();
					chan.setSDPCodecInfo(td.substring(td.indexOf("a=fmtp:"), b2).trim());
				} else {
					try {
						chan.setMediaType(fmt);
					}catch(Exception e) {errorCode = -1100;closeSource(true);	throw e;}
				}
				if(fcc.toLowerCase().indexOf("h263-") != -1) chan.setSDPCodecInfo(fcc);
			} else if(td.substring(0, 5).equalsIgnoreCase("audio")) {
				// With flag 0x800 the audio channel is closed instead of being given a media type.
				if(((flags & 0x800) != 0)) {DSJUtils.logln(4, "removing audio track"); channels.remove(chan); chan.close();}
				else {
					String fcc = null;
					b1= td.indexOf(" ", td.indexOf("a=rtpmap"));
					// The rtpmap name is used only for payload types 18 and above; "a=rtpmap:97
					// mpeg4-generic/44100/2" gives "mpeg4-generic".
					if((td.indexOf("a=rtpmap") >= 0) && (b1 >= 0) && chan.getPayloadType() >= 18)
						fcc = td.substring(b1 + 1, td.indexOf("/", b1));
					else fcc = payloadTypeToFcc(chan.getPayloadType());	//static rtp payload type
					DSJUtils.logln(6, "audio fcc: " + fcc);
					
					int subt = -1;
					if(fcc.toUpperCase().indexOf("X-") < 0) {			//not a proprietary fcc
						if(fcc.trim().equalsIgnoreCase("MPA"))	//static MPA
							subt = 0x55;
						else if(fcc.equalsIgnoreCase("mpeg4-generic")) {
							if(td.indexOf("a=fmtp:", b1) > 0 && td.indexOf("AAC", b1) > 0)
								subt = 0xFF;
						} else if(fcc.equalsIgnoreCase("mp4a-latm")) {
							if(td.indexOf("a=fmtp:", b1) > 0) {
								subt = 0x100;
							}
						} else if(fcc.equalsIgnoreCase("AMR")) {
							if(td.indexOf("a=fmtp:", b1) > 0) {
								subt = 1919770995;
							}
						} else subt = DSJUtils.subTypeFromFCC(fcc);
					}//not prop
					DSMediaType format = new DSMediaType(1, subt, 0);
					
					try{
						int b2 = td.indexOf("a=rtpmap:");
						if(b2 != -1) {
							// For "44100/2" the rate is 44100 with 2 channels; a lone value gives
							// 1 channel, and a 90000 clock passes -1 and leaves the clock rate
							// unset.
							String tStr = td.substring(td.indexOf("/", b1) +1, td.indexOf("\r", b1));
							if(tStr.split("/").length > 0) {
								int rate = Integer.valueOf(tStr.split("/")[0]);
								if(rate == 90000) rate = -1;		//90 kHz clock, not an audio sample rate
								format.configureAudioType(rate, -1, 
										tStr.split("/").length > 1 ? Integer.valueOf(tStr.split("/")[1]) : 1, -1);
								if(rate > 0) chan.setClockRate(rate);
							}
						}
					}catch(Exception e){DSJUtils.logln(1, "sdpRate - " + e.toString());}
					if(fcc.indexOf("G726") != -1 && fcc.indexOf("-") != -1) {
						try {
							// For "G726-32" the bits are 32, so the bit depth becomes 32 / 8 = 4.
							String bits = fcc.substring(fcc.indexOf("-") + 1).trim();
							format.setBitDepth(new Integer(bits).intValue() / 8);
						} catch(Exception e) {}
					}
					// The fmtp line up to the carriage return becomes codec info unless the
					// subtype is 0x95; without fmtp the payload type number is used.
					if(td.indexOf("a=fmtp:") != -1 && subt != 0x95) {
						chan.setMediaType(format);
						chan.setSDPCodecInfo(td.substring(td.indexOf("a=fmtp:"), td.indexOf("\r", td.indexOf("a=fmtp:"))));
					} else chan.setMediaType(format);
					if(td.indexOf("a=fmtp:") <0) chan.setSDPCodecInfo(String.valueOf(chan.getPayloadType()));
				}
			}
			channels.addElement(chan);
			urls[i] = urls[i] + ":" + pns[i];
		}
		
		// Removes null slots in place, moving localPorts in step: urls [a, null, b] become [a, b].
		int n = 0;
		for(int i = 0; i < urls.length; i++) {
			if(urls[i] == null) continue;
			if(localPorts != null) localPorts[n] = localPorts[i];
			urls[n++] = urls[i];
		}
		String[] used = new String[n];
		System.arraycopy(urls, 0, used, 0, n);
		urls = used;
		
		if(DSEnvironment.getDebugLevel() > 4) {
			DSJUtils.logln("Direct RTP, urls:");
			for(int i = 0; i < urls.length; i++) {
				DSJUtils.logln(urls[i]);
			}
		}
		return urls;
	}
	
	
	/**
	 * Static helpers that take the instance explicitly and give the inner tasks and receivers
	 * access to resolver, flags and RTCP handler.
	 */
	static boolean runResolve(RTPSource src) throws Exception {
		return src.openStreams();
	}
	
	static boolean[] getChannelResolved(RTPSource src) {
		return src.channelResolved;
	}
	
	static boolean setDataReceived(RTPSource src, boolean rec) {
		src.dataReceived= rec;
		return rec;
	}
	
	/** Payload types 72..76 collide with RTCP packet types and are treated as RTCP. */
	static boolean isAllowedPayloadType(RTPSource src, int plt) {
		return !(plt >= 72 && plt <= 76);
	}
	
	static RTPChannel getChannel(RTPSource src, int plt) {
		return src.getOrCreateChannel(plt);
	}
	
	static RTCPHandler getRtcpHandler(RTPSource src) {
		return src.rtcpHandler;
	}
	
	static boolean isDataReceived(RTPSource src) {
		return src.dataReceived;
	}
	
	/**
	 * One-shot task that flushes every filter's buffers, passing true only for the last filter and
	 * calling flush() when flushBuffers returns 0.
	 */
	private final class FlushTask extends TimerTask {
		private final RTPSource owner;
		
		private FlushTask(int dt) {
			owner = RTPSource.this;
		}
		
		public final void run() {
			try{
				for(int i = 0; i < owner.filters.length; i++) {
					int flush = owner.filters[i].flushBuffers(i == owner.filters.length -1);
					if(flush == 0) owner.filters[i].flush();
				}
				// Raises the static minimum for every RTPSource to 5000 ms after a flush.
				RTPSource.setMinBufferTime(5000);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * One thread per socket that reads datagrams, parses the RTP header and sends payload bytes to
	 * the channel for that payload type, or to the RTCP handler for payload types 72 to 76.
	 */
	final class ChannelReceiver extends StreamReader {
		private boolean running;
		private boolean skipping;

		private DatagramSocket socket;
		private DatagramPacket packet;
		private int timeoutCount, packetCount, payloadCount;
		private RTPChannel channel;

		private int channelIndex, headerLength;
		private byte[] lastHeader = new byte[8];
		private final RTPSource owner;
		
		ChannelReceiver(DatagramSocket ds, int i) {
			owner = RTPSource.this;
			channelIndex = i;
			socket = ds;
			try {
				// A third of the connect timeout bounds each receive, so the run loop regularly
				// checks its timeout count and the running flag.
				socket.setSoTimeout(owner.connectTimeout / 3);
			} catch(SocketException se) {}
			// The buffer is reused for every datagram; bytes past 1560 in a larger datagram are
			// discarded by DatagramSocket.
			byte[] inBuf = new byte[1560];
			packet = new DatagramPacket(inBuf, inBuf.length);
			running = true;
		}

		/**
		 * Closing the socket ends a blocked receive with a "Socket closed" exception, which run
		 * treats as the signal to stop.
		 */
		final void shutdown() {
			running = false;
			socket.close();
		}


		public final void run() {
			byte[] msg;
			int psize, payloadType, timestamp;
			boolean marked;
			boolean doContinue;
			int mode;		//CSRC count
			int ssrc;
			
			while(running) {
				try {
					synchronized(this) {
						// While the source is paused and the graph active, the thread blocks on
						// this receiver's monitor.
						while(running && owner.sourcePaused && owner.graph.getActive()) {
							this.wait();
						}
					}//sync

					try{ 
						socket.receive(packet);
					}catch(final java.net.SocketTimeoutException ste) {
						try{Thread.currentThread().sleep(50);}catch(InterruptedException ie){}
						// The first two consecutive timeouts are silent; the third dispatches
						// event 152 with code 128 and resets the count, so the event repeats every
						// third timeout.
						if(++timeoutCount <= 2) continue;
						owner.dispatchEvent(new String[] {String.valueOf(owner.getID()), String.valueOf(channelIndex), String.valueOf(128), "SocketTimeoutException: no more data received"}, 152);
						timeoutCount = 0;
						continue;
					}
					// These flags feed openStreams' resolve loop and RtcpTimerTask's idle
					// detection.
					channelResolved[channelIndex] = true;
					timeoutCount = 0;
					dataReceived = true;

					psize = packet.getLength();
					msg = packet.getData();

					// skip packets repeating the previous header
					doContinue = true;
					// A packet whose first eight bytes (flags, payload type, sequence number and
					// timestamp) match the previous packet's is dropped as a repeat.
					for(int x = 0; x < lastHeader.length; x++) {
						if(msg[x] != lastHeader[x]) {doContinue = false; break;}
					}
					System.arraycopy(msg, 0, lastHeader, 0, lastHeader.length);
					if(doContinue) continue;

					// flos is the offset where a header is expected; a byte there with its top bit
					// set starts a header.
					int flos = 0;
					for(int index = 0; index < psize; index++) {
						if(index == flos && (msg[index] & 0x80) != 0) {
							if(index + 12 > psize) break;
							// Timestamp is big-endian bytes 4 to 7 of the header.
							timestamp= ((msg[index + 4] & 0xff)<< 24)
								| ((msg[index + 5] & 0xff) << 16)
								| ((msg[index + 6] & 0xff) << 8)
								| ((msg[index + 7] & 0xff));

							// Byte 1 = 0xE0 gives marker set and payload type 0x60 = 96.
							marked = (msg[index + 1] & 0x80) != 0;

							payloadType = (msg[index + 1] & 0xff & 0x7F);

							// Payload types 72 to 76 set skipping, so the packet size and the
							// remaining bytes go to the RTCP handler.
							if(owner.isAllowedPayloadType(owner, payloadType)) skipping = false;
							else {skipping = true; if(owner.getRtcpHandler(owner) != null) owner.getRtcpHandler(owner).prepareNextPacket(channelIndex, psize -12); continue;}
								
							boolean hasExt = ((msg[index] & 0x10) != 0);
							// The low four bits are the CSRC count; each entry adds four header
							// bytes, and short packets end parsing.
							mode = ((msg[index] & 0x0F));
							if(index + 12 + (mode << 2) > psize) break;
							if(hasExt && index + 16 > psize) break;
							int sequenceNumber = ((msg[2] & 0xFF) << 8) | (msg[3] & 0xFF);

							try {
								// May create a channel on the first packet of a new payload type;
								// the SSRC from bytes 8 to 11 is stored once.
								channel = owner.getChannel(owner, payloadType);
								if(channel != null) {
									if(channel.getSSRC() == -1) {
										ssrc = ((msg[8] & 0xff) << 24)
											| ((msg[9] & 0xff) << 16)
											| ((msg[10] & 0xff) << 8)
											| ((msg[11] & 0xff));
										channel.setSSRC(ssrc);
									}
									if(!hasExt) channel.prepareNextPacket(timestamp, psize - 12, sequenceNumber, marked);
								} else DSJUtils.logln(2, "ERROR channel for plt:" + payloadType + "is null ");
							}catch(DSJException dje) {
								if(dje.getErrorCode() == -1100) {
									owner.errorCode = -1100;
									owner.dispatchEvent("ERROR no handler for rtp payload type: " + payloadType, 12);
								} else if(dje.getErrorCode() == -950)
									owner.dispatchEvent(dje.toString(), 12);
								shutdown();
								return;
							}
							
							if(!hasExt) {
								// 11 rather than 12 because the loop's own increment adds one:
								// with no CSRC index goes from 0 to 11, then to 12, the first
								// payload byte.
								headerLength = 11 + (mode << 2);
							} else{		// | extID, extLen 32bit | (- variable extension length) | payload |
								int extID = DSJUtils.readInt(msg, index + 12, 2);
								// The extension length counts 32-bit words; a length of 2 gives
								// extLen 8 and headerLength 11 + 4 + 8 = 23, so payload starts at
								// byte 24 and its size is psize - 24.
								int extLen = DSJUtils.readInt(msg, index + 14, 2) << 2;
								headerLength = 11 + (mode << 2) + 4 + extLen;
								if(index + headerLength + 1 > psize) break;
								
								if(channel != null) channel.prepareNextPacket(timestamp, psize - (extLen +16), sequenceNumber, marked);
							}//else hasExtension

							index += headerLength;
							// flos now points at a byte the loop has already passed, so all
							// remaining bytes of the packet are payload.
							flos = index;
							payloadCount = 0;
							
						} else if(!skipping) {
							if(channel != null) {
								payloadCount++;
								// Payload is handed over one byte at a time.
								channel.read(msg[index]);
							}
						}//else if !skipping
						else {
							if(owner.getRtcpHandler(owner) != null) owner.getRtcpHandler(owner).read(channelIndex, msg[index]);
						}//skipping
					}//for psize
					packetCount++;
					
				} catch(Exception e) {
					// Other exceptions are ignored and the loop keeps receiving.
					if(e.toString().toLowerCase().indexOf("socket closed") != -1) running = false;
				}
			}//main run loop
		}//run()
	}//ChannelReceiver class
	
		
	/**
	 * Periodic RTCP task: counts runs, sends a receiver report every tenth run and ends the stream
	 * after repeated runs without data.
	 */
	private final class RtcpTimerTask extends TimerTask {
		private int ticks;
		private int idleCount;
		private final RTPSource owner;
		
		private RtcpTimerTask() {
			owner = RTPSource.this;
		}
		
		public final void run() {
			try{
				ticks++;
				
				// Stops itself once the source is closed.
				if(owner.closed) {cancel(); return;}
				
				if(!isDataReceived(owner) && !owner.sourcePaused) {
					DSJUtils.logln(2, "no more data?");
					idleCount++;
					// The fifth consecutive run with no data while not paused sends end of stream
					// and cancels the task.
					if(idleCount > 4) {
						DSJUtils.logln(2, "sending eof");
						owner.sendEndOfStream();
						cancel();
						return;
					}
				} else idleCount = 0;
				if(ticks % 10 == 0 ) {
					try {
						owner.getRtcpHandler(owner).sendRTCP(201, true);	//receiver report
					} catch(Exception e) {}
				}
				// Clearing the flag makes the next run see only data received since this one.
				setDataReceived(owner, false);
			}catch(Exception e) {};		//may be called after closed ...
		}//run
	}
	
}//RTPSource class

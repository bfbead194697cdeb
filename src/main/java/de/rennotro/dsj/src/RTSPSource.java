/*
 * Opens an RTSP media session and turns the incoming RTP packets into compressed samples for a
 * media filter graph. openSession reads options and credentials from the URL. It then takes one of
 * four routes: tunnel RTSP over two HTTP connections, wait for a SAP announcement, load an SDP
 * file, or run OPTIONS, DESCRIBE, SETUP and PLAY on a TCP control socket. startStreaming receives
 * RTP over UDP or multicast. If no datagram arrives within tcpRolloverTimeout, it repeats the
 * handshake with RTP interleaved into the control connection and read by TcpReceiver. The
 * receivers feed RTPChannel objects, createGraph waits until the channels have built source
 * filters, and RtcpTask sends periodic reports and detects end of stream.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.src.rtp.RTCPHandler;
import de.rennotro.dsj.src.rtp.RTPChannel;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class RTSPSource extends NetworkSource
{
	/**
	 * Bit flags tested against the flags argument. FORCE_TCP clears rtspControl, so the session
	 * starts directly with interleaved TCP and no UDP attempt.
	 */
	public static final int FORCE_TCP = 0x10;
	/**
	 * FORCE_MULTICAST makes SETUP ask for multicast transport and lets the address in the SETUP
	 * reply replace every track address.
	 */
	public static final int FORCE_MULTICAST = 0x400;
	/**
	 * NO_RTCP stops setupRtcp from creating a handler and keeps received RTCP bytes away from it.
	 */
	public static final int NO_RTCP = 0x1000;
	/**
	 * Set automatically when the dsj query carries frameRate. setupChannel clears it when the SDP
	 * has no framerate and no option was given.
	 */
	public static final int FORCE_SDP_FRAMERATE = 0x10000;
	/**
	 * FORCE_SDP_IP keeps a 192.168 address reported by the server even when the source URL is not
	 * in that range.
	 */
	public static final int FORCE_SDP_IP = 0x20000;
	/**
	 * IGNORE_PKT_SSRC lets channelByInterleave match on the interleave number alone.
	 */
	public static final int IGNORE_PKT_SSRC = 0x400000;

	/**
	 * Line terminator for built requests. parseSdp switches it to "\n" for media sections without
	 * CRLF and restores it after each section.
	 */
	private String lineEnd = "\r\n";
	/**
	 * Random hex value that ties the GET and POST connections of one HTTP tunnel together.
	 * openHttpTunnel draws a new one for each attempt.
	 */
	private String sessionCookie = Long.toHexString((long) (Math.random() * Long.MAX_VALUE));
	/**
	 * Default transport prefix. setup swaps in the multicast form when multicast is forced or the
	 * SDP names a multicast address, and it appends the local port pair.
	 */
	private String transportHeader = "Transport: RTP/AVP;unicast;client_port=";
	/**
	 * Milliseconds startStreaming waits for the first UDP datagram before switching to interleaved
	 * TCP. A value of zero or less disables the UDP attempt. The field is static, so it applies to
	 * every instance.
	 */
	private static int tcpRolloverTimeout = 3000;
	// holds UDP receiver threads and joined multicast sockets
	private Vector multicastReceivers = new Vector();
	/**
	 * Created by setupRtcp after the graph is built. It stays null while RTCP is off or could not
	 * be set up, so its uses are guarded or wrapped in try blocks.
	 */
	private RTCPHandler rtcpHandler;
	private InetAddress localInterfaceAddress;
	/**
	 * RTPChannel objects built from the SDP media sections. Receivers look channels up here by
	 * payload type, interleave number or SSRC.
	 */
	private Vector channels = new Vector();
	/**
	 * Static minimum buffer time shared by every instance. applyBufferTime overwrites it for live
	 * sources unless setMinBufferTime was called.
	 */
	private static int minBufferTime5 = 7000;
	/**
	 * UDP receive buffer size that startStreaming applies to each RTP socket it opens.
	 */
	private static int receiveBufferSize = 32768;
	/**
	 * Server family guessed from the OPTIONS and SDP text. Type 7 adds transport alternatives to
	 * SETUP, and type 8 shortens the RTCP period and creates RTCP during setup.
	 */
	private int serverType = -1;
	// the running UDP or TCP receiver
	private StreamThread receiverThread;
	private boolean readUserData;
	/**
	 * RTSP sequence number. buildRequest uses it and then increments it; it is reset on redirect
	 * and on the fallback to TCP.
	 */
	private int cseq = 1;
	/**
	 * Millisecond counter shared by the wait for UDP data and the wait for channel filters, so
	 * time already spent in startStreaming counts against createGraph's limit.
	 */
	private int waitedMillis2;
	// 0: rtp over udp, 1: rtp interleaved in the rtsp connection
	private int interleaveMode = 0;
	// 0: OPTIONS, 1: DESCRIBE, 2: SETUP, 3: PLAY, 4: TEARDOWN, 10: seek
	private int requestPhase;
	/**
	 * Block size. The WM SETUP path raises it from Blocksize replies, and TcpReceiver sets it to
	 * 1504 for other servers unless a Blocksize header was supplied.
	 */
	private int blocksize = 4096;
	/**
	 * Length field of the current interleaved frame. It bounds how many payload bytes are read
	 * when blocksizeSet is true.
	 */
	private int packetSize;
	private int liveBufferTime = 200;
	/**
	 * Upper limit for an interleaved frame length in acceptPacket. It is raised to 65535 when a
	 * Blocksize SETUP header is given.
	 */
	private int maxPacketSize = 1500;
	private int rtcpRoundRobin;
	/**
	 * Base of the local RTP port range. Track i uses localPort + 2i for RTP and the next port for
	 * RTCP.
	 */
	private int localPort;
	private int authAttempts;
	/**
	 * Server RTCP port taken from the first datagram's source port plus one, used only while UDP
	 * sockets start out unconnected.
	 */
	private int forcedPort = -1;
	private int multicastTtl;
	/**
	 * Static default local port. The value -1 makes startStreaming take a port base from
	 * generateUniqueId.
	 */
	private static int defaultLocalPort = -1;
	/**
	 * Flat list of server port pairs, RTP then RTCP, two entries per track. parseServerPorts grows
	 * it with each SETUP reply.
	 */
	private int[] serverPorts;
	private int[] rtcpPorts;
	private int[] mediaPorts;
	private int[] multicastTtls;
	private byte[] inlineSdpData;
	/**
	 * Read buffer for tunnel replies in sendAndReceive. One read fills at most 1500 bytes.
	 */
	private byte[] readBuffer = new byte[1500];
	/**
	 * Address that each track's RTP data comes from or is joined at, indexed by track.
	 */
	private String[] serverAddresses;
	private String[] rtcpAddresses;
	/**
	 * Session header value per track. Index 0 is sent with PLAY, TEARDOWN and the SETUPs after the
	 * first.
	 */
	private String[] sessionIds;
	/**
	 * Absolute control URL of each SDP media section, used as the SETUP target.
	 */
	private String[] trackUrls;
	private String sourceUrl;
	private String requestBuffer;
	private String lastResponse;
	private String serverHost;
	/**
	 * openSession rebuilds this when agentName is set.
	 */
	private String userAgentHeader = "User-Agent: dsj_RTSPSource ("+DSEnvironment.getJarVersion()+")";
	private String authScheme;
	private String authRealm;
	private String authNonce;
	private String digestUri;
	private String ttlString;
	private String baseUrl;
	/**
	 * Target of a 3xx reply. openSession restarts with it when retryDescribe is set.
	 */
	private String redirectUrl = "";
	/**
	 * Session-level a=control URL from the SDP. When present, PLAY, TEARDOWN and seeks address it
	 * instead of the source URL.
	 */
	private String controlUrl;
	/**
	 * Extra header lines from the dsj query string, each starting with a line break. They are
	 * appended to DESCRIBE, SETUP and PLAY.
	 */
	private String describeHeaders;
	private String setupHeaders;
	private String playHeaders;
	private String videoSubType;
	private String frameRateOption;
	/**
	 * Start value for the Range header of PLAY. After parsing it always contains "-", so "10"
	 * becomes "10-".
	 */
	private String rangeOption;
	private boolean described;
	private boolean setupComplete;
	private boolean playing;
	private boolean dataReceived;
	private boolean isWmServer;
	private boolean multicast;
	private boolean isRealServer;
	private boolean redirected;
	private boolean retryDescribe;
	private boolean inRtcpPacket;
	private boolean frameTimesKnown;
	private boolean audioSkipped;
	private boolean isAsf;
	private boolean isSdp;
	private boolean isSap;
	/**
	 * Keeps createGraph waiting for channel filters. closeSource clears it except during a
	 * redirect retry.
	 */
	private boolean waitingForData = true;
	/**
	 * Both receivers set this on each packet, and RtcpTask clears it every tick. A tick that finds
	 * it false therefore saw no data in the last period.
	 */
	private boolean dataFlowing;
	private boolean endOfStream;
	private boolean seekRequested;
	private boolean authSent;
	private boolean authRetried;
	private boolean basicAuth;
	private boolean allowSeek = true;
	/**
	 * True while RTSP control runs on a plain TCP socket and UDP transport is tried first. False
	 * for the HTTP tunnel and for forced TCP.
	 */
	private boolean rtspControl = true;
	private boolean interleaved;
	private boolean httpTunnel;
	private boolean isAxis;
	private boolean authNonceChanged;
	private boolean multicastDestination;
	private boolean sdpMulticast;
	private boolean tunnelEncoded;
	private boolean serviceFound;
	/**
	 * When false, UDP sockets stay unconnected until the first datagram reveals the sender; see
	 * UdpReceiver.
	 */
	private boolean connectUdp = true;
	private boolean udpConnected;
	/**
	 * Set when a dsj SETUP header mentions blocksize. It changes the packet size limit and how
	 * TcpReceiver bounds frames.
	 */
	private boolean blocksizeSet;
	private boolean ignoreSsrc;
	private boolean redirectPending;
	/**
	 * Set once setMinBufferTime is called, after which live defaults no longer change
	 * minBufferTime5.
	 */
	private static boolean bufferTimeOverridden;

	/**
	 * Separate HTTP connection that carries the tunnel's POST. Requests go out on it base64
	 * encoded, while replies come back on socket.
	 */
	private Socket tunnelSocket;
	private OutputStream tunnelOutput;
	
	/**
	 *
	 * @param url base url pointing to RTSP server and media: rtsp://server:554/media.mov
	 * @param pcl PropertyChangeListener for async notifications, null if not used
	 * @throws Exception on connection or parsing errors
	 */
	public RTSPSource(String url, PropertyChangeListener pcl) throws Exception
	{
		// A failed setup closes sockets, threads and the port id before the exception reaches the
		// caller.
		try {
			openSession(url, 0, pcl);
		} catch (Exception e) {
			closeSource(true);
			throw e;
		}
	}

	/**
	 *
	 * @param url base url pointing to RTSP server and media: rtsp://server:554/media.mov
	 * @param flags source flags
	 * @param pcl PropertyChangeListener for async notifications, null if not used
	 * @throws Exception on connection or parsing errors
	 */
	public RTSPSource(String url, int flags, PropertyChangeListener pcl) throws Exception
	{
		 try {
			openSession(url, flags, pcl);
		} catch (Exception e) {
			closeSource(true);
			throw e;
		}
	}
	
	/**
	 * instantiates a RTSPSource instance an sets it up for streaming 
	 * @param url base URL
	 * @param name user name
	 * @param pwd password
	 * @param flags source flags
	 * @param pcl PropertyChangeListener for async notifications, <code>null</code> if not used
	 */
	public RTSPSource(String url, String name, String pwd, int flags, PropertyChangeListener pcl) throws Exception
	{
		// mediaUrl and contentType hold the user name and the password here. Credentials found in
		// the URL replace them.
		mediaUrl = name;
		contentType = pwd;
		
		try {
			openSession(url, flags, pcl);			
		} catch (Exception e) {
			closeSource(true);
			throw e;
		}
	}
	
	
	/**
	 * Sets the source up for streaming 
	 * @param url or path of media
	 * @param flags source flags
	 * @param pcl PropertyChangeListener for async notifications, <code>null</code> if not used
	 */
	private void openSession(String url, int flags, PropertyChangeListener pcl) throws Exception
	{		
		type = 5;
		transport = 0;
		
		if(url.indexOf("&dsj:") != -1 || url.indexOf("?dsj:") != -1) {
			try {
				String dsjPart = url.substring(url.indexOf("dsj:") + 4);
				String[] lines = dsjPart.split("&");
				String[] bits;
				for(int h = 0; h < lines.length; h++) {
					bits = lines[h].split("=");
					if(bits[0].equalsIgnoreCase("DESCRIBE")) {						
						describeHeaders = lineEnd + bits[1];
					} else if(bits[0].equalsIgnoreCase("SETUP")) {
						setupHeaders = lineEnd + bits[1];
						blocksizeSet = setupHeaders.toLowerCase().indexOf("blocksize") != -1;
						if(blocksizeSet) maxPacketSize = 65535;						
					} else if(bits[0].equalsIgnoreCase("PLAY")) {
						playHeaders = lineEnd + bits[1];
					} else if(bits[0].equalsIgnoreCase("VideoSubType")) {
						videoSubType = bits[1].trim();
					} else if(bits[0].equalsIgnoreCase("frameRate")) {
						flags |= FORCE_SDP_FRAMERATE;
						frameRateOption = bits[1].trim();
					} else if(bits[0].equalsIgnoreCase("range")) {
						rangeOption = bits[1];
						if(rangeOption.indexOf("-") < 0) rangeOption += "-"; 
					} 
				}
				// parseUrlFlags reads further flag options from the same text.
				flags = parseUrlFlags(flags, dsjPart);
			} catch (Exception e) {
				// A malformed pair is logged and the options parsed before it are kept. The URL is
				// still cut below.
				DSJUtils.logln("failed to parse dsj query string: "+e.toString());
			}
			// Drops "dsj:" and everything after it, together with the ? or & before it, so
			// requests use the plain URL.
			url = url.substring(0, url.indexOf("dsj:") - 1);
		}
		
		try {
			// Credentials in "?username=u&password=p" form. The password runs to the end of the
			// URL, and both parameters are removed from it.
			if(url.indexOf("?username=") != -1) {
				mediaUrl = url.substring(url.indexOf("?username=") + 10, url.indexOf("&password"));
				contentType = url.substring(url.indexOf("password=")+9);
				url = url.substring(0,url.indexOf("?username="));
			}
			if(url.indexOf("@") != -1) {
				mediaUrl = url.substring(url.indexOf("://")+3,url.indexOf(":",url.indexOf("://")+3));
				contentType = url.substring(url.indexOf(":",url.indexOf("://")+3)+1, url.indexOf("@"));
				url = urlPart(url, 0)+url.substring(url.indexOf("@")+1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			DSJUtils.logln("error reading credentials");
		}
		
		this.sourceUrl = url;
		path = url;
		this.pcl = pcl;
		this.flags = flags;
		// UDP is attempted only when FORCE_TCP is clear and the rollover timeout is positive.
		rtspControl = (flags & FORCE_TCP) == 0 && tcpRolloverTimeout > 0; 
		live = (flags & 0x80) != 0;
		readUserData = (this.flags & 0x2000) != 0;
		connectUdp = (this.flags & 0x8000) == 0;
		ignoreSsrc = (this.flags & IGNORE_PKT_SSRC) != 0;	
		
		connectTimeout = TIMEOUT;
		// Live sources get the live buffer time (unless it was overridden) and no seeking.
		if(live) {
			applyDefaultTimeout();
			applyBufferTime(liveBufferTime);
			allowSeek = false;
		} 

		try { isAxis = sourceUrl.toLowerCase().indexOf("axis") != -1;
		} catch (Exception e) { }

		DSJUtils.logln(4, "opening: "+sourceUrl);
		if(agentName.length() > 0) userAgentHeader = "User-Agent: "+agentName+" (dsj_RTSPSource "+DSEnvironment.getJarVersion()+")";

		// An http scheme means RTSP tunnelled over HTTP. openHttpTunnel performs the whole
		// handshake and starts the receiver.
		if((urlPart(url, 0)).toLowerCase().indexOf("http") != -1) {
			rtspControl = false;
			if(openHttpTunnel(new URL(url)) == false) throw new DSJException("error setting up RTSP session: "+errorCode, -1);
			return;
		}	
		
		isAsf = sourceUrl.toLowerCase().indexOf(".wmv") > 0 ||	sourceUrl.toLowerCase().indexOf(".asf") > 0 ||
				sourceUrl.toLowerCase().indexOf(".wma") > 0;
		// A .sdp name that does not contain "rtsp:" is read as a session description file or HTTP
		// resource instead of being negotiated.
		isSdp = sourceUrl.toLowerCase().indexOf(".sdp") > 0 && sourceUrl.toLowerCase().indexOf("rtsp:") < 0;
		// SAP is chosen when "sap" appears in a URL that is neither rtsp nor .sdp.
		isSap = sourceUrl.toLowerCase().indexOf("sap") >= 0 &&
				sourceUrl.toLowerCase().indexOf("rtsp:") < 0 && sourceUrl.toLowerCase().indexOf(".sdp") < 0;
		
		// Waits in 500 ms steps, up to connectTimeout, for an announced SDP and then streams from
		// it. Without one, playing stays false and an exception follows.
		if(isSap) {
			SapListener sap = new SapListener(sourceUrl);
			try { new Thread(sap.new Receiver()).start(); } catch (Exception e) { }
			for(int waited = 0; sap.getSdp() == null && waited < connectTimeout; waited += 500) {
				try { Thread.sleep(500); } catch (InterruptedException e) { }
			}	
			sendEvent(1);
			if(sap.getSdp() != null) parseInlineSdp(sap.getSdp());
			sap.stop();
			if(!playing) throw new DSJException("sdp, failed to start streaming", -1);
			return;
		}
			
		boolean findService = sourceUrl.toLowerCase().indexOf("224.0.0.251") != -1;
		if(findService) {
			ServiceBrowser f = new ServiceBrowser(new ServiceBrowser.ServiceListener(){
					public final void serviceResolved(String host, int port) {
						serviceFound = true;
						try {							
							openSession("http://"+host+":"+port+sourceUrl.substring(sourceUrl.indexOf("/", sourceUrl.indexOf("://")+3)),  RTSPSource.this.flags, RTSPSource.this.pcl);
						} catch (Exception ignore) { }
					}});
			f.start();
			// The loop counts waitedMillis2 once per 100 ms sleep against connectTimeout/1000.
			// With connectTimeout 10000 it gives up after about ten sleeps.
			while(!serviceFound && (waitedMillis2++ < connectTimeout/1000)) {
				try { Thread.currentThread().sleep(100); } catch (InterruptedException e) { }
			}	
			f.stop();
			if(serviceFound) return;
			throw new DSJException("no service found", -950);		
		}
		
		// Path part used as the uri in digest authorization.
		digestUri = urlPart(sourceUrl, 4);
		
		if(isSdp == false) {	
			localPort = defaultLocalPort;
			sendEvent(1);			
			// The control socket is opened here only when UDP is tried first. With forced TCP,
			// startStreaming opens it itself.
			if(rtspControl) {
				socket = createSocket2(urlPart(sourceUrl, 1), Integer.valueOf(urlPart(sourceUrl, 2)).intValue());
				// Reads on the control socket time out after a third of connectTimeout, and the
				// receivers count these timeouts.
				try { socket.setSoTimeout(connectTimeout/3); } catch (SocketException se) { }
				in = socket.getInputStream();
				out = socket.getOutputStream();
			}
			// After a redirect (retryDescribe), a false result tears this attempt down without
			// releasing the id and reopens on redirectUrl. Other failures throw with errorCode.
			if(startStreaming() == false) {				
				if(retryDescribe == false) throw new DSJException("error setting up RTSP session: "+errorCode, -1);
				closeSource(false);
				retryDescribe = false;
				try { Thread.currentThread().sleep(200); } catch (InterruptedException e) { }
				waitedMillis2 = 0;
				openSession(redirectUrl, this.flags, this.pcl);
				return;				
			}
		} else {
			String file = url;
			byte[] b = null;
			if(file.indexOf("http") != -1) {
				HttpURLConnection uConn = openHttpConnection(new URL(file));
				if(uConn == null) throw new DSJException("URLConnection, failed to open: "+file, 1);				
				try {
					InputStream	im = uConn.getInputStream();
					b = im.readAllBytes();
				} catch (Exception e) {
					throw new DSJException("URLConnection, cant open stream: "+e.toString(), 1);				
				}			
			} else {
				if(file.indexOf("file://") != -1) file = file.substring(file.indexOf("file://") + 7);
				FileInputStream fis = new FileInputStream(new File(file));
				// For a local file, available() gives its length, and the whole description is
				// read in one call.
				b = new byte[fis.available()];
				fis.read(b, 0, fis.available());
			}
			parseInlineSdp(new String(b));
			if(!playing) throw new DSJException("sdp, failed to start streaming", -1);
		}			
	}
	
	/**
	 * sets the local port for RTSP sessions.
	 * @param port
	 */
	public static void setLocalPort(int port)
	{		
		// Static, so it affects sessions opened afterwards. The value -1 selects generated ports.
		defaultLocalPort = port;		
	}
	
	/**
	 * 
	 * @return local port used for rtp packets
	 */
	public int getLocalPort()
	{
		return localPort;
	}
	
	/**
	 * sets the minimum buffer time for all instances of this class;
	 * changing this value automatically overrides default settings
	 * @param millis
	 */
	public static void setMinBufferTime(int millis)
	{
		// Static and shared by every instance.
		minBufferTime5 = millis;
		bufferTimeOverridden = true;
	}
	
	/**
	 * Sets the minimum buffer time unless it has been set via setMinBufferTime
	 * @param minBufferTime5 millis
	 */
	private static void applyBufferTime(int minBufferTime5)
	{
		if(!bufferTimeOverridden) RTSPSource.minBufferTime5  = minBufferTime5;
	}
	
	/**
	 * @return minimum buffer time (milliseconds)
	 */
	public int getMinBufferTime()
	{
		return minBufferTime5;
	}

	/**
	 * sets the size of the receive buffer for udp channels, default is 32 kb 
	 * @param bytes
	 */
	public static void setReceiveBufferSize(int bytes)
	{		
		receiveBufferSize = bytes;
	}
		
	/**
	 * Negotiates and starts reception. With rtspControl it runs OPTIONS, DESCRIBE and SETUP, opens
	 * UDP or multicast sockets per track, sends PLAY, and waits up to tcpRolloverTimeout for the
	 * first datagram. Without data, or without rtspControl, it reconnects and repeats the
	 * handshake with interleaved TCP. Returns false when DESCRIBE fails or redirects; on success
	 * it sets playing.
	 */
	private boolean startStreaming() throws Exception
	{	
		try {
			if(rtspControl) {
				if(!isSdp) {
					sendEvent(2);
					String status = ""; 
					
					// An empty DSJException with code 0 comes from request when a 401 asks for
					// credentials. OPTIONS is then sent once more, this time with an Authorization
					// header.
					try {
						status = options();
					} catch (DSJException e) {											
						if(e.getMessage().length() != 0 || e.getErrorCode() != 0) throw e;
						else {
							try {
								status = options();
							} catch (DSJException fail) {
								if(e.getMessage().length() == 0 && e.getErrorCode() == 0)
									throw new IOException("invalid username / password");
							}								
						}
					}

					// The server family is guessed from substrings of the OPTIONS reply; parseSdp
					// can refine it from the DESCRIBE text.
					if(status.indexOf("WMServer") > 0) {
						isWmServer = true;
						serverType = 5;
					} else if(status.indexOf("555") > 0) {
						serverType = 2;
					} else if(status.indexOf("VStream") > 0) {
						serverType = 4;
					} else if(status.indexOf("RealServer") > 0) {
						isRealServer = true;
						serverType = 6;
					}					
					status.indexOf("PAUSE");
					// Cleared so that parseContentBase or the SDP connection line supplies the
					// host. setup falls back to the SETUP reply when neither does.
					serverHost = null;
					int describe = describe();				
					if(this.described == false || describe < 0) return false;
					
					// A negative default port means no fixed port was set, so a generated id
					// serves as the port base.
					if(localPort < 0) localPort = generateUniqueId();
					setup();
				} else sendEvent(2);
				if(setupComplete) {
					// For WM servers with ASF content the RTSP session is closed again here.
					// createGraph later plays the URL through the WM ASF Reader filter.
					if(isWmServer && isAsf) {
						try {
							teardown(true);
							socket.close();	
							for(int c = 0; c < channels.size(); c++) {
								try { ((RTPChannel)channels.get(c)).close(); } catch (Exception e) { }
							}
							return true;
						} catch (Exception e) {
							return true;
						}
					}					
					// SETUP already asked for interleaved transport, so data will arrive on the
					// control socket.
					if(interleaveMode == 1) {									
						play();										
						receiverThread = new TcpReceiver();
						receiverThread.start();												
						playing = true;
						return true;
					}					
					multicast = DSJUtils.isMulticast(serverHost);
					Enumeration interfaces;
					
					if(multicast) {
						MulticastSocket mSocket;
						
						// serverPorts holds an RTP and an RTCP port per track, so i steps by two
						// and i/2 is the track index.
						for(int i = 0; i < serverPorts.length; i+=2) {
							if(isSdp && serverAddresses[i/2] == null) continue;
							mSocket = new MulticastSocket(serverPorts[i]);		
							mSocket.setReceiveBufferSize(receiveBufferSize);
							interfaces = NetworkInterface.getNetworkInterfaces();	
							
							// Without a preset interface, the first one holding the local host's
							// address is picked and kept for the following tracks.
							if(theInterface == null) {
								boolean ok = false;
								while(interfaces.hasMoreElements() && !ok) {
									theInterface = (NetworkInterface)interfaces.nextElement();
									try {
										Enumeration useInterface = theInterface.getInetAddresses();			
										while(useInterface.hasMoreElements()) {	
											localInterfaceAddress = (InetAddress)useInterface.nextElement();											
											if(localInterfaceAddress != null) {
												if(localInterfaceAddress.getHostAddress().indexOf(InetAddress.getLocalHost().getHostAddress()) != -1) {
													ok = true;											
													DSJUtils.log(4, "RTSP multicast, using interface: "+theInterface);
													break;
												}
											}
										}	
									} catch (Exception ignr) { }
								}
							} else {
								Enumeration  e;
								if((e = theInterface.getInetAddresses()).hasMoreElements())
									localInterfaceAddress = (InetAddress)e.nextElement(); 
							}							
							if(localInterfaceAddress != null) {
								mSocket.setInterface(localInterfaceAddress);
							}
							try {
								if(multicastTtls[i/2] > 0) mSocket.setTimeToLive(multicastTtls[i/2]);
							} catch (Exception e1) { DSJUtils.logln(e1.toString()); }
							
							// Each track joins the group named in serverAddresses and gets its own
							// UdpReceiver. The socket is kept for closeUdpReceivers.
							address = InetAddress.getByName(serverAddresses[i/2]);
							mSocket.joinGroup(address);
							DSJUtils.logln(4, "multicast, connected to: "+address+", port: "+serverPorts[i]+", ttl: "+mSocket.getTimeToLive());
							receiverThread = new UdpReceiver(mSocket, i/2);
							multicastReceivers.add(mSocket);
							receiverThread.start();
						}						
					} else {
						DatagramSocket dSocket;
						
						for(int i = 0; i < serverPorts.length; i+=2) {
							if(isSdp && serverAddresses[i/2] == null) continue;
							if(isSdp == false) {
								// Track i/2 receives on localPort + i, matching the client_port
								// pair sent in SETUP. With base 6000, track 0 uses 6000 and track
								// 1 uses 6002.
								dSocket = new DatagramSocket(localPort+i);
								// A connected socket accepts datagrams only from the server's RTP
								// port. With connectUdp off, the receiver connects after the first
								// packet.
								if(connectUdp) dSocket.connect(InetAddress.getByName(serverAddresses[i/2]), serverPorts[i]);
							} else {
								// For SDP files the socket binds the announced port on the
								// announced address.
								dSocket = new DatagramSocket(mediaPorts[i/2], InetAddress.getByName(serverAddresses[i/2]));
							}
							dSocket.setReceiveBufferSize(receiveBufferSize);
							receiverThread = new UdpReceiver(dSocket, i/2);
							multicastReceivers.add(receiverThread);	
							receiverThread.start();		
						}
					}			
					if(isSdp == false) play();					
					// Polls every 100 ms until a receiver sets dataReceived or waitedMillis2
					// passes tcpRolloverTimeout.
					while(dataReceived == false) {						
						try { 
							waitedMillis2 += 100;
							if(waitedMillis2 > tcpRolloverTimeout) break;
							Thread.currentThread().sleep(100); 
						} catch (Exception ignore) { }
					}	
				}				
			}	
		
			// Also reached when rtspControl is false, in which case nothing has been tried yet.
			if(dataReceived == false) {
				// SDP sources have no RTSP server to fall back to.
				if(isSdp) {										
					closeSource(true);
					waitedMillis2 = connectTimeout; 
					throw new DSJException("sdp, no rtp data received, giving up", -950);
				}
				if(setupComplete) {
					DSJUtils.logln(1, "no udp data received for "+(tcpRolloverTimeout/1000f)+" seconds, switching to tcp");
					sendEvent(3);
				}			
				// Rollover: tears down the UDP session, reopens the control connection and repeats
				// the handshake in interleaved mode. WM servers skip this and keep the existing
				// connection with a TCP receiver.
				if(isWmServer == false) {	
					if(rtspControl) {
						try {
							teardown(true);
							closeUdpReceivers();
							socket.close();
						} catch (Exception e) {
							DSJUtils.logln(5, "error closing udp connection: "+e.toString());
						}
						try { 
							for(int c = 0; c < channels.size(); c++) {
								try { ((RTPChannel)channels.get(c)).close(); } catch (Exception e0) { }
							}
							channels.removeAllElements();	
						} catch (Exception e) { }
					}
					this.described = false;
					this.setupComplete = false;	
					
					// Pauses between closing and reconnecting only when a UDP session was just
					// torn down.
					if(rtspControl) try { Thread.currentThread().sleep(1500); } catch (InterruptedException e) { }
					socket = createSocket2(urlPart(sourceUrl, 1), Integer.valueOf(urlPart(sourceUrl, 2)).intValue());					
					in = socket.getInputStream();
					out = socket.getOutputStream();
					try { socket.setSoTimeout(connectTimeout/3); } catch (SocketException se) { }	
					// Blocksize sessions can send frames of up to 65535 bytes, so the socket
					// buffer is raised to at least 65536.
					if(blocksizeSet)
						try { if(socket.getReceiveBufferSize() < 65536) socket.setReceiveBufferSize(65536); } catch (SocketException e) { }
					if(!rtspControl) sendEvent(2);
					// New connection, so CSeq starts over, and SETUP now asks for interleaved
					// channels.
					this.cseq = 1;					
					this.interleaveMode = 1;
					try {
						options();
					} catch (DSJException e) {											
						if(e.getMessage().length() != 0 || e.getErrorCode() != 0) throw e;
						else {
							try {
								options();
							} catch (DSJException fail) {
								if(e.getMessage().length() == 0 && e.getErrorCode() == 0)
									throw new IOException("invalid username / password");
							}								
						}
					}														
					int describe = describe();				
					if(this.described == false || describe < 0) return false;						
					setup();
					if(setupComplete == false) return false;
				} else closeUdpReceivers();
				receiverThread = new TcpReceiver();
				receiverThread.start();					
				if(isWmServer == false) play();				
			}
		} catch (Exception e) {
			// Closes the control socket on any failure and rethrows, so the caller sees the
			// original exception.
			try { socket.close(); } catch (Exception ignore) { }
			throw e;
		}
		playing = true;
		return true;
	}	

	/**
	 * Runs RTSP through two HTTP connections that share sessionCookie. A GET on socket receives
	 * RTSP replies and RTP data, and a POST on tunnelSocket carries base64 encoded requests. Sends
	 * DESCRIBE, one SETUP per track with interleaved channels 2i and 2i+1, and PLAY, then starts
	 * TcpReceiver. Returns false when the SDP yields no channel; redirects and 401 retries recurse
	 * with a new URL or new credentials.
	 */
	private boolean openHttpTunnel(URL url) throws Exception
	{ 
		rtspControl = false;
		sendEvent(1);	
		
		tunnelSocket = createSocket4(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
		tunnelOutput = tunnelSocket.getOutputStream();
		socket = createSocket4(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
		in = socket.getInputStream();
		out = socket.getOutputStream();

		httpTunnel = true;		
		// tunnelEncoded makes parseSdp give the channels negated payload types.
		tunnelEncoded = getSocketFactory() != null;
		sessionCookie = Long.toHexString((long) (Math.random() * Long.MAX_VALUE));
		
		String urlGet = url.getPath().length() <= 0 ? "index.html" : url.getPath()+(url.getQuery() != null ? "?"+url.getQuery() : "");
		StringBuffer sendBuffer = new StringBuffer("GET ");
		sendBuffer.append(urlGet+" HTTP/1.1"+lineEnd);
		sendBuffer.append("Accept: application/x-rtsp-tunnelled"+lineEnd);
		sendBuffer.append("x-sessioncookie: "+sessionCookie+lineEnd);		
		sendBuffer.append(userAgentHeader+lineEnd);		
		sendBuffer.append("Host: "+url.getHost()+lineEnd);
		sendBuffer.append("Connection: Keep-Alive"+lineEnd);
		sendBuffer.append("Cache-Control: no-cache"+lineEnd);
		// Basic credentials go on the HTTP requests whenever user and password are known, whether
		// or not the server asked for them.
		if(mediaUrl != null && contentType != null) {
			String authString = mediaUrl+":"+contentType;
			String encodedAuth = new String(DSJUtils.base64encode(authString.getBytes()));
			sendBuffer.append("Authorization: Basic "+encodedAuth + lineEnd);
		}
		sendBuffer.append(lineEnd);

		DSJUtils.logln(2, ">> to server:\n"+hideCredentials(sendBuffer.toString()));		
		String ret = null;
		
		try {
			ret = sendAndReceive(sendBuffer.toString(), false, true);
		} catch (Exception e) {
			// An HTTP 401 opens a Swing dialog for user name and password unless flag 0x4000 is
			// set. After two prompts the next failure is rethrown.
			if(e.toString().indexOf("401") != -1) {
				if((flags & 0x4000) != 0) throw new IOException("authorization required: "+e.getMessage());
				if(authAttempts++ > 1) throw e;
				
				// The configured look and feel is applied only while the dialog is shown and is
				// restored afterwards.
				LookAndFeel lf = null;
				try { 
					lf = UIManager.getLookAndFeel();
					UIManager.setLookAndFeel(lookAndFeelName);
				} catch (Exception ignore) { }
				
				JLabel msg = new JLabel(dialogMessage);
				JTextField u = new JTextField();
				JPasswordField p = new JPasswordField();
				int okCxl = JOptionPane.showConfirmDialog(null, new Object[]{msg, u, p}, dialogTitle, 
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, dialogIcon);
				if(lf != null) {
					try { UIManager.setLookAndFeel(lf); } catch (Exception ignore) { }
				}
				
				if(okCxl == JOptionPane.OK_OPTION) {
					contentType = new String(p.getPassword()).trim();
					mediaUrl = u.getText().trim();						
					// The recursion builds a new tunnel with the entered credentials and a new
					// cookie.
					return openHttpTunnel(url);				
				} else throw new IOException("invalid username / password");
			} else throw e;			
		}
		sendEvent(2);
				
		// Host used for the POST and the DESCRIBE URL. An x-server-ip-address header in the GET
		// reply replaces it with the text that follows the header name on that line.
		String serverIp = url.getHost()+(url.getPort() > 0 ? (":"+url.getPort()) : "");
		if(ret.indexOf("x-server-ip-address") != -1) {
			try {
				int lineIp = ret.indexOf("x-server-ip-address") + 19;
				int lineIpEnd = DSJUtils.getNextLineBreak(ret, lineIp);
				serverIp = ret.substring(lineIp, lineIpEnd);
			} catch (Exception e) { }
		}		

		//========== second connection: send x_sessioncookie ===========
		
		sendBuffer.setLength(0);
		sendBuffer.append("POST ");
		sendBuffer.append(url.getPath()+(url.getQuery() != null ? "?"+url.getQuery() : "")+" HTTP/1.0"+lineEnd);
		sendBuffer.append("Content-Type: application/x-rtsp-tunnelled"+lineEnd);
		sendBuffer.append("x-sessioncookie: "+sessionCookie+lineEnd);		
		sendBuffer.append("Content-Length: 32767"+lineEnd);
		sendBuffer.append(userAgentHeader+lineEnd);		
		sendBuffer.append("Host: "+serverIp+lineEnd);
		sendBuffer.append("Connection: Keep-Alive"+lineEnd);
		sendBuffer.append("Cache-Control: no-cache"+lineEnd);
		if(mediaUrl != null && contentType != null) {
			String authString = mediaUrl+":"+contentType;
			String encodedAuth = new String(DSJUtils.base64encode(authString.getBytes()));			
			sendBuffer.append("Authorization: Basic "+encodedAuth + lineEnd);
		}
		sendBuffer.append(lineEnd);

		DSJUtils.logln(2, ">> to server:\n"+hideCredentials(sendBuffer.toString()));	
		// The POST has no reply of its own, so nothing is read.
		sendAndReceive(sendBuffer.toString(), true, false);
		
		sendBuffer.setLength(0);
		sendBuffer.append("DESCRIBE rtsp://"+serverIp+url.getPath()+(url.getQuery() != null ? "?"+url.getQuery() : "")+" RTSP/1.0");
		if(describeHeaders != null) sendBuffer.append(describeHeaders);
		sendBuffer.append(lineEnd+"CSeq: 0"+lineEnd);
		sendBuffer.append("Accept: application/sdp"+lineEnd);
		sendBuffer.append(userAgentHeader+lineEnd);		
		if(authSent) sendBuffer.append(buildAuthHeader("DESCRIBE")+lineEnd);
		sendBuffer.append(lineEnd);
				
		DSJUtils.logln(2, ">> to server:\n"+hideCredentials(sendBuffer.toString()));
		// Requests on the tunnel are base64 encoded, while the reply is read plain from the GET
		// connection.
		String sdp = sendAndReceive(new String(DSJUtils.base64encode(sendBuffer.toString().getBytes())), true, true);
		// A 3xx reply restarts the tunnel on the Location URL.
		if(sdp.indexOf("RTSP/1.0 3") != -1) {
			try {
				redirectUrl = getRedirectUrl(sdp);
			} catch (Exception e) { 	
				throw new DSJException(sdp, -101);
			}
			return openHttpTunnel(new URL(redirectUrl));					
		}
				
		parseContentBase(sdp);
		parseSdp(sdp);
		if(channels.size() == 0) { 
			notifyChannelFailure2(-955);
			return false;
		}
		for(int i = 0; i < channels.size(); i++) {
			DSJUtils.logln(3, channels.get(i).toString());
			if(((RTPChannel)channels.get(i)).getMediaType() != null) numChannels++;		
		}	
		
		// Every track uses the same host, and the TTLs stay 0.
		serverAddresses = new String[channels.size()];
		multicastTtls = new int[channels.size()];					
		for(int i = 0; i < serverAddresses.length; i++) serverAddresses[i] = serverHost;		
		this.described = channels.size() > 0;
		baseUrl = serverHost+url.getPath();
		if(baseUrl.indexOf("rtsp://") < 0) baseUrl = "rtsp://"+baseUrl;
		
		//========= for each channel send setup then play ===============
		requestBuffer = buildRequest("SETUP "+trackUrls[0]);
		if(setupHeaders != null) requestBuffer += setupHeaders;
		requestBuffer += lineEnd+userAgentHeader+lineEnd;
		requestBuffer += "Transport: RTP/AVP/TCP;unicast;interleaved=0-1"+lineEnd;
		if(authSent) requestBuffer += buildAuthHeader("SETUP")+lineEnd;
		requestBuffer += lineEnd;
		
		DSJUtils.logln(2, ">> to server:\n"+hideCredentials(requestBuffer));
				
		String setupRet = sendAndReceive(new String(DSJUtils.base64encode(requestBuffer.getBytes())), true, true);
		sendEvent(5);
		setupComplete = true;

		storeSessionId(setupRet, 0);		
		parseTimeout(setupRet);
		applyInterleaved(setupRet, 0);

		for(int i = 1; i < channels.size(); i++) {
			requestBuffer = buildRequest("SETUP "+trackUrls[i]);
			if(setupHeaders != null) requestBuffer += setupHeaders;
			requestBuffer += lineEnd+userAgentHeader+lineEnd;
			
			if(sessionIds[0] != null) 
				requestBuffer += "Session: "+sessionIds[0]+lineEnd;
			// Track i asks for interleave channels 2i and 2i+1, so track 1 gets "interleaved=2-3".
			requestBuffer += "Transport: RTP/AVP/TCP;unicast;interleaved="+(i<<1)+"-"+((i<<1)+1)+lineEnd;

			if(authSent) requestBuffer += buildAuthHeader("SETUP")+lineEnd;

			requestBuffer += lineEnd;

			DSJUtils.logln(2, ">> to server:\n"+hideCredentials(requestBuffer));
			setupRet = sendAndReceive(new String(DSJUtils.base64encode(requestBuffer.getBytes())), true, true);
			
			storeSessionId(setupRet, i);
			applyInterleaved(setupRet, i);													
		}			
		
		requestBuffer = buildRequest("PLAY "+baseUrl);
		if(playHeaders != null) requestBuffer += playHeaders;
		requestBuffer += lineEnd+userAgentHeader+lineEnd;
				
		// PLAY goes to the aggregate URL with the first session id. Tracks that received a
		// different id get their own PLAY below.
		if(sessionIds[0] != null) requestBuffer += "Session: "+sessionIds[0]+lineEnd;		
		if(authSent) requestBuffer += buildAuthHeader("PLAY")+lineEnd;
		requestBuffer += lineEnd;
		
		DSJUtils.logln(2, ">> to server:\n"+hideCredentials(requestBuffer));				
		sendAndReceive(new String(DSJUtils.base64encode(requestBuffer.getBytes())), true, true);
		
		for(int i = 1; i < channels.size(); i++) {
			if(!sessionIds[i].equalsIgnoreCase(sessionIds[0])) {
				requestBuffer = buildRequest("PLAY "+baseUrl);
				requestBuffer += lineEnd+userAgentHeader+lineEnd;				
				requestBuffer += "Session: "+sessionIds[i]+lineEnd;
				if(authSent) requestBuffer += buildAuthHeader("PLAY")+lineEnd;
				requestBuffer += lineEnd;

				DSJUtils.logln(2, ">> to server:\n"+hideCredentials(requestBuffer));				
				sendAndReceive(new String(DSJUtils.base64encode(requestBuffer.getBytes())), true, false);	
			}
		}			
		
		// Marks the session as interleaved so that setupRtcp takes the interleaved branch.
		interleaveMode = 1;
		
		receiverThread = new TcpReceiver();
		receiverThread.start();
		sendEvent(4);		
			
		return true;
	}
	
	private String sendAndReceive(String buffer, boolean sendTunneled, boolean keepOpen) throws Exception 
	{
		return sendAndReceive(buffer, sendTunneled, keepOpen, true);
	}
	
	/**
	 * Writes one request to the control or tunnel output. When keepOpen is set, it waits up to
	 * connectTimeout/2 for input and returns what one read delivers, at most 1500 bytes. With
	 * stripEmptyLines set, a reply without "200 OK" or an RTSP 3xx status throws a DSJException
	 * that carries the reply and code -101.
	 */
	private String sendAndReceive(String buffer, boolean sendTunneled, boolean keepOpen, boolean stripEmptyLines) throws Exception 
	{
		if(sendTunneled == false) {
			out.write(buffer.getBytes());
			out.flush();
		} else {
			tunnelOutput.write(buffer.getBytes());
			tunnelOutput.flush();	
		}
		
		if(keepOpen == false) return null;
		
		long t = System.currentTimeMillis();
		
		while(in.available() == 0 && (System.currentTimeMillis() - t < connectTimeout/2)) {
			try { Thread.currentThread().sleep(20); } catch (InterruptedException e) { }
		}		
		// On timeout the whole source is closed before the exception is thrown.
		if(System.currentTimeMillis() - t > connectTimeout/2) {		
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Timeout, no data on input", -1);
		}
		
		int done = in.read(readBuffer, 0, readBuffer.length);
		// A read result of -1 means the server closed the connection.
		if(done < 0) return null;

		String ret = new String(readBuffer, 0, done);
		DSJUtils.logln(2, "<< from server:\n"+ret);
		if(stripEmptyLines) {
			if(ret.indexOf("200 OK") == -1 && ret.indexOf("RTSP/1.0 3") == -1) {
				throw new DSJException(ret, -101);
			}
		}
		return ret;
	}

	/**
	 * Plain-socket variant used for the SET_PARAMETER renewals. Sends the request ending in a
	 * blank line and reads one reply of up to 1434 bytes. When keepOpen is set it throws unless
	 * the reply contains "200 OK". A failed write returns null; a read timeout or end of stream
	 * closes the source.
	 */
	private String sendRaw(String out5, boolean sendTunneled, boolean keepOpen) throws IOException
	{		
		byte[] recBuff = new byte[1434];
		String ret = null;
			
		//========= execute out5 and save server response to <ret> ======== 				
		DSJUtils.logln(2, ">> - to server ");
		DSJUtils.logln(2, hideCredentials(out5)+lineEnd);
		
		// Appends CRLF CRLF unless the text already ends with it.
		if(out5.indexOf(lineEnd+lineEnd) != out5.length()-4)
			out5 += lineEnd+lineEnd;
		try {
			out.write(out5.getBytes());
		} catch (IOException e) {
			if(e.toString().indexOf("socket closed") == -1)
				DSJUtils.logln("RTSPSource execute: "+e.toString());
			return null;
		}
						
		long t = System.currentTimeMillis();
		
		while(in.available() < 0 && (System.currentTimeMillis() - t < connectTimeout/2)) {
			try { Thread.currentThread().sleep(100); } catch (Exception ignore) { }
		}		
		if(System.currentTimeMillis() - t > connectTimeout/2) {		
			DSJUtils.logln(3, "timeout, no data on input");
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Error, no server response", -1);
		}		
		
		int done = 0;
		try {
			done = in.read(recBuff);			
		} catch (SocketTimeoutException e) {
			DSJUtils.logln(3, "RTSPSource execute - SocketTimeoutException");
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Error, no server response", -1);
		}		
		if(done < 0) {
			DSJUtils.logln(3, "RTSPSource execute - read eof ");
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Error, no server response", -1);
		}
		ret = new String(recBuff, 0, done);
		DSJUtils.logln(2, "<< from server:\n"+ret);							
		if(keepOpen) {
			if(ret.indexOf("200 OK") == -1) {
				throw new DSJException(ret, -101);
			}
		}
		return ret;
	}		

	/**
	 * Static. A value of 0 or less makes later sessions skip UDP.
	 */
	public static void setTCPRolloverTimeout(int millis)
	{
		tcpRolloverTimeout = millis;
	}		

	/**
	 * Stops channels, RTCP, receivers and sockets. With callGc false it keeps the port id and does
	 * not mark the source closed; openSession and startStreaming rely on this before retrying.
	 * With true it releases localPort and posts event 12 unless the state is already 12.
	 */
	public void closeSource(boolean callGc) 
	{
		DSJUtils.logln(7, getID()+" RTSPSource - closeSource()");
		try {			
			// During a redirect retry, createGraph must keep waiting for the new session's
			// channels.
			if(!retryDescribe) waitingForData = false;
			deliver = false;			
			for(int i = 0; i < channels.size(); i++) {
				try { ((RTPChannel)channels.get(i)).close(); } catch (Exception e) { }
			}
			channels.removeAllElements();
			
			// TEARDOWN is sent before the sockets close. teardown returns at once unless a setup
			// completed.
			if(!isSdp) try { teardown(false); } catch (Exception ignore) { }
			
			try { 
				rtcpHandler.close();
				rtcpHandler = null;
			} catch (Exception ignore) { }
			
			try { Thread.currentThread().sleep(100); } catch (Exception e) { }
			
			// In UDP mode every UDP receiver thread and multicast socket is closed. Otherwise only
			// the TCP receiver is halted.
			if(rtspControl) {
				closeUdpReceivers();
				dataReceived = false;
			} else {
				try { receiverThread.halt(); } catch (Exception ignore) { }
			}
			
			if(!isSdp) {				
				try { in.close(); } catch (Exception ignore) { }
				try { out.close(); } catch (Exception ignore) { }
				try { socket.close(); } catch (Exception ignore) { }						
			}
			if(timer != null) try { timer.cancel(); } catch (Exception ignore) { }
			
			if(httpTunnel) {
				try { tunnelOutput.close(); } catch (Exception ignore) { }
				try { tunnelSocket.close(); } catch (Exception ignore) { }	
			}
			
			this.described = false;
			this.setupComplete = false;	
						
			if(callGc == false) return;
			try {
				releaseId(localPort);
			} catch (Exception ignore) { }		
			closed = true;
			DSJUtils.logln(2, "RTSPSource closed ");
			
			if(streamState != 12) postEvent(12, -150);
		} catch (Exception e) {
			DSJUtils.logln(", RTSP close: "+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Latest time any channel has delivered. For example, video at 4000 and audio at 3960 gives
	 * 4000.
	 */
	public int getSourceTime()
	{
		sourceTime = 0;
		for(int i = 0; i < channels.size(); i++) 
			sourceTime = Math.max(sourceTime, ((RTPChannel)channels.get(i)).getLastSentTime());
		return sourceTime;		
	}
	
	/**
	 * Seeks are delayed by one second, and a newer call replaces a pending one, so rapid calls
	 * send a single ranged PLAY. Ignored for live sources.
	 */
	public void setSourceTime(int seconds)
	{		
		if(!allowSeek) return;
		
		if(timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		timerTask = new SeekTask(seconds);
		scheduleTask(timerTask, 1000, -1);
	}
		
	private final class SeekTask extends TimerTask
	{
		private int seekTime;
		
		SeekTask(int time)
		{
			seekTime = time;
		}		
		
		/**
		 * Stops the graph, flushes the source buffers, then sends the ranged PLAY. seekRequested
		 * raises RtcpTask's idle limit before end of stream.
		 */
		public final void run() 
		{
			try {
				graph.setGraphRate(0);
				int result;
				
				for(int i = 0; i < filters.length; i++) {					
					// flushBuffers receives true only for the last filter. A zero result also
					// flushes the filter itself.
					if((result = filters[i].flushBuffers(i == filters.length-1)) == 0) filters[i].flush();				
				}
				seekRequested = true;
				seekTo(seekTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * rate changes are not applied
	 */
	public void setSourceRate(float newRate)
	{
		if(!getBuffered()) return;
	}
	
	public DSGraph createGraph(int flags) throws DSJException
	{		
		return createGraph(flags, null, null);
	}
	
	/**
	 * Builds the filter graph once. It waits until the described channels have source filters
	 * (createSourceFilter counts them in builtChannels), completes the graph, trims live buffers
	 * and starts RTCP. A later call only refreshes the filters array and returns the existing
	 * graph.
	 */
	public DSGraph createGraph(int flags, DSFilterInfo preFilter, DSFilterInfo postFilter) throws DSJException
	{				
		if(graph != null) {
			int a = 0;
			filters = new CompressedJavaSource[channels.size()];
			RTPChannel[] ch = new RTPChannel[channels.size()];
			for(int i = 0; i < channels.size(); i++) {
				if(((RTPChannel)channels.get(i)).getSourceFilter() != null) {
					filters[a] = ((RTPChannel)channels.get(i)).getSourceFilter();
					ch[a++] = ((RTPChannel)channels.get(i));
				}			
			}
			if(pcl != null) graph.addPropertyChangeListener(pcl);							
			if(preFilter != null || postFilter != null) postEvent(-12, 12);			
			return graph;
		}		
		// Flag 0x200 is always added when the graph is created; the caller's own flags are tested
		// for 0x200 again before play.
		graph = DSGraph.createFilterGraph(flags | 0x200, pcl); 	

		try { 
			if(preFilter != null && (preFilter.getName().equalsIgnoreCase("none") == false))
				graph.addFilterToGraph(preFilter);
			if(postFilter != null && (postFilter.getName().equalsIgnoreCase("none") == false))
				graph.addFilterToGraph(postFilter);
		} catch (DSJException filterFail) {
			DSJUtils.logln(-1, filterFail.toString());	
			postEvent(-12, 12);
		}

		// WM servers with ASF content are played by the WM ASF Reader from the URL, rendering each
		// output pin, instead of through RTP channels.
		if(isWmServer && isAsf) {	
			try {
				DSFilter wmFilter = graph.addFilterToGraph(DSFilterInfo.filterInfoForName("WM ASF Reader"));
				wmFilter.setParameter("src", sourceUrl);
				
				DSFilter.DSPin[] ppPins = wmFilter.getOutputs();
				for(int i = 0; i < ppPins.length; i++) {
					try { wmFilter.renderPin(ppPins[i]); } catch (Exception ignore) { }
				}
			
				graph.setupComplete();
				sendEvent(4);
				postEvent(18, -1);
			} catch (Exception ignoreSourceExc) { }
			return graph;
		}
		
		// Waits in 100 ms steps while channels lack filters. The limit is connectTimeout, doubled
		// once data flows, and waitedMillis2 already includes time spent in startStreaming.
		while(waitingForData && ((numChannels <= 0) || (builtChannels < numChannels))) {	
			try { 
				Thread.currentThread().sleep(100); 				
				waitedMillis2 += 100;				
				if(waitedMillis2 <= (dataFlowing ? (connectTimeout*2) : connectTimeout)) continue;
				DSJUtils.logln(1, "RTSPSource: only "+builtChannels+" of "+numChannels+" ch. built!");
			} catch (Exception ignore) { 
				continue;
			}
			break;
		}		
		// With no built channel the source is closed and the graph disposed.
		if(channels.size() == 0 || builtChannels == 0) {			
			closeSource(true);
			graph.dispose();
			throw new DSJException("RTSPSource could not resolve streams", -1);
		}
		
		try {
			filters = new CompressedJavaSource[builtChannels];
			RTPChannel[] ch = new RTPChannel[builtChannels];			
			int a = 0;
			
			for(int i = 0; i < channels.size(); i++) {
				if(((RTPChannel)channels.get(i)).getSourceFilter() != null) {
					filters[a] = ((RTPChannel)channels.get(i)).getSourceFilter();
					ch[a++] = ((RTPChannel)channels.get(i));
				}
			}

			graph.setupComplete();
			if(!live) graph.stop();
			sendEvent(4);

			// Live start: finds the latest sample time that every filter has buffered and drops
			// older samples up to 300 ms before it. For example, latest times 5000 and 4200 give a
			// flush to 3900.
			if(live) {
				int latestInBuffers = Integer.MAX_VALUE;

				for(int k = 0; k < filters.length; k++) {
					latestInBuffers = Math.min(latestInBuffers, filters[k].getSampleTimeAt(filters[k].getSamplesBuffered()-1));
				}
				for(int k = 0; k < filters.length; k++)
					if(latestInBuffers > 300) filters[k].flushBuffers(latestInBuffers-300);			
			}			
			
			if((flags & 0x200) != 0) graph.play();	
			// SDP and SAP sessions have no RTSP server, so RTCP is not set up.
			if(isSdp) return graph;
			
			// For server type 8, setup may already have created the handler; then only its channel
			// list is refreshed.
			if(rtcpHandler == null) setupRtcp();
			else updateRtcpChannels();
		} catch (Exception e) {
			closeSource(true);
			graph.dispose();
			if(e instanceof DSJException) throw (DSJException)e;
			else throw new DSJException(e.toString(), -1);
		}
		return graph;
	}
	
	/**
	 * Creates the RTCP handler for the current transport and schedules RtcpTask every 500 ms for
	 * server type 8, every 1000 ms otherwise. A failure leaves rtcpHandler null.
	 */
	private void setupRtcp()
	{	
		if((flags & NO_RTCP) != 0) return;
		
		switch(interleaveMode) {
			case 0:
				try {
					// Only channels that built a source filter are passed; unused slots at the end
					// stay null.
					RTPChannel[] ch = new RTPChannel[channels.size()];
					int a = 0;
					for(int i = 0; i < channels.size(); i++) {
						if(((RTPChannel)channels.get(i)).getSourceFilter() != null) {
							ch[a++] = ((RTPChannel)channels.get(i));
						}					
					}
					
					// Without forced multicast or a multicast destination, the handler is built
					// from the source URL. Otherwise it uses each track address, its TTL, the
					// interface chosen for multicast and the SDP RTCP addresses.
					if(((flags & FORCE_MULTICAST) == 0) && !multicastDestination)
						rtcpHandler = new RTCPHandler(sourceUrl);
					else {
						InetAddress[] addr = new InetAddress[serverAddresses.length];
						try {
							for(int i = 0; i < addr.length; i++) addr[i] = InetAddress.getByName(serverAddresses[i]);
						} catch (Exception e) { }
						rtcpHandler = new RTCPHandler(addr, multicastTtls, localInterfaceAddress, rtcpAddresses);
					}

					// An unconnected UDP socket learned the server's RTCP port from the first
					// datagram, and that port replaces serverPorts[1].
					if(connectUdp == false && forcedPort != -1) 
						try {serverPorts[1] = forcedPort; } catch (Exception e) { }					
					if(rtcpHandler.createRTCPChannels(localPort, serverPorts, rtcpPorts, ch) == false) {
						rtcpHandler = null;
						return;
					}
					// Sends an initial receiver report, packet type 201, right away.
					sendRtcp(201, false);
					scheduleTask(new RtcpTask(), 0, serverType == 8 ? 500 : 1000);					
				} catch (Exception e) {	
					e.printStackTrace();
					DSJUtils.logln("RTSP, createRTCPHandler: "+e.toString()+" "+serverPorts);
					rtcpHandler = null;
				}
				break;
			case 1:
				try {
					int[] interleaveChannels = null;
					// An array is created only when some channel has a nonzero interleave number;
					// slots for channels checked before it stay 0.
					for(int i = 0; i < channels.size(); i++) {
						RTPChannel rc = (RTPChannel)channels.get(i);
						if((rc.getInterleavedChannel(false) != 0) && (interleaveChannels == null))
							interleaveChannels = new int[channels.size()];						
						if(interleaveChannels != null) 
							interleaveChannels[i] = rc.getInterleavedChannel(false);
					}
					if(interleaveChannels != null) {
						interleaved = true;
						RTPChannel[] channels = new RTPChannel[this.channels.size()];
						this.channels.copyInto(channels);
						// Over the tunnel the handler gets no socket, and sendRtcp writes its
						// messages to the POST connection instead.
						rtcpHandler = new RTCPHandler(interleaveChannels, channels, httpTunnel ? null : socket);						
						sendRtcp(201, false);
						scheduleTask(new RtcpTask(), 0, serverType == 8 ? 500 : 1000);
					}
				} catch (Exception e) {		
					e.printStackTrace();
					DSJUtils.logln("error setting up RTCP interleaved: "+e.toString());					
				}
				break;
			default:
				break;
		}
	}
		
	/**
	 * Passes the channels that have filters to the existing handler, in an array sized by
	 * numChannels.
	 */
	private void updateRtcpChannels()
	{
		try {
			RTPChannel[] ch = new RTPChannel[numChannels];			
			int a = 0;
			for(int i = 0; i < channels.size(); i++) {
				if(((RTPChannel)channels.get(i)).getSourceFilter() != null) {
					ch[a++] = ((RTPChannel)channels.get(i));
				}					
			}
			rtcpHandler.setRTPChannels(ch);
		} catch (Exception e) {
			DSJUtils.logln("RTSP, setRTCPChannels: "+e.toString());
			return;
		}
	}

	/**
	 * multicastReceivers mixes UdpReceiver threads and MulticastSocket objects. A failed cast to
	 * UdpReceiver marks a socket, which is closed directly.
	 */
	private void closeUdpReceivers()
	{
		for(int i = 0; i < multicastReceivers.size(); i++) {
			try {
				((UdpReceiver)multicastReceivers.get(i)).halt();
			} catch (ClassCastException e) {
				try { ((MulticastSocket)multicastReceivers.get(i)).close(); } catch (Exception e1) { }
			}
		}
		// receiverThread is the last receiver started, or the TCP receiver.
		try { receiverThread.halt(); } catch (Exception ignore) { }
		multicastReceivers.removeAllElements();
	}
   
	/**
	 * periodic RTCP reports, keep-alive and end of stream detection
	 */
	private final class RtcpTask extends TimerTask
	{
		private int tick;
		private int idleTicks;
		
		/**
		 * Runs once per period. It stops when the source is closed, counts idle ticks, ends
		 * non-live streams, and sends a receiver report every tenth tick.
		 */
		public final void run() 
		{
			try {
				if(closed) { cancel(); return;}
				
				// Sessions whose URL contains "axis" and that force multicast get an OPTIONS
				// keep-alive with the session id every tenth tick.
				if(isAxis && ((flags & FORCE_MULTICAST) != 0) && tick % 10 == 0) {
					String ping = buildRequest("OPTIONS "+path);
					if(sessionIds[0] != null) ping += lineEnd+"Session: "+sessionIds[0];
					ping += lineEnd+userAgentHeader;
					if(authSent) {
						ping += buildAuthHeader("OPTIONS");
					}
					ping += lineEnd+lineEnd;
					sendRequestAsync(ping);
				}
							
				tick++;		
				// A tick counts as idle when no receiver saw data since the last tick and the
				// source is not paused.
				if(!dataFlowing && !sourcePaused) {					
					if(!live && idleTicks%2 != 0) {
						DSJUtils.logln(4, "no more data?");
					} 
					idleTicks++;
					// Non-live streams end after 5 idle ticks in a row, or 11 after a seek, which
					// is about 5 or 11 seconds at the 1000 ms period.
					if(!live && idleTicks > (seekRequested?10:4)) {				
						DSJUtils.logln(4, "sending eof");				
						sendEndOfStream();
						cancel();
						return;
					}
					
					// Sources still idle at the 20th tick, and every tenth tick after it, get a
					// "no more data" event; only live sources get this far.
					if(idleTicks >= 20 && idleTicks%10 == 0) dispatchEvent(new String[] {String.valueOf(getID()), "-1", String.valueOf(128), "no more data received"}, 152);
				} else {
					idleTicks = 0;
				}
						
				if(tick%10 == 0 && ((flags & NO_RTCP) == 0)) sendRtcp(201, true); 
				// Reset for the next period; the receivers set it again when data arrives.
				dataFlowing = false;
			} catch (Exception ignore) { }
		}
	}	

	/**
	 * UDP receiver
	 */
	final class UdpReceiver extends StreamThread
	{
		private int headerSkip;
		private int bytesRead;
		private int trackIndex;
		private int timeoutCount;
		private RTPChannel currentChannel;
		private DatagramSocket udpSocket;
		private boolean running;
		private boolean inRtcpPacket;
		private byte[] buffer;
		private DatagramPacket packet;
		
		/**
		 * trackType is the track index i/2, which selects serverAddresses entries and the RTCP
		 * handler's track.
		 */
		UdpReceiver(DatagramSocket socket, int trackType)
		{			
			trackIndex = trackType;
			udpSocket = socket;
			buffer = new byte[1500];
			packet = new DatagramPacket(buffer, buffer.length);
			running = true;			
			try {
				udpSocket.setSoTimeout(connectTimeout/3);
				// Replaces the buffer size set in startStreaming: 65536 bytes when the URL
				// contains "video/inst", otherwise 32678.
				udpSocket.setReceiveBufferSize(sourceUrl.toLowerCase().indexOf("video/inst") != -1 ? 65536 : 32678);
			} catch (SocketException se) { }
			DSJUtils.logln(5, "UDP receiver created, port: "+udpSocket.getLocalPort()+(udpSocket.getRemoteSocketAddress() != null ? " host: "+udpSocket.getRemoteSocketAddress() : ""));		
		}
		
		final void halt()
		{
			running = false;		
			try { udpSocket.close(); } catch (Exception ignore) { }			
		}
		
		/**
		 * Receives one datagram at a time. Bytes of an RTP packet after its header go one by one
		 * to the channel that matches the payload type, and RTCP packets go to the handler under
		 * this receiver's track index.
		 */
		public final void run() 
		{
			while(running) { try {
				synchronized(this) {
					while(running && !closed && sourcePaused && graph.getActive()) wait();	
				}				
				try {
					udpSocket.receive(packet);					
				} catch (SocketTimeoutException e) {	
					try { sleep(50); } catch (InterruptedException consumed) { }
					timeoutCount++;
					if(timeoutCount <= 2) continue;
					dispatchEvent(new String[] {
						String.valueOf(getID()), 
						String.valueOf(trackIndex), 
						String.valueOf(128), "SocketTimeoutException: no more data received"}, 152);	
					timeoutCount = 0;
					continue;
				}					
				// First datagram on an unconnected socket: its source becomes the peer, and its
				// port plus one becomes the RTCP port for setupRtcp.
				if(connectUdp == false && udpConnected == false) {
					DSJUtils.logln(2, "packet received from "+packet.getSocketAddress()+", now connecting");
					try { forcedPort = ((InetSocketAddress)packet.getSocketAddress()).getPort() + 1;} catch (Exception ignore) { }
					try {
						udpSocket.connect(packet.getSocketAddress());							
						udpConnected = true; 	
					} catch (Exception configureExc) { configureExc.printStackTrace(); }
				}
								
				timeoutCount = 0;
				dataReceived = true;
				dataFlowing = true;				
				int tLen = packet.getLength();
				
				// A datagram that filled the buffer may have been cut, so the buffer doubles (1500
				// to 3000 bytes) and this datagram is dropped.
				if(tLen >= buffer.length) {
					buffer = new byte[tLen<<1];
					packet = new DatagramPacket(buffer, buffer.length);
					continue;
				}
				
				byte[] data = packet.getData();	

				for(int i = 0; i < tLen; i++) {
					// Only byte 0 is tested as a header start; the RTP version bits set 0x80
					// there, and the rest of the datagram is treated as payload.
					if(i == 0 && (data[i] & 0x80) != 0) {
						// Bytes 4 to 7 hold the RTP timestamp. Bit 0x80 of byte 1 is the marker,
						// and its low seven bits are the payload type.
						int timeStamp = ((data[i + 4] & 0xFF) << 24) | ((data[i + 5] & 0xFF) << 16) | ((data[i + 6] & 0xFF) << 8) | (data[i + 7] & 0xFF);
						boolean marker = (data[i + 1] & 0x80) != 0;						
						int payloadType = ((int)(data[i + 1] & 0xFF)) & 0x7F;

						if(isRtpPayload(payloadType)) {
							inRtcpPacket = false;
							boolean padded = (data[i] & 0x10) != 0;
							int csrcDataLen  = (data[i] & 0x0F);					
							// Bytes 2 and 3, the RTP sequence number field, are passed to
							// prepareNextPacket as its third argument.
							int bufferLen = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		
							currentChannel = channelByPayload(payloadType);		
							
							int ssrcID;
							// The channel adopts the first SSRC seen in bytes 8 to 11.
							if(currentChannel.getSSRC() == -1 && (ssrcID = ((data[8] & 0xFF) << 24) | ((data[9] & 0xFF) << 16) | ((data[10] & 0xFF) << 8) | (data[11] & 0xFF)) != -1) currentChannel.setSSRC(ssrcID);
							if(padded == false) {
								currentChannel.prepareNextPacket(timeStamp, tLen - 12, bufferLen, marker);
								// After i += headerSkip and the loop's own i++, reading starts at
								// byte 12 plus 4 per CSRC. Two CSRCs give headerSkip 19, so the
								// payload starts at byte 20.
								headerSkip = 11 + (csrcDataLen << 2);					
							} else {
								DSJUtils.readInt(data, 12, 2);
								// With bit 0x10 of byte 0 set, bytes 14 and 15 give a count of
								// 32-bit words to skip. With no CSRC and 2 words, headerSkip is
								// 11+4+8 = 23, so the payload starts at byte 24.
								int extLen = DSJUtils.readInt(data, 14, 2) << 2;
								currentChannel.prepareNextPacket(timeStamp, tLen - (extLen + 16), bufferLen, marker);
								headerSkip = 11 + (csrcDataLen << 2) + 4 + extLen;					
							}	
							i += headerSkip;
							bytesRead = 0;
						} else {
							// Payload types 72 to 76 mark RTCP, and the whole datagram goes to the
							// handler along with its length.
							inRtcpPacket = true;
							if(rtcpHandler != null) {
								rtcpHandler.prepareNextPacket(trackIndex, tLen);
								rtcpHandler.read(trackIndex, data[i]);
							}
						}
					} else if(inRtcpPacket == false) {
						if(currentChannel != null) {						
							bytesRead++;
							currentChannel.read(data[i]);
						}
					} else if(rtcpHandler != null && (flags & NO_RTCP) == 0) {
						rtcpHandler.read(trackIndex, data[i]);
					}
				}
				} catch (NullPointerException nullPtr) {
				} catch (Exception e) {					
					// halt closes the socket, and the resulting exception ends the loop here.
					if(e.toString().toLowerCase().indexOf("socket closed") != -1) {
						running = false;
						continue;
					}
					DSJUtils.logln(3, "UDPReceiver run: "+e.toString());					
				} 
			}
		} 
	}
	
	/**
	 * TCP receiver
	 */
	final class TcpReceiver extends StreamThread
	{
		/**
		 * Sixteen-byte window over the stream: 4 bytes of interleaved framing plus a 12-byte RTP
		 * header.
		 */
		private byte[] header = new byte[16];
		private int skip;
		private int bytesRead;
		private int rtcpChannel;
		private int payloadType;
		private int timeoutCount;
		private boolean running = true;
		private RTPChannel currentChannel;	
		
		/**
		 * Only clears the flag, so the loop ends after its current read returns.
		 */
		final void halt()
		{
			running = false;
		}		

		/**
		 * Reads the control stream one byte at a time through header. When the window looks like a
		 * frame start, it is parsed and skip drops the rest of its header. Otherwise the byte
		 * leaving the window goes to the current RTP channel or to the RTCP handler.
		 */
		public final void run() 
		{
			// Default frame size for servers other than WM when no Blocksize header was given.
			if(!isWmServer && !blocksizeSet) blocksize = 1504; 			
						
			while(running) {
			try {	
				synchronized(this) {
					while(running && !closed && sourcePaused && graph.getActive()) wait();	
				}				
				
				// Shifts the window by one byte; header[0] is the oldest byte and the one
				// delivered below.
				for(int i = 0; i < header.length - 1; i++) {
					header[i] = header[i + 1];
				}					
				
				int nextData = 0;
				try {
					nextData = in.read();
				} catch (SocketTimeoutException e) {	
					// Timeouts sleep one second. Every third one in a row raises a "no more data"
					// event.
					try { sleep(1000); } catch (InterruptedException consumed) { }
					timeoutCount++;
					if(timeoutCount <= 2) continue;
					dispatchEvent(new String[] {
						String.valueOf(getID()), 
						"0", 
						String.valueOf(128), "SocketTimeoutException: no more data received"}, 152);	
					timeoutCount = 0;
					continue;
				}
				
				if(nextData == -1) { //	end-of-stream				
					// For live sources, end of stream stops the loop. Without an active graph it
					// is ignored and reading continues.
					if(live || graph == null || graph.getActive() == false) { if(live) running = false; continue; }
					DSJUtils.logln(2, "RTSPSource - EOS");
					// After sendEndOfStream the loop keeps running and returns on the next end of
					// stream.
					if(endOfStream) return;					
					sendEndOfStream(); 
				}				
				
				header[header.length - 1] = (byte)nextData;
				dataFlowing = true;
				timeoutCount = 0;
				
				// Payload path: taken when the window is not a frame start. With blocksizeSet it
				// applies only while fewer than packetSize-12 bytes of the current frame have been
				// read, so data past that point is parsed as a header.
				if(acceptPacket(header, 0) == false && (!blocksizeSet || bytesRead < packetSize - 12)) {	
					if(inRtcpPacket == false) {	
						// skip counts down the header bytes still in the window after a frame
						// start, so delivery begins right after them.
						if(currentChannel == null || skip-- > 0) continue;
						currentChannel.read(header[0]);
					} else {
						if(rtcpChannel < 0 || skip-- > 0) continue;
						if(rtcpChannel >= 0 && rtcpHandler != null && (flags & NO_RTCP) == 0) rtcpHandler.read(rtcpChannel, header[0]);
					}
					bytesRead++;
				} else {
					//----- rtp packet detected 					
					payloadType = header[5] & 0x7F;				
					
					// A frame is RTP unless its type is 72 to 76. In interleaved sessions its
					// channel byte must also be free or owned by a channel. header[5] is RTP byte
					// 1, placed after the 4 framing bytes.
					if(isRtpPayload(payloadType) && (!interleaved || hasFreeInterleave(header[1] & 0xFF))) {
						inRtcpPacket = false;
						// Bytes 2 and 3 of the frame are the interleaved length, which includes
						// the 12-byte RTP header.
						packetSize = (header[2] & 0xff) << 8 | (header[3] & 0xff);	
		
						int timeStamp = ((header[8] & 0xFF) << 24) | ((header[9] & 0xFF) << 16) | ((header[10] & 0xFF) << 8) | (header[11] & 0xFF);
						boolean marker = (header[5] & 0x80) != 0;	
						boolean padded = (header[4] & 0x10) != 0;
						if((header[4] & 0x20) != 0) DSJUtils.logln(5, "padded packet!");
						int csrcDataLen  = (header[4] & 0x0F);
						int bufferLen = ((header[6] & 0xff) << 8) | (header[7] & 0xff);	
						
						int ssrcID = ((header[12] & 0xFF) << 24) | ((header[13] & 0xFF) << 16) | ((header[14] & 0xFF) << 8) | (header[15] & 0xFF);
		
						if(isWmServer == false) {
							if(interleaved == false) {
								// Channel lookup: by payload type without interleave numbers, by
								// interleave number and SSRC otherwise, and always the first
								// channel for WM servers.
								currentChannel = channelByPayload(payloadType);
							} else {
								currentChannel = channelByInterleave(header[1]  & 0xFF, ssrcID, true);
							}
						} else currentChannel = (RTPChannel) channels.get(0);
						
						if(currentChannel != null) {					
							if(currentChannel.getSSRC() == -1 && ssrcID != -1) currentChannel.setSSRC(ssrcID);					
							if(padded == false) {
								currentChannel.prepareNextPacket(timeStamp, packetSize - 12, bufferLen, marker);
								// Skips the 15 window bytes after the '$' that started the frame,
								// plus 4 per CSRC.
								skip = 15 + (csrcDataLen << 2);					
							} else {					
								// With bit 0x10 set, four more bytes are read straight from the
								// stream into the start of header. Bytes 2 and 3 of them give the
								// count of 32-bit words, which are read and discarded.
								in.read(header, 0, 4);
								DSJUtils.readInt(header, 0, 2);
								int extLen = DSJUtils.readInt(header, 2, 2) << 2;					
								int x = 0;
								while(x++ < extLen) in.read();
								skip = 15 + (csrcDataLen << 2);											
								currentChannel.prepareNextPacket(timeStamp, packetSize - (extLen + 16), bufferLen, marker);
							}	
						}
						bytesRead = 0;	
					} else {		
						// RTCP frame: the sender SSRC at bytes 8 to 11 selects the channel, with
						// the interleave number as fallback.
						inRtcpPacket = true;	
						packetSize = (header[2] & 0xff) << 8 | (header[3] & 0xff);										
						int ssrcID = ((header[8] & 0xFF) << 24) | ((header[9] & 0xFF) << 16) | ((header[10] & 0xFF) << 8) | (header[11] & 0xFF);
						rtcpChannel = channelNrBySsrc((long) ssrcID);
						RTPChannel channel;
						if(rtcpChannel < 0 && interleaved && (channel = channelByInterleave(header[1] & 0xFF, ssrcID, false)) != null)
							rtcpChannel = channel.getChannelNr();						
												
						// Skips the channel and length bytes so that the RTCP packet reaches the
						// handler from its first byte.
						skip = 3;
						try { Thread.currentThread().sleep(2);	} catch (Exception ignore) { }								

						if(rtcpChannel >= 0 && rtcpHandler != null) 
							rtcpHandler.prepareNextPacket(rtcpChannel, packetSize); 
		
						bytesRead = -12;
					}
				
					try {	// throttle reading while more than 10 s per channel are buffered
						int totalBuffer = 0;
						for(int i = 0; i < filters.length; i++) {
							totalBuffer += filters[i].getBufferedTime();
						}
						// Average buffered time per channel. For example, 30000 ms over 2 channels
						// gives 15000, which exceeds 10000 and adds a 1 ms pause per frame header.
						if(channels.size() > 0 && (totalBuffer/channels.size() > 10000)) {
							try { Thread.sleep(1); } catch (Exception ignore) { }
						}			
					} catch (Exception ignore) { }
				}
				// Runs once after playback starts, and only for sessions with more than one
				// channel.
				if(playing && !frameTimesKnown && channels.size() > 1) computeFrameTimes();
			} catch (Exception e) { 
				if(e.toString().indexOf("socket closed") != -1) {
					running = false;
					continue;
				}
				// A reset connection is reported with context 2 and channel -1, which makes
				// notifyChannelFailure close the whole source.
				if(e.toString().toLowerCase().indexOf("connection reset") != -1) {
					notifyChannelFailure(2, -1, 256, e.toString());
					continue;
				}
				DSJUtils.logln(-1, "RTSPSource, TCP run: "+e.toString());
			}}
		}
	}
	
	// payload types 72-76 are RTCP packets (200-204)
	private static boolean isRtpPayload(int type)
	{
		if(type >= 72 && type <= 76) return false;
		return true;
	}
	
	/**
	 * True when some channel has no interleave number yet (a negative value) or already owns this
	 * one.
	 */
	private boolean hasFreeInterleave(int value)
	{
		for(int i = 0; i < channels.size(); i++) {
			RTPChannel c = (RTPChannel)channels.get(i);
			int interleaved = c.getInterleavedChannel(true);
			if(interleaved < 0 || interleaved == value) return true;			
		}
		return false;
	}
	
	/**
	 * Evaluate first bytes of read buffer
	 * @param buff	read-ahead buffer
	 * @param offset	beginning offset
	 * @return	true if data looks like an interleaved rtp / rtcp packet
	 */		
	final boolean acceptPacket(byte[] buff, int offset)
	{
		// 36 is the '$' byte that opens an interleaved frame.
		if(buff[0] == 36) {
			int channelId = buff[1] & 0xFF;
			boolean known;
			// Channel bytes 0 to 15 are accepted without a check. Higher values must belong to a
			// channel, or some channel must still be unassigned.
			if(channelId >> 4 != 0) {
				known = false;
				for(int i = 0; i < channels.size(); i++) {
					RTPChannel ch = (RTPChannel)channels.get(i);
					int interleavedChannel = ch.getInterleavedChannel(true);
					if(interleavedChannel < 0 || interleavedChannel == channelId) {
						known = true;
						break;
					}
					if(ch.getInterleavedChannel(false) == channelId) {
						known = true;
						break;
					}
				}
			} else known = true;
			
			// The top two bits of RTP byte 0 must equal 2, the RTP version.
			if(known && (buff[4] & 0xC0) == 128) {
				// Only the high length byte is checked. With the default limit 1500, 0x06 gives
				// 1536 and is refused, while 0x05 gives 1280 and passes.
				if((buff[2] & 0xFF) << 8 > maxPacketSize) return false;
				int payload = buff[5] & 0x7F;
				if(!isRtpPayload(payload)) {
					if(payload >= 72 && payload <= 76) return true;
					return false;
				}
				if(!isWmServer) {
					if(!interleaved) {
						if(httpTunnel && !hasFreeInterleave(buff[1] & 0xFF)) return false;
						// Without interleave numbers the payload type must belong to a channel.
						return channelByPayload(payload) != null;
					}
					int ssrc = DSJUtils.readInt(buff, 12);
					// In interleaved sessions with a Blocksize header, the SSRC at offset 12 must
					// be a known one.
					if(blocksizeSet && channelNrBySsrc((long) ssrc) < 0) return false;
					if(!hasFreeInterleave(buff[1] & 0xFF) && channelByInterleave(buff[1] & 0xFF, ssrc, false) == null) return false;
					return true;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sends DESCRIBE once per session, retrying with an Authorization header when request signals
	 * a 401, and builds the channels from the SDP. Returns -1 after a redirect, with redirectUrl
	 * set for openSession's retry, and 0 otherwise; described tells whether any channel was found.
	 */
	private int describe() throws Exception
	{		
		if(described) return 0;
		requestPhase = 1;
		numChannels = 0;

		requestBuffer = buildRequest("DESCRIBE "+sourceUrl);
		if(describeHeaders != null) requestBuffer += describeHeaders;
		requestBuffer += lineEnd + "Accept: application/sdp\r\n"+userAgentHeader;		
		if(authSent) {
			requestBuffer += buildAuthHeader("DESCRIBE");
		}				
		try {
			lastResponse = request(requestBuffer, true);
		} catch (Exception e) {
			// Only the empty, code-0 DSJException from request means "retry with credentials"; any
			// other failure is rethrown.
			if(!(e instanceof DSJException) || ((DSJException)e).getErrorCode() != 0) throw e;
			requestBuffer = buildRequest("DESCRIBE "+sourceUrl);
			if(describeHeaders != null) requestBuffer += describeHeaders;
			requestBuffer += lineEnd + "Accept: application/sdp\r\n"+userAgentHeader;
			requestBuffer += buildAuthHeader("DESCRIBE");
			lastResponse = request(requestBuffer, true);
		}
		
		try {
			// WM servers send their stream header base64 encoded inside the SDP.
			if(isWmServer) inlineSdpData = decodeInlineSdp(lastResponse);			
			// On redirect the old session is torn down, CSeq is reset and the auth state is
			// cleared, so the new server starts fresh.
			if(redirected) {
				setupComplete = true;	
				try { teardown(false); } catch (Exception ignore) { }
				cseq = 0;
				try {
					redirectUrl = getRedirectUrl(lastResponse);
				} catch (Exception e) { 					
					errorCode = -1105;
					return 0;
				}
				redirected = false;
				redirectPending = false;
				authSent = false;
				retryDescribe = true;
				return -1;
			}
		} catch (Exception redirectFail) { }
		
		parseContentBase(lastResponse);		
		parseSdp(lastResponse);		
		for(int i = 0; i < channels.size(); i++) {
			if(((RTPChannel)channels.get(i)).getMediaType() != null) numChannels++;		
		}		
		
		serverAddresses = new String[channels.size()];
		sessionIds = new String[channels.size()];
		multicastTtls = new int[channels.size()];		
		// Every track starts with the content-base host; SETUP replies may replace entries.
		for(int i = 0; i < serverAddresses.length; i++) serverAddresses[i] = serverHost;
		
		if(sdpMulticast && multicastTtl > 0) {
			for(int i = 0; i < multicastTtls.length; i++) multicastTtls[i] = multicastTtl;
		}
		this.described = channels.size() > 0;		
		return 0;
	}

	/**
	 * Sends SETUP for each track, the first without a session id and the rest with the first one.
	 * UDP mode asks for client ports localPort+2i and records server ports and addresses.
	 * Interleaved mode asks for channels 2i and 2i+1 and reads back the numbers and SSRC the
	 * server chose. WM servers take a separate path keyed by track ids.
	 */
	private void setup() throws IOException
	{
		if(!described) throw new IOException("Not Described!");
		requestPhase = 2;
		String temp = null;
		
		if(isWmServer == false) {	
			temp = buildRequest("SETUP "+trackUrls[0]);
			if(setupHeaders != null) temp += setupHeaders;
			
			if(interleaveMode == 0) {		
				if(((flags & FORCE_MULTICAST) != 0) || sdpMulticast) transportHeader = "Transport: RTP/AVP;multicast;client_port=";
				temp += lineEnd+transportHeader+String.valueOf(localPort)+"-"+String.valueOf(localPort+1)+lineEnd+userAgentHeader;
				// Server type 7 gets extra transport alternatives appended.
				if(serverType == 7) temp+= ";mode=play;RTP/AVC/TCP;unicast;mode=play";
			} else {			
				temp += lineEnd+"Transport: RTP/AVP/TCP;unicast;interleaved="+"0-1"+lineEnd+userAgentHeader;				
			}
			if(authSent) {
				temp += buildAuthHeader("SETUP");					
			}
	
			lastResponse = request(temp, true);
			// A null reply means the write failed, and the session stays not set up.
			if(lastResponse == null || lastResponse.indexOf("closed") != -1) return;
			
			storeSessionId(lastResponse, 0);		
					
			if(sessionIds[0] == null) throw new IOException("Could not find session info");
			
			if(interleaveMode == 0) {
				serverPorts = parseServerPorts(lastResponse);			
	
				// The host comes from the SETUP reply when none is known yet, when multicast is
				// forced, or when the server names a multicast destination.
				if(serverHost == null || ((flags & FORCE_MULTICAST) !=0) || 
					  lastResponse.toLowerCase().indexOf("multicast;destination") != -1) {					
					serverHost = parseServerAddress(lastResponse);
					multicastDestination = lastResponse.toLowerCase().indexOf("multicast;destination") != -1;
					for(int i = 0; i < serverAddresses.length; i++) {			
						if(serverAddresses[i] == null || ((flags & FORCE_MULTICAST) !=0) ||
						    lastResponse.toLowerCase().indexOf("destination") != -1) 
								serverAddresses[i] = serverHost;
					}
				}	
			} else {
				if(lastResponse.indexOf("ssrc") < 0 || interleaveMode == 1) {				
					if(lastResponse.indexOf("interleaved") < 0) throw new IOException("RTSP - no interleaving info in setup return");
					// "interleaved=0-1" yields channels 0 and 1. The value ends at ";" or the line
					// end; when that span exceeds 7 characters, it is cut after the first byte
					// with a value of 33 or less.
					int interleavedPos = lastResponse.indexOf("interleaved=")+12;
					int breakWith = lastResponse.indexOf(";", interleavedPos);
					if(breakWith < 0) breakWith = DSJUtils.getNextLineBreak(lastResponse, interleavedPos);
					if((breakWith - interleavedPos) > 7) {
						breakWith = interleavedPos;
						while(lastResponse.getBytes()[breakWith++] > 33);
					}
					try {
						String s = lastResponse.substring(interleavedPos, breakWith).trim();			
						((RTPChannel)channels.get(0)).setInterleavedChannels(Integer.parseInt(s.split("-")[0].trim()), Integer.parseInt(s.split("-")[1].trim()));
					} catch (Exception e) { e.printStackTrace(); }
				}	
				try {
					// The SSRC may be decimal or hex. For example, "ssrc=5A3F" fails as decimal
					// and is read as hex.
					if(lastResponse.indexOf("ssrc=") != -1 && findLineEnd(lastResponse, lastResponse.indexOf("ssrc=")) != -1) {
						String s = lastResponse.substring(lastResponse.indexOf("ssrc") + 5, findLineEnd(lastResponse, lastResponse.indexOf("ssrc=") )).trim();
						int ssrc;
						try {
							ssrc = Integer.valueOf(s);
						} catch (NumberFormatException nfe) {
							ssrc = (int)Long.parseLong(s, 16);
						}
						if(ssrc != -1) ((RTPChannel)channels.get(0)).setSSRC(ssrc);
					}
				} catch (Exception ssrcFail) { ssrcFail.printStackTrace(); }
			}
			
			for(int i = 1; i < channels.size(); i++) {		
				temp = buildRequest("SETUP "+trackUrls[i]);
				if(setupHeaders != null) temp += setupHeaders;
				// Later tracks join the first session id.
				temp += lineEnd+"Session: "+sessionIds[0]+lineEnd;
	
				if(interleaveMode == 0) {
					temp += transportHeader+String.valueOf(localPort+(i << 1))+"-"+String.valueOf(localPort+(i << 1)+1);				
					if(serverType == 7) temp += ";mode=play;RTP/AVC/TCP;unicast;mode=play";
				} else {
					temp += "Transport: RTP/AVP/TCP;unicast;interleaved=";
					temp += String.valueOf(i<<1)+"-"+String.valueOf((i<<1)+1);			
				}
				temp += lineEnd+userAgentHeader;				
				if(authSent) {
						temp += buildAuthHeader("SETUP");					
				}
		
				try {
					lastResponse = request(temp, true);
				} catch (DSJException e) {
					// A server may ask for credentials only on a later SETUP; the request is then
					// resent with an Authorization header.
					if(e.getMessage().length() == 0 && e.getErrorCode() == 0) {
						// authorization requested after the first setup
						lastResponse = request(temp + buildAuthHeader("SETUP"), true);
					}					
				}
				if(interleaveMode == 0) {
					serverPorts = parseServerPorts(lastResponse);				
					if(((flags & FORCE_MULTICAST) !=0) ||
					    lastResponse.toLowerCase().indexOf("multicast;destination") != -1) {						
						multicastDestination = lastResponse.toLowerCase().indexOf("multicast;destination") != -1;
						try { serverAddresses[i] = parseServerAddress(lastResponse);
						} catch (Exception e) { DSJUtils.logln("failed to read add. channel serverIP: "+e.toString()); }
					}
				} else if(lastResponse.indexOf("ssrc") < 0 || interleaveMode == 1) {
					int breakWith2 = lastResponse.indexOf(";", lastResponse.indexOf("interleaved=")+12);					
					if(breakWith2 < 0) breakWith2 = DSJUtils.getNextLineBreak(lastResponse, lastResponse.indexOf("interleaved=")+12);
					try {
						String s = lastResponse.substring(lastResponse.indexOf("interleaved=")+12, breakWith2).trim();			
						((RTPChannel)channels.get(i)).setInterleavedChannels(Integer.parseInt(s.split("-")[0]), Integer.parseInt(s.split("-")[1]));
					} catch (Exception e) { }
				}
				try {
					if(lastResponse.indexOf("ssrc=") != -1 && findLineEnd(lastResponse, lastResponse.indexOf("ssrc=")) != -1) {
						String s = lastResponse.substring(lastResponse.indexOf("ssrc") + 5, findLineEnd(lastResponse, lastResponse.indexOf("ssrc=") )).trim();
						int ssrc;
						try {
							ssrc = Integer.valueOf(s);
						} catch (NumberFormatException nfe) {
							ssrc = (int)Long.parseLong(s, 16);
						}
						if(ssrc != -1) ((RTPChannel)channels.get(i)).setSSRC(ssrc);
					}				
				} catch (Exception e) { }
			}	
			// Server type 8 gets its RTCP handler already during setup.
			if(serverType == 8 && rtcpHandler == null) setupRtcp();
		} else {
			// WM path: one server port per track after the first.
			serverPorts = new int[channels.size()-1];			
			for(int i = 1; i < channels.size(); i++) {
				// Tracks whose id contains "rtx" are set up with interleaved channels 0-1 at the
				// "/video" URL.
				if(((RTPChannel)channels.elementAt(i)).getTrackID().indexOf("rtx") < 0) {
					temp = buildRequest("SETUP "+sourceUrl+"/"+((RTPChannel)channels.elementAt(i)).getTrackID());
					if(sessionIds[0] != null) 
						 temp += lineEnd+"Session: "+sessionIds[0]+lineEnd+transportHeader+lineEnd+userAgentHeader;
					else temp += lineEnd+transportHeader+lineEnd+userAgentHeader;
				} else {
					temp = buildRequest("SETUP "+sourceUrl+"/video");
					temp += lineEnd+"Session: "+sessionIds[0]+lineEnd+"Transport: RTP/AVP/TCP;unicast;interleaved=0-1"+lineEnd+userAgentHeader;
				}
				if(authSent) {
					temp += buildAuthHeader("SETUP");
				}
				lastResponse = request(temp, true);		
				storeSessionId(lastResponse, 0);

				try {
					String port = lastResponse.substring(lastResponse.indexOf("server_port=")+"server_port=".length(), 
							lastResponse.indexOf(";", lastResponse.indexOf("server_port="))).trim();
					if(port.indexOf("-") > 0) port = port.split("-")[0];
					serverPorts[i-1] = Integer.valueOf(port);
				} catch (Exception e) { }
	
				try {
					// Keeps the largest Blocksize seen in the replies.
					blocksize = Math.max(Integer.valueOf(lastResponse.substring(lastResponse.indexOf("Blocksize:")+"Blocksize:".length(), 
							lastResponse.indexOf("\r", lastResponse.indexOf("Blocksize: "))).trim()).intValue(), blocksize);
				} catch (Exception e) { 
					e.printStackTrace();
				}									
			}
		}		
		setupComplete = true;			
	}
	
	/**
	 * Returns the nearest of ";", "\n" or "\r\n" from startAt; for "ssrc=1F;mode" that is the
	 * index of ";". When none is found, all three are MAX_VALUE and the result is -1.
	 */
	private static int findLineEnd(String string, int startAt)
	{
		int eol = string.indexOf("\r\n", startAt); 
		if(eol < 0) eol = Integer.MAX_VALUE;
		int nl = string.indexOf("\n", startAt); 
		if(nl < 0) nl = Integer.MAX_VALUE;
		int semi = string.indexOf(";", startAt); 
		if(semi < 0) semi = Integer.MAX_VALUE;
		
		if(semi < eol && semi < nl) return semi;
		if(nl < eol && nl < semi) return nl; 
		if(eol < semi && eol < nl) return eol;
		return -1;
	}

	/**
	 * Sends PLAY with the first session id and a Range header, to controlUrl when the SDP gave
	 * one. Over the tunnel it writes without reading the reply. For URLs containing "axis" it then
	 * asks the server to renew the stream with SET_PARAMETER, retrying with the parameter in the
	 * body on a 551 reply; errors there are ignored.
	 */
	private void play() throws IOException
	{
		requestPhase = 3;		

		requestBuffer = buildRequest("PLAY "+(controlUrl != null ? controlUrl : sourceUrl));
		if(playHeaders != null) requestBuffer += playHeaders;
		requestBuffer += lineEnd+"Session: "+sessionIds[0];		

		// A Range given in the dsj PLAY headers wins. Otherwise the header is "npt=0.000-" or
		// rangeOption, such as "Range: npt=10-".
		if(requestBuffer.toLowerCase().indexOf("range") < 0) {
			if(rangeOption == null) requestBuffer += lineEnd+"Range: npt=0.000-";
			else requestBuffer += lineEnd+"Range: npt="+rangeOption;
		}
		
		requestBuffer += lineEnd+userAgentHeader;			
		if(authSent) {
			requestBuffer += buildAuthHeader("PLAY");
		}
		if(httpTunnel == false) {
			request(requestBuffer, true);
		} else {
			try { 
				tunnelOutput.write(DSJUtils.base64encode(requestBuffer.getBytes()));
				tunnelOutput.flush();
			} catch (Exception ignore) { }
		}
		
		if(isAxis && httpTunnel == false) { 
			try {
				requestBuffer = buildRequest("SET_PARAMETER "+(httpTunnel ? baseUrl : sourceUrl));
				requestBuffer += lineEnd+"Session: "+sessionIds[0];
				requestBuffer += lineEnd+userAgentHeader;		
				if(authSent) {
					requestBuffer += buildAuthHeader("SET_PARAMETER");
				}				
				requestBuffer += lineEnd+"Require: com.axis.parameters-in-header";
				requestBuffer += lineEnd+"RenewStream: yes";
				String ret = null;
				if(httpTunnel == false) {
					ret = sendRaw(requestBuffer, true, false);
				} else {
					ret = sendAndReceive(new String(DSJUtils.base64encode((requestBuffer + lineEnd+lineEnd).getBytes())), true, false, false);
				}
				
				if(ret != null && ret.indexOf("551") != -1) {
					requestBuffer = buildRequest("SET_PARAMETER "+(httpTunnel ? baseUrl : sourceUrl));
					requestBuffer += lineEnd+"Session: "+sessionIds[0];
					requestBuffer += lineEnd+userAgentHeader;		
					if(authSent) {
						requestBuffer += buildAuthHeader("SET_PARAMETER");
					}				
					requestBuffer += lineEnd+"Content-Type: text/parameters";
					requestBuffer += lineEnd+"Content-Length: 19";
					requestBuffer += lineEnd+lineEnd+"Renew-Stream: yes";
					if(httpTunnel == false) {
						ret = sendRaw(requestBuffer, true, true);
					} else {	
						ret = sendAndReceive(new String(DSJUtils.base64encode((requestBuffer + lineEnd +lineEnd).getBytes())), true, false, true);
					}
				}
			} catch (Exception refreshFail) { }
		}
	}
	
	/**
	 * Returns the OPTIONS reply so that startStreaming can guess the server family.
	 */
	private String options() throws IOException
	{		
		requestPhase = 0;
		requestBuffer = buildRequest("OPTIONS "+sourceUrl);
		requestBuffer += lineEnd+userAgentHeader;
		if(authSent) {
			requestBuffer += buildAuthHeader("OPTIONS");
		}
		return request(requestBuffer, true);
	}	
	
	/**
	 * Sends TEARDOWN once a setup has completed, then clears playing, setupComplete and described,
	 * so later calls return early. With waitForAck false it writes without reading.
	 */
	private void teardown(boolean waitForAck) throws IOException
	{
		if(setupComplete == false) return;
		requestPhase = 4;		

		requestBuffer = buildRequest("TEARDOWN "+(controlUrl != null ? controlUrl : (httpTunnel ? baseUrl : sourceUrl)));
		try {		
			requestBuffer += lineEnd+"Session: "+sessionIds[0];
		} catch (Exception ignore) { }
		requestBuffer += lineEnd+userAgentHeader;	
		if(authSent) {
			requestBuffer += buildAuthHeader("TEARDOWN");
		}
		
		if(httpTunnel == false) {
			request(requestBuffer, waitForAck);
		} else {
			try {
				DSJUtils.logln(2, ">> to server: \n"+hideCredentials(requestBuffer));
				tunnelOutput.write(DSJUtils.base64encode(requestBuffer.getBytes()));
				tunnelOutput.flush();
			} catch (Exception ignore) { }
		}
		playing = false;
		setupComplete = false;
		described = false;
	}
	
	/**
	 * Used by RtcpTask for keep-alives. On the plain socket it still waits for the reply.
	 */
	final void sendRequestAsync(String request) throws Exception
	{		
		if(httpTunnel == false) {
			request(request, true);
		} else {
			DSJUtils.logln(2, ">> to server: \n"+hideCredentials(request));		
			tunnelOutput.write(DSJUtils.base64encode(request.getBytes()));
			tunnelOutput.flush();
		}
	}

	// masks basic credentials before requests are logged
	private static String hideCredentials(String request)
	{
		// "Authorization: Basic abc123" becomes "Authorization: Basic ***"; only this header form
		// is masked.
		return request.replaceAll("(Authorization: Basic )\\S+", "$1***");
	}
	
	/**
	 * Sends one RTSP request on the control socket and returns the reply text. It completes the
	 * header block and reads until headers and body are in. A 3xx with Location flags a redirect;
	 * a 401 stores the challenge and signals a retry through an empty code-0 DSJException. Other
	 * errors throw an IOException.
	 */
	private String request(String out5, boolean waitForAck) throws IOException
	{		
		byte[] recBuff = new byte[1500];
		String ret = null;
				
		//========= execute out5 and save server response to <ret> ======== 				
		DSJUtils.logln(2, ">> - to server ");
		DSJUtils.logln(2, hideCredentials(out5)+lineEnd);	
		
		try {
			// Makes the text end with exactly one blank line: adds one CRLF when it ends with a
			// single CRLF, two otherwise.
			if(out5.indexOf(lineEnd+lineEnd) != (out5.length()-4)) {
				if(out5.lastIndexOf(lineEnd) == (out5.length()-2)) out5 += lineEnd;
				else out5 += lineEnd+lineEnd;
			}
		} catch (Exception ignore) { }
		
		try {
			out.write(out5.getBytes());
		} catch (IOException e) {
			if(e.toString().indexOf("socket closed") == -1)
				DSJUtils.logln("RTSPSource execute: "+e.toString());
			return null;
		}
		
		// Without acknowledgement a fixed string is returned; setup treats replies containing
		// "closed" as no reply.
		if(waitForAck == false) return "connection closed";
						
		int done = 0;
		long t = System.currentTimeMillis();
		
		while(in.available() < 0 && (System.currentTimeMillis() - t < connectTimeout/2)) {
			try { Thread.currentThread().sleep(100); } catch (Exception ignore) { }
		}		

		if(System.currentTimeMillis() - t > connectTimeout/2) {		
			DSJUtils.logln(3, "timeout, no data on input");
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Error, no server response", -1);
		}		
		
		// WM and Real DESCRIBE replies are read until the text from "v=" on reaches
		// Content-Length. With Content-Length 800, reading continues while fewer than 800
		// characters follow "v=".
		if(requestPhase == 1 && (isWmServer || isRealServer)) {
			done = in.read(recBuff);
			ret = new String(recBuff, 0, done); 
			
			try { 
				if(requestPhase == 1) {
					if(ret.toLowerCase().indexOf("content-length: ") > 0) {
						int cpos = ret.toLowerCase().indexOf("content-length: ")+"content-length: ".length();
						int rObjectSize = Integer.valueOf(ret.substring(cpos, ret.indexOf("\r", cpos)));
						long t2 = System.currentTimeMillis();
						while((ret.length() - ret.indexOf("v=")) < rObjectSize) {
							while(in.available() < 0 && (System.currentTimeMillis() - t2 < connectTimeout/10)) {
								try { Thread.currentThread().sleep(100); } catch (Exception ignore) { }
							}		
							done = in.read(recBuff);
							ret += new String(recBuff, 0, done); 
						}
					}			
				}
			} catch (Exception e) { }			
		} else {
			try {
				done = in.read(recBuff);
			} catch (SocketTimeoutException e) {
				DSJUtils.logln(3, "RTSPSource execute - SocketTimeoutException");
				closeSource(true);
				throw new DSJException("dsj_RTSPSource: Error, no server response", -1);
			}		
			if(done < 0) {
				DSJUtils.logln(3, "RTSPSource execute - read eof");
				// End of stream while streamState is 3 returns an empty reply instead of closing
				// the source.
				if(streamState != 3) {
					closeSource(true);
					throw new DSJException("dsj_RTSPSource: Error, no server response", -1);
				} else return "";
			}

			ret = new String(recBuff, 0, done); 
			
			// Keeps reading until the blank line has arrived and the text after it is at least as
			// long as the value resolveHostAddress returns for this reply.
			while(ret.indexOf("\r\n\r\n") < 0 || ret.length() - ret.indexOf("\r\n\r\n") - 4 < resolveHostAddress(ret)) {
				done = in.read(recBuff);
				if(done == -1) break;
				ret += new String(recBuff, 0, done);
			}			
		}

		// An interleaved PLAY with the default range counts as successful, whatever was read.
		if(out5.indexOf("PLAY") >= 0 && out5.indexOf("Range: npt=0.000-") > 0 && interleaveMode == 1) return " 200 OK"; 

		if(ret.indexOf(" 200 OK") < 0) {
			// A PLAY with an explicit range, or a PAUSE, is retried by further reads for up to
			// connectTimeout/2. Each read keeps only the part from "RTSP/" up to the blank line.
			if((out5.indexOf("PLAY") >= 0 && out5.indexOf("Range: npt=0.000-") < 0) || out5.indexOf("PAUSE") >= 0) {
				t = System.currentTimeMillis();
				while(ret.indexOf(" 200 OK") < 0 && (System.currentTimeMillis() - t < connectTimeout/2)) {			
					done = in.read(recBuff);		
					if(done <= 0) {
						try { Thread.currentThread().sleep(500); } catch (Exception ignore) { }
						continue;
					}
					ret = new String(recBuff, 0, done);

					int start = ret.indexOf("RTSP/");
					int end	= ret.indexOf(lineEnd+lineEnd, start);
					if(start != -1) ret = ret.substring(start, end < 0 ? (ret.length()): end);
				}
				if((System.currentTimeMillis() - t) > 5000) DSJUtils.logln(-1,"timeout");
			} else if(ret.indexOf("302 Found") != -1 || ret.indexOf("RTSP/1.0 3") != -1) {
				DSJUtils.logln(2, "<< - from server");
				DSJUtils.logln(2, ret);
				// Only a 3xx with a Location header sets redirected; describe then reads the new
				// URL.
				if(ret.toLowerCase().indexOf("location") != -1) {
					redirected = true;
					if(ret.indexOf("Google RTSP") != -1) serverType = 7;
					return ret;
				}
			} else {
				DSJUtils.logln(2, "<< - from server");
				DSJUtils.logln(2, ret);
				if(ret.indexOf("RTSP/1.0 401") != -1) {
					// Gives up once CSeq exceeds 6, which bounds the number of authorization
					// rounds.
					if(cseq > 6) throw new IOException("authorization failed: "+ret);					
					// Scheme, realm and nonce come from the WWW-Authenticate header. A changed
					// nonce allows another attempt with the same credentials.
					String authString = ret.substring(ret.indexOf("WWW-Authenticate:")+17).trim();					
					try {
						authScheme = authString.substring(0, authString.indexOf(" ")).trim();
						basicAuth = authScheme.equalsIgnoreCase("basic");
						 
						authRealm = authString.substring(authString.indexOf("realm=\"")+7, authString.indexOf("\"", authString.indexOf("realm")+8)).trim();
						authNonceChanged = authNonce != null && !authNonce.equalsIgnoreCase(authString.substring(
								authString.indexOf("nonce=\"")+7, authString.indexOf("\"", authString.indexOf("nonce")+8)).trim());
						authNonce = authString.substring(authString.indexOf("nonce=\"")+7, authString.indexOf("\"", authString.indexOf("nonce")+8)).trim();

						DSJUtils.logln(5, "requires authorization: scheme: "+authScheme+", realm: "+authRealm+", nonce: "+authNonce);
					} catch (Exception fail) { fail.printStackTrace(); }

					// First challenge: known credentials are marked for sending and the caller is
					// told to retry. Otherwise a dialog asks for them, unless flag 0x4000 forbids
					// prompting.
					if(authSent == false) {
						if(contentType != null && mediaUrl != null) {
							authSent = true;
							throw new DSJException("", 0);
						}
						
						if((flags & 0x4000) != 0) throw new IOException("authorization required: "+ret);
						
						LookAndFeel lf = null;
						try { 
							lf = UIManager.getLookAndFeel();
							UIManager.setLookAndFeel(lookAndFeelName);
						} catch (Exception ignore) { }
						
						JLabel msg = new JLabel(dialogMessage);
						JTextField u = new JTextField();
						JPasswordField p = new JPasswordField();
						int okCxl = JOptionPane.showConfirmDialog(null, new Object[]{msg, u, p}, dialogTitle, 
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, dialogIcon);
						if(lf != null) {
							try { UIManager.setLookAndFeel(lf); } catch (Exception ignore) { }
						}
						
						if(okCxl == JOptionPane.OK_OPTION) {
							contentType = new String(p.getPassword()).trim();
							mediaUrl = u.getText().trim();
							authSent = true;						
							throw new DSJException("", 0);				
						} else throw new IOException("invalid username / password");						
					} else if(mediaUrl != null && contentType != null && (!authRetried || authNonceChanged)) {
						authRetried = true;
						if(requestPhase != 0 && !authNonceChanged) throw new IOException("invalid username / password");
						throw new DSJException("", 0); 
					} else {			
						if((flags & 0x4000) != 0) throw new IOException("authorization required: "+ret);
						throw new IOException("invalid username / password");						
					}				
				} else if(requestPhase < 5) throw new IOException("invalid / unexpected return from server: "+ret);
			}
		} 

		if(ret.indexOf(" 200 OK") != -1) {
			DSJUtils.logln(2, "<< - from server");
			// Logs only the status and headers of the reply; Real server replies are logged whole.
			if(!isRealServer) {
				try {
					int start = ret.indexOf("RTSP/");
					int end	= ret.lastIndexOf(lineEnd+lineEnd, start);
					if(end < 0) {
						int chkEmpty = start + 1;
						while(chkEmpty < ret.length() && 
							 (ret.getBytes()[chkEmpty] == 10 ||	ret.getBytes()[chkEmpty] == 13 ||
							 ((((int)ret.getBytes()[chkEmpty]) & 0xFF) >= 32 && ((((int)ret.getBytes()[chkEmpty]) & 0xFF) < 200))))
							 chkEmpty++;
						end = chkEmpty;
					}
					DSJUtils.logln(2, ret.substring(start, end < 0 ? (ret.length()): end).trim());
				} catch (Exception e) { 	}
				DSJUtils.logln(2, "");
			} else DSJUtils.logln(2, ret);			
		}
		return ret;	
	}
	
	private String buildRequest(String method)
	{
		return (method+" "+"RTSP/1.0"+lineEnd+"CSeq: "+(cseq++));
	}
	
	/**
	 * The result starts with a line break so it can be appended to a request. Basic sends base64
	 * of user:password. Digest hashes user:realm:password and method:uri with MD5, then hashes the
	 * first hex digest, ":nonce:" and the second; all digests are lowercase hex. Returns an empty
	 * string if hashing fails.
	 */
	private String buildAuthHeader(String method)
	{
		if(basicAuth) {
			return lineEnd+"Authorization: Basic "+(new String(DSJUtils.base64encode((mediaUrl+":"+contentType).getBytes())));
		} else {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");

				MessageDigest md1 = MessageDigest.getInstance("MD5");	
				StringBuffer temp = new StringBuffer();			
				byte[] output = md1.digest((mediaUrl+":"+authRealm+":"+contentType).getBytes());
				
				for(int i = 0; i < output.length; i++) {
					// Two hex digits per byte, so 0x0a gives "0a".
					String s = "0"+Integer.toHexString(output[i] & 0xff);
					temp.append(s.substring(s.length()-2));		
				}				
				String ha1 = temp.toString();
				temp.setLength(0);
	
				md1.reset();
				output = md1.digest((method+":"+digestUri).getBytes());		
				for(int i = 0; i < output.length; i++) {
					String s = "0"+Integer.toHexString(output[i] & 0xff);
					temp.append(s.substring(s.length()-2));		
				}
				String ha2 = temp.toString();
				
				md.update(ha1.getBytes());	
				md.update((":"+authNonce+":").getBytes());	
				output = md.digest(ha2.getBytes());
									
				temp.setLength(0);
				for(int i = 0; i < output.length; i++) {
					String s = "0"+Integer.toHexString(output[i] & 0xff);
					temp.append(s.substring(s.length()-2));		
				}
				String response = temp.toString();
								
				return (lineEnd+"Authorization: Digest username=\""+mediaUrl+"\", realm=\""+authRealm+
							"\", nonce=\""+authNonce+"\", uri=\""+digestUri+"\", response=\""+response+"\"");														
				
			} catch(Exception e) { e.printStackTrace(); }
			return "";
		}
	}	  
	
	/**
	 * Rebuilds channels from an SDP. From the text before the first "m=" it reads the server
	 * family and info, the range, a multicast connection address, RTCP reflection addresses and
	 * the session control URL. It then creates one RTPChannel per media section, with its absolute
	 * track URL and number.
	 */
	private void parseSdp(String page)
	{			
		String[] trackInfos;
		
		if(channels.size() > 0) {
			for(int i = 0; i < channels.size(); i++) {
				try { ((RTPChannel)channels.get(i)).close(); } catch (Exception e) { }
			}
			channels.removeAllElements();	
		}
		
		if(page.indexOf("a=tool:LIVE555") != -1 || page.indexOf("a=tool:LIVE.COM Streaming Media") != -1) {
			serverType = 2;
			// The tool name up to the line end becomes serverInfo.
			serverInfo = page.substring(page.toLowerCase().indexOf("a=tool:")+7, page.toLowerCase().indexOf(lineEnd, page.toLowerCase().indexOf("a=tool:"))).trim();
		} else {
			if(page.indexOf("DSS") > 0) serverType = 0;
			else if(page.indexOf("QTSS") > 0) serverType = 1;
			else if(page.indexOf("RealServer") > 0) serverType = 6;			
			else if(page.toLowerCase().indexOf("bitcontrol") > 0) serverType = 8;			
			if(page.toLowerCase().indexOf("server:") != -1) {
				serverInfo = page.substring(page.toLowerCase().indexOf("server:")+7, page.toLowerCase().indexOf(lineEnd, page.toLowerCase().indexOf("server:"))).trim();		
			} else if(page.toLowerCase().indexOf("s=") != -1) {
				serverInfo = page.substring(page.toLowerCase().indexOf("s=")+2, page.toLowerCase().indexOf("\n", page.toLowerCase().indexOf("s="))).trim();					
			}
		}					

		parseRange(page);
		
		trackInfos = page.split("m=");
		
		try {
			int ipPos = trackInfos[0].indexOf("c=IN IP4 ");
			String sdpIp;
			if(ipPos != -1 && DSJUtils.isMulticast(sdpIp = trackInfos[0].substring(ipPos+9, DSJUtils.getNextLineBreak(trackInfos[0], ipPos)))) {
				DSJUtils.logln(3, "sdp switched multicast: "+sdpIp);
				sdpMulticast = true;
				serverHost = sdpIp;	
				if(sdpIp.indexOf("/") != -1) {
					serverHost = sdpIp.split("/")[0];
					try { multicastTtl = new Integer(sdpIp.split("/")[1]); } catch (Exception ignore) { }
				}
			}
		} catch (Exception e) { }		

		try {
			if(trackInfos[0].indexOf("a=rtcp") != -1) {
				if(rtcpAddresses == null) {
					rtcpAddresses = new String[trackInfos.length-1];
					rtcpPorts = new int[trackInfos.length-1];
				}		
				// Only unicast reflection is handled: the source-filter line names the RTCP
				// address and the media lines give the RTCP ports.
				if(trackInfos[0].indexOf("unicast") != -1 && trackInfos[0].indexOf("reflection") != -1) {
					int rtcpAddressStart = trackInfos[0].indexOf("a=source-filter: incl IN IP4 * ");
					int rtcpAddressEnd = DSJUtils.getNextLineBreak(trackInfos[0], rtcpAddressStart);
					if(rtcpAddressStart >= 0 && rtcpAddressEnd != -1) 
						rtcpAddresses[0] = trackInfos[0].substring(rtcpAddressStart+30, rtcpAddressEnd).trim();
					parseRtcpPorts(trackInfos, 1);				
				} else if(trackInfos[0].indexOf("unicast") != -1 && trackInfos[0].indexOf("rsi") != -1) {
					DSJUtils.logln("Distribution Source Feedback Summary mode not supported");
				}
			} 
		} catch (Exception e) { DSJUtils.logErr(e, null); }

		try {
			if(trackInfos[0].indexOf("a=control:") != -1) {
				int ctr = trackInfos[0].indexOf("a=control:")+10;
				controlUrl = trackInfos[0].substring(ctr, DSJUtils.getNextLineBreak(trackInfos[0], ctr));
				// A "*" control means the request URL itself, so controlUrl stays null. Relative
				// values are joined to path with a single slash.
				if(controlUrl.indexOf("*") == -1) {
					if(controlUrl.indexOf("rtsp://") < 0 && controlUrl.indexOf("http://") < 0)
						controlUrl = path+(path.lastIndexOf("/") == path.length() - 1 ? "" : "/")+controlUrl;
				} else controlUrl = null;
			}
		} catch (Exception controlUrlFail) { }		
		
		for(int i = 1; i < trackInfos.length; i++) {			
			String payload = null;
			// Media sections without CRLF switch lineEnd to "\n" for this section; it is set back
			// at the end of the iteration.
			if(trackInfos[i].indexOf(lineEnd) < 0) lineEnd = "\n";
			try {
				// The payload type is the last token of the m= line. For "video 0 RTP/AVP 96\r\n"
				// the scan starts 3 characters before "\n", walks back to the space and yields
				// "96". On failure 97 is used.
				int fromLast = trackInfos[i].indexOf("\n")-3;
				int eol = trackInfos[i].indexOf("\n");		
				while(!trackInfos[i].substring(fromLast, fromLast+1).equalsIgnoreCase(" ")) fromLast--;
				if((eol-fromLast) <= 5) payload = trackInfos[i].substring(fromLast, eol).trim();
				else payload = trackInfos[i].substring(trackInfos[i].indexOf("\n")-3, trackInfos[i].indexOf("\n")).trim();
			} catch (Exception parsingFail) { payload = "97"; }

			int mediaType = Integer.valueOf(payload);			
			if(trackUrls == null) trackUrls = new String[trackInfos.length-1];
			
			if(!isWmServer) {
				int track = i - 1;
				int ctr3 = trackInfos[i].indexOf("a=control:")+10;
				int ctr3b;
				if((ctr3b = DSJUtils.getNextLineBreak(trackInfos[i], ctr3)) < 0) ctr3b = trackInfos[i].length();
				trackUrls[track] = trackInfos[i].substring(ctr3, ctr3b).trim(); 
				if(trackUrls[track].indexOf("rtsp://") < 0 && trackUrls[track].indexOf("http://") < 0) {
					if(controlUrl != null) trackUrls[track] = controlUrl+(controlUrl.lastIndexOf("/") == controlUrl.length() - 1 ? "" : "/")+trackUrls[track]; 
					else trackUrls[track] = path+(path.lastIndexOf("/") == path.length() - 1 ? "" : "/")+trackUrls[track];
				}
				
				String trackNr;					
				// The track number is the trailing run of digits, ending before any "?". For
				// "trackID=3", "3" parses, "=3" fails, and the number is 3.
				int pos = trackUrls[track].length() - 1; 
				if(trackUrls[track].indexOf("?") != -1) pos = trackUrls[track].indexOf("?") - 1;
				int nrBreak = pos + 1;

				// walk back over the trailing track number
				while(pos > 0) {
					try {
						Integer.parseInt(trackUrls[track].substring(pos, nrBreak));
						pos--;
					} catch (Exception e) {
						break;
					}					
				}			
				try {
					trackNr = trackUrls[track].substring(pos + 1, nrBreak).trim();
				} catch (Exception e) {
					trackNr = String.valueOf(i);
				}
				// A negated payload type marks a channel whose data comes through the encoded
				// tunnel.
				RTPChannel ch = new RTPChannel(this, trackNr, (tunnelEncoded ? -mediaType : mediaType), channels.size(), flags);					
			
				if(trackNr.length() == 0) String.valueOf(i);
				if(setupChannel(ch, trackInfos[i])) channels.addElement(ch);				
			} else {	
				int dpos0 = trackInfos[i].indexOf("a=control:");
				String s = trackInfos[i].substring(dpos0+"a=control:".length(), trackInfos[i].indexOf("\r", dpos0+"a=control:".length()));
				boolean wasRtx = false;
				// WM path: a new section is inserted before the first channel whose id contains
				// "rtx"; otherwise it is appended.
				for(int nr = 0; nr < channels.size(); nr++) {
					if(((RTPChannel)channels.get(nr)).getTrackID().indexOf("rtx") >= 0) {
						RTPChannel ch = new RTPChannel(this, s, (tunnelEncoded ? -mediaType: mediaType), i, flags);
						if(setupChannel(ch, trackInfos[i])) {
							channels.insertElementAt(ch, nr);
							wasRtx = true;
							break;
						}
					}					
				}
				if(!wasRtx) {
					RTPChannel ch = new RTPChannel(this, s, (tunnelEncoded ? -mediaType : mediaType), channels.size(), flags);
					if(setupChannel(ch, trackInfos[i])) channels.addElement(ch);
				}
			}	
			if(lineEnd.equalsIgnoreCase("\n")) lineEnd = "\r\n";			
		}
		// With no usable media section, a failure event with code -955 is raised.
		if(channels.size() == 0) {
			notifyChannelFailure2(-955);
		}		
	}
	
	/**
	 * Stores the Session header value in sessionIds[channelNr], creating the array on first use.
	 * For most servers the value ends at the first ";" or line break, so "Session:
	 * 47112344;timeout=60" stores "47112344". Real servers end it at the line break only.
	 */
	private void storeSessionId(String responseString, int channelNr)
	{
		int param = responseString.indexOf("Session: ");
		if(sessionIds == null) sessionIds = new String[channels.size()];		
		
		if(!isWmServer) {
			try {
				int breakSessionId = 0;
				if(serverType != 6) {							
					if((breakSessionId = responseString.indexOf("Date:", param)) < 0) {
						breakSessionId = responseString.indexOf(lineEnd, param);
					}
					if(breakSessionId < 0) breakSessionId = responseString.indexOf("\n", param);
					if(breakSessionId < 0) breakSessionId = responseString.indexOf("\r", param);
					if(breakSessionId < 0) breakSessionId = responseString.indexOf(";", param);
					if(breakSessionId < 0) breakSessionId = responseString.indexOf("Transport");
					if(breakSessionId < 0) breakSessionId = responseString.length();
					if((responseString.indexOf(";", param) != -1) && (responseString.indexOf(";", param) < breakSessionId)) {
						breakSessionId = responseString.indexOf(";", param);						
					}
				} else {				
					if((breakSessionId = responseString.indexOf("\n", param)) < 0) {
						breakSessionId = responseString.indexOf("\r", param);
					}
					if(breakSessionId < 0) breakSessionId = responseString.indexOf("-", param)+2;
				}									
				sessionIds[channelNr] = responseString.substring(param+"Session: ".length(), breakSessionId).trim();
			return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} else {			
			sessionIds[channelNr] = responseString.substring(responseString.indexOf("Session:")+"Session:".length(), responseString.indexOf(";", responseString.indexOf("Session:"))).trim();
		}
	}
	
	/**
	 * Reads the digits after "timeout=" up to the line end, so "timeout=60\r\n" gives 60. Returns
	 * -1 when the parameter is absent or not a number.
	 */
	private int parseTimeout(String responseString)
	{
		int timeoutParamPos; 
		if((timeoutParamPos = responseString.toLowerCase().indexOf("timeout=")) < 0) {
			return -1;
	    } 
		timeoutParamPos += 8;
		
		int breakWith;
		if((breakWith = responseString.indexOf(lineEnd, timeoutParamPos)) < 0) {		
			breakWith = responseString.indexOf("\n", timeoutParamPos);
		}
		if(breakWith < 0) return -1;		
		try {
			return new Integer(responseString.substring(timeoutParamPos, breakWith));
		} catch (Exception e) { 
			return -1;	
		}		
	}
	
	/**
	 * Reads "server_port=", falling back to "port=" and then "ports=", as one or two numbers;
	 * "server_port=6970-6971" gives {6970, 6971}. When ports are already stored, the new pair is
	 * appended, so the array grows by two per track. Parse errors return {554}.
	 */
	private int[] parseServerPorts(String responseString)
	{
		try {		
			int portsStart = responseString.indexOf("server_port=")+"server_port=".length();
			if(responseString.indexOf("server_port=") < 0 && ((portsStart = responseString.indexOf("port=")+5) == 4) && (responseString.indexOf("port=") < 0)) 
				portsStart = responseString.indexOf("ports=")+6;
			int portsEnd;
			if((portsEnd = responseString.indexOf(";", portsStart)) < 0 || (DSJUtils.getNextLineBreak(responseString, portsStart) != -1 && DSJUtils.getNextLineBreak(responseString, portsStart) < portsEnd)) {
				portsEnd = DSJUtils.getNextLineBreak(responseString, portsStart);
			}
			if(portsEnd < 0) portsEnd = responseString.length(); 
			String[] temp = responseString.substring(portsStart, portsEnd).trim().split("-");			
			if(serverPorts == null) {
				if(temp.length == 1) return new int[] {Integer.valueOf(temp[0])};
				else return new int[] {Integer.valueOf(temp[0]), Integer.valueOf(temp[1])};
			} else {
				int[] ret = new int[serverPorts.length + 2];
				System.arraycopy(serverPorts, 0, ret, 0, serverPorts.length);
				ret[ret.length-2] = Integer.valueOf(temp[0]);
				ret[ret.length-1] = Integer.valueOf(temp[1]);
				return ret;
			}
		} catch (Exception e) {
			DSJUtils.logln("getServerPorts "+e.toString());
			return new int[] {554}; 			
		}
	}
	
	/**
	 * Host for RTP from a SETUP reply. Without source=, a destination= value is used, and its TTL
	 * (written "/16" after the address or as "ttl=16") goes into every multicastTtls entry; with
	 * neither, the source URL's host is used. A source= address containing 192.168 is replaced by
	 * the URL host unless the URL is in that range too or FORCE_SDP_IP is set.
	 */
	private String parseServerAddress(String responseString)
	{
		if(responseString.toLowerCase().indexOf("source=") < 0) {
			if(responseString.toLowerCase().indexOf("destination=") != -1) {
				int i = responseString.toLowerCase().indexOf("destination=")+12;
				int j = responseString.toLowerCase().indexOf(";", i);				
				boolean paramlist = false;
				if((responseString.toLowerCase().indexOf("/", i) < j) && responseString.toLowerCase().indexOf("/", i) != -1) {
					j = responseString.toLowerCase().indexOf("/", i);
					paramlist = true;
				}
				try {
					int ttlBreakPos = -1;
					int lineBreak = 0;
					if(paramlist) {
						ttlBreakPos = j+1;
						if((lineBreak = responseString.toLowerCase().indexOf(";", ttlBreakPos)) < 0) {
							lineBreak = DSJUtils.getNextLineBreak(responseString, ttlBreakPos);
						}
					} else if(responseString.toLowerCase().indexOf("ttl=", i) != -1) {
						ttlBreakPos = responseString.toLowerCase().indexOf("ttl=", i)+4;
						if((lineBreak = responseString.toLowerCase().indexOf(";", ttlBreakPos)) < 0) {
							lineBreak = DSJUtils.getNextLineBreak(responseString, ttlBreakPos);
						}
					}
					if(ttlBreakPos > 0 && lineBreak > 0) {
						for(int t = 0; t < multicastTtls.length; t++)
						multicastTtls[t] = new Integer(responseString.substring(ttlBreakPos, lineBreak));
					}
				} catch (Exception configureException) { configureException.printStackTrace(); }
				return responseString.substring(i, j);
			} else return DSJUtils.parseURL(sourceUrl, 1, "localhost");
		}			
		String temp = responseString.substring(responseString.indexOf("source=")+"source=".length(), responseString.indexOf(";", responseString.indexOf("source="))).trim();	
		try {
			if(temp.indexOf("192.168") == -1 || sourceUrl.indexOf("192.168") >= 0 || ((flags & FORCE_SDP_IP) != 0)) return temp;
			return urlPart(sourceUrl, 1);
		} catch (Exception e1) { 
			return temp;
		}
	}

	/**
	 * If the response has a content-base parameter, take the server host from it.
	 * If the Content-base IP is a local one and the initial url is not local,
	 * the host of the original url is used.
	 * 
	 * @param serverResponse
	 */
	private void parseContentBase(String serverResponse)
	{
		String cBase;
		if((cBase = serverResponse.toLowerCase()).indexOf("content-base:") != -1) {
			int start = cBase.indexOf("://", cBase.indexOf("content-base:"))+3;
			// Without "://", the value starts right after "content-base: ".
			if(start == 2) start = cBase.indexOf("content-base:")+14;
			int end = cBase.indexOf(":", start);
			int chkEnd;
			if((chkEnd = cBase.indexOf("/", start)) > 0) {
				if(chkEnd < end || end == -1) end = chkEnd;
			} 
			serverHost = cBase.substring(start, end);
			if(serverHost.indexOf("192.168") != -1 && sourceUrl.indexOf("192.168") < 0 && ((flags & FORCE_SDP_IP) == 0)) 
				serverHost = urlPart(sourceUrl, 1);
		}
	}
	
	/**
	 * Check the response for interleave channel information
	 * and apply it to the given channel.
	 * 
	 * @param responseString
	 * @param channelNr
	 */
	private void applyInterleaved(String responseString, int channelNr)
	{
		// "interleaved=2-3;" sets channels 2 and 3 on the given channel; malformed values are
		// ignored.
		if(responseString.indexOf("interleaved=") < 0) return;		
		try {
			int breakWith;
			if((breakWith = responseString.indexOf(";", responseString.indexOf("interleaved=")+12)) < 0) {
				breakWith = responseString.indexOf("\n", responseString.indexOf("interleaved=")+12);
			}
			String temp = responseString.substring(responseString.indexOf("interleaved=")+12, breakWith);
			((RTPChannel)channels.get(channelNr)).setInterleavedChannels(Integer.parseInt(temp.split("-")[0]), Integer.parseInt(temp.split("-")[1]));
		} catch (Exception parseExc) { return; }
	}
	
	/**
	 * Get content range out of sdp: detects live sources, otherwise sets the duration
	 * @param responseString sdp
	 */
	private void parseRange(String responseString)
	{		
		// "a=range:npt=0-12.5" gives a duration of 12500 ms. "npt=now-" or an open end marks the
		// source as live.
		try {
			if(responseString.indexOf("a=range:npt=") == -1) return;
			if((responseString.indexOf("a=range:npt=now-") != -1) || 
					(responseString.indexOf("a=range:npt=0-"+lineEnd) != -1) ||
					(responseString.indexOf("a=range:npt=0-\n") != -1) ||
					((responseString.indexOf("a=range:npt=0.") != -1) && 
							  (responseString.indexOf("-", responseString.indexOf("a=range:npt=")) != -1) &&
							  responseString.substring(responseString.indexOf("-", responseString.indexOf("a=range:npt="))+1, 
									  DSJUtils.getNextLineBreak(responseString, responseString.indexOf("-", responseString.indexOf("a=range:npt=")))).length() == 0) ) {					
				DSJUtils.logln(4, "RTSP: source is live");
				live = true;
				applyDefaultTimeout();
				applyBufferTime(liveBufferTime);
				allowSeek = false;				
			} else {	
				String ranges = responseString.substring(responseString.indexOf("a=range:npt=")+12, DSJUtils.getNextLineBreak(responseString, responseString.indexOf("a=range:npt="))); 
				String[] stamps = ranges.split("-");	
				if(stamps.length > 1) {
					duration = (int)((Float.valueOf(stamps[1].trim()) * 1000f) - (Float.valueOf(stamps[0].trim())*1000f));					
				}
			}			
		} catch (Exception e) { }		
	}
	
	/**
	 * Finds an rtsp URL inside a reference movie, loaded from a URL or a local file. It scans for
	 * "rdrf" or "dref" atoms, reads the name after a following "url " or "data" atom, and returns
	 * the first one containing "rtsp". A name containing ref.mov is followed recursively. Returns
	 * null when nothing matches or on error.
	 */
	public static String parseReferenceMovie(String movieUrl)
	{			
		try {
            InputStream iStream = null;
            try {            	
                 iStream = new URL(movieUrl).openStream();
            } catch (MalformedURLException ignore) { 
            	iStream = new FileInputStream(new File(movieUrl).getAbsoluteFile()); 
            }
			byte[] data = iStream.readAllBytes();
			String content = new String(data);						
			int index = 0;
			int urlStart = 0;
			int nameLength = 0;
			
			while(index >= 0 && index < data.length) {
				int atom;
				if((atom = DSJUtils.findFCC(data, index, "rdrf", true)) < 0 && (atom = DSJUtils.findFCC(data, index, "dref", true)) < 0) break;
				if((index = DSJUtils.findFCC(data, atom, "url ", true)) < 0) {
					index = DSJUtils.findFCC(data, atom, "data", true);					
					// For "data" the length is the size field before the tag minus 8. For "url "
					// it is the field after the tag.
					urlStart = index + 4;
					nameLength = DSJUtils.readInt(data, index - 4, 4) - 8;
				} else {				
					urlStart = index + 8;
					nameLength = DSJUtils.readInt(data, index + 4, 4);
				}
				if(content.substring(urlStart, urlStart+nameLength).indexOf("rtsp") != -1)
					return content.substring(urlStart, urlStart+nameLength);
			}
			String res;
			if((res = content.substring(urlStart, urlStart+nameLength)).toLowerCase().indexOf("rtsp") != -1) 
				return res;			
			if(res.toLowerCase().indexOf("ref.mov") != -1) {
				return parseReferenceMovie(res);
			}			
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}	
	
	/**
	 * @param part: <ul><li>0 - only protocol name</li><li>1 - only host</li>
	 * <li>2 - only port</li>
	 * <li>4 - only path</li></ul>
	 * @return url part, "?" if not found
	 */
	private static String urlPart(String url, int part)
	{
		int offset;
		if((offset = url.indexOf("//")+2) == 1) offset = 0;
		switch(part) {
			case 0: return url.substring(0, offset);
			// Without a port the colon search fails, and the host then ends at the first "/".
			case 1:
					try {
						return url.substring(offset, url.indexOf(":", offset));
					} catch (Exception e) {
						return url.substring(offset, url.indexOf("/", offset) < 0 ? url.length() : url.indexOf("/", offset));					
					}
			case 2:
					try {
						// No colon after the scheme means the default port 554.
						if(url.indexOf(":", offset) < 0) return "554";
						String temp = url.substring(url.indexOf(":", offset)+1, url.indexOf("/", offset) < 0 ? url.length() : url.indexOf("/", offset)); 
						if(temp.indexOf(":") == -1) return temp;
						return temp.substring(temp.indexOf(":")+1);
					} catch (Exception e) { 
						return "554";
					}							
			case 4:
					try {
						if(url.indexOf(":", offset) < 0) return url.substring(url.indexOf("/", offset));
						return url.substring(url.indexOf("/", url.indexOf(":", offset)));
					} catch (Exception e) { 
						break;
					}
			default:
					break;
		}		
		return "?";		
	}
	
	/**
	 * reads the rtcp ports from the media lines
	 * @param sdpTracks
	 */
	private void parseRtcpPorts(String[] sdpTracks, int offset)
	{						
		// Reads the port of each media line, so "audio 5004 RTP/AVP 0" gives 5004, stored at the
		// track's index.
		for(int i = 1; i < sdpTracks.length; i++) {
			try {
			int pos2 = sdpTracks[i].indexOf("audio") >= 0 ? sdpTracks[i].indexOf("audio ")+6:(sdpTracks[i].indexOf("video ")+6);
			int pos3 = sdpTracks[i].indexOf(" ", pos2);				
			rtcpPorts[i-1] = Integer.valueOf(sdpTracks[i].substring(pos2, pos3).trim());		 
			} catch (Exception rtcpPortParsingFail) { }
		}
	}
							
	/**
	 * Derives a DSMediaType for one SDP media section and hands it to the channel along with the
	 * clock rate and codec parameters. Video reads the codec name from a=rtpmap, the size from
	 * a=framesize or a=cliprect, and the frame rate. Audio reads the codec name, sample rate and
	 * channel count. Returns false only when flag 0x800 removes an audio track.
	 */
	private boolean setupChannel(RTPChannel ch, String md)
	{	
		try {
			String temp;		
			int payload;
			
			if(md.substring(0, 5).equalsIgnoreCase("video") || md.substring(0, 5).equalsIgnoreCase("OTHER")) { //video			
				// The four characters after the space in "a=rtpmap:96 H264/90000" give "H264".
				// Without rtpmap, the static payload type table supplies the name.
				int pos0 = md.indexOf(" ", md.indexOf("a=rtpmap"));
				if(md.indexOf("a=rtpmap") >= 0 && pos0 >= 0) temp = md.substring(pos0+1, pos0+5);
				else temp = fccForPayload(ch.getPayloadType());
				
				DSJUtils.logln(6, "video fcc: "+temp);
				int depth = 0;
				// Names containing "X-" are vendor types mapped by subTypeFromSdp.
				if(temp.toUpperCase().indexOf("X-") < 0) {
					if(temp.equalsIgnoreCase("H263")) {
						payload = DSJUtils.subTypeFromFCC("H263");
						try {
							// "H263-1998" and "H263-2000" keep their suffix, which is later passed
							// to the channel as codec info.
							String check = md.substring(md.indexOf(temp)+4, md.indexOf(temp) + 9);
							if(check.equalsIgnoreCase("-1998") || check.equalsIgnoreCase("-2000")) temp += check; 
						} catch (Exception e) { DSJUtils.logln(e.toString()); }
			
					} else if(temp.equalsIgnoreCase("MPV ")) {
						payload = 44;
						depth = 2;
					} else {
						payload = DSJUtils.subTypeFromFCC(temp);
						depth = 0;
					}		
				} else payload = subTypeFromSdp(0, md.substring(pos0, md.indexOf("\r", pos0)));			
				DSMediaType mediaType = new DSMediaType(0, payload, depth);			
				
				try {
					// The clock rate follows the slash: 90000 in the example above.
					ch.setClockRate(Integer.valueOf(md.substring(md.indexOf("/", pos0)+1, md.indexOf("\r", pos0))));
				} catch (Exception e) { }
				
				int sizeAt;
				if((sizeAt = md.indexOf("a=framesize")) > 0) {
					String sizeDescription = md.substring(md.indexOf(" ", sizeAt)+1, md.indexOf("\r", sizeAt));
					// "a=framesize:96 640-480" gives width 640 and height 480. For a=cliprect, the
					// fourth comma value is taken as width and the third as height.
					mediaType.configureVideoType(Integer.valueOf(sizeDescription.split("-")[0]), Integer.valueOf(sizeDescription.split("-")[1]), -1, -1.0F);
				} else if((sizeAt = md.indexOf("a=cliprect")) > 0) {
					String sizeDescription = md.substring(md.indexOf(":", sizeAt)+1, md.indexOf("\r", sizeAt));
					mediaType.configureVideoType(Integer.valueOf(sizeDescription.split(",")[3]), Integer.valueOf(sizeDescription.split(",")[2]), -1, -1.0F);				
				} 
				int fpsPos;
				// The dsj frameRate option wins over a=framerate.
				if((fpsPos = md.indexOf("a=framerate:")) <= 0 && frameRateOption == null) {
					if((flags & FORCE_SDP_FRAMERATE) != 0) {
						DSJUtils.logln(1, "FORCE_SDP_FRAMERATE - invalid option, no framerate given in sdp");
						flags &= ~FORCE_SDP_FRAMERATE;
					}
				} else {
					try {
						mediaType.setFrameRate(frameRateOption != null ? new Float(frameRateOption).floatValue() : 
							new Float(md.substring(fpsPos+12, md.indexOf("\n", fpsPos))).floatValue());
					} catch (Exception fail) { }
				}
				
				// With fmtp present, options from the flags and the dsj query go to the channel as
				// "_%" entries before the fmtp line itself.
				if(md.indexOf("a=fmtp:") != -1 && (payload != 149) && (payload != DSJUtils.subTypeFromFCC("H263"))) {
					ch.setMediaType(mediaType);	
					int breakWith;
					if((breakWith = md.indexOf("\r", md.indexOf("a=fmtp:"))) < 0) breakWith = md.indexOf("\n", md.indexOf("a=fmtp:"));
					if(breakWith < 0) breakWith = md.length();
					if(videoSubType != null) ch.setSDPCodecInfo("_%subType="+videoSubType);		//force subtype
					if((flags & 0x100000) != 0 && mediaType.getSubType() == DSJUtils.subTypeFromFCC("H264"))	
							ch.setSDPCodecInfo("_%forceInlineSPS=true");
					ch.setSDPCodecInfo(md.substring(md.indexOf("a=fmtp:"), breakWith).trim());	

					if(readUserData && (mediaType.getSubType() == DSJUtils.subTypeFromFCC("MP4V") || mediaType.getSubType() == DSJUtils.subTypeFromFCC("H264"))) 
						ch.setSDPCodecInfo("_%readUserData=true");
					if(blocksizeSet && mediaType.getSubType() == DSJUtils.subTypeFromFCC("H264"))
						ch.setSDPCodecInfo("_%extendedPackets=true");
					if((flags & 0x80000) != 0 && mediaType.getSubType() == DSJUtils.subTypeFromFCC("H264"))
						ch.setSDPCodecInfo("_%ommitSPS=true");						
					if((flags & 0x200000) != 0 && mediaType.getSubType() == DSJUtils.subTypeFromFCC("H264"))
						ch.setSDPCodecInfo("_%passInlineSPS=true");						
				} else if(payload == 149 && inlineSdpData != null) {					
					if(audioSkipped) return true;		
					new DSMediaType(2, 20, -1);
					audioSkipped = true;
				} else {	
					try {
						ch.setMediaType(mediaType);	
					} catch (Exception e) {
						errorCode = -1100;
						closeSource(true);
						throw e;
					}
				}
				
				if(temp.toLowerCase().indexOf("h263-") != -1) ch.setSDPCodecInfo(temp);
				
			} else if(md.substring(0, 5).equalsIgnoreCase("audio")) {
				if((flags & 0x800) != 0) {
					DSJUtils.logln(4, "removing audio track");
					if(channels.contains(ch)) channels.remove(ch);
					ch.close();
					return false;
				}
				
				int pos0 = md.indexOf(" ", md.indexOf("a=rtpmap"));			
				// For payload types below 18, the name comes from the static table rather than
				// from rtpmap.
				if(md.indexOf("a=rtpmap") >= 0 && pos0 >= 0 && ch.getPayloadType() >= 18) 
					 temp = md.substring(pos0+1, md.indexOf("/", pos0));
				else temp = fccForPayload(ch.getPayloadType());
				
				DSJUtils.logln(6, "audio fcc: "+temp);
				payload = -1;
				if(temp.toUpperCase().indexOf("X-") < 0) {
					if(temp.trim().equalsIgnoreCase("MPA"))
						 payload = 80;
					else if(temp.equalsIgnoreCase("mpeg4-generic")) {
						if(md.indexOf("a=fmtp:", pos0) > 0 && md.indexOf("AAC", pos0) > 0) payload = 255;
					} else if(temp.equalsIgnoreCase("mp4a-latm")) {
						if(md.indexOf("a=fmtp:", pos0) > 0) payload = 256;
					} else if(temp.equalsIgnoreCase("AMR")) {
						if(md.indexOf("a=fmtp:", pos0) > 0) payload = 1919770995;
					} else payload = DSJUtils.subTypeFromFCC(temp);
				} else {				
					payload = subTypeFromSdp(1, md.substring(pos0, md.indexOf("\r", pos0)));
				}		
								
				DSMediaType mediaType = new DSMediaType(1, payload, 0);	
				try {
					String rates;
					if(md.indexOf("a=rtpmap:") != -1) {
						// "mpeg4-generic/44100/2" gives 44100 Hz and 2 channels. A missing count
						// means 1 channel, and a rate of 90000 is not used as the sample rate.
						if((rates = md.substring(md.indexOf("/", pos0)+1, md.indexOf("\r", pos0))).split("/").length > 0) {			
							int sampleRate = Integer.valueOf(rates.split("/")[0]).intValue();
							if(sampleRate == 90000) sampleRate = -1;
							mediaType.configureAudioType(sampleRate, -1, (rates.split("/").length > 1) ? Integer.valueOf(rates.split("/")[1]).intValue() : 1, -1);
							if(sampleRate > 0) ch.setClockRate(sampleRate);
						}
					}
				} catch (Exception sdpRate) { 
					DSJUtils.logln(1, "sdpRate - "+sdpRate.toString());
				}

				if(temp.indexOf("G726") != -1 && temp.indexOf("-") != -1) {
					try {
						// "G726-32" gives a bit depth of 32/8 = 4.
						mediaType.setBitDepth((new Integer(temp.substring(temp.indexOf("-")+1).trim())).intValue()/8);
					} catch (Exception ignore) { }
				}

				if(md.indexOf("a=fmtp:") != -1 && payload != 149) {
					ch.setMediaType(mediaType);							
					ch.setSDPCodecInfo(md.substring(md.indexOf("a=fmtp:"), md.indexOf("\r", md.indexOf("a=fmtp:"))));
				} else if(payload == 149 && inlineSdpData != null) {					
					if(audioSkipped) return true;		
					new DSMediaType(2, 20, -1);
					audioSkipped = true;
				} else ch.setMediaType(mediaType);

				// Without fmtp, the channel receives its payload type number as codec info.
				if(md.indexOf("a=fmtp:") < 0){
					ch.setSDPCodecInfo(String.valueOf(ch.getPayloadType()));
					return true;									
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Codec name for static RTP payload types, padded with spaces to four characters. Returns null
	 * for types not listed.
	 */
	private static String fccForPayload(int payloadType)
	{
		String ret = null;
		
		switch(payloadType) {
			case 34:
			case 36: ret = "H263"; break;
			case 32: ret = "MPV "; break;
			case 31: ret = "H261"; break;
			case 0: ret = "PCMU"; break;
			case 3: ret = "GSM "; break;
			case 4: ret = "G723"; break;
			case 8: ret = "PCMA"; break;
			case 9: ret = "G722"; break;
			case 14: ret = "MPA "; break;
			case 18: ret = "G729"; break;
			case 15: ret = "G728"; break;
			case 26: ret = "JPEG"; break;
			case 28: ret = "nv  "; break;
			case 5:
			case 6: 
			case 16:
			case 17: ret = "DVI4"; break;
			case 1: ret = "1016"; break;
			case 7: ret = "LPC "; break;
			case 2: ret = "G721"; break;
			case 33: ret = "MP2T"; break;
			case 10:
			case 11: ret = "L16 "; break;			
			case 12: ret = "QCEL"; break;
			case 13: ret = "CN  "; 
		}		
		return ret;
	}
	
	/**
	 * Maps the codec name between "X-" and "/" to a subtype: Sorenson video to SVQ3, ASF or WMV to
	 * 149, QT or QDM to -2, RealAudio to 270, anything else to 0.
	 */
	private static int subTypeFromSdp(int kind, String fccSection)
	{	
		try {
			int start = fccSection.indexOf("X-")+2;
			int stop = fccSection.indexOf("/");		
			
			String rtpCodecName = fccSection.substring(start, stop);			
			
			if(rtpCodecName.toUpperCase().indexOf("SORENSONVIDEO") != -1 || rtpCodecName.toUpperCase().indexOf("SORENSON-VIDEO") != -1) 
				return DSJUtils.subTypeFromFCC("SVQ3");
			if(rtpCodecName.toUpperCase().indexOf("ASF") != -1 || rtpCodecName.toUpperCase().indexOf("WMV") != -1)
				return kind == 0 ? 149 : 149;
			if(rtpCodecName.toUpperCase().indexOf("QT") != -1 || rtpCodecName.toUpperCase().indexOf("QDM") != -1)
				return kind == 0 ? -2 : -2;
			if(rtpCodecName.toLowerCase().indexOf("realaudio") == -1) return 0;
			return 270;
		} catch (Exception e) { 
			return 0;
		}
	}

	/**
	 * @return decoded inline sdp data object
	 */
	private static byte[] decodeInlineSdp(String sdp)
	{			
		// Decodes the base64 text from after "base64," to the next "m="; returns null if it is
		// absent or cannot be decoded.
		int oPos;
		if((oPos = sdp.indexOf("base64,")) < 0) return null;		
		try {
			String oString = sdp.substring(oPos+7, sdp.indexOf("m=", oPos+7));
			byte[] oData = DSJUtils.base64decode(oString.getBytes());
			return oData;
		} catch (Exception e) { }
		return null;
	}
	
	/**
	 * Returns the first channel with this payload type, or null.
	 */
	private RTPChannel channelByPayload(int payload)
	{		
		for(int i = 0; i < channels.size(); i++) {
			RTPChannel ch;
			if((ch = (RTPChannel)channels.get(i)).getPayloadType() == payload) return ch;		
		}	
		return null;
	}
	
	/**
	 * checkSsrc is passed on to getInterleavedChannel. The SSRC only has to match when both sides
	 * know one and IGNORE_PKT_SSRC is clear.
	 */
	private RTPChannel channelByInterleave(int interleaveNr, int ssrcID, boolean checkSsrc)
	{		
		for(int i = 0; i < channels.size(); i++) {
			RTPChannel ch = (RTPChannel)channels.get(i);
			int nr = ch.getInterleavedChannel(checkSsrc);
			if(nr == interleaveNr) {
				if(ch.getSSRC() == -1 || ssrcID == -1 || ignoreSsrc) {
					return ch;
				} else if((long)ch.getSSRC() == ssrcID) return ch;					
			}
		}				
		return null;		
	}
	
	/**
	 * @param ssrc
	 * @return channelNr or -1
	 */
	private int channelNrBySsrc(long ssrc)
	{
		// Returns the channel number of the first channel with this SSRC, or -1.
		for(int i = 0; i < channels.size(); i++) {
			if(((RTPChannel)channels.get(i)).getSSRC() == ssrc)
				return ((RTPChannel)channels.get(i)).getChannelNr();
		}		
		return -1;
	}
			
	/**
	 * Called when end of stream is detected
	 */
	final void sendEndOfStream()
	{
		// Marks the end on each channel, sends RTCP packet type 203, tears down without waiting
		// and raises event -1. endOfStream lets TcpReceiver return on the next end of stream.
		for(int i = 0; i < channels.size(); i++) {
			((RTPChannel)channels.get(i)).prepareNextPacket(-1, -1, -1, false);
		}			
		sendRtcp(203, false);
		try {
			teardown(false);
		} catch (Exception ignore) { }
		sendEvent(-1);			
		endOfStream = true;
	}	
	
	/**
	 * On plain sockets the handler sends the report itself, and errors are ignored. Over the
	 * tunnel, messages are base64 encoded onto the POST connection: one per channel when reference
	 * is false, otherwise one channel per call in turn, so with 2 channels successive calls use 0,
	 * 1, 0.
	 */
	private void sendRtcp(int packetType, boolean reference) 
	{
		if(httpTunnel == false) {
			try {
				rtcpHandler.sendRTCP(packetType, reference);
			} catch(Exception ignore) { }		
		}  else {
			if(reference == false) {
				for(int i = 0; i < channels.size(); i++) {
					byte[] data = rtcpHandler.createRTCPMessage(i, packetType);
					try {
						tunnelOutput.write(DSJUtils.base64encode(data));
						tunnelOutput.flush();
					} catch(Exception tunnelFail) { tunnelFail.printStackTrace(); }
				}
			} else {
				byte[] data = rtcpHandler.createRTCPMessage(rtcpRoundRobin++%channels.size(), packetType);
				try {
					tunnelOutput.write(DSJUtils.base64encode(data));
					tunnelOutput.flush();
				} catch(Exception tunnelFail) { tunnelFail.printStackTrace(); }
			}
		}
	}
	
	private void notifyChannelFailure2(int cause)
	{
		notifyChannelFailure(2, -1, cause, "RTSPSource: no usable channel in session description");
	}
	
	/**
	 * Creates a compressed source filter in the graph for a channel's media type. It waits up to 2
	 * s for a graph and creates a bare one if none appears. Each call increments builtChannels,
	 * which createGraph waits on.
	 */
	public CompressedJavaSource createSourceFilter(int trackNr, DSMediaType mediaType)	
	{
		if(!httpTunnel && streamState != 5) {
			postEvent(5, -150);
		}
		long to = System.currentTimeMillis();
		while(graph == null && System.currentTimeMillis() - to < 2000) {
			try { Thread.currentThread().sleep(100); } catch (Exception ignore) { }
		}
		if(graph == null) graph = DSGraph.createFilterGraph(0, null);
		
		DSJUtils.logln(3, "creating source filter for: " + mediaType.toString());	
		
		int flags = 0;
		// Live sessions with flag bit 1 use filter flags 130. Otherwise the filter gets 2 plus the
		// caller's bits 8 to 15.
		if(live && ((this.flags & 1) != 0)) flags = 130;
		else flags = (2 | (this.flags & 0xFF00));			
		CompressedJavaSource filter = graph.insertCompressedSourceFilter(flags, mediaType, this); 
		builtChannels++;
		return filter;
	}
	
	/**
	 * after filter creation, returns all created source filters
	 * @return
	 */
	public CompressedJavaSource[] getSourceFilters()
	{
		return filters;
	}
	
	public DSMediaType[] getMediaTypes()
	{
		// One entry per channel, which is null where a channel has no media type.
		DSMediaType[] stypes = new DSMediaType[channels.size()];
		for(int i = 0; i < stypes.length; i++) {
			stypes[i] = ((RTPChannel)channels.get(i)).getMediaType();
		}
		return stypes;
	}
	
	/**
	 * Indicates a problem within a media track. Closes the channel for contexts
	 * from 2 on and the whole source when no channel is left.
	 * @param problemContext constant indicating general context
	 * @param channelNumber (if applicable)
	 * @param problemType (if applicable)
	 * @param problemDescription (String)
	 */
	public void notifyChannelFailure(int problemContext, int channelNumber, int problemType, String problemDescription)
	{		
		DSJUtils.logln(3, problemDescription);	
		dispatchEvent(new String[] {
				String.valueOf(getID()), 
				String.valueOf(channelNumber), 
				String.valueOf(problemType), problemDescription}, 152);	
		// Contexts 0 and 1 only report the problem.
		if(problemContext < 2) return;
		
		try { ((RTPChannel)channels.get(channelNumber)).close(); } catch (Exception e) { }
		numChannels--; 
		// A negative channel number closes the source at once. Otherwise it closes when the
		// counted channels reach zero.
		if(numChannels == 0 || channelNumber < 0) {		
			closeSource(true);
			try { graph.dispose(); } catch (Exception e) { }
			DSJUtils.logln(-1, problemDescription);
		}
	}	
	
	/**
	 * Parse a sdp that was loaded or received directly and start streaming.
	 * 
	 * @param sdp
	 */
	private void parseInlineSdp(String sdp)
	{
		// Streams from an SDP without RTSP. It takes the session c= address and TTL plus each
		// section's address and port, builds a channel for each kept audio or video section, and
		// calls startStreaming to open the UDP or multicast sockets. Sections on port 0, and audio
		// when flag 0x800 is set, are dropped. Errors are only printed, so callers check playing.
		try {			
			isSdp = true;
			localPort = defaultLocalPort;
			int pos = sdp.indexOf("c=IN IP4 ")+9;
			serverHost = sdp.substring(pos, sdp.indexOf("\n", pos)).trim();
			if(serverHost.indexOf("/") != -1) {
				ttlString = serverHost.substring(serverHost.indexOf("/")+1);
				serverHost = serverHost.substring(0, serverHost.indexOf("/"));
			}
			
			String trackInfos = sdp.substring(sdp.indexOf("m=")+2);			
			String[] tracks	= trackInfos.split("m=");
			// Two port entries per section, RTP and RTCP, filled only for multicast.
			serverPorts = new int[tracks.length<<1];			
			
			if(serverHost != null && serverHost.split("/").length == 3) {
				int addressCount = Integer.parseInt(serverHost.split("/")[2]);
				// addresses are derived by incrementing the last octet of the base address
				if(addressCount < 0 || addressCount > 255) throw new DSJException("sdp, invalid address count: "+addressCount, -1);
				serverAddresses = new String[addressCount];
				multicastTtls = new int[serverAddresses.length];
				InetAddress addr = InetAddress.getByName(serverHost.split("/")[0]);
				byte[] intAddr = addr.getAddress();
				for(int i = 0; i < serverAddresses.length; i++) {
					intAddr[3]++;
					serverAddresses[i] = InetAddress.getByAddress(intAddr).getHostAddress();
					multicastTtls[i] = Integer.parseInt(serverHost.split("/")[1]);
				}
			} else {
				serverAddresses = new String[tracks.length];
				multicastTtls = new int[tracks.length];
			}
			try {serverInfo = sdp.substring(sdp.toLowerCase().indexOf("s=")+2, sdp.toLowerCase().indexOf("\r", sdp.toLowerCase().indexOf("s="))); } catch (Exception e) { }
			
			parseRange(sdp);
			
			mediaPorts = new int[tracks.length];
			for(int i = 0; i < tracks.length; i++) {
				if(tracks[i].indexOf("audio") >= 0 || tracks[i].indexOf("video ") >= 0) {
					numChannels++;
		
					// A section's own c= line overrides the session address and TTL for that
					// track.
					if(tracks[i].indexOf("c=IN IP4 ") != -1) {								//get targeted IP / ttl
						int ipStart = tracks[i].indexOf("c=IN IP4 ")+9;
						int breakWith = tracks[i].indexOf("\n", ipStart);							
						serverAddresses[i] = tracks[i].substring(ipStart, breakWith).trim();
						if(serverAddresses[i].indexOf("/") != -1) {
							ttlString = serverAddresses[i].substring(serverAddresses[i].indexOf("/"));
							try { multicastTtls[i] = Integer.parseInt(ttlString.split("/")[1]); } catch (Exception e) { }
							serverAddresses[i] = serverAddresses[i].substring(0, serverAddresses[i].indexOf("/"));
						}
					} else if(serverHost != null) {
						serverAddresses[i] = serverHost;	
						try { multicastTtls[i] = Integer.valueOf(ttlString);	} catch (Exception e) { }																							
					}
					
					boolean isAudio = tracks[i].indexOf("audio") >= 0;
					int pos2 = isAudio ? tracks[i].indexOf("audio ")+6:(tracks[i].indexOf("video ")+6);
					int pos3 = tracks[i].indexOf(" ", pos2);				
					// "video 5004 RTP/AVP 96" gives media port 5004.
					mediaPorts[i] = Integer.valueOf(tracks[i].substring(pos2, pos3));						
					if(mediaPorts[i] != 0 && (!isAudio || (flags & 0x800) == 0)) {
						if(DSJUtils.isMulticast(serverHost)) serverPorts[i << 1] = mediaPorts[i];
						
						int payload;
						// The payload type comes from a=fmtp, or else from the last token of the
						// m= line.
						if(tracks[i].indexOf("a=fmtp:") != -1) {
							int fmtpStart = tracks[i].indexOf("a=fmtp:")+7;	
							int breakWith = tracks[i].indexOf(" ", fmtpStart);
							payload = new Integer(tracks[i].substring(fmtpStart, breakWith));
						} else {
							String transportLine = tracks[i].split(lineEnd)[0];
							payload = Integer.parseInt(transportLine.substring(transportLine.lastIndexOf(" ")+1).trim());		
						}	
						
						RTPChannel ch = new RTPChannel(this, String.valueOf(i), payload, channels.size(), flags);				
						if(setupChannel(ch, tracks[i])) channels.addElement(ch);							
					} else {
						if(mediaPorts[i] == 0) DSJUtils.logln(4, "port is 0, removing track");
						else DSJUtils.logln(4, "removing audio track");
						// Dropping a track keeps the entries before it. Later slots are cleared
						// and then refilled as the following sections are processed.
						numChannels--;
						String[] oldAddresses = new String[serverAddresses.length];
						System.arraycopy(serverAddresses, 0, oldAddresses, 0, i);
						serverAddresses = new String[oldAddresses.length];
						System.arraycopy(oldAddresses, 0, serverAddresses, 0, i);
						
						try {
							int[] ttls = new int[multicastTtls.length];
							System.arraycopy(multicastTtls, 0, ttls, 0, i);
							multicastTtls = new int[ttls.length];
							System.arraycopy(ttls, 0, multicastTtls, 0, i);
						} catch(Exception oldSdp) { }
						
						int[] oldPorts = new int[serverPorts.length];
						System.arraycopy(serverPorts, 0, oldPorts, 0, i << 1);
						serverPorts = new int[oldPorts.length];
						System.arraycopy(oldPorts, 0, serverPorts, 0, i << 1);
					}
				}
			}
			// Marks the session as set up and described, so startStreaming skips negotiation.
			setupComplete = true;
			described = true;	
			startStreaming();
		} catch (Exception e) { e.printStackTrace(); }
	}

	private void computeFrameTimes()
	{
		int shortestFrameTime = Integer.MAX_VALUE;
		for(int i = 0; i < channels.size(); i++) {
			RTPChannel ch;
			if((ch = (RTPChannel)channels.get(i)).getMediaType().getFrameTime() < shortestFrameTime)
				shortestFrameTime = ch.getMediaType().getFrameTime();
		}
		// Setting frameTimesKnown stops TcpReceiver from calling this again.
		frameTimesKnown = true;
	}

	/**
	 * Sends PLAY with a Range start and tells each channel the new position, pausing the RTCP
	 * handler meanwhile.
	 */
	private void seekTo(int millis) throws IOException
	{
		requestPhase = 10;
		if(rtcpHandler != null) rtcpHandler.pauseExecution(true);
		requestBuffer = buildRequest("PLAY "+(controlUrl != null ? controlUrl : sourceUrl));
		requestBuffer += lineEnd+"Session: "+sessionIds[0];
		// The start is written with three decimals: 12500 ms becomes "12.500" and 3000 ms becomes
		// "3.000".
		String start = String.valueOf(millis / 1000.0F);
		if(start.substring(start.indexOf(".")+1).length() == 1) start += "00";
		else if(start.substring(start.indexOf(".")+1).length() == 2) start += "0";
		requestBuffer += lineEnd+"Range: npt="+start+"-";
		requestBuffer += lineEnd+userAgentHeader;
		if(authSent) {
			requestBuffer += buildAuthHeader("PLAY");
		}
		if(httpTunnel == false) {
			try {
				request(requestBuffer, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				tunnelOutput.write(DSJUtils.base64encode(requestBuffer.getBytes()));
				tunnelOutput.flush();
			} catch (Exception ignore) { }
		}
		for(int i = 0; i < channels.size(); i++) {
			((RTPChannel)channels.get(i)).seekTo(millis);
		}
		if(rtcpHandler != null) rtcpHandler.pauseExecution(false);
	}
}

package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.util.BitstreamParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Handles RTCP for a set of streams in one of four modes: UDP unicast, multicast (optionally with
 * unicast feedback), interleaved over a TCP socket, or tunnelled, where packets are only built by
 * createRTCPMessage and never sent here.
 */
public class RTCPHandler
{

	/**
	 * Index 0 is empty so a received SDES item id of 1 to 8 can index this array directly.
	 */
	private String[] sdesItemNames = new String[] {"", "CNAME", "NAME", "EMAIL", "PHONE", "LOC", "TOOL", "NOTE", "PRIV"};

	private InetAddress[] addresses;
	private InetAddress interfaceAddress;
	private int[] ttls;
	private RtcpChannelThread[] channelThreads;
	private boolean channelsCreated;
	
	private boolean interleaved, tunnelled, multicast, loopbackOnly;
	private boolean running, unicastFeedback;
	private boolean closed = false;
	private Socket interleavedSocket;

	private boolean sendPending;
	private String feedbackAddress;
	private int sendIndex;
	
	private boolean failed, paused;

	private Vector sdesItems;

	/**
	 * Constructor for unicast, resolving the host part of the given URL.
	 * <p>The {@link #createRTCPChannels} method needs to be called
	 * before actual use.
	 * 
	 * @param hostname URL containing the host
	 */
	public RTCPHandler(String hostname)
	{
		int idx = -1;
		
		if( (idx = hostname.indexOf("/", 8)) < 0 || (hostname.indexOf(":", 8) != -1 && hostname.indexOf(":", 8) < idx) )
			idx = hostname.indexOf(":", 8);
		// Without '/' or ':', the host runs to the end of the string.
		if(idx < 0) idx = hostname.length();
		if(idx < 0) throw new DSJException("invalid hostname", -1);		
		
		try {
			 addresses = InetAddress.getAllByName(hostname.substring(7, idx));
		} catch(Exception e) { DSJUtils.logln(1, e.toString()); }

		BitstreamParser.createForType(32);
		DSJUtils.logln(4, "created RTCPHandler");
	}

	/**
	 * Constructor for multicast. RTCPHandler is bound to the
	 * specified multicast address(es).
	 * 
	 * @param addresses
	 * @param ttls TTLs for specified addresses
	 * @param localAddr interface to use, may be null
	 * @param srcs unicast feedback address(es), may be null
	 */
	public RTCPHandler(InetAddress[] addresses, int[] ttls, InetAddress localAddr, String[] srcs)
	{
		this.addresses = addresses;
		this.interfaceAddress = localAddr;
		this.multicast = true;
		unicastFeedback = srcs != null;
		feedbackAddress = srcs == null ? null : srcs[0];
		
		this.ttls = ttls;
		
		if(this.ttls != null)
		{
			int sum = 0;
			for(int i = 0; i < ttls.length; i++)
				sum += ttls[i];
			// A TTL sum of zero or less makes sendRTCP return at once and keeps close from sending
			// BYE.
			loopbackOnly = sum <= 0;
		}
		BitstreamParser.createForType(32);
		
		if(!unicastFeedback) {
			DSJUtils.logln(4, "created multicast RTCPHandler");
			return;
		}
		
		DSJUtils.logln(4, "created multicast RTCPHandler with unicast feedback");		
	}
	
	/**
	 * Constructor resolving the host of the given string.
	 * <p>{@link #createRTCPChannels} still needs to be called.<br>
	 * 
	 * @param hostname
	 * @param unicast if true, the host starts at the beginning of the string
	 */
	public RTCPHandler(String hostname, boolean unicast)
	{
		int idx = -1;
		Exception ex;
		
		// With unicast true the host is taken from index 0, and the separator search starts there
		// too.
		int from = unicast ? 0 : 8;
		if( (idx = hostname.indexOf("/", from)) < 0 || (hostname.indexOf(":", from) != -1 && hostname.indexOf(":", from) < idx) )
			idx = hostname.indexOf(":", from);
		// A unicast host without '/' or ':' runs to the end of the string.
		if(idx < 0 && unicast) idx = hostname.length();

		if(idx < 0) throw new DSJException("invalid hostname", -1);
		
		try {
			 addresses = InetAddress.getAllByName(hostname.substring(unicast ? 0 : 7, idx));
		} catch(Exception e) { (ex = e).printStackTrace();	}
		BitstreamParser.createForType(32);
	}

	/**
	 * Constructor for INTERLEAVED or tunnelled transfer.
	 * 
	 * @param rtcpChNums
	 * @param rtpChannels
	 * @param socket interleaving socket, null for tunnelled mode
	 */
	public RTCPHandler(int[] rtcpChNums, RTPChannel[] rtpChannels, Socket socket)
	{
		BitstreamParser.createForType(32);
		channelThreads = new RtcpChannelThread[rtcpChNums.length];
		interleaved = true;
		tunnelled = socket == null;
		for(int i = 0; i < rtcpChNums.length; i++)
		{
			// Interleaved channels get no socket, so they are never started as threads and are fed
			// through prepareNextPacket and read.
			channelThreads[i] = new RtcpChannelThread(null, rtcpChNums[i], rtpChannels[i], i, null, -1);
		}
		
		if(socket != null)
		{
			interleavedSocket = socket;

			try {
				interleavedSocket.getOutputStream();
			} catch(Exception e) {}
			
			DSJUtils.logln(4, "created RTCPHandler for interleaved mode. Local address: " + interleavedSocket.getLocalAddress() + ":" + interleavedSocket.getLocalPort());
		}
		else
			DSJUtils.logln(4, "created RTCPHandler for tunnelled mode");
	}
	
	
	/**
	 * Create one RTCP socket and channel thread per stream.
	 * 
	 * @param audio local base port
	 * @param rtpChannels remote ports
	 * @param rtcpFallbackStreams feedback ports, may be null
	 * @param rtpFallbackStreams RTPChannels to relate to the RTCP channels
	 * @return true on success
	 */
	public boolean createRTCPChannels(int audio, int[] rtpChannels, int[] rtcpFallbackStreams, RTPChannel[] rtpFallbackStreams)
	{
		// channelsCreated is set by the first channel thread that receives a socket, so a repeated
		// call creates nothing.
		if(channelsCreated) return true;
		
 		DatagramSocket so;
 		// rtpChannels holds port pairs, and the odd entries are RTCP ports. With audio 5000,
 		// channel 1 binds local port 5003 and connects to rtpChannels[3].
 		int ln = rtcpFallbackStreams != null ? rtcpFallbackStreams.length : rtpChannels.length / 2;
 		Exception ex;
 		channelThreads = new RtcpChannelThread[ln];
 		
 		try
 		{
 			for(int i = 0; i < ln; i++)
 			{
 				so = null;
 				if(!multicast)
 				{
					if(DSEnvironment.getOSVersion() < 7)
						so = new DatagramSocket(audio + ((i << 1) + 1));
					else
						so = new DatagramSocket(audio + ((i << 1) + 1), InetAddress.getLocalHost());
						
                	// Connecting limits received datagrams to the server's RTCP port.
                	so.connect(addresses[0], rtpChannels[(i << 1) + 1]);
                }
                else
                {
                	// The multicast socket binds the group's RTCP port and joins addresses[i], so
                	// addresses, ttls and rtpFallbackStreams need one entry per channel.
                	so = new MulticastSocket(rtpChannels[(i << 1) + 1]);
                	if(interfaceAddress != null)
                		((MulticastSocket)so).setInterface(interfaceAddress);
                	((MulticastSocket)so).joinGroup(addresses[i]);
                	if(this.ttls != null)
                		((MulticastSocket)so).setTimeToLive(ttls[i]);
                }
                DSJUtils.logln(4, "created rtcp socket: " + so.getLocalSocketAddress() + " " + (multicast ? "" : so.getRemoteSocketAddress().toString()));
				// An exception here sets failed, which makes receiveByte drop all input. Threads
				// started for earlier channels keep running.
				RtcpChannelThread ch = new RtcpChannelThread(so, rtpChannels[(i << 1) + 1], rtpFallbackStreams[i], i, feedbackAddress, (rtcpFallbackStreams != null ? rtcpFallbackStreams[i] : -1));
				channelThreads[i] = ch;
				ch.start();
			}
		}
 		catch(Exception e) 
 		{ 		
 			(ex = e).printStackTrace();	
 			DSJUtils.logln(1, "failed to create RTCPChannels: " + ex.toString());
 			failed = true;
 			return false;
 		}
 		
		return true;
	}
	
	/**
	 * Associate a new set of RTPChannels to the current RTCPChannels.
	 * 
	 * @param channels RTPChannels to relate to current RTCPChannels
	 */
	public void setRTPChannels(RTPChannel[] channels)
	{
		try
		{
			for(int i = 0; i < channelThreads.length; i++)
				channelThreads[i].setRtpChannel(channels[i]);
		}
		catch(Exception e) { DSJUtils.logln("RTCP, setRTPChannels " + e.toString()); }
	}

	/**
	 * Send RTCP packet.
	 * <p>Nothing is sent in tunnelled mode, while paused via {@link #pauseExecution(boolean)}
	 * or when all TTLs are zero.</p> 
	 * @param type RTCP packet type
	 * @param isPlaying if true, only the next channel in turn sends
	 */
	public void sendRTCP(int type, boolean isPlaying)
	{

		// Tunnelled mode never sends here; callers fetch packets through createRTCPMessage
		// instead.
		if(tunnelled || paused || loopbackOnly) return;
		
		if(isPlaying)
		{
			// While playing, each call sends on a single channel, rotating through them.
			try	{ channelThreads[sendIndex++ % channelThreads.length].sendRtcpPacket(type); }
			catch(Exception e) {}
			return;
		}
		
		for(int i = 0; i < channelThreads.length; i++)
		{	try	{ channelThreads[i].sendRtcpPacket(type); }
			catch(Exception e) {}			
		}
	}

	/**
	 * Create an RTCP message suitable e.g. for sending via a tunnel.
	 * <p>The messages' payload will be of the specified type.</p>
	 * 
	 * @param idx 
	 * @param type
	 * 
	 * @return RTCP data token
	 */
	public byte[] createRTCPMessage(int idx, int type)
	{
		return channelThreads[idx].buildPacket(type);
	}
	
	/**
	 * Pause execution.
	 * 
	 * @param state
	 */
	public void pauseExecution(boolean state)
	{ paused = state; }
	
	/**
	 * Prepare reception of packet with specified length.
	 * <p>Indicates the start of the next packet read via {@link #read(int, byte)}
	 * for a given channel.</p> 
	 * 
	 * @param channel
	 * @param length
	 */
	public void prepareNextPacket(int channel, int length)
	{ channelThreads[channel].startPacket(length); }
	
	/**
	 * Read RTCP stream byte-wise.
	 * <p>Call {@link #prepareNextPacket(int, int)} first.</p>
	 * 
	 * @param channel
	 * @param data
	 */
	public void read(int channel, byte data)
	{ channelThreads[channel].receiveByte(data); }
	
	/**
	 * Close RTCPHandler.
	 */
	public void close()
	{
		try
		{
			// BYE goes out on every channel before the sockets close. running is shared, so
			// clearing it ends every thread's loop, and closing the sockets unblocks their receive
			// calls.
			if(!loopbackOnly)
				sendRTCP(203, false);
			running = false;
			for(int i = 0; i < channelThreads.length; i++)
				channelThreads[i].close();
		} catch(Exception e) {}
	}
	
	//----------- threads -----------
	
	/**
	 * Sends and parses RTCP for one stream.
	 * <p>When running as a thread, it listens for incoming RTCP packets
	 * on its datagram socket.</p> 
	 */
	private final class RtcpChannelThread extends Thread
	{
		private DatagramSocket rtcpSocket, feedbackSocket;
		private DatagramPacket sendPacket, receivePacket;
		private RTPChannel rtpChannel;
		
		private int packetLength, bufferPos;
		private byte[] buffer = new byte[128];
		private int channelNumber, index;
		/**
		 * A random non-negative SSRC for this channel.
		 */
		private int ssrc = (int)(Math.random() * Integer.MAX_VALUE);
		private int remoteSsrc, pendingType = -1;
		private long lastSrNtp, lastReportTime;

		private RtcpChannelThread(DatagramSocket ds, int channel, final RTPChannel rtpChannel, int idx, String feedbackAddress, int feedbackPort)
		{
			this.index = idx;
			if(isInterleaved()) this.channelNumber = channel;
			
			if(ds != null)
			{
				rtcpSocket = ds;
				try
				{
					receivePacket = new DatagramPacket(new byte[1500], 1500);
					channelsCreated = true;
		 			byte[] b = new byte[128];
	 				if(feedbackAddress == null)
	 					sendPacket = new DatagramPacket(b, 0, b.length, RTCPHandler.this.multicast ? RTCPHandler.this.addresses[idx] : RTCPHandler.this.addresses[0], channel);
	 				else
					{
	 					try {
	 						feedbackSocket = new DatagramSocket();
	 						feedbackSocket.connect(InetAddress.getByName(feedbackAddress), feedbackPort);
	 						
	 						sendPacket = new DatagramPacket(b, 0, b.length, InetAddress.getByName(feedbackAddress), feedbackPort);
	 						DSJUtils.logln(4, "feedback socket created: " + feedbackSocket.getLocalSocketAddress() + " " + feedbackSocket.getRemoteSocketAddress());
	 					} catch(Exception e) {}
					}
				}
				catch(Exception e) { }
		 		setRunning(true);
			}
	 		this.rtpChannel = rtpChannel;
		}
		
		/**
		 * Assign an RTPChannel to this RTCP channel.
		 * 
		 * @param channel RTPChannel to relate to this RTCP channel
		 * @see #setRTPChannels(RTPChannel[])
		 */
		final void setRtpChannel(RTPChannel channel)
		{ this.rtpChannel = channel; }
		
		/**
		 * Close socket(s).
		 */
		final void close()
		{
			if(rtcpSocket == null) return;
			try {
				rtcpSocket.close();
			} catch(Exception e) { if(e.toString().indexOf("Socket is closed") == -1) e.printStackTrace(); }
			if(feedbackSocket == null) return;
			try {
				feedbackSocket.close();
			} catch(Exception e) {} 
		}

		/**
		 * Send RTCP packet.
		 * <p>Until a remote SSRC is known, the first request is kept and sent
		 * after the next received packet.</p>
		 * 
		 * @param type RTCP packet type
		 */
		public final void sendRtcpPacket(int type)
		{
			// Before any remote SSRC is known, only the first request is kept. parseCompound sends
			// it after the next received packet.
			if(remoteSsrc == 0 && pendingType < 0 && !isLoopbackOnly())
			{ pendingType = type; return; }
			
			if(isInterleaved())
			{
				try
				{
					// Interleaved sends happen only once per received compound, because
					// parseCompound sets sendPending, or while no remote SSRC is known.
					if(isSendPending() || remoteSsrc == 0)
					{
						DSJUtils.logln(7, "send RTCP interleaved,  type " + type + " to " + getInterleavedSocket().getRemoteSocketAddress());
						byte[] b = buildPacket(type);

						// The '$' byte starts the interleaved frame. buildPacket already prepended
						// the channel byte and a 16-bit length of which only the low byte is
						// written.
						getInterleavedSocket().getOutputStream().write(new byte[] {'$'});
						getInterleavedSocket().getOutputStream().write(b);
						DSJUtils.dump(7, b, 0, b.length);
						setSendPending(false);
					}
				} catch(Exception e) { DSJUtils.logln("sendRTCP " + e.toString()); }
				return;
			}
			if(rtcpSocket == null) return;
			try
			{
				DSJUtils.logln(7, "send RTCP type " + type + " to " + rtcpSocket.getRemoteSocketAddress());
				sendPacket.setData(buildPacket(type));
				DSJUtils.dump(7, sendPacket.getData(), 0, sendPacket.getData().length);
				if(feedbackSocket == null)
					rtcpSocket.send(sendPacket);
				else
				{			
					feedbackSocket.send(sendPacket); 
				}
			}
			catch(Exception e)
			{
				Exception ex = e;
				if(ex.toString().indexOf("Socket is closed") == -1 && ex.toString().indexOf("Socket operation on nonsocket") == -1)	
					DSJUtils.logErr(ex, null);
			}
		}
		
		/**
		 * Create RTCP packet.
		 * 
		 * @param type RTCP packet type
		 * @return RTCP packet or compound, null for unknown types
		 */
		private byte[] buildPacket(final int type)
		{
			byte[] packet = null;
			try {
			
			switch(type)
			{
			case 201://receiver report
			{
				// Without a remote SSRC this is an empty receiver report: count 0, length 1 (2
				// words minus 1), own SSRC. Otherwise it is count 1, length 7 (8 words minus 1)
				// with one report block.
				byte[] b = new byte[remoteSsrc == 0 ? 8 : 32];
				b[0] = remoteSsrc == 0 ? (byte)0x80 : (byte)0x81; 
				b[1] = (byte)201;
				b[3] = (byte)(remoteSsrc == 0 ? 1 : 7);
				
				if(remoteSsrc != 0)
					b = writeReportBlock(b, 4);
				else
					DSJUtils.writeInt(ssrc, b, 4);
			
				byte[] head = b;
				b = buildSdesPacket();
				// A receiver report is always followed by SDES to form a compound. Interleaved
				// packets reserve 3 leading bytes for channel and length.
				packet = new byte[head.length + b.length + (isInterleaved() ? 3 : 0)];
				if(isInterleaved())
				{
					packet[0] = (byte)channelNumber;
					packet[2] = (byte)(packet.length - 3);
 				}
				System.arraycopy(head, 0, packet, isInterleaved() ? 3 : 0, head.length);
				System.arraycopy(b, 0, packet, head.length + (isInterleaved() ? 3 : 0), b.length);			
				break;
			}
			case 202://SDES
			{
				byte[] b = buildSdesPacket();
				packet = new byte[b.length + (isInterleaved() ? 3 : 0)];
				if(isInterleaved())
				{
					packet[0] = (byte)channelNumber;
					packet[2] = (byte)(packet.length - 3);
 				}
				System.arraycopy(b, 0, packet, isInterleaved() ? 3 : 0, b.length);
				break;
			}
			case 203: //BYE
			{
				// BYE is 8 bytes: source count 1, length 1, own SSRC.
				packet = new byte[isInterleaved() ? 11 : 8];
				if(isInterleaved())
				{
					packet[0] = (byte)channelNumber;
					packet[2] = (byte)(packet.length - 3);
 				}
				int off = isInterleaved() ? 3 : 0;
				packet[off] = (byte)0x81;
				packet[off+1] = (byte)203;
				packet[off+3] = 1;
				DSJUtils.writeInt(ssrc, packet, off + 4);
				break;
			}
			}
			}
			catch(Exception e) { DSJUtils.logErr(e, null); }
			return packet;
		}

		/**
		 * Write SSRCs and <code>ReportBlock</code> into the buffer.
		 * 
		 * @param buffer
		 * @param idx start index for the <code>ReportBlock</code>
		 * @return the filled buffer
		 */
		private byte[] writeReportBlock(final byte[] buffer, int idx)
		{
			Object o = null;
			long[] stats;
			// Without an RTPChannel all statistics are written as zero.
			try {
				stats = rtpChannel.getTimingStats();
			} catch(NullPointerException e) { stats = new long[7]; }

			// Only this group of bytes depends on idx. The loop below uses fixed offsets: 4 own
			// SSRC, 8 remote SSRC, 16 stats[3] with stats[4] in the upper 16 bits, 20 stats[5], 24
			// last SR, 28 delay since last SR.
			buffer[idx+8] = (byte)(stats[1]);
			buffer[idx+9] = stats[0]<0 ? (byte)0x00 : (byte)((stats[0] >> 16) & 0xff);
			buffer[idx+10] = stats[0]<0 ? (byte)0x00 : (byte)((stats[0] >> 8) & 0xff);
			buffer[idx+11] = stats[0]<0 ? (byte)0x00 : (byte)(stats[0] & 0xff);
			
			float a;
			for(int i = 0, bi=3; i < 4; i++, bi--)
			{
				buffer[i + 4] = (byte)(ssrc >> (bi << 3));
				buffer[i + 8] = (byte)(remoteSsrc >> (bi << 3));
				buffer[i + 16] = (byte)(((stats[3] | (stats[4] << 16)) >> (bi << 3)) & 0xff);
				buffer[i + 20] = (byte)((stats[5] >> (bi << 3)) & 0xff);
				buffer[i + 24] = (byte)((lastSrNtp >> (bi << 3)) & 0xff);
				// The delay is written in units of 1/65536 second. For example, 1500 ms gives 1.5
				// * 65536 = 98304.
				buffer[i + 28] = (byte)((int)((a = (int)(System.currentTimeMillis() - lastReportTime) / 1000f) * 65536f) >> (bi << 3));
			}
			return buffer;
		}
		
		/**
		 * Create SDES packet carrying the local host name as CNAME.
		 * 
		 * @return SDES packet, null on failure
		 */
		private byte[] buildSdesPacket()
		{
			byte[] b;
			try {
				String name = InetAddress.getLocalHost().getHostName();
				// The fixed part is 4 header bytes, 4 SSRC bytes, item id and item length. The
				// trailing 1 is the null item that ends the chunk.
				int len = 4 + 2 + 2 + 2 + name.length() + 1;
				// Padding always adds 1 to 4 bytes. A 5-character name gives 16 bytes padded to
				// 20, with a length field of 4.
				b = new byte[len + (4 - (len%4))];
				b[0] = (byte)0x81;
				b[1] = (byte)202;
				b[3] = (byte)((b.length/4)-1);
				DSJUtils.writeInt(ssrc, b, 4);
				b[8] = 1; //CNAME
				b[9] = (byte)name.length();
				for(int i = 0; i < name.length(); i++)
					b[i + 10] = name.getBytes()[i];
			} catch(Exception e) { return null; }
			return b;
		}

		
		/**
		 * Prepare for receiving a packet.
		 * 
		 * @param length packet length from the interleaved header
		 */
		public final void startPacket(int length)
		{ packetLength = length; bufferPos = 0; }

		
		/**
		 * Receive one byte of RTCP data.
		 * 
		 * @param data
		 */
		public final void receiveByte(byte data)
		{
			if(isFailed()) return;
			
			// Bytes are stored until one short of packetLength, and the final byte triggers
			// parsing. An index past the 128-byte buffer is caught and the byte dropped.
			if(bufferPos < packetLength - 1)
				try { buffer[bufferPos++] = data; } catch(Exception e) { return; }

			else
			{
				parseCompound(buffer, 0);
			}
		}
		

		/**
		 * Parse received RTCP compound.
		 * 
		 * @param data
		 * @param offset
		 */
		private synchronized void parseCompound(byte[] data, int offset)
		{
			final int end = Math.min(packetLength, data.length);
			DSJUtils.dump(7, "idx: " + index + ", received RTCP: ", data, 0, end);
			
			// The offset argument is ignored, and parsing always starts at 0.
			offset = 0;
			// A received compound allows the next interleaved send.
			setSendPending(true);
			
			if(getSdesItems() == null)
				setSdesItems(new Vector());
			else 
				getSdesItems().removeAllElements();
				
			while(offset + 4 <= end)
			{
				offset++;
				final int type = data[offset++] & 0xff;
				// The first header byte (version and count) is skipped. start then points past the
				// 4-byte header, so the body is length * 4 bytes.
				final int length = (data[offset++] & 0xff) << 8 | data[offset++] & 0xff; //length in 32bit words -1
				final int start = offset;
				
				if(start + (length << 2) > end)
					break;
				
				switch(type)
				{
				case 200:
				{
					// A sender report needs 6 body words: SSRC, two NTP words, RTP time, packet
					// count and octet count. Report blocks after them are skipped.
					if(length < 6)
					{
						offset = start + (length << 2);
						continue;
					}
					int sr = 0;
					for(int i = 0, bi=3; i < 4; i++, bi--)
						sr |= (data[offset++] & 0xff) << (bi << 3);
					remoteSsrc = sr;
					
					long tmsw = 0, tlsw = 0;
					for(int i = 0, bi=3; i < 4; i++, bi--)
						tmsw |= (long)(data[offset++] & 0xff) << (bi << 3);
					for(int i = 0, bi=3; i < 4; i++, bi--)
						tlsw |= (long)(data[offset++] & 0xff) << (bi << 3);
					
					// Keeps the middle 32 bits of the NTP time for the LSR field. For example,
					// 0x00012345 and 0xABCD0000 give 0x2345ABCD.
					lastSrNtp = (tmsw & 0xffff) << 16 | (tlsw >> 16);
					lastReportTime = System.currentTimeMillis();
					
					long rtpt = 0;
					for(int i = 0, bi=3; i < 4; i++, bi--)
						rtpt |= (long)(data[offset++] & 0xff) << (bi << 3);
					
					int pc = 0;
					for(int i = 0, bi=3; i < 4; i++, bi--)
						pc |= (data[offset++] & 0xff) << (bi << 3);
					
					int oc = 0;
					for(int i = 0, bi=3; i < 4; i++, bi--)
						oc |= (data[offset++] & 0xff) << (bi << 3);
					
					DSJUtils.logln(7, "RTCP sender-report:\nSSRC: " + remoteSsrc + "\ntimeMSW: " + (tmsw & 0xffffffffL) + ", timeLSW: " + tlsw + ", RTPTime: " + rtpt + "\npackets: " + pc + " bytes: " + oc);
					
					if(rtpChannel != null)
						rtpChannel.updateTiming(tmsw & 0xffffffffL, tlsw & 0xffffffffL, pc, oc);
					
					offset = start + (length << 2);
					continue;
				}
				case 202:
				{
					offset = start + (length << 2);
					int pos = start;
					if(length < 1)
						continue;
					
					int ssrc = 0;
					for(int i = 0, bi=3; i < 4; i++, bi--)
						ssrc |= (data[pos++] & 0xff) << (bi << 3);

					// SDES carrying this channel's own SSRC is ignored. Only the first chunk is
					// read, stopping at item id 0 or any id above 8.
					if(ssrc != this.ssrc)
					{
						getSdesItems().add("Remote SSRC");
						getSdesItems().add(String.valueOf(ssrc));

						int id = 0;
						try {
							while(pos < offset && (id = data[pos++] & 0xff) > 0 && id <= 8)
 							{
 								byte[] b = new byte[data[pos++] & 0xff];
 								System.arraycopy(data, pos, b, 0, b.length);
 								pos += b.length;
 								getSdesItems().add(sdesItemNames[id]);
 								getSdesItems().add(new String(b));
 							}
						} catch(Exception e) { }
 							
						if(getSdesItems() != null && getSdesItems().size() > 0)
						{
							String[] s = new String[getSdesItems().size()];
							try {
								if(s.length != 0 && getSdesItems().size() != 0)
								{
									getSdesItems().copyInto(s);
							
									if(rtpChannel != null)
										rtpChannel.updateTiming(-1, 0, 0, 0);
								}
							} catch(Exception e) { DSJUtils.logErr(e, null); }
						}
					}
					continue;
				}
				default:
					offset = start + (length << 2);
					break;
				}
			}
			
			bufferPos = 0;
			
			// pendingType is still set during this call, so sendRtcpPacket does not defer it
			// again. It goes out even if no sender report supplied a remote SSRC.
			if(pendingType > 0)
			{
				sendRtcpPacket(pendingType);
				pendingType = -1;
			}
		}
		

		/**
		 * Wait for incoming RTCP packet on socket.
		 */
		public final void run()
		{			
			while(isRunning())
			{
				try
				{					
					rtcpSocket.receive(receivePacket);
					byte[] data = receivePacket.getData();
					int length = receivePacket.getLength();
					
					for(int offset = 0; offset + 4 <= length; offset += packetLength)
					{
						// Addition binds before the shift, so this is (length field + 1) * 4. A
						// field of 6 gives 28 bytes. Each sub-packet of the datagram is parsed
						// separately, and a truncated one stops the loop.
						packetLength = (int)((data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff)) + 1 << 2;
						if(packetLength > length - offset)
							break;
						byte[] b = new byte[packetLength];
						System.arraycopy(data, offset, b, 0, packetLength);
						parseCompound(b, 0);
					}
				}
				catch(Exception e) 
				{
					Exception ex = e;
					// Any other error is reported to the RTPChannel, and the loop keeps receiving
					// while running.
					if(ex.toString().indexOf("socket closed") == -1) //session closed
					{
						if(DSEnvironment.getDebugLevel() > 5) ex.printStackTrace();
						if(rtpChannel != null)
							rtpChannel.notifyFailure(1, 16, ex.toString());
					}
				}
			}
		}
	}

	/**
	 * @return the interleaved
	 */
	private boolean isInterleaved()
	{
		return interleaved;
	}

	/**
	 * @param running the running to set
	 */
	private void setRunning(boolean running)
	{
		this.running = running;
	}

	/**
	 * @return the loopbackOnly
	 */
	private boolean isLoopbackOnly()
	{
		return loopbackOnly;
	}

	/**
	 * @return the sendPending
	 */
	private boolean isSendPending()
	{
		return sendPending;
	}

	/**
	 * @return the interleavedSocket
	 */
	private Socket getInterleavedSocket()
	{
		return interleavedSocket;
	}

	/**
	 * @param sendPending the sendPending to set
	 */
	private void setSendPending(boolean sendPending)
	{
		this.sendPending = sendPending;
	}

	/**
	 * @return the failed
	 */
	private boolean isFailed()
	{
		return failed;
	}

	/**
	 * @return the sdesItems
	 */
	private Vector getSdesItems()
	{
		return sdesItems;
	}

	/**
	 * @param sdesItems the sdesItems to set
	 */
	private void setSdesItems(Vector sdesItems)
	{
		this.sdesItems = sdesItems;
	}

	/**
	 * @return the running
	 */
	private boolean isRunning()
	{
		return running;
	}
}

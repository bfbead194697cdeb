/*
 * Streams the video and audio samples of a filter graph as RTP, either over UDP sockets or
 * interleaved on the announcement's TCP connection, and can add RTCP sender reports. initStreams
 * first chooses the target addresses. When the announcement type is 2 or higher it also opens the
 * announcement TCP connection. It then builds an SDP text from each stream's format block. connect
 * announces that SDP, resolves the server ports, opens the RTCP sockets, plays the graph and
 * starts the writer thread. sampleReceived pulls out codec configuration that is only present in
 * samples, then queues samples in SampleWriterThread; that thread orders them by sample time and
 * paces them into the synchronized dispatchSample. close is triggered by a graph event; it clears
 * the initialized flag that ends the writer loop and closes the sockets.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.DSSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.sink.announcement.StreamAnnouncement;
import de.rennotro.dsj.src.rtp.RTPChannel;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeEvent;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

public class RTPSink extends JSink {
	/**
	 * Shared by all sinks; every local port derives from it. With base 6000, video RTP binds 6000,
	 * video RTCP 6001, audio RTP 6002 and audio RTCP 6003; audio RTCP uses 6001 when there is no
	 * video.
	 */
	private static int basePort = 6000;
	
	/** flag to disable RTCP sender reports */
	public final static int NO_RTCP = 0x40;
	/** flag to force interleaved tcp transport */
	public final static int FORCE_TCP = 0x80;
	public final static int RECORD = 0x100;
	/** flag to use LATM audio (AAC) */
	public final static int LATM = 0x200;
	
	/**
	 * The session part is appended first, then one media part per stream, video before audio. When
	 * configuration only arrives inside samples, sampleReceived appends that media part later. sdp
	 * is frozen from this buffer before announcing.
	 */
	private StringBuffer sdpBuffer = new StringBuffer();
	private String sdp;
	
	private DatagramSocket videoSocket, audioSocket, videoRtcpSocket, audioRtcpSocket;
	private DatagramPacket videoPacket, audioPacket, videoRtcpPacket, audioRtcpPacket;
	private Packetizer packetizer;
	private Socket tcpSocket;
	private OutputStream tcpOutput;
	private StreamAnnouncement ann;
	private RTPChannel videoChannel, audioChannel;
	/**
	 * Holds the channels in stream order, video first.
	 */
	private Vector vec = new Vector();
	private SdpBuilder sdpBuilder;
	
	private BitstreamParser bitstreamParser;
	
	private String[] targetURLs;
	private String sessionId;
	
	/**
	 * initialized is cleared by close, and that ends the SampleWriterThread loop.
	 */
	private boolean initialized = false, rtcpEnabled, dvAudioFix = false;
	
	/**
	 * 0 means UDP and 1 means interleaved TCP. It is only assigned when the announcement type is 2
	 * or higher, so it stays 0 otherwise; rtcpEnabled likewise stays false outside that case.
	 */
	private int transportMode;
	private int videoPort, audioPort;
	
	private int channelIndex = 0;
	
	private int videoPacketCount, audioPacketCount;
	/**
	 * These counts go into sender reports. Octet counts exclude the 12-byte RTP header and the
	 * 4-byte interleave prefix.
	 */
	private int videoOctetCount, audioOctetCount;
	
	private int videoSsrc = -1, audioSsrc = -1;
	
	private int videoTimestamp, audioTimestamp;
	private int lastVideoTimestampSent, lastAudioTimestampSent;
	/**
	 * A report is sent once the latest RTP timestamp moves more than the interval away from the
	 * last reported one. For video, 900000 ticks at the 90 kHz clock is 10 s. The audio interval
	 * is sample rate times 10, for example 480000 at 48 kHz.
	 */
	private int videoRtcpInterval = 300000 * 3, audioRtcpInterval;
	
	/**
	 * frameTimeThreshold is the frame time plus a third, so a 40 ms frame time gives 53.
	 */
	private int lastSampleTime, frameTimeThreshold;
	private int jitterCount;
	
	/**
	 * Set to false when the format block carries no usable configuration. initStreams then waits
	 * until sampleReceived has supplied it.
	 */
	private boolean configReady = true;
	
	private SampleWriterThread mThread;
	private boolean useSampleThread = true, secondaryReady = true;
	
	/**
	 * Unless flag 8 is given, a non-null announcement makes initStreams also call connect, so the
	 * constructor can block on the network.
	 */
	public RTPSink (DSFiltergraph fg, String[] targetURLs, DSFilterInfo videoInfo, DSFilterInfo audioInfo, StreamAnnouncement ann, int flags) throws Exception {
		super(5, fg, videoInfo, audioInfo, DSFilterInfo.doNotRender(), flags);
		new StringBuffer().append("dsj_RTPSink (").append(DSEnvironment.getJarVersion()).append(")").toString();
		initStreams (fg, targetURLs, ann, flags);
	}

	/**
	 * initialize header and payload buffer, create and bind sockets and packets,
	 * initialize packetizers
	 * @param targetURLs target addresses and ports
	 * @param ann the announcement protocol to use
	 * @param flags flags to toggle additional protocols and features
	 */
	private void initStreams (DSFiltergraph fg, String[] targetURLs, StreamAnnouncement ann, int flags) throws Exception {
		this.ann = ann;
		// Random non-negative int, used as the session id in the SDP.
		sessionId = String.valueOf((int)(Math.random() * Integer.MAX_VALUE));
		int annType = ann == null ? -1 : ann.getType();
		
		String annTarget = ann != null ? ann.getTarget() : null; 
		// With no targets and an announcement type below 2, two fixed multicast targets are used.
		// Otherwise one target is built from the announcement target's host, or loopback when
		// there is none.
		if (targetURLs == null && annType < 2) {
			DSJUtils.logln (4, "targetURLs can not be null with this announcement, using defaults");
			this.targetURLs = new String[] {"235.0.0.1:5032", "235.0.0.1:5034"};
		} else if (targetURLs == null) {
			this.targetURLs = new String[] {annTarget != null ? DSJUtils.parseURL(annTarget, 1, "127.0.0.1") :  "127.0.0.1"} ;
		} else {
			this.targetURLs = targetURLs;
		}
		
		// The stream count decides how many media parts the SDP builder expects.
		sdpBuilder = new SdpBuilder(this.targetURLs, sessionId, getStreamCount(), ann);
				
		// Type 2 and above talk over TCP: to the announcement target's host and port (default
		// 554), or else to port 554 of the first target's host. The same socket carries
		// interleaved data when FORCE_TCP is set.
		if (annType >= 2) {
			if (annTarget == null) {
				tcpSocket =  new Socket (InetAddress.getByName(DSJUtils.parseURL(this.targetURLs[0], 1, "127.0.0.1")).getHostAddress(), 554);
			} else {
				tcpSocket = new Socket (InetAddress.getByName(DSJUtils.parseURL(annTarget, 1, "127.0.0.1")).getHostAddress(), new Integer(DSJUtils.parseURL(annTarget, 2, "554")).intValue());
			}
			
			try {
				// A failure to resize the send buffer is ignored, and the default size is kept.
				tcpSocket.setSendBufferSize(JSink.socketSendBufferSize);
			} catch (Exception e) {}
			tcpSocket.getInputStream();
			tcpOutput =  tcpSocket.getOutputStream();
			ann.setSocket(tcpSocket);
			// 0 - udp, 1 - interleaved tcp
			transportMode = (flags & FORCE_TCP) == 0 ? 0 : 1;
			rtcpEnabled = (flags & NO_RTCP) == 0;
			try {
				if (this.targetURLs[this.targetURLs.length-1].indexOf("null") != -1) {
					this.targetURLs[this.targetURLs.length-1] =  this.targetURLs[0].substring(0, this.targetURLs[0].indexOf(":")) +
																 this.targetURLs[this.targetURLs.length-1].substring(this.targetURLs[this.targetURLs.length-1].indexOf(":"));	
				}
			} catch (Exception e) {}
		}
		
		sdpBuffer.append(sdpBuilder.getSessionDescription(fg.getDuration(), annType));
		
		// The writer thread is created here but only started in connect, after the graph plays.
		if (useSampleThread) mThread = new SampleWriterThread();
		
		if (videoType != null && videoFilterId > 0) {
			videoTiming = true;
			frameTimeThreshold = videoType.getFrameTime() + (videoType.getFrameTime() / 3);
			// Video takes channel index 1, so its dynamic payload number is 96.
			videoChannel =  new RTPChannel (this, String.valueOf(++channelIndex), 96 + (channelIndex-1), channelIndex, -1);
			videoSsrc = videoChannel.getSSRC();
			videoChannel.setMediaType(videoType);
			switch (videoType.getSubType()) {
			// H.264
			case -1926401589:
			case 826496577:
			case 828601953:
			case 875967048:
			case 875967080:
				videoChannel.setClockRate(90000);
				bitstreamParser = BitstreamParser.createForType (8);
				// Blocks of 22 bytes or less hold no configuration; configReady is then cleared
				// and sampleReceived extracts it from the stream.
				if (videoType.getFormatBlockSize() > 22) {
					int offset = 0, count = 0;
					byte[][] configData = new byte[2][];	// 0 - sps, 1 - pps
					offset = 16;
					// Collects at most two headers, searching from offset 16. Bytes 1 and 2 of
					// each returned array are read as a big-endian position in the format block,
					// which also serves as the start of the next search. The loop stops on null,
					// -1 or the end of the block.
					while (offset != -1 && offset < videoType.getFormatBlock().length && count < configData.length) {
						configData[count] = bitstreamParser.getHeader (102, videoType.getFormatBlock(), offset);
						if (configData[count] == null) break;
						offset = ((configData[count][1] & 0xff) << 8) | (configData[count][2] & 0xff);
						count++;
					}
					
					int profile = 0, compat = 0, level = 0, spsl = 0, sps = 0, pps = 0;
					StringBuffer spsPpsString = new StringBuffer();
					
					// The SPS runs from the first position up to the second position minus 3, with
					// trailing zero bytes trimmed. For example, positions 20 and 45 give spsl 42
					// and at most 22 SPS bytes. The PPS runs from the second position to the end
					// of the block.
					if (configData[0] != null) {	// h.264 bitsteam format
						sps = ((configData[0][1] & 0xff) << 8) | (configData[0][2] & 0xff);
						spsl = (((configData[1][1] & 0xff) << 8) | (configData[1][2] & 0xff)) - 3;
						while (spsl > 0 && videoType.getFormatBlock()[spsl-1] == 0) spsl--;	// trim
						configData[0] = new byte[spsl-sps];
						System.arraycopy(videoType.getFormatBlock(), sps, configData[0], 0, configData[0].length);
						
						try {	// if bitstream includes RBSPs, tranform the config data back to byte stream
							if (bitstreamParser.parseInt(8020, configData[0], 0, configData[0].length, -1) > 0) {
								configData[0] = bitstreamParser.transform(configData[0], 8020);
							}
						} catch (Exception e) {}

						// Bytes 1 to 3 of the SPS supply the three bytes passed to the media
						// description. The parameter string is the base64 SPS, a comma, then the
						// base64 PPS.
						profile = configData[0][1];
						compat = configData[0][2];
						level = configData[0][3];
						
						spsPpsString.append(new String(DSJUtils.base64encode(configData[0])));
						spsPpsString.append(",");
						
						pps = ((configData[1][1] & 0xff) << 8) | (configData[1][2] & 0xff);
						configData[1] = new byte[videoType.getFormatBlock().length - pps];
						System.arraycopy(videoType.getFormatBlock(), pps, configData[1], 0, configData[1].length);
						
						spsPpsString.append(new String(DSJUtils.base64encode(configData[1])));
						
					} else {	// MPEG4-style config data
						// Length-prefixed layout. The data starts 10 bytes past "avcC" when that
						// tag is found, otherwise at 16. For example, "avcC" at 20 gives offset
						// 30: the SPS length is at 30–31 and the SPS starts at 32. With SPS length
						// 25, the byte at 57 is checked; if it is 1 the offset moves on by one,
						// the PPS length is read at 58–59 and the PPS starts at 60.
						int avcCOffset = DSJUtils.findFCC_BE(videoType.getFormatBlock(), "avcC") != -1 ? DSJUtils.findFCC_BE(videoType.getFormatBlock(), "avcC") + 10: 16;
						sps = (videoType.getFormatBlock()[avcCOffset] & 0xff) << 8 | (videoType.getFormatBlock()[avcCOffset + 1] & 0xff);
						configData[0] = new byte[sps];
						System.arraycopy(videoType.getFormatBlock(), avcCOffset+2, configData[0], 0, configData[0].length);
						profile = configData[0][1];
						compat = configData[0][2];
						level = configData[0][3];
						if (videoType.getFormatBlock()[avcCOffset + 2 + sps] == 0x01) avcCOffset++;	// paramset count (1)
						pps = (videoType.getFormatBlock()[avcCOffset + 2 + sps] & 0xff) << 8 | (videoType.getFormatBlock()[avcCOffset + 3 + sps] & 0xff);
						configData[1] = new byte[pps];
						System.arraycopy(videoType.getFormatBlock(), avcCOffset+4+sps, configData[1], 0, configData[1].length);
						
						spsPpsString.append(new String(DSJUtils.base64encode(configData[0])));
						spsPpsString.append(",");
						spsPpsString.append(new String(DSJUtils.base64encode(configData[1])));
					}
					// The payload number here must equal the one given to the channel, 96 plus
					// index minus 1.
					sdpBuffer.append(sdpBuilder.getMediaDescription(videoType, new byte[] {(byte)profile,(byte)compat,(byte)level} , spsPpsString.toString(), 0, 96 + (channelIndex-1)));
				} else {
					configReady = false;
				}
				break;
			// MPEG-4 part 2
			case 266:
			case 1145656920:
			case 1446269005:
			case 1482049843:
			case 1482049860:
			case 1684633208:
			case 1983148141:
			case 2021026099:
			case 2021026148:
				videoChannel.setClockRate(90000);
				bitstreamParser = BitstreamParser.createForType (4);
				if (videoType.getFormatBlockSize() > 22) {
					DSJUtils.dump(4, "mp4 formatblock in: ", videoType.getFormatBlock(), 16, videoType.getFormatBlockSize());
					// Copies the block from offset 16 up to the next header found after offset 17,
					// or to the end. A 40-byte block with no further header yields 24 bytes.
					int nextHeaderStart = bitstreamParser.getNextHeaderStart(4, videoType.getFormatBlock(), 17, videoType.getFormatBlockSize());
					byte[] tmp = new byte[nextHeaderStart > 0 ? nextHeaderStart - 16 : videoType.getFormatBlockSize() - 16];
					System.arraycopy (videoType.getFormatBlock(), 16, tmp, 0, tmp.length);
					sdpBuffer.append(sdpBuilder.getMediaDescription(videoType, tmp, null, 0, 96 + (channelIndex-1)));
				} else {
					configReady = false;
				}
				
				break;
			default:
				throw new DSJException ("RTPSink, unsupported video type", -4);	
			}

			vec.add (videoChannel);
			// The port comes from the first target. The default is 0 for announcement type 2,
			// where connect asks the server for it, and 6972 otherwise.
			videoPort = Integer.parseInt(DSJUtils.parseURL(this.targetURLs[0], 2, annType == 2 ? "0" : "6972"));
			headerBytes = new byte[1516];
			
			if (transportMode == 0) {
				// OS version 6 and above bind to the local host's address; older versions bind to
				// the wildcard address.
				if (DSEnvironment.getOSVersion() >= 6) {
					videoSocket = new DatagramSocket (basePort, InetAddress.getLocalHost());
				} else {
					videoSocket = new DatagramSocket (basePort);
				}
				
				videoSocket.setSendBufferSize(64*256);
				// A port of 0 leaves videoPacket unset until connect resolves the server port.
				if (videoPort > 0) {
					videoPacket = new DatagramPacket(headerBytes, headerBytes.length, InetAddress.getByName(DSJUtils.parseURL(this.targetURLs[0], 1, "235.0.0.1")), videoPort); 
					DSJUtils.logln (4, "created udp video channel: " + videoSocket.getLocalAddress() + ":" + videoSocket.getLocalPort() + " -> " + videoPacket.getSocketAddress());
				}
				
			}
			
		}
		
		
		if (audioType != null && audioFilterId > 0) {
			audioTiming = true;
			// The flag is set for graph type 3, or for a capture graph whose video device path
			// contains "avc" and that has no audio device.
			if (graph.type == 3 || (graph.type == 4 && ((DSCapture)graph).getActiveVideoDevice() != null && ((DSCapture)graph).getActiveVideoDevice().getFilterInfo().getPath().indexOf("avc") != -1 && ((DSCapture)graph).getActiveAudioDevice() == null)) {
				DSJUtils.logln (3, "RTPSink - DVSource, using fix audio delta");
				dvAudioFix = true;
			}
			
			String channelName = String.valueOf(++channelIndex);
			int payloadType;
			// The listed subtypes map to fixed payload numbers; any other subtype gets the dynamic
			// number 96 plus index minus 1.
			switch (audioType.getSubType()) {
			case 85:
				payloadType = 14;
				break;
			case 1095582544:
			case 1634558832:
				payloadType = 8;
				break;
			case 1463897173:
			case 1431126864:
			case 1970103152:
			case 2002873461:
				payloadType = 0;
				break;
			default:
				payloadType = 96 + (channelIndex-1);
				break;
			}
			audioChannel = new RTPChannel (this, channelName, payloadType, channelIndex, -1);
			audioSsrc = audioChannel.getSSRC();

			// append LATM flag to media type
			if (audioType.getSubType() == 255) {
				// Frame time in ms: 44100 / 1024 ≈ 43.07 frames per second, which gives 23.
				audioType.setFrameTime((int)(1000.0f/(audioType.getSampleRate()/1024.0f)));
				// With LATM the channel gets a copy whose subtype is 256, while audioType itself
				// keeps 255.
				if ((flags & LATM) != 0) {
					DSMediaType tmp = audioType.copy();
					tmp.setSubType(256);
					audioChannel.setMediaType(tmp);	
				} else {
					audioChannel.setMediaType(audioType);	
				}
			} else {
				audioChannel.setMediaType(audioType);
			}
			// MPEG audio overrides this below with the 90 kHz clock.
			audioChannel.setClockRate(audioType.getSampleRate());

			audioRtcpInterval = audioType.getSampleRate() * 10;
			byte[] addon;
			switch (audioType.getSubType()) {
			// MPEG audio
			case 80:
			case 85:
			case 102:
			case 103:
			case 104:
				audioChannel.setClockRate(90000);
				packetizer = Packetizer.create(3, audioType, this);
				sdpBuffer.append(sdpBuilder.getMediaDescription(audioType, audioType.getFormatBlock(), null, 0, 96 + (channelIndex-1)));
				break;
			// AAC
			case 255:
			case 256:
			case 16716:
				BitstreamParser.createForType(5);
				addon = new byte[6];
				// Six-byte configuration: byte 0 is 0x40, byte 1 takes the top bit of format byte
				// 0, and bytes 2–5 are format bytes 0–4 shifted left by one bit across byte
				// boundaries. The value 512 is passed with it to the SDP builder.
				if ((flags & LATM) != 0) {
					addon[0] = 0x40;
					int i = 0, j = 2;
					addon[1] |= (audioType.getFormatBlock()[i] & 0xff) >> 7;
					do {
						addon[j++] = (byte)(((audioType.getFormatBlock()[i++] & 0x7f) << 1) | ((audioType.getFormatBlock()[i] & 0xff) >> 7));
					} while (j < addon.length);
					
					sdpBuffer.append(sdpBuilder.getMediaDescription(audioType, addon, null, 512, 96 + (channelIndex-1)));
				} else {
					sdpBuffer.append(sdpBuilder.getMediaDescription(audioType, audioType.getFormatBlock(), null, 0, 96 + (channelIndex-1)));
				}
				break;
			case 21068:
			case 1919770995:
				sdpBuffer.append(sdpBuilder.getMediaDescription(audioType, audioType.getFormatBlock(), null, 0, 96 + (channelIndex-1)));
				break;
			// alaw / ulaw
			case 1095582544:
			case 1431126864:
			case 1463897173:
			case 1634558832:
			case 1970103152:
			case 2002873461:
				// These subtypes must be 8 kHz mono; any other format aborts construction. The SDP
				// part is built with payload argument -1.
				if (!(audioType.getSampleRate() == 8000 && audioType.getNumChannels() == 1))
					throw new DSJException ("RTPSink - invalid alaw/ulaw mediatype, must be 8khz, mono", -39);
				
				sdpBuffer.append(sdpBuilder.getMediaDescription(audioType, audioType.getFormatBlock(), null, 0, -1));
				break;
			default:	
				throw new DSJException ("RTPSink, unsupported audio type", -4);
			}
			
			audioPort = this.targetURLs.length > 1 ? Integer.parseInt(DSJUtils.parseURL(this.targetURLs[1], 2, annType == 2 ? "0" : "6974")) : 
				Integer.parseInt(DSJUtils.parseURL(this.targetURLs[0], 2, annType == 2 ? "0" : "6972")) + (getStreamCount() > 1 ? 2 : 0);
			// Ports below 4 under type 2 are treated as unknown and resolved in connect.
			if (annType == 2 && audioPort < 4) audioPort = 0;
			// Audio packets are sized over this buffer until dispatchSample replaces their data.
			payloadBytes = new byte[1516];

			
			if (transportMode == 0) {
				if (DSEnvironment.getOSVersion() >= 6) {
					audioSocket = new DatagramSocket (basePort + 2, InetAddress.getLocalHost());
				} else {
					audioSocket = new DatagramSocket (basePort + 2);
				}

				audioSocket.setSendBufferSize(64*256);
				if (audioPort > 0) {
					if (this.targetURLs.length > 1) {
						audioPacket = new DatagramPacket(payloadBytes, payloadBytes.length, InetAddress.getByName(DSJUtils.parseURL(this.targetURLs[1], 1, "235.0.0.1")), audioPort); 
					} else {
						audioPacket = new DatagramPacket(payloadBytes, payloadBytes.length, InetAddress.getByName(DSJUtils.parseURL(this.targetURLs[0], 1, "235.0.0.1")), audioPort);
					}
					
					DSJUtils.logln (4, "created udp audio channel: " + audioSocket.getLocalAddress() + ":" + audioSocket.getLocalPort() + " -> " + audioPacket.getSocketAddress());
				}
			}
			vec.add (audioChannel);
			if (dvAudioFix) {
				if (audioType.getSampleRate() != 32000 && audioType.getSampleRate() != 44100) {
					audioType.getSampleRate();
				}
			}
		}

		initialized = true;
		
		graph.addPropertyChangeListener(this);
		
		// Without an announcement, sdp stays null and nothing plays until connect is called.
		if (ann == null) return;	// manual initialization
		
		// Polls every 100 ms until sampleReceived has supplied the missing configuration.
		while (!configReady || !secondaryReady) {
			try {Thread.currentThread().sleep(100);} catch (Exception e) {}
		}
		sdp = sdpBuffer.toString();
		// Flag 8 leaves the call to connect to the caller.
		if ((flags & 8) != 0) return;
		
		connect();
	}
	
	/**
	 * manually connect announcement server to receiving client. Only use when creating the sink with flag 8 (external startup) set
	 * @throws Exception if anything goes wrong
	 */
	public void connect () throws Exception {
		try {
			// On a failed announcement the graph is disposed in the background so this thread is
			// not blocked. Without an announcement (manual initialization) the streams just start.
			if (ann != null) ann.createAnnouncement (sdp, new int[] {flags, basePort});
		} catch (Exception e) {
			disposeAsync();
			throw e;
		}
			
		// With UDP under type 2, each unknown port is polled from the announcement up to 20 times,
		// 100 ms apart, which is about 2 s. A port of 4 or less still counts as a failure.
		if (ann != null && ann.getType() == 2 && transportMode == 0) {
			int count = 0;
			if (videoTiming && videoPort == 0) {
				while (videoPort == 0 && count++ < 20) {
					videoPort = ann.getServerPort(0);
					try {Thread.currentThread().sleep(100);} catch (Exception e) {}
				}
				
				if (videoPort <= 4) throw new DSJException ("invalid target port for video " + videoPort, -39);
				videoPacket = new DatagramPacket(headerBytes, headerBytes.length, InetAddress.getByName(DSJUtils.parseURL(this.targetURLs[0], 1, "235.0.0.1")), videoPort); 
				DSJUtils.logln (4, "created udp video channel: " + videoSocket.getLocalAddress() + ":" + videoSocket.getLocalPort() + " -> " + videoPacket.getSocketAddress());				
			}
			
			count = 0;
			if (audioTiming && audioPort == 0) {
				while (audioPort == 0 && count++ < 20) {
					// With video present, the audio server port is at index 2, otherwise at index
					// 0.
					audioPort = ann.getServerPort(videoTiming ? 2 : 0);
					try {Thread.currentThread().sleep(100);} catch (Exception e) {}
				}
				
				if (audioPort <= 4) throw new DSJException ("invalid target port for audio " + audioPort, -39);
				audioPacket = new DatagramPacket(payloadBytes, payloadBytes.length, InetAddress.getByName(DSJUtils.parseURL(this.targetURLs[0], 1, "235.0.0.1")), audioPort);
				DSJUtils.logln (4, "created udp audio channel: " + audioSocket.getLocalAddress() + ":" + audioSocket.getLocalPort() + " -> " + audioPacket.getSocketAddress());
			}
		}
		
		// RTCP goes to each data port plus 1. The sockets are connected, so send needs no explicit
		// target. The video socket also gets a 1 s receive timeout.
		if (rtcpEnabled && transportMode == 0) {
			String[] adrs = targetURLs;
			if (videoTiming) {
				if (DSEnvironment.getOSVersion() < 6) {
					videoRtcpSocket = new DatagramSocket(basePort+1);
				} else {
					videoRtcpSocket = new DatagramSocket(basePort + 1, InetAddress.getLocalHost());
				}
				
				try {
					videoRtcpSocket.setSoTimeout(1000);
				} catch (SocketException e) {}
				videoRtcpPacket = new DatagramPacket(new byte[512], 512, InetAddress.getByName(DSJUtils.parseURL(adrs[0], 1, "235.0.0.1")), videoPort + 1);
				new DatagramPacket(new byte[512], 512);
				videoRtcpSocket.connect(new InetSocketAddress(videoRtcpPacket.getAddress(), videoRtcpPacket.getPort()));
				DSJUtils.logln (4, "created video RTCP channel: " + videoRtcpSocket.getLocalAddress() + ":" + videoRtcpSocket.getLocalPort() + " -> " + videoRtcpSocket.getRemoteSocketAddress());
			}
			if (audioTiming) {
				if (DSEnvironment.getOSVersion() < 6) {
					audioRtcpSocket = new DatagramSocket(basePort + (videoTiming ? 3 : 1));
				} else {
					audioRtcpSocket = new DatagramSocket(basePort + (videoTiming ? 3 : 1), InetAddress.getLocalHost());
				}
				
				new DatagramPacket(new byte[512], 512);
				audioRtcpPacket = new DatagramPacket(new byte[512], 512, InetAddress.getByName(DSJUtils.parseURL(adrs[adrs.length > 1 ? 1 : 0], 1, "235.0.0.1")), audioPort + 1);
				audioRtcpSocket.connect(new InetSocketAddress(audioRtcpPacket.getAddress(), audioRtcpPacket.getPort()));
				DSJUtils.logln (4, "created audio RTCP channel: " + audioRtcpSocket.getLocalAddress() + ":" + audioRtcpSocket.getLocalPort() + " -> " + audioRtcpSocket.getRemoteSocketAddress());
			}
			
		}
		
		// Order matters: the graph starts delivering samples before the writer thread runs, and
		// state 1 is set last.
		graph.play();
		if (useSampleThread) mThread.start();
		setState(1);
	}
	
	public void sampleReceived(SampleBuffer buf) {
		try {
			DSSampleBuffer b = (DSSampleBuffer)buf;
			
			// Passes 0 for the video filter and 1 for any other; any failure here is ignored.
			try {this.checkTimeStall (b.getFilterID() == videoFilterId ? 0 : 1, b.getSampleTime());
			} catch (Exception e) {}
			
			if (b.getFilterID() == videoFilterId) {	 						
				videoFrameCount++;
				
				// Counts late frames and decays by one on each on-time frame. With a threshold of
				// 53, an 80 ms gap adds one.
				if (b.getSampleTime() - lastSampleTime > frameTimeThreshold) {	
					jitterCount++;
				} else if (jitterCount > 0) {
					jitterCount--;
				}
				lastSampleTime = b.getSampleTime();
				
				switch (videoType.getSubType()) {
				// H.264
				case -1926401589:
				case 826496577:
				case 828601953:
				case 875967048:
				case 875967080:
					// The configuration is still missing, so it is taken from this sample. The
					// sample is never sent; the method returns whether or not extraction succeeds.
					if (!configReady) {
						int offset = 0;	
						// When "x264" appears within the first 48 bytes, the search starts at
						// offset 5.
						if (DSJUtils.findFCC (b.getSample(), 0, "x264", true) != -1 && DSJUtils.findFCC (b.getSample(), 0, "x264", true) < 48) offset = 5;
						if (b.getSample() == null) return;
						if (bitstreamParser == null) bitstreamParser = BitstreamParser.createForType (8);
						byte[] sps, pps, h = bitstreamParser.getHeader (102, b.getSample(), offset, b.getSampleLength());
						if (h == null) return;
						try	{
							byte[] sps_nc = null, sps_test;
							
							sps_nc = bitstreamParser.getHeader(102, b.getSample(), ((h[1] & 0xff) << 8) |  h[2] & 0xff);
							sps_test = bitstreamParser.getHeader(102, b.getSample(), ((sps_nc[1] & 0xff) << 8) |  sps_nc[2] & 0xff);
							// The SPS spans from h's position to sps_nc's position minus 4. The
							// PPS spans from sps_nc's position to sps_test's, after dropping
							// trailing bytes of 0 or 1.
							sps = new byte[(((sps_nc[1] & 0xff) << 8) |  sps_nc[2] & 0xff) - (((h[1] & 0xff) << 8) |  h[2] & 0xff) - 4];
							System.arraycopy (b.getSample(), ((h[1] & 0xff) << 8) |  h[2] & 0xff, sps, 0, sps.length);
							offset = ((sps_nc[1] & 0xff) << 8) | (sps_nc[2] & 0xff);
							int end = ((sps_test[1] & 0xff) << 8) | (sps_test[2] & 0xff);
							while((b.getSample()[end-1] & 0xff) <= 1) end--;
							pps = new byte[end - offset];
							System.arraycopy (b.getSample(), offset, pps, 0, pps.length);
							
							StringBuffer spsPpsString = new StringBuffer();
							try {	// if bitstream includes RBSPs, tranform the config data back to byte stream
								if (bitstreamParser.parseInt(8020, sps, 0, sps.length, -1) > 0) {
									sps = bitstreamParser.transform(sps, 8020);
								}
							} catch (Exception e) {}
							
							spsPpsString.append(new String(DSJUtils.base64encode(sps)));
							spsPpsString.append(",");
							spsPpsString.append(new String(DSJUtils.base64encode(pps)));
							
							DSJUtils.dump(5, "sps: ", sps, 0, sps.length);
							DSJUtils.dump(5, "pps: ", pps, 0, pps.length);
							
							// Uses the channel's payload number so that the SDP matches the
							// packets. Setting configReady releases the wait in initStreams.
							sdpBuffer.append(sdpBuilder.getMediaDescription(videoType, new byte[] {sps[1],sps[2],sps[3]}, spsPpsString.toString(), 0, videoChannel.getPayloadType()));
							configReady = true;
							return;
						} catch (Exception e) {return;}
					} 																												
					break;
				// MPEG-4 part 2
				case 266:
				case 1145656920:
				case 1446269005:
				case 1482049843:
				case 1482049860:
				case 1684633208:
				case 1983148141:
				case 2021026099:
				case 2021026148:
					// Assembles VOS, VOL and the leading part of the keyframe, separated by the
					// four bytes 00 00 01 00, into the configuration. Until a keyframe arrives,
					// samples are dropped.
					if (!configReady) {																							 
						int offset = 0, end = 0;
						byte[] vos = bitstreamParser.getHeader (1, b.getSample(), offset, b.getSampleLength());
						byte[] keyframe, video = bitstreamParser.getHeader (64, b.getSample(), offset, b.getSampleLength());
					
						if ((keyframe = bitstreamParser.getHeader (16, b.getSample(), offset, b.getSampleLength())) != null) {
							end = bitstreamParser.parseInt(16, keyframe, 0, keyframe.length, 4323);
							end -= 4;
							byte[] tmp = new byte[(vos != null ? vos.length : 0) + (video != null ? video.length : 0) + 4 + end];
							int idx = 0;
							if (vos != null) {
								System.arraycopy (vos, 0, tmp, 0, vos.length);
								idx += vos.length;
							}
							if (video != null) {
								System.arraycopy (video, 0, tmp, idx, video.length);
								idx += video.length;
							}
							
							tmp[idx+2] = 0x01;
							idx += 4;
							System.arraycopy(keyframe, 0, tmp, idx, end);
							sdpBuffer.append(sdpBuilder.getMediaDescription(videoType, tmp, null, 0, videoChannel.getPayloadType()));
							configReady = true;
						}
						return;
					}
					break;
				}

				// Samples of 16 bytes or fewer are dropped. The rest go through persist before
				// queueing, because the writer thread uses them later.
				if (b.getSampleLength() <= 16) return;
				if (useSampleThread) {
					mThread.enqueue(b.persist());	
				} else {
					dispatchSample (0, b);
				}
			} else if (b.getFilterID() == audioFilterId) {	 
				audioFrameCount++;
				
				// Subtype 85 goes through the packetizer, the listed subtypes are queued, and all
				// others are dropped.
				switch (audioType.getSubType()) {
				case 85:
					packetizer.handle(useSampleThread ? (SampleBuffer)b.persist() : b);
					return;
				case 255:
				case 256:
				case 1095582544:
				case 1431126864:
				case 1463897173:
				case 1634558832:
				case 1919770995:
				case 1970103152:
				case 2002873461:
					if (useSampleThread) {
						mThread.enqueue(b.persist());	
					} else {
						dispatchSample (1, b);
					}
					return;
				default:
					return;
				}
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * set the base port for outwards connections (all other ports are derived from that one)<br>
	 * pass negative value to use a random base port
	 * @param port the base port, negative for a random one
	 */
	public static void setLocalPort(int port) {
		if (port < 0) {
			// A random base port lies between 6000 and 7999.
			basePort = (int)(6000.0+Math.random()*2000);
		} else {
			basePort = port;
		}
	}
	
	public void propertyChange(PropertyChangeEvent pce) {
		// Event type 22 closes the sink.
		if (DSJUtils.getEventType((pce)) == 22) {
			close();
		}
	}
	
	public void close() {
		// audioEnabled is the flag dispatchSample checks to stop sending. Each close is wrapped
		// because sockets and the announcement may never have been created.
		audioEnabled = true;
		initialized = false;
		try {videoSocket.close();} catch (Exception e) {}
		try {audioSocket.close();} catch (Exception e) {}
		try {ann.close();} catch (Exception e){}
		if (rtcpEnabled) {
			try {videoRtcpSocket.close();} catch (Exception e) {}
			try {audioRtcpSocket.close();} catch (Exception e) {}
		}
		try {tcpSocket.close();} catch (Exception e) {}
	}
	
	/**
	 * Sets state 16 before disposing, so listeners see the state change first.
	 */
	private void disposeAsync() {
		Runnable r = new Runnable() {
			public final void run() {
				try {
					setState(16);
					graph.dispose();
				} catch (Exception e) {}
			}
		};
		(new Thread (r)).start();
	}
	
	/**
	 * Always routes the buffer as audio, type 1, either directly or through the ordered queue, and
	 * always reports acceptance.
	 */
	final boolean acceptSample (SampleBuffer buf) {
		if (!useSampleThread) {
			dispatchSample (1, buf);
		} else {
			mThread.enqueue(buf);	
		}
		return true;
	}
	
	/**
	 * sends a sample over the video (0) or audio (1) channel and emits RTCP sender reports when due
	 * @param type 0 for video, 1 for audio
	 * @param b the sample
	 */
	final synchronized void dispatchSample (int type, SampleBuffer b) {
		// Synchronized so that the writer thread and direct callers never interleave packets or
		// counter updates. It does nothing once close has set audioEnabled.
		if (audioEnabled) return;
		
		try {
			int len = b.getSampleLength();
			if (len <= 0) return;
		
			lastAudioTime += len;
			
			byte[][] samples = null;
			switch (type) {
			case 0:
				// handleSample returns finished packets. The RTP timestamp of the first packet is
				// read at offset 4, or 8 when the interleave prefix precedes it.
				if ((samples = videoChannel.handleSample (b, transportMode)) != null) {
					b.getSampleTime();
					for (int i = 0; i < samples.length; i++) {
						if (transportMode == 0) {
							videoPacket.setData(samples[i]);
							videoPacket.setLength(samples[i].length);
							videoSocket.send(videoPacket);
						} else {
							tcpOutput.write(samples[i]);
							tcpOutput.flush();
						}
						videoPacketCount++;
						if (rtcpEnabled) {
							// A 1400-byte UDP packet adds 1388 octets.
							videoOctetCount += samples[i].length - (12 + (transportMode != 0 ? 4 : 0)); 
							if (i == 0) videoTimestamp = DSJUtils.readInt (samples[0], 4 + (transportMode << 2));
						}
					}
				}
				break;
			case 1:
				if ((samples = audioChannel.handleSample (b, transportMode)) != null) {
					b.getSampleTime();
					for (int i = 0; i < samples.length; i++) {
						if (transportMode == 0) {
							audioPacket.setData(samples[i]);
							audioPacket.setLength(samples[i].length);
							audioSocket.send(audioPacket);
						} else {
							tcpOutput.write(samples[i]);
							tcpOutput.flush();
						}
						audioPacketCount++;
						if (rtcpEnabled) {
							audioOctetCount += samples[i].length - (12 + (transportMode != 0 ? 4 : 0)); 
							if (i == 0) audioTimestamp = DSJUtils.readInt (samples[0], 4 + (transportMode << 2));
						}
					}
				}
				break;
			}
			
			if (rtcpEnabled) {	
				// Math.abs makes the timestamp gap count in either direction.
				if (videoTiming && Math.abs(videoTimestamp - lastVideoTimestampSent) > videoRtcpInterval) {
					sendRtcpReport (0, videoTimestamp);
					lastVideoTimestampSent = videoTimestamp;
				}
				if (audioTiming && Math.abs(audioTimestamp - lastAudioTimestampSent) > audioRtcpInterval) {
					sendRtcpReport (1, audioTimestamp);
					lastAudioTimestampSent = audioTimestamp;
				}
			}
		} catch (NegativeArraySizeException e) {e.printStackTrace();
		} catch (Exception e) {e.printStackTrace();DSJUtils.logln (1, "RTPSink: " + e.toString());
			// Only failures whose text contains "abort" stop sending and dispose the graph; other
			// failures just drop that sample.
			if (e.toString().indexOf("abort") != -1) {
				audioEnabled = true;
				disposeAsync();
			}
		}
	}

	
	private void sendRtcpReport (int type, int timeStamp) {
		try {
			// byteCount is the interleave prefix length, shifting every later field by 4 under
			// TCP.
			int byteCount = transportMode == 0 ? 0 : 4;

			String hostName = InetAddress.getLocalHost().getHostName();
			int hnl = hostName.length();
			// 28 bytes of sender report, 10 bytes of the second header, SSRC and item header, then
			// the host name, a null terminator and padding to a word boundary; interleaved TCP
			// adds a 4-byte frame prefix.
			byte[] payload = new byte[byteCount + 28 + 4 + ((hnl + 10) / 4) * 4];
			
			// Channel ids: video reports use 1, and audio reports use 3 when video is present or 1
			// when it is not. The length field counts everything after the prefix.
			if (transportMode == 1) {	// interleaved RTCP channel is always 2nd in pair
				payload[0] = '$';
				if (videoTiming) {
					payload[1] = (byte)((type << 1) + 1);
				} else {
					payload[1] = 1;
				}
				DSJUtils.writeShort((short)(payload.length-4), payload, 2);
			}
			// First header: byte 0x80 with a count of 0, packet type 200, and length 6, meaning
			// seven 32-bit words or 28 bytes.
			payload[byteCount] = -128;
			payload[byteCount+1] = -56;
			payload[byteCount+3] = 6;
			DSJUtils.writeInt ((type == 0 ? videoSsrc : audioSsrc), payload, byteCount+4);	
			long now = System.currentTimeMillis();
		
			// NTP timestamp, msb set for times before 2036
			boolean utc = now < 2085978496000L;
			// Moves Unix milliseconds to the NTP base (1900) before 2036, or to the later base
			// after it.
			now = (utc ? now + 2208988800000L : now - 2085978496000L);
			long tv = (utc ? now / 1000 | 0x80000000L : now / 1000);
			// The upper 32 bits hold seconds and the lower 32 bits the fraction: 500 ms gives (500
			// << 32) / 1000 = 0x80000000. The bits are carried through a double only to reach
			// writeDouble.
			tv = (tv << 32) | ((now % 1000L << 32) / 1000);
			
			DSJUtils.writeDouble (Double.longBitsToDouble(tv), payload, byteCount+8);
			DSJUtils.writeInt (timeStamp, payload, byteCount+16);			
			DSJUtils.writeInt ((type == 0 ? videoPacketCount : audioPacketCount), payload, byteCount+20);
			DSJUtils.writeInt ((type == 0 ? videoOctetCount : audioOctetCount), payload, byteCount+24);
			
			// Second header: byte 0x81 with a count of 1, packet type 202.
			payload[byteCount+28] = -127;
			payload[byteCount+29] = -54;
			// Word count after the header: SSRC word plus the item bytes with terminator, padded;
			// a 9-character host name gives (9 + 10) / 4 = 4 words.
			payload[byteCount+31] = (byte)((hnl + 10) / 4);
			DSJUtils.writeInt ((type == 0 ? videoSsrc : audioSsrc), payload, byteCount+32);

			// Item type 1 holds the host name. The bytes left at zero after it serve as terminator
			// and padding.
			payload[byteCount+36] = 1;
			payload[byteCount+37] = (byte)hostName.length();
			System.arraycopy(hostName.getBytes(), 0, payload, byteCount+38, hostName.length());
			
			if (transportMode == 0) {
				if (type == 0) {
					videoRtcpPacket.setData(payload);
					videoRtcpSocket.send(videoRtcpPacket);
				} else {
					audioRtcpPacket.setData(payload);
					audioRtcpSocket.send(audioRtcpPacket);
				}
			} else {
				tcpOutput.write(payload);
				tcpOutput.flush();
			}
			
			// At debug levels above 6, the first header of the sent report is decoded back and
			// logged.
			if (DSEnvironment.getDebugLevel() > 6) {
				byte[] b = payload;
				int i = 0;
				int count = b[i] & 0x01F;	
				int packetType = (int)b[i+1] & 0x0FF;						// only the low 8 bit
				int length = ((b[i+2] & 0x0FF) << 8) | (b[i+3] & 0x0FF);	// only the low 16 bit

				DSJUtils.logln (1, "count: " + count + ", length: " + length + ", type: " + packetType);
				i += 4;
				if (packetType == 200) {	// sender report
					int v = 0, j = 3;
					for (int z = 0; z < 4; z++, j--) {
						v |= (b[i++] & 0x0FF) << (j<<3);
					}
					int SSRC = v;
		                            
					j = 3;
					long vl = 0;
					for (int z = 0; z < 4; z++, j--) {
						vl |= (long)((b[i++] & 0x0FF) << (j<<3));
					}
		            long timeMSW = vl;
					v = j = 0;
					j = 3;
					vl = 0;
					for (int z = 0; z < 4; z++, j--) {
						vl |= (long)((b[i++] & 0x0FF) << (j<<3));
					}
					long timeLSW = vl;
					v = j = 0;
					j = 3;
					vl = 0;
					for (int z = 0; z < 4; z++, j--) {
						vl |= (long)((b[i++] & 0x0FF) << (j<<3));
					}
					long RTPTime = vl;
					v = j = 0;
					j = 3;
					for (int z = 0; z < 4; z++, j--) {
						v |= (b[i++] & 0x0FF) << (j<<3);
					}
					int packets = v;
		                            
					j = 3;
					v = 0;
					for (int z = 0; z < 4; z++, j--) {
						v |= (b[i++] & 0x0FF) << (j<<3);
					}
					int bytes = v;

					DSJUtils.logln (1, "RTCP sender-report:\nSSRC: " + SSRC + "\ntimeMSW: " + (0x0FFFFFFFFL & timeMSW) + ", timeLSW: " + timeLSW + ", RTPTime: " + RTPTime + "\npackets: " + packets + " bytes: " + bytes);
				}
			}
		} catch (Exception e) {
			DSJUtils.logln ("failed to send RTCP: " + e.toString());
		}
	}
	
	static boolean isInitialized (RTPSink _this) { return _this.initialized; } 

	/**
	 * Holds samples in sample-time order and releases them at roughly their original spacing.
	 */
	final class SampleWriterThread extends Thread {
		private SampleBuffer buf;
		private int bTotal;
		/**
		 * Fallback sleep when the queue runs empty, derived from minSampleTime.
		 */
		private int tsDelta = 18;
		private int deltaThreshold = 32;
		private Object t = new Object();
		
		SampleWriterThread () {
			tsDelta = minSampleTime - 9;
		}
		
		/**
		 * Inserts before the first queued sample with a strictly later time, so equal times keep
		 * arrival order. An empty queue takes the buffer without locking.
		 */
		final void enqueue (SampleBuffer buf) {
			if (bufferQueue.size() == 0) {
				bufferQueue.add(buf);
				return;
			}
			
			synchronized (t) {
				boolean a = false;
				for (int i = 0; i < bufferQueue.size(); i++) {
					try {
						if (((SampleBuffer)bufferQueue.get(i)).getSampleTime() > buf.getSampleTime()) {
							if (i < bufferQueue.size())
								bufferQueue.insertElementAt(buf, i);
							else
								bufferQueue.add(buf);
							a = true;
							break;
						}
					} catch (Exception e) {}
				}
				
				if (!a) bufferQueue.add(buf);
			}
		}
		
		/**
		 * Callers only dequeue when run has seen at least deltaThreshold entries, so the queue is
		 * not empty here.
		 */
		private SampleBuffer dequeue () {
			SampleBuffer next;
			synchronized (t) {
				next = (SampleBuffer)bufferQueue.remove(0);
			}
			return next;
		}
		
		/**
		 * Waits until 32 samples are buffered, dispatches the earliest by its major type, then
		 * sleeps for the time gap to the next one.
		 */
		public final void run () {
			while (isInitialized (RTPSink.this)) {
				try {
					if (bufferQueue.size() < deltaThreshold && isInitialized (RTPSink.this)) {
						sleep(5);
						continue;
					}
								
					buf = dequeue();
					lastVideoTime += buf.getSampleLength();
					bTotal += buf.getSampleLength();
					buf.getSampleTime();
						
					dispatchSample(buf.getMediaType().getMajorType(), buf);
					
					if (bufferQueue.size() > 0) {
						int dl = ((SampleBuffer)bufferQueue.get(0)).getSampleTime() - buf.getSampleTime();
						// A next sample 40 ms later gives 38 ms of sleep, a 3 ms gap gives 3, and
						// a negative gap gives 1.
						sleep(dl > 5 ? dl - 2 : (dl < 0 ? 1 : dl));
					} else {
						sleep(tsDelta);
					}
				} catch (Exception e) {e.printStackTrace();}
			}
		}
	}
}

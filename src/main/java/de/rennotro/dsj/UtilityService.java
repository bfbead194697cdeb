/*
 * Replays the packets of a pcap capture file over the network. initialize opens the file through
 * PcapReader and picks a target host. Without RTSP mode it starts an RtpSenderThread that sends
 * each accepted payload as one UDP datagram to that host and port. In RTSP mode replayAll first
 * collects the recorded request and reply pairs; RtspServerThread then serves those replies to a
 * live client and, after PLAY, rewinds the file and starts the sender. The reader and both threads
 * share state on the outer instance through static accessors: the packet counter, the last
 * timestamp, the count of valid packets, the request and reply tables and the ports. Packets are
 * spaced by the timestamp gaps between accepted records, and at end of file the reader is rewound
 * until the loop limit is passed or shutdown runs.
 */
package de.rennotro.dsj;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

final class UtilityService extends DSJService {

	private DatagramSocket socket;
	private DatagramPacket packet;
	/**
	 * Up to four RTSP datagram targets, filled in client port order on PLAY; findPacket picks the
	 * entry at the same index as the matching payload type.
	 */
	private DatagramPacket[] packets = new DatagramPacket[4];
	/**
	 * A negative limit disables the check; otherwise replay stops once the pre-incremented
	 * loopsDone exceeds it, so 0 gives one pass and 1 gives two.
	 */
	private int loopLimit = -1;
	private int loopsDone;
	/**
	 * Packets numbered below this are still read but never match.
	 */
	private int startPacket = 0;
	/**
	 * A positive value ends the pass after that packet number; -1 or 0 disables the range end.
	 */
	private int endPacket = -1;
	/**
	 * One-based number of the next record, advanced by nextPacketNumber in readPacket and reset to
	 * 1 by readHeader.
	 */
	private int packetNumber = 1;
	/**
	 * -1 until the first accepted packet, so that packet gets no delay.
	 */
	private long lastTimestamp = -1;
	/**
	 * Counts matched packets with a nonempty payload; zero at end of file makes the sender shut
	 * the service down.
	 */
	private int validPackets;
	private PcapReader pcapReader;
	/**
	 * Payloads larger than this buffer are skipped by readPacket and reported as result[0] = -1.
	 */
	private byte[] packetBuffer = new byte[1560];

	/* config */
	private String pcapPath;
	/**
	 * [0] is the source filter and [1] the destination filter, each "a.b.c.d" with an optional
	 * ":port"; [2] optionally names the send target instead of [1].
	 */
	private String[] addresses = new String[3];
	private boolean rtspMode;

	private String host;	

	/* pcap parsing helpers */
	private final class PcapReader extends RandomAccessFile {
		/**
		 * 1 when the file's fields are read with readInt, 0 when they are read with readInt_LE;
		 * set by readHeader from the first four bytes.
		 */
		private int endianness;
		private int packetLength;
		/**
		 * Scratch space for record headers, protocol headers and the payloads of packets that are
		 * not accepted.
		 */
		private byte[] header = new byte[1560];
		/**
		 * Each holds the IPv4 address packed into an int in [0] and the port or 0 in [1]; null
		 * accepts any address.
		 */
		private int[] srcFilter, dstFilter;
		private boolean matched;
		/**
		 * Reused on every call: [0] payload bytes read or -1, [1] expected payload length, [2]
		 * delay in ms, [3] a 16-bit header field, [4] IP protocol number. Callers must use it
		 * before the next readPacket.
		 */
		private int[] result = new int[8];

		/**
		 * Validates the global header before the filters are parsed, so a file that is not pcap
		 * fails here; filters must hold at least two entries.
		 */
		PcapReader(String filePath, String[] filters) throws IOException {
			super(new File(filePath), "r");
			readHeader();
			srcFilter = parseAddressFilter(filters[0]);
			dstFilter = parseAddressFilter(filters[1]);
		}

		private static int[] parseAddressFilter(String filter) {
			if(filter == null) return null;
			int[] result = new int[2];
			String[] local = filter.split(":");
			int c;
			for(int i = 0, offset = 0; offset < local[0].length(); i++) {
				// With no further dot the last octet runs to the end of the string.
				if(((c = local[0].indexOf(".", offset)) < 0)) c = local[0].length();
				result[0] |= Integer.valueOf(local[0].substring(offset, c)).intValue() << (8*(3-i));
				offset = c+1;
			}
			if(local.length > 1) result[1] = Integer.valueOf(local[1]).intValue();
			return result;
		}
		
		/**
		 * Reads one whole record and leaves the file at the next one. Returns the shared result
		 * for an accepted packet, and null for a rejected one or once the RTSP server is started;
		 * result[0] is -1 at end of file or for an oversized payload.
		 */
		public final int[] readPacket(byte[] payload) throws Exception {
			/* read timestamp & length */
			if(read(header, 0, 16) <= 0) {
				result[0] = -1;
				return result;
			}
			
			// Mode above 1 dumps every record header; logging errors are ignored.
			if(mode > 1) {
				try {
					DSJUtils.dump("Packet Nr. "+getPacketNumber(UtilityService.this), header, 0, 16);
					if(endianness == 1) {
						DSJUtils.logln("timestamp sec: "+DSJUtils.readInt(header, 0));
						DSJUtils.logln("timestamp microsec: "+DSJUtils.readInt(header, 4));
						DSJUtils.logln("incl. length: "+DSJUtils.readInt(header, 8));
						DSJUtils.logln("org. length: "+DSJUtils.readInt(header, 12));						
					} else {
						DSJUtils.logln("timestamp sec: "+DSJUtils.readInt_LE(header, 0));
						DSJUtils.logln("timestamp microsec: "+DSJUtils.readInt_LE(header, 4));
						DSJUtils.logln("incl. length: "+DSJUtils.readInt_LE(header, 8));
						DSJUtils.logln("org. length: "+DSJUtils.readInt_LE(header, 12));
					}
				} catch(Exception ignored) {}
			}

			// Milliseconds within a 1000-second window, used only for gaps between packets.
			long timeStamp = readTimeStamp(header);
			// Delay is the gap to the last accepted packet; the first accepted packet gets 0.
			result[2] = UtilityService.getLastTimestamp(UtilityService.this) < 0 ? 0 : (int)(timeStamp - UtilityService.getLastTimestamp(UtilityService.this));

			/* included (captured) length */
			packetLength = (endianness == 1) ? (int)DSJUtils.readInt(header, 8) : (int)DSJUtils.readInt_LE(header, 8);
			
			/* read relevant part (ethernet header + ip header + tcp||udp) */
			if(read(header, 0, 24) <= 0) {
				result[0] = -1;
				return result;
			}

			// Byte 14 is the first byte after the 14-byte Ethernet header, and its high nibble is
			// the IP version.
			int ipVersion = ((int)header[14]&255) >> 4;
			// Bytes 16 and 17 are the IPv4 total length, used below to detect trailing bytes.
			short ipLength = DSJUtils.readShort(header, 16);
			/* extracting the fields here is endianness-agnostic */
			int protocol = ipVersion == 4 ? (int)header[23]&255 : (int)header[2]&255;
			// 54 = 14 Ethernet + 20 IP + 20 TCP, and 42 = 14 + 20 + 8 UDP; a version above 4 adds
			// 20 bytes for the longer fixed IP header.
			int headerSize = protocol == 6 ? 54 : 42;
			if(ipVersion > 4) headerSize += 20;
			
			// Example: a TCP record of 100 captured bytes expects a 46-byte payload.
			result[1] = packetLength - headerSize;

			// Bytes captured beyond the IP total length (such as frame padding) are cut from the
			// payload and skipped after it; e.g. 60 captured bytes with ipLength 40 gives 6 extra
			// bytes and a payload of 0.
			if(protocol == 6 && packetLength > (ipLength+14)) {
				result[1] -= (packetLength - (ipLength+14));
				if(mode > 0) DSJUtils.logln("WARNING, packet larger than announced: "+packetLength+" <> "+(ipLength+14)+",  will read "+result[1]);
				setSkipBytes(UtilityService.this, packetLength - (ipLength+14));
			}

			// From here result[0] counts payload bytes read so far.
			result[0] = 0;
			result[4] = protocol;

			/* remaining length of header */
			if(read(header, 24, headerSize-24) <= 0) {
				result[0] = -1;
				return result;
			}
			/* TCP options: the data offset gives the full TCP header length */
			int tcpOptions = (protocol == 6 && ipVersion == 4) ? ((header[46]&255) >> 4)*4-20 : 0;
			if(tcpOptions > 0) {
				if(read(header, headerSize, tcpOptions) <= 0) {
					result[0] = -1;
					return result;
				}
				result[1] -= tcpOptions;
			}

			// Set for packets flowing the reverse way between the filtered addresses, i.e. RTSP
			// requests from the recorded client.
			boolean inmate = false;
			if(ipVersion == 4) {
				// Offsets 26 and 30 are the IPv4 source and destination addresses (14 + 12 and 14
				// + 16).
				matched = (srcFilter == null || DSJUtils.readInt(header, 26) == srcFilter[0]) &&
						(dstFilter == null || DSJUtils.readInt(header, 30) == dstFilter[0]);
			} else matched = false;
			matched &= getPacketNumber(UtilityService.this) >= getStartPacket(UtilityService.this);

			/* in RTSP mode, also accept packets going the reverse way between the filtered addresses */
			if(!matched && isRtspMode(UtilityService.this)) {
				if(ipVersion == 4) {
					inmate = ((dstFilter == null || DSJUtils.readInt(header, 26) == dstFilter[0]) &&
							(srcFilter == null || DSJUtils.readInt(header, 30) == srcFilter[0]));
				}
			}

			// Reads until the expected payload is complete; a payload larger than the buffer is
			// skipped by seeking from the current position and flagged with -1.
			while(result[0] != result[1]) {
				int wanted;
				int read;
				if(((wanted = result[1] - result[0]) > payload.length)) {
					seek(getFilePointer() + wanted);
					result[0] = -1;
					break;
				}
				if(matched || inmate) read = read(payload, 0, wanted);
				else {
					/* skip the payload of non-accepted packets */
					read = read(header, 0, wanted);
				}
				if(read <= 0) {
					result[0] = -1;
					return result;
				}
				result[0] += read;
			}
			// Skips any trailer found above so the file points at the next record header.
			if(getSkipBytes(UtilityService.this) > 0) {
				seek(getFilePointer() + getSkipBytes(UtilityService.this));
				setSkipBytes(UtilityService.this, 0);
			}

			/* RTSP runs over TCP; datagrams sent meanwhile are no part of it */
			if(responseTurn && protocol == 6) {
				// Requests are stored at the index of their CSeq, so only CSeq 1 to 7 fit; a
				// request containing PLAY marks the exchange as done.
				if(inmate) {
					if(result[0] > 0) {
						String req = new String(payload, 0, result[0]);
						rtspStarted = req.indexOf("PLAY") != -1;
						int cseq = parseCSeq(req);
						DSJUtils.dump(7, "RtspRequest "+cseq, payload, 0, result[0]);
						if(cseq > 0 && cseq < requests.length) {
							setRequestIndex(UtilityService.this, cseq);
							requests[cseq] = req.getBytes();						
						}
					}
				}
				else {					
					// A server-to-client segment counts as a reply when a request is pending and
					// it has more than 6 bytes, or any bytes when it continues a partial reply.
					if(matched && UtilityService.getRequestIndex(UtilityService.this) > 0 && (result[0] > 6 || (getRequestOffset(UtilityService.this) > 0 && result[0] > 0))) {
						// Clearing responseTurn after PLAY ends the loop in replayAll.
						responseTurn = !rtspStarted;
						if(rtspStarted) {
							if(mode > 0) {
								DSJUtils.logln(1, "RTSP commands read, starting RTSP server ");
								for(int i = 0; i < responses.length; i++) {
									try {
										DSJUtils.dump(7, "Request "+i, requests[i]);
										DSJUtils.dump(7, "Response "+i, responses[i]);										
									} catch(Exception ignored) { }
								}
							}
							/* RTSP port: setting dsj.rtsp.port, default 554 */
							serverSocket = new ServerSocket(Integer.getInteger("dsj.rtsp.port", 554).intValue(), 1, InetAddress.getLocalHost());
							// The server thread now owns the session; null tells replayAll nothing
							// more is returned.
							new Thread(new RtspServerThread()).start();
							return null;
						}
						else {
							/* a reply may come in several segments: append to the part read before */
							byte[] part = getRequestOffset(UtilityService.this) > 0 ? responses[getRequestIndex(UtilityService.this)] : new byte[0];
							byte[] rsp = java.util.Arrays.copyOf(part, part.length+result[0]);
							System.arraycopy(payload, 0, rsp, part.length, result[0]);
							responses[getRequestIndex(UtilityService.this)] = rsp;
							String str = new String(rsp);
							int contentLength = parseContentLength(str);
							int headerEnd = str.indexOf("\r\n\r\n");
							// Complete once the blank line is found and Content-Length body bytes
							// follow it, a missing length counting as 0; e.g. headerEnd 120 with
							// length 300 needs 424 bytes.
							if(headerEnd == -1 || rsp.length < headerEnd+4+Math.max(contentLength, 0)) setRequestOffset(UtilityService.this, rsp.length);
							else {
								/* reply complete */
								setRequestOffset(UtilityService.this, 0);
								int cseq = parseCSeq(str);

								// DESCRIBE replies give the payload types; SETUP replies give the
								// server port and whether RTP runs interleaved over the TCP
								// connection.
								if(new String(requests[getRequestIndex(UtilityService.this)]).indexOf("DESCRIBE") != -1) parseRtpMap(UtilityService.this, str);
								else if(new String(requests[getRequestIndex(UtilityService.this)]).indexOf("SETUP") != -1) {
									parseTransport(UtilityService.this, str);
									boolean interleaved = str.indexOf("RTP/AVP/TCP") != -1;
									setInterleaved(UtilityService.this, interleaved);
								}
								
								DSJUtils.dump(7, "RtspResponse for CSeq "+cseq, rsp, 0, rsp.length);
								// -1 blocks further segments from being taken as this reply until
								// the next request sets the index.
								if(cseq > 0) setRequestIndex(UtilityService.this, -1);
							}
						}
					}
				}
			}
			
			if(mode > 0) {
				// Mode above 0 dumps up to the first 16 payload bytes of every record.
				DSJUtils.dump("Paket nr. "+getPacketNumber(UtilityService.this)+" at: "+getFilePointer()+" valid: "+matched, payload, 0, Math.min(result[1], 16));
				DSJUtils.logln("============================");
			}

			// Counts every record that reaches here, accepted or not, so packet numbers follow
			// file order.
			nextPacketNumber(UtilityService.this);
			// Reverse-direction and empty packets return null, so only matched data reaches the
			// sender and moves the timestamp base.
			if(matched && result[1] != 0) {
				UtilityService.incrementValidPackets(UtilityService.this);
				/* spacing is kept between the packets sent */
				UtilityService.setLastTimestamp(UtilityService.this, timeStamp);
				/* 16 bit field at offset 34, start of the transport header */
				result[3] = (endianness != 1) ? DSJUtils.readShort(header, 34) : (int)DSJUtils.readShort_LE(header, 34);
				return result;
			}
			else {
				// Rejected packets never carry a delay.
				result[2] = 0;
				return null;
			}
		}

		/**
		 * Rewinds, reads the 24-byte global header and resets the packet number, so callers use it
		 * to restart a pass. It rejects an unknown first word and versions above 2.4; only
		 * IOException escapes, and other logging errors are ignored.
		 */
		final void readHeader() throws IOException {
			try {
				seek(0);
				read(header, 0, 24);
				
				packetNumber = 1;
				// Any first word other than the one tested for 0 is taken as order 1 and must then
				// match the second value.
				endianness = (DSJUtils.readInt(header, 0) == -725372255) ? 0 : 1;
				if(endianness == 1 && DSJUtils.readInt(header, 0) != -1582119980) throw new IOException("Not a pcap file, invalid magic number at 0");
				short major = endianness == 1 ? DSJUtils.readShort(header, 4) : DSJUtils.readShort_LE(header, 4);
				short minor = endianness == 1 ? DSJUtils.readShort(header, 6) : DSJUtils.readShort_LE(header, 6);
				if(major > (short)2 || (major == (short)2 && minor > (short)4))
					throw new IOException("Unsupported filetype version");

				// Header details are logged only when mode is above 0.
				if(mode <= 0) return;
				DSJUtils.logln(1, "endian order "+(endianness == 0 ? "little":"big")+"-endian");
				if(endianness == 1) {
					DSJUtils.logln("version: "+DSJUtils.readShort(header, 4)+"."+DSJUtils.readShort(header, 6));
					DSJUtils.logln("GMT offset, msec: "+DSJUtils.readInt(header, 8));
					DSJUtils.logln("timestamp accuracy:: "+DSJUtils.readInt(header, 12));
					DSJUtils.logln("max packet length: "+DSJUtils.readInt(header, 16));
					DSJUtils.logln("network type: "+DSJUtils.readInt(header, 20));
				} else {
					DSJUtils.logln("version: "+DSJUtils.readShort_LE(header, 4)+"."+DSJUtils.readShort_LE(header, 6));
					DSJUtils.logln("GMT offset, msec: "+DSJUtils.readInt_LE(header, 8));
					DSJUtils.logln("timestamp accuracy:: "+DSJUtils.readInt_LE(header, 12));
					DSJUtils.logln("max packet length: "+DSJUtils.readInt_LE(header, 16));
					DSJUtils.logln("network type: "+DSJUtils.readInt_LE(header, 20));
				}
			} catch(IOException ioex) {
				throw ioex;
			} catch(Exception ignored) {}
		}

		/**
		 * Example: 1234567 s and 250000 µs give 567 * 1000 + 250 = 567250 ms.
		 */
		private long readTimeStamp(byte[] header) {
			long timeStampMs = 0;
			if(endianness == 1) timeStampMs += (DSJUtils.readInt(header, 0)%1000)*1000 + DSJUtils.readInt(header, 4)/1000;				
			else timeStampMs += (DSJUtils.readInt_LE(header, 0)%1000)*1000 + DSJUtils.readInt_LE(header, 4)/1000;
			return timeStampMs;
		}

		/*
		 * reads the recorded RTSP exchange until the RTSP server takes over
		 */
		final static byte[][] replayAll(PcapReader reader) throws Exception {
			byte[] packetBuffer = new byte[1560];
			// readPacket clears responseTurn once a reply follows PLAY, which ends this loop;
			// rejected packets return null and just continue it.
			UtilityService.setResponseTurn(reader.outer(), true);
			while(UtilityService.isResponseTurn(reader.outer())) {
				int[] result = reader.readPacket(packetBuffer);
				/* end of the capture before a recorded PLAY */
				if(result != null && result[0] < 0) throw new IOException("No RTSP session with PLAY found in capture");
			}
			return null;
		}

		/**
		 * Lets the static replayAll reach the enclosing service.
		 */
		private UtilityService outer() {
			return UtilityService.this;
		}

	}

	/**
	 * Set by the threads and cleared by shutdown; both thread loops stop when it is false.
	 */
	private boolean running;

	/* RTSP part */
	private boolean interleaved;
	/**
	 * Filled in order from the client's SETUP requests; 0 marks a free slot.
	 */
	private int[] clientPorts = new int[4];
	/**
	 * Filled in order from the server_port of recorded SETUP replies.
	 */
	private int[] serverPorts = new int[4];
	/**
	 * One entry per media section of the recorded DESCRIBE reply, in section order.
	 */
	private int[] payloadTypes = new int[4];
	/**
	 * While collecting, the CSeq of the pending request (-1 after its reply); while serving, the
	 * first slot to search for a matching request.
	 */
	private int requestIndex;
	/**
	 * Bytes of a partial reply collected so far; 0 means the next segment starts a new reply.
	 */
	private int requestOffset;
	/**
	 * Trailing bytes to skip after the current payload, reset to 0 once skipped.
	 */
	private int skipBytes = -1;
	private boolean responseTurn;
	private boolean rtspStarted;
	/**
	 * Eight slots indexed by CSeq, allocated when RTSP mode is switched on.
	 */
	private byte[][] requests;
	private byte[][] responses;
	/**
	 * Stream of the current RTSP client, used for replies and interleaved RTP data.
	 */
	private OutputStream output;
	private ServerSocket serverSocket;
	
	/**
	 * Serves one RTSP client at a time from the recorded replies and starts the RTP sender when
	 * the client sends PLAY.
	 */
	private final class RtspServerThread extends Thread {
		private byte[] readBuffer = new byte[2048];
		private Socket client;
		private Thread sender;
		private InputStream input;

		/**
		 * Each read is handled as one request, answered with the next matching recorded reply or a
		 * bare 200 OK.
		 */
		public final void run() {
			UtilityService.setRunning(UtilityService.this, true);
			while(UtilityService.isRunning(UtilityService.this)) {
				try {
					if(client == null) {
						client = UtilityService.getServerSocket(UtilityService.this).accept();
						input = client.getInputStream();
						UtilityService.setOutput(UtilityService.this, client.getOutputStream());
						// A new client searches the recorded requests from slot 0.
						UtilityService.setRequestIndex(UtilityService.this, 0);
					}
					int blen = input.read(readBuffer);
					// End of stream: drop the client and wait for the next one.
					if (blen < 0) {
						client.close();
						client = null;
						Thread.sleep(50);
						continue;
					}
					DSJUtils.dump(7, ">> from client ", readBuffer, 0, blen);
					String cmd = new String(readBuffer, 0, blen);
					int cseq = parseCSeq(cmd);
					// The client's port is recorded before the reply goes out so PLAY can address
					// it.
					if(cmd.indexOf("SETUP") != -1) parseClientPort(cmd);
					// Text without "rtsp" gets no reply.
					if(cmd.toLowerCase().indexOf("rtsp") < 0) continue;					

					String request = cmd.substring(0, cmd.toLowerCase().indexOf("rtsp")).trim();
					boolean found = false;
					// Takes the first slot from requestIndex whose recorded request starts with
					// the same method and has a reply.
					for(int i = UtilityService.getRequestIndex(UtilityService.this); i < requests.length; i++) {
						if(requests[i] == null || new String(requests[i], 0, request.length()).equalsIgnoreCase(request) == false || responses[i] == null) continue;
						/* patch the recorded reply's CSeq to the client's */
						int rplCseq;
						String r = new String(responses[i]);
						// Example: a recorded reply with CSeq 3 sent to a request with CSeq 5 goes
						// out with "CSeq: 5".
						if((rplCseq = parseCSeq(r)) != cseq && rplCseq >= 0) responses[i] = r.replaceFirst("(?i)(cseq: *)"+rplCseq, "$1"+cseq).getBytes();

						getOutput(UtilityService.this).write(responses[i]);
						DSJUtils.dump(7, "<< to client ", responses[i], 0, responses[i].length);
						// The next search starts after this slot, so repeated methods such as two
						// SETUPs get successive replies.
						setRequestIndex(UtilityService.this, i+1);
						found = true;
						break;
					}
					if(!found) {
						DSJUtils.logln(7, "not found ");
						// Fallback reply that only echoes the client's CSeq.
						getOutput(UtilityService.this).write(("RTSP/1.0 200 OK\r\nCSeq: "+cseq+"\r\n\r\n").getBytes());
					}

					// Builds one target per nonzero client port at the send host; entries keep
					// client port order.
					if(request.equalsIgnoreCase("PLAY")) {
						DSJUtils.logln(1, "PCAPReplayService - rtsp negotion done, starting rtp replay");
						for(int i = 0; i < getClientPorts(UtilityService.this).length; i++) {
							if(getClientPorts(UtilityService.this)[i] > 0) DSJUtils.logln(1, getServerPorts(UtilityService.this)[i]+" -> "+getClientPorts(UtilityService.this)[i]);
						}
						int ptr = 0;
						for(int i = 0; i < getClientPorts(UtilityService.this).length; i++) {
							if(getClientPorts(UtilityService.this)[i] > 0) getPackets(UtilityService.this)[ptr++] = new DatagramPacket(new byte[64], 64, InetAddress.getByName(getHost(UtilityService.this)), getClientPorts(UtilityService.this)[i]);
						}
						// A sender that is already running is not restarted.
						if(sender != null && sender.isAlive()) continue;
						try {
							// replayAll left the file mid-stream, so the sender starts from the
							// first record.
							getPcapReader(UtilityService.this).seek(0);
							getPcapReader(UtilityService.this).readHeader();
						} catch(IOException ioex) {
							ioex.printStackTrace();
							return;
						}
						sender = new Thread(new RtpSenderThread());
						sender.start();
					}
				} catch(SocketException soex) {
					// A closed socket or dropped connection ends the thread; other socket errors
					// are logged and the loop continues.
					if(soex.getMessage().toLowerCase().indexOf("socket closed") != -1) break;
					if(soex.getMessage().toLowerCase().indexOf("connection reset") != -1 || soex.getMessage().toLowerCase().indexOf("connection abort") != -1) break;
					soex.printStackTrace();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}			

		/**
		 * Takes the number before '-' in e.g. "client_port=5000-5001", giving 5000, and stores it
		 * in the first free slot; when no slot is free or parsing fails, nothing changes. It
		 * always returns -1.
		 */
		private int parseClientPort(String str) {
			try {
				int wPos = str.toLowerCase().indexOf("client_port=");
				if(wPos < 0) return -1; 
				wPos += 12;
				Integer clientPort = Integer.valueOf(str.substring(wPos, str.indexOf("-", wPos)));
				for(int i = 0; i < UtilityService.getClientPorts(UtilityService.this).length; i++) {
					if(UtilityService.getClientPorts(UtilityService.this)[i] == 0) {
						UtilityService.getClientPorts(UtilityService.this)[i] = clientPort.intValue();
						return -1;
					}
				}
			} catch(Exception ignored) {}
			return -1;
		}
	}

	/**
	 * Reads accepted packets in turn, sleeps for each recorded gap and sends the payload,
	 * rewinding at the end of each pass.
	 */
	private final class RtpSenderThread extends Thread {
		public final void run() {
			UtilityService.setRunning(UtilityService.this, true);
			while(UtilityService.isRunning(UtilityService.this)) {
				try {
					int[] result = UtilityService.getPcapReader(UtilityService.this).readPacket(UtilityService.getPacketBuffer(UtilityService.this));
					// null means the record was rejected, so there is nothing to send or wait for.
					if(result == null) continue;

					if(result[2] > 0) Thread.sleep(result[2]);
					/* number of the packet just read (the reader has already counted past it) */
					int packetNo = UtilityService.getPacketNumber(UtilityService.this)-1;
					int endPacketNr = UtilityService.getEndPacket(UtilityService.this);
					int packetLength = result[0];
					boolean expired = (endPacketNr > 0 && packetNo > endPacketNr);					

					// End of file or of the packet range ends the pass. The service shuts down
					// when nothing valid was found or the loop limit is passed; otherwise the file
					// is rewound. The pass counter only increments when a limit is set, because
					// the check short-circuits first.
					if(packetLength < 0 || expired) {
						try {
							if((UtilityService.getLoopLimit(UtilityService.this) >= 0 && UtilityService.getVallessIncrement(UtilityService.this) > UtilityService.getLoopLimit(UtilityService.this)) ||
									UtilityService.getValidPackets(UtilityService.this) == 0) {
								if(UtilityService.getValidPackets(UtilityService.this) == 0) {
									UtilityService.this.firePropertyChange(181, 0, "no valid packets found");
									DSJUtils.logln(1, "no valid packets found");
								}
								UtilityService.this.shutdown();
								return;
							}
							UtilityService.getPcapReader(UtilityService.this).seek(0);
							UtilityService.getPcapReader(UtilityService.this).readHeader();
						} catch(Exception ioex) {
							ioex.printStackTrace();
							return;							
						}
						continue;
					}

					// A short read is only logged; the bytes that were read are still sent.
					if(result[0] != result[1]) DSJUtils.logln(1, "alert, wanted "+result[1]+", got: "+result[0]);
					
					// Plain mode sends every payload to the single host and port chosen in
					// initialize.
					if(UtilityService.isRtspMode(UtilityService.this) == false) {
						UtilityService.getPacket(UtilityService.this).setData(UtilityService.getPacketBuffer(UtilityService.this), 0, packetLength);
						try {
							UtilityService.getSocket(UtilityService.this).send(UtilityService.getPacket(UtilityService.this));
						} catch (SocketException sex) {
							if(sex.getMessage().indexOf("closed") != -1 || sex.getMessage().indexOf("connection reset") != -1 ||
									sex.getMessage().indexOf("connection abort") != -1 ) UtilityService.this.shutdown();
						}
						continue;
					}

					try {
						DatagramPacket dp;
						if(UtilityService.isInterleaved(UtilityService.this) == false) {
							// Only UDP is sent; the RTP payload type is the low 7 bits of byte 1,
							// e.g. 0xE0 gives 96, and types without a target are dropped.
							if(result[4] != 17 || (dp = findPacket(UtilityService.getPacketBuffer(UtilityService.this)[1]&127)) == null) continue;
							dp.setData(UtilityService.getPacketBuffer(UtilityService.this), 0, packetLength);
							UtilityService.getSocket(UtilityService.this).send(dp);
						} else {
							// Interleaved RTP goes over the RTSP connection as the raw captured
							// payload.
							UtilityService.getOutput(UtilityService.this).write(UtilityService.getPacketBuffer(UtilityService.this), 0, packetLength);
						}
					} catch (SocketException sex) {
						if(sex.getMessage().indexOf("closed") != -1 || sex.getMessage().indexOf("connection reset") != -1 ||
								sex.getMessage().indexOf("connection abort") != -1 ) UtilityService.this.shutdown();
					}					
				} catch(EOFException eofex) {
					// End of file is handled like the end of a pass, without counting against the
					// loop limit.
					if(UtilityService.getValidPackets(UtilityService.this) == 0) {
						UtilityService.this.firePropertyChange(181, 0, "no valid packets found");
						DSJUtils.logln(1, "no valid packets found");
						UtilityService.this.shutdown();
						return;
					}
					try {
						UtilityService.getPcapReader(UtilityService.this).seek(0);
						UtilityService.getPcapReader(UtilityService.this).readHeader();
					} catch(IOException ioex) {
						ioex.printStackTrace();
						return;
					}
				} catch(IndexOutOfBoundsException idx) {
					// Handled the same way as end of file.
					if(UtilityService.getValidPackets(UtilityService.this) == 0) {
						UtilityService.this.firePropertyChange(181, 0, "no valid packets found");
						DSJUtils.logln(1, "no valid packets found");
						UtilityService.this.shutdown();
						return;
					}
					try {
						UtilityService.getPcapReader(UtilityService.this).seek(0);
						UtilityService.getPcapReader(UtilityService.this).readHeader();
					} catch(IOException ioex) {
						ioex.printStackTrace();
						return;
					}					
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Returns the target at the index of the first matching payload type, or null.
		 */
		private DatagramPacket findPacket(int pt) {
			for(int i = 0; i < UtilityService.getPayloadTypes(UtilityService.this).length; i++) {
				if(UtilityService.getPayloadTypes(UtilityService.this)[i] == pt) return UtilityService.getPackets(UtilityService.this)[i];
			}
			return null;
		}
	}


	/* service part */
	public UtilityService() {
		graphHandle = 191676228557018L;
	}

	/**
	 * Key 0 toggles RTSP mode; enabling it allocates fresh 8-slot request and reply tables, so it
	 * must be set before initialize.
	 */
	public final void setParameter_bool(int key, boolean val) {
		switch(key) {
		case 0: rtspMode = val;
			if(rtspMode) {
				requests = new byte[8][];
				responses = new byte[8][];
			}
		}
	}

	/**
	 * Keys 0 and 1 set the packet range, 3 the loop limit, and 256 the log level (above 0 logs
	 * packets, above 1 also dumps record headers); other keys are ignored.
	 */
	public final void setParameter_int(int key, int val) {
		switch(key) {
		/* packet range */
		case 0: startPacket = val; break;
		case 1:
			endPacket = val; break;
		case 3: loopLimit = val; break;
		case 256: mode = val; break;
		}
	}

	/**
	 * Key 0 is the capture path and keys 1 to 3 fill addresses[0] to addresses[2].
	 */
	public final void setParameter_String(int key, String val) {
		switch(key) {
		case 0: pcapPath = val; break;
		case 1: addresses[0] = val; break;
		case 2: addresses[1] = val; break;
		case 3: addresses[2] = val; break;
		}
	}

	/**
	 * Returns false when not running, so only the first call closes resources; each close is
	 * guarded on its own so a null or failing resource does not block the rest.
	 */
	public final boolean shutdown() {
		if(running == false) return false;
		running = false;
		try { socket.close(); } catch(Exception ex) {}
		try { serverSocket.close(); } catch(Exception ex) {}
		try { pcapReader.close(); } catch(Exception ex) {}
		DSJUtils.logln(1, "PCAPReplayService closed");
		firePropertyChange(180, 1, "PCAPReplayService closed");
		return true;
	}

	public final void initialize() throws Exception {
		// Paths shorter than 7 characters are rejected before the file is opened.
		if(pcapPath == null || pcapPath.length() < 7) throw new IOException("Invalid .pcap file: "+pcapPath);

		pcapReader = new PcapReader(pcapPath, addresses);
		// Target host comes from addresses[2], else addresses[1], else the loopback address, with
		// any ":port" removed.
		host = addresses[2] == null ? (addresses[1] == null ? "127.0.0.1" : addresses[1].split(":")[0]) : addresses[2].split(":")[0];
		// A multicast target gets a MulticastSocket.
		if(DSJUtils.isMulticast(host)) socket = new MulticastSocket();
		else socket = new DatagramSocket();
		socket.setSendBufferSize(16384);

		if(rtspMode) {
			// Blocks until the recorded PLAY reply is read; sending then starts from
			// RtspServerThread.
			PcapReader.replayAll(pcapReader);
		} else {
			String pn = addresses[2] != null && addresses[2].indexOf(":") >= 0 ? addresses[2].split(":")[1] : addresses[1] != null && addresses[1].indexOf(":") >= 0 ? addresses[1].split(":")[1] : "1234";
			Integer port = Integer.valueOf(pn);
			packet = new DatagramPacket(packetBuffer, 1516, InetAddress.getByName(host), port.intValue());
			new Thread(new RtpSenderThread()).start();
			DSJUtils.logln(1, "PCAPReplayService running - stream at "+host+":"+port);
		}
	}

	
	String getServiceName() {
		return "PCAPReplayService";
	}

	int getTimeout() {
		return 10000;
	}

	/* helpers */

	static int parseContentLength(String str) {
		int wPos, wPos2 = -1;
		try {
			// A missing or non-numeric value gives -1, which the reply completeness check treats
			// as no body.
			wPos = str.toLowerCase().indexOf("content-length:")+"content-length:".length();
			wPos2 = str.indexOf("\r\n", wPos);
			return new Integer(str.substring(wPos, wPos2).trim()).intValue();
		} catch(Exception ex) {
			return -1;
		}
	}

	static int parseCSeq(String str) {
		int wPos, wPos2 = -1;
		try {
			// Needs "cseq: " with a space, matched in any case; a missing or unreadable value
			// gives -1.
			wPos = str.toLowerCase().indexOf("cseq: ")+"cseq: ".length();
			wPos2 = str.indexOf("\r\n", wPos);
			return new Integer(str.substring(wPos, wPos2).trim()).intValue();
		} catch(Exception ex) {
			return -1;
		}		
	}

	/**
	 * Takes the number before '-' after "server_port=" and stores it in the first free slot of
	 * serverPorts; it always returns -1.
	 */
	private int parseServerPort(String str) {
		try {
			int wPos = str.toLowerCase().indexOf("server_port=");
			if(wPos < 0) return -1;
			wPos += 12;	// length of "server_port="
			/* just take first of our two "ports" */
			Integer serverPort = Integer.valueOf(str.substring(wPos, str.indexOf("-", wPos)));
			for(int i = 0; i < serverPorts.length; i++) {
				if(serverPorts[i] == 0) {
					serverPorts[i] = serverPort.intValue();
					break;
				}
			}
		} catch(Exception ignored) {}
		return -1;
	}

	/* pcap/rtsp state access */
	static boolean setRunning(UtilityService hsConnector, boolean state) { return hsConnector.running = true; }
	/**
	 * These static accessors let the inner reader and threads read and change the enclosing
	 * service's state.
	 */
	static boolean isRunning(UtilityService hsConnector) { return hsConnector.running; }
	static byte[] getPacketBuffer(UtilityService hsConnector) { return hsConnector.packetBuffer; }
	static PcapReader getPcapReader(UtilityService hsConnector) { return hsConnector.pcapReader; }
	static int getEndPacket(UtilityService hsConnector) { return hsConnector.endPacket; }
	static int getPacketNumber(UtilityService hsConnector) { return hsConnector.packetNumber; }
	static int getLoopLimit(UtilityService hsConnector) { return hsConnector.loopLimit; }
	/**
	 * Pre-increments loopsDone, so each call counts one finished pass.
	 */
	static int getVallessIncrement(UtilityService hsConnector) { return ++hsConnector.loopsDone; }
	static int getValidPackets(UtilityService hsConnector) { return hsConnector.validPackets; }
	static boolean isRtspMode(UtilityService hsConnector)  { return hsConnector.rtspMode; }
	static DatagramPacket getPacket(UtilityService hsConnector)  { return hsConnector.packet; }
	static DatagramSocket getSocket(UtilityService hsConnector)  { return hsConnector.socket; }
	static boolean isInterleaved(UtilityService hsConnector)  { return hsConnector.interleaved; }
	static OutputStream getOutput(UtilityService hsConnector)  { return hsConnector.output; }
	static int[] getServerPorts(UtilityService hsConnector) { return hsConnector.serverPorts; }

	static DatagramPacket[] getPackets(UtilityService hsConnector) { return hsConnector.packets; }
	static int[] getPayloadTypes(UtilityService hsConnector) { return hsConnector.payloadTypes; }
	static int getStartPacket(UtilityService hsConnector) { return hsConnector.startPacket; }
	static int setSkipBytes(UtilityService hsConnector, int skip) { return hsConnector.skipBytes = skip; }
	static int getSkipBytes(UtilityService hsConnector) { return hsConnector.skipBytes; }
	static boolean isResponseTurn(UtilityService hsConnector) { return hsConnector.responseTurn; }
	static boolean setRtspStarted(UtilityService hsConnector, boolean rtspStarted) { return hsConnector.rtspStarted = rtspStarted; }
	static int setRequestIndex(UtilityService hsConnector, int index) { return hsConnector.requestIndex = index; }
	static byte[][] getRequests(UtilityService hsConnector) { return hsConnector.requests; }
	static int getRequestIndex(UtilityService hsConnector) { return hsConnector.requestIndex; }
	static boolean setResponseTurn(UtilityService hsConnector, boolean responseTurn) { return hsConnector.responseTurn = responseTurn; }
	static boolean isRtspStarted(UtilityService hsConnector) { return hsConnector.rtspStarted; }
	static byte[][] getResponses(UtilityService hsConnector) { return hsConnector.responses; }
	static ServerSocket setServerSocket(UtilityService hsConnector, ServerSocket serverSocket) { return hsConnector.serverSocket = serverSocket; }
	static int setRequestOffset(UtilityService hsConnector, int offset) { return hsConnector.requestOffset = offset; }
	static int getRequestOffset(UtilityService hsConnector) { return hsConnector.requestOffset; }
	/**
	 * Splits the reply at "m=" and skips the session part. Each media section gives its first
	 * a=rtpmap number or, without one, the fourth token of the m= line; e.g. "video 0 RTP/AVP 96"
	 * gives 96. Sections past the fourth are ignored, and a parse error stops further sections.
	 */
	static void parseRtpMap(UtilityService hsConnector, String rawResponse) {
		try {
			int wPos;
			String[] local = rawResponse.split("m=");
			for(int i = 1; i < local.length; i++) {	// intentionally skipping session part
				wPos = local[i].toLowerCase().indexOf("a=rtpmap:");
				Integer payload;
				/* static payload type without rtpmap: first format of the m= line */
				if(wPos < 0) payload = Integer.valueOf(local[i].trim().split("\\s+")[3]);
				else {
					wPos += "a=rtpmap:".length();
					payload = Integer.valueOf(local[i].substring(wPos, local[i].indexOf(" ", wPos)));
				}
				/* one slot per media section, as 0 is a payload type itself (PCMU) */
				if(i <= hsConnector.payloadTypes.length) hsConnector.payloadTypes[i-1] = payload.intValue();
			}
		} catch(Exception ignored) {}		
	}
	static int parseTransport(UtilityService hsConnector, String rawResponse) { return hsConnector.parseServerPort(rawResponse); }
	static boolean setInterleaved(UtilityService hsConnector, boolean interleaved) { return hsConnector.interleaved = interleaved; }
	/**
	 * Post-increments, returning the number of the record just read.
	 */
	static int nextPacketNumber(UtilityService hsConnector) { return hsConnector.packetNumber++; }
	static int incrementValidPackets(UtilityService hsConnector) { return hsConnector.validPackets++; }
	static int resetPacketNumber(UtilityService hsConnector, int offset) { return hsConnector.packetNumber = 1; }
	static long getLastTimestamp(UtilityService hsConnector) { return hsConnector.lastTimestamp; }
	static long setLastTimestamp(UtilityService hsConnector, long l) { return hsConnector.lastTimestamp = l; }
	static ServerSocket getServerSocket(UtilityService hsConnector) { return hsConnector.serverSocket; }
	static OutputStream setOutput(UtilityService hsConnector, OutputStream output) { return hsConnector.output = output; }
	static int[] getClientPorts(UtilityService hsConnector) { return hsConnector.clientPorts; }
	static String getHost(UtilityService hsConnector) { return hsConnector.host; }
}

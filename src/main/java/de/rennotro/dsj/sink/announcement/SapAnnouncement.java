package de.rennotro.dsj.sink.announcement;

import de.rennotro.dsj.DSJUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

final class SapAnnouncement extends StreamAnnouncement {

	/**
	 * Read by SenderThread on another thread without volatile, so the loop may not see close()
	 * promptly.
	 */
	boolean stopped;
	int port;
	InetAddress address;
	private String sdp, lineBreak = "\r\n";
	private boolean goodbye;
	byte[] packet;
	private short messageId; 
	private DatagramSocket socket;
	
	/**
	 * Creates a SAP announcer.
	 * @param url address and port of the announcement, defaults to 224.2.127.254:9875
	 * @throws Exception
	 */
	SapAnnouncement(String url) throws Exception {
		type = SAP;
		if (url == null) url = "224.2.127.254:9875";
		target = url;
		address = InetAddress.getByName(DSJUtils.parseURL(url, 1, "224.2.127.254"));
		port = Integer.parseInt(DSJUtils.parseURL(url, 2, "9875"));
	}
	
	/**
	 * Announce the streams described by the SDP string. Use getTarget() to retrieve the target 
	 * of the addouncement.
	 * @param description SDP description
	 * @throws Exception
	 */
	public final void createAnnouncement(String description, int[] ports) throws Exception {
		createAnnouncement(description);
	}

	
	/**
	 * Announce the streams described by the SDP string. Use getTarget() to retrieve the target 
	 * of the addouncement.
	 * @param description SDP description
	 * @throws Exception
	 */
	public final void createAnnouncement(String description) throws Exception {
		sdp = description;
		
		try {
			// The 24-byte header is 1 flag byte, 1 auth-length byte, 2 bytes of message id hash, a
			// 4-byte IPv4 origin, 15 bytes of "application/sdp" and a terminating 0.
			byte[] sdpBytes = sdp.getBytes("UTF-8");
			packet = new byte[(24+sdpBytes.length)];

			//first byte: version number (001), address type (IPv4/0), reserved (0), msg type (0=announcement/1=deletion), encrypted (0), compressed (0)
			int pos = 0;
			// 1<<5 sets version 1; bit 2 is the message type, 0 for an announcement and 1 for a
			// deletion.
			packet[pos++] = (byte)(1<<5 | (goodbye ? 1 : 0)<<2 | 0<<1 | 0); 
			packet[pos++] = 0;	//no auth data : 8 bit
			// The id is kept so the deletion sent by close() carries the same hash and receivers
			// can match it to this announcement.
			messageId = (short)(Math.random()*65536.0);
			DSJUtils.writeShort(messageId, packet, pos); 
			pos+=2;
			// Copies exactly 4 bytes, so an IPv6 local host address would not fit this IPv4
			// header.
			System.arraycopy(InetAddress.getLocalHost().getAddress(), 0, packet, pos, 4);
			pos += 4;
			System.arraycopy("application/sdp".getBytes(), 0, packet, pos, 15); 
			pos += 15;
			packet[pos++] = 0;
			System.arraycopy(sdpBytes, 0, packet, pos, sdpBytes.length);

			// Every call starts another sender thread; each one rebinds the shared socket field.
			new Thread(new SenderThread()).start();
		
		} catch (Exception e) {
		}		
	}
	
	/**
	 * Sends a deletion message and closes the socket.
	 */
	public final void close() {
		try {
			// A deletion payload needs only the origin line, here from "o=" up to and including
			// its CRLF. Without an "o=" line the exception is swallowed and no deletion is sent.
			String goodbyeSDP = sdp.substring(sdp.indexOf("o="), sdp.indexOf(lineBreak, sdp.indexOf("o="))+2);
			
			packet = new byte[(24+goodbyeSDP.length())];


			goodbye = true;
			int pos = 0;
			packet[pos++] = (byte)(1<<5 | (goodbye ? 1 : 0)<<2 | 0<<1 | 0); 
			packet[pos++] = 0;	//no auth data : 8 bit
			DSJUtils.writeShort(messageId, packet, pos);
			pos+=2;
			System.arraycopy(InetAddress.getLocalHost().getAddress(), 0, packet, pos, 4);
			pos += 4;
			System.arraycopy("application/sdp".getBytes(), 0, packet, pos, 15); 
			pos += 15;
			packet[pos++] = 0;
			System.arraycopy(goodbyeSDP.getBytes(), 0, packet, pos, goodbyeSDP.length());
			
			// Reached only if the sender thread has already bound the socket; otherwise the null
			// socket throws and the exception is silently dropped.
			socket.send(new DatagramPacket(packet, packet.length, address, port));
		} catch (Exception e) {}
		
		// Set after the deletion is sent, so the sender loop may still transmit one more
		// announcement before it stops.
		stopped = true;
		try {
			socket.close();
		} catch (Exception e) {}
	}


	private final class SenderThread extends Thread {
		private final SapAnnouncement announcer;
		
		public SenderThread() {
			announcer = SapAnnouncement.this;
		}
		
		public final void run() {
			try {
				bindSocket(announcer, new DatagramSocket());
				DatagramPacket announcePacket = new DatagramPacket(announcer.packet, announcer.packet.length, announcer.address, announcer.port);
				
				// repeat the announcement every three seconds until closed
				while (!announcer.stopped) {
					getSocket(announcer).send(announcePacket);
					
					try {
						// Announcements repeat every 3 s until close() sets stopped.
						Thread.sleep(3000);
					} catch (InterruptedException e) {/*ignore*/}
				}
			} catch (Exception e) {
				DSJUtils.logln(1, "SAP: "+e.toString());
			}
		}
	}
	

    static DatagramSocket bindSocket(SapAnnouncement sa, DatagramSocket socket) {
		sa.socket = socket;
		return socket;
	}
    
    static DatagramSocket getSocket(SapAnnouncement sa) {
    	return sa.socket;
    }

}

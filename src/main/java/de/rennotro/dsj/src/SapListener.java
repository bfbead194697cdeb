package de.rennotro.dsj.src;

import de.rennotro.dsj.DSJUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

/**
 * Listens for SAP (RFC 2974) announcements and keeps the SDP of the session named in the URL,
 * e.g. "sap://224.2.127.254:9875/MySession" (group and port default to 224.2.127.254:9875;
 * without a name the first announced session is taken).
 */
class SapListener {
	
	static final String DEFAULT_GROUP = "224.2.127.254";
	static final int DEFAULT_PORT = 9875;
	
	private final String group, sessionName;
	private final int port;
	private volatile String sdp;
	private volatile boolean stopped;
	private MulticastSocket socket;
	
	SapListener(String url) {
		// Everything after "://" is parsed; a URL without a scheme is parsed whole.
		String rest = url.indexOf("://") >= 0 ? url.substring(url.indexOf("://")+3) : url;
		if(rest.matches("[0-9]+(\\.[0-9]+){3}(:[0-9]+)?")) rest += "/";	// group (and port) without a session name
		String hostPart = rest.indexOf('/') >= 0 ? rest.substring(0, rest.indexOf('/')) : "";
		sessionName = rest.indexOf('/') >= 0 ? rest.substring(rest.lastIndexOf('/')+1) : rest;
		int p = DEFAULT_PORT;
		String g = DEFAULT_GROUP;
		if(hostPart.length() > 0) {
			if(hostPart.indexOf(':') >= 0) {
				// A port that is not a number leaves the default 9875.
				try { p = Integer.parseInt(hostPart.substring(hostPart.indexOf(':')+1)); } catch(NumberFormatException e) { }
				hostPart = hostPart.substring(0, hostPart.indexOf(':'));
			}
			// A host part of only ":port" keeps the default group.
			if(hostPart.length() > 0) g = hostPart;
		}
		group = g;
		port = p;
	}
	
	/**
	 * @return the announced SDP, null until a matching announcement arrived
	 */
	String getSdp() {
		return sdp;
	}
	
	void stop() {
		// Closing the socket makes a blocked receive() in run() throw, which ends the loop.
		// Because stopped is set first, that exception is not logged.
		stopped = true;
		try { socket.close(); } catch(Exception e) { }
	}
	
	/**
	 * @return the SDP text carried by a SAP packet, or null for deletions and encrypted or
	 * 			compressed packets
	 */
	static String parsePacket(byte[] b, int len) {
		if(len < 8) return null;
		int flags = b[0] & 0xff;
		// The top 3 bits are the version. The low 3 bits are the T, E and C flags, so deletions,
		// encrypted and compressed packets are all rejected here.
		if((flags >> 5) != 1 || (flags & 0x07) != 0) return null;	// version 1; no T(delete), E, C
		// The payload starts after the 4 fixed bytes, the originating source and the
		// authentication data. The source is 16 bytes if bit 0x10 is set, else 4. The
		// authentication length is counted in 32-bit words. With an IPv4 source and no
		// authentication, off is 8.
		int off = 4 + ((flags & 0x10) != 0 ? 16 : 4) + (b[1] & 0xff) * 4;
		if(off >= len) return null;
		String payload = new String(b, off, len-off, StandardCharsets.UTF_8);
		if(!payload.startsWith("v=0")) {	// optional payload type, zero-terminated
			int z = payload.indexOf('\0');
			if(z < 0 || !payload.substring(0, z).equalsIgnoreCase("application/sdp")) return null;
			payload = payload.substring(z+1);
		}
		return payload;
	}
	
	static String sessionName(String sdp) {
		String[] lines = sdp.split("\r?\n");
		for(int i = 0; i < lines.length; i++) if(lines[i].startsWith("s=")) return lines[i].substring(2).trim();
		return "";
	}
	
	/**
	 * Joins the announcement group and receives until a matching announcement arrives or stop()
	 * is called.
	 */
	final class Receiver implements Runnable {
		
		public void run() {
			try {
				socket = new MulticastSocket(port);
				socket.joinGroup(InetAddress.getByName(group));
				byte[] buf = new byte[4096];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				// The loop ends as soon as a matching SDP is stored, or on stop().
				while(!stopped && sdp == null) {
					packet.setLength(buf.length);
					socket.receive(packet);
					String s = parsePacket(buf, packet.getLength());
					if(s == null) continue;
					DSJUtils.logln(4, "SAP announcement: "+sessionName(s));
					// An empty session name accepts the first announcement that parses.
					if(sessionName.length() == 0 || sessionName.equals(sessionName(s))) sdp = s;
				}
			} catch(Exception e) {
				if(!stopped) DSJUtils.logln(1, "SapListener: "+e.toString());
			} finally {
				try { socket.close(); } catch(Exception e) { }
			}
		}
	}
}

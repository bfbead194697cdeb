/*
 * Discovers an HTTP service on the local network through multicast DNS. start() runs run() on a
 * daemon thread, which joins the group, repeatedly sends the PTR question built by buildQuery and
 * hands each received datagram to parseResponse. The first response that yields a port ends the
 * loop and is reported to the listener on that thread. stop() ends the loop from another thread by
 * setting stopped and closing the shared socket.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.DSJUtils;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.HashMap;
import java.util.Map;

/**
 * Multicast-DNS (224.0.0.251:5353) service discovery: asks for instances of the HTTP service
 * type and reports the first one resolved to an address and port.
 */
class ServiceBrowser implements Runnable {
	
	static final String GROUP = "224.0.0.251";
	static final int PORT = 5353;
	static final String SERVICE_TYPE = "_http._tcp.local";
	
	/**
	 * Told about the first service instance found.
	 */
	interface ServiceListener {
		void serviceResolved(String host, int port);
	}
	
	private final ServiceListener listener;
	private volatile boolean stopped;
	private MulticastSocket socket;
	private Thread thread;
	
	ServiceBrowser(ServiceListener listener) {
		this.listener = listener;
	}
	
	void start() {
		thread = new Thread(this, "ServiceBrowser");
		thread.setDaemon(true);
		thread.start();
	}
	
	void stop() {
		stopped = true;
		try { socket.close(); } catch(Exception e) { }
	}
	
	public void run() {
		try {
			InetAddress group = InetAddress.getByName(GROUP);
			socket = new MulticastSocket(PORT);
			socket.joinGroup(group);
			// The one-second timeout lets the inner loop end when nothing arrives, so the question
			// is sent again and stopped is checked again.
			socket.setSoTimeout(1000);
			byte[] query = buildQuery(SERVICE_TYPE);
			byte[] buf = new byte[9000];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			while(!stopped) {
				socket.send(new DatagramPacket(query, query.length, group, PORT));
				long until = System.currentTimeMillis() + 1000;
				while(!stopped && System.currentTimeMillis() < until) {
					try {
						packet.setLength(buf.length);
						socket.receive(packet);
					} catch(java.net.SocketTimeoutException e) {
						break;
					}
					Object[] found = parseResponse(buf, packet.getLength(), packet.getAddress().getHostAddress());
					if(found != null) {
						// Set before the callback so both loops end after this single report and
						// later responses are not reported.
						stopped = true;
						listener.serviceResolved((String)found[0], ((Integer)found[1]).intValue());
					}
				}
			}
		} catch(Exception e) {
			// Closing the socket in stop() makes a blocked receive throw; because stopped is
			// already set, that exception is not logged.
			if(!stopped) DSJUtils.logln(1, "ServiceBrowser: "+e.toString());
		} finally {
			try { socket.close(); } catch(Exception e) { }
		}
	}
	
	static byte[] buildQuery(String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Header fields: id 0, flags 0, one question, and no answer, authority or additional
		// records.
		out.write(new byte[] {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 12);	// one question
		String[] labels = name.split("\\.");
		for(int i = 0; i < labels.length; i++) {
			out.write(labels[i].length());
			// For _http._tcp.local this writes 5 "_http", 4 "_tcp", 5 "local", each label after
			// its length byte.
			out.write(labels[i].getBytes(), 0, labels[i].length());
		}
		out.write(0);
		out.write(new byte[] {0, 12, 0, 1}, 0, 4);	// PTR, IN
		return out.toByteArray();
	}
	
	/**
	 * Looks for an SRV record of a service instance and the A record of its target.
	 * @return {host address, port} or null if the response resolves no instance
	 */
	static Object[] parseResponse(byte[] b, int len, String sender) {
		try {
			if((b[2] & 0x80) == 0) return null;		// not a response
			// Sums the answer, authority and additional counts, so SRV and A records are found in
			// any section.
			int qd = DSJUtils.readInt(b, 4, 2), records = DSJUtils.readInt(b, 6, 2) + DSJUtils.readInt(b, 8, 2) + DSJUtils.readInt(b, 10, 2);
			int[] pos = {12};
			for(int i = 0; i < qd; i++) {
				readName(b, pos);
				// Skips the two-byte type and two-byte class that follow each question name.
				pos[0] += 4;
			}
			String target = null;
			int port = -1;
			Map<String, String> addresses = new HashMap<String, String>();
			for(int i = 0; i < records && pos[0] < len; i++) {
				String name = readName(b, pos);
				// The name is followed by type (2 bytes), class (2), TTL (4) and data length (2),
				// so the record data starts 10 bytes after the name.
				int type = DSJUtils.readInt(b, pos[0], 2), rdLen = DSJUtils.readInt(b, pos[0]+8, 2), rd = pos[0]+10;
				if(type == 33 && name.toLowerCase().endsWith(SERVICE_TYPE)) {	// SRV
					// SRV data holds priority, weight, port and target, so the port is at +4 and
					// the target at +6; a later SRV record overwrites an earlier one.
					port = DSJUtils.readInt(b, rd+4, 2);
					int[] p = {rd+6};
					target = readName(b, p);
				} else if(type == 1 && rdLen == 4) {	// A
					addresses.put(name.toLowerCase(), (b[rd] & 0xff)+"."+(b[rd+1] & 0xff)+"."+(b[rd+2] & 0xff)+"."+(b[rd+3] & 0xff));
				}
				// Advances by the declared data length, so records of other types are skipped
				// whole.
				pos[0] = rd + rdLen;
			}
			if(port < 0) return null;
			String host = addresses.get(target.toLowerCase());
			// Without an A record for the SRV target, the sender address of the packet is used.
			return new Object[] {host != null ? host : sender, Integer.valueOf(port)};
		} catch(Exception e) {
			// An out-of-range index in a malformed packet ends here as no result.
			return null;
		}
	}
	
	/**
	 * Reads a (possibly compressed) domain name at pos[0] and moves pos[0] past it.
	 */
	private static String readName(byte[] b, int[] pos) {
		StringBuilder sb = new StringBuilder();
		int p = pos[0], jumps = 0;
		boolean jumped = false;
		while(true) {
			int l = b[p] & 0xff;
			if(l == 0) {
				p++;
				break;
			}
			if((l & 0xc0) == 0xc0) {
				// Only the first pointer decides where the caller resumes: two bytes past that
				// pointer.
				if(!jumped) pos[0] = p + 2;
				jumped = true;
				// The low 14 bits are an offset from the message start; for example, c0 0c jumps
				// to offset 12, the first question name.
				p = ((l & 0x3f) << 8) | (b[p+1] & 0xff);
				// Stops pointer loops after 32 jumps and returns the name read so far.
				if(++jumps > 32) break;
				continue;
			}
			if(sb.length() > 0) sb.append('.');
			sb.append(new String(b, p+1, l));
			p += l + 1;
		}
		if(!jumped) pos[0] = p;
		return sb.toString();
	}
}

package de.rennotro.dsj.sink.announcement;

import de.rennotro.dsj.DSJUtils;

import java.net.Socket;
import java.security.MessageDigest;
import java.util.Vector;

/**
 * A class for SAP/SDP announcement of multicast streams. Usage:
 * <br>
 * StreamAnnouncement sa = StreamAnnouncement.createForType(StreamAnnouncement.SDP, url);
 * <br>
 * sa.createAnnouncement("SDP description");
 */
 
public class StreamAnnouncement {
	public static final int SDP = 0;
	public static final int SAP = 1;
	public static final int DARWIN_PUSH = 2;
	
	/**
	 * Eight slots, so getServerPort accepts track indices 0 to 7 only; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	int type, 
		serverPorts[] = new int[8];
	String attributes, target;
	/**
	 * Shared by all instances; the default branch of createForType looks types up here and hands
	 * back the registered instance itself, not a new one.
	 */
	private static Vector registry = new Vector();
	private Vector parameters;
	
	StreamAnnouncement() {
	}
	
	/**
	 * Creates an announcer for the given type. For unknown types the registered
	 * announcers are searched.
	 * @param type announcement type (SDP, SAP, DARWIN_PUSH or a registered type)
	 * @param url target of the announcement
	 * @return the announcer, or null if no announcer of that type exists
	 * @throws Exception
	 */
	public static StreamAnnouncement createForType(int type, String url) throws Exception {
		switch (type) {
			case SDP:
				return new SdpAnnouncement(url);
			case SAP:
				return new SapAnnouncement(url);
			case DARWIN_PUSH:
				return new DarwinPushAnnouncement(url);
				
			default:
				// Reached only for types other than 0, 1 and 2; a registered entry whose type
				// matches one of those can never be returned.
				for(int i = 0; i < registry.size(); i++) {
					if (((StreamAnnouncement)registry.get(i)).getType() == type) return (StreamAnnouncement)registry.get(i);
				}
		}
		return null;
	}

	/**
	 * Request type of the concrete annoncement class.
	 * @return type value
	 */
	public int getType() {
		return type;
	}

	/**
	 * Clean up.
	 */
	public void close() {
	}

	/**
	 * Add optional parameters. "title", "author", "copyright", "info" and "comment"
	 * are turned into x-qt-text attributes, all other keys are stored and can be
	 * retrieved via getKeyValue(). Values are cut at the first line break.
	 * @param key parameter name
	 * @param value parameter value
	 */
	public void setParameter(String key, String value) {
		// Each of these five keys becomes an SDP attribute line and is not stored, so getKeyValue
		// returns null for it. The value is trimmed here but not cut at a line break.
		if (key.trim().equalsIgnoreCase("title")) {
			addAttribute(0, value.trim());
			return;
		}
		if (key.trim().equalsIgnoreCase("author")) {
			addAttribute(1, value.trim());
			return;
		}
		if (key.trim().equalsIgnoreCase("copyright")) {
			addAttribute(2, value.trim());
			return;
		}
		if (key.trim().equalsIgnoreCase("info")) {
			addAttribute(3, value.trim());
			return;
		}
		if (key.trim().equalsIgnoreCase("comment")) {
			addAttribute(4, value.trim());
			return;
		}

		if (parameters == null) parameters = new Vector();
		// Only the CRLF pair marks the cut, so "a\r\nb" keeps "a", while a lone "\n" stays in the
		// stored value.
		if (value.indexOf("\r\n") != -1) value = value.substring(0, value.indexOf("\r\n")); 
		// Duplicate keys are appended rather than replaced, so getKeyValue returns the first value
		// stored.
		parameters.add(new String[] {key, value});
	}

	/**
	 * Retrieve the value for a given key. 
	 * @param k key
	 * @return value associated with the key
	 */
	public String getKeyValue(String k) {
		if (parameters == null) return null;

		try {
			for (int i = 0; i < parameters.size(); i++) {
		 		String[] entry = (String[])parameters.get(i);
					
				// A null k makes equalsIgnoreCase return false rather than throw, so the lookup
				// simply yields null.
				if (entry[0].equalsIgnoreCase(k)) return entry[1];
			}
		} catch (Exception e) { return null; }
		return null;
	}

	
	
	/**
	 * Adds individual attributes for the extended parameters set via setParameter()
	 * using the prefix "x-qt-text".
	 * @param index {0 = "nam", 1 = "aut", 2 = "cpy", 3 = "inf", 4 = "cmt"}
	 * @param value attribute value
	 */
	private void addAttribute(int index, String value) {
		// Lines accumulate across calls, so setting "title" twice produces two x-qt-text-nam
		// lines.
		if (attributes == null) attributes = new String("");
		
		switch (index) {
			case 0: 
				attributes += "a=x-qt-text-nam:" + value+"\r\n";
				break;
			case 1: 
				attributes += "a=x-qt-text-aut:" + value+"\r\n";
				break;
			case 2: 
				attributes += "a=x-qt-text-cpy:" + value+"\r\n";
				break;
			case 3: 
				attributes += "a=x-qt-text-inf:" + value+"\r\n";
				break;
			case 4: 
				attributes += "a=x-qt-text-cmt:" + value+"\r\n";
				break;
		}
	}
	
	/**
	 * The URL that will be notified when creating an announcement. 
	 * @return target URL for the current announcer.
	 */
	public String getTarget() {
		return target;
	}
	
	
	/**
	 * If applicable, return the port number assigned on this end. 
	 * @param trackIndex index of the track that the port, that's requested belongs to
	 * @return port number
	 */
	public int getServerPort(int trackIndex) {
		return serverPorts[trackIndex];
	}
	
	/**
	 * If shared socket is to be used instead of creating a new one.
	 * @param socket bound socket
	 */
	public void setSocket(Socket socket) {
	}
	
	/**
	 * Announce the streams described by the SDP string. Use getTarget() to retrieve the target 
	 * of the addouncement.
	 * @param description SDP description
	 * @throws Exception
	 */
	public void createAnnouncement(String description, int[] ports) throws Exception {
	}

	/**
	 * Announce the streams described by the SDP string. Use getTarget() to retrieve the target 
	 * of the addouncement.
	 * @param description SDP description
	 * @throws Exception
	 */
	public void createAnnouncement(String description) throws Exception {
	}

	/**
	 * Builds an RTSP/HTTP Authorization header. Basic sends base64(user:password), where the
	 * parameter named base64 carries the password. Otherwise it uses digest without qop:
	 * MD5(HA1:nonce:HA2), with HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri).
	 */
	static String digestAuthorization(String method, String user, String base64, String nonce, String realm, String url, boolean basic) {
		if (basic) {
			return new StringBuffer("Authorization: Basic ").append((new String(DSJUtils.base64encode((user+":"+base64).getBytes())))).toString();
		} else {
			try {
				MessageDigest mdgstA1 = MessageDigest.getInstance("MD5");
				MessageDigest mdgstA2 = MessageDigest.getInstance("MD5");
				StringBuffer sbA0 = new StringBuffer(), sbA2 = new StringBuffer();
			
				byte[] md5A0 = mdgstA1.digest((new String(user+":"+realm+":"+base64)).getBytes());
				for (int i = 0; i < md5A0.length; i++) {
					// Prefixing "0" and keeping the last two characters zero-pads each byte, so
					// 0x0A becomes "0a" and every digest is 32 hex digits.
					String s = new StringBuffer("0").append(Integer.toHexString(0xFF & md5A0[i])).toString();
					sbA0.append(s.substring(s.length()-2));
				}
				String ha0 = sbA0.toString();
				sbA0.setLength(0);
				mdgstA2.reset();
				byte[] md5A2 = mdgstA2.digest((new String(method+":"+url)).getBytes());
				for (int i = 0; i < md5A2.length; i++) {
					String s = new StringBuffer("0").append(Integer.toHexString(0xFF & md5A2[i])).toString();
					sbA2.append(s.substring(s.length()-2));
				}
				String ha1 = sbA2.toString();
			
				// mdgstA1 was reset by its earlier digest() call, so these updates start a fresh
				// hash.
				mdgstA1.update(ha0.getBytes());
				mdgstA1.update((new String(":"+nonce+":")).getBytes());
				md5A0 = mdgstA1.digest(ha1.getBytes());
				sbA0.setLength(0);
				
				for (int i = 0; i < md5A0.length; i++) {
					String s = new StringBuffer("0").append(Integer.toHexString(0xFF & md5A0[i])).toString();
					sbA0.append(s.substring(s.length()-2));
				}
				String response = sbA0.toString();
			
				base64 = "Authorization: Digest username=\""+user+"\", realm=\""+realm+"\", nonce=\""+nonce+"\", uri=\""+url+"\", response=\""+response+"\"";
			} catch (Exception e) {
				e.printStackTrace();
				// On a digest failure the header is empty rather than absent; callers get ""
				// instead of an exception.
				return "";
			}
		}
		
		return new StringBuffer(base64).toString();
	}
}

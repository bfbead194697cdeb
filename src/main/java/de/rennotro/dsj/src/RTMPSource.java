package de.rennotro.dsj.src;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.src.rtmp.AMF;
import de.rennotro.dsj.src.rtmp.AMFType;
import de.rennotro.dsj.src.rtmp.RTMPMessage;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * RTMP client connection as used by RTMPSink: handshake, AMF0 "connect", then messages in
 * chunks. Messages from the server (command results, status, data, acknowledgements) are
 * reported to the listener as events of type 160 (DSFiltergraph.RTMP_EVENT), the old value holding
 * alternating key/value strings, e.g. {"command", "_result", ..., "description", "Connection
 * succeeded."}. rtmpt:// urls tunnel the same byte stream through HTTP POST requests.
 * URL idiom: rtmp[t]://host[:port]/app[/instance]/streamName
 */
public class RTMPSource extends NetworkSource {

	private String host, app, tcUrl;
	/**
	 * 128 is the chunk size both directions use until a Set Chunk Size message is received or
	 * sent.
	 */
	private int port, inChunkSize = 128, outChunkSize = 128, windowAckSize = 2500000, transactionId = 1;
	private long bytesIn, lastAck;
	private boolean rtmpt, closing;
	private InputStream input;
	private OutputStream output;
	private Thread reader;
	private final Object writeLock = new Object();
	private RtmptTunnel tunnel;
	// per chunk stream: timestamp, length, type, message stream id of the last header
	private int[][] chunkHeaders = new int[65600][];
	private ByteArrayOutputStream[] partial = new ByteArrayOutputStream[65600];

	/**
	 * Connects, shakes hands and sends "connect". The answer arrives as an event on listener.
	 * @param url rtmp:// or rtmpt:// url; the last path element is the stream name and not part of the application
	 * @param pageUrl page url sent with "connect", empty for none
	 * @param flags source flags
	 * @param listener receives the RTMP events
	 */
	public RTMPSource(String url, String pageUrl, int flags, PropertyChangeListener listener) throws Exception {
		this.type = RTMP;
		this.flags = flags;
		this.pcl = listener;
		this.path = url;
		rtmpt = url.toLowerCase().startsWith("rtmpt:");
		// Without "//", indexOf returns -1 and inset becomes 1, which the check below rejects.
		int inset = url.indexOf("//") + 2;
		int slash = url.indexOf('/', inset);
		if (inset < 2 || slash < 0)
			throw new DSJException("RTMPSource - invalid url " + url, -1);
		host = DSJUtils.parseURL(url, 1, null);
		port = Integer.parseInt(DSJUtils.parseURL(url, 2, rtmpt ? "80" : "1935"));
		String appPath = url.substring(slash + 1);
		// Everything before the last '/' is the application: "live/stream" gives "live", and
		// "live/inst/stream" gives "live/inst". With no '/', the whole remainder is the app.
		app = appPath.lastIndexOf('/') > 0 ? appPath.substring(0, appPath.lastIndexOf('/')) : appPath;
		tcUrl = url.substring(0, slash + 1) + app;

		if (rtmpt) {
			tunnel = new RtmptTunnel("http://" + host + ":" + port);
			input = tunnel.in;
			output = tunnel;
		} else {
			socket = new Socket(host, port);
			socket.setTcpNoDelay(true);
			input = socket.getInputStream();
			output = socket.getOutputStream();
		}
		handshake();
		// Started before "connect" is sent, so chunk size, window and ping messages are handled
		// while the answer is pending.
		reader = new Thread(new Reader(), "RTMPSource reader");
		reader.setDaemon(true);
		reader.start();

		Vector props = new Vector();
		addProperty(props, "app", new AMFType(2, app));
		addProperty(props, "flashVer", new AMFType(2, "FMLE/3.0 (compatible; dsj)"));
		addProperty(props, "tcUrl", new AMFType(2, tcUrl));
		addProperty(props, "type", new AMFType(2, "nonprivate"));
		if (pageUrl != null && pageUrl.length() > 0)
			addProperty(props, "pageUrl", new AMFType(2, pageUrl));
		AMFType[] obj = new AMFType[props.size()];
		props.copyInto(obj);
		// The first transaction id is 1; later commands count up from 2.
		sendRTMP(new RTMPMessage(20, new AMFType[] {new AMFType(2, "connect"), new AMFType(0, new Double(transactionId++)), new AMFType(3, obj), new AMFType(9, null)}));
	}

	private static void addProperty(Vector v, String key, AMFType value) {
		v.add(new AMFType(2, key, false));
		v.add(value);
	}

	/**
	 * C0/C1 out, S0/S1/S2 in, S1 echoed as C2.
	 */
	private void handshake() throws IOException {
		// One buffer holds C0 (version 3) and the 1536-byte C1: 4 time bytes, 4 zero bytes, then
		// random bytes.
		byte[] c1 = new byte[1537];
		c1[0] = 3;
		int time = (int)(System.currentTimeMillis() - startTime);
		c1[1] = (byte)(time >> 24); c1[2] = (byte)(time >> 16); c1[3] = (byte)(time >> 8); c1[4] = (byte)time;
		for (int i = 9; i < c1.length; i++)
			c1[i] = (byte)(Math.random() * 256);
		writeRaw(c1, 0, c1.length);
		DataInputStream din = new DataInputStream(input);
		byte[] s0s1 = new byte[1537];
		din.readFully(s0s1);
		if (s0s1[0] != 3)
			throw new IOException("RTMPSource - unsupported RTMP version " + s0s1[0]);
		// S2 is read only to consume it; its content is not checked.
		byte[] s2 = new byte[1536];
		din.readFully(s2);
		// Bytes 1 to 1536 of the reply are S1, sent back unchanged as C2.
		writeRaw(s0s1, 1, 1536);
		DSJUtils.logln(4, "RTMPSource - handshake done with " + host + ":" + port);
	}

	/**
	 * Sends a message in chunks of the current outgoing chunk size. A Set Chunk Size message
	 * (type 1) changes that size for all later messages.
	 */
	public void sendRTMP(RTMPMessage message) throws Exception {
		byte[] chunks = message.toChunks(outChunkSize);
		synchronized (writeLock) {
			writeRaw(chunks, 0, chunks.length);
			// Updated after the write, because the Set Chunk Size message itself is still chunked
			// with the old size.
			if (message.getTypeId() == 1)
				outChunkSize = DSJUtils.readInt(message.getPayload(), 0);
		}
	}

	/**
	 * Writes already chunked bytes to the connection.
	 * @throws SocketException "connection abort" when the connection is gone
	 */
	public void sendRTMP(byte[] buf, int off, int len) throws SocketException {
		synchronized (writeLock) {
			writeRaw(buf, off, len);
		}
	}

	private void writeRaw(byte[] buf, int off, int len) throws SocketException {
		try {
			output.write(buf, off, len);
			output.flush();
		} catch (IOException e) {
			// Callers see every I/O failure as a SocketException whose message starts with
			// "connection abort".
			throw new SocketException("connection abort: " + e.getMessage());
		}
	}

	public void closeSource(boolean sync) {
		// Set before the connection closes, so the Reader treats the resulting failure as a normal
		// end and raises no event.
		closing = true;
		try {
			if (socket != null) socket.close();
			if (tunnel != null) tunnel.close();
		} catch (Exception e) {}
		// The reader never joins itself; from its own thread, join would only wait out the 2 s.
		if (sync && reader != null && reader != Thread.currentThread())
			try { reader.join(2000); } catch (InterruptedException e) {}
	}

	/**
	 * Reassembles chunks into messages and hands them to handleMessage.
	 */
	private final class Reader implements Runnable {
		public void run() {
			DataInputStream din = new DataInputStream(input);
			try {
				while (!closing) {
					int b0 = din.readUnsignedByte();
					int fmt = b0 >> 6, csid = b0 & 0x3f;
					// In the basic header, id 0 means one more byte (64..319), and id 1 means two
					// more bytes, low byte first (64..65599).
					if (csid == 0)
						csid = 64 + din.readUnsignedByte();
					else if (csid == 1)
						csid = 64 + din.readUnsignedByte() + (din.readUnsignedByte() << 8);
					if (chunkHeaders[csid] == null)
						chunkHeaders[csid] = new int[4];
					int[] h = chunkHeaders[csid];
					// fmt 0 carries a full header, 1 omits the stream id, 2 carries only the time
					// delta, and 3 carries nothing and reuses all of h.
					if (fmt < 3) {
						int ts = read24(din);
						if (fmt < 2) {
							h[1] = read24(din);
							h[2] = din.readUnsignedByte();
							if (fmt == 0)
								h[3] = Integer.reverseBytes(din.readInt());
						}
						if (ts == 0xffffff)
							ts = din.readInt();
						// fmt 0 sets an absolute time; fmt 1 and 2 add a delta to the last one.
						h[0] = fmt == 0 ? ts : h[0] + ts;
					}
					if (partial[csid] == null)
						partial[csid] = new ByteArrayOutputStream();
					ByteArrayOutputStream msg = partial[csid];
					// Reads at most one chunk, and never past the message length stored in h[1].
					byte[] data = new byte[Math.min(inChunkSize, h[1] - msg.size())];
					din.readFully(data);
					msg.write(data, 0, data.length);
					countBytes(data.length + 1);
					if (msg.size() >= h[1]) {
						// Cleared before handling, so the next message on this chunk stream starts
						// empty.
						partial[csid] = null;
						handleMessage(h[2], h[3], msg.toByteArray());
					}
				}
			} catch (Exception e) {
				// A failure after closeSource is expected and stays silent.
				if (!closing) {
					DSJUtils.logln(1, "RTMPSource - connection lost: " + e);
					dispatchEvent(new String[] {"Error", "Connection lost: " + e.getMessage()}, DSFiltergraph.RTMP_EVENT);
				}
			}
		}
	}

	private static int read24(DataInputStream din) throws IOException {
		return (din.readUnsignedByte() << 16) | (din.readUnsignedByte() << 8) | din.readUnsignedByte();
	}

	/**
	 * Acknowledges received bytes once a window's worth has arrived.
	 */
	private void countBytes(int n) throws Exception {
		bytesIn += n;
		// Acknowledges at half the window so the server hears back before its window fills; the
		// default 2500000 gives an ack every 1250000 bytes.
		if (bytesIn - lastAck >= windowAckSize / 2) {
			lastAck = bytesIn;
			sendRTMP(new RTMPMessage(2, 0, 3, new AMFType[] {new AMFType(4, new Integer((int)bytesIn))}));
		}
	}

	private void handleMessage(int type, int streamId, byte[] p) throws Exception {
		switch (type) {
			case 1: // set chunk size
				// The top bit is masked off; the remaining 31 bits are the size.
				inChunkSize = DSJUtils.readInt(p, 0) & 0x7fffffff;
				break;
			case 3: // acknowledgement: bytes the server has read
				// Read as unsigned 32-bit, so counts above 2^31 stay positive.
				dispatchEvent(new String[] {"Bytes read", String.valueOf(DSJUtils.readInt(p, 0) & 0xffffffffL)}, DSFiltergraph.RTMP_EVENT);
				break;
			case 4: // user control; ping request is answered
				// Only event type 6 with its 4-byte value is answered, as event 7 echoing that
				// value.
				if (p.length >= 6 && ((p[0] << 8) | (p[1] & 0xff)) == 6)
					sendRTMP(new RTMPMessage(2, 0, 4, new AMFType[] {new AMFType(16, new Integer(7)), new AMFType(4, new Integer(DSJUtils.readInt(p, 2)))}));
				break;
			case 5: // window acknowledgement size
				windowAckSize = DSJUtils.readInt(p, 0);
				break;
			case 6: // set peer bandwidth, answered with our window size
				sendRTMP(new RTMPMessage(2, 0, 5, new AMFType[] {new AMFType(4, new Integer(DSJUtils.readInt(p, 0)))}));
				break;
			// Both AMF3 kinds start with one extra byte that is skipped; the values after it are
			// read as AMF0.
			case 17: // AMF3 command: a leading 0 byte, then AMF0
			case 15:
				dispatchValues(p, 1);
				break;
			case 18:
			case 20:
				dispatchValues(p, 0);
				break;
			default:
				DSJUtils.logln(5, "RTMPSource - message type " + type + " (" + p.length + " bytes) ignored");
		}
	}

	/**
	 * Decodes the AMF0 values of a command or data message into key/value pairs and reports them.
	 * The first string is reported as "command", the second value as "transactionId", object
	 * properties under their names and other values as "arg"+index.
	 */
	private void dispatchValues(byte[] p, int off) {
		Vector out = new Vector();
		int index = 0;
		while (off < p.length) {
			int len = AMF.objectLength(p, off, p.length);
			// A value that can't be measured ends decoding, but the pairs found so far are still
			// reported.
			if (len <= 0)
				break;
			// Objects (3) and ECMA arrays (8, with a 4-byte count to skip) are flattened into
			// key/value pairs; nested keys get no prefix.
			if (p[off] == 3 || p[off] == 8)
				readProperties(p, off + (p[off] == 8 ? 5 : 1), off + len, out);
			else if (p[off] != 5 && p[off] != 6) {
				out.add(index == 0 ? "command" : index == 1 ? "transactionId" : "arg" + index);
				out.add(valueString(p, off));
			}
			index++;
			off += len;
		}
		String[] msg = new String[out.size()];
		out.copyInto(msg);
		DSJUtils.logln(5, "RTMPSource <- " + String.join(", ", msg));
		dispatchEvent(msg, DSFiltergraph.RTMP_EVENT);
	}

	private void readProperties(byte[] p, int off, int end, Vector out) {
		// Stops at the object end marker 00 00 09 or at the end of the enclosing value.
		while (off + 2 < end && !(p[off] == 0 && p[off + 1] == 0 && p[off + 2] == 9)) {
			String key = AMF.readString(p, off);
			// Skips the key: a 2-byte length, then that many bytes.
			off += 2 + DSJUtils.readInt(p, off, 2);
			int len = AMF.objectLength(p, off, end);
			if (p[off] == 3 || p[off] == 8)
				readProperties(p, off + (p[off] == 8 ? 5 : 1), off + len, out);
			else {
				out.add(key);
				out.add(valueString(p, off));
			}
			off += len;
		}
	}

	private static String valueString(byte[] p, int off) {
		switch (p[off]) {
			case 0:
				double d = DSJUtils.readDouble(p, off + 1);
				// Whole numbers print without a fraction, so 1.0 becomes "1" and transaction ids
				// read as integers.
				return d == Math.rint(d) ? String.valueOf((long)d) : String.valueOf(d);
			case 1:
				return String.valueOf(p[off + 1] != 0);
			case 2:
				return AMF.readString(p, off + 1);
			case 12:
				// Long string: a 4-byte length at off+1, with the text from off+5.
				return new String(p, off + 5, DSJUtils.readInt(p, off + 1), StandardCharsets.UTF_8);
			default:
				// Other types are reported as an empty string.
				return "";
		}
	}

	/**
	 * RTMPT: the byte stream is carried in HTTP POST bodies (/open, /send, /idle, /close). Written
	 * bytes are sent with the next request; every response body (after its one-byte polling
	 * interval) is appended to the input stream.
	 */
	private final class RtmptTunnel extends OutputStream implements Runnable {
		private final String base;
		private String session;
		private int seq = 1;
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		final TunnelInput in = new TunnelInput();
		private volatile boolean open = true;

		RtmptTunnel(String base) throws IOException {
			this.base = base;
			// The /open answer is the session id, not stream data, so it is not delivered to the
			// input.
			session = new String(post("/open/1", new byte[] {0}, false), StandardCharsets.US_ASCII).trim();
			Thread t = new Thread(this, "RTMPT poll");
			t.setDaemon(true);
			t.start();
		}

		private byte[] post(String path, byte[] body, boolean deliver) throws IOException {
			HttpURLConnection c = (HttpURLConnection)new URL(base + path).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-fcs");
			c.setRequestProperty("Connection", "Keep-Alive");
			c.getOutputStream().write(body);
			InputStream r = c.getInputStream();
			byte[] data = r.readAllBytes();
			r.close();
			// The first body byte is the polling interval and never stream data.
			if (deliver && data.length > 1) {
				in.append(data, 1, data.length - 1);
			}
			return data;
		}

		public void write(int b) {
			synchronized (pending) { pending.write(b); }
		}

		public void write(byte[] b, int off, int len) {
			synchronized (pending) { pending.write(b, off, len); }
		}

		/**
		 * Written bytes are only buffered; flush sends them together in one /send request.
		 */
		public void flush() throws IOException {
			if (!open)
				throw new IOException("tunnel closed");
			byte[] data;
			synchronized (pending) {
				data = pending.toByteArray();
				pending.reset();
			}
			if (data.length > 0)
				post("/send/" + session + "/" + seq++, data, true);
		}

		public void run() {
			try {
				while (open) {
					Thread.sleep(100);
					// Holds writeLock so an idle poll never runs between a message write and its
					// flush, which keeps seq numbers and request order in step.
					synchronized (writeLock) {
						if (open) post("/idle/" + session + "/" + seq++, new byte[] {0}, true);
					}
				}
			} catch (Exception e) {
				// A failed poll ends the input stream, so the Reader sees end of stream.
				in.append(null, 0, 0);
			}
		}

		public void close() {
			if (!open) return;
			open = false;
			// Errors on /close are ignored; the input is ended either way.
			try { post("/close/" + session + "/" + seq++, new byte[] {0}, false); } catch (Exception e) {}
			in.append(null, 0, 0);
		}
	}

	/**
	 * Bytes received through the tunnel, read by the Reader thread; a null append ends the stream.
	 */
	private static final class TunnelInput extends InputStream {
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		private byte[] data = new byte[0];
		private int pos;
		private boolean ended;

		synchronized void append(byte[] b, int off, int len) {
			// A null append marks the end, but bytes already buffered are still read before -1.
			if (b == null) ended = true;
			else buf.write(b, off, len);
			notifyAll();
		}

		public synchronized int read() throws IOException {
			// Blocks until data arrives or the stream is ended.
			while (pos >= data.length) {
				if (buf.size() > 0) {
					data = buf.toByteArray();
					buf.reset();
					pos = 0;
				} else if (ended) {
					return -1;
				} else {
					try { wait(); } catch (InterruptedException e) { throw new IOException(e); }
				}
			}
			return data[pos++] & 0xff;
		}
	}
}

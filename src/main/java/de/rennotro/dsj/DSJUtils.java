package de.rennotro.dsj;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

/**
 * Static helpers of the library: logging, byte order readers and writers, bit and EBML reading,
 * FOURCC packing, hex and base64 text, URL parts and file format predicates.
 * Log output is gated by DSEnvironment.getDebugLevel() and honours DSEnvironment's log flags
 * (LF_TIMESTAMP, LF_APPEND).
 */
public final class DSJUtils {

	private static PrintStream out = System.out;
	private static PrintStream logFile = null;
	/**
	 * True when the next character written starts a line. It carries over between calls, so
	 * timestamps go only at line starts.
	 */
	private static boolean lineStart = true;
	/**
	 * SimpleDateFormat is not thread safe. It is only used inside the synchronized write.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	private DSJUtils() {}

	// ---------------------------------------------------------------- logging

	/** Returns the stream log and dump text is written to. */
	public static PrintStream getOutputStream() { return out; }

	/** Sets the stream log and dump text is written to. */
	public static void setOutputStream(PrintStream ps) { out = (ps == null) ? System.out : ps; }

	/** Sets the stream to write log events to (null = System.out). */
	public static synchronized void setLogStream(PrintStream ps) { setOutputStream(ps); }

	/** Copies log output into a file, appended when DSEnvironment.LF_APPEND is set; null closes it. */
	public static synchronized void setLogFile(File f) {
		// Closes the previous copy first, so at most one log file is open.
		if(logFile != null) logFile.close();
		logFile = null;
		if(f == null) return;
		try {
			// Autoflush is on, so the file stays current without explicit flushes.
			logFile = new PrintStream(new FileOutputStream(f, (DSEnvironment.getLogFlags() & DSEnvironment.LF_APPEND) != 0), true);
		} catch (IOException e) {
			// logFile is null at this point, so this error goes only to the output stream.
			logln("could not open log file "+f+": "+e);
		}
	}

	static boolean isLogged(int level) {
		// Negative levels are always logged, whatever the debug level.
		return level < 0 || level <= DSEnvironment.getDebugLevel();
	}

	private static synchronized void write(String s) {
		if(s == null) s = "null";
		StringBuilder sb = new StringBuilder();
		boolean stamp = (DSEnvironment.getLogFlags() & DSEnvironment.LF_TIMESTAMP) != 0;
		int p = 0;
		// Splits the text at line breaks so each line gets its own timestamp. An empty string
		// writes nothing.
		while(p < s.length()) {
			if(lineStart && stamp) sb.append(timeFormat.format(new Date())).append(' ');
			int nl = s.indexOf('\n', p);
			int e = nl < 0 ? s.length() : nl+1;
			sb.append(s, p, e);
			// Text without a trailing newline leaves lineStart false, so the next write continues
			// the line without a stamp.
			lineStart = nl >= 0;
			p = e;
		}
		String t = sb.toString();
		out.print(t);
		out.flush();
		if(logFile != null) logFile.print(t);
	}

	/** Writes a line if level is at or below the debug level (-1: always). */
	public static void logln(int level, String s) { if(isLogged(level)) write(s+"\n"); }

	/** Writes a line. */
	public static void logln(String s) { write(s+"\n"); }

	/** Writes text without a line break if level is at or below the debug level (-1: always). */
	public static void log(int level, String s) { if(isLogged(level)) write(s); }

	/** Writes text without a line break. */
	public static void log(String s) { write(s); }

	/** Logs an exception with its context if level is at or below the debug level. */
	public static void logErr(int level, Exception e, String context) {
		if(!isLogged(level)) return;
		logErr(e, context);
	}

	/** Logs an exception with its context (may be null) and stack trace. */
	public static void logErr(Exception e, String context) {
		StringBuilder sb = new StringBuilder();
		if(context != null) sb.append(context).append(": ");
		sb.append(e).append('\n');
		if(e != null) for(StackTraceElement st : e.getStackTrace()) sb.append("\tat ").append(st).append('\n');
		write(sb.toString());
	}

	/** Logs "label dec (0xhex)". */
	public static void loglnDecHex(int level, String label, int v) { logln(level, label+" "+decHex(v)); }

	// ---------------------------------------------------------------- dumps

	/** Hex dump of len bytes from off (clamped to the array) if level is at or below the debug level. */
	public static void dump(int level, String title, byte[] b, int off, int len) {
		if(!isLogged(level)) return;
		dump(title, b, off, len);
	}

	/** Hex dump of len bytes from off, clamped to the array. */
	public static void dump(String title, byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		if(title != null) sb.append(title).append('\n');
		if(b == null) { write(sb.append("null\n").toString()); return; }
		if(off < 0) off = 0;
		// Summed as a long so a large off+len cannot overflow. A negative len dumps nothing. For
		// example, off 10, len 100 and a 50-byte array end at 50.
		int end = (int)Math.min((long)off+Math.max(len, 0), b.length);
		StringBuilder asc = new StringBuilder();
		for(int i = off; i < end; i++) {
			int col = (i-off)%16;
			// Row offsets are counted from off, not from the start of the array.
			if(col == 0) sb.append(String.format("%06x: ", i-off));
			sb.append(String.format("%02x ", b[i]&255));
			asc.append((b[i] >= 32 && b[i] < 127) ? (char)b[i] : '.');
			if(col == 15 || i == end-1) {
				// Pads the hex column of a short last row so the ASCII column lines up.
				for(int k = col; k < 15; k++) sb.append("   ");
				sb.append(' ').append(asc).append('\n');
				asc.setLength(0);
			}
		}
		write(sb.toString());
	}

	public static void dump(String title, byte[] b) { dump(title, b, 0, b == null ? 0 : b.length); }
	public static void dump(int level, String title, byte[] b) { dump(level, title, b, 0, b == null ? 0 : b.length); }
	public static void dump(int level, byte[] b) { dump(level, null, b); }
	public static void dump(int level, byte[] b, int off, int len) { dump(level, null, b, off, len); }
	public static void dump(byte[] b) { dump(null, b); }
	public static void dump(byte[] b, int off, int len) { dump(null, b, off, len); }

	// ---------------------------------------------------------------- readers / writers

	/** Signed big-endian 32-bit int. */
	public static int readInt(byte[] b, int off) { return readInt(b, off, 4); }

	/**
	 * Big-endian int of n bytes (unsigned below 4 bytes). Above 4 bytes the shifts wrap, so the
	 * bytes fold onto each other by OR (MKVSource matches an 8-byte "matroska" doc type that way).
	 */
	public static int readInt(byte[] b, int off, int n) {
		int v = 0;
		// For example, n=2 over bytes 01 02 gives 0x0102 = 258. With n=4 a set top bit gives a
		// negative result.
		for(int i = 0; i < n; i++) v |= (b[off+i]&255) << (8*(n-1-i));
		return v;
	}

	/** Little-endian 32-bit int. */
	public static int readInt_LE(byte[] b, int off) { return readInt_LE(b, off, 4); }

	/** Little-endian int of n bytes. */
	public static int readInt_LE(byte[] b, int off, int n) {
		int v = 0;
		// The last byte ends up highest, so bytes 01 02 give 0x0201 = 513.
		for(int i = n-1; i >= 0; i--) v = (v << 8) | (b[off+i]&255);
		return v;
	}

	public static short readShort(byte[] b, int off) { return (short)(((b[off]&255) << 8) | (b[off+1]&255)); }
	public static short readShort_LE(byte[] b, int off) { return (short)(((b[off+1]&255) << 8) | (b[off]&255)); }

	/** Big-endian long of n bytes. */
	public static long readLong(byte[] b, int off, int n) {
		long v = 0;
		for(int i = 0; i < n; i++) v = (v << 8) | (b[off+i]&255);
		return v;
	}

	/** Little-endian 64-bit long. */
	public static long readLong_LE(byte[] b, int off) {
		long v = 0;
		for(int i = 7; i >= 0; i--) v = (v << 8) | (b[off+i]&255);
		return v;
	}

	/** Big-endian IEEE double. */
	public static double readDouble(byte[] b, int off) { return Double.longBitsToDouble(readLong(b, off, 8)); }

	/** n BCD digits (two per byte, high nibble first) starting at off. */
	public static int[] readBCD(byte[] b, int off, int n) {
		int[] d = new int[n];
		// Even digit indices take the high nibble, so byte 0x25 gives {2, 5}.
		for(int i = 0; i < n; i++) d[i] = ((i & 1) == 0) ? (b[off+(i>>1)]>>4)&15 : b[off+(i>>1)]&15;
		return d;
	}

	/** Length in bytes of an EBML variable size int, from the leading zero bits of its first byte (1..8, 0 if invalid). */
	public static int getVIntLength(byte first) {
		int f = first&255;
		if(f == 0) return 0;
		// For 1..255, numberOfLeadingZeros is 24..31, so subtracting 23 gives 1..8. For example,
		// 0x81 gives 1 and 0x40 gives 2.
		return Integer.numberOfLeadingZeros(f)-23;
	}

	/** EBML variable size int at off: {value with length marker removed, length in bytes}. */
	public static int[] readEBML_int(byte[] b, int off) {
		int len = getVIntLength(b[off]);
		// An invalid first byte yields value -1 with length 1, so a caller can step past it.
		if(len == 0) return new int[] {-1, 1};
		// 0xFF >> len clears the length marker bit. 0x81 gives 1, and 0x40 0x02 gives 2. For len 8
		// the first byte contributes nothing.
		long v = (b[off]&255) & (0xFF >> len);
		for(int i = 1; i < len; i++) v = (v << 8) | (b[off+i]&255);
		// The int cast keeps only the low 32 bits of longer values.
		return new int[] {(int)v, len};
	}

	/** Signed EBML int (lacing sizes): value minus half the range of its length. */
	public static int[] readEBML_sint(byte[] b, int off) {
		int[] r = readEBML_int(b, off);
		// Subtracts 2^(7*len-1)-1, which is 63 for one byte. Raw 0 gives -63 and raw 63 gives 0.
		r[0] -= (1 << (7*r[1]-1))-1;
		return r;
	}

	public static void writeInt(int v, byte[] b, int off) {
		b[off] = (byte)(v >> 24); b[off+1] = (byte)(v >> 16); b[off+2] = (byte)(v >> 8); b[off+3] = (byte)v;
	}

	public static void writeShort(short v, byte[] b, int off) { b[off] = (byte)(v >> 8); b[off+1] = (byte)v; }

	public static void writeShort_LE(short v, byte[] b, int off) { b[off] = (byte)v; b[off+1] = (byte)(v >> 8); }

	public static void writeDouble(double d, byte[] b, int off) {
		long v = Double.doubleToRawLongBits(d);
		// Writes the lowest byte last, i.e. big-endian, matching readDouble.
		for(int i = 7; i >= 0; i--) { b[off+i] = (byte)v; v >>= 8; }
	}

	/** MSB-first bit field of n bits (up to 32) starting at bit offset bitOff. */
	public static int getBits(byte[] b, int bitOff, int n) {
		long v = 0;
		for(int i = 0; i < n; i++) {
			int p = bitOff+i;
			// Example: byte 0xA0, bitOff 0, n 3 reads bits 101, which gives 5. The int cast keeps
			// the low 32 bits.
			v = (v << 1) | ((b[p >> 3] >> (7-(p & 7))) & 1);
		}
		return (int)v;
	}

	/** 16.16 fixed point to float. */
	public static float fromFix(int v) { return v/65536f; }

	// ---------------------------------------------------------------- searching

	/** True if an MPEG start code 00 00 01 is at off. */
	public static boolean MPEGStart(byte[] b, int off) {
		// A start code that would run past the end, or a negative off, gives false instead of
		// throwing.
		return off >= 0 && off+2 < b.length && b[off] == 0 && b[off+1] == 0 && b[off+2] == 1;
	}

	/** True if a start code of len bytes (3: 00 00 01, 4: 00 00 00 01) is at off. */
	public static boolean MPEGStart(byte[] b, int off, int len) {
		if(len < 4) return MPEGStart(b, off);
		// A four-byte code is a zero followed by a three-byte code at off+1.
		return off >= 0 && off+3 < b.length && b[off] == 0 && MPEGStart(b, off+1);
	}

	/** Index of the first patLen bytes of pat within b[off, off+len), or -1. */
	public static int findBytes(byte[] b, int off, int len, byte[] pat, int patLen) {
		// end is the last index where the whole pattern still fits. If the pattern is longer than
		// the range, the loop does not run and -1 is returned.
		int end = Math.min(b.length, off+len)-patLen;
		outer:
		for(int i = Math.max(off, 0); i <= end; i++) {
			for(int k = 0; k < patLen; k++) if(b[i+k] != pat[k]) continue outer;
			return i;
		}
		return -1;
	}

	/** Offset of fcc at or after from; inOrder = bytes as written in the string, else reversed. -1 if absent. */
	public static int findFCC(byte[] b, int from, String fcc, boolean inOrder) {
		if(b == null || fcc == null) return -1;
		// ISO-8859-1 maps each char to exactly one byte.
		byte[] p = fcc.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		// Reverses a fresh array, turning "abcd" into "dcba" for codes stored low byte first.
		if(!inOrder) for(int i = 0; i < p.length/2; i++) { byte t = p[i]; p[i] = p[p.length-1-i]; p[p.length-1-i] = t; }
		return findBytes(b, from, b.length, p, p.length);
	}

	/** Offset of the fcc bytes in string order, or -1. */
	public static int findFCC_BE(byte[] b, String fcc) { return findFCC(b, 0, fcc, true); }

	/** Index of the big-endian int v in b, or -1. */
	public static int findInt(byte[] b, int v) {
		byte[] p = new byte[4];
		writeInt(v, p, 0);
		return findBytes(b, 0, b.length, p, 4);
	}

	/** Index of the next CR or LF at or after from, or -1. */
	public static int getNextLineBreak(String s, int from) {
		if(from < 0) from = 0;
		for(int i = from; i < s.length(); i++) if(s.charAt(i) == '\r' || s.charAt(i) == '\n') return i;
		return -1;
	}

	// ---------------------------------------------------------------- FOURCC / text

	/** FOURCC to int, first char in the low byte. */
	public static int subTypeFromFCC(String fcc) { return subTypeFromFCC(fcc, false); }

	/** FOURCC to int; bigEndian puts the first char in the high byte. */
	public static int subTypeFromFCC(String fcc, boolean bigEndian) {
		int v = 0;
		for(int i = 0; i < 4; i++) {
			// Codes shorter than four chars are padded with spaces, and chars above 255 keep only
			// their low byte. "YV12" gives 0x32315659, or 0x59563132 with bigEndian.
			int c = i < fcc.length() ? fcc.charAt(i)&255 : 32;
			if(bigEndian) v = (v << 8) | c; else v |= c << (8*i);
		}
		return v;
	}

	/** int to FOURCC, low byte first. */
	public static String toFCC(int v) {
		char[] c = new char[4];
		// The inverse of subTypeFromFCC(fcc, false).
		for(int i = 0; i < 4; i++) c[i] = (char)((v >> (8*i)) & 255);
		return new String(c);
	}

	public static String hex(int v) { return Integer.toHexString(v); }

	/** "dec (0xhex)". */
	public static String decHex(int v) { return v+" (0x"+Integer.toHexString(v)+")"; }

	public static byte[] base64encode(byte[] b) { return Base64.getEncoder().encode(b); }
	public static byte[] base64encode(byte[] b, int off, int len) {
		byte[] p = new byte[len];
		System.arraycopy(b, off, p, 0, len);
		return base64encode(p);
	}
	/**
	 * The MIME decoder ignores line breaks and other characters outside the base64 alphabet.
	 */
	public static byte[] base64decode(byte[] b) { return Base64.getMimeDecoder().decode(b); }

	/** Hex text (two digits a byte, whitespace ignored) to bytes. */
	public static byte[] byteArrayFromHexString(String s) {
		s = s.replaceAll("\\s", "");
		// An odd digit count drops the last digit. Non-hex digits throw NumberFormatException.
		byte[] b = new byte[s.length()/2];
		for(int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(2*i, 2*i+2), 16);
		return b;
	}

	/** Bytes to lower case hex text. */
	public static String byteArrayToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for(byte x : b) sb.append(String.format("%02x", x&255));
		return sb.toString();
	}

	/** Removes control characters and surrounding white space; throws on null. */
	public static String cleanString(String s) {
		return s.replaceAll("\\p{Cntrl}", "").trim();
	}

	/** Milliseconds as h:mm:ss:ff (fps -1 = 25). */
	public static String msecToSMPTE(int ms, int fps, boolean dropFrame) {
		if(fps <= 0) fps = 25;
		int s = ms/1000;
		// Example: 3723040 ms at 25 fps gives "1:02:03:01". dropFrame only changes the separator
		// to ';' and drops no frames.
		int f = (ms%1000)*fps/1000;
		return String.format("%d:%02d:%02d%c%02d", s/3600, (s/60)%60, s%60, dropFrame ? ';' : ':', f);
	}

	// ---------------------------------------------------------------- URLs / network

	/** Part of a URL: 0 scheme with "://", 1 host, 2 port, 3 user info, 4 path and query; def if absent. */
	public static String parseURL(String url, int part, String def) {
		if(url == null) return def;
		String scheme = null, rest = url;
		int p = url.indexOf("://");
		// p > 0 requires a non-empty scheme. The scheme part keeps its "://".
		if(p > 0) { scheme = url.substring(0, p+3); rest = url.substring(p+3); }
		int slash = rest.indexOf('/');
		String auth = slash < 0 ? rest : rest.substring(0, slash);
		String path = slash < 0 ? null : rest.substring(slash);
		String user = null;
		// Splits at the last '@', so the user info may itself contain '@'.
		int at = auth.lastIndexOf('@');
		if(at >= 0) { user = auth.substring(0, at); auth = auth.substring(at+1); }
		String host = auth, port = null;
		// For a bracketed IPv6 host the brackets are stripped and a port is taken only after "]:".
		// "[::1]:8080" gives host "::1" and port "8080".
		if(auth.startsWith("[")) {
			int e = auth.indexOf(']');
			host = auth.substring(1, e < 0 ? auth.length() : e);
			if(e >= 0 && e+1 < auth.length() && auth.charAt(e+1) == ':') port = auth.substring(e+2);
		} else {
			int c = auth.lastIndexOf(':');
			// Otherwise the last colon separates host and port.
			if(c >= 0) { host = auth.substring(0, c); port = auth.substring(c+1); }
		}
		String r;
		switch(part) {
			case 0: r = scheme; break;
			case 1: r = host; break;
			case 2: r = port; break;
			case 3: r = user; break;
			case 4: r = path; break;
			default: r = null;
		}
		// Empty parts count as absent, so def is returned for them too.
		return (r == null || r.length() == 0) ? def : r;
	}

	/** True if host is (or resolves to) a multicast address. */
	public static boolean isMulticast(String host) {
		try {
			return host != null && InetAddress.getByName(host.trim()).isMulticastAddress();
		} catch (Exception e) {
			return false;
		}
	}

	public static String urlDecode(String s) {
		try {
			// '+' is escaped first so URLDecoder keeps it instead of turning it into a space. If
			// decoding fails, the input is returned unchanged.
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// ---------------------------------------------------------------- events

	/** Event code of a library event (its new value). */
	public static int getEventType(PropertyChangeEvent e) { return toInt(e.getNewValue()); }

	/** Event data of a library event (its old value) as int. */
	public static int getEventValue_int(PropertyChangeEvent e) { return toInt(e.getOldValue()); }

	private static int toInt(Object o) {
		if(o instanceof Number) return ((Number)o).intValue();
		// null or non-numeric values give -1.
		if(o == null) return -1;
		try { return Integer.parseInt(o.toString().trim()); } catch (NumberFormatException ex) { return -1; }
	}

	// ---------------------------------------------------------------- files / formats

	/** Basic stats of a media file from the dll's file characteristics: [0] duration in ms. */
	public static int[] getBasicFileStats(String path) {
		int[] props = new int[16];
		// The native call fills props. The 1024-byte array is scratch space.
		DSEnvironment.getFileCharacteristics(0, path, props, new byte[1024]);
		return props;
	}

	public static void copyFile(File from, File to) throws IOException {
		File d = to.getAbsoluteFile().getParentFile();
		// Creates missing parent folders. An existing target is overwritten.
		if(d != null) d.mkdirs();
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** True if path names an existing local file. */
	public static boolean checkPath(String path) { return path != null && new File(path).exists(); }

	private static String ext(String path) {
		if(path == null) return "";
		int d = path.lastIndexOf('.');
		// A path without a dot gives "". "b.MP4 " gives "mp4".
		return d < 0 ? "" : path.substring(d+1).toLowerCase().trim();
	}

	/** Windows Media targets need an encoder profile. */
	public static boolean needsEncoderProfile(String path) { return DSFiltergraph.isWindowsMedia(path); }

	public static boolean isASFFile(String path) { return DSFiltergraph.isWindowsMedia(path); }

	/** Container formats written through a multiplexer filter. */
	public static boolean usesMux(String path) {
		String e = ext(path);
		return e.equals("mp4") || e.equals("m4v") || e.equals("mov") || e.equals("mkv") || e.equals("webm")
			|| e.equals("ts") || e.equals("mpg") || e.equals("mpeg") || e.equals("flv") || e.equals("ogg") || e.equals("3gp");
	}

	/** Formats whose streams can be copied without a muxer. */
	public static boolean isStreamCopyFormat(String path) {
		String e = ext(path);
		return e.equals("avi") || e.equals("wav") || e.equals("mp3") || isASFFile(path);
	}

	/** Video subtypes (H.264 family) whose renderer needs a restart on play. */
	public static boolean requiresRestart(int subType) {
		String[] fcc = {"H264", "h264", "AVC1", "avc1", "X264", "x264"};
		// Compared in little-endian FOURCC form. Both cases are listed because the comparison is
		// exact.
		for(String f : fcc) if(subTypeFromFCC(f) == subType) return true;
		return false;
	}
}

package de.rennotro.dsj.src.rtmp;

import java.nio.charset.StandardCharsets;

import de.rennotro.dsj.DSJUtils;

/**
 * AMF0 decoding helpers and RTMP chunk header encoding.
 */
public final class AMF {
	
	private AMF() {
	}
	
	/**
	 * Reads an AMF0 string body: 2-byte big-endian length at off, then the UTF-8 bytes.
	 */
	public static String readString(byte[] data, int off) {
		// The length is an unsigned 16-bit value, so at most 65535 bytes are read.
		return new String(data, off+2, DSJUtils.readInt(data, off, 2), StandardCharsets.UTF_8);
	}
	
	/**
	 * @return the encoded size in bytes of the AMF0 value whose type marker is at off,
	 * 			at most limit-off
	 */
	public static int objectLength(byte[] data, int off, int limit) {
		int n = off;
		// The marker is a signed byte. Markers above 127 fall to the default and count as the
		// marker byte only.
		switch(data[n++]) {
			case 0: n += 8; break;						// number
			case 1: n += 1; break;						// boolean
			case 2: n += 2 + DSJUtils.readInt(data, n, 2); break;		// string
			case 7: n += 2; break;						// reference
			// A date is an 8-byte number plus a 2-byte time zone.
			case 11: n += 10; break;					// date
			case 12:									// long string
			case 15: n += 4 + DSJUtils.readInt(data, n); break;		// xml document
			// There is no break here: after its 4-byte count, an ECMA array is read exactly like
			// an object.
			case 8: n += 4;								// ECMA array: count, then properties
			case 3:										// object
				n = skipProperties(data, n, limit);
				break;
			case 16:									// typed object: class name, properties
				n += 2 + DSJUtils.readInt(data, n, 2);
				n = skipProperties(data, n, limit);
				break;
			case 10:									// strict array
				int count = DSJUtils.readInt(data, n);
				n += 4;
				// The element walk also stops at limit, however large the count is.
				for(int i = 0; i < count && n < limit; i++) n += objectLength(data, n, limit);
				break;
			default: break;								// null, undefined, object end, ...
		}
		// Clamping to limit makes a truncated value report only the bytes up to limit.
		return Math.min(n, limit) - off;
	}
	
	/**
	 * Skips key/value pairs up to and including the 00 00 09 end marker.
	 */
	private static int skipProperties(byte[] data, int n, int limit) {
		// Three bytes must remain for the 00 00 09 end marker test.
		while(n + 2 < limit) {
			if(data[n] == 0 && data[n+1] == 0 && data[n+2] == 9) return n + 3;
			n += 2 + DSJUtils.readInt(data, n, 2);
			if(n >= limit) break;
			n += objectLength(data, n, limit);
		}
		// Without an end marker before limit, the whole rest up to limit is taken.
		return limit;
	}
	
	/**
	 * Builds an RTMP chunk header.
	 * @param headerSize		12 (type 0), 8 (type 1), 4 (type 2) or 1 (type 3)
	 * @param chunkStreamId		2 to 63
	 * @param timestamp			3 bytes timestamp (or delta), null for 0
	 * @param payloadSize		message length, written for sizes 12 and 8
	 * @param messageType		message type id, written for sizes 12 and 8
	 * @param messageStreamId	written (little endian) for size 12, -1 for none
	 * @param extendedTimestamp	4 bytes appended when the timestamp field is 0xffffff, or null
	 */
	public static byte[] createAMFHeader(int headerSize, int chunkStreamId, byte[] timestamp, int payloadSize,
			int messageType, int messageStreamId, byte[] extendedTimestamp) {
		// Any size other than 12, 8 or 4 is encoded as fmt 3 with a 1-byte header.
		int fmt = headerSize == 12 ? 0 : headerSize == 8 ? 1 : headerSize == 4 ? 2 : 3;
		byte[] h = new byte[headerSize + (extendedTimestamp != null ? 4 : 0)];
		// Only the one-byte basic header is written, so ids above 63 are cut to their low 6 bits.
		h[0] = (byte)((fmt << 6) | (chunkStreamId & 0x3f));
		if(headerSize >= 4 && timestamp != null) System.arraycopy(timestamp, 0, h, 1, 3);
		if(headerSize >= 8) {
			// This is a 24-bit big-endian length; higher bits are dropped.
			h[4] = (byte)(payloadSize >> 16);
			h[5] = (byte)(payloadSize >> 8);
			h[6] = (byte)payloadSize;
			h[7] = (byte)messageType;
		}
		if(headerSize == 12 && messageStreamId != -1) {
			// The message stream id is the one little-endian field.
			h[8] = (byte)messageStreamId;
			h[9] = (byte)(messageStreamId >> 8);
			h[10] = (byte)(messageStreamId >> 16);
			h[11] = (byte)(messageStreamId >> 24);
		}
		// The extended timestamp follows the header, at index headerSize.
		if(extendedTimestamp != null) System.arraycopy(extendedTimestamp, 0, h, headerSize, 4);
		return h;
	}
}

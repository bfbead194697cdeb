package de.rennotro.dsj.util;

import java.util.ArrayList;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.src.rtmp.AMF;

/**
 * FLV parser (type 12): type 12 is the file header, 13 the 11-byte tag header and 14 the data
 * between them (PreviousTagSize, AMF0 script values).
 */
final class FlvParser extends BitstreamParser {

	FlvParser() {
		parserType = 12;
	}

	/** Type 12: offset of the "FLV" signature from off, or -1. */
	public final int getNextHeaderStart(int type, byte[] b, int off, int end) {
		// Only type 12 is searched. The loop stops three bytes short of min(end, b.length), so
		// b[i+2] always stays inside the array.
		if(type == 12)
			for(int i = Math.max(off, 0); i + 2 < Math.min(end, b.length); i++)
				if(b[i] == 'F' && b[i+1] == 'L' && b[i+2] == 'V') return i;
		return -1;
	}

	/** Type 12: the file header (DataOffset bytes) at off; type 13: the tag header at off, null if it is no valid tag. */
	public final byte[] getHeader(int type, byte[] b, int off, int end) {
		// Clamped, so an end past the array cannot lead to reads beyond it.
		end = Math.min(end, b.length);
		int len;
		switch(type) {
			case 12:
				// Nine bytes is the fixed FLV header: signature 3, version 1, flags 1, DataOffset
				// 4. The check comes before DataOffset is read at off+5.
				if(off + 9 > end || b[off] != 'F' || b[off+1] != 'L' || b[off+2] != 'V') return null;
				len = DSJUtils.readInt(b, off + 5);
				break;
			case 13:
				len = 11;
				if(off < 0 || off + len > end) return null;
				// Only the low 5 bits hold the tag type; the upper bits of this byte are masked
				// off.
				int tagType = b[off] & 0x1f;
				// audio, video or script data, and StreamID always 0
				if((tagType != 8 && tagType != 9 && tagType != 18) || DSJUtils.readInt(b, off + 8, 3) != 0) return null;
				break;
			default:
				return null;
		}
		// A type 12 DataOffset below 9 would be shorter than the header it belongs to. Either type
		// must also fit wholly before end.
		if(len < 9 && type == 12 || off + len > end) return null;
		byte[] h = new byte[len];
		System.arraycopy(b, off, h, 0, len);
		return h;
	}

	/**
	 * Type 12 (file header): 12001 audio present, 12002 video present.
	 * Type 13 (tag header): 12010 tag type, 12011 data size, 12012 timestamp (low 24 bits), 12013
	 * timestamp extension (high 8 bits). Type 14: 12020 PreviousTagSize at off.
	 * A negative field logs the header.
	 */
	public final int parseInt(int type, byte[] b, int off, int end, int field) {
		switch(type) {
			case 12:
				switch(field) {
					// Flags byte: bit 2 is audio and bit 0 is video.
					case 12001: return (b[off+4] >> 2) & 1;
					case 12002: return b[off+4] & 1;
				}
				if(field < 0) DSJUtils.logln("FLV header: version " + (b[off+3] & 0xff) + ", audio " + ((b[off+4] >> 2) & 1) + ", video " + (b[off+4] & 1) + ", data offset " + DSJUtils.readInt(b, off + 5));
				break;
			case 13:
				switch(field) {
					case 12010: return b[off] & 0x1f;
					case 12011: return DSJUtils.readInt(b, off + 1, 3);
					case 12012: return DSJUtils.readInt(b, off + 4, 3);
					case 12013: return b[off+7] & 0xff;
				}
				// The extension byte becomes the top 8 bits. For example, extension 1 with low
				// bits 0x000010 gives 16777232.
				if(field < 0) DSJUtils.logln("FLV tag: type " + (b[off] & 0x1f) + ", size " + DSJUtils.readInt(b, off + 1, 3) + ", timestamp " + ((b[off+7] & 0xff) << 24 | DSJUtils.readInt(b, off + 4, 3)));
				break;
			case 14:
				if(field == 12020) return DSJUtils.readInt(b, off);
				break;
		}
		return -1;
	}

	/**
	 * Type 14: the AMF0 value whose marker is at off, as Double (number, date), Boolean, String,
	 * Object[] of values (strict array) or Object[] of alternating keys and values (object, ECMA array).
	 */
	public final Object parseObject(int type, byte[] b, int off, int end, int field) {
		return type == 14 ? readValue(b, off, Math.min(end, b.length)) : null;
	}

	private static Object readValue(byte[] b, int off, int end) {
		int n = off + 1;
		// Markers read here: 0 number, 1 boolean, 2 string, 3 object, 8 ECMA array, 10 strict
		// array, 11 date (only its double), 12 long string.
		switch(b[off]) {
			case 0:
			case 11: return Double.valueOf(DSJUtils.readDouble(b, n));
			case 1: return Boolean.valueOf(b[n] != 0);
			case 2: return AMF.readString(b, n);
			// Long string: a 4-byte length, then that many UTF-8 bytes.
			case 12: return new String(b, n + 4, DSJUtils.readInt(b, n), java.nio.charset.StandardCharsets.UTF_8);
			case 8: n += 4; // ECMA array: count, then properties as in an object
			// The ECMA count is skipped, not used. Properties are read until the end marker.
			case 3: {
				ArrayList<Object> l = new ArrayList<Object>();
				// Ends at the object end marker 00 00 09, or when fewer than three bytes remain
				// before end. The result alternates key, value.
				while(n + 2 < end && !(b[n] == 0 && b[n+1] == 0 && b[n+2] == 9)) {
					String key = AMF.readString(b, n);
					// Skips the key: a 2-byte length plus its bytes.
					n += 2 + DSJUtils.readInt(b, n, 2);
					l.add(key);
					l.add(readValue(b, n, end));
					n += AMF.objectLength(b, n, end);
				}
				return l.toArray();
			}
			case 10: {
				Object[] a = new Object[DSJUtils.readInt(b, n)];
				n += 4;
				// Also stops at end. A count larger than the data leaves the remaining slots null.
				for(int i = 0; i < a.length && n < end; i++) {
					a[i] = readValue(b, n, end);
					n += AMF.objectLength(b, n, end);
				}
				return a;
			}
		}
		// Any other marker gives null.
		return null;
	}
}

package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * Base of the header parsers. A parser is made for a stream type by createForType and then asked
 * for headers (getHeader), header positions (getNextHeaderStart) and the values in a header
 * (parseInt and its typed variants); the codes each parser understands are listed in the subclasses.
 * Methods a parser does not implement return null, -1 or the input unchanged.
 */
public class BitstreamParser {

	/** The type id given to createForType; read by getType(). */
	protected int parserType;

	/** 0: MPEG transport stream packets; other values (setParserMode) bare sections or units. */
	protected int inputFormat;

	/**
	 * Returns the parser for a stream type: 2 MPEG-1/2 program and transport streams,
	 * 3 MPEG audio, 4 MPEG-4 visual, 5 AAC, 6 QuickTime RTP payload, 8 and 9 H.264, 12 FLV, 13 Matroska, 14 H.263, 16 DV, 17 AC-3;
	 * null for any other type.
	 */
	public static BitstreamParser createForType(int type) {
		BitstreamParser p;
		switch(type) {
			case 2: p = new MpegStreamParser(); break;
			case 3: p = new MpegAudioHeaderParser(); break;
			case 4: p = new Mpeg4Parser(); break;
			case 5: p = new AacHeaderParser(); break;
			case 6: p = new QtRtpParser(); break;
			case 8:
			case 9: p = new H264StreamParser(); break;
			case 12: p = new FlvParser(); break;
			case 13: p = new MatroskaParser(); break;
			case 14: p = new H263Parser(); break;
			case 16: p = new DvHeaderParser(); break;
			case 17: p = new Ac3Parser(); break;
			default: return null;
		}
		// Types 8 and 9 share a parser class, which tells them apart by parserType.
		p.parserType = type;
		return p;
	}

	public int getType() {
		return parserType;
	}

	public void setParserMode(int mode) {
		inputFormat = mode;
	}

	public void setParserParameter(int key, int value) {
	}

	public byte[] getHeader(int type, byte[] b) {
		// The shorter overloads cover the whole array, or from offset to its end.
		return getHeader(type, b, 0, b.length);
	}

	public byte[] getHeader(int type, byte[] b, int offset) {
		return getHeader(type, b, offset, b.length);
	}

	public byte[] getHeader(int type, byte[] b, int offset, int end) {
		return null;
	}

	public int getNextHeaderStart(int type, byte[] b, int offset, int end) {
		return -1;
	}

	public int parseInt(int type, byte[] b, int field) {
		return parseInt(type, b, 0, b.length, field);
	}

	public int parseInt(int type, byte[] b, int offset, int end, int field) {
		return -1;
	}

	public float parseFloat(int type, byte[] b, int offset, int end, int field) {
		return -1;
	}

	public String parseString(int type, byte[] b, int offset, int end, int field) {
		return null;
	}

	public Object parseObject(int type, byte[] b, int offset, int end, int field) {
		return null;
	}

	public int[] getIntValues(int type, byte[] b, int key) {
		return getIntValues(type, b, 0, b.length, key);
	}

	public int[] getIntValues(int type, byte[] b, int offset, int end, int key) {
		return null;
	}

	public int[] fillValues(int type, byte[] b, int offset, int end, int key, int[] values) {
		return values;
	}

	public byte[] transform(byte[] b, int type) {
		return b;
	}

	/** Reads n bits (up to 32), most significant first, starting at bit bitPos of b. */
	protected int readBits(byte[] b, int bitPos, int n) {
		return DSJUtils.getBits(b, bitPos, n);
	}

	/** Number of 0 bits before the next 1 bit from bitPos; the count stops at the end of b. */
	protected int leadingZeros(byte[] b, int bitPos) {
		int n = 0;
		// Bits are taken most significant first within each byte.
		while((bitPos >> 3) < b.length && ((b[bitPos >> 3] >> (7 - (bitPos & 7))) & 1) == 0) {
			n++;
			bitPos++;
		}
		return n;
	}

	/** Unsigned Exp-Golomb code ue(v) at bitPos; it is 2*leadingZeros+1 bits long. */
	protected int readUe(byte[] b, int bitPos) {
		int lz = leadingZeros(b, bitPos);
		// ue(v) is 2^lz - 1 plus the lz bits after the first 1. For example, bits 00111 give lz 2
		// and info bits 11, so 4 - 1 + 3 = 6. The long shift keeps lz up to 32 from overflowing.
		return (int)((1L << lz) - 1 + (readBits(b, bitPos + lz + 1, lz) & 0xffffffffL));
	}

	/** True if 00 00 01 starts at i; the end of the data (i >= b.length) also counts as a unit boundary. */
	protected boolean isStartCode(byte[] b, int i) {
		// Treating the end as a boundary lets a scan find where the last unit ends.
		if(i >= b.length) return true;
		// All three bytes must lie inside b; a negative i never matches.
		return i >= 0 && i + 2 < b.length && b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1;
	}
}

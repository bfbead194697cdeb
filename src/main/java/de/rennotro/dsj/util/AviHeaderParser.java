/*
 * Reads AVI chunk headers from byte buffers. getHeader finds a chunk's four character code, reads
 * the 4 byte little-endian size after it and returns a copy of the body that follows.
 * getNextHeaderStart instead returns where the code itself starts. parseInt reads 32 bit
 * little-endian fields of the main or stream header at fixed offsets from off, or logs them all
 * when par is -1. For most types the lowercase code is searched first and the uppercase one only
 * on a miss.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/** 
 * AVI header parser
 */
final class AviHeaderParser extends BitstreamParser {
	
	/**
	 * Types without a case, such as 13001, leave idx at -1 and return null.
	 */
	public final byte[] getHeader(int type, byte[] src) {
		int idx = -1;
		switch (type) {
		case 13000:
			idx = DSJUtils.findFCC_BE(src, "LIST");
			// For LIST, the +4 is applied only to a hit, so a miss stays negative.
			if (idx >= 0) idx += 4;
			break;
		case 13002:
			idx = DSJUtils.findFCC_BE(src, "avih") + 4;
			// A miss becomes -1+4 = 3, which selects the fallback; a miss there too leaves a
			// negative index.
			if (idx < 4) { idx = DSJUtils.findFCC_BE(src, "AVIH"); if (idx >= 0) idx += 4; }
			break;
		case 13003:
			idx = DSJUtils.findFCC_BE(src, "strh") + 4;
			if (idx < 4) { idx = DSJUtils.findFCC_BE(src, "STRH"); if (idx >= 0) idx += 4; }
			break;
		case 13004:
			idx = DSJUtils.findFCC_BE(src, "strf") + 4;
			if (idx < 4) { idx = DSJUtils.findFCC_BE(src, "STRF"); if (idx >= 0) idx += 4; }
			break;
		case 13005:
			idx = DSJUtils.findFCC_BE(src, "strd") + 4;
			if (idx < 4) { idx = DSJUtils.findFCC_BE(src, "STRD"); if (idx >= 0) idx += 4; }
			break;
		case 13006:
			idx = DSJUtils.findFCC_BE(src, "info") + 4;
			if (idx < 4) { idx = DSJUtils.findFCC_BE(src, "INFO"); if (idx >= 0) idx += 4; }
			break;
		}
		if (idx<0 || idx > src.length-4) return null;
		int l = DSJUtils.readInt_LE(src, idx, 4);
		// A size at index 16 in a 100 byte buffer allows a body of at most 80 bytes; a larger or
		// negative size returns null.
		if (l<0 || l > src.length-idx-4) return null;
		byte[] ret = new byte[l];
		// If strh is found at 12, the size sits at 16 to 19 and the body is copied from 20.
		System.arraycopy(src, idx+4, ret, 0, ret.length);
		return ret;
	}

	
	/**
	 * The returned offset is that of the code, not of its size or body. Type 13007 also finds junk
	 * chunks, which getHeader has no case for, and unlisted types give -1.
	 */
	public final int getNextHeaderStart(int type, byte[] src, int from, int to) {
		int off = -1;
		switch (type) {
		case 13000:
			off = DSJUtils.findFCC(src, from, "LIST", true);
			break;
		case 13002:
			off = DSJUtils.findFCC(src, from, "avih", true);
			if (off < 0) off = DSJUtils.findFCC(src, from, "AVIH", true);
			break;
		case 13003:
			off = DSJUtils.findFCC(src, from, "strh", true);
			if (off < 0) off = DSJUtils.findFCC(src, from, "STRH", true);
			break;
		case 13004:
			off = DSJUtils.findFCC(src, from, "strf", true);
			if (off < 0) off = DSJUtils.findFCC(src, from, "STRF", true);
			break;
		case 13005:
			off = DSJUtils.findFCC(src, from, "strd", true);
			if (off < 0) off = DSJUtils.findFCC(src, from, "STRD", true);
			break;
		case 13006:
			off = DSJUtils.findFCC(src, from, "info", true);
			if (off < 0) off = DSJUtils.findFCC(src, from, "INFO", true);
			break;
		case 13007:
			off = DSJUtils.findFCC(src, from, "junk", true);
			if (off < 0) off = DSJUtils.findFCC(src, from, "JUNK", true);
			break;
		}
		return off;
	}
	
	/**
	 * The same par code maps to different offsets in each layout; flags (13012) are at 12 in the
	 * main header but at 8 in the stream header. An unknown info or par gives -1, which matches a
	 * field whose stored value is -1.
	 */
	public final int parseInt(int info, byte[] src, int off, int bi, int par) {
		switch(info) {
		case 13002: // main header
			switch (par) {
			default:
				return -1;
			case 13010: // msec per frame
				return DSJUtils.readInt_LE(src, off, 4);
			case 13011: // max bytes
				return DSJUtils.readInt_LE(src, off+4, 4);
			case 13012: // flags
				return DSJUtils.readInt_LE(src, off+12, 4);
			case 13013: // total frames
				return DSJUtils.readInt_LE(src, off+16, 4);
			case 13014: // initial frames
				return DSJUtils.readInt_LE(src, off+20, 4);
			case 13015: // number of streams
				return DSJUtils.readInt_LE(src, off+24, 4);
			case 13016: // buffer size
				return DSJUtils.readInt_LE(src, off+28, 4);
			case 13017: // width
				return DSJUtils.readInt_LE(src, off+32, 4);
			case 13018: // height
				return DSJUtils.readInt_LE(src, off+36, 4);
			case 13019: // scale
				return DSJUtils.readInt_LE(src, off+40, 4);
			case 13020: // rate
				return DSJUtils.readInt_LE(src, off+44, 4);
			case 13021: // start
				return DSJUtils.readInt_LE(src, off+48, 4);
			case 13022: // length
				return DSJUtils.readInt_LE(src, off+52, 4);
			// Logs every field, then breaks out to the final return of -1.
			case -1:
				DSJUtils.logln("AVI_MSEC_FR: "+DSJUtils.readInt_LE(src, off, 4));
				DSJUtils.logln("AVI_MAX_BYTES: "+DSJUtils.readInt_LE(src, off+4, 4));
				DSJUtils.logln("AVI_FLAGS: "+DSJUtils.readInt_LE(src, off+12, 4));
				DSJUtils.logln("AVI_TOTAL_FR: "+DSJUtils.readInt_LE(src, off+16, 4));
				DSJUtils.logln("AVI_INIT_FR: "+DSJUtils.readInt_LE(src, off+20, 4));
				DSJUtils.logln("AVI_NUM_STREAMS: "+DSJUtils.readInt_LE(src, off+24, 4));
				DSJUtils.logln("AVI_BUF_SIZE: "+DSJUtils.readInt_LE(src, off+28, 4));
				DSJUtils.logln("AVI_WIDTH: "+DSJUtils.readInt_LE(src, off+32, 4));
				DSJUtils.logln("AVI_HEIGHT: "+DSJUtils.readInt_LE(src, off+36, 4));
				DSJUtils.logln("AVI_SCALE: "+DSJUtils.readInt_LE(src, off+40, 4));
				DSJUtils.logln("AVI_RATE: "+DSJUtils.readInt_LE(src, off+44, 4));
				DSJUtils.logln("AVI_START: "+DSJUtils.readInt_LE(src, off+48, 4));
				DSJUtils.logln("AVI_LENGTH: "+DSJUtils.readInt_LE(src, off+52, 4));
			}
			break;
		case 13003: // stream header
			switch (par) {
			default:
				return -1;
			case 13024: // fcc handler
				return DSJUtils.readInt_LE(src, off+4, 4);
			case 13012: // flags
				return DSJUtils.readInt_LE(src, off+8, 4);
			case 13014: // initial frames
				return DSJUtils.readInt_LE(src, off+16, 4);
			case 13019: // scale
				return DSJUtils.readInt_LE(src, off+20, 4);
			case 13020: // rate
				return DSJUtils.readInt_LE(src, off+24, 4);
			case 13021: // start
				return DSJUtils.readInt_LE(src, off+28, 4);
			case 13022: // length
				return DSJUtils.readInt_LE(src, off+32, 4);
			case 13016: // buffer size
				return DSJUtils.readInt_LE(src, off+36, 4);
			case 13025: // quality
				return DSJUtils.readInt_LE(src, off+40, 4);
			case 13026: // sample size
				return DSJUtils.readInt_LE(src, off+44, 4);
			case 13023: // fcc type
				return DSJUtils.readInt_LE(src, off, 4);
			case -1:
				// The two codes are logged as hex of their little-endian integer values.
				DSJUtils.logln("AVI_FCC_TYPE: "+DSJUtils.hex(DSJUtils.readInt_LE(src, off, 4))); 
				DSJUtils.logln("AVI_FCC_HANDLER: "+DSJUtils.hex(DSJUtils.readInt_LE(src, off+4, 4))); 
				DSJUtils.logln("AVI_FLAGS: "+DSJUtils.readInt_LE(src, off+8, 4));
				DSJUtils.logln("AVI_INIT_FR: "+DSJUtils.readInt_LE(src, off+16, 4));
				DSJUtils.logln("AVI_SCALE: "+DSJUtils.readInt_LE(src, off+20, 4));
				DSJUtils.logln("AVI_RATE: "+DSJUtils.readInt_LE(src, off+24, 4));
				DSJUtils.logln("AVI_START: "+DSJUtils.readInt_LE(src, off+28, 4));
				DSJUtils.logln("AVI_LENGTH: "+DSJUtils.readInt_LE(src, off+32, 4));
				DSJUtils.logln("AVI_BUF_SIZE: "+DSJUtils.readInt_LE(src, off+36, 4));
				DSJUtils.logln("AVI_QUALITY: "+DSJUtils.readInt_LE(src, off+40, 4));
				DSJUtils.logln("AVI_SAMPLE_SIZE: "+DSJUtils.readInt_LE(src, off+44, 4));
			}	
			break;
		}
		return -1;
	}

}

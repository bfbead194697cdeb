package de.rennotro.dsj.util;

/** 
 * DV header parser
 */
final class DvHeaderParser extends BitstreamParser {
	
	DvHeaderParser() {
		parserType = 16;
	}
	
	// scans the data in 80 byte blocks
	public final byte[] getHeader(int type, byte[] src) {
		boolean found = false;
		for (int idx = 0; idx<src.length; idx+=80) {
			switch (type) {
			case 16003:
			case 16004:
			case 16005:
				found = ((src[idx] & 0x50)==0x50 && src[idx+2] == type-16003);
				break;
			}
			if (found) {		
				byte[] ret = new byte[80];
				System.arraycopy(src, idx, ret, 0, ret.length);
				return ret;
			}
		}
		return null;
	}

	public final int parseInt(int info, byte[] src, int off, int bi, int par) {
		switch (info) {
		case 16003:
		case 16004:
		case 16005:
			// The VAUX source pack (0x60) at c and the source control pack (0x61) at c+5; type 16005
			// moves c to 48. 16050 gives source byte 3 (50/60 and system), 16051 control byte 2 (display mode).
			int c = 3;
			if (info == 16005) c = 48;
			if (par == 16050 && (src[off+c] & 0xff) == 0x60) return src[off+c+3] & 0xff;
			if (par == 16051 && (src[off+c+5] & 0xff) == 0x61) return src[off+c+7] & 0xff;
			break;
		}
		return -1;
	}
}

/*
 * Walks an H.263 picture header bit by bit from a byte offset, logging its fields when hint is
 * negative. A running bit position pos moves through the fixed fields, then branches on source
 * format 7 into the extended picture type, whose optional part is read only when UFEP is 1. A
 * frame dimension is returned only for custom source format 6 with hint 14010 or 14011; every
 * other outcome, including a bad marker bit, returns -1.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * Parser for H.263 bitstreams. <br>
 * 
 */
final class H263Parser extends BitstreamParser {
	
	/**
	 * Frame sizes for source format codes 1 to 5, used only for logging; codes 0, 6 and 7 hold 0.
	 */
	private static final int[] extWidths = {0, 128, 176, 352, 704, 1408, 0, 0};
	private static final int[] extHeights = {0, 96, 144, 288, 576, 1152, 0, 0};
	
	H263Parser() {
		super.parserType = 14;
	}
	
	public final int parseInt(int property, byte[] buff, int offset, int len, int hint) {
		switch(property) {
			case 14000:
				// A wrong 22-bit start code is only logged, and parsing carries on.
				if (buff[offset] != 0 || buff[offset+1] != 0 || (buff[offset+2] & 0xfC) != 0x80) 
					DSJUtils.logln(2, "invalid startCode");
			
				// pos is a bit index into buff: the byte offset times eight, plus the 22
				// start-code bits.
				int pos = (offset << 3) + 22;//skip start code
				
				int temp_reference = DSJUtils.getBits(buff, pos, 8);
				pos += 8;
				if (hint < 0) DSJUtils.logln("temporal ref: " + temp_reference);
				
				if (DSJUtils.getBits(buff, pos++, 1) != 1) {
					DSJUtils.logln(2, "H263, false data - bit 30 must be 1");
					break;
				} 
				if (DSJUtils.getBits(buff, pos++, 1) != 0) {
					DSJUtils.logln(2, "H263, false data - bit 31 must be 0");
					break;
				}
				
				
				// These three flags are read only so that pos moves past them.
				int splitScreenIndicator = DSJUtils.getBits(buff, pos++, 1);
				int docCameraIndicator = DSJUtils.getBits(buff, pos++, 1);
				int freezeReleaseFlag = DSJUtils.getBits(buff, pos++, 1);
				int sourceFormat = DSJUtils.getBits(buff, pos, 3);
				if (hint < 0) DSJUtils.logln("source format: " + sourceFormat);
				pos += 3;
				
				int picCodingType = 0;
				if (sourceFormat != 7) {
					picCodingType = DSJUtils.getBits(buff, pos++, 1);
					if (hint < 0) DSJUtils.logln("pic. coding type: " + picCodingType);
					int umv = DSJUtils.getBits(buff, pos++, 1);
					if (hint < 0) DSJUtils.logln("unrestricted motion vector mode: " + umv);
					int sac = DSJUtils.getBits(buff, pos++, 1);
					if (hint < 0) DSJUtils.logln("syntax-based arithmetic coding: " + sac);
					int apm = DSJUtils.getBits(buff, pos++, 1);
					if (hint < 0) DSJUtils.logln("advanced prediction mode: " + apm);
					int pbf = DSJUtils.getBits(buff, pos, 1);
					if (hint < 0) DSJUtils.logln("PB-frames mode: " + pbf);
				} else {
					if (hint < 0) DSJUtils.logln("extended ptype present");
					int ufep = DSJUtils.getBits(buff, pos, 3);
					if (hint < 0) DSJUtils.logln("UFEP: " + ufep);
					pos += 3;
					
					if (ufep == 1) {
						sourceFormat = DSJUtils.getBits(buff, pos, 3);
						if (sourceFormat < 6 && hint < 0) DSJUtils.logln("ext. dim: " + extWidths[sourceFormat] + "*" + extHeights[sourceFormat]);
						if (hint < 0) DSJUtils.logln("src: " + sourceFormat);
						pos += 3;
						// Passes the remaining 15 bits that follow the 3-bit source format.
						pos += 15;
						picCodingType = DSJUtils.getBits(buff, pos, 3);
						pos += 3;
						if (hint < 0) DSJUtils.logln("pic. coding type: " + picCodingType);
						
						// Steps over six bits that follow the 3-bit coding type.
						for(int i = 0; i < 6; i++) {
							pos++;
						}
						// When this bit is set, the two bits after it are skipped.
						int pixelAspectAndTickRate = DSJUtils.getBits(buff, pos++, 1);
						if (pixelAspectAndTickRate == 1) {
							pos += 2;
						}
						
						if (sourceFormat == 6) {
							int pixelAspectRatio = DSJUtils.getBits(buff, pos, 4);
							pos += 4;
							
							// Width is (field + 1) * 4, so a raw 175 gives 704; hint 14010 returns
							// it before the height is read.
							int frameWidthInd = DSJUtils.getBits(buff, pos, 9);
							frameWidthInd ++;
							frameWidthInd <<= 2;
							if (hint == 14010) return frameWidthInd;
							pos += 9;
							
							pos++; // skip Marker-Bit
							
							// Height is the field times 4, without the +1, so a raw 144 gives 576.
							int frameHeightInd = DSJUtils.getBits(buff, pos, 9);
							frameHeightInd <<= 2;
							if (hint == 14011) return frameHeightInd;
							pos += 9;
							
							if (hint < 0) DSJUtils.logln("CSFMT: par: " + pixelAspectRatio + ", width: " + frameWidthInd + ", height: " + frameHeightInd);
							
							// Code 0xF adds an explicit 8-bit width and height pair, which is only
							// logged.
							if (pixelAspectRatio == 0xF) {
								int parWidth = DSJUtils.getBits(buff, pos, 8);
								pos += 8;
								int parHeight = DSJUtils.getBits(buff, pos, 8);
								if (hint < 0) DSJUtils.logln("       parWidth: " + parWidth + ", parHeight: " + parHeight);
							}
						}
					} else {
						// When UFEP is not 1, the coding type is read straight after UFEP.
						picCodingType = DSJUtils.getBits(buff, pos, 3);
						if (hint < 0) DSJUtils.logln("pic. coding type: " + picCodingType);
					}
				}
				break;
			default:
				
		}
		return -1;
	}

}

/*
 * Reads H.264 data in three forms: Annex-B style byte buffers split by start codes, 3-byte NAL
 * header records and avcC-style configuration records, plus SPS payloads. getHeader cuts NAL
 * units, or an SPS/PPS pair with length prefixes, out of a buffer, and uses parseInt(102, ...) to
 * read each unit's nal_ref_idc and type. parseInt is the common entry point: it sends a streamType
 * code to a private parser that returns the one field named by a numeric selector, or -1, and logs
 * every field when the selector is negative. parseSps and transform both use
 * findEmulationPrevention to remove 00 00 03 padding before bits are read. None of the shown
 * methods change the instance fields, so calls can come in any order.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class H264StreamParser
extends BitstreamParser {

	/**
	 * Tier selectors for getMaxBitrate: a second argument at or below tierLimitLow picks the first
	 * column, while the other three columns need an exact match, so a value such as 150 gives -1.
	 */
	private int tierLimitLow = 77, tierLimitMid = 100, tierLimitHigh = 200, tierLimitTop = 300;
	// sample aspect ratios {sar_width, sar_height} indexed by aspect_ratio_idc; idc 255 carries explicit values
	private int[][] aspectRatioTable = {{0,1},{1,1},{12,11},{10,11},{16,11},{40,33},{24,11},{20,11},{32,11},{80,33},{18,11},{15,11},{64,33},{160,99},{4,3},{3,2},{2,1}};

	/**
	 * Indexed by the 3-bit video_format read in parseSps, so its eight entries cover every value
	 * that can be read.
	 */
	private String[] videoFormatNames = {"Component", "PAL", "NTSC", "SECAM", "MAC", "Unspecified", "reserved", "reserved"};

	H264StreamParser() {
		parserType = 8;
	}


	/**
	 * Uses the whole array as the search range.
	 */
	public final byte[] getHeader(int streamType, byte[] source, int offset) {
		return getHeader(streamType, source, offset, source.length);
	}


	/**
	 * Returns a newly built byte array whose layout depends on streamType, or null for any code
	 * not listed and when no matching unit is found. Only case 102 and the NAL-type cases check
	 * length; the other cases scan until isStartCode matches.
	 */
	public final byte[] getHeader(int streamType, byte[] source, int offset, int length) {
		byte[] header = null;
		int i=offset, nri = 0, type = 0, nalLen = 0;
		switch(streamType) {
		// After the scan, i is one past the matching position p. The header is 00 00 01 followed
		// by source[offset-1 .. p-1]. Example: offset 5 and p 20 give i 21 and a 19-byte header
		// holding 16 copied bytes, source[4..19].
		case 103:
			while(!isStartCode(source, i++));
			header = new byte[i-offset+3];
			header[2] = 1;
			System.arraycopy(source, offset-1, header, 3, header.length-3);
			break;

			// When MPEGStart matches nowhere before length-3, header stays null.
			case 102:
				while(offset<length-3 && !DSJUtils.MPEGStart(source, offset++));
				if(offset>=length-3) break;
				// Builds the 3-byte record that parseNalUnitHeader reads: byte 0 is the NAL header
				// byte three bytes past the match, and bytes 1 and 2 hold that byte's index,
				// big-endian and cut to 16 bits. This is the nalPos returned for field 8002.
				header = new byte[3];
				offset+=2;
				header[0] = source[offset];
				header[1] = (byte)(offset>>8);
				header[2] = (byte)(offset);
				break;

		// streamType here is compared directly with the 5-bit NAL type. Units with nal_ref_idc 0
		// are skipped even if their type matches, and the outer loop moves on to the next start
		// code.
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 24:
		case 25:
		case 28:
			while(i<length-4) {
				while(i<source.length-3 && !isStartCode(source, i++));
				i+=2;
				// The assignment only serves as the nonzero test; nri is not used again.
				if((nri = parseInt(102, source, i, 1, 8000))!=0)
					if(parseInt(102, source, i, 1, 8001)==streamType) {
						// Three bytes back from the NAL header byte, so the copied unit begins at
						// its start code.
						int start = i-3;
						while(!isStartCode(source, i++));
						// After the second scan, i is one past the next match q, and stepping back
						// 2 ends the copy before source[q-1]. Example: start 10 and q 30 give i 29
						// and a 19-byte unit, source[10..28].
						i-=2;
						header = new byte[i-start];
						System.arraycopy(source, start, header, 0, header.length);
						break;
					}
			}
			break;

		// Output has a 00 00 00 01 prefix (bytes 0 to 2 stay zero). If the unit after the first
		// start code has nal_ref_idc nonzero and type 8, the scan goes on to the next start code,
		// so that unit is copied as well.
		case 105:
			while(!isStartCode(source, i++));
			i+=2;
			if(parseInt(102, source, i, 1, 8000)!=0) {
				if(parseInt(102, source, i, 1, 8001)==8)
					while(!isStartCode(source, i++));
			}
			header = new byte[i-offset+3];
			header[3] = 1;
			System.arraycopy(source, offset-1, header, 4, header.length-4);
			break;

		// Builds two entries, each with a 16-bit big-endian length prefix: the bytes from offset
		// up to the first start code, then the following unit if it is a type-8 unit with nonzero
		// nal_ref_idc. Otherwise the second entry has length 0.
		case 106:
			while(!isStartCode(source, i++));
			// With the first match at p, i is p+1, so nalLen is p-offset-1. Example: offset 4 and
			// p 20 give 15 bytes, source[4..18].
			nalLen = i-offset-2;
			i+=2;
			int j = 0, k = 0;
			if(parseInt(102, source, i, 1, 8000)!=0) {
				if(parseInt(102, source, i, 1, 8001)==8) {
					j=i;
					while(!isStartCode(source, i++))
						k++;
					// k counts the failed checks from j up to the match q, which is q-j.
					// Decrementing it leaves out one byte before q.
					k--;
				}
			}
			byte[] sps = new byte[nalLen];
			System.arraycopy(source, offset, sps, 0, nalLen);
			byte[] pps = new byte[k];
			System.arraycopy(source, j, pps, 0, k);
			// Layout: [len hi, len lo, first entry, k hi, k lo, second entry], with 4 bytes taken
			// by the two prefixes.
			header = new byte[nalLen+k+4];
			header[0] = (byte)(nalLen>>8);
			header[1] = (byte)nalLen;
			System.arraycopy(sps, 0, header, 2, nalLen);
			header[2+nalLen] = (byte)(k>>8);
			header[3+nalLen] = (byte)(k);
			System.arraycopy(pps, 0, header, 4+nalLen, k);
			break;

			// Same as case 106 except that the first entry starts at offset-1 and is one byte
			// longer (offset 4 and p 20 give 16 bytes, source[3..18]). The parts are also dumped
			// to the log.
			case 107:
				while(!isStartCode(source, i++));
				nalLen = i-offset-1;
				i+=2;
				j = 0; k = 0;
				if(parseInt(102, source, i, 1, 8000)!=0) {
					if(parseInt(102, source, i, 1, 8001)==8) {
						j=i;
						while(!isStartCode(source, i++))
							k++;
						k--;
					}
				}
				sps = new byte[nalLen];
				System.arraycopy(source, offset-1, sps, 0, nalLen);
				pps = new byte[k];
				System.arraycopy(source, j, pps, 0, k);
				header = new byte[nalLen+k+4];
				header[0] = (byte)(nalLen>>8);
				header[1] = (byte)nalLen;
				System.arraycopy(sps, 0, header, 2, nalLen);
				header[2+nalLen] = (byte)(k>>8);
				header[3+nalLen] = (byte)(k);
				System.arraycopy(pps, 0, header, 4+nalLen, k);
				DSJUtils.dump("sps: ", sps);
				DSJUtils.dump("pps: ", pps);
				DSJUtils.dump("unit: ", header);
				break;
		}
		return header;
	}


	/**
	 * Dispatches on streamType and passes offset, length and field through. For 8050, offset is
	 * the level code and length is the tier selector. Codes not listed return -1.
	 */
	public final int parseInt(int streamType, byte[] source, int offset, int length, int field) {
		int result = -1;
		switch(streamType) {
		case 102:
			result = parseNalUnitHeader(source, offset, length, field);
			break;

		case 101:
			result = parseAvcDecoderConfig(source, offset, length, field);
			break;

		case 104:
			result = parseSps(source, offset, length, field);
			break;

		case 8020:
			result = findEmulationPrevention(source, offset, length, field);
			break;

		case 8050:
			result = getMaxBitrate(offset, length);
			break;

		case 8051:
			// In this branch, field carries the frame rate and offset carries the decoded pixel
			// count. The pixel count picks a level, and a rate of 25 or more moves up one level or
			// blend. Example: 1280x720 = 921600 at 30 fps uses level 32, and tier 77 gives
			// 20000000. At 76800 px and 30 fps the result is (768000+2000000)/2 = 1384000.
			float fps = field;
			int decodedPx = offset;
			int bitrate;
			if(decodedPx<=12288) bitrate = fps>=25 ? getMaxBitrate(12, length) : getMaxBitrate(11, length); 															// 128x96 (SQCIF), 25Fps
			else if(decodedPx<=25344) bitrate = fps>=25 ? getMaxBitrate(13, length) : getMaxBitrate(12, length); 														// 176x144 (QCIF), 25Fps
			else if(decodedPx<=76800) 	bitrate = fps>=25 ? (getMaxBitrate(13, length)+getMaxBitrate(20, length))/2 : (getMaxBitrate(13, length)+getMaxBitrate(12, length))/2;  // 320x240 (QVGA), 25Fps
			else if(decodedPx<=101376) 	bitrate = fps>=25 ? (getMaxBitrate(13, length)+getMaxBitrate(20, length))/2 : (getMaxBitrate(12, length)+getMaxBitrate(13, length))/2;  	// 352x288 (CIF), 25Fps
			else if(decodedPx<=168960) 	bitrate = fps>=25 ? getMaxBitrate(21, length) : getMaxBitrate(20, length); 																		// 352x480 (HHR), 25Fps
			else if(decodedPx<=202752) 	bitrate = fps>=25 ? getMaxBitrate(22, length) : getMaxBitrate(21, length); 																		// 352x576 (HHR), 25Fps
			else if(decodedPx<=345600) 	bitrate = fps>=25 ? getMaxBitrate(30, length) : getMaxBitrate(22, length); 																		// 480x720, 25Fps
			else if(decodedPx<=414720) 	bitrate = fps>=25 ? getMaxBitrate(31, length) : getMaxBitrate(30, length); 																		// 576x720, 25Fps
			else if(decodedPx<=921600) 	bitrate = fps>=25 ? getMaxBitrate(32, length) : getMaxBitrate(31, length); 																		// 720x1280 (HD), 25Fps
			else if(decodedPx<=2073600) 	bitrate = fps>=25 ? getMaxBitrate(40, length) : getMaxBitrate(32, length); 																		// 1080x1920 (HD), 25Fps
			else if(decodedPx<=2097152) 	bitrate = fps>=25 ? getMaxBitrate(41, length) : getMaxBitrate(40, length); 																		// 1024x2048, 25fps
			else if(decodedPx<=8388608) 	bitrate = fps>=25 ? getMaxBitrate(50, length) : getMaxBitrate(42, length);  																									// 2048x4096, 25fps
			else bitrate = -1;
			result = bitrate;
			break;
		}
		return result;
	}


	/**
	 * Reads the byte at offset as a NAL header: field 8000 gives bits 6..5 (nal_ref_idc) and 8001
	 * gives the low 5 bits. Bytes offset+1 and offset+2 are read only for other selectors, so the
	 * 3-byte record is needed only for those.
	 */
	private int parseNalUnitHeader(byte[] source, int offset, int length, int field) {
		int nalRefIdc = (source[offset]>>5)&0x03;
		if(field==8000) return nalRefIdc;
		int nalType = source[offset]&0x1f;
		if(field==8001) return nalType;
		// Big-endian position, as stored by getHeader(102, ...).
		int nalPos = (source[offset+1]&0xff)<<8 | (source[offset+2]&0xff);
		if(field==8002) return nalPos;
		if(field<0) {
			DSJUtils.logln("\nAVC_NAL_HEADER: "+DSJUtils.hex(source[offset])+", at "+nalPos);
			DSJUtils.logln("   avc_nal_nri: "+nalRefIdc);
			DSJUtils.logln("   avc_nal_type: "+nalType+" - "+(nalType > 0 && nalType <= 23 ? "Single NAL unit packet per H.264":
				nalType == 24 ? "STAP-A Single-time aggregation packet":
					nalType == 25 ? "STAP-B Single-time aggregation packet":
						nalType == 26 ? "MTAP16 Multi-time aggregation packet":
							nalType == 27 ? "MTAP24 Multi-time aggregation packet":
								nalType == 28 ? "FU-A  Fragmentation unit":
									nalType == 29 ? "FU-B  Fragmentation unit":
										"undefined"));
		}
		return -1;
	}




	/**
	 * Returns single bytes of an avcC-style record by selector 8010 to 8014. For any other
	 * selector it walks the entries after byte 5 and only logs them, so that path always returns
	 * -1. length is used as an end index, not as a count.
	 */
	private static int parseAvcDecoderConfig(byte[] source, int offset, int length, int field) {
		int result = -1;
		int version = source[offset]&0xff;
		if(field==8010) return version;
		int profile = source[offset+1]&0xff;
		if(field==8011) return profile;
		// Keeps only bits 7, 6 and 4. The NALU length field is the raw low two bits of byte 4.
		int profileCompatibility = source[offset+2]&0xd0;
		if(field==8012) return profileCompatibility;
		int level = source[offset+3]&0xff;
		if(field==8013) return level;
		int naluLengthSize = source[offset+4]&0x03;
		if(field==8014) return naluLengthSize;
		if(field<0) {
			DSJUtils.logln("\nAVC_C: "+DSJUtils.hex(source[0]));
			DSJUtils.logln("   avcC_version: "+version);
			DSJUtils.logln("   avcC_profile: "+profile);
			DSJUtils.logln("   avcC_profileCompatibility: "+profileCompatibility);
			DSJUtils.logln("   avcC_level: "+level);
			DSJUtils.logln("   avcC_NALU_lengthSize: "+naluLengthSize);
		}
		// Each entry is a 2-byte big-endian size and then data, and i moves by size+2. Example:
		// bytes 00 0F at i=6 put the next entry at 23. Because a zero size still advances 2, the
		// loop always ends.
		for(int i = offset + 6; i < length-2; ) {
			int dataLen = ((source[i] & 0xFF) <<8 | (source[i+1] & 0xff));
			int type = source[i+2] & 0x1f;
			switch(type) {
			case 7:
				if(field<0) DSJUtils.logln("SPS, length: "+(dataLen-2));
				break;
			case 8:
				if(field<0) DSJUtils.logln("PPS, length: "+(dataLen-2));
				break;
			}
			i+=dataLen;
			i+=2; /* skip the two length bytes */
		}
		return result;
	}


	/**
	 * Only code 8020 changes anything: it returns a new array with the 03 of every 00 00 03 triple
	 * removed, whatever byte follows. Other codes, buffers with no triple and a copy that throws
	 * all return source itself.
	 */
	public final byte[] transform(byte[] source, int streamType) {
		if(streamType == 8020) {
			if(findEmulationPrevention(source, 0, source.length, -1)> 0) {
				if(findEmulationPrevention(source, 0, source.length, 0)==-1) return source;
				else {
					try {
						int numEmulationPrev = findEmulationPrevention(source, 0, source.length, -1);
						byte[] result = new byte[source.length-numEmulationPrev];
						int p = 0, i = 0, l = 0;
						// Each step copies source[i..p) and restarts at p+1, skipping the 03.
						// Example: 11 00 00 03 01 has a count of 1, yields 11 00 00, then copies
						// the tail 01, giving 4 bytes. Matches cannot overlap, so this finds
						// exactly the counted triples.
						while(p!=-1) {
							p = findEmulationPrevention(source, i, source.length, 0);
							if(p!=-1) {
								System.arraycopy(source, i, result, l, p-i);
								l+=p-i;
								i = p+1;
							} else System.arraycopy(source, i, result, l, source.length-i);
						}
						return result;
					} catch(Exception exc) {
						DSJUtils.logln(3, "error erradicating emulationPrevention bytes");
					}
				}
			}
		}
		return source;
	}


	/**
	 * Scans every start i with offset <= i < length-2, so each triple lies inside [offset,
	 * length). A negative field returns the count of 00 00 03 triples (0 if none). Otherwise it
	 * returns the index of the first 03 byte, or -1.
	 */
	private static int findEmulationPrevention(byte[] source, int offset, int length, int field) {
		int result = field<0 ? 0 : -1;
		for(int i = offset; i<length-2; i++) {
			if((source[i]&0xff)==0 && (source[i+1]&0xff)==0 && (source[i+2]&0xff)==0x03) {
				if(field>=0) return i+2;
				else result++;
			}
		}
		return result;
	}


	/**
	 * The names are swapped relative to parseInt's call order: field holds the end index and len
	 * holds the selector. A negative len logs each element, and a selector found nowhere gives -1.
	 * off must point at the profile_idc byte.
	 */
	private int parseSps(byte[] source, int off, int field, int len) {
		int offset = off;
		byte[] reallySource = source;
		// When the range holds 00 00 03 triples, parsing runs on a stripped copy starting at index
		// 0. If the copy throws, the original bytes are used.
		if(findEmulationPrevention(source, off, field, 0)!=-1) {
			try {
				int numEmulationPrev = findEmulationPrevention(reallySource, offset, field, -1);
				if(len<0) DSJUtils.logln(3, "num. emulationPrevention bytes "+numEmulationPrev);
				int p = offset, i = offset, l = 0;
				// Example: off 5, end 30 and two triples give a 23-byte copy.
				byte[] result = new byte[field-offset-numEmulationPrev];
				while(p!=-1) {
					p = findEmulationPrevention(reallySource, i, field, 0);
					if(p!=-1) {
						System.arraycopy(reallySource, i, result, l, p-i);
						l+=p-i;
						i = p+1;
					} else System.arraycopy(reallySource, i, result, l, field-i);
				}
				if(len<0) DSJUtils.dump(-1, "sps, minus emulation prev: ", result, 0, result.length);
				offset = 0;
				reallySource = result;
			} catch(Exception exc) {
				DSJUtils.logln(3, "error erradicating emulationPrevention bytes");
			}
		}
		// bitOffset counts bits from the start of whichever array is being read.
		int bitOffset = offset<<3, numRefFrames = 0;
		int profileIdc = readBits(reallySource, bitOffset, 8);
		if(len<0) DSJUtils.logln("   profile_idc: "+profileIdc);
		bitOffset+=8;
		int constraint = readBits(reallySource, bitOffset++, 1);
		if(len<0) DSJUtils.logln("   const_set0: "+constraint);
		constraint = readBits(reallySource, bitOffset++, 1);
		if(len<0) DSJUtils.logln("   const_set1: "+constraint);
		constraint = readBits(reallySource, bitOffset++, 1);
		if(len<0) DSJUtils.logln("   const_set2: "+constraint);
		bitOffset+=5; // remaining constraint flags and reserved bits
		int levelIdc = readBits(reallySource, bitOffset, 8);
		if(len<0) DSJUtils.logln("   level_idc: "+levelIdc);
		bitOffset+=8;
		int spsId = readUe(reallySource, bitOffset);
		// An Exp-Golomb code with n leading zeros takes 2n+1 bits. This advance follows every
		// readUe.
		bitOffset+=(leadingZeros(reallySource, bitOffset)<<1)+1;
		if(len<0) DSJUtils.logln("   sps_id: "+spsId);
		// Any profile_idc of 100 or above takes this branch, with chroma format, bit depths and
		// scaling lists.
		if(profileIdc >= 100) {
			int highProfile = 0;
			if(len<0) DSJUtils.logln("   high profile: ");
			int chromaFormatIdc = readUe(reallySource,bitOffset);
			if(len<0) DSJUtils.logln("      chroma_format_idc: "+chromaFormatIdc);
			bitOffset+=(leadingZeros(reallySource, bitOffset)<<1)+1;
			if(chromaFormatIdc == 3) {
				int residualColourTransform = readBits(reallySource, bitOffset++, 1);
				if(len<0) DSJUtils.logln("      residual_colour_transform_flag: "+residualColourTransform);
			}
			int bitDepthLuma = readUe(reallySource,bitOffset);
			if(len<0) DSJUtils.logln("      bit_depth_luma_minus8: "+bitDepthLuma);
			bitOffset+=(leadingZeros(reallySource,bitOffset)<<1)+1;
			int bitDepthChroma = readUe(reallySource,bitOffset);
			if(len<0) DSJUtils.logln("      bit_depth_chroma_minus8: "+bitDepthChroma);
			bitOffset+=(leadingZeros(reallySource,bitOffset)<<1)+1;
			int transformBypass = readBits(reallySource,bitOffset++,1);
			if(len<0) DSJUtils.logln("      qpprime_y_zero_transform_bypass_flag: "+transformBypass);
			int scalingMatrixFlag = readBits(reallySource,bitOffset++,1);
			if(len<0) DSJUtils.logln("      seq_scaling_matrix_present_flag: "+scalingMatrixFlag);
			if(scalingMatrixFlag==1) {
				// 8 lists, or 12 when chroma_format_idc is 3. The first 6 have 16 entries and the
				// rest 64. Only the advanced bit position is kept.
				int imax = chromaFormatIdc!=3 ? 8 : 12;
				for(int i = 0; i<imax; i++) {
					int scalingListFlag = readBits(reallySource,bitOffset++,1);
					if(len<0) DSJUtils.logln("            seq_scaling_list_present_flag_"+i+": "+scalingListFlag+" at: "+(bitOffset-1));
					if(scalingListFlag==1) {
						if(i<6) bitOffset=parseScalingList(reallySource, bitOffset, 16);
						else bitOffset=parseScalingList(reallySource, bitOffset, 64);
					}
				}
			}
		}
		int log2MaxFrameNum = readUe(reallySource,bitOffset);
		bitOffset+=(leadingZeros(reallySource, bitOffset)<<1)+1;
		if(len<0) DSJUtils.logln("   log2maxFrame: "+log2MaxFrameNum);
		int picOrderCntType = readUe(reallySource,bitOffset);
		bitOffset+=(leadingZeros(reallySource, bitOffset)<<1)+1;
		if(len<0) DSJUtils.logln("   pic_order_cnt_type: "+picOrderCntType);
		if(picOrderCntType==0) {
			int log2maxPicOrderCnt = readUe(reallySource,bitOffset);
			bitOffset+=(leadingZeros(reallySource, bitOffset)<<1)+1;
			if(len<0) DSJUtils.logln("   log2_pic_max_order_cnt: "+log2maxPicOrderCnt);
		} else if(picOrderCntType==1) {
			int deltaPicOrderFlag, offsetForNonRefPic, offsetForTopToBottom, numRefFramesInPicOrderCnt, offsetForRefFrame;
			deltaPicOrderFlag = readBits(reallySource,bitOffset,1);
			bitOffset++;
			offsetForNonRefPic = readUe(reallySource,bitOffset);
			bitOffset+=(leadingZeros(reallySource, bitOffset)<<1)+1;
			if(len<0) DSJUtils.logln("   offset_for_non_ref_pic: "+offsetForNonRefPic);
			offsetForTopToBottom = readUe(reallySource,bitOffset);
			bitOffset+=(leadingZeros(reallySource, bitOffset)<<1)+1;
			if(len<0) DSJUtils.logln("   offset_for_top_to_bottom_field: "+offsetForTopToBottom);
			numRefFramesInPicOrderCnt = readUe(reallySource,bitOffset);
			bitOffset+=(leadingZeros(reallySource, bitOffset)<<1)+1;
			if(len<0) DSJUtils.logln("   num_ref_frames_in_pic_order: "+numRefFramesInPicOrderCnt);
			// Gives up with -1 for counts outside 0..255, before the loop over per-frame offsets.
			if(numRefFramesInPicOrderCnt<0 || numRefFramesInPicOrderCnt>255) return -1;
			for(int i = 0; i<numRefFramesInPicOrderCnt; i++) {
				offsetForRefFrame = readUe(reallySource,bitOffset);
				bitOffset+=(leadingZeros(reallySource, bitOffset)<<1)+1;
				if(len<0) DSJUtils.logln("       offset_for_ref_frame: "+offsetForRefFrame);
			}
		}
		numRefFrames = readUe(reallySource,bitOffset);
		bitOffset+=(leadingZeros(reallySource, bitOffset)<<1)+1;
		if(len<0) DSJUtils.logln("   num_ref_frames: "+numRefFrames);
		int val = readBits(reallySource,bitOffset,1);
		if(len<0) DSJUtils.logln("   gaps_in_frame_num_allowed: "+val);
		bitOffset++;
		int picWidthInMbs = readUe(reallySource,bitOffset);
		bitOffset+=(leadingZeros(reallySource, bitOffset)<<1)+1;
		// Width in pixels is (value+1)*16. Example: 119 gives 1920. Selector 8035 returns the raw
		// value.
		if(len<0) DSJUtils.logln("   pic_width_in_mbs: "+picWidthInMbs+" ("+((picWidthInMbs+1)<<4)+")");
		if(len==8035) return picWidthInMbs;

		int picHeightInMbs = readUe(reallySource,bitOffset);
		bitOffset+=(leadingZeros(reallySource, bitOffset)<<1)+1;
		int frameMbsOnly = readBits(reallySource,bitOffset,1);
		bitOffset++;
		// Height in pixels is (value+1)*16*(2-frame_mbs_only). Example: 67 with frame_mbs_only 1
		// gives 1088, and with 0 gives 2176.
		if(len<0) DSJUtils.logln("   pic_height_in_mbs: "+picHeightInMbs+" ("+((picHeightInMbs+1)<<4)*(2-frameMbsOnly)+")");
		if(len==8036) return picHeightInMbs;
		if(len<0) DSJUtils.logln("   frame_mbs_only_flag: "+frameMbsOnly);
		if(len==8037) return frameMbsOnly;
		if(frameMbsOnly==0) {
			val = readBits(reallySource, bitOffset, 1);
			bitOffset++;
			if(len<0) DSJUtils.logln("     mb_adaptive_frame_field_flag: "+val);
		}
		val = readBits(reallySource,bitOffset,1);
		bitOffset++;
		if(len<0) DSJUtils.logln("   direct_8x8_inference_flag: "+val);
		val = readBits(reallySource,bitOffset,1);
		bitOffset++;
		if(len<0) DSJUtils.logln("   frame_cropping_flag: "+val);
		if(len==8040) return val;
		if(val!=0) {
			val = readUe(reallySource,bitOffset);
			bitOffset+=(leadingZeros(reallySource,bitOffset)<<1)+1;
			if(len==8041) return val;
			if(len<0) DSJUtils.logln("     frame_crop_left_offset: "+val);
			val = readUe(reallySource,bitOffset);
			bitOffset+=(leadingZeros(reallySource,bitOffset)<<1)+1;
			if(len==8042) return val;
			if(len<0) DSJUtils.logln("     frame_crop_right_offset: "+val);
			val = readUe(reallySource,bitOffset);
			bitOffset+=(leadingZeros(reallySource,bitOffset)<<1)+1;
			if(len==8043) return val;
			if(len<0) DSJUtils.logln("     frame_crop_top_offset: "+val);
			val = readUe(reallySource,bitOffset);
			bitOffset+=(leadingZeros(reallySource,bitOffset)<<1)+1;
			if(len==8044) return val;
			if(len<0) DSJUtils.logln("     frame_crop_bottom_offset: "+val);
		}
		// Reaching the end of the array being read is taken as no VUI. Selector 8070 then returns
		// the byte index reached, and every other selector returns -1.
		if(bitOffset>(reallySource.length<<3)-1) {
			if(len<0) DSJUtils.logln("   vui_parameter_present: 0");
			if(len == 8070) {
				return bitOffset/8;
			} else return -1;
		}
		val = readBits(reallySource,bitOffset,1);
		bitOffset++;
		if(len<0) DSJUtils.logln("   vui_parameter_present: "+val);

		if(val != 0) {

			// vui
			val = readBits(reallySource,bitOffset,1);
			bitOffset++;
			if(len<0) DSJUtils.logln("     aspect_ratio_info_present_flag: "+val);
			if(val!=0) {
				val = readBits(reallySource,bitOffset,8);
				bitOffset+=8;
				if(len<0) DSJUtils.logln("     aspect_ratio_idc: "+val);
				if(len == 8060) return val;
				if(val == 0xff) {					// Extended_SAR: width and height follow explicitly
					val = readBits(reallySource,bitOffset,16);
					bitOffset+=16;
					if(len == 8038) return val;
					if(len<0) DSJUtils.logln("       sar_width: "+val);
					val = readBits(reallySource,bitOffset,16);
					if(len == 8039) return val;
					bitOffset+=16;
					if(len<0) DSJUtils.logln("       sar_height: "+val);
				} else if(val != 0 && val < aspectRatioTable.length) { // SAR width and height are set by lookup table
					// Example: aspect_ratio_idc 14 gives 4 and 3. Values 17 to 254 match neither
					// branch, so 8038 and 8039 go on to the final -1.
					if(len == 8038) return aspectRatioTable[val][0];
					if(len == 8039) return aspectRatioTable[val][1];
					if(len<0) DSJUtils.logln("       sar_width: "+aspectRatioTable[val][0]);
					if(len<0) DSJUtils.logln("       sar_height: "+aspectRatioTable[val][1]);
				}
			}

			val = readBits(reallySource,bitOffset,1);
			bitOffset++;
			if(len<0) DSJUtils.logln("     overscan_info_present_flag: "+val);
			// Skips the single overscan_appropriate bit.
			if(val!=0) bitOffset++;
			val = readBits(reallySource,bitOffset,1);
			bitOffset++;
			if(len<0) DSJUtils.logln("     video_signal_type_present_flag: "+val);
			if(val!=0) {
				val = readBits(reallySource,bitOffset,3);
				if(len<0) DSJUtils.logln("        video_format: "+val+" ("+videoFormatNames[val]+")");
				bitOffset+=3;
				// Skips the full-range bit; a set colour-description flag skips its three 8-bit
				// fields (24 bits).
				readBits(reallySource,bitOffset++,1); // video_full_range_flag
				// colour description: primaries, transfer characteristics, matrix coefficients
				if((val = readBits(reallySource,bitOffset++,1))!=0)
					bitOffset+=24;
			}
			// chroma sample location types
			if((val = readBits(reallySource,bitOffset++,1))!=0) {
				// Top-field and bottom-field chroma sample location types: only read to move past
				// them.
				val = readUe(reallySource,bitOffset);
				bitOffset+=(leadingZeros(reallySource,bitOffset)<<1)+1;
				val = readUe(reallySource,bitOffset);
				bitOffset+=(leadingZeros(reallySource,bitOffset)<<1)+1;
			}
			val = readBits(reallySource,bitOffset++,1);
			if(len<0) DSJUtils.logln("     timing_info_present_flag: "+val);

			if(val!=0) {
				// Both 32-bit values are read in full. 8047 and 8048 return them before anything
				// later is read.
				val = readBits(reallySource,bitOffset,32);
				if(len<0) DSJUtils.logln("        num_units_in_tick: "+val);
				if(len == 8047) return val;
				bitOffset+=32;
				int numUnitsInTick = val;
				int timeScale = readBits(reallySource,bitOffset,32);
				if(len<0) DSJUtils.logln("        time_scale: "+timeScale);
				if(len == 8048) return timeScale;
				bitOffset+=32;
				int fixedFrameRate = readBits(reallySource,bitOffset++,1);
				if(len<0) DSJUtils.logln("        fixed_frame_rate_flag: "+fixedFrameRate);
				// Frame rate times 100 when the fixed-rate flag is set, otherwise -1. Example:
				// time_scale 50 and num_units_in_tick 1 give 2500. The special case with
				// num_units_in_tick 21 and time_scale ending in 1 uses (time_scale-1)/2*100, so 51
				// also gives 2500.
				if(len == 8049) {
					if(fixedFrameRate == 1) {
						if(numUnitsInTick == 21 && timeScale%10 == 1) return (int)((((timeScale-(timeScale%10))/2f))*100);
						else return (int)((((float)timeScale)/(2.0f*numUnitsInTick))*100); 	// fps*100
					}
					else return -1;
				}
			}
		}
		// The VUI is read only up to the timing info, so this byte index marks where parsing
		// stopped, counted in the array being read.
		if(len == 8070) {
			return bitOffset/8;
		}
		return -1;
	}


	/**
	 * Walks one scaling list and returns the bit offset just after it. The list values are built
	 * but not returned.
	 */
	private int parseScalingList(byte[] source, int off, int sizeOfScalingList) {
		int offset = off;
		int lastScale = 8;
		int nextScale = 8;
		int[] scalingList = new int[sizeOfScalingList];
		for(int i = 0; i<sizeOfScalingList; i++) {
			if(nextScale!=0) {
				int delta = readUe(source, offset);
				offset+=(leadingZeros(source, offset)<<1)+1;
				// Adding 256 before the modulo keeps the result in 0..255 when delta is large.
				// Example: lastScale 8 and delta 4 give 12.
				nextScale = (lastScale+delta+256)%256;
			}
			// Once nextScale is 0, no more bits are read and every remaining entry repeats
			// lastScale.
			scalingList[i] = (nextScale==0) ? lastScale:nextScale;
			lastScale = scalingList[i];
		}
		return offset;
	}


	/**
	 * Looks up a bitrate by level code idc and tier selector frameRate (see the tier limits). An
	 * unlisted idc, or a selector above tierLimitLow that matches none of the others, returns -1.
	 */
	private int getMaxBitrate(int idc, int frameRate) {
		switch(idc) {
		case 1:
			if(frameRate<=tierLimitLow) return 64000;
			else if(frameRate==tierLimitMid) return 80000;
			else if(frameRate==tierLimitHigh) return 192000;
			else if(frameRate==tierLimitTop) return 256000;
			break;
		case 10:
			if(frameRate<=tierLimitLow) return 99000;
			else if(frameRate==tierLimitMid) return 160000;
			else if(frameRate==tierLimitHigh) return 384000;
			else if(frameRate==tierLimitTop) return 512000;
			break;
		case 11:
			if(frameRate<=tierLimitLow) return 192000;
			else if(frameRate==tierLimitMid) return 240000;
			else if(frameRate==tierLimitHigh) return 576000;
			else if(frameRate==tierLimitTop) return 768000;
			break;
		case 12:
			if(frameRate<=tierLimitLow) return 384000;
			else if(frameRate==tierLimitMid) return 480000;
			else if(frameRate==tierLimitHigh) return 1152000;
			else if(frameRate==tierLimitTop) return 1536000;
			break;
		case 13:
			if(frameRate<=tierLimitLow) return 768000;
			else if(frameRate==tierLimitMid) return 960000;
			else if(frameRate==tierLimitHigh) return 2304000;
			else if(frameRate==tierLimitTop) return 3072000;
			break;
		case 20:
			if(frameRate<=tierLimitLow) return 2000000;
			else if(frameRate==tierLimitMid) return 2500000;
			else if(frameRate==tierLimitHigh) return 6000000;
			else if(frameRate==tierLimitTop) return 8000000;
			break;
		case 21:
		// Levels 21 and 22 share one set of values.
		case 22:
			if(frameRate<=tierLimitLow) return 4000000;
			else if(frameRate==tierLimitMid) return 5000000;
			else if(frameRate==tierLimitHigh) return 12000000;
			else if(frameRate==tierLimitTop) return 16000000;
			break;
		case 30:
			if(frameRate<=tierLimitLow) return 10000000;
			else if(frameRate==tierLimitMid) return 12500000;
			else if(frameRate==tierLimitHigh) return 30000000;
			else if(frameRate==tierLimitTop) return 40000000;
			break;
		case 31:
			if(frameRate<=tierLimitLow) return 14000000;
			else if(frameRate==tierLimitMid) return 17500000;
			else if(frameRate==tierLimitHigh) return 42000000;
			else if(frameRate==tierLimitTop) return 56000000;
			break;
		case 32:
			if(frameRate<=tierLimitLow) return 20000000;
			else if(frameRate==tierLimitMid) return 25000000;
			else if(frameRate==tierLimitHigh) return 60000000;
			else if(frameRate==tierLimitTop) return 80000000;
			break;
		case 40:
			if(frameRate<=tierLimitLow) return 20000000;
			else if(frameRate==tierLimitMid) return 25000000;
			else if(frameRate==tierLimitHigh) return 60000000;
			else if(frameRate==tierLimitTop) return 80000000;
			break;
		case 41:
			if(frameRate<=tierLimitLow) return 50000000;
			else if(frameRate==tierLimitMid) return 62500000;
			else if(frameRate==tierLimitHigh) return 150000000;
			else if(frameRate==tierLimitTop) return 200000000;
			break;
		case 42:
			if(frameRate<=tierLimitLow) return 50000000;
			else if(frameRate==tierLimitMid) return 62500000;
			else if(frameRate==tierLimitHigh) return 150000000;
			else if(frameRate==tierLimitTop) return 200000000;
			break;
		case 50:
			if(frameRate<=tierLimitLow) return 135000000;
			else if(frameRate==tierLimitMid) return 168750000;
			else if(frameRate==tierLimitHigh) return 405000000;
			else if(frameRate==tierLimitTop) return 540000000;
			break;
		case 51:
			if(frameRate<=tierLimitLow) return 240000000;
			else if(frameRate==tierLimitMid) return 300000000;
			else if(frameRate==tierLimitHigh) return 720000000;
			else if(frameRate==tierLimitTop) return 960000000;
			break;
		}
		// Reached through each case's break when no tier matched, and for any level code not
		// listed.
		return -1;
	}
}

/*
 * Reads Matroska (EBML) metadata out of raw byte buffers by searching for known element IDs and
 * decoding the size field after each one. Type codes 0 to 9 pick a top-level element by its index
 * in topLevelIds, and 15100 picks a track entry. Each subType is a family base plus an index into
 * that family's ID table: 15000 for the EBML header, 15010 for seek, 15020 for segment info, 15035
 * for cues, 15050 for cluster and 15150 for track entries. getHeader cuts out an element's
 * payload, and the parse methods then search that payload. A subType of zero or more returns one
 * value, and a negative subType logs every element found. Master elements have their payload
 * copied and parsed again with the same type, and the class holds no instance state.
 */
package de.rennotro.dsj.util;

final class MatroskaParser extends BitstreamParser {
	/**
	 * Each row's index is the type code 0 to 9 that getHeader and getNextHeaderStart accept, and
	 * every row is 4 bytes long, which both searches hard-code.
	 */
	private static byte[][] topLevelIds = { { (byte) 0x1a, (byte) 0x45, (byte) 0xdf, (byte) 0xa3 }, // EBML HEAD
			{ (byte) 0x18, (byte) 0x53, (byte) 0x80, (byte) 0x67 }, // SEGMENT
			{ (byte) 0x11, (byte) 0x4d, (byte) 0x9b, (byte) 0x74 }, // SEEKHEAD
			{ (byte) 0x15, (byte) 0x49, (byte) 0xa9, (byte) 0x66 }, // SEGMENTINFO
			{ (byte) 0x1f, (byte) 0x43, (byte) 0xb6, (byte) 0x75 }, // CLUSTER
			{ (byte) 0x16, (byte) 0x54, (byte) 0xae, (byte) 0x6b }, // TRACKS
			{ (byte) 0x1c, (byte) 0x53, (byte) 0xbb, (byte) 0x6b }, // CUES
			{ (byte) 0x19, (byte) 0x41, (byte) 0xa4, (byte) 0x69 }, // ATTACHMENT
			{ (byte) 0x10, (byte) 0x43, (byte) 0xa7, (byte) 0x70 }, // CHAPTERS
			{ (byte) 0x12, (byte) 0x54, (byte) 0xc3, (byte) 0x67 }, // TAGS
	};

	/**
	 * Indexed by type minus 15100, so 15100 is the only type code that reaches this row.
	 */
	private static byte[][] trackEntryId = { { (byte) 0xae } };
	/**
	 * Index i answers subType 15000+i and lines up with ebmlHeaderNames and ebmlHeaderFlags at the
	 * same index; all rows are 2 bytes, which parseInt's case 0 hard-codes.
	 */
	private static byte[][] ebmlHeaderIds = { { (byte) 0x42, (byte) 0x86 }, { (byte) 0x42, (byte) 0xf7 }, // EBMLReadVersion
			{ (byte) 0x42, (byte) 0xf2 }, // EBMLMaxIDLength
			{ (byte) 0x42, (byte) 0xf3 }, // EBMLMaxSizeLength
			{ (byte) 0x42, (byte) 0x82 }, { (byte) 0x42, (byte) 0x87 }, // DocTypeVersion
			{ (byte) 0x42, (byte) 0x85 }, // DocTypeReadVersion
	};

	private static String[] ebmlHeaderNames = { "MKV_VERSION", "MKV_EBMLREADVERSION", "MKV_EBMLMAXIDLENGTH", "MKV_EBMLMAXSIZELENGTH", "MKV_DOCTYPE", "MKV_DOCTYPEVERSION", "MKV_DOCTYPEREADVERSION" };
	/**
	 * 0 logs the value as an int and 1 logs it through parseString; only index 4 is 1.
	 */
	private static int[] ebmlHeaderFlags = { 0, 0, 0, 0, 1, 0, 0 };

	/**
	 * Index i answers subType 15010+i; index 0 maps to code 15010, which isMasterElement lists, so
	 * its payload is searched again for the other two rows.
	 */
	private static byte[][] seekIds = { { (byte) 0x4d, (byte) 0xbb }, // SEEK
			{ (byte) 0x53, (byte) 0xab }, // SEEKID
			{ (byte) 0x53, (byte) 0xac }, // SEEKPOS
	};

	private static String[] seekNames = { "MKV_SEEK", "MKV_SEEK_ID", "MKV_SEEK_POS" };

	/**
	 * Index i answers subType 15035+i; indices 0, 2 and 7 map to master codes 15035, 15037 and
	 * 15042, so their payloads are searched recursively.
	 */
	private static byte[][] cueIds = { { (byte) 0xbb }, // CUEPOINT
			{ (byte) 0xb3 }, // CUETIME
			{ (byte) 0xb7 }, // CUETRACKPOSITION
			{ (byte) 0xf7 }, // CUETRACK
			{ (byte) 0xf1 }, // CUECLUSTERPOSITION
			{ (byte) 0x53, (byte) 0x78 }, // CUEBLOCKNUMBER
			{ (byte) 0xea }, // CUECODECSTATE
			{ (byte) 0xdb }, // CUEREFERENCE
			{ (byte) 0x96 }, // CUEREFERENCETIME
			{ (byte) 0x97 }, // CUEREFERENCECLUSTER
			{ (byte) 0x53, (byte) 0x5f }, // CUEREFERENCENUMBER
			{ (byte) 0xeb }, // CUEREFERENCECODECSTATE
	};
	/**
	 * Parallel to cueIds and used only for log lines.
	 */
	private static String[] cueNames = { "CuePoint", "CueTime", "CueTrackPositions", "CueTrack", "CueClusterPosition", "CueBlockNumber", "CueCodecState", "CueReference", "CueRefTime", "CueRefCluster", "CueRefNumber", "CueRefCodecState" };

	/**
	 * Index i answers subType 15020+i and lines up with segmentInfoNames and segmentInfoTypes; IDs
	 * are 1 to 3 bytes long, so every search passes the row's own length.
	 */
	private static byte[][] segmentInfoIds = { { (byte) 0x73, (byte) 0xa4 }, // SEGMENTUID
			{ (byte) 0x73, (byte) 0x84 }, // SEGMENTFILENAME
			{ (byte) 0x3c, (byte) 0xb9, (byte) 0x23 }, // PREVUID
			{ (byte) 0x3c, (byte) 0x83, (byte) 0xab }, // PREVFILENAME
			{ (byte) 0x3e, (byte) 0xb9, (byte) 0x23 }, // NEXTUID
			{ (byte) 0x3e, (byte) 0x83, (byte) 0xbb }, // NEXTFILENAME
			{ (byte) 0x2a, (byte) 0xd7, (byte) 0xb1 }, // TIMECODESCALE
			{ (byte) 0x44, (byte) 0x89 }, // DURATION
			{ (byte) 0x7b, (byte) 0xa9 }, // TITLE
			{ (byte) 0x4d, (byte) 0x80 }, // MUXINGAPP
			{ (byte) 0x57, (byte) 0x41 }, // WRITINGAPP
			{ (byte) 0x44, (byte) 0x61 }, // DATEUTC
			{ (byte) 0xec }, // VOID
	};

	private static String[] segmentInfoNames = { "MKV_SEGMENTUID", "MKV_SEGMENTFILENAME", "MKV_PREVUID", "MKV_PREVFILENAME", "MKV_NEXTUID", "MKV_NEXTFILENAME", "MKV_TIMECODESCALE", "MKV_DURATION", "MKV_TITLE", "MKV_MUXINGAPP",
			"MKV_WRITINGAPP", "MKV_DATE_UTC", "void" };

	// value kinds: 0 int, 1 string, 2 binary, 3 float, 4 date
	private static int[] segmentInfoTypes = { 2, 1, 2, 1, 2, 1, 0, 3, 1, 1, 1, 4, 2 };
	// more important TrackEntry elements..
	private static byte[][] trackEntryIds = { { (byte) 0xd7 },
			{ (byte) 0x73, (byte) 0xc5 },
			{ (byte) 0x83 }, // Type
			{ (byte) 0xb9 }, // FlagEnabled
			{ (byte) 0x88 }, // FlagDefault
			{ (byte) 0x55, (byte) 0xaa }, // FlagForced
			{ (byte) 0x9c }, // FlagLacing
			{ (byte) 0x6d, (byte) 0xe7 }, // MinCache
			{ (byte) 0x6d, (byte) 0xf8 }, // MaxCache
			{ (byte) 0x23, (byte) 0xe3, (byte) 0x83 }, // DefaultDuration
			{ (byte) 0x23, (byte) 0x31, (byte) 0x4f }, // TrackTimecodeScale
			{ (byte) 0x53, (byte) 0x7f }, // TrackOffset
			{ (byte) 0x55, (byte) 0xee }, // MaxBlockAdditionID
			{ (byte) 0x53, (byte) 0x6e }, // Name
			{ (byte) 0x22, (byte) 0xb5, (byte) 0x9c }, // Language
			{ (byte) 0x86 }, // CodecID
			{ (byte) 0x63, (byte) 0xa2 }, // CodecPrivate
			{ (byte) 0x25, (byte) 0x86, (byte) 0x88 }, // CodecName
			{ (byte) 0x74, (byte) 0x46 }, // AttachmentLink
			{ (byte) 0x3a, (byte) 0x96, (byte) 0x97 }, // CodecSettings
			{ (byte) 0x3b, (byte) 0x40, (byte) 0x40 }, // CodecInfoURL
			{ (byte) 0x26, (byte) 0xb2, (byte) 0x40 }, // CodecDownloadURL
			{ (byte) 0xaa }, // CodecDecodeAll
			{ (byte) 0x6f, (byte) 0xab }, // TrackOverlay
			{ (byte) 0x66, (byte) 0x24 }, // TrackTranslate
			{ (byte) 0x66, (byte) 0xfc }, // EditionUID
			{ (byte) 0x66, (byte) 0xbf }, // Codec
			{ (byte) 0x66, (byte) 0xa5 }, // TrackID
			{ (byte) 0xe0 }, // Video
			{ (byte) 0x9a }, // FlagInterlaced
			{ (byte) 0x53, (byte) 0xb8 }, // StereoMode
			{ (byte) 0xb0 }, // PixelWidth
			{ (byte) 0xba }, // PixelHeight
			{ (byte) 0x54, (byte) 0xaa }, // PixelCropBottom
			{ (byte) 0x54, (byte) 0xbb }, // TOP
			{ (byte) 0x54, (byte) 0xcc }, // LEFT
			{ (byte) 0x54, (byte) 0xdd }, // RIGHT
			{ (byte) 0x54, (byte) 0xb0 }, // DisplayWidth
			{ (byte) 0x54, (byte) 0xba }, // DisplayHeight
			{ (byte) 0x54, (byte) 0xb2 }, // DisplayUnit
			{ (byte) 0x54, (byte) 0xb3 }, // AspectRatioType
			{ (byte) 0x2e, (byte) 0xb5, (byte) 0x24 }, // ColorSpace
			{ (byte) 0x2f, (byte) 0xb5, (byte) 0x23 }, // GammaValue
			{ (byte) 0x23, (byte) 0x83, (byte) 0xe3 }, // FrameRate
			{ (byte) 0xe1 }, // Audio
			{ (byte) 0xb5 }, // Sampling Freq
			{ (byte) 0x78, (byte) 0xb5 }, // OutputSamplingFreq
			{ (byte) 0x9f }, // Channels
			{ (byte) 0x7d, (byte) 0x7b }, // ChannelPositions
			{ (byte) 0x62, (byte) 0x64 }, // BitDepth
			{ (byte) 0xec }, // void
			{ (byte) 0x6d, (byte) 0x80 }, // ContentEncodings
			{ (byte) 0x62, (byte) 0x40 }, // ContentEncoding
			{ (byte) 0x50, (byte) 0x31 }, // ContentEncodingOrder
			{ (byte) 0x50, (byte) 0x32 }, // ContentEncodingScope
			{ (byte) 0x50, (byte) 0x33 }, // ContentEncodingType
			{ (byte) 0x50, (byte) 0x34 }, // ContentCompression
			{ (byte) 0x42, (byte) 0x54 }, // ContentCompAlgo
			{ (byte) 0x42, (byte) 0x55 }, // ContentCompSettings
			{ (byte) 0x50, (byte) 0x35 }, // ContentEncryption
			{ (byte) 0x47, (byte) 0xe1 }, // ContentEncAlgo
			{ (byte) 0x47, (byte) 0xe2 }, // ContentEncKeyID
			{ (byte) 0x47, (byte) 0xe3 }, // ContentSignature
			{ (byte) 0x47, (byte) 0xe4 }, // ContentSigKeyID
			{ (byte) 0x47, (byte) 0xe5 }, // ContentSigAlgo
			{ (byte) 0x47, (byte) 0xe6 }, // ContentSigHashAlgo
			{ (byte) 0xc6 }, // DivX_Unknown1
			{ (byte) 0xea }, // DivX_Unknown2
	};

	/**
	 * Must keep the same length and order as trackEntryIds, since logging looks up names by the
	 * same index; parseFloat and parseString also use it for segment-info and EBML-header
	 * elements.
	 */
	private static String[] trackEntryNames = { "TrackNumber", "TrackUID", "TrackType", "FlagEnabled", "FlagDefault", "FlagForced", "FlagLacing", "MinCache", "MaxCache", "DefaultDuration", "TrackTimecodeScale",
			"TrackOffset", "MaxBlockAdditionID", "Name", "Language", "CodecID", "CodecPrivate", "CodecName", "AttachmentLink", "CodecSettings", "CodecInfoURL", "CodecDownloadURL", "CodecDecodeAll", "TrackOverlay",
			"TrackTranslate", "TrackTranslateEditionUID", "TrackTranslateCodec", "TrackTranslateTrackID", "Video", "FlagInterlaced", "StereoMode", "PixelWidth", "PixelHeight", "PixelCropBottom", "PixelCropTop",
			"PixelCropLeft", "PixelCropRight", "DisplayWidth", "DisplayHeight", "DisplayUnit", "AspectRatioType", "ColourSpace", "GammaValue", "FrameRate ", "Audio", "SamplingFrequency", "OutputSamplingFrequency",
			"Channels", "ChannelPositions", "BitDepth", "void", "ContentEncodings", "ContentEncoding", "ContentEncodingOrder", "ContentEncodingScope", "ContentEncodingType", "ContentCompression",
			"ContentCompAlgo", "ContentCompSettings", "ContentEncryption", "ContentEncAlgo", "ContentEncKeyID", "ContentSignature", "ContentSigKeyID", "ContentSigAlgo", "ContentSigHashAlgo",
			"DivX_Unknown1", "DivX_Unknown2" };

	/**
	 * Index i answers subType 15050+i; getNextHeaderStart reaches indices 3 to 7 through type
	 * codes 15053 to 15057.
	 */
	private static byte[][] clusterIds = { { (byte) 0xe7 }, { (byte) 0xa7 }, { (byte) 0xab }, { (byte) 0xa0 }, { (byte) 0xa3 }, { (byte) 0xa1 }, { (byte) 0xfb }, { (byte) 0x9b } };

	private static String[] clusterNames = { "MKV_TIMECODE", "MKV_POSITION", "MKV_PREVSIZE", "MKV_BLOCKGROUP", "MKV_SIMPLEBLOCK", "MKV_BLOCK", "MKV_REFERENCEBLOCK", "MKV_BLOCKDURATION" };

	MatroskaParser() {}

	/**
	 * Searches the whole array.
	 */
	public final byte[] getHeader(int type, byte[] srcBuffer) { return getHeader(type, srcBuffer, 0, srcBuffer.length);  }

	/**
	 * Returns a copy of the payload of the first matching element in the range, or null when the
	 * type is unknown, nothing matches or the declared size runs past the buffer.
	 */
	public final byte[] getHeader(int type, byte[] srcBuffer, int srcOffset, int srcLength) {
		int pos = -1;
		byte[] headerData;
		// Number of ID bytes to skip before the size field; it stays 4 for the top-level IDs and
		// is changed below for the shorter IDs.
		int offset = 4;
		switch(type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				pos = de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, srcOffset, srcLength, topLevelIds[type], 4);
				break;
			case 15100: // track entry
				offset = 1;
				// Always row 0, the single-byte track-entry ID, so offset becomes 1.
				pos = de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, srcOffset, srcLength, trackEntryId[type-15100], 1);
				break;
			case 15166: // CodecPrivate
				// trackEntryIds[16] is the 2-byte CodecPrivate ID, so offset becomes 2.
				pos = de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, srcOffset, srcLength, trackEntryIds[type-15150], trackEntryIds[type-15150].length);
				offset = trackEntryIds[type-15150].length;
				break;
		}
		// Any type code not listed above leaves pos at -1 and ends here with null.
		if(pos >= 0) {
			// As used here, element [0] is the decoded payload size and element [1] is how many
			// bytes the size field takes, so the payload starts at pos + offset + res[1].
			int[] res = de.rennotro.dsj.DSJUtils.readEBML_int(srcBuffer, pos + offset);
			// The payload bounds are checked before its first byte is peeked at below.
			if(!fits(srcBuffer, pos + offset + res[1], res[0])) return null;
			// 0xbf is the EBML CRC-32 element ID; res[0] > 0 keeps the peek inside the checked
			// payload. For example, with bf 84 followed by 4 CRC bytes and a one-byte size field
			// decoding to 4, v is {4, 1}, so offset grows by 6 and the payload shrinks by 6.
			if(res[0] > 0 && (srcBuffer[pos + offset + res[1]] & 0xFF) == 0xbf) { // CRC - skip
				int[] v = de.rennotro.dsj.DSJUtils.readEBML_int(srcBuffer, pos + offset + res[1]+1);
				offset += 1 + v[0] + v[1]; // skip over CRC and ensure correct headersize
				res[0] -= 1 + v[0] + v[1];
			}
			// Checked again because a CRC size larger than the payload drives res[0] negative,
			// which fits rejects.
			if(!fits(srcBuffer, pos + offset + res[1], res[0])) return null;
			headerData = new byte[res[0]];
			System.arraycopy(srcBuffer, pos + offset + res[1], headerData, 0, res[0]);
			return headerData;
		} else return null;
	}

	/**
	 * Returns the index where the element's ID begins, not its payload; -1 for an unlisted type,
	 * and a negative findBytes result when nothing matches.
	 */
	public final int getNextHeaderStart(int type, byte[] srcBuffer, int srcOffset, int srcLength) {
		switch(type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				return de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, srcOffset, srcLength, topLevelIds[type], 4); // start at header offset!
			case 15053:
			case 15054:
			case 15055:
			case 15056:
			case 15057:
				// Type 15053 to 15057 minus 15050 selects cluster rows 3 to 7, all single-byte
				// IDs.
				return de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, srcOffset, srcLength, clusterIds[type-15050], 1); // start at header offset!
			case 15100:
				return de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, srcOffset, srcLength, trackEntryId[type-15100], 1); // start at header offset!
		}
		return -1;
	}

	/**
	 * A subType of 15500 asks for the size of the next header; a family code returns that
	 * element's value; a negative value logs everything found and returns -1. Returns -1 when the
	 * wanted element is absent or unreadable.
	 */
	public final int parseInt(int type, byte[] srcBuffer, int srcOffset, int srcLength, int subType) {
		if(subType == 15500) { // read next
			int hpos = getNextHeaderStart(type, srcBuffer, srcOffset, srcLength);
			if(hpos > 0) {
				// The size field is read 4 bytes past the match, which assumes a 4-byte ID such as
				// the top-level ones.
				int[] res = de.rennotro.dsj.DSJUtils.readEBML_int(srcBuffer, hpos+4);
				return res[0]; // next size
			} else return -1;
		}
		int i;
		int pos;
		switch(type) {
			case 0: // EBML header
				// Each ID is searched anywhere in the range, not in sequence, so only the first
				// occurrence of each is seen.
				for(i = 0; i<ebmlHeaderIds.length; i++) {
					if((pos = de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, srcOffset, srcLength, ebmlHeaderIds[i], 2)) >= 0) {
						int[] v = de.rennotro.dsj.DSJUtils.readEBML_int(srcBuffer, pos+2);
						try {
							int val = de.rennotro.dsj.DSJUtils.readInt(srcBuffer, pos+2+v[1], v[0]);
							// With subType 15000+i the value of row i is returned as soon as it is
							// read.
							if(subType-15000 == i) return val;
							else if(subType < 0) {
								if(ebmlHeaderFlags[i]==0) de.rennotro.dsj.DSJUtils.logln(ebmlHeaderNames[i]+": "+val);
								else if(ebmlHeaderFlags[i]==1) de.rennotro.dsj.DSJUtils.logln(ebmlHeaderNames[i]+": "+parseString(type, srcBuffer, srcOffset, srcLength, i+15000));
							}
						} catch(Exception e) { break; }
					}
				}
				break;
			case 2: // seek head
				for(i = 0; i<seekIds.length; i++) {
					if((pos = de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, srcOffset, srcLength, seekIds[i], seekIds[i].length)) >= 0) {
						int[] res = de.rennotro.dsj.DSJUtils.readEBML_int(srcBuffer, pos+seekIds[i].length);
						// Only the Seek row (15010) is master; its payload is copied and searched
						// with the same type, so SeekID and SeekPosition are found inside it. A
						// child result other than -1 is returned at once.
						if(isMasterElement(i+15010)) {
							if(!fits(srcBuffer, pos+seekIds[i].length+res[1], res[0])) break;
							byte[] buffer = new byte[res[0]];
							System.arraycopy(srcBuffer, pos+seekIds[i].length+res[1], buffer, 0, res[0]);
							if(subType<0) parseInt(type, buffer, 0, buffer.length, -1);
							else { int result; if((result = parseInt(type, buffer, 0, buffer.length, subType)) != -1) return result; }
						}
						try {
							// pos+2 works because every seekIds row is 2 bytes long.
							int val = de.rennotro.dsj.DSJUtils.readInt(srcBuffer, pos+2+res[1], res[0]);
							if(subType-15010 == i) return val;
							else if(subType < 0) de.rennotro.dsj.DSJUtils.logln(seekNames[i]+": "+val);
						} catch(Exception e) {break;} // definite fail
					}
				} // for
				break;
			case 3: // segment info
				for(i = 0; i<segmentInfoIds.length; i++) {
					if((pos = de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, srcOffset, srcLength, segmentInfoIds[i], segmentInfoIds[i].length)) >= 0) {
						int[] v = de.rennotro.dsj.DSJUtils.readEBML_int(srcBuffer, pos+segmentInfoIds[i].length);
						try {
							int val = de.rennotro.dsj.DSJUtils.readInt(srcBuffer, pos+segmentInfoIds[i].length+v[1], v[0]);
							if(subType-15020 == i) return val;
							else if(subType < 0) {
								if(segmentInfoTypes[i]==0)  de.rennotro.dsj.DSJUtils.logln(segmentInfoNames[i]+": "+val);
								// parseFloat starts at pos so its element-by-element walk meets
								// this element first.
								if(segmentInfoTypes[i]==3)  de.rennotro.dsj.DSJUtils.logln(segmentInfoNames[i]+": "+parseFloat(type, srcBuffer, pos, srcLength, i+15020));
								else if(segmentInfoTypes[i]==1) de.rennotro.dsj.DSJUtils.logln(segmentInfoNames[i]+": "+parseString(type, srcBuffer, pos, srcLength, i+15020));
								else if(segmentInfoTypes[i]==4) {
									// nanoseconds since 2001-01-01 to milliseconds since 1970-01-01
									long t = parseLong(type, srcBuffer, pos, srcLength, i+15020);
									// Example: t = 0 gives 978307200000 ms, which is
									// 2001-01-01T00:00:00 UTC; t = 1000000000 ns (1 s) gives
									// 978307201000.
									t = (t/1000000) + 978307200000L;
									de.rennotro.dsj.DSJUtils.logln(segmentInfoNames[i]+": "+(new java.util.Date(t)).toString());
								}
							}
						} catch(Exception e) {break;} // definite fail
					}
				} // for
				break;
			case 4: // cluster
				for(i = 0; i<clusterIds.length; i++) {
					if((pos = de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, srcOffset, srcLength, clusterIds[i], clusterIds[i].length)) >= 0) {
						int[] v = de.rennotro.dsj.DSJUtils.readEBML_int(srcBuffer, pos+clusterIds[i].length);
						try {
							int val = de.rennotro.dsj.DSJUtils.readInt(srcBuffer, pos+clusterIds[i].length+v[1], v[0]);
							if(subType-15050 == i) return val;
							else if(subType < 0) {
								// The value is logged both in decimal and in hex.
								de.rennotro.dsj.DSJUtils.logln(clusterNames[i]+": "+val+ " ["+de.rennotro.dsj.DSJUtils.hex(val)+"]");
							}
						} catch(Exception e) {
							break;
						}
					}
				} // for
				break;
			case 6: // cues
				for(i = 0; i<cueIds.length; i++) {
					if((pos = de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, srcOffset, srcLength, cueIds[i], cueIds[i].length)) >= 0) {
						int[] v = de.rennotro.dsj.DSJUtils.readEBML_int(srcBuffer, pos+cueIds[i].length);
						// CuePoint, CueTrackPositions and CueReference are master elements, so
						// their children are searched in a copy of their payload.
						if(isMasterElement(i+15035)) {
							if(!fits(srcBuffer, pos+cueIds[i].length+v[1], v[0])) break;
							byte[] buffer = new byte[v[0]];
							System.arraycopy(srcBuffer, pos+cueIds[i].length+v[1], buffer, 0, v[0]);
							if(subType<0) parseInt(type, buffer, 0, buffer.length, -1);
							else { int result; if((result = parseInt(type, buffer, 0, buffer.length, subType)) != -1) return result; }
						}
						try {
							int val = de.rennotro.dsj.DSJUtils.readInt(srcBuffer, pos + cueIds[i].length+v[1], v[0]);
							if(subType-15035 == i) return val;
							else if(subType < 0) de.rennotro.dsj.DSJUtils.logln(cueNames[i]+": "+val);
						} catch(Exception e) {
							break;
						}
					}
				} // for
				break;
			// Unlike the cases above, an ID counts only if it starts exactly at offset, so this
			// walks the track entry one element at a time; an unknown ID at the current offset
			// stops the walk.
			case 15100: // track entries
				{
					boolean restarted = false;
					// Counts restarts of the ID table; capping it at trackEntryIds.length bounds
					// the rescans.
					int loops = 0;
					int offset = srcOffset;
					for(i = 0; i<trackEntryIds.length; i++) {
						if((pos = de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, offset, srcLength, trackEntryIds[i], trackEntryIds[i].length)) == offset) {
							int[] v = de.rennotro.dsj.DSJUtils.readEBML_int(srcBuffer, pos+trackEntryIds[i].length);
							try {
								if(isMasterElement(i+15150)) {
									if(!fits(srcBuffer, pos+trackEntryIds[i].length+v[1], v[0])) break;
									byte[] buffer = new byte[v[0]];
									System.arraycopy(srcBuffer, pos+trackEntryIds[i].length+v[1], buffer, 0, v[0]);
									if(subType<0) parseInt(type, buffer, 0, buffer.length, -1);
									else { int result; if((result = parseInt(type, buffer, 0, buffer.length, subType)) != -1) return result; }
								}
								// Payloads up to 4 bytes are read as int; payloads of 5 to 8 bytes
								// are read as long and cast to int when returned. Longer payloads
								// such as CodecPrivate yield no value, but the offset still moves
								// past them.
								if(v[0] <= 4) {
									int val = de.rennotro.dsj.DSJUtils.readInt(srcBuffer, pos+trackEntryIds[i].length+v[1], v[0]);
									if(subType-15150 == i) return val;
									if(subType < 0) {
										if(isFloatElement(i+15150)) de.rennotro.dsj.DSJUtils.logln(trackEntryNames[i]+": "+parseFloat(type, srcBuffer, pos, srcBuffer.length, i+15150));
										else de.rennotro.dsj.DSJUtils.logln(trackEntryNames[i]+": "+val);
									}
								} else if(v[0] <= 8) {
									try {
										long val = de.rennotro.dsj.DSJUtils.readLong(srcBuffer, pos+trackEntryIds[i].length+v[1], v[0]);
										if(subType-15150 == i) return (int)val;
										if(subType < 0) {
											if(isFloatElement(i+15150)) de.rennotro.dsj.DSJUtils.logln(trackEntryNames[i]+": "+parseFloat(type, srcBuffer, pos, srcBuffer.length, i+15150));
											else de.rennotro.dsj.DSJUtils.logln(trackEntryNames[i]+": "+val);
										}
									} catch(Exception e) {}
								}
								// Moves past ID, size field and payload; for bytes d7 81 01 at
								// offset 0 with a one-byte size of 1, offset becomes 0+1+1+1 = 3.
								offset = pos+trackEntryIds[i].length+v[0]+v[1];
								// The last table ID matched and data remains, so the scan wraps to
								// the first ID.
								if(i==trackEntryIds.length-1 && offset < srcBuffer.length && loops < trackEntryIds.length) {
									loops++;
									i = -1;
									restarted = true;
								}
								// In query mode every match rescans the whole table at the new
								// offset, so element order does not matter. In logging mode the
								// scan goes on to the next ID, which logs, in one pass, elements
								// that appear in table order.
								if(subType>=0 && loops < trackEntryIds.length) i = -1;
								continue;
							} catch(Exception e) {
								e.printStackTrace();
								break;
							} // definite fail
						}
						// elements may not appear in the expected order: rescan once from the start
						if(!restarted && i==trackEntryIds.length-1 && offset < srcBuffer.length-1) {
							i = -1;
							loops++;
							restarted = true;
						}
					} // for
				}
				break;
		}
		return -1;
	}

	/**
	 * Walks segment info or a track entry element by element, like parseInt's case 15100. Only
	 * payloads of 5 to 8 bytes give a value, so shorter integers return -1.
	 */
	public final long parseLong(int type, byte[] srcBuffer, int srcOffset, int srcLength, int subType) {
		int i;
		int pos;
		int mode;
		byte[][] parseIds;
		switch(type) {
			case 3:
				mode = 15020;
				parseIds = segmentInfoIds;
				break;
			case 15100:
				mode = 15150;
				parseIds = trackEntryIds;
				break;
			default:
				return -1;
		}
		int offset = srcOffset;
		for(i = 0; i<parseIds.length; i++) {
			if((pos = de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, offset, srcLength, parseIds[i], parseIds[i].length)) == offset) {
				int[] v = de.rennotro.dsj.DSJUtils.readEBML_int(srcBuffer, pos+parseIds[i].length);
				try {
					if(isMasterElement(i+mode)) {
						if(!fits(srcBuffer, pos+parseIds[i].length+v[1], v[0])) break;
						byte[] buffer = new byte[v[0]];
						System.arraycopy(srcBuffer, pos+parseIds[i].length+v[1], buffer, 0, v[0]);
						// Logging mode has no log call here, so it only walks children; in query
						// mode a child result other than -1 wins.
						if(subType<0) parseLong(type, buffer, 0, buffer.length, -1);
						else { long result; if((result = parseLong(type, buffer, 0, buffer.length, subType)) != -1) return result; }
					}
					if(v[0] > 4 && v[0] <= 8) {
						long val = de.rennotro.dsj.DSJUtils.readLong(srcBuffer, pos+parseIds[i].length+v[1], v[0]);
						// subType minus mode is the table index; for example, DateUTC in segment
						// info is 15031, which is index 11.
						if(subType-mode == i) return val;
					}
					offset = pos+parseIds[i].length+v[0]+v[1];
					// After the last table ID matched with data left, i becomes 0 and the loop's
					// increment moves it to 1.
					if(i==parseIds.length-1 && offset < srcBuffer.length) i = 0;
					if(subType>=0) i = -1;
				} catch(Exception e) {
					e.printStackTrace();
					break;
				} // definite fail
			}
		} // for
		return -1;
	}

	/**
	 * Returns the element's value as a float, or -1 when it is not found; a stored value of
	 * exactly -1.0 reads the same to the recursion check below.
	 */
	public final float parseFloat(int type, byte[] srcBuffer, int srcOffset, int srcLength, int subType) {
		int i;
		int pos;
		int mode;
		byte[][] parseIds;
		switch(type) {
			case 3:
				mode = 15020;
				parseIds = segmentInfoIds;
				break;
			case 15100:
				mode = 15150;
				parseIds = trackEntryIds;
				break;
			default:
				// Other types reuse parseInt and reinterpret the int bits as IEEE 754 single
				// precision; for example, 0x3F800000 becomes 1.0f.
				return Float.intBitsToFloat(parseInt(type, srcBuffer, srcOffset, srcLength, subType));
		}
		int offset = srcOffset;
		for(i = 0; i<parseIds.length; i++) {
			if((pos = de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, offset, srcLength, parseIds[i], parseIds[i].length)) == offset) {
				int[] v = de.rennotro.dsj.DSJUtils.readEBML_int(srcBuffer, pos+parseIds[i].length);
				try {
					if(isMasterElement(i+mode)) {
						if(!fits(srcBuffer, pos+parseIds[i].length+v[1], v[0])) break;
						byte[] buffer = new byte[v[0]];
						System.arraycopy(srcBuffer, pos+parseIds[i].length+v[1], buffer, 0, v[0]);
						if(subType<0) parseFloat(type, buffer, 0, buffer.length, -1);
						else { float result; if((result = parseFloat(type, buffer, 0, buffer.length, subType)) != -1.0F) return result; }
					}
					// Only elements listed by isFloatElement are decoded; all others are stepped
					// over.
					if(isFloatElement(i+mode)) {
						if(v[0] <= 4) {
							// A payload of up to 4 bytes is read as an int and its bits are taken
							// as a float.
							int val = de.rennotro.dsj.DSJUtils.readInt(srcBuffer, pos+parseIds[i].length+v[1], v[0]);
							if(subType-mode == i) return Float.intBitsToFloat(val);
							else if(subType < 0) de.rennotro.dsj.DSJUtils.logln(trackEntryNames[i]+": "+val+" ["+de.rennotro.dsj.DSJUtils.hex(val)+"]");
						} else if(v[0] > 4 && v[0] <= 8) {
							try {
								// A payload of 5 to 8 bytes is read as a double, which is then
								// narrowed to float.
								double val = de.rennotro.dsj.DSJUtils.readDouble(srcBuffer, pos+parseIds[i].length+v[1]);
								if(subType-mode == i) return new Double(val).floatValue();
								else if(subType < 0) de.rennotro.dsj.DSJUtils.logln(trackEntryNames[i]+": "+val);
							} catch(Exception e) {}
						}
					}
					offset = pos+parseIds[i].length+v[0]+v[1];
					if(i==parseIds.length-1 && offset < srcBuffer.length) i = -1;
					if(subType>=0) i = -1;
				} catch(Exception e) {
					e.printStackTrace();
					break;
				} // definite fail
			}
		} // for
		return -1;
	}

	/**
	 * Also accepts type 0 so parseInt can log the EBML header's string row; it returns null for
	 * any other unlisted type or when nothing matches.
	 */
	public final String parseString(int type, byte[] srcBuffer, int srcOffset, int srcLength, int subType) {
		int i;
		int pos;
		int mode;
		byte[][] parseIds;
		switch(type) {
			case 3:
				mode = 15020;
				parseIds = segmentInfoIds;
				break;
			case 0:
				mode = 15000;
				parseIds = ebmlHeaderIds;
				break;
			case 15100:
				mode = 15150;
				parseIds = trackEntryIds;
				break;
			default:
				return null;
		}
		int offset = srcOffset;
		for(i = 0; i<parseIds.length; i++) {
			if((pos = de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, offset, srcLength, parseIds[i], parseIds[i].length)) == offset) {
				int[] v = de.rennotro.dsj.DSJUtils.readEBML_int(srcBuffer, pos+parseIds[i].length);
				try {
					if(isMasterElement(i+mode)) {
						if(!fits(srcBuffer, pos+parseIds[i].length+v[1], v[0])) break;
						byte[] buffer = new byte[v[0]];
						System.arraycopy(srcBuffer, pos+parseIds[i].length+v[1], buffer, 0, v[0]);
						if(subType<0) parseString(type, buffer, 0, buffer.length, -1);
						else { String s; if((s = parseString(type, buffer, 0, buffer.length, subType)) != null) return s; }
					}
					// new String(byte[], int, int) decodes with the platform default charset; trim
					// removes leading and trailing characters up to U+0020, such as zero padding.
					String val = (new String(srcBuffer, pos+parseIds[i].length+v[1], v[0])).trim();
					if(subType-mode == i) return val;
					else if(subType < 0) de.rennotro.dsj.DSJUtils.logln(trackEntryNames[i]+": "+val);
					offset = pos+parseIds[i].length+v[0]+v[1];
					if(i==parseIds.length-1 && offset < srcBuffer.length) i = -1;
					if(subType>=0) i = -1;
				} catch(Exception e) {
					e.printStackTrace();
					break;
				} // definite fail
			}
		} // for
		return null;
	}

	/**
	 * Returns a fresh byte[] copy of the requested element's payload, for binary values such as
	 * UIDs or CodecPrivate, or null when none is found.
	 */
	public final Object parseObject(int type, byte[] srcBuffer, int srcOffset, int srcLength, int subType) {
		int i;
		int pos;
		int mode;
		byte[][] parseIds;
		switch(type) {
			case 3:
				mode = 15020;
				parseIds = segmentInfoIds;
				break;
			case 15100:
				mode = 15150;
				parseIds = trackEntryIds;
				break;
			default:
				return null;
		}
		int offset = srcOffset;
		for(i = 0; i<parseIds.length; i++) {
			if((pos = de.rennotro.dsj.DSJUtils.findBytes(srcBuffer, offset, srcLength, parseIds[i], parseIds[i].length)) == offset) {
				int[] v = de.rennotro.dsj.DSJUtils.readEBML_int(srcBuffer, pos+parseIds[i].length);
				try {
					if(isMasterElement(i+mode)) {
						if(!fits(srcBuffer, pos+parseIds[i].length+v[1], v[0])) break;
						byte[] buffer = new byte[v[0]];
						System.arraycopy(srcBuffer, pos+parseIds[i].length+v[1], buffer, 0, v[0]);
						if(subType<0) parseObject(type, buffer, 0, buffer.length, -1);
						else { Object o;  if((o = parseObject(type, buffer, 0, buffer.length, subType)) != null) return o; }
					}
					if(subType-mode == i) {
						// Checked before copying so that a size beyond the buffer ends the search
						// instead of throwing.
						if(!fits(srcBuffer, pos+parseIds[i].length+v[1], v[0])) break;
						byte[] buffer = new byte[v[0]];
						System.arraycopy(srcBuffer, pos+parseIds[i].length+v[1], buffer, 0, v[0]);
						return buffer;
					}
					else {
						offset = pos+parseIds[i].length+v[0]+v[1];
						if(i==parseIds.length-1 && offset < srcBuffer.length) i = -1;
						if(subType>=0) i = -1;
					}
				} catch(Exception e) {
					e.printStackTrace();
					break;
				} // definite fail
			}
		} // for
		return null;
	}

	/**
	 * Written as len <= buf.length - start so that start + len cannot overflow; with a buffer of
	 * 10, start 8 and len 3, 3 <= 2 fails.
	 */
	private static boolean fits(byte[] buf, int start, int len) {
		return len >= 0 && start >= 0 && start <= buf.length && len <= buf.length - start;
	}

	/**
	 * Codes are family base plus table index; for example, 15178 is 15150 + 28, the Video row, and
	 * 15010 is seek row 0. Every recursive search depends on this list.
	 */
	private static boolean isMasterElement(int element)  {
		return (element == 15100 ||
				element == 15174 || // TrackTranslate
				element == 15178 || // Video
				element == 15194 || // Audio
				element == 15010 || // Seek
				element == 15035 || // CuePoint
				element == 15037 || // CueTrackPositions
				element == 15042 || // CueReference
				element == 15201 || // ContentEncodings
				element == 15202 || // ContentEncoding
				element == 15206 || // ContentCompression
				element == 15209); // ContentEncryption
	}

	/**
	 * Same coding as isMasterElement: 15160 is track-entry row 10 and 15027 is segment-info row 7.
	 */
	private static boolean isFloatElement(int element)  {
		return (element == 15160 || // TrackTimecodeScale
				element == 15193 || // FrameRate
				element == 15195 || // SamplingFrequency
				element == 15196 || // OutputSamplingFrequency
				element == 15027); // segment Duration
	}
}

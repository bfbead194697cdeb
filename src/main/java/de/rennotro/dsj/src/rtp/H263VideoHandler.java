/*
 * Converts RTP payloads carrying H.264 NAL units into start-code-prefixed samples queued on the
 * RTPChannel, and splits outgoing samples back into RTP payloads. Codec setup comes either from
 * SDP text in setSDPCodecInfo or from SPS and PPS units seen in the stream via assembleParamSets;
 * both paths end in setParameterSets, which builds the format block, the avcC config sample and,
 * if missing, the frame size. handlePacket dispatches on the NAL type to the append methods, which
 * all write into the shared outBuffer at an output offset and return the new offset.
 * checkForHeader fills nalOffsets for packets holding several units, which appendContained then
 * walks. The ready flag, true once subtype, width and height are known, gates sending of the
 * config sample.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.util.BitstreamParser;

final class H263VideoHandler extends RTPHandler {
	/**
	 * Filled from the six hex digits of profile-level-id and written into format bytes 17 to 19.
	 */
	private int profileIdc;
	private int levelIdc;
	private int profileCompat;
	
	/**
	 * Number of extra NAL offsets recorded by checkForHeader for the current packet; handlePacket
	 * resets it to 0 after each packet.
	 */
	private int containedCount = 0;
	private int startCodeLength = 4;
	private int sequenceNumber;
	private int timestamp;
	/**
	 * Sum of 7 per SPS and 8 per PPS taken from the stream; 15 means both were collected.
	 */
	private int spsPpsMask;
	/**
	 * With forceInlineSps set, the first setParameterSets call is skipped, so SDP sets give way to
	 * ones found in the stream.
	 */
	private int forceSpsCount;
	
	/**
	 * Entry 0 is the packet start, entries 1 to containedCount come from checkForHeader, and the
	 * entry after them holds the packet length, so entry i+1 bounds unit i; unused entries are
	 * reset to Integer.MAX_VALUE.
	 */
	private int[] nalOffsets = new int[164];
	/**
	 * 64 KiB by default, replaced with 128 KiB or 512 KiB in setParameterSets for widths above 720
	 * or 1440.
	 */
	private byte[] outBuffer = new byte[64 * 1024];
	/**
	 * Every parameter set, each preceded by the four-byte start code, queued as a config sample.
	 */
	private byte[] avcC;
	private byte[] startCode = new byte[] {0, 0, 0, 1};
	
	private byte[][] paramSets;
	
	/**
	 * Set once the avcC sample has been queued after the handler became ready, so that happens
	 * once per handler.
	 */
	private boolean avcCSent;
	private boolean frameStarted;
	private boolean idrFrame;
	/**
	 * Cleared at the start of every packet, so sendParameterSets queues the config at most once
	 * per packet.
	 */
	private boolean configSent;
	private boolean stapAEnabled = true;
	/**
	 * Until the first IDR slice, queued samples carry flag 4.
	 */
	private boolean idrSeen;
	private boolean passSei = true;
	private boolean readUserData;
	private boolean extendedPackets;
	private boolean ommitSps;
	private boolean passInlineSps;
	private boolean forceInlineSps;
	
	private String subType;
	/**
	 * Collected base64 parameter sets, SPS before the comma and PPS after it.
	 */
	private String spropParams = "";
	
	H263VideoHandler(DSMediaType mediaType, RTPChannel rtpChannel) {
		channel = rtpChannel;
		this.mediaType = mediaType;
		headerLength = 4;
		// Ready only when subtype, width and height are all non-zero; otherwise prescan or the
		// stream's parameter sets must supply them.
		ready = (this.mediaType.getSubType() != 0 && this.mediaType.getWidth() != 0 && this.mediaType.getHeight() != 0);
		this.mediaType.setFormatType(3);
		bitstreamParser = BitstreamParser.createForType(9);
	}

	/**
	 * Two input forms: an option string starting with "_%", or SDP fmtp text with profile-level-id
	 * and sprop-parameter-sets.
	 */
	public final void setSDPCodecInfo(String info) {
		// Each option value runs from just after its "key=" to the end of the string and is read
		// with Boolean.valueOf, which gives true only for the text true in any case; e.g. a string
		// ending in "ommitSPS=true" sets ommitSps. Parse errors are swallowed and leave the field
		// as it was.
		if(info.length() > 2 && info.substring(0, 2).equals("_%")) {
			int id;
			
			try {
				id = info.indexOf("readUserData");
				if(id != -1)
					readUserData = (Boolean.valueOf(info.substring(info.indexOf("readUserData=") + 13))).booleanValue();
			} catch(Exception e) {
			}
			
			try {
				id = info.indexOf("extendedPackets");
				if(id != -1)
					extendedPackets = (Boolean.valueOf(info.substring(info.indexOf("extendedPackets=") + 16))).booleanValue();
			} catch(Exception e) {}
			
			try {
				id = info.indexOf("ommitSPS");
				if(id != -1)
					ommitSps = (Boolean.valueOf(info.substring(info.indexOf("ommitSPS=") + 9))).booleanValue();
			} catch(Exception e) {}
			
			try {
				id = info.indexOf("passInlineSPS");
				if(id != -1)
					passInlineSps = (Boolean.valueOf(info.substring(info.indexOf("passInlineSPS=") + 14))).booleanValue();
			} catch(Exception e) {}
			
			try {
				id = info.indexOf("forceInlineSPS");
				if(id != -1)
					forceInlineSps = (Boolean.valueOf(info.substring(info.indexOf("forceInlineSPS=") + 15))).booleanValue();
			} catch(Exception e) {}
			
			try {
				id = info.indexOf("subType");
				if(id != -1)
					subType = info.substring(info.indexOf("subType=") + 8);
			} catch(Exception e) {}
			
			return;
		}
		int cPos;
		int ePos;
		
		// The packetization-mode value ends at the next ';', else at the next CRLF, else at the
		// end of the text.
		if((cPos = info.toLowerCase().indexOf(";", info.indexOf("ation-mode="))) < 0)
			cPos = info.toLowerCase().indexOf("\r\n", info.indexOf("ation-mode="));
		if(cPos < 0) cPos = info.length();
		Integer modeVal = (info.indexOf("ation-mode=") < 0 ? null : Integer.valueOf(info.substring(info.indexOf("ation-mode=") + "ation-mode=".length(), cPos)));
		
		// cPos marks the end of the value after the first "id=", which is read as profile-level-id
		// below.
		if((cPos = info.indexOf(";", info.indexOf("id="))) < 0)
			cPos = info.indexOf("\r\n", info.indexOf("id="));
		if(cPos < 0) cPos = info.length();
		
		if(info.toLowerCase().indexOf("profile-level-id") != -1) {
			String s = info.substring(info.indexOf("id=") + 3, cPos);
			// Two hex digits per field: "42e01f" gives profileIdc 66, profileCompat 224 and
			// levelIdc 31.
			profileIdc = Integer.parseInt(s.substring(0, 2), 16);
			profileCompat = Integer.parseInt(s.substring(2, 4), 16);
			levelIdc = Integer.parseInt(s.substring(4, 6), 16);
		} else {
			DSJUtils.logln(3, "no profile-level-id given in sdp!");
		}
				
		// The sprop-parameter-sets value after "sets=" is cut the same way, at ';', CRLF or the
		// end.
		if((ePos = info.indexOf(";", info.indexOf("sets="))) < 0)
			ePos = info.indexOf("\r\n", info.indexOf("sets="));
		if(ePos < 0) ePos = info.length();

		if(info.toLowerCase().indexOf("-sets=") != -1)
			setParameterSets(info.substring(info.indexOf("sets=") + 5, ePos));
		else
			DSJUtils.logln(3, "no sprop-parameter-sets given in sdp!");
	}
	
	/**
	 * Decodes comma-separated base64 sets, treating the first as the SPS, then builds the format
	 * block and the avcC sample and derives width and height when they are missing. An empty list
	 * returns early and leaves both unchanged.
	 */
	private void setParameterSets(String sets) {
		if(sets.length() == 0 || (forceInlineSps && forceSpsCount++ < 1)) {
			DSJUtils.logln(3, "invalid extradata, no sprop-parameter-sets given!");
			return;
		}
	
		String[] strings = sets.split(",");
		paramSets = new byte[strings.length][];
		
		int l = 0;
		for(int s = 0; s < strings.length; s++) {
			try {
				paramSets[s] = DSJUtils.base64decode(strings[s].getBytes());

				try {
					// The SPS alone is passed through the parser's transform when its check
					// returns a positive value; a failure keeps the decoded bytes.
					if(s == 0)  {// sps
						if(bitstreamParser.parseInt(8020, paramSets[0], 0, paramSets[0].length, -1) > 0)
							paramSets[0] = bitstreamParser.transform(paramSets[0], 8020);
					}
				} catch(Exception e) {} // conversion failed
				
				DSJUtils.dump(4, s == 0 ? "sps" : "pps", paramSets[s], 0, paramSets[s].length);
				// l sums the decoded set lengths and sizes both arrays below.
				l += paramSets[s].length;
			} catch(Exception e) {} // ignore, but better finish track setup here...
		}
		// Layout: bytes 16..21 hold the avcC header fields, then each set follows as a 16-bit
		// length plus its bytes. The extra bytes cover one length field per set, and at least two.
		byte[] format = new byte[l + 22 + Math.max(4, paramSets.length << 1)];
		
		// Each set gets a four-byte start code: a 10-byte SPS and 4-byte PPS give l = 14, avcC of
		// 22 bytes and format of 14 + 22 + 4 = 40 bytes.
		avcC = new byte[l + (paramSets.length << 2)];
		format[16] = 1; // version
		format[17] = (byte)profileIdc;
		format[18] = (byte)profileCompat;
		format[19] = (byte)levelIdc;
		format[20] = (byte)(0xFF); // (6 reserved 11111b) + (2bit size length)
		format[21] = (byte)(0xE1); // (3 reserved bits 111b) + (5bit no of SPS: 00001b)
		// Length fields and set bytes follow straight after the six header bytes.
		int copyIdx = 22;
		int avcCOffset = 0;
		for(int s = 0; s < paramSets.length; s++) {
			System.arraycopy(startCode, 0, avcC, avcCOffset, startCodeLength);
			avcCOffset += startCodeLength;
			DSJUtils.writeShort((short)(paramSets[s].length), format, copyIdx);
			copyIdx += 2;
			System.arraycopy(paramSets[s], 0, avcC, avcCOffset, paramSets[s].length);
			System.arraycopy(paramSets[s], 0, format, copyIdx, paramSets[s].length);
			avcCOffset += paramSets[s].length;
			copyIdx += paramSets[s].length;
		}
		
		// A subType option overrides detection: "AVC1" gives 1, text containing 8D2D71CB gives 2,
		// anything else leaves format[15] at 0.
		if(subType != null) {
			if(subType.equalsIgnoreCase("AVC1"))
				format[15] = 1;
			else if(subType.toUpperCase().indexOf("8D2D71CB") != -1)
				format[15] = 2;
		} else {
			switch(detectSubType()) {
			case -1926401589: // 0x8D2D71CB
				format[15] = 0x02;
				break;
			case 826496577: // "AVC1" fourcc
			case 828601953: // "avc1" fourcc
				format[15] = 0x01;
				break;
			default:
				break;
			}
		}
		if(format[15] > 0) DSJUtils.logln(4, "H264, subtype switch set: " + format[15]);
		
		mediaType.setFormatBlock(format);
		
		// derive frame size from sps:
		if(mediaType.getWidth() == 0 || mediaType.getHeight() == 0) {
			// This extra parse runs only at debug level above 4, and its result is not used.
			if(DSEnvironment.getDebugLevel() > 4) bitstreamParser.parseInt(104, paramSets[0], 1, paramSets[0].length, -1);
			// The values read into mbWidth and mbHeight are counts minus one, hence the +1 before
			// multiplying by 16.
			int mbWidth = bitstreamParser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8035);
			int mbHeight = bitstreamParser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8036);
			int frameMbsOnly = bitstreamParser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8037);
			
			int cropping = bitstreamParser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8040);
			
			// Example: mbWidth 119, mbHeight 67, frameMbsOnly 1 give 1920 by 1088; a bottom crop
			// value of 4, doubled to 8, turns that into 1080 in the other branch.
			if(cropping <= 0) { // no cropping / nothing left
				mediaType.setWidth((mbWidth + 1) << 4);
				mediaType.setHeight((((mbHeight + 1) << 4) * (2 - frameMbsOnly)));
			} else {
				int frameCropLeft = bitstreamParser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8041) * 2;
				int frameCropRight = bitstreamParser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8042) * 2;
				mediaType.setWidth(((mbWidth + 1) << 4) - (frameCropLeft + frameCropRight));
				
				int frameCropTop = 0;
				int frameCropBottom = 0;
				// With frameMbsOnly 0 the height counts two fields, so vertical crop values are
				// multiplied by 4 instead of 2.
				if(frameMbsOnly > 0) {
					frameCropTop = bitstreamParser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8043) * 2;
					frameCropBottom = bitstreamParser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8044) * 2;
				} else {
					frameCropTop = bitstreamParser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8043) * 4;
					frameCropBottom = bitstreamParser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8044) * 4;
				}
					
				mediaType.setHeight((((mbHeight + 1) << 4) * (2 - frameMbsOnly)) - (frameCropTop + frameCropBottom));
			}
		}
		
		// The checks run in order, so width 1920 ends with the 512 KiB buffer.
		if(mediaType.getWidth() > 720) outBuffer = new byte[128 * 1024];
		if(mediaType.getWidth() > 1440) outBuffer = new byte[512 * 1024];
	}

	/**
	 * Picks the subtype code: the XML preference unless it reads "unknown"; otherwise registry
	 * values under an architecture-specific key select H264 or AVC1 (revision below 2600 gives
	 * H264). Any exception, including a missing preference, falls back to H264.
	 */
	private static int detectSubType() {
		try {
			String pref = DSEnvironment.getXMLPreference("Source_H264_SubType");
			if(!pref.equalsIgnoreCase("unknown"))
				return DSJUtils.subTypeFromFCC(pref);
			else {
				DSEnvironment.getVersionInfo();
				Registry.setAccessLevel(1);
				boolean is64bit = (System.getProperty("os.arch").indexOf("64") != -1);
				String pp = "SOFTWARE\\GNU\\ffdshow" + (System.getProperty("os.arch").indexOf("64") != -1 ? "64" : "");
				if(Registry.isSubKeyAccessible(1, pp, "h264") == 0 && Registry.getSubKeyValue_Int(1, pp, "h264") >= 1) {
					pp = "SOFTWARE" + (is64bit ? "\\Wow6432Node" : "") + "\\GNU\\ffdshow";
					if(Registry.isSubKeyAccessible(2, pp, "revision") == 0 && Registry.getSubKeyValue_Int(2, pp, "revision") < 2600)
						return DSJUtils.subTypeFromFCC("H264");
					else
						return DSJUtils.subTypeFromFCC("AVC1");
				}
				return DSJUtils.subTypeFromFCC("H264");
			}
		} catch(Exception e) {
			return DSJUtils.subTypeFromFCC("H264");
		}
	}
	
	public final String getMIMEType() {
		return "video/H264";
	}
	
	/**
	 * The payload is not inspected; readiness is only rechecked.
	 */
	public final boolean prescan(byte[] bytes, int size) {
		if(ready) return true;
		
		ready = (mediaType.getSubType() != 0 && mediaType.getWidth() != 0 && mediaType.getHeight() != 0);
		return ready;
	}
	
	/**
	 * When pos reaches the last byte of a pending header, that header's start is stored as the
	 * next contained offset; e.g. pendingHeaderIndex 100 with headerLength 4 is recorded at pos
	 * 103. If the array is full it is replaced by one twice as long.
	 */
	public final int checkForHeader(byte[] buf, int pos) {
		if(pendingHeaderIndex > 0 && pos == pendingHeaderIndex + headerLength - 1) {
			try {
				nalOffsets[++containedCount] = pendingHeaderIndex;
			} catch(Exception e) { // not enough offsets
				nalOffsets = new int[nalOffsets.length << 1];
			}
			pendingHeaderIndex = -1;
		}
		
		return pos;
	}
	
	/**
	 * Rebuilds one sample per packet in outBuffer from offset 0 and queues it with flags derived
	 * from type. Returns false for closed handlers, unhandled types and rejected output, and true
	 * otherwise, including when nothing was produced.
	 */
	public final boolean handlePacket(byte[] buf, int pos, int len, int seq, int ts, int type) {
		if(closed) return false;
		
		frameStarted = false;
		idrFrame = false;
		
		// This sentinel lets the last contained unit take its length from nalOffsets.
		nalOffsets[containedCount + 1] = len; // offset after last nal...
		timestamp = ts;
		sequenceNumber = seq;
		configSent = false;

		// On the first ready packet the config is queued twice: via sendParameterSets stamped just
		// before this packet, then at time 0 with sequence -1 and flag 32.
		if(ready && !avcCSent) {
			sendParameterSets(true);
			
			if(avcC != null) {
				DSJUtils.dump(6, "Setting avcC\n", avcC, 0, avcC.length);
				channel.queueSample(avcC, 0, avcC.length, 0, -1, 32);
				avcCSent = true;
			}
		}

		int fl = 0;

		configSent = false;
		int nalType = bitstreamParser.parseInt(102, buf, 0, 4, 8001);
		int nri = bitstreamParser.parseInt(102, buf, 0, 4, 8000);
		DSJUtils.logln(7, "NAL type: " + nalType + " nri: " + nri +  " cf: " + (containedCount + 1) + 
			", total Length: " + len);

		if(containedCount > 0)
			fl = appendContained(nalType, buf, 0);
		else {
			switch(nalType) {
			case 1: // non-IDR slice
				fl = appendNonIdr(buf, 0, 0, len);
				break;
			case 5: // IDR slice
				// Unless extendedPackets is set, the first byte is dropped and the length
				// shortened by one.
				int skip = (extendedPackets ? 0 : 1);
				fl = appendIdr(buf, skip, 0, len - skip);
				idrFrame = true;
				break;
			case 6: // SEI
				fl = appendSei(buf, 0, 0, len - 1);
				break;
			case 7:
			case 8:
				DSJUtils.logln(7, (nalType == 7 ? "SPS - Sequence" : "PPS - Picture Parameter Set, standalone"));
				// Standalone parameter sets are never copied to outBuffer; they only feed assembly
				// while not ready, so fl stays 0.
				if(!ready) assembleParamSets(nalType, buf, 0, len);
				break;
			case 9: // access unit delimiter
				break;
			case 24: // STAP-A
			case 25: // STAP-B
				fl = appendStapA(buf, 0, 0, len, (nalType == 25 ? true : false));
				break;
			case 28: // FU-A
				fl = appendFuA(buf, 0, 0, len);
				break;
			default:
				DSJUtils.logln(3, "unhandled NALType: " + nalType);
				return false;
			}	
		}

		// reset contained array
		containedCount = 0;
		nalOffsets[0] = 0;
		for(int i = 1; i < nalOffsets.length; i++)
			nalOffsets[i] =  Integer.MAX_VALUE;
		
		// Nothing was appended, so there is no sample to queue.
		if(fl <= 0) return true;
		// Bit 8 is cleared, bit 1 marks IDR and bit 4 marks samples before any IDR; e.g. type 8
		// for a slice before any IDR becomes 4, and an IDR slice becomes 1.
		int t = type & ~0x8;
		if(idrFrame) {
			t |= 1;
			idrSeen = true;
		}
			
		if(!idrSeen)
			t |= 4;
		type = t;
	
		// Byte 4 is the first NAL header after the start code. avcC starts with the start code, so
		// avcC[0] is 0 and any type of 24 or above there drops the sample.
		if((outBuffer[4] & 0x1f) >= 0x18 && (outBuffer[4] & 0x1f) != avcC[0]) {
			DSJUtils.logln(2, "H264_RTPHandler, invalid NAL type: " + DSJUtils.hex(outBuffer[4] & 0x1f));
			return false;
		}
		
		channel.queueSample(outBuffer, 0, fl, ts, seq, type);
		return true;
	}
	
	/**
	 * Queues avcC stamped half of the channel's RTP timestamp delta before the current packet,
	 * with the next sequence number; flag 33 is used for IDR, 32 otherwise. Without avcC, ready is
	 * cleared so parameter sets are again taken from the stream.
	 */
	private void sendParameterSets(boolean isIDR) {
		if(configSent) return;
		
		if(avcC == null) {
			DSJUtils.logln(4, "SPS / PPS is missing!");
			ready = false;
			return;
		}
		
		channel.queueSample(avcC, 0, avcC.length, timestamp - channel.getRTPTimeStampDelta() / 2, sequenceNumber + 1, (isIDR ? 33 : 32));
		configSent = true;
	}
	
	/**
	 * len is an end index here, so len - pos bytes are copied. SPS text is prepended before a
	 * comma and PPS text appended, giving "SPS,PPS" whatever the order: a PPS first gives "P",
	 * then an SPS gives "S,P".
	 */
	private void assembleParamSets(int nalType, byte[] buf, int pos, int len) {
		if(nalType == 7 && spsPpsMask != 7) {
			DSJUtils.dump(4, "SPS from stream", buf, pos, len);
			
			try {
				byte[] nal = new byte[len - pos];
				System.arraycopy(buf, pos, nal, 0, nal.length);
				if(bitstreamParser.parseInt(8020, nal, 0, nal.length, -1) > 0)
					nal = bitstreamParser.transform(nal, 8020);
				
				if(DSEnvironment.getDebugLevel() > 4) bitstreamParser.parseInt(104, nal, 1, nal.length, -1);
				spropParams = new String(DSJUtils.base64encode(nal, 0, nal.length)) + "," + spropParams;
			} catch(Exception e) {
				spropParams = new String(DSJUtils.base64encode(buf, pos, len)) + "," + spropParams;
			}

			spsPpsMask += 7;
		} else if(nalType == 8 && spsPpsMask != 8) {
			DSJUtils.dump(4, "PPS from stream", buf, pos, len);
			
			try {
				byte[] nal = new byte[len - pos];
				System.arraycopy(buf, pos, nal, 0, nal.length);
				if(bitstreamParser.parseInt(8020, nal, 0, nal.length, -1) > 0)
					nal = bitstreamParser.transform(nal, 8020);
				
				spropParams = spropParams + new String(DSJUtils.base64encode(nal, 0, nal.length));
			} catch(Exception e) {
				spropParams = spropParams + new String(DSJUtils.base64encode(buf, pos, len));
			}
			
			spsPpsMask += 8;
		}
		
		// 7 (SPS) + 8 (PPS): both parameter sets collected
		if(spsPpsMask != 15) return;
	
		DSJUtils.logln(4, "sprop-parameter-sets assembled from stream: " + spropParams);
		// Once both sets are in, the usual path builds the format and may set width and height,
		// which lets ready turn true.
		setParameterSets(spropParams);
		ready = (mediaType.getSubType() != 0 && mediaType.getWidth() != 0 && mediaType.getHeight() != 0);
	}

	/**
	 * Each aggregated unit is a 16-bit size followed by a NAL, and each becomes start code plus
	 * NAL in outBuffer; MTAP starts three bytes in, otherwise one. endPos is an end index.
	 * Example: [hdr][00 0A][10 bytes][00 04][4 bytes] with endPos 19 copies bytes 3 to 13 and 15
	 * to 19, and stops at i = 19.
	 */
	private int appendStapA(byte[] buf, int pos, int opos, int endPos, boolean MTAP) {
		int size = 0, i = pos + (MTAP ? 3 : 1);
		while(i < endPos - (MTAP ? 3 : 1)) {
			try { 
				size = ((buf[i] & 0xff) << 8) | (buf[i + 1] & 0xff);
				int nal = buf[i + 2] & 0x1F;
				
				DSJUtils.dump(7, " STAP_A nalu: " + nal + "  size " + size, buf, i - 1, (i - 1) + 16);
				
				if(!ready && (nal == 7 || nal == 8))
					 assembleParamSets(nal, buf, i + 2, i + 2 + size);
					
				System.arraycopy(startCode, 0, outBuffer, opos, startCodeLength);
				opos += startCodeLength;
				// A size that runs past endPos is reread one byte earlier, and if still too large
				// is clipped to the bytes left.
				if((i + size) > endPos) {
					size = ((buf[i - 1] & 0xff) << 8) | (buf[i] & 0xff);
					if((i + size) > endPos) {
						DSJUtils.logln(2, "STAP_A - read size too large: " + size + "  " + i);
						size = endPos - (i + 2);
					}
				}
				System.arraycopy(buf, i + 2, outBuffer, opos, size);
				opos += size;
				i += size + 2;
			} catch(Exception f) {
				DSJUtils.logln(2, "appendSTAP_A: " + f.toString() + "  " + size);
				ensureBufferCapacity(opos + size);
			}
		}
		
		return opos;
	}
	
	/**
	 * Writes a start code, then len bytes from pos, and returns the new output offset; on an
	 * exception the offset is returned as far as it got.
	 */
	private int appendNonIdr(byte[] buf, int pos, int opos, int len) {
		try {
			System.arraycopy(startCode, 0 , outBuffer, opos, startCodeLength);
			opos += startCodeLength;
			System.arraycopy(buf, pos, outBuffer, opos, len);
			opos += len;
		} catch(Exception e) {
			DSJUtils.logln(2, "appendNonIDR: " + e.toString());
			ensureBufferCapacity(opos + len);
		}
		
		return opos;
	}
	
	/**
	 * Same as appendNonIdr, but also marks the packet as IDR for the flags in handlePacket.
	 */
	private int appendIdr(byte[] buf, int pos, int opos, int len) {
		try {
			idrFrame = true;
			System.arraycopy(startCode, 0, outBuffer, opos , startCodeLength);
			opos += startCodeLength;
			System.arraycopy(buf, pos, outBuffer, opos , len);
			opos += len;
		} catch(Exception e) {
			DSJUtils.logln(2, "appendIDR: " + e.toString());
			ensureBufferCapacity(opos + len);
		}
		
		return opos;
	}
	
	private int appendSei(byte[] buf, int pos, int opos, int len) {
		DSJUtils.dump(7, "SEI - Supplemental enhancement info ", buf, pos, len);
		// passSei is never set false here, so SEI units are always copied.
		if(passSei) {
			try {
				System.arraycopy(startCode, 0 , outBuffer, opos, startCodeLength);
				opos += startCodeLength;
				System.arraycopy(buf, pos, outBuffer, opos, len);
				opos += len;
			} catch(Exception e) {
				DSJUtils.logln(2, "appendSEI: " + e.toString());
				ensureBufferCapacity(opos + len);
			}
		} 
		
		if(readUserData) {
			try {
				// Reads the payload type and size as single bytes at pos + 1 and pos + 2, and
				// sends the n bytes after them as property event 151.
				int t = 0xff & buf[pos + 1];
				if(t == 4 || t == 5) { // registered / unregistered user data
					int n = 0xff & buf[pos + 2];
					byte[][] args = new byte[1][n];
					System.arraycopy(buf, pos + 3, args[0], 0, n);
					channel.firePropertyEvent(args, 151);
				}
			} catch(Exception e) {
				DSJUtils.logln("MP4V, failed to parse / send user data " + e.toString());
			}
		}
		
		return opos;
	}
	
	/**
	 * pos holds the FU indicator and pos + 1 the FU header. Every fragment is queued by
	 * handlePacket as its own sample, and only the first one starts with a start code and the
	 * rebuilt NAL header.
	 */
	private int appendFuA(byte[] buf, int pos, int opos, int len) {
		try {
			int skip = 1;
			int nalType = buf[pos + 1] & 0x1f;
			DSJUtils.logln(7, "   FU, nalu: " + nalType);
				
			if((buf[pos + 1] & 0x80) != 0) {
				// nal header changes
				byte newHeader = (byte)((buf[pos] & 0xE0) | (buf[pos + 1] & 0x1F));
				DSJUtils.logln(7, "   org. Header: " + DSJUtils.hex(newHeader) + ", framestart.");
				buf[pos + 1] = newHeader;
				if((newHeader & 0x1f) == 5) {
					// Before an IDR's first fragment the config goes out with flag 32 unless
					// ommitSps is set.
					if(!ommitSps) sendParameterSets(false);
					idrFrame = true;
				} else if(((newHeader & 0x1f) == 7 || (newHeader & 0x1f) == 8) && !ready) {
					assembleParamSets(newHeader & 0x1f, buf, pos, pos + (len - 1));
				}
				
				System.arraycopy(startCode, 0, outBuffer, opos, startCodeLength);
				opos += startCodeLength;
				skip = 1;
			} else {
				// continuation fragment: skip FU indicator and FU header
				skip = 2;
			}
			
			// A start fragment with no payload still keeps the start code already written.
			if((len -= skip) <= 0) return opos; // header only / missing data
			
			System.arraycopy(buf, pos + skip, outBuffer, opos, len);
			
			opos += len;
		} catch(Exception e) {
			DSJUtils.logln(2, "appendFU_A: " + e.toString() + "  " + buf.length + "  " + pos + "  " + outBuffer.length + "  " + opos + "  " + len);
			ensureBufferCapacity(opos + len);
		}
		
		return opos;
	}
	
	/**
	 * Walks units 0 to containedCount, bounding each by the next offset. STAP units get the end
	 * index, as appendStapA expects, while the other append methods get lengths.
	 */
	private int appendContained(int parentNALType, byte[] buf, int opos) {
		for(int i = 0; i <= containedCount; i++) {
			int containedNALType = bitstreamParser.parseInt(102, buf, nalOffsets[i], 4, 8001);

			DSJUtils.logln(7, "appending contained : " + i + ", parent NAL type: " + parentNALType + " , frame at " + nalOffsets[i] + ", length: " + (nalOffsets[i + 1] - nalOffsets[i]) + "\n containedNALType: " + containedNALType);
			
			switch(containedNALType) {
			case 1: // non-IDR slice
				opos = appendNonIdr(buf, nalOffsets[i], opos, nalOffsets[i + 1] - nalOffsets[i]);
				break;
				
			case 5: // IDR slice
				opos = appendIdr(buf, nalOffsets[i], opos, nalOffsets[i + 1] - nalOffsets[i]);
				break;
				
			case 6: // SEI
				opos = appendSei(buf, nalOffsets[i], opos, nalOffsets[i + 1] - nalOffsets[i] - 1);
				break;
						
			case 7:
			case 8:
				DSJUtils.logln(7, (containedNALType == 7 ? "SPS - Sequence" : "PPS - Picture") + " Parameter Set ");
				if(!ready) assembleParamSets(containedNALType, buf, nalOffsets[i], nalOffsets[i + 1]);
				// With passInlineSps, inline parameter sets are also queued straight from the
				// packet with flag 32, stamped like the config sample.
				if(passInlineSps) {
					DSJUtils.dump(buf, nalOffsets[i], nalOffsets[i + 1]);
					channel.queueSample(buf, nalOffsets[i], nalOffsets[i + 1], timestamp - channel.getRTPTimeStampDelta() / 2, sequenceNumber + 1, 32);
				}
				break;
				
			case 9:
				break; // access unit delimiter: ignore
				
			case 24: // STAP_A '24'
			case 25:
				opos = appendStapA(buf, nalOffsets[i], opos, nalOffsets[i + 1], (containedNALType == 25 ? true : false));
				break;
				
			case 28: // FU_A '28' FU_B '29'
			case 29:
				opos = appendFuA(buf, nalOffsets[i], opos, nalOffsets[i + 1] - nalOffsets[i]);
				break;
				
			default:
				DSJUtils.logln(7, "nalType: " + parentNALType + " unhandled contained NAL: " + containedNALType);
				break;
			}
		}	
		
		return opos;
	}
	
	/**
	 * Grows by a single doubling per call whatever neededSize is, e.g. 65536 to 131072 bytes, and
	 * the new array starts zeroed.
	 */
	private void ensureBufferCapacity(int neededSize) {
		if(neededSize > outBuffer.length) {
			outBuffer = new byte[outBuffer.length << 1];
			DSJUtils.logln(2, "H264_RTPHandler increased output buffer");
		}
	}
	
	/**
	 * Splits one sample into RTP payloads, each with margin leading bytes for the caller. A
	 * start-code sample is scanned for its first slice; a length-prefixed sample must hold exactly
	 * one unit, or handleFragmentedSample takes over.
	 */
	public final byte[][] handleSample(SampleBuffer buf, int margin) {
		int start = 0;
		int nalType = -1;
		int nri = -1;
		
		if(DSJUtils.MPEGStart(buf.getSample(), 0, 4)) {
			while (start != -1 && start < buf.getSampleLength()) {
				// h[0] is the NAL header and h[1..2] the offset the parser gives for the next
				// unit; start takes that offset before the slice check, so the loop ends with
				// start set to the offset given alongside the first slice.
				byte[] h = bitstreamParser.getHeader(102, buf.getSample(), start);
				if(h == null) break; // error
				
				DSJUtils.logln(7, "NAL unit at: " + ((((int)h[1] & 0xFF) << 8) | ((int)h[2] & 0xFF)) + " type: " + DSJUtils.hex(h[0] & 0x1F));
				nalType = h[0] & 0x1F;
				nri = (h[0] >> 5) & 0x3;
				
				start = (int)(((int)h[1] & 0xFF) << 8) | ((int)h[2] & 0xFF); // pos of next nalu
				if(nalType == 1 || nalType == 5) break;
			}
		}
		
		if(nalType < 0 && nri < 0) {
			// length prefixed sample: only a single NAL unit is handled here
			if(DSJUtils.readInt(buf.getSample(), 0) != buf.getSampleLength() - 4)
				return handleFragmentedSample(buf);
			start = 4;
			nalType = buf.getSample()[4] & 0x1f;
			nri = (buf.getSample()[4] >> 5) & 0x3;
		}
		
		int l = buf.getSampleLength() - start, off = (start < 0 ? 0 : start);
			
		// 1436 payload bytes per packet: l = 3000 gives 3 packets, and any l below 1436 gives 1.
		int subPackets = (l / 1436) + 1;
		byte[][] out = new byte[subPackets][];
		int spareBytes = 0;
		
		if(subPackets > 1) { // FU-A
			// The source NAL header byte is skipped, since its NRI and type are carried in the FU
			// indicator and FU header.
			off++;
			for(int i = 0; i < subPackets; i++) {
				spareBytes = Math.min(buf.getSampleLength() - off, 1436);
				out[i] = new byte[spareBytes + margin + 2];
				out[i][margin] = (byte)(0x00 + (nri << 5) + 28); // NAL unit header: type: FU-A (28), NRI of the source unit
				if(i == 0) out[i][margin + 1] = (byte)(0x80 + nalType);
				else 
					out[i][margin + 1] = (byte)(((i == subPackets - 1 ? 2 : 0) << 5) + nalType);
				
				System.arraycopy(buf.getSample(), off, out[i], margin + 2, spareBytes);
				off += spareBytes;
			}
		} else if(!stapAEnabled) { // single NAL unit, no STAP - A
			spareBytes = buf.getSampleLength() - off;
			out[0] = new byte[spareBytes + margin];
			System.arraycopy(buf.getSample(), off, out[0], margin, spareBytes);
		} else { // STAP-A
			// One unit in a STAP-A: NRI 2 for IDR slices and 1 otherwise, then a 16-bit size, then
			// the NAL; a 500-byte unit gives margin + 503 bytes.
			spareBytes = buf.getSampleLength() - off;
			out[0] = new byte[spareBytes + margin + 3];
			out[0][margin] = (byte)(0x00 + ((nalType == 5 ? 0x2 : 0x1) << 5) + 24); // NAL header: type: STAP - A (24), NRI: 01 or 10 if IDR-frame slice
			DSJUtils.writeShort((short)spareBytes, out[0], margin + 1);
			System.arraycopy(buf.getSample(), off, out[0], margin + 3, spareBytes);
		}
		
		return out;
	}
	
	/**
	 * Walks the length-prefixed units only to log them, moving by length + 4 each step, and
	 * returns null in place of payloads.
	 */
	private static byte[][] handleFragmentedSample(SampleBuffer buf) {
		int p = 0;
		int length = DSJUtils.readInt(buf.getSample(), p);
		while(p < buf.getSampleLength()) {
			int nalType = buf.getSample()[p + 4] & 0x1f;
			int nri = (buf.getSample()[p + 4] >> 5) & 0x3;
			DSJUtils.logln(6, length + " " + nalType + " " + nri + " " + buf.getSampleTime());
			DSJUtils.dump(6, buf.getSample(), p, p + 16);
			p += length + 4;
			length = DSJUtils.readInt(buf.getSample(), p);
		}
		
		DSJUtils.logln(-1, "H264, currently unsupported fragmentation");
		
		return null;
	}
}

/*
 * Unpacks H.263 video from RTP packets and queues each payload on an RTPChannel. It strips the
 * payload header and sets flag bit 0 on intra-coded pictures. By default it reads the 4, 8 or 12
 * byte mode A/B/C payload header. After setSDPCodecInfo turns on rfc4629Mode, it reads the RFC
 * 4629 header instead, so that call must come before packets are handled. prescan reads the
 * picture-header source format to set width and height. checkForHeader adjusts positions for
 * payload headers found at the inherited pendingHeaderIndex.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

final class Mpeg4VideoHandler extends RTPHandler {
	private DSMediaType mediaType3;

	private RTPChannel channel3;

	private boolean ready5;

	private boolean rfc4629Mode;

	private boolean verbose = DSEnvironment.getDebugLevel() > 6;

	/**
	 * Set once a packet has been marked; it is also forced true after 50 unmarked packets.
	 */
	private boolean syncFound;

	/**
	 * Set to 4 when parseHeaderLength finds the first four packet bytes zero. It only annotates
	 * the next dump and is then cleared.
	 */
	private int missingHeaderFields;

	/**
	 * Indexed by the 3-bit H.263 source format. Values 1 to 5 are the standard sizes, and 0, 6 and
	 * 7 map to 0, which leaves the handler not ready.
	 */
	private static final int[] sourceWidths = { 0, 128, 176, 352, 704, 1408,
		0, 0 };

	private static final int[] sourceHeights = { 0, 96, 144, 288, 576, 1152,
		0, 0 };

	private int defaultHeaderLength = 4;

	/**
	 * The header length checkForHeader expects at pendingHeaderIndex. It takes a parsed length for
	 * one call when that differs from the default, and is then reset.
	 */
	private int headerLength2 = defaultHeaderLength;

	private int packetCount2;
	
	private BitstreamParser bitstreamParser2;

	Mpeg4VideoHandler(DSMediaType mediaType, RTPChannel channel) {
		final byte[] vos_pattern = new byte[] { (byte) 0x00, (byte) 0x00,
				(byte) 0x81, (byte) 0xEA, 0x0C, 0x04, 0x3F, (byte) 0xFC,
				(byte) 0xA7, (byte) 0x9F, (byte) 0xD4, (byte) 0x88,
				(byte) 0xC8, (byte) 0xC3, 0x2F, (byte) 0xF3, (byte) 0x9F,
				(byte) 0xFA };
		mediaType3 = mediaType;
		channel3 = channel;

		ready5 = mediaType3.getSubType() != 0 && mediaType3.getWidth() != 0
				&& mediaType3.getHeight() != 0;
		
		mediaType3.setFormatType(0);
	
		bitstreamParser2 = BitstreamParser.createForType(14);
		
	}

	public void setSDPCodecInfo(String mode) {

		if (mode.equalsIgnoreCase("H263-1998")
				|| mode.equalsIgnoreCase("H263-2000")
				|| mode.equalsIgnoreCase("36")) {
			rfc4629Mode = true;
			defaultHeaderLength = 2;
			headerLength2 = defaultHeaderLength;
			DSJUtils.logln(6,  "H263RTPHandler, pt: "+mode+", switch to rfc4629-mode");
		}		
	}
	
	/**
	 * Parses the header by its flag bits. If a picture start code follows, it reads the source
	 * format. Returns whether subtype, width and height are now all nonzero.
	 */
	public boolean prescan(byte[] packetData, int length) {

		final int headerLength = parseHeaderLength(packetData, 0, false);
		
		DSJUtils.logln(6, 
				"prescan header length "+headerLength);

		// In RFC 4629 mode the first two start-code bytes are carried as header bytes. So only the
		// third byte, whose top six bits must be 100000, is checked.
		if ( (!rfc4629Mode && packetData[headerLength] == 0
				&& packetData[headerLength + 1] == 0 && 
				(packetData[headerLength + 2] & 0xfc) == 0x80 ) 
				|| (rfc4629Mode &&
				 (packetData[headerLength] & 0xfC) == 0x80)) {
			
			
			int offset = headerLength + (rfc4629Mode ? 2 : 4);
			
			// The source format is bits 35 to 37 after the start code. For example, value 2 sets
			// 176*144.
			int srcFormat = ((packetData[offset] >> 2) & 0x07);
			
			DSJUtils.logln(5, "prescan SRC field: "+srcFormat);
			
			if (srcFormat > 0 && srcFormat < 6) {
				mediaType3.setWidth(sourceWidths[srcFormat]);
				mediaType3.setHeight(sourceHeights[srcFormat]);
			} else if (srcFormat == 6) {
				mediaType3.setWidth(176);
				mediaType3.setHeight(144);

			} else if (srcFormat == 7) { // extended PTYPE

				
				// UFEP is bits 38 to 40 after the start code, and the source format that follows
				// is bits 41 to 43. A source format of 6 or 7 maps to size 0.
				int UFEP = DSJUtils.getBits(packetData, ((headerLength - (rfc4629Mode ? 2 : 0))<<3) + 38, 3);
				DSJUtils.logln(6, "h263+,  UFEP: "+UFEP);
				if(UFEP == 1) {
					int ufep_src = DSJUtils.getBits(packetData, ((headerLength - (rfc4629Mode ? 2 : 0))<<3) + 41, 3);
					mediaType3.setWidth(sourceWidths[ufep_src]);
					mediaType3.setHeight(sourceHeights[ufep_src]);
				} else {
					mediaType3.setWidth(bitstreamParser2.parseInt(14000, packetData, 0, packetData.length, 14010));
					mediaType3.setHeight(bitstreamParser2.parseInt(14000, packetData, 0, 
							packetData.length, 14011));
					if(mediaType3.getWidth() < 0) {
						mediaType3.setWidth(704);
						mediaType3.setHeight(576);
					}
				}
				
			} 
		}

		ready5 = mediaType3.getSubType() != 0 && mediaType3.getWidth() != 0
				&& mediaType3.getHeight() != 0;
		
		return ready5;
	}

	/**
	 * Returns position unchanged unless it reaches the last byte of the header at
	 * pendingHeaderIndex. It then returns position minus the bytes counted as header and clears
	 * the pending index.
	 */
	public int checkForHeader(byte[] packetData, int position) {
		if (pendingHeaderIndex > 0
				&& position == pendingHeaderIndex + headerLength2 - 1) {
			
			int hl = parseHeaderLength(packetData,
					pendingHeaderIndex, true);
						
			// The first time the parsed length differs from the default, the length is stored and
			// position is returned. A later call then checks against the new length.
			if (headerLength2 == defaultHeaderLength
					&& hl != defaultHeaderLength) {
				headerLength2 = hl;
				return position;
			} 
			

			DSJUtils
			.dump(
					7,
					" headerCheck at "  + pendingHeaderIndex
							+ " hLength: " + hl,  packetData, pendingHeaderIndex,
							16);			

			headerLength2 = defaultHeaderLength;
			
			if (rfc4629Mode == false
					) {
				pendingHeaderIndex = -1;
				return position - hl;
			}

			// With the P bit set, the two header bytes are zeroed to become start-code bytes. The
			// amount subtracted is then PLEN when that is nonzero, or hl - 2 otherwise.
			if (((packetData[pendingHeaderIndex] & 4) != 0)) { // P-Bit

				int extraBits = readExtraHeaderBits(packetData, pendingHeaderIndex);
				if (extraBits > 0) {
					packetData[pendingHeaderIndex] = 0;
					packetData[pendingHeaderIndex + 1] = 0;
					hl = extraBits;
				} else {
					packetData[pendingHeaderIndex] = 0;
					packetData[pendingHeaderIndex + 1] = 0;
					hl -= 2;
				}
				pendingHeaderIndex = -1;
				return position - hl;
 			} 

			pendingHeaderIndex = -1;
			return position - hl;
		}
		return position;
	}

	public boolean handlePacket(byte[] packetData, int dataOffset,
			int dataLength, int timestamp, int seq, int flags) {
		try {
			final int hl = parseHeaderLength(packetData, dataOffset, false);

			DSJUtils.dump(7, "hLength: " + hl
					+ " "
					+ (missingHeaderFields > 0 ? "(no RTP header fields set!)" : "")
					+ " dLength: " + (dataLength - hl), packetData, 0, 16);
			missingHeaderFields = 0;

			packetCount2++;

			boolean marker;

			if (!rfc4629Mode) {
				
				dataOffset += hl;

				// Picture coding type bit 0 means an intra picture. With PLUSPTYPE it is the 3-bit
				// picture type instead, read after the optional part when UFEP is 1.
				if (hasExtendedFormat(packetData, hl)) {
					int UFEP = DSJUtils.getBits(packetData, (hl<<3) + 38, 3);
					marker = UFEP == 1 ? DSJUtils.getBits(packetData, (hl<<3) + 59, 3) == 0 : 
						DSJUtils.getBits(packetData, (hl<<3) + 41, 3) == 0;					
				} else {
					marker = DSJUtils.getBits(packetData, (hl<<3) + 38, 1) == 0;
				}
			} else {
				
				
				if (hasExtendedFormat(packetData, dataOffset)) {
					
					int UFEP = DSJUtils.getBits(packetData, (dataOffset<<3) + 38, 3);
					
					marker = UFEP == 1 ? DSJUtils.getBits(packetData, (dataOffset<<3) + 59, 3) == 0 :
						DSJUtils.getBits(packetData, (dataOffset<<3) + 41, 3) == 0;
				} else {
					marker = DSJUtils.getBits(packetData, (dataOffset << 3) + 38, 1) == 0;
				}
				// With the P bit set, keeps the last 2 header bytes and zeroes them, which restores
				// the start-code prefix in front of the picture data. Otherwise the whole header is
				// removed.
				if ((packetData[dataOffset] & 4) == 0) {
					dataOffset += hl;
				} else {
					if (hl != 2)
						dataOffset += hl - 2;

					packetData[dataOffset] = 0;
					packetData[dataOffset + 1] = 0;
				}
			}

			
			// Only logs picture-header fields; none of these values change what is queued.
			if(verbose) {
				int p = dataOffset;
				if(packetData[p] != 0 || packetData[p+1] != 0 || (packetData[p+2] & 0xfc) != 0x80 ) {
					DSJUtils.logln(2, "invalid startCode");
				}
				
				int offset = (p<<3)+22;
				int tempRef = DSJUtils.getBits(packetData, offset, 8);
				offset += 8;
				DSJUtils.logln(5, "temporal ref: "+tempRef);

				if(DSJUtils.getBits(packetData, offset++, 1) != 1) {
					DSJUtils.logln(2, "H263, false data - bit 30 must be 1");
				} else if(DSJUtils.getBits(packetData, offset++, 1) != 0) {
						DSJUtils.logln(2, "H263, false data - bit 31 must be 0");
				} else {
					
					int split = DSJUtils.getBits(packetData, offset++, 1); //split screen ind
					int screen = DSJUtils.getBits(packetData, offset++, 1); // document camera in/out
					int fp = DSJUtils.getBits(packetData, offset++, 1); //freeze pic. release
					int sf = DSJUtils.getBits(packetData, offset, 3);
					DSJUtils.logln(5, "source format: "+sf);
					offset += 3;
					int pct = -1, umv = -1, sac = -1, apm = -1, pb = -1;
					
					if(sf != 0x07) {
						pct = DSJUtils.getBits(packetData, offset++, 1); //pic. type code
						DSJUtils.logln(5, "pic. coding type: "+pct);
						
						umv = DSJUtils.getBits(packetData, offset++, 1); //unrestricted motion vector mode
						DSJUtils.logln(7, "unrestricted motion vector mode: "+umv);
						
						sac = DSJUtils.getBits(packetData, offset++, 1); //syntax-based arithmetic coding mode
						DSJUtils.logln(7, "syntax-based arithmetic coding: "+sac);
						
						apm = DSJUtils.getBits(packetData, offset++, 1); //advanced prediction mode
						DSJUtils.logln(7, "advanced prediction mode: "+apm);
						
						pb = DSJUtils.getBits(packetData, offset, 1); //PB-frames mode
						DSJUtils.logln(7, "PB-frames mode: "+pb);
												
					} else {
						DSJUtils.logln(5, "extended ptype present");
						int UPEF = DSJUtils.getBits(packetData, offset, 3);
						DSJUtils.logln(5, "UFEP: "+UPEF);
						offset += 3;
						if(UPEF == 1) {
					
							sf = DSJUtils.getBits(packetData, offset, 3);
							
							if(sf < 6) {
							DSJUtils.logln(5, "ext. dim: "+ sourceWidths[sf]+"*"+sourceHeights[sf]);
							}
							DSJUtils.logln(5, "src: "+ sf);
							
							offset += 3;
							offset += 15;
							pct = DSJUtils.getBits(packetData, offset, 3);
							
							offset += 3;
							
							DSJUtils.logln(5, "pic. coding type: "+pct);
														
							offset += 6;
							
							int np = DSJUtils.getBits (packetData, offset++, 1);
							if(np == 1) {
								offset += 2;
							}
							if(sf == 6) {
								int par = DSJUtils.getBits(packetData, offset, 4);
								offset += 4;
								int width = (DSJUtils.getBits(packetData, offset, 9)+1)<<2;
								offset += 9;
								offset++; //marker bit
								int height = (DSJUtils.getBits(packetData, offset, 9))<<2;
								offset += 9;
								DSJUtils.logln(5, "CSFMT: par: "+par+", width: "+width+", height: "+height);
								if(par == 15) {
									int parw = DSJUtils.getBits(packetData, offset, 8);
									offset += 8;
									int parh = DSJUtils.getBits(packetData, offset, 8);
									offset += 8;	
									DSJUtils.logln(5, "       parWidth: "+parw+", parHeight: "+parh);
									
								}
							}
							
						} else {
							sf = DSJUtils.getBits(packetData, offset, 3);
							DSJUtils.logln(5, "pic. coding type: "+sf);
						}
						
					}
					
					
				}
				
				
			} 
			
			if (packetCount2 > 50 && !syncFound) {
				syncFound = true;
				marker = true;
			}

			// Only a marker that arrives before sync is found gets the extra queueSample call with
			// sequence 0, timestamp -1 and flags 33. A forced sync skips it.
			if (marker) {
				flags |= 1;
				if (!syncFound) {
					channel3.queueSample(packetData, dataOffset, dataLength, 0, -1,
							33);
				}
				syncFound = true;
			}

			DSJUtils
			.dump(
					7,
					"out,  dataOffset: "
							+ dataOffset,
					packetData, dataOffset, 16);
			channel3.queueSample(packetData, dataOffset, dataLength, seq, timestamp,
					flags);
		} catch (Exception e) {
			// Exceptions are logged and true is still returned.
			DSJUtils.logErr(e, null);
		}
		return true;
	}

	// ------------------- private parts -------------------

	private int parseHeaderLength(byte[] packetData, int offset, boolean exact) {
		int headerLength = 0;

		// Mode A gives 4 bytes, or 0 when the first two bytes are zero. Mode B gives 8 and mode C
		// gives 12. In RFC 4629 mode, for example, 0x04 0x00 gives 2 + 0 + 0 = 2.
		if (rfc4629Mode == false) {

			if (!exact && packetData[0] == 0 && packetData[1] == 0
					&& packetData[2] == 0 && packetData[3] == 0
					&& (packetData[6] & 0x80) != 0) {
				missingHeaderFields = 4;
				return 4;
			}
			
			if ((packetData[offset] & 0x80) != 0) { // F bit: mode B or C
				if ((packetData[offset] & 0x40) != 0) {
					headerLength += 12;
				} else {
					headerLength += 8;
				}
			} else {
				if (packetData[offset] != 0 || packetData[offset + 1] != 0) {
					headerLength += 4;
				}
			}
		} else {

			headerLength += 2; // fixed payload header

			if ((packetData[offset] & 2) != 0) {
				headerLength++;
			}

			headerLength += readExtraHeaderBits(packetData, offset);

		}

		return headerLength;
	}

	private boolean hasExtendedFormat(byte[] buffer, int offset) {
		if (rfc4629Mode == false) {
			// Reads the source format from the PTYPE byte four bytes after the start code. The
			// value 7 means PLUSPTYPE follows.
			int srcFormat = ((buffer[offset+4] >> 2) & 0x07);
			if (srcFormat == 0x07) {
				return true;
			}
		} else {
			if (DSJUtils.getBits(buffer, 35, 3) == 0x07){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the 6-bit PLEN field: the low bit of the first byte, followed by the top five bits
	 * of the second.
	 */
	private static int readExtraHeaderBits(byte[] buffer, int offset) {
		final int s1 = (buffer[offset] & 1) << 5;
		final int s2 = ((int) buffer[offset + 1] & 0xff) >> 3;
		return s1 | s2;
	}

}

/*
 * Locates MPEG-4 visual start codes in a byte buffer and decodes fields of layer and plane headers
 * by bit position. getHeader and getNextHeaderStart pick units by the byte after a start code.
 * parseInt sends property 16 to the layer header and 32 to the plane header. Layer parsing stores
 * the time increment resolution and its bit width in static fields that every instance shares, and
 * plane parsing does nothing until they are set, so a layer header must be parsed first. A hint
 * selects the single field to return; negative hints log.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * Parser for MPEG-4 visual bitstreams.
 */
final class Mpeg4Parser extends BitstreamParser {
	
	/**
	 * Set by each layer header parse; -1 means none was parsed yet, and then plane parsing returns
	 * -1.
	 */
	private static int timeIncResolution = -1;
	/**
	 * Bit width of vop_time_increment, derived from timeIncResolution.
	 */
	private static int highestTimeIncBit;
	/**
	 * Indexed by the 2-bit vop_coding_type, so every value from 0 to 3 has a name.
	 */
	private static String[] codingTypeNames = {
		"intra-coded (I)", "predictive-coded (P)", "bidirectionally-predictive-coded (B)", "sprite (S)"};
	
	Mpeg4Parser() {
		parserType = 4;
	}

	public final byte[] getHeader(int type, byte[] buff) {
		return getHeader(type, buff, 0, buff.length);
	}
	
	public final byte[] getHeader(int type, byte[] buff, int start, int end) {
		switch(type) {
			case -1:
			case 32:
				// Each type selects the byte that must follow the start code; the match compares
				// type & 0xFF, so -74 matches 0xB6, the code that getNextHeaderStart logs as a
				// video object plane.
				return findStartCodeUnit(buff, -74, start, end);
			case 1:
				return findStartCodeUnit(buff, -80, start, end);
			case 4:
				return findStartCodeUnit(buff, -78, start, end);
			case 8:
				return findStartCodeUnit(buff, -77, start, end);
			case 64:
				return findStartCodeUnit(buff, -75, start, end);
			
			case 16:
				// Type 16 accepts any code byte from 32 to 175, the range that getNextHeaderStart
				// reports as a layer start.
				for(int i = start; i < end; i++) {
				  if (i > buff.length-4) break;
				  if (isStartCode(buff, i) && (buff[i + 3] & 0xFF) > 31 && (buff[i + 3] & 0xFF) < 176) {
				    // copy up to the end of the current 188 byte packet
				    int l;
				  	// The copy runs to the end of the 188-byte block holding i: for i = 200, that
				  	// is 376 - 200 = 176 bytes, and the min keeps it within buff.
				  	if ((l = ((i / 188) + 1) * 188 - i) > buff.length) {
				  		l = buff.length - i;
				  	}
				  	byte[] packetBytes = new byte[l = Math.min(l, buff.length - i)];
				  	System.arraycopy(buff, i, packetBytes, 0, l);
				  	return packetBytes;
				  }
				}				
				return null;
		}
		return null;
	}
	
	/**
	 * Returns the bytes from the first matching start code in [start, end) up to the next start
	 * code, or 16 bytes when none is found before the last four bytes; end limits only where the
	 * match may begin.
	 */
	private byte[] findStartCodeUnit(byte[] buff, int type, int start, int end) {
		for(int i = start; i < end; i++) {
		  if (i < buff.length-16 && isStartCode(buff, i) && (buff[i + 3] & 0xFF) == (type & 0xFF)) {
  			int l = 16;
  			for(int ii = i+4; ii < buff.length-4; ii++) {
  				if (isStartCode(buff, ii)) {
  					l = ii-i; break;
  				}	
  			}
  			byte[] packetBytes = new byte[l];
  			System.arraycopy(buff, i, packetBytes, 0, l);
  			return packetBytes;
		  }
		}				
		return null;
	}
	
	public final int parseInt(int property, byte[] buff, int offset, int len, int hint) {
		switch(property) {
			case 16:
				return parseVolHeader(buff, offset, hint);
			case 32:
				if (timeIncResolution == -1) break;
				// Skips the 32-bit start code; pos counts bits from buff[0].
				int pos = 32;
				offset <<= 3;
				pos += offset;
				int vop_coding_type = readBits(buff, pos, 2);
				if (hint == 4400) return vop_coding_type;
				pos += 2; 	
				
				int modulo_time_base = 0;
				// The first 1 bit sets the value to 1 and each further one doubles it, so three 1
				// bits give 4; the loop stops on the ending 0, which the next line skips.
				while (readBits(buff, pos, 1) != 0) {
					pos++;
					modulo_time_base <<= 1;
					if (modulo_time_base == 0) modulo_time_base++;
				}
				if (hint == 4401) return modulo_time_base;	
				pos++; 
				
				int markerBit = readBits(buff, pos, 1);
				if (markerBit != 1) DSJUtils.logln("   error - markerBit not 1 after modulo_time_base ");
				
				// Read past the marker bit checked above.
				int vop_time_increment = readBits(buff, pos + 1, highestTimeIncBit);
				if (hint == 4402) return vop_time_increment;	
				// Leaves pos on the last increment bit, so the pre-increment below lands on the
				// following marker.
				pos += highestTimeIncBit; 
				
				markerBit = readBits(buff, ++pos, 1);
				if (markerBit != 1) DSJUtils.logln("   error - markerBit not 1 after time increment");
				
				if (hint < 0) {
					DSJUtils.log("VOP: ");
					// The dump shows buff[0] to buff[15] whatever the offset.
					for(int a = 0; a < 16; a++) {
						DSJUtils.log(DSJUtils.hex(buff[a]) + " ");
					}
					DSJUtils.logln("");
					DSJUtils.logln("   vop_coding_type: " + vop_coding_type + " - " + codingTypeNames[vop_coding_type]);
					DSJUtils.logln("   modulo_time_base: " + modulo_time_base);
					DSJUtils.logln("   vop_time_increment: " + vop_time_increment);					
				}				
			break;
			default:
		}
		return -1;
	}
	
	private int parseVolHeader(byte[] buff, int offset, int hint) {
		if (hint < 0) {
			DSJUtils.logln("VOLHeader at: " + offset);
			for(int a = 0; a < 16; a++) {
				try {
					DSJUtils.log(DSJUtils.hex(buff[a]) + " ");
				} catch(ArrayIndexOutOfBoundsException ae) { break; }
			}
			DSJUtils.logln("");									
			DSJUtils.loglnDecHex(1, "video_object_layer_id: ", buff[offset + 3] & 0x000F);
		}
		// Hint -1 goes on to parse after logging; any lower hint stops here.
		if(hint < -1) return -1;							
		if(hint == 4300) return buff[offset + 3] & 0xF;
		
		int pos = 32;
		offset <<= 3;
		pos += offset;
		
		int random_accessible_vol = readBits(buff, pos, 1);
		if(hint == 4301) return random_accessible_vol;
		pos++;
		
		int video_object_type_indication = readBits(buff, pos, 8);
		if(hint == 4302) return video_object_type_indication;
		pos += 8;
		
		int is_object_layer_identifier = readBits(buff, pos, 1);
		if(hint == 4303) return is_object_layer_identifier;
		else pos++;
		// A set identifier flag is followed by seven bits, which are skipped.
		if(is_object_layer_identifier != 0) pos += 7;
		
		int aspect_ratio_info = readBits(buff, pos, 4);
		if(hint == 4306) return aspect_ratio_info;
		pos += 4;
		if(aspect_ratio_info == 0xf) pos += 16;
		
		int vol_control_parameters = readBits(buff, pos, 1);
		if(hint == 4307) return vol_control_parameters;
		pos++;				
		
		int vbv_parameters = 0;
		if(vol_control_parameters != 0) {
			// Skips three bits before the vbv flag; a set flag skips 80 bits, the flag plus 79
			// more, and a clear flag skips only the flag.
			pos += 3;
			vbv_parameters = readBits(buff, pos, 1);
			if(vbv_parameters != 0) {
				pos += 80;
			} else pos++;
		}
		
		int video_object_layer_shape = readBits(buff, pos, 2);
		if(hint == 4317) return video_object_layer_shape;
		pos += 3;
		
		timeIncResolution = readBits(buff, pos, 16);
		pos += 16;
	
		int buff_pos = 16;
		while(buff_pos > 0 && (timeIncResolution >> buff_pos & 1) == 0) buff_pos--;
		highestTimeIncBit = buff_pos+1;
		if(hint == 4318) return timeIncResolution;
	
		pos++;

		int fixed_vop_rate = readBits(buff, pos, 1);
		if(hint == 4319) return fixed_vop_rate;
		pos++;				
		
		int fixed_vop_time_increment = 0;
		if(fixed_vop_rate != 0) {
			fixed_vop_time_increment = readBits(buff, pos, highestTimeIncBit);
			if(hint == 4320) return fixed_vop_time_increment;
			pos += highestTimeIncBit;
		}
		int vol_width = 0;
		int vol_height = 0;
		// Width and height are read only for shape 0; each is followed by a bit that the 14-bit
		// steps pass over.
		if(video_object_layer_shape != 2) {
			if(video_object_layer_shape == 0) {
				pos++;
				vol_width = readBits(buff, pos, 13);
				pos += 14;
				vol_height = readBits(buff, pos, 13);
				pos += 14;
				// Hint 4323 returns ceil(pos / 8) + 4, with pos counting from buff[0]; pos = 130
				// gives 16 + 1 + 4 = 21.
				if(hint == 4321) return vol_width;
				else if(hint == 4322) return vol_height;
				else if(hint == 4323) return (pos / 8) + 4 + (pos%8 == 0 ? 0 : 1);
			}
		}
		if(hint < 0 ) {
			DSJUtils.logln("   random_accessible_vol: " + random_accessible_vol);
			DSJUtils.logln("   video_object_type_indication: " + video_object_type_indication);
			DSJUtils.logln("   is_object_layer_identifier: " + is_object_layer_identifier);
			DSJUtils.logln("   aspect_ratio_info: " + aspect_ratio_info);
			DSJUtils.logln("   vol_control_parameters: " + vol_control_parameters);
			DSJUtils.logln("   vbv_parameters: " + vbv_parameters);				
			DSJUtils.logln("   video_object_layer_shape: " + video_object_layer_shape);
			DSJUtils.logln("   vop_time_increment_resolution: " + timeIncResolution);
			DSJUtils.logln("   highest_time_inc_bit: " + highestTimeIncBit);
			DSJUtils.logln("   fixed_vop_rate: " + fixed_vop_rate);
			DSJUtils.logln("   fixed_vop_time_increment: " + fixed_vop_time_increment);
			DSJUtils.logln("   vol_width: " + vol_width + " vol_height: " + vol_height);
			DSJUtils.logln("   vol_length " + ((pos / 8) + 4 + (pos%8 == 0 ? 0 : 1)));
		}
		
		// From here on, fields are read only to advance pos, and parsing stops with -1 when pos
		// nears the buffer end; every path from this point returns -1.
		if(Math.round(pos/8f) > buff.length-1) return -1;
		readBits(buff, pos++, 1);	//interlaced
		readBits(buff, pos++, 1);	//obmc
		boolean sprite_enable = false;
		if(readBits(buff, pos++, 1) == 1) sprite_enable = true;
		if(sprite_enable == true) {
			pos += 68;
		}
		if(Math.round(pos/8f) > buff.length-1) return -1;
		boolean not_8_bit = false; 
		if(readBits(buff, pos++, 1) == 1) not_8_bit = true;
		if(not_8_bit == true) pos += 8;
		if(video_object_layer_shape == 2) {
			pos += 3;
		}
		if(Math.round(pos/8f) > buff.length-1) return -1;
		readBits(buff, pos, 1);	//quant_type
		return -1;
	}
	
	public final int getNextHeaderStart(int flags, byte[] buff, int start, int end) {		
		// flags is a mask of header kinds to stop at: 0x1 for 0xB0, 0x2 for 0xB1, 0x4 for 0xB2,
		// 0x8 for 0xB3, 0x20 for 0xB6, 0x10 for 0x20 to 0xAF, and 0x40 for 0x00 to 0x1F. Negative
		// flags log matches instead, and -1 is returned when nothing stops the scan.
		for(int i = start; i < (end-4); i++) {
			if(isStartCode(buff, i)) {
				int startCode = buff[i + 3] & 0xFF;
				switch(startCode) {
					case 0xB0:
						if (flags < 0) DSJUtils.logln("mpeg4 - visual object sequence start at: " + i);
						else if ((flags & 0x1) != 0) return i;
						break;
					case 0xB1:
						if (flags < 0) DSJUtils.logln("mpeg4 - visual object sequence end at: " + i);
						else if ((flags & 0x2) != 0) return i;
						break;
					case 0xB2:
						if (flags < 0) DSJUtils.logln("mpeg4 - User data at: " + i);
						else if ((flags & 0x4) != 0) return i;
						break;
					case 0xB3:
						if (flags < 0) DSJUtils.logln("mpeg4 - group of vop at: " + i);
						else if ((flags & 0x8) != 0) return i;
						break;							
					case 0xB6:
						if (flags < 0) DSJUtils.logln("mpeg4 - video object plane at: " + i);
						else if ((flags & 0x20) != 0) return i;
						break;						
					default:	
						if(startCode <= 0x1F) {
							// Here the mask test is not in an else, so negative flags with bit
							// 0x40 set, such as -1, log and then return.
							if (flags < 0) DSJUtils.logln("mpeg4 - visual object start at: " + i);
							if ((flags & 0x40) != 0) return i;
						} else if (startCode > 0x1F && startCode < 0xB0) {
							if (flags < 0) DSJUtils.logln("mpeg4 - visual object layer start at: " + i);
							else if ((flags & 0x10) != 0) return i;
						}
					}							
				}
			}
		return -1;
	}
}

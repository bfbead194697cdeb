/*
 * Finds and decodes AAC headers in raw byte buffers. getHeader scans for an ADTS sync pattern and
 * copies the header bytes out. For types 3 and 4 it uses parseInt's layer field to filter matches,
 * and for type 4 it also applies a repeat check whose state lives in the instance across calls.
 * parseInt dispatches on info to bit-level decoders for ADTS, AudioSpecificConfig, ADIF and the AU
 * headers length. Each decoder returns the field named by par, returns -1 for par codes it does
 * not know, and logs the fields when par is negative.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/** 
 * AAC header parser (ADTS, ADIF, AudioSpecificConfig and AU headers)
 */
final class AacHeaderParser extends BitstreamParser {
	
	/**
	 * Indexed by the 4 bit sampling frequency index, so index 4 gives 44100 and index 3 gives
	 * 48000. Entries 13 to 15 are 0, so no 4 bit index reaches past the table.
	 */
	private static final int[] SAMPLE_RATES = {
		96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
		16000, 12000, 11025, 8000 , 7350, 0, 0, 0};
	private static final String[] PROFILE_NAMES = {
		"Main profile", "Low Complexity profile (LC)", "Scalable Sample Rate profile (SSR)", "(reserved)",
		"AAC_MAIN", "AAC_LC", "AAC_SSR", "AAC_LTP"};
	
	AacHeaderParser() {
		parserType = 5;
	}
	
	
	public final byte[] getHeader(int type, byte[] src) {
		return getHeader(type, src, 0, src.length);
	}
	
	/**
	 * Type 1 returns the input array itself. Types 2 to 4 return the first matching header between
	 * from and to, and null when none matches or the type is unknown. Type 3 and type 4 results
	 * hold 8 header bytes in a 12 byte array whose last four bytes stay zero.
	 */
	public final byte[] getHeader(int type, byte[] src, int from, int to) {
		switch (type) {
		case 1:
			return src;
		case 2:
		case 3:
		case 4:
			// The bound keeps the second byte inside the array and leaves room for the six byte
			// copy of type 2 and the eight byte copy of types 3 and 4.
			for (int i = from; i<to-(type == 2 ? 6 : 7); i++) {
				// Only 11 sync bits are tested here: 0xFF followed by a byte such as 0xF1 whose
				// top three bits are set. For types 3 and 4, parseInt re-checks all 12 bits and
				// returns -1 on a mismatch, which also fails the layer test.
				if ((src[i] & 0xff)==0xff && (src[i+1] & 0xff)!=0xff && (src[i+1]&0xff)>>5 == 0x07) {
					DSJUtils.dump(7, "AAC header at: "+i, src, i, i+8);
					// types 3 and 4 only accept headers whose layer field is 0
					if ((type != 3 || parseInt(3, src, i, 12, 5212)==0)
							&& (type != 4 || parseInt(4, src, i, 12, 5212)==0)) {
														
						byte[] head = new byte[(type == 2 ? 6 : 12)];
						System.arraycopy(src, i, head, 0, (type == 2 ? 6 : 8));
						// For type 4, hits that isRepeatedHeader rejects are skipped and the scan
						// moves on to the next byte.
						if (type != 4 || isRepeatedHeader(head)) {
							return head;
						}
					}
				}
			}		
			break;
		}
		
		return null;		
	}
	
	/**
	 * These persist between getHeader calls, so type 4 results depend on earlier calls on the same
	 * instance.
	 */
	private byte[] lastHeader;
	private int matchCount = 0;
	
	// true once the first three header bytes have been seen repeatedly
	private boolean isRepeatedHeader(byte[] hdr) {
		// On the first use lastHeader is all zeros, which cannot equal the leading 0xFF sync byte,
		// so the first header is only stored.
		if (lastHeader==null) lastHeader = new byte[hdr.length];
		for (int i = 0; i<3; i++) {
			if (lastHeader[i] != hdr[i]) {
				// A mismatch replaces the reference header but leaves matchCount as it is.
				lastHeader = hdr;
				return false;
			} 
		}	
		// Three equal headers on a fresh instance give false, false, true, and the true result
		// clears both fields.
		matchCount++;
		if (matchCount<2) return false;
		lastHeader = null;
		matchCount = 0;
		return true;
	}

	public final int parseInt(int info, byte[] buf, int o, int bi, int par) {
		switch(info) {
		case 3:
		case 4:
			return parseAacHeader(buf, o, par);
		case 2:
			// Reads a 5 bit object type, a 4 bit sampling index, a 24 bit explicit rate only when
			// the index is 15, and then 4 channel bits. With index 3, par 5202 gives 48000 and the
			// channel bits start at bit 9; with index 15 they start at bit 33.
			o*=8;
			int ot = readBits(buf, o, 5);
			if (par == 5200) return ot;
			o+=5;
			int si = readBits(buf, o, 4);
			if (par == 5201) return si;
			if ((si != 0xf) && par == 5202) return SAMPLE_RATES[si];
			o+=4;
			int sr = -1;
			if (si == 0xf) {
				sr = readBits(buf, o, 24);
				if (par  == 5202) return sr;
				o += 24;
			}
			int ch = readBits(buf, o, 4);
			if (par == 5203) return ch;
				
			if (par > 0) return -1;
			DSJUtils.logln("AAC_AudioSpecificConfig:");
			DSJUtils.logln("   audio_object_type: "+ot);
			DSJUtils.logln("   sample_rate_index: "+si);
			DSJUtils.logln("   sample_rate: "+(sr<0 ? SAMPLE_RATES[si] : sr));
			DSJUtils.logln("   channel_config: "+ch);
			return -1;
		case 5:
			return parseAdifHeader(buf, o, par);
		case 1:
			if (par == 5100) return readBits(buf, o, 16);
			if (par < 0) DSJUtils.log("   AU Headers length: "+DSJUtils.getBits(buf, 0, 16));
			return -1;
		}
		return -1;
	}
	
	/**
	 * Fields are read in header order, and each par code from 5211 upward returns as soon as its
	 * field has been read.
	 */
	private int parseAacHeader(byte[] buf, int off, int par) {
		off *= 8;
		
		if (readBits(buf, off, 12) != 0xfff) return -1;
		off += 12;
		
		int id = readBits(buf, off++, 1);
		if (par == 5211) return id;
		int layer = readBits(buf, off, 2);
		if (par == 5212) return layer;
		off += 2;
		int protAbsent = readBits(buf, off++, 1);
		if (par == 5213) return protAbsent;
		
		int profile = readBits(buf, off, 2);
		if (par == 5214) return profile;
		off += 2;
		int idx = readBits(buf, off, 4);
		if (par == 5215) return idx;
		if (par == 5216) return SAMPLE_RATES[idx];
		// skip private bit
		off += 5;
		int ch = readBits(buf, off, 3);
		if (par == 5217) return ch;
		
		off += 3;
		int og_cp = readBits(buf, off++, 1);
		int orig = readBits(buf, off++, 1);

		// copyright id bit and copyright start bit
		int cr_i_b = readBits(buf, off++, 1);
		int cr_i_s = readBits(buf, off++, 1);		
		int fl = readBits(buf, off, 13);
		if (par == 5218) return fl;
		off += 13;
		int adts_bfu = readBits(buf, off, 11);
		off += 11;
		int ndr = readBits(buf, off, 2);
		off += 2;
		// The fixed part is 56 bits, so par 5220 or 5230 returns 7, or 9 when the 16 bit CRC is
		// present.
		if (protAbsent == 0) {
			int crc16 = readBits(buf, off, 16);
			off+=16;
		}
		// header length in bytes
		if (par == 5220 || par == 5230) return off/8;
		
		if (par > 0) return -1;
		
		DSJUtils.logln("AAC_ADTS:");
		DSJUtils.logln("   ID: "+id);
		DSJUtils.logln("   layer: "+layer+(layer==0 ? " (MPEG4)" : " (MEG2)"));
		DSJUtils.logln("   protection_absent: "+protAbsent);
		DSJUtils.logln("   profile: "+profile+" ("+PROFILE_NAMES[profile]+")");
		DSJUtils.logln("   sampling_frequency_index: "+idx+" ("+SAMPLE_RATES[idx]+")");
		DSJUtils.logln("   channel_configuration: "+ch);
		DSJUtils.logln("   org_copy: "+og_cp);
		DSJUtils.logln("   home: "+orig);
		DSJUtils.logln("   copyright_identification_bit: "+cr_i_b);
		DSJUtils.logln("   copyright_identification_start: "+cr_i_s);
		DSJUtils.logln("   aac_frame_length: "+fl);
		DSJUtils.logln("   adts_buffer_fullness: "+adts_bfu);
		DSJUtils.logln("   no_raw_data_blocks_in_frame: "+ndr);
		DSJUtils.logln("   header length: "+off+" bits, ("+(off/8)+" bytes)");
		
		return -1;
	}
	
	private int parseAdifHeader(byte[] buf, int off, int par) {
		off *= 8;
		// The first 32 bits must equal the ADIF code built by DSJUtils.subTypeFromFCC; otherwise
		// the method returns -1 for every par.
		if (readBits(buf, off, 32) != DSJUtils.subTypeFromFCC("ADIF", true)) {
			if (par < 0) DSJUtils.logln("not an ADIF header");
			return -1;
		}
		off +=32;
		int cp = readBits(buf, off++, 1);
		if (cp !=0) {
			 off += 72;
		}
		int org_cp = readBits(buf, off++, 1);
		int orig = readBits(buf, off++, 1);
		int bs_type = readBits(buf, off++, 1);
		int brate = readBits(buf, off, 23);
		if (par == 5240) return brate;
		off += 23;
		// The field stores the element count minus one, hence n_pce+1 in the log and the loop.
		int n_pce = readBits(buf, off, 4);
		off += 4;
		
		if (par < 0) {
			DSJUtils.logln("AAC_ADIF:");		
			DSJUtils.logln("   org_copy: "+org_cp);
			DSJUtils.logln("   home: "+orig);
			DSJUtils.logln("   bitstream_type: "+bs_type);
			DSJUtils.logln("   bitrate: "+brate);
			DSJUtils.logln("   num_program_config_elements: "+(n_pce+1));
		}
		// par 5241 to 5243 return from the first element, so later iterations only matter for
		// logging.
		for (int i = 0; i<n_pce+1; i++) {
			if (bs_type == 0) {
				int adif_buffer_fullness = readBits(buf, off, 20);
				off += 20;
			}
			int etag = readBits(buf, off, 4);
			off += 4;
			int ot = readBits(buf, off, 2);
			off += 2;
			int sfi = readBits(buf, off, 4);
			if (par == 5241) return sfi;
			if (par == 5242) return SAMPLE_RATES[sfi];
			off += 4;
			int fr = readBits(buf, off, 4);
			if (par == 5243) return fr;
			off += 4;
			int sc = readBits(buf, off, 4);
			off += 4;
			int bc = readBits(buf, off, 4);
			off += 4;
			int lc = readBits(buf, off, 2);
			off += 2;
			int dc = readBits(buf, off, 3);
			off += 3;
			int cc = readBits(buf, off, 4);
			off += 4;
			
			if (par < 0) {
				DSJUtils.logln("   program_config_element:");		
				DSJUtils.logln("      element_instance_tag: "+etag);
				DSJUtils.logln("   \t  object_type: "+ot);
				DSJUtils.logln("      sampling_frequency_index: "+sfi);
				DSJUtils.logln("      num_front_channel_elements: "+fr);
				DSJUtils.logln("      num_side_channel_elements: "+sc);
				DSJUtils.logln("   \t  num_back_channel_elements: "+bc);
				DSJUtils.logln("      num_lfe_channel_elements: "+lc);
				DSJUtils.logln("      num_assoc_data_elements: "+dc);
				DSJUtils.logln("      num_valid_cc_elements: "+cc);
			}
			
			// Each mixdown flag is followed by its extra bits only when set, so off depends on the
			// flags read.
			int mdp;
			if ((mdp = readBits(buf, off++, 1)) == 1) {
				int mixdown_pcm_idx = readBits(buf, off, 4);
				off += 4;
			}
			
			int ps;
			if ((ps = readBits(buf, off++, 1)) == 1) {
				int pseudo_sf = readBits(buf, off, 4);
				off += 4;
			}
			
			int me;
			if ((me = readBits(buf, off++, 1)) == 1) {
				int matrix_mix_idx = readBits(buf, off, 2);
				off += 2;
				int pl2_s = readBits(buf, off++, 1);
			}
		}
		return -1;
	}
}

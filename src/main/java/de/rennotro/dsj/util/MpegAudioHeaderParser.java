/*
 * Locates and decodes four-byte MPEG audio frame headers in byte arrays. The scans in
 * getNextHeaderStart and getHeader accept a sync match only if the frame size from parseInt is
 * between 24 and 1441. getHeader also looks one frame ahead for a matching header, and otherwise
 * counts repeats in fields kept across calls. parseInt decodes the header fields in order and
 * answers each request code with its field, using the bitrate and sample-rate tables for derived
 * values. Type 32 turns a found header into a 12-byte block.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class MpegAudioHeaderParser extends BitstreamParser {
	/**
	 * Indexed by the two sample-rate bits; lookupSampleRate halves these values for version 2 and
	 * quarters them for version 25.
	 */
	private static final int[] sampleRates = {44100, 48000, 32000, 22050};
	/**
	 * Maps the two version bits 0 to 3 onto 25, 0, 2 and 1; for 0, lookupBitrate returns 0 and
	 * lookupSampleRate returns -1.
	 */
	private static final int[] versionMap = {25, 0, 2, 1};
	/**
	 * Maps the layer bits in reverse: 01 gives 3, 10 gives 2, 11 gives 1 and 00 gives 0.
	 */
	private static final int[] layerMap = {0, 3, 2, 1};

	/**
	 * Bitrates in kbit/s indexed by the four bitrate bits, with -1 at index 15.
	 */
	private int[] bitratesLayer1 = {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320,352, 384, 416, 448, -1};
	private int[] bitratesLayer2 = {0, 32, 48, 56,  64,  80,  96, 112, 128, 160, 192, 224, 256, 320, 384, -1};
	private int[] bitratesLayer3 = {0, 32, 40, 48,  56,  64,  80,  96, 112, 128, 160, 192, 224, 256, 320, -1};

	private int[] bitratesMpeg2Layer1 = {0, 32, 48, 56,  64,  80,  96, 112, 128, 144, 160, 176, 192, 224, 256, -1};
	private int[] bitratesMpeg2Layer23 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -1};

	/**
	 * lastHeader and sameHeaderCount keep the repeat count for unconfirmed candidates across
	 * getHeader calls.
	 */
	private byte[] lastHeader;
	private int sameHeaderCount = 0;
	
	MpegAudioHeaderParser() {
		parserType = 3;
	}

	// scan for 4 bytes matching audio frame sync pattern
	public final int getNextHeaderStart(int type, byte[] data, int ofs, int len) {

		switch(type) {
			case 30:
			case 31:
				int m; 

				// len is an end index, and stopping six bytes short keeps the reads at i+1 to i+3
				// inside the array.
				for(int i = ofs; i < len-6; i++) {
					// Sync needs byte i to be 0xFF and the top four bits of the next byte to be
					// set, with 0xFF itself excluded; the bitrate bits must not be all ones.
					if ((data[i] & 0xFF) == 0xFF && (data[i+1] & 0xFF) != 0xFF && ((data[i+1]&0xFF) >> 4)==0xF) {
						if ((((data[i +2]&0xFF) >> 4) < 0xF)  && (m = parseInt(30, data, i, 6, 3011))>=24 && m<=1441)
							return i;      
					}
				}	
				break;

			default:
		}    
		return -1;
	}

	public final byte[] getHeader(int type, byte[] data) {return getHeader(type, data, 0, data.length);}
	
	public final byte[] getHeader(int type, byte[] data, int ofs) {return getHeader(type, data, ofs, data.length);}
	
	public final byte[] getHeader(int type, byte[] data, int ofs, int len) {
		int mn, m;
		
		// An end below ofs is taken as a count, so ofs 100 with len 32 scans up to 132.
		if(len<ofs) len+=ofs;
		
		switch(type) {
			case 30:
			case 31:
				for(int i = ofs;i < len-6; i++) {

					// frame sync: first 12 bits set
					if ((data[i] & 0xFF) == 0xFF && (data[i+1] & 0xFF) != 0xFF && ((data[i+1]&0xFF) >> 4)==0xF) {

						if ((((data[i +2]&0xFF) >> 4) < 0xF)  && (m=parseInt(30, data, i, 6, 3011))>=24 && m<=1441) {
							mn = 0;
							// The look-ahead runs only when the next header's bytes fit before
							// len-4.
							if (m > 0 && i+m < len-4) {
								// look ahead for next header
								if (((data[i+m] & 0xFF) == 0xFF) && (data[i+m+1] & 0xFF) != 0xFF && ((data[i+m+1] & 0xF0) == 0xF0) &&
										(data[i+2] | 2) == (data[i+m+2] | 2) && data[i+3] == data[i+m+3])
									mn = 1;
							}
							byte[] h = new byte[4];
							System.arraycopy(data, i, h, 0, 4);

							// A header is confirmed when a sync word follows exactly one frame
							// later with identical bytes 2 and 3, the padding bit left out. Type 31
							// returns the first candidate even when it is unconfirmed.
							if(mn!=0 || type==31) return h;
							// if we keep seeing the same "header", return it after a few repetitions
							else {
								// On the first call lastHeader is all zero, so the mismatch at
								// byte 0 just stores h.
								if(lastHeader == null) lastHeader = new byte[h.length];
								for(mn= 0; mn<3;mn++) {
									if(lastHeader[mn]!=h[mn]) {
										lastHeader = h;
										break;
									}
								}
								// All three leading bytes matched. With a fresh count the
								// candidate is skipped three times and returned on its fifth
								// sighting, after which the tally resets.
								if(mn==3) {
									if(sameHeaderCount++ < 3)
										continue;
									lastHeader = null;
									sameHeaderCount = 0;
									return h;
								}
							}
						}
					}
				}	
				break;	
			case 32:
				// Type 32 goes through type 31, so an unconfirmed candidate is enough.
				byte[] h = getHeader(31, data, ofs, len);
				if(h == null) return null;
				byte[] wfx = new byte[12];

				// Little-endian shorts: offset 0 gets 1, 2 or 4 for layers 1 to 3 and offset 6
				// gets 1, 2, 4 or 8 for channel modes 0 to 3, and the other bytes stay zero.
				switch(parseInt(30, h, 3001)) {
					case 1:
						DSJUtils.writeShort_LE((short) 1, wfx, 0);

						break;
					case 2: 
						DSJUtils.writeShort_LE((short) 2, wfx, 0);

						break;
					case 3: 
						DSJUtils.writeShort_LE((short) 4, wfx, 0);

				}

				parseInt(30, h, 3004);

				switch(parseInt(30, h, 3008)) {
					case 0: DSJUtils.writeShort_LE((short) 1, wfx, 6);  break;
					case 1: DSJUtils.writeShort_LE((short) 2, wfx, 6);  break;
					case 2: DSJUtils.writeShort_LE((short) 4, wfx, 6);  break;
					case 3: DSJUtils.writeShort_LE((short) 8, wfx, 6);  break;
				}
				
				return wfx;
		}
		
		return null;
	}
	

	/**
	 * Fields are decoded in header order and each request code returns as soon as its field is
	 * known. A req of zero or below logs every field, and any other param or unmatched code
	 * returns -1.
	 */
	public final int parseInt(int param, byte[] data, int ofs, int len, int req) {
		switch(param) {

			case 30: 
				// Bytes are signed, but masking with 0x03 after the shift still yields 0 to 3.
				int rv = versionMap[(data[ofs+1] >> 3) & 0x03];

				if(req==3000) return rv;

				int layer = layerMap[(data[ofs+1] >> 1) & 0x03];

				if(req==3001) return layer;

				int crc = (data[ofs + 1]) & 0x01;
				int bitrateIndex = (data[ofs + 2] & 0xFF) >> 4;

				if(req==3005) return bitrateIndex;

				if(req==3004) return lookupBitrate(rv, layer, bitrateIndex);

				int samplerate = (data[ofs + 2] >> 2) & 0x03;

				if(req==3007) return samplerate;

				if(req==3006) return lookupSampleRate(samplerate, rv);

				int padding = (data[ofs + 2] & 0x02) >> 1;	

				if(req==3010) return padding;

				int channelmode = (data[ofs + 3] >> 6) & 0x03;

				if(req==3008) return channelmode;

				// Channel mode 3 gives one channel; modes 0 to 2 give two.
				if(req==3009) return (channelmode > 2) ? 1 : 2;

				int stereoModeExt = (data[ofs + 3] >> 4) & 0x03;	

				if(req==3012) return stereoModeExt;

				int copyright = (data[ofs + 3] >> 3) & 0x01;

				if(req==3013) return copyright;

				int original = (data[ofs + 3] >> 2) & 0x01;

				if(req==3014) return original;

				int emphasis = data[ofs + 3] & 0x03;

				if(req==3015) return emphasis;
				// this formula is only valid for CBR streams
				int  framesize = 0;

				switch(layer) {
					// Layer 1 counts four-byte slots: 32 kbit/s at 32000 Hz with no padding gives
					// (12*32000/32000+0)*4 = 48 bytes.
					case 1: framesize = (int)(12f * (lookupBitrate(rv, layer, bitrateIndex) * 1000f) / lookupSampleRate(samplerate, rv) + padding) << 2; break;// word/4bytes: *4
					case 2:
					// Version 1 at 128 kbit/s and 44100 Hz with no padding gives
					// (int)(144*128000/44100) = 417 bytes; layer III of versions 2 and 25 uses 72
					// instead of 144.
					case 3: framesize = (int)((layer == 3 && rv != 1 ? 72f : 144f) * (lookupBitrate(rv, layer, bitrateIndex) * 1000f) / lookupSampleRate(samplerate, rv) + padding); // byte: *1; layer III of MPEG-2 and 2.5 has half the samples per frame

				}
				
				if(req==3011) return framesize;

				if(req<=0) {
					DSJUtils.dump("MPA:", data, ofs, 4);
					DSJUtils.logln("   version: "+rv);
					DSJUtils.logln("   layer: "+layer);
					DSJUtils.logln("   crc: "+crc);
					DSJUtils.logln("   bitrateIndex: "+bitrateIndex );
					DSJUtils.logln("   bitrate: "+lookupBitrate(rv, layer, bitrateIndex)+"kbps");
					DSJUtils.logln("   samplerateIndex: "+samplerate);
					DSJUtils.logln("   samplerate: "+lookupSampleRate(samplerate, rv));
					DSJUtils.logln("   pad: "+padding);
					DSJUtils.logln("   channelmode "+channelmode);
					DSJUtils.logln("   stereomode Ext "+((data[ofs + 3] >> 4) & 0x03));  	
					DSJUtils.logln("   copyright "+copyright);

					DSJUtils.logln("   original "+original);

					DSJUtils.logln("   emphasis "+(data[ofs + 3] & 0x03));

					DSJUtils.logln("   framesize "+framesize+"\n");
				}

				break;
			default:
				return -1;
		}

		return -1;
	}
	
	/**
	 * Version 1 picks a table by layer, and version 2 uses one table for layer 1 and another for
	 * all other layers. Every other version, including 25, and layer 0 of version 1 return 0.
	 */
	private int lookupBitrate(int mpegVersion, int layer, int bitrateIndex) {
		
		switch(mpegVersion)	{
			case 1:
				if (layer == 1) return bitratesLayer1[bitrateIndex];
				else if (layer == 2) return bitratesLayer2[bitrateIndex];
				else if (layer == 3) return bitratesLayer3[bitrateIndex];

				break;

			case 2:
				if (layer == 1) return bitratesMpeg2Layer1[bitrateIndex];
				else return bitratesMpeg2Layer23[bitrateIndex];

		}

		return 0;
	}
	
	/**
	 * Index 1 at version 25 gives 48000/4 = 12000; an unknown version returns -1.
	 */
	private static int lookupSampleRate(int index, int mpegVersion) {
		if(mpegVersion ==1) return sampleRates[index];
		else if(mpegVersion==2) return sampleRates[index]/2;
		else if(mpegVersion==25) return sampleRates[index]/4;
		return -1;
	}
}

package de.rennotro.dsj.src;

import de.rennotro.dsj.DSJUtils;

/**
 * Maps the codec fields of FLV audio and video tags to media subtypes.
 */
final class FLVCodecMap {
	
	private FLVCodecMap() {
	}
	
	/**
	 * @param major		0 video (codecByte is the video tag's first byte, CodecID in the low nibble),
	 * 					1 audio (codecByte is the audio tag's flags byte, SoundFormat in the high nibble)
	 * @return the subtype: for audio the wave format tag (1 PCM, 2 ADPCM, 85 MP3, 255 AAC, ...),
	 * 			for video a FourCC subtype, -1 if unsupported
	 */
	static int subTypeFor(int major, int codecByte) {
		// Any major other than 1 is treated as video.
		if(major == 1) {
			switch((codecByte & 0xff) >> 4) {
				case 0:	// linear PCM, platform endian
				case 3:	// linear PCM, little endian
					return 1;
				case 1:	return 2;		// ADPCM
				// Falls through, so both MP3 codes map to 85.
				case 2:					// MP3
				case 14:	return 85;	// MP3 8 kHz
				case 4:
				case 5:
				case 6:	return 0x6e6d;	// Nellymoser
				case 7:	return 6;		// G.711 A-law
				case 8:	return 7;		// G.711 mu-law
				case 10:	return 255;	// AAC
				case 11:	return 0xa109;	// Speex
			}
			// SoundFormats without a case, such as 9 or 15, are unsupported.
			return -1;
		}
		// Only the low nibble counts; the frame type in the high nibble is ignored, so 0x17 gives
		// 7 and AVC1.
		switch(codecByte & 0x0f) {
			case 2:	return DSJUtils.subTypeFromFCC("FLV1");	// Sorenson H.263
			case 4:	return DSJUtils.subTypeFromFCC("FLV4");	// On2 VP6
			case 5:	return DSJUtils.subTypeFromFCC("VP62");	// On2 VP6 with alpha (5-byte tag header)
			case 7:	return DSJUtils.subTypeFromFCC("AVC1");	// H.264
		}
		return -1;
	}
}

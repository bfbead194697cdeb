package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * Parser for the QuickTime generic RTP payload ("X-QT" / "X-QDM"). Type 8 reads the 4-byte QT
 * header at the start of a payload, type 9 the payload description that follows it when the Q
 * bit is set. Layout of the QT header: VER (4 bits), PCK (2), S (1), Q (1), L (1), reserved (23).
 * The payload description: K, F, A, Z bits and reserved (16 bits), its length in bytes including
 * this word (16), media type (4cc), timescale (32), then TLV entries (16-bit data length, 16-bit
 * type, data); the 'sd' entry holds a QuickTime sample description. Sample-specific info (L bit) is a
 * reserved word and its 16-bit length, then TLV entries.
 */
final class QtRtpParser extends BitstreamParser {

	QtRtpParser() {
		super.parserType = 6;
	}

	/** Type 8: the QT header (4 bytes); type 9: the payload description, or null when absent. */
	public final byte[] getHeader(int type, byte[] b, int offset, int end) {
		// Both types need the 4-byte QT header.
		if(b == null || end - offset < 4) return null;
		switch(type) {
		case 8: {
			byte[] h = new byte[4];
			System.arraycopy(b, offset, h, 0, 4);
			return h;
		}
		case 9: {
			// Q is the lowest bit of the first byte. Eight bytes are needed to reach the
			// description's length field.
			if((b[offset] & 1) == 0 || end - offset < 8) return null;
			int len = DSJUtils.readInt(b, offset + 6, 2);
			// 12 bytes is the fixed part: flags word, media type and timescale. The copy starts
			// after the QT header, so the description begins at index 0.
			if(len < 12 || offset + 4 + len > end) return null;
			byte[] pd = new byte[len];
			System.arraycopy(b, offset + 4, pd, 0, len);
			return pd;
		}
		}
		return null;
	}

	/**
	 * Type 8 (QT header at offset): 6801 PCK, 6802 S (sync sample), 6803 Q (payload description
	 * present), 6804 L (sample-specific info present), 6811 payload description length, 6813
	 * sample-specific info length. Type 9 (payload description): 6910 codec 4cc of the sample
	 * description, 6921/6922 video width/height, 6930/6931/6932 audio channels, sample size,
	 * sample rate. -1 when absent; field -1 logs them all.
	 */
	public final int parseInt(int type, byte[] b, int offset, int end, int field) {
		// Truncated data reads outside the array; that ends here as -1 rather than an exception.
		try {
			if(field == -1) {
				int[] f = type == 8 ? new int[] {6801, 6802, 6803, 6804, 6811} : new int[] {6910, 6921, 6922, 6930, 6931, 6932};
				for(int i = 0; i < f.length; i++) DSJUtils.logln(f[i] + ": " + parseInt(type, b, offset, end, f[i]));
				return 0;
			}
			if(type == 8) {
				switch(field) {
				case 6801: return (b[offset] >> 2) & 3;
				case 6802: return (b[offset] >> 1) & 1;
				case 6803: return b[offset] & 1;
				case 6804: return (b[offset + 1] >> 7) & 1;
				case 6811: return (b[offset] & 1) == 0 ? -1 : DSJUtils.readInt(b, offset + 6, 2);
				case 6813: {
					if(((b[offset + 1] >> 7) & 1) == 0) return -1;
					int p = offset + 4;
					// The payload description is padded to 4 bytes; for example, length 13 skips
					// (13+3)&~3 = 16.
					if((b[offset] & 1) != 0) p += (DSJUtils.readInt(b, offset + 6, 2) + 3) & ~3;
					return DSJUtils.readInt(b, p + 2, 2);
				}
				}
				return -1;
			}
			if(type == 9) {
				int sd = findEntry(b, offset, end, "sd");
				if(sd < 0) return -1;
				// Only media type 'v' counts as video; anything else is read as audio.
				boolean video = b[offset + 4] == 'v';
				switch(field) {
				case 6910: return DSJUtils.readInt_LE(b, sd + 4);
				case 6921: return video ? DSJUtils.readInt(b, sd + 32, 2) : -1;
				case 6922: return video ? DSJUtils.readInt(b, sd + 34, 2) : -1;
				case 6930: return video ? -1 : DSJUtils.readInt(b, sd + 24, 2);
				case 6931: return video ? -1 : DSJUtils.readInt(b, sd + 26, 2);
				// The rate is 16.16 fixed point, so 0xAC440000 gives 44100.
				case 6932: return video ? -1 : DSJUtils.readInt(b, sd + 32, 4) >>> 16;
				}
			}
		} catch(ArrayIndexOutOfBoundsException e) {
		}
		return -1;
	}

	/** Start of the data of the first TLV entry of the given type in a payload description. */
	private static int findEntry(byte[] b, int offset, int end, String type) {
		// Entries follow the 12-byte fixed part. The scan ends at the description's own length or
		// at end, whichever is first.
		int p = offset + 12, stop = Math.min(end, offset + DSJUtils.readInt(b, offset + 2, 2));
		while(p + 4 <= stop) {
			if(b[p + 2] == type.charAt(0) && b[p + 3] == type.charAt(1)) return p + 4;
			// Even an entry with zero data length moves p by 4, so the loop always ends.
			p += 4 + DSJUtils.readInt(b, p, 2);
		}
		return -1;
	}
}

/*
 * Finds AC-3 sync words in a byte buffer and decodes two header fields. getHeader copies the eight
 * bytes that start at the first 0x0B 0x77 pair, and parseInt reads the sample rate or channel
 * count from fixed bytes of such a copy.
 */
package de.rennotro.dsj.util;

/**
 * Parser for AC-3 frame headers.
 */
final class Ac3Parser extends BitstreamParser {
	
	Ac3Parser() {
		parserType = 17;
	}

	public final byte[] getHeader(int type, byte[] buff) {
		return getHeader(type, buff, 0, buff.length);
	}
	
	public final byte[] getHeader(int type, byte[] buff, int start, int end) {
		// Only type 17000 searches; any other type, or a buffer without the sync pair, yields
		// null.
		switch(type) {
			case 17000:
				// Scan stops seven bytes before end, so the eight bytes copied from the match fit.
				for(int i = start; i < (end-7); i++) {
					if ((buff[i] & 0xFF) == 0x0B && (buff[i+1] & 0xFF )== 0x77) { 
						byte[] packetBytes = new byte[8];
						System.arraycopy(buff, i, packetBytes, 0, 8);
						return packetBytes;
					}
				}
		}
		return null;
	}
	
	public final int parseInt(int property, byte[] buff, int offset, int len, int hint) {
		switch(property) {
			case 17000:
				switch(hint) {
					case 17050:
						// Reads byte 4 from buff[0], not from offset, so buff must begin at the
						// sync word; 0x40 shifts to 1 and gives 44100, and 3 gives -1.
						int get = ((int)buff[4] & 0xFF) >> 6;
						if (get == 3) return -1;
						if (get == 0) return 48000;
						if (get == 1) return 44100;
						return 32000;
	
					case 17053:
						// The top three bits of byte 6 map to a full-bandwidth channel count, so
						// 0xE0 gives 7 and then 5; the value is also printed to standard output.
						get = ((int)buff[6] & 0xFF) >> 5;
						System.out.println("acmod " + get);
						if(get == 0) return 2;
						if(get == 1) return 1;
						if(get == 2) return 2;
						if(get == 3) return 3;
						if(get == 4) return 3;
						if(get == 5) return 4;
						if(get == 6) return 4;
						if(get == 7) return 5;
						return -1;
				}
		}
		return -1;
	}
	
}

/*
 * Decodes RTP audio payloads into 16-bit little-endian PCM and queues them on an RTPChannel. The
 * payload type set by setSDPCodecInfo selects the decoder in handlePacket: 0 and 1 use the µ-law
 * table, 8 uses the A-law table, and 5, 6, 16 and 17 use an IMA/DVI ADPCM decoder. Until the media
 * type is complete, handlePacket calls prescan first, which fills in rate, channels and sample
 * size from the subtype and sets the channel clock rate.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

final class AudioRtpSourceHandler extends RTPHandler {
    private DSMediaType mediaType2;

    private RTPChannel channel2;

    /**
     * While false, handlePacket calls prescan on every packet and drops the packet if prescan
     * still fails.
     */
    private boolean ready4;

    /**
     * Stays 0 unless setSDPCodecInfo is called, so packets then decode as µ-law.
     */
    private int payloadType;

    /**
     * Indexed by the 4-bit ADPCM code. Entries 8 to 15 repeat 0 to 7 because the sign bit does not
     * affect the index change.
     */
    private int[] indexAdjustTable =
        {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};

    /**
     * Holds 89 steps, indexes 0 to 88, which is why every index is clamped to that range before
     * lookup.
     */
    private int[] stepSizeTable =
        { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 
             41, 45, 50, 55, 60,
          66, 73, 80, 88, 97,
         107, 118, 130, 143,
         157, 173, 190, 209,
         230, 253, 279, 307,
         337, 371, 408, 449,
         494, 544, 598, 658,
         724, 796, 876, 963,
         1060, 1166, 1282, 1411,
         1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660,
         4026, 4428, 4871, 5358,
         5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
         12635,
         13899,
         15289,
         16818,
         18500,
         20350,
         22385,
         24623,
         27086,
         29794,
         32767 };

    /**
     * Grows to fit the largest packet seen and is reused for later packets; only the first
     * outOffset bytes are valid.
     */
    private byte[] outBuffer;
    
    private short[] ulawTable;
    
    private short[] alawTable;
    
    AudioRtpSourceHandler(DSMediaType mediaType, RTPChannel channel) {
        this.mediaType2 = mediaType;
        this.channel2 = channel;
        ulawTable = buildDecodeTable(1);
        alawTable = buildDecodeTable(8);
        
        ready4 = mediaType2.getSampleRate() != 0
                   && mediaType2.getNumChannels() != 0;
    }
    
    /**
     * Returns false and changes nothing when the subtype is none of DVI4, ALAW, PCMA, PCMU or ULAW
     * and the handler was not already ready.
     */
    public boolean prescan(byte[] packetData, int length) {
    	if(mediaType2.getSubType() == DSJUtils.subTypeFromFCC("DVI4")) {
    		switch (payloadType) {
        	// Any other payload type leaves the sample rate unchanged.
        	case 5 : mediaType2.setSampleRate(8000); break; 
        	case 6 : mediaType2.setSampleRate(16000); break;
        	case 16: mediaType2.setSampleRate(11025); break;
        	case 17: mediaType2.setSampleRate(22050); break;
    		}
    		mediaType2.setNumChannels(1);
    		// Each ADPCM byte after the 4-byte block header gives two 2-byte samples. For example,
    		// a 164-byte packet gives (164-4)<<2 = 640 bytes.
    		mediaType2.setDataSize((length-4)<<2);
    		ready4 = true;
    	} else  if((mediaType2.getSubType() == DSJUtils.subTypeFromFCC("ALAW")) ||
    	   (mediaType2.getSubType() == DSJUtils.subTypeFromFCC("PCMA"))) {
    		alawTable = buildDecodeTable(8);
        	mediaType2.setSampleRate(8000);
        	mediaType2.setNumChannels(1);
        	// One 2-byte sample per A-law byte, so 160 bytes give 320.
        	mediaType2.setDataSize(length<<1);
        	ready4 = true;
    	} else if((mediaType2.getSubType() == DSJUtils.subTypeFromFCC("PCMU"))
    		|| (mediaType2.getSubType() == DSJUtils.subTypeFromFCC("ULAW"))) {
    		ulawTable = buildDecodeTable(1);
        	mediaType2.setSampleRate(8000);
        	mediaType2.setNumChannels(1);
        	ready4 = true;
    	}

        if (ready4) {
       
        	int st = mediaType2.getSubType();
        	byte[] fb = new byte[] { (byte) st, (byte) (st >> 8),
                    (byte) (st >> 16), (byte) (st >>> 24) };
        	String fStr = new String(fb);
        	String fstr = fStr.toLowerCase();
        	mediaType2.setFormatType(fstr.contains("div") || fstr.contains("ulaw") || fstr.contains("linear") || fstr.contains("pcm") ? 0 
        			: (fstr.contains("mpeg") ? 2 : -1));
        	mediaType2.setSubType(100);
        	mediaType2.setFormatType(0);
        	// Matches the two bytes per sample that handlePacket writes.
        	mediaType2.setSampleSize(16);
        	
        	channel2.setClockRate(mediaType2.getSampleRate());
        	
        }
        
        return ready4;
    }
    
    public void setSDPCodecInfo(String type) {
    	payloadType = Integer.parseInt(type);
    	DSJUtils.logln(4, "ADPCM, received payload type: "+payloadType);
    }
    
    public boolean handlePacket(byte[] data, int dataOffset, int dataLength,
            int timestamp, int seq, int flags) {
        // Short-circuits, so prescan runs only while the handler is not ready.
        if (!ready4 && !prescan(data, dataLength))
            return false;

        try {
            int outOffset = 0;
            // Payload types not listed leave outOffset at 0, so a zero-length sample is queued.
            switch (payloadType) {
                case 0:
                case 1:{ // G.711 u-law
                    // The code uses dataLength as an end index, so the payload is the bytes from
                    // dataOffset to dataLength.
                    if (outBuffer == null
                            || outBuffer.length < 2 * (dataLength - dataOffset)) {
                        outBuffer = new byte[2 * (dataLength - dataOffset)];
                    }

                    for (int i = 0; i < dataLength - dataOffset; i++) {
                    	// The G.711 branches write each sample low byte first.
                    	outBuffer[i*2] = (byte) ulawTable[((int) data[dataOffset + i]) & 0xff ];
                    	outBuffer[i*2+1] = (byte) (ulawTable[((int) data[dataOffset + i]) & 0xff ] >> 8);
                    }
                    outOffset = 2 * (dataLength - dataOffset);
                    break;
                }
                    
                case 5: // IMA_DVI
                case 6:
                case 16:
                case 17: {
                    if (outBuffer == null
                            || outBuffer.length < 4 * (dataLength - dataOffset-4)) {
                        outBuffer = new byte[4 * (dataLength - dataOffset-4)];
                    }
                    int valpred = 0;
                    int index = 0;
                    int step = 0;
                    
                    int inputBuffer = 0;
                    boolean bufferSet = false;
                    int delta = 0;
                    int sign = 0;

                    // outlen is computed before the header reads advance dataOffset. For example,
                    // a 164-byte payload gives 320 samples.
                    final int outlen = 2 * (dataLength - dataOffset-4);
                    int inpos = dataOffset + 4; /* Skip block header. */
                    
                    int vpdiff = 0;
            		
                    /* block header */
                    valpred = (int)((int) data[dataOffset++] << 8);
                    // The int cast and shift keep the sign of the high byte, and the low byte is
                    // masked, giving a signed 16-bit predictor. The index then comes from the
                    // third header byte.
                    valpred |= ( data[dataOffset++] & 0xff );
                    index = (int)(int) data[dataOffset ] & 0xff;
                    
                    if (index < 0)
                        index = 0;
                    else if (index > 88)
                        index = 88;
                    
                    step = stepSizeTable[index];
                    
                    /* Main decoding loop */
                    for (int i = outlen ; i--> 0 ;) {
                    	//get four bits
                		bufferSet = !bufferSet;
                		// bufferSet flips for each sample. A new byte is read on odd samples and
                		// its high nibble decoded, then its low nibble on the next sample.
                		if (bufferSet) {
                			inputBuffer = (int) data[inpos++] ;
                			delta = (inputBuffer >> 4) & 0xf;
                		} else {
    	        			delta = inputBuffer & 0xf;
    	        		}
                    
                    	// Find next index to use 
                        index += indexAdjustTable[delta];
                        if (index < 0)
                            index = 0;
                        else if (index > 88)
                            index = 88;
                    	sign = delta & 8;
                        delta = delta & 7;
                    
                    	// Find out how much the step should change this time 
                        vpdiff = step >> 1 ;
                        if ( (delta & 4) == 4) vpdiff += ( step << 2 );
                        if ( (delta & 2) == 2) vpdiff += ( step << 1 );
                        if ( (delta & 1) == 1) vpdiff += ( step );

                        vpdiff = vpdiff >> 2 ;

                        // Update predicted digital audio value 
                        if (0 != sign)
                        	valpred -= vpdiff;
                        else
                        	valpred += vpdiff;

                        // Make sure the value doesn't exceed 16 bits 
                        if (valpred > 0x7fff)
                        	valpred = 0x7fff;
                        else if ( valpred < -0x8000 )
                        	valpred = -0x8000;
                        
                        step = stepSizeTable[index];
                    
                    	// This branch writes samples low byte first, like the G.711 branches.
                    	outBuffer[outOffset++] = (byte) valpred;
                    	outBuffer[ outOffset++ ] = (byte) (valpred >> 8);
                        
                    }
                    
                    break;
                }
                case 8: { // PCMA / g.711a
                    if (outBuffer == null
                            || outBuffer.length < 2 * (dataLength - dataOffset)) {
                        outBuffer = new byte[2 * (dataLength - dataOffset)];
                    }

                    for (int i = 0; i < dataLength - dataOffset; i++) {
                    	outBuffer[i*2] = (byte) alawTable[((int) data[dataOffset + i]) & 0xff ];
                    	outBuffer[i*2+1] = (byte) (alawTable[((int) data[dataOffset + i]) & 0xff ] >> 8);
                    }
                    outOffset = 2 * (dataLength - dataOffset);
                    break;
                    
                }
            }

            channel2.queueSample(outBuffer, 0, outOffset, seq, timestamp,
                    flags);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true even when decoding threw, so the caller treats the packet as consumed.
        return true;
    }
    

    
    /**
     * Builds a 256-entry table indexed by the unsigned coded byte, for law 1 (µ-law) or 8 (A-law),
     * and returns null for other values. It also assigns the matching field itself.
     */
    private short[] buildDecodeTable (int encodingLaw ){
    	int i = 0;        	
    	
		switch (encodingLaw) {
		case 1:
			ulawTable = new short[256];
			for (short k = 0; k < 256 ; k++ ){
				i = 0;
        		// µ-law bytes are stored complemented. For example, index 0x80 becomes 0x7F, with
        		// exponent 7 and mantissa 15, giving ((31<<1)+1)<<9 - 132 = 32124. Index 0xFF
        		// gives 0.
        		byte bIn = (byte) ~k;
        		i = bIn & 0x80; // is negative?
        		int exponent = (bIn & 0x70) >> 4;
        		int mantissa = bIn & 0x0f;
        		int sample = mantissa | 0x10;
        		
        		sample = sample << 1;
        		sample++;
        		sample = sample << (exponent+2);
        		sample -= 0x84/*132*/;
				sample = (i == 0 ? sample : -sample);
				
        		ulawTable[k] = (short) sample;
			}
        	
	    	return ulawTable;
		case 8:
			
			alawTable = new short[256];
			for ( short k = 0; k < 256 ; k++ ){
        		i = 0;
        		// The XOR with 0xd5 restores the plain bits. For example, index 0xd5 gives bIn 0,
        		// exponent 0 and mantissa 0, so the sample is 8.
        		byte bIn = (byte) (k ^0xd5);        		
        		
        		i = bIn & 0x80; // is negative?
        		int exponent = (bIn & 0x70) >> 4;
        		int mantissa = bIn & 0x0f;
        		int sample = mantissa << 4; // mantissa * 16
        		sample += 0x08/*8*/; // mantissa * 16 + 8
        		// For example, exponent 3 and mantissa 2 give (32 + 8 + 256) << 2 = 1184.
        		if (exponent != 0) sample += 0x100/*256*/;
        		if (exponent > 1) sample <<= (exponent-1);

        		sample = (i == 0 ? sample : -sample);

        		alawTable[k] = (short) sample;
 
			}
			return alawTable;
		}
    	return null;
    }
    
}

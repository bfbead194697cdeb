/*
 * Converts between RTP packets carrying AAC access units (AUs), each described by a bit-packed AU
 * header, and samples queued on an RTPChannel. setSDPCodecInfo reads the AU header bit widths,
 * which prescan and handlePacket divide by, and a config whose sampling index sets the media
 * type's rate. prescan finds the highest interleave index; a value above zero makes handlePacket
 * buffer AUs in PacketBuffers and re-emit them with timestamps spaced by the channel delta.
 * Otherwise each AU is timed from the packet time and screened for backward or jumping time.
 * handleSample strips a header from outgoing samples and packs AUs behind a new AU header section.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.util.Vector;

/**
 * Handles AAC audio carried as "audio/MPEG4-GENERIC" over RTP.
 */
final class AacAudioHandler extends RTPHandler {
	
	/**
	 * Bit widths of the size, index and index-delta fields; one AU header takes sizeLength +
	 * indexLength bits.
	 */
	private int sizeLength;
	private int indexLength;
	private int indexDeltaLength;	
	/**
	 * Counts 2048-tick jumps seen while sampleRateChanged holds; above 10 the channel interval is
	 * forced.
	 */
	private int jumpCount;
	
	private int auCount = 0;
	/**
	 * Stays -1 until prescan reads the AU headers; auIndex is the packet's position inside the
	 * current interleave group.
	 */
	private int maxIndex = -1;
	private int auIndex = -1;
	
	/**
	 * sentCount counts AUs queued since baseTimestamp, so each one is stamped baseTimestamp +
	 * sentCount * channel delta.
	 */
	private int sentCount;
	private int baseTimestamp;
	private int lastTimestamp;
	private int lastRtpTime;
	/**
	 * Counts packets, capped at 50.
	 */
	private int warmupCount;
	
	private boolean constantDuration;
	
	/**
	 * Set when the SDP rate differs from the rate the media type held before.
	 */
	private boolean sampleRateChanged;
	
	/**
	 * Holds (maxIndex + 1) squared PacketBuffers when interleaving is active.
	 */
	private Vector interleaveBuffers;
	
	/**
	 * Indexed by the 4-bit sampling index; the last three entries are 0.
	 */
	private final int[] samplingFrequencies = {
			96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
			16000, 12000, 11025, 8000, 7350, 0, 0, 0};
	
	AacAudioHandler(DSMediaType mt, RTPChannel _c) {
		this.channel = _c;
		this.mediaType = mt;		
		// Already ready when the media type carries a format block; otherwise setSDPCodecInfo sets
		// it.
		this.ready = this.mediaType.getFormatBlockSize() != 0;
		// Two bytes: the AU-headers-length field, which checkForHeader skips.
		this.headerLength = 2;
		this.bitstreamParser = BitstreamParser.createForType(5);
	}

	public final void setSDPCodecInfo(String info) {
		
		if(info.indexOf("AAC-lbr") != -1) {
			
		} else if(info.indexOf("AAC-hbr") != -1) {
			
		}
		
		// Both parameters must appear; prescan can also turn this on.
		this.constantDuration = info.indexOf("constantDuration") != -1 && info.indexOf("maxDisplacement") != -1;
		if(info.indexOf("constantSize") != -1) {
			
		}
		
		this.sizeLength = parseIntParam(info, "sizelength");
		this.indexLength = parseIntParam(info, "indexlength");
		this.indexDeltaLength = parseIntParam(info, "indexdeltalength");
		
		parseIntParam(info, "profile-level-id");
		
		
		// Takes the hex text after "config=" up to the next ';'.
		String conf = info.substring(info.indexOf("config=") + 7);
		if(conf.indexOf(";") > 0) conf = conf.substring(0, conf.indexOf(";"));
		
		byte[] config = DSJUtils.byteArrayFromHexString(conf);
		
		// sampling frequency index from the AudioSpecificConfig
		int sampleRateIndex = ((config[0] & 7) << 1 | (config[1] & 0xff) >> 7);
		
		// Example: config bytes 0x12 0x10 give (2 << 1) | 0 = 4, which is 44100 Hz.
		sampleRateChanged = (mediaType.getSampleRate() != samplingFrequencies[sampleRateIndex]);		
		mediaType.setSampleRate(samplingFrequencies[sampleRateIndex]);
		mediaType.setFormatBlock(config);
		
		ready = true;		
	}
	
	public final String getMIMEType() {
		return "audio/MPEG4-GENERIC";
	}

	/**
	 * Runs the header scan only while maxIndex is negative, then reports ready.
	 */
	public final boolean prescan(byte[] data, int offset) {
		
		if(maxIndex < 0) {
			int auSize = DSJUtils.getBits(data, 0, 16);
			
			if(offset < auSize) return false;
			
			// Example: sizelength 13, indexlength 3 and a 32-bit length field give 2 AUs.
			auCount = auSize / (sizeLength + indexLength);
		
			if(indexLength > 0 || indexDeltaLength > 0) {
				int idxBitPos[] = new int[] {16};
				
				for(int i = 0; i < auCount; i++) {
					idxBitPos[0] += sizeLength;
					int index = DSJUtils.getBits(data, idxBitPos[0], indexLength);				
					maxIndex = Math.max(maxIndex, index);
					idxBitPos[0] += indexLength;
				}
			}
		}
		
	
		// Example: maxIndex 2 allocates 9 buffers of 500 bytes.
		if(maxIndex > 0) {
			constantDuration = true;
			interleaveBuffers = new Vector();
			for(int i = 0; i < (maxIndex + 1) * (maxIndex + 1); i++) {
				interleaveBuffers.add(new PacketBuffer(500));
			}			
		}
		
		return ready;
	}
	
	/**
	 * Command 10 clears lastRtpTime, so the next timing check has no base.
	 */
	public final void notifyStreamEvent(int command, int type) {
		
			if(command == 10) {				
				lastRtpTime = -1;
			}
		
	}

	public final int checkForHeader(byte[] data, int offset) {
		
		// Matches once, right after the 2-byte length field following a pending header; clearing
		// the index stops a second match.
		if(pendingHeaderIndex > 0 && offset == pendingHeaderIndex + headerLength) {
			int payloadOffset = 0;
			
			int auSize = DSJUtils.getBits(data, pendingHeaderIndex, 16);			
			int sampleSize = sizeLength > 0 ? DSJUtils.getBits(data, pendingHeaderIndex + 16, sizeLength) : payloadOffset + auSize; 
						
			
			int result = pendingHeaderIndex - 1;
			
			pendingHeaderIndex = -1;
			
			return result; 
		}
		return offset;
	}
	
	/**
	 * Reads the AU header section, then queues each AU either through the interleave buffers or
	 * with its own time; returns false when the packet is dropped.
	 */
	public final boolean handlePacket(byte[] data, int offset, int data_length, int sync, int _rtptime, int hdr_sz) {
		
		try {
		
			if(warmupCount < 50) warmupCount++;
			
			int bitlen = 0;
			int auSize = 0;
			int auHeaderSize;			
		
			auSize = DSJUtils.getBits(data, offset << 3, 16);
			// Example: 32 header bits give 2 + 4 = 6 bytes before the first AU payload.
			auHeaderSize = 2 + auSize / 8;
			auCount = auSize / (sizeLength + indexLength);
			if(auCount > 10) {
				DSJUtils.logln(3, "AAC, invalid number of AUs: " + auCount);
				return false;
			}
			
			
			// length of the AU header section in bytes
			int datlen = auSize / 8;
			
			if(data_length < datlen) return false;
				
			
			int tmp = offset << 3;			// bit position at packet start
			tmp += 16;						// skip the AU-headers-length field
			
			// Adds up the AU sizes in bytes, so the later check compares total payload with
			// data_length.
			for(int i = 0; i < auCount; i++) {				
				bitlen += DSJUtils.getBits(data, tmp, sizeLength);				
				tmp += sizeLength;
				tmp += indexLength;				
			}
			
			tmp = offset << 3;			// bit position at packet start
			tmp += 16;					// skip the AU-headers-length field
			int datptr = offset + auHeaderSize;			
			
			int bufidx = 0;
			
			if(constantDuration) {
				int tmpTS = _rtptime - lastTimestamp;			
				lastTimestamp = _rtptime;
				// A gap larger than one AU duration starts a new group: auIndex goes to maxIndex
				// and the packet time becomes the base.
				if(tmpTS > channel.getRTPTimeStampDelta()) {
					auIndex = (auIndex != maxIndex) ? maxIndex : auIndex;
					baseTimestamp = _rtptime;
				}
			
				// The group's first packet resets auIndex and sentCount to 0; each later one
				// advances auIndex and uses it as its buffer slot.
				if(auIndex < maxIndex) {
					bufidx = ++auIndex;
				} else {
					auIndex = 0;
					sentCount = 0;
				}				
			}
							
			
			if(bitlen <= data_length) {
				for(int i = 0; i < auCount; i++) {				
					int size = DSJUtils.getBits(data, tmp, sizeLength);
									
					tmp += sizeLength;
								
					if(constantDuration) {
						DSJUtils.getBits(data, tmp, indexLength);
						
						// Example: maxIndex 2, auIndex 1: the three AUs use slots 1, 4 and 7.
						if(i > 0) bufidx += maxIndex + 1;
																	
						switch(i) {
							case 0:
								// Example: base 1000, delta 1024, sentCount 2 stamps 3048.
								channel.queueSample(data, datptr, size + datptr, baseTimestamp + sentCount * channel.getRTPTimeStampDelta(), sync, hdr_sz);
								sentCount++;
								
								// Moves the read position back one byte when the byte before it is
								// 0x21 and the current byte is not.
								if(data[datptr] != 0x21 && data[datptr - 1] == 0x21 ) {
									datptr--;
								}
								
								// release the buffered interleaved AUs
								if(auIndex == maxIndex) {
									// In the group's last packet, queues the maxIndex buffers that
									// start at slot maxIndex + 1.
									for(int j = maxIndex + 1; j < maxIndex + 1 + maxIndex; j++) {
										PacketBuffer buf = (PacketBuffer)interleaveBuffers.get(j);
										channel.queueSample(buf.getBuffer(), 0, buf.getLength(), baseTimestamp + sentCount * channel.getRTPTimeStampDelta(), sync, 0);
										sentCount++;
									}									
								}								
								break;
								
							default: 
								if(auIndex < maxIndex) {
									PacketBuffer buf = (PacketBuffer)interleaveBuffers.get(bufidx);
									
									if(data[datptr] != 0x21 && data[datptr - 1] == 0x21 ) {
										datptr--;
									}
									
									buf.copyIn(data, datptr, size + datptr);
									
									
								} else {
									if(data[datptr] != 0x21 && data[datptr - 1] == 0x21 ) {
										datptr--;										
									}
									channel.queueSample(data, datptr, size + datptr, baseTimestamp + sentCount * channel.getRTPTimeStampDelta(), sync, hdr_sz);
									
									sentCount++;
									
									if(i < auCount) {
										// After queueing this AU directly, flushes the buffers
										// after its slot, except the last one.
										for(int idx2 = bufidx + 1; idx2 < interleaveBuffers.size() - 1 ; idx2++) {
											PacketBuffer buf = (PacketBuffer)interleaveBuffers.get(idx2);
											channel.queueSample(buf.getBuffer(), 0, buf.getLength(), baseTimestamp + sentCount * channel.getRTPTimeStampDelta(), sync, 0);
											sentCount++;
										}
									}
								}
								break;												
						}
						
						tmp += indexLength;
						datptr += size;
						
						
						
					} else {
						int tmpDelta = 0;
						
						// Falls back to 1024 ticks when the channel delta is outside 0 to 2048.
						if(channel.getRTPTimeStampDelta() >= 0 && channel.getRTPTimeStampDelta() <= 2048) {
							tmpDelta = channel.getRTPTimeStampDelta();
						} else {
							tmpDelta = 1024;
						}
						
						// Example: time 9000, delta 1024, third AU (i = 2) gives 11048.
						int rtpTime = _rtptime + i * tmpDelta;
						
						if(rtpTime != 0 && rtpTime < lastRtpTime) {
							DSJUtils.logln(4, "AAC RTP time went backwards, dropping " + rtpTime + "  " + lastRtpTime  + " " + channel.getRTPTimeStampDelta());
							
							// Values within 4096 of Integer.MIN_VALUE become the new base, so
							// wrapped time is accepted afterwards.
							if(rtpTime < -2147479552)	
								lastRtpTime = rtpTime;
								
							return false;
						}
						
						// Example: last 10000, delta 1024, rtpTime 12048 differs from the expected
						// 11024 by 1024, which counts as a jump.
						if(rtpTime > 0 && (Math.abs(rtpTime - lastRtpTime - tmpDelta) > 80)) {
						
							DSJUtils.logln(4, "AAC RTP timejump " + rtpTime + "  " + lastRtpTime  + " " + Math.abs(rtpTime - lastRtpTime - tmpDelta) + "  " + tmpDelta);
							if(rtpTime - lastRtpTime == 2048 && sync < 20 && sampleRateChanged) {
								jumpCount++;
								
								// slight forced resync if that happens too often
								if(jumpCount > 10) {
									channel.forceInterval(2048);
								}
								
							}
							
							if(sync < 20) {
								channel.discardStaleKeyframes(rtpTime);						
							}
							
							// ignore first time (no valid base)
							if(lastRtpTime < 0) return false;												
							
						}
						// Advanced only for AUs that passed both time checks.
						lastRtpTime = rtpTime;

						if(datptr + size > data_length) return false;
						
						// skip empty or very short frames
						if(data[datptr] != 0x0 && size > 48)
							channel.queueSample(data, datptr, size + datptr, rtpTime, sync, hdr_sz);
						
						tmp += indexLength;
						datptr += size;
					}
				}
			} else return false;
		
		} catch(Exception e) {
			// Any exception is printed and the packet still reports true.
			e.printStackTrace();
		}
				
		return true;
	}
		
	/**
	 * Never below 1, even before any headers are parsed.
	 */
	final int getAuCount() {
		return auCount > 0 ? auCount : 1;					
	}
	
	/**
	 * The same one-element array is returned by every call, so its contents must be used before
	 * the next call.
	 */
	private byte[][] outputHolder = new byte[1][];
	private int headerLength3 = 9;
	private byte[] sampleBuffer = new byte[1500];
	/**
	 * AUs gathered into one outgoing packet; lowered when a large sample or an overflow calls for
	 * it.
	 */
	private int auPerPacket = 3;
	private int auFilled = 0;
	private int writeOffset;
	
	public final byte[][] handleSample(SampleBuffer _s, int offset) {
		// Example: a 750-byte sample gives 1500 / 750 = 2 AUs per packet.
		if(_s.getSampleLength() > 700 && auCount > 2) {
			// recalc au per packet for large samples
			auPerPacket = 1500 / _s.getSampleLength();
		}

		// ADTS header length, stripped from the sample
		headerLength3 = bitstreamParser.parseInt(3, _s.getSample(), 0, 10, 5220);

		
		// Parser results outside 0 to 16 mean no header is stripped.
		if(headerLength3 < 0 || headerLength3 > 16) {
			headerLength3 = 0;
		}
		
		int sampleSize = _s.getSampleLength() - headerLength3;		
		

		if(auPerPacket == 1) {
			// Single AU: a 16-bit length field, then the size in the top 13 bits of a 2-byte
			// header; a 300-byte AU writes 2400.
			outputHolder[0] = new byte[_s.getSampleLength() - headerLength3 + 4 + offset];
			DSJUtils.writeShort((short)16, outputHolder[0], offset);
			DSJUtils.writeShort((short)(sampleSize << 3), outputHolder[0], offset + 2);
			System.arraycopy(_s.getSample(), headerLength3, outputHolder[0], offset + 4, sampleSize);
			return outputHolder;
		} else {
			if(auFilled == 0) {
				// The payload of the first AU starts right after the header slots for all AUs of
				// the packet.
				writeOffset = offset + 2 + 2 * auPerPacket;
			}
		
			DSJUtils.writeShort((short)(16 * (auPerPacket)), sampleBuffer, offset);
			short val = (short)(sampleSize << 3);
			DSJUtils.writeShort(val, sampleBuffer, offset + 2 + 2 * auFilled++);
			try {			
				System.arraycopy(_s.getSample(), headerLength3, sampleBuffer, writeOffset, sampleSize);
			} catch(ArrayIndexOutOfBoundsException e) {
				// On overflow, drops the partly built packet, packs one AU fewer and retries with
				// this sample; at 1 AU per packet it uses the single-AU layout.
				auFilled = 0;
				if(auPerPacket > 1) auPerPacket--;
				else throw e;
				return handleSample(_s, offset);
			}
			writeOffset += sampleSize;
			if(auFilled == auPerPacket) {
				// The copy starts at index 0, so the first offset bytes of sampleBuffer go out as
				// well.
				outputHolder[0] = new byte[writeOffset];
				System.arraycopy(sampleBuffer, 0, outputHolder[0], 0, writeOffset);
				
				auFilled = 0;
				return outputHolder;
			}		
		}
		// null means the packet is still collecting AUs.
		return null;		
	}
}

/*
 * Turns RTP payloads of 33-byte frames into 455-byte samples for the channel. Payloads gather in a
 * 462-byte accumulator; bytes beyond it wait in an overflow buffer and start the next group. A
 * full group is split into nibbles, then single bits, and each frame's 260 bits are repacked per
 * bitAllocation into the output, which is queued with the time of the group's first packet.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

/**
 * Depacketizes GSM audio from RTP: collects 14 frames of 33 bytes and regroups
 * their parameter bits into one 455 byte output sample.
 */
final class AudioPacketHandler extends RTPHandler {
	
	private int timestamp;
	private byte[] outputBuffer = new byte[455];
	
	// 14 frames of 33 bytes each
	private byte[] accumulator = new byte[33 * 14];
	// first byte of each frame yields one nibble, the others two
	private byte[] nibbles = new byte[910];
	/**
	 * One entry per bit: 910 nibbles give 3640 bits, 260 per frame; the allocation table also sums
	 * to 260.
	 */
	private byte[] bits = new byte[nibbles.length << 2];
	
	// bit widths of the parameters of one frame
	private int[] bitAllocation = {
		6,6,5,5,4,4,3,3,7,2,2,6,3,3,3,3,3,3,3,3,3,3,3,3,3,7,2,2,6,3,3,3,
		3,3,3,3,3,3,3,3,3,3,7,2,2,6,3,3,3,3,3,3,3,3,3,3,3,3,3,7,2,2,6,3,3,3,3,3,
		3,3,3,3,3,3,3,3
	};	
	
	/**
	 * Bytes in the accumulator; after a group it restarts at the carried-over count.
	 */
	private int fillCount;	
	
	AudioPacketHandler(DSMediaType mt, RTPChannel _c) {
		this.channel = _c;
		this.mediaType = mt;
		
		// Fixed at 8 kHz mono; the channel clock follows this rate.
		this.mediaType.setSampleRate(8000);
		this.mediaType.setNumChannels(1);
		this.mediaType.setFormatType(0);
		
		channel.setClockRate(mediaType.getSampleRate());
		this.ready = (mediaType.getSampleRate() != 0 && mediaType.getNumChannels() != 0);
		
		this.headerLength = 1;
	}

	public final String getMIMEType() {	
		return "audio/GSM";
	}

	public final boolean prescan(byte[] data, int offset) {		
		return ready;
	}
	
	/**
	 * Space for up to three excess frames from the packet that completes a group.
	 */
	private byte[] overflow = new byte[33 * 3];
	private int overflowCount;
	
	public final boolean handlePacket(byte[] data, int offset, int data_length, int sync, int _rtptime, int hdr_sz) {		
		// Only whole frames are accepted; other lengths drop the packet.
		if((data_length % 33) != 0) {
			DSJUtils.dump(5, "GSM - invalid input data: ", data, offset, data_length);
			return false;
		}
				
		// A group's time comes from its first packet, including the packet right after leftovers
		// were carried over.
		if(fillCount == 0 || fillCount == overflowCount) {			
			timestamp = _rtptime;
		} 		
		if(fillCount < accumulator.length) {			
			// Example: 330 bytes held and a 165-byte packet: 132 bytes fill the group and 33 go to
			// overflow.
			int copyLength = (fillCount + data_length) > accumulator.length ? accumulator.length - fillCount : data_length;
			if(data_length - copyLength > overflow.length) {
				DSJUtils.dump(5, "GSM - invalid input data: ", data, offset, data_length);
				return false;
			}
			System.arraycopy(data, offset, accumulator, fillCount, copyLength);
		
			if(copyLength < data_length) {
				overflowCount = data_length - copyLength;
				System.arraycopy(data, offset + copyLength, overflow, 0, overflowCount);
			} else {
				overflowCount = 0;
			}			
			
			fillCount += copyLength;
			
			// Returns false until the group is full.
			if(fillCount < accumulator.length - 1) {
				return false;				
			}
		}
				
		fillCount = 0;
		// Cleared first because the packing step only ORs bits in.
		for(int i = 0; i < outputBuffer.length; i++) {
			outputBuffer[i] = 0;
		}
		
		int nibCount = 0;
		for(int i = 0; i < accumulator.length; i++) {			
			// Each frame's first byte adds only its low nibble; the other 32 bytes add two each,
			// 65 nibbles per frame.
			if((i % 33) == 0) {
				nibbles[nibCount++] = (byte)(accumulator[i] & 0xf);
			} else {
				nibbles[nibCount++] = (byte)((accumulator[i] >> 4) & 0xf);
				nibbles[nibCount++] = (byte)(accumulator[i] & 0xf);
			}			
			
		}
		
		for(int i = 0, j = 0; i < bits.length; i+=4, j++) {
			bits[i] = (byte)((nibbles[j] & 0x8) != 0 ? 1 : 0);
			bits[i + 1] = (byte)((nibbles[j] & 0x4) != 0 ? 1 : 0);
			bits[i + 2] = (byte)((nibbles[j] & 0x2) != 0 ? 1 : 0);
			bits[i + 3] = (byte)((nibbles[j] & 0x1) != 0 ? 1 : 0);
		}
		
		// pack each parameter's bits, in reverse order, into the output
		for(int i = 0, bit = 0, bit_shift = 0; (bit / 8) < outputBuffer.length; ) {
			// Each pass over the table consumes one 260-bit frame; 14 passes fill 3640 bits, which
			// stops the loop at 455 bytes. Bits fill each output byte from the lowest bit upward.
			for(int j = 0; j < bitAllocation.length; j++) {
				for(int l = bitAllocation[j] - 1; l >= 0 ; l--, bit++) {
					outputBuffer[bit / 8] |= bits[i+l] << bit_shift;
					
					if(++bit_shift > 7) bit_shift = 0;
				}
				i += bitAllocation[j];
			}
		}

		try {
			// Pauses 2 ms before queueing; an interrupt is ignored.
			Thread.currentThread().sleep(2);
		} catch(Exception e) {			
		}
		channel.queueSample(outputBuffer, 0, outputBuffer.length, timestamp, sync, hdr_sz);

		// handle excess data
		if(overflowCount > 0) {
			// Leftover frames become the start of the next group.
			System.arraycopy(overflow, 0, accumulator, 0, overflowCount);
			fillCount = overflowCount;
		}
		
		
		return true;
	}	
}

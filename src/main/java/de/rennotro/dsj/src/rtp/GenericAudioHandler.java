/*
 * Forwards each RTP payload to the channel unchanged as 8-bit, 8 kHz mono audio, and copies
 * outgoing samples behind the caller's offset. State lives in this class's own fields, set in the
 * constructor.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

/**
 * Passes 8 kHz mono audio payloads through unchanged.
 */
final class GenericAudioHandler extends RTPHandler {
	
	/**
	 * Own references to the media type and channel, used instead of inherited fields.
	 */
	private DSMediaType format;
	private RTPChannel channel4;
	private int payloadType;	
	private boolean ready6;
	
	GenericAudioHandler(DSMediaType _f, RTPChannel _c) {
		this.format = _f;
		this.channel4 = _c;		
		
		format.setSampleRate(8000);
		format.setNumChannels(1);
		
		ready6 = true;
		
		format.setFormatType(0);
		format.setSampleSize(8);
		
		channel4.setClockRate(format.getSampleRate());
	}
	
	public final boolean prescan(byte[] data, int tcp_connection) {
		return ready6;
	}

	public final void setSDPCodecInfo(String info) {		
		// The codec info must be a plain integer, or Integer.parseInt throws
		// NumberFormatException.
		payloadType = Integer.parseInt(info);	
		DSJUtils.logln(4, "ACM, received payload type: " + payloadType);
	}
	
	public final boolean handlePacket(byte[] data, int offset, int data_length, int sync,
			int _rtptime, int hdr_sz) {

		if(!ready6) return false;			
		
		try {
			// The whole payload is queued with the packet's RTP time; exceptions are printed and
			// true is still returned.
			channel4.queueSample(data, offset, data_length, _rtptime, sync, hdr_sz);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
				
		return true;
	}

	private byte[][] outputHolder = new byte[1][];	
	
	public final byte[][] handleSample(SampleBuffer _s, int offset) {		
		// The first offset bytes are left zero for the caller; the one-element array is reused by
		// every call.
		outputHolder[0] = new byte[offset + _s.getSampleLength()];
		System.arraycopy(_s.getSample(), 0, outputHolder[0], offset, _s.getSampleLength());

		return outputHolder;
	}	
}

package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * Reframes incoming MPEG audio buffers into whole frames for the sink, carrying a partial frame
 * across calls in frameBuffer.
 */
final class MpaFramer extends Packetizer {
	private BitstreamParser parser;
	private byte[] header;
	private int headerPos;
	private int lastSampleTime;
	
	private int frameSize = -1, copyPos = -1;
	private int bufferedLength = 0;
	private byte[] frameBuffer = new byte[2048];
	private int headerChecks, bitrateChanges, bitrate, lastFrameSize;
	
	MpaFramer(DSMediaType mt, JSink rs) {
		this.sink = rs;
		this.mediaType = mt;
		parser = BitstreamParser.createForType(3);
	}
	
		
	final void handle(SampleBuffer sm) {
		try {
			byte[] b = sm.getSample();
			int length = sm.getSampleLength();
			int stamp = sm.getSampleTime();
			sm.getSampleFlags();
			int dur = sm.getDeltaTime();
			// When the buffer carries no duration, the gap to the previous stamp is used instead,
			// e.g. stamps 2000 and 2026 give 26.
			dur = dur == 0 ? stamp-lastSampleTime : dur;

			// Empty buffers return before any framing state changes.
			if(length <= 0) return;
						
/** find header in first block */
			headerPos = parser.getNextHeaderStart(30, b, 0, length);
		/** the usual case */	
			if(headerPos == 0) { 
				header = parser.getHeader(31, b, 0, 12);
				// Bitrate is compared only for the first 500 headers; a third change sets the
				// counter to 500, which ends the checks.
				if(header != null && headerChecks++ < 500) { /** check bitrate */
					int val = parser.parseInt(30, header, 0, 4, 3004);
					if(bitrate > 0 && val != bitrate) {
						bitrateChanges++;
						if(bitrateChanges > 2) {
							headerChecks = 500;
							DSJUtils.logln(5,"MPAFramer - numerous bitrate changes in header: VBR"); 
						}
					}
					bitrate = val;
				}
				
				// A header whose sample rate or channel count differs from the media type is
				// treated as a false sync.
				if(header == null || !matchesFormat(header)) headerPos = -1;
				else {
					int tmp = parser.parseInt(30, header, 0, 4, 3011);
					if(tmp > 0) frameSize = tmp;
					copyPos = -1; bufferedLength = 0;
				}
			} else if(frameSize < 0) {
				if(headerPos < 0) return; 
				byte[] hdr = parser.getHeader(31, b, headerPos, 8);				
				if(hdr == null || !matchesFormat(hdr)) return;
				
				int tmp = parser.parseInt(30, b, headerPos, 6, 3011);
				if(tmp > 0) frameSize = tmp;

				copyPos = -1;
				DSJUtils.logln(7,"error caught, copyPos: "+copyPos+" frameSize "
						+frameSize+" "+length); 
				bufferedLength = 0;
			} else {
				copyPos = 0;
			}
			
			// One whole frame, or a short buffer leaving a remainder of at most one, e.g.
			// frameSize 418 and length 417 give 418 % 417 = 1.
			if(headerPos == 0 && (length == frameSize || (length < frameSize && frameSize % length <= 1))) {
				if(stamp == lastSampleTime && stamp > 0) { /** no new header but repetitive timestamp */
					return; /** => discard */
				} else {
	/** sink */
					boolean acc = sink.acceptSample(new JSampleBuffer(mediaType, sm.getSample(), 0,
							frameSize > length ? length : frameSize, stamp ,0 , dur, 1));
					// A refused sample resets frameSize, so the next buffer re-synchronises on a
					// header.
					if(!acc) { 
						frameSize = -1;
						lastSampleTime = stamp;
						return; 
					}
					bufferedLength = 0;
					copyPos = 0;
					lastSampleTime = stamp;
					try { Thread.currentThread(); Thread.sleep(1); } catch (InterruptedException e) { }
					return;
				}
			}

/** no header at start position - find next: */			
			header = null;
			headerPos = 0; /** offset where to search header in source array, i.e. shift frame start */
			// After each rejected candidate the search moves one byte on; a negative position ends
			// it.
			while(header == null && headerPos >= 0) {
				headerPos = parser.getNextHeaderStart(30, b, headerPos, length);

				if(headerPos < 0) {
					DSJUtils.dump(6, b, 0, length); /** no header found in buffer - dump */
					break;
				}
				
				header = parser.getHeader(31, b, headerPos, length);
				if(header != null && matchesFormat(header)) {
					int tmp = parser.parseInt(30, header, 0, 4, 3011);
					if(tmp > 0) frameSize = tmp;
					break;
				} else header = null;
				headerPos++;
			}

			// Leading bytes complete the pending frame; they are held back only while short of
			// both the new and the previous frame size.
			if(headerPos > 0) { /** first part may belong to previously uncompleted frame */
				System.arraycopy(b, 0, frameBuffer, bufferedLength, headerPos);

				if(bufferedLength+headerPos < frameSize && lastFrameSize < frameSize && bufferedLength+headerPos < lastFrameSize) {
					DSJUtils.logln(7,"missing "+(frameSize-(bufferedLength+headerPos))); 
					bufferedLength += headerPos;
					return;
				} else {
					sink.acceptSample(new JSampleBuffer(mediaType, frameBuffer, 0, bufferedLength+headerPos, stamp , 0, dur, 1));
					bufferedLength = 0;
				}
			}
			if(headerPos >= 0) {
				copyPos = headerPos;
				// Splits the buffer from headerPos into whole frames, each of the size its header
				// gives; every frame after the buffer's start gets its stamp advanced by dur.
				while(copyPos < length) { 
					int tmp = copyPos+4 <= length ? parser.parseInt(30, b, copyPos, 4, 3011) : 0;
					if(tmp > 0) frameSize = tmp;
					/** if still space to copy to, copy bytes, otherwise copy missing bytes to complete frame */
					int cp = Math.min(length-copyPos, frameSize); /** to end of buffer or one frame, whichever is smaller */
					System.arraycopy(b, copyPos, frameBuffer, bufferedLength, cp);
					bufferedLength += cp;
					if(cp == frameSize) { /** deliver */
						if(copyPos > 0) stamp += dur; /** fixup for missing timestamp - each buffer can hold multiple frames */
						sink.acceptSample(new JSampleBuffer(mediaType, frameBuffer, 0, frameSize, stamp , 0, dur, 1));
						bufferedLength = 0;
					}
					copyPos += cp;
				}
			} else { /** we have to copy the data */
				System.arraycopy(b, 0, frameBuffer, bufferedLength, length);
				bufferedLength += length;
			}
			
			// Kept for the hold-back test on the next call.
			lastFrameSize = frameSize;
			// After a completed pending frame the buffer's own stamp is kept, not that of its frames.
			lastSampleTime = headerPos > 0 ? sm.getSampleTime() : stamp;
		} catch (Exception e) {	e.printStackTrace(); }
	}

	private boolean matchesFormat(byte[] header) {
		if(parser.parseInt(30, header, 0, 4, 3006) != mediaType.getSampleRate())
			return false;
		
		if(parser.parseInt(30, header, 0, 4, 3009) != mediaType.getNumChannels())
			return false;
		
		return true;
	}

}

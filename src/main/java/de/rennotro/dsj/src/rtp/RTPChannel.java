/*
 * RTPChannel reassembles one RTP stream into samples on the receiving side, and builds RTP headers
 * for outgoing samples on the sending side. When receiving, prepareNextPacket runs for each packet
 * header and read for each payload byte, filling sampleBuffer. A packet with a new timestamp
 * closes the previous sample and hands it to handleAndSend, which moves one stage per call:
 * prescan the media type, estimate the frame duration (computeFrameDuration), create the source
 * filter, then pass packets to the handler. queueSample, also reached through deliverPacket, holds
 * samples in sampleQueue until the filter's graph runs, then converts RTP ticks to milliseconds
 * and puts them into the filter. setMediaType must come before any packet because it creates the
 * handler and buffer; setClockRate sets msPerClockTick; and a one-shot timer reports a failure if
 * no packet arrives within 15 seconds.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.sink.JSink;
import de.rennotro.dsj.src.NetworkSource;
import de.rennotro.dsj.src.RTPSource;
import de.rennotro.dsj.src.Source;

import java.beans.PropertyChangeEvent;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Takes incoming data and tries to reconstruct the frame.
 * Prepares the block for display by a JavaSourceFilter.
 */
public class RTPChannel {

	/**
	 * Shared timing and sequence state. A value of -1 in rtpTimeOffset, lastSentTime, seqNrBase,
	 * rtpTimeStampDelta or frameDuration means "not yet known"; clockRate defaults to 90000 until
	 * setClockRate is called.
	 */
	private int seekOffset, deltaCount, negativeDeltaCount, previousDelta, minDeltaCount = 5, timeDelta,  deltaWindow = 18, deltaSum,
				packetCount, flipCountNeg, flipCountPos, rtpTime, rtpTimeOffset = -1, rtpBaseTime, baseTimeOffset,  lastSentTime = -1, sampleTimeMs, 
				stableCount, lastRoundedDelta = -1, rtpTimeStampDelta = -1, clockRate = 90000, frameDuration = -1, 
				handleCounter = 1, handleStartTime, pendingBytes, packetLength, lastSeqNr, timingMode, packetFlags, payloadType, 
				channelNr, ssrc = -1, interleavedRtpChannel = -1, interleavedRtcpChannel = -1, seqNrBase = -1, seqWrapCount, frameDropCount, forcedInterval = -1;
			
	/**
	 * Arrival statistics written by updateTiming and read by getTimingStats; statsCount starts at
	 * 1 so the jitter average never divides by zero.
	 */
	private int arrivalBase, arrivalDelta, lastTimestamp, lastWallTime, statsCount =  1, prevArrivalDelta, prevArrivalTime, currentArrival, jitterRatio, packetIndex,
				maxFrameMs, latestSampleMs, offsetTime, maxPileupTime;
	/**
	 * jitterAccum sums per-packet jitter in clock ticks until getTimingStats reads and clears it;
	 * startTimeMillis is the reference for isTimedOut.
	 */
	private long lastArrivalStamp, jitterAccum, startTimeMillis, sourceId, validationStartMs;
	/**
	 * msPerClockTick is 1000 / clockRate, e.g. about 0.0111 at 90 kHz, and stays 0 until
	 * setClockRate runs.
	 */
	private float msPerClockTick, frameRate;
	
	private Source source;
	private CompressedJavaSource sourceFilter;
	private JSink sink;
	private TimeoutTask timeoutTask;
	private Timer timeoutTimer;
	private DSMediaType mediaType;
	private RTPHandler handler;
	
	private boolean     mediaTypeKnown, timedOut, closed, timeoutCancelled, dynamicTiming, 
						bufferOverflow,	decoderInitSent, codecDataQueued, negFlipPending, posFlipPending,
						sampleSent, keyframeAware, computingDelta;
	
	private String trackId;
	private SampleBuffer codecDataSample;
	/**
	 * sampleBuffer collects the payload bytes of the current sample; setMediaType sizes it by
	 * major type and read doubles it.
	 */
	private byte[] sampleBuffer, SEQNR_KEY_FRAME = new byte[] { (byte)0x24, 0x02, 0x02, 0xe};
	/**
	 * Samples wait here until the graph is active; codec data is always inserted at index 0 so it
	 * goes out first.
	 */
	private Vector sampleQueue = new Vector();
	/**
	 * deltaHistory stores accepted timestamp deltas at index deltaCount - minDeltaCount;
	 * recentDeltas is the sliding window that queueSample averages in timing mode 2.
	 */
	private int[] recentDeltas, deltaHistory = new int[40];

	/**
	 * First keyframe queued for major type 0, or a keyframe removed while trimming the queue, kept
	 * so it can be re-inserted at a restart point.
	 */
	private JSampleBuffer pendingKeyframe = null;

	/**
	 * Leaves source, mediaType and handler null, so most methods need those set before use.
	 */
	RTPChannel() {
		handleCounter = 1;
	}


	/**
	 * Receiving constructor. An empty trackId falls back to the channel number, and a negative
	 * payloadType is stored as its absolute value. Bit 0x40000 of sourceFlags enables keyframe
	 * handling in sendStartupSamples.
	 */
	public RTPChannel(Source source, String trackId, int payloadType, int channelNr, int sourceFlags) {
		handleCounter = 1;
		this.source = source;
		this.sourceId = source.getID();
		this.channelNr = channelNr;
		keyframeAware = (sourceFlags & 0x40000) != 0;
		this.trackId = trackId.length() == 0 ? String.valueOf(this.channelNr) : trackId;
		this.payloadType = Math.abs(payloadType);
		startTimeMillis = System.currentTimeMillis();
		maxFrameMs = NetworkSource.getTimeConstraint(1);
		maxPileupTime = NetworkSource.getTimeConstraint(2);
		validationStartMs = startTimeMillis;
		if(mediaTypeKnown) DSJUtils.logln(5, "starting mediatype validation " + validationStartMs);


		timeoutTask = new TimeoutTask();
		// The watchdog is only armed for a positive payloadType; the first prepareNextPacket
		// cancels it, otherwise TimeoutTask reports failure code 4.
		if(payloadType > 0) (timeoutTimer = new Timer()).schedule(timeoutTask, 15000L);
	}

	/**
	 * Sending constructor: no timer is created. A negative ssrc is replaced by a random
	 * non-negative one, and the first sequence number is random in 0..65535.
	 */
	public RTPChannel(JSink sink, String trackId, int payloadType, int channelNr, int ssrc) {
		this.sink = sink;
		this.trackId =  trackId;
		this.payloadType = payloadType;
		this.channelNr = channelNr;
		if(ssrc < 0)
			this.ssrc = (int)(Math.random() * Integer.MAX_VALUE);
		else 
			this.ssrc = ssrc;
		seqNrBase = (int)(Math.random() * (1 << 16));
	}

	
	/**
	 * Idempotent through the closed flag. Marking the handler closed and shutting down the filter
	 * come first; errors are logged, not thrown, and the timer cancel is wrapped separately so a
	 * missing timer or task cannot block the first part.
	 */
	public void close() {
		if(closed) return;
		DSJUtils.logln(7, sourceId + ": closing RTPChannel " + channelNr);
		try {
			this.closed = true;
			if(sourceFilter != null) sourceFilter.shutDown(true);
			if(handler != null) handler.closed = true;
		}catch(Exception e) {
			DSJUtils.logln("RTPChannel.close: " + e.toString());
		}
		try {
			timeoutTask.cancel();
			if(timeoutTimer != null) timeoutTimer.cancel();
		}catch(Exception e) {
			
		}
	}


	final Source source() {
		return source;
	}

	/**
	 * Hands length bytes from offset on to the sample path unchanged, e.g. a whole MPEG-TS
	 * payload. Time -1 and frame type -1 queue codec data.
	 */
	final void deliverPacket(byte[] b, int offset, int length, int time, int frameType, int flags) {
		// queueSample takes an end index as its third argument, so offset + length is passed
		// rather than the length.
		queueSample(b, offset, offset + length, time, frameType, flags);
	}

	/**
	 * A second call only swaps the type and sets minDeltaCount to 0, so frame-duration estimation
	 * starts without warm-up; the buffer and handler are kept. The first call sizes sampleBuffer
	 * (major type 0: 192000 bytes, 1: 8192, 2: 16384, others none) and throws code -1100 if no
	 * handler exists.
	 */
	public void setMediaType(DSMediaType mediaType) {
		if(this.mediaType != null) {
			this.mediaType = mediaType;
			DSJUtils.logln(4, "reset type to: "  + this.mediaType.toString());
			minDeltaCount = 0;
			return;
		}
		this.mediaType = mediaType;
		if(this.mediaType.getMajorType() == 0) {
			sampleBuffer = new byte[192 * 1000];
		} else if(this.mediaType.getMajorType() == 1){
			sampleBuffer = new byte[8192];
		}else if(this.mediaType.getMajorType() == 2){
			sampleBuffer = new byte[16384];
		}
		handler = RTPHandler.forMediaType(this.mediaType, this);
		if(handler == null) {
			throw new DSJException("Failed to load RTPHandler for subtype: " + this.mediaType.getSubType() + "\n" + this, -1100);
		}
		DSJUtils.logln(4, "created Handler for: "  + this.mediaType.toString() + " " + handler);

		// Warm-up length for major type 0: 3 deltas if clockRate is below 90000, 8 if the frame
		// time is neither 40 nor 80 or more, 0 for live sources, otherwise the default 5.
		if(this.mediaType.getMajorType() == 0) {
			if(clockRate < 90000) minDeltaCount = 3;
			else if((this.mediaType.getFrameTime() != 40) &&
					this.mediaType.getFrameTime() < 80) {
				minDeltaCount = 8;	
			} else if(source != null && source.isLive()) {
				minDeltaCount = 0;
			}
		}


	}

	public void setSDPCodecInfo(String data) {
		if(handler == null) return;
		handler.setSDPCodecInfo(data);
	}

	/**
	 * In sending mode, timeDelta becomes ticks per frame: 1024 for subtypes 255 and 256, clockRate
	 * / frameRate for non-audio (90000 / 25 = 3600), and for major type 1 clockRate / (1000 /
	 * frameTime) (48000 with 20 ms gives 960). Results between 5900 and 6000 snap to 6000. The
	 * return value is rtpBaseTime, which is 0 after a sending-mode call.
	 */
	public int setClockRate(int clockRate) {
		this.clockRate = clockRate;
		if(sink != null) {
			if(mediaType.getSubType() == 255 || mediaType.getSubType() == 256) {
				timeDelta = 1024;
			} else if(mediaType.getMajorType() != 1)
				timeDelta = Math.round(this.clockRate / mediaType.getFrameRate());
			else 
				timeDelta = Math.round(this.clockRate / (1000f / mediaType.getFrameTime()));
			if(timeDelta > 5900 && timeDelta < 6000) timeDelta = 6000;
			DSJUtils.logln(4, "RTPSink clock rate: " + this.clockRate + 
					" delta: " + timeDelta + " frameTime " + mediaType.getFrameTime() + " frameRate " + mediaType.getFrameRate());
			baseTimeOffset = 0;
			rtpBaseTime = 0;
		}
		msPerClockTick = 1000f / (float)this.clockRate;
		return rtpBaseTime;
	}


	/**
	 * An arrivalStamp of -1 is ignored. On the first call arrivalBase is set so arrivalDelta
	 * starts at 0; afterwards arrivalDelta is how far ips has run ahead of the packet count.
	 */
	final void updateTiming(long arrivalStamp, long bsn, int ips,  int rws) {

		if(arrivalStamp == -1) return;
		lastArrivalStamp = arrivalStamp;
		if(currentArrival == 0) arrivalBase = ips - packetIndex;


		currentArrival = ips;
		arrivalDelta = currentArrival - (packetIndex + arrivalBase);
		// jitterRatio is 256 × the change in arrivalDelta per change in ips; e.g. a delta going
		// from 2 to 4 while ips goes from 100 to 110 gives 256 × 2 / 10 = 51. It is 0 when either
		// difference is zero.
		if((arrivalDelta - prevArrivalDelta != 0) && (currentArrival - prevArrivalTime != 0)) {
			jitterRatio = (int)(256 * (((float)(arrivalDelta - prevArrivalDelta) /(float)(currentArrival - prevArrivalTime))));
		} else {
			jitterRatio = 0;
		}
		prevArrivalDelta = arrivalDelta;
		prevArrivalTime = currentArrival;
	}

	/**
	 * Averages the accumulated jitter over the packets counted since the last call, then resets
	 * both counters. The order in the array is fixed for callers.
	 */
	final long[] getTimingStats() {
		long jitter = jitterAccum / statsCount;
		statsCount = 1;
		jitterAccum = 0;
		return new long[] {arrivalDelta, jitterRatio, currentArrival, lastSeqNr, seqWrapCount, jitter, lastArrivalStamp};
	}


	public DSMediaType getMediaType() {
		return mediaType;
	}

	public CompressedJavaSource getSourceFilter() {
		return sourceFilter;
	}

	public String getTrackID() {
		return trackId;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public int getChannelNr() {
		return channelNr;
	}

	public int getSSRC() {
		return ssrc;
	}

	public void setSSRC(int ssrc) {
		this.ssrc = ssrc;
		if(this.ssrc != -1) DSJUtils.logln(4, "RTPChannel idx " + channelNr + ", set ssrc: " + this.ssrc);
	}

	public void setInterleavedChannels(int rtpChannel, int rtcpChannel) {
		this.interleavedRtpChannel = rtpChannel;
		this.interleavedRtcpChannel = rtcpChannel;
		DSJUtils.logln(4, "RTPChannel idx " + channelNr + ", set interleaved channels: " + interleavedRtpChannel + ", " + interleavedRtcpChannel);
	}

	public int getInterleavedChannel(boolean rtp) {
		return rtp ? interleavedRtpChannel : interleavedRtcpChannel;
	}



	/**
	 * The current rtpTime is added to every later timestamp, so the timeline continues across the
	 * next timestamp rebase.
	 */
	public void setSeekOffset() {
		seekOffset = rtpTime;
	}

	/**
	 * Also clears rtpTimeOffset so the next packet rebases, and clears lastSentTime so queueSample
	 * treats the next sample as the first. Handler errors, including a missing handler, are
	 * swallowed.
	 */
	public void seekTo(int position) {
		seekOffset = rtpTime;
		lastSentTime = -1;
		rtpTimeOffset = -1;
		try {
			handler.notifyStreamEvent(10, position);
		}catch(Exception e) {

		}
	}

	/**
	 * Called for each RTP packet header before its payload bytes arrive via read. It tracks
	 * sequence gaps, converts the timestamp relative to the first packet, and when the timestamp
	 * changes flushes the bytes gathered so far as one sample.
	 */
	public void prepareNextPacket(int rtpTimestamp, int length, int seqNr, boolean marker) throws DSJException {
		packetIndex++;
		if(!timeoutCancelled) cancelTimeout();
		// End of stream is signalled by length -1, seqNr -1 and no marker; a 1-byte sample with
		// flag 128 is sent 10 ticks after the last time.
		if(length == -1 && seqNr == -1 && !marker) {
			DSJUtils.logln(3, "RTPChannel: received EOS sample");
			try {
				sourceFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, rtpTime + 10, lastSeqNr + 1 - seqNrBase, -1, 128));
			}catch(Exception e) {
				System.err.println("RTPChannel - cant send eof");
			}
			return;
		}

		boolean seqWarning = false;
		// Backward sequence numbers are only logged (not for major type 5), but seqWarning blocks
		// the timestamp-wrap detection below for this packet.
		if((seqNr > 1 && seqNr <= lastSeqNr) && mediaType.getMajorType() != 5) {
			DSJUtils.logln(2, sourceId + ": " + mediaType.getMajorType() + " - warning, wrong / bwd. seqNumbers: " + seqNr + " - " + lastSeqNr);
			seqWarning = true;
		}
		// A repeated packet (same sequence number) is not read again.
		if(seqNr == lastSeqNr && packetIndex > 1) {
			bufferOverflow = true;
			return;
		}
		if(seqNrBase == -1) seqNrBase = seqNr;
		int seqDelta;
		// A negative offset wraps by 0xffff; e.g. base 65530 and seqNr 3 give 3 - 65530 + 65535 =
		// 8.
		if((seqDelta = seqNr - seqNrBase) < 0) 
			seqDelta += 0xffff;
		if(Math.abs((seqNr - lastSeqNr)) > 1) {
			DSJUtils.logln(6, mediaType.getMajorType() + "  rtp framedrop! " + seqNr + "  " + lastSeqNr);
			// A jump from 0xffff or above down to 0 or 1 counts as a sequence wrap; any other gap
			// larger than 1 counts as a dropped frame.
			if(seqNr <= 1 && lastSeqNr >= 0xffff) {
				seqWrapCount++;
			} else {
				frameDropCount++;
			}
		}
		lastSeqNr = seqNr;

		bufferOverflow = false;
		int newRtpTime = 0, rTmp;
		// The first packet defines time zero: its time stays 0 and bit 1 of packetFlags is set for
		// the sample it starts.
		if(rtpTimeOffset == -1) {
			rtpTimeOffset = rtpTimestamp;

			packetFlags |= 1;
			DSJUtils.logln(4, sourceId + ": Tr.:" + trackId + " type " 
					+ mediaType.getMajorType() + " - RTP timestamp offset: " + rtpTimeOffset + ", seekOffset: " + seekOffset
					+ "  " + ((int)(((float)seekOffset / (float)clockRate) * 1000)));
		} else {
			// E.g. offset 1000000, timestamp 1003600 and seekOffset 0 give time 3600.
			newRtpTime = rtpTimestamp - rtpTimeOffset;
			newRtpTime += seekOffset;
			// Negative times among the first 10 packets come from reordering around the first one
			// and are clamped to 0.
			if(packetIndex >= 0 && packetIndex < 10 && newRtpTime < 0) {
				newRtpTime = 0;
				DSJUtils.logln(7, "clamping timestamp");
			}
			if(sampleSent) {
				// A 32-bit wrap is assumed when the time turns negative while the last time was
				// within one second of ticks of Integer.MAX_VALUE, or turns small and positive
				// while the last was within one second below zero. The pending flags make
				// queueSample drop samples from the wrong side until the sign settles.
				if(newRtpTime < 0 && rtpTime > Integer.MAX_VALUE - clockRate && !seqWarning) {
					negFlipPending = true;
					flipCountNeg++;
					if(flipCountNeg > 1) flipCountPos++;
					DSJUtils.logln(5, "rtpFlipNeg " + flipCountNeg);
				}
				else if(newRtpTime > 0 && newRtpTime < clockRate && rtpTime < 0 && rtpTime > -clockRate && !seqWarning) {
					posFlipPending = true;
					flipCountPos++;
					flipCountNeg++;
					DSJUtils.logln(5, "rtpFlipPos " + flipCountPos);
				}
			}
		}
		// An unchanged timestamp means the packet continues the same frame and its bytes are
		// appended; payload type 33 (MPEG-2 transport in the static RTP table) is flushed on every
		// packet.
		if((newRtpTime == rtpTime) && payloadType != 33) { // same timestamp, packet continues the current sample

			pendingBytes += length;
			DSJUtils.logln(7, sourceId + ": Tr.:" + trackId + " - continue reading to " + pendingBytes + ", marker: " + marker + " rtpTime: " + newRtpTime + " sNr: " + (seqDelta));
			handler.newPacket(packetLength);
		} else {

			if(packetLength > 0) {
				DSJUtils.logln(7, sourceId + ": Tr.:" + trackId + " - sending "  + packetLength
						+ " bytes, rtpTime: " + rtpTime + "  " + marker + " sNr: " + (seqDelta));
			}
			// timeDelta only takes jumps under one second of ticks unless the source is live, e.g.
			// 3600 at 90 kHz and 25 fps.
			if(source.isLive() || Math.abs(newRtpTime - rtpTime) < clockRate)
				timeDelta = Math.abs(newRtpTime - rtpTime);
			if(packetLength > 0) {
				// The flushed sample carries the previous packet's rtpTime and flags, because the
				// new timestamp belongs to the next sample.
				handleAndSend(sampleBuffer, packetLength, seqDelta, rtpTime, packetFlags);
			}
			// Bits 0, 1 and 3 are cleared for the next sample, and without a marker all flags are
			// cleared.
			packetFlags &= ~0xb;
			if(!marker) packetFlags = 0;
			packetLength = 0;
			handler.newPacket(packetLength);
			pendingBytes = length;
		}
		rtpTime = newRtpTime;
		rTmp = rtpTime;
		// Jitter is the change in (RTP time − wall clock in ticks) between consecutive packets,
		// summed until getTimingStats; it stays zero while lastTimestamp is not yet positive.
		int ts = (int)((System.currentTimeMillis() / 1000f) * clockRate);
		jitterAccum += Math.abs((rTmp - ts) - (lastTimestamp - lastWallTime));
		statsCount++;
		if(lastTimestamp <= 0) jitterAccum = 0;
		lastTimestamp = rTmp;
		lastWallTime = ts;
	}

	// validates media type and timing first, then creates the source filter and hands the packet on
	private void handleAndSend(byte[] b, int length, int seqDelta, int time, int flags) {
		if(timedOut) return;
		if(!timeoutCancelled) cancelTimeout();
		// Until the graph runs, every sample still reaches the handler so it can queue startup
		// samples through queueSample.
		if(sourceFilter == null || sourceFilter.getGraph() == null || !sourceFilter.getGraph().getActive()) {
			handler.handlePacket(b, 0, length, seqDelta, time, flags);
		}
		if(!mediaTypeKnown) {
			mediaTypeKnown = handler.prescan(b, length);
			// Validation that fails for longer than Source.TIMEOUT reports failure code 2 and sets
			// timedOut, which ends all later handling.
			if(!mediaTypeKnown) timedOut = isTimedOut();
			if(timedOut) source.notifyChannelFailure(2, channelNr, 2, "RTPChannel, timeout on mediaType");
			if(mediaTypeKnown && mediaType.getMajorType() == 5) handler.handlePacket(b, 0, length, seqDelta, time, flags);
		} else if(frameDuration <= 0 && mediaType.getMajorType() != 2 && mediaType.getMajorType() != 5) {
			try {
				// When source flag 0x10000 is set, the frame time already in the media type is
				// used (not for major type 1) and no estimate is made.
				if((source.getSourceFlags() & 0x10000) != 0 && mediaType.getMajorType() != 1) {
					DSJUtils.logln(3, "using sdp / url framerate: " + mediaType.getFrameRate());
					frameDuration = mediaType.getFrameTime();
					return;
				}
			}catch(Exception e) {

			}
			if(mediaType.getMajorType() == 5) {
				frameDuration = mediaType.getFrameTime();
			} else {
				// computeFrameDuration returns -1 until enough deltas are gathered, so this branch
				// repeats on later samples.
				frameDuration = computeFrameDuration();
				if(frameDuration <= 0) timedOut = isTimedOut();
				if(timedOut) source.notifyChannelFailure(2, channelNr, 2, "RTPChannel, timeout on delta time check");
			}
		} else if(sourceFilter == null) {
			// The timing mode is passed to the filter in the bits from 10 upward.
			int filterFlags = timingMode << 10;
			try {
				// A frame time above maxFrameMs (NetworkSource constraint 1) is reported instead
				// of building the filter, so the channel keeps trying on later samples.
				if(mediaType.getMajorType() != 2 && mediaType.getFrameTime() > maxFrameMs) {
					source.notifyChannelFailure(2, channelNr, 0, "invalid frameTime / mediatype: " + mediaType + " - max. allowed: " + maxFrameMs + " ms/frame");
				} else {
					sourceFilter = source.createSourceFilter(filterFlags, mediaType.copy());
				}
			}catch(DSJException e) {
				DSJUtils.logln(2, e.toString());
				source.notifyChannelFailure(2, channelNr, 0, e.toString());
			}catch(Exception e) {
				e.printStackTrace();
			}
		} else if(sourceFilter.getGraph() != null && sourceFilter.getGraph().getActive()) {
			try {
				handler.handlePacket(b, 0, length, seqDelta, time, flags);
			}catch(Exception e) {
				e.printStackTrace();
				System.err.println("RTPChannel - handleAndSend: " + e.toString());
			}
		}
	}


	/**
	 * Receives the payload one byte at a time. The handler's checkForHeader may rewrite the write
	 * position, e.g. to consume in-band headers, before it advances.
	 */
	public void read(byte b) {
		
		if(closed || bufferOverflow) return;
		try {
			// When the buffer is full and under 128 KB, it is replaced by one twice the size, and
			// bufferOverflow makes the remaining bytes of this packet be ignored until
			// prepareNextPacket clears it. Writes past a full 128 KB buffer fail inside the silent
			// catch.
			if(packetLength > (sampleBuffer.length - 1) && sampleBuffer.length < 128 * 1024) {
				DSJUtils.logln(-1, mediaType.getMajorType() + " - RTPChannel read(), stack overflow, increasing buffer");
				sampleBuffer = new byte[sampleBuffer.length << 1];
				bufferOverflow = true;
			}

			sampleBuffer[packetLength] = b;
			packetLength = handler.checkForHeader(sampleBuffer, packetLength);
			packetLength++;
		}catch(Exception e) {

		}
	}


	/**
	 * Three states decide what happens: with no graph the sample is queued; with an inactive but
	 * real graph the decoder-init sample is sent once and the rest queued; with an active graph
	 * startup samples are flushed first and then the sample is timed and sent.
	 */
	final void queueSample(byte[] b, int start, int length, int adjustedTime, int frameType, int sampleFlags) {
		if(sourceFilter == null || sourceFilter.getGraph() == null) {
			// Times at or after a positive rtpTimeOffset are made relative to it; times already
			// relative are left as they are.
			if(rtpTimeOffset > 0 && adjustedTime >= rtpTimeOffset) adjustedTime -= rtpTimeOffset;
			// Frame type -1 marks codec data, placed at the front so it is the sample removed as
			// decoder initialization.
			if(frameType == -1) {
				DSJUtils.dump(6, "inserting codec data, length " + (length - start) + " " + adjustedTime, b, start, 256);
				codecDataSample = new JSampleBuffer(b, start, length, adjustedTime, 0, -1, sampleFlags);
				sampleQueue.insertElementAt(codecDataSample, 0);
				codecDataQueued = true;
			} else if(mediaType.getMajorType() == 0
					&& (sampleFlags & 1) != 0 && pendingKeyframe == null) {
				pendingKeyframe = new JSampleBuffer(b, start, length, adjustedTime, frameType, -1, sampleFlags);
				sampleQueue.add(pendingKeyframe);
				
			} else {
				sampleQueue.add(new JSampleBuffer(b, start, length, adjustedTime, frameType, -1, sampleFlags));
			}

		}else if(!sourceFilter.getGraph().getActive() && sourceFilter.getGraph().getID() != -1) { 


			if(!decoderInitSent && sampleQueue.size() > 0) {

				// For AVC1 or MP4V video on OS version 7 or later, where a particular decoder
				// filter is found by name in the graph, the codec-data sample is not sent, but
				// initialization is still marked done.
				if(DSEnvironment.getOSVersion() >= 7 && mediaType.getMajorType() == 0 && 
						(mediaType.getSubType() == DSJUtils.subTypeFromFCC("AVC1")
								|| mediaType.getSubType() == DSJUtils.subTypeFromFCC("MP4V"))
				&& sourceFilter.getGraph().findFilterByName("Microsoft DTV-DVD Video Decoder") != null) {
					decoderInitSent = true;
					DSJUtils.logln(6, "sps sample not added for MS DTV-DVD");
				} else {
					DSJUtils.logln(6, mediaType.getMajorType() + " graph present, sending decoder initialization sample");
					// The front of the queue, normally the codec data, is sent at time 0; if
					// putSample fails, decoderInitSent stays false and the next sample retries
					// with the new front.
					JSampleBuffer b0 = (JSampleBuffer)sampleQueue.remove(0);

					try {
						DSJUtils.dump(6, b0.getSample(), 0, 32);
						sourceFilter.putSample(new JSampleBuffer(b0.getSample(), 0, b0.getSampleLength(), 0, 0, -1, b0.getSampleFlags()));
						decoderInitSent = true;
					}catch(Exception e) {

					}
				}
			}


			if(rtpTimeOffset > 0 && adjustedTime >= rtpTimeOffset) adjustedTime -= rtpTimeOffset;
			sampleQueue.add(new JSampleBuffer(b, start, length, adjustedTime, frameType, -1, sampleFlags));
		} else {

			// While more than one sample is queued, sendStartupSamples gets a chance; if it finds
			// no restart point, this sample is queued too and nothing is sent.
			if(sampleQueue.size() > 1) {

				try {
					boolean result = sendStartupSamples();
					if(!result) {
						sampleQueue.add(new JSampleBuffer(b, start, length, adjustedTime, frameType, -1, sampleFlags));
						return;
					}

				}catch(Exception e) {

				}
			}


			packetCount++;

			if(timingMode <= 1) {
				
				if(flipCountPos == 0 && flipCountNeg == 0){

					// Plain conversion: 180000 ticks at 90 kHz give 2000 ms.
					sampleTimeMs = (int)(((float)adjustedTime / (float)clockRate) * 1000f);
				}
				else {
					long frameTemp = 0;
					if(negFlipPending) {

						if(adjustedTime > 0) {
							return;
						} else negFlipPending = false;
					}
					if(posFlipPending) {

						if(adjustedTime < 0) {
							return;
						} else posFlipPending = false;
					}
					// After a wrap the time is extended by Integer.MAX_VALUE for each wrap counted
					// plus one more, so the result keeps growing past the 32-bit range before
					// converting to ms.
					if(adjustedTime < 0) 
						frameTemp = (flipCountNeg * (long)Integer.MAX_VALUE) + ((long)Integer.MAX_VALUE + adjustedTime);
					else
						frameTemp = (flipCountPos * (long)Integer.MAX_VALUE) + ((long)Integer.MAX_VALUE + adjustedTime);

					sampleTimeMs = (int)(((float)frameTemp / (float)clockRate) * 1000f);
				}
			} else if(dynamicTiming) {
					int dMs;
					// The mean of the last two deltas in ms is adopted after 10 changed values in
					// a row (or the first time), giving frameRate = 1000 / dMs, e.g. 40 ms → 25
					// fps.
					if((dMs = Math.round(((float)((previousDelta + timeDelta) >> 1) * msPerClockTick))) != lastRoundedDelta) {
						stableCount++;
						if(stableCount >= 10 || lastRoundedDelta < 0) {
							lastRoundedDelta = dMs;
							frameRate = ((float)clockRate / (float)lastRoundedDelta) * (1000f / (float)clockRate);
							sourceFilter.setFlag(0, frameType, frameRate);
							mediaType.setFrameRate(frameRate);
							mediaType.setFrameTime(Math.round(1000f / frameRate));
						}
					}else stableCount = 0;
					previousDelta = timeDelta;
				// Ticks become ms, divided by the frame ms into a frame index, times frameTime:
				// 36000 ticks at 90 kHz = 400 ms, 400 / 40 = 10 frames, so 400 ms.
				sampleTimeMs = (int)(((float)adjustedTime * msPerClockTick / (float)lastRoundedDelta) * mediaType.getFrameTime());
				sourceFilter.setFlag(1, 1, 0);
			} else {
				// Timing mode 2: time = ticks / mean of recent deltas × frameTime, e.g. 36000 /
				// 3600 × 40 = 400 ms.
				pushDelta(timeDelta);
				sampleTimeMs = (int)(((float)adjustedTime / averageRecentDelta()) * mediaType.getFrameTime());
			}

			// A jump of more than two frame times from the last sent sample sets bit 2 of the
			// sample flags.
			if(!dynamicTiming
					&& !source.isLive() && mediaType.getMajorType() != 2
					&& Math.abs(sampleTimeMs - lastSentTime) > (mediaType.getFrameTime() << 1)) {

				sampleFlags |= 2;
			}



			int samplesTime = sampleTimeMs;
			// Live streams are shifted by offsetTime, set at the restart point and advanced when
			// samples pile up.
			if(source.isLive()) samplesTime -= offsetTime;

			// Before anything has been sent, non-live samples at time 0 or earlier are dropped.
			if(lastSentTime < 0 && samplesTime <= 0 && !source.isLive()) {
				return;
			}


			// Live samples with a negative time, or more than clockRate ms from the last one (90 s
			// at 90 kHz), are dropped.
			if(source.isLive() && ((samplesTime < 0 || (lastSentTime > 0 && Math.abs(samplesTime - lastSentTime) > clockRate)))) {
				DSJUtils.logln(1, "RTPChannel - timejump: " + samplesTime + " last: " + lastSentTime);
				return; 
			}


			try {
				sampleSent = true;
				int result = sourceFilter.putSample(new JSampleBuffer(b, start, length, samplesTime, frameType, lastRoundedDelta, sampleFlags));
				if(source.isLive()) {

					if(mediaType.getMajorType() == 0) {
						DSJUtils.logln(7, "DS time " + samplesTime + ", flags " + sampleFlags);
					}

					// A putSample result above 1 counts queued samples; if they span more than
					// maxPileupTime (e.g. 30 × 40 ms = 1200 ms), the filter is flushed, offsetTime
					// advanced by the backlog, and code 8 reported.
					if(samplesTime > 2000 && result > 1 && result * mediaType.getFrameTime() > maxPileupTime) {
						offsetTime += samplesTime - sourceFilter.getTime();
						sourceFilter.flush();
						notifyFailure(0, 8, "samples piling up");
					}
					// Close to the int limit in ms, code 64 is reported on every tenth packet.
					if(samplesTime > 2147473647 && packetCount % 10 == 0) {
						notifyFailure(0, 64, "sample timestamps about to flip!");
					}
				}
			}catch(Exception e) {
				System.err.println("RTPChannel - cant send packet " + e.toString());


			}
			// Updated even if putSample threw, so the next jump checks compare against this time.
			lastSentTime = samplesTime;
		} 

	}

	/**
	 * Returns true once queued samples have been handed over, false to keep buffering. Non-live
	 * sources with more than 500 ms buffer, or with decoder init already sent, flush the whole
	 * queue. Otherwise it looks for a restart point within the buffered span, delivers from there
	 * relative to it, and drops older samples except the codec data.
	 */
	private boolean sendStartupSamples() {

		// For AVC1 video with that decoder filter present, the codec-data sample is removed from
		// the queue before flushing.
		if(DSEnvironment.getOSVersion() >= 7 && mediaType.getMajorType() == 0 && 
				sourceFilter.getGraph().findFilterByName("Microsoft DTV-DVD Video Decoder") != null 
				&& codecDataSample != null && sampleQueue.contains(codecDataSample)
		          && mediaType.getSubType() == DSJUtils.subTypeFromFCC("AVC1")) {
			
			try {
				sampleQueue.remove(codecDataSample);
				DSJUtils.logln(4, "sps sample removed for MS DTV-DVD");
				codecDataQueued = false;
			}catch(Exception e) {

			}
		
		}
		if(!source.isLive() && (source.getMinBufferTime() > 500 || decoderInitSent)) {
			if(mediaType.getMajorType() == 2) {
				// Queued samples of major type 2 are discarded rather than sent.
				sampleQueue.removeAllElements();
			} else {
				DSJUtils.logln(5, mediaType.getMajorType() + " - sending " + sampleQueue.size() + " startup samples ");
			}
			while(sampleQueue.size() > 0) {

				JSampleBuffer b = (JSampleBuffer)sampleQueue.remove(0);
				int ms = 0;
				if(timingMode < 2) ms = (int)(((float)b.getSampleTime() / (float)clockRate) * 1000f);
				else ms = (int)(((float)b.getSampleTime() / (float)rtpTimeStampDelta) * mediaType.getFrameTime());
				b.setSampleTime(ms < 0 ? 0 : ms);
				try {
					sourceFilter.putSample(b);
				} catch(Exception e) {
					DSJUtils.logln(1, "RTPChannel, lost startup sample " + e.toString());
				}
			}
			return true;
		}
		try {

			// check timestamps backwards for gaps, then search a restart point //
			JSampleBuffer b0 = null, b1 = null;
			int buffer; 

			boolean foundRestart = false;
			// Buffer span: the minimum buffer time for major type 0; for major type 1 the offset
			// of source filter 0 if one exists; other types get -1 and never restart here.
			if(mediaType.getMajorType() == 0) buffer = source.getMinBufferTime();
			else if(mediaType.getMajorType() == 1) buffer = source.getSourceFilter(0) == null ?
					source.getMinBufferTime() : source.getOffsetTime(0);
			else buffer = -1;
			if(buffer < 0) {
				return false;
			}
			int stackPos = sampleQueue.size() - 1, lastSampleMs, currentSampleMs;
			latestSampleMs = toMillis((JSampleBuffer)sampleQueue.get(sampleQueue.size() - 1));
			currentSampleMs = latestSampleMs;
			stackPos = sampleQueue.size() - 1;
			lastSampleMs = currentSampleMs;
			
			// Walks back from the newest sample; at the first gap larger than three frame times,
			// everything up to the older side of the gap is removed, remembering a keyframe if
			// keyframeAware.
			while(stackPos > 0) {

				currentSampleMs = toMillis((JSampleBuffer)sampleQueue.get(stackPos--));

				if(Math.abs(lastSampleMs - currentSampleMs) > 3 * mediaType.getFrameTime()) {

					stackPos++;

					for(int i = 0; i <= stackPos; i++) {

						b1 = (JSampleBuffer)sampleQueue.remove(0);
						if(keyframeAware && (b1.getSampleFlags() & 1) != 0) {
							pendingKeyframe = b1;
						}
					}
					break;
				}else {
					lastSampleMs = currentSampleMs;
				}
			}
			stackPos = sampleQueue.size() - 1;
			b0 = (JSampleBuffer)sampleQueue.get(stackPos);
			latestSampleMs = toMillis(b0);

			// Second backward walk from the newest sample looking for a restart point.
			while(stackPos > 0) {
				b0 = (JSampleBuffer)sampleQueue.get(stackPos--);
				currentSampleMs = toMillis(b0);
				// Once the span back to the newest exceeds the minimum buffer time, this sample
				// restarts audio without filter 0, or the remembered keyframe is inserted here one
				// delta earlier.
				if(buffer <= source.getMinBufferTime() && (latestSampleMs - currentSampleMs) > source.getMinBufferTime()) {
					foundRestart = mediaType.getMajorType() == 1 && source.getSourceFilter(0) == null;
					if(keyframeAware && !foundRestart && pendingKeyframe != null) {
						pendingKeyframe.setSampleTime(b0.getSampleTime() - getRTPTimeStampDelta());
						sampleQueue.insertElementAt(pendingKeyframe, stackPos);
						foundRestart = true;
					}
					break;
				}

				// Samples without the keyframe flag are skipped, except that major type 1 stops
				// once its span or offset condition is met.
				if((b0.getSampleFlags() & 1) == 0
						&& (mediaType.getMajorType() != 1 || (buffer == source.getMinBufferTime() ?
								(latestSampleMs - currentSampleMs) <= buffer : 
									currentSampleMs > buffer))) {
					continue;
				}
				foundRestart = true;
				if(mediaType.getMajorType() != 1) {
					b1 = null;
					try {
						// For non-audio types the keyframe is duplicated half a delta later, right
						// after the original; if that index is past the end, the copy is appended.
						b1 = b0.copy();
						b1.setSampleTime(b0.getSampleTime() + (timeDelta / 2));
						sampleQueue.insertElementAt(b1, stackPos + 2);
					}catch(ArrayIndexOutOfBoundsException e) {
						sampleQueue.add(b1);
					}catch(Exception e) {

					}
				}
				stackPos++;
				break;
			}

			if(!foundRestart) {
				return false;
			}

			// The restart sample's time becomes offsetTime and is reported to the source, so other
			// channels can align to it.
			offsetTime = toMillis((JSampleBuffer)sampleQueue.get(stackPos));
			source.setOffsetTime(mediaType, offsetTime);
			while(stackPos < sampleQueue.size()) {

				b1 = (JSampleBuffer)sampleQueue.remove(stackPos);
				int ms = toMillis(b1) - offsetTime;
				b1.setSampleTime(ms < 0 ? 0 : ms);

				sourceFilter.putSample(b1);
			}

			// Removes everything below the restart index, keeping index 0 when it holds codec
			// data.
			stackPos--;

			while(stackPos >= (codecDataQueued ? 1 : 0)) sampleQueue.remove(stackPos--);

		}catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Timing modes 0–1 scale ticks by clockRate; mode 2 counts frames of rtpTimeStampDelta ticks
	 * and multiplies by the frame time.
	 */
	private int toMillis(SampleBuffer b) {
		if(timingMode < 2) return (int)(((float)b.getSampleTime() / (float)clockRate) * 1000);
		else return (int)(((float)b.getSampleTime() / (float)rtpTimeStampDelta) * mediaType.getFrameTime());
	}

	/**
	 * Index 0 is never examined, so codec data at the front survives; stored sample times are
	 * compared with timeMs directly.
	 */
	final void discardStaleKeyframes(int timeMs) {
		JSampleBuffer b0;
		for(int i = sampleQueue.size() - 1; i > 0; i--) {
			if((b0 = (JSampleBuffer)sampleQueue.get(i)).getSampleTime() < timeMs && (b0.getSampleFlags() & 0x20) != 0) {
				sampleQueue.remove(i);
			}
		}
	}

	/**
	 * Estimates ticks per frame from successive timeDelta values and returns the frame time in ms,
	 * or -1 while more deltas are needed. The first minDeltaCount nonzero deltas are skipped; a
	 * zero delta (continued packet) undoes one count.
	 */
	private int computeFrameDuration() {

		if(timeDelta == 0) {
			if(deltaCount > 0) deltaCount--;
			return -1;
		} else {
			deltaCount++;

			if(computingDelta || deltaCount < minDeltaCount) return -1;
			// Big backward jumps are rejected: below -clockRate for major type 0, below -4 ×
			// previousDelta for major type 1.
			if(((mediaType.getMajorType() == 0 &&
					timeDelta < -clockRate) ||
					(mediaType.getMajorType() == 1 &&
					timeDelta < -(previousDelta * 4)))
			) {
				deltaCount--;

				return -1;
			}

			if((mediaType.getMajorType() == 0 && previousDelta > 0) && !dynamicTiming && !source.isLive() ) {
				// For non-live, non-dynamic video, a whole multiple of the previous delta (e.g.
				// 7200 after 3600, a lost frame) counts as the previous delta, while a
				// non-multiple is rejected.
				if(timeDelta >= previousDelta * 2) {
					if((timeDelta % previousDelta) != 0) {
						deltaCount--;

						return -1;
					} else {
						timeDelta = previousDelta;
					}
				}
			}
			if(Math.abs(previousDelta - timeDelta) < 5)  // allow 5 clock ticks drift / jitter
				timeDelta = previousDelta;
			if(deltaCount < minDeltaCount) deltaCount = minDeltaCount;
			deltaHistory[deltaCount - minDeltaCount] = timeDelta;


			// More than five negative deltas after a positive one switch on dynamicTiming and set
			// flag 0x08 on the media type.
			if(timeDelta < 0 && previousDelta > 0) {

				negativeDeltaCount++;

				if(negativeDeltaCount > 5 && !dynamicTiming) {
					dynamicTiming = true;
					mediaType.setFlags(mediaType.getFlags() | 0x08);
				}
			}
			previousDelta = timeDelta;


			// Window of deltas needed: 32 with dynamic timing, 4 for average above 1000 ticks at a
			// clock below 90 kHz, else 20; 3 if a frame takes over one second, 8 for live sources
			// above a third of a second. At 90 kHz and 25 fps (3600) it is 20.
			deltaWindow = dynamicTiming ? 32 : averageDelta(deltaCount - minDeltaCount) > 1000 && clockRate < 90000 ? 4 : 20;
			if(averageDelta(deltaCount - minDeltaCount) > clockRate) {// more than a second per frame: smaller window
				deltaWindow = 3;
			} else if(source.isLive() && averageDelta(deltaCount - minDeltaCount) > (clockRate / 3)) {
				deltaWindow = 8;
			}
			if(deltaCount < deltaWindow + minDeltaCount) return -1;
			// Keeps later calls from re-entering the estimate until it finishes below.
			computingDelta = true;

			// For sources other than RTPSource, delta values that appear fewer than 3 times (4
			// with dynamic timing) are zeroed as outliers; with 13 or more such values, all
			// history is replaced by the mean of the nonzero originals.
			if(!(source instanceof RTPSource) && deltaWindow >= 20) {
				int[] tmp = new int[deltaHistory.length];
				System.arraycopy(deltaHistory, 0, tmp, 0, tmp.length);
				int suspiciousDeltas = 0;
				for(int i = 0; i < deltaCount - minDeltaCount; i++) {
					int numOccurances = 0;
					if(deltaHistory[i] == 0) continue;
					for(int j = 0; j < deltaCount - minDeltaCount; j++) {
						if(deltaHistory[j] == deltaHistory[i]) numOccurances++;
					}
					if(numOccurances < (dynamicTiming ? 4 : 3)) {
						suspiciousDeltas++;
						DSJUtils.logln(7, "suspicious delta time: " + deltaHistory[i] + ", numOccurances: " + numOccurances);
						for(int j = 0; j < deltaCount - minDeltaCount; j++) {
							if(deltaHistory[j] == deltaHistory[i]) {
								deltaHistory[j] = 0;
							}
						}
					} 
				}
				if(suspiciousDeltas >= deltaHistory.length/3) {// too high variations => average
					int tmpTime = 0, len = tmp.length;
					for(int i = 0; i < tmp.length; i++) {
						if(tmp[i] != 0) tmpTime += tmp[i];
						else len--;
					}
					int tmpID = tmpTime/len;
					DSJUtils.logln(3, "too much drifting in timestamps, averaging to: " + tmpID);
					for(int i = 0; i < tmp.length; i++) deltaHistory[i] = tmpID;

					deltaWindow = deltaCount - minDeltaCount - 1;
				}
			}
			// Zeroed outliers shrink the divisor while still adding 0 to the sum.
			for(int i = 0; i < deltaCount - minDeltaCount; i++) {
				if(deltaHistory[i] == 0) deltaWindow--;
				deltaSum += deltaHistory[i];
			}
			if(recentDeltas == null) {
				recentDeltas = new int[(deltaWindow < 0 ? 20 : deltaWindow)];
			}
			if(dynamicTiming) {
				int lastVal = 0;
				// Alternating deltas whose neighbouring pairs all have the same sum give half that
				// sum, e.g. 3000 and 4200 → 3600; otherwise the plain average.
				for(int i = 0; i < deltaCount - (minDeltaCount + 1); i++) {
					if(deltaHistory[i] != 0 && deltaHistory[i + 1] != 0) {
						if(lastVal != 0 && lastVal != deltaHistory[i] + deltaHistory[i + 1]) {
							lastVal = 0;
							break;
						}
						else lastVal = deltaHistory[i] + deltaHistory[i + 1];
					}
				}
				if(lastVal == 0) {
					rtpTimeStampDelta = deltaSum / deltaWindow;
				} else {			
					rtpTimeStampDelta = Math.abs(lastVal/2);
				}
			} else {
				int counter = 0;

				try{
					for(int i = 1; i < deltaCount - (minDeltaCount + 2); i++) {

						// Counts positions whose two neighbours both differ from them by the same
						// amount; if about half the history does, the average is halved.
						if(deltaHistory[i] != deltaHistory[i - 1] && deltaHistory[i] - deltaHistory[i - 1] == (deltaHistory[i] - deltaHistory[i + 1])) counter++;
					}
				}catch(Exception e) {
					counter = 0;
				}
				rtpTimeStampDelta = deltaSum / deltaWindow;
				if(counter >= ((deltaCount - minDeltaCount) / 2) - 2) rtpTimeStampDelta /= 2;
			}


			// For subtype 255 the interval becomes 1024 unless forcedInterval is set; any stored
			// delta that is not a multiple of 1024 brings back the average.
			if(mediaType.getSubType() == 255
					&& rtpTimeStampDelta != 1024) {
				if(forcedInterval < 0) rtpTimeStampDelta = 1024;
				else DSJUtils.logln(4, "aac interval forced to: " + rtpTimeStampDelta);
				for(int i = 0; i < deltaCount - minDeltaCount; i++) {
					if((deltaHistory[i]) % 1024 != 0) {

						rtpTimeStampDelta = deltaSum / deltaWindow;
						break;
					}
				}

			}

			switch(mediaType.getMajorType()) {
			case 0:
				// E.g. 90000 / 3600 = 25 fps and a frame time of 40 ms; avc1 switches to timing
				// mode 2.
				frameRate = (float)clockRate / (float)rtpTimeStampDelta;

				if(mediaType.getSubType() == DSJUtils.subTypeFromFCC("avc1")) {
					timingMode = 2;
				}

				mediaType.setFrameRate(frameRate);
				mediaType.setFrameTime(Math.round(1000f / frameRate));

				DSJUtils.logln(4, "video rate: " + frameRate + " "
						+ " av.timedelta: " + rtpTimeStampDelta + "  clockrate: " + clockRate);
				break;
			case 1:

				// Audio rate uses the clock rate for format type 2, else the sample rate divided
				// by the interval.
				if(mediaType.getFormatType() == 2) {
					frameRate = (float)clockRate / (float)rtpTimeStampDelta;
				} else {
					frameRate = (float)mediaType.getSampleRate() / (float)rtpTimeStampDelta;
				}
				mediaType.setFrameTime(Math.round(1000f / frameRate));
				if(mediaType.getSubType() == 255) {
					if(rtpTimeStampDelta != 1024) {
						// For subtype 255 an interval between 3072 and 4096 becomes 1024; others
						// are divided by the handler's access-unit count, raising the rate by that
						// factor.
						if(rtpTimeStampDelta > 3 * 1024 && rtpTimeStampDelta < 4 * 1024) {
							rtpTimeStampDelta = 1024;
							frameRate = (float)mediaType.getSampleRate() / (float)rtpTimeStampDelta;
						} else {
							int auCount = ((AacAudioHandler)handler).getAuCount();
							rtpTimeStampDelta /= auCount;
							frameRate *= (float)auCount;
						}
					} else { 
						frameRate = (float) mediaType.getSampleRate() / (float) rtpTimeStampDelta;
						mediaType.setFrameTime((int)(1000f / frameRate));
					}
				} else if(mediaType.getSubType() == 49
						|| mediaType.getSubType() == 541938503) {
					frameRate = (float)clockRate / ((float)rtpTimeStampDelta * 4.5959597f);
					mediaType.setFrameTime(Math.round(1000f / frameRate));
				}
				DSJUtils.logln(4, "audio rate: " + frameRate + " "
						+ " av.timedelta:" + rtpTimeStampDelta + "  clockrate: " + clockRate);
				break;
			}

			computingDelta = false;
			return (int)mediaType.getFrameTime();
		}
	}

	/**
	 * Mean of the first entries of deltaHistory, or 40 when there are none.
	 */
	private int averageDelta(int entriesToConsider) {
		if(entriesToConsider <= 0) return 40;
		int avg = 0;
		for(int i = 0; i < entriesToConsider; i++) {
			avg += deltaHistory[i];
		}
		return avg / entriesToConsider;
	}

	final void forceInterval(int interval) {
		forcedInterval = 2048;
	}

	public int getLastSentTime() {
		return lastSentTime;
	}

	/**
	 * Averages the whole window, including slots not filled yet as zeros. When clockRate /
	 * rtpTimeStampDelta differs from the type's frame rate, the rate and frame time are recomputed
	 * from this average.
	 */
	private int averageRecentDelta() {
		int avg = 0;
		for(int i = 0; i < recentDeltas.length; i++) {
			avg += recentDeltas[i];
		}
		avg = avg / recentDeltas.length;
		if(((float)clockRate / (float)rtpTimeStampDelta) != mediaType.getFrameRate()) {
			mediaType.setFrameRate((float)clockRate / (float)avg);
			mediaType.setFrameTime(Math.round(1000f / mediaType.getFrameRate()));
		}
		return avg;
	}

	/**
	 * Shifts the window one slot towards the front, dropping the oldest delta.
	 */
	private void pushDelta(int timeDelta) {
		for(int i = 0; i < recentDeltas.length - 1; i++) {
			recentDeltas[i] = recentDeltas[i + 1];
		}
		recentDeltas[recentDeltas.length - 1] = timeDelta;
	}

	public int getRTPTimeStampDelta() {
		return rtpTimeStampDelta;
	}

	/**
	 * Sending side: the handler splits the sample into packets with 12 header bytes reserved, plus
	 * 4 for interleaved framing, and this fills in the headers. A null result means it is still
	 * gathering; the time of the first sample of that group is kept in handleStartTime.
	 */
	public byte[][] handleSample(SampleBuffer s, int packetHeader_length) {
		byte[][] b = handler.handleSample(s, 12 + (packetHeader_length != 0 ? 4 : 0));
		if(b == null) {
			if(handleCounter == 1) {
				handleStartTime = (int)s.getSampleTime();
			}
			handleCounter++;
			return null;
		}
		for(int i = 0; i < b.length; i++) {
			int offset = 0;
			if(handleCounter == 1) {
				handleStartTime = (int)s.getSampleTime();
			}

			offset = packetHeader_length != 0 ? 4 : 0;
			if(packetHeader_length != 0) {
				// interleaved framing: '$', channel, length
				b[i][0] = (byte)0x24;
				// Interleaved framing: '$', channel byte (channelNr − 1) × 2, then the packet
				// length without these 4 bytes.
				b[i][1] = (byte)((channelNr - 1) << 1);
				DSJUtils.writeShort((short)(b[i].length - 4), b[i], 2);
			}
			// 0x80 sets RTP version 2 with no padding, extension or CSRCs.
			b[i][offset] = (byte)0x80;

			// The marker bit goes on the last packet of the sample, except for subtypes 85 and
			// 1919770995.
			b[i][offset + 1] = (byte)(payloadType | (i == b.length - 1 ? (mediaType.getSubType() != 85 
					&& mediaType.getSubType() != 1919770995 ? 0x80 : 0) : 0));
			if(i == 0) {
				rtpBaseTime = 0;
				// All packets of a sample share one timestamp: handleStartTime ms × clockRate /
				// 1000, e.g. 400 ms at 90 kHz → 36000.
				rtpBaseTime += (int)((float)handleStartTime * (float)clockRate / 1000f);
				rtpTimeStampDelta = timeDelta;
				lastSentTime = handleStartTime;
			} 


			// One sequence number per packet, reduced to 16 bits.
			DSJUtils.writeShort((short)(seqNrBase++ % (1 << 16)), b[i], offset + 2);

			DSJUtils.writeInt(rtpBaseTime, b[i], offset + 4);

			DSJUtils.writeInt(ssrc, b[i], offset + 8);

			handleCounter = 1;
		}
		return b;
	}

	/**
	 * Measured from construction, not from the last packet; after half of Source.TIMEOUT it logs
	 * which stage is still pending.
	 */
	private boolean isTimedOut() {
		boolean result = System.currentTimeMillis() - startTimeMillis > Source.TIMEOUT;
		if((System.currentTimeMillis() - startTimeMillis) > (Source.TIMEOUT / 2)) {
			DSJUtils.logln(4, "RTPChannel, idx: " + channelNr + ", id: " + trackId + " MediaType: " + mediaType
					+ (mediaTypeKnown ? ", still trying to figure out timing..." : " still validating" ));
		}
		return result;
	}


	/**
	 * Sets timeoutCancelled so the cancel is only tried once.
	 */
	private void cancelTimeout() {
		try {
			timeoutTask.cancel();
			if(timeoutTimer != null) timeoutTimer.cancel();
			timeoutCancelled = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	final void notifyFailure(int errorLevel, int errorCode, String errorDescription) {
		source.notifyChannelFailure(errorLevel, getChannelNr(), errorCode, errorDescription);
	}


	/**
	 * Sends event id 151 with priority 2 to the graph, carrying object as old value and the source
	 * id as propagation id; nothing happens without a graph.
	 */
	final void firePropertyEvent(Object object, int duration) {
		if(source.getGraph() == null) return;
		int eventID, priority = 2;
		if((eventID = Math.abs(151)) == 12) priority = 1;
		PropertyChangeEvent event = new PropertyChangeEvent(source, source.getPath(), object, new Integer(eventID));
		event.setPropagationId(String.valueOf(source.getID()));
		source.getGraph().setEvent(event, priority);

	}

	public String toString() {
		return "RTPChannel, idx: " + channelNr + ", id: " + trackId + "\n" + "payloadType: " + payloadType 
		+ "\n" + "MediaType:\n" + mediaType + "\n" + "rtpTimeOffset: " + rtpTimeOffset
		+ "\n" + "ssrc: " + ssrc + "\n";
	}



	/**
	 * Runs once, 15 seconds after the receiving constructor, unless cancelTimeout or close
	 * cancelled it first.
	 */
	private final class TimeoutTask extends TimerTask {

		public final void run() {
			notifyFailure(2, 4, "No data received for 15 seconds, giving up");

		}
	}

}

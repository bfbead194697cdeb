/*
 * Buffers compressed media samples from a Java Source in a time-ordered Vector and copies them one
 * at a time into a single direct ByteBuffer, which the native graph reads after each nioUpdate
 * call. Samples enter through putSample, which also sends the first one at once and passes each to
 * an optional JSink. They leave mainly through propertyChange, which the graph triggers with
 * numeric event types once this filter is registered as its listener. The flushBuffers and
 * discardBefore methods trim the queue for seeks and set the seeking and pendingSeekFlag state
 * that start and propertyChange later consume. They also write -2 into the graph's shared time
 * fields, so audio and video instances of one graph wait for each other.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.sink.JSink;
import de.rennotro.dsj.src.AsyncSource;
import de.rennotro.dsj.src.Source;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
* Source filter that queues compressed samples coming from a Java <code>Source</code> and hands them to the
* DirectShow filter graph on request.
*
* @see DSFilter
* @see DSGraph
* @see DSFiltergraph
*/
public class CompressedJavaSource extends DSFilter implements PropertyChangeListener {
	public static final int RUNNING = 0;
	public static final int BLOCKING = 1;
	public static final int CALLBACK = 2;
	
	/**
	 * Read once at construction; above 4 the constructor logs a dump of the media type.
	 */
	private int debugLevel = DSEnvironment.getDebugLevel();
	/**
	 * Copied from indices 0, 1, 2 and 6 of the media type's int array; frameDuration is the number
	 * of milliseconds each queued sample counts for in getBufferedTime.
	 */
	private int streamType, subType, channels, frameDuration;
	/**
	 * Byte offset into the format block where the subtype 44 branch reads its wid, hig and
	 * frame-rate index fields.
	 */
	private int formatOffset = 16;

	private int currentTime;
	private int frameRate;
	/**
	 * Stays -1 until putSample sees the last-sample flags; a positive value makes an empty queue
	 * signal end of stream instead of waiting.
	 */
	private int lastSequenceNumber = -1;
	private int bufferedPercent;
	/**
	 * Milliseconds by which an audio sample may lead the graph's video time hint before delivery
	 * sleeps one frameDelay; doubled by doubleTimeout and scaled by playback rate in start.
	 */
	private int jitterThreshold = 300;
	private int retryCount;

	private float volume;
	/**
	 * Multiplier on the non-audio buffer allocation; it stays 1 except for source types 4 and 15.
	 */
	private float bufferFactor = 1;

	/**
	 * One direct buffer shared with the native side; each delivery overwrites it from position 0,
	 * so it holds only the current sample.
	 */
	private ByteBuffer buffer;
	/**
	 * frameDelay is the sleep interval in milliseconds for waits and sets the time-jump limit in
	 * getFirstSampleTime; defaultDelay keeps the constructor's value.
	 */
	private long streamPosition, frameDelay, defaultDelay;
	private int bufferSize;
	private DSGraph graph;
	private DSMediaType mediaType;
	/**
	 * Copy of the latest keyframe delivered on stream type 0 while resendKeyFrame is set, re-sent
	 * when the queue runs empty.
	 */
	private JSampleBuffer keyFrame;
	
	/**
	 * Holds JSampleBuffer entries; index 0 is the next sample to deliver.
	 */
	private Vector sampleQueue;

	private byte[] lastSample;
	private int[] frameTimes;
	/**
	 * Static, so one lock is shared by every instance; flush creates it on first use.
	 */
	private static Object flushLock;

	private boolean initialSent, doubleTimeout, started, shutDownDone, lastSampleReached, pendingSeekFlag, seeking, resendKeyFrame, nativeCallbackEnabled;
	
	/* where the samples come from */
	private Source source;

	/* optional receiver of every queued sample */
	private JSink sink;

	/**
	 * Indexed by the four-bit field read in the subtype 44 branch; indexes above 8 fall back to
	 * index 2.
	 */
	private final static double[] FRAME_RATES = new double[] {1.0, 23.976, 24, 25, 29.97, 30, 50, 59.94, 60};

	/*-<init>-----------------------------------------------------------------*/
	/**
	 * Constructor.
	 * @param   source
	 * @param   graphPointer
	 * @param   filterPointer
	 * @param   flags
	 * @param   mediaType
	 */
	CompressedJavaSource(Source source, long graphPointer, long filterPointer, int flags, DSMediaType mediaType) {
		super("dsj_CompressedJavaSource", "{BE4F6CD7-17F3-42a2-AA02-53E3DEF3108A}", graphPointer);
		this.source = source;
		System.currentTimeMillis();

		this.mediaType = mediaType;
		// Indices used below: 0 stream type, 1 subtype, 2 channels, 6 frame duration, 7 buffer
		// size, 8 a rate value, 11 flag bits.
		int[] mt = this.mediaType.toIntArray();
		byte[] format = this.mediaType.getFormatBlock();

		graph = (DSGraph)DSEnvironment.getGraph(graphPointer);
		this.filterPointer = filterPointer;

		sampleQueue = new Vector();
	  
		streamType = mt[0]; subType = mt[1]; channels = mt[2];
		// Non-positive durations default to 40 ms, and buffer sizes of 1024 or less default to
		// 16384.
		frameDuration = mt[6] <= 0 ? 40 : mt[6];
		bufferSize = mt[7] <= 1024 ? 16*1024 : mt[7];
		// Bit 8 of mt[11] doubles the jitter threshold from 300 to 600 ms.
		doubleTimeout = (mt[11] & 8) != 0;
		if(doubleTimeout) jitterThreshold <<= 1;
		
		if(debugLevel > 4) DSJUtils.logln(mediaType.dump());
		switch(streamType) {
			// video and all other non-audio stream types
			default : {
				// Source type 7 or transport 4 skip all sizing below and get a fixed 128000 bytes,
				// or 6 × 128000 for an AsyncSource with subtype 21.
				if (this.source.getType() != 7  && this.source.getTransport() != 4 ) {
					if (this.source.getType() == 4) {
						// The buffer size is raised to at least width × height.
						if (this.mediaType.getWidth() * this.mediaType.getHeight() > bufferSize) bufferSize = this.mediaType.getWidth() * this.mediaType.getHeight();
						// A source parameter of 100 gives 0.3, so a 16384 base allocates (16384 <<
						// 3) × 0.3 = 39321 bytes.
						bufferFactor = 0.3f * this.source.queryParameter_int(1) / 100.0f;
					} else if (this.source.getType() == 15) {
						if (this.mediaType.getWidth() * this.mediaType.getHeight() > bufferSize) bufferSize = this.mediaType.getWidth() * this.mediaType.getHeight();
						bufferFactor = 0.3f;
					} else if (this.source.getType() == 5 || this.source.getType() == 6 || this.source.getType() == 8) {
						// These source types only need half of width × height.
						if (this.mediaType.getWidth() * this.mediaType.getHeight() / 2 > bufferSize) bufferSize = this.mediaType.getWidth() * this.mediaType.getHeight() / 2;
					} else if (this.source.getType() == 16) {
						if (this.mediaType.getWidth() * this.mediaType.getHeight() > bufferSize) bufferSize = this.mediaType.getWidth() * this.mediaType.getHeight();
					} else if (subType == 44) {
						// wid takes byte 4 shifted left 4 plus the high nibble of byte 5; hig
						// takes the low nibble of byte 5 shifted left 8 plus byte 6, giving two
						// 12-bit values.
						int wid = ((format[formatOffset + 4] & 0xFF) << 4) + ((format[formatOffset + 5] & 0xF0) >> 4);
						int hig = ((format[formatOffset + 5] & 0xFF & 0x0f) << 8) + (format[formatOffset + 6] & 0xFF);
						if (wid * hig > bufferSize) bufferSize = wid * hig;
						int ftyp = (format[formatOffset + 7] & 0x0f);
						// ftyp 3 selects 25, giving 1000 / 25 = 40 ms; ftyp 9 to 15 use index 2
						// (24), giving 41 ms.
						frameDelay = (int)(1000.0f / FRAME_RATES[ftyp <= 8 ? ftyp : 2]);
					} else {		
						// With mt[6] unset, mt[8] = 2500 gives 1000 / (2500 / 100) = 40 ms.
						if(channels < 2) frameDelay = (mt[6] <= 0) ? (long)(int)(1000.0f/(mt[8]/100.0f)) : mt[6];
						else if(subType != 125 && channels == 3) {
							// Same formula but rounded; the four H264/AVC1 subtype spellings then
							// fix bufferSize at 16000.
							frameDelay = (mt[6] <= 0) ? Math.round(1000.0f/(mt[8]/100.0f)) : mt[6];
							if(subType == DSJUtils.subTypeFromFCC("H264") || subType == DSJUtils.subTypeFromFCC("h264") ||
										subType == DSJUtils.subTypeFromFCC("AVC1") || subType == DSJUtils.subTypeFromFCC("avc1")) bufferSize = 16000;
						} else if(subType != 124 && subType == 125) frameDelay = 1;
					}
				} else bufferSize = this.source.getType() == 7 && ((AsyncSource)this.source).getSubType() == 21 ? 6*128000 : 128000;
				
				// Any branch that left frameDelay unset or non-positive falls back to 40 ms.
				if(frameDelay <= 0) frameDelay = 40;
				// bufferSize << 3 is eight times the size, e.g. 16384 gives 131072 bytes when the
				// factor is 1.
				buffer = ByteBuffer.allocateDirect((int)((bufferSize << 3)*bufferFactor));
			} break;
			// audio
			case 1 :
			case 5 : {
				if(channels >= 2) {
					// Multi-channel audio allocates four times bufferSize.
					buffer = ByteBuffer.allocateDirect(bufferSize << 2);
					// A negative mt[8] uses mt[6]; values 1 to 49 are scaled by 1000 first. Both
					// 128 and 128000 with bufferSize 16384 give 1000 / (128000 / 8 / 16384) = 1024
					// ms.
					frameDelay = (mt[8] < 0) ? mt[6] : ((mt[8] > 0 && mt[8] < 50) ? (int)(1000.0f/((mt[8]*1000)/8.0f/bufferSize)) : (int)(1000.0f/(mt[8]/8.0f/bufferSize)));
				} else {
					// Subtype 255 uses a fixed 2048-byte buffer.
					if(subType == 255) bufferSize = 2048;
					buffer = ByteBuffer.allocateDirect(bufferSize);
					frameDelay = mt[6];
				}
				if(frameDelay <= 0) frameDelay = 40;
				// Audio without its own frame duration counts each queued sample as one
				// frameDelay.
				if(frameDuration <= 0) frameDuration = (int)frameDelay;
			} break;
		}

		defaultDelay = frameDelay;
		// Bits 10 and 11 of flags; only the value 2 sets up the frame time history.
		initFrameTimes((flags >> 10) & 0x3);

		// set up the output pin
		DSFilterInfo filterInfo = getFilterInfo();
		// A single output pin; direction 0 is the value assigned to output here.
		DSFilterInfo.DSPinInfo pinInfo = filterInfo.addNewPin();
	  pinInfo.direction = 0;
	  pinInfo.name = "Output"; pinInfo.id = "Output";

		// native key frame callbacks
		nativeCallbackEnabled =  (flags & 0x200) != 0;
	}


	/*-setGraph----------------------------------------------------------------*/
	/**
	 * Sets the graph this filter belongs to.
	 * @param   graph
	 */
	final void setGraph(DSGraph graph) {
		// Does not register as a listener; start does that.
		this.graph = graph;
	}


	/*-start--------------------------------------------------------------------*/
	/**
	 * Registers with the graph for property change events and prepares streaming. After a seek, the time of the
	 * first usable queued sample is passed to the graph.
	 */
	public void start() throws DSJException{
		// Fetches the graph lazily; if it is still missing, the filter cannot start.
		if(graph == null) graph = (DSGraph)DSEnvironment.getGraph(graphPointer);
		if(graph == null) throw new DSJException("Can't start filter, graph is null", -1);
		// For stream type 1, reapplies the graph's stored volume, or the volume captured in
		// putSample when the graph's is 0; failures are ignored.
		if(streamType == 1) {
			try { 
				if(graph.volume != 0) graph.setVolume(graph.volume);
				else graph.setVolume(volume); 
			} catch(Exception e) {					
			}
		}
		// propertyChange receives the graph's data requests only after registration here, in
		// getGraph or in putSample.
		try { graph.addPropertyChangeListener(this); } catch(Exception e) { }
		// Scales by playback rate, e.g. 300 ms at rate 2.0 becomes 600 ms.
		jitterThreshold = (int)(jitterThreshold*graph.playbackRate);
		
		// after a seek, drop samples without a valid time and report the restart time
		if(seeking && sampleQueue.size() > 0) {
			// Drops head samples with time 0 or less, so the time reported next is usable.
			try { while(sampleQueue.size() > 0 && ((JSampleBuffer)sampleQueue.get(0)).getSampleTime() <= 0) sampleQueue.remove(0); } catch(Exception e) { }
			try {
				JSampleBuffer sample;
				if((sample = (JSampleBuffer)sampleQueue.get(0)) != null) {
					// Position -3L carries the first remaining sample time as the restart point.
					graph.nioUpdate(graphPointer, streamType, -3L, -1, sample.getSampleTime());
					DSJUtils.logln(4, streamType + " restarting after seek " + sample.getSampleTime() + ", flags " + sample.getSampleFlags());
				}
			} catch(Exception e) { }
			// Cleared here so propertyChange stops sleeping in its seeking branch.
			seeking = false;
		}
		// Stream types 0 and 1 are only served in propertyChange after this is set.
		started = true;
	}


	/*---------------------------------------------------------------------------*/
	final boolean loadPropPages() {
		// True between a flushBuffers call and the next start.
		return seeking;
	}

	/*---------------------------------------------------------------------------*/
	final int getFirstSampleTime() {
		int time = -1;
		JSampleBuffer s = null;
		// seeking ... make sure to drop unusable buffers
		int o = 0;
		// Scans up to the first 10 samples. With frameDelay 40 the limit is 240 ms, so times 1000,
		// 1040, 5000 remove the first two and leave 5000 at the head.
		while(o < 10) {
			// A queue shorter than 10 samples with no jump returns 0 here, before the second pass
			// runs.
			try { s = ((JSampleBuffer)sampleQueue.get(o)); } catch(ArrayIndexOutOfBoundsException e) { return 0; }
			if(time > 0 && Math.abs(s.getSampleTime() - time) > 6*frameDelay) {
				DSJUtils.logln(4, streamType + " end seek, found timejump");
				int x = 0;
				while(x++ < o) sampleQueue.remove(0);
				break;
			}
			if(s != null) time = s.getSampleTime();
			o++;
		}

		// remove any samples from the "wrong" time
		int lastTime = 0;
		int no = 0;	
		// Finds the first sample earlier than its predecessor and removes o - 1 entries starting
		// at the first earlier sample with a time not below it. For times 100, 200, 300, 150,
		// seekIndx is 1 and o is 2, so 200 is removed.
		while(no < sampleQueue.size()) {
			JSampleBuffer ts = (JSampleBuffer)sampleQueue.get(no);
			if(ts.getSampleTime() < lastTime) {
				int seekIndx = 0;
				while(seekIndx < no) {
					if(ts.getSampleTime() <= ((JSampleBuffer)sampleQueue.get(seekIndx)).getSampleTime()) {
						break;
					}
					seekIndx++;
				}
				o = no-seekIndx;
				no = 0;
				while(no++ < o-1) sampleQueue.remove(seekIndx);
				break;
			}
			lastTime = ts.getSampleTime();
			no++;
		}
		s = (JSampleBuffer)sampleQueue.get(0);

		// Resets currentTime, so getTime reports -1 until a new position is set.
		currentTime = -1;
		return s != null ? s.getSampleTime() : 0;
	}

	/*-shutDown---------------------------------------------------------------*/
	/**
	 * Flushes the queued samples and signals the end of the stream to the graph.
	 * @param immediate if true, further calls are ignored
	*/
	public synchronized void shutDown(boolean immediate) {
		// Once an immediate shutdown has run, later calls return at once.
		if(shutDownDone) return;
		flush();

		shutDownDone = immediate;
		try {
			// A length of Integer.MIN_VALUE is the same end signal propertyChange sends when the
			// last sequence number is known.
			graph.nioUpdate(graph.getID(), streamType, streamPosition, Integer.MIN_VALUE, -1);
		} catch(Exception e) { }
	}

	/*-releaseBuffers----------------------------------------------------------------*/
	/**
	 * Releases the data buffer and the sample queue.
	 */
	final void releaseBuffers() {
		try {
			// Afterwards any method touching sampleQueue or buffer throws NullPointerException, so
			// this call must come last.
			buffer = null;
			sampleQueue = null;
			System.gc();
		} catch(Exception e) { }
	}


	/*-getGraph---------------------------------------------------------------*/
	/**
	 * Retrieve a reference to the parent DirectShow Filter Graph.
	 * @return a <code>DSFiltergraph</code>
	 * @see DSFiltergraph
	 * @see DSFilter
	 */
	public DSFiltergraph getGraph() {
		// A lazily fetched graph is also registered as event source here.
		if(graph == null) {
			graph = (DSGraph)DSEnvironment.getGraph(graphPointer);
			if(graph != null) graph.addPropertyChangeListener(this);
		}
		return graph;
	}	

	/*---------------------------------------------------------------------------*/
	final ByteBuffer getBuffer() {
		return buffer;
	}

	/*-setStreamPosition-----------------------------------------------------*/
	final void setStreamPosition(long streamPos) {
		streamPosition = streamPos;
	}

	/*-setSink-----------------------------------------------------------------*/
	final void setSink(JSink sink) {
		this.sink = sink;
	}

	/*-putSample------------------------------------------------------------*/
	/**
	 * Queues an incoming sample. The first sample is sent to the graph right away; every sample is passed on to the
	 * sink, if one is set.
	 * @param sample the sample
	 * @return the sample count in the queue
	 */
	public int putSample(JSampleBuffer sample) {
		// Flag 0x80 without 0x20 marks the last sample: the graph gets event -1, and its sequence
		// number is kept for end detection in propertyChange.
		if((sample.getSampleFlags() & 0x80) != 0 && (sample.getSampleFlags() & 0x20) == 0) {
			graph.handleEvent(filterPointer, -1);
			lastSequenceNumber = sample.getSequenceNumber();
			DSJUtils.logln(2, "CJS: received last sample");
		}
			
		if(graph == null) {
			graph = (DSGraph)DSEnvironment.getGraph(graphPointer);
			if(graph != null) graph.addPropertyChangeListener(this);
			else throw new DSJException("Graph not ready", -3);
		}
		
		int sflags = sample.getSampleFlags();
		// Timed samples with flag 8 are inserted in time order; the rest are appended.
		if(sample.getSampleTime() != -1 && (sflags & 8) != 0) {
			// insert in time order, append if no gap fits
			boolean inserted = false;
			// The increment sits in the condition, so i runs from 1 to size - 1 and compares each
			// adjacent pair. Times 40, 80, 120 with a new 100 insert at index 2; an equal time
			// falls through to append.
			for(int i = 0; i++ < sampleQueue.size()-1;) {
				if(sample.getSampleTime() > ((JSampleBuffer)sampleQueue.get(i-1)).getSampleTime() && sample.getSampleTime() < ((JSampleBuffer)sampleQueue.get(i)).getSampleTime()) {
					sampleQueue.insertElementAt(sample, i);
					inserted = true;
					break;
				}
			}
			if(!inserted) sampleQueue.add(sample);
		} else {
			sampleQueue.add(sample);
		}
		
		// While the graph is not ready for playback, buffer fill decides which of the two graph
		// calls is made.
		if(graph != null && (source == null ||  source.getTransport() != 4) && !graph.isPlaybackReady()) {
			// With frameDuration 40, 10 queued samples are 400 ms; a 1000 ms minimum gives 40
			// percent.
			if(source.getMinBufferTime() > 0) bufferedPercent = (int)(getBufferedTime() / (float)source.getMinBufferTime()*100.0f);
			if(getBufferedTime() >= source.getMinBufferTime()) graph.initImageBuffers();
			else graph.closePropertyPages();
		}

		// The first sample is pushed to the graph once, without waiting for a request.
		if(!initialSent && graph != null && source.getTransport() != 4) {
			// Stream type 2 is marked as sent without sending anything.
			if(streamType == 2) {
				initialSent = true;
				return 0;
			}
			
			// Captures the graph's volume for start to reapply later.
			if(graph != null) volume = (graph.volume <= 0.0f)  ? graph.getVolume() : graph.volume;
			buffer.position(0);
			try {
				// no initial sample for this stream and sub type
				if(streamType == 1 && mediaType.getSubType() == 100) {
					initialSent = true;
					return 0;
				}

				// drop any frames that come before the first keyframe
				if(streamType == 0 &&
						(mediaType.getSubType() == 826496577 || mediaType.getSubType() == 828601953)) {
					JSampleBuffer s;
					// Strips leading non-keyframes (flag bit 1 clear) but keeps at least one
					// sample.
					while(sampleQueue.size() > 1 && ((s = (JSampleBuffer)sampleQueue.get(0)).getSampleFlags() & 1) == 0) {
						sampleQueue.remove(0);
					}
				}
				
				if(sampleQueue.size() == 0) return 0;
				JSampleBuffer s = (JSampleBuffer)sampleQueue.remove(0);
				DSJUtils.dump(5, streamType + " - sending initial sample:" + s.getSampleTime() + " " + s.getSampleFlags() + " " + s.getSampleLength(), s.getSample(), 0, s.getSampleLength() > 2048 ? 2048 : s.getSampleLength());
				buffer.position(0);
				buffer.put(s.getSample(), 0, s.getSampleLength());
				// Length and flags share one int: flags 1 with length 5000 give 0x01001388.
				graph.nioUpdate(graphPointer, streamType, streamPosition, (int)s.getSampleLength() | s.getSampleFlags() << 24, s.getSampleTime());
				// A minimum buffer time above 200 ms mutes audio while the buffer fills.
				if(source.getMinBufferTime() > 200) graph.muteAudio(0.0f);
				lastSample = new byte[s.getSampleLength()];
				System.arraycopy(s.getSample(), 0, lastSample, 0, s.getSample().length);
			} catch(Exception e) {
				DSJUtils.logln("CJS - putSample: " + mediaType.getMajorType()+" "+e.toString());
			}
			// Set even when sending failed, so the initial send is not retried.
			initialSent = true;	
		}
		
		// The sink gets every sample, including the one sent initially.
		if(sink != null) {
			sample.setMediaType(getMediaType());
			sink.sampleReceived(sample);
		}
		
		return sampleQueue.size();
	}


	/*-getMediaType----------------------------------------------------------*/
	/**
	 * @return the media type of this stream
	 */
	public DSMediaType getMediaType() {
		return mediaType;
	}


	/*---------------------------------------------------------------------------*/
	public int getSamplesBuffered() {
		return sampleQueue.size();
	}


	/*-getBufferedTime------------------------------------------------------------------------*/
	/**
	 * @return the number of buffered milliseconds of content.
	 */
	public int getBufferedTime() {
		if(frameDuration < 0) return 0;
		// Estimated from count, not timestamps: 25 samples × 40 ms = 1000 ms.
		return sampleQueue.size()*frameDuration;
	}

	/*-getMaxBufferedTime------------------------------------------------------------------------*/
	public int getMaxBufferedTime() {
		// Fewer than two samples give 0; once the last sequence number is known, the newest entry
		// is skipped. Values come from srcTime, not getSampleTime.
		if(sampleQueue.size() < 2) return 0;
		else if(lastSequenceNumber > 0) return getSampleTimeAt(sampleQueue.size()-2);
		else return getSampleTimeAt(sampleQueue.size()-1);
	}

	/*-getMinBufferTime------------------------------------------------------------------------*/
	final int getMinBufferTime() {
		return source.getMinBufferTime();
	}

	/*-getBufferedPercent------------------------------------------------------------------------*/
	final int getBufferedPercent() {
		// Sources without a minimum buffer time always report full.
		return source.getMinBufferTime() > 0 ? bufferedPercent : 100;
	}

	/*-getSampleTimeAt-------------------------------------------------------------*/
	/**
	 * @param index buffer index
	 * @return the source time of the sample at index 'index', or -1 if the index is out of range.
	 */
	public int getSampleTimeAt(int index) {
		// Indexes outside the queue return -1.
		if(index >= 0 && index < sampleQueue.size()) {
			try { 
				return ((JSampleBuffer)sampleQueue.get(index)).srcTime;
			} catch(Exception e) { 
				return ((JSampleBuffer)sampleQueue.get(sampleQueue.size()-2)).srcTime; 
			}
		}
		return -1;
	}

	/*-flush-----------------------------------------------------------------*/
	/**
	* resets queued samples
	*/
	public void flush() {
		if(flushLock == null) flushLock = new Object();
		// Serialises clearing across all instances through the static lock.
		synchronized(flushLock) {
			DSJUtils.log(4, streamType + " - flushing " + sampleQueue.size());
			sampleQueue.removeAllElements();
			DSJUtils.logln(4, ", remaining " +sampleQueue.size());
		}
	}


	/*-flushBuffers-----------------------------------------------------------------*/
	/**
	* Drops queued samples up to the given time, like <code>flushBuffers(int)</code>. The
	* <code>pause</code>-parameter can be set to true to pause playback on the graph afterwards.
	*
	* @param time the time to flush to, in milliseconds
	* @param pause wether to pause display or not
	*/
	public int flushBuffers(int time, boolean pause) {
		int removed = flushBuffers(time);
		// Pauses only after the queue has been trimmed.
		if(pause) graph.pausePlayback(true);
		return removed;
	}
	
	
	/*-discardBefore----------------------------------------------------------*/
	/**
	 * Discards queued samples with a time stamp before 'time'. For a negative time, samples are
	 * discarded up to the first keyframe.
	 *  
	 * @param time the time to flush to, in milliseconds
	 * @return new first time in buffer, -1 if the queue is empty
	 */
	final int discardBefore(int time) {
		// A negative time drops samples up to the first one with keyframe bit 1; otherwise it
		// drops those timed before it. Times 40, 80, 120 with time 100 return 120.
		if(time < 0) {
			while(sampleQueue.size() > 0 && (((SampleBuffer)sampleQueue.get(0)).getSampleFlags() & 1) == 0) sampleQueue.remove(0);
		} else {
			while(sampleQueue.size() > 0 && ((SampleBuffer)sampleQueue.get(0)).getSampleTime() < time) sampleQueue.remove(0);
		}
		return sampleQueue.size() == 0 ? -1 : ((SampleBuffer)sampleQueue.get(0)).getSampleTime();
	}


	/*-flushBuffers-----------------------------------------------------------*/
	/**
	 * Drops queued samples for a new time condition: forward up to 'time' or backward down to 'time',
	 * keeping the last removed sample at the head of the queue.
	 * @param   time
	 * @return the number of removed samples
	 */
	public int flushBuffers(int time) {
		DSJUtils.logln(2, streamType + " flushing to " + time + " current: " + currentTime);
		int removed = 0, t = 0;

		// Marks a seek: delivery sleeps until start clears seeking, and the next delivered sample
		// carries the seek flag.
		pendingSeekFlag = true; seeking = true;
		started = false;

		JSampleBuffer s = null;
		try {
			// Forward: removes from the head until a removed sample reaches time. For 0, 40, 80,
			// 120 and time 50, it removes three, then restores 80 to give 80, 120.
			if(time > currentTime) {
				while(t < time && sampleQueue.size() > 0) {
					s = (JSampleBuffer)sampleQueue.remove(0);
					t = s.getSampleTime();
					removed++;
				}
			} else {
				t = Integer.MAX_VALUE;
				// Backward: removes from the tail until a removed sample's time is at or below
				// time.
				while(t > time && sampleQueue.size() > 0) {
					s = (JSampleBuffer)sampleQueue.remove(sampleQueue.size()-1);
					t = s.getSampleTime();
					removed++;
				}
			}
			// The last removed sample goes back to index 0, or is appended when the queue is
			// empty; it still counts in removed.
			if(sampleQueue.size() > 0) sampleQueue.insertElementAt(s, 0);
			else if(s != null) sampleQueue.add(s);
		} catch(Exception e) { }
		
		if(s != null) DSJUtils.logln(5, streamType + " removed " + removed + " samples, left: " + sampleQueue.size()+ " "+ s.getSampleTime());
		// Video writes -2 as source time hint and audio writes -2 as requested time; the other
		// stream's delivery sees -2 and sleeps instead of sending.
		if(streamType != 1) graph.setSourceTimeHint(-2);
		else graph.setRequestedTime(-2);
		
		currentTime = time;
		return removed;
	}


	/*-flushBuffers-----------------------------------------------------------*/
	public int flushBuffers(boolean forwards) {
		DSJUtils.logln(5, streamType + " flushing,  current time: " + currentTime);
		int removed = 0;
		// Same seek state as flushBuffers(int), but the whole queue is dropped.
		pendingSeekFlag = true; seeking = true;
		started = false;

		removed = sampleQueue.size();
		sampleQueue.removeAllElements();
		DSJUtils.logln(5, streamType + " removed " + removed + " samples");
		if(streamType != 1) graph.setSourceTimeHint(-2);
		else graph.setRequestedTime(-2);
		// Only a forward flush pauses the graph.
		if(forwards) graph.pausePlayback(true);

		return removed;
	}



	/**
	 * Lets callers suppress the seek flag before the next delivery.
	 */
	final void clearSeekFlag() {
		pendingSeekFlag = false;
	}
	

/*---------------------------------------------------------------------- 
	Frame time history for variable frame durations
  ----------------------------------------------------------------------*/
	private void initFrameTimes(int variance) {
		// Value 2 fills a 24-entry history with the media type's frame time.
		if(variance == 2) {
			frameTimes = new int[24];
			for(int i = 0; i < frameTimes.length; i++) frameTimes[i] = mediaType.getFrameTime();
		}
	}

	public void setFlag(int flag, int value, float param) {
		// 0 stores frameRate, 1 sets doubleTimeout, 2 sends an nioUpdate with stream type -1, 3
		// enables keyframe resending; other values are ignored.
		switch(flag) {
			case 0 :
				frameRate = value;
				DSJUtils.logln(1, "framerate changes at: "+frameRate);
				break;
			case 1 :
				doubleTimeout = value != 0;
				break;	
			case 2 :
				graph.nioUpdate(graphPointer, -1, -1, 0, 0);
				break;	
			case 3 :
				resendKeyFrame = value != 0;
				break;	
		}
	}

	/*---------------------------------------------------------------------------*/
	public int getTime() {
		// Returns -1 while a seek is pending.
		return seeking ? -1 : currentTime;
	}

	/*-propertyChange----------------------------------------------------------*/
	/**
	 * Is called when an event happens on the graph. Serves the graph's requests for sample data
	 * and handles stream seek and restart requests.
	 * @param evt the property change event
	 * @see PropertyChangeEvent
	 * @see DSFilter#getGraph()
	 */	
	public void propertyChange(PropertyChangeEvent evt)  {
		try {
			int eType = DSJUtils.getEventType(evt);
			int size = 0;
			byte[] bufferData = null;
			
			switch(eType) {
				// Event 812 seeks the source and reports the bytes still available.
				case 812 :
					if(source.streamSeek(DSJUtils.getEventValue_int(evt))) graph.nioUpdate(graphPointer, streamType, streamPosition, 0, source.getAvailable());
					break;
				case 813 : 
					DSJUtils.logln(4, "restart request");
					// Runs on its own thread, so the graph is stopped and reset to rate 1.0 after
					// 500 ms, outside the event call.
					Runnable r = new Runnable() {
						public final void run() {
							try { Thread.sleep(500); } catch(InterruptedException e) {}
							getGraphOf(CompressedJavaSource.this).stop();
							getGraphOf(CompressedJavaSource.this).setRate(1.0f);
						}
					};
					(new Thread(r)).start();
					break;
				case 810 : {
					size = DSJUtils.getEventValue_int(evt);
					// Event 810 reads only when the queue is empty; data larger than the buffer is
					// neither queued nor reported.
					if(sampleQueue.size() > 0) return;
					
					if((bufferData = source.asyncRead(size)) == null || bufferData.length <= buffer.capacity()) {
						if(bufferData != null) putSample(new JSampleBuffer(bufferData, 0, size, source.getAvailable(), -1, -1, 0));
						graph.nioUpdate(graphPointer, -2, -1L, -1, source.getAvailable());
					}
				} break;
				case 811 : {
					// Event 811 takes the head sample; on an empty queue remove throws, and the
					// outer catch ends the call.
					JSampleBuffer s = (JSampleBuffer)sampleQueue.remove(0);
					bufferData = s.getSample();
					try {
						buffer.position(0);
						if(bufferData != null) buffer.put(bufferData, 0, s.getSampleLength());
						graph.nioUpdate(graphPointer, streamType, streamPosition, s.getSampleLength(), s.getSampleTime());
					} catch(Exception e) { e.printStackTrace(); }
					source.asyncRead(-1);
				} break;
				case 809 : {
					size = DSJUtils.getEventValue_int(evt);
					// Event 809 clamps the requested size to what the source has left.
					if(size > source.getAvailable()) {
						DSJUtils.logln("2, warning, attempt to read beyound eos");
						size = source.getAvailable();
					}
					if((bufferData = source.syncRead(size)) == null || bufferData.length <= buffer.capacity()) {
						try {
							buffer.position(0);
							if(bufferData != null) buffer.put(bufferData, 0, size);
							graph.nioUpdate(graphPointer, streamType, streamPosition, (bufferData != null && size > 0) ? size : 0, source.getAvailable());
						} catch(Exception e) { e.printStackTrace(); }
					} else graph.nioUpdate(graphPointer, streamType, streamPosition, 0, source.getAvailable());
				} break;
				// Events 807 and 808 are accepted and ignored.
				case 807 :
				case 808 : {
				} break;
				case 805 :
				case 806 : {
					// 806 is served for stream type 1 only, 805 for all other stream types
					if(eType == 805 && streamType == 1) return;
					if(eType == 806 && streamType != 1) return;
					if(lastSampleReached) return;
					
					// Samples are served only while graph state is above 0, and for types 0 and 1
					// only after start.
					if(graph.getState() > 0 && (streamType >= 2 || started)) {
						bufferData = null;
						if((source != null && source.getTransport() == 2) || (source == null && mediaType.getMajorType() == 2)) {
							// Transport 2 bypasses the queue and copies each source read straight
							// into the buffer.
							if((bufferData = source.read()) != null && bufferData.length <= buffer.capacity()) {
								try {
									buffer.position(0);
									buffer.put(bufferData, 0, bufferData.length);
									int totlen = bufferData.length;
									if(pendingSeekFlag) {
										// Bit 30 of the length marks the first read after a seek;
										// the flag is then cleared.
										totlen |= 0x40000000;
										pendingSeekFlag = false;
									}
									// A return of -4 from the graph triggers a temporary mute.
									if((size = graph.nioUpdate(graphPointer, streamType, streamPosition, totlen, source.getSourceTime())) == -4) graph.muteTemporarily(-4);
								} catch(Exception e) { e.printStackTrace(); }
								if(sink != null) {try { sink.sampleReceived(new JSampleBuffer(mediaType, bufferData)); } catch(Exception e) { } }
							}
						} else {
							int minTime = source.getMinBufferTime();
							// During a seek, delivery sleeps one frameDelay and sends nothing.
							if(seeking) {
								try { Thread.currentThread(); Thread.sleep(frameDelay); } catch(Exception e) { }
								break;
							}
							
							if(streamType == 2) {
								// Stream type 2 waits at most 20 × 2 ms for a sample.
								while(sampleQueue.size() == 0 && retryCount++ < 20) {
									try { Thread.currentThread(); Thread.sleep(2); } catch(Exception e) { }
								}
								retryCount = 0;
							} else {
								// Below half the minimum buffer time (e.g. 800 ms against 2000),
								// delivery returns after one frameDelay; minimums above 1000 ms
								// also pause the graph.
								if(!graph.isEndOfStream() && getBufferedTime() < minTime >> 1) {
									if(minTime > 1000) graph.pausePlayback(false);
									try { Thread.currentThread(); Thread.sleep(frameDelay); } catch(Exception e) { }
									return;
								} else if(sampleQueue.size() == 0) {
									// When the last sequence number is known, an empty queue
									// signals end of stream.
									if(lastSequenceNumber > 0) graph.nioUpdate(graphPointer, streamType, streamPosition, Integer.MIN_VALUE, -1);
									else {
										if(source.getMinBufferTime() < 200) {
											while(sampleQueue.size() == 0 && retryCount++ < 20) {
												try { Thread.currentThread(); Thread.sleep(2); } catch(Exception e) { }
											}
											retryCount = 0;
										} else {
											try { Thread.currentThread(); Thread.sleep(frameDelay); } catch(Exception e) { }
										}
										
										// Re-sends the stored keyframe one frame time past the
										// graph's source time hint.
										if(resendKeyFrame) {
											buffer.position(0);
											buffer.put(keyFrame.getSample(), 0, keyFrame.getSampleLength());
											graph.nioUpdate(graphPointer, streamType, streamPosition, (int)keyFrame.getSampleLength() | keyFrame.getSampleFlags() << 24, graph.getSourceTimeHint()+mediaType.getFrameTime());
											DSJUtils.logln(5, "resent keyframe");
										}
									}
								}
							}
						
							if(sampleQueue.size() == 0) return;
	
							JSampleBuffer s = (JSampleBuffer)sampleQueue.get(0);
							int sampleTime = s.getSampleTime();
							
							
							if(streamType == 1) {
								// Audio publishes its head time for the video stream; a -2 hint
								// means video was flushed, so the sample stays queued.
								graph.setRequestedTime(sampleTime);
								currentTime = Math.max(sampleTime, graph.getSourceTimeHint());
								if(graph.getSourceTimeHint() == -2) {
									try { Thread.currentThread(); Thread.sleep(frameDelay); } catch(Exception e) { }
									return;
								}
									
								// With a hint of 1000 and sample time 1400, the 400 ms lead
								// exceeds 300 and delivery sleeps one frameDelay, then still
								// sends.
								if(graph.getSourceTimeHint() > 0 && sampleTime-graph.getSourceTimeHint() > jitterThreshold) {
									try { Thread.currentThread(); Thread.sleep(frameDelay); } catch(Exception e) { }
								}
							} else {
								// Video publishes its head time as the hint audio compares
								// against.
								graph.setSourceTimeHint(sampleTime);
								currentTime = Math.max(sampleTime, graph.getRequestedTime());
								if(graph.getRequestedTime() == -2) {
									try { Thread.currentThread(); Thread.sleep(frameDelay); } catch(Exception e) { }
									return;
								}
							}
							// The sample leaves the queue here; if it is too large for the buffer,
							// it is dropped by the next check.
							sampleQueue.remove(0);
								
							bufferData = s.getSample();							
							if(bufferData == null || s.getSampleLength() > buffer.capacity()) return;

							
							if(pendingSeekFlag) {
								DSJUtils.logln(5, streamType + " - setting seek flag, last time " + s.getSampleTime());
								// Flag 0x40 tells the graph this is the first sample after a seek.
								s.setSampleFlags(s.getSampleFlags() | 0x40);
							}
							buffer.position(0);
							buffer.put(bufferData, 0, s.getSampleLength());

							// Event 3 is raised once, when the sample carrying the last sequence
							// number is delivered.
							if(lastSequenceNumber > 0 && s.getSequenceNumber() == lastSequenceNumber && !lastSampleReached) {
								graph.handleEvent(filterPointer, 3);
								lastSampleReached = true;
							}
							// Keyframes without flag 0x20 trigger a native callback with their
							// time.
							if(nativeCallbackEnabled && (s.getSampleFlags() & 1) != 0 && (s.getSampleFlags() & 0x20) == 0) {
								try { graph.nativeCallback(new int[] {0, 19, sampleTime}); } catch (Exception e) { e.printStackTrace(); }
							}
							
							// Flags go in the top byte and length in the rest, as in the initial
							// send; pendingSeekFlag is cleared only after this call.
							if((size = graph.nioUpdate(graphPointer, streamType, streamPosition, (int)s.getSampleFlags() << 24 | (int)s.getSampleLength(), sampleTime)) == -4) graph.muteTemporarily(-4);
							pendingSeekFlag = false;
							
							// Keyframes on stream type 0 are copied for later resending.
							if(resendKeyFrame && streamType == 0 && (s.getSampleFlags() & 1) != 0) keyFrame = s.copy();
						}
					} else { 
						// A graph that is not running or not started makes the caller sleep one
						// frameDelay.
						try { Thread.currentThread(); Thread.sleep(frameDelay); } catch(Exception e) {
							e.printStackTrace();
						}
					}
				} break;
			}
		} catch(Exception e) {
			// Any failure ends the event; a missing graph is fetched again for the next one.
			if(graph == null) try { graph = (DSGraph)DSEnvironment.getGraph(graphPointer); } catch(Exception ee) {System.err.println(ee.toString());}
		}
	}

	/**
	 * Reads the graph field for the restart thread in propertyChange.
	 */
	static DSGraph getGraphOf(CompressedJavaSource jsf) {
		return jsf.graph;
	}
}

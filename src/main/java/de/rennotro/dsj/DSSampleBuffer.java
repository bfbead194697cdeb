/*
 * Receives media samples from a native filter graph through a direct ByteBuffer and exposes the
 * latest one with its time, length and flags. read gets a timestamp and a packed length-and-flags
 * word, then copies that many bytes from the start of the direct buffer into sample. It skips the
 * copy when NO_DATA_COPY or DIRECT_ACCESS is set, and may hold samples that share a timestamp in
 * backBuffer. For sinkMode 2, applyTransform writes the transformer's edited bytes back into the
 * direct buffer.
 */
package de.rennotro.dsj;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;


public class DSSampleBuffer extends SampleBuffer {
	private DSFiltergraph graph;
	private ByteBuffer directBuffer;
	private boolean sameTime;
	/**
	 * When true, read drops any later sample whose timestamp repeats the previous one.
	 */
	private boolean collectEqual = true;
	/**
	 * When true, samples with a repeated timestamp are delivered one at a time instead of being
	 * gathered in backBuffer.
	 */
	private boolean ignoreEqual;
	private int bufferSize;
	private int sampleLength, sampleTime;
	private int startTime = -1;
	private int readLength = -1;
	/**
	 * Bytes held in backBuffer that have not been delivered yet.
	 */
	private int pendingBytes;
	private int sinkMode;
	private int flags;
		
	private long graphId, sampleId, filterId;
	private DSFilter sampleFilter;
	private byte[] backBuffer;
	private Object transformer; 
	private SampleLock bufferLock;
	
	public static final int IGNORE_EQUAL_TIMES = 4;
	public static final int COLLECT_EQUAL_TIMES = 8;
	
	public static final int DIRECT_ACCESS = 0x0010; 
	public static final int THREAD_DS = 0x0020;
	public static final int THREAD_SWING = 0x0040;
	public static final int NO_DATA_COPY = 0x0200;
	
	
	DSSampleBuffer(long graphId, long filterId, long sampleId, int size, int flags, int sinkMode) {
		super();
		graph = DSEnvironment.getGraph(graphId);
		this.graphId = graphId;
		this.filterId = filterId;
		this.sampleId = sampleId;
		this.bufferSize = size;
		this.flags = flags;
		if ((this.flags & DIRECT_ACCESS) != 0) bufferLock = new SampleLock();
		
		ignoreEqual = (this.flags & IGNORE_EQUAL_TIMES) != 0;
		// collectEqual stays true only when neither time flag is set. Flags 0 drop repeats,
		// COLLECT_EQUAL_TIMES gathers them in backBuffer, and IGNORE_EQUAL_TIMES delivers each
		// separately.
		collectEqual = !((this.flags & (COLLECT_EQUAL_TIMES | IGNORE_EQUAL_TIMES)) != 0);
		
		this.sinkMode = sinkMode;
		
		// NO_DATA_COPY skips all buffer allocation; in that mode read returns before touching
		// sample or the direct buffer.
		if ((this.flags & NO_DATA_COPY) != 0) {
			getMediaType();
			return;
		}
		
		// 1 and 2 request default sizes for video and audio
		if (bufferSize < 0) throw new DSJException("can't insert sample access filter", -1); 
		// Example: 640x480 at 24 bits gives 640*480*3 = 921600 bytes. Any size up to 256,
		// including 0, becomes 8192.
		if (bufferSize == 1) bufferSize = (int)(graph.getMediaDimension().getWidth()*graph.getMediaDimension().getHeight()*(graph.getBitDepth() / 8));
		else if (bufferSize == 2) bufferSize = 44100;
		if (bufferSize <= 256) bufferSize = 8192;
		
		// The direct buffer gets twice bufferSize, while sample and backBuffer get bufferSize.
		directBuffer = ByteBuffer.allocateDirect( bufferSize<<1 );
		graph.setCompressedBuffer(this.graphId, sampleId, directBuffer, bufferSize, sinkMode);
		sample = new byte[bufferSize];
		this.backBuffer = new byte[bufferSize];
	
		// Media type errors are swallowed, so mediaType may stay null. The subtype checks override
		// the equal-time settings chosen from the flags.
		try {
			getMediaType();
			if (mediaType.getSubType() == 125) {
				collectEqual =  true;
			}
			if (mediaType.getSubType() == -1926246133 || mediaType.getSubType() == -1979357524) {
				collectEqual = false;
				ignoreEqual = true;
			}
		} catch(Exception e) {}
	}
	
	DSSampleBuffer(long graphId, ByteBuffer extBuffer, long sampleId, long filterId, int size, int flags) {
		super();

		graph = DSEnvironment.getGraph(graphId);
		this.graphId = graphId;
		this.filterId = filterId;
		this.bufferSize = size;
		this.flags = flags;
		// Always adds THREAD_DS and uses sinkMode 1, which getFilter maps to dsj_Dump. This
		// constructor never creates a bufferLock.
		this.flags |= THREAD_DS;
		
		sinkMode = 1;
		
		if (bufferSize < 0) throw new DSJException("can't intercept stream "+this.bufferSize, -1);
		this.directBuffer = extBuffer;
		this.sampleId = sampleId;
	
		sample = new byte[bufferSize];
		this.backBuffer = new byte[bufferSize];
		
		try {
			getMediaType();
			if (mediaType.getSubType() == 125) {
				collectEqual =  true;
			} 
		} catch(Exception e) {}
	}
	
	public DSMediaType getMediaType() {
		// A null result is not cached, so later calls repeat the lookup.
		if (mediaType == null) {
			mediaType = resolveMediaType(); 
		}
		return mediaType;
	}
	
	private DSMediaType resolveMediaType() {
		sampleFilter = graph.getOrFindFilter(filterId);
		if (sampleFilter == null) {
			DSJUtils.logln(2, "saf is null");
			return null;
		}
		DSFilter.DSPin pin = sampleFilter.getPin(1, 0);
		return pin.getConnectionMediaType();
	}
	
	final void setTransformer(Object trans) { transformer = trans; }
	
	public byte[] getSample() {
		// Only plain copying mode exposes the array; otherwise callers get null.
		return (flags & (NO_DATA_COPY | DIRECT_ACCESS)) == 0 ? sample : null;
	}
	
	public int getSampleLength() { 
		// A positive callbackLength overrides the length read from the stream.
		if (sampleLength >= 0) return callbackLength > 0 ? callbackLength : sampleLength; 
		return bufferSize;
	}
	
	long getID() { return sampleId;	}
	
	public long getFilterID() { return filterId; } 
	
	public int getSampleTime() { return sampleTime; }
	
	public DSFilter getFilter() {
		if (sinkMode == 2) return graph.findFilterByName("dsj_TransInPlace_"+getID());
		if (sinkMode == 1) return graph.findFilterByName("dsj_Dump");
		return graph.findFilterByName("dsj_SampleAccessFilter_"+getID());
	}
	
	int getFlags() {
		return flags;
	}
	
	public JSampleBuffer persist() {
		if ((flags & (NO_DATA_COPY |  DIRECT_ACCESS)) != 0) return null;
		JSampleBuffer sb = new JSampleBuffer(sample, 0, sampleLength, sampleTime, readCount, -1, sampleFlags);
		sb.setMediaType(getMediaType());; 
		return sb;
	}
	
	public ByteBuffer getByteBuffer() {
		if ((flags & DIRECT_ACCESS) == 0) throw new DSJException("SampleAccessFilter not set up with DIRECT_ACCESS flag", -4);
		return directBuffer;
	}
	
	public void lock(boolean b) {
		try {
			// With b true the lock is taken and then released, each with limit 15 and error -500
			// on failure; with b false nothing runs. A missing bufferLock raises
			// NullPointerException, which creates one without retrying.
			if (b && !bufferLock.tryLock(15)) throw new DSJException("can't lock buffer", -500);
			if (b && !bufferLock.tryUnlock(15)) throw new DSJException("can't unlock buffer", -500);
		} catch (InterruptedException e) { 
			
		} catch(NullPointerException e) {
			bufferLock = new SampleLock();
		}
	}
	
	final void applyTransform() throws DSJException {
		if (sinkMode != 2 || transformer == null) return;
		
		JTransInPlaceFilter trans = (JTransInPlaceFilter)transformer;
		int[] result = trans.transform(this);		
		if (result == null) return;
		
		// result[0] is the start offset and result[1] the end offset. For example, {100, 400}
		// passes when capacity exceeds 500 and copies bytes 100..399 of sample to the same
		// offsets.
		if (result[0] < 0 || result[0]+result[1] >= directBuffer.capacity() || result[1]-result[0] < 0) throw new DSJException("transform - invalid parameter", -39);
		directBuffer.position(result[0]);
		directBuffer.put(sample, result[0], result[1]-result[0]);
		// callbackLength is reset to -1 after reporting, so callbackDone fires once per callback.
		if (callbackLength < 0) return;
		graph.callbackDone(graphId, 820, (int)getID(), getSampleLength());
		callbackLength = -1;
		return;
	}
	
	final void resize(int i) {
		DSMediaType mt = resolveMediaType();
		// The cached media type is replaced when compare reports a difference.
		if (!mt.compare(this.mediaType, 0)) mediaType = mt;
		graph.fireEventObject("DSSampleBuffer - size changed", 52, 0);
		bufferSize = i;
		sample = new byte[bufferSize];
		this.backBuffer = new byte[bufferSize];
		DSJUtils.logln(1, "DSSampleBuffer, size changed: "+bufferSize+"\nmediaType:\n"+mediaType);
	}
	
	synchronized boolean read(int sampleTimeIn, int value) {
		// The first timestamp seen becomes startTime, and any sample carrying it reports time 0.
		if (this.startTime < 0) this.startTime = sampleTimeIn;
		if (sampleTimeIn == this.startTime) sampleTimeIn = 0;
		
		if ((flags & (NO_DATA_COPY | DIRECT_ACCESS)) != 0) {
			this.sampleLength = value & 0x00ffffff;
			sampleTime = sampleTimeIn;
			
			if ((flags & DIRECT_ACCESS) != 0) {
				try {
					lock(false);
				} catch(Exception e) { }
			}
			return true;
		}
		
		// Time 0 never counts as a repeat because of the > 0 test.
		if ((sampleTimeIn > 0 && sampleTimeIn == srcTime)) {
			if (collectEqual) return false;
		}
		
		sameTime = (sampleTimeIn > 0 && sampleTimeIn == srcTime);
		readCount++;
		// The low 24 bits give the length and bits 24–29 the sample flags: 0x05001000 gives 4096
		// bytes and flags 5.
		readLength = value & 0x00ffffff;
		sampleFlags = (value >> 24) & 0x3f;
		
		
		// Flag 0x100 counts the sample and records its length but copies nothing.
		if ((flags & 0x100) != 0) return true;
		
		if (readLength > sample.length) {
			graph.fireEventObject("DSSampleBuffer - size mismatch - read "+readLength+" bytes, buffer length is: "+sample.length, 12, 2);
			sample = new byte[readLength];
			// backBuffer grows with copyOf, so bytes pending in it survive; sample is simply
			// replaced.
			if (readLength > backBuffer.length) backBuffer = Arrays.copyOf(backBuffer, readLength);
		}
		
		try {
				directBuffer.position(0);
				// samples sharing a timestamp are collected in the back buffer
				if (sameTime && ignoreEqual == false) {
					directBuffer.get(backBuffer, pendingBytes, readLength);
					pendingBytes += readLength;
					return false;
				}
				
				// Example with times 10, 20, 20, 30: 10 and the first 20 are delivered directly,
				// and the second 20 goes into backBuffer. At 30 the held sample is delivered with
				// time 20, while the 30 bytes wait in backBuffer for the next call.
				if (pendingBytes > 0) {
					System.arraycopy(backBuffer, 0, sample, 0, pendingBytes);
					sampleLength = pendingBytes;
					sampleTime = srcTime;
					srcTime = sampleTimeIn;
					pendingBytes = 0;
					directBuffer.get(backBuffer, 0, readLength);
					pendingBytes += readLength;
					return true;
				}
				
				sampleLength = readLength;
				sampleTime = sampleTimeIn;
				srcTime = sampleTimeIn;
				
				directBuffer.get(sample, 0, readLength);
				return true;

		} catch (BufferUnderflowException b) {
			System.err.println("DSSampleBuffer - BufferUnderflow...");
			if (bufferSize == 0) {
				sample = new byte[readLength];
				backBuffer = new byte[readLength];
			}
		} catch (BufferOverflowException b) {
			System.err.println("DSSampleBuffer - BufferOverflow...");
			if (bufferSize == 0) {
				sample = new byte[readLength];
				backBuffer = new byte[readLength];
			}
		
		} catch(ArrayIndexOutOfBoundsException e) {
			sample = new byte[readLength];
			backBuffer = new byte[readLength];
		} catch(IndexOutOfBoundsException e) {
			if (getMediaType().getMajorType() == 0) {
				pendingBytes = 0;
				ignoreEqual = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			DSJUtils.logln("DSSampleBuffer: "+e.toString());
		}
		return false;
	}

}

package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * JSampleBuffer as the sources fill it and CompressedJavaSource and the sinks read it back
 * through the SampleBuffer getters; DSSampleBuffer as an intercepted stream fills it.
 */
class SampleBufferTest
{
	@Test
	void sourceSampleKeepsDataTimingAndSequence()
	{
		byte[] data = {0, 1, 2, 3, 4, 5, 6, 7};
		// MKVSource style: offset and end index of the frame in a larger buffer
		SampleBuffer sb = new JSampleBuffer(data, 2, 6, 40, 7, 33, 1);
		assertArrayEquals(new byte[] {2, 3, 4, 5}, sb.getSample());
		assertEquals(4, sb.getSampleLength());
		assertEquals(40, sb.getSampleTime());
		assertEquals(7, sb.getSequenceNumber());
		assertEquals(33, sb.getDeltaTime());
		assertEquals(1, sb.getSampleFlags());

		// RTMPSink rewrites the delta of a queued sample
		sb.setDeltaTime(120);
		assertEquals(120, sb.getDeltaTime());

		JSampleBuffer jsb = (JSampleBuffer)sb;
		// A negative time leaves the stored time unchanged.
		jsb.setSampleTime(-1);
		assertEquals(40, jsb.getSampleTime(), "negative times are ignored");
		jsb.setSampleTime(80);
		JSampleBuffer copy = jsb.copy();
		// The copy holds its own array, so later writes to the source's bytes do not reach it.
		assertNotSame(jsb.getSample(), copy.getSample());
		assertArrayEquals(jsb.getSample(), copy.getSample());
		assertEquals(80, copy.getSampleTime());
		assertEquals(7, copy.getSequenceNumber());
		assertEquals(120, copy.getDeltaTime());
		assertEquals(1, copy.getSampleFlags());
	}

	@Test
	void sizePastTheArrayEndKeepsOnlyTheBytesThere()
	{
		byte[] data = new byte[200];
		for(int i = 0; i < data.length; i++) data[i] = (byte)(i + 1);
		// offset 100, end index 50 bytes past the array's end
		JSampleBuffer sb = new JSampleBuffer(data, 100, 250, 0, 1, -1, 0);
		assertArrayEquals(java.util.Arrays.copyOfRange(data, 100, 200), sb.getSample());
	}

	@Test
	void endMarkerHasNoDataButItsSequenceNumber()
	{
		// the last-sample marker the container sources send (flag 0x80)
		SampleBuffer marker = new JSampleBuffer(new byte[1], -1, -1, 1010, 42, -1, 128);
		assertEquals(0, marker.getSampleLength());
		assertEquals(42, marker.getSequenceNumber());
		assertEquals(128, marker.getSampleFlags() & 0x80);
	}

	@Test
	void largeSampleGoesThroughTempFile()
	{
		byte[] data = new byte[200 * 1024];
		for(int i = 0; i < data.length; i++) data[i] = (byte)(i * 31);
		JSampleBuffer sb = new JSampleBuffer(data, 0, data.length, 500, 3, -1, 1);
		// CompressedJavaSource asks for the length before it fetches the sample
		assertEquals(data.length, sb.getSampleLength());
		assertArrayEquals(data, sb.getSample());
		assertArrayEquals(data, sb.copy().getSample());
	}

	@Test
	void copyOfTempFileSampleHoldsItsBytes()
	{
		byte[] data = new byte[200 * 1024];
		for(int i = 0; i < data.length; i++) data[i] = (byte)(i * 7);
		// copied as RTPChannel does, without reading the sample first
		JSampleBuffer copy = new JSampleBuffer(data, 0, data.length, 500, 3, -1, 1).copy();
		assertArrayEquals(data, copy.getSample());
	}

	@Test
	void interceptedSamplesAreCopiedFromDirectBufferAndPersisted()
	{
		ByteBuffer direct = ByteBuffer.allocateDirect(64);
		// intercept mode (DSBDAGraph.interceptTransportStream); no graph is registered here
		DSSampleBuffer dsb = new DSSampleBuffer(-1, direct, 5, 6, 64, 0);
		// what the graph resolves from the filter's connection
		DSMediaType mt = new DSMediaType(0, -1, -1);
		dsb.mediaType = mt;

		direct.put(0, new byte[] {1, 2, 3, 4});
		// low 24 bits length, bits 24..29 sample flags
		assertTrue(dsb.read(1000, 4 | 1 << 24));
		assertEquals(0, dsb.getSampleTime(), "the first time is the origin");
		assertEquals(4, dsb.getSampleLength());
		// persist copies the bytes out of the direct buffer, so the following reads leave first
		// unchanged.
		JSampleBuffer first = dsb.persist();
		assertArrayEquals(new byte[] {1, 2, 3, 4}, first.getSample());
		assertEquals(1, first.getSequenceNumber());
		assertEquals(1, first.getSampleFlags());
		assertSame(mt, first.getMediaType());

		direct.put(0, new byte[] {5, 6, 7});
		// A new time is delivered. Length 3 carries no flag bits, so the flags read 0.
		assertTrue(dsb.read(1040, 3));
		direct.put(0, new byte[] {8, 9});
		// The rejected read changes neither the delivered bytes nor the count: persist still gives
		// {5, 6, 7} with sequence 2.
		assertFalse(dsb.read(1040, 2), "a repeated time is not delivered");
		JSampleBuffer second = dsb.persist();
		assertArrayEquals(new byte[] {5, 6, 7}, second.getSample());
		assertEquals(1040, second.getSampleTime());
		assertEquals(2, second.getSequenceNumber());
		assertEquals(0, second.getSampleFlags());
	}
}

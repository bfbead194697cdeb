package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/**
 * DSMediaType as the pin and connection queries fill it: native format blocks (the Windows
 * VIDEOINFOHEADER, VIDEOINFOHEADER2, MPEG2VIDEOINFO and WAVEFORMATEX layouts, little-endian) are
 * parsed into the type's properties, and audio caps strings into audio types.
 */
class DSMediaTypeTest
{
	private static ByteBuffer le(int size)
	{
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	void videoInfoBlockGivesSizeDepthAndFrameRate()
	{
		// VIDEOINFOHEADER (88 bytes) followed by 8 bytes of palette data
		ByteBuffer b = le(96);
		b.putInt(32, 4000000);			// dwBitRate
		b.putInt(36, 3);				// dwBitErrorRate
		b.putLong(40, 333667);			// AvgTimePerFrame, 100 ns units (29.97 fps)
		b.putInt(48, 40);				// biSize
		b.putInt(52, 320);				// biWidth
		b.putInt(56, 240);				// biHeight
		b.putShort(62, (short)24);		// biBitCount
		for(int i = 88; i < 96; i++) b.put(i, (byte)i);

		DSMediaType mt = new DSMediaType(DSMediaType.MT_VIDEO, DSMediaType.VST_RGB24, DSMediaType.VIDEO_INFO);
		mt.parseFormatBlock(b.array());

		assertEquals(DSMediaType.VST_RGB24, mt.getSubType());
		assertEquals("RGB24", mt.getSubTypeString());
		assertEquals(320, mt.getWidth());
		assertEquals(240, mt.getHeight());
		assertEquals(24, mt.getBitDepth());
		assertEquals(4000000, mt.getBitRate());
		assertEquals(3, mt.getExtendedField(DSMediaType.VX_BIT_ERROR_RATE));
		assertEquals(33, mt.getFrameTime());
		assertEquals(29.97f, mt.getFrameRate(), 0.01f);
		// the data after the header is kept behind 16 zero bytes
		byte[] kept = mt.getFormatBlock();
		assertEquals(24, kept.length);
		assertEquals(0, kept[15]);
		assertEquals(88, kept[16]);
		assertEquals(95, kept[23]);
	}

	@Test
	void videoInfoBlockWithoutTimePerFrameKeepsRateUnset()
	{
		for(int format : new int[] {DSMediaType.VIDEO_INFO, DSMediaType.VIDEO_INFO2, DSMediaType.MPEG2_VIDEO_INFO}) {
			DSMediaType mt = new DSMediaType(DSMediaType.MT_VIDEO, DSMediaType.VST_RGB24, format);
			mt.parseFormatBlock(new byte[132]);	// AvgTimePerFrame 0, as for variable rate streams
			assertEquals(25f, mt.getFrameRate());
			assertEquals(40, mt.toIntArray()[6]);
		}
	}

	@Test
	void videoInfo2BlockTakesSmallTimeValuesAsFramesPerSecond()
	{
		ByteBuffer b = le(112);
		b.putLong(40, 30);				// a frame rate where the time should be
		b.putInt(48, 0x31);				// dwInterlaceFlags
		b.putInt(56, 16);				// dwPictAspectRatioX
		b.putInt(60, 9);				// dwPictAspectRatioY
		b.putInt(76, 1920);				// biWidth
		b.putInt(80, 1080);				// biHeight
		b.putShort(86, (short)32);		// biBitCount

		DSMediaType mt = new DSMediaType(DSMediaType.MT_VIDEO, DSMediaType.VST_RGB32, DSMediaType.VIDEO_INFO2);
		mt.parseFormatBlock(b.array());

		assertEquals(1920, mt.getWidth());
		assertEquals(1080, mt.getHeight());
		assertEquals(32, mt.getBitDepth());
		assertEquals(33, mt.getFrameTime());
		assertEquals(30f, mt.getFrameRate(), 0.01f);
		assertEquals(0x31, mt.getExtendedField(DSMediaType.VX_INTERLACE));
		assertEquals(16, mt.getExtendedField(DSMediaType.VX_ASPECT_X));
		assertEquals(9, mt.getExtendedField(DSMediaType.VX_ASPECT_Y));
		// no data follows the header, so no format block is kept
		assertEquals(0, mt.getFormatBlockSize());
	}

	@Test
	void mpeg2VideoInfoKeepsSequenceHeaderAndPacksInterlaceForTheNativeSide()
	{
		byte[] seq = {0, 0, 1, (byte)0xB3, 0x2D, 0x02, 0x40, 0x33, (byte)0xFF, (byte)0xFF, (byte)0xE0, 0x18};
		ByteBuffer b = le(132 + seq.length);
		b.putLong(40, 400000);			// 25 fps
		b.putInt(48, 3);				// dwInterlaceFlags
		b.putInt(76, 720);				// biWidth
		b.putInt(80, 576);				// biHeight
		b.putInt(116, seq.length);		// cbSequenceHeader
		b.putInt(120, 4);				// dwProfile (main)
		b.putInt(124, 8);				// dwLevel (main)
		b.position(132);
		b.put(seq);

		DSMediaType mt = new DSMediaType(DSMediaType.MT_VIDEO, DSMediaType.VST_MPEG2_VIDEO, DSMediaType.MPEG2_VIDEO_INFO);
		mt.parseFormatBlock(b.array());

		assertEquals(720, mt.getWidth());
		assertEquals(576, mt.getHeight());
		assertEquals(40, mt.getFrameTime());
		assertEquals(25f, mt.getFrameRate(), 0.001f);
		assertEquals(4, mt.getExtendedField(DSMediaType.VX_PROFILE));
		assertEquals(8, mt.getExtendedField(DSMediaType.VX_LEVEL));

		byte[] kept = mt.getFormatBlock();
		assertEquals(16 + seq.length, kept.length);
		for(int i = 0; i < seq.length; i++) assertEquals(seq[i], kept[16 + i]);

		int[] vals = mt.toIntArray();
		assertArrayEquals(new int[] {DSMediaType.MT_VIDEO, DSMediaType.VST_MPEG2_VIDEO, DSMediaType.MPEG2_VIDEO_INFO, 720, 576}, java.util.Arrays.copyOf(vals, 5));
		assertEquals(40, vals[6]);
		assertEquals(2500, vals[9]);
		assertEquals(kept.length, vals[10]);
		assertEquals(3 << 4, vals[11]);
	}

	@Test
	void waveFormatGivesChannelsRateAndKeepsTheExtraData()
	{
		// WAVEFORMATEX of AAC, 2 bytes of decoder config behind the 18 byte header
		ByteBuffer b = le(20);
		b.putShort(0, (short)0xFF);		// wFormatTag
		b.putShort(2, (short)2);		// nChannels
		b.putInt(4, 44100);				// nSamplesPerSec
		b.putInt(8, 16000);				// nAvgBytesPerSec
		b.putShort(12, (short)1);		// nBlockAlign
		b.putShort(14, (short)16);		// wBitsPerSample
		b.putShort(16, (short)2);		// cbSize
		b.put(18, (byte)0x12);
		b.put(19, (byte)0x10);

		DSMediaType mt = new DSMediaType(DSMediaType.MT_AUDIO, DSMediaType.AST_AAC, DSMediaType.WAVEFORMAT);
		mt.parseFormatBlock(b.array());

		assertEquals(2, mt.getNumChannels());
		assertEquals(44100, mt.getSampleRate());
		assertEquals(128000, mt.getBitRate());
		assertEquals(16, mt.getBitDepth());
		assertEquals(0xFF, mt.getExtendedField(DSMediaType.AX_FORMAT_TAG));
		assertEquals(1, mt.getExtendedField(DSMediaType.AX_BLOCK_ALIGN));
		assertArrayEquals(new byte[] {0x12, 0x10}, mt.getFormatBlock());
	}

	@Test
	void waveFormatExtensibleFields()
	{
		// WAVEFORMATEXTENSIBLE, 5.1 PCM with 20 valid bits in 24 bit samples
		ByteBuffer b = le(40);
		b.putShort(0, (short)0xFFFE);
		b.putShort(2, (short)6);
		b.putInt(4, 48000);
		b.putInt(8, 48000 * 18);
		b.putShort(12, (short)18);
		b.putShort(14, (short)24);
		b.putShort(16, (short)22);		// cbSize
		b.putShort(18, (short)20);		// wValidBitsPerSample
		b.putInt(20, 0x3F);				// dwChannelMask
		b.putInt(24, 1);				// SubFormat {00000001-0000-0010-8000-00aa00389b71}: PCM
		b.putShort(28, (short)0);
		b.putShort(30, (short)0x10);

		DSMediaType mt = new DSMediaType(DSMediaType.MT_AUDIO, DSMediaType.AST_PCM, DSMediaType.WAVEFORMAT);
		mt.parseFormatBlock(b.array());

		assertEquals(6, mt.getNumChannels());
		assertEquals(48000, mt.getSampleRate());
		assertEquals(24, mt.getBitDepth());
		assertEquals(0x3F, mt.getExtendedField(DSMediaType.AX_CH_MASK));
		assertEquals(1, mt.getExtendedField(DSMediaType.AX_SUBFORMAT));
		assertEquals(20, mt.getExtendedField(DSMediaType.AX_VBPS));
		assertEquals(22, mt.getFormatBlockSize());
	}

	@Test
	void audioCapsStringBecomesAudioType()
	{
		// the form of the encoder caps that DSEnvironment.getAudioEncoderMediaTypes reads
		DSMediaType mt = DSMediaType.parseMediaType("44100 Hz, 16 bits, 2 ch, stereo, 128000 bps");

		DSMediaType expected = new DSMediaType(DSMediaType.MT_AUDIO, 0, 0);
		expected.configureAudioType(44100, 16, 2, 128000);
		assertTrue(mt.compare(expected, 0), mt.toString());
		assertEquals("Audio", mt.getMajorTypeString());

		// entries without a leading number are skipped, the rest still counts
		DSMediaType partial = DSMediaType.parseMediaType("hz, 48000 hz, x bits");
		assertEquals(48000, partial.getSampleRate());
		assertEquals(0, partial.getBitDepth());
	}
}

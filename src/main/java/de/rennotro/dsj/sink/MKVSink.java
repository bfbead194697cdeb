/*
 * Each sample is mapped to a track, has its framing adjusted and is wrapped as a SimpleBlock in an
 * in-memory cluster. The cluster goes to the stream only when the next cluster starts or on close.
 * Until every track has sent its first sample, those first samples are kept so the track entries
 * can build codec private data. headerWritten, cluster and clusterTime are shared by
 * sampleReceived and close, which are synchronized. close must be called, or the last cluster is
 * never written.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes the samples it receives as a Matroska stream to an OutputStream (created through
 * JSink.create with type MKV). One track per given media type; a sample goes to the track whose
 * media type it carries (the same instance, else the first of its major type). Times are in ms.
 * The header is written once every track has given its first sample (or a cluster has to be
 * written), so an H.264 or AAC track without a format block takes its decoder configuration from
 * its first sample; start-code framed H.264 is rewritten to 4-byte length prefixes. Clusters are
 * written whole, the segment has unknown size.
 */
public class MKVSink extends JSink {

	/**
	 * A block's time relative to its cluster is written in 16 bits, so clusters span at most 5000
	 * ms, well inside that range, or about 1 MiB of buffered blocks.
	 */
	private static final int CLUSTER_SPAN = 5000, CLUSTER_BYTES = 1 << 20;

	private OutputStream out;
	private DSMediaType[] types;
	private byte[][] firstSamples;
	private boolean headerWritten;
	private ByteArrayOutputStream cluster = new ByteArrayOutputStream();
	/**
	 * -1 means no cluster has been started yet.
	 */
	private int clusterTime = -1;

	MKVSink(DSFiltergraph graph, OutputStream out, DSMediaType[] types, int flags) throws Exception {
		super(MKV, graph, flags);
		this.out = out;
		this.types = types;
		this.firstSamples = new byte[types.length][];
		streamCount = types.length;
	}

	/**
	 * Null media types go to track 0, and a result of -1 drops the sample. Example: with types
	 * {video, audio}, an audio sample carrying another DSMediaType instance matches no instance
	 * but gets track 1 by major type.
	 */
	private int trackFor(DSMediaType mt) {
		if (mt == null) return 0;
		for (int i = 0; i < types.length; i++)
			if (types[i] == mt) return i;
		for (int i = 0; i < types.length; i++)
			if (types[i].getMajorType() == mt.getMajorType()) return i;
		return -1;
	}

	public synchronized void sampleReceived(SampleBuffer buffer) {
		if (out == null) return;
		try {
			int track = trackFor(buffer.getMediaType());
			if (track < 0 || buffer.getSampleLength() <= 0) return;
			byte[] data = buffer.getSample();
			int len = buffer.getSampleLength();
			if (!headerWritten) {
				// Only the first len bytes are copied, because the buffer's array can be longer
				// than the sample.
				if (firstSamples[track] == null) firstSamples[track] = Arrays.copyOf(data, len);
				// The header follows the last missing first sample. If a track never delivers one,
				// flushCluster or close writes the header without that track's sample.
				if (!Arrays.asList(firstSamples).contains(null)) writeHeader();
			}
			DSMediaType mt = types[track];
			// Matches a leading 3-byte (00 00 01) or 4-byte (00 00 00 01) start code.
			if (isAvc(mt) && len > 4 && data[0] == 0 && data[1] == 0 && (data[2] == 1 || (data[2] == 0 && data[3] == 1))) {
				data = toLengthPrefixed(data, len);
				len = data.length;
			} else if (codecId(mt).equals("A_AAC") && len > 7 && (data[0] & 0xff) == 0xff && (data[1] & 0xf0) == 0xf0) {
				// ADTS protection_absent is the low bit of byte 1; when it is 0, a 2-byte CRC
				// follows the 7 header bytes.
				int head = (data[1] & 1) != 0 ? 7 : 9; // ADTS header, 9 bytes with CRC
				byte[] raw = new byte[len - head];
				System.arraycopy(data, head, raw, 0, raw.length);
				data = raw;
				len = raw.length;
			}
			int time = buffer.getSampleTime();
			// A time going backwards also starts a new cluster, so the relative time is never
			// negative.
			if (clusterTime < 0 || time - clusterTime > CLUSTER_SPAN || time < clusterTime || cluster.size() > CLUSTER_BYTES)
				startCluster(time);
			// SimpleBlock: track number, 16-bit time relative to the cluster, flags (0x80 keyframe)
			boolean key = mt.getMajorType() != DSMediaType.MT_VIDEO || (buffer.getSampleFlags() & 1) != 0;
			ByteArrayOutputStream block = new ByteArrayOutputStream();
			// One-byte EBML track number, which covers track numbers 1 to 127.
			block.write(0x80 | (track + 1));
			// The relative time is written big-endian; write(int) keeps the low 8 bits. Example:
			// time 12345 in a cluster at 10000 gives 2345, bytes 09 29.
			block.write((time - clusterTime) >> 8);
			block.write(time - clusterTime);
			block.write(key ? 0x80 : 0);
			block.write(data, 0, len);
			element(cluster, 0xA3, block.toByteArray());
			if (mt.getMajorType() == DSMediaType.MT_VIDEO) videoFrameCount++;
			else audioFrameCount++;
		} catch (Exception e) {
			DSJUtils.logln(1, "MKVSink - write failed: " + e);
		}
	}

	/**
	 * The Timecode element holds the absolute time; blocks are relative to it.
	 */
	private void startCluster(int time) throws Exception {
		flushCluster();
		clusterTime = time;
		element(cluster, 0xE7, uint(time));
	}

	private void flushCluster() throws Exception {
		if (cluster.size() == 0) return;
		// Keeps the header ahead of the first cluster even when some track has not yet sent a
		// sample.
		if (!headerWritten) writeHeader();
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		element(c, 0x1F43B675, cluster.toByteArray());
		c.writeTo(out);
		out.flush();
		cluster.reset();
	}

	private void writeHeader() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream(), ebml = new ByteArrayOutputStream();
		element(ebml, 0x4286, uint(1));
		element(ebml, 0x42F7, uint(1));
		element(ebml, 0x42F2, uint(4));
		element(ebml, 0x42F3, uint(8));
		element(ebml, 0x4282, "matroska".getBytes(StandardCharsets.US_ASCII));
		element(ebml, 0x4287, uint(2));
		element(ebml, 0x4285, uint(2));
		element(b, 0x1A45DFA3, ebml.toByteArray());
		// Segment of unknown size
		b.write(new byte[] {0x18, 0x53, (byte)0x80, 0x67, 0x01, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF});
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		// A TimecodeScale of 1,000,000 ns makes every block and cluster time count in
		// milliseconds.
		element(info, 0x2AD7B1, uint(1000000));
		element(info, 0x4D80, "dsj MKVSink".getBytes(StandardCharsets.US_ASCII));
		element(info, 0x5741, "dsj MKVSink".getBytes(StandardCharsets.US_ASCII));
		element(b, 0x1549A966, info.toByteArray());
		ByteArrayOutputStream tracks = new ByteArrayOutputStream();
		for (int i = 0; i < types.length; i++)
			element(tracks, 0xAE, trackEntry(i));
		element(b, 0x1654AE6B, tracks.toByteArray());
		b.writeTo(out);
		headerWritten = true;
	}

	private byte[] trackEntry(int i) throws Exception {
		DSMediaType mt = types[i];
		boolean video = mt.getMajorType() == DSMediaType.MT_VIDEO;
		ByteArrayOutputStream t = new ByteArrayOutputStream(), sub = new ByteArrayOutputStream();
		// TrackNumber and TrackUID are both the index plus one, matching the number in each
		// SimpleBlock.
		element(t, 0xD7, uint(i + 1));
		element(t, 0x73C5, uint(i + 1));
		element(t, 0x83, uint(video ? 1 : 2));
		element(t, 0x9C, uint(0));
		String codec = codecId(mt);
		element(t, 0x86, codec.getBytes(StandardCharsets.US_ASCII));
		byte[] priv = null;
		if (isAvc(mt)) {
			priv = CodecConfigBuilder.buildCodecConfig(mt, firstSamples[i]);
		} else if (codec.equals("A_AAC") || codec.equals("A_VORBIS")) {
			// Vorbis never carries an ADTS header, so it depends on the format block.
			priv = mt.getFormatBlockSize() > 0 ? mt.getFormatBlock() : aacConfigFromAdts(firstSamples[i]);
		} else if (codec.equals("V_MS/VFW/FOURCC")) {
			priv = bitmapInfoHeader(mt);
		}
		if (priv != null)
			element(t, 0x63A2, priv);
		if (video) {
			if (mt.getFrameRate() > 0)
				element(t, 0x23E383, uint((long)(1000000000.0 / mt.getFrameRate())));
			element(sub, 0xB0, uint(mt.getWidth()));
			element(sub, 0xBA, uint(Math.abs(mt.getHeight())));
			element(t, 0xE0, sub.toByteArray());
		} else {
			byte[] f = new byte[8];
			DSJUtils.writeDouble(mt.getSampleRate(), f, 0);
			element(sub, 0xB5, f);
			element(sub, 0x9F, uint(Math.max(1, mt.getNumChannels())));
			if (mt.getBitDepth() > 0)
				element(sub, 0x6264, uint(mt.getBitDepth()));
			element(t, 0xE1, sub.toByteArray());
		}
		return t.toByteArray();
	}

	private static boolean isAvc(DSMediaType mt) {
		int st = mt.getSubType();
		return st == 0x8D2D71CB || st == 0x31435641 || st == 0x31637661 || st == 0x34363248 || st == 0x34363268;
	}

	private static String codecId(DSMediaType mt) {
		int st = mt.getSubType();
		if (mt.getMajorType() == DSMediaType.MT_VIDEO) {
			if (isAvc(mt)) return "V_MPEG4/ISO/AVC";
			if (st == DSMediaType.VST_MPEG2_VIDEO) return "V_MPEG2";
			if (st == DSMediaType.VST_MPEG1) return "V_MPEG1";
			if (st == DSMediaType.VST_MP4V || st == DSJUtils.subTypeFromFCC("MP4V") || st == DSJUtils.subTypeFromFCC("XVID")
					|| st == DSJUtils.subTypeFromFCC("DIVX") || st == DSJUtils.subTypeFromFCC("FMP4")) return "V_MPEG4/ISO/ASP";
			if (st == DSJUtils.subTypeFromFCC("MJPG")) return "V_MJPEG";
			if (st == DSMediaType.VST_VP8) return "V_VP8";
			return "V_MS/VFW/FOURCC";
		}
		switch (st) {
			case DSMediaType.AST_MP3: return "A_MPEG/L3";
			case DSMediaType.AST_MPEG1_AUDIO_PAYLOAD: case DSMediaType.AST_MPEG1Packet: case DSMediaType.AST_MPEG1Payload:
			case DSMediaType.AST_MPEG2_AUDIO: case DSMediaType.AST_WF_MPEG1: case DSMediaType.AST_MP2A: return "A_MPEG/L2";
			case DSMediaType.AST_AAC: case DSMediaType.AST_MP4A: return "A_AAC";
			case DSMediaType.AST_AC3: case DSMediaType.AST_DOLBY_AC3: return "A_AC3";
			case DSMediaType.AST_VORBIS: return "A_VORBIS";
			case DSMediaType.AST_IEEE_FLOAT: return "A_PCM/FLOAT/IEEE";
			default: return "A_PCM/INT/LIT";
		}
	}

	/**
	 * AudioSpecificConfig (profile, rate index, channels) from an ADTS header, or null.
	 */
	private static byte[] aacConfigFromAdts(byte[] s) {
		if (s == null || s.length < 7 || (s[0] & 0xff) != 0xff || (s[1] & 0xf0) != 0xf0) return null;
		// The ADTS profile plus one gives the audio object type, and the 3-bit channel
		// configuration spans bytes 2 and 3. Example: bytes 0x50, 0x80 give type 2, rate index 4
		// and 2 channels, encoded as 12 10.
		int profile = ((s[2] >> 6) & 3) + 1, rate = (s[2] >> 2) & 0xf, ch = ((s[2] & 1) << 2) | ((s[3] >> 6) & 3);
		return new byte[] {(byte)((profile << 3) | (rate >> 1)), (byte)(((rate & 1) << 7) | (ch << 3))};
	}

	/**
	 * A little-endian 40-byte header with size, width, positive height, planes 1 at 12, the low
	 * byte of the bit count at 14 and the subtype as compression at 16. All other fields stay
	 * zero.
	 */
	private static byte[] bitmapInfoHeader(DSMediaType mt) {
		byte[] b = new byte[40];
		int[] v = {40, mt.getWidth(), Math.abs(mt.getHeight())};
		for (int k = 0; k < 3; k++)
			for (int j = 0; j < 4; j++) b[4 * k + j] = (byte)(v[k] >> (8 * j));
		b[12] = 1;
		b[14] = (byte)Math.max(mt.getBitDepth(), 0);
		for (int j = 0; j < 4; j++) b[16 + j] = (byte)(mt.getSubType() >> (8 * j));
		return b;
	}

	/**
	 * Start-code framed NAL units to 4-byte length prefixed ones.
	 */
	private static byte[] toLengthPrefixed(byte[] d, int len) {
		ByteArrayOutputStream o = new ByteArrayOutputStream(len + 16);
		int start = -1;
		// After a match, i skips past the start code. Example: 00 00 00 01 67 AA 00 00 01 68 BB
		// becomes 00 00 00 02 67 AA 00 00 00 02 68 BB.
		for (int i = 0; i + 2 < len; i++) {
			if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
				// A zero before the next 00 00 01 belongs to a 4-byte start code and is cut from
				// the NAL.
				if (start >= 0) writeNal(o, d, start, i > 0 && d[i - 1] == 0 ? i - 1 : i);
				start = i + 3;
				i += 2;
			}
		}
		if (start >= 0) writeNal(o, d, start, len);
		return o.toByteArray();
	}

	private static void writeNal(ByteArrayOutputStream o, byte[] d, int from, int to) {
		int n = to - from;
		// Empty spans between back-to-back start codes produce no entry.
		if (n <= 0) return;
		o.write(n >> 24); o.write(n >> 16); o.write(n >> 8); o.write(n);
		o.write(d, from, n);
	}

	/**
	 * Minimal big-endian bytes, at least one: 0 gives 00, and 1,000,000 gives 0F 42 40.
	 */
	private static byte[] uint(long v) {
		int n = 1;
		while (n < 8 && (v >>> (8 * n)) != 0) n++;
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte)(v >>> (8 * (n - 1 - i)));
		return b;
	}

	/**
	 * Writes id, size (as an EBML variable length integer of 1 to 8 bytes) and data.
	 */
	private static void element(ByteArrayOutputStream o, int id, byte[] data) {
		// Matroska IDs already contain their length marker, so leading zero bytes are dropped:
		// 0xA3 is one byte and 0x1A45DFA3 four.
		for (int s = 24; s >= 0; s -= 8)
			if ((id >>> s) != 0) o.write(id >>> s);
		long size = data.length;
		int n = 1;
		while (n < 8 && size >= (1L << (7 * n)) - 1) n++;
		long marked = size | (1L << (7 * n));
		for (int i = n - 1; i >= 0; i--)
			o.write((int)(marked >>> (8 * i)) & 0xff);
		o.write(data, 0, data.length);
	}

	/**
	 * Writes the pending cluster, then flushes and closes the stream.
	 */
	public synchronized void close() {
		try {
			if (out != null) {
				// The header is forced out even if some track never sent a sample.
				if (!headerWritten) writeHeader();
				flushCluster();
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			DSJUtils.logln(1, "MKVSink - close failed: " + e);
		}
		// A null stream turns later sampleReceived and close calls into no-ops.
		out = null;
	}
}

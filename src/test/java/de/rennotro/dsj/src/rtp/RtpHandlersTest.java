package de.rennotro.dsj.src.rtp;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.src.Source;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Real RTP from ffmpeg's RTP muxer (loopback UDP), fed through RTPChannel the way the RTSP/RTP
 * sources feed it, and the samples the handlers cut read back from the channel's startup queue.
 */
class RtpHandlersTest {

	@TempDir
	Path tmp;

	static final String SINE8K = "sine=frequency=440:sample_rate=8000";
	static final String VIDEO = "testsrc=size=176x144:rate=25";

	/** RTCP packets ffmpeg sent to the port above the RTP port. */
	List<byte[]> rtcp = new ArrayList<>();

	/** The datagrams ffmpeg sends for one second of the lavfi input; the SDP lands in tmp/s.sdp. */
	List<byte[]> ffmpegRtp(String lavfi, String... codec) throws Exception {
		assumeTrue(which("ffmpeg"), "ffmpeg not installed");
		List<byte[]> out = new ArrayList<>();
		DatagramSocket s = null, c = null;
		while(c == null) {
			s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			try {
				c = new DatagramSocket(s.getLocalPort() + 1, InetAddress.getLoopbackAddress());
			} catch(java.net.BindException e) {
				s.close();
			}
		}
		try {
			s.setReceiveBufferSize(1 << 22);
			s.setSoTimeout(4000);
			c.setSoTimeout(1);
			List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-loglevel", "error", "-y",
					"-f", "lavfi", "-i", lavfi, "-t", "1"));
			cmd.addAll(Arrays.asList(codec));
			if(!cmd.contains("rtp_mpegts")) cmd.addAll(Arrays.asList("-f", "rtp", "-sdp_file", tmp.resolve("s.sdp").toString()));
			cmd.add("rtp://127.0.0.1:" + s.getLocalPort());
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.resolve("ffmpeg.log").toFile()).start();
			byte[] buf = new byte[65536];
			try {
				while(true) {
					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					s.receive(dp);
					out.add(Arrays.copyOf(dp.getData(), dp.getLength()));
					if(!p.isAlive()) s.setSoTimeout(300);
				}
			} catch(SocketTimeoutException end) {
			}
			assertEquals(0, p.waitFor(), Files.readString(tmp.resolve("ffmpeg.log")));
			try {
				while(true) {
					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					c.receive(dp);
					rtcp.add(Arrays.copyOf(dp.getData(), dp.getLength()));
				}
			} catch(SocketTimeoutException end) {
			}
		} finally {
			s.close();
			c.close();
		}
		assertFalse(out.isEmpty());
		return out;
	}

	static boolean which(String tool) {
		for(String d : System.getenv("PATH").split(File.pathSeparator)) if(new File(d, tool).canExecute()) return true;
		return false;
	}

	String fmtp() throws Exception {
		String sdp = Files.readString(tmp.resolve("s.sdp"));
		int a = sdp.indexOf("a=fmtp:");
		return sdp.substring(a, sdp.indexOf("\n", a)).trim();
	}

	/** A receiving channel set up as RTSPSource.setupChannel does it. */
	static RTPChannel channel(int major, int subType, int pt, int clock, String... codecInfo) throws Exception {
		RTPChannel ch = new RTPChannel(new Source(), "1", pt, 0, 0);
		ch.setClockRate(clock);
		ch.setMediaType(new DSMediaType(major, subType, major == 0 && subType == 44 ? 2 : 0));
		for(String s : codecInfo) ch.setSDPCodecInfo(s);
		return ch;
	}

	/** Parses each RTP header and hands the payload on byte by byte, as the UDP receivers do. */
	static Vector<JSampleBuffer> feed(RTPChannel ch, List<byte[]> packets) throws Exception {
		for(byte[] d : packets) {
			int hdr = 12 + ((d[0] & 0x0f) << 2);
			ch.prepareNextPacket(DSJUtils.readInt(d, 4), d.length - hdr, DSJUtils.readInt(d, 2, 2), (d[1] & 0x80) != 0);
			for(int i = hdr; i < d.length; i++) ch.read(d[i]);
		}
		ch.close();
		Field f = RTPChannel.class.getDeclaredField("sampleQueue");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		Vector<JSampleBuffer> q = (Vector<JSampleBuffer>)f.get(ch);
		return q;
	}

	static byte[] bytes(JSampleBuffer b) {
		return Arrays.copyOf(b.getSample(), b.getSampleLength());
	}

	/** An RTP packet (version 2, no CSRC) around the payload; pt may carry the marker bit. */
	static byte[] rtp(int pt, int seq, int ts, byte[] payload) {
		byte[] d = new byte[12 + payload.length];
		d[0] = (byte)0x80;
		d[1] = (byte)pt;
		DSJUtils.writeShort((short)seq, d, 2);
		DSJUtils.writeInt(0x3a5c1e00 + ts, d, 4);
		System.arraycopy(payload, 0, d, 12, payload.length);
		return d;
	}

	/** Runs ffmpeg on the arguments and returns what it writes to stdout. */
	byte[] ffmpeg(String... args) throws Exception {
		assumeTrue(which("ffmpeg"), "ffmpeg not installed");
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		byte[] out = p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		return out;
	}

	static int wavData(byte[] w) throws Exception {
		return new String(w, "ISO-8859-1").indexOf("data") + 8;
	}

	/** The frames ffmpeg decodes from an elementary stream. */
	int decodedFrames(String format, List<JSampleBuffer> samples) throws Exception {
		Path es = tmp.resolve("es." + format);
		try (java.io.OutputStream o = Files.newOutputStream(es)) {
			for(JSampleBuffer b : samples) o.write(b.getSample(), 0, b.getSampleLength());
		}
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=nb_read_frames",
				"-of", "csv=p=0", "-f", format, es.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return Integer.parseInt(out);
	}

	static List<JSampleBuffer> frames(List<JSampleBuffer> q, int skipFlags) {
		List<JSampleBuffer> l = new ArrayList<>();
		for(JSampleBuffer b : q) if((b.getSampleFlags() & skipFlags) == 0) l.add(b);
		return l;
	}

	/** 25 frames at 3600 ticks, keyframes every 10: all but the last (still being collected) are cut. */
	static void assertVideoFrames(List<JSampleBuffer> f) {
		assertEquals(24, f.size());
		for(int i = 0; i < f.size(); i++) {
			assertEquals(i * 3600, f.get(i).getSampleTime(), "time of frame " + i);
			assertEquals(i % 10 == 0, (f.get(i).getSampleFlags() & 1) != 0, "key flag of frame " + i);
		}
	}

	@Test
	void h264() throws Exception {
		List<byte[]> p = ffmpegRtp(VIDEO, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "10", "-bf", "0", "-flags:v", "+global_header");
		RTPChannel ch = channel(0, DSJUtils.subTypeFromFCC("H264"), 96, 90000, "_%subType=H264", fmtp());
		Vector<JSampleBuffer> q = feed(ch, p);
		assertEquals(176, ch.getMediaType().getWidth());
		assertEquals(144, ch.getMediaType().getHeight());
		// codec data (SPS and PPS with start codes) first
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67}, Arrays.copyOf(q.get(0).getSample(), 5));
		List<JSampleBuffer> f = frames(q, 32);
		assertVideoFrames(f);
		for(JSampleBuffer b : f) assertArrayEquals(new byte[] {0, 0, 0, 1}, Arrays.copyOf(b.getSample(), 4));
		assertEquals(24, decodedFrames("h264", q.subList(1, q.size())));
	}

	@Test
	void mpeg1Video() throws Exception {
		List<byte[]> p = ffmpegRtp(VIDEO, "-c:v", "mpeg1video", "-g", "10");
		RTPChannel ch = channel(0, 44, 32, 90000);
		Vector<JSampleBuffer> q = feed(ch, p);
		assertEquals(176, ch.getMediaType().getWidth());
		assertEquals(144, ch.getMediaType().getHeight());
		assertVideoFrames(q);
		// the sequence header is cut from the stream into the format block
		byte[] fb = ch.getMediaType().getFormatBlock();
		List<JSampleBuffer> es = new ArrayList<>(q);
		es.add(0, new JSampleBuffer(fb, 16, fb.length, 0, 0, 0, 0));
		assertEquals(24, decodedFrames("mpegvideo", es));
	}

	@Test
	void h263() throws Exception {
		// RFC 2190 (static payload type 34, a picture per packet), then RFC 4629 as the SDP names it
		for(boolean rfc4629 : new boolean[] {false, true}) {
			List<byte[]> p = rfc4629 ? ffmpegRtp(VIDEO, "-c:v", "h263", "-g", "10")
					: ffmpegRtp(VIDEO, "-c:v", "h263", "-g", "10", "-rtpflags", "rfc2190", "-pkt_size", "16000");
			RTPChannel ch = rfc4629 ? channel(0, DSJUtils.subTypeFromFCC("H263"), 96, 90000, "H263-2000")
					: channel(0, DSJUtils.subTypeFromFCC("H263"), 34, 90000);
			Vector<JSampleBuffer> q = feed(ch, p);
			assertEquals(176, ch.getMediaType().getWidth());
			assertEquals(144, ch.getMediaType().getHeight());
			// the first intra picture is queued once more ahead of the stream
			assertEquals(33, q.get(0).getSampleFlags());
			List<JSampleBuffer> f = q.subList(1, q.size());
			assertVideoFrames(f);
			assertEquals(24, decodedFrames("h263", f));
		}
	}

	@Test
	void h263FollowOnHeaders() throws Exception {
		// CIF pictures span several RFC 4629 packets, the first picture too
		String cif = "testsrc=size=352x288:rate=25";
		List<byte[]> p = ffmpegRtp(cif, "-c:v", "h263");
		Vector<JSampleBuffer> q = feed(channel(0, DSJUtils.subTypeFromFCC("H263"), 96, 90000, "H263-2000"), p);
		byte[] es = ffmpeg("-f", "lavfi", "-i", cif, "-t", "1", "-c:v", "h263", "-f", "h263", "-");
		List<Integer> psc = new ArrayList<>();
		for(int i = 0; i + 2 < es.length; i++) if(es[i] == 0 && es[i + 1] == 0 && (es[i + 2] & 0xfc) == 0x80) psc.add(i);
		assertEquals(25, psc.size());
		assertEquals(25, q.size());
		for(int i = 0; i < 24; i++) assertArrayEquals(Arrays.copyOfRange(es, psc.get(i), psc.get(i + 1)), bytes(q.get(i + 1)), "picture " + i);
	}

	@Test
	void h263PlusGobStartCodes() throws Exception {
		// H.263+ (size in the extended PTYPE); with a packet size the encoder starts GOBs with start
		// codes, and RFC 4629 packets that begin at one carry the P bit in place of its two zero bytes
		List<byte[]> p = ffmpegRtp(VIDEO, "-c:v", "h263p", "-ps", "300");
		RTPChannel ch = channel(0, DSJUtils.subTypeFromFCC("H263"), 96, 90000, "H263-1998");
		Vector<JSampleBuffer> q = feed(ch, p);
		assertEquals(176, ch.getMediaType().getWidth());
		assertEquals(144, ch.getMediaType().getHeight());
		byte[] es = ffmpeg("-f", "lavfi", "-i", VIDEO, "-t", "1", "-c:v", "h263p", "-ps", "300", "-f", "h263", "-");
		List<Integer> psc = new ArrayList<>();
		for(int i = 0; i + 2 < es.length; i++) if(es[i] == 0 && es[i + 1] == 0 && (es[i + 2] & 0xfc) == 0x80) psc.add(i);
		assertEquals(25, q.size());
		for(int i = 0; i < 24; i++) assertArrayEquals(Arrays.copyOfRange(es, psc.get(i), psc.get(i + 1)), bytes(q.get(i + 1)), "picture " + i);
	}

	/** An MP4V channel whose format block kind, from the setup file's preferences, is VideoInfo. */
	RTPChannel mp4vChannel() throws Exception {
		Field setup = de.rennotro.dsj.DSEnvironment.class.getDeclaredField("xmlSetup");
		setup.setAccessible(true);
		Object old = setup.get(null);
		setup.set(null, javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(
				"<dsj><preferences><preference name=\"Source_MP4V_Format\" value=\"VideoInfo\"/></preferences></dsj>".getBytes())));
		RTPChannel ch;
		try {
			ch = channel(0, DSJUtils.subTypeFromFCC("MP4V"), 96, 90000, fmtp());
		} finally {
			setup.set(null, old);
		}
		return ch;
	}

	@Test
	void mpeg4Part2() throws Exception {
		List<byte[]> p = ffmpegRtp(VIDEO, "-c:v", "mpeg4", "-g", "10", "-flags:v", "+global_header");
		RTPChannel ch = mp4vChannel();
		Vector<JSampleBuffer> q = feed(ch, p);
		assertEquals(176, ch.getMediaType().getWidth());
		assertEquals(144, ch.getMediaType().getHeight());
		// VOL header first, then every frame; keyframes carry the VOL in front
		assertEquals(33, q.get(0).getSampleFlags());
		List<JSampleBuffer> f = q.subList(1, q.size());
		assertVideoFrames(f);
		assertEquals(24, decodedFrames("m4v", f));
	}

	@Test
	void mpeg4Part2PayloadAtOffset() throws Exception {
		List<byte[]> p = ffmpegRtp(VIDEO, "-c:v", "mpeg4", "-flags:v", "+global_header");
		RTPChannel ch = mp4vChannel();
		Field h = RTPChannel.class.getDeclaredField("handler");
		h.setAccessible(true);
		// the first intra frame, handed on inside its RTP packet: the payload starts at 12
		byte[] d = p.get(0);
		((RTPHandler)h.get(ch)).handlePacket(d, 12, d.length, 0, 0, 0);
		Vector<JSampleBuffer> q = feed(ch, List.of());
		assertEquals(2, q.size());
		byte[] vol = bytes(q.get(0)), f = bytes(q.get(1));
		assertEquals(1, q.get(1).getSampleFlags() & 1);
		assertArrayEquals(Arrays.copyOfRange(d, 12, d.length), Arrays.copyOfRange(f, vol.length, f.length));
	}

	static int[] asc(byte[] c) {
		return new int[] {(c[0] & 0xff) >> 3, ((c[0] & 7) << 1) | ((c[1] & 0xff) >> 7), (c[1] >> 3) & 0xf};
	}

	/** Raw AAC frames behind ADTS headers made from the AudioSpecificConfig, as ffprobe reads them. */
	static List<JSampleBuffer> adts(List<JSampleBuffer> aus, byte[] config) {
		int[] c = asc(config);
		List<JSampleBuffer> l = new ArrayList<>();
		for(JSampleBuffer b : aus) {
			int len = b.getSampleLength() + 7;
			byte[] f = new byte[len];
			f[0] = (byte)0xff; f[1] = (byte)0xf1;
			f[2] = (byte)(((c[0] - 1) << 6) | (c[1] << 2) | (c[2] >> 2));
			f[3] = (byte)(((c[2] & 3) << 6) | (len >> 11));
			f[4] = (byte)(len >> 3); f[5] = (byte)(((len & 7) << 5) | 0x1f); f[6] = (byte)0xfc;
			System.arraycopy(b.getSample(), 0, f, 7, b.getSampleLength());
			l.add(new JSampleBuffer(f, 0, len, 0, 0, 0, 0));
		}
		return l;
	}

	@Test
	void aac() throws Exception {
		// mpeg4-generic: several AUs per packet behind an AU-header section
		List<byte[]> p = ffmpegRtp("sine=sample_rate=44100", "-ac", "2", "-c:a", "aac");
		RTPChannel ch = channel(1, 255, 97, 44100, fmtp());
		Vector<JSampleBuffer> q = feed(ch, p);
		assertEquals(44100, ch.getMediaType().getSampleRate());
		int aus = 0;
		for(byte[] d : p.subList(0, p.size() - 1)) aus += DSJUtils.readInt(d, 12, 2) / 16;
		assertEquals(aus, q.size());
		for(int i = 0; i < q.size(); i++) assertEquals(i * 1024, q.get(i).getSampleTime());
		assertEquals(aus, decodedFrames("aac", adts(q, ch.getMediaType().getFormatBlock())));
	}

	@Test
	void aacLatm() throws Exception {
		// MP4A-LATM: one AU per packet behind its PayloadLengthInfo
		List<byte[]> p = ffmpegRtp("sine=sample_rate=44100", "-ac", "2", "-c:a", "aac", "-rtpflags", "latm");
		RTPChannel ch = channel(1, 256, 97, 44100, fmtp());
		Vector<JSampleBuffer> q = feed(ch, p);
		assertEquals(44100, ch.getMediaType().getSampleRate());
		assertArrayEquals(new int[] {2, 4, 2}, asc(ch.getMediaType().getFormatBlock()));
		assertEquals(p.size() - 1, q.size());
		for(int i = 0; i < q.size(); i++) {
			assertEquals(i * 1024, q.get(i).getSampleTime());
			byte[] d = p.get(i);
			int n = 12, len = 0;
			while((d[n] & 0xff) == 255) len += d[n++] & 0xff;
			len += d[n++] & 0xff;
			assertArrayEquals(Arrays.copyOfRange(d, n, n + len), bytes(q.get(i)));
		}
		assertEquals(q.size(), decodedFrames("aac", adts(q, ch.getMediaType().getFormatBlock())));
	}

	@Test
	void sendAacLatm() throws Exception {
		// ADTS frames go out as MP4A-LATM: the PayloadLengthInfo gives the length of the raw frame
		byte[] adts = ffmpeg("-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", "1", "-ac", "2", "-c:a", "aac", "-f", "adts", "-");
		RTPChannel tx = new RTPChannel((de.rennotro.dsj.sink.JSink)null, "1", 97, 1, 0x1234);
		tx.setMediaType(new DSMediaType(1, 256, 0));
		tx.setClockRate(44100);
		boolean over255 = false;
		for(int a = 0, len; a < adts.length; a += len) {
			len = ((adts[a + 3] & 3) << 11) | ((adts[a + 4] & 0xff) << 3) | ((adts[a + 5] & 0xff) >> 5);
			byte[] pk = tx.handleSample(new JSampleBuffer(Arrays.copyOfRange(adts, a, a + len), 0, len, 0, 0, 0, 0), 0)[0];
			int n = 12, info = 0;
			while((pk[n] & 0xff) == 255) info += pk[n++] & 0xff;
			info += pk[n++] & 0xff;
			over255 |= info > 255;
			assertArrayEquals(Arrays.copyOfRange(adts, a + 7, a + len), Arrays.copyOfRange(pk, n, n + info));
			assertEquals(pk.length, n + info);
		}
		assertTrue(over255);
	}

	@Test
	void g711() throws Exception {
		String[][] laws = {{"pcm_mulaw", "PCMU", "0", "mulaw"}, {"pcm_alaw", "PCMA", "8", "alaw"}};
		for(String[] law : laws) {
			List<byte[]> p = ffmpegRtp(SINE8K, "-c:a", law[0]);
			RTPChannel ch = channel(1, DSJUtils.subTypeFromFCC(law[1]), Integer.parseInt(law[2]), 8000, law[2]);
			Vector<JSampleBuffer> q = feed(ch, p);
			assertEquals(100, ch.getMediaType().getSubType());
			assertEquals(16, ch.getMediaType().getSampleSize());
			// every packet but the last (still being collected), the first one too
			assertEquals(p.size() - 1, q.size());
			java.io.ByteArrayOutputStream enc = new java.io.ByteArrayOutputStream(), dec = new java.io.ByteArrayOutputStream();
			int t = 0;
			for(int i = 0; i < p.size() - 1; i++) {
				enc.write(p.get(i), 12, p.get(i).length - 12);
				assertEquals(t, q.get(i).getSampleTime());
				t += p.get(i).length - 12;
				dec.write(bytes(q.get(i)));
			}
			Path in = tmp.resolve("in." + law[3]);
			Files.write(in, enc.toByteArray());
			// PCM (subtype 100) is little-endian
			assertArrayEquals(ffmpeg("-f", law[3], "-ar", "8000", "-ac", "1", "-i", in.toString(), "-f", "s16le", "-"), dec.toByteArray());
		}
	}

	@Test
	void repeatedPacket() throws Exception {
		// a packet that arrives twice (same sequence number) is added to its sample once
		List<byte[]> p = ffmpegRtp(SINE8K, "-c:a", "pcm_mulaw");
		p.add(3, p.get(3));
		Vector<JSampleBuffer> q = feed(channel(1, DSJUtils.subTypeFromFCC("PCMU"), 0, 8000, "0"), p);
		assertEquals(2 * (p.get(3).length - 12), q.get(3).getSampleLength());
	}

	@Test
	void gsm() throws Exception {
		// ffmpeg's RTP muxer has no GSM: 33-byte libgsm frames, one per packet (RFC 3551, PT 3)
		byte[] frames = ffmpeg("-f", "lavfi", "-i", SINE8K, "-t", "1", "-c:a", "libgsm", "-f", "gsm", "-");
		byte[] w = ffmpeg("-f", "lavfi", "-i", SINE8K, "-t", "1", "-c:a", "libgsm_ms", "-f", "wav", "-");
		List<byte[]> p = new ArrayList<>();
		for(int k = 0; k * 33 < frames.length; k++) p.add(rtp(3, k, k * 160, Arrays.copyOfRange(frames, k * 33, k * 33 + 33)));
		Vector<JSampleBuffer> q = feed(channel(1, DSJUtils.subTypeFromFCC("GSM "), 3, 8000, "3"), p);
		// 14 frames regrouped into 455 bytes each: the WAVE (Microsoft) GSM 6.10 layout ffmpeg writes too
		assertEquals((p.size() - 1) / 14, q.size());
		int data = wavData(w);
		for(int i = 0; i < q.size(); i++) {
			assertEquals(i * 14 * 160, q.get(i).getSampleTime());
			assertArrayEquals(Arrays.copyOfRange(w, data + i * 455, data + (i + 1) * 455), bytes(q.get(i)));
		}
	}

	@Test
	void mpegTs() throws Exception {
		List<byte[]> p = ffmpegRtp(VIDEO, "-c:v", "mpeg2video", "-g", "10", "-f", "rtp_mpegts");
		RTPChannel ch = channel(0, DSJUtils.subTypeFromFCC("MP2T"), 33, 90000);
		Vector<JSampleBuffer> q = feed(ch, p);
		// the PAT/PMT walk found the program (PMT PID, video PID and type) and the sequence header
		byte[] fb = ch.getMediaType().getFormatBlock();
		assertEquals(0x1000, DSJUtils.readInt(fb, 0, 2));
		assertEquals(0x100, DSJUtils.readInt(fb, 4, 2));
		assertEquals(2, DSJUtils.readInt(fb, 6, 2));
		assertArrayEquals(new byte[] {0, 0, 1, (byte)0xb3, 0x0b, 0, (byte)0x90}, Arrays.copyOfRange(fb, 16, 23));
		// payload type 33: every packet's payload (7 TS packets) is one sample
		assertEquals(p.size() - 1, q.size());
		for(int i = 0; i < q.size(); i++) {
			assertArrayEquals(Arrays.copyOfRange(p.get(i), 12, p.get(i).length), bytes(q.get(i)));
			assertEquals(DSJUtils.readInt(p.get(i), 4) - DSJUtils.readInt(p.get(0), 4), q.get(i).getSampleTime());
		}
	}

	@Test
	void dvi4() throws Exception {
		// ffmpeg's RTP muxer has no DVI4: IMA ADPCM blocks from a WAV file repacked by RFC 3551
		// (big-endian predictor and step index, then the codes, first sample in the high nibble)
		byte[] w = ffmpeg("-f", "lavfi", "-i", SINE8K, "-t", "1", "-c:a", "adpcm_ima_wav", "-block_size", "256", "-f", "wav", "-");
		int data = wavData(w);
		List<byte[]> p = new ArrayList<>();
		for(int k = 0; data + (k + 1) * 256 <= w.length; k++) {
			byte[] d = new byte[256];
			int b = data + k * 256;
			d[0] = w[b + 1]; d[1] = w[b]; d[2] = w[b + 2];
			for(int i = 4; i < 256; i++) d[i] = (byte)(((w[b + i] & 0x0f) << 4) | ((w[b + i] & 0xf0) >> 4));
			p.add(rtp(5, k, k * 505, d));
		}
		RTPChannel ch = channel(1, DSJUtils.subTypeFromFCC("DVI4"), 5, 8000, "5");
		Vector<JSampleBuffer> q = feed(ch, p);
		assertEquals(8000, ch.getMediaType().getSampleRate());
		// the first block is handed on too
		assertEquals(p.size() - 1, q.size());
		// 16-bit little-endian samples as ffmpeg decodes the WAV (the header sample of each block
		// is not sent as a code)
		Files.write(tmp.resolve("a.wav"), w);
		byte[] pcm = ffmpeg("-i", tmp.resolve("a.wav").toString(), "-f", "s16le", "-");
		for(int k = 0; k < q.size(); k++) {
			JSampleBuffer b = q.get(k);
			assertEquals(k * 505, b.getSampleTime());
			assertEquals(2 * 504, b.getSampleLength());
			for(int i = 0; i < 504; i++) {
				int got = (short)((b.getSample()[2 * i] & 0xff) | (b.getSample()[2 * i + 1] << 8));
				int ref = (short)((pcm[2 * (k * 505 + 1 + i)] & 0xff) | (pcm[2 * (k * 505 + 1 + i) + 1] << 8));
				assertEquals(ref, got, "sample " + i + " of block " + k);
			}
		}
	}

	@Test
	void g722PassThrough() throws Exception {
		// other static audio payload types pass unchanged
		List<byte[]> p = ffmpegRtp("sine=sample_rate=16000", "-c:a", "g722");
		Vector<JSampleBuffer> q = feed(channel(1, DSJUtils.subTypeFromFCC("G722"), 9, 8000, "9"), p);
		assertEquals(p.size() - 1, q.size());
		for(int i = 0; i < q.size(); i++) {
			assertArrayEquals(Arrays.copyOfRange(p.get(i), 12, p.get(i).length), bytes(q.get(i)));
			assertEquals(DSJUtils.readInt(p.get(i), 4) - DSJUtils.readInt(p.get(0), 4), q.get(i).getSampleTime());
		}
	}

	@Test
	void sendH264() throws Exception {
		// access units cut from ffmpeg's stream go out through a sending channel and back in
		List<byte[]> p = ffmpegRtp(VIDEO, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "10", "-bf", "0", "-flags:v", "+global_header");
		String fmtp = fmtp();
		List<JSampleBuffer> f = frames(feed(channel(0, DSJUtils.subTypeFromFCC("H264"), 96, 90000, "_%subType=H264", fmtp), p), 32);
		RTPChannel tx = new RTPChannel((de.rennotro.dsj.sink.JSink)null, "1", 96, 1, 0x1234);
		tx.setMediaType(new DSMediaType(0, DSJUtils.subTypeFromFCC("H264"), 0));
		tx.setClockRate(90000);
		List<byte[]> out = new ArrayList<>();
		for(int i = 0; i < f.size(); i++) {
			byte[][] pk = tx.handleSample(new JSampleBuffer(bytes(f.get(i)), 0, f.get(i).getSampleLength(), i * 40, 0, 0, 0), 0);
			for(int k = 0; k < pk.length; k++) {
				assertEquals(0x80, pk[k][0] & 0xff);
				assertEquals(96 | (k == pk.length - 1 ? 0x80 : 0), pk[k][1] & 0xff);
				assertEquals(i * 3600, DSJUtils.readInt(pk[k], 4));
				assertEquals(0x1234, DSJUtils.readInt(pk[k], 8));
				if(!out.isEmpty()) assertEquals((DSJUtils.readInt(out.get(out.size() - 1), 2, 2) + 1) & 0xffff, DSJUtils.readInt(pk[k], 2, 2));
				out.add(pk[k]);
			}
		}
		List<JSampleBuffer> back = frames(feed(channel(0, DSJUtils.subTypeFromFCC("H264"), 96, 90000, "_%subType=H264", fmtp), out), 32);
		assertEquals(f.size() - 1, back.size());
		for(int i = 0; i < back.size(); i++) {
			assertEquals(i * 3600, back.get(i).getSampleTime());
			assertEquals(f.get(i).getSampleFlags() & 1, back.get(i).getSampleFlags() & 1);
			// NAL units ahead of the first slice (the SEI of frame 0) are not sent
			byte[] sent = bytes(f.get(i)), got = bytes(back.get(i));
			assertArrayEquals(Arrays.copyOfRange(sent, sent.length - got.length, sent.length), got, "frame " + i);
		}
	}

	@Test
	void amr() throws Exception {
		// octet-aligned AMR (RFC 4867) as ffmpeg's muxer sends it: CMR, one TOC byte per frame
		// (F set on all but the last), then the 12.2 kbit/s frames of 31 bytes; built here by
		// that layout, so no AMR encoder is needed
		List<byte[]> p = new ArrayList<>();
		for(int k = 0; k < 10; k++) {
			byte[] d = new byte[1 + 3 + 3 * 31];
			d[0] = (byte)0xf0;
			d[1] = d[2] = (byte)0xbc; d[3] = 0x3c;
			for(int i = 4; i < d.length; i++) d[i] = (byte)(k * 7 + i);
			p.add(rtp(97, k, k * 480, d));
		}
		RTPChannel ch = new RTPChannel(new Source(), "1", 97, 0, 0);
		ch.setClockRate(8000);
		DSMediaType mt = new DSMediaType(1, 1919770995, 0);
		mt.configureAudioType(8000, -1, 1, -1);
		ch.setMediaType(mt);
		ch.setSDPCodecInfo("a=fmtp:97 octet-align=1");
		Vector<JSampleBuffer> q = feed(ch, p);
		assertEquals(25, ch.getMediaType().getFormatBlockSize());
		// the storage format: each frame behind its (last) TOC byte
		assertEquals(p.size() - 1, q.size());
		for(int k = 0; k < q.size(); k++) {
			assertEquals(k * 480, q.get(k).getSampleTime());
			byte[] got = bytes(q.get(k));
			assertEquals(3 * 32, got.length);
			for(int f = 0; f < 3; f++) {
				assertEquals(0x3c, got[f * 32]);
				assertArrayEquals(Arrays.copyOfRange(p.get(k), 16 + f * 31, 16 + (f + 1) * 31), Arrays.copyOfRange(got, f * 32 + 1, (f + 1) * 32));
			}
		}
	}

	@Test
	void quickTime() throws Exception {
		// ffmpeg's RTP muxer has no QuickTime generic payload: ffmpeg's motion-JPEG frames, each in
		// two packets with the QT header (VER 0, PCK 3, S, Q), the first also carrying the payload
		// description with a 'jpeg' sample description of 176x144
		byte[] all = ffmpeg("-f", "lavfi", "-i", VIDEO, "-t", "1", "-c:v", "mjpeg", "-f", "mjpeg", "-");
		List<byte[]> jpegs = new ArrayList<>();
		for(int a = 0, b; a < all.length; a = b) {
			for(b = a + 2; b < all.length - 2 && !(all[b] == (byte)0xff && all[b + 1] == (byte)0xd8 && all[b + 2] == (byte)0xff); b++);
			if(b >= all.length - 2) b = all.length;
			jpegs.add(Arrays.copyOfRange(all, a, b));
		}
		byte[] sd = new byte[86];
		DSJUtils.writeInt(86, sd, 0);
		System.arraycopy("jpeg".getBytes(), 0, sd, 4, 4);
		DSJUtils.writeShort((short)176, sd, 32);
		DSJUtils.writeShort((short)144, sd, 34);
		byte[] pd = new byte[12 + 4 + sd.length];
		DSJUtils.writeShort((short)pd.length, pd, 2);
		System.arraycopy("vide".getBytes(), 0, pd, 4, 4);
		DSJUtils.writeInt(90000, pd, 8);
		DSJUtils.writeShort((short)sd.length, pd, 12);
		pd[14] = 's'; pd[15] = 'd';
		System.arraycopy(sd, 0, pd, 16, sd.length);
		List<byte[]> p = new ArrayList<>();
		for(int k = 0; k < jpegs.size(); k++) {
			byte[] j = jpegs.get(k);
			int half = j.length / 2;
			for(int part = 0; part < 2; part++) {
				int head = 4 + (part == 0 ? (pd.length + 3) & ~3 : 0), len = part == 0 ? half : j.length - half;
				byte[] d = new byte[head + len];
				d[0] = (byte)((3 << 2) | (k % 10 == 0 ? 2 : 0) | (part == 0 ? 1 : 0));
				if(part == 0) System.arraycopy(pd, 0, d, 4, pd.length);
				System.arraycopy(j, part * half, d, head, len);
				p.add(rtp(96 | (part == 1 ? 0x80 : 0), 2 * k + part, k * 3600, d));
			}
		}
		RTPChannel ch = channel(0, -2, 96, 90000);
		Vector<JSampleBuffer> q = feed(ch, p);
		assertEquals(DSJUtils.subTypeFromFCC("jpeg"), ch.getMediaType().getSubType());
		assertEquals(176, ch.getMediaType().getWidth());
		assertEquals(144, ch.getMediaType().getHeight());
		assertVideoFrames(q);
		for(int k = 0; k < q.size(); k++) assertArrayEquals(jpegs.get(k), bytes(q.get(k)), "frame " + k);
	}

	@Test
	void rtcpSenderReport() throws Exception {
		// ffmpeg's sender report, fed through the RTCP handler as the interleaved reader feeds it,
		// reaches the channel's timing statistics
		List<byte[]> p = ffmpegRtp(SINE8K, "-c:a", "pcm_mulaw");
		assertFalse(rtcp.isEmpty());
		byte[] sr = rtcp.get(0);
		assertEquals(200, sr[1] & 0xff);
		RTPChannel ch = channel(1, DSJUtils.subTypeFromFCC("PCMU"), 0, 8000, "0");
		feed(ch, p);
		RTCPHandler h = new RTCPHandler(new int[] {1}, new RTPChannel[] {ch}, null);
		h.prepareNextPacket(0, sr.length);
		for(byte b : sr) h.read(0, b);
		long[] stats = ch.getTimingStats();
		assertEquals(DSJUtils.readInt(sr, 8) & 0xffffffffL, stats[6]);
		assertEquals(DSJUtils.readInt(sr, 20), stats[2]);
	}
}

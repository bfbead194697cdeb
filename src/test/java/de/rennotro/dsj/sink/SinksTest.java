/*
 * Checks the sink package's writers and announcers on real media: ffmpeg and ffprobe run as
 * external processes, write H.264, AAC, MP3 and MPEG-TS into a shared temporary directory, and
 * later read back what the sinks produced. A test is skipped, not failed, when a tool cannot be
 * started. Sinks that a native filter graph would normally build are created by reflection without
 * their constructors; the test then sets their private fields by name and feeds them
 * DSSampleBuffer objects refilled the way the graph's sample filter refills them. Loopback UDP
 * sockets, an RTSP responder thread and RtmpServer receive the network output so that it can be
 * compared byte for byte.
 */
package de.rennotro.dsj.sink;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.sink.announcement.StreamAnnouncement;
import de.rennotro.dsj.src.rtmp.AMF;
import de.rennotro.dsj.src.rtmp.AMFType;
import de.rennotro.dsj.src.rtmp.RTMPMessage;

/** Sinks and announcements on data that ffmpeg writes at test time, and on loopback servers. */
class SinksTest {

	/**
	 * JUnit creates one directory for the whole class because the field is static. Every test
	 * writes its ffmpeg output there.
	 */
	@TempDir
	static Path dir;

	/**
	 * The subtype every test below gives to H.264 video; 875967048 in the RTP test is this same
	 * value written in decimal.
	 */
	static final int H264 = 0x34363248;

	static String run(String... cmd) throws Exception {
		Process p;
		try {
			// Merging stderr into stdout puts all of a tool's messages into the one string that
			// the failure message shows.
			p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		} catch (java.io.IOException e) {
			// An IOException here means the executable could not be started, so the assumption
			// aborts the test as skipped; the return after it only satisfies the compiler.
			assumeTrue(false, cmd[0] + " not installed");
			return null;
		}
		// All output is read before waitFor, so a child that fills its pipe cannot block while the
		// test waits for it to exit.
		String out = new String(p.getInputStream().readAllBytes());
		// A nonzero exit code fails the test, with the full command line and the tool's output in
		// the message.
		assertEquals(0, p.waitFor(), String.join(" ", cmd) + "\n" + out);
		return out;
	}

	static byte[] ffmpeg(String out, String... args) throws Exception {
		// With -v error, ffmpeg prints only errors, and -y overwrites a file left by an earlier
		// test of the same name. The output path goes last, after the caller's arguments.
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
		cmd.addAll(Arrays.asList(args));
		cmd.add(dir.resolve(out).toString());
		run(cmd.toArray(new String[0]));
		return Files.readAllBytes(dir.resolve(out));
	}

	static String probe(Path file) throws Exception {
		// -count_packets fills nb_read_packets, and the flat format prints one line per value,
		// such as streams.stream.0.codec_name="h264", which the tests find with contains.
		return run("ffprobe", "-v", "error", "-count_packets", "-show_entries",
				"stream=codec_name,width,height,sample_rate,channels,nb_read_packets", "-of", "flat", file.toString());
	}

	/** Annex B H.264 split into access units at its access unit delimiters. */
	static List<byte[]> accessUnits(byte[] es) {
		// A piece runs from one delimiter up to the next, and the last piece runs to the end of
		// the data. Only a 4-byte start code followed by a NAL header of type 9 counts as a split
		// point. Any bytes before the first delimiter form a piece of their own.
		List<byte[]> aus = new ArrayList<>();
		int start = 0;
		// The scan starts at 4, so a delimiter at offset 0 yields no empty first piece. The bound
		// i + 4 < length keeps es[i + 4] readable.
		for (int i = 4; i + 4 < es.length; i++)
			if (es[i] == 0 && es[i + 1] == 0 && es[i + 2] == 0 && es[i + 3] == 1 && (es[i + 4] & 0x1f) == 9) {
				aus.add(Arrays.copyOfRange(es, start, i));
				start = i;
			}
		aus.add(Arrays.copyOfRange(es, start, es.length));
		return aus;
	}

	@Test
	void sdpBuilderDescribesVideoAndAudio() {
		// The port of the single target, 5004, becomes the video port. The audio section below is
		// given 5006, two above it.
		SdpBuilder b = new SdpBuilder(new String[] {"127.0.0.1:5004"}, "42", 2, null);
		// A duration of 90500 ms appears as the range npt=0-90.5, in seconds.
		String s = b.getSessionDescription(90500, 1);
		// The id string "42" is written twice on the origin line, once as the session id and once
		// as its version.
		assertTrue(s.startsWith("v=0\r\no=- 42 42 "), s);
		assertTrue(s.contains("c=IN IP4 127.0.0.1\r\n") && s.contains("a=range:npt=0-90.5\r\n") && s.contains("a=type:broadcast\r\n"), s);
		DSMediaType v = new DSMediaType(0, H264, 0);
		v.configureVideoType(320, 240, 24, 25);
		// The three profile bytes 42 c0 1e become profile-level-id=42c01e in lower-case hex, and
		// the parameter-set string is passed through as given.
		String m = b.getMediaDescription(v, new byte[] {0x42, (byte)0xc0, 0x1e}, "Z0LAHg==,aM4=", 0, 96);
		assertTrue(m.startsWith("m=video 5004 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"), m);
		assertTrue(m.contains("profile-level-id=42c01e;sprop-parameter-sets=Z0LAHg==,aM4=") && m.contains("a=framesize:96 320-240"), m);
		DSMediaType a = new DSMediaType(1, 255, 0);
		a.configureAudioType(48000, 16, 2, 128000);
		// Subtype 255 is described as mpeg4-generic with the configured rate and channel count,
		// and the config bytes 11 90 appear as config=1190.
		m = b.getMediaDescription(a, new byte[] {0x11, (byte)0x90}, null, 0, 97);
		assertTrue(m.startsWith("m=audio 5006 RTP/AVP 97\r\na=rtpmap:97 mpeg4-generic/48000/2\r\n") && m.contains("config=1190\r\n"), m);
		// mu-law, under its FourCC 'ULAW' and 'pcmu', has the static payload type 0
		assertEquals("m=audio 5006 RTP/AVP 0\r\n", b.getMediaDescription(new DSMediaType(1, 0x57414C55, 0), null, null, 0, 97));
		// With no config and no parameter sets, the section is the m= line alone.
		assertEquals("m=audio 5006 RTP/AVP 0\r\n", b.getMediaDescription(new DSMediaType(1, 0x756d6370, 0), null, null, 0, 97));
	}

	@Test
	void sapAnnouncesAndDeletes() throws Exception {
		// The receiver binds to a free loopback port, and the 5 s timeout makes a packet that
		// never arrives fail the test instead of hanging it.
		try (DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			rx.setSoTimeout(5000);
			StreamAnnouncement sa = StreamAnnouncement.createForType(StreamAnnouncement.SAP, "127.0.0.1:" + rx.getLocalPort());
			// The é in the session name checks that the payload is sent as UTF-8 and not as ASCII.
			String sdp = "v=0\r\no=- 7 7 IN IP4 127.0.0.1\r\ns=t\u00e9st\r\nm=video 5004 RTP/AVP 96\r\n";
			sa.createAnnouncement(sdp);
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			rx.receive(p);
			byte[] d = Arrays.copyOf(p.getData(), p.getLength());
			// The first header byte 0x20 has SAP version 1 and the announcement type. Bytes 2 and
			// 3 hold the message id hash, and 4 to 7 the IPv4 origin, so the payload type string
			// starts at 8.
			assertEquals(0x20, d[0]);
			// The payload type is a NUL-terminated string of 16 bytes including the terminator, so
			// the SDP text begins at 24.
			assertEquals("application/sdp\0", new String(d, 8, 16, StandardCharsets.US_ASCII));
			assertEquals(sdp, new String(d, 24, d.length - 24, StandardCharsets.UTF_8));
			// Closing the announcement sends one more packet, the deletion that the next receive
			// reads.
			sa.close();
			rx.receive(p);
			assertEquals(0x24, p.getData()[0]); // deletion, same message id
			assertEquals(d[2], p.getData()[2]);
			// The deletion's payload carries only the origin line of the SDP that was announced.
			assertEquals("o=- 7 7 IN IP4 127.0.0.1\r\n", new String(p.getData(), 24, p.getLength() - 24, StandardCharsets.US_ASCII));
		}
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		// The lower-case hex MD5 of the string's default-charset bytes, the form that digest
		// authentication compares.
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes())) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	@Test
	void darwinPushAuthorizesAnnouncesSetsUpAndRecords() throws Exception {
		// A Vector, because the server thread appends to the list while the test thread reads it
		// after the join.
		List<String> requests = new Vector<>();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The responder reads each request head up to its blank line, then any body of
			// Content-Length bytes. It answers the first request with 401 and a digest challenge
			// and every later one with 200. Each SETUP gets session 77 and its own pair of server
			// ports.
			Thread t = new Thread(() -> {
				try (Socket c = server.accept()) {
					InputStream in = c.getInputStream();
					OutputStream out = c.getOutputStream();
					int setups = 0;
					while (true) {
						ByteArrayOutputStream head = new ByteArrayOutputStream();
						// Reading a byte at a time stops exactly at the blank line and does not
						// consume bytes that belong to the next request.
						while (!head.toString().endsWith("\r\n\r\n")) {
							int b = in.read();
							// End of stream, when the client closes after TEARDOWN, ends the
							// thread.
							if (b < 0) return;
							head.write(b);
						}
						String req = head.toString();
						// 16 is the length of "Content-Length: ", so the substring after it is the
						// number up to the end of that header line.
						int cl = req.indexOf("Content-Length: ");
						if (cl >= 0)
							req += new String(in.readNBytes(Integer.parseInt(req.substring(cl + 16, req.indexOf("\r\n", cl)).trim())));
						requests.add(req);
						// The reply echoes the request's CSeq, which an RTSP client matches
						// against its own request.
						String cseq = req.substring(req.indexOf("CSeq: ") + 6, req.indexOf("\r\n", req.indexOf("CSeq: ")));
						String reply = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n";
						// Only the very first request is refused, so the client must repeat the
						// ANNOUNCE with an Authorization header built from the challenge.
						if (requests.size() == 1)
							reply = "RTSP/1.0 401 Unauthorized\r\nCSeq: " + cseq + "\r\nWWW-Authenticate: Digest realm=\"dss\", nonce=\"abc123\"\r\n";
						else if (req.startsWith("SETUP"))
							reply += "Session: 77;timeout=60\r\nTransport: RTP/AVP;unicast;server_port=" + (6970 + 2 * setups) + "-" + (6971 + 2 * setups++) + "\r\n";
						// The extra CRLF ends the header block of the reply.
						out.write((reply + "\r\n").getBytes());
						out.flush();
					}
				} catch (Exception e) {}
			});
			t.start();
			// The announcement's target is the RTSP URL of the loopback responder, with the stream
			// path /live.sdp.
			StreamAnnouncement ann = StreamAnnouncement.createForType(StreamAnnouncement.DARWIN_PUSH, "rtsp://127.0.0.1:" + server.getLocalPort() + "/live.sdp");
			ann.setParameter("username", "u");
			ann.setParameter("password", "p");
			ann.setParameter("title", "T");
			String sdp = "v=0\r\ns=x\r\nm=video 0 RTP/AVP 96\r\na=control:trackID=1\r\nm=audio 0 RTP/AVP 97\r\na=control:trackID=2\r\n";
			// The port array's 5000 appears in the requests below as client_port=5000-5001 for the
			// first track and 5002-5003 for the second.
			ann.createAnnouncement(sdp, new int[] {0x100, 5000});
			ann.close();
			// close sends TEARDOWN, and the client closing its socket lets the server thread end.
			// The join waits at most 5 s for that.
			t.join(5000);
			// The first SETUP reply gave 6970-6971 and the second 6972-6973, so index 0 reads 6970
			// and index 3 reads 6973.
			assertEquals(6970, ann.getServerPort(0));
			assertEquals(6973, ann.getServerPort(3));
		}
		String uri = "rtsp://127.0.0.1:";
		// Seven requests: the refused ANNOUNCE, its authorized repeat, OPTIONS, one SETUP per
		// track, RECORD and TEARDOWN.
		assertEquals(7, requests.size(), requests.toString());
		String[] methods = {"ANNOUNCE", "ANNOUNCE", "OPTIONS", "SETUP", "SETUP", "RECORD", "TEARDOWN"};
		for (int i = 0; i < methods.length; i++)
			assertTrue(requests.get(i).startsWith(methods[i] + " " + uri), requests.get(i));
		// the title goes in as a session attribute before the first media section
		assertTrue(requests.get(1).endsWith("s=x\r\na=x-qt-text-nam:T\r\nm=video 0 RTP/AVP 96\r\na=control:trackID=1\r\nm=audio 0 RTP/AVP 97\r\na=control:trackID=2\r\n"), requests.get(1));
		// The header is cut from the authorized ANNOUNCE, the second request.
		String auth = requests.get(1).substring(requests.get(1).indexOf("Authorization: Digest"));
		String digestUri = auth.substring(auth.indexOf("uri=\"") + 5, auth.indexOf("\"", auth.indexOf("uri=\"") + 5));
		// The digest without qop: MD5 of HA1, the nonce and HA2, where HA1 =
		// MD5(user:realm:password) and HA2 = MD5(method:uri). The uri is the one the client itself
		// put in the header.
		String expected = md5(md5("u:dss:p") + ":abc123:" + md5("ANNOUNCE:" + digestUri));
		assertTrue(auth.contains("response=\"" + expected + "\""), auth);
		// The first SETUP addresses trackID=1 below the announced URL and asks to record, giving
		// 5000-5001 as its client ports.
		assertTrue(requests.get(3).contains("/live.sdp/trackID=1 ") && requests.get(3).contains("mode=record;client_port=5000-5001"), requests.get(3));
		// The second SETUP carries the session id from the first reply, without the timeout
		// parameter.
		assertTrue(requests.get(4).contains("Session: 77\r\n") && requests.get(4).contains("client_port=5002-5003"), requests.get(4));
		assertTrue(requests.get(5).contains("Session: 77\r\n"), requests.get(5));
	}

	@Test
	void mkvAndDumpSinkWriteSamples() throws Exception {
		// aud=1 puts a delimiter before each frame so accessUnits can split the stream. bframes=0
		// keeps decode order equal to display order, so the times i * 40 below increase.
		byte[] es = ffmpeg("v.h264", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-frames:v", "10",
				"-c:v", "libx264", "-pix_fmt", "yuv420p", "-x264-params", "aud=1:bframes=0");
		// 0.4 s of stereo AAC at 48 kHz in ADTS, each frame with its own 7-byte header.
		byte[] adts = ffmpeg("a.aac", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000", "-t", "0.4", "-ac", "2", "-c:a", "aac", "-f", "adts");
		List<byte[]> aus = accessUnits(es);
		// Ten encoded frames must give ten pieces, which checks the split itself.
		assertEquals(10, aus.size());
		DSMediaType v = new DSMediaType(0, H264, 0), a = new DSMediaType(1, DSMediaType.AST_AAC, 0);
		v.configureVideoType(160, 120, 24, 25);
		a.configureAudioType(48000, 16, 2, 128000);

		Path mkv = dir.resolve("out.mkv"), dump = dir.resolve("out.h264");
		// The MKV sink gets one track per media type in the array, video first and audio second.
		JSink mk = JSink.create(JSink.MKV, null, new FileOutputStream(mkv.toFile()), new DSMediaType[] {v, a}, 0);
		// The dump sink is given no media types. The check below expects it to write the payload
		// bytes unchanged.
		JSink du = JSink.create(JSink.DUMP, null, new FileOutputStream(dump.toFile()), null, 0);
		for (int i = 0; i < 10; i++) {
			// The data range is given as start and end offsets, with times 40 ms apart for 25
			// frames per second. The last argument is 1 only for the first access unit, the one
			// that carries the parameter sets.
			SampleBuffer vs = new JSampleBuffer(v, aus.get(i), 0, aus.get(i).length, i * 40, i, 0, i == 0 ? 1 : 0);
			mk.sampleReceived(vs);
			du.sampleReceived(vs);
		}
		// ADTS frames; the sink strips the headers and takes the AAC configuration from the first
		int frames = 0;
		// off + 7 < length requires a whole ADTS header before its length is read.
		for (int off = 0; off + 7 < adts.length; frames++) {
			// The 13-bit ADTS frame length spans bytes 3 to 5: the low 2 bits of byte 3, all of
			// byte 4 and the top 3 bits of byte 5. For example, 0, 0x2e and 0xa0 there give (0x2e
			// << 3) | 5 = 373 bytes.
			int len = ((adts[off + 3] & 3) << 11) | ((adts[off + 4] & 0xff) << 3) | ((adts[off + 5] & 0xe0) >> 5);
			// The audio starts at 400 ms and steps 21 ms per frame, close to the 1024 samples /
			// 48000 Hz ≈ 21.3 ms of an AAC frame.
			mk.sampleReceived(new JSampleBuffer(a, adts, off, off + len, 400 + frames * 21, frames, 0, 1));
			off += len;
		}
		mk.close();
		du.close();

		// The dump holds exactly the bytes of the ten samples in order, which here is the whole
		// elementary stream.
		assertArrayEquals(es, Files.readAllBytes(dump));
		String p = probe(mkv);
		assertTrue(p.contains("streams.stream.0.codec_name=\"h264\"") && p.contains("streams.stream.0.width=160")
				&& p.contains("streams.stream.0.height=120") && p.contains("streams.stream.0.nb_read_packets=\"10\""), p);
		assertTrue(p.contains("streams.stream.1.codec_name=\"aac\"") && p.contains("streams.stream.1.sample_rate=\"48000\"")
				&& p.contains("streams.stream.1.channels=2") && p.contains("streams.stream.1.nb_read_packets=\"" + frames + "\""), p);
		// the decoder configuration comes from the first access unit: version 1, profile, SPS and PPS
		assertEquals("", run("ffmpeg", "-v", "error", "-i", mkv.toString(), "-f", "null", "-").trim());
		// The avcC layout: byte 0 is version 1, bytes 1 to 3 come from the SPS, bytes 6 and 7 hold
		// the SPS length, and the SPS starts at 8. Byte 8 is therefore its NAL header (0x67), and
		// cfg[9], the SPS's first payload byte, is the profile copied to cfg[1].
		byte[] cfg = CodecConfigBuilder.buildCodecConfig(v, aus.get(0));
		assertEquals(1, cfg[0]);
		assertEquals(0x67, cfg[8] & 0xff);
		assertEquals(cfg[9], cfg[1]);
		// After an SPS of cfg[7] bytes come a one-byte PPS count and a two-byte PPS length, so the
		// PPS header lies at 11 + cfg[7]. Only the low length byte is used, so this holds for an
		// SPS under 256 bytes.
		assertEquals(0x68, cfg[11 + cfg[7]] & 0xff);
	}

	/** The decoder configuration (extradata) of a file's first video or audio stream as ffprobe reads it, in hex. */
	static String extradata(Path file, String stream) throws Exception {
		// The hex dump lines of -show_data begin with an 8-digit offset and ": ". Characters 10 to
		// 48 hold the hex groups, which are joined without spaces.
		StringBuilder hex = new StringBuilder();
		for (String l : run("ffprobe", "-v", "error", "-select_streams", stream, "-show_data", "-show_entries", "stream=extradata",
				"-of", "default=nw=1", file.toString()).split("\n"))
			if (l.matches("[0-9a-f]{8}: .*")) hex.append(l.substring(10, 49).replace(" ", ""));
		return hex.toString();
	}

	@Test
	void mkvSinkWritesTheHeaderOnceEveryTrackHasItsConfig() throws Exception {
		// Five frames of the same encoder settings as above, split at their delimiters.
		List<byte[]> aus = accessUnits(ffmpeg("l.h264", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-frames:v", "5",
				"-c:v", "libx264", "-pix_fmt", "yuv420p", "-x264-params", "aud=1:bframes=0"));
		// 0.1 s of stereo AAC, a handful of ADTS frames.
		byte[] adts = ffmpeg("l.aac", "-f", "lavfi", "-i", "sine=sample_rate=48000", "-t", "0.1", "-ac", "2", "-c:a", "aac", "-f", "adts");
		DSMediaType v = new DSMediaType(0, H264, 0), a = new DSMediaType(1, DSMediaType.AST_AAC, 0);
		v.configureVideoType(160, 120, 24, 25);
		a.configureAudioType(48000, 16, 2, 128000);
		Path mkv = dir.resolve("late.mkv");
		JSink mk = JSink.create(JSink.MKV, null, new FileOutputStream(mkv.toFile()), new DSMediaType[] {v, a}, 0);
		// the video's samples come first; the AAC configuration only with the first ADTS frame
		SampleBuffer vb = graphBuffer(3, v), ab = graphBuffer(4, a);
		// Each track has its own buffer object with its own filter id, refilled for every sample
		// as the graph's filter does. All video goes in before any audio.
		for (int i = 0; i < aus.size(); i++) mk.sampleReceived(fill(vb, aus.get(i), i * 40, i == 0 ? 1 : 0));
		// The same ADTS length decoding as in the earlier test, here with each frame copied out
		// whole, header included.
		for (int off = 0, len; off + 7 < adts.length; off += len) {
			len = ((adts[off + 3] & 3) << 11) | ((adts[off + 4] & 0xff) << 3) | ((adts[off + 5] & 0xe0) >> 5);
			// 200 + off only needs to grow from frame to frame, so the byte offset serves as the
			// time.
			mk.sampleReceived(fill(ab, Arrays.copyOfRange(adts, off, off + len), 200 + off, 1));
		}
		mk.close();
		// ffmpeg's own MKV of the same stream: AAC LC, CodecPrivate 11 90
		ffmpeg("l.mkv", "-i", dir.resolve("l.aac").toString(), "-c", "copy");
		// The audio decoder configuration that ffprobe reads from both files must be identical.
		assertEquals(extradata(dir.resolve("l.mkv"), "a"), extradata(mkv, "a"));
	}

	@Test
	void mkvSinkPutsTheWholePpsInTheAvcC() throws Exception {
		// x264 writes the PPS after a 4-byte start code and the SEI after it with a 3-byte one
		byte[] es = ffmpeg("p.h264", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-frames:v", "5",
				"-c:v", "libx264", "-pix_fmt", "yuv420p", "-x264-params", "aud=1:bframes=0");
		// A video-only MKV, so the header depends on nothing but the H.264 configuration.
		DSMediaType v = new DSMediaType(0, H264, 0);
		v.configureVideoType(160, 120, 24, 25);
		Path mkv = dir.resolve("pps.mkv");
		JSink mk = JSink.create(JSink.MKV, null, new FileOutputStream(mkv.toFile()), new DSMediaType[] {v}, 0);
		SampleBuffer b = graphBuffer(3, v);
		List<byte[]> aus = accessUnits(es);
		for (int i = 0; i < aus.size(); i++) mk.sampleReceived(fill(b, aus.get(i), i * 40, i == 0 ? 1 : 0));
		mk.close();
		// ffmpeg's avcC of the same stream goes on after the PPS with the High profile's fields
		String ours = extradata(mkv, "v");
		ffmpeg("p.mkv", "-i", dir.resolve("p.h264").toString(), "-c", "copy");
		// Only the prefix is compared, up to the length of the sink's own record, because ffmpeg's
		// avcC goes on after the PPS with further fields.
		assertEquals(extradata(dir.resolve("p.mkv"), "v").substring(0, ours.length()), ours);
	}

	@Test
	void mpaFramerDeliversWholeFrames() throws Exception {
		// Constant 128 kbit/s with no Xing frame and no ID3 tag, so the file starts with the first
		// audio frame and every frame has 417 or 418 bytes.
		byte[] mp3 = ffmpeg("a.mp3", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "0.5", "-ac", "2",
				"-c:a", "libmp3lame", "-b:a", "128k", "-write_xing", "0", "-id3v2_version", "0");
		DSMediaType a = new DSMediaType(1, DSMediaType.AST_MP3, 0);
		a.configureAudioType(44100, 16, 2, 128000);
		List<byte[]> frames = new ArrayList<>();
		// The collector keeps a copy of each sample it is handed. Returning true reports the
		// sample as accepted.
		JSink collector = new JSink(0) {
			boolean acceptSample(SampleBuffer b) {
				frames.add(Arrays.copyOf(b.getSample(), b.getSampleLength()));
				return true;
			}
		};
		// Packetizer type 3, used in both MP3 tests, is what splits the input into whole MPEG
		// audio frames here.
		Packetizer framer = Packetizer.create(3, a, collector);
		// frames at 0, 417, 835, 1253, ... (417 or 418 bytes); buffers of one frame, of two, and of
		// frames cut in two
		int off = 0, t = 0;
		// The sizes add up to 3761 bytes. The second buffer, 417 to 1253, holds exactly two
		// frames. The third, 1253 to 1871, holds one frame and the start of the next, which the
		// framer must keep until the rest arrives.
		for (int n : new int[] {417, 836, 618, 436, 618, 418, 418}) {
			framer.handle(new JSampleBuffer(a, mp3, off, off + n, t, 0, 26, 1));
			off += n;
			t += 26;
		}
		// Nine whole frames fit in the 3761 bytes that were handed over.
		assertEquals(9, frames.size());
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] f : frames) {
			assertEquals(0xff, f[0] & 0xff);
			// FF FB is the header start of MPEG-1 layer III without CRC, so each delivered sample
			// begins on a frame boundary.
			assertEquals(0xfb, f[1] & 0xff);
			assertTrue(f.length == 417 || f.length == 418, "frame length " + f.length);
			all.write(f);
		}
		// The frames joined together equal the start of the file, so nothing was dropped,
		// duplicated or reordered.
		assertArrayEquals(Arrays.copyOf(mp3, all.size()), all.toByteArray());
	}

	@Test
	void mpaFramerReadsTheSizeOfEachFrame() throws Exception {
		// MPEG-2 layer III at 22050 Hz, 32 kbit/s: frames of 104 and 105 bytes as the padding alternates
		byte[] mp3 = ffmpeg("p.mp3", "-f", "lavfi", "-i", "sine=sample_rate=22050", "-t", "1", "-c:a", "libmp3lame", "-b:a", "32k",
				"-write_xing", "0", "-id3v2_version", "0");
		// Mono at 22050 Hz and 32 kbit/s, so the frame size is 72 × 32000 / 22050 ≈ 104.5 bytes,
		// 104 or 105 with padding.
		DSMediaType a = new DSMediaType(1, DSMediaType.AST_MP3, 0);
		a.configureAudioType(22050, 16, 1, 32000);
		List<byte[]> frames = new ArrayList<>();
		Packetizer framer = Packetizer.create(3, a, new JSink(0) {
			boolean acceptSample(SampleBuffer b) {
				return frames.add(Arrays.copyOf(b.getSample(), b.getSampleLength()));
			}
		});
		// buffers of 300 bytes, cut anywhere in a frame; the last ends with the 22nd frame, at 2299
		for (int off = 0; off < 2299; off += 300)
			framer.handle(new JSampleBuffer(a, mp3, off, Math.min(off + 300, 2299), off / 300 * 26, 0, 26, 1));
		// The time argument advances by 26 for each 300-byte buffer, from the offset divided by
		// 300.
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] f : frames) {
			// Bit 1 of header byte 2 is the padding bit, so each frame's length must be 104 plus
			// that bit, read from its own header.
			assertEquals(104 + ((f[2] >> 1) & 1), f.length, "sample " + frames.indexOf(f));
			all.write(f);
		}
		// Every byte up to 2299 is delivered, including the last frame that ends exactly with the
		// last buffer.
		assertArrayEquals(Arrays.copyOf(mp3, 2299), all.toByteArray());
	}

	/** A minimal RTMP server: handshake, chunk reassembly, answers to connect/createStream/publish. */
	static final class RtmpServer extends Thread {
		/**
		 * The listening socket is bound before start, so a client can take its port before the
		 * thread accepts.
		 */
		final ServerSocket server;
		final List<Object[]> messages = new Vector<>(); // {type, stream id, payload, timestamp}

		RtmpServer() throws Exception {
			server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		}

		/**
		 * Each reply is an AMF0 command message (type 20), split into chunks of 128 bytes.
		 */
		static void reply(OutputStream out, AMFType... args) throws Exception {
			out.write(new RTMPMessage(20, args).toChunks(128));
		}

		/**
		 * Key and value pairs for the level, code and description of the status object sent back
		 * to connect and publish.
		 */
		static AMFType[] info(String code, String description) {
			return new AMFType[] {new AMFType(2, "level", false), new AMFType(2, "status"), new AMFType(2, "code", false),
					new AMFType(2, code), new AMFType(2, "description", false), new AMFType(2, description)};
		}

		public void run() {
			try (Socket c = server.accept()) {
				DataInputStream in = new DataInputStream(c.getInputStream());
				OutputStream out = c.getOutputStream();
				// C0 and C1, one version byte and 1536 bytes.
				byte[] c1 = new byte[1537];
				in.readFully(c1);
				// S0 is version 3 and S1 is all zeros. S2 echoes C1, skipping its version byte,
				// and C2 is read and ignored.
				out.write(3);
				out.write(new byte[1536]);
				out.write(c1, 1, 1536);
				in.readFully(new byte[1536]);
				// 128 is the chunk size that holds until the client sends a Set Chunk Size
				// message.
				int chunkSize = 128;
				// One state row per chunk stream id. Only one-byte basic headers are read, so ids
				// go from 0 to 63.
				int[][] h = new int[64][5]; // size, type, stream id, delta, timestamp
				ByteArrayOutputStream[] part = new ByteArrayOutputStream[64];
				while (true) {
					// The top two bits choose the header form (0 full, 1 without stream id, 2
					// timestamp only, 3 none), and the low six bits are the chunk stream id.
					int b0 = in.readUnsignedByte(), fmt = b0 >> 6, cs = b0 & 0x3f;
					// Forms 0 to 2 carry a 3-byte timestamp field: absolute for form 0 and a delta
					// otherwise. Form 3 reuses the last one.
					if (fmt < 3) h[cs][3] = (in.readUnsignedByte() << 16) | in.readUnsignedShort();
					if (fmt < 2) {
						// Forms 0 and 1 set the message length and type id that the continuation
						// chunks rely on.
						h[cs][0] = (in.readUnsignedByte() << 16) | in.readUnsignedShort();
						h[cs][1] = in.readUnsignedByte();
					}
					// The message stream id is the one little-endian field of the header, hence
					// the byte reversal.
					if (fmt == 0) h[cs][2] = Integer.reverseBytes(in.readInt());
					// A missing buffer means this chunk begins a new message. Its time is the
					// absolute value for form 0, or else the previous message's time plus the
					// delta.
					if (part[cs] == null) {
						part[cs] = new ByteArrayOutputStream();
						h[cs][4] = fmt == 0 ? h[cs][3] : h[cs][4] + h[cs][3];
					}
					// At most one chunk's payload is read, fewer when the message has less left.
					part[cs].write(in.readNBytes(Math.min(chunkSize, h[cs][0] - part[cs].size())));
					// Until the message is whole, the next chunk may belong to any chunk stream.
					if (part[cs].size() < h[cs][0]) continue;
					byte[] p = part[cs].toByteArray();
					part[cs] = null;
					messages.add(new Object[] {h[cs][1], h[cs][2], p, h[cs][4]});
					// Type 1 is Set Chunk Size. Later chunks are then read at the client's new
					// size, which the chunk-size test relies on.
					if (h[cs][1] == 1) chunkSize = new DataInputStream(new java.io.ByteArrayInputStream(p)).readInt();
					// Only AMF0 commands are answered. Media, data and control messages are just
					// recorded.
					if (h[cs][1] != 20) continue;
					// Offset 1 skips the string's AMF type marker, which leaves the command name.
					String cmd = AMF.readString(p, 1);
					// The transaction ids 1 and 2 are fixed and match a client that sends connect
					// first and createStream second. createStream's result gives message stream 1,
					// the id the publish check expects.
					if (cmd.equals("connect"))
						reply(out, new AMFType(2, "_result"), new AMFType(0, 1.0), new AMFType(5, null),
								new AMFType(3, info("NetConnection.Connect.Success", "Connection succeeded.")), new AMFType(9, null));
					else if (cmd.equals("createStream"))
						reply(out, new AMFType(2, "_result"), new AMFType(0, 2.0), new AMFType(5, null), new AMFType(0, 1.0));
					else if (cmd.equals("publish"))
						reply(out, new AMFType(2, "onStatus"), new AMFType(0, 0.0), new AMFType(5, null),
								new AMFType(3, info("NetStream.Publish.Start", "live is now published.")), new AMFType(9, null));
				}
			} catch (Exception e) {}
		}
	}

	// A DSFiltergraph cannot exist in this build: its class initializer loads the native library. The
	// graph sinks are therefore made as the graph leaves them before its hand-off: allocated past
	// their constructors (which begin by rebuilding the native graph), JSink's own state set up.
	static <T> T withoutGraph(Class<T> c) throws Exception {
		// ReflectionFactory's serialization constructor allocates an instance of c and runs only
		// the JSink(int) constructor given here. Constructors of c and of the classes between are
		// skipped, and so are their field initializers, which is why the tests set fields such as
		// dit themselves.
		Class<?> rf = Class.forName("sun.reflect.ReflectionFactory");
		Object f = rf.getMethod("getReflectionFactory").invoke(null);
		java.lang.reflect.Constructor<?> k = (java.lang.reflect.Constructor<?>)rf.getMethod("newConstructorForSerialization",
				Class.class, java.lang.reflect.Constructor.class).invoke(f, c, JSink.class.getDeclaredConstructor(int.class));
		// The 0 is the int argument passed to JSink's constructor.
		return c.cast(k.newInstance(0));
	}

	static java.lang.reflect.Field field(Object o, String name) throws Exception {
		// The search goes from the object's class up through its superclasses. The nearest
		// declaration wins, so a subclass field hides one of the same name further up.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
			for (java.lang.reflect.Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					// setAccessible lets the tests read and write private fields.
					f.setAccessible(true);
					return f;
				}
	}

	static void set(Object o, String name, Object v) throws Exception {
		field(o, name).set(o, v);
	}

	/** What the native graph hands a sink: its sample access filter's buffer, refilled per sample. */
	static SampleBuffer graphBuffer(long filterId, DSMediaType mt) throws Exception {
		// DSSampleBuffer's private constructor, as the graph calls it. The filter id is what tells
		// a sink which filter a sample came from.
		java.lang.reflect.Constructor<?> k = Class.forName("de.rennotro.dsj.DSSampleBuffer").getDeclaredConstructor(long.class,
				java.nio.ByteBuffer.class, long.class, long.class, int.class, int.class);
		k.setAccessible(true);
		// A direct buffer of 1 << 17 = 131072 bytes, also given as the capacity, so a sample
		// cannot be larger than that.
		SampleBuffer b = (SampleBuffer)k.newInstance(-1L, java.nio.ByteBuffer.allocateDirect(1 << 17), 1L, filterId, 1 << 17, 0);
		set(b, "mediaType", mt);
		return b;
	}

	static SampleBuffer fill(SampleBuffer b, byte[] data, int time, int flags) throws Exception {
		((java.nio.ByteBuffer)field(b, "directBuffer").get(b)).put(0, data);
		// read takes the time and a word holding the length in its low 24 bits and the flags in
		// the top 8. For example, 5000 bytes with flag 1 give 5000 | 1 << 24 = 16782216.
		java.lang.reflect.Method read = b.getClass().getDeclaredMethod("read", int.class, int.class);
		read.setAccessible(true);
		// read has to report true, or the buffer would not hold the sample the sink is given.
		assertEquals(true, read.invoke(b, time, data.length | flags << 24));
		return b;
	}

	@Test
	void tsNetworkSinkSendsTheStreamOverUdp() throws Exception {
		// 25 frames of H.264 in a transport stream, about a second of video.
		byte[] ts = ffmpeg("v.ts", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-frames:v", "25",
				"-c:v", "libx264", "-pix_fmt", "yuv420p", "-f", "mpegts");
		try (DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			rx.setSoTimeout(3000);
			// Declared initializers did not run, so the list field dit is set by hand before
			// configure uses it.
			TSNetworkSink sink = withoutGraph(TSNetworkSink.class);
			set(sink, "dit", new Vector<Object>());
			// configure is private and takes the destination string and the program list.
			java.lang.reflect.Method configure = TSNetworkSink.class.getDeclaredMethod("configure", String.class, de.rennotro.dsj.util.MPEGProgram[].class);
			configure.setAccessible(true);
			// configure opens the destinations, then hands the sink to the graph (listener, play)
			Throwable e = assertThrows(java.lang.reflect.InvocationTargetException.class,
					() -> configure.invoke(sink, "127.0.0.1:" + rx.getLocalPort(), null)).getCause();
			// The NullPointerException must come from configure's own frame, where it reaches the
			// graph parts that do not exist here. An exception from deeper down would mean the
			// destinations were not set up.
			assertTrue(e instanceof NullPointerException && e.getStackTrace()[0].getMethodName().equals("configure"), e.toString());
			// buffers as a source hands them on: not on packet or datagram boundaries
			int off = 0;
			// Chunks of 1000, 1577, 2154, 2731 and 3308 bytes in turn, none a multiple of 188 or
			// of 1316, so the sink has to carry TS packets and datagrams across sample boundaries.
			for (int i = 0; off < ts.length; i++) {
				int n = Math.min(ts.length - off, 1000 + 577 * (i % 5));
				sink.sampleReceived(new JSampleBuffer(ts, off, off + n, 0, 0, 0, 0));
				off += n;
			}
			// stop(true) ends the sink so that it sends what it still holds.
			sink.stop(true);
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			// 1316 bytes are seven 188-byte TS packets, the size each datagram is checked for.
			// Only the whole datagrams are awaited here, and the partial last one is covered by
			// the next test.
			while (got.size() < ts.length / 1316 * 1316) {
				rx.receive(p);
				assertEquals(1316, p.getLength());
				got.write(p.getData(), 0, p.getLength());
			}
			// What arrived must be the stream's start, in order and unchanged.
			assertArrayEquals(Arrays.copyOf(ts, got.size()), got.toByteArray());
			Files.write(dir.resolve("got.ts"), got.toByteArray());
			String probe = probe(dir.resolve("got.ts"));
			// "2 matches any packet count from 20 to 29, since the last partial datagram is not
			// part of got.ts.
			assertTrue(probe.contains("codec_name=\"h264\"") && probe.contains("width=160") && probe.contains("nb_read_packets=\"2"), probe);
		}
	}

	@Test
	void tsNetworkSinkSendsTheLastPartlyFilledDatagramOnStop() throws Exception {
		byte[] ts = ffmpeg("s.ts", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-frames:v", "5",
				"-c:v", "libx264", "-pix_fmt", "yuv420p", "-f", "mpegts");
		// A packet count that is not a multiple of seven leaves a partly filled datagram at stop.
		assertNotEquals(0, ts.length / 188 % 7);
		try (DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// A short timeout, because a receive timing out is how the loop ends if fewer bytes
			// come.
			rx.setSoTimeout(1000);
			TSNetworkSink sink = withoutGraph(TSNetworkSink.class);
			set(sink, "dit", new Vector<Object>());
			java.lang.reflect.Method configure = TSNetworkSink.class.getDeclaredMethod("configure", String.class, de.rennotro.dsj.util.MPEGProgram[].class);
			configure.setAccessible(true);
			// As above, configure stops on the missing graph after the destinations are open.
			assertThrows(java.lang.reflect.InvocationTargetException.class, () -> configure.invoke(sink, "127.0.0.1:" + rx.getLocalPort(), null));
			sink.sampleReceived(new JSampleBuffer(ts, 0, ts.length, 0, 0, 0, 0));
			sink.stop(true);
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			try {
				while (got.size() < ts.length) {
					rx.receive(p);
					got.write(p.getData(), 0, p.getLength());
				}
			} catch (java.net.SocketTimeoutException e) {}
			// The packet counts are compared first, for a clearer message when packets are
			// missing.
			assertEquals(ts.length / 188, got.size() / 188, "TS packets received");
			assertArrayEquals(ts, got.toByteArray());
		}
	}

	@Test
	void tsNetworkSinkForwardsAProgramsPacketsMarkedAsPriority() throws Exception {
		byte[] ts = ffmpeg("pr.ts", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-frames:v", "5",
				"-c:v", "libx264", "-pix_fmt", "yuv420p", "-f", "mpegts");
		// as from an encoder that sets transport_priority on its video packets (PID 0x100)
		int video = 0, got = 0;
		// The PID is the low 5 bits of header byte 1 together with byte 2. PID 0x100 is where
		// ffmpeg puts the video here.
		for (int off = 0; off < ts.length; off += 188)
			if (((ts[off + 1] & 0x1f) << 8 | ts[off + 2] & 0xff) == 0x100) {
				// 0x20 in byte 1 is the transport_priority bit.
				ts[off + 1] |= 0x20;
				video++;
			}
		try (DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			rx.setSoTimeout(1000);
			TSNetworkSink sink = withoutGraph(TSNetworkSink.class);
			set(sink, "dit", new Vector<Object>());
			// A program with a single stream, PID 0x100 with stream type 0x1b, the MPEG-TS type of
			// H.264.
			de.rennotro.dsj.util.MPEGProgram prg = new de.rennotro.dsj.util.MPEGProgram(1, 0x1000);
			prg.setStreams(new int[] {0x100}, new int[] {0x1b});
			java.lang.reflect.Method configure = TSNetworkSink.class.getDeclaredMethod("configure", String.class, de.rennotro.dsj.util.MPEGProgram[].class);
			configure.setAccessible(true);
			assertThrows(java.lang.reflect.InvocationTargetException.class,
					() -> configure.invoke(sink, "127.0.0.1:" + rx.getLocalPort(), new de.rennotro.dsj.util.MPEGProgram[] {prg}));
			sink.sampleReceived(new JSampleBuffer(ts, 0, ts.length, 0, 0, 0, 0));
			sink.stop(true);
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			try {
				while (true) {
					rx.receive(p);
					for (int o = 0; o < p.getLength(); o += 188)
						if (((p.getData()[o + 1] & 0x1f) << 8 | p.getData()[o + 2] & 0xff) == 0x100) got++;
				}
			} catch (java.net.SocketTimeoutException e) {}
		}
		// There must be video packets to count, or the equality below would prove nothing.
		assertTrue(video > 0);
		// Every priority-marked video packet must arrive.
		assertEquals(video, got);
	}

	/**
	 * The head is read one byte at a time so that none of the body after the blank line is taken.
	 * A JPEG follows the part heads directly.
	 */
	static String readHead(InputStream in) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString().endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) break;
			head.write(b);
		}
		return head.toString();
	}

	@Test
	void mjpgSinkServesEncodedFramesOverHttp() throws Exception {
		// what the graph's RGB24 sample filter delivers: bottom-up BGR rows
		ffmpeg("f.bgr", "-f", "lavfi", "-i", "testsrc=size=64x48", "-frames:v", "1", "-vf", "vflip", "-pix_fmt", "bgr24", "-f", "rawvideo");
		// vflip and bgr24 give the bottom-up BGR rows that the graph's RGB24 filter delivers.
		byte[] raw = Files.readAllBytes(dir.resolve("f.bgr"));
		// The PNG is the same frame top-down, the orientation the JPEG must come out in.
		BufferedImage expected = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(ffmpeg("f.png", "-f", "lavfi", "-i", "testsrc=size=64x48", "-frames:v", "1")));
		// Each field the constructor would fill is set below: the frame image, its pixel array, 64
		// × 3 = 192 bytes per row, the JPEG buffer, and a frame divisor of 1 so that every frame
		// is sent.
		MJPGSink sink = withoutGraph(MJPGSink.class);
		// what the constructor sets up from the graph's 64x48 24-bit video and the port
		BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
		set(sink, "frameImage", frame);
		set(sink, "imgBuf", ((java.awt.image.DataBufferByte)frame.getRaster().getDataBuffer()).getData());
		set(sink, "rowwidth", 64 * 3);
		set(sink, "jpegBAStream", new ByteArrayOutputStream());
		set(sink, "encodeJpeg", 1);
		set(sink, "frameDivisor", 1);
		// The test keeps this list to see when the sink has registered the streaming client.
		Vector<Object> clients = new Vector<Object>();
		set(sink, "clients", clients);
		set(sink, "videoFilterId", 7L);
		// The sink's accept thread serves this socket. Its filter id, 7, matches the buffer made
		// below.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		set(sink, "serverSocket", server);
		// AcceptThread is an inner class, so its constructor takes the sink as its enclosing
		// instance.
		java.lang.reflect.Constructor<?> accept = Class.forName(MJPGSink.class.getName() + "$AcceptThread").getDeclaredConstructor(MJPGSink.class);
		accept.setAccessible(true);
		new Thread((Runnable)accept.newInstance(sink)).start();

		try (Socket probe = new Socket(server.getInetAddress(), server.getLocalPort());
				Socket c = new Socket(server.getInetAddress(), server.getLocalPort())) {
			// A request other than GET must get 501, without breaking the accept loop for the next
			// client.
			probe.getOutputStream().write("OPTIONS * HTTP/1.0\r\n\r\n".getBytes());
			assertTrue(readHead(probe.getInputStream()).startsWith("HTTP/1.0 501 "));
			c.getOutputStream().write("GET /cam.mjpg HTTP/1.0\r\n\r\n".getBytes());
			InputStream in = c.getInputStream();
			String head = readHead(in);
			assertTrue(head.startsWith("HTTP/1.0 200 OK\r\n") && head.contains("Content-Type: multipart/x-mixed-replace; boundary=myboundary\r\n"), head);
			// the sink lists the client only after writing its response
			for (int i = 0; clients.isEmpty() && i < 100; i++) Thread.sleep(20);
			// Only the major type of video is set. The sink works from the fields set above.
			SampleBuffer b = graphBuffer(7, new DSMediaType(0, -1, -1));
			// Two frames at 0 and 40 ms. With a divisor of 1, both are encoded and sent.
			for (int t = 0; t < 80; t += 40) sink.sampleReceived(fill(b, raw, t, 0));
			for (int t = 0; t < 80; t += 40) {
				String part = readHead(in);
				assertTrue(part.startsWith("--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: "), part);
				// The part's last header is Content-Length, so the number follows the last space.
				byte[] jpeg = new DataInputStream(in).readNBytes(Integer.parseInt(part.substring(part.lastIndexOf(' ') + 1).trim()));
				BufferedImage got = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
				assertEquals(64, got.getWidth());
				long diff = 0;
				for (int y = 0; y < 48; y++)
					for (int x = 0; x < 64; x++)
						for (int s = 0; s < 24; s += 8) diff += Math.abs((got.getRGB(x, y) >> s & 0xff) - (expected.getRGB(x, y) >> s & 0xff));
				// upside down it would differ by about 50
				assertTrue(diff / (64 * 48 * 3) < 25, "mean difference " + diff / (64 * 48 * 3));
			}
		} finally {
			// finally closes the sink and its server even when an assertion fails.
			sink.close();
		}
	}

	@Test
	void mjpgSinkEncodes32BitFramesToAStream() throws Exception {
		// what the graph's RGB32 sample filter delivers: bottom-up BGRX rows
		ffmpeg("f.bgra", "-f", "lavfi", "-i", "testsrc=size=64x48", "-frames:v", "1", "-vf", "vflip", "-pix_fmt", "bgra", "-f", "rawvideo");
		byte[] raw = Files.readAllBytes(dir.resolve("f.bgra"));
		BufferedImage expected = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(ffmpeg("f32.png", "-f", "lavfi", "-i", "testsrc=size=64x48", "-frames:v", "1")));
		MJPGSink sink = withoutGraph(MJPGSink.class);
		// what the stream constructor sets up from the graph's 64x48 32-bit video
		BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output mode 1 writes the parts to out instead of to clients. Rows are 64 × 4 = 256 bytes
		// of BGRX, while the image stays 3-byte BGR, so the fourth byte of each pixel must be
		// skipped.
		Object[][] state = {{"outputMode", 1}, {"out", out}, {"frameImage", frame}, {"rowwidth", 64 * 4}, {"encodeJpeg", 1}, {"frameDivisor", 1},
				{"imgBuf", ((java.awt.image.DataBufferByte)frame.getRaster().getDataBuffer()).getData()}, {"jpegBAStream", new ByteArrayOutputStream()}, {"videoFilterId", 7L}};
		for (Object[] f : state) set(sink, (String)f[0], f[1]);
		sink.sampleReceived(fill(graphBuffer(7, new DSMediaType(0, -1, -1)), raw, 0, 0));
		String part = new String(out.toByteArray(), 0, Math.min(out.size(), 80), StandardCharsets.US_ASCII);
		assertTrue(part.startsWith("--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: "), part);
		// The JPEG data starts after the blank line that ends the part's head.
		int start = part.indexOf("\r\n\r\n") + 4;
		BufferedImage got = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(out.toByteArray(), start, out.size() - start));
		long diff = 0;
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				for (int s = 0; s < 24; s += 8) diff += Math.abs((got.getRGB(x, y) >> s & 0xff) - (expected.getRGB(x, y) >> s & 0xff));
		// The mean over the 64 × 48 × 3 = 9216 channel values must stay below 25, as in the 24-bit
		// test.
		assertTrue(diff / (64 * 48 * 3) < 25, "mean difference " + diff / (64 * 48 * 3));
	}

	/** NAL units of Annex B data, without start codes. */
	static List<byte[]> nals(byte[] es) {
		// Bytes before the first start code are dropped, since start is still -1 at that point.
		List<byte[]> out = new ArrayList<>();
		int start = -1;
		// A NAL ends either at the next 00 00 01 or at the end of the data, which the i + 3 ==
		// length case handles.
		for (int i = 0; i + 3 <= es.length; i++)
			if (i + 3 == es.length || es[i] == 0 && es[i + 1] == 0 && es[i + 2] == 1) {
				// Trailing zero bytes are removed from a NAL's end. These are the leading 00 of a
				// 4-byte start code, or zero padding.
				int end = i + 3 == es.length ? es.length : i;
				while (start >= 0 && end > start && es[end - 1] == 0) end--;
				if (start >= 0) out.add(Arrays.copyOfRange(es, start, end));
				// start and i both move past the start code, and the decrement cancels the loop's
				// increment. For 00 00 00 01 67 ..., the match at 1 sets start to 4 and the next
				// test is at 4.
				start = i += 3;
				i--;
			}
		return out;
	}

	/** Access units as the x264 encoder filter hands them on: no delimiter, 4-byte start codes, its SEI first. */
	static List<byte[]> encoderSamples(List<byte[]> aus) {
		// Each access unit is rebuilt from its NAL units.
		List<byte[]> out = new ArrayList<>();
		for (byte[] au : aus) {
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			List<byte[]> n = nals(au);
			// The sort is stable, so SEI moves to the front while the other units keep their
			// order.
			n.sort(java.util.Comparator.comparingInt(x -> (x[0] & 0x1f) == 6 ? 0 : 1));
			for (byte[] x : n)
				if ((x[0] & 0x1f) != 9) {
					// Delimiters (type 9) are left out, and every other unit gets a 4-byte start
					// code.
					s.writeBytes(new byte[] {0, 0, 0, 1});
					s.writeBytes(x);
				}
			out.add(s.toByteArray());
		}
		return out;
	}

	@Test
	void rtpSinkDescribesAndSendsH264FromGraphSamples() throws Exception {
		// 40 frames at 320x240, enough that some reach the network past the writer's queue.
		byte[] es = ffmpeg("r.h264", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-frames:v", "40",
				"-c:v", "libx264", "-pix_fmt", "yuv420p", "-x264-params", "aud=1:bframes=0");
		List<byte[]> aus = accessUnits(es);
		try (DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			rx.setSoTimeout(3000);
			RTPSink sink = withoutGraph(RTPSink.class);
			// what setupGraph takes from the native sample access filter, and initStreams builds
			// for it up to fg.getDuration()/graph.addPropertyChangeListener/graph.play()
			DSMediaType v = new DSMediaType(0, 875967048, 0);
			// 875967048 is the same number as H264 in hexadecimal.
			v.configureVideoType(320, 240, 24, 25);
			set(sink, "videoType", v);
			set(sink, "videoFilterId", 3L);
			String[] urls = {"127.0.0.1:" + rx.getLocalPort()};
			set(sink, "targetURLs", urls);
			// The SDP the sink keeps starts from this builder's session part. The media section is
			// added from the first sample.
			SdpBuilder sdp = new SdpBuilder(urls, "1", 1, null);
			set(sink, "sdpBuilder", sdp);
			set(sink, "sdpBuffer", new StringBuffer(sdp.getSessionDescription(0, -1)));
			// The channel's payload type 96 is the one every packet is checked for. Its SSRC is
			// compared below.
			de.rennotro.dsj.src.rtp.RTPChannel ch = new de.rennotro.dsj.src.rtp.RTPChannel(sink, "1", 96, 1, -1);
			ch.setMediaType(v);
			// H.264 over RTP runs on a 90 kHz clock.
			ch.setClockRate(90000);
			set(sink, "videoChannel", ch);
			set(sink, "videoSocket", new DatagramSocket(0, InetAddress.getLoopbackAddress()));
			set(sink, "videoPacket", new DatagramPacket(new byte[1516], 1516, InetAddress.getLoopbackAddress(), rx.getLocalPort()));
			set(sink, "initialized", true);
			set(sink, "useSampleThread", true);
			// SampleWriterThread is an inner class of the sink, hence sink.new. With
			// useSampleThread set, samples go through this writer.
			RTPSink.SampleWriterThread writer = sink.new SampleWriterThread();
			set(sink, "mThread", writer);
			writer.start();

			// the graph delivers access units without delimiters; the first one gives the SDP its parameter sets
			SampleBuffer b = graphBuffer(3, v);
			// Samples as the encoder filter gives them: no delimiter, SEI first, 4-byte start
			// codes.
			List<byte[]> samples = encoderSamples(aus);
			for (int i = 0; i < samples.size(); i++) sink.sampleReceived(fill(b, samples.get(i), i * 40, 0));
			List<byte[]> first = nals(aus.get(0));
			// By now the first sample has added the video's media section to the SDP buffer.
			String m = field(sink, "sdpBuffer").get(sink).toString();
			java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
			assertTrue(m.contains("m=video " + rx.getLocalPort() + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"), m);
			// Unit 0 of the ffmpeg stream is its delimiter, so index 1 is the SPS and index 2 the
			// PPS.
			byte[] sps = first.get(1);
			// Formatter prints a negative byte as its unsigned two hex digits, so 0xc0 appears as
			// c0.
			assertTrue(m.contains(String.format("profile-level-id=%02x%02x%02x;", sps[1], sps[2], sps[3])), m);
			// the SPS goes in without its emulation prevention bytes, as RTPSink means it to
			ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
			// A 03 that follows two zero bytes is an emulation prevention byte and is dropped. The
			// first two bytes are always kept.
			for (int i = 0; i < sps.length; i++) if (i < 2 || sps[i] != 3 || sps[i - 1] != 0 || sps[i - 2] != 0) rbsp.write(sps[i]);
			assertTrue(m.contains("sprop-parameter-sets=" + b64.encodeToString(rbsp.toByteArray()) + "," + b64.encodeToString(first.get(2)) + "\r\n"), m);

			// the writer keeps 32 samples queued to reorder them: those after the first 39-31 stay back
			ByteArrayOutputStream slices = new ByteArrayOutputStream(), fu = null;
			// Packets are read until eight have the marker bit, which ends the eighth frame.
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			int seq = -1, markers = 0;
			while (markers < 8) {
				rx.receive(p);
				byte[] d = Arrays.copyOf(p.getData(), p.getLength());
				// 0x80 means version 2 with no padding, extension or CSRC, so the payload starts
				// at byte 12.
				assertEquals(0x80, d[0] & 0xff);
				assertEquals(96, d[1] & 0x7f);
				// The SSRC is the 32-bit field at byte 8.
				assertEquals(ch.getSSRC(), DSJUtils.readInt(d, 8));
				int sq = ((d[2] & 0xff) << 8) | (d[3] & 0xff);
				// Sequence numbers have to be consecutive, so no packet was lost or sent twice.
				if (seq >= 0) assertEquals(seq + 1, sq);
				seq = sq;
				// The marker bit is the top bit of byte 1. Per frame, only its last packet sets
				// it.
				markers += (d[1] & 0x80) >> 7;
				// Type 28 packets are FU-A fragments. Type 24 packets are STAP-A, whose units each
				// follow a 16-bit size, starting at 13. Only slice units (types 1 to 5) are
				// collected.
				int type = d[12] & 0x1f;
				if (type == 28) {	// fragmentation unit: start, middle, end
					// The start bit (0x80) begins a unit whose header is rebuilt from the
					// indicator's F and NRI bits and the FU header's type.
					if ((d[13] & 0x80) != 0) (fu = new ByteArrayOutputStream()).write((d[12] & 0xe0) | (d[13] & 0x1f));
					fu.write(d, 14, d.length - 14);
					// The end bit (0x40) completes the unit. It is kept only if it is a slice.
					if ((d[13] & 0x40) != 0 && (fu.toByteArray()[0] & 0x1f) <= 5) slices.write(fu.toByteArray());
				} else if (type == 24)	// aggregation packet: 16-bit sizes, each followed by its unit
					for (int o = 13; o + 2 < d.length; o += 2 + DSJUtils.readInt(d, o, 2))
						if ((d[o + 2] & 0x1f) <= 5) slices.write(d, o + 2, DSJUtils.readInt(d, o, 2));
			}
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			// The slices received must equal those of access units 1 to 8, in order.
			for (int i = 1; i <= 8; i++)
				for (byte[] n : nals(aus.get(i))) if ((n[0] & 0x1f) <= 5) sent.write(n);
			assertArrayEquals(sent.toByteArray(), slices.toByteArray());
			sink.close();
		}
	}

	/** An RTMPSink as its constructor sets it for the graph's H.264 stream at 25 frames/s, published on server. */
	static RTMPSink rtmpSink(RtmpServer server) throws Exception {
		// The server thread has to accept before connect runs its handshake.
		server.start();
		RTMPSink sink = withoutGraph(RTMPSink.class);
		DSMediaType v = new DSMediaType(0, H264, 0);
		v.configureVideoType(320, 240, 24, 25);
		// One state row per chunk stream id from 0 to 63, each with -1 in its first entry.
		int[][] chunkStates = new int[64][4];
		for (int[] c : chunkStates) c[0] = -1;
		// what the constructor sets for the graph's H.264 stream at 25 frames/s, an URL and a title
		Object[][] state = {{"videoType", v}, {"videoFilterId", 3L}, {"videoTiming", true}, {"videoCodecId", 7}, {"videoEncoderId", -1}, {"audioEncoderId", -1},
				{"avcParser", de.rennotro.dsj.util.BitstreamParser.createForType(8)}, {"chunkStates", chunkStates}, {"chunkSize", 128},
				{"videoChannel", 6}, {"audioChannel", 5}, {"messageStreamId", 1}, {"videoBuffer", new byte[131072]},
				{"videoTimes", new int[8]}, {"videoTimeIndex", -1}, {"frameDuration", 40f}, {"queued", true}, {"queueSize", 10},
				{"bufferTime", 1}, {"retryCount", 2000}, {"title", "cam1"}, {"fileName", "cam1"}, {"publishMode", "live"},
				{"url", "rtmp://127.0.0.1:" + server.server.getLocalPort() + "/live/cam1"}};
		// The fields are set as the constructor would set them, with video codec id 7 (AVC in
		// FLV), chunk streams 6 and 5, and a queue of 10.
		for (Object[] f : state) set(sink, (String)f[0], f[1]);
		// connect runs the handshake and the connect, createStream and publish exchange against
		// the server.
		sink.connect();
		return sink;
	}

	/** The video messages the server has, once there are n or after 2 s. */
	static List<byte[]> video(RtmpServer server, int n) throws Exception {
		// The loop polls every 20 ms, at most 100 times, about 2 s.
		List<byte[]> video = new ArrayList<>();
		for (int i = 0; i < 100 && video.size() < n; i++) {
			Thread.sleep(20);
			video.clear();
			// toArray takes a snapshot, since the server thread keeps appending. Type 9 marks a
			// video message.
			for (Object[] m : server.messages.toArray(new Object[0][])) if ((Integer)m[0] == 9) video.add((byte[])m[2]);
		}
		return video;
	}

	@Test
	void rtmpSinkPublishesAndChunksH264FromGraphSamples() throws Exception {
		byte[] es = ffmpeg("m.h264", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-frames:v", "20",
				"-c:v", "libx264", "-pix_fmt", "yuv420p", "-x264-params", "aud=1:bframes=0");
		// Samples as the encoder filter delivers them, one per frame.
		List<byte[]> samples = encoderSamples(accessUnits(es));
		RtmpServer server = new RtmpServer();
		RTMPSink sink = rtmpSink(server);
		SampleBuffer b = graphBuffer(3, sink.getOutputMediaType(0));
		// The media type comes from the sink itself, and the samples are 40 ms apart.
		for (int i = 0; i < samples.size(); i++) sink.sampleReceived(fill(b, samples.get(i), i * 40, 0));
		// the decoder configuration, then the frames the sender does not hold back (10)
		List<byte[]> video = video(server, 12);
		sink.close();
		// 12 video messages: the decoder configuration and 11 frames, the 11 packets ffprobe
		// counts below.
		assertEquals(12, video.size());
		List<Object[]> m = server.messages;
		// The first three messages are the commands in the order the client sent them, each with
		// its name string at offset 1.
		assertEquals("connect", AMF.readString((byte[])m.get(0)[2], 1));
		assertTrue(new String((byte[])m.get(0)[2], StandardCharsets.UTF_8).contains("rtmp://127.0.0.1:" + server.server.getLocalPort() + "/live"));
		assertEquals("createStream", AMF.readString((byte[])m.get(1)[2], 1));
		assertEquals("publish", AMF.readString((byte[])m.get(2)[2], 1));
		// publish goes out on message stream 1, the id returned by createStream.
		assertEquals(1, m.get(2)[1]);
		assertEquals(18, m.get(3)[0]);	// @setDataFrame onMetaData, then the buffer length
		assertEquals(4, m.get(4)[0]);
		byte[] sps = nals(accessUnits(es).get(0)).get(1);
		// The sequence header: 0x17 for a keyframe of AVC, packet type 0 and composition time 0,
		// then the avcC. That is version 1, three bytes from the SPS, 0xFF for 4-byte lengths,
		// 0xE1 for one SPS, and a 2-byte SPS length whose high byte is 0.
		assertArrayEquals(new byte[] {0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], -1, -31, 0, (byte)sps.length}, Arrays.copyOf(video.get(0), 13));
		// an FLV file of the tags as the server received them
		ByteArrayOutputStream flv = new ByteArrayOutputStream();
		// The FLV header has signature, version 1, flags 1 for video only and header size 9, then
		// a PreviousTagSize of 0.
		flv.write(new byte[] {'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0});
		for (int i = 0; i < video.size(); i++) {
			byte[] t = video.get(i), ts = new byte[4];
			// Tags 0 and 1 get time 0, and each later tag 40 ms more: (i - 1) * 40. The shift by 8
			// puts the 24-bit value in the int's three high bytes, which are the ones copied into
			// the tag.
			DSJUtils.writeInt(Math.max(0, i - 1) * 40 << 8, ts, 0);
			// The 11-byte tag header: type 9, 24-bit data size, 24-bit time, then a zero extended
			// timestamp and a zero 3-byte stream id.
			flv.write(new byte[] {9, (byte)(t.length >> 16), (byte)(t.length >> 8), (byte)t.length, ts[0], ts[1], ts[2], 0, 0, 0, 0});
			flv.write(t);
			// Each tag is followed by its total size, data plus the 11-byte header.
			flv.write(new byte[] {0, (byte)((t.length + 11) >> 16), (byte)((t.length + 11) >> 8), (byte)(t.length + 11)});
		}
		Files.write(dir.resolve("got.flv"), flv.toByteArray());
		String p = probe(dir.resolve("got.flv"));
		// Eleven packets, since the sequence header is configuration and not a packet.
		assertTrue(p.contains("codec_name=\"h264\"") && p.contains("width=320") && p.contains("nb_read_packets=\"11\""), p);
		// Empty output at error level means every tag decoded.
		assertEquals("", run("ffmpeg", "-v", "error", "-i", dir.resolve("got.flv").toString(), "-f", "null", "-").trim());
	}

	/** An encoder sample of len bytes: one length-prefixed NAL unit of the type, filled with fill. */
	static byte[] nal(int len, int type, int fill) {
		// The fill value also identifies the sample in the compared tags. For example, fill 6 is
		// the sixth sample.
		byte[] d = new byte[len];
		Arrays.fill(d, (byte)fill);
		// The first four bytes hold the unit's length, len - 4, ahead of the NAL header.
		DSJUtils.writeInt(len - 4, d, 0);
		// 0x65 is an IDR slice and 0x41 a non-IDR slice.
		d[4] = (byte)type;
		return d;
	}

	/** The FLV video tag RTMPSink sends for such a sample. */
	static byte[] tag(byte[] nal) {
		byte[] t = new byte[nal.length + 5];
		// 0x17 marks a keyframe and 0x27 an inter frame, both AVC.
		t[0] = (byte)(nal[4] == 0x65 ? 0x17 : 0x27);
		// Packet type 1 is NAL data. Bytes 2 to 4, the composition time, stay 0, and the sample
		// follows unchanged.
		t[1] = 1;
		System.arraycopy(nal, 0, t, 5, nal.length);
		return t;
	}

	@Test
	void rtmpSinkDropsFramesOfOneSizeAndTheServerReadsTheNextKeyframe() throws Exception {
		RtmpServer server = new RtmpServer();
		RTMPSink sink = rtmpSink(server);
		// Dropping is turned on before any frame goes out.
		sink.setSinkOption(JSink.MAX_BT_DROP, 1);
		SampleBuffer b = graphBuffer(3, sink.getOutputMediaType(0));
		// a keyframe, frames of 200 bytes, a keyframe of 200 bytes at 6, frames; the sender drops 1-5
		for (int i = 0; i < 16; i++) sink.sampleReceived(fill(b, nal(i == 0 ? 300 : 200, i % 6 == 0 ? 0x65 : 0x41, i), i * 40, 0));
		// Frame 0, 300 bytes, goes out, and frames 1 to 5 are dropped. The keyframe at 6 is the
		// next message the server gets.
		List<byte[]> video = video(server, 2);
		sink.close();
		assertEquals(2, video.size());
		assertArrayEquals(tag(nal(200, 0x65, 6)), video.get(1));
	}

	@Test
	void rtmpSinkChangesTheChunkSizeWhileFramesWaitInTheSender() throws Exception {
		RtmpServer server = new RtmpServer();
		RTMPSink sink = rtmpSink(server);
		SampleBuffer b = graphBuffer(3, sink.getOutputMediaType(0));
		// frames of 300 bytes; when the size changes, the sender still holds some split at 128
		for (int i = 0; i < 24; i++) {
			// Earlier frames are still queued as 128-byte chunks when the size changes, and later
			// ones go out in 4096-byte chunks.
			if (i == 12) sink.setChunkSize(4096);
			sink.sampleReceived(fill(b, nal(300, i == 0 ? 0x65 : 0x41, i), i * 40, 0));
		}
		List<byte[]> video = video(server, 15);
		sink.close();
		assertEquals(15, video.size());
		// Every frame must arrive whole and in order across the change, which the server's
		// handling of Set Chunk Size makes readable.
		for (int i = 0; i < 15; i++) assertArrayEquals(tag(nal(300, i == 0 ? 0x65 : 0x41, i)), video.get(i), "frame " + i);
	}

	@Test
	void rtmpSinkTimesTheKeyframeAfterDroppedFramesFromTheLastFrameSent() throws Exception {
		RtmpServer server = new RtmpServer();
		RTMPSink sink = rtmpSink(server);
		SampleBuffer b = graphBuffer(3, sink.getOutputMediaType(0));
		// frames 0 (key) and 1 go out, then the sender drops from 2 or 3 on up to the keyframe at 15
		for (int i = 0; i < 25; i++) {
			// Frames 0 and 1 are already at the server before dropping is turned on.
			if (i == 11) {
				video(server, 2);
				sink.setSinkOption(JSink.MAX_BT_DROP, 1);
			}
			sink.sampleReceived(fill(b, nal(300, i % 15 == 0 ? 0x65 : 0x41, i), i * 40, 0));
		}
		Object[] last = null;
		// The last message is polled until it is a keyframe tag (0x17), the one at 15.
		for (int i = 0; i < 100 && (last == null || ((byte[])last[2])[0] != 0x17); i++, Thread.sleep(20))
			last = server.messages.get(server.messages.size() - 1);
		sink.close();
		assertArrayEquals(tag(nal(300, 0x65, 15)), (byte[])last[2]);
		// Messages 0 to 4 are the three commands, the metadata and the buffer length, so message 5
		// is frame 0. The keyframe at 15 must be 15 × 40 = 600 ms after it, timed from the sample
		// clock and not from the last frame sent.
		assertEquals(600, (Integer)last[3] - (Integer)server.messages.get(5)[3]); // after frame 0
	}
}

package de.rennotro.dsj.sink;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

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

import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.sink.announcement.StreamAnnouncement;
import de.rennotro.dsj.src.RTMPSource;
import de.rennotro.dsj.src.rtmp.AMF;
import de.rennotro.dsj.src.rtmp.AMFType;
import de.rennotro.dsj.src.rtmp.RTMPMessage;

/** Sinks and announcements on data that ffmpeg writes at test time, and on loopback servers. */
class SinksTest {

	@TempDir
	static Path dir;

	static final int H264 = 0x34363248;

	static String run(String... cmd) throws Exception {
		Process p;
		try {
			p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		} catch (java.io.IOException e) {
			assumeTrue(false, cmd[0] + " not installed");
			return null;
		}
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), String.join(" ", cmd) + "\n" + out);
		return out;
	}

	static byte[] ffmpeg(String out, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
		cmd.addAll(Arrays.asList(args));
		cmd.add(dir.resolve(out).toString());
		run(cmd.toArray(new String[0]));
		return Files.readAllBytes(dir.resolve(out));
	}

	static String probe(Path file) throws Exception {
		return run("ffprobe", "-v", "error", "-count_packets", "-show_entries",
				"stream=codec_name,width,height,sample_rate,channels,nb_read_packets", "-of", "flat", file.toString());
	}

	/** Annex B H.264 split into access units at its access unit delimiters. */
	static List<byte[]> accessUnits(byte[] es) {
		List<byte[]> aus = new ArrayList<>();
		int start = 0;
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
		SdpBuilder b = new SdpBuilder(new String[] {"127.0.0.1:5004"}, "42", 2, null);
		String s = b.getSessionDescription(90500, 1);
		assertTrue(s.startsWith("v=0\r\no=- 42 42 "), s);
		assertTrue(s.contains("c=IN IP4 127.0.0.1\r\n") && s.contains("a=range:npt=0-90.5\r\n") && s.contains("a=type:broadcast\r\n"), s);
		DSMediaType v = new DSMediaType(0, H264, 0);
		v.configureVideoType(320, 240, 24, 25);
		String m = b.getMediaDescription(v, new byte[] {0x42, (byte)0xc0, 0x1e}, "Z0LAHg==,aM4=", 0, 96);
		assertTrue(m.startsWith("m=video 5004 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"), m);
		assertTrue(m.contains("profile-level-id=42c01e;sprop-parameter-sets=Z0LAHg==,aM4=") && m.contains("a=framesize:96 320-240"), m);
		DSMediaType a = new DSMediaType(1, 255, 0);
		a.configureAudioType(48000, 16, 2, 128000);
		m = b.getMediaDescription(a, new byte[] {0x11, (byte)0x90}, null, 0, 97);
		assertTrue(m.startsWith("m=audio 5006 RTP/AVP 97\r\na=rtpmap:97 mpeg4-generic/48000/2\r\n") && m.contains("config=1190\r\n"), m);
		// mu-law, under its FourCC 'ULAW' and 'pcmu', has the static payload type 0
		assertEquals("m=audio 5006 RTP/AVP 0\r\n", b.getMediaDescription(new DSMediaType(1, 0x57414C55, 0), null, null, 0, 97));
		assertEquals("m=audio 5006 RTP/AVP 0\r\n", b.getMediaDescription(new DSMediaType(1, 0x756d6370, 0), null, null, 0, 97));
	}

	@Test
	void sapAnnouncesAndDeletes() throws Exception {
		try (DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			rx.setSoTimeout(5000);
			StreamAnnouncement sa = StreamAnnouncement.createForType(StreamAnnouncement.SAP, "127.0.0.1:" + rx.getLocalPort());
			String sdp = "v=0\r\no=- 7 7 IN IP4 127.0.0.1\r\ns=t\u00e9st\r\nm=video 5004 RTP/AVP 96\r\n";
			sa.createAnnouncement(sdp);
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			rx.receive(p);
			byte[] d = Arrays.copyOf(p.getData(), p.getLength());
			assertEquals(0x20, d[0]);
			assertEquals("application/sdp\0", new String(d, 8, 16, StandardCharsets.US_ASCII));
			assertEquals(sdp, new String(d, 24, d.length - 24, StandardCharsets.UTF_8));
			sa.close();
			rx.receive(p);
			assertEquals(0x24, p.getData()[0]); // deletion, same message id
			assertEquals(d[2], p.getData()[2]);
			assertEquals("o=- 7 7 IN IP4 127.0.0.1\r\n", new String(p.getData(), 24, p.getLength() - 24, StandardCharsets.US_ASCII));
		}
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes())) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	@Test
	void darwinPushAuthorizesAnnouncesSetsUpAndRecords() throws Exception {
		List<String> requests = new Vector<>();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try (Socket c = server.accept()) {
					InputStream in = c.getInputStream();
					OutputStream out = c.getOutputStream();
					int setups = 0;
					while (true) {
						ByteArrayOutputStream head = new ByteArrayOutputStream();
						while (!head.toString().endsWith("\r\n\r\n")) {
							int b = in.read();
							if (b < 0) return;
							head.write(b);
						}
						String req = head.toString();
						int cl = req.indexOf("Content-Length: ");
						if (cl >= 0)
							req += new String(in.readNBytes(Integer.parseInt(req.substring(cl + 16, req.indexOf("\r\n", cl)).trim())));
						requests.add(req);
						String cseq = req.substring(req.indexOf("CSeq: ") + 6, req.indexOf("\r\n", req.indexOf("CSeq: ")));
						String reply = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n";
						if (requests.size() == 1)
							reply = "RTSP/1.0 401 Unauthorized\r\nCSeq: " + cseq + "\r\nWWW-Authenticate: Digest realm=\"dss\", nonce=\"abc123\"\r\n";
						else if (req.startsWith("SETUP"))
							reply += "Session: 77;timeout=60\r\nTransport: RTP/AVP;unicast;server_port=" + (6970 + 2 * setups) + "-" + (6971 + 2 * setups++) + "\r\n";
						out.write((reply + "\r\n").getBytes());
						out.flush();
					}
				} catch (Exception e) {}
			});
			t.start();
			StreamAnnouncement ann = StreamAnnouncement.createForType(StreamAnnouncement.DARWIN_PUSH, "rtsp://127.0.0.1:" + server.getLocalPort() + "/live.sdp");
			ann.setParameter("username", "u");
			ann.setParameter("password", "p");
			ann.setParameter("title", "T");
			String sdp = "v=0\r\ns=x\r\nm=video 0 RTP/AVP 96\r\na=control:trackID=1\r\nm=audio 0 RTP/AVP 97\r\na=control:trackID=2\r\n";
			ann.createAnnouncement(sdp, new int[] {0x100, 5000});
			ann.close();
			t.join(5000);
			assertEquals(6970, ann.getServerPort(0));
			assertEquals(6973, ann.getServerPort(3));
		}
		String uri = "rtsp://127.0.0.1:";
		assertEquals(7, requests.size(), requests.toString());
		String[] methods = {"ANNOUNCE", "ANNOUNCE", "OPTIONS", "SETUP", "SETUP", "RECORD", "TEARDOWN"};
		for (int i = 0; i < methods.length; i++)
			assertTrue(requests.get(i).startsWith(methods[i] + " " + uri), requests.get(i));
		// the title goes in as a session attribute before the first media section
		assertTrue(requests.get(1).endsWith("s=x\r\na=x-qt-text-nam:T\r\nm=video 0 RTP/AVP 96\r\na=control:trackID=1\r\nm=audio 0 RTP/AVP 97\r\na=control:trackID=2\r\n"), requests.get(1));
		String auth = requests.get(1).substring(requests.get(1).indexOf("Authorization: Digest"));
		String digestUri = auth.substring(auth.indexOf("uri=\"") + 5, auth.indexOf("\"", auth.indexOf("uri=\"") + 5));
		String expected = md5(md5("u:dss:p") + ":abc123:" + md5("ANNOUNCE:" + digestUri));
		assertTrue(auth.contains("response=\"" + expected + "\""), auth);
		assertTrue(requests.get(3).contains("/live.sdp/trackID=1 ") && requests.get(3).contains("mode=record;client_port=5000-5001"), requests.get(3));
		assertTrue(requests.get(4).contains("Session: 77\r\n") && requests.get(4).contains("client_port=5002-5003"), requests.get(4));
		assertTrue(requests.get(5).contains("Session: 77\r\n"), requests.get(5));
	}

	@Test
	void mkvAndDumpSinkWriteSamples() throws Exception {
		byte[] es = ffmpeg("v.h264", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-frames:v", "10",
				"-c:v", "libx264", "-pix_fmt", "yuv420p", "-x264-params", "aud=1:bframes=0");
		byte[] adts = ffmpeg("a.aac", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000", "-t", "0.4", "-ac", "2", "-c:a", "aac", "-f", "adts");
		List<byte[]> aus = accessUnits(es);
		assertEquals(10, aus.size());
		DSMediaType v = new DSMediaType(0, H264, 0), a = new DSMediaType(1, DSMediaType.AST_AAC, 0);
		v.configureVideoType(160, 120, 24, 25);
		a.configureAudioType(48000, 16, 2, 128000);

		Path mkv = dir.resolve("out.mkv"), dump = dir.resolve("out.h264");
		JSink mk = JSink.create(JSink.MKV, null, new FileOutputStream(mkv.toFile()), new DSMediaType[] {v, a}, 0);
		JSink du = JSink.create(JSink.DUMP, null, new FileOutputStream(dump.toFile()), null, 0);
		for (int i = 0; i < 10; i++) {
			SampleBuffer vs = new JSampleBuffer(v, aus.get(i), 0, aus.get(i).length, i * 40, i, 0, i == 0 ? 1 : 0);
			mk.sampleReceived(vs);
			du.sampleReceived(vs);
		}
		// ADTS frames; the sink strips the headers and takes the AAC configuration from the first
		int frames = 0;
		for (int off = 0; off + 7 < adts.length; frames++) {
			int len = ((adts[off + 3] & 3) << 11) | ((adts[off + 4] & 0xff) << 3) | ((adts[off + 5] & 0xe0) >> 5);
			mk.sampleReceived(new JSampleBuffer(a, adts, off, off + len, 400 + frames * 21, frames, 0, 1));
			off += len;
		}
		mk.close();
		du.close();

		assertArrayEquals(es, Files.readAllBytes(dump));
		String p = probe(mkv);
		assertTrue(p.contains("streams.stream.0.codec_name=\"h264\"") && p.contains("streams.stream.0.width=160")
				&& p.contains("streams.stream.0.height=120") && p.contains("streams.stream.0.nb_read_packets=\"10\""), p);
		assertTrue(p.contains("streams.stream.1.codec_name=\"aac\"") && p.contains("streams.stream.1.sample_rate=\"48000\"")
				&& p.contains("streams.stream.1.channels=2") && p.contains("streams.stream.1.nb_read_packets=\"" + frames + "\""), p);
		// the decoder configuration comes from the first access unit: version 1, profile, SPS and PPS
		assertEquals("", run("ffmpeg", "-v", "error", "-i", mkv.toString(), "-f", "null", "-").trim());
		byte[] cfg = CodecConfigBuilder.buildCodecConfig(v, aus.get(0));
		assertEquals(1, cfg[0]);
		assertEquals(0x67, cfg[8] & 0xff);
		assertEquals(cfg[9], cfg[1]);
		assertEquals(0x68, cfg[11 + cfg[7]] & 0xff);
	}

	@Test
	void mpaFramerDeliversWholeFrames() throws Exception {
		byte[] mp3 = ffmpeg("a.mp3", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "0.5", "-ac", "2",
				"-c:a", "libmp3lame", "-b:a", "128k", "-write_xing", "0", "-id3v2_version", "0");
		DSMediaType a = new DSMediaType(1, DSMediaType.AST_MP3, 0);
		a.configureAudioType(44100, 16, 2, 128000);
		List<byte[]> frames = new ArrayList<>();
		JSink collector = new JSink(0) {
			boolean acceptSample(SampleBuffer b) {
				frames.add(Arrays.copyOf(b.getSample(), b.getSampleLength()));
				return true;
			}
		};
		Packetizer framer = Packetizer.create(3, a, collector);
		// frames at 0, 417, 835, 1253, ... (417 or 418 bytes); buffers of one frame, of two, and of
		// frames cut in two
		int off = 0, t = 0;
		for (int n : new int[] {417, 836, 618, 436, 618, 418, 418}) {
			framer.handle(new JSampleBuffer(a, mp3, off, off + n, t, 0, 26, 1));
			off += n;
			t += 26;
		}
		assertEquals(9, frames.size());
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] f : frames) {
			assertEquals(0xff, f[0] & 0xff);
			assertEquals(0xfb, f[1] & 0xff);
			assertTrue(f.length == 417 || f.length == 418, "frame length " + f.length);
			all.write(f);
		}
		assertArrayEquals(Arrays.copyOf(mp3, all.size()), all.toByteArray());
	}

	/** A minimal RTMP server: handshake, chunk reassembly, answers to connect/createStream/publish. */
	static final class RtmpServer extends Thread {
		final ServerSocket server;
		final List<Object[]> messages = new Vector<>(); // {type, stream id, payload}

		RtmpServer() throws Exception {
			server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		}

		static void reply(OutputStream out, AMFType... args) throws Exception {
			out.write(new RTMPMessage(20, args).toChunks(128));
		}

		static AMFType[] info(String code, String description) {
			return new AMFType[] {new AMFType(2, "level", false), new AMFType(2, "status"), new AMFType(2, "code", false),
					new AMFType(2, code), new AMFType(2, "description", false), new AMFType(2, description)};
		}

		public void run() {
			try (Socket c = server.accept()) {
				DataInputStream in = new DataInputStream(c.getInputStream());
				OutputStream out = c.getOutputStream();
				byte[] c1 = new byte[1537];
				in.readFully(c1);
				out.write(3);
				out.write(new byte[1536]);
				out.write(c1, 1, 1536);
				in.readFully(new byte[1536]);
				int chunkSize = 128;
				int[][] h = new int[64][3];
				ByteArrayOutputStream[] part = new ByteArrayOutputStream[64];
				while (true) {
					int b0 = in.readUnsignedByte(), fmt = b0 >> 6, cs = b0 & 0x3f;
					if (fmt < 3) in.readFully(new byte[3]);
					if (fmt < 2) {
						h[cs][0] = (in.readUnsignedByte() << 16) | in.readUnsignedShort();
						h[cs][1] = in.readUnsignedByte();
					}
					if (fmt == 0) h[cs][2] = Integer.reverseBytes(in.readInt());
					if (part[cs] == null) part[cs] = new ByteArrayOutputStream();
					part[cs].write(in.readNBytes(Math.min(chunkSize, h[cs][0] - part[cs].size())));
					if (part[cs].size() < h[cs][0]) continue;
					byte[] p = part[cs].toByteArray();
					part[cs] = null;
					messages.add(new Object[] {h[cs][1], h[cs][2], p});
					if (h[cs][1] == 1) chunkSize = new DataInputStream(new java.io.ByteArrayInputStream(p)).readInt();
					if (h[cs][1] != 20) continue;
					String cmd = AMF.readString(p, 1);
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

	static String[] await(List<String[]> events, String value) throws Exception {
		for (int i = 0; i < 250; i++) {
			for (String[] e : events.toArray(new String[0][])) if (Arrays.asList(e).contains(value)) return e;
			Thread.sleep(20);
		}
		fail("no event with " + value + " in " + events);
		return null;
	}

	@Test
	void rtmpSourceCarriesTheSinksPublishSequence() throws Exception {
		RtmpServer server = new RtmpServer();
		server.start();
		List<String[]> events = new Vector<>();
		// as RTMPSink.connect: connect, createStream, publish, metadata, chunk size, then chunked FLV tags
		RTMPSource src = new RTMPSource("rtmp://127.0.0.1:" + server.server.getLocalPort() + "/live/cam1", "", 0x60,
				e -> { if ((Integer)e.getNewValue() == 160) events.add((String[])e.getOldValue()); });
		String[] connected = await(events, "Connection succeeded.");
		assertEquals("_result", connected[1]);
		events.clear();
		src.sendRTMP(new RTMPMessage(20, new AMFType[] {new AMFType(2, "createStream"), new AMFType(0, 2.0), new AMFType(5, null)}));
		assertEquals("1", await(events, "_result")[5]);
		src.sendRTMP(new RTMPMessage(4, 1, 20, new AMFType[] {new AMFType(2, "publish"), new AMFType(0, 0.0), new AMFType(5, null), new AMFType(2, "cam1"), new AMFType(2, "live")}));
		String[] status = await(events, "NetStream.Publish.Start");
		assertEquals("onStatus", status[1]);
		src.sendRTMP(new RTMPMessage(4, 1, 18, new AMFType[] {new AMFType(2, "@setDataFrame"), new AMFType(2, "onMetaData"),
				new AMFType(3, new AMFType[] {new AMFType(2, "width", false), new AMFType(0, 320.0)}), new AMFType(9, null)}));
		src.sendRTMP(new RTMPMessage(2, 0, 1, new AMFType[] {new AMFType(4, 256)}));
		byte[] tag = new byte[600];
		for (int i = 0; i < tag.length; i++) tag[i] = (byte)i;
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		chunks.write(AMF.createAMFHeader(12, 6, null, tag.length, 9, 1, null));
		for (int off = 0; off < tag.length; off += 256) {
			if (off > 0) chunks.write(0xC6);
			chunks.write(tag, off, Math.min(256, tag.length - off));
		}
		src.sendRTMP(chunks.toByteArray(), 0, chunks.size());
		for (int i = 0; i < 100 && server.messages.size() < 6; i++) Thread.sleep(20);
		src.closeSource(true);

		List<Object[]> m = server.messages;
		assertEquals(6, m.size());
		assertEquals("connect", AMF.readString((byte[])m.get(0)[2], 1));
		assertTrue(new String((byte[])m.get(0)[2], StandardCharsets.UTF_8).contains("rtmp://127.0.0.1:" + server.server.getLocalPort() + "/live"));
		assertEquals("publish", AMF.readString((byte[])m.get(2)[2], 1));
		assertEquals(1, m.get(2)[1]);
		assertEquals(18, m.get(3)[0]);
		assertEquals(1, m.get(4)[0]);
		assertEquals(9, m.get(5)[0]);
		assertArrayEquals(tag, (byte[])m.get(5)[2]);
	}
}

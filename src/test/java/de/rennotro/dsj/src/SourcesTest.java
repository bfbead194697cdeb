/*
 * Tests each source class of the package against real media. ffmpeg writes files into a shared
 * temporary directory. Each test then opens a file directly, fetches it from an embedded HTTP
 * server, receives it as a loopback UDP or RTP stream, or gets it from a small hand-written ICY,
 * RTSP or SAP server. Every source is given a listener that appends its property-change events to
 * one shared list, which sawState and userData later search by source identity. Where a source
 * would pass a media type to the native graph, a test overrides that hand-off to record the type
 * and return null, or reads the source's private queues and fields through reflection. setUp must
 * run first: it skips the whole class when no ffmpeg binary is found, and it starts the HTTP
 * server that serve and httpUrl need.
 */
package de.rennotro.dsj.src;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

/**
 * Each source reads input made here by ffmpeg (or served by a small HTTP server) up to the
 * hand-off to the native graph, which is not part of this build.
 */
class SourcesTest {

	/**
	 * Static, so one directory serves every test in the class: a file such as a.ts made by one
	 * test is still there for the next, which tsFile relies on, and both ffmpeg helpers run in it
	 * so output names stay relative.
	 */
	@TempDir
	static Path dir;
	/**
	 * Started in setUp on an ephemeral loopback port; serve adds one context per call, so each
	 * test needs its own path.
	 */
	static HttpServer http;
	/**
	 * Holds the events of every source from every test and is never cleared; readers filter by
	 * source identity and lock the list, because sources post from their own threads.
	 */
	static final List<java.beans.PropertyChangeEvent> events = new ArrayList<>();

	/**
	 * Runs ffmpeg to completion in dir; -y overwrites an existing output instead of stopping to
	 * ask.
	 */
	static void ffmpeg(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-loglevel", "error", "-y"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// The exit code must be 0; otherwise the merged output, limited to errors by -loglevel
		// error, becomes the failure message.
		assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes()));
	}

	@BeforeAll
	static void setUp() throws Exception {
		// A failed assumption in a @BeforeAll method aborts every test in the class, so nothing
		// runs without an executable ffmpeg at one of these two paths.
		Assumptions.assumeTrue(new File("/usr/bin/ffmpeg").canExecute() || new File("/usr/local/bin/ffmpeg").canExecute(), "ffmpeg");
		// Port 0 lets the system pick a free port, which httpUrl reads back; backlog 0 leaves the
		// queue length to the system.
		http = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/file/", ex -> {
			// The context path "/file/" is six characters long, so substring(6) turns
			// "/file/a.mkv" into "a.mkv", resolved inside dir.
			byte[] b = Files.readAllBytes(dir.resolve(ex.getRequestURI().getPath().substring(6)));
			// The whole file goes out as one response with a fixed Content-Length, unlike serve,
			// which streams.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
	}

	@AfterAll
	static void tearDown() {
		// http is still null when the ffmpeg assumption failed before the server was created.
		if(http != null) http.stop(0);
	}

	static String httpUrl(String path) {
		// The host matches the address the server is bound to.
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	static java.beans.PropertyChangeListener listener() {
		// Each call makes a new listener, but all of them append to the same events list.
		return e -> { synchronized(events) { events.add(e); } };
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// Walks up from the runtime class because tests use anonymous subclasses and fields
		// declared in Source itself; the nearest class that declares the name wins, and
		// NoSuchFieldException is thrown only when no class in the chain has the field.
		for(Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T)f.get(o);
			} catch(NoSuchFieldException e) { }
		}
		throw new NoSuchFieldException(name);
	}

	static boolean waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about 10 s in all, then returns one last check; several
		// callers ignore the result and let the following assertions report the failure.
		for(int i = 0; i < 100 && !cond.getAsBoolean(); i++) Thread.sleep(100);
		return cond.getAsBoolean();
	}

	/**
	 * Events whose new value is 150 carry a state in their old value; this reports whether the
	 * given source ever posted the given state, without regard to order.
	 */
	static boolean sawState(Source src, int state) {
		synchronized(events) {
			for(java.beans.PropertyChangeEvent e : events)
				if(e.getSource() == src && Integer.valueOf(150).equals(e.getNewValue()) && Integer.valueOf(state).equals(e.getOldValue())) return true;
		}
		return false;
	}

	@Test
	void mpeg4Source() throws Exception {
		// Two seconds of 320x240 H.264 at 25 fps with stereo AAC at 44.1 kHz; +faststart moves the
		// moov box in front of the media data.
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", "2",
				"-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-ac", "2", "-movflags", "+faststart", "a.mp4");
		byte[] file = Files.readAllBytes(dir.resolve("a.mp4"));
		serve("/a.mp4", "video/mp4", java.util.Map.of(), out -> {	// in small pieces, as a network delivers it
			// Pieces of 300 bytes every 20 ms: a 30000-byte file takes 100 pieces and about 2 s to
			// arrive.
			for(int i = 0; i < file.length; i += 300) {
				out.write(file, i, Math.min(300, file.length - i));
				out.flush();
				Thread.sleep(20);
			}
		});
		// The URL goes through serve, so the reply is streamed without a Content-Length.
		MPEG4Source src = new MPEG4Source(new URL(httpUrl("/a.mp4")), 0, listener());
		// the constructor returns once the video format is known; the reader parses the audio trak after it
		waitFor(() -> src.getMediaTypes().length > 1);
		// Read again after the wait, so that the array includes the audio type.
		DSMediaType[] mt = src.getMediaTypes();
		assertEquals(DSJUtils.subTypeFromFCC("AVC1"), mt[0].getSubType());
		assertEquals(320, mt[0].getWidth());
		assertEquals(240, mt[0].getHeight());
		assertEquals(25f, mt[0].getFrameRate(), 0.5f);
		assertEquals(255, mt[1].getSubType());
		assertEquals(44100, mt[1].getSampleRate());
		assertEquals(2, mt[1].getNumChannels());
		// This source must have posted both states; their order is not checked.
		assertTrue(sawState(src, 1) && sawState(src, 2));
		// without a native graph the reader queues the SPS/PPS header sample and the first sample it cut,
		// then waits for the graph
		java.util.Vector<de.rennotro.dsj.JSampleBuffer> queue = field(src, "sampleQueue");
		waitFor(() -> queue.size() >= 2);
		byte[] header = queue.get(0).getSample();
		assertEquals(1, header[0]);			// AVCDecoderConfigurationRecord version
		assertEquals(1, header[5] & 0x1f);	// one SPS
		assertSame(mt[0], queue.get(1).getMediaType());
		assertEquals(1, queue.get(1).getSampleFlags() & 1);	// sync sample
		String latin1 = new String(file, java.nio.charset.StandardCharsets.ISO_8859_1);	// cut whole from the mdat
		// ISO-8859-1 maps each byte to exactly one char, so contains becomes a byte-for-byte
		// search of the file for the queued sample.
		assertTrue(latin1.contains(new String(queue.get(1).getSample(), java.nio.charset.StandardCharsets.ISO_8859_1)));
		src.closeSource(true);
	}

	@Test
	void mkvSource() throws Exception {
		// Audio at 48 kHz, so the sample rate index checked below is 3.
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=48000", "-t", "2",
				"-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-ac", "2", "a.mkv");
		// A thread-safe list, because the hand-off may come from a thread other than the test's
		// own.
		List<DSMediaType> handedOff = new java.util.concurrent.CopyOnWriteArrayList<>();
		// The override records each type passed to createSourceFilter and returns null in place of
		// a filter.
		MKVSource src = new MKVSource(new URL(httpUrl("/file/a.mkv")), 0, listener()) {
			public synchronized de.rennotro.dsj.CompressedJavaSource createSourceFilter(DSMediaType mt) {
				handedOff.add(mt);	// the point where the native source filter would be inserted
				return null;
			}
		};
		// Two tracks give two hand-offs in no fixed order, so the lines below pick each type by
		// its major type.
		waitFor(() -> handedOff.size() == 2);
		// The test takes major type 0 as video and major type 1 as audio.
		DSMediaType v = handedOff.stream().filter(m -> m.getMajorType() == 0).findFirst().get();
		DSMediaType a = handedOff.stream().filter(m -> m.getMajorType() == 1).findFirst().get();
		assertEquals(320, v.getWidth());
		assertEquals(240, v.getHeight());
		assertNotNull(v.getFormatBlock());
		assertEquals(255, a.getSubType());
		assertEquals(48000, a.getSampleRate());
		assertEquals(2, a.getNumChannels());
		// 2-byte AAC config built from the AAC sample rate table: index 3 (48 kHz), 2 channels
		byte[] asc = a.getFormatBlock();
		// The 4-bit sample rate index spans two bytes: the low 3 bits of byte 0, then the top bit
		// of byte 1. For 11 90: 0x11 & 7 = 1, shifted left gives 2; 0x90 >> 7 & 1 = 1; 2 | 1 = 3.
		assertEquals(3, ((asc[0] & 7) << 1) | ((asc[1] >> 7) & 1));
		// The channel configuration is bits 3 to 6 of byte 1: for the signed byte 0x90, (-112 >>
		// 3) & 0xf = 2.
		assertEquals(2, (asc[1] >> 3) & 0xf);
		src.closeSource(true);
	}

	@Test
	void mkvSourceAacLcConfig() throws Exception {
		// Audio only, so the single hand-off is the AAC track.
		ffmpeg("-f", "lavfi", "-i", "sine=sample_rate=48000", "-t", "2", "-c:a", "aac", "-ac", "2", "lc.mkv");
		List<DSMediaType> handedOff = new java.util.concurrent.CopyOnWriteArrayList<>();
		MKVSource src = new MKVSource(new URL(httpUrl("/file/lc.mkv")), 0, listener()) {
			public synchronized de.rennotro.dsj.CompressedJavaSource createSourceFilter(DSMediaType mt) {
				handedOff.add(mt);
				return null;
			}
		};
		waitFor(() -> !handedOff.isEmpty());
		// AAC-LC (object type 2), 48 kHz, stereo: CodecPrivate 11 90
		assertArrayEquals(new byte[] {0x11, (byte)0x90}, handedOff.get(0).getFormatBlock());
		src.closeSource(true);
	}

	/** MPEG-2 video 352x288 (PID 0x100) and MPEG audio (PID 0x101) in program 1, PMT PID 0x1000. */
	static synchronized Path tsFile() throws Exception {
		// Made once and then reused by several tests; synchronized because the RTSP server thread
		// calls it too, so two callers cannot both start ffmpeg on a.ts.
		if(!Files.exists(dir.resolve("a.ts")))
			ffmpeg("-f", "lavfi", "-i", "testsrc=size=352x288:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=48000", "-t", "2",
					"-c:v", "mpeg2video", "-c:a", "mp2", "-ac", "2", "a.ts");
		return dir.resolve("a.ts");
	}

	static int freeUdpPort() throws Exception {
		// Binding port 0 on loopback picks a free UDP port; the socket is closed on return so that
		// ffmpeg and the source can bind that port.
		try(java.net.DatagramSocket s = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Streams the file in a loop to loopback UDP, in real time, until the test destroys the process. */
	static Process ffmpegStream(String... args) throws Exception {
		// -re reads the input at its native rate, and -stream_loop -1 repeats it without end.
		List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-loglevel", "error", "-re", "-stream_loop", "-1"));
		cmd.addAll(List.of(args));
		// Output is discarded so that an unread pipe cannot fill up and stall ffmpeg; nothing
		// waits for this process, and callers destroy it.
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	@Test
	void tsFileSource() throws Exception {
		// Only makes sure a.ts exists; the returned path is not needed.
		tsFile();
		TSFileSource src = new TSFileSource(dir.resolve("a.ts").toString(), listener());
		assertEquals(0x1000, src.getPMT_PID());
		assertArrayEquals(new int[] {0x100, 0x101}, src.getProgramPIDs());
		// In the MPEG-TS stream_type table, 2 is MPEG-2 video and 3 is MPEG-1 audio.
		assertArrayEquals(new int[] {2, 3}, src.getStreamTypes());
		// It is enough that one of the listed programs points at this PMT.
		assertTrue(java.util.Arrays.stream(src.getPrograms()).anyMatch(p -> p.getPMT_PID() == 0x1000));
		// the pass-through type is complete before the native filter is inserted into the graph
		assertThrows(NullPointerException.class, () -> src.createGraph((de.rennotro.dsj.DSGraph)null));
		DSMediaType mt = src.getMediaTypes()[0];
		assertEquals(352, mt.getWidth());
		assertEquals(288, mt.getHeight());
		byte[] fmt = mt.getFormatBlock();
		// The format block carries the PMT PID in bytes 0 and 1, the video PID in bytes 4 and 5,
		// and from byte 16 the MPEG-2 sequence header with its start code 00 00 01 B3.
		assertEquals(0x1000, DSJUtils.readInt(fmt, 0, 2));
		assertEquals(0x100, DSJUtils.readInt(fmt, 4, 2));
		assertEquals(0x000001b3, DSJUtils.readInt(fmt, 16));
		src.closeSource(true);
	}

	@Test
	void tsFileSourceH264WithSpsOnlyAtStart() throws Exception {
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "2", "-c:v", "libx264", "h264.ts");	// x264's default GOP: one SPS
		TSFileSource src = new TSFileSource(dir.resolve("h264.ts").toString(), null, 0x800, listener());	// 0x800: no audio
		// As with a.ts, a null graph only throws after the video type has been built, here from
		// the one SPS at the start.
		assertThrows(NullPointerException.class, () -> src.createGraph((de.rennotro.dsj.DSGraph)null));
		DSMediaType mt = src.getMediaTypes()[0];
		assertEquals(320, mt.getWidth());
		assertEquals(240, mt.getHeight());
		src.closeSource(true);
	}

	@Test
	void tsFileSourceMpeg2WithAac() throws Exception {
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=352x288:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=48000", "-t", "2",
				"-c:v", "mpeg2video", "-c:a", "aac", "-ac", "2", "m2aac.ts");
		TSFileSource src = new TSFileSource(dir.resolve("m2aac.ts").toString(), listener());
		// 0x0f is the stream_type for AAC in ADTS; the config read later at offset 12 of the
		// format block, 0x1190, is the 11 90 traced in mkvSource: object type 2, rate index 3, 2
		// channels.
		assertArrayEquals(new int[] {2, 0x0f}, src.getStreamTypes());
		assertThrows(NullPointerException.class, () -> src.createGraph((de.rennotro.dsj.DSGraph)null));
		// AudioSpecificConfig from the ADTS header: AAC-LC, 48 kHz, 2 channels
		assertEquals(0x1190, DSJUtils.readInt(src.getMediaTypes()[0].getFormatBlock(), 12, 2));
		src.closeSource(true);
	}

	@Test
	void tsFileSourceH264CanSeek() throws Exception {
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=48000", "-t", "2",
				"-c:v", "libx264", "-c:a", "aac", "h264aac.ts");
		TSFileSource src = new TSFileSource(dir.resolve("h264aac.ts").toString(), listener());
		// the reader scans the PCRs for the duration that seeking needs
		assertTrue(waitFor(() -> src.getSourceDuration() != 0));
		assertTrue(src.canSeek());
		// The file lasts 2 s, and durations here are in milliseconds (the FLV test expects 2000
		// for its 2 s), so the scanned value must not exceed 2000.
		assertTrue(src.getSourceDuration() <= 2000, "duration: " + src.getSourceDuration());
		src.closeSource(true);
	}

	@Test
	void flvSource() throws Exception {
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=22050", "-t", "2",
				"-c:v", "flv", "-c:a", "libmp3lame", "-ac", "1", "a.flv");
		// A file URL, so the reader gets the data straight from disk without HTTP.
		FLVSource src = new FLVSource(dir.resolve("a.flv").toUri().toURL(), 0, listener());
		// the constructor returns once the video format is known; the reader goes on with the audio tags
		waitFor(() -> src.getMediaTypes().length > 1);
		DSMediaType[] mt = src.getMediaTypes();
		assertEquals(DSJUtils.subTypeFromFCC("FLV1"), mt[0].getSubType());
		assertEquals(320, mt[0].getWidth());		// from the H.263 picture header
		assertEquals(240, mt[0].getHeight());
		assertEquals(85, mt[1].getSubType());		// MP3, from the SoundFormat nibble
		assertEquals(22050, mt[1].getSampleRate());
		assertEquals(1, mt[1].getNumChannels());
		assertEquals(2000, src.getSourceDuration(), 100);	// onMetaData, read through AMF
		// The samples the reader holds while no native filter takes them.
		java.util.Vector<de.rennotro.dsj.JSampleBuffer> pending = field(src, "pendingSamples");
		// The list is locked while it is streamed, because iterating over a Vector is not covered
		// by the locks of its single methods; bit 0 of the flags marks a sync sample.
		assertTrue(waitFor(() -> { synchronized(pending) { return pending.stream().anyMatch(b -> b.getMediaType() == mt[0] && (b.getSampleFlags() & 1) != 0); } }));
		src.closeSource(true);
	}

	@Test
	void tsNetworkSource() throws Exception {
		int port = freeUdpPort();
		// pkt_size 1316 puts seven 188-byte TS packets in each datagram; -c copy resends the
		// streams unchanged, so the PIDs and types match tsFileSource.
		Process ff = ffmpegStream("-i", tsFile().toString(), "-c", "copy", "-f", "mpegts", "udp://127.0.0.1:" + port + "?pkt_size=1316");
		try {
			// The assertions right after this need no waiting: the constructor must have read the
			// PAT and PMT by the time it returns.
			TSNetworkSource src = new TSNetworkSource("127.0.0.1", port, 0, listener());
			assertEquals(0x1000, src.getPMT_PID());
			assertArrayEquals(new int[] {0x100, 0x101}, src.getProgramPIDs());
			assertArrayEquals(new int[] {2, 3}, src.getStreamTypes());
			assertTrue(sawState(src, 5) && sawState(src, 6));
			// what the native graph pulls: whole TS packets
			byte[] block = null;
			// read can return null while nothing has arrived yet, so it is tried up to 20 times.
			for(int i = 0; i < 20 && block == null; i++) block = src.read();
			assertNotNull(block);
			// TS packets are 188 bytes long, and each one begins with the sync byte 0x47.
			assertEquals(0, block.length % 188);
			assertEquals(0x47, block[0]);
			src.closeSource(true);
		} finally {
			ff.destroy();
		}
	}

	@Test
	void tsNetworkSourceOverHttpEnds() throws Exception {
		byte[] ts = Files.readAllBytes(tsFile());
		serve("/ts", "video/mp2t", java.util.Map.of(), out -> {	// in pieces, then the server ends the stream
			// Pieces of 1316 bytes every 5 ms; after the last one the handler returns and serve
			// closes the response, which ends the stream.
			for(int i = 0; i < ts.length; i += 1316) {
				out.write(ts, i, Math.min(1316, ts.length - i));
				out.flush();
				Thread.sleep(5);
			}
		});
		TSNetworkSource src = new TSNetworkSource(new URL(httpUrl("/ts")), 0, listener());
		// The cap stops the loop if read never returns null; each block holds at least one byte,
		// so there can be no more blocks than bytes.
		int blocks = 0;
		while(blocks <= ts.length && src.read() != null) blocks++;	// at least one byte a block until the end
		assertTrue(blocks > 0 && blocks <= ts.length, "blocks: " + blocks);
		src.closeSource(true);
	}

	@Test
	void esNetworkSource() throws Exception {
		int port = freeUdpPort();
		// -map 0:v with -f mpeg2video sends only the raw video elementary stream, in 1400-byte
		// datagrams.
		Process ff = ffmpegStream("-i", tsFile().toString(), "-map", "0:v", "-c", "copy", "-f", "mpeg2video", "udp://127.0.0.1:" + port + "?pkt_size=1400");
		try {
			// The address is given as a plain host:port string.
			ESNetworkSource src = new ESNetworkSource("127.0.0.1:" + port, 0, listener());
			byte[] seq = field(src, "sequenceHeader");
			assertEquals(0x1b3, DSJUtils.readInt(seq, 0));
			// After the 4-byte start code, 24 bits hold a 12-bit width and a 12-bit height:
			// 352x288 gives 0x160120, so >> 12 yields 0x160 = 352 and & 0xfff yields 0x120 = 288.
			assertEquals(352, DSJUtils.readInt(seq, 4, 3) >> 12);
			assertEquals(288, DSJUtils.readInt(seq, 4, 3) & 0xfff);
			assertTrue(src.isLive());
			src.closeSource(true);
		} finally {
			ff.destroy();
		}
	}

	@Test
	void esNetworkSourceFromUdpUrl() throws Exception {
		int port = freeUdpPort();
		Process ff = ffmpegStream("-i", tsFile().toString(), "-map", "0:v", "-c", "copy", "-f", "mpeg2video", "udp://127.0.0.1:" + port + "?pkt_size=1400");
		try {
			ESNetworkSource src = new ESNetworkSource("udp://127.0.0.1:" + port, 0, listener());	// scheme, host and port, no path
			// The explicit type argument names T, because no assignment fixes it when the result
			// goes straight into readInt.
			assertEquals(0x1b3, DSJUtils.readInt(SourcesTest.<byte[]>field(src, "sequenceHeader"), 0));
			src.closeSource(true);
		} finally {
			ff.destroy();
		}
	}

	/** Sends parts from the test until the client goes away. */
	interface Feed { void send(java.io.OutputStream out) throws Exception; }

	static void serve(String path, String contentType, java.util.Map<String, String> headers, Feed feed) {
		http.createContext(path, ex -> {
			ex.getResponseHeaders().add("Content-Type", contentType);
			headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
			// A length of 0 makes the JDK server use chunked encoding, so the body can go on for
			// as long as feed writes.
			ex.sendResponseHeaders(200, 0);
			try(java.io.OutputStream out = ex.getResponseBody()) {
				// An exception from feed, such as a write to a client that has closed, ends the
				// response quietly.
				feed.send(out);
			} catch(Exception e) {
				// client closed
			}
			ex.close();
		});
	}

	@Test
	void psNetworkSource() throws Exception {
		// -f vob remuxes a.ts into an MPEG program stream without re-encoding.
		ffmpeg("-i", tsFile().toString(), "-c", "copy", "-f", "vob", "a.mpg");
		byte[] ps = Files.readAllBytes(dir.resolve("a.mpg"));
		// program stream map as cameras send it: MPEG-2 video on stream id 0xE0, MPEG audio on 0xC0
		byte[] psm = {0, 0, 1, (byte)0xbc, 0, 18, (byte)0x80, 1, 0, 0, 0, 8, 2, (byte)0xe0, 0, 0, 3, (byte)0xc0, 0, 0, 0, 0, 0, 0};
		// The map above is start code 00 00 01 BC, length 18, two flag and marker bytes, program
		// info length 0, map length 8 with two 4-byte entries (type 2 id E0, type 3 id C0, no
		// descriptors), then four CRC bytes: 1+1+2+2+8+4 = 18. It is sent once, ahead of the
		// stream.
		serve("/ps", "video/mpeg", java.util.Map.of(), out -> {
			out.write(psm);
			// Four passes over the file in 4096-byte pieces every 20 ms; offsets wrap with i %
			// ps.length, and a piece is cut at the end of the file, so the last piece of a pass is
			// shorter.
			for(int i = 0; i < 4 * ps.length; i += 4096) {	// in real time, as a camera sends
				out.write(ps, i % ps.length, Math.min(4096, ps.length - i % ps.length));
				out.flush();
				Thread.sleep(20);
			}
		});
		PSNetworkSource src = new PSNetworkSource(new URL(httpUrl("/ps")), 0, listener());
		// The program PIDs are the stream ids from the map, and the stream types are the types
		// given with them.
		assertArrayEquals(new int[] {0xe0, 0xc0}, src.getProgramPIDs());
		assertArrayEquals(new int[] {2, 3}, src.getStreamTypes());
		byte[] seq = field(src, "sequenceHeader");
		assertEquals(0x1b3, DSJUtils.readInt(seq, 0));
		assertEquals(352, DSJUtils.readInt(seq, 4, 3) >> 12);
		assertTrue(sawState(src, 5));
		byte[] block = src.read();	// raw program stream, as pulled by the native graph
		assertNotNull(block);
		src.closeSource(true);
	}

	@Test
	void psNetworkSourceMpeg4VideoById() throws Exception {
		// MPEG-4 part 2 video, remuxed into a program stream.
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "2", "-c:v", "mpeg4", "-f", "vob", "m4.mpg");
		byte[] ps = Files.readAllBytes(dir.resolve("m4.mpg"));
		// program stream map that names the video by its stream id 0xE0 only
		byte[] psm = {0, 0, 1, (byte)0xbc, 0, 14, (byte)0x80, 1, 0, 0, 0, 4, (byte)0xe0, (byte)0xe0, 0, 0, 0, 0, 0, 0};
		// The map above has length 14 and one 4-byte entry whose type byte is E0, the same as its
		// id: 1+1+2+2+4+4 = 14.
		serve("/ps4", "video/mpeg", java.util.Map.of(), out -> {
			out.write(psm);
			for(int i = 0; i < 4 * ps.length; i += 4096) {
				out.write(ps, i % ps.length, Math.min(4096, ps.length - i % ps.length));
				out.flush();
				Thread.sleep(20);
			}
		});
		PSNetworkSource src = new PSNetworkSource(new URL(httpUrl("/ps4")), 0, listener());
		assertEquals(0x10, src.getStreamTypes()[0]);	// the bitstream shows MPEG-4 visual
		byte[] vol = field(src, "videoLayerHeader");
		assertNotNull(vol);
		src.closeSource(true);
	}

	@Test
	void psNetworkSourceReadWithNothingAvailable() throws Exception {
		ffmpeg("-i", tsFile().toString(), "-c", "copy", "-f", "vob", "b.mpg");
		byte[] ps = Files.readAllBytes(dir.resolve("b.mpg"));
		byte[] psm = {0, 0, 1, (byte)0xbc, 0, 18, (byte)0x80, 1, 0, 0, 0, 8, 2, (byte)0xe0, 0, 0, 3, (byte)0xc0, 0, 0, 0, 0, 0, 0};
		// sent tells the test that every piece has been written; drained tells the feed that the
		// test has emptied the buffered input.
		java.util.concurrent.CountDownLatch sent = new java.util.concurrent.CountDownLatch(1), drained = new java.util.concurrent.CountDownLatch(1);
		serve("/psIdle", "video/mpeg", java.util.Map.of(), out -> {
			out.write(psm);
			for(int i = 0; i < 4 * ps.length; i += 4096) {
				out.write(ps, i % ps.length, Math.min(4096, ps.length - i % ps.length));
				out.flush();
				Thread.sleep(20);
			}
			sent.countDown();
			// The feed waits up to 30 s for the test and then 300 ms more, so the source's next
			// read finds nothing buffered.
			drained.await(30, java.util.concurrent.TimeUnit.SECONDS);	// the camera pauses
			Thread.sleep(300);
			// 00 00 01 B9 is the program stream end code; these four bytes are the only data after
			// the pause.
			out.write(new byte[] {0, 0, 1, (byte)0xb9});
		});
		PSNetworkSource src = new PSNetworkSource(new URL(httpUrl("/psIdle")), 0, listener());
		sent.await(30, java.util.concurrent.TimeUnit.SECONDS);
		// Gives the source time to take in the last pieces before the test empties its buffer.
		Thread.sleep(300);
		// The test drains the source's own buffered input stream directly, until available reports
		// 0.
		java.io.InputStream in = field(src, "bufIn");
		while(in.available() > 0) in.read();	// all that came is taken: nothing is available
		drained.countDown();
		assertArrayEquals(new byte[] {0}, src.read());	// the one byte read, not a stale buffer
		src.closeSource(true);
	}

	@Test
	void mjpgNetworkSource() throws Exception {
		// Five 320x240 JPEG frames, named f1.jpg to f5.jpg.
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-frames:v", "5", "-f", "image2", "f%d.jpg");
		byte[][] jpegs = new byte[5][];
		for(int i = 0; i < 5; i++) jpegs[i] = Files.readAllBytes(dir.resolve("f" + (i + 1) + ".jpg"));
		serve("/mjpg", "multipart/x-mixed-replace; boundary=myboundary", java.util.Map.of(), out -> {
			// The loop never ends by itself; it stops when a write fails after the client goes
			// away.
			for(int i = 0; ; i++) {
				byte[] j = jpegs[i % 5];
				// Each part is a boundary line, content type and length headers, a blank line, the
				// JPEG bytes and a closing CRLF.
				out.write(("--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: " + j.length + "\r\n\r\n").getBytes());
				out.write(j);
				out.write("\r\n".getBytes());
				out.flush();
				// A pause of 50 ms gives 20 parts a second, the rate expected below, whatever rate
				// the frames were made at.
				Thread.sleep(50);
			}
		});
		MJPGNetworkSource src = new MJPGNetworkSource(httpUrl("/mjpg"), listener());
		DSMediaType mt = src.getMediaTypes()[0];
		assertEquals(DSJUtils.subTypeFromFCC("MJPG"), mt.getSubType());
		assertEquals(320, mt.getWidth());
		assertEquals(240, mt.getHeight());
		// measured from the arrival of every ten parts; under load one measurement can catch a burst
		waitFor(() -> Math.abs(mt.getFrameRate() - 20f) < 6f);
		assertEquals(20f, mt.getFrameRate(), 6f);
		assertTrue(sawState(src, 6));
		src.closeSource(true);
	}

	@Test
	void mjpgNetworkSourceFixedFramerate() throws Exception {
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", "g.jpg");
		byte[] j = Files.readAllBytes(dir.resolve("g.jpg"));
		serve("/mjpg10", "multipart/x-mixed-replace; boundary=myboundary", java.util.Map.of(), out -> {
			for(int i = 0; i < 40; i++) {
				out.write(("--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: " + j.length + "\r\n\r\n").getBytes());
				out.write(j);
				out.write("\r\n".getBytes());
				out.flush();
				Thread.sleep(50);
			}
		});
		// The dsj:framerate query parameter fixes the rate at 10, although parts still arrive 20
		// times a second.
		MJPGNetworkSource src = new MJPGNetworkSource(httpUrl("/mjpg10?dsj:framerate=10"), listener());
		assertEquals(10f, src.getMediaTypes()[0].getFrameRate(), 0.01f);
		src.closeSource(true);
	}

	@Test
	void shoutcastSource() throws Exception {
		// -write_xing 0 and -id3v2_version 0 put no tag or Xing frame in front, so the file starts
		// directly with MP3 frames.
		ffmpeg("-f", "lavfi", "-i", "sine=sample_rate=48000", "-t", "5", "-c:a", "libmp3lame", "-ac", "2", "-b:a", "128k",
				"-write_xing", "0", "-id3v2_version", "0", "a.mp3");
		byte[] mp3 = Files.readAllBytes(dir.resolve("a.mp3"));
		// The text is 24 bytes and is padded to 32 in the stream.
		byte[] meta = "StreamTitle='Test tone';".getBytes();
		// The first read gets the first k bytes alone, two whole frames or more. A reader that did not count them would
		// take audio byte k + 8192 - 33 (past the 33-byte metadata block) for the metadata length: choose k where that is small but not 0.
		int first = 800;
		while(mp3[first + 8192 - 33] == 0 || (mp3[first + 8192 - 33] & 0xFF) > 90) first++;
		// The loop moves k on until the byte that a miscounting reader would take as the length,
		// mp3[k + 8159], is between 1 and 90; starting from 800, the first byte tried is
		// mp3[8959].
		final int k = first;
		// a raw socket, so the icy- header names keep their case
		java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try(java.net.Socket c = server.accept()) {
				java.io.InputStream in = c.getInputStream();
				// Reads and discards the request up to its blank line: m counts CR LF CR LF
				// matched in a row and falls back to 0 on any other byte.
				for(int m = 0; m < 4; ) m = (in.read() == (m % 2 == 0 ? '\r' : '\n')) ? m + 1 : 0;
				java.io.OutputStream out = c.getOutputStream();
				// icy-metaint 8192 announces a metadata block after every 8192 audio bytes.
				out.write("HTTP/1.0 200 OK\r\nicy-name: test radio\r\ncontent-type: audio/mpeg\r\nicy-br: 128\r\nicy-metaint: 8192\r\n\r\n".getBytes());
				out.write(mp3, 0, k);
				out.flush();
				// The pause lets the source's first read return the k bytes on their own.
				Thread.sleep(500);
				for(int pos = k; ; ) {
					// Fills up to the next multiple of 8192: from pos = 800 it writes 7392 bytes,
					// and later rounds write 8192 each, taking file bytes modulo the file length
					// so the audio loops.
					for(int n = pos % 8192; n < 8192; n++, pos++) out.write(mp3[pos % mp3.length]);
					// The length byte counts 16-byte units: (24 + 15) / 16 = 2, followed by 32
					// bytes of text and zero padding, 33 bytes in all.
					out.write((meta.length + 15) / 16);
					out.write(java.util.Arrays.copyOf(meta, (meta.length + 15) / 16 * 16));
					out.flush();
					Thread.sleep(100);
				}
			} catch(Exception e) {
				// client closed
			}
		});
		t.start();
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/radio";
		List<String> metadata = new ArrayList<>();	// each metadata block as it comes
		ShoutcastSource src = new ShoutcastSource(url, 1000, e -> {
			listener().propertyChange(e);
			// Only arrays with a single entry are recorded, as metadata blocks; userData reads
			// every entry.
			if(Integer.valueOf(151).equals(e.getNewValue()) && ((byte[][])e.getOldValue()).length == 1)
				synchronized(metadata) { metadata.add(new String(((byte[][])e.getOldValue())[0])); }
		});
		DSMediaType mt = src.getMediaTypes()[0];
		assertEquals(85, mt.getSubType());
		assertEquals(48000, mt.getSampleRate());
		assertEquals(2, mt.getNumChannels());
		waitFor(() -> userData(src).contains("StreamTitle='Test tone'"));
		String ud = userData(src);
		assertTrue(ud.contains("icy-name: test radio"), ud);
		assertTrue(ud.contains("StreamTitle='Test tone'"), ud);
		// startsWith rather than equals, because the block ends in zero padding.
		synchronized(metadata) { assertTrue(metadata.get(0).startsWith("StreamTitle='Test tone';"), metadata.get(0)); }
		src.closeSource(true);
		server.close();
	}

	/** The user data (event 151) a source posted, as text. */
	static String userData(Source src) {
		StringBuilder sb = new StringBuilder();
		synchronized(events) {
			// Joins every entry of every event 151 from this source, one per line, so both the icy
			// headers and the metadata texts can be searched.
			for(java.beans.PropertyChangeEvent e : events)
				if(e.getSource() == src && Integer.valueOf(151).equals(e.getNewValue()))
					for(byte[] b : (byte[][])e.getOldValue()) sb.append(new String(b)).append('\n');
		}
		return sb.toString();
	}

	@Test
	void asyncSource() throws Exception {
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "1", "-c:v", "libx264", "-pix_fmt", "yuv420p", "b.mp4");
		byte[] file = Files.readAllBytes(dir.resolve("b.mp4"));
		AsyncSource src = new AsyncSource(dir.resolve("b.mp4").toUri().toURL(), listener());
		assertEquals(1030, src.getSubType());
		assertTrue(sawState(src, 4));
		// the native demuxer pulls the file through these calls
		assertEquals("ftyp", new String(src.syncRead(8), 4, 4));
		assertTrue(src.streamSeek(100));
		// After the seek to 100, getAvailable counts the bytes left from that point.
		assertEquals(file.length - 100, src.getAvailable());
		// copyOf to 64 compares only the first 64 bytes of what asyncRead returns, padding with
		// zeros if fewer came back.
		assertArrayEquals(java.util.Arrays.copyOfRange(file, 100, 164), java.util.Arrays.copyOf(src.asyncRead(64), 64));
		src.syncRead(-10);	// a negative length seeks
		// After the negative-length call the position is 10, so the next 10 bytes are file bytes
		// 10 to 19.
		assertArrayEquals(java.util.Arrays.copyOfRange(file, 10, 20), java.util.Arrays.copyOf(src.syncRead(10), 10));
		src.closeSource(true);
	}

	@Test
	void asyncSourceSeekPastEnd() throws Exception {
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-t", "1", "-c:v", "libx264", "-pix_fmt", "yuv420p", "c.mp4");
		AsyncSource src = new AsyncSource(dir.resolve("c.mp4").toUri().toURL(), listener());
		long size = Files.size(dir.resolve("c.mp4"));
		// Seeks 1000 bytes past the end; assertTimeoutPreemptively runs the seek on another thread
		// and fails after 5 s, so a seek that blocks cannot hang the test, and the seek must
		// return false.
		assertFalse(assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> src.streamSeek((int)size + 1000)));
		src.closeSource(true);
	}

	@Test
	void flvSourceStopsAtEndOfFile() throws Exception {
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-t", "1", "-c:v", "flv", "v.flv");
		FLVSource src = new FLVSource(dir.resolve("v.flv").toUri().toURL(), 0, listener());
		java.lang.reflect.Field f = Source.class.getDeclaredField("filters");	// the graph would set these; it has none here
		f.setAccessible(true);
		// An empty array of filters.
		f.set(src, new de.rennotro.dsj.CompressedJavaSource[0]);
		assertTrue(waitFor(() -> sawState(src, -1)));	// end of stream
		java.util.Vector<?> pending = field(src, "pendingSamples");
		// The size is taken after end of stream and checked again 300 ms later.
		int n = pending.size();
		Thread.sleep(300);
		assertEquals(n, pending.size());	// the last frame is not sent again
		src.closeSource(true);
	}

	@Test
	void rtpSource() throws Exception {
		// & ~1 rounds down to an even port, as RTP pairs use: 40001 becomes 40000, its RTCP port
		// would be 40001, and audio goes to 40002 so the pairs do not overlap.
		int vport = freeUdpPort() & ~1, aport = vport + 2;
		Process ff = ffmpegStream("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=8000",
				"-map", "0:v", "-c:v", "mpeg2video", "-f", "rtp", "rtp://127.0.0.1:" + vport,
				"-map", "1:a", "-c:a", "pcm_mulaw", "-f", "rtp", "rtp://127.0.0.1:" + aport, "-sdp_file", "a.sdp");
		try {
			Path sdp = dir.resolve("a.sdp");
			// The source is built from the SDP file that ffmpeg writes for its two outputs.
			waitFor(() -> Files.exists(sdp) && sdp.toFile().length() > 0);
			// A short extra pause after the file appears, before the source reads it.
			Thread.sleep(200);
			List<DSMediaType> handedOff = new java.util.concurrent.CopyOnWriteArrayList<>();
			RTPSource src = new RTPSource(sdp.toString(), 0, listener()) {
				public de.rennotro.dsj.CompressedJavaSource createSourceFilter(int flags, DSMediaType mt) {
					handedOff.add(mt);	// the point where the native source filter would be inserted
					return null;
				}
			};
			// each channel hands its type off on its own thread
			waitFor(() -> handedOff.stream().anyMatch(m -> m.getMajorType() == 0) && handedOff.stream().anyMatch(m -> m.getMajorType() == 1));
			DSMediaType v = handedOff.stream().filter(m -> m.getMajorType() == 0).findFirst().get();
			DSMediaType a = handedOff.stream().filter(m -> m.getMajorType() == 1).findFirst().get();
			assertEquals(60, v.getSubType());	// MPEG-2 video from the RTP payload (MPV, PT 32)
			assertEquals(320, v.getWidth());
			assertEquals(240, v.getHeight());
			assertEquals(8000, a.getSampleRate());	// G.711 (PCMU, PT 0), decoded to PCM
			assertEquals(1, a.getNumChannels());
			src.closeSource(true);
		} finally {
			ff.destroy();
		}
	}

	@Test
	void rtpSourceOnHostPortWithStaticMpegVideo() throws Exception {
		int vport = freeUdpPort() & ~1;
		// No SDP here: only the port and the payload type in the packets describe the stream.
		Process ff = ffmpegStream("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-c:v", "mpeg2video", "-f", "rtp", "rtp://127.0.0.1:" + vport);
		try {
			List<DSMediaType> handedOff = new java.util.concurrent.CopyOnWriteArrayList<>();
			// The host:port string and the port array take the place of an SDP.
			RTPSource src = new RTPSource(new String[] {"127.0.0.1:" + vport}, new int[] {vport}, listener()) {
				public de.rennotro.dsj.CompressedJavaSource createSourceFilter(int flags, DSMediaType mt) {
					handedOff.add(mt);
					return null;
				}
			};
			waitFor(() -> !handedOff.isEmpty());
			assertFalse(handedOff.isEmpty(), "nothing handed off");
			assertEquals(60, handedOff.get(0).getSubType());	// PT 32 starts at 0x2C as with an SDP; its handler finds MPEG-2 video
			assertEquals(320, handedOff.get(0).getWidth());
			src.closeSource(true);
		} finally {
			ff.destroy();
		}
	}

	/** A minimal RTSP server: one MPEG-2 video track, sent over RTP by ffmpeg after PLAY. */
	static Thread rtspServer(java.net.ServerSocket server, int serverPort, List<Process> senders) {
		// Serves one client connection, one request per round, until the client closes it; any
		// error ends the thread quietly.
		Thread t = new Thread(() -> {
			try(java.net.Socket c = server.accept()) {
				java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream()));
				java.io.OutputStream out = c.getOutputStream();
				String clientPorts = null;
				for(String line; (line = in.readLine()) != null; ) {
					// A request line is method, URL and version; only the first two are used.
					String method = line.split(" ")[0], url = line.split(" ")[1], cseq = "", transport = "";
					// Headers run up to the blank line; only CSeq, which is echoed back, and
					// Transport are kept.
					for(String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
						if(h.toLowerCase().startsWith("cseq:")) cseq = h.substring(5).trim();
						if(h.toLowerCase().startsWith("transport:")) transport = h;
					}
					// Every reply is 200 with the same session id.
					String reply = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nSession: 4711\r\n";
					if(method.equals("OPTIONS")) reply += "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
					else if(method.equals("DESCRIBE")) {
						// One video track with static payload type 32 and control track1;
						// Content-Base ends in a slash, so track1 resolves to the request URL
						// followed by /track1.
						String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=test\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\na=range:npt=0-\r\n"
								+ "m=video 0 RTP/AVP 32\r\na=control:track1\r\n";
						// Content-Length uses the string length, which equals the byte count
						// because the SDP is ASCII.
						reply += "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
					} else if(method.equals("SETUP")) {
						// client_port names the first of the client's two ports; the reply adds
						// the second one.
						java.util.regex.Matcher m = java.util.regex.Pattern.compile("client_port=(\\d+)").matcher(transport);
						if(m.find()) clientPorts = m.group(1);
						// If no client_port came, clientPorts stays null, parseInt throws, and the
						// thread ends.
						reply += "Transport: RTP/AVP;unicast;client_port=" + clientPorts + "-" + (Integer.parseInt(clientPorts) + 1)
								+ ";server_port=" + serverPort + "-" + (serverPort + 1) + "\r\n";
					} else if(method.equals("PLAY")) {
						// Sends a.ts's video to the client's RTP port from serverPort and
						// serverPort + 1, the ports the SETUP reply announced.
						senders.add(ffmpegStream("-i", tsFile().toString(), "-map", "0:v", "-c", "copy", "-f", "rtp",
								"rtp://127.0.0.1:" + clientPorts + "?localrtpport=" + serverPort + "&localrtcpport=" + (serverPort + 1)));
					}
					// Ends the header block with an empty line; a DESCRIBE reply already has one
					// before its body.
					if(!reply.endsWith("\r\n\r\n") && !method.equals("DESCRIBE")) reply += "\r\n";
					out.write(reply.getBytes());
					out.flush();
				}
			} catch(Exception e) {
				// client closed
			}
		});
		t.start();
		return t;
	}

	@Test
	void rtspSource() throws Exception {
		List<Process> senders = new java.util.concurrent.CopyOnWriteArrayList<>();
		try(java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			// The even UDP port becomes the server's RTP port, and the odd port above it becomes
			// its RTCP port.
			rtspServer(server, freeUdpPort() & ~1, senders);
			List<DSMediaType> handedOff = new java.util.concurrent.CopyOnWriteArrayList<>();
			RTSPSource src = new RTSPSource("rtsp://127.0.0.1:" + server.getLocalPort() + "/test", 0, listener()) {
				public de.rennotro.dsj.CompressedJavaSource createSourceFilter(int trackNr, DSMediaType mt) {
					handedOff.add(mt);	// the point where the native source filter would be inserted
					return null;
				}
			};
			waitFor(() -> !handedOff.isEmpty());
			assertFalse(handedOff.isEmpty());
			assertEquals(60, handedOff.get(0).getSubType());	// MPEG-2 video over RTP after OPTIONS/DESCRIBE/SETUP/PLAY
			assertEquals(352, handedOff.get(0).getWidth());
			assertEquals(288, handedOff.get(0).getHeight());
			assertTrue(sawState(src, 1) && sawState(src, 2));
			// an RTCP sender report arriving on an RTP port reaches the handler whole (the handler is
			// set up by createGraph once the native graph is there, so it is put in here)
			de.rennotro.dsj.src.rtp.RTCPHandler rtcp = new de.rennotro.dsj.src.rtp.RTCPHandler(new int[] {1}, new de.rennotro.dsj.src.rtp.RTPChannel[1], null);
			// Puts in an RTCP handler with one channel, in the place createGraph would fill.
			java.lang.reflect.Field f = RTSPSource.class.getDeclaredField("rtcpHandler");
			f.setAccessible(true);
			f.set(src, rtcp);
			java.net.DatagramSocket udp = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress());
			// Receives on the new socket as RTP port 0.
			src.new UdpReceiver(udp, 0).start();
			// An RTCP sender report: 0x80 is version 2 with no padding and a count of 0, 200 is
			// the SR packet type, and length 6 means 7 32-bit words, 28 bytes. Then come SSRC 11
			// 22 33 44 and five words of sender info.
			byte[] sr = {(byte)0x80, (byte)200, 0, 6, 0x11, 0x22, 0x33, 0x44, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, 5};
			// Sent to the socket's own address, so it arrives as if from the network.
			udp.send(new java.net.DatagramPacket(sr, sr.length, udp.getLocalSocketAddress()));
			Object channel = SourcesTest.<Object[]>field(rtcp, "channelThreads")[0];
			// remoteSsrc must become the report's SSRC; field throws while the channel is not set
			// up yet, which counts as not yet.
			assertTrue(waitFor(() -> { try { return SourcesTest.<Integer>field(channel, "remoteSsrc") == 0x11223344; } catch(Exception e) { return false; } }));
			udp.close();
			src.closeSource(true);
		} finally {
			senders.forEach(Process::destroy);
		}
	}

	@Test
	void rtspSourceFromRtspServerPerl() throws Exception {
		Assumptions.assumeTrue(new File("/usr/bin/rtsp-server-perl").canExecute(), "rtsp-server-perl");
		int cp, sp;
		// Two ephemeral TCP ports, released at once: cp for clients and sp for publishers.
		try(java.net.ServerSocket a = new java.net.ServerSocket(0); java.net.ServerSocket b = new java.net.ServerSocket(0)) { cp = a.getLocalPort(); sp = b.getLocalPort(); }
		String url = "rtsp://127.0.0.1:" + cp + "/name";
		java.util.function.Supplier<String> status = () -> {	// first line of a DESCRIBE answer, "" while nothing listens
			try(java.net.Socket c = new java.net.Socket("127.0.0.1", cp)) {
				// A 2 s read timeout makes a silent server give "" instead of hanging.
				c.setSoTimeout(2000);
				c.getOutputStream().write(("DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes());
				String l = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream())).readLine();
				return l == null ? "" : l;
			} catch(Exception e) { return ""; }
		};
		// Starts the external RTSP server with its client and source ports on loopback.
		List<Process> procs = new ArrayList<>(List.of(new ProcessBuilder("rtsp-server-perl", "-c", "" + cp, "-s", "" + sp, "--client_listen_address", "127.0.0.1",
				"--source_listen_address", "127.0.0.1").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()));
		try {
			// The server is up once any answer line comes, and the stream is published once
			// DESCRIBE answers 200.
			assertTrue(waitFor(() -> !status.get().isEmpty()), "RTSP server not up");
			// ffmpeg publishes a.ts's video to the server's source port over RTSP.
			procs.add(ffmpegStream("-i", tsFile().toString(), "-map", "0:v", "-c", "copy", "-f", "rtsp", "rtsp://127.0.0.1:" + sp + "/name"));
			assertTrue(waitFor(() -> status.get().contains(" 200 ")), "stream not published");
			List<DSMediaType> handedOff = new java.util.concurrent.CopyOnWriteArrayList<>();
			RTSPSource src = new RTSPSource(url, 0, listener()) {
				public de.rennotro.dsj.CompressedJavaSource createSourceFilter(int trackNr, DSMediaType mt) {
					handedOff.add(mt);
					return null;
				}
			};
			waitFor(() -> !handedOff.isEmpty());
			assertFalse(handedOff.isEmpty(), "nothing handed off");
			assertEquals(60, handedOff.get(0).getSubType());	// the server sends each reply in several TCP segments
			assertEquals(352, handedOff.get(0).getWidth());
			assertTrue(sawState(src, 1) && sawState(src, 2));
			src.closeSource(true);
		} finally {
			procs.forEach(Process::destroy);
		}
	}

	/** Whether multicast datagrams sent here come back (the SAP test needs it). */
	static boolean multicastLoops() {
		// r joins the group on an ephemeral port and s sends one byte there; receiving it within 2
		// s shows that multicast loops back. Any exception, the timeout included, counts as no.
		try(java.net.MulticastSocket r = new java.net.MulticastSocket(0); java.net.MulticastSocket s = new java.net.MulticastSocket()) {
			java.net.InetAddress group = java.net.InetAddress.getByName("224.2.127.254");
			r.joinGroup(group);
			r.setSoTimeout(2000);
			s.send(new java.net.DatagramPacket(new byte[1], 1, group, r.getLocalPort()));
			r.receive(new java.net.DatagramPacket(new byte[1], 1));
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * The test is run on a separate thread and fails after 60 s.
	 */
	@Test
	@org.junit.jupiter.api.Timeout(value = 60, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
	void rtspSourceFromSapAnnouncement() throws Exception {
		Assumptions.assumeTrue(multicastLoops(), "multicast");
		int vport = freeUdpPort() & ~1;
		// Builds a SAP packet that announces an SDP session named name; "test" points at vport,
		// any other name at vport + 2.
		java.util.function.Function<String, byte[]> announcement = name -> {
			String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=" + name + "\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
					+ "m=video " + (name.equals("test") ? vport : vport + 2) + " RTP/AVP 32\r\n";
			// 0x20 sets SAP version 1 with an IPv4 origin and no encryption or compression; then
			// come auth length 0, message id hash 12 34 and origin 127.0.0.1.
			byte[] head = {0x20, 0, 0x12, 0x34, 127, 0, 0, 1};	// SAP v1, IPv4 origin
			byte[] type = "application/sdp\0".getBytes();
			// copyOf grows the header to the full size, and the type and SDP are copied in after
			// it; sdp.length() equals its byte count because the text is ASCII.
			byte[] b = java.util.Arrays.copyOf(head, head.length + type.length + sdp.length());
			System.arraycopy(type, 0, b, head.length, type.length);
			System.arraycopy(sdp.getBytes(), 0, b, head.length + type.length, sdp.length());
			return b;
		};
		java.util.concurrent.atomic.AtomicBoolean announcing = new java.util.concurrent.atomic.AtomicBoolean(true);
		Thread t = new Thread(() -> {
			try(java.net.MulticastSocket ms = new java.net.MulticastSocket()) {
				java.net.InetAddress group = java.net.InetAddress.getByName("224.2.127.254");
				while(announcing.get()) {
					// Both sessions are announced every 200 ms, the other one first, so the source
					// must choose by name.
					for(String name : new String[] {"other", "test"}) {
						byte[] b = announcement.apply(name);
						// 9875 is the SAP port, matching the URL below.
						ms.send(new java.net.DatagramPacket(b, b.length, group, 9875));
					}
					Thread.sleep(200);
				}
			} catch(Exception e) {
				// stopped
			}
		});
		t.start();
		Process ff = ffmpegStream("-i", tsFile().toString(), "-map", "0:v", "-c", "copy", "-f", "rtp", "rtp://127.0.0.1:" + vport);
		try {
			List<DSMediaType> handedOff = new java.util.concurrent.CopyOnWriteArrayList<>();
			// The URL gives the group, the port and the session name.
			RTSPSource src = new RTSPSource("sap://224.2.127.254:9875/test", 0, listener()) {
				public de.rennotro.dsj.CompressedJavaSource createSourceFilter(int trackNr, DSMediaType mt) {
					handedOff.add(mt);
					return null;
				}
			};
			assertEquals("test", src.getServerInfo());	// the session named in the URL, not the other one
			waitFor(() -> !handedOff.isEmpty());
			assertEquals(60, handedOff.get(0).getSubType());
			assertEquals(352, handedOff.get(0).getWidth());
			src.closeSource(true);
		} finally {
			// Stops the announcer loop before its next round.
			announcing.set(false);
			ff.destroy();
		}
	}

	@Test
	@org.junit.jupiter.api.Timeout(value = 10, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
	void rtspSourceFromSapWithoutAnnouncement() throws Exception {
		// Source.TIMEOUT is static and shared by every source, so it is saved here and restored in
		// finally.
		int timeout = Source.TIMEOUT;
		// A smaller timeout lets the missing announcement fail well within the 10 s limit on this
		// test.
		Source.TIMEOUT = 1000;
		try {
			// No session is announced under this name; here nothing is announced at all.
			de.rennotro.dsj.DSJException e = assertThrows(de.rennotro.dsj.DSJException.class, () -> new RTSPSource("sap://224.2.127.254:9875/nobody", 0, listener()));
			assertEquals("sdp, failed to start streaming", e.getMessage());
		} finally {
			Source.TIMEOUT = timeout;
		}
	}
}

/*
 * Records loopback traffic with tcpdump while ffmpeg streams RTP or plays from an RTSP server,
 * then parses those pcap files here and runs the packet capture replay service on them. The tests
 * check that it sends the captured payloads in order and with the captured spacing, and that it
 * applies source, destination, range and loop settings. They also check that it gets past an
 * oversized datagram, serves the recorded RTSP session with the client's CSeq, and refuses or
 * reports unusable captures. Each capture is built once by a synchronized method and cached in a
 * static field, so tests share it; tests skip when a tool is not on PATH.
 */
package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Packet capture replay service (DSJService.PRS) on captures made here with tcpdump on the loopback interface. */
class UtilityServiceTest {

	/**
	 * Static so the cached captures and the process logs live in one directory for the whole
	 * class.
	 */
	@TempDir static File dir;
	static File rtpCapture, rtspCapture;

	static boolean onPath(String tool) {
		// A tool counts as present if an executable file of exactly that name lies in a PATH
		// directory; the callers turn its absence into a skipped test through assumeTrue.
		return Stream.of(System.getenv("PATH").split(File.pathSeparator)).anyMatch(d -> new File(d, tool).canExecute());
	}

	static int freePort() throws IOException {
		// Port 0 lets the system choose; the socket is closed before returning so the caller or a
		// child process can bind the port.
		try(ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	static int ip(String a) throws IOException {
		return ByteBuffer.wrap(InetAddress.getByName(a).getAddress()).getInt();
	}

	static Process start(String log, String... cmd) throws IOException {
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, log)).start();
	}

	/** tcpdump on lo, returned once it listens. */
	static Process tcpdump(File f, String filter) throws IOException {
		// -U and --immediate-mode make tcpdump write each packet as it arrives, and reading stderr
		// up to "listening on" keeps traffic from starting before the capture; a null line means
		// tcpdump ended first.
		Process p = new ProcessBuilder("tcpdump", "-i", "lo", "-U", "--immediate-mode", "-w", f.getPath(), filter).start();
		BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		String line;
		while((line = err.readLine()) != null && !line.contains("listening on"));
		assertNotNull(line, "tcpdump does not capture");
		return p;
	}

	static void stop(Process p) throws InterruptedException {
		// Accepts null so finally blocks can pass a process that was never started; waits at most
		// 5 s after destroy.
		if(p != null) { p.destroy(); p.waitFor(5, TimeUnit.SECONDS); }
	}

	/** A UDP or TCP record of a capture: packet number, time (µs), addresses, destination port, transport payload. */
	record Pkt(int no, long us, int src, int dst, int proto, int dport, byte[] data) {}

	static List<Pkt> packets(File f) throws IOException {
		// Pcap header fields are read little-endian, the byte order the magic check demands; IP
		// addresses and ports come through the big-endian view of the same bytes.
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN), be = b.duplicate().order(ByteOrder.BIG_ENDIAN);
		assertEquals(0xA1B2C3D4, b.getInt(0));
		assertEquals(1, b.getInt(20), "link type Ethernet");
		List<Pkt> list = new ArrayList<>();
		for(int pos = 24, no = 1; pos < b.limit(); no++) {
			// The code takes each record to hold Ethernet and IPv4: the record header is 16 bytes,
			// so the IP header starts 14 bytes later at pos+30, and its length is the low nibble
			// times 4; for a 20-byte IP header in the first record (pos 24), th is 74.
			int incl = b.getInt(pos+8), ip = pos+30, th = ip+(b.get(ip)&15)*4, proto = b.get(ip+9);
			// Protocol 6 (TCP) takes its header length from the high nibble of header byte 12; any
			// other protocol is read as UDP with an 8-byte header, so the first-record example's
			// payload starts at 82.
			int data = proto == 6 ? th+((b.get(th+12)&255)>>4)*4 : th+8;
			// Time in µs is seconds times a million plus the microseconds field; the payload runs
			// to the end of the included bytes, not the original length.
			list.add(new Pkt(no, b.getInt(pos)*1000000L+b.getInt(pos+4), be.getInt(ip+12), be.getInt(ip+16), proto, be.getShort(th+2)&0xFFFF, Arrays.copyOfRange(b.array(), data, pos+16+incl)));
			pos += 16+incl;
		}
		return list;
	}

	/** ffmpeg streams RTP from 127.0.0.2 to a loopback port; meanwhile datagrams from 127.0.0.3 to 127.0.0.5 go to the same port. */
	static synchronized File rtpCapture() throws Exception {
		assumeTrue(onPath("tcpdump") && onPath("ffmpeg"), "tcpdump and ffmpeg needed");
		if(rtpCapture != null) return rtpCapture;
		File f = new File(dir, "rtp.pcap");
		try(DatagramSocket sink = new DatagramSocket(0, InetAddress.getLoopbackAddress()); DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.3"))) {
			int port = sink.getLocalPort();
			Process cap = tcpdump(f, "udp dst port "+port);
			Process ff = start("stream.log", "ffmpeg", "-re", "-f", "lavfi", "-i", "sine", "-t", "1", "-c:a", "pcm_mulaw", "-f", "rtp", "rtp://127.0.0.1:"+port+"?localaddr=127.0.0.2");
			// A decoy goes out every 50 ms while ffmpeg runs, so decoys and RTP interleave in the
			// capture.
			for(int i = 0; ff.isAlive(); i++) {
				byte[] d = ("other "+i).getBytes();
				other.send(new DatagramPacket(d, d.length, InetAddress.getByName("127.0.0.5"), port));
				Thread.sleep(50);
			}
			stop(cap);
		}
		return rtpCapture = f;
	}

	/** First status line of a DESCRIBE answer, "" while nothing listens. */
	static String describe(String host, int port) {
		try(Socket c = new Socket()) {
			// The 500 ms connect and 2 s read timeouts bound each probe; any IOException yields ""
			// and the caller simply retries.
			c.connect(new InetSocketAddress(host, port), 500);
			c.getOutputStream().write(("DESCRIBE rtsp://"+host+":"+port+"/s RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes());
			c.setSoTimeout(2000);
			String l = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
			return l == null ? "" : l;
		} catch(IOException e) {
			return "";
		}
	}

	/** Session of ffmpeg playing from rtsp-server-perl at 127.0.0.2 (fed by an ffmpeg publisher), captured on lo. */
	static synchronized File rtspCapture() throws Exception {
		assumeTrue(onPath("tcpdump") && onPath("ffmpeg") && onPath("rtsp-server-perl"), "tcpdump, ffmpeg and rtsp-server-perl needed");
		if(rtspCapture != null) return rtspCapture;
		File f = new File(dir, "rtsp.pcap");
		int cp = freePort(), sp = freePort();
		Process srv = start("server.log", "rtsp-server-perl", "-c", ""+cp, "-s", ""+sp, "--client_listen_address", "127.0.0.2", "--source_listen_address", "127.0.0.1"), pub = null;
		try {
			long end = System.currentTimeMillis()+10000;
			String status;
			// A non-empty status other than 200 shows that the server listens but has no stream
			// yet, so the publisher is started once at that point; the whole wait is limited to 10
			// s.
			while(!(status = describe("127.0.0.2", cp)).contains(" 200 ")) {
				if(pub == null && !status.isEmpty()) pub = start("publish.log", "ffmpeg", "-re", "-f", "lavfi", "-i", "sine", "-t", "20", "-c:a", "pcm_mulaw", "-f", "rtsp", "rtsp://127.0.0.1:"+sp+"/s");
				assertTrue(System.currentTimeMillis() < end, "RTSP server not ready: "+status);
				Thread.sleep(100);
			}
			// The capture starts only after the server is ready, and its host filter keeps the
			// client session while leaving out the publisher, which talks to 127.0.0.1.
			Process cap = tcpdump(f, "host 127.0.0.2");
			Process client = start("client.log", "ffmpeg", "-rtsp_transport", "udp", "-i", "rtsp://127.0.0.2:"+cp+"/s", "-t", "0.5", "-f", "null", "-");
			assertTrue(client.waitFor(10, TimeUnit.SECONDS));
			stop(cap);
		} finally {
			stop(pub);
			stop(srv);
		}
		return rtspCapture = f;
	}

	static DSJService service(File capture, String publish) throws Exception {
		// Initialize is left to the caller so tests can add filters and flags first.
		DSJService s = DSEnvironment.getService(null, DSJService.PRS, 0);
		s.setParameter_String(DSJService.PRS_FILE, capture.getPath());
		s.setParameter_String(DSJService.PRS_PUBLISH_IP, publish);
		return s;
	}

	/** Receives up to n datagrams: payload and arrival (ms). */
	static List<Object[]> receive(DatagramSocket rx, int n) throws IOException {
		List<Object[]> got = new ArrayList<>();
		byte[] b = new byte[2048];
		// The socket timeout ends the loop early, so fewer than n entries come back and the
		// callers' count assertions catch a short replay.
		try {
			while(got.size() < n) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				rx.receive(p);
				got.add(new Object[] {Arrays.copyOf(b, p.getLength()), System.nanoTime()/1000000});
			}
		} catch(SocketTimeoutException e) {}
		return got;
	}

	@Test
	void replaysCapturedRtpInOrderWithCapturedSpacing() throws Exception {
		int src = ip("127.0.0.2");
		List<Pkt> want = packets(rtpCapture()).stream().filter(p -> p.src == src).toList();
		assertTrue(want.size() > 20);
		try(DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			rx.setSoTimeout(3000);
			DSJService s = service(rtpCapture(), "127.0.0.1:"+rx.getLocalPort());
			s.setParameter_String(DSJService.PRS_SRC_IP, "127.0.0.2");
			s.initialize();
			List<Object[]> got = receive(rx, want.size());
			s.shutdown();
			assertEquals(want.size(), got.size());
			for(int i = 0; i < want.size(); i++) {
				assertArrayEquals(want.get(i).data, (byte[])got.get(i)[0], "payload "+i);
				if(i == 0) continue;
				long d = (Long)got.get(i)[1]-(Long)got.get(i-1)[1], c = (want.get(i).us-want.get(i-1).us)/1000;
				// Each gap may be up to 25 ms shorter or 60 ms longer than captured, so a captured
				// gap of 20 ms accepts anything from -5 to 80 ms.
				assertTrue(d >= c-25 && d <= c+60, "spacing "+i+": "+d+" captured "+c);
			}
			long d = (Long)got.get(want.size()-1)[1]-(Long)got.get(0)[1], c = (want.get(want.size()-1).us-want.get(0).us)/1000;
			assertTrue(d >= c-30 && d <= c+200, "duration "+d+" captured "+c);
		}
	}

	@Test
	void datagramLargerThanTheReplayBufferIsSkipped() throws Exception {
		assumeTrue(onPath("tcpdump"), "tcpdump needed");
		File f = new File(dir, "large.pcap");
		try(DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress()); DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.3")); DatagramSocket src = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
			Process cap = tcpdump(f, "udp dst port "+rx.getLocalPort());
			// The 4000-byte datagram comes first in the capture, ahead of the five 8-byte ones
			// from 127.0.0.2.
			other.send(new DatagramPacket(new byte[4000], 4000, rx.getLocalSocketAddress()));
			for(int i = 0; i < 5; i++) src.send(new DatagramPacket(("packet "+i).getBytes(), 8, rx.getLocalSocketAddress()));
			Thread.sleep(200);
			stop(cap);
			// The six datagrams sent while capturing are read off rx first, so they are not
			// mistaken for replayed ones.
			rx.setSoTimeout(3000);
			// the datagrams sent for the capture
			for(int i = 0; i < 6; i++) rx.receive(new DatagramPacket(new byte[4096], 4096));
			DSJService s = service(f, "127.0.0.1:"+rx.getLocalPort());
			s.setParameter_String(DSJService.PRS_SRC_IP, "127.0.0.2");
			s.initialize();
			List<Object[]> got = receive(rx, 5);
			s.shutdown();
			// All five must arrive in order, so the oversized record must not stop the replay of
			// the records after it.
			assertEquals(5, got.size());
			for(int i = 0; i < 5; i++) assertEquals("packet "+i, new String((byte[])got.get(i)[0]));
		}
	}

	@Test
	void packetRangeAndDestinationFilterSelectPackets() throws Exception {
		List<Pkt> all = packets(rtpCapture());
		// in and out are packet numbers a third and two thirds into the capture; the range is
		// inclusive.
		int in = all.get(all.size()/3).no, out = all.get(2*all.size()/3).no, dst = ip("127.0.0.5");
		List<Pkt> want = all.stream().filter(p -> p.dst == dst && p.no >= in && p.no <= out).toList();
		assertTrue(want.size() >= 3);
		try(DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			rx.setSoTimeout(3000);
			DSJService s = service(rtpCapture(), "127.0.0.1:"+rx.getLocalPort());
			s.setParameter_String(DSJService.PRS_DEST_IP, "127.0.0.5");
			s.setParameter_int(DSJService.PRS_IN, in);
			s.setParameter_int(DSJService.PRS_OUT, out);
			s.initialize();
			List<Object[]> got = receive(rx, want.size()+1);
			s.shutdown();
			// One more datagram than the range holds is requested; the extra one must equal the
			// first of the range, as the range is played again.
			assertEquals(want.size()+1, got.size());
			// the packets of the range, then the next pass starts again at its first
			for(int i = 0; i <= want.size(); i++) assertArrayEquals(want.get(i%want.size()).data, (byte[])got.get(i)[0], "packet "+i);
		}
	}

	@Test
	void loopsPlayTheCaptureOnceAndRepeatItThatOften() throws Exception {
		List<Pkt> all = packets(rtpCapture());
		int in = all.get(all.size()/3).no, out = all.get(2*all.size()/3).no, dst = ip("127.0.0.5");
		long n = all.stream().filter(p -> p.dst == dst && p.no >= in && p.no <= out).count();
		// With loops 0 one pass of n packets is expected, with loops 1 two passes; the 1.5 s
		// timeout ends collection once sending stops.
		for(int loops = 0; loops <= 1; loops++) {
			try(DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
				rx.setSoTimeout(1500);
				DSJService s = service(rtpCapture(), "127.0.0.1:"+rx.getLocalPort());
				s.setParameter_String(DSJService.PRS_DEST_IP, "127.0.0.5");
				s.setParameter_int(DSJService.PRS_IN, in);
				s.setParameter_int(DSJService.PRS_OUT, out);
				s.setParameter_int(DSJService.PRS_LOOPS, loops);
				s.initialize();
				assertEquals((loops+1)*n, receive(rx, 100).size(), "loops "+loops);
				s.shutdown();
			}
		}
	}

	static DSJService rtspService(int port) throws Exception {
		// The RTSP port comes from a system property set before initialize; the publish setting
		// here is only an address, without a port.
		System.setProperty("dsj.rtsp.port", String.valueOf(port));
		DSJService s = service(rtspCapture(), "127.0.0.1");
		s.setParameter_String(DSJService.PRS_SRC_IP, "127.0.0.2");
		s.setParameter_String(DSJService.PRS_DEST_IP, "127.0.0.1");
		s.setParameter_bool(DSJService.PRS_RTSP, true);
		s.initialize();
		return s;
	}

	@Test
	void rtspReplayAnswersClientAndSendsRecordedStream() throws Exception {
		int server = ip("127.0.0.2"), port = freePort();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The expected audio is the UDP payload sent by the server to even ports, the RTP packets,
		// each without its 12-byte fixed header.
		for(Pkt p : packets(rtspCapture())) if(p.src == server && p.proto == 17 && p.dport%2 == 0) stream.write(p.data, 12, p.data.length-12);
		DSJService s = rtspService(port);
		File out = new File(dir, "replay.ul"), log = new File(dir, "replay.log");
		Process ff = start("replay.log", "ffmpeg", "-y", "-rtsp_transport", "udp", "-i", "rtsp://"+InetAddress.getLocalHost().getHostAddress()+":"+port+"/s", "-t", "0.3", "-c", "copy", "-f", "mulaw", out.getPath());
		boolean done = ff.waitFor(8, TimeUnit.SECONDS);
		stop(ff);
		s.shutdown();
		String text = Files.readString(log.toPath());
		// The ffmpeg log is the failure message, so a failed replay shows what the client saw.
		assertTrue(done && ff.exitValue() == 0, text);
		// stream description from the recorded DESCRIBE answer, audio from the recorded RTP
		assertTrue(text.contains("pcm_mulaw, 44100 Hz"), text);
		// The received bytes must be a prefix of the recorded stream and at least 2048 bytes long.
		byte[] got = Files.readAllBytes(out.toPath());
		assertTrue(got.length >= 2048, "received "+got.length);
		assertArrayEquals(Arrays.copyOf(stream.toByteArray(), got.length), got);
	}

	@Test
	void rtspReplayAnswersWithTheClientsCSeq() throws Exception {
		int server = ip("127.0.0.2"), port = freePort();
		ByteArrayOutputStream answers = new ByteArrayOutputStream();
		for(Pkt p : packets(rtspCapture())) if(p.src == server && p.proto == 6) answers.write(p.data);
		String recorded = answers.toString();
		// The cut at the first blank line keeps only the server's first recorded answer, its reply
		// to CSeq 1.
		recorded = recorded.substring(0, recorded.indexOf("\r\n\r\n")+4);
		DSJService s = rtspService(port);
		try(Socket c = new Socket(InetAddress.getLocalHost(), port)) {
			c.setSoTimeout(3000);
			c.getOutputStream().write(("OPTIONS rtsp://127.0.0.1:"+port+"/s RTSP/1.0\r\nCSeq: 12\r\n\r\n").getBytes());
			InputStream in = c.getInputStream();
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			// Reads a byte at a time and stops at the blank line, so nothing past the answer's
			// header is consumed.
			for(int b; !r.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) r.write(b);
			// The expected answer is the recorded one with only its CSeq replaced by the client's
			// 12.
			assertEquals(recorded.replace("CSeq: 1\r\n", "CSeq: 12\r\n"), r.toString());
		} finally {
			s.shutdown();
		}
	}

	@Test
	void rtspReplayAnswersTheNextClientAfterOneHasLeft() throws Exception {
		int port = freePort();
		DSJService s = rtspService(port);
		try {
			// Each socket is closed before the next client connects; both must get 200 OK.
			for(int cseq = 1; cseq <= 2; cseq++) try(Socket c = new Socket(InetAddress.getLocalHost(), port)) {
				c.setSoTimeout(3000);
				c.getOutputStream().write(("OPTIONS rtsp://127.0.0.1:"+port+"/s RTSP/1.0\r\nCSeq: "+cseq+"\r\n\r\n").getBytes());
				String status = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
				assertEquals("RTSP/1.0 200 OK", status, "client "+cseq);
			}
		} finally {
			s.shutdown();
		}
	}

	@Test
	void refusesNonCaptureAndSessionlessCaptureAndReportsCaptureWithoutMatches() throws Exception {
		File txt = new File(dir, "notes.pcap");
		Files.write(txt.toPath(), "this is not a packet capture file at all".getBytes());
		// A file with a .pcap name but other content must make initialize throw an IOException.
		assertThrows(IOException.class, () -> service(txt, "127.0.0.1:9").initialize());

		// RTSP mode on a capture that holds no RTSP session
		DSJService rtsp = service(rtpCapture(), "127.0.0.1:9");
		rtsp.setParameter_bool(DSJService.PRS_RTSP, true);
		// The 5 s limit makes a service that waits for an RTSP session, rather than throwing, fail
		// the test instead of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(IOException.class, rtsp::initialize));

		DSJService s = service(rtpCapture(), "127.0.0.1:9");
		s.setParameter_String(DSJService.PRS_SRC_IP, "127.0.0.9");
		List<Integer> events = new ArrayList<>();
		s.addPropertyChangeListener(e -> { synchronized(events) { events.add(DSJUtils.getEventType(e)); events.notifyAll(); } });
		s.initialize();
		// The wait wakes on notifyAll or every 200 ms and gives up at the 3 s deadline, so a
		// missing event fails the assertion rather than hanging.
		synchronized(events) { long end = System.currentTimeMillis()+3000; while(events.size() < 2 && System.currentTimeMillis() < end) events.wait(200); }
		// Both event types must arrive, in exactly this order.
		assertEquals(List.of(181, 180), events);
	}
}

package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Packet capture replay service (DSJService.PRS) on a capture written here in libpcap layout. */
class UtilityServiceTest {

	@TempDir File dir;

	static final int A = 0x0A000001, B = 0x0A000009, DST = 0x0A000002;

	/** One Ethernet/IPv4/UDP record; snap > 0 cuts the captured bytes to snap (included length < original length). */
	static void record(ByteArrayOutputStream out, int ms, int src, byte[] payload, int snap) {
		record(out, ms, src, DST, 17, 5004, 5004, payload, snap);
	}

	/** Record of protocol 17 (UDP) or 6 (TCP, with 12 bytes of options as on Linux). */
	static void record(ByteArrayOutputStream out, int ms, int src, int dst, int proto, int sport, int dport, byte[] payload, int snap) {
		int th = proto == 6 ? 32 : 8;
		ByteBuffer f = ByteBuffer.allocate(34+th+payload.length).order(ByteOrder.BIG_ENDIAN);
		f.put(new byte[12]).putShort((short)0x0800);
		f.put((byte)0x45).put((byte)0).putShort((short)(20+th+payload.length)).putInt(0).put((byte)64).put((byte)proto).putShort((short)0);
		f.putInt(src).putInt(dst);
		f.putShort((short)sport).putShort((short)dport);
		if(proto == 6) f.putInt(1).putInt(1).put((byte)0x80).put((byte)0x18).putShort((short)512).putInt(0).putInt(0x0101080A).putInt(7).putInt(9);
		else f.putShort((short)(8+payload.length)).putShort((short)0);
		f.put(payload);
		int incl = snap > 0 ? snap : f.capacity();
		ByteBuffer h = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		h.putInt(1000+ms/1000).putInt((ms%1000)*1000).putInt(incl).putInt(f.capacity());
		out.write(h.array(), 0, 16);
		out.write(f.array(), 0, incl);
	}

	static byte[] rtp(int seq) {
		byte[] p = new byte[12+40];
		p[0] = (byte)0x80; p[1] = 96; p[3] = (byte)seq;
		for(int i = 12; i < p.length; i++) p[i] = (byte)(seq*7+i);
		return p;
	}

	/** Records 1,2,4,5 come from A with RTP seq 1,2,4,5 at 0/100/300/400 ms; record 3 comes from B at 200 ms, snapped. */
	File capture() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteBuffer g = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		g.putInt(0xA1B2C3D4).putShort((short)2).putShort((short)4).putInt(0).putInt(0).putInt(65535).putInt(1);
		out.write(g.array(), 0, 24);
		record(out, 0, A, rtp(1), 0);
		record(out, 100, A, rtp(2), 0);
		record(out, 200, B, rtp(3), 60);
		record(out, 300, A, rtp(4), 0);
		record(out, 400, A, rtp(5), 0);
		File f = new File(dir, "rtp.pcap");
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	static DSJService service(String path, DatagramSocket rx) throws Exception {
		DSJService s = DSEnvironment.getService(null, DSJService.PRS, 0);
		s.setParameter_String(DSJService.PRS_FILE, path);
		s.setParameter_String(DSJService.PRS_PUBLISH_IP, "127.0.0.1:"+rx.getLocalPort());
		return s;
	}

	/** Receives up to n datagrams: {seq, arrival ms}. */
	static List<long[]> receive(DatagramSocket rx, int n) throws IOException {
		List<long[]> got = new ArrayList<>();
		byte[] b = new byte[2048];
		try {
			while(got.size() < n) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				rx.receive(p);
				assertEquals(52, p.getLength());
				int seq = b[3];
				assertArrayEquals(rtp(seq), java.util.Arrays.copyOf(b, 52));
				got.add(new long[] {seq, System.nanoTime()/1000000});
			}
		} catch(SocketTimeoutException e) {}
		return got;
	}

	@Test
	void replaysFilteredPayloadsInOrderWithCapturedSpacing() throws Exception {
		try(DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			rx.setSoTimeout(3000);
			DSJService s = service(capture().getPath(), rx);
			s.setParameter_String(DSJService.PRS_SRC_IP, "10.0.0.1");
			s.initialize();
			List<long[]> got = receive(rx, 4);
			s.shutdown();
			assertEquals(4, got.size());
			int[] want = {1, 2, 4, 5};
			long[] gap = {0, 100, 200, 100};
			for(int i = 0; i < 4; i++) {
				assertEquals(want[i], got.get(i)[0]);
				if(i > 0) {
					long d = got.get(i)[1]-got.get(i-1)[1];
					assertTrue(d >= gap[i]-30 && d <= gap[i]+80, "spacing "+i+": "+d);
				}
			}
		}
	}

	@Test
	void packetRangeAndDestinationFilterSelectPackets() throws Exception {
		try(DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			rx.setSoTimeout(3000);
			DSJService s = service(capture().getPath(), rx);
			s.setParameter_String(DSJService.PRS_DEST_IP, "10.0.0.2:5004");
			s.setParameter_String(DSJService.PRS_SRC_IP, "10.0.0.1");
			s.setParameter_int(DSJService.PRS_IN, 2);
			s.setParameter_int(DSJService.PRS_OUT, 4);
			s.initialize();
			List<long[]> got = receive(rx, 3);
			s.shutdown();
			assertEquals(3, got.size());
			// packets 2 and 4 of the range; the next pass starts again at packet 2
			assertEquals(2, got.get(0)[0]);
			assertEquals(4, got.get(1)[0]);
			assertEquals(2, got.get(2)[0]);
		}
	}

	static final String SDP = "v=0\r\no=- 1 1 IN IP4 10.0.0.1\r\ns=x\r\nc=IN IP4 10.0.0.2\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
	static final String[][] SESSION = {
		{"OPTIONS rtsp://10.0.0.1:8554/s RTSP/1.0\r\nCSeq: 1\r\n\r\n", "RTSP/1.0 200 OK\r\nCSeq: 1\r\nPublic: OPTIONS, DESCRIBE, SETUP, PLAY\r\n\r\n"},
		{"DESCRIBE rtsp://10.0.0.1:8554/s RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n\r\n",
			"RTSP/1.0 200 OK\r\nCSeq: 2\r\nContent-Type: application/sdp\r\nContent-Length: "+SDP.length()+"\r\n\r\n"+SDP},
		{"SETUP rtsp://10.0.0.1:8554/s/trackID=0 RTSP/1.0\r\nCSeq: 3\r\nTransport: RTP/AVP;unicast;client_port=50000-50001\r\n\r\n",
			"RTSP/1.0 200 OK\r\nCSeq: 3\r\nTransport: RTP/AVP;unicast;client_port=50000-50001;server_port=6970-6971\r\nSession: 77\r\n\r\n"},
		{"PLAY rtsp://10.0.0.1:8554/s RTSP/1.0\r\nCSeq: 4\r\nSession: 77\r\n\r\n", "RTSP/1.0 200 OK\r\nCSeq: 4\r\nSession: 77\r\n\r\n"}};

	/** Reads one RTSP reply (header and Content-Length body). */
	static String reply(java.io.InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		while(true) {
			int c = in.read();
			if(c < 0) break;
			b.write(c);
			String s = b.toString();
			int h = s.indexOf("\r\n\r\n");
			if(h >= 0 && s.length()-h-4 >= Math.max(0, UtilityService.parseContentLength(s))) break;
		}
		return b.toString();
	}

	@Test
	void rtspReplayAnswersClientAndSendsStream() throws Exception {
		int C = 0x0A000002, S = 0x0A000001;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteBuffer g = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		g.putInt(0xA1B2C3D4).putShort((short)2).putShort((short)4).putInt(0).putInt(0).putInt(65535).putInt(1);
		out.write(g.array(), 0, 24);
		int t = 0;
		for(String[] x : SESSION) {
			record(out, t++, C, S, 6, 40000, 8554, x[0].getBytes(), 0);
			record(out, t++, S, C, 6, 8554, 40000, x[1].getBytes(), 0);
		}
		for(int i = 1; i <= 3; i++) record(out, 10+50*i, S, C, 17, 6970, 50000, rtp(i), 0);
		File f = new File(dir, "rtsp.pcap");
		Files.write(f.toPath(), out.toByteArray());

		int port;
		try(java.net.ServerSocket free = new java.net.ServerSocket(0)) { port = free.getLocalPort(); }
		System.setProperty("dsj.rtsp.port", String.valueOf(port));
		try(DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			rx.setSoTimeout(3000);
			DSJService s = DSEnvironment.getService(null, DSJService.PRS, 0);
			s.setParameter_String(DSJService.PRS_FILE, f.getPath());
			s.setParameter_String(DSJService.PRS_SRC_IP, "10.0.0.1");
			s.setParameter_String(DSJService.PRS_DEST_IP, "10.0.0.2");
			s.setParameter_String(DSJService.PRS_PUBLISH_IP, "127.0.0.1");
			s.setParameter_bool(DSJService.PRS_RTSP, true);
			s.initialize();
			try(java.net.Socket c = new java.net.Socket(InetAddress.getLocalHost(), port)) {
				c.setSoTimeout(3000);
				for(int i = 0; i < SESSION.length; i++) {
					String req = SESSION[i][0].replace("10.0.0.1:8554", "127.0.0.1:"+port).replace("50000-50001", rx.getLocalPort()+"-"+(rx.getLocalPort()+1));
					c.getOutputStream().write(req.getBytes());
					String r = reply(c.getInputStream());
					if(i < 3) assertEquals(SESSION[i][1], r);
					else assertTrue(r.startsWith("RTSP/1.0 200 OK\r\n") && r.contains("CSeq: 4\r\n"), r);
				}
				List<long[]> got = receive(rx, 3);
				s.shutdown();
				assertEquals(3, got.size());
				for(int i = 0; i < 3; i++) assertEquals(i+1, got.get(i)[0]);
			}
		}
	}

	@Test
	void refusesNonCaptureAndReportsCaptureWithoutMatches() throws Exception {
		File txt = new File(dir, "notes.pcap");
		Files.write(txt.toPath(), "this is not a packet capture file at all".getBytes());
		try(DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			assertThrows(IOException.class, () -> service(txt.getPath(), rx).initialize());

			DSJService s = service(capture().getPath(), rx);
			s.setParameter_String(DSJService.PRS_SRC_IP, "10.0.0.7");
			List<Integer> events = new ArrayList<>();
			s.addPropertyChangeListener(e -> { synchronized(events) { events.add(DSJUtils.getEventType(e)); events.notifyAll(); } });
			s.initialize();
			synchronized(events) { long end = System.currentTimeMillis()+3000; while(events.size() < 2 && System.currentTimeMillis() < end) events.wait(200); }
			assertEquals(List.of(181, 180), events);
		}
	}
}

/*
 * Exercises the bitstream and container header parsers on short clips that ffmpeg produces into a
 * shared temporary directory. Each test makes a file with the ffmpeg helper and gets a parser by
 * type number. It then takes a header out with getHeader, or locates one with getNextHeaderStart,
 * and checks the fields read by parseInt, parseString, parseFloat, parseObject or getIntValues
 * against the encoder settings. Several tests chain steps, reading one structure to find or
 * configure the next: PAT then PMT, Segment then Tracks, or trak then stsd. When ffmpeg cannot be
 * started the tests are skipped rather than failed.
 */
package de.rennotro.dsj.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.rennotro.dsj.DSJUtils;

/** Each header parser reads the format of a small file that ffmpeg writes at test time. */
class HeaderParserTest {

	/**
	 * One directory is shared by every test in the class, so tests that reuse an output name such
	 * as x.ts or x.m4v overwrite each other's file; the -y flag in the helper allows that.
	 */
	@TempDir
	static Path dir;

	/**
	 * Format templates: VIDEO takes a size string such as "320x180" and AUDIO takes an integer
	 * sample rate; both feed the lavfi inputs.
	 */
	static final String VIDEO = "testsrc=size=%s:rate=25", AUDIO = "sine=frequency=440:sample_rate=%d";

	/** Runs ffmpeg with lavfi inputs (video, audio or both) for 0.2 s and returns the output file's bytes. */
	static byte[] ffmpeg(String video, String audio, String out, String... opts) throws Exception {
		// The -v error option limits ffmpeg's console output to errors, and -y lets it overwrite a
		// file left by an earlier test.
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
		if(video != null) cmd.addAll(Arrays.asList("-f", "lavfi", "-i", video));
		if(audio != null) cmd.addAll(Arrays.asList("-f", "lavfi", "-i", audio));
		// The duration option comes after all inputs and before the caller's options, so it limits
		// the output rather than one input.
		cmd.addAll(Arrays.asList("-t", "0.2"));
		cmd.addAll(Arrays.asList(opts));
		cmd.add(dir.resolve(out).toString());
		Process p;
		try {
			// inheritIO sends ffmpeg's error output to the test console, so a failed encode shows
			// its reason next to the assertion below.
			p = new ProcessBuilder(cmd).inheritIO().start();
		} catch(java.io.IOException e) {
			// An IOException from start means the program could not be launched; assumeTrue(false)
			// throws, so the test is aborted as skipped and the return below is never reached.
			assumeTrue(false, "ffmpeg not installed");
			return null;
		}
		// A nonzero exit code fails the test, and the message carries the whole command list for
		// reproduction.
		assertEquals(0, p.waitFor(), "ffmpeg " + cmd);
		return Files.readAllBytes(dir.resolve(out));
	}

	@Test
	void h264SpsGivesCroppedSizeAndFrameRate() throws Exception {
		byte[] es = ffmpeg(String.format(VIDEO, "320x180"), null, "x.h264", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-x264-params", "force-cfr=1");
		BitstreamParser p = BitstreamParser.createForType(8);
		assertEquals(8, p.getType());
		// as TSNetworkSource: the SPS unit starts with 00 00 01 67, profile_idc follows
		byte[] sps = p.getHeader(7, es, 0);
		assertEquals(7, sps[3] & 0x1f);
		// Shift binds looser than multiplication, so the height line shifts the whole product.
		// Worked example: a value of 11 with fmbo 1 gives 12 * 1 << 4 = 192, and crop values
		// summing to 6 then give 192 - 12 = 180.
		int w = (p.parseInt(104, sps, 4, sps.length, 8035) + 1) << 4;
		int fmbo = p.parseInt(104, sps, 4, sps.length, 8037);
		int h = (p.parseInt(104, sps, 4, sps.length, 8036) + 1) * (2 - fmbo) << 4;
		// The crop subtraction below is only applied after this value is confirmed to be 1.
		assertEquals(1, p.parseInt(104, sps, 4, sps.length, 8040));
		w -= 2 * (p.parseInt(104, sps, 4, sps.length, 8041) + p.parseInt(104, sps, 4, sps.length, 8042));
		h -= 2 * (p.parseInt(104, sps, 4, sps.length, 8043) + p.parseInt(104, sps, 4, sps.length, 8044));
		assertEquals(320, w);
		assertEquals(180, h);
		// The 25 fps source is expected as 2500, a hundredfold rate.
		assertEquals(2500, p.parseInt(104, sps, 4, sps.length, 8049));
		// The PPS is taken from the same elementary stream, and its NAL type is checked in the low
		// five bits of the byte after the start code.
		byte[] pps = p.getHeader(8, es, 0);
		assertEquals(8, pps[3] & 0x1f);
	}

	@Test
	void adtsGivesProfileRateChannelsAndFrameLength() throws Exception {
		byte[] aac = ffmpeg(null, String.format(AUDIO, 44100), "x.aac", "-ac", "2", "-c:a", "aac");
		BitstreamParser p = BitstreamParser.createForType(5);
		byte[] h = p.getHeader(3, aac);
		assertEquals(1, p.parseInt(3, h, 0, h.length, 5214)); // LC
		assertEquals(44100, p.parseInt(3, h, 0, h.length, 5216));
		assertEquals(2, p.parseInt(3, h, 0, h.length, 5217));
		assertEquals(7, p.parseInt(3, h, 0, h.length, 5220));
		// the next frame starts one frame length after the first
		int at = DSJUtils.findBytes(aac, 0, aac.length, h, 3);
		int len = p.parseInt(3, h, 0, h.length, 5218);
		// getBits takes a bit offset, hence the times eight; the next frame must begin with the
		// 12-bit ADTS syncword of all ones.
		assertEquals(0xfff, DSJUtils.getBits(aac, (at + len) * 8, 12));
	}

	@Test
	void ac3GivesRateAndChannels() throws Exception {
		byte[] ac3 = ffmpeg(null, String.format(AUDIO, 48000), "x.ac3", "-ac", "2", "-c:a", "ac3");
		BitstreamParser p = BitstreamParser.createForType(17);
		byte[] h = p.getHeader(17000, ac3, 0, ac3.length);
		assertEquals(48000, p.parseInt(17000, h, 0, h.length, 17050));
		assertEquals(2, p.parseInt(17000, h, 0, h.length, 17053));
	}

	@Test
	void mpegAudioGivesLayerRateChannelsAndFrameSize() throws Exception {
		byte[] mp2 = ffmpeg(null, String.format(AUDIO, 48000), "x.mp2", "-ac", "2", "-c:a", "mp2", "-b:a", "192k");
		BitstreamParser p = BitstreamParser.createForType(3);
		byte[] h = p.getHeader(30, mp2);
		assertEquals(2, p.parseInt(30, h, 3001));
		assertEquals(192, p.parseInt(30, h, 3004));
		assertEquals(48000, p.parseInt(30, h, 3006));
		assertEquals(2, p.parseInt(30, h, 3009));
		// Worked example: a layer II frame holds 1152 samples, so 1152 * 192000 / 8 / 48000 = 576
		// bytes.
		assertEquals(576, p.parseInt(30, h, 3011));
		// MPEG-2 layer III (half sample rate): as MpaFramer, the frame size leads to the next header
		byte[] mp3 = ffmpeg(null, String.format(AUDIO, 22050), "x.mp3", "-ac", "1", "-c:a", "libmp3lame", "-b:a", "32k", "-write_xing", "0", "-id3v2_version", "0");
		// The scan starts at offset 0; the options writing an ID3 tag and a Xing frame are turned
		// off for this file.
		int at = p.getNextHeaderStart(30, mp3, 0, mp3.length);
		assertEquals(2, p.parseInt(30, mp3, at, 6, 3000));
		assertEquals(22050, p.parseInt(30, mp3, at, 6, 3006));
		assertEquals(1, p.parseInt(30, mp3, at, 6, 3009));
		// Searching from one byte past the first header must land exactly one frame size later. At
		// 32 kbit/s and 22050 Hz, 72 * 32000 / 22050 is about 104.5, so frames are 104 or 105
		// bytes depending on the padding bit.
		assertEquals(at + p.parseInt(30, mp3, at, 6, 3011), p.getNextHeaderStart(30, mp3, at + 1, mp3.length));
	}

	@Test
	void mpegAudioFormatBlockFlags() throws Exception {
		byte[] mp3 = ffmpeg(null, String.format(AUDIO, 44100), "l3.mp3", "-ac", "2", "-c:a", "libmp3lame", "-write_xing", "0", "-id3v2_version", "0");
		byte[] wfx = BitstreamParser.createForType(3).getHeader(32, mp3);
		assertEquals(4, wfx[0]);	// fwHeadLayer ACM_MPEG_LAYER3
		assertEquals(2, wfx[6]);	// fwHeadMode ACM_MPEG_JOINTSTEREO
	}

	@Test
	void mpegAudioHeaderConfirmedWhilePaddingAlternates() throws Exception {
		// MPEG-2 layer III at 22050 Hz, 32 kbit/s: frames of 104 and 105 bytes
		byte[] mp3 = ffmpeg(null, String.format(AUDIO, 22050), "pad.mp3", "-c:a", "libmp3lame", "-b:a", "32k");
		BitstreamParser p = BitstreamParser.createForType(3);
		byte[] h = p.getHeader(30, mp3);
		// getHeader may return null, and the alternating 104- and 105-byte frames must not stop it
		// from returning a header.
		assertNotNull(h, "no confirmed header");
		assertEquals(22050, p.parseInt(30, h, 3006));
		assertEquals(32, p.parseInt(30, h, 3004));
	}

	@Test
	void mpeg4VolGivesSizeAndTimeBase() throws Exception {
		// The m4v format writes a raw elementary stream, so the first start code sits at byte 0,
		// as the next assertion checks.
		byte[] m4v = ffmpeg(String.format(VIDEO, "176x144"), null, "x.m4v", "-c:v", "mpeg4", "-f", "m4v");
		BitstreamParser p = BitstreamParser.createForType(4);
		assertEquals(0, p.getNextHeaderStart(1, m4v, 0, m4v.length));
		byte[] vol = p.getHeader(16, m4v);
		assertEquals(176, p.parseInt(16, vol, 0, vol.length, 4321));
		assertEquals(144, p.parseInt(16, vol, 0, vol.length, 4322));
		assertEquals(25, p.parseInt(16, vol, 0, vol.length, 4318));
	}

	@Test
	void mpeg4VopsGiveTimeIncrements() throws Exception {
		byte[] m4v = ffmpeg(String.format(VIDEO, "176x144"), null, "x.m4v", "-c:v", "mpeg4", "-f", "m4v");
		BitstreamParser p = BitstreamParser.createForType(4);
		byte[] vol = p.getHeader(16, m4v);
		// Only the side effect is wanted: the parser keeps the time base read from the VOL and
		// applies it to the VOP parses below.
		p.parseInt(16, vol, 0, vol.length, 4321);	// the VOL sets the time base 1/25
		int[] inc = new int[4];
		// at starts at -1 so the first search begins at 0, and each later search starts one past
		// the previous hit so the same header is not found twice. Four consecutive frames at 1/25
		// give increments 0 to 3.
		for(int i = 0, at = -1; i < 4; i++)
			inc[i] = p.parseInt(32, m4v, at = p.getNextHeaderStart(0x20, m4v, at + 1, m4v.length), m4v.length, 4402);
		assertArrayEquals(new int[] {0, 1, 2, 3}, inc);
	}

	@Test
	void h263CustomFormatGivesSize() throws Exception {
		// 320x240 is not one of the fixed H.263 picture sizes, so the encoder must signal the size
		// explicitly, which is what the two parses read.
		byte[] h263 = ffmpeg(String.format(VIDEO, "320x240"), null, "x.h263", "-c:v", "h263p", "-f", "h263");
		BitstreamParser p = BitstreamParser.createForType(14);
		assertEquals(320, p.parseInt(14000, h263, 0, h263.length, 14010));
		assertEquals(240, p.parseInt(14000, h263, 0, h263.length, 14011));
	}

	@Test
	void dvAuxGivesSystemAndAspect() throws Exception {
		byte[] dv = ffmpeg(String.format(VIDEO, "720x576"), null, "x.dv", "-aspect", "16:9", "-c:v", "dvvideo", "-pix_fmt", "yuv420p");
		BitstreamParser p = BitstreamParser.createForType(16);
		byte[] vaux = p.getHeader(16005, dv);
		// VAUX source pack: the 50/60 bit is set for 625/50; source control pack: display mode 2 is 16:9
		assertEquals(0xe0, p.parseInt(16005, vaux, 0, vaux.length, 16050));
		// Only the low three bits of the parsed value are compared.
		assertEquals(2, p.parseInt(16005, vaux, 0, vaux.length, 16051) & 7);
	}

	@Test
	void aviHeadersGiveSizeAndRate() throws Exception {
		byte[] avi = ffmpeg(String.format(VIDEO, "176x144"), null, "x.avi", "-c:v", "mpeg4");
		BitstreamParser p = new AviHeaderParser();
		byte[] avih = p.getHeader(13002, avi);
		assertEquals(176, p.parseInt(13002, avih, 0, avih.length, 13017));
		assertEquals(144, p.parseInt(13002, avih, 0, avih.length, 13018));
		// 40000 microseconds per frame is 1000000 / 25 for the 25 fps source.
		assertEquals(40000, p.parseInt(13002, avih, 0, avih.length, 13010));
		assertEquals(1, p.parseInt(13002, avih, 0, avih.length, 13015));
		byte[] strh = p.getHeader(13003, avi);
		assertEquals(DSJUtils.subTypeFromFCC("vids"), p.parseInt(13003, strh, 0, strh.length, 13023));
		// Integer division of the rate by the scale must give the 25 fps of the source.
		assertEquals(25, p.parseInt(13003, strh, 0, strh.length, 13020) / p.parseInt(13003, strh, 0, strh.length, 13019));
	}

	@Test
	void matroskaTracksGiveCodecSizeRateAndChannels() throws Exception {
		byte[] mkv = ffmpeg(String.format(VIDEO, "176x144"), String.format(AUDIO, 48000), "x.mkv", "-c:v", "libx264", "-ac", "1", "-c:a", "aac", "-write_crc32", "0");
		BitstreamParser p = BitstreamParser.createForType(13);
		// as MKVSource: each parser call gets the payload of one top level element
		byte[] ebml = p.getHeader(0, mkv);
		assertEquals(1869840243, p.parseInt(0, ebml, 0, ebml.length, 15004));	// the "matroska" doc type as MKVSource compares it
		// 0x1654ae6b is the Matroska Tracks element ID; its payload holds the TrackEntry elements
		// one after another.
		byte[] tracks = segmentChild(mkv, 0x1654ae6b);
		byte[] video = p.getHeader(15100, tracks, 0, tracks.length);
		// readEBML_int returns the value at index 0 and the byte length of the size field at index
		// 1. The second entry starts after the one-byte TrackEntry ID, the first entry's size
		// field and its payload.
		int next = 1 + DSJUtils.readEBML_int(tracks, 1)[1] + video.length;
		byte[] audio = p.getHeader(15100, tracks, next, tracks.length);
		// Matroska track type 1 is video and 2 is audio, as the audio entry checks below.
		assertEquals(1, p.parseInt(15100, video, 0, video.length, 15152));
		assertEquals("V_MPEG4/ISO/AVC", p.parseString(15100, video, 0, video.length, 15165));
		assertEquals(176, p.parseInt(15100, video, 0, video.length, 15181));
		assertEquals(144, p.parseInt(15100, video, 0, video.length, 15182));
		assertEquals(2, p.parseInt(15100, audio, 0, audio.length, 15152));
		assertEquals("A_AAC", p.parseString(15100, audio, 0, audio.length, 15165));
		assertEquals(48000f, p.parseFloat(15100, audio, 0, audio.length, 15195));
		assertEquals(1, p.parseInt(15100, audio, 0, audio.length, 15197));
		// the CodecPrivate of the AAC track is its AudioSpecificConfig
		byte[] asc = p.getHeader(15166, audio, 0, audio.length);
		BitstreamParser aac = BitstreamParser.createForType(5);
		// AudioSpecificConfig object type 2 is AAC LC, matching the A_AAC codec ID.
		assertEquals(2, aac.parseInt(2, asc, 0, asc.length, 5200));
		assertEquals(48000, aac.parseInt(2, asc, 0, asc.length, 5202));
		assertEquals(1, aac.parseInt(2, asc, 0, asc.length, 5203));
	}

	/** Payload of the first element with the given ID inside the Segment, walked element by element. */
	static byte[] segmentChild(byte[] mkv, int id) {
		// The EBML header ID takes 4 bytes, so its size field starts at 4; pos then points just
		// past the whole EBML header element.
		int[] size = DSJUtils.readEBML_int(mkv, 4);
		int pos = 4 + size[1] + size[0];
		// This skips the Segment's 4-byte ID and its size field and steps into its children; the
		// Segment's own size is not used as a bound.
		pos += 4 + DSJUtils.readEBML_int(mkv, pos + 4)[1];
		while(pos < mkv.length) {
			// The ID's length comes from the leading bits of its first byte, and the ID is
			// compared in its raw encoded form, markers included.
			int idLen = DSJUtils.getVIntLength(mkv[pos]);
			size = DSJUtils.readEBML_int(mkv, pos + idLen);
			int start = pos + idLen + size[1];
			if(DSJUtils.readInt(mkv, pos, idLen) == id) return Arrays.copyOfRange(mkv, start, start + size[0]);
			pos = start + size[0];
		}
		// Reaching the end of the array without a match gives null.
		return null;
	}

	@Test
	void mpegStreamGivesSequenceHeaderAndProgramTables() throws Exception {
		byte[] ts = ffmpeg(String.format(VIDEO, "352x288"), String.format(AUDIO, 48000), "x.ts", "-c:v", "mpeg2video", "-c:a", "mp2");
		BitstreamParser p = BitstreamParser.createForType(2);
		assertEquals(2, p.getType());
		byte[] seq = p.getHeader(2, ts);
		assertEquals(352, p.parseInt(2, seq, 0, seq.length, 1000));
		assertEquals(288, p.parseInt(2, seq, 0, seq.length, 1001));
		assertEquals(2500, p.parseInt(2, seq, 0, seq.length, 1004));
		// as TSFileSource: PAT, then the PMT of its first program
		byte[] pat = p.getHeader(51, ts);
		assertEquals(p.parseInt(51, pat, 0, pat.length, 504), p.parseInt(51, pat, 0, pat.length, 505));
		// ffmpeg's transport stream muxer by default writes one program, number 1, with its PMT on
		// PID 0x1000.
		int[] pmtPids = p.getIntValues(51, pat, 0, pat.length, 511);
		int[] numbers = p.getIntValues(51, pat, 0, pat.length, 512);
		assertArrayEquals(new int[] {0x1000}, pmtPids);
		assertArrayEquals(new int[] {1}, numbers);
		// The PMT PID must be set before getHeader(52), because the parser has no other way to
		// know which packets carry the PMT.
		p.setParserParameter(52, pmtPids[0]);
		byte[] pmt = p.getHeader(52, ts);
		MPEGProgram program = new MPEGProgram(numbers[0], pmtPids[0]);
		program.setStreams(p.getIntValues(52, pmt, 0, pmt.length, 502), p.getIntValues(52, pmt, 0, pmt.length, 503));
		// Row 0 holds the elementary PIDs and row 1 their stream types: 2 for MPEG-2 video and 3
		// for MPEG-1 audio.
		assertArrayEquals(new int[] {0x100, 0x101}, program.getStreams()[0]);
		assertArrayEquals(new int[] {2, 3}, program.getStreams()[1]);
	}

	@Test
	void mpegStreamPmtGivesPcrPid() throws Exception {
		byte[] ts = ffmpeg(String.format(VIDEO, "352x288"), String.format(AUDIO, 48000), "x.ts", "-c:v", "mpeg2video", "-c:a", "mp2");
		BitstreamParser p = BitstreamParser.createForType(2);
		p.setParserParameter(52, 0x1000);
		byte[] pmt = p.getHeader(52, ts);
		assertEquals(256, p.parseInt(52, pmt, 0, pmt.length, 509));	// ffprobe: pcr_pid=256
	}

	@Test
	void mpegStreamPmtPidKeptPerParser() throws Exception {
		// a second stream with its PMT elsewhere: its parser takes the PID from its own PAT
		byte[] ts = ffmpeg(String.format(VIDEO, "352x288"), null, "pmt.ts", "-c:v", "mpeg2video", "-mpegts_pmt_start_pid", "0x1100");
		// This parser is set up and then dropped; the test checks that a fresh parser does not
		// take over its PMT PID.
		BitstreamParser.createForType(2).setParserParameter(52, 0x1000);
		BitstreamParser p = BitstreamParser.createForType(2);
		// The first call's result is discarded; only the PMT returned by the second call on the
		// same parser is checked.
		p.getHeader(52, ts);
		byte[] pmt = p.getHeader(52, ts);
		// PCR PID 256 is 0x100, the video stream's PID.
		assertEquals(256, p.parseInt(52, pmt, 0, pmt.length, 509));
	}

	@Test
	void mpegStreamGivesGopAfterOffset() throws Exception {
		// A GOP size of 2 makes each GOP start two frames after the previous one.
		byte[] m2v = ffmpeg(String.format(VIDEO, "352x288"), null, "x.m2v", "-c:v", "mpeg2video", "-g", "2");
		BitstreamParser p = BitstreamParser.createForType(2);
		byte[] gop = p.getHeader(16, m2v);
		// The first GOP is found in the file by matching all of its bytes; searching again from
		// one past that spot yields the second GOP.
		int at = DSJUtils.findBytes(m2v, 0, m2v.length, gop, gop.length);
		byte[] next = p.getHeader(16, m2v, at + 1, m2v.length);
		assertEquals(0, p.parseInt(16, gop, 0, gop.length, 1009));
		assertEquals(2, p.parseInt(16, next, 0, next.length, 1009));	// time code frames of the second GOP
	}

	@Test
	void mpegStreamFindsAudioPidOfPacketWithAdaptationField() throws Exception {
		byte[] ts = ffmpeg(String.format(VIDEO, "352x288"), String.format(AUDIO, 48000), "x.ts", "-c:v", "mpeg2video", "-c:a", "mp2");
		// Only slots 4 and 5 of the filled array are checked: the audio PID 0x101 and the stream
		// ID 0xc0 of the first MPEG audio stream.
		int[] found = BitstreamParser.createForType(2).fillValues(50, ts, 0, ts.length, 502, new int[6]);
		assertEquals(0x101, found[4]);
		assertEquals(0xc0, found[5]);
	}

	@Test
	void flvHeaderTagsAndMetadata() throws Exception {
		byte[] flv = ffmpeg(String.format(VIDEO, "176x144"), String.format(AUDIO, 44100), "x.flv", "-c:v", "flv1", "-c:a", "libmp3lame");
		BitstreamParser p = BitstreamParser.createForType(12);
		// as FLVSource: file header, PreviousTagSize 0, then the first tag: script data with onMetaData
		int sync = p.getNextHeaderStart(12, flv, 0, flv.length);
		byte[] fh = p.getHeader(12, flv, sync, flv.length);
		assertEquals(1, p.parseInt(12, fh, 0, fh.length, 12001));
		assertEquals(1, p.parseInt(12, fh, 0, fh.length, 12002));
		int pos = sync + fh.length;
		// Here the fourth argument is an end offset, so exactly the four bytes of PreviousTagSize
		// are read.
		assertEquals(0, p.parseInt(14, flv, pos, pos + 4, 12020));
		byte[] tag = p.getHeader(13, flv, pos + 4, flv.length);
		// FLV tag type 18 is script data.
		assertEquals(18, p.parseInt(13, tag, 12010));
		int size = p.parseInt(13, tag, 12011), data = pos + 4 + tag.length;
		assertEquals("onMetaData", p.parseObject(14, flv, data, data + size, 0));
		// 13 skips the onMetaData string: one type byte, two length bytes and ten characters. The
		// array that follows alternates keys and values, so each value sits at its key's index
		// plus one, and AMF numbers arrive as doubles.
		List<Object> meta = Arrays.asList((Object[])p.parseObject(14, flv, data + 13, data + size, 0));
		assertEquals(176.0, meta.get(meta.indexOf("width") + 1));
		assertEquals(144.0, meta.get(meta.indexOf("height") + 1));
		// A PreviousTagSize equals the 11-byte tag header plus the body size of the tag before it.
		assertEquals(11 + size, p.parseInt(14, flv, data + size, data + size + 4, 12020));
		assertNotNull(p.getHeader(13, flv, data + size + 4, flv.length));
	}

	@Test
	void atomParserFindsSampleDescriptionOfMp4() throws Exception {
		// The returned bytes are ignored; the file on disk is opened through AtomParser instead.
		ffmpeg(String.format(VIDEO, "176x144"), null, "x.mp4", "-c:v", "mpeg4");
		File f = dir.resolve("x.mp4").toFile();
		AtomParser file = AtomParser.createForFile(f);
		Atom trak = file.getAtom("trak", 0);
		assertNull(file.getAtom("none", 0));
		// The trak offset and size are still used after close, because the box bytes are read from
		// the file separately.
		file.close();
		// as MPEG4Source: the trak box bytes, then the MPEG-4 decoder config inside its stsd
		byte[] trakBox = new byte[(int)trak.getSize()];
		System.arraycopy(Files.readAllBytes(f.toPath()), (int)trak.getOffset(), trakBox, 0, trakBox.length);
		// The byte-array form of getAtom searches within the copied trak box, starting at position
		// 0.
		byte[] stsd = AtomParser.createForType("isom").getAtom("stsd", trakBox, 0).getData();
		BitstreamParser p = BitstreamParser.createForType(4);
		// The VOL start code is searched for inside the stsd payload, where the decoder config
		// sits after the sample description fields.
		int vol = p.getNextHeaderStart(0x10, stsd, 0, stsd.length);
		byte[] h = p.getHeader(16, stsd, vol, stsd.length);
		assertEquals(176, p.parseInt(16, h, 0, h.length, 4321));
	}
}

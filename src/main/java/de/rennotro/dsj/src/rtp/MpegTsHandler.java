/*
 * Probes the start of an MPEG transport stream carried over RTP until it knows enough to describe
 * the stream, then forwards packets untouched. prescan feeds each packet to processNetworkData
 * until that method reports readiness. processNetworkData is a state machine whose phases run in a
 * fixed order across calls: packet size, program and PMT PID, elementary stream PIDs and types,
 * the kind of video, then codec data such as an MPEG-2 extension and sequence header, an MPEG-4 or
 * H.264 format block, an AAC config or a PCR from the audio PID. Phase flags, the shared retryCt
 * counter and trackFetched carry progress from one packet to the next. When ready, prescan writes
 * the video size and a format block made of the eight trackFetched values followed by the codec
 * header.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

final class MpegTsHandler extends RTPHandler {
	private float framerate;
	/**
	 * Progress flags of the processNetworkData state machine. The found/load flags only move from
	 * false to true in this class. isMpeg2, isMpeg4 and foundStreamType follow the detected video
	 * stream type.
	 */
	private boolean isPal = true, isMpeg2 = true, isMpeg4, foundProgram, foundStreams, foundStreamType = true, seqHdrFound, extHdrFound, loadPcr;
	private boolean pmt;
	/** MPEG-4 / H.264 video with audio on PID 0x44 of stream type 3, PCR is then read from the audio PID */
	private boolean sd =  false;
	private boolean loadFormat;
	private boolean isAac;
	private boolean loadAACHeader;
	/**
	 * Set from source flag 0x800. It keeps the audio PID and type out of the format block and lets
	 * setup finish without audio data.
	 */
	private boolean passAll;
	
	/**
	 * Packet counter that several phases share as a retry limit. It is reset to zero when a phase
	 * completes, so the next phase starts counting from scratch.
	 */
	private int retryCt;
	private int packetSize = 0; 
	/**
	 * cl is the length of the codec header appended after the 16 bytes of track values in the
	 * format block; -1 means none, which gives a 22-byte block. pmtCt is how many calls may fail
	 * before track values are read from PIDs seen in the packets.
	 */
	private int cl = -1, debug = DSEnvironment.getDebugLevel(), pmtCt = 500;
	/**
	 * 0: PMT PID of the selected program
	 * 2: video PID
	 * 3: video stream type
	 * 4: audio PID
	 * 5: audio stream type
	 * 6, 7: PCR header words or AAC audio config
	 */
	private int[]  trackFetched = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * progs holds the candidate PMT PIDs from the program list. video_size is width and height
	 * derived from the H.264 SPS and stays null until then.
	 */
	private int[] progs, video_size;
	private int[] streamPids, streamTypes; 

	/**
	 * pcrStamp is created on first use, as type 3 for the PCR reads or type 5 for the AAC read,
	 * and then kept; a stream only needs one of these, because sd needs audio type 0x03 and isAac
	 * needs 0x0f. h264 exists only after selectProgram saw video type 0x1b.
	 */
	private BitstreamParser pcrStamp, h264;
	private byte[] seqHdr, extHdr, fmt; 

	MpegTsHandler(DSMediaType proto, RTPChannel channel) {
		this.channel = channel;
		mediaType = proto;
		for(int i = 0; i < 8; i++) trackFetched[i] = -1;
		// The program search starts with the type 2 parser; later phases replace it with a type 4
		// parser for stream types 0x10, 0x1b and 0xe0.
		bitstreamParser = BitstreamParser.createForType(2);
		passAll = (channel.source().getSourceFlags() & 0x800) != 0;
	}

	public final String getMIMEType() {
		return "video/MPEG";
	}
	
	/**
	 * After processNetworkData first returns true, every call returns true at once without looking
	 * at the packet, so the media type is configured exactly once.
	 */
	public final boolean prescan(byte[] pack, int packetLen) {
		if(ready) return true;
		
		ready = processNetworkData(pack, packetLen);
		if(ready) {
			// Without an SPS-derived size (MPEG-2 or stream type 0x10), a 720-wide frame of 576 or
			// 480 lines is assumed. An H.264 frame rate of zero or less falls back to 25 or 29.97.
			if(isMpeg2 || video_size == null) {
				mediaType.configureVideoType(720, (isPal ? 576 : 480), 24, (isPal ? 25 : 29.97f));
			} else {
				mediaType.configureVideoType(video_size[0], video_size[1], 24, framerate > 0 ? framerate : (isPal ? 25f : 29.97f));
			}
			mediaType.setDataSize(1316);

			byte[] tbuf = new byte[cl < 0 ? 22 : 16 + cl];

			// Bytes 0 to 15 hold the eight trackFetched entries as big-endian 16-bit values, so
			// video PID 0x0100 at index 2 becomes 0x01 0x00 at offset 4, and -1 becomes 0xFF 0xFF.
			// With passAll, bytes 8 to 11 (audio PID and type) stay zero.
			int offS = 0;
			for (int k = 0; k < trackFetched.length; k++) {
				if(!passAll || (k != 4 && k != 5)) {
					tbuf[offS] = (byte) (trackFetched[k] >> 8);
					tbuf[offS + 1] = (byte) (trackFetched[k]);
				}
				offS += 2;
			}

			// seqHdr takes precedence over fmt. cl was set from whichever header was found, so the
			// copy fills the block to its end.
			if (seqHdr != null) {
				System.arraycopy(seqHdr, 0, tbuf, 16, cl);
			} else if (fmt != null) {
				System.arraycopy(fmt, 0, tbuf, 16, cl);
			}
			mediaType.setFormatBlock(tbuf);
		}
		return ready;
	}

	/**
	 * Each call mostly advances one phase and returns false, and returns true only once the last
	 * needed step is done. Any exception is logged and counts as not ready, so the next packet
	 * retries the same phase.
	 */
	private boolean processNetworkData(byte[] pack, int packetLen) {
		try  {
			if (!foundProgram) {
				// Size detection runs only on packets that start with sync byte 0x47. retryCt must
				// exceed 10 first, so the size parsed on the twelfth such call is kept, and until
				// then every such call returns here.
				if(packetSize == 0 && pack[0] == 0x47) {
					int size = bitstreamParser.parseInt(50, pack, 0, packetLen, 500);
					if(retryCt++ > 10) {
						packetSize = size;
						retryCt = 0;
					}
					return false;
				}
				
				if(trackFetched[0] < 0) {
					byte [] pat;
					if (bitstreamParser.getType() == 2 && (pat = bitstreamParser.getHeader(51, pack)) != null) {
						if (debug > 4)
							bitstreamParser.parseInt(51, pat, 0, pat.length, -1);
						progs = bitstreamParser.getIntValues(51, pat, 0, pat.length, 0x01ff);
						// Only the first entry of progs becomes the candidate PMT PID.
						// selectProgram then tries every entry against this packet.
						if(progs != null && progs[0] < 5000) {
							bitstreamParser.getIntValues(51, pat, 0, pat.length, 0x0200);
							if (!pmt && debug > 3)
								bitstreamParser.getIntValues(51, pat, 0, pat.length, -1);
							pmt = true;
							trackFetched[0] = progs[0];
						}
					}
					// Because retryCt is zeroed on every call while no PMT PID is known, the
					// fallback count below only advances once a PMT PID is recorded and
					// selectProgram keeps failing.
					retryCt = 0;
					if (trackFetched[0] > 0) {
						foundProgram = selectProgram(pack);
					}
				} else foundProgram = selectProgram(pack);
				
				// After more than pmtCt failed calls, track values are filled from PIDs seen in
				// the raw packets. The message is logged on the first attempt, when retryCt
				// reaches pmtCt + 2. Success needs the PMT, video and audio PIDs.
				if(retryCt++ > pmtCt && !foundProgram) {
					if(retryCt == pmtCt + 2) DSJUtils.logln(1, "no PMT table found, trying to read from seen PIDs");
					trackFetched = bitstreamParser.fillValues(50, pack, 0, packetLen, 0x01f6, trackFetched);
					foundProgram = trackFetched[0]>=0 && trackFetched[2]>=0 && trackFetched[4]>=0;
					if(foundProgram) {
						isMpeg2 = (trackFetched[3] == 0x01 || trackFetched[3] == 0x02);
						isMpeg4 = (trackFetched[3] == 0x10 || trackFetched[3] == 0x1b);
						foundStreamType = trackFetched[3] != 0xe0;
						if(isMpeg4 || !foundStreamType) bitstreamParser = BitstreamParser.createForType(4);
					}
				}
				if(foundProgram) retryCt = 0;
				return false;
			}

			// Packet stride used by the scans below; it is 188 when no size was detected.
			int step = packetSize > 0 ? packetSize : 188;

			// This phase runs only when selectProgram could not fill both types. The types are
			// retried from the PMT, then from a byte of a packet on each PID (see
			// getAdaptationFlag). With passAll, a missing audio type no longer blocks progress.
			if (!foundStreams) {
				byte[] _pmt = null;
				if ((_pmt = bitstreamParser.getHeader(52, pack)) == null) return false;

				streamPids = bitstreamParser.getIntValues(52, _pmt, 0, _pmt.length, 502);
				streamTypes = bitstreamParser.getIntValues(52, _pmt, 0, _pmt.length, 503);
				trackFetched = bitstreamParser.fillValues(52, _pmt, 0, _pmt.length, 503, trackFetched);
				
				foundStreams = (trackFetched[2] < 0 || trackFetched[3] >= 0) && (trackFetched[4] < 0 || trackFetched[5] >= 0);
				if(!foundStreams) {
					trackFetched[3] = getAdaptationFlag(pack, trackFetched[2]);
					trackFetched[5] = getAdaptationFlag(pack, trackFetched[4]);
					foundStreams = (trackFetched[2] < 0 || trackFetched[3] >= 0) && (trackFetched[4] < 0 || trackFetched[5] >= 0 || passAll);
				}

				if (trackFetched[3] == 0x01 || trackFetched[3] == 0x02) {
					isMpeg2 = true;
				} else if (trackFetched[3] == 0x10 || trackFetched[3] == 0x1b) {
					isMpeg4 = true;
					bitstreamParser = BitstreamParser.createForType(4);
					sd = (trackFetched[4] == 0x44 && trackFetched[5] == 0x03);
				} else if (trackFetched[3] >= 0xe0 && trackFetched[3] <= 0xef) {
					if (trackFetched[3] == 0xe0) {
						foundStreamType = false;
						bitstreamParser = BitstreamParser.createForType(4);
					} else {
						isMpeg2 = true;
					}
				}
				return false;
			}
			
			// If a header with code 32 turns up, the stream is MPEG-4 and trackFetched[3] becomes
			// 0x10. Once retryCt passes 50, MPEG-2 is assumed instead.
			if (!foundStreamType) {
				byte[] vol = bitstreamParser.getHeader(32, pack);
				foundStreamType = vol != null || retryCt++ > 50;

				if (foundStreamType) {
					if(isMpeg4 = (vol != null)) {
						trackFetched[3] = 0x10;
						isMpeg2 = false;
					} else { 
						isMpeg2 = true;
					}
					retryCt = 0;
				}
				return false;
			}

			if (isMpeg2) {
				// The extension header is searched for until retryCt passes 50; after that a fixed
				// default header is used and the phase ends.
				if (!extHdrFound) {
					extHdr = bitstreamParser.getHeader(4, pack);
					retryCt++;
					if(retryCt > 50) {
						DSJUtils.logln(2, "this is likely mpeg1, using default extension header");
						extHdr = new byte[] {0, 0, 1, (byte)0xb5, 20, (byte)0x82,0,1,0,0,0,0,0,0};
					}
					extHdrFound = (extHdr != null);
					return false;
				} 
				
				// Without a usable audio PID, with passAll, or once the audio PCR is stored, only
				// the sequence header is still needed; its length becomes cl for the format block.
				if(passAll || trackFetched[4] <= 0 || loadPcr) {
					if(!seqHdrFound) {
						seqHdr = bitstreamParser.getHeader(2, pack);
						seqHdrFound = (seqHdr != null);
						if(seqHdrFound) cl = seqHdr.length;
						return false;
					} 
					return true;
				} 
				
				// Otherwise the first PCR on the audio PID is read from a 188-byte window at each
				// sync byte, and a second byte of 0xff is rejected. For example, bytes 12 34 56 78
				// store 0x1234 in trackFetched[6] and 0x5678 in [7]. The next call then looks for
				// the sequence header.
				if(!loadPcr) {
					for(int i = 0; i < pack.length; i = i + step) {
						if((pack[i]&0xff) != 0x47) continue;
						int pid = ((pack[i+1]&0x1f)<<8 | pack[i+2]&0xff);
						if(pid==trackFetched[4]) {
							if(pcrStamp == null) pcrStamp = BitstreamParser.createForType(3);
							byte[] pcr = pcrStamp.getHeader(30, pack, i, i+188);
							if(pcr != null && ((pcr[1]&0xff)!=0xff)) {
								trackFetched[6] = ((pcr[0]&0xff)<<8 | pcr[1]&0xff);
								trackFetched[7] = ((pcr[2]&0xff)<<8 | pcr[3]&0xff);
								if(debug>4) pcrStamp.parseInt(30, pcr, 0, 4, -1);
								loadPcr = true;
								return false;
							}
						}
					}
				}
				return false;
			}

			// The AAC and PCR steps below can only run once loadFormat is set.
			if(isMpeg4 && !loadFormat) {
				if(trackFetched[3] == 0x10) {
					// A header already held by the parser is asked for first (null packet), then
					// this packet is searched. cl is clamped to the header length and written into
					// byte 0 as one byte, so a length over 255 wraps.
					fmt = bitstreamParser.getHeader(16, null);
					if(fmt == null) fmt = bitstreamParser.getHeader(16, pack);
					loadFormat = fmt != null;
					if(loadFormat) {
						cl = bitstreamParser.parseInt(16, fmt, 4323);
						if(cl < 0 || cl > fmt.length) cl = fmt.length;
						fmt[0] = (byte)cl;
					}
				} else if(trackFetched[3] == 0x1b) {
					// Every TS packet on the video PID is scanned for start codes. The first NAL
					// unit of type 7 with a nonzero length yields the block used as fmt.
					byte[] nalu = null;
					for(int idx = 0; idx < packetLen; idx +=step) {
						// seek to the next sync byte
						for(; idx >= 0 && idx < packetLen; idx++) { if((pack[idx]&0xff) == 0x47) break;}
						if(idx < 0) return false;
						int idx2 = ((pack[idx + 1]&0x1f)<<8 | pack[idx+2]&0xff);
						if(idx2!=trackFetched[2]) continue;
						for(int i = idx; i < idx + step - 3; i++) {
							if(DSJUtils.MPEGStart(pack, i)) {
								nalu  = h264.getHeader(102, pack, i);
								if(fmt == null && nalu != null && nalu[0] != 0x47) {
									int len = h264.parseInt(102, nalu, 0, 1, 8000);
									int type = h264.parseInt(102, nalu, 0, 1, 8001);
									int off = h264.parseInt(102, nalu, 0, 1, 8002);
									if(type == 7 && len != 0) {
										nalu = null;
										byte[] spsPps = h264.getHeader(105, pack, off + 1);
										len = h264.parseInt(8020, spsPps, 0, spsPps.length, -1);
										if(len > 0) {
											spsPps = h264.transform(spsPps, 8020);
										}
										DSJUtils.dump(5, "sps_pps ", spsPps, 0, spsPps.length);
										if(DSEnvironment.getDebugLevel()>4) h264.parseInt(104, spsPps, 5, spsPps.length, -1);


										int pic_width_in_mbs_minus1 = 	h264.parseInt(104, spsPps, 0x05, spsPps.length, 8035);
										int pic_height_in_map_units_minus1 = h264.parseInt(104, spsPps, 0x05, spsPps.length, 8036);
										int frame_mbs_only = h264.parseInt(104, spsPps, 0x05, spsPps.length, 8037);
										int frame_cropping_flag = h264.parseInt(104, spsPps, 0x05, spsPps.length, 8040);
										// Size comes from macroblock counts, with height doubled
										// when frame_mbs_only is 0. For example, a width value of
										// 119 gives 1920 and a height value of 67 with
										// frame_mbs_only 1 gives 1088; a bottom crop of 4 then
										// removes 8 lines, giving 1080.
										video_size = new int[]{((pic_width_in_mbs_minus1 + 1) << 4), 
												((pic_height_in_map_units_minus1 + 1) << 4) * (2 - frame_mbs_only)};
										// Crop values count in 2-pixel units horizontally, and
										// vertically in 2-line units for frame coding or 4-line
										// units for field coding.
										if(frame_cropping_flag > 0) {
											int crop_left = 2 * h264.parseInt(104, spsPps, 0x05, spsPps.length, 8041);
											int crop_right = 2 * h264.parseInt(104, spsPps, 0x05, spsPps.length, 8042);
											int crop_top = 0, crop_bottom = 0;
											
											video_size[0] -= crop_left + crop_right;
											if(frame_mbs_only > 0) {
												 crop_top = 2 * h264.parseInt(104, spsPps, 0x05, spsPps.length, 8043);
												 crop_bottom = 2 * h264.parseInt(104, spsPps, 0x05, spsPps.length, 8044);
											} else {
												 crop_top = 4 * h264.parseInt(104, spsPps, 0x05, spsPps.length, 8043);
												 crop_bottom = 4 * h264.parseInt(104, spsPps, 0x05, spsPps.length, 8044);
											}
											video_size[1] -= crop_top + crop_bottom;
										}
										// Only this exact size pair is replaced.
										if(video_size[0] == 1888 && video_size[1] == 2880) video_size = new int[] {1440, 1080};
										// values between 1 and 15 are written into the first byte of the format block
										if((pic_width_in_mbs_minus1 = h264.parseInt(104, spsPps, 0x05, spsPps.length, 8060))>0 && pic_width_in_mbs_minus1 < 0x10) spsPps[0] = (byte)pic_width_in_mbs_minus1;
										
										fmt = spsPps;
										pic_width_in_mbs_minus1 = h264.parseInt(104, spsPps, 0x05, spsPps.length, 8049);
										// Code 8049 is read as hundredths of a frame per second,
										// so 2500 gives 25.0. Zero or less leaves -1, and prescan
										// then uses its default.
										framerate = (pic_width_in_mbs_minus1 > 0) ? pic_width_in_mbs_minus1 / 100f : -1f;
										cl = fmt.length;
										loadFormat = true;
										
										// The packet that holds the SPS is handed to the channel
										// at once, with type 32.
										channel.deliverPacket(pack, idx, step, -1, -1, 32);
									}
								}
							}
						}
					}						
					return false;
				}
				return false;
			}

			// The first header found on the audio PID gives ajot (plus one), sfrq and nchn. They
			// are packed into trackFetched[6] as 5, 4 and 4 bits from the top, so ajot 2, sfrq 4
			// and nchn 2 give 0x12 and 0x10, i.e. 0x1210.
			if(!passAll && isAac && !loadAACHeader){
				for(int i = 0; i < pack.length; i = i + step) {
					int pid = ((pack[i + 1]&0x1f)<<8 | pack[i+2]&0xff);
					if(pid != trackFetched[4]) continue;
					if(pcrStamp == null) pcrStamp = BitstreamParser.createForType(5);
					byte[] slc = pcrStamp.getHeader(3, pack, i, i+step);
					if(slc == null) continue;
					int ajot = 1 + pcrStamp.parseInt(3, slc, 0, slc.length, 0x145e);
					int sfrq = pcrStamp.parseInt(3, slc, 0, slc.length, 0x145f);
					int nchn = pcrStamp.parseInt(3, slc, 0, slc.length, 0x1461);

					if(ajot > 0 && sfrq >= 0 && nchn >= 0) {
						trackFetched[6] = (ajot<<3|sfrq>>1)<<8 
								| ((sfrq & 0x01) <<7) 
								| nchn<<3;
						trackFetched[7] = 0;
						loadAACHeader = true;
						if(debug>4) {
							DSJUtils.dump("aac header", slc);
							pcrStamp.parseInt(3, slc, 0, slc.length, -1);
							byte[] slc1 = new byte[4];
							slc1[0] = (byte)(ajot<<3|sfrq>>1);
							slc1[1] = (byte)((sfrq&0x01)<<7 | nchn<<3);
							pcrStamp.parseInt(2, slc1, 0, 4, -1);
						}
						return false;
					}
				}
				return false;
			}

			// Setup ends here unless an sd stream still needs its PCR.
			if(passAll || !sd || loadPcr) return true;

			// Same PCR read as in the MPEG-2 path, here for sd streams whose PCR is read from the
			// audio PID.
			for(int i = 0; i < pack.length; i = i + step) {
				if((pack[i]&0xff) != 0x47) continue;
				int pid = ((pack[i+1]&0x1f)<<8 | pack[i+2]&0xff);
				if(pid==trackFetched[4]) {
					if(pcrStamp == null) pcrStamp = BitstreamParser.createForType(3);
					byte[] pcr = pcrStamp.getHeader(30, pack, i, i+188);
					if(pcr != null && ((pcr[1]&0xff)!=0xff)) {
						trackFetched[6] = ((pcr[0]&0xff)<<8 | pcr[1]&0xff);
						trackFetched[7] = ((pcr[2]&0xff)<<8 | pcr[3]&0xff);
						if(debug>4) pcrStamp.parseInt(30, pcr, 0, 4, -1);
						loadPcr = true;
						return false;
					}
				}
			}
			return false;
		} catch(Exception ex) {
			DSJUtils.logln(1, "processNetworkData "+ ex.toString());
			return false;
		}
	}


	/**
	 * Tries each PID from progs as the parser's PMT PID until this packet yields a PMT, then
	 * classifies its streams; returns false only when no PMT is found. Later matches overwrite
	 * earlier ones, so the last video-like and the last audio-like stream win. The parser is left
	 * bound to the chosen PMT PID.
	 */
	private boolean selectProgram(byte[] pack) {
		byte[] pmt = null; 
		for(int i = 0; i < progs.length; i++) {
			bitstreamParser.setParserParameter(52, progs[i]);
			if ((pmt = bitstreamParser.getHeader(52, pack)) != null) {
				trackFetched[0] = progs[i];
				DSJUtils.logln(3, "Using program: "+i+", PMT PID: "+progs[i]);
				break;
			}
		}
		if(pmt == null) return false;
		
		if (debug > 3)
			bitstreamParser.getIntValues(52, pmt, 0, pmt.length, -1);

		streamPids = bitstreamParser.getIntValues(52, pmt, 0, pmt.length, 502);
		streamTypes = bitstreamParser.getIntValues(52, pmt, 0, pmt.length, 503);
		for (int i = 0; i < streamPids.length; i++) {
			// An exception for one entry, such as streamTypes being shorter than streamPids, skips
			// only that entry.
			try {
				boolean matched = (streamTypes[i] >= 0xe0 && streamTypes[i] <= 0xef) || streamTypes[i] == 0x10 || streamTypes[i] == 0x1b
						|| streamTypes[i] == 0x68 || (streamTypes[i] > 0 && streamTypes[i] <= 2);
				if (matched) {
					trackFetched[2] = streamPids[i];
					trackFetched[3] = streamTypes[i];
				} else {
					matched = (streamTypes[i] >= 0xc0 && streamTypes[i] <= 0xd6) || streamTypes[i] == 0x81 || streamTypes[i] == 0x83 
							|| streamTypes[i] == 0x0f || (streamTypes[i] > 2 && streamTypes[i] <= 4);
					if (matched) {
						trackFetched[4] = streamPids[i];
						trackFetched[5] = streamTypes[i];
					}
				}
			} catch (Exception ex) {
			}
		}

		// A stream counts as found when its PID is absent or its type is known.
		foundStreams = (trackFetched[2] < 0 || trackFetched[3] >= 0) && (trackFetched[4] < 0 || trackFetched[5] >= 0);
		if (trackFetched[3] == 0x01 || trackFetched[3] == 0x02) {
			isMpeg2 = true;
		} else if (trackFetched[3] == 0x10 || trackFetched[3] == 0x1b) {
			isMpeg4 = true;
			this.isMpeg2 = false;
			bitstreamParser = BitstreamParser.createForType(4);
			if (trackFetched[3] == 0x1b && h264 == null) {
				h264 = BitstreamParser.createForType(8);
			}
			retryCt = 0;
			if (trackFetched[4] == 0x44 && trackFetched[5] == 0x03) sd = true;
		} else if (trackFetched[3] >= 0xe0 && trackFetched[3] <= 0xef) {
			if (trackFetched[3] == 0xe0) {
				foundStreamType = false;
				bitstreamParser = BitstreamParser.createForType(4);
				retryCt = 0;
			} else {
				isMpeg2 = true;
			}
		} 
		// Audio type 0x0f turns on the AAC config phase.
		if(trackFetched[5] == 0x0f) isAac = true;
		
		bitstreamParser.setParserParameter(52, trackFetched[0]);
		return true;
	}

	/**
	 * Returns the byte at offset 7 of the first packet on onPID whose header byte 1 has bit 0x40
	 * set, or -1 if there is none; callers store it as a stream type. Only offsets that are
	 * multiples of 188 are checked, whatever packetSize is.
	 */
	private static int getAdaptationFlag(byte[] pack, int onPID) {
		for(int i = 0; i < pack.length - 10; i++) {
			if((pack[i]&0xff) != 0x47 || (i % 188) != 0) continue;
			int PID = ((pack[i+1]&0x1f)<<8 | pack[i+2]&0xff);
			if(PID==onPID) {
				int afld = (pack[i+1]&0x40)>>6;
				if(afld != 0) {
					int adlen = pack[i+7]&0xff;
					return adlen;
				}
			} 
		}			
		return -1;
	}
	

	/**
	 * After setup, each packet is passed to the channel unchanged with the caller's arguments, and
	 * the call always reports success.
	 */
	public final boolean handlePacket(byte[] pack, int offset, int localsize, int payloadSize, int cl, int mp2PT) {
		channel.deliverPacket(pack, offset, localsize, cl, payloadSize, mp2PT);
		return true;
	}
}

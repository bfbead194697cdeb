/*
 * Opens an MPEG transport stream file, or the first clip of an AVCHD playlist, and prescans it on
 * a background reader thread before handing packets to a graph. The constructor thread polls
 * shared flags in 100 ms steps against a timeout, while the reader works through stages in order:
 * packet width and alignment, the program list, the chosen program's PMT, video and audio codec
 * headers, PCR duration, optional extra programs, and a final rewind. The findings land in the
 * pids array and the header buffers, which createGraph packs into a passthrough format block. Data
 * is then delivered through read(), or pushed by the reader when no prescan stage claims a buffer.
 * Package-private static helpers read or set single fields of a given source.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.sink.TSNetworkSink;
import de.rennotro.dsj.util.BitstreamParser;
import de.rennotro.dsj.util.MPEGProgram;
import de.rennotro.dsj.util.MPEGSource;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class TSFileSource extends Source implements MPEGSource {
	/**
	 * Path actually opened, after an AVCHD folder or .mpl playlist has been redirected to its
	 * first clip.
	 */
	private String resolvedPath;
	/**
	 * Opened by the reader thread in run(), then shared with read(), setSourceTime, scanDuration
	 * and openPlaylistItem, which all move its file pointer.
	 */
	private RandomAccessFile dataFile;
	
	/**
	 * Byte offset of the first packet sync byte; every rewind during prescan and playback seeks
	 * here.
	 */
	private int startOffset = 0;
	
	/**
	 * elapsedMs is the shared counter that every wait loop in resolveHostAddress adds 100 to per
	 * sleep; the reader resets it, configureStreamTypes sets it negative to lengthen a wait, and
	 * closeSource sets it to timeoutMs to end any wait.
	 */
	private long timeoutMs = 10000, elapsedMs;
	
	/**
	 * Only assigned here, so createGraph always configures 576 lines at 25 fps.
	 */
	private boolean pal = true;
	
	/**
	 * Set by the reader thread and polled by the constructor thread: streamsFound after the
	 * program list, programsFound after a PMT, pesPidsFound once video and audio PIDs (or video
	 * alone with skipAudio) are known.
	 */
	private boolean streamsFound, programsFound, pesPidsFound ;
	
	/**
	 * Codec flags come from configureStreamTypes; videoInfoFound and pidsFound mark that the
	 * matching prescan stage has finished.
	 */
	private boolean mpeg2Found, nonMpeg2Video, aacAudio, ac3Audio, videoInfoFound, pidsFound;
	private boolean headerFound, sequenceHeaderFound;
	private boolean aacHeaderFound, ac3HeaderFound, mpaHeaderFound;
	/**
	 * Set once the reader has completed prescan and rewound the file; the reader then clears
	 * readerRunning so its loop ends.
	 */
	private boolean restarted;
	/**
	 * Loop condition of the reader thread; cleared by closeSource, checkTimeout and the final
	 * prescan step.
	 */
	private boolean readerRunning = true;
	
	/**
	 * Both come from the flags argument: bit 0x800 sets skipAudio, bit 0x10 sets resolvePrograms.
	 */
	private boolean skipAudio, resolvePrograms;

	//INDICES
	private final int PROGRAM_PID = 0;
	/**
	 * Slots of the eight-entry pids array; slot 1 is never named and stays -1 unless set from
	 * outside this class.
	 */
	private final int VIDEO_PES = 2;
	private final int VIDEO_TYPE = 3;
	private final int AUDIO_PES = 4;
	private final int AUDIO_TYPE = 5;
	private final int AUDIO_SPEC_LO = 6;
	private final int AUDIO_SPEC_HI = 7;
	
	/**
	 * syncWidth is 0 before probing, -1 once the file was rejected, otherwise 188 or 192;
	 * formatLength is -1 while no codec header is known; frameCount counts attempts to find an
	 * MPEG-2 sequence extension.
	 */
	private int syncWidth = 0, formatLength = -1, frameCount;
	/**
	 * Codec headers found during prescan; seqHeader or mpeg1Header is copied behind the PIDs in
	 * the format block.
	 */
	private byte[] seqHeader, sequenceExtension, mpeg1Header, aacConfig;
	/**
	 * Eight int slots, all -1 until found; createGraph writes each slot as two big-endian bytes of
	 * the format block.
	 */
	private int[] pids;

	private BitstreamParser h264Parser;

	/**
	 * Set by the constructor thread to make the reader rewind to startOffset before its next read.
	 */
	private boolean seekBack;
	/**
	 * Only shown in the timeout message when no PES PIDs were found.
	 */
	private long totalBytesRead;
	private DSMediaType mediaType;
	
	/**
	 * firstPcr and lastPcr are -1 until scanDuration sees video PCRs; updateSourceTime measures
	 * from firstPcr.
	 */
	private int readLength, firstPcr = -1, lastPcr = -1;
	/**
	 * File position just after the last video PCR; setSourceTime scales it to turn a time into a
	 * seek position.
	 */
	private long lastPcrPosition;
	private int debugLevelAtStart = DSEnvironment.getDebugLevel();
	
	/**
	 * PMT PID of a program passed to the constructor, or -1 to let the reader choose one from the
	 * program list.
	 */
	private int pmtPid = -1;
	/**
	 * Number of entries in programList whose streams have been filled in; prescan waits until it
	 * reaches the list size when resolvePrograms is set.
	 */
	private int programsWithStreams;
	private Vector programList = new Vector();
	private int[] programIds;
	private int[] programPids;
	/**
	 * Shared read buffer, replaced several times: 14 packets of syncWidth during prescan, 14
	 * packets of 188 bytes for read().
	 */
	private byte[] packetBuffer;
	private int sampleCount;
	
	//AVCHD detection
	private PlaylistItem[] playlistItems;
	/**
	 * Index of the clip being played, or -1 when the source is a plain file rather than a
	 * playlist.
	 */
	private int playlistIndex = -1;
	
	/**
	 * Width and height taken from an H.264 SPS; createGraph only uses them together with
	 * mpeg1Header.
	 */
	private int[] videoSize;
	
	/**
	 * Created on the first broadcast call and fed a copy of every buffer returned by read().
	 */
	private TSNetworkSink networkSink;
	/**
	 * Creates a new transport stream file source..
	 * 
	 * @param path The path to the file (!NOT a url)
	 */
	public TSFileSource(String path, PropertyChangeListener pcl) throws Exception {
		this.type = 3;
		this.transport = 2;
		this.path = path;
		this.pcl = pcl;
		// Every slot starts at -1, so later tests of "> 0" or "< 0" tell a found PID or stream
		// type from an unknown one.
		this.pids = new int[8];
		for(int i = 0; i < pids.length; i++) this.pids[i] = -1;
		this.streamParser = BitstreamParser.createForType(2);
		this.audioParser = BitstreamParser.createForType(3);
		
		// Blocks until prescan succeeds or throws, so a constructed source already knows its PIDs
		// and headers.
		resolveHostAddress(path);
	}
	
	/**
	 * Creates a new transport stream file source..
	 * 
	 * @param path The path to the file (!NOT a url)
	 */
	public TSFileSource(String path, MPEGProgram program, int demuxAndFlags, PropertyChangeListener pcl) throws Exception {
		this.type = 3;
		this.transport = 2;
		this.path = path;
		this.pcl = pcl;
		// Bit 0x800 drops audio from the format block and skips all audio header searches; bit
		// 0x10 asks prescan to collect the streams of every program.
		this.skipAudio = (demuxAndFlags & 0x800) != 0;
		this.resolvePrograms = (demuxAndFlags & 0x10) != 0;
		this.pids = new int[8];
		for(int i = 0; i < pids.length; i++) this.pids[i] = -1;
		this.streamParser = BitstreamParser.createForType(2);
		this.audioParser = BitstreamParser.createForType(3);

		// A given program fixes the PMT PID, so the reader parses only that PMT instead of
		// choosing the first usable one.
		if(program != null) {
			pmtPid = program.getPMT_PID();
			pids[0] = pmtPid;
		}
		resolveHostAddress(path);
	}
	
	public DSGraph createGraph(int mt) {
		return createGraph(mt, null, null);
	}
	
	public DSGraph createGraph(int mt, DSFilterInfo filter, DSFilterInfo renderer) {
		// Without a PMT PID the prescan found nothing to play, so no graph is built.
		if(pids[0] < 0) return null;
		
		DSGraph graph = DSGraph.createFilterGraph(mt, pcl);
		// Filters named "none" are skipped; a filter that fails to add only posts an event and
		// graph building continues.
		if(filter != null && !filter.getName().equalsIgnoreCase("none")) try {
			graph.addFilterToGraph(filter);
		} catch(Exception e) { postEvent(-12, 12); }
		if(renderer != null && !renderer.getName().equalsIgnoreCase("none")) try {
			graph.addFilterToGraph(renderer);
		} catch(Exception e) { postEvent(-12, 12); }
		return createGraph(graph);
	}

	public DSGraph createGraph(DSGraph graph) {
		this.graph = graph;
		
		// Fixed defaults, replaced below by sizes parsed from a sequence header or an H.264 SPS
		// when available.
		mediaType.configureVideoType(720, pal ? 576 : 480, 24, pal ? 25f : 29.97f);
		mediaType.setDataSize(188 * 7);
		
		//construct mpeg-passthru format block
		byte[] fmt = new byte[formatLength < 0 ? 22 : 16 + formatLength];
		int fpos = 0;
		// Skipped slots 4 and 5 still advance fpos, so their bytes stay zero; an unknown -1 slot
		// becomes 0xFF 0xFF, and pids[2] = 0x0100 becomes fmt[4] = 0x01, fmt[5] = 0x00.
		for(int i = 0; i < pids.length; i++, fpos+=2) {
			if(skipAudio && (i == 4 || i == 5)) continue;
			fmt[fpos] = (byte)(pids[i] >> 8);
			fmt[fpos+1] = (byte)pids[i];
		}
		mediaType.setFormatBlock(fmt);
		// An MPEG-2 sequence header wins over an MPEG-4 or H.264 header; a size that fails to
		// parse leaves the defaults in place.
		if(seqHeader != null) {
			System.arraycopy(seqHeader, 0, fmt, 16, formatLength);
			try{
				mediaType.setWidth(streamParser.parseInt(2, seqHeader, 0, formatLength, 1000));
				mediaType.setHeight(streamParser.parseInt(2, seqHeader, 0, formatLength, 1001));
			} catch(Exception e) {}
		} else  if(mpeg1Header != null) {
			System.arraycopy(mpeg1Header, 0, fmt, 16, formatLength);
			if(videoSize != null) {
				mediaType.setWidth(videoSize[0]);
				mediaType.setHeight(videoSize[1]);
			}
		}
		
		// Order matters: the source filter is inserted with the finished media type, listeners are
		// attached, setup is completed, and only then is the file rewound so playback starts at
		// the first packet.
		this.cjs = this.graph.insertCompressedSourceFilter(2, mediaType, this);
		this.graph.addPropertyChangeListener(cjs);
		if(pcl != null) this.graph.addPropertyChangeListener(pcl);
		this.filters = new CompressedJavaSource[] {cjs};
		this.graph.setupComplete();
		try {
			dataFile.seek(startOffset);
		} catch(Exception e) {}
		return this.graph;
	}
	
	public void closeSource(boolean force) {
		// Setting elapsedMs to timeoutMs ends any wait loop still running in resolveHostAddress,
		// and clearing readerRunning ends the reader loop; each later step is wrapped so one
		// failure does not skip the rest.
		elapsedMs = timeoutMs;
		readerRunning = false;
		try {
			streamReader.requestStop();
		} catch(Exception e) {}
		try {
			cjs.shutDown(force);
		} catch(Exception e) {}
		sendEvent(12);
		try {
			dataFile.close();
		} catch(Exception e) {}
	}
	
	public DSMediaType[] getMediaTypes() {
		if(mediaType != null) return new DSMediaType[] {mediaType};
		return null;
	}
	
	/**
	 * Resolves AVCHD folders and playlists to a clip path, starts the reader thread, then waits
	 * through each prescan stage in turn, throwing a DSJException when a required stage times out.
	 */
	private void resolveHostAddress(String addr) throws Exception {
		try{
			// Takes the last path segment, split on "/" when the path contains one, else on "\"; a
			// folder named AVCHD is redirected to its first playlist, e.g. "D:/AVCHD" becomes
			// "D:/AVCHD/BDMV/PLAYLIST/00000.MPL".
			String s = addr.substring(addr.lastIndexOf((addr.indexOf("/") != -1 ) ? "/" : "\\") + 1, addr.length());
			if(s.equalsIgnoreCase("AVCHD")) 
				addr = addr+"/BDMV/PLAYLIST/00000.MPL";
			
			// A playlist is replaced by its first clip under BDMV/STREAM; any failure is only
			// logged and the original path is opened as given.
			if(addr.toLowerCase().indexOf(".mpl") != -1) {
				playlistItems = parsePlaylist(new File(addr));
				playlistIndex = 0;
				addr = new StringBuffer(addr.substring(0, addr.indexOf("BDMV") + 4)).append("/STREAM/").append(PlaylistItem.getClipName(playlistItems[0])).toString();
			}
		} catch(Exception e) { DSJUtils.logln(-1, "error reading AVCHD paths "+e.toString());	}
		
		DSJUtils.logln(4, "opening "+ addr);
		mediaType = new DSMediaType(2, 125, 3);
		
		resolvedPath = addr;

		// Only one reader is started; it opens the file and begins prescan while this thread
		// polls.
		if(streamReader == null || !readerRunning) { 
			streamReader = new TSStreamReader();
			streamReader.start();
		}
		
		do {
			// Entered once the program list and a PMT are found, or after a full timeout without
			// them, in which case the PES check below throws.
			if((streamsFound && programsFound) || elapsedMs >= timeoutMs) {
				elapsedMs = 0;
				while(!pesPidsFound && elapsedMs < timeoutMs) {
	    			try{
	    				elapsedMs += 100;
	    				Thread.currentThread().sleep(100);
	    			} catch(InterruptedException ie) {}
	    		}
				// Looser than the reader's own test: either a video or an audio PID is enough to
				// continue, or skipAudio alone.
				pesPidsFound = pids[VIDEO_PES] > 0 || pids[AUDIO_PES] > 0 || skipAudio;
				if(!pesPidsFound) throw new DSJException("TSFileSource: timeout! Could not determine PES PIDs, bytes read: "+totalBytesRead, -1);
				
				elapsedMs = 0;
				while(!pidsFound && elapsedMs < timeoutMs) {
	    			try{
	    				elapsedMs += 100;
	    				Thread.currentThread().sleep(100);
	    			} catch(InterruptedException ie) {}
	    		}
				// A pidsFound timeout is not fatal as long as some PES PID is known.
				if(elapsedMs >= timeoutMs) {
					if(pids[VIDEO_PES] > 0 || pids[AUDIO_PES] > 0 ) pesPidsFound = true;
					else throw new DSJException("TSFileSource: timeout! Could not determine PES PIDs", -1);
				}
				
				// A missing sequence header is not an error here; createGraph then builds the
				// 22-byte format block without a header.
				if(mpeg2Found && !sequenceHeaderFound) {
					DSJUtils.logln("TSFileSource: found MPEG2 stream, waiting for sequence header");
					elapsedMs = 0;
					while(!sequenceHeaderFound && elapsedMs < timeoutMs) {
						try{
		    				elapsedMs += 100;
		    				Thread.currentThread().sleep(100);
		    			} catch(InterruptedException ie) {}
					}
				}
				
				// The reader has already read past the start, so the file is rewound here and
				// seekBack makes the reader rewind too; elapsedMs is not reset, so this wait
				// shares time with the previous one unless configureStreamTypes set it negative.
				if(nonMpeg2Video) {
					dataFile.seek(startOffset);
					DSJUtils.logln(1, "TSFileSource: found non MPEG2 stream types, reading bitstream");
					if(streamParser.getType() != 4) streamParser = BitstreamParser.createForType(4);
					if(pids[VIDEO_TYPE] == 0x1b && h264Parser == null) h264Parser = BitstreamParser.createForType(8);
					seekBack = true;
					while(!videoInfoFound && elapsedMs < timeoutMs) {
	    				try{
	    					elapsedMs += 100;
	    					Thread.currentThread().sleep(100);
	    				} catch(InterruptedException ie) {}
					}
					// checkTimeout returns false only when the time ran out without the flag, and
					// it also stops the reader.
					if(!checkTimeout(videoInfoFound)) throw new DSJException("TSFileSource: TIMEOUT! video_object_layer / SPS info not found", -1240);
					elapsedMs  = 0;
					// Plain MPEG audio only gets a quarter of the timeout, 2500 ms with the
					// default 10000; after that fixed values are stored and the header counts as
					// found.
					if(pids[AUDIO_PES] > 0 && !aacAudio && !ac3Audio) {
						DSJUtils.logln(1, "TSFileSource: waiting for mpa header");
						while(!mpaHeaderFound && elapsedMs < timeoutMs/4) {
							try{
								elapsedMs += 100;
								Thread.currentThread().sleep(100);
							} catch(InterruptedException ie) {}
						}
						if(!mpaHeaderFound) {
							DSJUtils.logln(1, "TSFileSource: no mpa header, using defaults");
							//default audio specific info
							pids[AUDIO_SPEC_LO] = 0xFFFA;
							pids[AUDIO_SPEC_HI] = 0x1445;
							mpaHeaderFound = true;
						}
					}
				}
				
				// AAC needs a different audio parser, so the file is rewound and the parser
				// swapped before waiting for the reader to find the header.
				if(aacAudio && !skipAudio) {
					dataFile.seek(startOffset);
					audioParser = BitstreamParser.createForType(5);
					while(!aacHeaderFound && elapsedMs < timeoutMs) {
	    				try{
	    					elapsedMs += 100;
	    					Thread.currentThread().sleep(100);
	    				} catch(InterruptedException ie) {}
					}
					if(!checkTimeout(aacHeaderFound)) throw new DSJException("TSFileSource: TIMEOUT! AAC headers not found", -1240);
					elapsedMs = 0;
				}
				
				if(ac3Audio && !skipAudio) {
					dataFile.seek(startOffset);
					audioParser = BitstreamParser.createForType(17);
					while(!ac3HeaderFound && elapsedMs < timeoutMs) {
	    				try{
	    					elapsedMs += 100;
	    					Thread.currentThread().sleep(100);
	    				} catch(InterruptedException ie) {}
					}
					if(!checkTimeout(ac3HeaderFound)) throw new DSJException("TSFileSource: TIMEOUT! AC3 headers not found", -1240);
					elapsedMs = 0;
				}
				
				// Waits until every program in the list has streams or time runs out, then clears
				// the flag so the reader stops scanning programs.
				if(resolvePrograms) {
					DSJUtils.logln(1, "TSFileSource: resolving additional programs");
					while(programsWithStreams < programList.size() && elapsedMs < timeoutMs) {
						try{
		    				elapsedMs += 100;
		    				Thread.currentThread().sleep(100);
		    			} catch(InterruptedException ie) {}
					}
					resolvePrograms = false;
				}
				
				// Playback buffer for read(): 14 packets of 188 bytes whatever the on-disk width,
				// since read() drops the 4-byte prefixes.
				packetBuffer = new byte[188 * 14];
				if(pesPidsFound ||  pidsFound){
		    		DSJUtils.logln(2, "basic TS params: ");
		    		DSJUtils.logln(2, "PMT: "+DSJUtils.decHex(pids[0]));
		    		DSJUtils.logln(2, "video PID: "+DSJUtils.decHex(pids[VIDEO_PES])+", streamtype: "+DSJUtils.decHex(pids[VIDEO_TYPE]));
		    		DSJUtils.logln(2, "audio PID: "+DSJUtils.decHex(pids[AUDIO_PES])+", streamtype: "+DSJUtils.decHex(pids[AUDIO_TYPE]));
		    	}
				return;
			} else {
				// The reader sets syncWidth to -1 when the probe or sync search fails, which ends
				// the wait at once.
				if(syncWidth < 0) {
					throw new DSJException("Not a transport stream file", -40);
				} else {
		    		try{
	    				elapsedMs += 100;
	    				Thread.currentThread().sleep(100);
	    			} catch(InterruptedException ie) {}
				}
			}
		} while (demuxMode == 0);
		
		throw new DSJException("TSFileSource, error on prescan: "+demuxMode, demuxMode);
	}
	
	public int getPMT_PID() {
		return pids[PROGRAM_PID];
	}
	
	public int[] getProgramPIDs() {
		// Video PID first, then audio PID; either is -1 when not found.
		return new int[] {pids[VIDEO_PES], pids[AUDIO_PES]};
	}
	
	public int[] getStreamTypes() {
		return new int[] {pids[VIDEO_TYPE], pids[AUDIO_TYPE]};
	}
	
	public MPEGProgram[] getPrograms() {
		// Returns a snapshot array; later additions to programList do not appear in it.
		MPEGProgram[] programs = new MPEGProgram[programList.size()];
		programList.copyInto(programs);
		return programs;
	}
	
	public void broadcast(String address, MPEGProgram[] programs, int flags) throws Exception {
		try{
			// The first call creates the sink on the current graph, later calls only reconfigure
			// it; errors are printed, not thrown.
			if(networkSink == null) {
				networkSink = new TSNetworkSink(graph, address, programs, flags);
				return;
			}
			networkSink.reconfigure(address, programs, flags);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false only when elapsedMs has reached timeoutMs and f is still false; in that case
	 * it also stops the reader and logs the PIDs known so far.
	 */
	private boolean checkTimeout(boolean f) {
		if(elapsedMs >= timeoutMs && !f) {
			readerRunning = false;
			if(pesPidsFound || pidsFound){
	    		DSJUtils.logln("basic TS params: ");
	    		DSJUtils.logln("PMT: "+DSJUtils.decHex(pids[0]));
	    		DSJUtils.logln("video PID: "+DSJUtils.decHex(pids[VIDEO_PES])+", streamtype: "+DSJUtils.decHex(pids[VIDEO_TYPE]));
	    		DSJUtils.logln("audio PID: "+DSJUtils.decHex(pids[AUDIO_PES])+", streamtype: "+DSJUtils.decHex(pids[AUDIO_TYPE]));
	    	}
			return false;
		} else return true;
	}
	
	public byte[] read() {
		try{
			int cnt = 0;
			
			//packets wider than 188 bytes: skip the 4 byte prefix of each packet
			if(syncWidth != 188) {
				int i = 0;
				// Each step reads 188 bytes and skips 4, so with 192-byte packets starting at
				// startOffset the prefix of every following packet is dropped, e.g. packet 2
				// starts at startOffset + 384 and is stored at buffer offset 376.
				while(i < packetBuffer.length && cnt != -1) {
					try{
						cnt = dataFile.read(packetBuffer, i, 188);
						dataFile.seek(dataFile.getFilePointer() + 4);
						i += 188;
					} catch(IOException ioe) {
						break;
					}
				}
			} else
				dataFile.read(packetBuffer, 0, packetBuffer.length);
			
			// With fewer than two programs every read sleeps 1 ms before returning.
			if(programPids.length < 2) {
				try{
					Thread.currentThread().sleep(1);
				} catch(Exception e) {}
			}
			
			updateSourceTime(packetBuffer);
			// At end of file a playlist moves to the next clip or, when looping, back to clip 0;
			// otherwise a one-byte sample with flag 128 is queued and null returned; a plain file
			// loops by rewinding to startOffset.
			if(dataFile.getFilePointer() >= dataFile.length() ) {
				try{
					Thread.currentThread().sleep(50);
				} catch(InterruptedException e) {}
				
				if(playlistIndex >= 0) {
					// Post-increment compares the old index: with 3 clips and index 1, 1 < 2 opens
					// clip 2; with index 2 the test fails, the index becomes 3 and the loop branch
					// may reset it to 0.
					if(playlistIndex++ < playlistItems.length - 1) {
						openPlaylistItem(playlistIndex);
						try{
							Thread.currentThread().sleep(50);
						} catch(InterruptedException e) {}
						// Reads again from the newly opened clip so the caller still gets data in
						// this call.
						return read();
					} else if(graph.getLoop()) {
						playlistIndex = 0;
						openPlaylistItem(playlistIndex);
						try{
							Thread.currentThread().sleep(50);
						} catch(InterruptedException e) {}
						return read();
					} else {
						cjs.putSample(new JSampleBuffer(new byte[1], -1, -1, 0, -1, -1, 128));
						return null;
					}
				} else if(!graph.getLoop()) {
					cjs.putSample(new JSampleBuffer(new byte[1], -1, -1, 0, -1, -1, 128));
					return null;
				} else {
					dataFile.seek(startOffset);
				}
			} 
			if(networkSink != null) {
				networkSink.sampleReceived(new JSampleBuffer(packetBuffer, 0, packetBuffer.length, 0, 0, 0, 0));
			}
			return packetBuffer;
		} catch(Exception e) {}
		try{
			Thread.currentThread().sleep(50);
		} catch(InterruptedException e) {}
		return null;
	}
	
	public void setSourceTime(int rt) {
		// Maps the requested time to a share of the duration and seeks that share of
		// lastPcrPosition, e.g. rt half of duration seeks to lastPcrPosition / 2.
		float f = ((float)rt/(float)duration);
		try{
			filters[0].flushBuffers(rt);
			dataFile.seek((long)(lastPcrPosition * f));
			while(dataFile.read() != 71);
			packetBuffer[0] = (byte)71;
			dataFile.read(packetBuffer, 1, packetBuffer.length - 1);
			this.sourceTime = rt;
		} catch(Exception e) {e.printStackTrace(); }
	}
	
	public int getSourceTime() {
		return sourceTime;
	}
	
	/**
	 * Only updates sourceTime when the parsed PID equals the video PID and a PCR is present, e.g.
	 * firstPcr 1000 and pcr 46000 give 45000.
	 */
	private void updateSourceTime(byte[] pp) {
		int pid = 0;
		if((pid = streamParser.parseInt(50, pp, 0, pp.length, 508)) == pids[VIDEO_PES]) {
			int pcr = -1;
			if((pcr = streamParser.parseInt(50, pp, 0, pp.length, 510)) != -1) {
				sourceTime = pcr - firstPcr;
			}
		}
	}
	
	/**
	 * Matches the 00 00 01 prefix; the offset must leave three more bytes, so in a 10-byte array
	 * offset 6 is checked and offset 7 is rejected.
	 */
	private static boolean isStartCode(byte[] bb, int offset) {
		if(offset < bb.length - 3 && bb[offset] == 0 && bb[offset + 1] == 0 && bb[offset + 2] == 1) return true;
		return false;
	}
	
	private void openPlaylistItem(int idx) {
		try{
			dataFile.close();
			DSJUtils.logln(4, "opening next playlist item "+idx);
			// Opens the clip from the folder and name stored in the playlist entry; errors are
			// only printed.
			dataFile = new RandomAccessFile(new File(PlaylistItem.getFolder(playlistItems[idx])+"/"+PlaylistItem.getClipName(playlistItems[idx])), "r");
			while(dataFile.read() != 71);
			dataFile.seek(dataFile.getFilePointer() - 1);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the whole playlist, finds the MPLS tag, and builds one entry per 82-byte record that
	 * starts with 'P'.
	 */
	private PlaylistItem[] parsePlaylist(File f) throws Exception {
		FileInputStream fis = new FileInputStream(f);
		// The buffer size comes from available(), and the loop reads until that many bytes are in.
		byte[] tmp = new byte[fis.available()];
		for(int offset = 0; offset < tmp.length; offset += fis.read(tmp, offset, tmp.length - offset));
		
		String path = "";
		
		if(f.getAbsolutePath().indexOf("BDMV") != -1) {
			path = new StringBuffer(f.getAbsolutePath().substring(0, f.getAbsolutePath().indexOf("BDMV") + 4)).append("/STREAM/").toString();
		}
		
		//MPLS
		int mp = DSJUtils.findFCC_BE(tmp, "MPLS");
		if(mp < 0) throw new DSJException("no MPLS header", -1);
		// The item count is a little-endian int at 0x41 past the tag; records begin 69 bytes past
		// it.
		int itemCount = DSJUtils.readInt_LE(tmp, mp + 0x41);
		mp += 69;
		// The count may not exceed the records that fit plus one, e.g. 331 bytes left allow at
		// most 331 / 82 + 1 = 5 entries.
		if(itemCount < 0 || itemCount > (tmp.length - mp) / 82 + 1) throw new DSJException("invalid MPLS item count "+itemCount, -1);
		PlaylistItem[] pi = new PlaylistItem[itemCount];
		
		//entries that fail to parse are skipped, the slot is filled by the next one
		int i = 0;
		while(i < pi.length && mp < tmp.length) {
			try{
				pi[i] = new PlaylistItem(path, tmp, mp);
				i++;
			} catch(Exception e) {}
			mp += 82;
		}
		// Trims the array when fewer records parsed than the count promised.
		if(i < pi.length) {
			PlaylistItem[] found = new PlaylistItem[i];
			System.arraycopy(pi, 0, found, 0, i);
			pi = found;
		}
		
		//PLEX
		int mt = DSJUtils.findFCC_BE(tmp, "PLEX");
		if(mt > 0) {
			// lp is read four bytes before the PLEX tag and bounds the walk, which starts 341
			// bytes past the tag and steps 66 bytes.
			int lp = DSJUtils.readInt(tmp, mt - 4);
			
			int idx = mt + 55;
			readTimecode(tmp, idx);
			
			idx = mt + 56 + 280 + 5;
			while(idx < mt + lp) {
				readTimecode(tmp, idx);
				idx += 66; 
			}
		}
		
		return pi;
	}
	
	/**
	 * Joins the BCD digits into a string, adding "." after odd indexes from 3 on, and ", " at
	 * index 7, before the last digit; with 7 digits separators follow indexes 3 and 5.
	 */
	private static String readTimecode(byte[] bb, int idx) {
		StringBuffer sb = new StringBuffer();
		int[] is = DSJUtils.readBCD(bb, idx, 7);
		for(int i = 0; i < is.length; i++) {
			sb.append(String.valueOf(is[i]));
			if(i > 2 && (i-1) % 2 == 0 && i < is.length - 1) sb.append((i == 7) ? ", " : "."); 
		}
		return sb.toString();
	}
	
	/**
	 * Prescan thread: probes packet width, finds alignment, then on each read advances the first
	 * unfinished stage and continues; buffers no stage claims are pushed to the source filter once
	 * the graph is active.
	 */
	final class TSStreamReader extends StreamReader {
		/**
		 * Probe buffer for detecting the packet width; 5000 bytes covers 26 packets of either
		 * width.
		 */
		private byte readBuffer[] = new byte[5000];
		
		TSStreamReader() {
			super();
			readerRunning = true;
		}

		public final void run() {
			try{
				int start = 0;
				// A missing file ends up in the outer catch, which sets demuxMode to -9 and stops
				// the constructor's wait loop.
				dataFile = new RandomAccessFile(new File(resolvedPath), "r");
				// The width is probed only while syncWidth is 0; anything other than 188 or 192
				// marks the file as not a transport stream.
				if(syncWidth == 0) {
					dataFile.read(readBuffer, 0, readBuffer.length);
					syncWidth = streamParser.parseInt(50, readBuffer, 0, readBuffer.length, 500);
					if(syncWidth != 188 && syncWidth != 192) {
						DSJUtils.logln(2, "TSFileSource, syncWidth: "+syncWidth);
						syncWidth = -1;
						throw new DSJException("Not a transport stream file", -40);
					}
				}
				streamParser.setParserParameter(40, syncWidth);
				
				DSJUtils.logln(2, "TSFileSource, syncWidth: "+syncWidth);
	 			// Reads on to the next packet boundary: for 188, 26 packets fill 4888 bytes,
	 			// padLen is 4888 + 188 - 5000 = 76, leaving the pointer at 5076 = 27 * 188; for
	 			// 192 it is 184 bytes, ending at 5184 = 27 * 192.
	 			int readCount = readBuffer.length / syncWidth;
	 			int actualReadLen = syncWidth * readCount;
	 			int padLen = actualReadLen + syncWidth - readBuffer.length;
	 			for(int i = 0; i++ < padLen; dataFile.read());
				packetBuffer = new byte[(syncWidth == 188) ? 188 * 14 : 192 * 14];
				dataFile.read(packetBuffer, 0, packetBuffer.length);
				
				if((packetBuffer[0] & 0xFF) != 71) {
					// Stops at the first offset holding 71, or whose byte one packet later holds
					// 71, or at the last offset that still has a following packet.
					for(start = 0; packetBuffer[start] != 71 && start < packetBuffer.length - syncWidth && packetBuffer[start + syncWidth] != 71; start++);
					// Fails when the scan hit the bound without a sync byte one packet later;
					// otherwise the offset where the scan stopped becomes startOffset.
					if(start >= packetBuffer.length || (start < packetBuffer.length - syncWidth && packetBuffer[start + syncWidth] != 71)) {
						syncWidth = -1;
						throw new DSJException("transport stream sync loss " + start, -40);
					} else startOffset = start;
				}
				dataFile.seek(startOffset);
				readLength = 0;
				while(readerRunning && readLength != -1 && !stopped) {
					try{
						if(seekBack) {
							dataFile.seek(startOffset);
							seekBack = false;
						}
						readLength = dataFile.read(packetBuffer, 0, packetBuffer.length);
						totalBytesRead += readLength;
						// End of file before PES PIDs were found forces the table stages done so
						// the constructor can decide, and keeps the loop alive by setting
						// readLength to 0.
						if(readLength < 0 && !pesPidsFound) {
							readLength = 0;
							if(!streamsFound && !programsFound) {
								streamsFound = true;
								programsFound = true;
							}
							elapsedMs = 0;
						}
						// Stage one: the program list gives each program's id and PMT PID; the
						// first PMT PID is the default and every program is added to programList.
						if(!streamsFound) {
							byte[] ts = null;
	    					if((ts = streamParser.getHeader(51, packetBuffer))!= null) {
	    						programPids = streamParser.getIntValues(51, ts, 0, ts.length, 511);
	    						if(programPids != null) {
	    							programIds = streamParser.getIntValues(51, ts, 0, ts.length, 512);
	    							if(debugLevelAtStart > 4) streamParser.parseInt(51, ts, 0, ts.length, -1);
	    							streamParser.setParserParameter(52, programPids[0]);
									streamsFound = true;
									dataFile.seek(startOffset);
									pids[PROGRAM_PID] = programPids[0];
									for(int i = 0; i < programPids.length; i++) programList.add(new MPEGProgram(programIds[i], programPids[i])); 
	    						}
	    						
	    					}
	    					continue;
	    				} else if(!programsFound){
	    					byte[] ts2 = null;
	        				// Without a fixed program, the first PMT that parses is used,
	        				// skipping, when several programs exist, any whose field 515 reads
	        				// 0x7F.
	        				if(pmtPid < 0) {
	        					for(int i = 0; i < programPids.length; i++) {
	        						streamParser.setParserParameter(52, programPids[i]);
	        						if((ts2 = streamParser.getHeader(52, packetBuffer)) != null && !(programPids.length > 1 && streamParser.parseInt(52, ts2, 0, ts2.length, 515) == 0x7F)) {
	        							pids[PROGRAM_PID] = programPids[i];
	        							DSJUtils.logln(3, "Using program at idx: "+i+", PMT PID: "+programPids[i]);
	        							break;
	        						}
	        					}
	        				} else {
	        					streamParser.setParserParameter(52, pmtPid);
	        					if((ts2 = streamParser.getHeader(52, packetBuffer)) != null) {
	        						pids[PROGRAM_PID] = pmtPid;
	        					}
	        				}
	        				
	        				// No PMT in this buffer, so the next buffer is read.
	        				if(ts2 == null) continue;
	        				programsFound = true;
	        				dataFile.seek(startOffset);
							if(debugLevelAtStart > 3) streamParser.getIntValues(52, ts2, 0, ts2.length, -1);
							
							// frameSizes and sampleSizes are reused to hold the PMT's PIDs and
							// their stream types; for each class the last entry accepted wins.
							frameSizes = streamParser.getIntValues(52, ts2, 0, ts2.length, 502);
							sampleSizes = streamParser.getIntValues(52, ts2, 0, ts2.length, 503);
							for(int i = 0; i < frameSizes.length; i++) {
								try{
									if(isVideoStreamType(sampleSizes[i])) {
										pids[VIDEO_PES] = frameSizes[i];
										pids[VIDEO_TYPE] = sampleSizes[i];
									} else if(isAudioStreamType(sampleSizes[i])) {
										pids[AUDIO_PES] = frameSizes[i];
										pids[AUDIO_TYPE] = sampleSizes[i];
									}
								} catch(Exception e) {}
							}
							// Records the streams on the matching program entry so getPrograms and
							// the resolvePrograms count see them.
							for(int i = 0; i < programList.size(); i++) {
								MPEGProgram pr = (MPEGProgram)programList.get(i);
								if(pr.getPMT_PID() == pids[PROGRAM_PID]) {
									pr.setStreams(frameSizes, sampleSizes);
									programsWithStreams++;
									break;
								}
							}
							
							// pesPidsFound needs a video PID and an audio PID unless audio is
							// skipped; pidsFound holds when each known PID also has a stream type.
							pesPidsFound = (pids[VIDEO_PES] > 0 && (pids[AUDIO_PES] > 0 || skipAudio));
							pidsFound = (pids[VIDEO_PES] < 0 || pids[VIDEO_TYPE] >= 0) && (skipAudio || pids[AUDIO_PES] < 0 || pids[AUDIO_TYPE] >= 0);
							configureStreamTypes(TSFileSource.this);
							continue;
	        			} else { //OK, streams and programs found, now we need to get some more info on the streams
	        				if(mpeg2Found){
	        					// The extension is searched first because findSequenceHeader
	        					// appends it to the header it returns.
	        					if(!sequenceHeaderFound) {
	        						if(packetBuffer.length == syncWidth) packetBuffer = new byte[syncWidth * 7];
	        						
	        						if(!headerFound) {
	        							// frameCount rises on each attempt; after 100 failed
	        							// buffers a default extension is returned.
	        							sequenceExtension = findSequenceExtension(TSFileSource.this, packetBuffer, pids[VIDEO_PES], frameCount++);
	        							headerFound = sequenceExtension != null;
	        						} else {
	    							    seqHeader = findSequenceHeader(TSFileSource.this, packetBuffer, pids[VIDEO_PES]);
	    							    sequenceHeaderFound = seqHeader != null;
	    							    if(sequenceHeaderFound) {
	    							    	formatLength = seqHeader.length;
	    							    	if(DSEnvironment.getDebugLevel() > 5) 
	    							    		try{streamParser.parseInt(2, seqHeader, 0, formatLength, -1);} catch(Exception e){} 
	    							    }
	        						}
	        						continue;
	        					} else if(!skipAudio && pids[AUDIO_PES] > 0 && !(aacAudio ? aacHeaderFound : ac3Audio ? ac3HeaderFound : mpaHeaderFound)){
	        						if(!aacAudio && !ac3Audio && !mpaHeaderFound) {
	        							// Only the first packet's 13-bit PID is tested; the first
	        							// four header bytes are packed into two 16-bit values,
	        							// e.g. FF FB 90 64 gives LO 0xFFFB and HI 0x9064.
	        							if((((packetBuffer[1] & 0x1F) << 8) | (packetBuffer[2] & 0xFF)) == pids[AUDIO_PES]){
		 		    						byte[] tmpHeader = audioParser.getHeader(30, packetBuffer);
		 		    						if(tmpHeader != null) { 
		 		    							pids[AUDIO_SPEC_LO] = (((int)tmpHeader[0]&0xFF) << 8) | ((int)(tmpHeader[1]&0xFF));
		 		    							pids[AUDIO_SPEC_HI] = (((int)tmpHeader[2]&0xFF) << 8) | ((int)(tmpHeader[3]&0xFF));
		 		    							mpaHeaderFound = true;
		 		    						}
	        							}
	        						} else if(ac3Audio && !ac3HeaderFound) {
	    		    					// Every packet in the buffer is checked, and the first one
	    		    					// with the audio PID that yields a header ends the search;
	    		    					// byte 4 of 0x40 gives LO 1.
	    		    					for(int i = 0; i < packetBuffer.length; i+=syncWidth) {
	    		    						int bPid = ((packetBuffer[i+1] & 0x1F) << 8) | (packetBuffer[i+2] & 0xFF) ;
	    		    						if(bPid == pids[AUDIO_PES]) {
	    		    							byte[] tmpHeader = audioParser.getHeader(17000, packetBuffer, i, i + syncWidth);
	    		    							if(tmpHeader != null) { 
	    		    								DSJUtils.dump(3, "AC3 frame header", tmpHeader);
	    		    								pids[AUDIO_SPEC_LO] = (tmpHeader[4] >> 6);
	    		    								pids[AUDIO_SPEC_HI] = audioParser.parseInt(17000, tmpHeader, 0, tmpHeader.length, 17053);
	    		    								ac3HeaderFound = true;
	    		    								break;
	    		    							}
	    		    						}
	    		    					}
	        						} else if(aacAudio && !aacHeaderFound) {
	        							for(int i = 0; i < packetBuffer.length; i+=syncWidth) {
	        								int bPid = ((packetBuffer[i+1] & 0x1F) << 8) | (packetBuffer[i+2] & 0xFF);
	        								if(bPid == pids[AUDIO_PES]) {
	        									try{Thread.currentThread().sleep(2);}catch(Exception e){}
	        									byte[] tmpHeader = audioParser.getHeader(3, packetBuffer, i, i + syncWidth);
	        									if(tmpHeader != null) {
	        										int oType = 1 + audioParser.parseInt(3, tmpHeader, 0, tmpHeader.length, 5214);
	        										int sFreq = audioParser.parseInt(3, tmpHeader, 0, tmpHeader.length, 5215);
	        										int sChannels = audioParser.parseInt(3, tmpHeader, 0, tmpHeader.length, 5217);
	        										// Packs 5 bits of object type, 4 of frequency index
	        										// and 4 of channels: oType 2, sFreq 4, channels 2
	        										// give (16 | 2) << 8 | 16 = 0x1210.
	        										pids[AUDIO_SPEC_LO] = (oType << 3 | sFreq >>1) << 8 | ((sFreq & 1) << 7 | sChannels << 3);
	        										pids[AUDIO_SPEC_HI] = 0;
	        										aacHeaderFound = true;
	        										break;
	        									}
	        								}
	        							}
	        						}
	        						continue;
	        					} else if(duration == 0) {
	    							//scan PCRs for the stream duration
	    							scanDuration(TSFileSource.this, packetBuffer);
	    							continue;
	    						} else if (resolvePrograms && programsWithStreams < programList.size()) {
	    							scanProgramStreams(TSFileSource.this, packetBuffer);
	    							continue;
	    						} else if(!restarted){
	    							DSJUtils.logln(4, "reset and start");
	    							dataFile.seek(startOffset);
	    							restarted = true;
	    							readLength = 0;
	    							readerRunning = false;
	    							continue;
	    						}
	        				} else if(nonMpeg2Video) {
	        					if(!videoInfoFound) {
		        					if(pids[VIDEO_TYPE] == 0x10) {
		        						//mpeg4, find video object layer header
		        						mpeg1Header = streamParser.getHeader(16, packetBuffer);
		        						videoInfoFound = mpeg1Header != null;
		        						if(videoInfoFound) {
		        							// The header length comes from field 4323 when
		        							// present, else the array length, and is written into
		        							// byte 0, e.g. 30 gives mpeg1Header[0] = 30.
		        							formatLength = streamParser.parseInt(16, mpeg1Header, 4323);
		        							if(formatLength < 0) formatLength = mpeg1Header.length;
		        							mpeg1Header[0] = (byte)formatLength;
		        						}
		        					} else if(pids[VIDEO_TYPE] == 0x1B) {
		        						//h.264, find AUD / SPS / PPS
		        						for(int i = 0; i < packetBuffer.length; i+=syncWidth) {
		        							int bPid = ((packetBuffer[i+1] & 0x1F) << 8) | (packetBuffer[i+2] & 0xFF) ;
		        							// Packets of other PIDs are skipped; for widths of 192
		        							// or more a 14-bit PID from the buffer's first packet
		        							// is also accepted.
		        							if(bPid != pids[VIDEO_PES] && !(syncWidth >= 192 && (((packetBuffer[1] & 0x3F) << 8) | (packetBuffer[2] & 0xFF)) == pids[VIDEO_PES])) continue;
		        							int end = i + syncWidth;
		        							for(int j = i; j < end - 3; j++) {
		        								if(DSJUtils.MPEGStart(packetBuffer, j) ) {
		        									byte[] tmpHeader= h264Parser.getHeader(102, packetBuffer, j);
		        									// 'G' is 0x47, the packet sync byte, so a header
		        									// starting on a packet start is ignored; the SPS is
		        									// parsed only once.
		        									if(mpeg1Header == null && tmpHeader != null && tmpHeader[0] != 'G') {
		        										int aud1 = h264Parser.parseInt(102, tmpHeader, 0, 1, 8000);
		        										int aud2 = h264Parser.parseInt(102, tmpHeader, 0, 1, 8001);
		        										int aud3 = h264Parser.parseInt(102, tmpHeader, 0, 1, 8002);
		        										if(aud2 == 7 && aud1 != 0) {
		        											byte[] tmpHeader2 = h264Parser.getHeader(106, packetBuffer, aud3);
		        											byte[] tmpHeader3 = h264Parser.getHeader(105, packetBuffer, aud3 + 1);
		        											DSJUtils.dump(5, "sps_pps ", tmpHeader3, 0, tmpHeader3.length);
		        											if(DSEnvironment.getDebugLevel() > 4) h264Parser.parseInt(104, tmpHeader3, 5, tmpHeader3.length, -1);
		        											int sps1 = h264Parser.parseInt(104, tmpHeader3, 5, tmpHeader3.length, 8035);
		        											int sps2 = h264Parser.parseInt(104, tmpHeader3, 5, tmpHeader3.length, 8036);
		        											int sps3 = h264Parser.parseInt(104, tmpHeader3, 5, tmpHeader3.length, 8037);
		        											// Width is (sps1 + 1) * 16 and height (sps2 + 1) *
		        											// 16 * (2 - sps3): 119, 67, 1 give 1920 x 1088, and
		        											// 119, 33, 0 give 1920 x 1088 too.
		        											videoSize = new int[] {(sps1 + 1) << 4, ((sps2 + 1) << 4) * (2 - sps3)};
		        											if(videoSize[0] == 1888 && videoSize[1] == 2880) {
		        												//implausible size, fall back to 1440x1080
		        												videoSize[0] = 1440;
		        												videoSize[1] = 1080; 
		        											}
		        											// An aspect value from 1 to 15 is stored in byte 0
		        											// of both headers.
		        											int aspectRatio = h264Parser.parseInt(104, tmpHeader3, 5, tmpHeader3.length, 8060);
		        											if(aspectRatio > 0 && aspectRatio < 16) {
		        												tmpHeader2[0] = (byte)aspectRatio;
		        												tmpHeader3[0] = (byte)aspectRatio;
		        											}
		        											mpeg1Header = tmpHeader2;
		        											formatLength = mpeg1Header.length;
		        											videoInfoFound = true;
		        										}
		        									}		        									
		        								}
		        							}
		        						}
		        					}
		        					continue;
	        					} else if(aacAudio && !aacHeaderFound) {
	        						for(int i = 0; i < packetBuffer.length; i+=syncWidth) {
	        							int bPid = ((packetBuffer[i+1] & 0x1F) << 8) | (packetBuffer[i+2] & 0xFF);
	        							if(bPid == pids[AUDIO_PES]) {
	        								try{Thread.currentThread().sleep(2);}catch(Exception e){}
	        								byte[] tmpHeader = audioParser.getHeader(3, packetBuffer, i, i + syncWidth);
	        								if(tmpHeader != null) {
	        									int oType = 1 + audioParser.parseInt(3, tmpHeader, 0, tmpHeader.length, 5214);
	        									int sFreq = audioParser.parseInt(3, tmpHeader, 0, tmpHeader.length, 5215);
	        									int sChannels = audioParser.parseInt(3, tmpHeader, 0, tmpHeader.length, 5217);
		    									pids[AUDIO_SPEC_LO] = (oType << 3 | sFreq >>1) << 8 | ((sFreq & 1) << 7 | sChannels << 3);
		    									pids[AUDIO_SPEC_HI] = 0;
	        									aacHeaderFound = true;
	        									// The two-byte config array is only built for debug
	        									// output at level 5 and above.
	        									if(debugLevelAtStart > 4) {
	        										DSJUtils.dump("aac header", tmpHeader);
	        										audioParser.parseInt(3, tmpHeader, 0, tmpHeader.length, -1);
	        										aacConfig = new byte[4];
	        										aacConfig[0] = (byte)(oType << 3 | sFreq >>1);
	        										aacConfig[1] = (byte)((sFreq & 1) << 7 | sChannels << 3);
	        										audioParser.parseInt(2, aacConfig, 0, aacConfig.length, -1);
	        									}
	        									break;
	        								}
	        							}
	        						}
	        						continue;
	        					} else if(ac3Audio && !ac3HeaderFound) {
	        						for(int i = 0; i < packetBuffer.length; i+=syncWidth) {
	        							int bPid = ((packetBuffer[i+1] & 0x1F) << 8) | (packetBuffer[i+2] & 0xFF) ;
	        							if(bPid == pids[AUDIO_PES]) {
	        								try{Thread.currentThread().sleep(2);}catch(Exception e){}
	        								byte[] tmpHeader = audioParser.getHeader(17000,packetBuffer, i, i + syncWidth);
	        								if(tmpHeader != null) { 
	        									DSJUtils.dump(3, "AC3 frame header", tmpHeader);
	        									pids[AUDIO_SPEC_LO] = (tmpHeader[4] >> 6);
	        									pids[AUDIO_SPEC_HI] = audioParser.parseInt(17000, tmpHeader, 0, tmpHeader.length, 17053);
	        									ac3HeaderFound = true;
	        									break;
	        								}
	        							}
	        						}
	        						continue;
	        					} else if(duration == 0) {
	        						//scan PCRs for the stream duration
	        						scanDuration(TSFileSource.this, packetBuffer);
	        						continue;
	        					} else if (resolvePrograms && programsWithStreams < programList.size()) {
	    								scanProgramStreams(TSFileSource.this, packetBuffer);
	    								continue;
	    						} else if(!restarted){
									DSJUtils.logln(4, "reset and start");
									dataFile.seek(startOffset);
									restarted = true;
									readLength = 0;
									readerRunning = false;
									continue;
	        					}
	        				}
	    				}
						
						// Reached only when no prescan stage above continued; samples wait until a
						// graph exists and is active.
						while((graph == null || !graph.getActive()) && !stopped) {
							Thread.sleep(20);
						}
						
						if(syncWidth != 188) {
							// the 188-byte packets without their prefix
							byte[] packets = new byte[packetBuffer.length];
							int z = 0;
							// Copies the first 188 bytes of each slot, dropping the prefix that
							// follows; 14 slots of 192 bytes give z = 2632.
							for(int i = 0; i < packetBuffer.length; i+= syncWidth)
								try{
									System.arraycopy(packetBuffer, i, packets, z, 188);
									z+=188;
								} catch(Exception e) {System.out.println(i+"  "+z+"  "+packets.length);}
							cjs.putSample(new JSampleBuffer(packets, 0, z, -1, sampleCount++, -1, 0));
						} else
							cjs.putSample(new JSampleBuffer(packetBuffer, 0, packetBuffer.length, -1, sampleCount++, -1, 0));
						
						updateSourceTime(packetBuffer);
						
						// Waits on this reader's monitor while paused and the graph is active.
						synchronized(this) {
							while(!stopped && sourcePaused && graph.getActive()) {
								wait();
							}
						}
					}  catch(Exception ie) {
						ie.printStackTrace();
					}
				}
	 		} catch(Exception e) {
	 			// A missing file sets demuxMode to -9, which ends the constructor's wait and
	 			// raises its prescan error.
	 			if(e.toString().indexOf("FileNotFound") != -1) setDemuxMode(-9);
	 			else DSJUtils.logln(-1, "TSFileSource, prescan: "+e.toString());
	 		}
		}
	}
	
	/**
	 * One clip of an AVCHD playlist record: the byte at the record offset must be 'P', and the
	 * next five bytes plus ".MTS" form the clip name, e.g. "00001.MTS".
	 */
	private final class PlaylistItem {
		private String clipName;
		private String folder;
		
		private PlaylistItem(String path, byte[] bb, int offset) throws Exception {
			if(bb[offset] != 'P')throw new Exception();
			this.folder = path;
			this.clipName = new StringBuffer(new String(bb, offset+1, 5)).append(".MTS").toString();
		}
		
		static String getClipName(PlaylistItem pi) {
			return pi.clipName;
		}
		
		static String getFolder(PlaylistItem pi) {
			return pi.folder;
		}
	}
	
	
	/**
	 * Most static helpers from here on read or set a single field of the given source and return
	 * that value.
	 */
	static boolean setRunning(TSFileSource tsFileSource, boolean b) {
		tsFileSource.readerRunning = b;
		return b;
	}

	static RandomAccessFile setDataFile(TSFileSource tsFileSource, RandomAccessFile rad) {
		tsFileSource.dataFile = rad;
		return rad;
	}

	static String getResolvedPath(TSFileSource fileSource) {
		return fileSource.resolvedPath;
	}

	static int getSyncWidth(TSFileSource tsFileSource) {
		return tsFileSource.syncWidth;
	}

	static RandomAccessFile getDataFile(TSFileSource tsFileSource) {
		return tsFileSource.dataFile;
	}

	static int setSyncWidth(TSFileSource tsFileSource, int i) {
		tsFileSource.syncWidth = i;
		return i;
	}

	static byte[] setPacketBuffer(TSFileSource tsFileSource, byte[] bb) {
		tsFileSource.packetBuffer = bb;
		return bb;
	}

	static byte[] getPacketBuffer(TSFileSource tsFileSource) {
		return tsFileSource.packetBuffer;
	}

	static int setStartOffset(TSFileSource tsFileSource, int readPointer) {
		tsFileSource.startOffset = readPointer;
		return readPointer;
	}

	static int getStartOffset(TSFileSource tsFileSource) {
		return tsFileSource.startOffset;
	}

	static int setReadLength(TSFileSource tsFileSource, int i) {
		tsFileSource.readLength = i;
		return i;
	}

	static boolean isRunning(TSFileSource tsFileSource) {
		return tsFileSource.readerRunning;
	}

	static int getReadLength(TSFileSource tsFileSource) {
		return tsFileSource.readLength;
	}

	static boolean isSeekBack(TSFileSource tsFileSource) {
		return tsFileSource.seekBack;
	}

	/**
	 * Always clears the flag and returns false, whatever b is.
	 */
	static boolean clearSeekBack(TSFileSource tsFileSource, boolean b) {
		tsFileSource.seekBack = false;
		return false;
	}

	static long addBytesRead(TSFileSource tsFileSource, long l) {
		// Returns the new running total.
		return tsFileSource.totalBytesRead += l;
	}

	static boolean isPesPidsFound(TSFileSource tsFileSource) {
		return tsFileSource.pesPidsFound;
	}

	static boolean isStreamsFound(TSFileSource tsFileSource) {
		return tsFileSource.streamsFound;
	}

	static boolean isProgramsFound(TSFileSource tsFileSource) {
		return tsFileSource.programsFound;
	}

	static boolean setStreamsFound(TSFileSource tsFileSource, boolean b) {
		// Always sets the flag to true, ignoring b; setProgramsFound, setMpaHeaderFound,
		// setAc3HeaderFound, setRestarted and setAacHeaderFound behave the same way.
		tsFileSource.streamsFound = true;
		return true;
	}

	static boolean setProgramsFound(TSFileSource tsFileSource, boolean b) {
		tsFileSource.programsFound = true;
		return true;
	}

	static long resetElapsed(TSFileSource tsFileSource, long l) {
		// Sets elapsedMs to 0 whatever l is.
		tsFileSource.elapsedMs = 0;
		return 0;
	}

	static int[] setProgramPids(TSFileSource tsFileSource, int[] programPids) {
		tsFileSource.programPids = programPids;
		return programPids;
	}

	static int[] getProgramPids(TSFileSource tsFileSource) {
		return tsFileSource.programPids;
	}

	static int[] setProgramIds(TSFileSource tsFileSource, int[] programIds) {
		tsFileSource.programIds = programIds;
		return programIds;
	}

	static int getDebugLevel(TSFileSource tsFileSource) {
		return tsFileSource.debugLevelAtStart;
	}

	static int[] getPids(TSFileSource tsFileSource) {
		return tsFileSource.pids;
	}

	static int[] getProgramIds(TSFileSource tsFileSource) {
		return tsFileSource.programIds;
	}

	static Vector getProgramList(TSFileSource tsFileSource) {
		return tsFileSource.programList;
	}

	static int getPmtPid(TSFileSource tsFileSource) {
		return tsFileSource.pmtPid;
	}

	static int nextProgramWithStreams(TSFileSource tsFileSource) {
		// Returns the count before incrementing, as nextFrameCount and nextSampleCount also do.
		return tsFileSource.programsWithStreams++;
	}

	static boolean setPesPidsFound(TSFileSource tsFileSource, boolean b) {
		tsFileSource.pesPidsFound = b;
		return b;
	}

	static boolean isSkipAudio(TSFileSource tsFileSource) {
		return tsFileSource.skipAudio;
	}

	static boolean setPidsFound(TSFileSource tsFileSource, boolean b) {
		tsFileSource.pidsFound = b;
		return b;
	}

	/**
	 * Maps stream types to codec flags: 1 and 2 take the MPEG-2 path, 0x10 and 0x1B the
	 * MPEG-4/H.264 path, 0xE1 to 0xEF MPEG-2, and 0xE0 only swaps the parser; audio 0x0F is AAC,
	 * 0x81 and 0x06 are AC3.
	 */
	static void configureStreamTypes(TSFileSource tsFileSource) {
		TSFileSource x = tsFileSource;
		if(x.pids[x.VIDEO_TYPE] == 1 || x.pids[x.VIDEO_TYPE] == 2) {
			x.mpeg2Found = true;
		} else if(x.pids[x.VIDEO_TYPE] == 0x10 || x.pids[x.VIDEO_TYPE] == 0x1B) {
			x.nonMpeg2Video = true;
			x.streamParser = BitstreamParser.createForType(4);
			if(x.pids[x.VIDEO_TYPE] == 0x1B && x.h264Parser == null) 
				x.h264Parser = BitstreamParser.createForType(8);
			// A negative elapsedMs gives the running wait an extra timeout: counting up from
			// -10000 to 10000 takes 20 seconds.
			x.elapsedMs = -x.timeoutMs;
		} else if (x.pids[x.VIDEO_TYPE] >= 0xE0 && x.pids[x.VIDEO_TYPE] <= 0xEF) {
			if(x.pids[x.VIDEO_TYPE] == 0xE0) {
				x.streamParser = BitstreamParser.createForType(4);
				x.elapsedMs = -x.timeoutMs;
			} else x.mpeg2Found = true;
		}
		
		if(x.pids[x.AUDIO_TYPE] == 0x0F) {
			x.aacAudio = true;
		} else if(x.pids[x.AUDIO_TYPE] == 0x81 || x.pids[x.AUDIO_TYPE] == 0x06) {
			x.ac3Audio = true;
		}
	}

	static boolean isMpeg2Found(TSFileSource tsFileSource) {
		return tsFileSource.mpeg2Found;
	}

	static boolean isSequenceHeaderFound(TSFileSource tsFileSource) {
		return tsFileSource.sequenceHeaderFound;
	}

	static boolean isHeaderFound(TSFileSource tsFileSource) {
		return tsFileSource.headerFound;
	}

	static byte[] setSequenceExtension(TSFileSource tsFileSource, byte[] sequenceExtension) {
		tsFileSource.sequenceExtension = sequenceExtension;
		return sequenceExtension;
	}

	static int nextFrameCount(TSFileSource tsFileSource) {
		return tsFileSource.frameCount++;
	}

	static byte[] findSequenceExtension(TSFileSource tsFileSource, byte[] pp, int offset, int count) {
		byte[] bb = pp;
		// After more than 100 attempts a fixed 14-byte extension is returned so the sequence
		// header search can proceed.
		if(count > 100) {
			DSJUtils.logln("this is likely mpeg1, using default extension header");
			return new byte[] {0, 0, 1, (byte)0xB5, 0x14, (byte)0x82, 0, 1, 0, 0, 0, 0, 0, 0};
		}
		
		for(int x = 0; x < bb.length; x++) {
			// Copies from the first start code followed by 0xB5; the high nibble of the next byte
			// picks 10, 9 or 8 bytes, e.g. 0x14 gives nibble 1 and 10 bytes.
			if(isStartCode(bb, x) &&  (bb[x + 3] & 0xFF) == 0xB5) {
				int len = 10;
				if((bb[x+4] >> 4) == 1) len = 10;
				else if((bb[x+4] >> 4) == 2) len = 9;
				else if((bb[x+4] >> 4) == 8) len = 8;
				byte[] dest = new byte[len];
				System.arraycopy(bb, x, dest, 0, dest.length);
				return dest;
			}
		}
		return null;
	}

	static boolean setHeaderFound(TSFileSource tsFileSource, boolean b) {
		tsFileSource.headerFound = b;
		return b;
	}

	static byte[] getSequenceExtension(TSFileSource tsFileSource) {
		return tsFileSource.sequenceExtension;
	}

	static byte[] setSeqHeader(TSFileSource tsFileSource, byte[] seqHeader) {
		tsFileSource.seqHeader = seqHeader;
		return seqHeader;
	}

	/**
	 * Requires sequenceExtension to be set first, since it is appended to the result.
	 */
	static byte[] findSequenceHeader(TSFileSource tsFileSource, byte[] pp, int offset) {
		byte[] bb = pp;
		TSFileSource x = tsFileSource;
		for(int i = 0; i < bb.length - 10; i++) {
			if(isStartCode(bb, i) && (bb[i + 3] & 0xFF) == 0xB3) {
				int hl = 11;
				
				// The initial length of 11 grows by 8 for each of the two low bits set in byte 10,
				// but a later start code in the buffer replaces it with the distance to that code.
				if(((bb[i+10] >> 1) & 1) != 0) hl += 8;
				if((bb[i+10] & 1) != 0) hl += 8;
				for(int k = i + 4; k < bb.length; k++) {
					if(isStartCode(bb, k)) {
						hl = k - i;
						break;
					}
				}
				
				// Header and extension are joined, e.g. a header at 20 with the next start code at
				// 108 gives 88 bytes plus a 10-byte extension, 98 in all.
				byte[] dest = new byte[hl + x.sequenceExtension.length];	
				System.arraycopy(bb, i, dest, 0, hl);
				System.arraycopy(x.sequenceExtension, 0, dest, dest.length - x.sequenceExtension.length, x.sequenceExtension.length);
				return dest;
			}
		}
		return null;
	}

	static boolean setSequenceHeaderFound(TSFileSource tsFileSource, boolean b) {
		tsFileSource.sequenceHeaderFound = b;
		return b;
	}

	static byte[] getSeqHeader(TSFileSource tsFileSource) {
		return tsFileSource.seqHeader;
	}

	static int setFormatLength(TSFileSource tsFileSource, int length) {
		tsFileSource.formatLength = length;
		return length;
	}

	static int getFormatLength(TSFileSource tsFileSource) {
		return tsFileSource.formatLength;
	}

	static boolean isAc3Audio(TSFileSource tsFileSource) {
		return tsFileSource.ac3Audio;
	}

	static boolean isMpaHeaderFound(TSFileSource tsFileSource) {
		return tsFileSource.mpaHeaderFound;
	}

	static boolean setMpaHeaderFound(TSFileSource tsFileSource, boolean b) {
		tsFileSource.mpaHeaderFound = true;
		return true;
	}

	static boolean isAc3HeaderFound(TSFileSource tsFileSource) {
		return tsFileSource.ac3HeaderFound;
	}

	static boolean setAc3HeaderFound(TSFileSource tsFileSource, boolean b) {
		tsFileSource.ac3HeaderFound = true;
		return true;
	}

	/**
	 * Reads the whole file once, keeping the first video PCR and the last one together with the
	 * file position just after it. Duration is the difference in PCR units, or -1 when fewer than
	 * two PCRs were found, so the scan is not repeated. The PCRs are read with a transport stream
	 * parser, as the stream parser is replaced for non-MPEG-2 video. The file is rewound afterwards.
	 */
	static void scanDuration(TSFileSource tsFileSource, byte[] pp) {
		byte[] packetBuffer2 = pp;
		TSFileSource x = tsFileSource;
		BitstreamParser tsParser = BitstreamParser.createForType(2);
		try{
			x.dataFile.seek(x.startOffset);
			int len = 0;
			while(len != -1) {
				len = x.dataFile.read(packetBuffer2, 0, packetBuffer2.length);
				int pid = 0;
				if((pid = tsParser.parseInt(50, packetBuffer2, 0, packetBuffer2.length, 508)) == x.pids[x.VIDEO_PES]) {
					int pcr = -1;
					if((pcr = tsParser.parseInt(50, packetBuffer2, 0, packetBuffer2.length, 510)) != -1) {
						if(x.firstPcr == -1) {
							x.firstPcr = pcr;
							x.dataFile.getFilePointer();
						} else {
							x.lastPcr = pcr;
							x.lastPcrPosition = x.dataFile.getFilePointer();
						}
					}
				}
			}
			// With firstPcr 1000 and lastPcr 91000 the duration is 90000; a single PCR leaves it
			// at -1.
			x.duration = x.lastPcr > x.firstPcr ? x.lastPcr - x.firstPcr : -1;
			
			x.dataFile.seek(x.startOffset);
			
		} catch(Exception e){}
	}

	static boolean isResolvePrograms(TSFileSource tsFileSource) {
		return tsFileSource.resolvePrograms;
	}

	static int getProgramsWithStreams(TSFileSource tsFileSource) {
		return tsFileSource.programsWithStreams;
	}

	/**
	 * Tries each program without streams against the current buffer and counts those whose PMT is
	 * found there.
	 */
	static void scanProgramStreams(TSFileSource tsFileSource, byte[] pp) {
		byte[] packetBuffer2 = pp;
		TSFileSource x = tsFileSource;
		try{
			byte[] ts2 = null;
			for(int i = 0; i < x.programList.size(); i++) {
				MPEGProgram pr = (MPEGProgram)x.programList.get(i);
				if(pr.getStreams() == null) {
					x.streamParser.setParserParameter(52, pr.getPMT_PID());
					if((ts2 = x.streamParser.getHeader(52, packetBuffer2)) != null) {
						pr.setStreams(x.streamParser.getIntValues(52, ts2, 0, ts2.length, 502),
								x.streamParser.getIntValues(52, ts2, 0, ts2.length, 503));
						x.programsWithStreams++;
					}
				}
			}
			//reset file pos
			if(x.dataFile.getFilePointer() >= x.dataFile.length() - 100) x.dataFile.seek(x.startOffset);
		} catch(Exception e){}
		// Restores the parser to the chosen program's PMT PID, which the loop above changed.
		x.streamParser.setParserParameter(52, x.pids[x.PROGRAM_PID]);
	}

	static boolean isRestarted(TSFileSource tsFileSource) {
		return tsFileSource.restarted;
	}

	static boolean setRestarted(TSFileSource tsFileSource, boolean b) {
		tsFileSource.restarted = true;
		return true;
	}

	static boolean isNonMpeg2Video(TSFileSource tsFileSource) {
		return tsFileSource.nonMpeg2Video;
	}

	static boolean isVideoInfoFound(TSFileSource tsFileSource) {
		return tsFileSource.videoInfoFound;
	}

	static byte[] setMpeg1Header(TSFileSource tsFileSource, byte[] mpeg1Header) {
		tsFileSource.mpeg1Header = mpeg1Header;
		return mpeg1Header;
	}

	static boolean setVideoInfoFound(TSFileSource tsFileSource, boolean b) {
		tsFileSource.videoInfoFound = b;
		return b;
	}

	static byte[] getMpeg1Header(TSFileSource tsFileSource) {
		return tsFileSource.mpeg1Header;
	}

	static BitstreamParser getH264Parser(TSFileSource tsFileSource) {
		return tsFileSource.h264Parser;
	}

	static int[] setVideoSize(TSFileSource tsFileSource, int[] parseInt) {
		tsFileSource.videoSize = parseInt;
		return parseInt;
	}

	static int[] getVideoSize(TSFileSource tsFileSource) {
		return tsFileSource.videoSize;
	}

	static boolean isAacAudio(TSFileSource tsFileSource) {
		return tsFileSource.aacAudio;
	}

	static boolean isAacHeaderFound(TSFileSource tsFileSource) {
		return tsFileSource.aacHeaderFound;
	}

	static boolean setAacHeaderFound(TSFileSource tsFileSource, boolean b) {
		tsFileSource.aacHeaderFound = true;
		return true;
	}

	static byte[] setAacConfig(TSFileSource tsFileSource, byte[] aacConfig) {
		tsFileSource.aacConfig = aacConfig;
		return aacConfig;
	}

	static byte[] getAacConfig(TSFileSource tsFileSource) {
		return tsFileSource.aacConfig;
	}

	static DSGraph getGraph(TSFileSource tsFileSource) {
		return tsFileSource.graph;
	}

	static int nextSampleCount(TSFileSource tsFileSource) {
		return tsFileSource.sampleCount++;
	}

	/**
	 * Lets other code in the package apply the PCR update to a packet buffer.
	 */
	static void updateSourceTimeFromPacket(TSFileSource tsFileSource, byte[] packet) {
		tsFileSource.updateSourceTime(packet);
	}
}

/*
 * Publishes the video and audio samples of a running filtergraph to an RTMP or RTMPT server. The
 * constructor reads both media types and builds the H.264 or AAC sequence header and the FLV audio
 * flags. It also sizes the send queue and calls connect unless mode has the bit of value 8 set.
 * connect runs createStream and publish through an RTMPSource, waiting on flags that
 * propertyChange sets from server replies, then sends metadata and opens sample handling. Each
 * sample then passes from sampleReceived to processSample, is framed into RTMP chunks in a shared
 * buffer, and is either sent at once or queued in time order for the SampleSender thread, which
 * paces output by sample times.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSSampleBuffer;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.src.RTMPSource;
import de.rennotro.dsj.src.rtmp.AMF;
import de.rennotro.dsj.src.rtmp.AMFType;
import de.rennotro.dsj.src.rtmp.RTMPMessage;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeEvent;
import java.net.SocketException;
import java.util.Vector;

/**
 * RTMPSink - audio/video Sink for running filtergraphs. Supports RTMP and RTMPT.
 */
public class RTMPSink extends JSink
{
	/** mode flag: publish as "record" */
	public static final int RECORD = 1 << 8;
	/** mode flag: publish as "append" */
	public static final int APPEND = 2 << 8;
	
	/**
	 * Connection wait limit in milliseconds, copied into retryCount by each constructor, so
	 * setConnectionTimeout only affects sinks built afterwards; each wait in connect runs up to
	 * this long, five times as long in RTMPT mode.
	 */
	private static int connectionTimeout = 2000;
	
	private RTMPSource source;
	/**
	 * avcDecoderConfig and aacConfig hold the H.264 and AAC sequence header bodies; the three
	 * buffers are rewritten by every sample of their kind, and videoBuffer grows by half when a
	 * frame does not fit.
	 */
	private byte[] avcDecoderConfig, aacConfig, videoBuffer = new byte[131072], audioBuffer = new byte[4096], mp3Buffer = new byte[2048];
	/**
	 * chunkSize is the size RTMP payload is split at; messageStreamId is the stream id put in full
	 * headers and in publish and unpublish.
	 */
	private int chunkSize = 128, messageStreamId = 1;
	/**
	 * Per-channel chunk header state for channels 0-63, see createHeader; column 0 is -1 until a
	 * full 12-byte header has been built on that channel.
	 */
	private int[][] chunkStates = new int[64][4];
    /**
     * Chunk stream ids for video and audio, FLV codec ids (2 by default, 7 for H.264, 10 for AAC),
     * encoder ids matched from filter names (-1 for none), and the delta that DV-type audio timing
     * falls back to.
     */
    private int videoChannel = 6, audioChannel = 5, videoCodecId = 2, audioCodecId = 2, videoEncoderId = -1, audioEncoderId = -1, defaultAudioDelta = 27;
	/**
	 * streamCreated and published are set by propertyChange and polled by connect; fixAudioDelta
	 * switches audio timing to fixed per-frame deltas.
	 */
	private boolean streamCreated, published, mp3Audio, fixAudioDelta;
	/**
	 * queued selects sending through SampleSender instead of straight to the source; active keeps
	 * the sender loop running.
	 */
	private boolean rtmptMode, active, queued = true;
	/**
	 * videoTime is the running video clock in ms; prevAudioTime and prevVideoTime hold the last
	 * positive source times; the two indexes count timestamps collected for frame-time measuring
	 * and start at -1.
	 */
	private int videoTime, prevAudioTime, prevVideoTime, audioTimeIndex = -1, videoTimeIndex = -1, dvAudioDelta; 
	/**
	 * Hold 8 video and 16 audio sample times, averaged once to measure the real spacing between
	 * frames.
	 */
	private int[] videoTimes = new int[8], audioTimes = new int[16];
	/**
	 * Both start as sentinels: video measuring only runs while frameDuration is still 40, audio
	 * while audioFrameDuration is still 27. The constructor sets frameDuration to 1000 / frame
	 * rate, so 30 fps gives 33.3 and skips measuring, while 25 fps keeps 40.
	 */
	private float frameDuration = 40, audioFrameDuration = 27;
	/**
	 * fileName is the last path segment of the url, sent with unpublish; publishMode is the
	 * publish type sent to the server.
	 */
	private String fileName = "live", url, title, publishMode = "live", encoderName;
	private SampleSender sender;
	/**
	 * avcParser locates NAL units in H.264 data; aacParser gives the offset AAC data is copied
	 * from.
	 */
	private BitstreamParser avcParser, aacParser;
	/**
	 * The last MP3 sample, compared with the next one to drop repeats.
	 */
	private JSampleBuffer lastAudioSample;
	/**
	 * aacSampleOffset and aacPacketLength track the AAC chunk split in progress and are reset when
	 * sample handling throws; bufferTime is an argument of the user control message sent after
	 * metadata.
	 */
	private int pendingAudioTime = -1, pendingVideoTime = -1, outputLimit = 0, dropThreshold = 0, bufferTime = 1, aacSampleOffset = -1, aacPacketLength = 0;
	private int queueSize = 32, lastKeyframeTime;
	/**
	 * dropping is set by the sender while buffered output exceeds maxDuration; debug level 6 logs
	 * each sample time.
	 */
	private boolean dropping, debugEnabled = DSEnvironment.getDebugLevel() == 6;
	/**
	 * FLV audio tag byte for MP3: 0x20 plus channel, sample size and rate bits set in the
	 * constructor.
	 */
	private byte audioFlags = (byte)0x20;
	private long connectStartTime;
	/**
	 * Packetizer for MP3 audio, handed each MP3 sample in processSample.
	 */
	private Packetizer audioPacketizer;
	/**
	 * Source times of the second video and second audio sample, -1 until seen.
	 */
	private int firstVideoTime = -1, firstAudioTime = -1;
	
	/**
	 * Reads both media types, sets up codec headers, timing estimates and queue size, then
	 * registers for graph events and connects unless mode has the bit of value 8. Mode bits 8-9
	 * pick the publish type: RECORD gives "record", APPEND "append", neither or both keep "live".
	 * For example mode RECORD | 8 gives (264 >> 8) & 3 = 1, so "record", and leaves connect to the
	 * caller.
	 */
	public RTMPSink(DSFiltergraph fg, String url, String title, DSFilterInfo vInfo, DSFilterInfo aInfo, int mode) throws Exception 
	{
		super(6, fg, vInfo, aInfo, DSFilterInfo.doNotRender(), mode);
		try {
			// With no audio filter aInfo is null and the NullPointerException leaves mp3Audio
			// false.
			this.mp3Audio = aInfo.getName().equalsIgnoreCase("MPEG Layer-3");
		}catch(NullPointerException ex) {}
		switch((mode >> 8) & 0x3) {
			case 1:
				this.publishMode = "record";
			break;
			case 2:
				this.publishMode = "append";
			break;
		}
		// -1 marks each channel as having no header yet, so the first createHeader call on it
		// builds a full 12-byte header.
		for(int i = 0; i < 64; i++)
			chunkStates[i][0] = -1;
		this.retryCount = connectionTimeout;
		this.url = url;
		// RTMPT is recognised by "rtmpt:/" anywhere in the lower-cased url; connect then waits
		// five times as long.
		this.rtmptMode = this.url.toLowerCase().indexOf("rtmpt:/") != -1;
		this.title = title;
		try {
			// A url ending in /app/stream gives fileName "stream"; with no slash or backslash the
			// default "live" stays.
			if(url.indexOf("/") != -1) 
				this.fileName = url.substring(url.lastIndexOf("/")+1);
			else if(url.indexOf("\\") != -1)
				this.fileName = url.substring(url.lastIndexOf("\\")+1);
		}catch(Exception ex) {}
		
		// Of these ids only 0 is read later, by buildMetaData, to take data rate and keyframe
		// interval from the registry; the name is kept so connect can re-read the encoder's output
		// type.
		if(vInfo != null) {
			if(vInfo.getName().toLowerCase().indexOf("ffdshow") != -1)
				this.videoEncoderId = 0;
			else if(vInfo.getName().toLowerCase().indexOf("elecard avc video encoder sd") != -1)
				this.videoEncoderId = 1;
			else if(vInfo.getName().toLowerCase().indexOf("elecard avc video encoder hd") != -1)
				this.videoEncoderId = 2;
			else if(vInfo.getName().toLowerCase().indexOf("lead h264 encoder") != -1)
				this.videoEncoderId = 3;
			this.encoderName = vInfo.getName();
		}
		// audioEncoderId 10 and 11 let buildMetaData read the audio bit rate from the registry
		// when the media type has none.
		if(aInfo != null) {
			if(aInfo.getName().toLowerCase().indexOf("lame") != -1)
				this.audioEncoderId = 10;
			else if(aInfo.getName().toLowerCase().indexOf("elecard aac") != -1)
				this.audioEncoderId = 11;
		}
	
		if(videoFilterId > 0) { 
			DSJUtils.dump(3, "subtype: 0x"+Long.toHexString(videoType.getSubType()), videoType.getFormatBlock(), 0, videoType.getFormatBlock().length);
			videoTiming = true;
			// Subtypes not listed keep videoCodecId 2 and are sent on the Sorenson H.263 path.
			switch(videoType.getSubType()) {
				case 0x8D2D71CB: {
					videoCodecId = 7;
					
					avcParser = BitstreamParser.createForType(8);
					
					byte[] formatBlock = videoType.getFormatBlock();
					int profile = videoType.getExtendedField(14);
					int level = videoType.getExtendedField(15);
					videoType.getExtendedField(16);
					byte[] header = avcParser.getHeader(102, formatBlock, 20);
					// The format block holds the SPS from offset 20 and the PPS at the offset the
					// parser reports, with a 4-byte start code between them, hence spsLength =
					// ppsOffset - 24.
					int ppsOffset = header[2];
					int ppsLength = formatBlock.length-ppsOffset;
					int spsLength = ppsOffset-24;
					byte[] sps = new byte[spsLength];
					System.arraycopy(formatBlock, 20, sps, 0, sps.length);
					byte[] pps = new byte[ppsLength];
					System.arraycopy(formatBlock, ppsOffset, pps, 0, pps.length);
					
					// Five FLV bytes (0x17, packet type 0, three zero composition-time bytes),
					// then the configuration record from offset 5; each 2-byte length gets only
					// its low byte. For SPS 25 and PPS 4 bytes the array is 45 long, with the PPS
					// count at 38, its length at 40 and the PPS at 41.
					avcDecoderConfig = new byte[spsLength+15+1+ppsLength];
					avcDecoderConfig[0] = 0x17; // keyframe & AVC
					avcDecoderConfig[5] = 1; // configuration version
					avcDecoderConfig[6] = (byte)profile; // profile 
					avcDecoderConfig[8] = (byte)level;  // level
					avcDecoderConfig[9] = (byte)0xFF; // nal size length - 1 & 0x3
					avcDecoderConfig[10] = (byte)0xE1;  // 0xE0 (reserved bits) & number sps (1)
					avcDecoderConfig[12] = (byte)spsLength;
					System.arraycopy(sps, 0, avcDecoderConfig, 13, sps.length);
					avcDecoderConfig[13+spsLength] = 1; // number pps
					avcDecoderConfig[15+spsLength] = (byte)ppsLength;
					System.arraycopy(pps, 0, avcDecoderConfig, 16+spsLength, pps.length);
					// Adds a parser-derived figure scaled by 1/1000 to packetCount, as is done
					// with the audio bit rate below.
					packetCount += (int)(avcParser.parseInt(8051, null, videoType.getWidth()*videoType.getHeight(), profile, (int)videoType.getFrameRate()) / 1000f);
					DSJUtils.dump(4, "avcC: ", avcDecoderConfig, 0, avcDecoderConfig.length);
				}
				break;
				case 0x31435641: //AVC1
				case 0x31637661: //avc1
					videoCodecId = 7; //H264, AVCC Avc1
					
					avcParser = BitstreamParser.createForType(8);
					
					// With an avcC box in the block, the five bytes before avccPos go to offsets
					// 6-10 after version 1, and everything from avccPos on is appended at offset
					// 11.
					if(DSJUtils.findFCC_BE(videoType.getFormatBlock(), "avcC") != -1) {
						int avccPos = DSJUtils.findFCC_BE(videoType.getFormatBlock(), "avcC")+10;
						avcDecoderConfig = new byte[11+(videoType.getFormatBlock().length-avccPos)];
						avcDecoderConfig[0] = 0x17;
						avcDecoderConfig[5] = 1;
						System.arraycopy(videoType.getFormatBlock(), avccPos-5, avcDecoderConfig, 6, 5);
						System.arraycopy(videoType.getFormatBlock(), avccPos, avcDecoderConfig, 11, videoType.getFormatBlock().length-avccPos);
						DSJUtils.dump(4, "avcC: ", avcDecoderConfig, 0, avcDecoderConfig.length);
					}else {
						// Otherwise the block holds, from offset 16, a 2-byte SPS length, the SPS,
						// a 2-byte PPS length and the PPS; profile and level are SPS bytes at 19
						// and 21. For a 20-byte SPS and 4-byte PPS the block is 44 bytes and the
						// config 40: the SPS copy ends at 32, the PPS count is at 33 and the PPS
						// part runs 34-39.
						avcDecoderConfig = new byte[11+(videoType.getFormatBlock().length-16)+1];
						avcDecoderConfig[0] = 0x17; // keyframe & AVC
						avcDecoderConfig[5] = 1; // configuration version
						avcDecoderConfig[6] = videoType.getFormatBlock()[19]; // profile 
						avcDecoderConfig[8] = videoType.getFormatBlock()[21];  // level
						avcDecoderConfig[9] = (byte)0xFF; // nal size length - 1 & 0x3
						avcDecoderConfig[10] = (byte)0xE1;  // 0xE0 (reserved bits) & number sps (1)
					
						int spsLength = DSJUtils.readShort(videoType.getFormatBlock(), 16);
						System.arraycopy(videoType.getFormatBlock(), 16, avcDecoderConfig, 11, 2+spsLength);
						avcDecoderConfig[11+spsLength+2] = 1;
						int ppsLength = DSJUtils.readShort(videoType.getFormatBlock(), 16+spsLength+2);
						System.arraycopy(videoType.getFormatBlock(), 16+spsLength+2, avcDecoderConfig, 11+spsLength+2+1, 2+ppsLength);
						DSJUtils.dump(4, "avcC: ", avcDecoderConfig, 0, avcDecoderConfig.length);
					}
				break;
				// Raw H.264 subtypes build no configuration here; processSample derives it from
				// the first sample.
				case 0x34363248: //H264
				case 0x34363268: //h264
					videoCodecId = 7;
					 
					avcParser = BitstreamParser.createForType(8);	
					
				break;
			}
			// minSampleTime becomes the shorter frame time of the streams and seeds the sender's
			// sleep time.
			minSampleTime = Math.min(videoType.getFrameTime(), minSampleTime);
			if(videoType.getFrameRate() > 0)
				this.frameDuration = 1000 / videoType.getFrameRate();
			// outputBufferFrames sums per-stream frame times here and is averaged over streamCount
			// below.
			outputBufferFrames += videoType.getFrameTime();
		}
		
		if(audioFilterId > 0) {
			audioTiming = true;
			// Graph type 3, or a capture graph whose video device path contains "avc" and has no
			// separate audio device, counts as a DV-type source with fixed audio deltas.
			if(fg.type == 3 || (fg.type == 4 && (((DSCapture)fg).getActiveVideoDevice() != null && ((DSCapture)fg).getActiveVideoDevice().getFilterInfo().getPath().indexOf("avc") != -1) && ((DSCapture)fg).getActiveAudioDevice() == null)) {
				DSJUtils.logln(3, "RTMPSink - DVSource, using fix audio delta");
				this.fixAudioDelta = true;
			}
			
			switch(audioType.getSubType()) {	
				case 0x55: //mp3
					audioCodecId = 2;	
				
					audioFlags = (byte)0x20;
					// FLV audio flags: bit 0 stereo, bit 1 16-bit, bits 2-3 rate. 44.1 kHz 16-bit
					// stereo gives 0x20 | 0x01 | 0x02 | 0x0C = 0x2F; 48 kHz sets no rate bits.
					audioFlags |= audioType.getNumChannels() == 2 ? (byte)0x01 : (byte)0x00;
					audioFlags |= audioType.getBitDepth() != 8 ? (byte)0x02 : (byte)0x00;
					if(audioType.getSampleRate() == 44100)
						audioFlags |= (byte)0x0C;
					else if(audioType.getSampleRate() == 22050)
						audioFlags |= (byte)0x08;
					else if(audioType.getSampleRate() == 11025)
						audioFlags |= (byte)0x04;	
					
					// Both this packetizer and the sink are shared, so MP3 samples go through
					// audioPacketizer.handle in processSample.
					audioPacketizer = Packetizer.create(3, audioType, this);
				break;	
				case 0xFF: //AAC
					
				case 0x0100: //AAC
					audioCodecId = 10;			
					aacParser = BitstreamParser.createForType(5);
					// The AAC sequence header starts with 0xAF and packet type 0, followed by the
					// first two bytes of the audio format block.
					aacConfig = new byte[]{(byte)0xAF, 0, audioType.getFormatBlock()[0], audioType.getFormatBlock()[1], 6};
					  
				break;
				default:
					// Any other audio subtype aborts construction with code -4.
					throw new DSJException("RTMPSink - unsupported audio type", -4);
			}	
			
			if(fixAudioDelta) { // DV source: fixed audio delta per sample rate
				if(audioType.getSampleRate() == 32000)
					dvAudioDelta = 32;
				else if(audioType.getSampleRate() == 44100)
					dvAudioDelta = 23;
				else if(audioType.getSampleRate() == 48000)
					dvAudioDelta = 21;
				// Sample rates other than these three leave dvAudioDelta, and so the default
				// delta, at 0.
				defaultAudioDelta = this.dvAudioDelta; 
				outputBufferFrames += this.dvAudioDelta;
			}else
				outputBufferFrames += audioType.getFrameTime();
			
			// For example 128000 bit/s adds 128.
			packetCount += (int)(audioType.getBitRate() / 1000f);
			minSampleTime = Math.min(audioType.getFrameTime(), minSampleTime);
		}
	
		DSJUtils.logln(3, "RTMPSink, nr. of streams: "+streamCount+" vID: "+videoFilterId+" aID: "+audioFilterId); 
		// Example: video 40 ms and audio 26 ms average to 33, and 1000/33 = 30 is raised to the 32
		// minimum; a single stream uses 10 instead. Averages outside 1-100 fall back to 30.
		this.outputBufferFrames /= streamCount;
		if(!(outputBufferFrames > 0 && outputBufferFrames <= 100))
			outputBufferFrames = 30;
		queueSize = Math.max(32, 1000/outputBufferFrames);
		if(streamCount == 1)
			queueSize = 10;
		DSJUtils.logln(4, "RTMPSink, avg. delta: "+outputBufferFrames+" queue size: "+queueSize);
	
		// Registered before connect, which waits on flags that propertyChange sets.
		graph.addPropertyChangeListener(this);
		
		if((mode & 8) == 0)
			connect();
	}
	
	/**
	 * Runs once per sink, returning at once if a source exists, and blocks until the server
	 * confirms each step or the limit passes, throwing DSJException -950 on timeout. Steps go in
	 * order: connect reply, createStream, publish, metadata, buffer setting; samples are ignored
	 * until videoEnabled is set at the end.
	 */
	public void connect() throws Exception
	{
		if(source != null)
			return;
		
		this.connectStartTime = System.currentTimeMillis();
		
		try {
			// If opening the source fails, the graph is stopped before the exception propagates.
			source = new RTMPSource(url, "", 0x60 | (flags & 0x2000), this);
		}catch(Exception ex) {
			this.graph.stop();
        	throw ex;
		}
		
		int waited = 0;
		// Polls every 20 ms for the connect reply, about 2 s with the default limit or 10 s in
		// RTMPT mode.
		while(!transmuxing && (waited += 20) < retryCount * (rtmptMode ? 5 : 1)) {
			try {Thread.currentThread().sleep(20);}catch(Exception ex) {}
		}
		
		if(!transmuxing)
			throw new DSJException("Connection failed, timeout", -950);
	
		// The connect reply was a "_result" too, so the flag is cleared before createStream goes out.
		streamCreated = false;	
		// createStream is an AMF0 command message (type 20) with transaction id 2 and a null
		// command object.
		source.sendRTMP(new RTMPMessage(20, new AMFType[]{new AMFType(2, "createStream"), new AMFType(0, new Double(2)), new AMFType(5, null)}));
		int count = 0;
		// Later waits poll in 200 ms steps, 500 ms for RTMPT, up to the same limit.
		int step = rtmptMode ? 500 : 200;
		while(!streamCreated && (count += step) < retryCount * (rtmptMode ? 5 : 1)) {
			try {Thread.currentThread().sleep(step);}catch(Exception ex) {}
		}
		
		if(!streamCreated)
			throw new DSJException("CreateStream failed, timeout", -950);
		
		streamCreated = false;
		
		try {Thread.currentThread().sleep(100);}catch(Exception ex) {}
		
		// Publish goes on channel 4 to the created message stream, with title as stream name and
		// the record, append or live type.
		source.sendRTMP(new RTMPMessage(4, messageStreamId, 20, new AMFType[]{new AMFType(2, "publish"), new AMFType(0, new Double(0)), new AMFType(5, null), new AMFType(2, title), new AMFType(2, publishMode)}));
		count = 0;
		while(!published && (count += step) < retryCount * (rtmptMode ? 5 : 1)) {
			try {Thread.currentThread().sleep(step);}catch(Exception ex) {}
		}
	
		if(!published)
			throw new DSJException("Stream not published, timeout", -950);
	
		// The encoder's output type is re-read when the bit of value 8 is set with a known
		// encoder, or when either of the bits of value 2 and 4 is set. A frame rate of 25 or none
		// becomes 1000 / frame time, e.g. 33 ms gives 30.3 fps; failures keep the earlier type.
		if((encoderName != null && (this.flags & 8) != 0) || (this.flags & 6) != 0) {
			try {
				this.videoType = this.graph.findFilterByName(encoderName).getPin(0, 0).getConnectionMediaType();
				if(videoType.getFrameRate() <= 0 || videoType.getFrameRate() == 25)
					videoType.setFrameRate(1000f / videoType.getFrameTime());
				DSJUtils.logln(4, "videoType from encoder "+videoType);
			}catch(Exception ex) {} 
		}
	 
		RTMPMessage message = buildMetaData();
		source.sendRTMP(message);
		try {Thread.currentThread().sleep(500);}catch(Exception ex) {}
		
		// User control message (type 4) on channel 2, sent after metadata, with bufferTime as its
		// second argument.
		source.sendRTMP(new RTMPMessage(2, 0, 4, new AMFType[]{new AMFType(16, 3), new AMFType(4, bufferTime), new AMFType(4, 0)}));
		// From here processSample accepts samples.
		videoEnabled = true;
	
		this.setState(1);
	}
	
	/**
	 * Sets the wait limit in ms for sinks created afterwards.
	 */
	public static void setConnectionTimeout(int millis)
    {
        connectionTimeout = millis;
    }
    
	/**
	 * Queue length for a buffering time: 2000 ms at an average delta of 40 gives 50, never fewer
	 * than 32.
	 */
	final void setQueueLimit(int millis)
	{
		queueSize = Math.max(32, millis/outputBufferFrames);
	}
		
	/**
	 * Sends straight to the source, bypassing the sender queue; needs connect to have created the
	 * source.
	 */
	public void sendRTMP(RTMPMessage message) throws Exception
	{
		this.source.sendRTMP(message);	
	}
	
	public int getChunkSize()
	{
		return this.chunkSize;
	}
	
	/**
	 * Shares the lock of processSample, so no sample is being chunked while the size changes.
	 */
	public synchronized void setChunkSize(int chunkSize) throws Exception
	{
		this.chunkSize = chunkSize;
		// Set Chunk Size is message type 1 on channel 2, stream 0. The local size changes first,
		// so chunking of later samples already uses it. Once the sender runs, it sends this itself
		// in front of the first message split at the new size.
		RTMPMessage message = new RTMPMessage(2, 0, 1, new AMFType[]{new AMFType(4, chunkSize)});
		if(sender == null)
			this.sendRTMP(message);
	}
	
	/**
	 * Event type 160 carries name and value string pairs from the server and drives the connect
	 * flags; type 150 with value 11 sends unpublish; type 22 stops the sender loop; type -1 closes
	 * the source.
	 */
	public void propertyChange(PropertyChangeEvent evt)
   	{
   		// Events this sink forwarded carry its ID as propagation id and are ignored when they come
   		// back; a non-numeric id is still read but not forwarded.
   		if(DSJUtils.getEventType(evt) == 160) {
   			String propagationId = evt.getPropagationId().toString();
   			boolean forward = true;
   			try {
   				if(Integer.parseInt(propagationId) == getID())
   					return;
   			}catch(Exception ex) {
   				forward = false;
   			}
   			
			try {
			    String[] msg = (String[])evt.getOldValue();
				// Even entries are names and odd entries values; an odd-length array throws on its
				// last pair and the catch ends the loop without forwarding.
				for(int i = 0; i < msg.length; i+=2) {
			    	DSJUtils.logln(4, msg[i]+" - "+msg[i+1]);
			    	if(msg[i+1].equalsIgnoreCase("Connection succeeded.")) transmuxing = true;
			
			    	if(msg[i+1].equalsIgnoreCase("_result")) streamCreated = true;
			    	if(msg[i+1].equalsIgnoreCase("onBWDone")) ;
			   	
			    	// valueFor returns null when there is no "code" pair, so such a reply throws
			    	// here and the rest of the event is skipped.
			    	if((msg[i+1].equalsIgnoreCase("onFCPublish") || msg[i+1].equalsIgnoreCase("onStatus")) && valueFor("code", msg).equalsIgnoreCase("NetStream.Publish.Start")) 
			    			published = true;
			    	
			    	// lastAudioTime and lastVideoTime count bytes taken from the graph and bytes
			    	// sent by the sender.
			    	if(msg[i].equalsIgnoreCase("Bytes read")) 
			    			DSJUtils.logln(4, "total bytes in: "+this.lastAudioTime+"\ntotal bytes sent: "+this.lastVideoTime+"\nServer received: "+msg[i+1]);
			    }
			    if(forward) {
					// Tagging with this sink's ID makes the copy that returns from the graph be
					// ignored at the top.
					evt.setPropagationId(String.valueOf(getID()));
					this.graph.setEvent(evt, 0);
			    }
			}catch(Exception ex) {}
			return;
   		}else if(DSJUtils.getEventType(evt) == 150) {
   			if(DSJUtils.getEventValue_int(evt) == 11) {
   				try {
   					// Unpublish uses the same stream id and title as publish, plus the url's last
   					// path segment.
   					sendRTMP(new RTMPMessage(4, this.messageStreamId, 20, new AMFType[]{new AMFType(2, "unpublish"), new AMFType(0, new Double(0)), new AMFType(5, null), new AMFType(2, title), new AMFType(2, fileName)}));
   				}catch(Exception ex) {}
   				return;
   			}
   		}else if(DSJUtils.getEventType(evt) == 22) {
			this.active = false;
   		}else if(DSJUtils.getEventType(evt) == -1) {
			close();
   		}
   	}
	   		   	
   	/**
   	 * Stops the sender loop and closes the source; any failure, including a missing source before
   	 * connect, is ignored.
   	 */
   	public void close()
   	{
    		try {
      		DSJUtils.logln(7, "RTMPSink close");
		    	this.active = false; 
		    	this.source.closeSource(true);
		}catch(Exception ex) {}
   	}
 
   	/**
   	 * Returns the value after the first name equal to selector, ignoring case, or null.
   	 */
   	private static String valueFor(String selector, String[] msg)
   	{
   		for(int i = 0; i < msg.length; i+=2)
   			if(msg[i].equalsIgnoreCase(selector))
   					return msg[i+1];
   		return null;
   	}
    	
	private RTMPMessage buildMetaData()
	{	
		Vector metaData = new Vector();
		
		metaData.add(new AMFType(2, "title", false));
		metaData.add(new AMFType(2, title));
		
		if(this.videoType != null) {
			metaData.add(new AMFType(2, "framerate", false));
			metaData.add(new AMFType(0, new Double(videoType.getFrameRate())));
			metaData.add(new AMFType(2, "width", false));
			metaData.add(new AMFType(0, new Double(videoType.getWidth())));
			metaData.add(new AMFType(2, "height", false));
			metaData.add(new AMFType(0, new Double(videoType.getHeight())));
			
			if(this.videoEncoderId == 0) {
				// The registry path gets the 64-bit suffix when os.arch contains "64".
				String regPath = "SOFTWARE\\GNU\\ffdshow"+(System.getProperty("os.arch").indexOf("64") != -1 ? "64_enc" : "_enc");
			
				try {
					int avgRate = Registry.getSubKeyValue_Int(1, regPath, "bitrate1000");
					metaData.add(new AMFType(2, "videodatarate", false));
					metaData.add(new AMFType(0, new Double(avgRate)));
				}catch(Exception ex) {}
		
				try {
					int maxKF = Registry.getSubKeyValue_Int(1, regPath, "max_key_interval");
					metaData.add(new AMFType(2, "videokeyframe_frequency", false));
					metaData.add(new AMFType(0, new Double(maxKF)));
				}catch(Exception ex) {}
			}else if(videoType.getBitRate() > 0) {
				metaData.add(new AMFType(2, "videodatarate", false));
				metaData.add(new AMFType(0, new Double(videoType.getBitRate())));
			}
			
			metaData.add(new AMFType(2, "videocodecid", false));
			metaData.add(new AMFType(0, new Double(videoCodecId)));
			
			if(videoCodecId == 7)  {
				// Profile and level are written only once level is known, from the media type or
				// from the first sample's SPS in processSample.
				if(videoType.getExtendedField(15) > 0) {	
				
					metaData.add(new AMFType(2, "avclevel", false));
					metaData.add(new AMFType(0, new Double(videoType.getExtendedField(15))));
					metaData.add(new AMFType(2, "avcprofile", false));
					metaData.add(new AMFType(0, new Double(videoType.getExtendedField(14))));
				}
			}
		}
		
		if(this.audioType != null) {	
			metaData.add(new AMFType(2, "audiosamplerate", false));
			metaData.add(new AMFType(0, new Double(audioType.getSampleRate())));
			metaData.add(new AMFType(2, "audiochannels", false));
			metaData.add(new AMFType(0, new Double(audioType.getNumChannels())));
			metaData.add(new AMFType(2, "audiocodecid", false));
			metaData.add(new AMFType(0, new Double(audioCodecId)));
			
			if(audioType.getBitRate() > 0) {
				metaData.add(new AMFType(2, "audiodatarate", false));
				// Bit rate in bit/s becomes kbit/s, e.g. 128000 gives 128.
				metaData.add(new AMFType(0, new Double(audioType.getBitRate() / 1000)));
			}else if(this.audioEncoderId == 10) {
				try {
					int bitRate = Registry.getSubKeyValue_Int(1, "Software\\GNU\\LAME MPEG Layer III Audio Encoder Filter", "Bitrate");
					metaData.add(new AMFType(2, "audiodatarate", false));
					metaData.add(new AMFType(0, new Double(bitRate)));
				}catch(Exception ex) {}
			}else if(this.audioEncoderId == 11) {
				try {
					int bitRate = Registry.getSubKeyValue_Int(1, "Software\\Elecard\\Elecard AAC Audio Encoder\\java.exe", "Bit rate (kbps)");
					metaData.add(new AMFType(2, "audiodatarate", false));
					metaData.add(new AMFType(0, new Double(bitRate)));
				}catch(Exception ex) {}
			}
		}
		
		AMFType[] metaArgs = new AMFType[metaData.size()];
		metaData.copyInto(metaArgs);
		metaData.removeAllElements();
		// Type 9 closes the argument list as object end.
		AMFType[] args = new AMFType[]{new AMFType(2, "@setDataFrame"), new AMFType(2, "onMetaData"), new AMFType(3, metaArgs), new AMFType(9, null)};
		return new RTMPMessage(4, 1, 18, args);
	}

	/**
	 * Routes samples by filter ID; other IDs are ignored and every exception is swallowed.
	 */
	public void sampleReceived(SampleBuffer sBuf)
    {
    	DSSampleBuffer src = (DSSampleBuffer)sBuf;
    	try {
		if(src.getFilterID() == this.videoFilterId) {		
			processSample(0, src);
			if(debugEnabled) DSJUtils.logln("v "+src.getSampleTime());
		}else if(src.getFilterID() == this.audioFilterId) {		
			processSample(1, src);
			if(debugEnabled) DSJUtils.logln("a "+src.getSampleTime());
		}
    	}catch(Exception ex) {}
    }
	
	// mode 0: video, mode 1: audio
	private synchronized void processSample(int mode, DSSampleBuffer src)
	{
		// Samples are ignored until connect sets videoEnabled at its end, and while audioEnabled
		// is set.
		if(!videoEnabled || audioEnabled)
			return;
		
		// The sender thread starts with the first accepted sample and runs while active.
		if(queued && sender == null) {
			active = true;
			sender = new SampleSender();
			new Thread(sender).start();
		}
		
		try {	
			byte[] data = src.getSample();
			int len = src.getSampleLength();
			int delta = 0, sampleFlags = src.getSampleFlags();
			int packetNum = 0;
			
			// Empty samples are skipped before any clock moves.
			if(len <= 0)
				return;
			
			// For MP3 a sample equal to the previous one over their common length is logged and
			// dropped, and lastAudioSample stays as it was.
			if(mp3Audio && mode == 1) {
				if(lastAudioSample == null)
					lastAudioSample = src.persist();
				else {
					try {
					boolean equal = true;
					for(int i = 0; i < Math.min(lastAudioSample.getSampleLength(), len); i++) {
						if(lastAudioSample.getSample()[i] != data[i]) {
							equal = false;
							break;
						}
					}
					if(equal) {
						DSJUtils.logln(4, "got equal sample twice");
						return;
					}	
					}catch(Exception ex) {ex.printStackTrace();}
				}
			}
			
			// Counts bytes taken in, reported as "total bytes in".
			lastAudioTime += len;
			
			try {
				checkTimeStall(src.getFilterID() == videoFilterId ? 0 : 1, src.getSampleTime());
			}catch(Exception ex) {}
			
			switch(mode) {
				case 0: {
					videoFrameCount++;
					if(videoFrameCount >= 2 && firstVideoTime < 0)
						firstVideoTime = src.getSampleTime();
					// From the third frame, while frameDuration holds the 40 sentinel, eight times
					// are stored and their seven gaps averaged. Times 1000, 1040 up to 1280 sum to
					// 280 and give 40; the index keeps growing afterwards, so this runs once.
					if(videoFrameCount > 2 && frameDuration == 40) {
						if(videoTimeIndex++ < videoTimes.length-1) {
							videoTimes[videoTimeIndex] = src.getSampleTime();
							if(videoTimeIndex >= videoTimes.length-1) {
								int div = 0;
								for(int i = videoTimes.length-1; i > 0; i--)								
									div += videoTimes[i] - videoTimes[i-1];
								videoType.setFrameTime((int)(((float)div)/ (videoTimes.length-1)));
								videoFrameTime = videoType.getFrameTime();
								this.frameDuration = 1000f / videoType.getFrameRate();
								if(this.audioFrameTime > 0)
									this.minSampleTime = Math.min(videoType.getFrameTime(), audioFrameTime);
								else
								  	this.minSampleTime = videoType.getFrameTime();
								// The sender's sleep drops to the shortest frame time minus 9 ms,
								// e.g. 31 for 40 ms frames.
								if(queued) 
									sender.setSleepTime(this.minSampleTime-9);
							}
						}
					}
					// videoTime advances by the real gap when the source time moves forward,
					// otherwise by one frame time: from 1000 to 1040 adds 40, a repeated time adds
					// videoFrameTime.
					if(src.getSampleTime() > prevVideoTime)
						this.videoTime += src.getSampleTime() - prevVideoTime;
					else
						this.videoTime += this.videoFrameTime;
					if(src.getSampleTime() > 0)
						prevVideoTime = src.getSampleTime();
					// errorCount holds videoTime of the previous frame, so delta is this frame's
					// step; a negative step drops the frame without updating errorCount.
					delta = videoTime-errorCount;
					if(delta >= 0) {
						src.setDeltaTime(delta);
					}else {
						DSJUtils.logln(4, "RTMPSink, negative video delta "+src.getSampleTime()+" "+videoTime+" "+errorCount);
						return;
					}
					int currentTime = videoTime;
					errorCount = videoTime;
					
					switch(videoCodecId) {
                    case 7: { // H.264
                    	// The first H.264 frame is preceded by the sequence header, sent straight
                    	// to the source with time 0; resetting the chunk state before and after
                    	// gives both the header and the first frame a full 12-byte header.
                    	if(this.videoFrameCount == 1) {
                    		if(avcDecoderConfig != null) {
								this.chunkStates[videoChannel][0] = -1;
								byte[] head = this.createHeader(videoChannel, 0, avcDecoderConfig.length);
								this.setTimestamp(head, 0);
								System.arraycopy(head, 0, videoBuffer, 0, head.length);
								System.arraycopy(avcDecoderConfig, 0, videoBuffer, head.length, avcDecoderConfig.length);
								source.sendRTMP(videoBuffer, 0, head.length+avcDecoderConfig.length);
								DSJUtils.dump(5, "avcC out\n", videoBuffer, 0, head.length+avcDecoderConfig.length);
								
								this.chunkStates[videoChannel][0] = -1;
                    		}else if(DSJUtils.findFCC(data, 0, "x264", true) != -1 && DSJUtils.findFCC(data, 0, "x264", true) < 48) {
								// decoder configuration built from the SPS and PPS found in the first sample
								byte[] spsInfo = avcParser.getHeader(102, data, 5);
								// The parser reports the next NAL start as a big-endian 16-bit
								// offset in bytes 1-2; each length subtracts the 4-byte start code
								// before the next unit. SPS at 30, PPS at 52 and the next unit at
								// 60 give spsLength 18 and ppsLength 4.
								int spsOffset = (((int)spsInfo[1] & 0xFF)<<8) | ((int)spsInfo[2] & 0xFF);
								byte[] ppsInfo = avcParser.getHeader(102, data, spsOffset);
								int ppsOffset = (((int)ppsInfo[1] & 0xFF)<<8) | ((int)ppsInfo[2] & 0xFF);
								byte[] nextInfo = avcParser.getHeader(102, data, ppsOffset);
								int nextOffset = (((int)nextInfo[1] & 0xFF)<<8) | ((int)nextInfo[2] & 0xFF);
								int spsLength = ppsOffset-spsOffset-4;
								int ppsLength = nextOffset-ppsOffset-4;
								
								// Unlike the constructor's version this array starts at the
								// configuration record; the five FLV bytes go into videoBuffer in
								// front of it. The SPS sits at 8 with its length at 7, the PPS
								// count at 8+spsLength, the PPS at 11+spsLength.
								avcDecoderConfig = new byte[spsLength+11+ppsLength];
							    avcDecoderConfig[0] = 1; // configuration version
							    avcDecoderConfig[7] = (byte)spsLength;
							    avcDecoderConfig[8+spsLength] = 1;
							    avcDecoderConfig[9+spsLength] = 0;
							    avcDecoderConfig[10+spsLength] = (byte)ppsLength;
							    
							    System.arraycopy(data, spsOffset, avcDecoderConfig, 8, spsLength);
							    System.arraycopy(data, ppsOffset, avcDecoderConfig, spsLength+11, ppsLength);
	
							    // Bytes 9 and 11 are the SPS's second and fourth bytes, used as
							    // profile and level; only when the media type had no profile are
							    // they stored and copied into the record with the length-size and
							    // SPS-count bytes.
							    if(videoType.getExtendedField(14) == 0) {
							    	videoType.setExtendedField(14, (int)avcDecoderConfig[9] & 0xFF);
							    	videoType.setExtendedField(15, (int)avcDecoderConfig[11] & 0xFF);
							    	packetCount += (int)(avcParser.parseInt(8051, null, videoType.getWidth()*videoType.getHeight(), videoType.getExtendedField(14), (int)videoType.getFrameRate()) / 1000f);
							    	
									avcDecoderConfig[1] = avcDecoderConfig[9];
									avcDecoderConfig[3] = avcDecoderConfig[11];
									avcDecoderConfig[4] = (byte)0xFF;
									avcDecoderConfig[5] = (byte)0xE1;
							    }
							  	this.chunkStates[videoChannel][0] = -1;
								byte[] head = this.createHeader(videoChannel, 0, avcDecoderConfig.length+5);
																										
								this.setTimestamp(head, 0);
								System.arraycopy(head, 0, videoBuffer, 0, head.length);
								videoBuffer[head.length] = 0x17;
								
								for(int i = 0; i < 4; i++)
									videoBuffer[head.length+1+i] = 0;
							    
								System.arraycopy(avcDecoderConfig, 0, videoBuffer, head.length+5, avcDecoderConfig.length);
								source.sendRTMP(videoBuffer, 0, head.length+avcDecoderConfig.length+5);
								DSJUtils.dump(5, "avcC out\n", videoBuffer, 0, head.length+avcDecoderConfig.length+5);
								// Counts the header as a frame, so the time-0 stamp for the first
								// frame below is not applied.
								videoFrameCount++;
								
								this.chunkStates[videoChannel][0] = -1;
                    		}
                    	}   
						
						int sampleOffset = 0;
						// Annex B input: walks NAL units to the first slice of type 1 or 5, sets
						// bit 0 of sampleFlags only for type 5, and sends from there as one
						// length-prefixed unit; with no slice the sample is dropped.
						if(DSJUtils.MPEGStart(data, 0, 4)) {
							// skip to the first coded slice, keyframe flag from its NAL type
							while(sampleOffset != -1 && sampleOffset < len) {
								byte[] info = avcParser.getHeader(102, data, sampleOffset);
								if(info == null) {
									sampleOffset = -1;
									break;
								}
								int typ = info[0] & 0x1F;
								sampleOffset = (((int)info[1] & 0xFF) << 8) | ((int)info[2] & 0xFF);
								if(typ != 1 && typ != 5)
									continue;
								sampleFlags &= ~1;
								if(typ == 5)
									sampleFlags |= 1;
								break;
							}
						}else {
							// Length-prefixed input is accepted only as a single NAL unit: a
							// 1204-byte sample needs a length field of 1200.
							int frameLen = DSJUtils.readInt(data, 0);
							if(frameLen != len-4) {
								DSJUtils.logln(-1, "H264, currently unsupported fragmentation");
								return;
							}
							sampleOffset = 4;
							int typ = data[4] & 0x1F;
							if(typ == 1 || typ == 5) {
								sampleFlags &= ~1;
								if(typ == 5)
									sampleFlags |= 1;
							}
						}
					
                    	if(sampleOffset < 0) return;
                    
                    	int payLoadLen = len - sampleOffset;
            			byte[] head = this.createHeader(videoChannel, delta, payLoadLen+9); 
						
                        // Room is needed for payload, the 9-byte prefix, the header and one
                        // continuation byte per chunk. The buffer grows by half until it fits, e.g. 131072
                        // to 196608.
                        while((payLoadLen+9+head.length+(payLoadLen / chunkSize) > videoBuffer.length))
                            videoBuffer = new byte[(int)((float)videoBuffer.length*1.5f)];
                      	if(videoFrameCount == 1)
							this.setTimestamp(head, 0);
	                    System.arraycopy(head, 0, videoBuffer, 0, head.length);
		                // The 9 bytes before the payload: frame type with codec (0x17 key, 0x27
		                // inter), packet type 1, three zero composition-time bytes and the 4-byte
		                // payload length.
		                videoBuffer[head.length] = (byte)((sampleFlags & 1) != 0 ? 0x17 : 0x27);
			            videoBuffer[head.length+1] = 1;
				       	videoBuffer[head.length+2] = 0; 
						videoBuffer[head.length+3] = 0; 
	    	    		videoBuffer[head.length+4] = 0; 
						
						DSJUtils.writeInt(payLoadLen, videoBuffer, head.length+5);
						
	                    // The first chunk carries the 9 prefix bytes, so with chunk size 128 up to
	                    // 119 payload bytes fit one message.
	                    if(payLoadLen <= (chunkSize-9)) {
	                    	System.arraycopy(data, sampleOffset, videoBuffer, head.length+9, payLoadLen);
	    
	                    	if(queued)  
	                    		sender.enqueue(new JSampleBuffer(videoType, videoBuffer, 0, payLoadLen+head.length+9, currentTime, chunkSize, delta, sampleFlags));
	                   		else
                    			source.sendRTMP(videoBuffer, 0, payLoadLen+head.length+9);
		                    return;
	                    }
						
						// Chunks hold chunkSize - 9 bytes, then chunkSize each, with a one-byte
						// header 0xC0 | channel between. With chunk size 128 a 300-byte payload
						// from offset 4 goes as 119, 128 and 53 bytes with two separators, 9 +
						// header + 302 bytes in all.
						int bufferPos = 0, samplePos = sampleOffset, packetLen;
	                    while(samplePos < (payLoadLen+sampleOffset)) {
							packetLen = packetNum++ > 0 ? chunkSize : chunkSize-9;
	                		if(samplePos+packetLen >= len)
	                			packetLen = len-samplePos;	      
	                		
	                		try {
	                			System.arraycopy(data, samplePos, videoBuffer, head.length+9+bufferPos, packetLen);
	                		}catch(Exception ex) {
	                			DSJUtils.logln(len+" "+samplePos+" "+(head.length+9+bufferPos)+" "+packetLen);
	                			break;
	                		}
	                		samplePos += packetLen;
                            bufferPos += packetLen;
                            if(samplePos < len)
                            	videoBuffer[head.length+9+bufferPos++] = (byte)(0xC0 | videoChannel);
                        }
                        
                        if(queued)
                    		sender.enqueue(new JSampleBuffer(videoType, videoBuffer, 0, 9+head.length+bufferPos, currentTime, chunkSize, delta, sampleFlags));
	                   	else
                    		source.sendRTMP(videoBuffer, 0, 9+head.length+bufferPos);	
					
						return;
                    }
						
                    // Sorenson H.263: one FLV byte, 0x12 when the sample is flagged key, otherwise
                    // 0x32 or 0x22 by bit 43 of the frame; the first chunk holds chunkSize - 1
                    // payload bytes.
                    case 2: { //Sorenson h.263
                    	byte[] head = this.createHeader(videoChannel, delta, len+1); // 1 flag byte
						
	                    if(len + head.length+ (len / chunkSize) > videoBuffer.length)
	                        videoBuffer = new byte[(int)((float)videoBuffer.length*1.5f)];
						if(this.videoFrameCount == 1)
							this.setTimestamp(head, 0);
	                    System.arraycopy(head, 0, videoBuffer, 0, head.length);
						
						boolean isKeyFrame = DSJUtils.getBits(data, 43, 1) == 0;
		                videoBuffer[head.length] = (byte)((sampleFlags & 1) != 0 ? 0x12 : isKeyFrame ? 0x32 : 0x22);
						
	                    if(len <= (chunkSize-1)) {
	                    	System.arraycopy(data, 0, videoBuffer, head.length+1, len);
	    
	                    	if(queued)
	                    		sender.enqueue(new JSampleBuffer(videoType, videoBuffer, 0, len+head.length+1, currentTime, chunkSize, delta, sampleFlags));
	                   		else
                    			source.sendRTMP(videoBuffer, 0, len+head.length+1);  
		                    return;
	                    }
						int bufferPos = 0, samplePos = 0, packetLen;
	                    while(samplePos < len) {
	                		packetLen = packetNum++ > 0 ? chunkSize : chunkSize-1;
	                		if(samplePos+packetLen >= len)
	                			packetLen = len-samplePos;	      
	                		
	                		try {
	                			System.arraycopy(data, samplePos, videoBuffer, head.length+1+bufferPos, packetLen);
	                		}catch(Exception ex) {
	                			DSJUtils.logln("RTMPSink "+len+" "+samplePos+" "+(head.length+1+bufferPos)+" "+packetLen);
	                			break;
	                		}
	                		samplePos += packetLen;
                            bufferPos += packetLen;
                            if(samplePos < len)
                            	videoBuffer[head.length+1+bufferPos++] = (byte)(0xC0 | videoChannel);
                        } 	
                        if(queued)
                    		sender.enqueue(new JSampleBuffer(videoType, videoBuffer, 0, 1+head.length+bufferPos, currentTime, chunkSize, delta, sampleFlags));
                   		else
                    		source.sendRTMP(videoBuffer, 0, 1+head.length+bufferPos);
                    }
					}
				}
			break;
			case 1: {
				audioFrameCount++;
				// DV-type timing: every 30th audio frame the fixed delta moves 1 ms toward the
				// video clock when audio leads or lags it by over 100 ms, and returns to the
				// default whenever within 50 ms. At 44.1 kHz, audio 150 ms ahead on frame 60 turns
				// 23 into 22.
				if(fixAudioDelta) {
					if(droppedFrames > this.videoTime+100 && (audioFrameCount % 30) == 0)
						dvAudioDelta--;
					else if(droppedFrames < this.videoTime-100  && (audioFrameCount % 30) == 0)
						dvAudioDelta++;
					else if(droppedFrames < this.videoTime+50  && droppedFrames > this.videoTime-50)
						dvAudioDelta = this.defaultAudioDelta;
					
					delta = this.dvAudioDelta;
					droppedFrames += this.dvAudioDelta;
				
				}else {
					if(audioFrameCount > 1 && firstAudioTime < 0)
						firstAudioTime = src.getSampleTime();
					
					// Measures audio spacing once from 16 times (15 gaps) while the 27 sentinel
					// holds: times 26 ms apart sum to 390 and give 26.
					if(audioFrameDuration == 27) {
						if(audioTimeIndex++ < audioTimes.length-1) {
							audioTimes[audioTimeIndex] = src.getSampleTime();
							if(audioTimeIndex >= audioTimes.length-1) {
								int div = 0;
								for(int i = audioTimes.length-1; i > 0; i--)
									div += audioTimes[i] - audioTimes[i-1];
								// Gaps summing under 25 ms log a warning and the break leaves the
								// mode switch, so this sample is not sent; the index is already
								// full, so measuring is not retried.
								if(div < 25) {
									DSJUtils.logln(2, "warning, suspicious audio timestamps");
									break;
								}
								audioType.setFrameTime(div / (audioTimes.length-1));
								this.audioFrameTime = audioType.getFrameTime();
								this.audioFrameDuration = ((float)div) / (audioTimes.length-1);
								
								if(this.videoFrameTime > 0)
									this.minSampleTime = Math.min(audioType.getFrameTime(), videoFrameTime);
								else 
									this.minSampleTime = audioType.getFrameTime();
								// AAC allows 19 ms below the shortest frame time, other audio 9
								// ms.
								if(queued) 
									sender.setSleepTime(minSampleTime-(audioCodecId == 10 ? 19 : 9));
							}
						}
					}
					// Audio clock as for video: the real gap when time moves forward, one frame
					// time otherwise.
					if(src.getSampleTime() > prevAudioTime)
						this.droppedFrames += src.getSampleTime() - prevAudioTime;
					else
						this.droppedFrames += this.audioFrameTime;
					if(src.getSampleTime() > 0)
						prevAudioTime = src.getSampleTime();
					// droppedFrames is the running audio time and reconnectCount its previous
					// value.
					delta = droppedFrames-reconnectCount;
				}
				
				// A negative step skips the sample and leaves reconnectCount as it was.
				if(delta >= 0) {
					src.setDeltaTime(delta); 
				}else {
					DSJUtils.logln(4, "RTMPSink, negative audio delta "+src.getSampleTime()+" "+droppedFrames+" "+reconnectCount);
					break;
				}
				reconnectCount = droppedFrames;
				switch(audioCodecId) {
	                case 2: //MP3
	               		audioPacketizer.handle(src);
	                break;
	                case 10: // AAC 
	                	// The first AAC frame is preceded by the sequence header sent straight to
	                	// the source; the extra count and the reset chunk state give the next
	                	// message a full 12-byte header.
	                	if(this.audioFrameCount == 1) {
	                		byte[] head = this.createHeader(audioChannel, 0, aacConfig.length);
							System.arraycopy(head, 0, audioBuffer, 0, head.length);
							System.arraycopy(aacConfig, 0, audioBuffer, head.length, aacConfig.length);
							source.sendRTMP(audioBuffer, 0, head.length+aacConfig.length);
							DSJUtils.dump(4, "aac : ", aacConfig, 0, aacConfig.length);
							DSJUtils.dump(4, "aac config: ", audioBuffer, 0, head.length+aacConfig.length);
							audioFrameCount++;
							chunkStates[audioChannel][0] = -1;
	                	}
						// Samples under 31 bytes are not sent, though the clocks have already
						// advanced.
						if(len < 31)
							return;
						
						int aacOffset = aacParser.parseInt(3, src.getSample(), 0, 10, 5220);
						// A negative parser result means copying starts at 0.
						if(aacOffset < 0) aacOffset = 0;
						
						// Payload is the AAC data plus two FLV bytes, 0xAF and packet type 1; the
						// first chunk holds chunkSize - 2 data bytes, later ones chunkSize with
						// 0xC0 | channel between.
						byte[] aacHead = this.createHeader(audioChannel, delta, len-aacOffset+2);
						aacPacketLength = aacHead.length+2;
						aacSampleOffset = aacOffset;
						System.arraycopy(aacHead, 0, audioBuffer, 0, aacHead.length);
						audioBuffer[aacHead.length] = (byte)0xAF;
						audioBuffer[aacHead.length+1] = 1;
						
	                	while(aacSampleOffset < len) {
							int packetLen = packetNum++ > 0 ? chunkSize : chunkSize-2;
	                		if(aacSampleOffset+packetLen >= len)
	                			packetLen = len-aacSampleOffset;	      
	                		
	                		System.arraycopy(data, aacSampleOffset, audioBuffer, aacPacketLength, packetLen);
	                		aacSampleOffset += packetLen;
                            aacPacketLength += packetLen;
                            if(aacSampleOffset < len)
                            	audioBuffer[aacPacketLength++] = (byte)(0xC0 | audioChannel);
                        }
                        
                        if(queued)
                    		sender.enqueue(new JSampleBuffer(audioType, audioBuffer, 0, aacPacketLength, droppedFrames, chunkSize, delta, sampleFlags));
	                   	else
                    		source.sendRTMP(audioBuffer, 0, aacPacketLength);	
					break;			
				}
			}
			break;
		}
		// The next duplicate check compares against the sample just handled.
		if(mp3Audio && mode == 1)
			this.lastAudioSample = src.persist();
		}catch(Exception ex) { ex.printStackTrace(); 
			// On failure the AAC split state is reset so the next sample starts from zero.
			aacSampleOffset = -1; aacPacketLength = 0; }
	}
	
	// chunk header state per channel: [0] header size (12, 8, 4 or 1), [1] last delta time, [2] last payload size
	private byte[] createHeader(int channel, int deltaTime, int payloadSize)
	{
		// Picks the smallest chunk header the state allows: 12 bytes on first use (message type 9
		// for video, 8 otherwise, with stream id); 8 bytes after a full header, on a size change
		// or whenever queued; 1 byte when size and delta repeat; else 4. For 8 and 4-byte headers
		// bytes 1-3 get the 24-bit delta; the 12-byte header's time is left as built.
		byte[] header = null;
		
		if(chunkStates[channel][0] < 0) {
			header = AMF.createAMFHeader(12, channel, null, payloadSize, channel == videoChannel ? 9 : 8, messageStreamId, null);
			chunkStates[channel][0] = 12;
			chunkStates[channel][2] = payloadSize;
		}else if(chunkStates[channel][0] == 12 || payloadSize != chunkStates[channel][2] || queued) {
			// Queued messages always get this header: the sender may drop some, so none may rest on
			// the size or delta of the one before.
			header = AMF.createAMFHeader(8, channel, null, payloadSize, channel == videoChannel ? 9 : 8, -1, null);
			chunkStates[channel][0] = 8;
			chunkStates[channel][2] = payloadSize;
		}else {
			// With the same size and delta as last time only the 1-byte header is returned,
			// skipping the delta checks.
			if(chunkStates[channel][1] == deltaTime) {
				chunkStates[channel][0] = 1;
				return new byte[]{(byte)(0xC0 | channel)};
			}
			
			header = AMF.createAMFHeader(4, channel, null, -1, -1, -1, null);
			chunkStates[channel][0] = 4;
		}
		
		if(chunkStates[channel][0] > 0 && chunkStates[channel][0] < 12) {	
			// A delta over twice the stream's frame time is logged, e.g. over 80 ms for 40 ms
			// video.
			if(deltaTime > 2 * (channel == videoChannel ? videoType.getFrameTime() : audioType.getFrameTime()))
				DSJUtils.logln(4, (channel == videoChannel ? "video, " : "audio, ")+" alert suspicious deltatime: "+deltaTime);
			header[1] = (byte)(deltaTime >> 16);
			header[2] = (byte)(deltaTime >> 8);
			header[3] = (byte)deltaTime;
			chunkStates[channel][1] = deltaTime;
		}

		return header;
	}
	
	/**
	 * Passes a buffer's bytes, time and delta to sendMp3 and returns its result.
	 */
	final boolean acceptSample(SampleBuffer b) throws DSJException
    {
    	return sendMp3(b.getSample(), b.getSampleLength(), b.getSampleTime(), b.getDeltaTime());
    }
    
    /**
     * Frames one MP3 frame as an audio message behind the flags byte and sends or queues it.
     * Returns false on an exception or when the data does not start with 0xFF.
     */
    private boolean sendMp3(byte[] data, int len, int sampleTime, int delta)
	{ 	
		try {
		byte[] head = this.createHeader(audioChannel, delta, len+1); // 1 flag byte
					
		if(audioFrameCount == 1)
			this.setTimestamp(head, 0);
	    System.arraycopy(head, 0, mp3Buffer, 0, head.length);
		mp3Buffer[head.length] = audioFlags;
	    // One chunk holds the frame when the data plus flags byte is at most chunkSize, e.g. under
	    // 128 data bytes.
	    if(len < chunkSize) {
	        System.arraycopy(data, 0, mp3Buffer, head.length+1, len);
	        try{ Thread.currentThread().sleep(1); }catch(InterruptedException ex) {}
	        if(chunkStates[audioChannel][2] != len+1) 
	        	DSJUtils.logln("RTMPSink, header size mismatch");
			// MPEG audio frames begin with a 0xFF sync byte; anything else is discarded and both
			// audio clock values move back one frame time, so the clock does not count the dropped
			// frame.
			if((mp3Buffer[head.length+1] & 0xFF) != 0xFF) {
				DSJUtils.dump(4, "wrong mp3 startcode", mp3Buffer, 0, 16);
				droppedFrames -= this.audioFrameTime;
				reconnectCount = droppedFrames;
				return false;
			}
	        if(queued)
	            sender.enqueue(new JSampleBuffer(audioType, mp3Buffer, 0, len+head.length+1, sampleTime, chunkSize, delta, 0));
	        else
		        source.sendRTMP(mp3Buffer, 0, len+head.length+1);    
		    return true;
		}
		
		// Same split as video: chunkSize - 1 data bytes first, then chunkSize each, with 0xC0 |
		// channel between.
		int packetNum = 0, bufferPos = 0, samplePos = 0, packetLen;
		
		while(samplePos < len) {
			packetLen = packetNum++ > 0 ? chunkSize : chunkSize-1;
			if(samplePos+packetLen >= len)
				packetLen = len-samplePos;	      
			
			System.arraycopy(data, samplePos, mp3Buffer, head.length+1+bufferPos, packetLen);
			samplePos += packetLen;
            bufferPos += packetLen;
            if(samplePos < len)
                mp3Buffer[head.length+1+bufferPos++] = (byte)(0xC0 | audioChannel);
        }
        
        if(chunkStates[audioChannel][2] != samplePos+1) 
        	DSJUtils.logln("RTMPSink, header size mismatch");
        if((mp3Buffer[head.length+1] & 0xFF) != 0xFF) {
			DSJUtils.dump(4, "wrong mp3 startcode", mp3Buffer, 0, 16);
			droppedFrames -= this.audioFrameTime;
			reconnectCount = droppedFrames;
			return false;
		}
        if(queued)
            sender.enqueue(new JSampleBuffer(audioType, mp3Buffer, 0, bufferPos+head.length+1, sampleTime, chunkSize, delta, 0));
        else
	        source.sendRTMP(mp3Buffer, 0, bufferPos+head.length+1);
		return true;
		}catch(Exception ex) { ex.printStackTrace(); }
		return false;
	}
      
    /**
     * Writes ts as 24-bit big-endian into header bytes 1-3, e.g. 1000 gives 00 03 E8; a 1-byte
     * header has no time field and is left alone.
     */
    private static void setTimestamp(byte[] rtmpHeader, int ts)
    {
    	if(rtmpHeader.length < 4)
    		return;
    	rtmpHeader[1] = (byte)(ts >> 16);
		rtmpHeader[2] = (byte)(ts >> 8);
		rtmpHeader[3] = (byte)ts;
    }
    
	/**
	 * Sends queued messages in sample-time order on its own thread. It holds back until each
	 * configured stream has queued a message and the queue holds queueSize entries, then paces by
	 * the gaps between sample times. It also drops non-key video while the output buffer is too
	 * long.
	 */
	final class SampleSender extends Thread
	{
		private boolean ready, hasVideo, hasAudio;
		/**
		 * sentChunkSize is the size last announced to the server, starting at the sink's chunk
		 * size when the sender is built.
		 */
		private int lastTime, lastType, sleepTime = 18, bytesSent, sentChunkSize = chunkSize;
		private JSampleBuffer current;
		private Object lock = new Object();
		
		SampleSender()
		{
			// Starts at the shortest frame time minus 9 ms, e.g. 31 for 40 ms frames.
			this.sleepTime = minSampleTime-9;
		}
		
		final void setSleepTime(int millis)
		{
			// A negative value sets 5 ms; otherwise the sleep time can only shrink.
			if(millis < 0)
				this.sleepTime = 5;
			else
				this.sleepTime = Math.min(this.sleepTime, millis);
			DSJUtils.logln(6, "sleepTime adjusted to: "+this.sleepTime);
		}
		
		final void enqueue(JSampleBuffer b)
		{
			// ready turns true once each present stream (major type 0 video, 1 audio) has queued a
			// buffer, and stays true.
			if(!ready) {
				if(!hasVideo)
					hasVideo = b.getMediaType().getMajorType() == 0;
				if(!hasAudio)
					hasAudio = b.getMediaType().getMajorType() == 1;
				ready = (videoFilterId <= 0L || hasVideo) && (audioFilterId <= 0L || hasAudio);
			}
			// Inserts before the first buffer with a later time, so equal times keep arrival order
			// and the queue stays sorted: video at 1040 into 1000, 1026, 1052 goes before 1052.
			if(bufferQueue.size() == 0) {
				bufferQueue.add(b);
				return;
			}
			synchronized(lock) {
				boolean inserted = false;
				for(int i = 0; i < bufferQueue.size(); i++) {
					try {
						JSampleBuffer n = (JSampleBuffer)bufferQueue.get(i);
						if(n.getSampleTime() > b.getSampleTime()) {
							if(i < bufferQueue.size()) 
								bufferQueue.insertElementAt(b, i);
							else
								bufferQueue.add(b);
							inserted = true;
							break;
						}
					}catch(Exception ex) {}
				}
				if(!inserted)
					bufferQueue.add(b);
			}
		}
		
		private JSampleBuffer dequeue()
		{
			synchronized(lock) {
				return (JSampleBuffer)bufferQueue.remove(0);
			}
		}
	
		public final void run()
		{
			// Loops until active is cleared by close, event 22 or a socket error.
			while(active) {
				try {
				// Sends only once ready with a full queue, so queueSize messages stay buffered;
				// otherwise polls every 5 ms.
				if((bufferQueue.size() >= queueSize && ready) || !active) {
					current = dequeue();
					int type = current.getMediaType().getMajorType();
					// A time earlier than the last message of the same type sets one clock to the
					// other, video to audio or audio to video, and this message is not sent.
					if(current.getSampleTime() < lastTime && type == lastType) {
						DSJUtils.logln(3, type+" Alert, time goes backwards "+current.getSampleTime()+" "+lastTime+" "+lastType);
						if(type == 0)
							videoTime = droppedFrames;
						else
							droppedFrames = videoTime;
						current.setSampleTime(lastTime + 1);
						continue;
					}
					
					// While dropping, non-key video frames are skipped, and the next keyframe's
					// delta covers the whole gap since the last video frame sent.
					if(type == 0) {
						if((current.getSampleFlags() & 1) != 0) {
							if(dropping) {
								current.setDeltaTime(current.getSampleTime()-lastKeyframeTime);
								DSJUtils.logln(4, "RTMPSink, dropping frames, adjusting kf delta to "+current.getDeltaTime());
							}
						}else if(dropping) {
							continue;
						}
						lastKeyframeTime = current.getSampleTime();
					}
					// lastVideoTime and bytesSent both count bytes sent.
					lastVideoTime += current.getSampleLength();	
					bytesSent += current.getSampleLength();
					lastTime = current.getSampleTime();
					lastType = type;
					byte[] origHead;
					// Headers other than 1-byte ones (first byte below 0xC0) get the buffer's
					// delta written into their time field when their last time byte differs from
					// it.
					if(((origHead = current.getSample())[0] & 0xF0) >> 4 < 12 && ((int)origHead[3] & 0xFF) != current.getDeltaTime()) {
						setTimestamp(origHead, current.getDeltaTime());
						DSJUtils.logln(5, "adjusting header time");
					}
					DSJUtils.logln(7, "sending "+type+" "+lastTime+" delta "+current.getDeltaTime()+" stack size "+bufferQueue.size());
					// Each message holds the chunk size it was split at as its sequence number.
					if(current.getSequenceNumber() != sentChunkSize)
						source.sendRTMP(new RTMPMessage(2, 0, 1, new AMFType[]{new AMFType(4, sentChunkSize = current.getSequenceNumber())}));
					source.sendRTMP(origHead , 0, current.getSampleLength());	

					// dropping follows whether buffered time exceeds maxDuration; above
					// maxBufferMs the sleep is skipped and about every hundred such passes
					// overflow event 157 fires with the queue size.
					int buffered = getOutputBufferSize(1);
					dropping = maxDuration > 0 && buffered > maxDuration;
					if(buffered > maxBufferMs) {
						if(offsetTimeIn++ > 100) {
							fireEvent(new String[]{String.valueOf(RTMPSink.this.getID()), String.valueOf(bufferQueue.size()), String.valueOf(8), "output buffer overflow"}, 157);
							offsetTimeIn = 0;
						}
				
						continue;
					}
					
					// Sleeps the gap to the next queued time, 2 ms less when over 5: next at 1040
					// after 1000 sleeps 38 ms; a negative gap sleeps 1 ms, an empty queue
					// sleepTime.
					if(bufferQueue.size() > 0) {
						int nextT = ((JSampleBuffer)bufferQueue.get(0)).getSampleTime();
						int diff = nextT-current.getSampleTime();
						if(diff > 5)
							diff -= 2;
						
						Thread.currentThread().sleep(diff < 0 ? 1 : diff);
					}else {
						Thread.currentThread().sleep(sleepTime);
					}
				}else {
					if(ready)
						DSJUtils.log(7, ".");
					Thread.currentThread().sleep(5);
				}
				}catch(SocketException ex) {
					// A socket error stops the graph and ends this thread.
					if(ex.toString().indexOf("connection abort") != -1) {
						DSJUtils.logln(1, "Software caused connection abort: socket write error");
						fireEvent(new String[]{"Error", "Connection dropped by server"}, 160);	
						DSJUtils.dump(1, "last sample w/ time "+current.getSampleTime()+" sent: ", current.getSample(), 0, Math.min(128, current.getSampleLength()));
						active = false;
						graph.stop();
						return;
					}
					DSJUtils.logln(1, "RTMPSink, socket error: "+ex);
					fireEvent(new String[]{"Error", "Connection error"}, 160);
					active = false;
					graph.stop();
					return;
				}catch(Exception ex) {ex.printStackTrace();}
			}
		}
	}
}

/*
 * Turns an RTP stream of MPEG-4 video into queued samples and a media type whose format block
 * carries the stream's configuration headers. The constructor picks the VideoInfo or
 * MPEG2VideoInfo layout (format type 0 or 3). The headers then come either from SDP through
 * setSDPCodecInfo and setConfig, or from the first payloads through prescan, and either path sets
 * ready. handlePacket refuses data until ready and sends the stored config bytes before the first
 * accepted packet. In VideoInfo mode it also puts volHeader in front of each packet that matches
 * its header test, and handleSample splits outgoing samples into chunks of at most 1436 bytes.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.util.BitstreamParser;

/* 
 * RTP handler for MPEG-4 video (video/MP4V-ES) streams.
 * The format block is built either as VideoInfo or as MPEG2VideoInfo, chosen by the
 * "Source_MP4V_Format" preference or, if that is "unknown", by the ffdshow registry settings.
 */
final class GenericVideoHandler extends RTPHandler {

	/**
	 * Read from the header in setConfig and divided by the increment value to get the frame rate.
	 */
	private int timeScale;
	/**
	 * Counts packets that passed the start-code check; only the first one triggers sending the
	 * config headers.
	 */
	private int packetCount3 = 0;
	/**
	 * vosHeader is only filled in MPEG2VideoInfo mode, where prescan replaces cfgHeader with the
	 * full assembled header sequence that handlePacket sends first.
	 */
	private byte[] vosHeader, volHeader, cfgHeader;
	/**
	 * Reused scratch buffer for samples built by putting headers in front of payload bytes;
	 * ensurePacketBuffer grows it and it never shrinks.
	 */
	private byte[] packetBuffer = new byte[32768];

	// videoformattype based switch. Default is default VideoInfo (alternative: 3 = MPEG2VideoInfo)
	private boolean mpeg2VideoInfo, startCodeSeen, inPartialFrame, sendUserData;

	GenericVideoHandler(DSMediaType type, RTPChannel channel) {
		this.channel = channel;
		mediaType = type;
		
		// init flags:
		try {
			// Any exception in this block, from the preference or the registry, leaves
			// mpeg2VideoInfo false and so selects VideoInfo.
			String param = DSEnvironment.getXMLPreference("Source_MP4V_Format");

			if(param.equalsIgnoreCase("unknown")) {
				DSEnvironment.getVersionInfo();
				// The key name gains a 64 suffix when the os.arch property contains 64, for
				// example amd64.
				String folder = "SOFTWARE\\GNU\\ffdshow"+(System.getProperty("os.arch").indexOf("64") !=-1 ? "64" : "");
				Registry.setAccessLevel(1);
				// The registry is read only when getOSVersion is at least 7, otherwise the flag
				// stays false; MPEG2VideoInfo is chosen when isSubKeyAccessible returns nonzero,
				// or else when the mp4v value reads as 0.
				if(DSEnvironment.getOSVersion() >= 7 )
					mpeg2VideoInfo = Registry.isSubKeyAccessible(1, folder, "mp4v") !=0 ? true : Registry.getSubKeyValue_Int(1, folder, "mp4v")==0; 
							
			}
			else mpeg2VideoInfo = param.equalsIgnoreCase("MPEG2VideoInfo");
		}
		catch(Exception e) {}
		
		if(mpeg2VideoInfo) mediaType.setFormatType(3); // MPEG2VideoInfo
		else mediaType.setFormatType(0); // VideoInfo
		
		try {
			// The field is declared further down but is set here during construction; it stays
			// false if reading the preference fails.
			startCutVos = DSEnvironment.getXMLPreference("Source_MP4V_CutVOS").equalsIgnoreCase("true");
		}
		catch(Exception e) {}
		
		bitstreamParser = BitstreamParser.createForType(4);
	}
	
	/**
	 * Strings starting with _% carry private options; any other string is scanned for the
	 * profile-level-id and config attributes.
	 */
	public final void setSDPCodecInfo(String s){ 
		if(s.length()>2 && s.substring(0, 2).equals("_%")) {
			try{
				// The value is everything after readUserData=, so Boolean.valueOf gives true only
				// if that remainder is exactly true, ignoring case; a failure leaves sendUserData
				// unchanged.
				if(s.indexOf("readUserData")!=-1) sendUserData = Boolean.valueOf(s.substring(s.indexOf("readUserData=")+13)).booleanValue();
			}catch(Exception e) {}
		}
		else {
			parseIntParam(s, "profile-level-id");
			if(s.indexOf("config=")!=-1) {
				// The config value ends at the next line break or, when there is none, at the end
				// of the string.
				int eol = DSJUtils.getNextLineBreak(s, s.indexOf("config=")+7);
				if(eol!= -1) setConfig(s.substring(s.indexOf("config=")+7, eol));
				else setConfig(s.substring(s.indexOf("config=")+7));
			}
		}
	}
	
	private boolean startCutVos;
	private void setConfig(String config){
		// With no config, ready stays false, so prescan has to find the headers in the stream.
		if(config.length()==0){
			DSJUtils.logln("MP4V: alert - no config data");
			return;
		}
		// Anything from the first semicolon on is dropped, so 0A1B;x=1 becomes 0A1B.
		if(config.indexOf(";")!=-1) config = config.substring(0, config.indexOf(";"));
		
		// config is given as hex digits
		this.cfgHeader = new byte[config.length()/2];
	
		// Each pair of hex digits becomes one byte, so 0A1B gives {0x0A, 0x1B}; an odd trailing
		// digit is ignored, and a non-hex pair throws NumberFormatException to the caller.
		for(int i = 0; i<cfgHeader.length;i++) 
			cfgHeader[i] = (byte) Integer.parseInt(config.substring(i<<1, (i<<1)+2), 16);

		// When no header is found in the config bytes, nothing below runs and ready stays false.
		volHeader = bitstreamParser.getHeader(16, cfgHeader);
		if(volHeader!= null) {
			if(DSEnvironment.getDebugLevel()>3)
				bitstreamParser.parseInt(16, volHeader, 0, volHeader.length, -1);

			bitstreamParser.parseInt(16, volHeader, 0, volHeader.length, 4302);

			mediaType.setWidth(bitstreamParser.parseInt(16, volHeader, 0, volHeader.length, 4321));
			mediaType.setHeight(bitstreamParser.parseInt(16, volHeader, 0, volHeader.length, 4322));

			timeScale = bitstreamParser.parseInt(16, volHeader, 0, volHeader.length, 4318);

			// The frame time is set only when this field reads 1: timeScale 30000 and increment
			// 1001 give fps 29.97 and a frame time of (int)(1000/29.97) = 33.
			if(bitstreamParser.parseInt(16, volHeader, 0, volHeader.length, 4319)==1){
				float tinc = bitstreamParser.parseInt(16, volHeader, 0, volHeader.length, 4320);
				float fps = timeScale/tinc;
				mediaType.setFrameTime((int)(1000f/fps));
			}

			int spos = 0;
			byte[] formatBlock = null;

			try{
				if(mpeg2VideoInfo) { // MPEG2VideoInfo
					
					if(!startCutVos) {
						// The first 16 bytes of each format block built here are left zero, and
						// the header bytes follow them.
						formatBlock = new byte[cfgHeader.length+16];
						System.arraycopy(cfgHeader, 0, formatBlock, 16, cfgHeader.length);
					}
					else {
						// With cutting on, the first 9 config bytes are followed by volHeader; if
						// that does not fit the block size, the copy throws and the handler below
						// logs it and leaves ready false.
						formatBlock = new byte[cfgHeader.length-4+16];
						System.arraycopy(cfgHeader, 0, formatBlock, 16, 9);
						System.arraycopy(volHeader, 0, formatBlock, 16+9, volHeader.length);
					}
					mediaType.setFormatBlock(formatBlock);
					DSJUtils.dump(5, "MP4V - sdp, MPEG2VideoInfo", formatBlock);
				}
				else { // VideoInfo
					// The length is capped at volHeader.length so the copy cannot run past the
					// header.
					int h = bitstreamParser.parseInt(16, volHeader, 0, volHeader.length, 4323);
					if(h>volHeader.length) h = volHeader.length;

					formatBlock = new byte[16+h];
					System.arraycopy(volHeader, 0, formatBlock, 16, h);
					mediaType.setFormatBlock(formatBlock);
					DSJUtils.dump(5, "MP4V - sdp, VideoInfo", formatBlock);
				}
			}catch(Exception e) {
				DSJUtils.logln("MP4V, setConfig: "+e.toString());
				return;
			}
			
			ready = true;
		}
	}

	public final String getMIMEType() {return "video/MP4V-ES";}
	
	/**
	 * Called with raw payloads before handlePacket accepts data, and returns true once the media
	 * type is complete. VideoInfo mode needs only a width and height above zero, while
	 * MPEG2VideoInfo mode also needs both other headers, which may turn up in later calls.
	 */
	public final boolean prescan(byte[] data, int len){
		if(ready) return true;
		
		if (volHeader == null ) {
			volHeader = bitstreamParser.getHeader(16, data);
			
			if(volHeader!= null) {
				if(DSEnvironment.getDebugLevel()>3)
					bitstreamParser.parseInt(16, volHeader, 0, volHeader.length, -1);
				
				mediaType.setWidth(bitstreamParser.parseInt(16, volHeader, 0, volHeader.length, 4321));
				mediaType.setHeight(bitstreamParser.parseInt(16, volHeader, 0, volHeader.length, 4322));
				
				int spos = bitstreamParser.parseInt(16, volHeader, 0, volHeader.length, 4323);
				// A negative or oversized length falls back to the whole header.
				if(spos<0 || spos>volHeader.length) spos = volHeader.length;
				
				// strip trailing zero bytes and a trailing 00 01 start code prefix
				while(spos>1 && ((volHeader[spos-1]==0x01 && volHeader[spos-2]==0x00) || volHeader[spos-1]==0x00)) spos--;
				
				// If bytes were trimmed, volHeader is reallocated at the shorter length and
				// refilled from a fresh parse of the same data; a header ending X 00 00 01 loses
				// three bytes (01 with its 00, then the last 00).
				if(spos<volHeader.length) {
					volHeader = new byte[spos];
					System.arraycopy(bitstreamParser.getHeader(16, data), 0, volHeader, 0, spos);
				}
				if(!mpeg2VideoInfo) {
					byte[] formatBlock = new byte[spos+16];
					System.arraycopy(volHeader, 0, formatBlock, 16, spos);
					mediaType.setFormatBlock(formatBlock);
					DSJUtils.dump(5, "MP4V - from stream", formatBlock);
					ready = mediaType.getWidth() > 0 && mediaType.getHeight() > 0;
					
				}
				else ready = mediaType.getWidth() > 0 && mediaType.getHeight() > 0 && vosHeader != null && cfgHeader != null;
			}
		}
		
		if(mpeg2VideoInfo) {// MPEG2VideoInfo -- assemble from header(s)
			if (vosHeader == null)
				vosHeader = bitstreamParser.getHeader(1, data);
			if (cfgHeader == null)
				cfgHeader = bitstreamParser.getHeader(64, data);
			
			if(vosHeader!=null && cfgHeader!=null && volHeader!=null) {
				DSJUtils.dump(5, "VOSS from stream ", vosHeader);
				DSJUtils.dump(5, "VOS from stream ", cfgHeader);
				
				// Without cutting, the four bytes 00 00 01 00 are inserted between cfgHeader and
				// volHeader.
				int slack = startCutVos ? 0 : 4;
				int spos = vosHeader.length+cfgHeader.length+volHeader.length+slack;

				byte[] formatBlock = new byte[16+spos];
				System.arraycopy(vosHeader,0,formatBlock, 16,vosHeader.length);
				System.arraycopy(cfgHeader,0,formatBlock, 16+vosHeader.length,cfgHeader.length);
				if(slack>0) System.arraycopy(new byte[]{0,0,1,0},0,formatBlock, 16+vosHeader.length+cfgHeader.length,4);
				System.arraycopy(volHeader,0,formatBlock, 16+vosHeader.length+cfgHeader.length+slack,volHeader.length);
				mediaType.setFormatBlock(formatBlock);
				
				// cfgHeader is replaced by the assembled sequence minus the 16-byte prefix; this
				// is what handlePacket sends before the first packet.
				cfgHeader = new byte[spos];
				System.arraycopy(formatBlock, 16, cfgHeader, 0, spos);
				
				ready = true;
			}
		}
		
		return ready;
	}

	/**
	 * Returns false only when closed or not yet ready; every other outcome returns true, including
	 * caught exceptions, which are logged.
	 */
	public final boolean handlePacket(byte[] payload, int offset, int len, int seqNum, int rtpTime, int og) {
		if(closed || !ready) return false;
		
		try {
			// Payloads without an MPEG start code at offset are dropped but still reported as
			// handled.
			if(!DSJUtils.MPEGStart(payload, offset)) {
				DSJUtils.logln(2, "MP4V, no startcode");
				return true;
			}
			// the first packet is preceded by the stream's config headers
			if(packetCount3++==0) {
				// The config sample is queued with flag value 33 and the same rtpTime and seqNum
				// as the packet that follows it.
				if(!mpeg2VideoInfo) {
					ensurePacketBuffer(volHeader.length);
					System.arraycopy(volHeader, 0, packetBuffer, 0, volHeader.length);
					channel.queueSample(packetBuffer, 0, volHeader.length, rtpTime, seqNum, 33);
				}
				else {
					ensurePacketBuffer(cfgHeader.length);
					System.arraycopy(cfgHeader, 0, packetBuffer, 0, cfgHeader.length);
					channel.queueSample(packetBuffer, 0, cfgHeader.length, rtpTime, seqNum, 33);
				}
			}
			inPartialFrame = false;

			// Searches for header type 1 only within the 32 bytes after offset.
			byte[] h = bitstreamParser.getHeader(1, payload, offset, offset+32);

			// The bit test reads the two bits right after the first four bytes; if either test
			// passes, flag bit 1 is set and startCodeSeen stays true from then on.
			if(h!=null || DSJUtils.getBits(payload, (offset<<3)+32, 2)==0){
				startCodeSeen = true;
				og |= 1;
				if(!mpeg2VideoInfo) {
					// In VideoInfo mode volHeader is copied in front of the payload in
					// packetBuffer, which grows first if needed.
					ensurePacketBuffer(volHeader.length+len-offset);
					System.arraycopy(volHeader, 0, packetBuffer, 0, volHeader.length);
					System.arraycopy(payload, offset, packetBuffer, volHeader.length, len-offset);
					channel.queueSample(packetBuffer, 0, volHeader.length+len-offset, rtpTime, seqNum, og);
				}
				else channel.queueSample(payload, offset, len, rtpTime, seqNum, og);

				if(sendUserData) {
					try {
						int no1 = offset;
						int count = 0;
						
						while(no1!=-1) {
							// The first pass only counts matches of header type 4 within 128 bytes
							// past offset; each search after the first starts one byte past the
							// previous hit so the same match is not found again.
							no1 = bitstreamParser.getNextHeaderStart(4, payload, no1+(count==0 ? 0 : 1), Math.min(offset+128, payload.length));
							count++;
						}

						// count includes the last search, which found nothing
						if(count>1){
							// For example count 3 means two matches, so two entries; each entry
							// drops the first four bytes of its header, and the array is sent as
							// property event 151.
							byte[][] userData = new byte[count-1][];

							no1 = offset;
							for(int i = 0; i<userData.length;) {
								no1 = bitstreamParser.getNextHeaderStart(4, payload, no1+(i==0 ? 0 : 1), Math.min(offset+128, payload.length));
								h = bitstreamParser.getHeader(4, payload, no1, Math.min(offset+128, payload.length));
								userData[i++] = new byte[h.length-4];
								System.arraycopy(h, 4, userData[i-1], 0, h.length-4);
							}
							channel.firePropertyEvent(userData, 151);
						}			
						
					}catch(Exception e){
						// A failure here is only logged: the frame is already queued and true is
						// still returned.
						DSJUtils.logln("MP4V, failed to parse / send user data "+e.toString());
					}
				}
				return true;
			}
			
			// Until a packet passes the header test, flag bit 4 marks the data queued as-is.
			if(!startCodeSeen) og|=4;
			channel.queueSample(payload, offset, len, rtpTime, seqNum, og);
		} catch(Exception e){DSJUtils.logErr(e, null);}

		return true;
	}

	private void ensurePacketBuffer(int size) {
		if(size > packetBuffer.length) packetBuffer = new byte[size];
	}

	/**
	 * Splits the sample into chunks of at most 1436 bytes, each with allocationInc free bytes at
	 * the start. 3000 bytes give 3000/1436+1 = 3 chunks holding 1436, 1436 and 128 bytes. An exact
	 * multiple such as 2872 gives a last chunk holding only the allocationInc bytes.
	 */
	public final byte[][] handleSample(SampleBuffer sample, int allocationInc) {
		byte[][] s = new byte[(sample.getSampleLength()/1436)+1][];
		
		int dP = 0;
		
		for(int i = 0;i<s.length;i++) {
			int l = Math.min(sample.getSampleLength()-dP, 1436);		
			s[i] = new byte[l+allocationInc];
			System.arraycopy(sample.getSample(), dP, s[i], allocationInc, l);
			dP+=l;
		}	
		return s;
	}

}

/*
 * Builds SDP text for an RTP stream. The constructor turns each client host string into an address
 * and a port; getSessionDescription then writes the session-level lines, and getMediaDescription
 * is called once per track to write its m=, c= and a= lines. Both methods clear and refill one
 * shared StringBuffer, so each returned string must be taken before the next call.
 * getSessionDescription stores the mode that getMediaDescription reads, so the session part must
 * be built first, and trackIndex advances per media call, numbering tracks in call order.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.sink.announcement.StreamAnnouncement;

import java.net.InetAddress;

/**
 * Helper class to handle SDP stream descriptions.
 */

final class SdpBuilder {
	private StringBuffer buffer = new StringBuffer();
	private String sessionId;
	private int[] ports;
	/**
	 * trackIndex counts getMediaDescription calls; mode is only set by getSessionDescription.
	 */
	private int trackIndex, mode;
	private String[] addresses;
	private int streamCount;
	/**
	 * Used for multicast c= lines in media sections; the session-level line writes its own literal
	 * /15.
	 */
	private String ttl = "15";
	private StreamAnnouncement sa;
	
	private boolean multicast;
	/**
	 * When true, one c= line goes at session level instead of one per media section.
	 */
	private boolean connectionOmitted;
	
	
	SdpBuilder(String[] cliHost, String sessionID, int streamCount, StreamAnnouncement sa) {
		addresses = new String[cliHost.length];
		ports = new int[cliHost.length];
		for(int i=0; i<cliHost.length; i++) {
			addresses[i] = DSJUtils.parseURL(cliHost[i], 1, "235.0.0.1");
			// The default port is "0" for an announcement of type 2, otherwise 6972 plus two per
			// host index, e.g. host 1 gets 6974.
			String str = DSJUtils.parseURL(cliHost[i], 2, sa != null && sa.getType() == 2 ? "0" : String.valueOf(6972+(i<<1)));
			// A non-numeric port string throws NumberFormatException out of the constructor.
			ports[i] = Integer.parseInt(str);
		}
		// Only the first address decides multicast, which then applies to every c= line; cliHost
		// must hold at least one entry.
		multicast = DSJUtils.isMulticast(addresses[0]);
		// Fewer hosts than streams, or a single host, gives true; otherwise it is true only if the
		// last address contains "null", e.g. two hosts with the second given as null.
		connectionOmitted = cliHost.length < streamCount ? true : cliHost.length <= 1 ? true : addresses[addresses.length-1].indexOf("null") != -1;
		// The "null" last address is replaced by the first so audio lines that read the last
		// address still get a real host.
		if(connectionOmitted && cliHost.length >= streamCount) addresses[addresses.length-1] = addresses[0];
		this.sessionId = sessionID;
		this.streamCount = streamCount;
		this.sa = sa;
	}
	
	/**
	 * Track 1 without its own port derives one: with ports {5000} and two streams it returns 5002;
	 * a first port of 0 stays 0.
	 */
	private int getPort(int track) {
		if(ports == null) return 6972+(track<<1);
		switch(track) {
			case 0: return ports[0];
			case 1: return ports.length > 1 ? ports[1] : getPort(0) == 0 ? 0 : getPort(0)+(streamCount > 1 ? 2 : 0);
			default: return 0;
		}
	}
	
	/**
	 * duration is in milliseconds and becomes an npt range in seconds, e.g. 90500 gives 0-90.5.
	 */
	final String getSessionDescription(int duration, int sa_mode) {
		buffer.setLength(0);
		buffer.append("v=0\r\n");
		mode = sa_mode;
		
		if(mode == 1) {
			buffer.append("o=- "+sessionId+" "+sessionId+" ");
			try {
				buffer.append("IN IP4 "+InetAddress.getLocalHost().getHostName()+"\r\n");
			} catch (Exception e) {
				buffer.append("IN IP4 127.0.0.0\r\n");
			}
		} else {
			buffer.append("o=- 0 "+sessionId+" ");
			buffer.append("IN IP4 127.0.0.0\r\n");
		}

		if(sa != null && sa.getKeyValue("s=") != null) {
			buffer.append("s="+sa.getKeyValue("s=")+"\r\n");
		} else {
			buffer.append("s=dsj_RTPSink (dsj "+DSEnvironment.getJarVersion()+")"+"\r\n");
		}
	
		// Mode above 1 always gets a session-level connection line, even when per-media lines are
		// also written.
		if(connectionOmitted || sa_mode > 1) {
			buffer.append("c=IN IP4 "+addresses[0]+(DSJUtils.isMulticast(addresses[0]) ? "/15" : "")+"\r\n");
		}

		buffer.append("t=0 0\r\n");
		if(duration <= 0) {
			buffer.append("a=range:npt=now-"+"\r\n");
		} else {
			buffer.append("a=range:npt=0-"+String.valueOf((float)duration/1000f)+"\r\n");
		}
		
		if(mode == 1) buffer.append("a=type:broadcast\r\n");
		
		return buffer.toString();
	}
	
	/**
	 * pfx holds codec configuration bytes, fmtp a prepared parameter string that takes precedence,
	 * def a flag word and pt the payload type; any exception is printed and the partial text is
	 * returned.
	 */
	final String getMediaDescription(DSMediaType mt, byte[] pfx, String fmtp,
										int def, int pt) {
		buffer.setLength(0);

		try {
			switch(mt.getMajorType()) {
				case 0:

					// Video takes ports[0] directly rather than getPort.
					buffer.append("m=video "+ports[0]+" RTP/AVP "+pt+"\r\n");
					if(!connectionOmitted) {
						if(multicast) buffer.append("c=IN IP4 "+addresses[0]+"/"+ttl+"\r\n");
						else buffer.append("c=IN IP4 "+addresses[0]+"\r\n");
					}

					/** H.264 / AVC subtypes */
					if( mt.getSubType() == -1926401589 || mt.getSubType() == -1926401589 || mt.getSubType() == 875967048 ||
		        			mt.getSubType() == 875967080 || mt.getSubType() == 828601953 || mt.getSubType() == 826496577) {
		        		buffer.append("a=rtpmap:"+pt+" H264/90000\r\n");
		        		// Bytes 1 to 3 of pfx become profile-level-id, so pfx needs at least four
		        		// bytes; the whole pfx is written as the parameter sets.
		        		if(fmtp == null && pfx != null) {
		        			byte[] val = new byte[3];
		        			System.arraycopy(pfx, 1, val, 0, 3);
		        			buffer.append("a=fmtp:"+pt+" packetization-mode=1;profile-level-id="+DSJUtils.byteArrayToHexString(val)+";sprop-parameter-sets=");
		        			buffer.append(DSJUtils.byteArrayToHexString(pfx)+"\r\n");
		        		} else {
		        			buffer.append("a=fmtp:"+pt+" packetization-mode=1;profile-level-id=");
		        			buffer.append(DSJUtils.byteArrayToHexString(pfx));
		        			buffer.append(";sprop-parameter-sets=");
		        			buffer.append(fmtp+"\r\n");
		        		}
		        	} else if( mt.getSubType() == DSJUtils.subTypeFromFCC("MP4V") || mt.getSubType() == DSJUtils.subTypeFromFCC("mp4v") || 
		        				mt.getSubType() == DSJUtils.subTypeFromFCC("XVID") || mt.getSubType() == DSJUtils.subTypeFromFCC("xvid") || mt.getSubType() == 266 ||
		        				mt.getSubType() == DSJUtils.subTypeFromFCC("DIVX") || mt.getSubType() == DSJUtils.subTypeFromFCC("divx") || 
		        				mt.getSubType() == DSJUtils.subTypeFromFCC("3IVX") || mt.getSubType() == DSJUtils.subTypeFromFCC("3ivx")) {
		        			buffer.append("a=rtpmap:"+pt+" MP4V-ES/90000"+"\r\n");
		        			buffer.append("a=fmtp:"+pt+" profile-level-id=1;");
		        			if(fmtp == null && pfx != null)
			        	        buffer.append("config="+DSJUtils.byteArrayToHexString(pfx)+"\r\n");
		        			else
		        				buffer.append("config="+fmtp+"\r\n");
		        	}
		        	
					buffer.append("a=cliprect:0,0,"+String.valueOf(mt.getHeight())+","+String.valueOf(mt.getWidth())+"\r\n");
					buffer.append("a=framesize:"+pt+" "+String.valueOf(mt.getWidth())+"-"+String.valueOf(mt.getHeight())+"\r\n");
					try {
						if(sa != null && sa.getKeyValue("a=framerate") != null) {
							String tmp = sa.getKeyValue("a=framerate");
							// Cuts the rate to one decimal without rounding: "29.970" becomes
							// "29.9", while "25.0" is left as is.
							if(tmp.indexOf(".") != -1 && tmp.indexOf(".") < tmp.length()-2) 
								tmp = tmp.substring(0, tmp.indexOf(".")+2);
							buffer.append("a=framerate:"+tmp+"\r\n");
						}
					} catch (Exception e) {}
					// Track ids start at 1 for the first media section described.
					if(mode > 1) buffer.append("a=control:trackID="+(trackIndex+1)+"\r\n");
					break;
					
				case 1:
					if( mt.getSubType() == 85) {
		        		// This subtype always announces static payload type 14, ignoring pt.
		        		buffer.append("m=audio "+getPort(1)+" RTP/AVP 14"+"\r\n");
		        		if(!connectionOmitted) {
		        			if(multicast) buffer.append("c=IN IP4 "+addresses[addresses.length-1]+"/"+ttl+"\r\n");
		        			else buffer.append("c=IN IP4 "+addresses[addresses.length-1]+"\r\n");
		        		}
		        		
		        	} else if( mt.getSubType() == 1919770995) { /** AMR */
		        		buffer.append("m=audio "+getPort(1)+" RTP/AVP "+pt+"\r\n");
		        		if(!connectionOmitted) {
		        			if(multicast) buffer.append("c=IN IP4 "+addresses[addresses.length-1]+"/"+ttl+"\r\n");
		        			else buffer.append("c=IN IP4 "+addresses[addresses.length-1]+"\r\n");
		        		}
		        		buffer.append("a=3GPP-Adaptation-Support:1\r\n");
		        		buffer.append("a=rtpmap:"+pt+" AMR/"+mt.getSampleRate()+"/"+mt.getNumChannels()+"\r\n");
		        		buffer.append("a=fmtp:"+pt+" octet-align=1"+"\r\n");
		        		
		        	} else if(mt.getSubType() == 1431126864 ||	mt.getSubType() == 1970103152 ||
		        			mt.getSubType() == 2002873461 || mt.getSubType() == 1463897173 || 
		        			mt.getSubType() == 1634558832 || mt.getSubType() == 1095582544) {
		        					        		
		        		// Four subtypes map to static payload type 0 and two to 8.
		        		int rtppt = mt.getSubType() == 1431126864 || 
		        						mt.getSubType() == 1970103152 ||
										mt.getSubType() == 2002873461 || mt.getSubType() == 1463897173 ? 0 
											: mt.getSubType() == 1634558832 ||
												mt.getSubType() == 1095582544 ? 8 : -1;
		        		
		        		buffer.append("m=audio "+getPort(1)+" RTP/AVP "+rtppt+"\r\n");
		        		if(!connectionOmitted) {
		        			if(multicast) buffer.append("c=IN IP4 "+addresses[addresses.length-1]+"/"+ttl+"\r\n");
		        			else buffer.append("c=IN IP4 "+addresses[addresses.length-1]+"\r\n");
		        		}

		        	} else if( mt.getSubType() == 255 || mt.getSubType() == 256) {		        		
		        		// addresses[1] is safe here because connectionOmitted is false only with
		        		// two or more hosts; with the connection omitted the port is ports[0]+2
		        		// rather than getPort(1).
		        		if(mode <= 1) {
		        			if(!connectionOmitted) { 
		        				buffer.append("m=audio "+getPort(1)+" RTP/AVP "+pt+"\r\n");
		        				if(multicast) buffer.append("c=IN IP4 "+addresses[1]+"/"+ttl+"\r\n");
		        				else buffer.append("c=IN IP4 "+addresses[1]+"\r\n");
		        			} else {
		        				buffer.append("m=audio "+(ports[0]+2)+" RTP/AVP "+pt+"\r\n");
		        			}
		        		} else {
		        			buffer.append("m=audio "+getPort(1)+" RTP/AVP "+pt+"\r\n");
		        			if(!connectionOmitted) buffer.append("c=IN IP4 "+addresses[1]+(multicast ? "/"+ttl : "")+"\r\n");
		        		}

		        		// Bit 0x200 of def selects MP4A-LATM; otherwise mpeg4-generic is written
		        		// with only the first two pfx bytes as config.
		        		if((def & 0x200) == 0) {
		        			buffer.append("a=rtpmap:"+pt+" mpeg4-generic/"+mt.getSampleRate()+"/"+mt.getNumChannels()+"\r\n");
		        	        buffer.append("a=fmtp:"+pt+" profile-level-id=15;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;");
		        	        buffer.append("config="+DSJUtils.byteArrayToHexString(new byte[] {pfx[0], pfx[1]})+"\r\n");
		        		} else {
		        			buffer.append("a=rtpmap:"+pt+" MP4A-LATM/"+mt.getSampleRate()+"/"+mt.getNumChannels()+"\r\n");
		        	        buffer.append("a=fmtp:"+pt+" profile-level-id=1;object=0;cpresent=0;config=");
		        	        buffer.append(DSJUtils.byteArrayToHexString(pfx)+"\r\n");
		        		}
		        	}
					if(mode > 1) buffer.append("a=control:trackID="+(trackIndex+1)+"\r\n");
					break;				
			}

		} catch (Exception e) { e.printStackTrace();}
		// Advances even when an exception was caught, so later tracks keep their numbering.
		trackIndex++;
		
		return buffer.toString();
	}
	

}

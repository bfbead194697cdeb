package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * Base of the payload handlers an RTPChannel uses. On the receive side a handler probes the
 * accumulated payload for the media type (prescan), strips payload headers of continuation
 * packets (checkForHeader) and cuts samples (handlePacket → RTPChannel.queueSample). On the send
 * side it turns samples into payloads with room for the RTP header (handleSample).
 */
abstract class RTPHandler {

	RTPChannel channel;
	DSMediaType mediaType;
	BitstreamParser bitstreamParser;

	/** media type complete, returned by prescan */
	boolean ready;
	/** set when the channel closes, handlers stop cutting samples */
	boolean closed;

	/** payload header length of continuation packets */
	int headerLength;
	/** write position where the current continuation packet starts, set by newPacket */
	int pendingHeaderIndex = -1;
	int packetCount, sampleCount, sampleSize;
	byte[] buffer;

	/**
	 * Picks the handler for a stream. The receive side (a channel with a source) and the send
	 * side (a channel of a sink) differ only for audio: G.711 is decoded on receive and passed
	 * through on send. Returns null when no handler fits.
	 */
	static RTPHandler forMediaType(DSMediaType mt, RTPChannel channel) {
		int st = mt.getSubType();
		// A channel with a source is the receive side.
		boolean receive = channel.source() != null;
		// Subtype -2 takes raw packets, whatever the major type is.
		if(st == -2) return new RawPacketHandler(mt, channel);
		switch(mt.getMajorType()) {
		// Major type 0 maps to the video handlers.
		case 0:
			if(st == -1926401589 || st == DSJUtils.subTypeFromFCC("H264") || st == DSJUtils.subTypeFromFCC("h264")
					|| st == DSJUtils.subTypeFromFCC("AVC1") || st == DSJUtils.subTypeFromFCC("avc1"))
				return new H263VideoHandler(mt, channel);
			if(st == DSJUtils.subTypeFromFCC("MP4V") || st == DSJUtils.subTypeFromFCC("mp4v") || st == DSJUtils.subTypeFromFCC("XVID")
					|| st == DSJUtils.subTypeFromFCC("xvid") || st == DSJUtils.subTypeFromFCC("DIVX") || st == DSJUtils.subTypeFromFCC("divx")
					|| st == DSJUtils.subTypeFromFCC("DX50") || st == 266)
				return new GenericVideoHandler(mt, channel);
			if(st == DSJUtils.subTypeFromFCC("H263")) return new Mpeg4VideoHandler(mt, channel);
			if(st == 44 || st == 60) return new JpegVideoHandler(mt, channel);
			if(st == DSJUtils.subTypeFromFCC("MP2T")) return new MpegTsHandler(mt, channel);
			return null;
		// Major type 1 maps to the audio handlers.
		case 1:
			if(st == 255) return new AacAudioHandler(mt, channel);
			if(st == 256) return new PcmAudioHandler(mt, channel);
			if(st == 1919770995) return new AdpcmAudioHandler(mt, channel);
			if(st == 49 || st == DSJUtils.subTypeFromFCC("GSM ")) return new AudioPacketHandler(mt, channel);
			if(st == 80 || st == 85 || (st >= 102 && st <= 104)) {
				// MPEG audio: only the sink uses a channel for it, and packetizes it elsewhere, so
				// the handler merely holds the type and must leave it unchanged
				return receive ? null : new AudioRtpSourceHandler(mt, channel);
			}
			// The subtype's four bytes, low byte first, are read back as an upper-case FourCC for
			// the name tests below.
			String fcc = new String(new byte[] {(byte)st, (byte)(st >> 8), (byte)(st >> 16), (byte)(st >>> 24)}).toUpperCase();
			if(receive && (fcc.equals("PCMU") || fcc.equals("ULAW") || fcc.equals("PCMA") || fcc.equals("ALAW") || fcc.equals("DVI4")))
				return new AudioRtpSourceHandler(mt, channel);
			// other static payload types, and G.711 on the send side: passed through
			if(st != 0 && st != -1 && !fcc.equals("MPA ") && (!receive || channel.getPayloadType() < 35))
				return new GenericAudioHandler(mt, channel);
			return null;
		}
		return null;
	}

	/** Probes the accumulated payload of one sample and fills the media type; returns ready. */
	abstract boolean prescan(byte[] data, int length);

	/** Depacketizes one sample (data[offset..end]) and queues the result on the channel. */
	abstract boolean handlePacket(byte[] data, int offset, int end, int seq, int time, int flags);

	/** An fmtp line, a "_%key=value" option, an encoding name or the decimal payload type. */
	void setSDPCodecInfo(String info) {
	}

	/** Called per received byte; returns the write position, which may move back over a header. */
	int checkForHeader(byte[] data, int writePos) {
		// By default there is no payload header to strip.
		return writePos;
	}

	/** A packet starts at writePos of the sample buffer. */
	void newPacket(int writePos) {
		pendingHeaderIndex = writePos;
	}

	void notifyStreamEvent(int command, int param) {
	}

	/** Send side: payloads with headroom bytes free at the front, or null while aggregating. */
	byte[][] handleSample(SampleBuffer s, int headroom) {
		// By default a handler produces nothing to send.
		return null;
	}

	/**
	 * Integer value of an fmtp parameter, name matched case-insensitively; 0 when absent or not
	 * a number.
	 */
	static int parseIntParam(String fmtp, String name) {
		String l = fmtp.toLowerCase();
		String n = name.toLowerCase() + "=";
		int p = -1;
		// The name counts only at the start or after a space, ';', ':' or tab. This way "mode="
		// does not match inside "packetization-mode=".
		while((p = l.indexOf(n, p + 1)) != -1) {
			if(p == 0 || " ;:\t".indexOf(l.charAt(p - 1)) != -1) break;
		}
		if(p < 0) return 0;
		// The value runs to the next ';', CR, LF or space.
		int s = p + n.length(), e = s;
		while(e < l.length() && ";\r\n ".indexOf(l.charAt(e)) == -1) e++;
		try {
			// A value that is not decimal, like "profile-level-id=42e01f", gives 0.
			return Integer.parseInt(fmtp.substring(s, e).trim());
		} catch(NumberFormatException ex) {
			return 0;
		}
	}
}

package de.rennotro.dsj.src.rtmp;

import java.io.ByteArrayOutputStream;

/**
 * An RTMP message: chunk stream id, message stream id, message type id (1 set chunk size,
 * 4 user control, 18 data, 20 command, ...) and a body of AMF values.
 */
public class RTMPMessage {
	
	private final int chunkStreamId, messageStreamId, typeId;
	private final AMFType[] body;
	
	/**
	 * A message on chunk stream 3 (commands), message stream 0.
	 */
	public RTMPMessage(int typeId, AMFType[] body) {
		this(3, 0, typeId, body);
	}
	
	public RTMPMessage(int chunkStreamId, int messageStreamId, int typeId, AMFType[] body) {
		this.chunkStreamId = chunkStreamId;
		this.messageStreamId = messageStreamId;
		this.typeId = typeId;
		this.body = body;
	}
	
	public int getTypeId() {
		return typeId;
	}
	
	/**
	 * @return the encoded body (the message payload)
	 */
	public byte[] getPayload() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if(body != null) for(int i = 0; i < body.length; i++) body[i].write(out);
		return out.toByteArray();
	}
	
	/**
	 * @return the message as RTMP chunks: a 12-byte header, then the payload split every
	 * chunkSize bytes by one-byte continuation headers
	 */
	public byte[] toChunks(int chunkSize) {
		byte[] payload = getPayload();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Every message gets a full 12-byte header with timestamp 0.
		byte[] header = AMF.createAMFHeader(12, chunkStreamId, null, payload.length, typeId, messageStreamId, null);
		out.write(header, 0, header.length);
		// chunkSize must be positive; with 0, a non-empty payload never ends the loop. For
		// example, 300 bytes at 128 produce 12+128+1+128+1+44 = 314 bytes. An empty payload gives
		// the header alone.
		for(int off = 0; off < payload.length; off += chunkSize) {
			// A type 3 header repeats the previous header of this chunk stream. The plain 0xc0 |
			// id form fits only ids 2 to 63.
			if(off > 0) out.write(0xc0 | chunkStreamId);
			out.write(payload, off, Math.min(chunkSize, payload.length - off));
		}
		return out.toByteArray();
	}
}

package de.rennotro.dsj.src.rtmp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A typed value of an RTMP message body. Types follow the AMF0 markers: 0 number (Double),
 * 1 boolean, 2 string, 3 object (AMFType[] of alternating keys and values), 5 null, 9 object end.
 * Protocol control messages use two raw forms without a marker: 4 a 32-bit and 16 a 16-bit
 * big-endian integer. A string created without marker is an object property key.
 */
public class AMFType {
	
	public static final int NUMBER = 0, BOOLEAN = 1, STRING = 2, OBJECT = 3, INT32 = 4, NULL = 5,
							OBJECT_END = 9, INT16 = 16;
	
	private final int type;
	private final Object value;
	private final boolean withMarker;
	
	public AMFType(int type, Object value) {
		this(type, value, true);
	}
	
	public AMFType(int type, Object value, boolean withMarker) {
		this.type = type;
		this.value = value;
		this.withMarker = withMarker;
	}
	
	/**
	 * Appends the encoded value to out.
	 */
	void write(ByteArrayOutputStream out) {
		switch(type) {
			case NUMBER:
				out.write(0);
				// After the marker, the value is written as an 8-byte big-endian IEEE 754 double.
				long bits = Double.doubleToLongBits(((Number)value).doubleValue());
				for(int i = 56; i >= 0; i -= 8) out.write((int)(bits >> i));
				break;
			case BOOLEAN:
				out.write(1);
				out.write(Boolean.TRUE.equals(value) ? 1 : 0);
				break;
			case STRING:
				if(withMarker) out.write(2);
				byte[] b = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
				// The 2-byte big-endian length counts UTF-8 bytes, not chars.
				out.write(b.length >> 8);
				out.write(b.length);
				out.write(b, 0, b.length);
				break;
			case OBJECT:
				// No end marker is added, so members must end with an OBJECT_END entry. Keys are
				// STRING values created without a marker.
				out.write(3);
				AMFType[] members = (AMFType[])value;
				if(members != null) for(int i = 0; i < members.length; i++) members[i].write(out);
				break;
			case INT32:
				int v = ((Number)value).intValue();
				// Each write keeps only the low 8 bits, which gives big-endian order.
				out.write(v >> 24);
				out.write(v >> 16);
				out.write(v >> 8);
				out.write(v);
				break;
			case INT16:
				int s = ((Number)value).intValue();
				out.write(s >> 8);
				out.write(s);
				break;
			case OBJECT_END:
				out.write(0);
				out.write(0);
				out.write(9);
				break;
			default:	// null and other value-less markers
				// For NULL, this writes the single marker byte 5.
				out.write(type);
		}
	}
}

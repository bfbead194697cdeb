package de.rennotro.dsj.util;

/**
 * One ISO base media file format box (QuickTime atom): its type, where it starts and its payload.
 */
public class Atom {

	private String type;
	private long offset;
	private long size;
	private byte[] data;

	Atom(String type, long offset, long size, byte[] data) {
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.data = data;
	}

	/** The four character type, e.g. "moov". */
	public String getType() {
		return type;
	}

	/** Position of the box header in the buffer or file it was found in. */
	public long getOffset() {
		return offset;
	}

	/** Box size as given in its header, header included. */
	public long getSize() {
		return size;
	}

	/** The payload after the box header (only the part that was available when the box is cut off). */
	public byte[] getData() {
		return data;
	}
}

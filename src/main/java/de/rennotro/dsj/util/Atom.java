package de.rennotro.dsj.util;

/**
 * One ISO base media file format box (QuickTime atom): where it starts, its size and its payload.
 */
public class Atom {

	private long offset;
	private long size;
	private byte[] data;

	/**
	 * size comes from the box header. When the box ran past the searched range, data is shorter
	 * than size minus the header.
	 */
	Atom(long offset, long size, byte[] data) {
		this.offset = offset;
		this.size = size;
		this.data = data;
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

package de.rennotro.dsj.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import de.rennotro.dsj.DSJUtils;

/**
 * Finds boxes (atoms) of ISO base media / QuickTime files, in a byte buffer or in a file.
 * A search walks the boxes from the given position and descends into container boxes.
 */
public class AtomParser {

	private static final String[] containers = {"moov", "trak", "mdia", "minf", "stbl", "dinf", "edts", "udta", "mvex", "moof", "traf", "mfra", "meta"};

	private RandomAccessFile file;

	private AtomParser(RandomAccessFile file) {
		this.file = file;
	}

	/** A parser for boxes held in buffers; the brand (e.g. "isom") does not change the search. */
	public static AtomParser createForType(String brand) {
		// No file is opened, so only the buffer form of getAtom can be used.
		return new AtomParser(null);
	}

	/** A parser reading the boxes of a file; close() releases it. */
	public static AtomParser createForFile(File f) throws IOException {
		return new AtomParser(new RandomAccessFile(f, "r"));
	}

	/**
	 * Finds the first box of the given type in buf, walking from the box header at off.
	 * @return the box, or null if there is none.
	 */
	public Atom getAtom(String fcc, byte[] buf, int off) {
		return find(fcc, buf, off, buf.length);
	}

	private static Atom find(String fcc, byte[] buf, int off, int end) {
		while(off + 8 <= end) {
			long size = DSJUtils.readLong(buf, off, 4);
			int hdr = 8;
			// A size of 1 means a 64-bit size follows the type. If fewer than 16 bytes remain,
			// size stays 1 and the box is rejected below.
			if(size == 1 && off + 16 <= end) {
				size = DSJUtils.readLong(buf, off + 8, 8);
				hdr = 16;
			} else if(size == 0) size = end - off;
			// A size below the header length would not advance the walk, so the search ends.
			if(size < hdr) return null;
			String type = new String(buf, off + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
			// The box is cut at the end of the enclosing range; data holds only that part.
			int stop = (int)Math.min(end, off + size);
			if(type.equals(fcc)) {
				byte[] data = new byte[Math.max(0, stop - off - hdr)];
				System.arraycopy(buf, off + hdr, data, 0, data.length);
				return new Atom(off, size, data);
			}
			if(isContainer(type)) {
				// "meta" carries version and flags before its children.
				Atom a = find(fcc, buf, off + hdr + (type.equals("meta") ? 4 : 0), stop);
				if(a != null) return a;
			}
			// A box that overruns the range can have no sibling after it.
			if(off + size > end) return null;
			off += (int)size;
		}
		return null;
	}

	/**
	 * Finds the first box of the given type in the file, walking from the box header at file position pos.
	 * @return the box with its payload, or null if there is none.
	 */
	public Atom getAtom(String fcc, long pos) throws IOException {
		return find(fcc, pos, file.length());
	}

	private Atom find(String fcc, long pos, long end) throws IOException {
		byte[] h = new byte[16];
		while(pos + 8 <= end) {
			file.seek(pos);
			file.readFully(h, 0, 8);
			long size = DSJUtils.readLong(h, 0, 4);
			int hdr = 8;
			if(size == 1) {
				// At end of file, readFully throws EOFException instead of the search returning
				// null.
				file.readFully(h, 8, 8);
				size = DSJUtils.readLong(h, 8, 8);
				hdr = 16;
			} else if(size == 0) size = end - pos;
			if(size < hdr) return null;
			String type = new String(h, 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
			long stop = Math.min(end, pos + size);
			if(type.equals(fcc)) {
				// The whole payload is read into memory.
				byte[] data = new byte[(int)(stop - pos - hdr)];
				file.seek(pos + hdr);
				file.readFully(data);
				return new Atom(pos, size, data);
			}
			if(isContainer(type)) {
				Atom a = find(fcc, pos + hdr + (type.equals("meta") ? 4 : 0), stop);
				if(a != null) return a;
			}
			pos += size;
		}
		return null;
	}

	public void close() {
		try {
			if(file != null) file.close();
		} catch(IOException e) {}
		// Later calls find file null, so close() can be repeated.
		file = null;
	}

	private static boolean isContainer(String type) {
		for(String c : containers) if(c.equals(type)) return true;
		return false;
	}
}

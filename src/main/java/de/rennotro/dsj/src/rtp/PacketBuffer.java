package de.rennotro.dsj.src.rtp;

/**
 * <p/>
 * A simple, extendable byte[] buffer
 */
final class PacketBuffer {
    /**
     * Grown only by copyIn; earlier contents are not kept when it is replaced.
     */
    private byte[] buffer;

    private int length;

    /**
     * @param size Ignored. The buffer starts at 500 bytes and grows when more space is needed.
     */
    PacketBuffer(int size) {
        buffer = new byte[500];
    }

    /**
     * copyIn() - copies part of the source array into the buffer
     *
     * @param src   source array
     * @param start start offset of the subarray
     * @param end   end offset of the subarray
     */
    final void copyIn(byte[] src, int start, int end) {
        this.length = end - start;
        try {
            // Growth depends on arraycopy throwing when the buffer is too small. The new size is
            // the larger of the needed length and twice the current size: a 700-byte copy into 500
            // bytes gives 1000, and 1500 gives 1500.
            System.arraycopy(src, start, buffer, 0, end - start);
        } catch (Exception e) {
            int size = this.length;
            if (size < buffer.length << 1) size = buffer.length << 1;

            buffer = new byte[size];
            System.arraycopy(src, start, buffer, 0, this.length);
        }
    }

    /**
     * getBuffer() - returns internal buffer
     *
     * @return buffer
     */
    final byte[] getBuffer() {
        // Valid only up to getLength(), and it may be replaced by a later copyIn.
        return buffer;
    }

    /**
     * getLength() - returns number of valid bytes (might not be the same as buffer size)
     *
     * @return the number of bytes last copied in
     */
    final int getLength() {
        return length;
    }
}

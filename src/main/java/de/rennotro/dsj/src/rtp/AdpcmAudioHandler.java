/*
 * Rebuilds octet-aligned AMR RTP payloads into per-frame samples and groups them for output.
 * setSDPCodecInfo has to run before packets arrive, because it sets octetAlign, crcPresent and the
 * format block that later steps depend on. handlePacket strips the payload header, puts a TOC byte
 * in front of each speech frame and queues the rebuilt buffer on the channel. handleSample later
 * joins three of these queued samples behind a fixed 3-byte header.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

final class AdpcmAudioHandler extends RTPHandler {
    /**
     * Set by setSDPCodecInfo; handlePacket queues nothing unless this is 1.
     */
    private int octetAlign = 1;
    private int frameSize;
    private boolean crcPresent, interleaved;

    private byte tocByte;


    AdpcmAudioHandler(DSMediaType mediaType, RTPChannel ch) {
        this.channel = ch;
        this.mediaType = mediaType;

        // Both the sample rate and the channel count must be known when the handler is built,
        // since prescan returns this flag unchanged.
        ready = (this.mediaType.getSampleRate() != 0) && (this.mediaType.getNumChannels() != 0);
        this.mediaType.getSampleRate();

        headerLength = 1;
        bitstreamParser = BitstreamParser.createForType(11);
    }

    public final String getMIMEType() {
        return "audio/AMR";
    }

    public final void setSDPCodecInfo(String codecInfo) {
        System.out.println(codecInfo);
        try {
            // The value runs from just past "octet-align=" (12 characters) to the next ';', else
            // to the next CRLF, else to the end of the string.
            int end = codecInfo.indexOf(";", codecInfo.indexOf("octet-align=") + 12);
            if (end < 0) end = codecInfo.indexOf("\r\n", codecInfo.indexOf("octet-align=") + 12);
            if (end < 0) end = codecInfo.length();

            octetAlign = Integer.parseInt(codecInfo.substring(codecInfo.indexOf("octet-align=") + 12, end));
            if (octetAlign == 1) {
                byte[] amrFh = new byte[]{
                        0, 0, 0, 0,
                        0, 0, 0, 0,
                        0, 0, 0, 0,
                        0, 0, 0, 0,
                        0x61, 0x70, 0x70, 0x6C,
                        0x01,
                        0x00,
                        0x10,
                        0x00,
                        0x05
                };

                mediaType.setFormatBlock(amrFh);

            }
        } catch (Exception e) {
            // Any failure while parsing, such as a value that is not a number, switches
            // octet-aligned handling off, so no packets get queued.
            octetAlign = 0;
        }
        try {
            interleaved = codecInfo.indexOf("interleaving") > 0;
            if (interleaved) {
                int end = codecInfo.indexOf(";", codecInfo.indexOf("interleaving=") + 12);
                if (end < 0) end = codecInfo.indexOf("\r\n", codecInfo.indexOf("interleaving=") + 12);
                if (end < 0) end = codecInfo.length();
                Integer.parseInt(codecInfo.substring(codecInfo.indexOf("interleaving=") + 12, end));
            }
        } catch (Exception e) {
        }
        // When this is set, handlePacket skips one CRC byte per frame. The match has to lie past
        // index 0.
        crcPresent = codecInfo.indexOf("crc") > 0;


    }

    public final boolean prescan(byte[] p, int size) {
        return ready;
    }

    public final int checkForHeader(byte[] p, int end) {
        return end;
    }

    public final boolean handlePacket(byte[] p, int start, int end, int seqNum, int time, int flags) {
        try {
            // AMR
            if (octetAlign == 1) {
                // The first byte is skipped whatever it holds. Reserved bits that are not zero in
                // its low nibble only cause a log line.
                if ((p[start++] & 0x0f) != 0) DSJUtils.logln(1, "AMR - reserved bits not 0");
                //Q, F

                int i = start << 3;
                int nFrames = 0;
                boolean f = true;
                int ft, q;
                while (f) {
                    f = DSJUtils.getBits(p, i++, 1) != 0;
                    // The entry whose F bit is clear is the last TOC byte. It is copied in front
                    // of every frame below.
                    if (!f) tocByte = p[start];
                    ft = DSJUtils.getBits(p, i, 4);
                    i += 4;
                    q = DSJUtils.getBits(p, i, 1);
                    i += 3;
                    start++;
                    nFrames++;
                }

                if (crcPresent)
                    start += nFrames;

                // One TOC byte per frame is added back. The array is reallocated, and frameSize
                // recomputed, only when the total size changes, so all frames are taken to be the
                // same size. Example: 62 payload bytes and 2 frames give a 64-byte buffer and a
                // frameSize of 31.
                if (buffer == null || buffer.length != end - start + nFrames) {
                    buffer = new byte[end - start + nFrames];
                    frameSize = (buffer.length / nFrames) - 1;
                }

                int cnt = 0;
                for (i = 0; i < nFrames; i++) {
                    buffer[cnt++] = tocByte;
                    System.arraycopy(p, start, buffer, cnt, frameSize);
                    cnt += frameSize;
                    start += frameSize;
                }

                // The same buffer array is handed over for every packet of the same size.
                channel.queueSample(buffer, 0, buffer.length, time, seqNum, flags);
            }
        } catch (Exception e) {
            DSJUtils.logln(e.toString());
        }

        return true;
    }

    private byte[][] outputSamples = new byte[1][];
    private int sampleCount = 0, writeOffset = 4;

    /**
     * Gathers three samples into one output array and leaves vc leading bytes free. The first
     * sample sizes the array as vc + 3 × (its length − 1) + 4 and supplies the TOC byte at vc + 3.
     * Each sample then adds its bytes after the TOC. Example: with length 32 the frames start 4,
     * 35 and 66 bytes past vc, filling vc + 97 bytes.
     */
    public final byte[][] handleSample(SampleBuffer buffer, int vc) {
        if (sampleCount == 0) {
            outputSamples[0] = new byte[vc + (buffer.getSampleLength() - 1) * 3 + 4];
            outputSamples[0][vc] = (byte) 0xf0;
            outputSamples[0][vc + 1] = (byte) 0xa4;
            outputSamples[0][vc + 2] = (byte) 0xa4;
            outputSamples[0][vc + 3] = buffer.getSample()[0];
        }
        System.arraycopy(buffer.getSample(), 1, outputSamples[0], vc + writeOffset, buffer.getSampleLength() - 1);
        writeOffset += buffer.getSampleLength() - 1;

        sampleCount++;
        // The first two calls return null. The third resets both counters and returns the filled
        // array.
        if (sampleCount < 3) return null;

        sampleCount = 0;
        writeOffset = 4;
        return outputSamples;
    }
}

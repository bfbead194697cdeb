/*
 * Handles MPEG-4 audio in LATM RTP framing. setSDPCodecInfo turns the hex StreamMuxConfig from
 * "config=" into an AudioSpecificConfig format block and a sample rate. handlePacket skips the
 * length field of each packet and queues the payload. handleSample strips an AU header whose size
 * the bitstream parser reports and puts a one- or two-byte length in front.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

final class PcmAudioHandler extends RTPHandler {

    /**
     * Indexed by the 4-bit sampling frequency index. Entries 13 to 15 map to 0.
     */
    private final int[] sampleRates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};

    private boolean debugEnabled = DSEnvironment.getDebugLevel() >= 4;

    PcmAudioHandler(DSMediaType mediaType, RTPChannel ch) {
        this.channel = ch;
        this.mediaType = mediaType;

        // prescan never changes ready, so these three values must already be set on the media
        // type.
        ready = (this.mediaType.getSampleRate() != 0) && (this.mediaType.getNumChannels() != 0) && (this.mediaType.getBitRate() != 0);
        bitstreamParser = BitstreamParser.createForType(5);
    }

    public final void setSDPCodecInfo(String codecInfo) {
        parseIntParam(codecInfo, "profile-level-id");
        parseIntParam(codecInfo, "object");
        sampleCount = parseIntParam(codecInfo, "cpresent");
        sampleSize = parseIntParam(codecInfo, "bitrate");
        if (sampleSize > 0)
            mediaType.setBitRate(sampleSize);


        byte[] configBytes;
        // Without "config=", the format block and the sample rate are left as they are.
        int configIdx = codecInfo.indexOf("config=");
        if (configIdx < 0)
            return;
        // The hex value runs to the next ';' or to the end of the string.
        String config = codecInfo.substring(configIdx + 7);
        int configEnd = config.indexOf(';');
        if (configEnd >= 0)
            config = config.substring(0, configEnd);
        config = config.trim();
        configBytes = DSJUtils.byteArrayFromHexString(config);
        int offset = 0;
        // Byte 0 holds the version (bit 7), same-time framing (bit 6) and the sub-frame count (6
        // bits). Byte 1 holds the program count (4 bits) and the layer count (3 bits), and its
        // last bit already belongs to the AudioSpecificConfig.
        int streamMuxVersion = (configBytes[offset] & 0x80) >> 7;
        if (streamMuxVersion != 0) {
            DSJUtils.logln(-1, "MP4A-LATM: invalid stream mux version");
        }
        boolean allSameTimeFraming = (configBytes[offset] & 0x40) >> 6 == 1;
        int numSubFrames = configBytes[offset] & 0x3f;
        offset++;
        int numPrograms = (configBytes[offset] & 0xf0) >> 4;
        int numLayers = (configBytes[offset] & 0xe) >> 1;
        byte lastBit = (byte) (configBytes[offset++] & 1);
        // The AudioSpecificConfig starts at bit 15. Each output byte therefore takes the low bit
        // carried over from the previous byte as its top bit, then the upper 7 bits of the next
        // byte. The result is length − 2 bytes, and the final low bit is dropped.
        byte[] ascConfig = new byte[configBytes.length - 2];
        // shift the remaining bytes left by one bit
        int ascPos = 0;
        do {
            int shifted = ((configBytes[offset] & 0xfe) >> 1);
            ascConfig[ascPos++] = (byte) ((lastBit << 7) | shifted);
            lastBit = (byte) (configBytes[offset++] & 1);
        }
        while (offset < configBytes.length);

        // The frequency index spans the low 3 bits of byte 0 and the top bit of byte 1. Example:
        // 0x13, 0x90 give (3 << 1) | 1 = 7, which is 22050 Hz. A rate already set from the SDP is
        // kept, and a mismatch is logged as a warning.
        int samplerate = (ascConfig[0] & 7) << 1 | (ascConfig[1] & 0xff) >> 7;
        if (mediaType.getSampleRate() == 0)
            mediaType.setSampleRate(sampleRates[samplerate]);
        else if (mediaType.getSampleRate() != sampleRates[samplerate]) {
            DSJUtils.logln(1, "MP4A-LATM: warning, sdp / streamMuxConfig samplerate mismatch");
        }


        mediaType.setFormatBlock(ascConfig);

        if (debugEnabled) {
            DSJUtils.logln("MPEG4-LATM: ");
            DSJUtils.logln(config);
            DSJUtils.dump(configBytes);
            DSJUtils.dump(ascConfig);
            DSJUtils.logln(" commonFraming: " + allSameTimeFraming);
            DSJUtils.logln(" numAACFrames: " + numSubFrames);
            DSJUtils.logln(" numPrgs: " + numPrograms);
            DSJUtils.logln(" numLayers: " + numLayers);
            DSJUtils.logln(" lastBit: " + lastBit);
        }
    }

    public final String getMIMEType() {
        return "audio/MP4A-LATM";
    }

    public final boolean prescan(byte[] data, int size) {
        if (ready)
            return true;

        return ready;
    }

    public final boolean handlePacket(byte[] p, int start, int end, int seqNum, int time, int flags) {
        try {
            // Skips one byte. The loop then counts the run of 0xFF bytes starting at that skipped
            // byte, so start + len points just past the length byte that ends the run. Example: FF
            // FF 10 at the original offset gives len 2 and a payload at the original offset + 3.
            start++;

            int len = 0, lenBytes = 0;
            while ((p[start - 1 + lenBytes++] & 0xff) == 255)
                len++;

            // A payload whose first byte is 0, or one with 128 or fewer bytes left, is dropped
            // without notice.
            if (p[start + len] != 0 && end - len - start > 128) {
                channel.queueSample(p, start + len, end, time, seqNum, flags);
            }
        } catch (Exception e) {
        }

        return true;
    }

    private byte[][] outputSamples = new byte[1][];
    private int auHeaderSize = 9;

    public final byte[][] handleSample(SampleBuffer buffer, int vc) {
        // The parser reads the header size from the first 10 bytes (key 5220). A value outside 0
        // to 16 becomes 0, so nothing is stripped.
        auHeaderSize = bitstreamParser.parseInt(3, buffer.getSample(), 0, 10, 5220);
        if (auHeaderSize < 0 || auHeaderSize > 16) auHeaderSize = 0;
        // One length byte is enough for up to 255 payload bytes. Above that, 0xFF is followed by
        // length − 255; for example, 300 becomes FF 2D.
        int sampleHeaderSize = (buffer.getSampleLength() - auHeaderSize > 255 ? 2 : 1);
        // A new array is made on every call, with vc leading bytes left free. The outer array
        // returned is the same object each time.
        outputSamples[0] = new byte[vc + sampleHeaderSize + (buffer.getSampleLength() - auHeaderSize)];
        System.arraycopy(buffer.getSample(), auHeaderSize, outputSamples[0], vc + sampleHeaderSize, buffer.getSampleLength() - auHeaderSize);
        if (sampleHeaderSize == 1) {
            outputSamples[0][vc] = (byte) (buffer.getSampleLength() - auHeaderSize);
        } else {
            outputSamples[0][vc] = (byte) 0xff;
            outputSamples[0][vc + 1] = (byte) (buffer.getSampleLength() - auHeaderSize - 255);
        }
        return outputSamples;
    }
}

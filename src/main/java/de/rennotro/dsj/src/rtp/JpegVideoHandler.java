/*
 * Handles RTP packets that carry MPEG video. prescan learns the dimensions and format from the
 * first few packets. checkForHeader trims the video-specific header when it sits at the end of the
 * received data, and handlePacket skips that header and any sequence header before queuing the
 * payload. Bit 0x04 of the first byte marks a 4-byte extension after the 4-byte header, giving 8
 * bytes in all.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

final class JpegVideoHandler extends RTPHandler {


    JpegVideoHandler(DSMediaType mediaType, RTPChannel ch) {
        this.channel = ch;
        this.mediaType = mediaType;

        ready = (this.mediaType.getWidth() != 0) && (this.mediaType.getHeight() != 0);

        headerLength = 8;
        bitstreamParser = BitstreamParser.createForType(2);
    }

    public final String getMIMEType() {
        return "video/MPEG";
    }

    public final boolean prescan(byte[] data, int size) {
        if (ready)
            return true;
        // Bit 0x04 of the first byte, or a type-4 header found by the parser, switches the media
        // type to subtype 60 and format type 3.
        packetCount++;
        boolean frag = (data[0] & 4) != 0;
        if (frag) {
            mediaType.setSubType(60);
            mediaType.setFormatType(3);
        }

        byte[] jpgHeader;
        if ((jpgHeader = bitstreamParser.getHeader(2, data)) != null) {
            mediaType.setWidth(bitstreamParser.parseInt(2, jpgHeader, 0, jpgHeader.length, 1000));
            mediaType.setHeight(bitstreamParser.parseInt(2, jpgHeader, 0, jpgHeader.length, 1001));

            // The format block is 16 zero bytes followed by the parsed header.
            byte[] sph = new byte[jpgHeader.length + 16];
            System.arraycopy(jpgHeader, 0, sph, 16, jpgHeader.length);
            mediaType.setFormatBlock(sph);

        }

        if ((jpgHeader = bitstreamParser.getHeader(4, data)) != null) {
            mediaType.setSubType(60);
            mediaType.setFormatType(3);
        }

        // Readiness also waits for at least five packets. Even when the first packet gives the
        // dimensions, the first four calls still return false.
        ready = packetCount > 4 && mediaType.getWidth() > 0 && mediaType.getHeight() > 0;

        return ready;
    }

    public final int checkForHeader(byte[] data, int end) {
        // Acts only when exactly headerLength (8) bytes have arrived past pendingHeaderIndex. With
        // bit 0x04 set, all eight are header and are dropped. Otherwise the header is only four
        // bytes long, so the last four bytes are moved down and kept.
        if (pendingHeaderIndex > 0 && end == pendingHeaderIndex + headerLength - 1) {
            boolean q4 = (data[pendingHeaderIndex] & 4) != 0;
            if (q4) {
                end = pendingHeaderIndex - 1;
            } else {
                System.arraycopy(data, pendingHeaderIndex + 4, data, pendingHeaderIndex, 4);
                end = pendingHeaderIndex + 3;
            }
            pendingHeaderIndex = -1;
        }

        return end;
    }

    public final boolean handlePacket(byte[] p, int start, int end, int seqNum, int time, int flags) {
        boolean q4 = (p[0] & 4) != 0;
        boolean sp = (p[2] & 0x20) != 0;

        // These are the low three bits of the third header byte. A value of 1 marks the packet as
        // a sync point through flags bit 1.
        int qi = p[2] & 7;
        boolean hasSes = qi == 1;
        if (hasSes) flags |= 1;


        // Any exception, such as an index past the end of the array, drops the packet without
        // notice. true is returned either way.
        try {
            start += (q4 ? 8 : 4);

            int spHeaderSize = 0;
            // Scans the first 93 bytes of the array for the start code. The sequence header is 12
            // bytes, plus 64 for each quantiser matrix flagged in its bits. One matrix gives 76.
            // Bit 1 of byte 11 together with bit 0 of byte 75 gives 140.
            if (sp) {
                // look for a sequence header start code (00 00 01 B3)
                searcher:
                for (byte i = 0; i < 96 - 3; i++) {
                    if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1 && (p[i + 3] & 0xff) == 0xB3) {
                        spHeaderSize = 12;
                        if ((p[i + 11] & 3) == 0) spHeaderSize = 12;
                        else spHeaderSize = 76;
                        if ((p[i + 11] & 2) != 0 && (p[i + 75] & 1) == 1) spHeaderSize = 140;
                        break searcher;
                    }
                }
            }
            start += spHeaderSize;

            channel.queueSample(p, start, end, time, seqNum, flags);
        } catch (Exception e) {
        }

        return true;
    }
}

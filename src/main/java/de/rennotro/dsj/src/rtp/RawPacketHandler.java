/*
 * Turns QuickTime-style RTP streams into samples. prescan reads the payload description from early
 * packets to fill in the media type: codec, picture size or audio format, and for one codec a
 * format block built from its avcC box. checkForHeader drops a 4-byte header at the end of
 * buffered data. handlePacket follows the header flags of each packet to find where the media
 * block starts and queues it. For that codec it queues the parameter data first, and again before
 * each keyframe. prescan may replace mediaType, and later calls then use the new object.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.util.BitstreamParser;

final class RawPacketHandler extends RTPHandler {
    /**
     * Adds up the per-packet time values of major type 5 streams.
     */
    private int accumulatedTime;
    /**
     * Set after the parameter data has been queued, so that step happens for the first qualifying
     * packet only.
     */
    private boolean avcCSent;
    private boolean debugEnabled = DSEnvironment.getDebugLevel() > 6;
    private byte[] avcConfig;

    RawPacketHandler(DSMediaType mediaType, RTPChannel ch) {
        channel = ch;
        this.mediaType = mediaType;
        // For QT, reserve 4 bytes for header
        headerLength = 4;

        // Major type 1 needs subtype, sample rate, channels and bit rate. Major type 0 needs
        // subtype, width and height. Other types leave ready as it is.
        if (this.mediaType.getMajorType() == 1) {
            ready = (this.mediaType.getSubType() != 0 && this.mediaType.getSampleRate() > 0 && this.mediaType.getNumChannels() > 0 && this.mediaType.getBitRate() > 0);
        } else if (this.mediaType.getMajorType() == 0) {
            ready = (this.mediaType.getSubType() != 0 && this.mediaType.getWidth() != 0 && this.mediaType.getHeight() != 0);
        }

        bitstreamParser = BitstreamParser.createForType(6);
    }

    public final void setSDPCodecInfo(String sdpInfo) {
        // QT codec data handled in prescan
    }

    public final String getMIMEType() {
        return "QT";
    }

    public final boolean prescan(byte[] data, int size) {
        if (ready) {
            return true;
        }

        byte[] header;

        // Needs the QT header (type 8) with its 6803 flag set, and then the payload description
        // (type 9). Otherwise the packet contributes nothing and false is returned.
        if ((header = bitstreamParser.getHeader(8, data)) != null) {
            if (debugEnabled) {
                DSJUtils.dump("QT RTP header", header, 0, header.length);
                bitstreamParser.parseInt(8, header, 0, header.length, -1);
            }
            byte[] pdHeader = null;
            if (bitstreamParser.parseInt(8, header, 0, header.length, 6803) != 0) {
                if ((pdHeader = bitstreamParser.getHeader(9, data)) != null) {
                    if (debugEnabled) {
                        DSJUtils.dump("\nQT PD header", pdHeader, 0, pdHeader.length);
                        bitstreamParser.parseInt(9, pdHeader, 0, pdHeader.length, -1);
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }

            int codec = bitstreamParser.parseInt(9, pdHeader,
                    0, pdHeader.length, 6910);
            mediaType.setSubType(codec);
            // For codec 828601953, the subtype may be replaced by the AVC1 FourCC, depending on
            // the registry check or OS version 7, and the avcC box is parsed into the format
            // block.
            if (codec == 828601953) {
                if (isFfdshowH264Enabled() || DSEnvironment.getOSVersion() == 7) {
                    mediaType.setSubType(DSJUtils.subTypeFromFCC("AVC1"));
                }

                headerLength = 4;
                mediaType.setFormatType(3);
                RTPHandler.forMediaType(mediaType, channel);

                int avcpos;
                // avcpos is the offset of the "avcC" tag. The two bytes before it are read as the
                // box size, less 8 for the size and type fields. Entries begin after the tag and 6
                // fixed bytes.
                if ((avcpos = DSJUtils.findInt(pdHeader, DSJUtils.subTypeFromFCC("avcC", true))) >= 2 && avcpos + 4 + 6 <= pdHeader.length) {
                    int blobLen = DSJUtils.readInt(pdHeader, avcpos - 2, 2) - 8;
                    int fixedLen = 0;
                    boolean complete = true;

                    // sum up the sizes of the length-prefixed parameter sets
                    int l = 0;
                    // Each entry is a 2-byte length followed by its data. The step of l + 3 also
                    // passes the single count byte that sits between entries. fixedLen counts only
                    // the length fields and data. An entry that runs past the array ends the loop
                    // with complete set to false.
                    for (int p = avcpos + 4 + 6; p < avcpos + blobLen; p += l + 3) {
                        if (p + 2 > pdHeader.length) {
                            complete = false;
                            break;
                        }
                        l = ((pdHeader[p] & 0xff) << 8) | (pdHeader[p + 1] & 0xff);
                        if (l + 2 > pdHeader.length - p) {
                            complete = false;
                            break;
                        }
                        fixedLen += l + 2;
                    }

                    if (!complete) {
                        DSJUtils.logln(1, "QT_RTPHandler - avcC config truncated");
                    } else {
                        // Layout: 16 zero bytes, the 6 fixed avcC bytes at offset 16, then the
                        // entries back to back without count bytes. Example: a 20-byte entry and a
                        // 4-byte entry give fixedLen 28 and a 50-byte block.
                        byte[] mFh = new byte[fixedLen + 22];

                        System.arraycopy(pdHeader, avcpos + 4, mFh, 16, 6);
                        int fPos = 16 + 6;

                        for (int p = avcpos + 4 + 6; p < avcpos + blobLen; p += l + 3) {
                            l = ((pdHeader[p] & 0xff) << 8) | (pdHeader[p + 1] & 0xff);
                            System.arraycopy(pdHeader, p, mFh, fPos, l + 2);
                            fPos += l + 2;
                        }

                        DSJUtils.dump(4, "avcC\n", mFh, 16, mFh.length);
                        mediaType.setFormatBlock(mFh);

                        // start-code prefixed copy of the first two parameter sets
                        int vidPos = fixedLen >= 2 ? ((mFh[22] & 0xff) << 16 | (mFh[23] & 0xff)) : -1;
                        // In the example, with high length bytes of 0, vidPos is 20, read from
                        // offsets 22–23, and sPos is 4, read from 44–45. The check 4 ≤ 28 − 4 − 20
                        // passes.
                        int sPos = -1;
                        if (vidPos >= 0 && vidPos <= fixedLen - 4) {
                            sPos = ((mFh[24 + vidPos] & 0xff) << 16) | (mFh[25 + vidPos] & 0xff);
                        }

                        if (sPos < 0 || sPos > fixedLen - 4 - vidPos) {
                            DSJUtils.logln(1, "QT_RTPHandler - avcC parameter sets truncated");
                        } else {
                            // Builds 00 00 00 01, the first entry, 00 00 00 01, then the second
                            // entry. In the example that is 32 bytes, with the second marker
                            // ending at index 27.
                            avcConfig = new byte[fixedLen + 4];

                            avcConfig[3] = 1;

                            System.arraycopy(mFh, 24, avcConfig, 4, vidPos);

                            avcConfig[7 + vidPos] = 1;
                            System.arraycopy(mFh, 26 + vidPos, avcConfig, 8 + vidPos, sPos);
                        }
                    }

                } else {
                    DSJUtils.logln(1, "QT_RTPHandler - avcC config not found");
                }
            } else if (codec == DSJUtils.subTypeFromFCC("musi")) {
                // Replaces mediaType with a fresh major type 5 object and hands it to the channel.
                // ready stays false while the frame time read from key 6901 is 40.
                mediaType = new DSMediaType(5, -1, -1);
                channel.setMediaType(mediaType);

                mediaType.setFrameTime(bitstreamParser.parseInt(9, pdHeader, 0, pdHeader.length, 6901));
                ready = (mediaType.getFrameTime() != 40);
            }

            // These checks use the possibly replaced mediaType.
            if (mediaType.getMajorType() == 0) {
                mediaType.setWidth(bitstreamParser.parseInt(9, pdHeader, 0, pdHeader.length, 6921));
                mediaType.setHeight(bitstreamParser.parseInt(9, pdHeader, 0, pdHeader.length, 6922));
                // check for completion
                ready = (mediaType.getSubType() != 0 && mediaType.getWidth() != 0 && mediaType.getHeight() != 0);
            } else if (mediaType.getMajorType() == 1) {
                mediaType.setNumChannels(bitstreamParser.parseInt(9, pdHeader, 0, pdHeader.length, 6930));
                mediaType.setSampleSize(bitstreamParser.parseInt(9, pdHeader, 0, pdHeader.length, 6931));
                mediaType.setSampleRate(bitstreamParser.parseInt(9, pdHeader, 0, pdHeader.length, 6932));
                ready = (mediaType.getSubType() != 0 && mediaType.getSampleRate() > 0 && mediaType.getNumChannels() > 0);
            }
        }

        return ready;
    }

    public final int checkForHeader(byte[] data, int end) {
        // Acts only when exactly four bytes have arrived past pendingHeaderIndex. They are cut off
        // and the marker is cleared.
        if (pendingHeaderIndex > 0 && end == pendingHeaderIndex + headerLength - 1) {
            if (bitstreamParser.parseInt(8, data, pendingHeaderIndex, 4, 6803) != 0) {
                bitstreamParser.parseInt(8, data, pendingHeaderIndex, 8, 6811);
            }

            bitstreamParser.parseInt(8, data, pendingHeaderIndex, 4, 6801);
            end = pendingHeaderIndex - 1;
            pendingHeaderIndex = -1;
        }

        return end;
    }

    public final boolean handlePacket(byte[] p, int start, int end, int seqNum, int time, int flags) {
        // Queued with time 0, sequence −1 and flag 32. The data is the format block without its
        // 16-byte prefix, which leaves the length-prefixed entries.
        if (mediaType.getMajorType() == 0 && !avcCSent && mediaType.getFormatBlockSize() > 16) {
            byte[] avcc = new byte[mediaType.getFormatBlockSize() - 16];
            System.arraycopy(mediaType.getFormatBlock(), 16, avcc, 0, mediaType.getFormatBlockSize() - 16);
            if (debugEnabled) {
                DSJUtils.logln("QT, inserting first avcC");
            }
            channel.queueSample(avcc, 0, avcc.length, 0, -1, 32);
            avcCSent = true;
        }

        // The block begins after the 4-byte QT header unless the flags below move it further.
        int blockStart = start + 4;

        //QT SSRC:
        if (bitstreamParser.parseInt(8, p, start, 4, 6803) != 0) {
            int ssrcl = bitstreamParser.parseInt(8, p, start, 8, 6811);
            if (debugEnabled) {
                DSJUtils.logln("Q: " + ssrcl + "  " + end);
            }
            blockStart += ssrcl;
            // Rounds up to a multiple of 4, counted from the start of the array: 17 becomes 20,
            // and 20 stays 20.
            blockStart = blockStart + 3 - ((blockStart + 3) % 4);
        }

        // QT PCK type 2
        int pck = bitstreamParser.parseInt(8, p, start, 4, 6801);
        // Type 2 packets carry 8 more bytes before the block.
        if (pck == 2) {
            DSJUtils.logln(4, "PCK is " + pck + "  " + flags);
            blockStart += 8;
        }

        // The extra length is added and rounded the same way. For major type 5, the time value is
        // also added to accumulatedTime.
        if (bitstreamParser.parseInt(8, p, start, 4, 6804) != 0) {
            int lLen = bitstreamParser.parseInt(8, p, start, end, 6813);
            if (debugEnabled) {
                DSJUtils.logln("L: " + lLen);
            }
            blockStart += lLen;
            blockStart = blockStart + 3 - ((blockStart + 3) % 4);

            if (mediaType.getMajorType() == 5) {
                accumulatedTime += bitstreamParser.parseInt(9,
                        p, start, end, 6933);
            }
        }

        // QT keyframe marker
        if (bitstreamParser.parseInt(8, p, start, 4, 6802) != 0) {
            if (debugEnabled) {
                DSJUtils.logln("QT keyframe");
            }
            // On a keyframe of codec 828601953, the parameter entries are queued again, stamped
            // time − 10 and seqNum − 1. Flag 1 marks the frame itself.
            if (mediaType.getSubType() == 828601953 && mediaType.getFormatBlockSize() > 16) {
                byte[] avcc = new byte[mediaType.getFormatBlockSize() - 16];
                System.arraycopy(mediaType.getFormatBlock(), 16, avcc, 0, mediaType.getFormatBlockSize() - 16);
                channel.queueSample(avcc, 0, avcc.length, time - 10, seqNum - 1, 32);
            }
            flags |= 1;
        }
        if (mediaType.getSubType() != 828601953) {
            mediaType.getSubType();
        }
        // A block start outside start..end drops the packet, but true is still returned.
        if (blockStart < start || blockStart > end) {
            return true;
        }
        channel.queueSample(p, blockStart, end, time, seqNum, flags);

        return true;
    }

    /**
     * Returns true only when the registry key under SOFTWARE\GNU can be opened and its "h264"
     * value is 1. "64" is appended to the key name when os.arch contains 64. Any exception gives
     * false.
     */
    private static boolean isFfdshowH264Enabled() {
        try {
            DSEnvironment.getVersionInfo();
            Registry.setAccessLevel(1);
            String arch = System.getProperty("os.arch");
            boolean is64Bit = arch.indexOf("64") != -1;
            String path = "SOFTWARE\\GNU\\ffdshow";
            if (is64Bit) {
                path += "64";
            }

            boolean installed = Registry.isSubKeyAccessible(1, path, "h264") == 0;
            if (installed) {
                return (Registry.getSubKeyValue_Int(1, path, "h264") == 1);
            } else {
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }
}

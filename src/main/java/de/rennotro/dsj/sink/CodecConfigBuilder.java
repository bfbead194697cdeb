package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * Utility for building codec configuration records from media type information.
 */
final class CodecConfigBuilder {

  /**
   * Builds an AVC decoder configuration record and returns null for unlisted subtypes. Where a
   * single length byte is written for the SPS or PPS, that length must stay under 256.
   */
  static byte[] buildCodecConfig(DSMediaType mt, byte[] ss) {
    BitstreamParser bp = BitstreamParser.createForType(8);
    byte[] cfg = null;
    byte[] h264_sps;
    byte[] h264_pps;
    int tmp;

    switch(mt.getSubType()) {
      case -1926401589: /* sequence and picture parameter sets taken from the format block */
        byte[] fb = mt.getFormatBlock();
        int Nv = mt.getExtendedField(14);
        int Ng = mt.getExtendedField(15);
        mt.getExtendedField(16);
        byte[] ppsHead = bp.getHeader(102, fb, 20);
        int hh = ((ppsHead[1] & 0xff) << 8) | (ppsHead[2] & 0xff);
        // The SPS spans offsets 20 to hh-4 and the PPS runs from hh to the end, so hh 60 gives a
        // 36-byte SPS.
        h264_sps = new byte[hh-24]; System.arraycopy(fb, 20, h264_sps, 0, h264_sps.length);
        h264_pps = new byte[fb.length-hh]; System.arraycopy(fb, hh, h264_pps, 0, h264_pps.length);

        cfg = new byte[10+h264_sps.length+1+h264_pps.length];
        // Record bytes 1 and 3 take extended fields 14 and 15. 0xFF selects 4-byte NAL length
        // fields, and 0xE1 announces one SPS.
        cfg[0] = 1; cfg[1] = (byte)Nv; cfg[3] = (byte)Ng; cfg[4] = (byte)-1; cfg[5] = (byte)-31;
        cfg[7] = (byte)h264_sps.length;
        System.arraycopy(h264_sps, 0, cfg, 8, h264_sps.length);
        cfg[8+h264_sps.length] = (byte)1;
        cfg[8+h264_sps.length+2] = (byte)h264_pps.length;
        System.arraycopy(h264_pps, 0, cfg, 8+h264_sps.length+3, h264_pps.length);
        DSJUtils.dump(7, "sps: ", h264_sps, 0, h264_sps.length);
        DSJUtils.dump(7, "pps: ", h264_pps, 0, h264_pps.length);
        DSJUtils.dump(7, "avcC: ", cfg, 0, cfg.length);
        break;
      case 826496577: /* FourCC "AVC1" */
      case 828601953: /* FourCC "avc1" */
        if (DSJUtils.findFCC_BE(mt.getFormatBlock(), "avcC") != -1) {
          int off = DSJUtils.findFCC_BE(mt.getFormatBlock(), "avcC")+4;
          cfg = new byte[mt.getFormatBlock().length-off];
          System.arraycopy(mt.getFormatBlock(), off, cfg, 0, cfg.length);
          DSJUtils.dump(4, "avcC: ", cfg, 0, cfg.length);
        } else {  /* no avcC box in the format block, build the record from the parameter sets */
          // The record is built at offset 5 and both NAL units keep their 2-byte length prefixes. A
          // 25-byte SPS and 4-byte PPS give a 49-byte format block and a 40-byte record.
          cfg = new byte[11+(mt.getFormatBlock().length-16)+1];
          cfg[0] = 23;
          cfg[1] = cfg[2] = cfg[3] = 0;
          cfg[5] = 1;
          // Bytes 19 and 21 are SPS bytes 1 and 3, after the length at 16 and the NAL header.
          cfg[6] = mt.getFormatBlock()[19];
          cfg[7] = 0;
          cfg[8] = mt.getFormatBlock()[21];
          cfg[9] = (byte)-1;
          cfg[10] = (byte)-31;
          tmp = DSJUtils.readShort(mt.getFormatBlock(), 16)+2; // size of preceding nal including size
          System.arraycopy(mt.getFormatBlock(), 16, cfg, 11, tmp);
          cfg[11+tmp] = 1;
          int nextSize = DSJUtils.readShort(mt.getFormatBlock(), 16+tmp)+2; // size of following nal including size
          System.arraycopy(mt.getFormatBlock(), 16+tmp, cfg, 11+tmp+1, nextSize);
          // the record itself, without the 5-byte FLV tag prefix
          cfg = java.util.Arrays.copyOfRange(cfg, 5, cfg.length);
          DSJUtils.dump(4, "avcC: ", cfg, 0, cfg.length);
        }
        break;
      case 875967048: /* FourCC "H264" */
        byte[] buf = bp.getHeader(102, ss, 5);
        byte[] head1 = bp.getHeader(102, ss, 0x00ffff&(((buf[1] & 0xff) << 8) | (buf[2] & 0xff)));
        byte[] head2 = bp.getHeader(102, ss, 0x00ffff&(((head1[1] & 0xff) << 8) | (head1[2] & 0xff)));
        // The length is the distance between NAL starts minus the start code that ends the unit,
        // taken as 4 bytes before the PPS: an SPS at 9 and a PPS at 38 give 25, and a PPS at 38
        // followed by a 3-byte start code and a NAL at 47 gives 6.
        int spsLength = (((head1[1] & 0xff) << 8) | (head1[2] & 0xff))-(((buf[1] & 0xff) << 8) | (buf[2] & 0xff)) -4;
        int ppsLength = (((head2[1] & 0xff) << 8) | (head2[2] & 0xff))-(((head1[1] & 0xff) << 8) | (head1[2] & 0xff))-(ss[(((head2[1] & 0xff) << 8) | (head2[2] & 0xff))-4] == 0 ? 4 : 3);
        cfg = new byte[11+spsLength+ppsLength];
        cfg[7] = (byte)spsLength;
        cfg[8+spsLength] = 1;
        cfg[9+spsLength] = (byte)0;
        cfg[10+spsLength] = (byte)ppsLength;
        System.arraycopy(ss, 0x00ffff&(((buf[1] & 0xff) << 8) | (buf[2] & 0xff)), cfg, 8, spsLength);
        System.arraycopy(ss, 0x00ffff&(((head1[1] & 0xff) << 8) | (head1[2] & 0xff)), cfg, 11+spsLength, ppsLength);
        if (mt.getExtendedField(14) == 0) { /* patch in AVC info that we already have parsed */
          // cfg[9] and cfg[11] are SPS bytes 1 and 3, since cfg[8] holds the NAL header.
          mt.setExtendedField(14, 0xff&(cfg[9]));
          mt.setExtendedField(15, 0xff&(cfg[11]));
        }
        cfg[0] = 1; cfg[1] = cfg[9]; cfg[2] = cfg[10]; cfg[3] = cfg[11]; cfg[4] = (byte)-1; cfg[5] = (byte)-31;
        break;
        default:
          break;
    }
    return cfg;
  }
}

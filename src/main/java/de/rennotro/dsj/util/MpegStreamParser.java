/*
 * Finds and decodes MPEG transport-stream and program-stream structures in raw byte buffers.
 * getHeader scans a buffer for a start code, or for a transport packet on a given PID, and returns
 * a copy of it. parseInt, getIntValues and fillValues then read single fields, value arrays or
 * stream assignments from such bytes, chosen by an int field code and an int key. packetSize and
 * programMapPid are instance state shared by these methods: detectPacketSize and
 * setParserParameter set the packet size, and the first getHeader call with type 52 learns the
 * program map PID from the PAT for later calls. Several parsers log the decoded fields through
 * DSJUtils instead of returning them when given a negative key.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Uses parserType, inputFormat and readBits from BitstreamParser. An inputFormat of 0 makes the
 * PID and PMT code expect a transport packet header at the given offset.
 */
final class MpegStreamParser extends BitstreamParser {
  /**
   * Transport packet length in bytes. Every sync-byte alignment test and PID packet copy steps by
   * it, so it must match the stream; detectPacketSize tries 188, 192 and 208.
   */
  private int packetSize = 188;
    /**
     * Milliseconds added per frame when a GOP time code is turned into milliseconds (parseInt
     * field 16, key 1010).
     */
    private int msPerFrame = 33;
    /**
     * Paired by index with streamTypeCodes. dumpProgramMap finds a PMT stream type among the codes
     * and prints the name at the same index, so both arrays must keep the same order and length
     * (24 entries each).
     */
    private String[] streamTypeNames = {
        "custom", "MPEG-1 video", "MPEG-2 video", "MPEG-2 MOTO", 
        "MPEG-1 audio", "MPEG-2 audio", "PRIVATE_SECTIONS", 
        "PES_PRIVATE", "ISO/IEC 13818-7 Audio", "MP4V", "MP4A", 
        "H264", " ? ", "private", "a52", "spu", "lpcm", "sdds", 
        "dts", "A52 vls", "DVD_SPU", "SDDS", "MP4 generic", "priv. ES"};
  private int[] streamTypeCodes = {0, 1, 2, 128, 3, 4, 5, 6, 15, 16, 17, 27, 104, 160, 129, 130, 131, 132, 133, 145, 146, 148, 18, 234};
   /** frame rates x100 */
        private int[] frameRates = {0, 2398, 2400, 2500, 2997, 3000, 5000, 5994, 6000, -1, -1, -1, -1, -1, -1, -1}; 
        /**
         * Indexed by the 4-bit aspect code in the high nibble of sequence header byte 7 and
         * returned by parseInt key 1002. The -1 entries fill codes with no value.
         */
        private int[] aspectRatios = {0, 11, 43, 169, 2211, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}; 
        /**
         * Candidate transport packet lengths, tried in this order by detectPacketSize; the first
         * one that lands on repeated sync bytes is kept.
         */
        private int[] packetSizes = new int[] {188, 192, 208};
        /**
         * A PID set or found by a parser is kept for that instance only.
         */
        private int programMapPid = -1;
        /**
         * Tap pattern of the CRC shift register: a 1 at index m makes computeCrc XOR the feedback
         * bit into stage m. Indices 0 and 32 are not read, and stage 0 always takes the feedback
         * bit.
         */
        private int[] crcTaps;
    /**
     * Stage 31 holds the oldest bit. computeCrc presets all stages to 1 before each run and reads
     * them back from stage 31 down to stage 0.
     */
    private int[] crcRegister;
  /**
   * Sets parserType to 2 and allocates the CRC state. The packet size stays 188 until
   * detectPacketSize or setParserParameter changes it.
   */
  MpegStreamParser() {
    new CRC32();
    crcTaps = new int[] {1,1,1,0,1,1,0,1,1,0,1,1,1,0,0,0,1,0,0,0,0,0,1,1,0,
        0,1,0,0,0,0,0,1};
    crcRegister = new int[32];
    parserType = 2;
  }
  
  /**
   * Key 40 sets the packet size, 52 the program map PID and 1004 the per-frame milliseconds; other
   * keys are ignored. Setting key 52 to 0 or more makes getHeader type 52 skip its PAT search.
   */
  public final void setParserParameter(int key, int value) {
    switch(key) {
    case 40: packetSize = value; break;
      case 52: programMapPid = value; break;
    case 1004: msPerFrame = value; break;
    }
  }

  /**
   * Returns a copy of the first matching header or packet at or after offset, or null if none is
   * found; length is not read. Types 1 to 32 map to start-code ids 0, 179, 181, 183, 184 and 186.
   * Types 51, 52, 53 and 54 map to transport packets on PID 0, the program map PID, PID 1 and PID
   * 0x11. Types 60 to 62 map to start codes 0xba, 0xbb and 0xbc, and any other type is used as a
   * start-code id itself.
   */
  @Override
  public final byte[] getHeader(int type, byte[] bytes, int offset, int length) {
    // After this copy every helper counts from 0, so alignment checks such as pos%packetSize
    // assume offset sits on a packet boundary.
    if(offset > 0) bytes = Arrays.copyOfRange(bytes, offset, bytes.length);
    switch(type) {
    case 1:
      return extractPesPacket(bytes, 0);
    case 2:
      return extractPesPacket(bytes, 179);
    case 4:
      return extractPesPacket(bytes, 181);
    case 8:
      return extractPesPacket(bytes, 183);
    case 16:
      return extractPesPacket(bytes, 184);
    case 32:
      return extractPesPacket(bytes, 186);
    case 51:
      return extractPidPacket(bytes, type, 0);
    case 52: {
        // With no PID known, this call only learns the PID and returns null. The caller must call
        // again with type 52 to get the PMT packet itself.
        if(programMapPid < 0) {
          // locate the PAT and take the program map PID from it
          int pos = 0, pmtPid = -1;
          // The scan stops 10 bytes before the end so the header reads below stay inside the
          // buffer.
          while(pos < bytes.length - 10) {
            // Only sync bytes on packet boundaries count, so a 0x47 inside a payload is skipped;
            // with 188-byte packets, positions 0, 188, 376 and so on are tested.
            if((bytes[pos]&255) == 0x47 && pos%packetSize == 0) {
              int pid = (bytes[pos+1]&0x1f) << 8 | (bytes[pos+2]&0xff);
              if(pid == 0) {
                // pos now points past the 4-byte header, and the adaptation field control bits are
                // read from header byte 3 at pos-1.
                pos += 4;
                int af = (bytes[pos-1]&0x30) >> 4;
                // Control values 2 and 3 mean an adaptation field follows. The compound assignment
                // uses the old pos, so the ++ is lost and pos moves by length plus 1; a length of
                // 7 moves it 8 bytes.
                if(af > 1) pos += 1+(bytes[pos++]&0xff);
                // Bytes 11-12 after pos skip the pointer field (read as 0), the 8-byte section
                // header and the first program number, so this is the first program's PID.
                pmtPid = readProgramMapPid(bytes, pos);
                break;
              }
            }
            pos++;
          }
          // If no PAT was found this stores -1, and the next type 52 call searches again.
          programMapPid = pmtPid;
          return null;
        }
        return extractPidPacket(bytes, type, programMapPid); 
      }
    case 53:
      return extractPidPacket(bytes, type, 1);
    case 54:
      return extractPidPacket(bytes, type, 0x11);
    // The packet copied runs from a matching start code up to the next start code, or up to 10
    // bytes before the buffer end when none follows.
    case 60:
    case 61:
    case 62: {
        int pos = 0;
        while(pos < bytes.length - 10) {
          if(isStartCode(bytes, pos)) {
            int id = bytes[pos+3]&0xff, end = pos+4;
            while(end < bytes.length - 10 && !isStartCode(bytes, end)) end++;
            switch(type) {
            case 60: {
              if(id == 0xba) {
                byte[] pkt = new byte[end-pos];
                System.arraycopy(bytes, pos, pkt, 0, pkt.length);
                return pkt;
              }
              break;
            }
            case 61: {
              if(id == 0xbb) {
                byte[] pkt = new byte[end-pos];
                System.arraycopy(bytes, pos, pkt, 0, pkt.length);
                return pkt;
              }
              break;
            }
            case 62: {
              if(id == 0xbc) {
                byte[] pkt = new byte[end-pos];
                System.arraycopy(bytes, pos, pkt, 0, pkt.length);
                return pkt;
              }
              break;
            }
            }
          }
          pos++;
        }
        return null;
      }
    // Any other type is the raw stream id; extractPesPacket treats 192 and 224 as whole id ranges.
    default: return extractPesPacket(bytes, type);
    }
  }

  /**
   * Returns the first transport packet whose 13-bit PID equals pid, with trailing 0xff stuffing
   * removed. Only types 51 and 52 are handled; other types, or no match, give null.
   */
  private byte[] extractPidPacket(byte[] b, int type, int pid) {
    switch(type) {
    case 51:
    case 52: {
      int pos = 0, p, l;
      while(pos < b.length - 10) {
        if((b[pos]&255) == 0x47) {
          try {
            // A sync byte is accepted only if the bytes one and two packet lengths further on are
            // also 0x47, which rejects 0x47 values inside payloads. Each check is skipped when its
            // position lies past the buffer end.
            if((pos+packetSize < b.length && (b[pos+packetSize]&255) != 0x47) || 
                (pos+2*packetSize < b.length && (b[pos+2*packetSize]&255) != 0x47)) {
              pos++;
              continue;
            }
          } catch(Exception e) { if(b.length > 192) break; }
          p = (b[pos+1]&0x1f) << 8 | (b[pos+2]&0xff);
          if(p == pid) {
            l = packetSize > pos+b.length ? b.length-pos : packetSize;
            int end = pos+packetSize-1; if(end >= b.length) end = b.length-1;
            // Counts stuffing back from the packet's last byte: a 188-byte packet ending in 20
            // bytes of 0xff is returned as 168 bytes.
            while(end > pos && (b[end]&255) == 0xff) {end--; l--;} // padding bytes
            byte[] bytes = new byte[l];
            // If the packet runs past the buffer end, arraycopy throws and null is returned.
            try {System.arraycopy(b, pos, bytes, 0, bytes.length); return bytes;
            } catch(Exception e) {return null;}
          } 
        }
        pos++;
      }
    }
    }
    return null;
  }
  
  /**
   * Finds the first start code whose id equals type, or for type 192 any id 0xc0-0xdf and for type
   * 224 any id 0xe0-0xef, and copies 11 bytes from it. For type 0xb3 in buffers of at least 32
   * bytes, the copy instead runs up to the next start code.
   */
  private byte[] extractPesPacket(byte[] b, int type) {
    int p = 0;
    while(p < b.length - 4) {
      if(isStartCode(b, p) && ((b[p+3]&0xff) == type || (type == 192 && (b[p+3]&0xff) >= 0xc0 && (b[p+3]&0xff) < 0xe0) ||
          (type == 224 && (b[p+3]&0xff) >= 0xe0 && (b[p+3]&0xff) < 0xf0))) {
        byte[] t;
        int l = 11;
        // Each of the two low bits of byte 10 adds 8 bytes to the length. That value only stands
        // when the loop below finds no later start code.
        if(type == 0xb3 && b.length >= 32) {
          if((b[p+10]>>1&1) != 0) l += 8;
          if((b[p+10]&1) != 0) l += 8;
          for(int i = p+4; i < b.length; i++) {
            if(isStartCode(b, i)) {
              l = i-p;
              break;
            }
          }
        }
        t = new byte[l];
        System.arraycopy(b, p, t, 0, t.length);
        return t;
      }
      p++;
    }
    return null;
  }

  /**
   * Reads one int from b. field chooses the structure (2 sequence header, 16 GOP header, 50
   * transport header, 51 PAT, 52 PMT, 55 PES header, 62 program stream map, 192/224 stream id) and
   * par chooses the value. Cases that return nothing give -1.
   */
  @Override
  public final int parseInt(int field, byte[] b, int offset, int end, int par) {
    switch(field) {
    case 62:
      return parseProgramStreamMap(b, par);
    case 2:
      if(par == 1000) {
        // Width is 12 bits: byte 4 and the high nibble of byte 5. Bytes 0x2d 0x02 give 0x2d0 =
        // 720.
        int w = ((int)b[offset+4]&255) << 4 | ((int)b[offset+5]&240)>>4;
        return w;
      } else if(par == 1001) {
        // Height is the low nibble of byte 5 followed by byte 6. Bytes 0x02 0x40 give 0x240 = 576.
        int h = ((int)b[offset+5]&15) << 8 | ((int)b[offset+6]&255);
        return h;
      } else if(par == 1003) {
        // Key 1003 returns the raw aspect code, and key 1002 maps the same code through
        // aspectRatios.
        int a = ((int)b[offset+7]&255) >> 4;
        return a;
      } else if(par == 1002) {
        int a = ((int)b[offset+7]&255) >> 4;
        return aspectRatios[a];
      } else if(par == 1005) {
        // Keys 1005 and 1004 read the low nibble of byte 7; 1004 maps it through frameRates, so
        // code 3 yields 2500.
        int fr = (int)b[offset+7]&15;
        return fr;
      } else if(par == 1004) {
        int fr = ((int)b[offset+7]&15);
        return frameRates[fr];
      } else if(par == -1) {
        // The logged dump covers at most 16 bytes, fewer if end is closer.
        int l = Math.min(offset+16, end);
        int w = ((int)b[offset+4]&255) << 4 | ((int)b[offset+5]&240)>>4;
        int h = ((int)b[offset+5]&15) << 8 | ((int)b[offset+6]&255);
        int a = ((int)b[offset+7]&255) >> 4;
        int fr = (int)b[offset+7]&15;
        DSJUtils.dump(-1, "seq.Header at: "+offset, b, offset, l); DSJUtils.logln("");
        DSJUtils.logln(-1, "   width: "+w);
        DSJUtils.logln(-1, "   height: "+h);
        DSJUtils.logln(-1, "   aspect idx: "+a);
        DSJUtils.logln(-1, "   frameRate idx: "+fr);
      }
      return -1;
    case 16: {
      if(par < 0) DSJUtils.logln("GOP Header at "+offset);
      // The time code is packed from byte 4 after a leading flag bit: 5 bits of hours, 6 of
      // minutes, a skipped bit, 6 of seconds and 6 of frames. Each key returns as soon as its part
      // is decoded.
      int h = ((((int)b[offset+4]&255) >> 2) & 0x1f);
      if(par == 1006) return h;
      int m = ((b[offset+4]&3)<<4)|((b[offset+5]&255)>>4);
      if(par == 1007) return m;
      int s = (((int)b[offset+5]&255&7)<<3)|(((int)b[offset+6]&255)>>5);
      if(par == 1008) return s;
      int f = (((int)b[offset+6]&255&31)<<1)|(((int)b[offset+7]&255)>>7); 
      if(par == 1009) return f;
    // A time code of 1:02:03 and 15 frames at 33 ms per frame gives 3600000 + 120000 + 3000 + 495
    // = 3723495.
    if(par == 1010) return h*3600000 + m*60000 + s*1000 + f*msPerFrame;
      if(par < 0) DSJUtils.logln(h+":"+m+":"+s+":"+f);
      return -1;
    }
    case 50: {
      // The 0x47 sync byte is required at offset except for key 500, which searches for it itself.
      if((b[offset]&255) != 0x47 && par != 500) return -1;
      switch(par) {
      // Key 508 returns the 13-bit PID from header bytes 1-2.
      case 508: return ((int)b[offset+1]&0x1f) << 8 | (int)b[offset+2]&255;
      case 510:
        int af = (b[offset+3]&0x30) >> 4;
        if(af <= 1) return -1;
        // The flags byte at offset+5 follows the adaptation field length at offset+4.
        if(((b[offset+5]>>4)&1) != 0) { // PCR flag present
          // Builds the 33-bit PCR base from bytes 6-9 and the top bit of byte 10, then divides by
          // 90 to turn 90 kHz ticks into milliseconds; a base of 900000 gives 10000.
          long t = (((long)b[offset+6]&255) << 25 | ((int)b[offset+7]&255) << 17 | 
              ((int)b[offset+8]&255) << 9 | ((int)b[offset+9]&255) << 1 | (((int)b[offset+10]&128) >> 7)) / 90;
          return (int)t;
        }
        return -1;
      // detectPacketSize also stores the size it finds in packetSize.
      case 500: return detectPacketSize(b, end);
      }
      return -1;
    }
    case 51: {
      // Runs first so a negative par dumps the PAT before the CRC work below; its result is
      // discarded.
      parsePsiSection(b, offset, end, par);
      // For non-transport input p starts at -1, so without a sync byte at offset the range check
      // returns -1.
      int p = inputFormat == 0 ? offset : -1;
      if((b[offset]&255) == 0x47) {
        p += 4;
        if(((b[offset+3]&0x30) >> 4) > 1) p += 1+(b[offset+4]&255);
      }
      if(p < 0 || p >= b.length) return -1;
      int pointer = b[p]&255;
      p++;
      int sectionStart = p + pointer;
      if(sectionStart + 2 >= b.length) return -1;
      int sectionLen = (b[sectionStart+1]&15)<<8 | (b[sectionStart+2]&255);
      // position of the CRC following the program loop
      int crcPos = sectionStart + 8 + (((sectionLen-5)/4 - 1) << 2);
      if(crcPos < 0 || crcPos + 4 > b.length) return -1;
      // Key 504 returns the stored CRC and key 505 recomputes it over all section bytes before it,
      // so a caller can compare the two.
      if(par == 504) return DSJUtils.readInt(b, crcPos);
      if(par == 505) return (int)computeCrc(b, sectionStart, crcPos - sectionStart);
      return -1;
    }
    case 52: {
      // The fixed offsets assume a 4-byte header followed directly by a zero pointer field. In
      // that layout, key 509 reads the PCR PID at bytes 13-14 and key 515 reads the table id at
      // byte 5.
      if(inputFormat == 0) {
        switch(par) {
        case -1:
          dumpProgramMap(b, offset, end);
          break;
        case 508: return (b[offset+1]&63)<<8|(b[offset+2]&255);
        case 509: return (b[offset+13]&0x1f) << 8 | (b[offset+14]&255);
        case 515: return b[offset+5]&255;
        }
        // off is moved past the header and pointer field onto the table id, and key 514 then
        // returns the 12-bit program_info_length at table offsets 10-11.
        int off = inputFormat == 0 && (b[offset]&255) == 0x47 ? offset+4 : 0;
        off++;
        if(((b[offset+3]&0x30) >> 4) > 1) off += 2+(b[offset+4]&255);
        if(par == 514) return (b[off+10] & 0xf)<<8 | (b[off+11]&255);
      } else if(par < 0) {
        dumpProgramMap(b, 0, end);
      }
      return -1;
    }
    case 55: {
      // For transport input p is moved past the header and any adaptation field onto the PES start
      // code. Otherwise offset is expected one byte into the start code, since the id is then read
      // at offset+2.
      int p = offset;
      if(inputFormat==0) {
        int af = (b[p+3]&0x30) >> 4;
        if(af > 1) p += 1+(b[p+4]&255);
        p += 4; 
      } else p--;
      if(par < 0) DSJUtils.log("PES header\n");
      int id = b[p+3]&255;
      if(par == 650) return id;
      if(par < 0) DSJUtils.logln("    Stream ID: "+DSJUtils.decHex(id));
      // Key 651 returns the 16-bit PES packet length from bytes 4-5.
      int len = (((int)b[p+4]&255) << 8) | ((int)b[p+5]&255);
      if(par == 651) return len;
      if(par < 0) DSJUtils.logln("    Packet length: "+len);
      // The ids listed here are treated as having no optional PES header, so flags and PTS are
      // decoded only for other ids.
      if(!(id == 188 || (id == 190) || (id == 191) || (id == 240) || 
          (id == 241) || (id == 255) || (id == 242) || (id == 248))) {
        if(par < 0) {
          int ptsFlag = ((int)b[p+7]&255) >> 6;
          DSJUtils.logln("    PTS, DTS: "+ptsFlag);
          int escr = (b[p+7]&0x20)>>5;
          DSJUtils.logln("    ESCR flag: "+escr);
          int esRate = (b[p+7]&0x10)>>4;
          DSJUtils.logln("    ES rate flag: "+esRate);
          int crcFlag = (b[p+7]&2)>>1;
          DSJUtils.logln("    PES CRC flag: "+crcFlag);
          int extFlag = (b[p+7]&1);
          DSJUtils.logln("    PES Ext flag: "+extFlag);
          int headerLen = b[p+8]&255;
          DSJUtils.logln("    Header length: "+headerLen);
          p += 9;
          // p now points at the PTS. Byte p-2 is the flags byte, and its top bit being set means a
          // PTS is present.
          if((((int)b[p-2]&255)>>6&2) != 0) {
            // Assembles the PTS from 5 bytes, dropping the marker bits. refTime is in 100 ns units
            // (t*1000/9), so t = 900000 gives refTime 100000000 and ms 10000.
            long t = (((int)b[p] & 224) >> 1 << 29) | (((int)b[p+1]&255) << 22) | (((int)b[p+2]&254) >> 1 << 14) | 
              (((int)b[p+3]&255) << 7) | (((int)b[p+4]&254) >> 1);
            long refTime = (t*1000L)/9L;
            long ms = refTime/10000L;
            DSJUtils.logln("      PTS: "+t+", refTime: "+refTime+" - "+(
                (int)(ms/3600000L)+":"+(int)((ms/60000L)%60L)+":"+((int)((ms%60000L)/1000L))+":"+
               (Math.round(refTime%10000000L))));
          }
          // For id 189 the private data starts headerLen bytes after the 9 fixed PES header bytes.
          if(id == 189) parseDvbPrivateData(b, p+headerLen, end, par);
        }
      } else if(id != 222) {
        if(par < 0) DSJUtils.logln("data");
      } else {
        if(par < 0) DSJUtils.logln("padding");
      }
      return -1;
    }
    case 192:
    case 224:
      // Key 0 returns the stream id byte at offset+3.
      if(par == 0) return b[offset+3]&255;
      return -1;
    }
    return -1;
  }
  
  /**
   * Field 62 lists stream ids (key 626) or stream types (key 627) from a program stream map. Field
   * 51 forwards to parsePsiSection, and field 52 lists PIDs (keys 502, 520) or stream types (keys
   * 503, 521) from a PMT. Any other field or key gives null.
   */
  public final int[] getIntValues(int field, byte[] b,int offset, int length, int key) {
    switch(field) {
    case 62: {
      // di is the index of the last byte of the map-length field, so di+1 is the first entry, and
      // i is the map length in bytes.
      int di = parseProgramStreamMap(b, 624), i = parseProgramStreamMap(b, 625);
      int[] ra = null;
      switch(key) {
      case 626:
      case 627: {
        int c = 0, p = di+1, bi;
        // The first pass counts entries to size the array and the second fills it. Both move p by
        // 4 plus each entry's info length, so an entry with info length 6 advances 10 bytes.
        while(p < di+i && (bi = (p<<3) + 16)/8 < b.length) {
          int il = readBits(b, bi, 16);
          p += 5; p += il-1;
          c++;
        }
        ra = new int[c];
        p = di+1;
        int ix = 0;
        while(p < di+i && (bi = p<<3)/8 < b.length) {
          if(key == 627) ra[ix] = readBits(b, bi, 8);
          bi+=8;
          if(key == 626) ra[ix] = readBits(b, bi, 8);
          bi+=8;
          int il = readBits(b, bi, 16);  
          p += 4; p += il-1;
          p++;
          ix++;
        }
      }
      }
      return ra;
    }
    case 51: return parsePsiSection(b, offset, length, key);
    case 52: {
      // For transport input p skips the 4-byte header and any adaptation field, then skips 0x00
      // and 0xff bytes, which also passes a zero pointer field to reach the table id.
      int off = offset, p = off, pid;
      int[] ra = null;
      if(inputFormat == 0) p += 4;
      if(inputFormat == 0) {
        int af = (((int)b[p-1]&0x30) >> 4);
        if(af > 1) p += 2+(b[p]&255);
        while(b[p] == 0 || b[p] == -1) p++;
      }
      // Once a program map PID is known, packets on any other PID give null.
      if(programMapPid > 0) {
        pid = (b[off+1]&0x1f)<<8|b[off+2]&255;
        if(pid != programMapPid) return null;
      }
      // sp is program_info_length; the stream loop starts 12 bytes after the table id plus that
      // length.
      int sp = (b[p+10]&15)<<8|(b[p+11]&255);
      int esStart = p + 12 + sp;
      switch(key) {
      case -1:
        dumpProgramMap(b, 0, length);
        break;
      case 502:
      case 503:
      case 520:
      case 521: {
        int i = 0; p = esStart; 
        // Each entry is 5 bytes plus its ES_info_length, so an entry with length 6 takes 11 bytes.
        // Counting stops at PID 8191 or stream type 255, as 0xff stuffing reads, or when 5 or
        // fewer bytes remain.
        while(p < b.length - 5) {
          int t = (int)b[p]&255;
          pid = ((int)b[p+1]&31) << 8 | ((int)b[p+2]&255);
          int esInfo = ((int)b[p+3]&15) << 8 | (int)b[p+4]&255;
          p += 4 + esInfo;
          if(pid == 8191 || t == 255) break;
          i++;
          p++;
        }
        ra = new int[i];
        p = esStart;
        for(i = 0; i < ra.length; i++) {
          if(key == 521 || key == 503) ra[i] = (int)b[p]&255;
          if(key == 520 || key == 502) ra[i] =  ((int)b[p+1]&31) << 8 | (int)b[p+2]&255;
          int esInfo = ((int)b[p+3]&15) << 8 | (int)b[p+4]&255;
          p += 4 + esInfo;
          p++;
        }
      }
      }
      return ra;
    }
    }
    return null;
  }
  
  /**
   * Finds the first 0x47 byte, then steps forward from it by each candidate size in turn. A size
   * fails at the first step that misses 0x47, and the first size that passes is stored in
   * packetSize. With 192-byte packets, the 188 test fails at its first step unless byte 188
   * happens to be 0x47.
   */
  private int detectPacketSize(byte[] b, int end) {
    try {
      int point = 0, c = 0; 
      while((b[point++]&255) != 0x47) ;
      point--; 
      for(int i = 0; i < packetSizes.length; i++) {
        int p = point; boolean ok = false;
        while(p < end-packetSizes[i]) {
          p += packetSizes[i];
          if((b[p]&255) == 0x47) {
            ok = true;
            if(c++ > 4) break;
          } else if(p > 0) { 
            ok = false;
            break;
          }
        }
        if(ok) {
          packetSize = packetSizes[i];
          return packetSizes[i];
        }
      }
    } catch(Exception e) {e.printStackTrace(); return -1;}
    return -1;
  }

  /**
   * Reads a PAT. Key -1 logs its header fields and program entries; key 511 returns the program
   * map PIDs and key 512 the program numbers. Other keys give null.
   */
  private int[] parsePsiSection(byte[] b, int off, int end, int key) {
    int i, p, j, id, pid, c;
    // For transport input p moves past the 4-byte header and any adaptation field onto the pointer
    // field.
    p = inputFormat == 0 ? off : -1;
    int[] ra = null;
    if(((int)b[off]&255) == 0x47) {
      p += 4;
      int af = (((int)b[off+3]&0x30) >> 4);
      if(af > 1) p += 1+(b[off+4]&255);
    }
    switch(key) {
    case -1:
      DSJUtils.dump("PAT:      ", b, off, end);
      DSJUtils.logln("    pointer_field: "+(b[p]&255)+"\n");
      // Skips the pointer field and the bytes it counts, landing on table_id.
      p += 1+(b[p]&255);
      id = p < 0 ? 0 : b[p]&255;
      DSJUtils.logln("    table_ID: "+id);
      i = ((int)b[p+1]&255)>>7;
      DSJUtils.logln("    section_syntax_indicator: "+i);
      int sectionLen = ((int)b[p+1]&15)<<8|(int)b[p+2]&255;
      DSJUtils.logln("    section_length: "+sectionLen);
      i = ((int)b[p+3]&255)<<8|(int)b[p+4]&255;
      DSJUtils.logln("    transport_stream_id: "+i);
      i = ((int)b[p+5]&0x3e)>>1;
      DSJUtils.logln("    version_nr: "+i);
      i = (int)b[p+5]&1;
      DSJUtils.logln("    current_next: "+i);
      i = (int)b[p+6]&255;
      DSJUtils.logln("    section_number: "+i);
      i = (int)b[p+7]&255;
      DSJUtils.logln("    last_section_number: "+i);
      p += 8;
      // A section_length of 17 gives (17-5)/4 - 1 = 2 program entries; the subtraction leaves out
      // the 4 CRC bytes.
      int sp = (sectionLen-5)/4;
      sp--;
      j = p;
      while(j < p+(sp<<2)) {
        int pn = ((int)b[j]&255)<<8|(int)b[j+1]&255;
        int ppid = ((int)b[j+2]&31)<<8|(int)b[j+3]&255;
        DSJUtils.logln("      program_number: "+pn);
        DSJUtils.logln("      program_map_PID: "+ppid);
        j += 4;
      }
      DSJUtils.logln("");
    break;
      case 511:
      case 512:
        // The entries begin 9 bytes after p, which holds only when pointer_field is 0, and end
        // before the CRC that closes the section. Key 512 returns program numbers and key 511 PIDs.
        int crcAt = Math.min(b.length, p+(((int)b[p+2]&15)<<8|(int)b[p+3]&255));
        // crcAt = p + section_length lands on the first CRC byte when pointer_field is 0, because
        // the section starts at p+1 and its first three bytes precede the counted length. With
        // section_length 13, exactly one entry, at p+9, is counted.
        for(i = 0, c = 0, j = p+5+4; j+3 < crcAt; j+=4) {
          pid = ((int)b[j]&255)<<8|(int)b[j+1]&255;
          id = ((int)b[j+2]&31)<<8|(int)b[j+3]&255;
          if(id == 8191 || pid == 0xffff) break;
          c++;
        }
        ra = new int[c];
        j = p+5+4;
        // The second pass copies the c counted entries in table order.
        for(i = j; i < j+(c<<2); i+=4) {
          if(key == 512) ra[(i-j)/4] = ((int)b[i]&255)<<8|(int)b[i+1]&255;
          if(key == 511) ra[(i-j)/4] = ((int)b[i+2]&31)<<8|(int)b[i+3]&255;
        }
        break;
    }
    return ra;
  }

  /**
   * Fills slots of the caller's array and returns the same array; ra needs at least 6 elements.
   * ra[2] and ra[4] hold two PIDs, and ra[3] and ra[5] the type or stream id found for each.
   */
  @Override
  public final int[] fillValues(int field, byte[] b, int offset, int length, int key, int[] ra) {
    int i, p;

    switch(field) {
    case 52:
      switch(key) {
      case 503: {
        // Starts no earlier than byte 8, then skips 0x00 and 0xff bytes to reach the PMT table id.
        p = offset >= 8 ? offset : 8;
        while(b[p] == 0 || b[p] == -1) p++;
        int sp = (b[p+10]&15)<<8|(b[p+11]&255);
        int start = p + 12 + sp;
        // Stops 4 bytes before length to leave out the CRC. The fixed 5-byte step only matches
        // entries whose ES_info_length is 0.
        int e = length-4;
        for(i = start; i < e; i+=5) {
          int pid = ((int)b[i+1]&31)<<8|(int)b[i+2]&255;
          if(pid == ra[2]) ra[3] = (int)b[i]&255;
          if(pid == ra[4]) ra[5] = (int)b[i]&255;
        }
      }
      break;
    }
    break;
    case 50:
      switch(key) {
      case 502: {
        int pid;
        for(i = 0; i < b.length-10; i++) {
          // Only packets with payload_unit_start_indicator set are inspected. Byte 7, after any
          // adaptation field, is then the PES stream id.
          if((b[i]&255) == 0x47 && i%packetSize == 0) {
            pid = (b[i+1]&0x1f) << 8 | (b[i+2]&255);
            // PID 0 and PIDs of 2000 or more are ignored.
            if(pid != 0 && pid < 2000) {
              if(((b[i+1]&0x40)>>6) != 0) {
                // Bit 5 of byte 3 flags an adaptation field, whose length byte and body are
                // skipped; with a 7-byte adaptation field, the id is read at i+15.
                int pt = b[i+7+((b[i+3]&0x20) != 0 ? 1+(b[i+4]&255) : 0)]&255;
                // Each slot is set once, by the first matching packet. The second test also
                // refuses the PID already taken for ra[2], so one PID never fills both slots.
                if(ra[2] <= 0 && ((pt >= 0xe0 && pt <= 0xef) || pt == 1 || pt == 2 || pt == 0x10 || pt == 0x1b || pt == 0x68 )) {
                  ra[2] = pid; ra[3] = pt;
                }
                if(ra[4] <= 0 && ((pt >= 0xc0 && pt <=0xdf) || pt == 3 || pt == 4 || pt == 0x81|| pt == 0x82 || pt==0x83 || pt == 0x06) && pid != ra[2]) {
                  ra[4] = pid; ra[5] = pt;
                }
              }
            }
          }
        }
        
      }
      }
      break;
    }
    return ra; 
  }
  
  /**
   * readBits positions count from b[0], which must hold the 4-byte start code. Keys 620-625 return
   * single header fields, and key -1 logs the header and every entry; all other keys return -1.
   */
  private int parseProgramStreamMap(byte[] b, int key) {
    int pos = 32; // skip packet start
    int len = readBits(b, pos, 16);
    int i;
    if(key == 620) return len;
    if(key == -1) DSJUtils.logln(-1, "    program_stream_map_length: "+len);
    i = readBits(b, 16+pos, 1);
    if(key == 621) return i;
    if(key == -1) DSJUtils.logln(-1, "    current_next_indicator: "+i);
    i = readBits(b, 19+pos, 5);
    if(key == 622) return i;
    if(key == -1) DSJUtils.logln(-1, "    program_stream_map_version: "+i);
    if((i = readBits(b, 31+pos, 1)) != 1) System.err.println("marker bit not set!");;
    int pil = readBits(b, 32+pos, 16);
    if(key == 623) return pil;
    if(key == -1) DSJUtils.logln(-1, "    program_stream_info_length: "+pil);
    // The elementary stream map length follows 32 bits of start code, 16 of length, 16 of flags
    // and 16 of info length, plus the info itself. With pil 0 it sits at bit 80, and key 624 then
    // returns (16+80)/8 - 1 = 11.
    pos = 32 + 32 + 16 + pil*8;
    int psml = readBits(b, pos, 16);
    if(key == 624) return (16+pos)/8 - 1;
    if(key == 625) return psml;
    if(key == -1) DSJUtils.logln(-1, "    program_stream_es_map_length: "+psml);
    len = psml;
    pos += 16;
    int p = pos/8, limit = p + len;
    try {
      // The loop ends after psml bytes of entries or at the buffer end; a read past the end is
      // caught and ends the dump.
      while((p < limit && pos/8 < b.length)) {
        i = readBits(b, pos, 8); // stream type
        if(key == -1) DSJUtils.logln(-1, "\n        stream_type: "+i);
        pos += 8;
        i = readBits(b, pos, 8); // elementary stream id
        if(key == -1) DSJUtils.logln(-1, "        stream_id: "+i);
        pos += 8;
        int esInfoLen = readBits(b, pos, 16);
        if(key == -1) DSJUtils.logln(-1, "        stream_info_length: "+esInfoLen);
        pos += 16;
        pos += esInfoLen<<3;
        p += 4; p += esInfoLen-1;
        p++;
      }
    } catch(Exception e) {}
    if(key == -1) DSJUtils.logln("");
    return -1;
  }
  
  /**
   * Logs a PMT: its header fields, then each stream entry with a name from streamTypeNames. The
   * entry loop stops before trailing 0xff stuffing and the 4-byte CRC.
   */
  private void dumpProgramMap(byte[] b, int offset, int end) {
    if(offset >= 0) while(b[offset] == 0 || b[offset] == -1) offset++;
    int off = 0, pid;
    if(inputFormat == 0 && (b[offset]&255) == 0x47) off = offset+4;
    DSJUtils.dump("PMT on PID: "+(((int)b[offset+1]&15)<<8|(int)b[offset+2]&255), b, offset, b.length);
    int i, p = offset;
    if(inputFormat == 0) {
      int af = (((int)b[p+3]&0x30) >> 4);
      if(af > 1) off += 2+(b[p+4]&255);
      while(b[off] == 0 || b[off] == -1) off++;
    }
    p = off;
    DSJUtils.logln("\n");
    if(p >= 0) DSJUtils.logln("   Table ID: "+(b[p]&255));
    DSJUtils.logln("   section_syntax indicator: "+((b[p+1]&255)>>7));
    DSJUtils.logln("   section length: "+(((int)b[p+1]&15)<<8|(int)b[p+2]&255));
    DSJUtils.logln("   prg nr: "+(((int)b[p+3]&255)<<8|(int)b[p+4]&255));
    DSJUtils.logln("   version nr: "+((b[p+5]&0x20) >> 1));
    DSJUtils.logln("   current_next: "+((int)b[p+5]&1));
    DSJUtils.logln("   section number: "+(b[p+6]&255));
    DSJUtils.logln("   last section: "+(b[p+7]&255));
    pid = ((int)b[p+8]&0x1f)<<8|(int)b[p+9]&255;
    DSJUtils.loglnDecHex(1, "PCR_PID", pid);
    int pil = (b[p+10]&0xf)<<8|(int)b[p+11]&255;
    DSJUtils.logln("   prg info length: "+pil);
    // end of the stream loop: skip trailing stuffing bytes and the CRC
    i = end-4;
    // Searches back from end for the last byte that is not 0xff and takes it as the CRC's final
    // byte. If bytes from index 150 on are 0xff, the CRC ends at 149 and entries are read while
    // their start is below 145.
    for(int l = end-1; l > p+12+pil; l--) {
      if(b[l] != -1) {
        i = l-4;
        break;
      }
    }
    int l = i;
    i = p+12+pil;
    // Each entry is 5 bytes plus its ES_info_length.
    while(i< l) {
        DSJUtils.log("      stream type: "+(b[i]&255));
        String ss = "unknown";
        try {
          for(int j = 0; j < streamTypeCodes.length; j++) {
            if((b[i]&255) == streamTypeCodes[j]) {ss = streamTypeNames[j]; break;}
          }
          DSJUtils.logln(" ("+ss+")");
        } catch(Exception ex) {DSJUtils.logln("");}
        pid = (int)(b[i+1]&0x1f) << 8 | (int)(b[i+2]&255);
        DSJUtils.loglnDecHex(2, "elementary PID", pid);
        int esInfoLen = (int)(b[i+3]&0xf) << 8 | (int)(b[i+4]&255);
        DSJUtils.logln("      ES_info_length: "+esInfoLen);
        i += esInfoLen+4;
        i++;
    }
    DSJUtils.logln("");
  }
  
  /**
   * Reads the 13-bit PID at bytes 11-12 after pos; a buffer that is too short gives -1 through the
   * caught exception.
   */
  private static int readProgramMapPid(byte[] b, int pos) {
    try {
      int pid = ((int)b[pos+11]&31) << 8 | (int)b[pos+12]&255;
      return pid;
    } catch(Exception e) {
      return -1;
    }
  }
  
  /**
   * Decodes, and with a negative key logs, private data that begins with a data identifier byte.
   * Identifiers 0x10-0x1f are read as data units, others as a sub-stream header, and the result is
   * always -1.
   */
  private static int parseDvbPrivateData(byte[] b, int i, int end, int key) {
    int off = i, l;
    if(key < 0) DSJUtils.dump("DVB private data\n        ", b, off, off+16);
    int dataIdentifier = b[i++]&255;
    if(key < 0) {
      DSJUtils.log("data_identifier: "+dataIdentifier);
      if(dataIdentifier >= 0x10 && dataIdentifier <= 0x1f) DSJUtils.logln(" (EBU data)");
      else if(dataIdentifier == 0x20) DSJUtils.logln(" (DVB subtitling)");
      else if(dataIdentifier == 0x21) DSJUtils.logln(" (DVB synchronous data stream)");
      else if(dataIdentifier == 0x22) DSJUtils.logln(" (DVB synchronized data stream)");
      else DSJUtils.logln("");
    }
    if(dataIdentifier >= 0x10 && dataIdentifier <= 0x1f) { // EBU data
      // Each unit starts with an id byte and a length byte. Units with id 2 or 3 have 4 bytes
      // decoded and are then skipped to their full length, and a length of 0 returns at once.
      while(i < end) {
        int dataUnitId = b[i++]&255;
        if(key < 0) DSJUtils.logln("data_unit_id: "+dataUnitId);
        int dataUnitLen = b[i++]&255;
        if(key < 0) DSJUtils.logln("data_unit_length: "+dataUnitLen);
        if(dataUnitId == 0x02 || dataUnitId == 0x03) {
          int parity = (int)(b[i]&0x20) >> 5;
          if(key < 0) DSJUtils.logln("    field_parity: "+parity);
          int offs = b[i++]&0x1f;
          if(key < 0) DSJUtils.logln("    line_offset: "+offs);
          int framing = b[i++]&255;
          if(key < 0) DSJUtils.logln("    framing_code: "+framing);
          int magaAndPacketAddress = (int)(b[i++]&255) << 8 | (int)(b[i++]&255);
          if(key < 0) DSJUtils.logln("    magazine_and_packet_address: "+magaAndPacketAddress);
          DSJUtils.dump(b, i, i+40);
          i += dataUnitLen-4;
        }
        if(dataUnitLen == 0) return -1;
      }
      return -1;
    }
    l = b[i++]&255;
    if(key < 0) DSJUtils.logln("        sub_stream_id: "+l);
    // The top two bits of this byte are the PTS extension and output data rate flags; its low
    // nibble is the header length.
    int ptsExtFlag = (b[i]&0x80) >> 7;
    if(key < 0) DSJUtils.logln("        PTS_extension_flag: "+ptsExtFlag);
    int outDataRateFlag = (b[i]&0x40) >> 6;
    if(key < 0) DSJUtils.logln("        output_data_rate_flag: "+outDataRateFlag);
    l = b[i++]&15;
    if(key < 0) DSJUtils.logln("        PES_data_packet_header_length: "+l);
    if(ptsExtFlag == 1) {
      int ptsExtension = (int)(b[i++]&0x80) >> 7 | (int)(b[i++]&255);
      if(key < 0) DSJUtils.logln("        PTS_extension: "+ptsExtension);
    }
    if(outDataRateFlag == 1) {
      int outDataRate = (int)(b[i++]&15) >> 4 | (int)(b[i++]&255) | (int)(b[i++]&255) | (int)(b[i]&255);
      if(key < 0) DSJUtils.logln("        output_data_rate: "+outDataRate);
    }
    return -1;
  }
  
  /**
   * Bitwise CRC-32 (MPEG-2 polynomial from crcTaps, register preset to all ones) over
   * length bytes of section starting at offset.<br>
   * Synchronized because the shift register is shared by all calls.
   * @return The computed CRC
   */
  private synchronized long computeCrc(byte[] section, int offset, int length) {
    // A length of 12 bytes runs the loop 96 times, once per bit, most significant bit of each byte
    // first.
    long crc = 0;
    Arrays.fill(crcRegister, 1);
    int size = length<<3;
    int i, k;
    for(k = 0, i = 0; i < size; i++) {
      // k counts the bit within the current byte; when it wraps to 0, offset moves to the next
      // byte.
      int input = (section[offset]&(0x80>>>k++)) != 0 ? 1 : 0;
      if((k &= 7) == 0) offset++;
      // The feedback bit is the input XOR the oldest stage. It enters at stage 0 and is XORed into
      // every stage whose tap is 1.
      int ac = input ^ crcRegister[31];
      for(int m = 31; m > 0; m--)
        crcRegister[m] = crcTaps[m] == 1 ? crcRegister[m-1]^ac : crcRegister[m-1];
      crcRegister[0] = ac;
    }
    // Stage 31 becomes the top bit and stage 0 the bottom bit, giving the register as an unsigned
    // 32-bit value in a long with no final inversion.
    for(i = 0; i < 32; i++) crc = crc << 1 | crcRegister[31-i];
    return crc;
  }
}

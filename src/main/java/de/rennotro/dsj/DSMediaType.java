package de.rennotro.dsj;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Describes a media type (major type, sub type and format type) together with the audio or video
 * properties read from or written to its format block.
 */

public class DSMediaType {
	/**
	 * Sub type values overlap between major types (SST_DV and VST_DVSD are both 16, AST_PCM and
	 * SST_WAVE are both 100), so a sub type only has meaning together with its major type.
	 */
	public static final int // major types
		MT_VIDEO 				= 0,
		MT_AUDIO 				= 1,
		MT_STREAM 				= 2,
		MT_INTERLEAVED			= 3,
		MT_LINE21				= 4,
		MT_MIDI 				= 5,
		MT_ANALOG_VIDEO			= 6,
		MT_ANALOG_AUDIO			= 7,
		MT_TIMECODE				= 8,
		MT_TEXT					= 9;
	// stream sub types
	public static final int
		SST_ASF					= 20,
		SST_AVI					= 21,
		SST_MPEG1_SYSTEM		= 40,
		SST_MPEG_PS				= 124,
		SST_MPEG_TS				= 125,

		SST_DV					= 16,
		SST_FLV					= 0x400,
		SST_MKV					= 0x401,
		SST_WEBM				= 0x402,
		SST_MP4					= 0x406,
		SST_WAVE				= 100;
	// video
	public static final int		
		// *** sub types	
		// uncompressed
		VST_RGB4				= 0,
		VST_RGB8				= 1,
		VST_RGB565				= 2,
		VST_RGB555				= 3,
		VST_RGB24				= 4,
		VST_RGB32				= 5,
		VST_ARGB32				= 6,
        
        VST_AYUV                = 7,
        VST_UYVY                = 8,
        VST_Y411                = 9,
        VST_Y41P                = 10,
        VST_Y211             	= 11,

        VST_YUY2                = 12,
        VST_YVYU                = 13,
        VST_YUYV                = 14,
        
   	 // digital video
       VST_DVSL                = 15,
       VST_DVSD                = 16,
       VST_DVHD                = 17,
       VST_DV25                = 18,
       VST_DV50                = 19,
	   VST_DVH1                = 20,
	
	// other
       VST_I420				= 30,
    
		// **** MPEG
		VST_MPEG1				= 44,
		VST_MPEG2				= 60,
		VST_MPEG1System			= 40,
		VST_MPEG1VideoCD		= 41,
		VST_MPEG1Packet			= 42,
		MPEG1Payload			= 43,
		MPEG1Video				= 44,	// equal to VST_MPEG1
		MPEG1Audio				= 45,
		MPEG1AudioPayload		= 46,
		
		VST_MPEG2_VIDEO			= 60,
		VST_IMP2				= 844123465,		// FOURCC 'IMP2'
		
		VST_FORMAT_MPEG2Video   = 0x78,
		ATSC_SI			   		= 0x79,
 		DVB_SI			   		= 0x7a,
		VST_MPEG2_PROGRAM      	= 0x7C,
		VST_MPEG2_TRANSPORT		= 0x7D,
		VST_MPEG2_SECTIONS     	= 0x7E,
		VST_MPEG2_PES			= 0x7F,
		VST_MP4V				= 130, 
		
		VST_ASF 				= 149, 
		VST_OGG					= 250,
		VST_THEORA				= 251, 
		VST_3IVX				= 260,
		VST_RV40				= 265,
		
		VST_XVIDMKV				= 266,
		
		VST_FLV					= 267,
		VST_VP8					= 808996950; // FOURCC 'VP80'

	// audio
	public static final int
		QTV						= -2,
		// *** sub types
		AST_PCM 				= 100,	
		AST_MP2A				= 62,
		AST_MPEG1_AUDIO_PAYLOAD	= 80,
		AST_MP3 				= 85, 
		AST_GSM					= 49,
		AST_MPEG1Packet			= 102,
		AST_MPEG1Payload		= 103,
		AST_MPEG2_AUDIO			= 104,
		AST_DVD_LPCM_AUDIO		= 105,
		AST_DRM_Audio			= 107,

		AST_IEEE_FLOAT			= 108,
		AST_DOLBY_AC3			= 109,
		AST_DOLBY_AC3_SPDIF		= 110,
		AST_RAW_SPORT			= 111,
		AST_SPDIF_TAG_241h		= 112,

	// aliases
		AST_MPEG1				= AST_MPEG1Payload,
		AST_WF_MPEG1			= 46,
		AST_MPEG2 				= AST_MPEG2_AUDIO,

		AST_AAC 				= 255,
		AST_MP4A				= 256,
		AST_AMR					= 1919770995,
		AST_ASF					= 0x95,
		AST_REAL				= 270,
		AST_AC3					= 8192,
		AST_VORBIS				= -1926246133,
		AST_VORBIS_ENC			= -1979357524,
		AST_VORBIS_LEAD			= -841178411,
		QTA						= -2;

// substructures in fmtblock
	public static final int
		VIDEO_INFO				= 0,
		VIDEO_INFO2				= 1,
		MPEG_VIDEO_INFO			= 2,
		MPEG2_VIDEO_INFO		= 3,
		// audio 		
		WAVEFORMAT 				= 0,
		MPEG1WAVEFORMAT			= 2,
		VORBISFORMAT			= -1284632449;
	
	public static final int
		NONE					= 5;
	
	public static final int
 
		WMFORMAT_MPEG2Video 	= 150,
		WMFORMAT_Script	 		= 151,
		WMFORMAT_VideoInfo 		= 152,
		WMFORMAT_WaveFormatEx 	= 153,
		WMFORMAT_WebStream 		= 154,
		WMMEDIASUBTYPE_ACELPnet	= 155,
		WMMEDIASUBTYPE_Base 	= 156,
		WMMEDIASUBTYPE_DRM	 	= 157,
		WMMEDIASUBTYPE_MP3 		= 158,
		WMMEDIASUBTYPE_MP43 	= 159,
		WMMEDIASUBTYPE_MP4S 	= 160,
		WMMEDIASUBTYPE_M4S2 	= 161,
		WMMEDIASUBTYPE_P422    	= 162,
		WMMEDIASUBTYPE_MPEG2_VIDEO = 163,
		WMMEDIASUBTYPE_MSS1 	= 164,
		WMMEDIASUBTYPE_MSS2 	= 165,
		WMMEDIASUBTYPE_PCM      = 166,
		WMMEDIASUBTYPE_WebStream = 167,
		WMMEDIASUBTYPE_WMAudio_Lossless = 168,
		WMMEDIASUBTYPE_WMAudioV2 = 169,
		WMMEDIASUBTYPE_WMAudioV7 = 170,
		WMMEDIASUBTYPE_WMAudioV8 = 171,
		WMMEDIASUBTYPE_WMAudioV9 = 172,
		WMMEDIASUBTYPE_WMSP1 	= 173,
		WMMEDIASUBTYPE_WMV1 	= 174,
		WMMEDIASUBTYPE_WMV2 	= 175,
		WMMEDIASUBTYPE_WMV3 	= 176,
		WMMEDIASUBTYPE_WMVA 	= 177,
		WMMEDIASUBTYPE_WMVP 	= 178,
		WMMEDIASUBTYPE_WVP2 	= 179,
 		WMMEDIATYPE_Audio   	= 180,
 		WMMEDIATYPE_FileTransfer   = 181,
 		WMMEDIATYPE_Image   	= 182,
 		WMMEDIATYPE_Script  	= 183,
 		WMMEDIATYPE_Text    	= 184,
 		WMMEDIATYPE_Video   	= 185,
		WMSCRIPTTYPE_TwoStrings = 186;
//////////////// format block stuff  ///////////////////////////////
 	
 	public static final int
 	GUID_NULL = -1,
	VX_BIT_ERROR_RATE	= 8,
	VX_INTERLACE		= 9,
	VX_COPY_PROTECT		= 10,
	VX_ASPECT_X			= 11,
	VX_ASPECT_Y			= 12,
	VX_CTRL				= 13,
	VX_PROFILE			= 14,
	VX_LEVEL			= 15,
	VX_FLAGS			= 16,
	AX_FORMAT_TAG		= 18,
	AX_BLOCK_ALIGN		= 23,
	AX_CH_MASK			= 24,
	AX_SUBFORMAT		= 25,
	AX_SPB				= 26,	// samples per block
	AX_VBPS				= 27;	// valid bits per sample
	
	
	/**
	 * Indexed by the VX_ and AX_ constants; getExtendedField returns -1 for an index outside
	 * 0..33, but setExtendedField throws for one.
	 */
	private int[] extendedFields = new int[34];
	/**
	 * The position of each name matches its VX_ or AX_ index, for example "Interlace" at 9 =
	 * VX_INTERLACE; the empty strings fill indexes that have no constant.
	 */
	private String[] extendedFieldNames = new String[] {
			"", "", "", "", "", "", "", "",
			"BitErrorRate", "Interlace", "Copy Protection", 
			"AspectX", "AspectY", "ControlFlags", "Profile", "Level", "Flags",
			"", "FormatTag", "", "", "", "",
			"BlockAlign", "ChannelMask", "SubFormat", "SamplesPerBlock", "ValidBitsPerSample"
		};


/** Name of the major type */
	String majorTypeString;
/** Name of the sub type */
	String subTypeString;
/** Name of the format type */
	private String formatTypeString;
	
	int majorType;
	int subType;
	int formatType;
	//video  
	int width;
	int height;
	
	int frameTime;
	
	//audio  
	int numChannels;
	int sampleRate;
	int bitDepth;
	
	/**
	 * -1 means the bit rate has not been set; the display and dump methods print it only when it
	 * is positive.
	 */
	int bitRate = -1;
	private int dataSize = -1;
	private int formatBlockSize, flags;
	
	/**
	 * The 25 default also acts as a marker: setFrameTime overwrites the frame rate only while it
	 * is still exactly 25.
	 */
	float frameRate = 25f;

	private byte[] formatBlock;
	
	
	public DSMediaType() {}
	
	/**
	 * Returns a new DSMediaType set to basic attributes passed.
	 * @param majorType as defined in DShow SDK
	 * @param subType as defined in DShow SDK
	 * @param formatType as defined in DShow SDK
	 */
	public DSMediaType(int majorType, int subType, int formatType) {
		this.majorType = majorType;
		this.subType = subType;
		this.formatType = formatType;
		
		this.majorTypeString = DSEnvironment.getMediaMajorTypeString(majorType);
		this.subTypeString = DSEnvironment.getMediaSubTypeString(subType);
		this.formatTypeString = DSEnvironment.getFormatTypeName(majorType, formatType);
	}
	
	/**
	 * Clones this DSMediaType 
	 * @return a copy of this DSMediaType
	 */
	public DSMediaType copy() {
		// The constructor resolves the names of the types, so the copy's strings follow the
		// current DSEnvironment lookup rather than this object's fields.
		DSMediaType m = new DSMediaType(majorType, subType, formatType);
		
		if (majorType != MT_AUDIO) {
			m.setWidth(width);
			m.setHeight(height);
			m.setBitRate(getBitRate());
			// A video bit depth of 0 becomes 24 in the copy, so a copy can compare unequal to its
			// source.
			m.setBitDepth(bitDepth == 0 ? 24 : bitDepth);
		} else {		
			m.setNumChannels(numChannels);
			m.setSampleRate(sampleRate);
			m.setBitRate(getBitRate());
			m.setBitDepth(bitDepth);
		}
		// Order matters here. The new object's frame rate is still 25, so setFrameTime first sets
		// it to 1000/ft. setFrameRate then restores the real rate. If frameTime is 0, that call
		// also fills it in, for example 25 fps gives 40.
		m.setFrameTime(frameTime);		
		m.setFrameRate(frameRate);
		m.setDataSize(dataSize);
		m.setFlags(flags);
		System.arraycopy(extendedFields, 0, m.extendedFields, 0, extendedFields.length);
		// When this type has no format block, getFormatBlock supplies 22 zero bytes, so the copy
		// gets a 22 byte block.
		try {
			byte[] fb = new byte[getFormatBlock().length];
			System.arraycopy(getFormatBlock(), 0, fb, 0, getFormatBlock().length);
			m.setFormatBlock(fb);
		} catch (Exception e) { }// no copy of format block
		return m;
	}
	
	/**
	 * Compares this media type with another one.
	 * @param compareTo DSMediaType to compare to.
	 * @param match 0 compares major, sub and format type plus the basic audio or video properties, 
	 * higher values also compare frame rate, data size and flags
	 * @return true if the compared properties are the same
	 */
	public boolean compare(DSMediaType compareTo, int match) {
		// A null compareTo throws a NullPointerException. Every non-audio major type is compared
		// on its video fields.
		if (majorType != compareTo.majorType || subType != compareTo.subType || formatType != compareTo.formatType) return false;
		
		if (majorType != DSMediaType.MT_AUDIO) {
			if (compareTo.getWidth() != getWidth()) return false;
			if (compareTo.getHeight() != getHeight()) return false;
			if (compareTo.getBitDepth() != getBitDepth()) return false;
			if (compareTo.getFrameTime() != getFrameTime()) return false;

		} else {
			if (compareTo.getNumChannels() != getNumChannels()) return false;
			if (compareTo.getSampleRate() != getSampleRate()) return false;
			if (compareTo.getBitRate() != getBitRate()) return false;
			if (compareTo.getBitDepth() != getBitDepth()) return false;
		}
		// Any match value other than 0 compares the same extra fields, so 1 and higher act alike.
		if (match == 0) return true;
		
		if (compareTo.getFrameRate() != getFrameRate()) return false;
		if (compareTo.getDataSize() != getDataSize()) return false;
		if (compareTo.getFlags() != getFlags()) return false;
		if (match == 1) return true;
		
		return true;
	}
		
/** 
 * Parses a comma separated audio format string like "44100 hz, 16 bits, 2 ch, 128000 bps".
 * Each entry starts with its number followed by a space; unparsable entries are skipped.
 * @param mediaString format string
 * @return an audio DSMediaType
 */	 
	static DSMediaType parseMediaType(String mediaString) {		
		// The sub type and format type stay 0; only the fields found in the string are set.
		String[] breakUp = mediaString.split(",");
		DSMediaType mt = new DSMediaType(MT_AUDIO, 0, 0);
		for (int i = 0; i < breakUp.length; i++) {
			try {
				// The number must come before the first space. An entry with no space, or with a
				// value that is not a number, throws and is skipped. The keywords are tested in
				// this order, so an entry that holds both "bits" and "ch" counts as bits.
				if (breakUp[i].toLowerCase().indexOf("hz") != -1) {
					mt.setSampleRate(new Integer(breakUp[i].trim().substring(0, breakUp[i].trim().indexOf(" ")).trim()).intValue());										
				} else if (breakUp[i].toLowerCase().indexOf("bits") != -1) {
					mt.setSampleSize(new Integer(breakUp[i].trim().substring(0, breakUp[i].trim().indexOf(" ")).trim()).intValue());										
				} else if (breakUp[i].toLowerCase().indexOf("ch") != -1) {
					mt.setNumChannels(new Integer(breakUp[i].trim().substring(0, breakUp[i].trim().indexOf(" ")).trim()).intValue());										
				} else if (breakUp[i].toLowerCase().indexOf("bps") != -1) {
					mt.setBitRate(new Integer(breakUp[i].trim().substring(0, breakUp[i].trim().indexOf(" ")).trim()).intValue());
				}
			} catch (Exception mfe) {
			}
		}		
		return mt;
	}
	
  
	
	/**
	 * Retrieves the name of this object's major type.
	 * @return String
	 */
	public String getMajorTypeString() {
		return majorTypeString;
	}
	
	/**
	 * Retrieves the name of this object's sub type, e.g. RGB24 or PCM.
	 * @return String
	 */	
	public String getSubTypeString() {
		// Audio sub types from 3 to 79 are looked up as audio formats; all others use the stored
		// name.
		if(majorType==MT_AUDIO && (subType>2 && subType<80)) return DSEnvironment.getAudioFormatName(subType);
		return subTypeString;
	}
	
	
	/**
	 * Retrieves type of this object major type, e.g. MT_AUDIO, MT_VIDEO or MT_STREAM.
	 * @return int
	 */
	public int getMajorType() {
		return majorType;
	}
	
	/**
	 * Retrieves type of this object sub type, e.g. VST_RGB24, AST_PCM or AST_AC3.
	 * @return int
	 */
	public int getSubType() {
		if(majorType==MT_AUDIO && (subType>2 && subType<80)) return DSEnvironment.normalizeAudioFormat(subType);
		return subType;
	}
	
	/**
	 * Retrieves type of this object format type.
	 * @return int
	 */
	public int getFormatType() {
		return formatType;
	}
	
	/**
	 * Sets this object's major type. 
	 * @param majorType as defined in DShow SDK
	 */
	public void setMajorType(int majorType) {
		 this.majorType = majorType;
		 majorTypeString = DSEnvironment.getMediaMajorTypeString(this.majorType);
	}
	
	/**
	 * Sets this object's sub type. 
	 * @param subType as defined in DShow SDK
	 */
	public void setSubType(int subType) {
		 this.subType = subType;
		 subTypeString = DSEnvironment.getMediaSubTypeString(this.subType);
	}
	
	/**
	 * Sets this object's format type. 
	 * @param formatType as defined in DShow SDK
	 */
	public void setFormatType(int formatType) {
		 this.formatType = formatType;
		 formatTypeString = DSEnvironment.getFormatTypeName(majorType, this.formatType);
	}
	
	/**
	* Retrieves the video frame width.
	* @return frame width in pixels
	*/
	public int getWidth() {
		return width;
	}
	
	/**
	 * Sets the video frame width.
	 * @param width frame width
	 */
	public void setWidth(int width) {
		 this.width = width;
	}
	
	/**
	 * Retrieves the video frame height.
	 * @return frame height in pixels
	 */
	public int getHeight() {
		return height;
	}
		
	/**
	 * Sets the video frame height.
	 * @param height frame height
 	 */
	public void setHeight(int height) {
		 this.height = height;
	}
	
	/** 
	 * Retrieves bitDepth of either video (e.g. 32) or audio (e.g. 16) media type.
	 * AAC audio types with a negative bit depth report 16.
	 * @return the bit depth of media type
	 */
	public int getBitDepth() {
		// Only AAC gets this fallback, and only when the stored depth is negative; 0 is returned
		// as 0.
		if(majorType == MT_AUDIO && (subType == DSMediaType.AST_AAC) && bitDepth < 0) return 16;
		return bitDepth;
	}
	
	/** 
	 * Sets bit depth for video (e.g. 32) or audio (e.g. 16) media type. 
	 * @param bitDepth the new bit depth of media type
	 */
	public void setBitDepth(int bitDepth) {
		this.bitDepth = bitDepth;
	}
	
	/**
	 * Retrieves sample size of audio media type. Same value as the bit depth.
	 * @return the sample size of audio media type
	 */
	public int getSampleSize() {	
		return bitDepth;
	}
	/**
	 * Sets sample size for audio media type. Same value as the bit depth.
	 * @param sampleSize the new sample size of media type
	 */
	public void setSampleSize(int sampleSize) {
		this.bitDepth = sampleSize;
	}
	
	/**
	 * Retrieves bit rate of video or audio media type. 
	 * @return the bit rate of this object or -1 if not set
	 */
	public int getBitRate() {
		return bitRate;
	}
	
	/** 
	 * Sets bit rate for video or audio media type. 
	 * @param br the new bit rate of media type
	 */
	public void setBitRate(int br) {
		bitRate = br;
	}
	
	
	/**	
	 * Returns the frame rate, 25 unless set otherwise.
	 * @return frame rate
	 */
	public float getFrameRate() {
		return frameRate;
	}
	
	/**
	 * Sets frame rate. For non-audio types the frame time is derived from it if not set yet.
	 * @param rate the new frame rate
	 */
	public void setFrameRate(float rate) {
		frameRate = rate;
		// The frame time is derived only when it is still unset (0 or less), for example 29.97 fps
		// gives 33 ms. A rate of 0 gives an infinite quotient, which the int cast turns into
		// Integer.MAX_VALUE.
		if(getMajorType()!= MT_AUDIO && frameTime <=0) {
			frameTime = (int)(1000f/rate);
		}
	}
	
	
	/**
	 * Returns frame (or block) time in ms. If not set, 40 is returned for non-audio types,
	 * 23 for AAC and 27 for other audio types.
	 *
	 * @return frame time
	 * @see #setFrameTime(int)
	 */
	public int getFrameTime() {
		// These defaults apply only while frameTime is exactly 0; a negative value is returned
		// unchanged.
		if(frameTime == 0){
			if(majorType == MT_AUDIO) {
			if(subType==DSMediaType.AST_AAC) return 23;
				else return 27;
			} else return 40;
		} else return frameTime;
	}
	
	/**
	 * Sets frame (or block) time in ms. The frame rate is derived from it if it is still 25 
	 * or, for video, not positive.
	 * 
	 * @param ft frame time in ms
	 * @see #getFrameTime()
	 */
	public void setFrameTime(int ft) {
		frameTime = ft;
		// For example 40 ms gives 25 fps and 33 ms gives about 30.3 fps. An ft of 0 makes the rate
		// infinite.
		if((getMajorType()==MT_VIDEO && frameRate <= 0) || frameRate == 25f) frameRate = 1000f / ft;
	}
	
	/** Retrieves number of channels of audio media type.
	 * @return number of channels
	 */
	public int getNumChannels() {
		return numChannels;
	}
	
	/** 
	 * Sets number of channels of audio media type. 
	 * @param channels the new number of channels of audio media type
	 */
	public void setNumChannels(int channels) {
		numChannels = channels;
	}

	/** Retrieves sample rate of audio media type.
	 * @return sample rate
	 */
	public int getSampleRate() {
		return sampleRate;
	}
	
	/** Sets sample rate of audio media type. 
	 * @param samplerate the new sample rate of audio media type
	 */
	public void setSampleRate(int samplerate) {
		this.sampleRate = samplerate;
	}
  
	/** Sets flags for a mediatype
	 * @param flags the new flags
	 */
	 public void setFlags(int flags) {
	 	this.flags = flags;
	 }
	
	/** Gets flags for a mediatype
	 * @return flags set
	 */
	 public int getFlags() {
	 	return flags;
	 }

	/**
	 * Produces a generic display string rendering the media's major and sub types and basic properties.
	 */ 
	public String toString() {
		// This needs majorTypeString to be set, so an instance from the no-arg constructor throws
		// here until setMajorType is called.
		if(majorTypeString.equals("Video")) 
			return new String(majorTypeString+", "+getSubTypeString()+", width: "+width+", height: "+height+", bitDepth: "+getBitDepth()+", fps: "+frameRate);
		else if(majorTypeString.equals("Audio")) 
			return new String(majorTypeString+", "+getSubTypeString()+", ch.: "+numChannels+", hz: "+sampleRate+", bits: "+getBitDepth()+". bps: "+getBitRate());

		else if(majorTypeString.equals("unknown")){
			return "DSMediaType - unknown major type";
		} else
			return new String(majorTypeString+", "+getSubTypeString());
	}
	
	/**
	 * Produces a "short" string suitable for informing the user rendering the media's (or stream's resp.) format. 
	 */ 
	public String getDisplayString() {
		if(majorTypeString.equals("Video")) 
			return new String(subTypeString+", "+width+" * "+height+", "+bitDepth+" bits"+"");
		else if(majorTypeString.equals("Audio")) 
			return new String(numChannels+"ch., "+(sampleRate/1000f)+"khz, "+(bitDepth>0 ? bitDepth+"bit, ": "")+(bitRate>0 ? bitRate+"bps, " : "")+"");
		else if(majorTypeString.equals("unknown"))
			return "DSMediaType - unknown major type";
		else 
			return new String(majorTypeString+", "+subTypeString+"");
	}
  
	
	/**
	 * Returns details of this mediatype, one per line, including a dump of the format block.
	 */
	public String dump() {		
		StringBuffer sb = new StringBuffer();
		sb.append("MajorType: "+majorTypeString+"\n");
		sb.append("SubType: "+getSubTypeString()+"\n");
		sb.append("FormatType: "+formatTypeString+"\n");
		if(majorType==MT_VIDEO){
			sb.append("Width: "+getWidth()+"\n");
			sb.append("Height: "+getHeight()+"\n");
			if(getBitDepth()>0) sb.append("BitDepth: "+getBitDepth()+"\n");
			sb.append("FrameRate: "+getFrameRate()+"\n");
			if(getBitRate()>0) sb.append("BitRate: "+getBitRate()+"\n");
		} else if(majorType==MT_AUDIO){
			sb.append("SampleRate: "+getSampleRate()+"\n");
			sb.append("Channels: "+getNumChannels()+"\n");
			if(getBitDepth()>0) sb.append("BitDepth: "+getBitDepth()+"\n");
			if(getBitRate()>0) sb.append("BitRate: "+getBitRate()+"\n");
			
		} else if((majorType==MT_STREAM || majorType==MT_INTERLEAVED) && formatType>=1){
			sb.append("Width: "+getWidth()+"\n");
			sb.append("Height: "+getHeight()+"\n");
			if(getBitDepth()>0) sb.append("BitDepth: "+getBitDepth()+"\n");
			sb.append("FrameRate: "+getFrameRate()+"\n");
			if(getBitRate()>0) sb.append("BitRate: "+getBitRate()+"\n");
		}

		// Indexes 8 to 26 cover every named extended field except ValidBitsPerSample at 27; fields
		// holding 0 are left out.
		for (int i = 8; i < 27; i++) if(getExtendedField(i) != 0)sb.append(extendedFieldNames[i]+": "+ getExtendedField(i)+"\n");
		
		if(getFormatBlockSize()>0) {
			try {
				// redirect the library's output to capture the format block dump
				PrintStream pso = DSJUtils.getOutputStream();		
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
				// DSJUtils.dump writes to the library's output stream, so that stream is pointed
				// at a buffer and then set back to the previous one.
				DSJUtils.setOutputStream(new PrintStream(baos));
				DSJUtils.dump("format block: ", getFormatBlock());
				sb.append(new String(baos.toByteArray()));
				
				DSJUtils.setOutputStream(pso);
			} catch (Exception e) {}						
		}
		return sb.toString();
	}
	
	
	/**
	 * Sets width, height, bit depth and frame rate in one go for a video media type.
	 * @param width
	 * @param height
	 * @param bitDepth
	 * @param fps
	 */
    public void configureVideoType(int width, int height, int bitDepth, float fps) {
        // Every major type except audio counts as video here.
        if(majorType==MT_AUDIO) return; // not for audio media types
        this.height = height;
        this.width = width;
        this.bitDepth = (bitDepth<0) ? 24 : bitDepth;
        // The frame time is always recomputed from the rate, for example 30 fps gives 33 ms. A
        // negative bit depth becomes 24, but 0 is kept.
        frameRate = (fps<=0 ? 25f : fps);
        frameTime = (int)(1000f/frameRate);
    }
    
	/**
	 * Sets sample rate, bit depth, number of channels and bit rate for an audio media type.
	 * @param sampleRate
	 * @param bitDepth
	 * @param channels
	 * @param bitRate
	 */
    public void configureAudioType(int sampleRate, int bitDepth, int channels, int bitRate) {
        if(majorType!=MT_AUDIO) return; // not for video media type
        this.sampleRate = sampleRate;
        this.bitDepth = bitDepth;
       	this.numChannels = channels;
       	this.bitRate = bitRate;
    }
    
    
    /**
     * Sets the data size.
     */
    public void setDataSize(int size) {
    	dataSize = size;
    }
    
    /**
     * Retrieves data size. For video sub types up to 20 it is computed as width*height*bitDepth.
     * 
     * @return the data size
     */
    public int getDataSize() {
    	// For sub types up to 20 (uncompressed and DV) the size is the product in bits, for
    	// example 640*480*24 = 7372800. The value set through setDataSize is ignored for them.
    	if (majorType==MT_VIDEO && subType<=20) return width*height*bitDepth;
    	return dataSize;
    }
	
    /**
     * Sets format block.
     * @param formatBlock
     */
    public void setFormatBlock(byte[] formatBlock) {
    	this.formatBlock = formatBlock;
    	// A null argument throws here. The size follows the array, so a later copy of this type
    	// always gets a block.
    	formatBlockSize = formatBlock.length;
    }
    
    public int getFormatBlockSize() {
    	return formatBlockSize;
    }
    
    public byte[] getFormatBlock() {
    	if(formatBlock!=null) return formatBlock;
    	else {   
    		// A fresh zeroed array is returned on every call, and formatBlockSize stays 0.
    		return new byte[22];
    	}
    }
    
    public void setExtendedField(int index, int value) {
    	extendedFields[index] = value;
    }
    
    public int getExtendedField(int index) {
    	return (index>=0 && index < extendedFields.length) ? extendedFields[index] : -1;
    }
 
    /**
     * Converts the DSMediaType to an int array of type, properties, format block size and flags.
     * @return the values of this media type
     */
    int[] toIntArray() {
    	// The layout is: 0 major, 1 sub, 2 format, 3-9 type properties, 10 format block size, 11
    	// flags. Only video and stream types fill index 9. Interleaved and other types leave 3-9
    	// at 0.
    	int[] formatVals = new int[12];
    	
		formatVals[0] = majorType;
		formatVals[1] = subType;
		formatVals[2] = getFormatType();
		switch(majorType){
			case MT_VIDEO:
			case MT_STREAM:
				formatVals[3] = getWidth();
				formatVals[4] = getHeight();
				formatVals[5] = getBitDepth();
				// The raw field is used instead of getFrameTime, so an unset time comes from the
				// rate, for example 25 fps gives 40.
				formatVals[6] = (frameTime == 0) ? ((int)(1000f/getFrameRate())) : frameTime;
				formatVals[7] = getDataSize();
				formatVals[8] = getBitRate();
				// The frame rate is stored times 100, for example 29.97 becomes 2997.
				formatVals[9] = (int)(getFrameRate()*100);
				break;
			case MT_AUDIO:
				formatVals[3] = getSampleRate();
				formatVals[4] = getNumChannels();
				// A negative audio bit depth is sent as 16, and a data size of 0 or less falls
				// back to the sample rate.
				formatVals[5] = getBitDepth() < 0 ? 16 : getBitDepth();
				formatVals[6] = getFrameTime();
				formatVals[7] = getDataSize() <= 0 ? getSampleRate() : getDataSize();
				formatVals[8] = getBitRate();
			// The audio case falls through to here, which only leaves the switch.
			default:
				break;
		}
		formatVals[10] = formatBlockSize;
		
		if(getFormatType()==DSMediaType.VIDEO_INFO2 || getFormatType()==DSMediaType.MPEG2_VIDEO_INFO) {
			// The interlace field is packed above the low 4 bits of the flags, for example flags 1
			// with interlace 3 gives 0x31.
			formatVals[11] = getFlags() | (getExtendedField(VX_INTERLACE)<<4);
		} else {
			formatVals[11] = getFlags();
		}
		
    	return formatVals;
    }
    
    public void dumpFormatBlock(boolean hex) {    	
    	if(formatBlock==null) return;
    	for (int i=0; i < formatBlock.length; i++) {
    		// The mask makes negative bytes print as 80 to ff. A line break follows every 8 bytes.
    		if(hex) System.out.print(Long.toHexString(((int) formatBlock[i])&0xff)+" ");
    		else System.out.print(""+formatBlock[i]+" ");
    		if((i+1)%8==0) System.out.println();
    	}
    }
    
 	/**
 	 * Reads the properties of this media type from a native format block and keeps the trailing
 	 * format data as this type's format block.
 	 * @param formatByte the native format block
 	 */
 	final void parseFormatBlock(byte[] formatByte) {
 		// size and offset of the trailing data to keep
 		int start = 0, cutStart = 0;
 		
 		// Any read past the end of the array ends parsing silently. Fields set before that point
 		// keep their new values, and start decides whether anything is copied.
 		try {
	 		if	(getMajorType() == DSMediaType.MT_VIDEO || getMajorType() == DSMediaType.MT_STREAM 
	 				|| getMajorType() == DSMediaType.MT_INTERLEAVED) {
	 			// The time per frame is in 100 ns units. The default 400000 gives 40 ms, which is
	 			// 25 fps.
	 			long AvgTimePf = 400000;
	 			
	 			try {
	 			 	AvgTimePf = DSJUtils.readLong_LE(formatByte, 40);
	
					// Values from 1 to 255 are taken as a frame rate and turned into a time, for
					// example 25 becomes 400000.
					if(AvgTimePf <= 0xff && AvgTimePf > 0) AvgTimePf = (int)(10000000f/AvgTimePf);// it was likely fps
					
	 			} catch (Exception e) {}
	 			
	 			switch(getFormatType()){
	 			case DSMediaType.VIDEO_INFO         : 
	 			case DSMediaType.MPEG_VIDEO_INFO    :
					setWidth(DSJUtils.readInt_LE(formatByte, 52));
					setHeight(DSJUtils.readInt_LE(formatByte, 56));
	 				setBitRate(DSJUtils.readInt_LE(formatByte, 32));
					// Both setters are called because setFrameTime changes the rate only in some
					// states. For example 333667 gives 33 ms and then 29.97 fps. A stored 0 leaves
					// both unset.
					if(AvgTimePf > 0) {
						setFrameTime((int)(AvgTimePf/10000f));
						setFrameRate(1000f/(AvgTimePf/10000f));
					}
					
					setBitDepth(DSJUtils.readShort_LE(formatByte, 62)) ;
										
					setExtendedField(VX_BIT_ERROR_RATE, DSJUtils.readInt_LE(formatByte, 36));
					
					// Everything after the first 88 bytes is kept.
					cutStart = 88;
					start = formatByte.length-cutStart;
	 				break;
	 			case DSMediaType.VIDEO_INFO2        :
					setWidth(DSJUtils.readInt_LE(formatByte, 76));
					setHeight(DSJUtils.readInt_LE(formatByte, 80));
					setBitDepth(DSJUtils.readShort_LE(formatByte, 86));
					setBitRate(DSJUtils.readInt_LE(formatByte, 32));

					setExtendedField(VX_BIT_ERROR_RATE, DSJUtils.readInt_LE(formatByte, 36));
					
					if(AvgTimePf > 0) {
						setFrameTime((int)(AvgTimePf/10000f));
						setFrameRate(1000f/(AvgTimePf/10000f));
					}
					
					setExtendedField(VX_BIT_ERROR_RATE, DSJUtils.readInt_LE(formatByte, 36));
					setExtendedField(VX_INTERLACE, DSJUtils.readInt_LE(formatByte, 48));
					setExtendedField(VX_COPY_PROTECT, DSJUtils.readInt_LE(formatByte, 52));
					setExtendedField(VX_ASPECT_X, DSJUtils.readInt_LE(formatByte, 56));
					setExtendedField(VX_ASPECT_Y, DSJUtils.readInt_LE(formatByte, 60));
					setExtendedField(VX_CTRL, DSJUtils.readInt_LE(formatByte, 64));
					
					cutStart = 112;
					start = formatByte.length-cutStart;
	
	 				break;
	 			case DSMediaType.MPEG2_VIDEO_INFO   :
					setWidth(DSJUtils.readInt_LE(formatByte, 76));
				 	setHeight(DSJUtils.readInt_LE(formatByte, 80));
					setBitDepth( DSJUtils.readShort_LE(formatByte, 86));					
					setBitRate(DSJUtils.readInt_LE(formatByte, 32));
					if(AvgTimePf > 0) {
						setFrameTime((int)(AvgTimePf/10000f));
						setFrameRate(1000f/(AvgTimePf/10000f));
					}

				  	setExtendedField(VX_BIT_ERROR_RATE, DSJUtils.readInt_LE(formatByte, 36));
					setExtendedField(VX_INTERLACE, DSJUtils.readInt_LE(formatByte, 48));
					setExtendedField(VX_COPY_PROTECT, DSJUtils.readInt_LE(formatByte, 52));
					setExtendedField(VX_ASPECT_X, DSJUtils.readInt_LE(formatByte, 56));
					setExtendedField(VX_ASPECT_Y, DSJUtils.readInt_LE(formatByte, 60));
				  	setExtendedField(VX_CTRL, DSJUtils.readInt_LE(formatByte, 64));
	  				
				  	setExtendedField(VX_PROFILE, DSJUtils.readInt_LE(formatByte, 120));
				  	setExtendedField(VX_LEVEL, DSJUtils.readInt_LE(formatByte, 124));
				  	setExtendedField(VX_FLAGS, DSJUtils.readInt_LE(formatByte, 128));
					
					// sequence header size and offset
					start = DSJUtils.readInt_LE(formatByte, 116);
					// The kept data is read from offset 132. Its length is taken from offset 116
					// instead of from the array length.
					cutStart = 128+4;
					// check for sequence header 
					if(!DSJUtils.MPEGStart(formatByte, 132)) {
						DSJUtils.MPEGStart(formatByte, 133);
					}
					if(getExtendedField(VX_PROFILE)==0) {//check SequenceHeader
						// The post-increment leaves j one past the offset where MPEGStart
						// succeeded, so j+2 below is that offset plus 3.
						int j = 128;
						while(j < formatByte.length-4 && !DSJUtils.MPEGStart(formatByte, j++));
						if(j<formatByte.length-4) {
							byte profilebyte = formatByte[j+2];
							if((profilebyte&0xF) == 7){// escaped profile and level
								setExtendedField(VX_PROFILE, formatByte[j+3]);
								setExtendedField(VX_LEVEL, formatByte[j+5]);
							}
						}
					}
	 				break; 
	 			default:
	 				break;
	 			}
	 		}else if	(getMajorType() == DSMediaType.MT_AUDIO) {		
	 			// This test is not chained to the next one. For this format type the else branch
	 			// below still runs and overwrites the channel count and sample rate.
	 			if (getFormatType() == 1155551043) {
					 setNumChannels(DSJUtils.readInt_LE(formatByte, 20));
					 setSampleRate(DSJUtils.readInt_LE(formatByte, 4));
	 			}
				 if (getFormatType() == 1809709694) {
					 setNumChannels(DSJUtils.readInt_LE(formatByte, 0));
					 setSampleRate(DSJUtils.readInt_LE(formatByte, 4));
				 } else {
				    setNumChannels(DSJUtils.readShort_LE(formatByte, 2));
	  				setSampleRate(DSJUtils.readInt_LE(formatByte, 4));
	  				// The value at offset 8 is in bytes per second and is stored as bits, for
	  				// example 16000 becomes 128000.
	  				setBitRate(DSJUtils.readInt_LE(formatByte, 8) << 0x3) ; // bytes to bits
	  				setBitDepth(DSJUtils.readShort_LE(formatByte, 14));
	  
	  				setExtendedField(AX_FORMAT_TAG, DSJUtils.readShort_LE(formatByte, 0));
	  				setExtendedField(AX_BLOCK_ALIGN, DSJUtils.readShort_LE(formatByte, 12));
	  				
	  				// size of the extra data following the 18 byte header
	  				start = DSJUtils.readShort_LE(formatByte, 16);
	  				// The extra data follows the 18 byte header, and start holds its length from
	  				// offset 16.
	  				cutStart = 18;
	  				// The channel mask, sub format and sample fields are read only when the extra
	  				// data is at least 22 bytes.
	  				// Offset 18 holds either the samples per block or the valid bits per sample.
	  				if(start >= 22) {
	  					setExtendedField(AX_CH_MASK, DSJUtils.readInt_LE(formatByte, 20));
						setExtendedField(AX_SUBFORMAT, DSJUtils.readInt_LE(formatByte, 24));
						
	  					setExtendedField(AX_SPB, DSJUtils.readShort_LE(formatByte, 18));
	  					setExtendedField(AX_VBPS, DSJUtils.readShort_LE(formatByte, 18));
	  				}  				
				}
	 		}
 		} catch (Exception e) {
 		} 
 		// Nothing is copied when start is 0, negative or not less than the whole block, so any
 		// previous format block stays in place.
 		if(start > 0 && start < formatByte.length) {
 			// Non-audio blocks get 16 zero bytes in front of the copied data. For example, 12 kept
 			// bytes make a 28 byte block.
 			int offset = getMajorType() == DSMediaType.MT_AUDIO ? 0 : 16;
	 		byte[] fb = new byte[start+offset];
	 		try {
	 			System.arraycopy(formatByte, cutStart, fb, offset, start);
	 			setFormatBlock(fb);
	 		} catch (Exception e) {e.printStackTrace();}
 		}
 	}
  
}

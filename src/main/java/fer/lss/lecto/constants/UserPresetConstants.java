/*
 * Property keys for one encoder's preset: encoding type, input devices, codecs, bitrates, frame
 * rate, CRF, sampling rate, resolution, stereo flag, container and output file. Unlike most
 * constants shown, these are final. Changing a value changes the key under which the entry is
 * looked up.
 */
package fer.lss.lecto.constants;

public class UserPresetConstants {

	public static final String ENCODING_TYPE = "encodingType";

	public static final String VIDEO_INPUT_DEVICE_IDENTIFIER = "videoInputDeviceIdentifier";
	public static final String AUDIO_INPUT_DEVICE_IDENTIFIER = "audioInputDeviceIdentifier";
	
	public static final String VIDEO_BITRATE = "videoBitrate";
	public static final String VIDEO_CODEC_IDENTIFIER = "videoCodecIdentifier";
	public static final String AUDIO_CODEC_IDENTIFIER = "audioCodecIdentifier";
	public static final String VIDEO_FPS = "videoFps";
	public static final String AUDIO_BITRATE = "audioBitrate";	
	public static final String FILE_FULL_PATH = "fileFullPath";
	public static final String FILE_NAME = "fileName";
	public static final String CRF = "crf";
	public static final String SAMPLING_RATE = "samplingRate";
	public static final String RESOLUTION = "resolution";
	public static final String STEREO_AUDIO = "stereoAudio";
	public static final String CONTAINER = "container";
	
	/**
	 * Uses an underscore, unlike the camelCase keys above.
	 */
	public static final String FFMPEG_PRESET = "ffmpeg_preset";

}

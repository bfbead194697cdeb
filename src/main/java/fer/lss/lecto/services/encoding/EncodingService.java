package fer.lss.lecto.services.encoding;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.model.DefaultEncodingParameters;
import fer.lss.lecto.model.mediaoptions.AudioDevice;
import fer.lss.lecto.model.mediaoptions.VideoCodec;
import fer.lss.lecto.model.mediaoptions.VideoDevice;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.services.encoding.impl.EncodingServiceLinux;
import fer.lss.lecto.services.encoding.impl.EncodingServiceMacOSX;
import fer.lss.lecto.services.encoding.impl.EncodingServiceWindows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * LeCTo encoding services. Provides functionality needed for devices detection and setup.
 * 
 */
public class EncodingService {

	/**
	 * Gets the default encoding parameters.
	 * 
	 * @return The default encoding parameters.
	 */
	public static DefaultEncodingParameters getDefaultDefaultEncodingParameters() {
		// HIGH is the preset offered as the default choice.
		return DefaultEncodingParameters.HIGH;
	}

	/**
	 * Gets the list of available video inputs, inputs that can provide video signals. Cameras and composite video
	 * sources are some of the such devices.
	 * 
	 * @return The list of available video inputs.
	 */
	public static List<VideoDevice> getAvailableVideoInputs() {
		List<VideoDevice> videoInputs = new ArrayList<VideoDevice>();

		// For an unknown OS family this method returns null rather than an empty list, so callers
		// must check for null.
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				videoInputs.addAll(EncodingServiceLinux.getAvailableCameraDevices());
				return videoInputs;
			case WINDOWS:
				videoInputs.addAll(EncodingServiceWindows.getAvailableCameraDevices());
				return videoInputs;
			case MAC:
				videoInputs.addAll(EncodingServiceMacOSX.getAvailableCameraDevices());
				return videoInputs;

			default:
				// This default case, like those in the other device lookups, returns null. Every
				// caller must handle null on an unsupported OS.
				return null;
		}
	}

	/**
	 * Gets the list of video encoding codecs for generating video streams.
	 * 
	 * @return The list of video encoding codecs for generating video streams.
	 */
	public static List<VideoCodec> getVideoCodecs() {
		List<VideoCodec> codecs = new ArrayList<VideoCodec>();

		codecs.add(new VideoCodec("MPEG-4 Part 14", "mp4"));

		return codecs;
	}

	/**
	 * Gets the default video encoding codec for generating video streams.
	 * 
	 * @return The default video encoding codec for generating video streams.
	 */
	public static VideoCodec getDefaultVideoCodec() {
		// This relies on getVideoCodecs never returning an empty list. Otherwise get(0) would
		// throw.
		return getVideoCodecs().get(0);
	}

	/**
	 * Gets the value indicating if same video input can be used at the same time for multiple encoding processes.
	 * 
	 * @return Yes or no.
	 */
	public static boolean canUseSameVideoInputForMultipleInstancesAtTheSameTime() {
		// Only on Mac can one video input feed several encoding processes at once. On Linux and
		// Windows each input must be opened by a single process.
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return false;
			case WINDOWS:
				return false;
			case MAC:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Gets the list of available camera devices.
	 * 
	 * @return the list of available camera devices.
	 */
	public static List<VideoDevice> getAvailableCameraDevices() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return EncodingServiceLinux.getAvailableCameraDevices();
			case WINDOWS:
				return EncodingServiceWindows.getAvailableCameraDevices();
			case MAC:
				return EncodingServiceMacOSX.getAvailableCameraDevices();
			default:
				return null;
		}

	}

	/**
	 * Gets the default camera device.
	 * 
	 * @return The default camera device.
	 */
	public static VideoDevice getDefaultCameraDevice() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return EncodingServiceLinux.getDefaultCameraDevice();
			case WINDOWS:
				return EncodingServiceWindows.getDefaultCameraDevice();
			case MAC:
				return EncodingServiceMacOSX.getDefaultCameraDevice();
			default:
				return null;
		}
	}

	/**
	 * Gets the camera device MRL (Media Resource Location).
	 * 
	 * @return The camera device MRL.
	 */
	public static String getCameraDeviceMrl() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return EncodingServiceLinux.getCameraDeviceMrl();
			case WINDOWS:
				return EncodingServiceWindows.getCameraDeviceMrl();
			case MAC:
				return EncodingServiceMacOSX.getCameraDeviceMrl();
			default:
				return null;
		}
	}

	/**
	 * Gets the camera device default output file name. By default this is the localized lecturer text.
	 * 
	 * @return The camera device default output file name.
	 */
	public static String getCameraDeviceDefaultOutputFileName() {
		// The name is localized, so it changes with the current locale and shows
		// "!EncodingService.lecturer.text!" if the key is missing.
		return MessagesService.getString("EncodingService.lecturer.text");
	}

	/**
	 * Gets the camera device default output file path.
	 * 
	 * @return The camera device default output file path.
	 */
	public static String getCameraDeviceDefaultOutputFilePath() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return EncodingServiceLinux.getCameraDeviceDefaultOutputFilePath();
			case WINDOWS:
				return EncodingServiceWindows.getCameraDeviceDefaultOutputFilePath();
			case MAC:
				return EncodingServiceMacOSX.getCameraDeviceDefaultOutputFilePath();
			default:
				return null;
		}
	}

	/**
	 * Gets the empty video source, transparent video source - represents the option that no video is wanted.
	 * 
	 * @return The empty video source.
	 */
	public static VideoDevice getEmptyVideoSource() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return EncodingServiceLinux.getEmptyVideoSource();
			case WINDOWS:
				return EncodingServiceWindows.getEmptyVideoSource();
			case MAC:
				return EncodingServiceMacOSX.getEmptyVideoSource();
			default:
				return null;
		}
	}

	/**
	 * Gets the value indicating if camera can be used to encode audio as well.
	 * 
	 * @return Yes or no.
	 */
	public static boolean canEncodeAudioWithCamera() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return true;
			case WINDOWS:
				return true;
			case MAC:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Gets the value indicating if same audio input can be used at the same time for multiple encoding processes.
	 * 
	 * @return Yes or no.
	 */
	public static boolean canUseSameAudioInputForMultipleInstancesAtTheSameTime() {
		// The audio rule is the opposite of the video rule: only Windows allows one audio input to
		// be shared by several processes at the same time.
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return false;
			case WINDOWS:
				return true;
			case MAC:
				return false;
			default:
				return false;
		}
	}

	/**
	 * Gets the value indicating if audio can be encoded at all.
	 * 
	 * @return Yes or no.
	 */
	public static Boolean canEncodeAudio() {
		// This returns a boxed Boolean. Unboxing it is safe here, because every branch returns a
		// literal.
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return true;
			case WINDOWS:
				return true;
			case MAC:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Gets the list of available audio devices.
	 * 
	 * @return The list of available audio devices.
	 */
	public static List<AudioDevice> getAvailableAudioDevices() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return EncodingServiceLinux.getAvailableAudioDevices();
			case WINDOWS:
				return EncodingServiceWindows.getAvailableAudioDevices();
			case MAC:
				return EncodingServiceMacOSX.getAvailableAudioDevices();
			default:
				return null;
		}
	}

	/**
	 * Gets the default audio devices.
	 * 
	 * @return The default audio devices.
	 */
	public static AudioDevice getDefaultAudioDevice() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return EncodingServiceLinux.getDefaultAudioDevice();
			case WINDOWS:
				return EncodingServiceWindows.getDefaultAudioDevice();
			case MAC:
				return EncodingServiceMacOSX.getDefaultAudioDevice();
			default:
				return null;
		}
	}

	/**
	 * Gets the empty audio source, transparent audio source - represents the option that no audio is wanted.
	 * 
	 * @return The empty audio source.
	 */
	public static AudioDevice getEmptyAudioSource() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return EncodingServiceLinux.getEmptyAudioSource();
			case WINDOWS:
				return EncodingServiceWindows.getEmptyAudioSource();
			case MAC:
				return EncodingServiceMacOSX.getEmptyAudioSource();
			default:
				return null;
		}
	}

	/**
	 * Gets the value indicating if desktop can be used as a video source.
	 * 
	 * @return Yes or no.
	 */
	public static Boolean canEncodeDesktop() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return true;
			case WINDOWS:
				return true;
			case MAC:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Gets the desktop MRL - Media Resource Location of the desktop.
	 * 
	 * @return The desktop MRL.
	 */
	public static String getScreenMrl() {
		// The screen MRL is the same on every OS, unlike the camera MRL, which each platform class
		// supplies.
		return "screen://";
	}

	/**
	 * Gets the default screen device.
	 * 
	 * @return The default screen device.
	 */
	public static VideoDevice getScreenDevice() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return EncodingServiceLinux.getDefaultScreenDevice();
			case WINDOWS:
				return EncodingServiceWindows.getDefaultScreenDevice();
			case MAC:
				return EncodingServiceMacOSX.getDefaultScreenDevice();
			default:
				return null;
		}
	}

	/**
	 * Gets the default screen name, the name that will be used as the output file name when desktop is configured to be
	 * used as a video source.
	 * 
	 * @return The default screen name.
	 */
	public static String getScreenDefaultOutputFileName() {
		// Unlike the camera name, this file name is fixed and is not localized.
		return "Desktop";
	}

	/**
	 * Gets the default screen path, the path that will be used as the output file path when desktop is configured to be
	 * used as a video source.
	 * 
	 * @return The default screen path.
	 */
	public static String getScreenDefaultOutputFilePath() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return EncodingServiceLinux.getScreenDefaultOutputFilePath();
			case WINDOWS:
				return EncodingServiceWindows.getScreenDefaultOutputFilePath();
			case MAC:
				return EncodingServiceMacOSX.getScreenDefaultOutputFilePath();
			default:
				return null;
		}
	}

	/**
	 * Gets the value indicating if desktop can be used to encode audio.
	 * 
	 * @return Yes or no.
	 */
	public static boolean canEncodeAudioWithScreen() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				return true;
			case WINDOWS:
				return true;
			case MAC:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Gets the path to the mouse icon - the icon that is shown on capture device when desktop is used as a video
	 * source.
	 * 
	 * @return The path to the mouse icon.
	 * @throws IOException
	 *             Throws when the mouse icon path can't be obtained.
	 */
	public static String getMouseIconPath() throws IOException {
		// A mouse icon path is provided only on Windows. On every other OS null is returned, so
		// callers must treat null as "no icon".
		switch (LeCTo.operatingSystem.getFamily()) {
			case WINDOWS:
				return EncodingServiceWindows.getMouseIconPath();
			default:
				return null;
		}
	}

}

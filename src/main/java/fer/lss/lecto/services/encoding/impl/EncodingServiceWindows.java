package fer.lss.lecto.services.encoding.impl;

import fer.lss.lecto.constants.WindowsConstants;
import fer.lss.lecto.model.mediaoptions.AudioDevice;
import fer.lss.lecto.model.mediaoptions.VideoDevice;
import fer.lss.lecto.model.mediaoptions.VideoDeviceType;
import fer.lss.lecto.utils.FilesUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Windows OS specific methods for recording device handling.
 */
public class EncodingServiceWindows {
	/**
	 * @return List of available cameras
	 */
	public static List<VideoDevice> getAvailableCameraDevices() {
		List<VideoDevice> availableCameras = new ArrayList<VideoDevice>();
		String commandOutputString = FFMPEGDeviceProvider.getAvailableVideoDevicesString();
		// Only the text between the first and last "[dshow" markers is parsed, so the last marked
		// line is excluded.
		int startIndex = commandOutputString.indexOf("[dshow");
		int endIndex = commandOutputString.lastIndexOf("[dshow");

		String devicesString = commandOutputString.substring(startIndex, endIndex);

		String[] devices = devicesString.split("\\n");
		for (String string : devices) {
			string = string.substring(string.lastIndexOf("]") + 1, string.length()).trim();
			// Only quoted lines are device names; other lines in the block are ignored.
			if (string.startsWith("\"")) {
				string = string.replace("\"", "");
				// "creen" matches both "Screen" and "screen", so capture devices with either case
				// are treated as desktop sources.
				if (string.indexOf("creen") != -1) {
					availableCameras.add(new VideoDevice(string, string, VideoDeviceType.DESKTOP));
				} else {
					availableCameras.add(new VideoDevice(string, string, VideoDeviceType.CAMERA));
				}
			}
		}
		return availableCameras;
	}

	/**
	 * @return The first available camera device.<br>
	 *         If there are no available cameras, return "none"
	 */
	public static VideoDevice getDefaultCameraDevice() {
		// The device list is built twice here, once for the size check and once for the result.
		if (getAvailableCameraDevices().size() > 0) {
			return getAvailableCameraDevices().get(0);
		} else {
			return getEmptyVideoSource();
		}
	}

	/**
	 * @return Empty device, that represents "Nothing".
	 */
	public static VideoDevice getEmptyVideoSource() {
		return new VideoDevice("none", "none", VideoDeviceType.CAMERA);
	}

	/**
	 * @return Empty device, that represents "Nothing".
	 */
	public static AudioDevice getEmptyAudioSource() {
		return new AudioDevice("none", "none");
	}

	/**
	 * @return windows vlc camera source string
	 */
	public static String getCameraDeviceMrl() {
		return "dshow://";
	}

	/**
	 * @return windows camera default output file location
	 */
	public static String getCameraDeviceDefaultOutputFilePath() {
		return WindowsConstants.LECTO_VIDEOS_FOLDER_LOCATION;
	}

	/**
	 * @return windows desktop default output file location
	 */
	public static String getScreenDefaultOutputFilePath() {
		return WindowsConstants.LECTO_VIDEOS_FOLDER_LOCATION;
	}

	/**
	 * @return List of available audio devices
	 */
	public static List<AudioDevice> getAvailableAudioDevices() {
		List<AudioDevice> availableAudioInputs = new ArrayList<AudioDevice>();
		String commandOutputString = FFMPEGDeviceProvider.getAvailableAudioDevicesString();
		int startIndex = commandOutputString.indexOf("DirectShow audio devices");
		// The block ends at the last "]" in the output, so the final line's content after it is
		// left out.
		int endIndex = commandOutputString.lastIndexOf("]");
		String devicesString = commandOutputString.substring(startIndex, endIndex);
		String[] devices = devicesString.split("\\n");
		for (int i = 0; i < devices.length; i++) {
			String string = devices[i];
			string = string.substring(string.lastIndexOf("]") + 1, string.length()).trim();
			if (string.startsWith("\"")) {
				string = string.replace("\"", "");
				// The id is the index among all block lines, including unquoted ones, so ids can
				// skip numbers.
				availableAudioInputs.add(new AudioDevice(string, i + ""));
			}
		}
		return availableAudioInputs;
	}

	/**
	 * @return The first available audio input device
	 */
	public static AudioDevice getDefaultAudioDevice() {
		// Falls back to the empty device when no quoted audio device was found.
		List<AudioDevice> availableAudioInputs = getAvailableAudioDevices();
		if (availableAudioInputs.isEmpty()) {
			return getEmptyAudioSource();
		}
		return availableAudioInputs.get(0);
	}

	/**
	 * @return The mouse icon used in capturing.
	 * @throws IOException
	 */
	public static String getMouseIconPath() throws IOException {
		String filePath = WindowsConstants.LECTO_FILES_LOCATION;
		String fileName = "mouseIcon.png";
		// The icon is copied from the bundled "/images" resources only when it is not already on
		// disk.
		File file = new File(filePath + "/" + fileName);
		if (!file.exists()) {
			System.out.println("File does not exist, loading it from resources");
			file = FilesUtil.copyResourceToFile("/images", fileName, filePath);
		}
		return file.getAbsolutePath();
	}

	/**
	 * @return The first available desktop device.<br>
	 *         If there are no available desktop devices, return "none".
	 */
	public static VideoDevice getDefaultScreenDevice() {
		List<VideoDevice> availableVideoInputs = getAvailableCameraDevices();

		for (VideoDevice videoDevice : availableVideoInputs) {
			if (videoDevice.getVideoDeviceType() == VideoDeviceType.DESKTOP) {
				return videoDevice;
			}
		}
		// Returns the "none" device rather than null, unlike the other platforms.
		return getEmptyVideoSource();
	}

}

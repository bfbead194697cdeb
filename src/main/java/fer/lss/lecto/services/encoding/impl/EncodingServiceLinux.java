package fer.lss.lecto.services.encoding.impl;

import fer.lss.lecto.constants.LinuxConstants;
import fer.lss.lecto.model.mediaoptions.AudioDevice;
import fer.lss.lecto.model.mediaoptions.VideoDevice;
import fer.lss.lecto.model.mediaoptions.VideoDeviceType;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Linux OS specific methods for recording device handling.
 */
public class EncodingServiceLinux {

	/**
	 * @return List of available cameras
	 */
	public static List<VideoDevice> getAvailableCameraDevices() {
		// The list always ends with the desktop device, so it is never empty and index 0 is a
		// camera whenever one was found.
		List<VideoDevice> availableCameras = new ArrayList<VideoDevice>();

		// get cameras
		File file = new File(LinuxConstants.CAMERAS_ROOT_FOLDER);
		if (file.isDirectory()) {
			// The filter keeps only entries whose names match the camera pattern; the same name
			// serves as both display name and device id.
			String[] fileNames = file.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String fileName) {
					return fileName.matches(LinuxConstants.CAMERA_FILE_NAME_REGEX);
				}
			});
			for (String camera : fileNames) {
				availableCameras.add(new VideoDevice(camera, camera, VideoDeviceType.CAMERA));
			}
		}

		// add desktop as well
		availableCameras.add(new VideoDevice("Desktop", "x11grab", VideoDeviceType.DESKTOP));
		return availableCameras;
	}

	/**
	 * @return The first available camera device.<br>
	 *         If there are no cameras, this is the desktop device.
	 */
	public static VideoDevice getDefaultCameraDevice() {
		// as long as there is a device in the /dev/video (X) folder choose that

		return getAvailableCameraDevices().get(0);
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
		return new AudioDevice("none", "");
	}

	/**
	 * @return vlc camera source string
	 */
	public static String getCameraDeviceMrl() {
		return "v4l2://";
	}

	/**
	 * @return default camera output file location
	 */
	public static String getCameraDeviceDefaultOutputFilePath() {
		return LinuxConstants.LECTO_VIDEOS_FOLDER_LOCATION;
	}

	/**
	 * @return default desktop output file location
	 */
	public static String getScreenDefaultOutputFilePath() {
		return LinuxConstants.LECTO_VIDEOS_FOLDER_LOCATION;
	}

	/**
	 * @return List of availabe audio devices
	 */
	public static List<AudioDevice> getAvailableAudioDevices() {
		List<AudioDevice> availableAudioInputs = new ArrayList<AudioDevice>();
		String commandOutputString = FFMPEGDeviceProvider.getAvailableAudioDevicesString();

		// Each device line from arecord starts with "card"; other lines are skipped.
		String[] devices = commandOutputString.split("\\n");
		for (String string : devices) {
			if (string.startsWith("card")) {
				// The line starts "card C: ..."; C is kept so the device can be opened as hw:C,D.
				String cardNumber = string.split(" ")[1].replace(":", "");
				// Parsing goes on at "device" so tokens[1] is the device number with a trailing
				// colon and tokens from index 2 form the name, e.g. "card 1: ..., device 0: USB
				// Audio" gives id "1,0" and name "USB Audio ".
				int deviceStartIndex = string.indexOf("device");
				string = string.substring(deviceStartIndex);
				String[] tokens = string.split(" ");
				String name = "";
				for (int tokenIndex = 2; tokenIndex < tokens.length; tokenIndex++) {
					name += tokens[tokenIndex] + " ";
				}
				availableAudioInputs.add(new AudioDevice(name, cardNumber + "," + tokens[1].replace(":", "")));
			}
		}

		return availableAudioInputs;
	}

	/**
	 * @return The first available audio input device
	 */
	public static AudioDevice getDefaultAudioDevice() {
		// Falls back to the empty device when arecord lists no card lines.
		List<AudioDevice> availableAudioInputs = getAvailableAudioDevices();
		if (availableAudioInputs.isEmpty()) {
			return getEmptyAudioSource();
		}
		return availableAudioInputs.get(0);
	}

	/**
	 * @return The first available desktop device.<br>
	 *         If there are no available desktop devices, return null.
	 */
	public static VideoDevice getDefaultScreenDevice() {
		List<VideoDevice> availableVideoInputs = getAvailableCameraDevices();

		for (VideoDevice videoDevice : availableVideoInputs) {
			if (videoDevice.getVideoDeviceType() == VideoDeviceType.DESKTOP) {
				return videoDevice;
			}
		}

		// Unreachable in practice, because getAvailableCameraDevices always appends a desktop
		// device.
		return null;
	}

}

/*
 * Runs the platform's device-listing command once, caches its text in a static field and returns
 * the slice that the per-platform encoding services parse. The first call of any getter fixes the
 * cache for all later calls, whatever command they name. The Windows and macOS getters issue the
 * same command for video and audio, so both read one FFmpeg run. The video getter returns null on
 * Linux and on other unlisted families.
 */
package fer.lss.lecto.services.encoding.impl;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.constants.MacOSXConstants;
import fer.lss.lecto.constants.WindowsConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Platform independent class for retrieving available devices. Used for parsing
 * FFMPEG device list output
 */
public class FFMPEGDeviceProvider {
	/**
	 * Null until the first command finishes; never reset afterwards.
	 */
	private static String ffmpegOutput;

	// Runs the command once and caches its output (stdout for arecord, stderr otherwise)
	private static void executeCommand(String command) {
		if (ffmpegOutput == null) {
			StringBuilder output = new StringBuilder();
			try {
				Process process = Runtime.getRuntime().exec(command);
				BufferedReader input = null;
				// arecord prints its card list on stdout, while FFmpeg writes the device listing
				// to stderr.
				if (command.contains("arecord")) {
					input = new BufferedReader(new InputStreamReader(process.getInputStream()));
				} else {
					input = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				}
				String line = null;
				while ((line = input.readLine()) != null) {
					output.append(line);
					output.append('\n');
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// On failure the cache keeps whatever lines were read, possibly an empty string, and
			// the command is not rerun.
			ffmpegOutput = output.toString();
		}
	}

	public static String getAvailableVideoDevicesString() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case WINDOWS:
				String path = WindowsConstants.FFMPEGPath();
				executeCommand(path + " -list_devices true -f dshow -i dummy");
				String deviceString = null;
				while (ffmpegOutput == null) {

				}
				deviceString = ffmpegOutput;
				// The video section runs from the video header up to, not including, the audio
				// header.
				int startIndex = deviceString.indexOf("DirectShow video devices");
				int endIndex = deviceString.indexOf("DirectShow audio devices");
				return deviceString.substring(startIndex, endIndex);

			case MAC:
				path = MacOSXConstants.FFMPEGPath();
				executeCommand(path + " -f avfoundation -list_devices true -i \"\"");
				deviceString = null;
				while (ffmpegOutput == null) {

				}
				deviceString = ffmpegOutput;
				startIndex = deviceString.indexOf("AVFoundation video devices:");
				endIndex = deviceString.indexOf("AVFoundation audio devices:");
				return deviceString.substring(startIndex, endIndex);

			default:
				return null;
		}
	}

	public static String getAvailableAudioDevicesString() {
		switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				executeCommand("arecord -l");
				String devicesString = null;
				while (ffmpegOutput == null) {

				}
				devicesString = ffmpegOutput;
				return ffmpegOutput;

			case WINDOWS:
				String path = WindowsConstants.FFMPEGPath();
				executeCommand(path + " -list_devices true -f dshow -i dummy");
				String deviceString = null;
				while (ffmpegOutput == null) {

				}
				deviceString = ffmpegOutput;
				int startIndex = deviceString.indexOf("DirectShow audio devices");
				// The audio slice ends before the last occurrence of "dummy", the input name
				// passed in the command.
				int endIndex = deviceString.lastIndexOf("dummy");
				return deviceString.substring(startIndex, endIndex);

			case MAC:
				path = MacOSXConstants.FFMPEGPath();
				executeCommand(path + " -f avfoundation -list_devices true -i \"\"");
				deviceString = null;
				while (ffmpegOutput == null) {

				}
				deviceString = ffmpegOutput;
				startIndex = deviceString.indexOf("AVFoundation audio devices:");
				// The slice ends before the last double quote in the whole output.
				endIndex = deviceString.lastIndexOf("\"");
				return deviceString.substring(startIndex, endIndex);
			default:
				return null;
		}

	}
}

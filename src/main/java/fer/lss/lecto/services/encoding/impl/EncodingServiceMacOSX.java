/*
 * Parses the macOS FFmpeg avfoundation device listing from FFMPEGDeviceProvider into VideoDevice
 * and AudioDevice lists and picks defaults from them. Camera and audio lookups slice their section
 * from the first "[AVF" marker, keep the text after each line's last "]" as the name, and use the
 * line's position as the id, so ids follow the listing order. The default camera and audio device
 * are the first parsed entries, and the default screen is the first DESKTOP entry. Both output
 * folders resolve to the same LeCTo folder, which is created under the user's home.
 */
package fer.lss.lecto.services.encoding.impl;

import fer.lss.lecto.model.mediaoptions.AudioDevice;
import fer.lss.lecto.model.mediaoptions.VideoDevice;
import fer.lss.lecto.model.mediaoptions.VideoDeviceType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EncodingServiceMacOSX {

    public static List<VideoDevice> getAvailableCameraDevices() {
        List<VideoDevice> availableCameras = new ArrayList<VideoDevice>();
        String commandOutputString = FFMPEGDeviceProvider.getAvailableVideoDevicesString();
        // The section must contain "[AVF" for the slice to work; the slice ends before the last
        // marker, so that final prefixed line is dropped.
        int startIndex = commandOutputString.indexOf("[AVF");
        int endIndex = commandOutputString.lastIndexOf("[AVF");
        String devicesString = commandOutputString.substring(startIndex, endIndex);
        String[] devices = devicesString.split("\\n");
        for (int i = 0; i < devices.length; i++) {
            String string = devices[i];
            // The text after the last "]" is the name, e.g. "[AVFoundation ...] [1] Capture screen
            // 0" becomes "Capture screen 0" and, as the second line, gets id "1"; names containing
            // "screen" become desktop devices.
            string = string.substring(string.lastIndexOf("]") + 1, string.length()).trim();
            if (string.indexOf("screen") != -1) {
                availableCameras.add(new VideoDevice(string, i + "", VideoDeviceType.DESKTOP));
            } else {
                availableCameras.add(new VideoDevice(string, i + "", VideoDeviceType.CAMERA));
            }
        }
        return availableCameras;
    }

    public static VideoDevice getDefaultCameraDevice() {
        // Needs at least one parsed device.
        return getAvailableCameraDevices().get(0);
    }

    public static VideoDevice getEmptyVideoSource() {
        return new VideoDevice("none", "none", VideoDeviceType.CAMERA);
    }

    public static AudioDevice getEmptyAudioSource() {
        return new AudioDevice("none", "none");
    }

    public static String getCameraDeviceMrl() {
        return "qtcapture://";
    }

    public static String getCameraDeviceDefaultOutputFilePath() {
        // mkdirs creates ~/Videos/LeCTo and any missing parents; its result is ignored, so the
        // path is returned even if creation fails.
        File dir = new File(System.getProperty("user.home"), "Videos" + File.separator + "LeCTo");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Dohvat mape za snimke zaslona.
     *
     * @return dohvaćena mapa
     */
    public static String getScreenDefaultOutputFilePath() {
        File dir = new File(System.getProperty("user.home"), "Videos" + File.separator + "LeCTo");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static List<AudioDevice> getAvailableAudioDevices() {
        List<AudioDevice> availableAudioInputs = new ArrayList<AudioDevice>();
        String commandOutputString = FFMPEGDeviceProvider.getAvailableAudioDevicesString();
        int startIndex = commandOutputString.indexOf("[AVF");
        // Ends at the last double quote in the audio section, so any text after it is left out.
        int endIndex = commandOutputString.lastIndexOf("\"");
        String devicesString = commandOutputString.substring(startIndex, endIndex);
        String[] devices = devicesString.split("\\n");
        for (int i = 0; i < devices.length; i++) {
            String string = devices[i];
            string = string.substring(string.lastIndexOf("]") + 1, string.length()).trim();
            // As with cameras, the id is the line's position after slicing, so it matches the
            // device only while lines keep the listing order.
            availableAudioInputs.add(new AudioDevice(string, i + ""));
        }
        return availableAudioInputs;
    }

    public static AudioDevice getDefaultAudioDevice() {
        return getAvailableAudioDevices().get(0);
    }

    public static VideoDevice getDefaultScreenDevice() {
        List<VideoDevice> availableVideoInputs = getAvailableCameraDevices();

        for (VideoDevice videoDevice : availableVideoInputs) {
            if (videoDevice.getVideoDeviceType() == VideoDeviceType.DESKTOP) {
                return videoDevice;
            }
        }
        // Reached when no parsed name contained "screen".
        return null;
    }

}

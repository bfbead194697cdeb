/*
 * Defines three encoding presets (LOW, MEDIUM, HIGH) as enum constants. Each preset carries string
 * values for camera and screen video bitrate and frame rate, audio bitrate, screen caching, CRF,
 * sampling rate and the two resolutions, plus a localized display name. The static lookups loop
 * over values() and return one field of the matching constant. The three factory methods combine a
 * preset's values with the first entries of the UserSettingsService lists and device and output
 * details from EncodingService, building a MediaOptions subclass chosen by the operating-system
 * family. Every field has a setter, so a change to a constant is seen by every later caller.
 */
package fer.lss.lecto.model;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.model.mediaoptions.MediaOptions;
import fer.lss.lecto.model.mediaoptions.impl.MediaOptionsLinux;
import fer.lss.lecto.model.mediaoptions.impl.MediaOptionsMacOSX;
import fer.lss.lecto.model.mediaoptions.impl.MediaOptionsWindows;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.services.encoding.EncodingService;
import fer.lss.lecto.services.usersettings.UserSettingsService;

import java.util.List;

public enum DefaultEncodingParameters {

	/**
	 * Arguments in order: display name, camera bitrate, camera fps, audio bitrate, screen bitrate,
	 * screen fps, screen caching, CRF, sampling rate, camera resolution, screen resolution. For
	 * example, MEDIUM gives camera and screen bitrate "1536", CRF "23" and a camera resolution of
	 * "800x600". All CRF values here fall inside the "0"–"51" range returned by getCrfMinValue and
	 * getCrfMaxValue.
	 */
	LOW(MessagesService.getString("DefaultEncodingParameters.LOW.text"), "512", "20", "128", "512", "20", "300", "28", "44.1", "640x480", "1024x768"), MEDIUM(
			MessagesService.getString("DefaultEncodingParameters.MEDIUM.text"), "1536", "20", "128", "1536", "20", "300", "23", "44.1", "800x600", "1024x768"), HIGH(MessagesService
			.getString("DefaultEncodingParameters.HIGH.text"), "2048", "20", "256", "2048", "20", "300", "18", "44.1", "1024x768", "1920x1080");

	/**
	 * In the parameter list crf comes before samplingRate, which is the reverse of the field
	 * order, so a new argument must be placed by parameter position rather than field position.
	 */
	private DefaultEncodingParameters(String presetName, String vbCamera, String fpsCamera, String audioBitrate, String vbScreen, String fpsScreen, String cachingScreen, String crf, String samplingRate,
			String resolutionCamera, String resolutionScreen) {
		this.presetName = presetName;
		this.vbCamera = vbCamera;
		this.fpsCamera = fpsCamera;
		this.audioBitrate = audioBitrate;
		this.vbScreen = vbScreen;
		this.fpsScreen = fpsScreen;
		this.cachingScreen = cachingScreen;
		this.samplingRate = samplingRate;
		this.crf = crf;
		this.resolutionCamera = resolutionCamera;
		this.resolutionScreen = resolutionScreen;

	}

	/**
	 * Localized text that serves as the key for getDefaultEncodingParametersByPresetName;
	 * updatePresetNames replaces it.
	 */
	private String presetName;
	private String vbCamera;
	private String fpsCamera;
	private String audioBitrate;
	private String vbScreen;
	private String fpsScreen;
	/**
	 * Only the screen factory passes this value on; the camera and no-input factories pass null in
	 * its slot.
	 */
	private String cachingScreen;
	private String samplingRate;
	private String crf;
	private String resolutionCamera;
	private String resolutionScreen;

	public String getSamplingRate() {
		return samplingRate;
	}

	public void setSamplingRate(String samplingRate) {
		this.samplingRate = samplingRate;
	}

	public String getCrf() {
		return crf;
	}

	public void setCrf(String crf) {
		this.crf = crf;
	}

	public String getPresetName() {
		return presetName;
	}

	/**
	 * The setters mutate the single shared enum constant, so a value set here changes the presets
	 * for the rest of the program's run.
	 */
	public void setPresetName(String s) {
		this.presetName = s;
	}

	public String getVbCamera() {
		return vbCamera;
	}

	public void setVbCamera(String vb) {
		this.vbCamera = vb;
	}

	public String getFpsCamera() {
		return fpsCamera;
	}

	public void setFpsCamera(String fps) {
		this.fpsCamera = fps;
	}

	/**
	 * Returns the audio bitrate, for example "128" for LOW and "256" for HIGH.
	 */
	public String getAb() {
		return audioBitrate;
	}

	public void setAb(String ab) {
		this.audioBitrate = ab;
	}

	public String getVbScreen() {
		return vbScreen;
	}

	public void setVbScreen(String vbScreen) {
		this.vbScreen = vbScreen;
	}

	public String getFpsScreen() {
		return fpsScreen;
	}

	public void setFpsScreen(String fpsScreen) {
		this.fpsScreen = fpsScreen;
	}

	public String getCachingScreen() {
		return cachingScreen;
	}

	public void setCachingScreen(String cachingScreen) {
		this.cachingScreen = cachingScreen;
	}

	public String getResolutionCamera() {
		return resolutionCamera;
	}

	public String getResolutionScreen() {
		return resolutionScreen;
	}

	public void setResolutionScreen(String resolution) {
		this.resolutionScreen = resolution;
	}

	public void setResolutionCamera(String resolution) {
		this.resolutionCamera = resolution;
	}

	/**
	 * The display names are otherwise read from MessagesService only once, when the constants are
	 * created, so this must be called after the message language changes for the names to follow
	 * it.
	 */
	public static void updatePresetNames() {
		DefaultEncodingParameters.LOW.setPresetName(MessagesService.getString("DefaultEncodingParameters.LOW.text"));
		DefaultEncodingParameters.MEDIUM.setPresetName(MessagesService.getString("DefaultEncodingParameters.MEDIUM.text"));
		DefaultEncodingParameters.HIGH.setPresetName(MessagesService.getString("DefaultEncodingParameters.HIGH.text"));
	}

	/**
	 * Lower bound of the CRF range, returned as a string to match the string-typed preset fields.
	 */
	public static String getCrfMinValue() {
		return "0";
	}

	public static String getCrfMaxValue() {
		return "51";
	}

	/**
	 * Because each enum constant is a singleton that appears in values(), the loop always finds e
	 * and returns the same result as e.getPresetName(). A null e throws NullPointerException, so
	 * the final return of null is never reached.
	 */
	public static String getPresetName(DefaultEncodingParameters e) {
		for (DefaultEncodingParameters dep : DefaultEncodingParameters.values()) {
			if (e.equals(dep)) {
				return dep.getPresetName();
			}
		}
		return null;
	}

	/**
	 * Compares against the current display names, so a name read before updatePresetNames changed
	 * the language no longer matches. A null argument or an unknown name returns null. If two
	 * presets shared a name, the one declared first would win.
	 */
	public static DefaultEncodingParameters getDefaultEncodingParametersByPresetName(String presetName) {
		for (DefaultEncodingParameters dep : DefaultEncodingParameters.values()) {
			if (dep.getPresetName().equals(presetName)) {
				return dep;
			}
		}
		return null;
	}

	/**
	 * Follows the same pattern as getPresetName: the loop always matches e, so the result is e's
	 * own value, and a null e throws.
	 */
	public static String getVbCamera(DefaultEncodingParameters e) {
		for (DefaultEncodingParameters dep : DefaultEncodingParameters.values()) {
			if (e.equals(dep)) {
				return dep.getVbCamera();
			}
		}
		return null;
	}

	public static String getFpsCamera(DefaultEncodingParameters e) {
		for (DefaultEncodingParameters dep : DefaultEncodingParameters.values()) {
			if (e.equals(dep)) {
				return dep.getFpsCamera();
			}
		}
		return null;
	}

	public static String getAb(DefaultEncodingParameters e) {
		for (DefaultEncodingParameters dep : DefaultEncodingParameters.values()) {
			if (e.equals(dep)) {
				return dep.getAb();
			}
		}
		return null;
	}

	public static String getVbScreen(DefaultEncodingParameters e) {
		for (DefaultEncodingParameters dep : DefaultEncodingParameters.values()) {
			if (e.equals(dep)) {
				return dep.getVbScreen();
			}
		}
		return null;
	}

	public static String getFpsScreen(DefaultEncodingParameters e) {
		for (DefaultEncodingParameters dep : DefaultEncodingParameters.values()) {
			if (e.equals(dep)) {
				return dep.getFpsScreen();
			}
		}
		return null;
	}

	public static String getCachingScreen(DefaultEncodingParameters e) {
		for (DefaultEncodingParameters dep : DefaultEncodingParameters.values()) {
			if (e.equals(dep)) {
				return dep.getCachingScreen();
			}
		}
		return null;
	}

	/**
	 * Builds options for a session with no capture device. It uses the empty video and audio
	 * sources, the camera bitrate, fps and resolution, and null in the screen bitrate, screen fps
	 * and caching slots. The output name and path are the camera defaults.
	 */
	public static MediaOptions getDefaultMediaOptionsWithNoVideoInput(DefaultEncodingParameters e) {
		MediaOptions options = null;
		// The first configured container is the default; the codec lists are the ones looked up
		// for it, and their first entries are used.
		String container = UserSettingsService.containers.get(0);
		List<String> videoCodecs = UserSettingsService.videoCodecsForContainer.get(container);
		List<String> audioCodecs = UserSettingsService.audioCodecsForContainer.get(container);
		List<String> res = UserSettingsService.resolutions;
		List<String> presets = UserSettingsService.presets;
		// Any family other than LINUX, WINDOWS or MAC hits the default branch, so options stays
		// null and the caller receives null.
		switch (LeCTo.operatingSystem.getFamily()) {
		case LINUX:
			options = new MediaOptionsLinux(EncodingService.getEmptyVideoSource(), videoCodecs.get(0), DefaultEncodingParameters.getVbCamera(e), DefaultEncodingParameters.getFpsCamera(e),
					EncodingService.getEmptyAudioSource(), DefaultEncodingParameters.getAb(e), null, null, null, EncodingService.getCameraDeviceDefaultOutputFileName(),
					EncodingService.getCameraDeviceDefaultOutputFilePath(), DefaultEncodingParameters.getResolutionCamera(e), audioCodecs.get(0), container, DefaultEncodingParameters.getSamplingRate(e),
					DefaultEncodingParameters.getCrf(e), presets.get(0));
			break;
		case WINDOWS:
			options = new MediaOptionsWindows(EncodingService.getEmptyVideoSource(), videoCodecs.get(0), DefaultEncodingParameters.getVbCamera(e), DefaultEncodingParameters.getFpsCamera(e),
					EncodingService.getEmptyAudioSource(), DefaultEncodingParameters.getAb(e), null, null, null, EncodingService.getCameraDeviceDefaultOutputFileName(),
					EncodingService.getCameraDeviceDefaultOutputFilePath(), DefaultEncodingParameters.getResolutionCamera(e), audioCodecs.get(0), container, DefaultEncodingParameters.getSamplingRate(e),
					DefaultEncodingParameters.getCrf(e), presets.get(0));
			break;
		case MAC:
			// The Mac constructor takes one argument fewer, and the first entry of presets is not
			// passed to it.
			options = new MediaOptionsMacOSX(EncodingService.getEmptyVideoSource(), videoCodecs.get(0), DefaultEncodingParameters.getVbCamera(e), DefaultEncodingParameters.getFpsCamera(e),
					EncodingService.getEmptyAudioSource(), DefaultEncodingParameters.getAb(e), null, null, null, EncodingService.getCameraDeviceDefaultOutputFileName(),
					EncodingService.getCameraDeviceDefaultOutputFilePath(), DefaultEncodingParameters.getResolutionCamera(e), audioCodecs.get(0), container, DefaultEncodingParameters.getSamplingRate(e),
					DefaultEncodingParameters.getCrf(e));
			break;
		default:
			break;
		}

		return options;
	}

	/**
	 * Builds options for camera capture from the default camera and audio devices. On Linux and
	 * Windows the screen bitrate and fps are also filled in, while Mac passes null for them.
	 * Caching is always null here, and the camera output name, path and resolution are used.
	 */
	public static MediaOptions getDefaultMediaOptionsForCamera(DefaultEncodingParameters e) {
		MediaOptions options = null;
		String container = UserSettingsService.containers.get(0);
		List<String> videoCodecs = UserSettingsService.videoCodecsForContainer.get(container);
		List<String> audioCodecs = UserSettingsService.audioCodecsForContainer.get(container);
		List<String> res = UserSettingsService.resolutions;
		List<String> presets = UserSettingsService.presets;
		switch (LeCTo.operatingSystem.getFamily()) {
		case LINUX:
			options = new MediaOptionsLinux(EncodingService.getDefaultCameraDevice(), videoCodecs.get(0), DefaultEncodingParameters.getVbCamera(e), DefaultEncodingParameters.getFpsCamera(e),
					EncodingService.getDefaultAudioDevice(), DefaultEncodingParameters.getAb(e), DefaultEncodingParameters.getVbScreen(e), DefaultEncodingParameters.getFpsScreen(e), null,
					EncodingService.getCameraDeviceDefaultOutputFileName(), EncodingService.getCameraDeviceDefaultOutputFilePath(), DefaultEncodingParameters.getResolutionCamera(e), audioCodecs.get(0),
					container, DefaultEncodingParameters.getSamplingRate(e), DefaultEncodingParameters.getCrf(e), presets.get(0));

			break;
		case WINDOWS:
			options = new MediaOptionsWindows(EncodingService.getDefaultCameraDevice(), videoCodecs.get(0), DefaultEncodingParameters.getVbCamera(e), DefaultEncodingParameters.getFpsCamera(e),
					EncodingService.getDefaultAudioDevice(), DefaultEncodingParameters.getAb(e), DefaultEncodingParameters.getVbScreen(e), DefaultEncodingParameters.getFpsScreen(e), null,
					EncodingService.getCameraDeviceDefaultOutputFileName(), EncodingService.getCameraDeviceDefaultOutputFilePath(), DefaultEncodingParameters.getResolutionCamera(e), audioCodecs.get(0),
					container, DefaultEncodingParameters.getSamplingRate(e), DefaultEncodingParameters.getCrf(e), presets.get(0));
			break;
		case MAC:
			options = new MediaOptionsMacOSX(EncodingService.getDefaultCameraDevice(), videoCodecs.get(0), DefaultEncodingParameters.getVbCamera(e), DefaultEncodingParameters.getFpsCamera(e),
					EncodingService.getDefaultAudioDevice(), DefaultEncodingParameters.getAb(e), null, null, null, EncodingService.getCameraDeviceDefaultOutputFileName(),
					EncodingService.getCameraDeviceDefaultOutputFilePath(), DefaultEncodingParameters.getResolutionCamera(e), audioCodecs.get(0), container, DefaultEncodingParameters.getSamplingRate(e),
					DefaultEncodingParameters.getCrf(e));
			break;
		default:
			break;
		}

		return options;
	}

	/**
	 * Builds options for screen capture. The screen bitrate and fps fill both the first video pair
	 * and the screen pair on Linux and Windows. For HIGH that means "2048" and "20" in both pairs,
	 * caching "300", resolution "1920x1080" and CRF "18". Audio comes from the empty source, yet
	 * the preset's audio bitrate is still passed.
	 */
	public static MediaOptions getDefaultMediaOptionsForScreen(DefaultEncodingParameters e) {
		MediaOptions options = null;
		String container = UserSettingsService.containers.get(0);
		List<String> videoCodecs = UserSettingsService.videoCodecsForContainer.get(container);
		List<String> audioCodecs = UserSettingsService.audioCodecsForContainer.get(container);
		List<String> res = UserSettingsService.resolutions;
		List<String> presets = UserSettingsService.presets;
		switch (LeCTo.operatingSystem.getFamily()) {
		case LINUX:
			options = new MediaOptionsLinux(EncodingService.getScreenDevice(), videoCodecs.get(0), DefaultEncodingParameters.getVbScreen(e), DefaultEncodingParameters.getFpsScreen(e),
					EncodingService.getEmptyAudioSource(), DefaultEncodingParameters.getAb(e), DefaultEncodingParameters.getVbScreen(e), DefaultEncodingParameters.getFpsScreen(e),
					DefaultEncodingParameters.getCachingScreen(e), EncodingService.getScreenDefaultOutputFileName(), EncodingService.getScreenDefaultOutputFilePath(), DefaultEncodingParameters
							.getResolutionScreen(e), audioCodecs.get(0), container, DefaultEncodingParameters.getSamplingRate(e), DefaultEncodingParameters.getCrf(e), presets.get(0));
			break;
		case WINDOWS:
			options = new MediaOptionsWindows(EncodingService.getScreenDevice(), videoCodecs.get(0), DefaultEncodingParameters.getVbScreen(e), DefaultEncodingParameters.getFpsScreen(e),
					EncodingService.getEmptyAudioSource(), DefaultEncodingParameters.getAb(e), DefaultEncodingParameters.getVbScreen(e), DefaultEncodingParameters.getFpsScreen(e),
					DefaultEncodingParameters.getCachingScreen(e), EncodingService.getScreenDefaultOutputFileName(), EncodingService.getScreenDefaultOutputFilePath(), DefaultEncodingParameters
							.getResolutionScreen(e), audioCodecs.get(0), container, DefaultEncodingParameters.getSamplingRate(e), DefaultEncodingParameters.getCrf(e), presets.get(0));
			break;
		case MAC:
			// Unlike Linux and Windows, Mac leaves the first bitrate and fps slots null and
			// supplies the screen values only in the screen pair.
			options = new MediaOptionsMacOSX(EncodingService.getScreenDevice(), videoCodecs.get(0), null, null, EncodingService.getEmptyAudioSource(), DefaultEncodingParameters.getAb(e),
					DefaultEncodingParameters.getVbScreen(e), DefaultEncodingParameters.getFpsScreen(e), DefaultEncodingParameters.getCachingScreen(e), EncodingService.getScreenDefaultOutputFileName(),
					EncodingService.getScreenDefaultOutputFilePath(), DefaultEncodingParameters.getResolutionScreen(e), audioCodecs.get(0), container, DefaultEncodingParameters.getSamplingRate(e),
					DefaultEncodingParameters.getCrf(e));
			break;
		default:
			break;
		}

		return options;
	}

	/**
	 * Returns the sampling rate string, which is "44.1" for all three presets, by the same
	 * always-matching loop.
	 */
	public static String getSamplingRate(DefaultEncodingParameters e) {
		for (DefaultEncodingParameters dep : DefaultEncodingParameters.values()) {
			if (e.equals(dep)) {
				return dep.getSamplingRate();
			}
		}
		return null;
	}

	/**
	 * Returns the preset's CRF string. It goes to every factory and every platform, Mac included.
	 */
	public static String getCrf(DefaultEncodingParameters e) {
		for (DefaultEncodingParameters dep : DefaultEncodingParameters.values()) {
			if (e.equals(dep)) {
				return dep.getCrf();
			}
		}
		return null;
	}

	/**
	 * Returns a width-by-height string such as "640x480" for LOW. The camera and no-input
	 * factories pass it as the resolution.
	 */
	public static String getResolutionCamera(DefaultEncodingParameters e) {
		for (DefaultEncodingParameters dep : DefaultEncodingParameters.values()) {
			if (e.equals(dep)) {
				return dep.getResolutionCamera();
			}
		}
		return null;
	}

	/**
	 * Returns the screen resolution, which only the screen factory uses. For example, LOW and
	 * MEDIUM both give "1024x768".
	 */
	public static String getResolutionScreen(DefaultEncodingParameters e) {
		for (DefaultEncodingParameters dep : DefaultEncodingParameters.values()) {
			if (e.equals(dep)) {
				return dep.getResolutionScreen();
			}
		}
		return null;
	}
}

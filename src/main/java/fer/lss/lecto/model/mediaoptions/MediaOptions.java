/*
 * Holds the capture source and output settings for one input. setVideoInput sorts the chosen
 * device into desktop, empty or camera and sets mrl, encodingType and hasVideo together, while
 * setAudioInput sets hasAudio. The fps and bitrate accessors pick the camera or screen field by
 * encodingType, so setVideoInput or setEncodingType must run before them: a switch on a null
 * encodingType throws NullPointerException. The two file-name getters build output names that
 * Lecture compares when it looks for clashes.
 */
package fer.lss.lecto.model.mediaoptions;

import fer.lss.lecto.services.encoding.EncodingService;

import java.io.File;

/**
 * For each input a new MediaOption is created
 * It holds the source and the ffmpeg output settings for that input
 */
public abstract class MediaOptions {

	/**
	 * Chooses which of the camera or screen fps and bitrate fields getFps, setFps, getVB and setVB
	 * use.
	 */
	protected EncodingType encodingType;
	protected VideoDevice videoInput;
	protected AudioDevice audioInput;

	protected String mrl;
	/**
	 * These stay null until setVideoInput and setAudioInput (or their plain setters) run.
	 */
	protected Boolean hasVideo;
	protected Boolean hasAudio;

	/**
	 * The screen fields apply to DESKTOP inputs; fpsCamera and vbCamera apply to CAMERA inputs.
	 */
	protected String vbScreen;
	protected String crf;
	protected String fpsScreen;
	protected String cachingScreen;
	protected String resolution;

	protected String ab;
	protected String fpsCamera;
	protected String vbCamera;
	protected String samplingRate;

	protected String fileName;
	protected String fileFullPath;
	protected String container;
	protected String videoCodec;
	protected String audioCodec;

	protected String preset;

	// getters/setters

	public String getPreset() {
		return preset;
	}

	public void setPreset(String preset) {
		this.preset = preset;
	}

	public String getContainer() {
		return container;
	}

	public void setContainer(String container) {
		this.container = container;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(String audioCodec) {
		this.audioCodec = audioCodec;
	}

	/**
	 * Example: fileFullPath "/rec", fileName "lecture" and container "mp4" give "/rec/lecture.mp4"
	 * where File.separator is "/". Lecture compares these full names to find encoders that would
	 * write the same file.
	 */
	public String getFileFullName() {
		return fileFullPath + File.separator + fileName + "." + container;
	}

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

	/**
	 * Leaves out the folder; Lecture matches this name against the listing of fileFullPath.
	 */
	public String getFileNameWithExtension() {
		return fileName + "." + container;
	}

	/**
	 * Gives information about VideoInput/Device
	 * 
	 * @return current choosen video input/device
	 */
	public VideoDevice getVideoInput() {
		return videoInput;
	}

	/**
	 * Here is defined the source type
	 * MRL and ENCODING TYPE are determined also here
	 * 
	 * @param videoInput - new video input/device
	 */
	public void setVideoInput(VideoDevice videoInput) {

		// The order of checks matters: screen, then empty source, else camera. equals compares
		// only deviceIndex, and a null argument throws NullPointerException.
		if (videoInput.equals(EncodingService.getScreenDevice())) {
			mrl = EncodingService.getScreenMrl();
			encodingType = EncodingType.DESKTOP;
			hasVideo = true;
		} else if (videoInput.equals(EncodingService.getEmptyVideoSource())) {
			// An empty video source still gets the camera MRL, but with hasVideo false. Lecture
			// drops the encoder only if hasAudio is also false.
			mrl = EncodingService.getCameraDeviceMrl();
			encodingType = EncodingType.AUDIO_ONLY_OR_NONE;
			hasVideo = false;
		} else {
			mrl = EncodingService.getCameraDeviceMrl();
			encodingType = EncodingType.CAMERA;
			hasVideo = true;
		}

		this.videoInput = videoInput;
	}

	/**
	 * Gives information about AudioInput/Device
	 * 
	 * @return current choosen audio input/device
	 */
	public AudioDevice getAudioInput() {
		return audioInput;
	}

	/**
	 * Sets a new audio source
	 * 
	 * @param audioInput - new audio input/device
	 */
	public void setAudioInput(AudioDevice audioInput) {
		// Any device other than the empty audio source counts as audio; a null argument throws
		// NullPointerException.
		if (audioInput.equals(EncodingService.getEmptyAudioSource())) {
			hasAudio = false;
		} else {
			hasAudio = true;
		}
		this.audioInput = audioInput;
	}

	public String getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(String videoCodec) {
		this.videoCodec = videoCodec;
	}

	public String getFps() {
		// For AUDIO_ONLY_OR_NONE there is no frame rate, so the result is null.
		switch (encodingType) {
		case CAMERA:
			return fpsCamera;
		case DESKTOP:
			return fpsScreen;
		default:
			return null;
		}
	}

	public void setFps(String fps) {
		// For AUDIO_ONLY_OR_NONE the value is dropped and no field changes.
		switch (encodingType) {
		case CAMERA:
			setFpsCamera(fps);
			break;
		case DESKTOP:
			setFpsScreen(fps);
			break;
		default:
			break;
		}
	}

	public String getVB() {
		switch (encodingType) {
		case CAMERA:
			return vbCamera;
		case DESKTOP:
			return vbScreen;
		default:
			return null;
		}
	}

	public void setVB(String vB) {
		// Routes the same way as setFps; for AUDIO_ONLY_OR_NONE the value is dropped.
		switch (encodingType) {
		case CAMERA:
			setVbCamera(vB);
			break;
		case DESKTOP:
			setVbScreen(vB);
			break;
		default:
			break;
		}
	}

	public EncodingType getEncodingType() {
		return encodingType;
	}

	public void setEncodingType(EncodingType encodingType) {
		this.encodingType = encodingType;
	}

	public Boolean getHasVideo() {
		return hasVideo;
	}

	public void setHasVideo(Boolean hasVideo) {
		this.hasVideo = hasVideo;
	}

	public Boolean getHasAudio() {
		return hasAudio;
	}

	public void setHasAudio(Boolean hasAudio) {
		this.hasAudio = hasAudio;
	}

	public String getMrl() {
		return mrl;
	}

	public void setMrl(String mrl) {
		this.mrl = mrl;
	}

	public String getFpsCamera() {
		return fpsCamera;
	}

	public void setFpsCamera(String fpsCamera) {
		this.fpsCamera = fpsCamera;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileFullPath() {
		return fileFullPath;
	}

	public void setFileFullPath(String fileFullPath) {
		this.fileFullPath = fileFullPath;
	}

	public String getVbCamera() {
		return vbCamera;
	}

	public void setVbCamera(String vbCamera) {
		this.vbCamera = vbCamera;
	}

	public String getAB() {
		return ab;
	}

	public void setAB(String ab) {
		this.ab = ab;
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

	@Override
	public String toString() {
		// Shows the MRL next to the device's name, since VideoDevice.toString gives deviceName.
		return mrl + " -- " + videoInput;
	}
}

/*
 * Persists the lecture's encoder setup as one properties file per encoder and rebuilds it at
 * start-up. initLecture picks the folder for the current OS and reads the files that carry the
 * encoder prefix, in index order. It turns each file into MediaOptions through getMediaOptions and
 * adds an FFMPEGEncoder for it to Lecture; if there are no files, or any file fails, it falls back
 * to default encoding parameters. save empties the folder and calls savePreset, which writes
 * encoder i to prefix + i + suffix using the keys getMediaOptions reads back. UserProfilesService
 * reuses savePreset, getMediaOptions and sortByIndex for named profiles.
 */
package fer.lss.lecto.services.usersettings;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.constants.LinuxConstants;
import fer.lss.lecto.constants.MacOSXConstants;
import fer.lss.lecto.constants.WindowsConstants;
import fer.lss.lecto.encoder.FFMPEGEncoder;
import fer.lss.lecto.model.DefaultEncodingParameters;
import fer.lss.lecto.model.Lecture;
import fer.lss.lecto.model.mediaoptions.AudioDevice;
import fer.lss.lecto.model.mediaoptions.EncodingType;
import fer.lss.lecto.model.mediaoptions.MediaOptions;
import fer.lss.lecto.model.mediaoptions.VideoDevice;
import fer.lss.lecto.services.encoding.EncodingService;
import fer.lss.lecto.utils.FilesUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public class UserPresetService {

	/**
	 * Lecture.release() runs before anything is read. The outcome is either one encoder per saved
	 * file followed by prepareEncoders, or default parameters when nothing usable is found.
	 */
	public static void initLecture(){
		// get configuration files for last settings
		
		Lecture.release();
		
		File presetPropertiesLocation;
		String propertiesNamePrefix;
		
		// Each supported OS family has its own folder and encoder file prefix; any other family
		// returns at once.
		switch(LeCTo.operatingSystem.getFamily()){
		case LINUX:
			presetPropertiesLocation = new File(LinuxConstants.LECTO_LAST_CONFIGURATION_LOCATION);
			propertiesNamePrefix = LinuxConstants.LECTO_LAST_CONFIGURATION_ENCODER_FILE_NAME_PREFIX;
			break;
		case WINDOWS:
			presetPropertiesLocation = new File(WindowsConstants.LECTO_LAST_CONFIGURATION_LOCATION);
			propertiesNamePrefix = WindowsConstants.LECTO_LAST_CONFIGURATION_ENCODER_FILE_NAME_PREFIX;
			break;
		case MAC:
			presetPropertiesLocation = new File(MacOSXConstants.LECTO_LAST_CONFIGURATION_LOCATION);
			propertiesNamePrefix = MacOSXConstants.LECTO_LAST_CONFIGURATION_ENCODER_FILE_NAME_PREFIX;
			break;
		default:
			return;
		}
		
		// mkdirs creates the folder on a first run, because File.listFiles returns null, not an
		// empty array, for a path that is not a directory.
		presetPropertiesLocation.mkdirs();
		
		File[] encodersPropertiesFiles = presetPropertiesLocation.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(propertiesNamePrefix);
			}
		});
		
		// With no saved encoders, default parameters are set and prepareEncoders is not called.
		if(encodersPropertiesFiles.length == 0){
			Lecture.setDefaultParameters(EncodingService.getDefaultDefaultEncodingParameters());
			return;
		}
		else{
			// listFiles returns no set order: read them by index, so the sources keep theirs.
			sortByIndex(encodersPropertiesFiles);
			for(File encoderPropertiesFile: encodersPropertiesFiles){
				
				try {
					Properties encoderProperties = FilesUtil.loadPropertiesFromFile(encoderPropertiesFile);
					MediaOptions mediaOptions = getMediaOptions(encoderProperties);
					
					// A null result means getMediaOptions rejected the file, so loading stops and
					// defaults are set.
					if(mediaOptions != null){
						FFMPEGEncoder encoder = new FFMPEGEncoder(mediaOptions);
						Lecture.addEncoder(encoder);
					}
					else{
						Lecture.setDefaultParameters(EncodingService.getDefaultDefaultEncodingParameters());
						return;
					}
					
				} 
				catch (IOException e) {
					// A file that cannot be read also switches to default parameters and ends the
					// loop, so prepareEncoders is skipped.
					Lecture.setDefaultParameters(EncodingService.getDefaultDefaultEncodingParameters());
					e.printStackTrace();
					return;
				}	
			}
			
			Lecture.prepareEncoders();
		}
	}
	
	/**
	 * Sorts encoder files named prefix + index + suffix by their index (encoder2 before encoder10).
	 */
	static void sortByIndex(File[] encodersPropertiesFiles){
		// Shorter names sort first, and names of equal length sort by text. With prefix "enc" and
		// suffix ".p", "enc2.p" (6 chars) comes before "enc10.p" (7 chars), although plain name
		// order would put "enc10.p" first because '1' < '2'. This only works while all names share
		// one prefix and suffix, as savePreset writes them.
		Arrays.sort(encodersPropertiesFiles, Comparator.comparingInt((File file) -> file.getName().length()).thenComparing(File::getName));
	}
	
	/**
	 * The encoding type picks a default MediaOptions, each key present then overrides its default,
	 * and absent keys keep the defaults. Returns null for an unrecognised type, a missing video or
	 * audio device key, or a video device that is not currently listed.
	 */
	public static MediaOptions getMediaOptions(Properties encoderProperties){
		MediaOptions mediaOptions = null;
		
		String encodingType;
		String container;
		String videoInputDeviceIdentifier;
		String audioInputDeviceIdentifier;
		String videoFps;
		String videoBitrate;
		String audioBitrate;
		String audioCodecIdentifier;
		String videoCodecIdentifier;
		String videoCrf;
		String videoResolution;
		String ffmpegPreset;
		String samplingRate;
		String fileFullPath;
		String fileName;
		
		encodingType = encoderProperties.getProperty("encodingType");
		if(encodingType != null){
			// Types are matched by their toString text, the form savePreset writes.
			if(encodingType.equals(EncodingType.CAMERA.toString())){
				mediaOptions = DefaultEncodingParameters.getDefaultMediaOptionsForCamera(EncodingService.getDefaultDefaultEncodingParameters());
			}
			else if(encodingType.equals(EncodingType.DESKTOP.toString())){
				mediaOptions = DefaultEncodingParameters.getDefaultMediaOptionsForScreen(EncodingService.getDefaultDefaultEncodingParameters());
			}
			else if(encodingType.equals(EncodingType.AUDIO_ONLY_OR_NONE.toString())){
				mediaOptions = DefaultEncodingParameters.getDefaultMediaOptionsWithNoVideoInput(EncodingService.getDefaultDefaultEncodingParameters());
			}
			else{
				return null;
			}
		}
		
		// The container applies to every encoding type, so it is read before the video and audio
		// checks.
		container = encoderProperties.getProperty("container");
		if(container != null){
			mediaOptions.setContainer(container);
		}
		
		videoInputDeviceIdentifier = encoderProperties.getProperty("videoInputDeviceIdentifier");
		
		// The video device key is required; without it the file is rejected.
		if(videoInputDeviceIdentifier != null){
			boolean found =false;
			// An audio-only source is saved with the empty video source, which is not an input.
			List<VideoDevice> videoDevices = EncodingService.getAvailableVideoInputs();
			videoDevices.add(EncodingService.getEmptyVideoSource());
			
			for(VideoDevice videoDevice : videoDevices){
				if(videoInputDeviceIdentifier.equals(videoDevice.getDeviceName())){
					mediaOptions.setVideoInput(videoDevice);
					found=true;
					break;
				}
			}
			// A saved video device that is no longer listed rejects the whole file.
			if(found == false){
				return null;
			}
		}
		else{
			return null;
		}
		
		audioInputDeviceIdentifier = encoderProperties.getProperty("audioInputDeviceIdentifier");
		// The audio device key is also required, but a device that is no longer listed does not
		// reject the file.
		if(audioInputDeviceIdentifier != null){
			boolean found =false;
			
			for(AudioDevice audioInput : EncodingService.getAvailableAudioDevices()){
				if(audioInputDeviceIdentifier.equals(audioInput.getDeviceName())){
					mediaOptions.setAudioInput(audioInput);
					found=true;
					break;
				}
			}
			// Falls back to the empty audio source instead of failing.
			if(found == false){
				mediaOptions.setAudioInput(EncodingService.getEmptyAudioSource());
			}
		}
		else{
			return null;
		}
		
		// Video keys are read only when the options carry video, mirroring savePreset, which
		// writes them only in that case.
		if(mediaOptions.getHasVideo()){
			videoBitrate = encoderProperties.getProperty("videoBitrate");
			if(videoBitrate != null){
				mediaOptions.setVB(videoBitrate);
			}
			
			videoFps = encoderProperties.getProperty("videoFps");
			if(videoFps != null){
				mediaOptions.setFps(videoFps);
			}
			
			videoCodecIdentifier = encoderProperties.getProperty("videoCodecIdentifier");
			if(videoCodecIdentifier != null){
				mediaOptions.setVideoCodec(videoCodecIdentifier);
			}
			
			videoCrf = encoderProperties.getProperty("crf");
			if(videoCrf != null){
				mediaOptions.setCrf(videoCrf);
			}
			
			videoResolution = encoderProperties.getProperty("resolution");
			if(videoResolution != null){
				mediaOptions.setResolution(videoResolution);
			}
			
			ffmpegPreset = encoderProperties.getProperty("ffmpeg_preset");
			if(ffmpegPreset != null){
				mediaOptions.setPreset(ffmpegPreset);
			}
		}
		
		if(mediaOptions.getHasAudio()){
			audioBitrate = encoderProperties.getProperty("audioBitrate");
			if(audioBitrate != null){
				mediaOptions.setAB(audioBitrate);
			}
			
			audioCodecIdentifier = encoderProperties.getProperty("audioCodecIdentifier");
			if(audioCodecIdentifier != null){
				mediaOptions.setAudioCodec(audioCodecIdentifier);
			}
			
			samplingRate = encoderProperties.getProperty("samplingRate");
			if(samplingRate != null){
				mediaOptions.setSamplingRate(samplingRate);
			}
		}
		
		fileFullPath = encoderProperties.getProperty("fileFullPath");
		if(fileFullPath != null){
			mediaOptions.setFileFullPath(fileFullPath);
		}
		
		fileName = encoderProperties.getProperty("fileName");
		if(fileName != null){
			mediaOptions.setFileName(fileName);
		}
		
		return mediaOptions;
	}
	
	
	/**
	 * Every file in the folder is deleted first, not just prefixed ones. If three encoders were
	 * saved before and two are saved now, the old index-2 file would otherwise remain and
	 * initLecture would load it as a third encoder.
	 */
	public static void save() throws IOException{
		File presetPropertiesLocation;
		final String propertiesNamePrefix; final String propertiesNameSufix;
		
		switch(LeCTo.operatingSystem.getFamily()){
		case LINUX:
			presetPropertiesLocation = new File(LinuxConstants.LECTO_LAST_CONFIGURATION_LOCATION);
			propertiesNamePrefix = LinuxConstants.LECTO_LAST_CONFIGURATION_ENCODER_FILE_NAME_PREFIX;
			propertiesNameSufix =LinuxConstants.LECTO_LAST_CONFIGURATION_ENCODER_FILE_NAME_SUFIX;
			break;
		case WINDOWS:
			presetPropertiesLocation = new File(WindowsConstants.LECTO_LAST_CONFIGURATION_LOCATION);
			propertiesNamePrefix = WindowsConstants.LECTO_LAST_CONFIGURATION_ENCODER_FILE_NAME_PREFIX;
			propertiesNameSufix =WindowsConstants.LECTO_LAST_CONFIGURATION_ENCODER_FILE_NAME_SUFIX;
			break;
		case MAC:
			presetPropertiesLocation = new File(MacOSXConstants.LECTO_LAST_CONFIGURATION_LOCATION);
			propertiesNamePrefix = MacOSXConstants.LECTO_LAST_CONFIGURATION_ENCODER_FILE_NAME_PREFIX;
			propertiesNameSufix = MacOSXConstants.LECTO_LAST_CONFIGURATION_ENCODER_FILE_NAME_SUFIX;
			break;
		default: return;
		}
		
		presetPropertiesLocation.mkdirs();
		
		for(File propsFile : presetPropertiesLocation.listFiles()){
			propsFile.delete();
		}
		
		savePreset(propertiesNamePrefix, propertiesNameSufix, presetPropertiesLocation);
	}

	
	/**
	 * Writes one properties file per Lecture encoder into the given folder. The caller chooses the
	 * folder, prefix and suffix, and must clear old files itself.
	 */
	public static void savePreset(String propertiesNamePrefix,
			String propertiesNameSufix, File presetPropertiesLocation)
			throws IOException {
		
		// The list index becomes the file number, which sortByIndex turns back into the same order
		// on load.
		for(int i=0; i<Lecture.getEncoders().size(); i++){
			// Every encoder must be an FFMPEGEncoder, or the cast throws ClassCastException.
			MediaOptions mediaOptions = ((FFMPEGEncoder)Lecture.getEncoders().get(i)).getMediaOptions();
			
			// For example, encoder 0 is written to folder + separator + prefix + "0" + suffix.
			File propsFile = new File(presetPropertiesLocation.getAbsolutePath()+File.separator+propertiesNamePrefix+i+propertiesNameSufix);
			
			Properties props = new Properties();
			
			// Properties.setProperty throws NullPointerException on a null value, so each getter
			// used here must return a non-null string.
			props.setProperty("encodingType", mediaOptions.getEncodingType().toString());
			props.setProperty("videoInputDeviceIdentifier", mediaOptions.getVideoInput().getDeviceName());
			props.setProperty("audioInputDeviceIdentifier", mediaOptions.getAudioInput().getDeviceName());
			props.setProperty("container", mediaOptions.getContainer());
		
			// Type-specific keys are written only for the streams present, matching what
			// getMediaOptions reads.
			if(mediaOptions.getHasVideo()){
				props.setProperty("videoBitrate", mediaOptions.getVB());
				props.setProperty("videoFps", mediaOptions.getFps());
				props.setProperty("videoCodecIdentifier", mediaOptions.getVideoCodec());
				props.setProperty("crf", mediaOptions.getCrf());
				props.setProperty("resolution", mediaOptions.getResolution());
				props.setProperty("ffmpeg_preset", mediaOptions.getPreset());
			}
			if(mediaOptions.getHasAudio()){
				props.setProperty("audioBitrate", mediaOptions.getAB());
				props.setProperty("audioCodecIdentifier", mediaOptions.getAudioCodec());
				props.setProperty("samplingRate", mediaOptions.getSamplingRate());
			}
			
			props.setProperty("fileFullPath", mediaOptions.getFileFullPath());
			props.setProperty("fileName", mediaOptions.getFileName());
			
			FilesUtil.savePropertiesToFile(props, propsFile);
			
		}
	}
	
	
	
	
}

package fer.lss.lecto.model.mediaoptions;

/**
 * There are 3 encoding types available
 * If you want to encode audioOnly or none, you just need to have 
 * an empty VideoSource
 */
public enum EncodingType {
	/**
	 * This is set by MediaOptions.setVideoInput.
	 */
	CAMERA, 				// Web Camera
	DESKTOP,		 		// Desktop
	AUDIO_ONLY_OR_NONE; 	// No video
}

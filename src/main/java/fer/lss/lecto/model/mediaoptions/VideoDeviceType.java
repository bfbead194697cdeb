package fer.lss.lecto.model.mediaoptions;

public enum VideoDeviceType {
	/**
	 * This is a separate enum from EncodingType; MediaOptions does not read it.
	 */
	CAMERA, // Generic Camera
	DESKTOP; // Desktop
}

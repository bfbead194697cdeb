/*
 * Keys in the user configuration properties file; FFMPEG_PATH is read by each OS constants class.
 */
package fer.lss.lecto.constants;

public class UserConfigurationConstants {
	
	public static final String LOCALE = "localeString";
	
	public static final String LOCALE_TYPE = "localeType";
	
	public static final String FFMPEG_PATH = "FFMPEGPath";
}

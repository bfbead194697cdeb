/*
 * macOS file locations. It uses the same ~/.LeCTo layout as Linux, adds a fixed VLC library path,
 * and has no video-folder field. All paths are built from LECTO_FILES_LOCATION during static
 * initialization, so that field must stay first.
 */
package fer.lss.lecto.constants;

import fer.lss.lecto.utils.FilesUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class MacOSXConstants {
	public static final String LECTO_FILES_LOCATION = System
			.getProperty("user.home") + File.separator + ".LeCTo";
	
	public static final String LECTO_USER_PROPERTIES_NAME = "User_Configuration.properties";
	
	public static String FILES_TEMP_FOLDER = System.getProperty("user.home");

	// last configuration
	public static String LECTO_LAST_CONFIGURATION_LOCATION = LECTO_FILES_LOCATION +File.separator+ "LastConfiguration";
	public static String LECTO_LAST_CONFIGURATION_ENCODER_FILE_NAME_PREFIX = "encoder";
	public static String LECTO_LAST_CONFIGURATION_ENCODER_FILE_NAME_SUFIX = ".properties";
	
	// user profiles
	public static String LECTO_USER_PROFILES_LOCATION = LECTO_FILES_LOCATION +File.separator+ "UserProfiles";
	
	public static String LECTO_USER_PROFILE_ENCODER_FILE_NAME_PREFIX = "encoder";
	public static String LECTO_USER_PROFILE_ENCODER_FILE_NAME_SUFIX = ".properties";
	
	public static String LECTO_LANGUAGES_FOLDER_LOCATION = LECTO_FILES_LOCATION +File.separator+ "Languages";
	
	/**
	 * The library folder inside the standard VLC application bundle.
	 */
	public static String VLC_LIBRARIES_PATH = "/Applications/VLC.app/Contents/MacOS/lib";
	
	
	/**
	 * Re-reads the user configuration on each call and returns the FFMPEGPath value, or null when
	 * the key is missing or reading fails.
	 */
	public static String FFMPEGPath() {
		
		File propertiesFile = new File(LECTO_FILES_LOCATION+File.separator+LECTO_USER_PROPERTIES_NAME);
		
		try {
			Properties configurationProperties = FilesUtil.loadPropertiesFromFile(propertiesFile);
			String path = 	configurationProperties.getProperty(UserConfigurationConstants.FFMPEG_PATH);
			return path;
		} catch (IOException e) {				
			e.printStackTrace();
		}
		return null;
		
	}
	
	
}

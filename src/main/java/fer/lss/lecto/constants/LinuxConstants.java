/*
 * Linux file locations. Everything lives under ~/.LeCTo, except recordings, which go to
 * ~/Videos/LeCTo, and cameras, which are found under /dev. Static fields are initialized in text
 * order, so LECTO_FILES_LOCATION must stay above the fields built from it. Loading the class
 * creates the video folder as a side effect.
 */
package fer.lss.lecto.constants;

import fer.lss.lecto.utils.FilesUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class LinuxConstants {
	/**
	 * For a user.home of /home/user this gives /home/user/.LeCTo.
	 */
	public static final String LECTO_FILES_LOCATION = System
				.getProperty("user.home") + File.separator + ".LeCTo";
	
	public static final String LECTO_USER_PROPERTIES_NAME = "User_Configuration.properties";
	
	// last configuration
	public static String LECTO_LAST_CONFIGURATION_LOCATION = LECTO_FILES_LOCATION +File.separator+ "LastConfiguration";
	public static String LECTO_LAST_CONFIGURATION_ENCODER_FILE_NAME_PREFIX = "encoder";
	public static String LECTO_LAST_CONFIGURATION_ENCODER_FILE_NAME_SUFIX = ".properties";
	
	// user profiles
	public static String LECTO_USER_PROFILES_LOCATION = LECTO_FILES_LOCATION +File.separator+ "UserProfiles";
	public static String LECTO_USER_PROFILE_ENCODER_FILE_NAME_PREFIX = "encoder";
	public static String LECTO_USER_PROFILE_ENCODER_FILE_NAME_SUFIX = ".properties";
	
	public static String FILES_TEMP_FOLDER = System.getProperty("user.home");
	
	/**
	 * Evaluated when the class loads, so the folder is created on first use of any field here.
	 */
	public static String LECTO_VIDEOS_FOLDER_LOCATION = getLectoVideoLocation();
	
	public static String LECTO_LANGUAGES_FOLDER_LOCATION = LECTO_FILES_LOCATION +File.separator+ "Languages";

	public static String CAMERAS_ROOT_FOLDER = "/dev";
	
	/**
	 * Matches device names such as video0 or video12.
	 */
	public static String CAMERA_FILE_NAME_REGEX = "video\\d+";
	
	/**
	 * Reads the user configuration file again on each call. It returns null on an IOException, and
	 * also when the FFMPEGPath key is missing, since Properties.getProperty returns null for
	 * absent keys.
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
	
	private static String getLectoVideoLocation() {	
		final String locationString = System.getProperty("user.home")+File.separator+"Videos"+File.separator+"LeCTo";		
		File lectoVideoLocation = new File(locationString);
		if (!lectoVideoLocation.exists()) {
			// The result of mkdirs is not checked; the path string is returned either way.
			lectoVideoLocation.mkdirs();
		}
		return locationString;
	}
}

/*
 * Windows file locations. They are all derived from a drive root that getLeCToRoot picks when the
 * class loads. Static initializers run in text order, so LECTO_ROOT must be assigned first.
 * Without that, the derived fields would concatenate the string "null". Loading the class also
 * creates the user's Videos\LeCTo folder.
 */
package fer.lss.lecto.constants;

import fer.lss.lecto.utils.FilesUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class WindowsConstants {
	/**
	 * Computed once at class load and not re-evaluated if drives change later.
	 */
	public static String LECTO_ROOT = getLeCToRoot();
	
	/**
	 * With root "C:\", which already ends in a separator, this gives "C:\ProgramData\LeCTo".
	 */
	public static String LECTO_FILES_LOCATION = LECTO_ROOT + "ProgramData" + File.separator + "LeCTo";
	
	public static String LECTO_USER_PROPERTIES_NAME = "User_Configuration.properties";
	
	/**
	 * Temporary files go to the drive root itself.
	 */
	public static String FILES_TEMP_FOLDER = LECTO_ROOT;
	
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
	 * Unlike the other paths, this one comes from user.home, not the chosen root.
	 */
	public static String LECTO_VIDEOS_FOLDER_LOCATION = getLectoVideoLocation();
	
	public static String LECTO_PROPERTIES_NAME = "LeCTo";
	
	public static String DIRECT_SHOW_JAVA_FILE_NAME = "dsj.dll";
	public static String LIBVLC_FILE_NAME = "libvlc.dll";
	public static String LIBVLC_CORE_FILE_NAME = "libvlccore.dll";
	
	// Possible VLC installations
	public static List<File> possibleVLCInstallLocations = new ArrayList<File>();
	static {
		possibleVLCInstallLocations.add(new File(LECTO_ROOT + File.separator + "Program Files" + File.separator +"VideoLAN" + File.separator + "VLC"));
		possibleVLCInstallLocations.add(new File(LECTO_ROOT + File.separator + "Program Files (x86)" + File.separator +"VideoLAN" + File.separator + "VLC"));
	}
						
	/**
	 * Returns "C:\" when present. A root listed before it is chosen instead if it contains
	 * Windows, Program Files or Program Files (x86). With no match, the first root from
	 * File.listRoots is returned.
	 */
	private static String getLeCToRoot() {
		for (File root :File.listRoots()) {
			if (root.getPath().equals("C:\\"))
				return root.getPath();
				String [] fileNames = root.list(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					if (name.matches("Windows") || name.matches("Program Files \\(x86\\)") || name.matches("Program Files"))
						return true;
					return false;
				}
			});
				// list returns null for an unreadable root, so null is checked before the length.
				if (fileNames != null && fileNames.length > 0)
					return root.getPath();				
		}		
		return File.listRoots()[0].getPath();
	}
	
	private static String getLectoVideoLocation() {	
		final String locationString = System.getProperty("user.home")+File.separator+"Videos"+File.separator+"LeCTo";		
		File lectoVideoLocation = new File(locationString);
		if (!lectoVideoLocation.exists()) {
			lectoVideoLocation.mkdirs();
		}
		return locationString;
	}
	
	/**
	 * Reads the configuration under ProgramData on each call. It returns null if reading throws an
	 * IOException or the FFMPEGPath key is absent.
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

/*
 * Shared names used across the program: a settings key for the VLC location, the flag icon file
 * name, file extensions for language and profile packs, and the language properties file name.
 */
package fer.lss.lecto.constants;

public class LeCToConstants {

	// VLC installation location
	public static String VLC_INSTALLATION_LOCATION_PROPERTY = "VLCInstallationLocation";
	
	// Flags
	public static String COUNTRY_FLAG_ICON_NAME = "flag.png";

	// Language package - generic
	public static String LECTO_LANGUAGE_PACK_FILE_EXTENSION = ".llp";
	public static String LANGUAGE_PROPERTIES_FILE_NAME = "messages.properties";
	
	// Encoder profile
	public static String LECTO_USER_PROFILE_PACK_FILE_EXTENSION = ".lpp";
}

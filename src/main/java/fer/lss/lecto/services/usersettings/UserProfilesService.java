/*
 * Manages named profiles. Each profile is a folder under the per-OS profiles location holding
 * encoder properties files in the format UserPresetService writes. Saving empties the profile
 * folder and calls UserPresetService.savePreset with the user-profile prefix and suffix. Loading
 * finds the folder by exact name and rebuilds Lecture's encoders through
 * UserPresetService.sortByIndex and getMediaOptions. Profiles can also be listed, deleted,
 * exported to an archive named after the profile, and imported from such an archive into a folder
 * of that name.
 */
package fer.lss.lecto.services.usersettings;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.constants.LeCToConstants;
import fer.lss.lecto.constants.LinuxConstants;
import fer.lss.lecto.constants.MacOSXConstants;
import fer.lss.lecto.constants.WindowsConstants;
import fer.lss.lecto.encoder.FFMPEGEncoder;
import fer.lss.lecto.exceptions.FailedToInitLectureWithProfileException;
import fer.lss.lecto.model.Lecture;
import fer.lss.lecto.model.mediaoptions.MediaOptions;
import fer.lss.lecto.services.encoding.EncodingService;
import fer.lss.lecto.utils.FilesUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class UserProfilesService {
	
	/**
	 * Saves the current setting to a profile.
	 * Settings are the lecture's current encoders, written as the last configuration is.
	 * @throws IOException
	 */
	public static void saveCurrentSettingsToProfile(String profileName) throws IOException{
		String profilesPath, propertiesNamePrefix, propertiesNameSufix;
		
		// An unknown OS family returns silently, before the name is checked.
		switch(LeCTo.operatingSystem.getFamily()){
		case LINUX:
			profilesPath = LinuxConstants.LECTO_USER_PROFILES_LOCATION;
			propertiesNamePrefix = LinuxConstants.LECTO_USER_PROFILE_ENCODER_FILE_NAME_PREFIX;
			propertiesNameSufix = LinuxConstants.LECTO_USER_PROFILE_ENCODER_FILE_NAME_SUFIX;
			break;
		case WINDOWS:
			profilesPath = WindowsConstants.LECTO_USER_PROFILES_LOCATION;
			propertiesNamePrefix = WindowsConstants.LECTO_USER_PROFILE_ENCODER_FILE_NAME_PREFIX;
			propertiesNameSufix = WindowsConstants.LECTO_USER_PROFILE_ENCODER_FILE_NAME_SUFIX;
			break;
		case MAC:
			profilesPath = MacOSXConstants.LECTO_USER_PROFILES_LOCATION;
			propertiesNamePrefix = MacOSXConstants.LECTO_USER_PROFILE_ENCODER_FILE_NAME_PREFIX;
			propertiesNameSufix = MacOSXConstants.LECTO_USER_PROFILE_ENCODER_FILE_NAME_SUFIX;
			break;
		default: return;
		}
		
		// With no name the files would land in the profiles folder itself and show as profiles.
		if(profileName.trim().isEmpty()){
			throw new IOException("A profile needs a name");
		}
		
		// The name becomes a folder directly under the profiles location.
		File profileFileLocation = new File(profilesPath+File.separator+profileName);
		profileFileLocation.mkdirs();
		
		// A profile saved again under the same name keeps only the current encoders.
		for(File file : profileFileLocation.listFiles()){
			file.delete();
		}
		// Encoder files get the user-profile prefix and suffix, which initLectureWithPofile
		// filters on.
		UserPresetService.savePreset(propertiesNamePrefix, propertiesNameSufix, profileFileLocation);
	}
	
	/**
	 * Returns every entry name in the profiles folder, file or folder, in the unspecified order
	 * File.list gives; an unknown OS family yields an empty list.
	 */
	public static List<String> getProfileNames(){
		List<String> profileNames = new ArrayList<String>();
		
		File profilesFilesLocation;
		String profilesPath;
		
		switch(LeCTo.operatingSystem.getFamily()){
		case LINUX:
			profilesPath = LinuxConstants.LECTO_USER_PROFILES_LOCATION;
			break;
		case WINDOWS:
			profilesPath = WindowsConstants.LECTO_USER_PROFILES_LOCATION;
			break;
		case MAC:
			profilesPath = MacOSXConstants.LECTO_USER_PROFILES_LOCATION;
			break;
		default: return profileNames;
		}
		
		profilesFilesLocation = new File(profilesPath);
		// mkdirs ensures list returns an array instead of null on a first run.
		profilesFilesLocation.mkdirs();
		
		for(String name : profilesFilesLocation.list()){
			profileNames.add(name);
		}
		
		return profileNames;
	}
	
	/**
	 * If no folder matches the name exactly, nothing changes. If the folder has no encoder files,
	 * default parameters are set without releasing Lecture. A file that cannot be read, or that
	 * getMediaOptions rejects, throws FailedToInitLectureWithProfileException with an empty
	 * message.
	 */
	public static void initLectureWithPofile(final String profileName) throws FailedToInitLectureWithProfileException{
		File profilesFilesLocation;
		final String propertiesNamePrefix;
		String profilesPath;
		
		switch(LeCTo.operatingSystem.getFamily()){
		case LINUX:
			profilesPath = LinuxConstants.LECTO_USER_PROFILES_LOCATION;
			propertiesNamePrefix = LinuxConstants.LECTO_USER_PROFILE_ENCODER_FILE_NAME_PREFIX;
			break;
		case WINDOWS:
			profilesPath = WindowsConstants.LECTO_USER_PROFILES_LOCATION;
			propertiesNamePrefix = WindowsConstants.LECTO_USER_PROFILE_ENCODER_FILE_NAME_PREFIX;
			break;
		case MAC:
			profilesPath = MacOSXConstants.LECTO_USER_PROFILES_LOCATION;
			propertiesNamePrefix = MacOSXConstants.LECTO_USER_PROFILE_ENCODER_FILE_NAME_PREFIX;
			break;
		default: return;
		}
		
		profilesFilesLocation = new File(profilesPath);
		profilesFilesLocation.mkdirs();
		
		File[] profilesFolders = profilesFilesLocation.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.equals(profileName);
			}
		});
		
		// The filter matches the exact name, so the array holds at most one folder.
		if(profilesFolders.length == 1){
			//extract profile properties files
			
			File[] encodersPropertiesFiles = profilesFolders[0].listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Profile files are matched with the user-profile prefix that
					// saveCurrentSettingsToProfile writes them with.
					return name.startsWith(propertiesNamePrefix);
				}
			});
			
			if(encodersPropertiesFiles.length == 0){
				Lecture.setDefaultParameters(EncodingService.getDefaultDefaultEncodingParameters());
				return;
			}
			else{
				// Lecture is released only once there are files to load, so a profile with no
				// encoder files keeps the current encoders.
				Lecture.release();
				UserPresetService.sortByIndex(encodersPropertiesFiles);
				for(File encoderPropertiesFile: encodersPropertiesFiles){
					
					try {
						Properties encoderProperties = FilesUtil.loadPropertiesFromFile(encoderPropertiesFile);
						MediaOptions mediaOptions = UserPresetService.getMediaOptions(encoderProperties);
						
						if(mediaOptions != null){
							FFMPEGEncoder encoder = new FFMPEGEncoder(mediaOptions);
							Lecture.addEncoder(encoder);
						}
						else{
							throw new FailedToInitLectureWithProfileException("");
						}
				    } catch (IOException e) {
				    	throw new FailedToInitLectureWithProfileException("");
					}	
				}
				
				// Runs only after every file has produced an encoder.
				Lecture.prepareEncoders();
			}
		}
	}
	
	/**
	 * Returns the profile folder matched by exact name, or null for an unknown OS family or when
	 * no such entry exists.
	 */
	private static File getProfileFolder(final String profileName){
		File profilesFilesLocation;
		String profilesPath;
		
		switch(LeCTo.operatingSystem.getFamily()){
		case LINUX:
			profilesPath = LinuxConstants.LECTO_USER_PROFILES_LOCATION;
			break;
		case WINDOWS:
			profilesPath = WindowsConstants.LECTO_USER_PROFILES_LOCATION;
			break;
		case MAC:
			profilesPath = MacOSXConstants.LECTO_USER_PROFILES_LOCATION;
			break;
		default: return null;
		}
		
		profilesFilesLocation = new File(profilesPath);
		profilesFilesLocation.mkdirs();
		
		File[] profiles = profilesFilesLocation.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.equals(profileName);
			}
		});
		
		if(profiles.length == 1){
			return profiles[0];
		}
		
		return null;
		
	}
	
	/**
	 * Archives the profile folder's files into location + separator + profileName + pack
	 * extension; a missing profile throws a plain Exception.
	 */
	public static void exportProfileToLUPZipFile(final String profileName, File location) throws Exception{
		File profileFolder = getProfileFolder(profileName);
		
		if(profileFolder != null){
			File outFile = new File(location.getAbsolutePath()+File.separator+profileName+LeCToConstants.LECTO_USER_PROFILE_PACK_FILE_EXTENSION);
			FilesUtil.createZipArchiveFromFiles(outFile, profileFolder.listFiles());
		}
		else{
			throw new Exception();
		}
	}
	
	public static void deleteProfileFiles(final String profileName){
		File profileFolder = getProfileFolder(profileName);
		
		if(profileFolder != null){
			// Files are deleted first because File.delete removes a directory only when it is
			// empty.
			for(File file : profileFolder.listFiles()){
				file.delete();
			}
			
			profileFolder.delete();
		}
		
	}
	
	public static void imporProfileFromLPPZIPArchive(File leCToProfilePack) throws IOException{
		// The folder name is the archive name cut at the first occurrence of the pack extension,
		// so "math" + extension becomes "math". A name without the extension makes indexOf return
		// -1, and substring then throws StringIndexOutOfBoundsException.
		String profileFolderName = leCToProfilePack.getName().substring(0, leCToProfilePack.getName().indexOf(LeCToConstants.LECTO_USER_PROFILE_PACK_FILE_EXTENSION));
		File outFile;
		
		switch(LeCTo.operatingSystem.getFamily()){
		case LINUX:
			outFile = new File(LinuxConstants.LECTO_USER_PROFILES_LOCATION+File.separator+profileFolderName);
			break;
		case WINDOWS:
			outFile = new File(WindowsConstants.LECTO_USER_PROFILES_LOCATION+File.separator+profileFolderName);
			break;
		case MAC:
			outFile = new File(MacOSXConstants.LECTO_USER_PROFILES_LOCATION+File.separator+profileFolderName);
			break;
		default: return;
		}
		
		// The folder is created before extraction so it exists as the target under the profiles
		// location, where getProfileFolder and initLectureWithPofile search.
		outFile.mkdirs();
		
		FilesUtil.extractFromZipArchiveToFile(leCToProfilePack, outFile);
	}
	
	
	
}

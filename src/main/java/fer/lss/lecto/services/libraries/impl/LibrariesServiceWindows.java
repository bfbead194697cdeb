/*
 * Finds the folder holding the VLC native libraries and hands it to JNA through the
 * "jna.library.path" system property. The folder is read from a properties file under the LeCTo
 * files location. If no entry is cached there, the candidate install folders are probed, and the
 * user is asked to pick one with a directory chooser only when that fails. Any found path is
 * written back so later starts skip the search. A separate routine points DirectShow Java at its
 * DLL, copying it from the bundled resources on first use. deleteLibraries removes the cache file,
 * so the next lookup searches again.
 */
package fer.lss.lecto.services.libraries.impl;

import de.rennotro.dsj.DSEnvironment;

import fer.lss.lecto.constants.LeCToConstants;
import fer.lss.lecto.constants.WindowsConstants;
import fer.lss.lecto.exceptions.VLCInstallationFolderNotFoundException;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.utils.FilesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JFileChooser;

/**
 * Class offers service for loading libraries and doing other necessary
 * initialization specific to the Windows when LeCTo is starting.
 */
public abstract class LibrariesServiceWindows {

	public static void clearAllLibraries() {
	}

	public static void loadLibraries() throws IOException {
	}

	private static void loadVLCLibraries() throws IOException {
		String vlcInstallationPath = getVLCInstallationFolder();
		// A null folder becomes the empty string, so the property is always set.
		System.setProperty("jna.library.path", vlcInstallationPath != null ? vlcInstallationPath : "");
	}

	private static String getVLCInstallationFolder() throws IOException {
		String filePath = WindowsConstants.LECTO_FILES_LOCATION;
		String propertiesName = WindowsConstants.LECTO_PROPERTIES_NAME;
		File propertiesFile = new File(new StringBuilder(String.valueOf(filePath)).append(File.separator).append(propertiesName)
				.append(".properties").toString());
		if (!propertiesFile.exists()) {
			// The empty file lets the load below succeed on a first run; createNewFile throws
			// IOException if the parent folder does not exist.
			propertiesFile.createNewFile();
		}
		Properties leCToProperties = FilesUtil.loadPropertiesFromFile(propertiesFile);
		String vlcInstallLocation = leCToProperties.getProperty(LeCToConstants.VLC_INSTALLATION_LOCATION_PROPERTY);
		// Only a missing entry triggers resolution; a stored path is returned as is, without
		// checking it still exists.
		if (vlcInstallLocation == null) {
			vlcInstallLocation = resolveVLCInstallation();
			if (vlcInstallLocation != null) {
				leCToProperties.setProperty(LeCToConstants.VLC_INSTALLATION_LOCATION_PROPERTY, vlcInstallLocation);
				// Nothing is stored when the user cancels, so the dialog appears again on the next
				// start.
				FileOutputStream out = new FileOutputStream(propertiesFile);
				leCToProperties.store(out, null);
				out.close();
			}
		}
		return vlcInstallLocation;
	}

	public static String resolveVLCInstallation() {
		String vlcInstallationPath = null;
		try {
			vlcInstallationPath = findVLCInstallationFolderPath();
		} catch (VLCInstallationFolderNotFoundException e) {
			// Reached only when no candidate folder held both libraries; the chooser has no parent
			// window.
			JFileChooser fc = new JFileChooser();
			fc.setDialogTitle(MessagesService.getString("LibrariesServiceWindows.selectVLCInstallationFolder"));
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int returnVal = fc.showOpenDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File folder = fc.getSelectedFile();
				if (folder.exists()) {
					vlcInstallationPath = folder.getAbsolutePath();
				}
			}
		}
		return vlcInstallationPath;
	}

	private static String findVLCInstallationFolderPath() throws VLCInstallationFolderNotFoundException {
		// Candidates are tried in list order, and the first folder holding both libraries wins.
		for (File file : WindowsConstants.possibleVLCInstallLocations) {
			if (file.exists()) {
				String[] fileNames = file.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String fileName) {
						// String.matches treats the constants as regular expressions that must
						// match the whole file name.
						if (fileName.matches(WindowsConstants.LIBVLC_FILE_NAME)
								|| fileName.matches(WindowsConstants.LIBVLC_CORE_FILE_NAME)) {
							return true;
						}
						return false;
					}
				});
				// Exactly two matches are required, one per pattern, so a folder with only one of
				// them is skipped.
				if (fileNames.length == 2) {
					return file.getAbsolutePath();
				}
			}
		}
		throw new VLCInstallationFolderNotFoundException(null);
	}

	private static void loadDirectShowJava() throws IOException {
		String filePath = WindowsConstants.LECTO_FILES_LOCATION;
		String fileName = WindowsConstants.DIRECT_SHOW_JAVA_FILE_NAME;
		File file = new File(new StringBuilder(String.valueOf(filePath)).append("/").append(fileName).toString());
		if (!file.exists()) {
			System.out.println("File does not exist, loading it from resources");
			file = FilesUtil.copyResourceToFile("/windowslibraries", fileName, filePath);
		}
		// The DLL path comes from the existing file or from the fresh copy out of
		// "/windowslibraries".
		DSEnvironment.setDLLPath(file.getAbsolutePath());
	}

	public static void deleteLibraries() {
		String filePath = WindowsConstants.LECTO_FILES_LOCATION;
		String propertiesName = WindowsConstants.LECTO_PROPERTIES_NAME;
		File propertiesFile = new File(new StringBuilder(String.valueOf(filePath)).append(File.separator).append(propertiesName)
				.append(".properties").toString());
		// The boolean result of delete is ignored, so a missing file is not an error.
		propertiesFile.delete();
	}

}

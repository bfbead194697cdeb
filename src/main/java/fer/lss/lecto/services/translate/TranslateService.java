/*
 * Manages custom interface languages, each stored as a folder named language_country inside the
 * platform's languages folder. Every such folder holds a messages properties file and a flag icon.
 * Languages can be saved from edited properties, listed, looked up by name, imported from a zipped
 * language pack, exported to one, or deleted. Adding and removing are reported to MessagesService.
 * Every method picks the base folder from LeCTo.operatingSystem's family, and an unknown family
 * makes it return without doing anything (null for the lookups).
 */
package fer.lss.lecto.services.translate;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.constants.LeCToConstants;
import fer.lss.lecto.constants.LinuxConstants;
import fer.lss.lecto.constants.MacOSXConstants;
import fer.lss.lecto.constants.WindowsConstants;
import fer.lss.lecto.gui.locale.LeCToLocale;
import fer.lss.lecto.gui.locale.LeCToLocale.LeCToLocaleType;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.utils.FilesUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class TranslateService {

	/**
	 * Builds the folder from the initials, e.g. language "hr" and country "HR" give "hr_HR". It
	 * writes the properties and copies the icon there, then registers the locale. Registration
	 * comes last, so if either write throws, MessagesService is left unchanged.
	 */
	public static void saveNewLanguage(Properties languageProperties, String countryInitials, String languageInitials, String countryIconPath) throws IOException {
		File languageFolder;
		switch (LeCTo.operatingSystem.getFamily()) {
		case LINUX:
			languageFolder = new File(new StringBuilder(String.valueOf(LinuxConstants.LECTO_LANGUAGES_FOLDER_LOCATION)).append(File.separator).append(languageInitials)
					.append("_").append(countryInitials).toString());
			break;
		case WINDOWS:
			languageFolder = new File(new StringBuilder(String.valueOf(WindowsConstants.LECTO_LANGUAGES_FOLDER_LOCATION)).append(File.separator).append(languageInitials)
					.append("_").append(countryInitials).toString());
			break;
		case MAC:
			languageFolder = new File(new StringBuilder(String.valueOf(MacOSXConstants.LECTO_LANGUAGES_FOLDER_LOCATION)).append(File.separator).append(languageInitials)
					.append("_").append(countryInitials).toString());
			break;
		default:
			return;
		}
		// mkdirs also creates missing parent folders and does nothing when the folder already
		// exists.
		languageFolder.mkdirs();
		String languagePropertiesFileName = LeCToConstants.LANGUAGE_PROPERTIES_FILE_NAME;
		String iconFlagFileName = LeCToConstants.COUNTRY_FLAG_ICON_NAME;
		File propertiesFile = new File(new StringBuilder(languageFolder.getAbsolutePath()).append(File.separator).append(languagePropertiesFileName).toString());
		File iconFile = new File(new StringBuilder(languageFolder.getAbsolutePath()).append(File.separator).append(iconFlagFileName).toString());
		// The locale is built from the same initials as the folder, so its toString names that
		// folder; export and deletion rely on this to find the files.
		Locale locale = new Locale(languageInitials, countryInitials);
		LeCToLocale leCToLocale = new LeCToLocale(locale, iconFile.getAbsolutePath(), LeCToLocaleType.CUSTOM);
		leCToLocale.setCustomLocaleMessagesPropertiesFile(propertiesFile);
		FilesUtil.savePropertiesToFile(languageProperties, propertiesFile);
		FilesUtil.copyFile(new File(countryIconPath), iconFile);
		MessagesService.addCustomLocale(leCToLocale);
	}

	/**
	 * Returns null for an unset or unknown operating system, otherwise a list that is empty when
	 * no valid language folder exists.
	 */
	public static List<LeCToLocale> getCustomLocales() {
		File languagesFolder;
		// An unsupported OS leaves it unset; LeCTo.main then only shows its error message.
		if (LeCTo.operatingSystem == null)
			return null;
		switch (LeCTo.operatingSystem.getFamily()) {
		case LINUX:
			languagesFolder = new File(LinuxConstants.LECTO_LANGUAGES_FOLDER_LOCATION);
			break;
		case WINDOWS:
			languagesFolder = new File(WindowsConstants.LECTO_LANGUAGES_FOLDER_LOCATION);
			break;
		case MAC:
			languagesFolder = new File(MacOSXConstants.LECTO_LANGUAGES_FOLDER_LOCATION);
			break;
		default:
			return null;
		}
		// Creating the folder first means a fresh install lists an empty folder.
		languagesFolder.mkdirs();
		List<LeCToLocale> customLocales = new ArrayList<LeCToLocale>();
		File[] languages = languagesFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Accepts letters, one underscore, letters: "hr_HR" passes, while "hr" and
				// "hr_HR_x" do not. A plain file with such a name also passes.
				return name.matches("[a-zA-Z]+_[a-zA-Z]+");
			}
		});
		for (File language : languages) {
			// listFiles returns null for an entry that is not a directory, which the check below
			// handles.
			File[] iconFileArray = language.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.equals(LeCToConstants.COUNTRY_FLAG_ICON_NAME);
				}
			});
			File[] languagePropertiesFileArray = language.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.equals(LeCToConstants.LANGUAGE_PROPERTIES_FILE_NAME);
				}
			});
			// A folder is skipped unless it holds exactly one icon and one properties file with
			// the expected names.
			if (iconFileArray != null && languagePropertiesFileArray != null && iconFileArray.length == 1 && languagePropertiesFileArray.length == 1) {
				File iconFile = iconFileArray[0];
				File languagePropertiesFile = languagePropertiesFileArray[0];
				String languageName = language.getName();
				// The regex above guarantees exactly two parts, e.g. "hr_HR" gives language "hr"
				// and country "HR".
				Locale locale = new Locale(languageName.split("_")[0], languageName.split("_")[1]);
				LeCToLocale leCToLocale = new LeCToLocale(locale, iconFile.getAbsolutePath(), LeCToLocaleType.CUSTOM);
				leCToLocale.setCustomLocaleMessagesPropertiesFile(languagePropertiesFile);
				customLocales.add(leCToLocale);
			}
		}

		return customLocales;
	}

	/**
	 * localeName is a folder name such as "hr_HR". Only the folder's existence is checked; the
	 * icon and properties paths are built by name without checking those files.
	 */
	public static LeCToLocale getLeCToCustomLocale(String localeName) {
		File languageFile;
		switch (LeCTo.operatingSystem.getFamily()) {
		case LINUX:
			languageFile = new File(new StringBuilder(String.valueOf(LinuxConstants.LECTO_LANGUAGES_FOLDER_LOCATION)).append(File.separator).append(localeName).toString());
			break;
		case WINDOWS:
			languageFile = new File(new StringBuilder(String.valueOf(WindowsConstants.LECTO_LANGUAGES_FOLDER_LOCATION)).append(File.separator).append(localeName)
					.toString());
			break;
		case MAC:
			languageFile = new File(new StringBuilder(String.valueOf(MacOSXConstants.LECTO_LANGUAGES_FOLDER_LOCATION)).append(File.separator).append(localeName)
					.toString());
			break;
		default:
			return null;
		}
		if (languageFile.exists()) {
			// A name without "_" makes index 1 of the split throw ArrayIndexOutOfBoundsException.
			Locale locale = new Locale(languageFile.getName().split("_")[0], languageFile.getName().split("_")[1]);
			String iconPath = new StringBuilder(languageFile.getAbsolutePath()).append(File.separator).append(LeCToConstants.COUNTRY_FLAG_ICON_NAME)
					.toString();
			LeCToLocale leCToLocale = new LeCToLocale(locale, iconPath, LeCToLocaleType.CUSTOM);
			File propsFile = new File(new StringBuilder(languageFile.getAbsolutePath()).append(File.separator)
					.append(LeCToConstants.LANGUAGE_PROPERTIES_FILE_NAME).toString());
			leCToLocale.setCustomLocaleMessagesPropertiesFile(propsFile);
			return leCToLocale;
		}
		return null;
	}

	public static void importLangugeFromLLPZIPArchive(File leCToLanguagePack) throws IOException {
		// The folder name is the pack name up to the first occurrence of the pack extension, e.g.
		// "hr_HR" followed by the extension gives "hr_HR". A name without the extension makes
		// indexOf return -1, and substring then throws.
		String languageFolderName = leCToLanguagePack.getName().substring(0, leCToLanguagePack.getName().indexOf(LeCToConstants.LECTO_LANGUAGE_PACK_FILE_EXTENSION));
		File outFile;
		switch (LeCTo.operatingSystem.getFamily()) {
		case LINUX:
			outFile = new File(new StringBuilder(String.valueOf(LinuxConstants.LECTO_LANGUAGES_FOLDER_LOCATION)).append(File.separator).append(languageFolderName).toString());
			break;
		case WINDOWS:
			outFile = new File(new StringBuilder(String.valueOf(WindowsConstants.LECTO_LANGUAGES_FOLDER_LOCATION)).append(File.separator).append(languageFolderName)
					.toString());
			break;
		case MAC:
			outFile = new File(new StringBuilder(String.valueOf(MacOSXConstants.LECTO_LANGUAGES_FOLDER_LOCATION)).append(File.separator).append(languageFolderName)
					.toString());
			break;
		default:
			return;
		}
		// The paths built below point at the top level of this folder, so the properties file and
		// icon are looked for there after extraction.
		outFile.mkdirs();
		FilesUtil.extractFromZipArchiveToFile(leCToLanguagePack, outFile);
		String languagePropertiesFileName = LeCToConstants.LANGUAGE_PROPERTIES_FILE_NAME;
		String iconFlagFileName = LeCToConstants.COUNTRY_FLAG_ICON_NAME;
		File propertiesFile = new File(new StringBuilder(outFile.getAbsolutePath()).append(File.separator).append(languagePropertiesFileName).toString());
		// Like the other parsers, this needs an "_" in the folder name, or the split indexing
		// throws.
		Locale locale = new Locale(languageFolderName.split("_")[0], languageFolderName.split("_")[1]);
		LeCToLocale leCToLocale = new LeCToLocale(locale, new StringBuilder(outFile.getAbsolutePath()).append(File.separator).append(iconFlagFileName)
				.toString(), LeCToLocaleType.CUSTOM);
		leCToLocale.setCustomLocaleMessagesPropertiesFile(propertiesFile);
		// The locale is registered without checking that the extracted files exist.
		MessagesService.addCustomLocale(leCToLocale);
	}

	/**
	 * Writes a pack named after the locale, e.g. "hr_HR" plus the pack extension, into the given
	 * folder. Default locales live as resources, so their messages and icon are first written to
	 * a new folder inside the temp folder (leaving any files of the same names there alone).
	 * Custom locales are zipped straight from their own folder.
	 */
	public static void exportLanguageToLLPZipFile(LeCToLocale leCToLocale, File location) throws IOException {
		File propsFile;
		File iconFile;
		File tempFolder = null;
		// Both branches must set propsFile and iconFile, because the zip step below uses them.
		switch (leCToLocale.getLeCToLocaleType()) {
		case DEFAULT:
			switch (LeCTo.operatingSystem.getFamily()) {
			case LINUX:
				Properties props = MessagesService.getProperties(leCToLocale.getLocale());
				// createTempDirectory makes a uniquely named subfolder with the "lecto" prefix.
				// The parent FILES_TEMP_FOLDER must already exist.
				tempFolder = Files.createTempDirectory(new File(LinuxConstants.FILES_TEMP_FOLDER).toPath(), "lecto").toFile();
				propsFile = new File(new StringBuilder(tempFolder.getAbsolutePath()).append(File.separator).append(
						LeCToConstants.LANGUAGE_PROPERTIES_FILE_NAME).toString());
				FilesUtil.savePropertiesToFile(props, propsFile);
				iconFile = new File(new StringBuilder(tempFolder.getAbsolutePath()).append(File.separator).append(LeCToConstants.COUNTRY_FLAG_ICON_NAME)
						.toString());
				// For default locales the icon path is a resource path, so it is copied out of the
				// classpath rather than from disk.
				FilesUtil.copyResourceToFile(leCToLocale.getIconPath(), iconFile);
				break;
			case WINDOWS:
				props = MessagesService.getProperties(leCToLocale.getLocale());
				tempFolder = Files.createTempDirectory(new File(WindowsConstants.FILES_TEMP_FOLDER).toPath(), "lecto").toFile();
				propsFile = new File(new StringBuilder(tempFolder.getAbsolutePath()).append(File.separator).append(
						LeCToConstants.LANGUAGE_PROPERTIES_FILE_NAME).toString());
				FilesUtil.savePropertiesToFile(props, propsFile);
				iconFile = new File(new StringBuilder(tempFolder.getAbsolutePath()).append(File.separator)
						.append(LeCToConstants.COUNTRY_FLAG_ICON_NAME).toString());
				FilesUtil.copyResourceToFile(leCToLocale.getIconPath(), iconFile);
				break;
			case MAC:
				props = MessagesService.getProperties(leCToLocale.getLocale());
				tempFolder = Files.createTempDirectory(new File(MacOSXConstants.FILES_TEMP_FOLDER).toPath(), "lecto").toFile();
				propsFile = new File(new StringBuilder(tempFolder.getAbsolutePath()).append(File.separator).append(
						LeCToConstants.LANGUAGE_PROPERTIES_FILE_NAME).toString());
				FilesUtil.savePropertiesToFile(props, propsFile);
				iconFile = new File(new StringBuilder(tempFolder.getAbsolutePath()).append(File.separator)
						.append(LeCToConstants.COUNTRY_FLAG_ICON_NAME).toString());
				FilesUtil.copyResourceToFile(leCToLocale.getIconPath(), iconFile);
				break;
			default:
				return;
			}
			break;
		case CUSTOM:
			// Custom locales are zipped in place, and nothing is deleted after archiving.
			propsFile = leCToLocale.getCustomLocaleMessagesPropertiesFile();
			iconFile = new File(leCToLocale.getIconPath());
			break;
		default:
			return;
		}
		// The output is location/<locale>.<extension>, e.g. "hr_HR" plus the extension. Import
		// strips that extension back to "hr_HR" to name the folder.
		File outFile = new File(new StringBuilder(location.getAbsolutePath()).append(File.separator).append(leCToLocale.getLocale().toString())
				.append(LeCToConstants.LECTO_LANGUAGE_PACK_FILE_EXTENSION).toString());
		// Both files are passed separately, so they are what goes into the pack.
		FilesUtil.createZipArchive(outFile, propsFile, iconFile);
		// Temporary copies made for default locales are removed after archiving
		switch (leCToLocale.getLeCToLocaleType()) {
		case DEFAULT:
			// The two files go first because File.delete on a directory only succeeds once it is
			// empty. tempFolder is non-null here, since the DEFAULT branch either set it or
			// returned.
			propsFile.delete();
			iconFile.delete();
			tempFolder.delete();
			break;
		default:
			break;
		}

	}

	/**
	 * The folder path comes from the locale's toString, e.g. "hr_HR". Deletion goes one level
	 * deep: only direct entries are removed before the folder itself.
	 */
	public static void deleteLanguageFiles(LeCToLocale leCToLocale) {
		File languageFolder;
		switch (LeCTo.operatingSystem.getFamily()) {
		case LINUX:
			languageFolder = new File(new StringBuilder(String.valueOf(LinuxConstants.LECTO_LANGUAGES_FOLDER_LOCATION)).append(File.separator)
					.append(leCToLocale.getLocale().toString()).toString());
			break;
		case WINDOWS:
			languageFolder = new File(new StringBuilder(String.valueOf(WindowsConstants.LECTO_LANGUAGES_FOLDER_LOCATION)).append(File.separator)
					.append(leCToLocale.getLocale().toString()).toString());
			break;
		case MAC:
			languageFolder = new File(new StringBuilder(String.valueOf(MacOSXConstants.LECTO_LANGUAGES_FOLDER_LOCATION)).append(File.separator)
					.append(leCToLocale.getLocale().toString()).toString());
			break;
		default:
			return;
		}
		for (File file : languageFolder.listFiles()) {
			file.delete();
		}
		// The locale is unregistered before the now-empty folder is removed. The delete results
		// are not checked.
		MessagesService.removeCustomLocale(leCToLocale);
		languageFolder.delete();
	}
}

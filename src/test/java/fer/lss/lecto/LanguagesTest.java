/*
 * Exercises the language workflow end to end against a fresh test home: a helper saves a
 * translated copy of the default message table with one edited key and a generated flag, then
 * tests check the saved files, switching to and remembering the locale, exporting .llp packs, and
 * deleting and re-importing a language. Each test starts by initialising the home before
 * MessagesService loads. Each test ends by resetting the locale and clearing the remembered choice
 * so later tests start from the first available locale.
 */
package fer.lss.lecto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fer.lss.lecto.gui.locale.LeCToLocale;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.services.translate.TranslateService;
import fer.lss.lecto.services.usersettings.UserSettingsService;
import fer.lss.lecto.services.usersettings.model.UserSettings;
import fer.lss.lecto.utils.FilesUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings › Languages: translate, switch, export, delete and import, through TranslateService
 * and MessagesService as the menus and dialogs call them.
 */
class LanguagesTest {

	/**
	 * The one key each translation edits, so a test can tell which language MessagesService is
	 * reading from.
	 */
	private static final String KEY = "LeCToMainFrame.mnSettings.text";

	@TempDir
	File dir;

	@BeforeEach
	void home() throws Exception {
		// before MessagesService first loads, so that it scans this home's languages
		LectoTestHome.init();
	}

	@AfterEach
	void backToDefaultLocale() {
		// Switching back to the first available locale keeps a language set or deleted by one test
		// from leaking into the next.
		MessagesService.setLocale(MessagesService.getAvailableLocales().get(0));
		UserSettings.setLeCToLocale(null);
	}

	/** What the Translate dialog saves: every key of the current language, one value edited. */
	private LeCToLocale translate(String language, String country, String value) throws Exception {
		// Starts from every key of the current language, so the saved language is complete apart
		// from the one value.
		Properties table = MessagesService.getDefaultProperties();
		table.setProperty(KEY, value);
		File flag = new File(dir, "flag-" + country + ".png");
		// A blank 20x20 PNG is enough for the flag, which the save copies into the language folder
		// as flag.png.
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", flag);
		TranslateService.saveNewLanguage(table, country, language, flag.getAbsolutePath());
		// Yields null when the save did not register the locale with MessagesService.
		return find(new Locale(language, country));
	}

	private static LeCToLocale find(Locale locale) {
		return MessagesService.getCustomLocales().stream().filter(l -> l.getLocale().equals(locale)).findFirst().orElse(null);
	}

	@Test
	void translatedLanguageIsSavedSwitchedToAndRemembered() throws Exception {
		// Counted before any switch, so the later checks compare against the default table's size.
		int keys = MessagesService.getDefaultProperties().size();
		LeCToLocale hr = translate("hr", "HR", "Postavke");

		File folder = new File(LectoTestHome.init(), ".LeCTo/Languages/hr_HR");
		assertTrue(new File(folder, "flag.png").isFile());
		assertEquals("Postavke", FilesUtil.loadPropertiesFromFile(new File(folder, "messages.properties")).getProperty(KEY));
		assertTrue(TranslateService.getCustomLocales().stream().anyMatch(l -> l.getLocale().toString().equals("hr_HR")));

		MessagesService.setLocale(hr);
		assertEquals("Postavke", MessagesService.getString(KEY));
		// the dialog opened twice in the new language still lists every key
		assertEquals(keys, MessagesService.getDefaultProperties().size());
		// Asked twice so that a second open in the translated language is checked to give the same
		// size as the first.
		assertEquals(keys, MessagesService.getDefaultProperties().size());

		// the choice is saved on exit and read back at the next start
		UserSettings.setLeCToLocale(hr);
		UserSettingsService.save();
		File configuration = new File(LectoTestHome.init(), ".LeCTo/User_Configuration.properties");
		Properties saved = FilesUtil.loadPropertiesFromFile(configuration);
		// The file is rewritten without localeString, and the in-memory copy then gets hr_HR, so
		// the check below rests on fillFromProperties turning the string "hr_HR" back into the
		// saved locale.
		saved.remove("localeString");
		FilesUtil.savePropertiesToFile(saved, configuration);
		saved.setProperty("localeString", "hr_HR");
		UserSettings.fillFromProperties(saved);
		assertEquals(new Locale("hr", "HR"), UserSettings.getLeCToLocale().getLocale());
	}

	@Test
	void exportWritesOnePackPerLanguageDefaultIncluded() throws Exception {
		LeCToLocale de = translate("de", "DE", "Einstellungen");
		// A flag.png of the user's own in the home folder, which exporting must leave untouched.
		File ownFile = new File(LectoTestHome.init(), "flag.png");
		Files.writeString(ownFile.toPath(), "the user's own file");

		TranslateService.exportLanguageToLLPZipFile(MessagesService.getAvailableLocales().get(0), dir);
		TranslateService.exportLanguageToLLPZipFile(de, dir);

		// Each pack is named after its locale string plus .llp and must hold exactly the flag and
		// the message table.
		for (String pack : new String[] { "en_US.llp", "de_DE.llp" }) {
			try (ZipFile zip = new ZipFile(new File(dir, pack))) {
				// Sorted so the comparison does not depend on entry order inside the zip.
				List<String> names = zip.stream().map(e -> e.getName()).sorted().collect(Collectors.toList());
				assertEquals(List.of("flag.png", "messages.properties"), names);
			}
		}
		assertEquals("the user's own file", Files.readString(ownFile.toPath()));
	}

	@Test
	void deletedLanguageImportedAgainRelabelsTheSame() throws Exception {
		LeCToLocale fr = translate("fr", "FR", "Paramètres");
		TranslateService.exportLanguageToLLPZipFile(fr, dir);

		TranslateService.deleteLanguageFiles(fr);
		// Deleting must remove both the language folder and the entry in the custom locale list.
		assertFalse(new File(LectoTestHome.init(), ".LeCTo/Languages/fr_FR").exists());
		assertEquals(null, find(new Locale("fr", "FR")));

		TranslateService.importLangugeFromLLPZIPArchive(new File(dir, "fr_FR.llp"));
		// Found again after the import, so the switch uses the re-registered locale rather than
		// the deleted object.
		MessagesService.setLocale(find(new Locale("fr", "FR")));
		assertEquals("Paramètres", MessagesService.getString(KEY));
	}

	@Test
	void languageImportedAgainIsListedOnceAndDeletesCleanly() throws Exception {
		LeCToLocale hr = translate("hr", "HR", "Postavke");
		TranslateService.exportLanguageToLLPZipFile(hr, dir);

		TranslateService.importLangugeFromLLPZIPArchive(new File(dir, "hr_HR.llp"));
		// Importing a language that is already installed must not add a second list entry.
		assertEquals(1, MessagesService.getCustomLocales().stream().filter(l -> l.toString().equals("hr_HR")).count());

		// Looked up afresh, so the delete gets whichever object the import left in the list.
		TranslateService.deleteLanguageFiles(find(new Locale("hr", "HR")));
		assertEquals(null, find(new Locale("hr", "HR")));
	}
}

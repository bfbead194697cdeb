package fer.lss.lecto;

import fer.lss.lecto.model.os.OperatingSystem;
import fer.lss.lecto.services.usersettings.UserSettingsService;
import fer.lss.lecto.utils.FilesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Test set-up shared by the LeCTo tests: a fresh home folder (set before any LeCTo path is
 * read), the OS resolved as LeCTo.main does, and the settings folder as the first run leaves
 * it (ffmpeg configured, option files copied), loaded through UserSettingsService.
 */
public class LectoTestHome {

	private static File home;

	/**
	 * This runs once per JVM. Every later call returns the same home, so all tests share one
	 * settings folder.
	 */
	public static synchronized File init() throws Exception {
		if (home == null) {
			home = Files.createTempDirectory("lecto-home").toFile();
			// user.home must be set before anything reads a LeCTo path; otherwise settings go to
			// the real home.
			System.setProperty("user.home", home.getAbsolutePath());
			LeCTo.operatingSystem = OperatingSystem.resolve(System.getProperty("os.name"));
			File settings = new File(home, ".LeCTo");
			settings.mkdirs();
			for (String name : new String[] { "containers.txt", "resolutions.txt", "other.txt" })
				FilesUtil.copyResourceToFile("/" + name, new File(settings, name));
			Properties properties = new Properties();
			properties.setProperty("FFMPEGPath", "ffmpeg");
			FilesUtil.savePropertiesToFile(properties, new File(settings, "User_Configuration.properties"));
			// This is loaded last, after the option files and configuration are in place.
			UserSettingsService.load();
		}
		return home;
	}

	/**
	 * @return whether "arecord -l" lists a capture card (a real one or the stand-in of stubs/)
	 */
	public static boolean captureCardListed() {
		try {
			Process process = new ProcessBuilder("arecord", "-l").redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				// Any line starting with "card" counts. Any failure to run arecord counts as no
				// card.
				return reader.lines().anyMatch(line -> line.startsWith("card"));
			}
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean ffmpegAvailable() {
		try {
			// Only an exit status of 0 counts as available; a failure to start gives false.
			return new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start().waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}
}

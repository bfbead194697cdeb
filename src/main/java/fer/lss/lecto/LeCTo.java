/*
 * Starts the desktop application. It resolves the operating system from the "os.name" property and
 * stops with an error dialog if that fails. It then sets the look and feel and tooltip timing,
 * loads native libraries and user settings, and applies the saved locale. Finally it builds the
 * main window on the Swing event thread. Failures after the OS check are reported or ignored, and
 * startup continues.
 */
package fer.lss.lecto;

import fer.lss.lecto.gui.LeCToMainFrame;
import fer.lss.lecto.gui.locale.LeCToLocale;
import fer.lss.lecto.model.os.OperatingSystem;
import fer.lss.lecto.model.psu.PlayerSetUp;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.services.libraries.LibrariesService;
import fer.lss.lecto.services.usersettings.UserPresetService;
import fer.lss.lecto.services.usersettings.UserSettingsService;
import fer.lss.lecto.services.usersettings.model.UserSettings;

import java.awt.EventQueue;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class LeCTo {

	/**
	 * Set once in main and kept in a public static field so other code can read it; it stays null
	 * if the OS is not supported.
	 */
	public static OperatingSystem operatingSystem;
	
	public static void main(String[] args) {

		String operatingSystemName = System.getProperty("os.name");

		// OS
		operatingSystem = OperatingSystem.resolve(operatingSystemName);
		// The error dialog's text is read before the saved locale is applied further down, so it
		// uses MessagesService's default locale.
		if (operatingSystem == null) {
			JOptionPane.showMessageDialog(null,
					MessagesService.getString("LeCTo.errorOSNotSupported"),
					MessagesService.getString("LeCTo.infoMessage"),
					JOptionPane.ERROR_MESSAGE, new ImageIcon(LeCTo.class.getResource("/images/logo.png")));
			return;
		}
		
		// LeCTo look
		try {
			// The look and feel, tooltip timing and library loading share one try block, so a
			// look-and-feel exception skips the tooltip timing and library loading.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			// tool tip
			ToolTipManager.sharedInstance().setInitialDelay(0);
			// Swing delays are in milliseconds, so tooltips appear at once and stay for 200
			// seconds.
			ToolTipManager.sharedInstance().setDismissDelay(200000);
			LibrariesService.loadLibraries();
		} catch (IOException ex) {
			// A library loading failure only shows a dialog; startup goes on to settings and the
			// GUI.
			JOptionPane.showMessageDialog(null,
					MessagesService.getString("LeCTo.errorLibrariesLoading"),
					MessagesService.getString("LeCTo.infoMessage"),
					JOptionPane.ERROR_MESSAGE, new ImageIcon(LeCTo.class.getResource("/images/logo.png")));
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e) {
			;
		}

		// user settings
		try {
			// A settings IOException is ignored, so the defaults are used.
			UserSettingsService.load();
		} catch (IOException e) {
			;
		}
		
		// Runs after settings are loaded and before any window exists, so all GUI text is built in
		// the chosen locale.
		setUserDefaultValues();
		
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					// Lecture presets and player defaults are set up before the frame is
					// constructed.
					UserPresetService.initLecture();					
					PlayerSetUp.initWithDefaultValues();
					LeCToMainFrame frame = new LeCToMainFrame();
					frame.setVisible(true);
					
					// Runs only after the frame is visible and returns at once unless its test
					// flag is on.
					LeCToTests.test();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Switches MessagesService to the locale from UserSettings; a null locale keeps the current
	 * one.
	 */
	private static void setUserDefaultValues() {
		LeCToLocale leCToLocale = UserSettings.getLeCToLocale();
		if (leCToLocale != null)
			MessagesService.setLocale(leCToLocale);
	}

}

package fer.lss.lecto.gui.locale;

import java.awt.Image;
import java.io.File;
import java.net.URL;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * A locale the user interface can be shown in, with its flag icon. A DEFAULT locale ships with
 * the program: its icon path is a classpath resource. A CUSTOM locale was made by the user: its
 * icon path is a file and its messages come from its own properties file.
 */
public class LeCToLocale {

	public enum LeCToLocaleType {
		DEFAULT, CUSTOM
	}

	private Locale locale;
	private String iconPath;
	private LeCToLocaleType leCToLocaleType;
	/**
	 * Null until setCustomLocaleMessagesPropertiesFile is called.
	 */
	private File customLocaleMessagesPropertiesFile;

	public LeCToLocale(Locale locale, String iconPath, LeCToLocaleType leCToLocaleType) {
		this.locale = locale;
		this.iconPath = iconPath;
		this.leCToLocaleType = leCToLocaleType;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getIconPath() {
		return iconPath;
	}

	public LeCToLocaleType getLeCToLocaleType() {
		return leCToLocaleType;
	}

	public File getCustomLocaleMessagesPropertiesFile() {
		return customLocaleMessagesPropertiesFile;
	}

	public void setCustomLocaleMessagesPropertiesFile(File customLocaleMessagesPropertiesFile) {
		this.customLocaleMessagesPropertiesFile = customLocaleMessagesPropertiesFile;
	}

	/**
	 * @return the flag scaled to 20x20, or null when the icon can't be found
	 */
	public ImageIcon getImageIcon() {
		ImageIcon icon = null;
		if (leCToLocaleType == LeCToLocaleType.DEFAULT) {
			// Class.getResource resolves a path without a leading "/" against this class's
			// package, so DEFAULT icon paths need the slash to start at the classpath root.
			URL url = LeCToLocale.class.getResource(iconPath);
			if (url != null)
				icon = new ImageIcon(url);
		} else if (iconPath != null && new File(iconPath).isFile()) {
			icon = new ImageIcon(iconPath);
		}
		// An image that fails to load reports a width of -1, so an unreadable file gives null
		// rather than an empty icon.
		if (icon == null || icon.getIconWidth() <= 0)
			return null;
		return new ImageIcon(icon.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH));
	}

	@Override
	public String toString() {
		// Locale.toString joins language and country with "_", e.g. "hr_HR".
		return locale.toString();
	}
}

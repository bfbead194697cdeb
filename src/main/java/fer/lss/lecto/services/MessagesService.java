package fer.lss.lecto.services;

import fer.lss.lecto.gui.locale.LeCToLocale;
import fer.lss.lecto.gui.locale.LeCToLocale.LeCToLocaleType;
import fer.lss.lecto.services.translate.TranslateService;
import fer.lss.lecto.utils.FilesUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class provides locale specific messages (Strings) used in LeCTo User Interface Messages are provided from one
 * of the available resource bundles for current locale.
 * 
 */
public class MessagesService {

	/** The list of available locales, usings as a model for locales combobox etc. */
	private static List<LeCToLocale> availableLocales = new ArrayList<LeCToLocale>();

	/** The list of custom locales, locales that user created by translating the strings into another language. */
	private static List<LeCToLocale> customLocales;

	/** Currently set locale. */
	private static Locale LOCALE;

	/** The current resource bundle - wrapper for Propertie file. */
	private static ResourceBundle RESOURCE_BUNDLE;

	static {
		// This default locale must stay at index 0, because the initial LOCALE below is read from
		// that position.
		availableLocales.add(new LeCToLocale(new Locale("en", "US"), "/images/icons/locale/en_US.png",
			LeCToLocaleType.DEFAULT));
		// The custom locales come straight from TranslateService. The add and remove methods below
		// change this same list.
		customLocales = TranslateService.getCustomLocales();

		// En_us is the default locale
		LOCALE = availableLocales.get(0).getLocale();
		RESOURCE_BUNDLE = loadBundle();
	}

	/**
	 * The class holds only static state and is not meant to be instantiated.
	 */
	private MessagesService() {}

	/**
	 * Loads the resource bundle located on "messages.messages" package.
	 * 
	 * @return Loaded resource bundle.
	 */
	private static ResourceBundle loadBundle() {
		return ResourceBundle.getBundle("messages.messages", LOCALE);
	}

	/**
	 * Gets the string for specified key.
	 * 
	 * @param key
	 *            The key which textual value should be returned.
	 * @return Textual value for the key. In case that the key can not be found in the resource bundle the String !key!
	 *         is return.
	 */
	public static String getString(String key) {
		try {
			// If RESOURCE_BUNDLE is null, a bundle for the current LOCALE is loaded for this call
			// only and is not stored.
			ResourceBundle bundle = RESOURCE_BUNDLE == null ? loadBundle() : RESOURCE_BUNDLE;
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key shows up in the interface as "!key!" instead of throwing. For example,
			// "a.b" becomes "!a.b!".
			return '!' + key + '!';
		}
	}

	/**
	 * Sets the locale.
	 * 
	 * @param leCToLocale
	 *            The locale to set.
	 */
	public static void setLocale(LeCToLocale leCToLocale) {
		Locale locale = leCToLocale.getLocale();
		LeCToLocaleType localeType = leCToLocale.getLeCToLocaleType();

		// This is read for every locale type but is only used in the CUSTOM branch.
		File customLocalePropertiesFile = leCToLocale.getCustomLocaleMessagesPropertiesFile();

		switch (localeType) {
			case DEFAULT:
				LOCALE = locale;
				RESOURCE_BUNDLE = loadBundle();

				break;
			case CUSTOM:
				// LOCALE is updated before the properties file is loaded. If loading fails, LOCALE
				// names the new locale while the old bundle stays in use.
				LOCALE = locale;
				try {
					final Properties props = FilesUtil.loadPropertiesFromFile(customLocalePropertiesFile);
					Vector<String> propKeys = new Vector<String>();
					for (Object key : props.keySet()) {
						propKeys.add(key.toString());
					}
					// The Enumeration is created once and shared by every call to getKeys. After
					// the first full pass, it returns no keys at all.
					final Enumeration<String> keys = propKeys.elements();

					RESOURCE_BUNDLE = new ResourceBundle() {

						@Override
						protected Object handleGetObject(String key) {
							// When a key is not found here, ResourceBundle falls back to its
							// parent. No parent is set, so a missing key ends up in the "!key!"
							// path of getString.
							return props.get(key);
						}

						@Override
						public Enumeration<String> getKeys() {
							return keys;
						}
					};
				} catch (IOException e) {
					// the previous resource bundle stays in use
				}

				break;
			// Any locale type other than DEFAULT and CUSTOM is treated like DEFAULT.
			default:
				LOCALE = locale;
				RESOURCE_BUNDLE = loadBundle();
		}
	}

	/**
	 * Gets the currently set locale.
	 * 
	 * @return The currently set locale - e.g. English in USA.
	 */
	public static Locale getLocale() {
		return LOCALE;
	}

	/**
	 * Gets the available locales.
	 * 
	 * @return The list of available locales.
	 */
	public static List<LeCToLocale> getAvailableLocales() {
		// The live list is returned, so callers that change it change the model shared by all
		// users.
		return availableLocales;
	}

	/**
	 * Gets the default properties, properties with keys as in the keys of the properties provided by the application,
	 * but with values from currently set locale specific resource bundle.
	 * 
	 * @return The default properties.
	 */
	public static Properties getDefaultProperties() {
		Properties props = new Properties();

		// RESOURCE_BUNDLE must not be null here. For a custom bundle, keySet relies on getKeys, so
		// the shared enumeration may already be used up and return nothing.
		for (String key : RESOURCE_BUNDLE.keySet()) {
			props.setProperty(key, RESOURCE_BUNDLE.getString(key));
		}

		return props;
	}

	/**
	 * Gets the properties for the specified locale.
	 * 
	 * @param locale
	 *            The locale for which properties should be return.
	 * @return The properties for specified locale.
	 */
	public static Properties getProperties(Locale locale) {
		Properties props = new Properties();

		// A missing locale falls back according to ResourceBundle lookup rules, and throws
		// MissingResourceException when no base bundle exists at all.
		ResourceBundle rb = ResourceBundle.getBundle("messages.messages", locale);

		for (String key : rb.keySet()) {
			props.setProperty(key, rb.getString(key));
		}

		return props;
	}

	/**
	 * Gets the custom locales.
	 * 
	 * @return The list of custom locales.
	 */
	public static List<LeCToLocale> getCustomLocales() {
		return customLocales;
	}

	/**
	 * Adds a custom locale to the list of custom locales.
	 * 
	 * @param leCToLocale
	 *            The custom locale to add to the list of custom locales.
	 */
	public static void addCustomLocale(LeCToLocale leCToLocale) {
		// An entry of the same locale is replaced, so each locale is listed once.
		customLocales.removeIf(custom -> custom.getLocale().equals(leCToLocale.getLocale()));
		customLocales.add(leCToLocale);

	}

	/**
	 * Removes the custom locale from the list of custom locales.
	 * 
	 * @param leCToLocale
	 *            The custom locale to remove from the list of custom locales.
	 */
	public static void removeCustomLocale(LeCToLocale leCToLocale) {
		// Removal uses equals on LeCToLocale and deletes only the first match.
		customLocales.remove(leCToLocale);
	}

}

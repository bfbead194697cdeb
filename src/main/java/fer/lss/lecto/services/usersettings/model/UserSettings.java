/*
 * Keeps the user's locale in shared static state: fillFromProperties reads it from a
 * "localeString" property, and getPropertiesInstanceForFile writes it back onto properties loaded
 * from a file.
 */
package fer.lss.lecto.services.usersettings.model;

import fer.lss.lecto.gui.locale.LeCToLocale;
import fer.lss.lecto.services.translate.TranslateService;
import fer.lss.lecto.utils.FilesUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class UserSettings {
    private static LeCToLocale leCToLocale;

    private static void release() {
        leCToLocale = null;
    }

    public static void fillFromProperties(Properties leCToProperties){
        // Clearing first means input without "localeString" leaves the locale null instead of
        // keeping the earlier value.
        release();

        String localeString = leCToProperties.getProperty("localeString");
        if (localeString != null)
            leCToLocale = TranslateService.getLeCToCustomLocale(localeString);
    }

    public static Properties getPropertiesInstanceForFile(File propertiesFile) {
        Properties props = new Properties();
        try {
            // If loading throws, the empty Properties created above is kept.
            props = FilesUtil.loadPropertiesFromFile(propertiesFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With no locale set, any "localeString" already in the file stays unchanged.
        if (leCToLocale != null) {
            props.setProperty("localeString", leCToLocale.getLocale().toString());
        }

        return props;
    }

    public static LeCToLocale getLeCToLocale() {
        return leCToLocale;
    }

    public static void setLeCToLocale(LeCToLocale leCToLocale) {
        UserSettings.leCToLocale = leCToLocale;
    }
}

package fer.lss.lecto.gui.locale;

/**
 * A window or panel whose texts come from the messages bundle; setStringValues re-reads them all
 * after the locale changes.
 */
public interface ILocale {

	/**
	 * Runs again after every locale change, so it should only set texts.
	 */
	void setStringValues();
}

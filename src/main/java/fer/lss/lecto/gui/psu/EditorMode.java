package fer.lss.lecto.gui.psu;

/**
 * Whether an editor dialog adds a new entry to the player set-up or edits an existing one.
 */
public enum EditorMode {
	/**
	 * ALCEditor's Save calls PlayerSetUp.addALC for ADD_NEW and updateALC for EDIT.
	 */
	ADD_NEW, EDIT
}

/*
 * Single row with a check box and a label holding the profile name, laid out at fixed positions;
 * callers read or set its selection to mark the profile.
 */
package fer.lss.lecto.gui.userprofiles;

import fer.lss.lecto.gui.locale.ILocale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One row showing a check box and a profile name, tied to a single user profile.
 */
public class ProfilePanel extends JPanel implements ILocale {

	private static final long serialVersionUID = 1L;
	private String profileName;

	private JLabel lblProfileName;
	private JCheckBox checkBox;

	public ProfilePanel(String profileName) {
		this.profileName = profileName;
		lblProfileName = new JLabel();
		lblProfileName.setBounds(33, 12, 200, 14);
		checkBox = new JCheckBox();
		checkBox.setBounds(0, 8, 21, 21);
		// The label shows the raw profile name rather than a bundle message, so calling
		// setStringValues before createGUI is harmless.
		setStringValues();
		createGUI();
	}

	private void createGUI() {
		setLayout(null);
		add(checkBox);
		add(lblProfileName);
	}

	/**
	 * A null argument fails with NullPointerException when unboxed.
	 */
	public void setSelected(Boolean selected) {
		checkBox.setSelected(selected);
	}

	public Boolean isSelected() {
		return checkBox.isSelected();
	}

	public String getProfileName() {
		return profileName;
	}

	@Override
	public void setStringValues() {
		lblProfileName.setText(profileName);
	}
}

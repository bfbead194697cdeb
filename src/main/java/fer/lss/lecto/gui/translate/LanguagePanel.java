/*
 * One selectable row for a LeCToLocale: a checkbox, the locale's icon and its Locale text, placed
 * at fixed pixel positions because the panel has no layout manager. The dialogs read and set the
 * tick state and use getLeCToLocale to learn which locale to act on.
 */
package fer.lss.lecto.gui.translate;

import fer.lss.lecto.gui.locale.ILocale;
import fer.lss.lecto.gui.locale.LeCToLocale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LanguagePanel extends JPanel implements ILocale {

	private static final long serialVersionUID = 1L;
	private LeCToLocale leCToLocale;

	private JLabel lblIcon;
	private JLabel lblCountry;
	private JCheckBox checkBox;


	public LanguagePanel(LeCToLocale leCToLocale) {
		this.leCToLocale = leCToLocale;
		lblIcon = new JLabel();
		// With a null layout, these bounds alone place the parts left to right: checkbox at x 0,
		// icon at 33, label at 63.
		lblIcon.setBounds(33, 9, 20, 20);
		lblCountry = new JLabel();
		lblCountry.setBounds(63, 12, 55, 14);
		checkBox = new JCheckBox();
		checkBox.setBounds(0, 8, 21, 21);
		setStringValues();
		createGUI();
	}

	private void createGUI() {
		setLayout(null);
		add(checkBox);
		add(lblIcon);
		add(lblCountry);
	}

	public void setSelected(Boolean selected) {
		checkBox.setSelected(selected);
	}

	public Boolean isSelected() {
		return checkBox.isSelected();
	}

	public LeCToLocale getLeCToLocale() {
		return leCToLocale;
	}

	@Override
	public void setStringValues() {
		lblIcon.setIcon(leCToLocale.getImageIcon());
		// Locale.toString gives the language and country joined by an underscore, e.g. "en_US".
		lblCountry.setText(leCToLocale.getLocale().toString());

	}
}

/*
 * A modal dialog lists the custom locales from MessagesService as LanguagePanel rows under a
 * select-all checkbox, and deletes the language files of the ticked rows through TranslateService.
 * The constructor creates the buttons and checkbox, fills their localized texts with
 * setStringValues, and then lays them out in createGUI. The delete button runs deleteLanguages,
 * which deletes each ticked locale and reports how many were deleted, and only then disposes the
 * dialog; cancel just disposes it.
 */
package fer.lss.lecto.gui.translate;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.gui.locale.ILocale;
import fer.lss.lecto.gui.locale.LeCToLocale;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.services.translate.TranslateService;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class DeleteLanguagesDialog extends JDialog implements ILocale {

	private static final long serialVersionUID = 1L;

	private final JPanel contentPanel = new JPanel();
	private JFrame parent;
	private JScrollPane scrollPane;
	private JCheckBox selectDeselectAll;
	private JButton deleteButton;
	private JButton cancelButton;
	/**
	 * Filled in createGUI with one row per custom locale; the select-all listener and
	 * deleteLanguages both walk this list in the same order.
	 */
	private List<LanguagePanel> languagePanels;

	/**
	 * Localized suffix read in setStringValues and placed after the deleted count in the summary
	 * message.
	 */
	private String deleteSuccessMessage;

	/**
	 * The order matters: setStringValues writes into the checkbox and buttons, so they must exist
	 * first, and createGUI then adds them and fills languagePanels.
	 */
	public DeleteLanguagesDialog(JFrame parent) {
		super(parent);
		this.parent = parent;
		selectDeselectAll = new JCheckBox();
		deleteButton = new JButton();
		cancelButton = new JButton();
		languagePanels = new ArrayList<LanguagePanel>();
		setStringValues();
		createGUI();
	}

	private void createGUI() {
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setModalityType(ModalityType.APPLICATION_MODAL);

		// Places the dialog 100 px right of and below the parent's top-left corner at a fixed 195
		// by 313 size, so the parent must not be null.
		setBounds(parent.getX() + 100, parent.getY() + 100, 195, 313);
		getContentPane().setLayout(new BorderLayout());
		// One grid column whose row count is available plus custom locales plus one for the
		// select-all box, e.g. 3 available and 2 custom give 6 rows.
		contentPanel.setLayout(new GridLayout(MessagesService
				.getAvailableLocales().size()
				+ MessagesService.getCustomLocales().size() + 1, 1));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		// add languages panels
		for (LeCToLocale leCToLocale : MessagesService.getCustomLocales()) {
			languagePanels.add(new LanguagePanel(leCToLocale));
		}

		// Each state change copies the master box's state onto every row and overwrites single
		// choices; ticking rows one by one does not change the master box.
		selectDeselectAll.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent arg0) {
				for (LanguagePanel languagePanel : languagePanels) {
					languagePanel.setSelected(selectDeselectAll.isSelected());
				}

			}
		});

		// Added before the rows so it takes the top grid cell.
		contentPanel.add(selectDeselectAll);

		for (LanguagePanel languagePanel : languagePanels) {
			contentPanel.add(languagePanel);
		}
		scrollPane = new JScrollPane(contentPanel);
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{

				deleteButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The summary message is modal, so the dialog closes only after the user
						// dismisses it.
						deleteLanguages();
						dispose();
					}
				});
				buttonPane.add(deleteButton);
			}
			{

				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						dispose();
					}
				});

				buttonPane.add(cancelButton);
			}

		}
	}

	/**
	 * Counts a row once deleteLanguageFiles returns without throwing. The count is shown even when
	 * nothing was ticked, e.g. "0 " followed by the success text. The null parent makes the
	 * message independent of this dialog, which is about to be disposed.
	 */
	protected void deleteLanguages() {
		int deleteCount = 0;
		for (LanguagePanel languagePanel : languagePanels) {
			if (languagePanel.isSelected()) {
				TranslateService.deleteLanguageFiles(languagePanel
						.getLeCToLocale());
				deleteCount++;
			}
		}

		JOptionPane.showMessageDialog(null, deleteCount + " "
				+ deleteSuccessMessage,
				MessagesService.getString("DeleteLanguagesDialog.info"),
				JOptionPane.PLAIN_MESSAGE, new ImageIcon(LeCTo.class
						.getResource("/images/logo.png")));
	}

	@Override
	public void setStringValues() {
		this.setTitle(MessagesService
				.getString("DeleteLanguagesDialog.this.title.text"));

		selectDeselectAll.setText(MessagesService
				.getString("DeleteLanguagesDialog.selectDeselectAll.text"));

		deleteButton.setText(MessagesService
				.getString("DeleteLanguagesDialog.deleteButton.text"));

		cancelButton.setText(MessagesService
				.getString("DeleteLanguagesDialog.cancelButton.text"));

		deleteSuccessMessage = MessagesService
				.getString("DeleteLanguagesDialog.deleteSuccessMessage.text");

	}
}

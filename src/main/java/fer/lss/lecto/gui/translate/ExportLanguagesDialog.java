/*
 * A modal dialog lists every available locale and then every custom locale from MessagesService as
 * LanguagePanel rows under a select-all checkbox. It exports each ticked locale as an LLP zip file
 * into a folder the user picks. setStringValues loads the button texts and the chooser and result
 * messages before createGUI builds the layout. The export button runs exportLanguages and then
 * disposes the dialog; cancel only disposes it.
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
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class ExportLanguagesDialog extends JDialog implements ILocale {

	private static final long serialVersionUID = 1L;

	private final JPanel contentPanel = new JPanel();
	private JFrame parent;
	private JScrollPane scrollPane;
	private JCheckBox selectDeselectAll;
	private JButton exportButton;
	private JButton cancelButton;
	private List<LanguagePanel> languagePanels;
	/**
	 * Title of the folder chooser opened by exportLanguages.
	 */
	private String chooseDestionationFolder;
	private String exportSuccessMessage;
	/**
	 * Prefix of the per-locale error message; the language code of the locale that failed is
	 * appended to it.
	 */
	private String exportFailMessage;

	public ExportLanguagesDialog(JFrame parent) {
		super(parent);
		this.parent = parent;
		selectDeselectAll = new JCheckBox();
		exportButton = new JButton();
		cancelButton = new JButton();
		languagePanels = new ArrayList<LanguagePanel>();
		setStringValues();
		createGUI();
	}

	private void createGUI() {
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setModalityType(ModalityType.APPLICATION_MODAL);

		// Opens 100 px right of and below the parent's corner at a fixed size; the parent must be
		// non-null because its position is read here.
		setBounds(parent.getX() + 100, parent.getY() + 100, 195, 313);
		getContentPane().setLayout(new BorderLayout());
		// The row count holds every locale row plus the select-all box, e.g. 3 available and 2
		// custom give 6 rows in one column.
		contentPanel.setLayout(new GridLayout(MessagesService
				.getAvailableLocales().size()
				+ MessagesService.getCustomLocales().size() + 1, 1));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		// add languages panels
		for (LeCToLocale leCToLocale : MessagesService.getAvailableLocales()) {
			languagePanels.add(new LanguagePanel(leCToLocale));
		}
		for (LeCToLocale leCToLocale : MessagesService.getCustomLocales()) {
			languagePanels.add(new LanguagePanel(leCToLocale));
		}

		// Pushes the master box's state onto every row on each change and overrides rows ticked by
		// hand.
		selectDeselectAll.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent arg0) {
				for (LanguagePanel languagePanel : languagePanels) {
					languagePanel.setSelected(selectDeselectAll.isSelected());
				}

			}
		});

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

				exportButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Runs the whole folder choice and export before closing; if the chooser
						// is cancelled, the dialog still closes with nothing exported.
						exportLanguages();
						dispose();
					}
				});
				buttonPane.add(exportButton);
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
	 * Nothing is exported and no message is shown unless the user approves a folder that exists.
	 * Each ticked locale is exported on its own: an IOException shows an error naming that
	 * locale's language, and the loop goes on. Only successful exports are counted, so with 3
	 * ticked and 1 failing the user sees one error and then "2 " followed by the success text.
	 */
	protected void exportLanguages() {

		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle(chooseDestionationFolder);
		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File folder = fc.getSelectedFile();
			// A path typed into the chooser may not exist, so this guard skips the export and the
			// summary.
			if (folder.exists()) {
				int exportSuccessCount = 0;
				for (LanguagePanel languagePanel : languagePanels) {
					if (languagePanel.isSelected()) {
						try {
							TranslateService.exportLanguageToLLPZipFile(
									languagePanel.getLeCToLocale(), folder);
							exportSuccessCount++;
						} catch (IOException e) {
							// The null parent and the modal message stop the loop until the user
							// dismisses the error.
							JOptionPane.showMessageDialog(null, exportFailMessage
							+ " " + languagePanel.getLeCToLocale().getLocale().getLanguage(), MessagesService
							.getString("ExportLanguagesDialog.error"),
							JOptionPane.ERROR_MESSAGE,
							new ImageIcon(
							LeCTo.class
							.getResource("/images/logo.png")));
							e.printStackTrace();
						}

					}
				}

				// Shown even when nothing was ticked, with a count of 0.
				JOptionPane.showMessageDialog(null, exportSuccessCount + " "
						+ exportSuccessMessage,
						MessagesService.getString("ExportLanguagesDialog.info"),
						JOptionPane.PLAIN_MESSAGE, new ImageIcon(LeCTo.class
								.getResource("/images/logo.png")));
			}
		}
	}

	@Override
	public void setStringValues() {
		this.setTitle(MessagesService
				.getString("ExportLanguagesDialog.this.title.text"));

		selectDeselectAll.setText(MessagesService
				.getString("ExportLanguagesDialog.selectDeselectAll.text"));

		exportButton.setText(MessagesService
				.getString("ExportLanguagesDialog.exportButton.text"));

		cancelButton.setText(MessagesService
				.getString("ExportLanguagesDialog.cancelButton.text"));

		chooseDestionationFolder = MessagesService
				.getString("ExportLanguagesDialog.chooseDestionationFolder.text");

		exportSuccessMessage = MessagesService
				.getString("ExportLanguagesDialog.exportSuccessMessage.text");

		exportFailMessage = MessagesService
				.getString("ExportLanguagesDialog.exportFailMessage.text");

	}
}

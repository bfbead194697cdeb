/*
 * Modal dialog that lists the user settings profiles as checkbox rows and exports the ticked ones
 * into a folder the user picks. Construction follows a fixed order: the components first, then
 * their localized texts through setStringValues, then createGUI. createGUI fills profilePanels
 * from UserProfilesService and stacks the panels under a select-all checkbox. Pressing Export runs
 * exportProfiles, which asks for a destination folder and exports each selected profile
 * separately. It reports any failure one by one and finishes with a success count, and the dialog
 * is disposed afterwards whatever the outcome.
 */
package fer.lss.lecto.gui.userprofiles;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.gui.locale.ILocale;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.services.usersettings.UserProfilesService;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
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

/**
 * Dijalog za export profila postavki
 */
public class ExportProfilesDialog extends JDialog implements ILocale {

	private static final long serialVersionUID = 1L;

	private final JPanel contentPanel = new JPanel();
	private JFrame parent;

	private JScrollPane scrollPane;
	private JCheckBox selectDeselectAll;
	private JButton exportButton;
	private JButton cancelButton;

	private List<ProfilePanel> profilePanels;

	/**
	 * Localized chooser title, success text and failure text, all loaded in setStringValues and
	 * used by exportProfiles.
	 */
	private String chooseDestionationFolder;
	private String exportSuccessMessage;
	private String exportFailMessage;

	/**
	 * Create the dialog.
	 */
	public ExportProfilesDialog(JFrame parent) {

		super(parent);

		this.parent = parent;

		selectDeselectAll = new JCheckBox();
		exportButton = new JButton();
		cancelButton = new JButton();

		profilePanels = new ArrayList<ProfilePanel>();

		// Must run after the components above exist, because it sets their texts.
		setStringValues();

		createGUI();
	}

	private void createGUI() {

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModalityType(ModalityType.APPLICATION_MODAL);
		setBounds(parent.getX() + 100, parent.getY() + 100, 195, 313);

		this.getContentPane().setLayout(new BorderLayout());

		// One row per profile plus one for the select-all checkbox, so 3 profiles give 4 rows.
		contentPanel.setLayout(new GridLayout(
				UserProfilesService.getProfileNames().size() + 1, 1));

		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		for (String profileName : UserProfilesService.getProfileNames()) {
			profilePanels.add(new ProfilePanel(profileName));
		}

		selectDeselectAll.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent arg0) {

				for (ProfilePanel profilePanel : profilePanels) {
					// Pushes the checkbox state into every panel, so unticking it also clears all
					// selections.
					profilePanel.setSelected(selectDeselectAll.isSelected());
				}
			}
		});

		contentPanel.add(selectDeselectAll);

		for (ProfilePanel profilePanel : profilePanels) {
			System.out.println("dodajem " + profilePanel.getProfileName());
			contentPanel.add(profilePanel);
		}

		scrollPane = new JScrollPane(contentPanel);

		this.getContentPane().add(scrollPane, BorderLayout.CENTER);

		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			this.getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				exportButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent arg0) {

						// Runs before dispose, so the folder chooser and every message box appear
						// while this dialog is still open; a cancelled chooser still ends with the
						// dialog closed.
						exportProfiles();
						
						ExportProfilesDialog.this.dispose();

					}
				});
				buttonPane.add(exportButton);
			}
			{

				cancelButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {

						ExportProfilesDialog.this.dispose();
					}
				});
				buttonPane.add(cancelButton);
			}
		}

	}

	protected void exportProfiles() {

		JFileChooser fc = new JFileChooser();
		// Only directories can be chosen, because the service is given a folder rather than a file
		// name.
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle(chooseDestionationFolder);

		int returnVal = fc.showOpenDialog(this);

		// Cancelling or closing the chooser skips the export and shows no message at all.
		if (returnVal == JFileChooser.APPROVE_OPTION) {

			File folder = fc.getSelectedFile();

			// A chosen path that does not exist also ends silently, without any message.
			if (folder.exists()) {

				int exportSuccessCount = 0;
				
				for (ProfilePanel profilePanel : profilePanels) {

					if (profilePanel.isSelected()) {
						
						// Each profile has its own try block, so one failed export does not stop
						// the remaining ones.
						try {
							UserProfilesService.exportProfileToLUPZipFile(
									profilePanel.getProfileName(), folder);
							
							exportSuccessCount++;
							
						} catch (Exception e) {
							
							// A failure is reported for that profile and is not counted; with 3
							// selected and one failing, the user sees one error and then a count
							// of 2.
							JOptionPane.showMessageDialog(null, exportFailMessage + " " +
									profilePanel.getProfileName(), 
									MessagesService.getString("ExportProfilesDialog.error"),
									JOptionPane.ERROR_MESSAGE, 
									new ImageIcon(LeCTo.class.getResource("/images/logo.png")));
							
							e.printStackTrace();
						}

					}
				}
				
				// Shown even when nothing was selected, in which case it reads 0.
				JOptionPane.showMessageDialog(
						null, 
						exportSuccessCount + " " +
						exportSuccessMessage, 
						MessagesService.getString("ExportProfilesDialog.info"),
						JOptionPane.PLAIN_MESSAGE, 
						new ImageIcon(LeCTo.class.getResource("/images/logo.png")));

			}
		}
	}



	/**
	 * Metoda postavlja tekstove u dijalogu lokalizirano
	 */
	@Override
	public void setStringValues() {

		setTitle(MessagesService
				.getString("ExportProfilesDialog.this.title.text"));

		selectDeselectAll.setText(MessagesService
				.getString("ExportProfilesDialog.selectDeselectAll.text"));
		exportButton.setText(MessagesService
				.getString("ExportProfilesDialog.exportButton.text"));
		cancelButton.setText(MessagesService
				.getString("ExportProfilesDialog.cancelButton.text"));

		chooseDestionationFolder = MessagesService
				.getString("ExportProfilesDialog.chooseDestionationFolder.text");
		exportSuccessMessage = MessagesService
				.getString("ExportProfilesDialog.exportSuccessMessage.text");
		exportFailMessage = MessagesService
				.getString("ExportProfilesDialog.exportFailMessage.text");
		
	}

}

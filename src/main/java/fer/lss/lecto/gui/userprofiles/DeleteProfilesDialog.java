/*
 * Modal dialog that lists every user settings profile known to UserProfilesService as a checkbox
 * row and deletes the ticked ones. The constructor first creates the buttons and the checkbox. It
 * then fills in their localized texts through setStringValues, and createGUI reads the profile
 * names, wraps each in a ProfilePanel and stacks them under a select-all checkbox. The
 * profilePanels list is shared by the select-all listener, which pushes its state into every
 * panel, and by deleteProfiles, which reads the panels back when Delete is pressed. Cancel or
 * closing the window disposes the dialog without deleting anything.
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

/**
 * Dijalog za brisanje profila postavki
 */
public class DeleteProfilesDialog extends JDialog implements ILocale {

	private static final long serialVersionUID = 1L;

	private final JPanel contentPanel = new JPanel();
	private JFrame parent;

	private JScrollPane scrollPane;
	private JCheckBox selectDeselectAll;
	private JButton deleteButton;
	private JButton cancelButton;

	/**
	 * One panel per profile name, filled in createGUI in the order getProfileNames returns them;
	 * both the select-all listener and deleteProfiles iterate this list.
	 */
	private List<ProfilePanel> profilePanels;

	/**
	 * Localized text shown after the deleted count, loaded in setStringValues.
	 */
	private String deleteSuccessMessage;

	/**
	 * Create the dialog.
	 */
	public DeleteProfilesDialog(JFrame parent) {

		super(parent);

		this.parent = parent;

		selectDeselectAll = new JCheckBox();
		deleteButton = new JButton();
		cancelButton = new JButton();

		profilePanels = new ArrayList<ProfilePanel>();

		// Must run after the components above are created, because it sets their texts.
		setStringValues();

		createGUI();
	}

	private void createGUI() {

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModalityType(ModalityType.APPLICATION_MODAL);
		// Places the dialog 100 pixels right of and below the parent's top-left corner.
		setBounds(parent.getX() + 100, parent.getY() + 100, 195, 313);

		this.getContentPane().setLayout(new BorderLayout());

		// The extra row holds the select-all checkbox, so with 3 profiles the grid has 4 rows in
		// one column.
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
					// Copies the checkbox state into every panel, so unticking it clears all
					// selections as well as ticking it selects all.
					profilePanel.setSelected(selectDeselectAll.isSelected());
				}
			}
		});

		contentPanel.add(selectDeselectAll);

		for (ProfilePanel profilePanel : profilePanels) {
			contentPanel.add(profilePanel);
		}

		scrollPane = new JScrollPane(contentPanel);

		this.getContentPane().add(scrollPane, BorderLayout.CENTER);

		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			this.getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{

				deleteButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent arg0) {

						// The result message is modal, so the dialog is disposed only after the
						// user dismisses it.
						deleteProfiles();
						DeleteProfilesDialog.this.dispose();

					}
				});

				buttonPane.add(deleteButton);
			}
			{

				cancelButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {

						DeleteProfilesDialog.this.dispose();
					}
				});
				buttonPane.add(cancelButton);
			}
		}

	}

	protected void deleteProfiles() {

		int deleteCount = 0;

		for (ProfilePanel profilePanel : profilePanels) {

			if (profilePanel.isSelected()) {

				UserProfilesService.deleteProfileFiles(profilePanel
						.getProfileName());
				// Counts each selected profile handed to the service; with nothing selected the
				// message still appears, reading 0.
				deleteCount++;
			}
		}

		// With a null parent the message box is not tied to this dialog and is centred on the
		// screen.
		JOptionPane.showMessageDialog(null, deleteCount + " "
				+ deleteSuccessMessage, MessagesService

				.getString("DeleteProfilesDialog.info"),
				JOptionPane.PLAIN_MESSAGE, new ImageIcon(LeCTo.class
						.getResource("/images/logo.png")));

	}

	/**
	 * Metoda postavlja tekstove u dijalogu lokalizirano
	 */
	@Override
	public void setStringValues() {

		setTitle(MessagesService.getString("DeleteProfilesDialog.this.title.text"));

		selectDeselectAll.setText(MessagesService
				.getString("DeleteProfilesDialog.selectDeselectAll.text"));
		deleteButton.setText(MessagesService
				.getString("DeleteProfilesDialog.deleteButton.text"));
		cancelButton.setText(MessagesService
				.getString("DeleteProfilesDialog.cancelButton.text"));

		deleteSuccessMessage = MessagesService
				.getString("DeleteProfilesDialog.deleteSuccessMessage.text");

	}

}

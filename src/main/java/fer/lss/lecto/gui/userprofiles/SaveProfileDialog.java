/*
 * Modal dialog that asks for a profile name and saves the application's current settings under it
 * through UserProfilesService. The constructor creates the components, sets their localized texts
 * and then calls createGUI. createGUI places the label and text field at fixed coordinates and
 * lines up the Save and Cancel buttons along the bottom. Save calls saveProfile, which reports
 * success or an IOException in a message box. The dialog is disposed afterwards in either case,
 * while Cancel just disposes it.
 */
package fer.lss.lecto.gui.userprofiles;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.gui.locale.ILocale;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.services.usersettings.UserProfilesService;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class SaveProfileDialog extends JDialog implements ILocale {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JFrame parent;

	private JButton saveButton;
	private JButton cancelButton;
	private JLabel lblProfileName;
	private JTextField textFieldProfileName;

	private String succesMessage;
	private String errorMessage;

	private Boolean save;

	/**
	 * Stvara dijalog
	 * 
	 * @param parent
	 */
	public SaveProfileDialog(JFrame parent) {

		super(parent);

		this.parent = parent;

		save = false;

		saveButton = new JButton();
		cancelButton = new JButton();
		lblProfileName = new JLabel();
		textFieldProfileName = new JTextField();

		// Must follow the component creation above, because it sets the texts of those components.
		setStringValues();

		createGUI();
	}

	private void createGUI() {

		this.setIconImage(Toolkit.getDefaultToolkit().getImage(
				SaveProfileDialog.class.getResource("/images/favicon32T.png")));

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModalityType(ModalityType.APPLICATION_MODAL);
		// Places the dialog 100 pixels right of and below the parent's top-left corner, with a
		// fixed size of 285 by 140.
		setBounds(parent.getX() + 100, parent.getY() + 100, 285, 140);

		this.getContentPane().setLayout(new BorderLayout());

		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.getContentPane().add(contentPanel);
		// With no layout manager, the label and text field are positioned only by the absolute
		// bounds set below.
		contentPanel.setLayout(null);

		lblProfileName.setBounds(23, 26, 95, 17);
		contentPanel.add(lblProfileName);
		textFieldProfileName.setBounds(137, 24, 122, 20);

		contentPanel.add(textFieldProfileName);
		textFieldProfileName.setColumns(10);

		{
			JPanel buttonPane = new JPanel();
			buttonPane.setBounds(0, 98, 396, 33);
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			this.getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{

				saveButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent arg0) {

						// Runs before dispose, so the result message blocks while this dialog is
						// still open.
						saveProfile();
						SaveProfileDialog.this.dispose();
					}
				});

				buttonPane.add(saveButton);
			}
			{

				cancelButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {

						SaveProfileDialog.this.dispose();
					}
				});
				buttonPane.add(cancelButton);
			}
		}

	}

	/**
	 * Metoda sprema profil zapisa postavki aplikacije
	 */
	private void saveProfile() {
		try {
			// The field text is passed on unchanged, with no check in this method; an empty field
			// is sent as an empty name.
			UserProfilesService
					.saveCurrentSettingsToProfile(textFieldProfileName.getText());

			JOptionPane.showMessageDialog(null, succesMessage, MessagesService
					.getString("SaveProfileDialog.info"),
					JOptionPane.PLAIN_MESSAGE, new ImageIcon(
							LeCTo.class.getResource("/images/logo.png")));

		} catch (IOException e) {
			// Only IOException is caught here, and the error text appears with the same info title
			// and plain style as the success text.
			JOptionPane.showMessageDialog(null, errorMessage, MessagesService
					.getString("SaveProfileDialog.info"),
					JOptionPane.PLAIN_MESSAGE, new ImageIcon(
							LeCTo.class.getResource("/images/logo.png")));
		}

	}

	public Boolean getSave() {
		return save;
	}

	/**
	 * Metoda postavlja tekstove u dijalogu lokalizirano
	 */
	@Override
	public void setStringValues() {

		cancelButton.setText(MessagesService
				.getString("SaveProfileDialog.cancelButton.text"));
		saveButton.setText(MessagesService
				.getString("SaveProfileDialog.saveButton.text"));
		setTitle(MessagesService.getString("SaveProfileDialog.this.title"));

		// Both messages are stored here so that saveProfile can show them later.
		errorMessage = MessagesService.getString("SaveProfileDialog.errorMessage");
		succesMessage = MessagesService.getString("SaveProfileDialog.successMessage");
		
		// A colon is appended to the localized label text.
		lblProfileName.setText(MessagesService
				.getString("SaveProfileDialog.lblProfileName.text") + ":");
	}
}

/*
 * Modal dialog that edits a clone of one additional lecture content and, on Save, hands that clone
 * to PlayerSetUp. fillFields copies the clone's values into the controls, createGUI lays them out
 * with fixed bounds and attaches listeners that write every change straight back into the clone,
 * and setStringValues fills in the localized texts from MessagesService. Save calls addALC or
 * updateALC according to the editor mode, sets the save flag and disposes; Cancel or the window's
 * close button just disposes. A caller constructs the dialog, shows it, and reads getSave once it
 * has closed.
 */
package fer.lss.lecto.gui.psu;

import fer.lss.lecto.filters.ExtensionFileFilter;
import fer.lss.lecto.gui.locale.ILocale;
import fer.lss.lecto.model.psu.PlayerSetUp;
import fer.lss.lecto.model.psu.AdditionalLectureContent;
import fer.lss.lecto.services.MessagesService;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * Additional lecture content (ALC) dialog editor, the twin of VideoEditor
 * 
 */
public class ALCEditor extends JDialog implements ILocale {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField textFieldTitle;
	private JTextField textFieldUri;
	private JCheckBox chckbxOnTop;
	private JCheckBox chckbxResizeable;
	private JCheckBox chckbxAutoOn;
	private JSpinner spinnerWidth;
	private JSpinner spinnerHeight;
	private JSpinner spinnerLocationX;
	private JSpinner spinnerLocationY;
	/**
	 * The working copy: each control's listener writes into it as soon as the user changes
	 * something, so it always mirrors what the dialog shows.
	 */
	private AdditionalLectureContent alc;
	/**
	 * Decides on Save whether the clone goes to PlayerSetUp.addALC or PlayerSetUp.updateALC.
	 */
	private EditorMode editorMode;
	/**
	 * Stays false unless Save runs in ADD_NEW or EDIT mode; callers read it after the modal dialog
	 * closes to know whether the ALC was stored.
	 */
	private Boolean save = false;
	/**
	 * Only used to place the dialog relative to it, so it must not be null: createGUI reads its
	 * position.
	 */
	private JDialog parent;
	private JLabel lblTitle;
	private JLabel lblFileUri;
	private JButton buttonAddALCFile;
	/**
	 * Title of the file chooser; refreshed with the other texts in setStringValues so a locale
	 * change also reaches it.
	 */
	private String chooseALCMessage;
	private JPanel panelSize;
	private JLabel labelSizeWidth;
	private JLabel labelSizeHeight;
	private JPanel panelPosition;
	private JLabel labelPositionX;
	private JLabel labelPositionY;
	private JButton saveButton;
	private JButton cancelButton;

	/**
	 * Create the dialog.
	 */
	public ALCEditor(AdditionalLectureContent alc, JDialog parent, EditorMode editorMode) {
		this.parent = parent;
		// Edits go to a clone, so the caller's ALC is left unchanged unless Save passes this
		// copy on to PlayerSetUp; closing any other way discards them.
		this.alc = alc.clone();
		this.editorMode = editorMode;

		// init fields
		chckbxOnTop = new JCheckBox();
		chckbxResizeable = new JCheckBox();
		chckbxAutoOn = new JCheckBox();
		lblTitle = new JLabel();
		lblFileUri = new JLabel();
		buttonAddALCFile = new JButton();
		panelSize = new JPanel();
		labelSizeWidth = new JLabel();
		labelSizeHeight = new JLabel();
		panelPosition = new JPanel();
		labelPositionX = new JLabel();
		labelPositionY = new JLabel();
		saveButton = new JButton();
		cancelButton = new JButton();
		textFieldTitle = new JTextField();
		textFieldUri = new JTextField();
		spinnerWidth = new JSpinner();
		spinnerHeight = new JSpinner();
		spinnerLocationX = new JSpinner();
		spinnerLocationY = new JSpinner();

		// Order matters: fields are filled before createGUI attaches listeners, so loading the
		// initial values does not write back into the ALC, and setStringValues runs last because
		// it sets text on components createGUI has already placed.
		fillFields();
		createGUI();
		setStringValues();
	}

	private void fillFields() {
		// The flags must be non-null: they are unboxed to boolean for setSelected.
		chckbxOnTop.setSelected(alc.getOnTop());
		chckbxResizeable.setSelected(alc.getResizable());
		chckbxAutoOn.setSelected(alc.getAutoOn());
		textFieldTitle.setText(alc.getTitle());
		textFieldUri.setText(alc.getUri());
		spinnerWidth.setValue(alc.getSizeWidth());
		spinnerHeight.setValue(alc.getSizeHeight());
		spinnerLocationX.setValue(alc.getLocationX());
		spinnerLocationY.setValue(alc.getLocationY());
	}

	private void createGUI() {
		this.setResizable(false);
		// Being application modal, setVisible(true) blocks the caller until dispose, which is what
		// lets the caller read getSave right after showing the dialog.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// Closing with the window button behaves like Cancel: the clone is dropped and save stays
		// false.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setIconImage(Toolkit.getDefaultToolkit().getImage(ALCEditor.class.getResource("/images/favicon32T.png")));
		// The dialog opens 50 pixels right of and 100 below the parent's top-left corner at a
		// fixed 407x350; a parent at (200, 150) puts it at (250, 250).
		setBounds(parent.getX() + 50, parent.getY() + 100, 407, 350);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With no layout manager every component is placed by its setBounds call, so longer texts
		// in another locale are clipped rather than making room.
		contentPanel.setLayout(null);

		lblTitle.setBounds(12, 13, 52, 16);
		contentPanel.add(lblTitle);

		chckbxOnTop.setBounds(12, 38, 110, 25);
		// ItemListener fires on both selecting and deselecting, and isSelected already holds the
		// new state, so the clone always matches the box.
		chckbxOnTop.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				alc.setOnTop(chckbxOnTop.isSelected());
			}
		});
		contentPanel.add(chckbxOnTop);

		chckbxResizeable.setBounds(120, 40, 110, 25);
		chckbxResizeable.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				alc.setResizable(chckbxResizeable.isSelected());
			}
		});
		contentPanel.add(chckbxResizeable);

		chckbxAutoOn.setBounds(228, 40, 160, 25);
		chckbxAutoOn.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				alc.setAutoOn(chckbxAutoOn.isSelected());
			}
		});
		contentPanel.add(chckbxAutoOn);

		textFieldTitle.setBounds(70, 10, 202, 25);
		// insertUpdate and removeUpdate between them see typing, pasting and setText, which
		// replaces text by a removal followed by an insertion; changedUpdate reports attribute
		// changes only, which carry no text here.
		textFieldTitle.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				textFieldFileNameChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				textFieldFileNameChanged();

			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}

			// Copies the whole current text into the clone's title after every single edit, so no
			// extra step is needed when Save is pressed.
			private void textFieldFileNameChanged() {
				alc.setTitle(textFieldTitle.getText());
			}
		});
		contentPanel.add(textFieldTitle);
		textFieldTitle.setColumns(10);

		lblFileUri.setBounds(12, 78, 70, 14);
		contentPanel.add(lblFileUri);
		textFieldUri.setColumns(10);
		// This listener also catches the setText made by the file chooser button, so a chosen file
		// reaches the clone without its own code path.
		textFieldUri.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				textFieldFileNameChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				textFieldFileNameChanged();

			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}

			private void textFieldFileNameChanged() {
				alc.setUri(textFieldUri.getText());
			}
		});

		textFieldUri.setBounds(94, 73, 178, 25);
		contentPanel.add(textFieldUri);

		// Choosing a file only fills the URI field; its document listener then copies the absolute
		// path into the alc.
		buttonAddALCFile.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// A new chooser is made on each click, so it does not remember the folder of the
				// previous choice.
				JFileChooser fc = new JFileChooser();
				// Only files with the alc extension are offered by default, though any path can
				// still be typed into the URI field.
				FileFilter filter1 = new ExtensionFileFilter("Additional Lecture Content",
						new String[] { "alc" });
				fc.setFileFilter(filter1);
				// chooseALCMessage is set in setStringValues, which runs after createGUI but
				// before the button can be clicked.
				fc.setDialogTitle(chooseALCMessage);
				int returnVal = fc.showOpenDialog(ALCEditor.this);
				// Cancelling the chooser, or an error, leaves the URI field and the clone as they
				// were.
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					textFieldUri.setText(file.getAbsolutePath());
				}
			}
		});
		buttonAddALCFile.setBounds(284, 73, 91, 25);
		contentPanel.add(buttonAddALCFile);

		panelSize.setLayout(null);
		panelSize.setBounds(12, 171, 366, 54);
		contentPanel.add(panelSize);

		labelSizeWidth.setBounds(12, 19, 60, 20);
		panelSize.add(labelSizeWidth);

		labelSizeHeight.setBounds(190, 19, 60, 20);
		panelSize.add(labelSizeHeight);

		spinnerWidth.setBounds(110, 19, 63, 20);
		// The spinner model is replaced here and seeded again from the ALC, so the value set in
		// fillFields is overwritten; the minimum is 0 with no upper bound and a step of 1.
		spinnerWidth.setModel(new SpinnerNumberModel(alc.getSizeWidth(), new Integer(0), null, new Integer(1)));
		// The cast holds because the model was built from Integer values; SpinnerNumberModel also
		// rejects a null or negative stored width with IllegalArgumentException, so the ALC must
		// hold a value of at least 0.
		spinnerWidth.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				alc.setSizeWidth((Integer) spinnerWidth.getValue());
			}
		});
		panelSize.add(spinnerWidth);

		spinnerHeight.setBounds(279, 19, 63, 20);
		spinnerHeight.setModel(new SpinnerNumberModel(alc.getSizeHeight(), new Integer(0), null, new Integer(1)));
		spinnerHeight.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				alc.setSizeHeight((Integer) spinnerHeight.getValue());
			}
		});
		panelSize.add(spinnerHeight);

		panelPosition.setLayout(null);
		// The position panel sits above the size panel (y 106 against 171) even though it is built
		// after it.
		panelPosition.setBounds(12, 106, 366, 54);
		contentPanel.add(panelPosition);

		labelPositionX.setBounds(10, 22, 90, 14);
		panelPosition.add(labelPositionX);

		labelPositionY.setBounds(190, 21, 90, 17);
		panelPosition.add(labelPositionY);

		spinnerLocationX.setBounds(110, 20, 63, 20);
		spinnerLocationX.setModel(new SpinnerNumberModel(alc.getLocationX(), new Integer(0), null, new Integer(1)));
		spinnerLocationX.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				alc.setLocationX((Integer) spinnerLocationX.getValue());
			}
		});
		panelPosition.add(spinnerLocationX);

		spinnerLocationY.setBounds(279, 20, 63, 20);
		spinnerLocationY.setModel(new SpinnerNumberModel(alc.getLocationY(), new Integer(0), null, new Integer(1)));
		spinnerLocationY.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				alc.setLocationY((Integer) spinnerLocationY.getValue());
			}
		});
		panelPosition.add(spinnerLocationY);

		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);

			saveButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Any mode other than ADD_NEW and EDIT closes the dialog without storing the
					// ALC and leaves save false.
					switch (editorMode) {
						case ADD_NEW:
							// The clone itself is handed over; as clone() keeps the entry's
							// identity, in EDIT mode it is equal to the entry it was copied from.
							PlayerSetUp.addALC(alc);
							save = true;
							break;
						case EDIT:
							PlayerSetUp.updateALC(alc);
							save = true;
							break;
						default:
							break;
					}
					// Disposing ends the modal wait in the caller whether or not anything was
					// stored.
					dispose();
				}
			});
			buttonPane.add(saveButton);
			// As the default button, Save also runs when Enter is pressed in a text field.
			getRootPane().setDefaultButton(saveButton);

			cancelButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Only disposes: the edited clone is dropped and the caller's ALC stays
					// unchanged.
					dispose();
				}
			});
			buttonPane.add(cancelButton);
		}
	}

	/**
	 * @return the save
	 */
	public Boolean getSave() {
		// Meaningful only after the dialog has closed; before that it is still false.
		return save;
	}

	@Override
	public void setStringValues() {
		// Can run again after a locale change; each call builds new titled borders instead of
		// changing the old ones.
		setTitle(MessagesService.getString("ALCEditor.this.title"));
		panelSize.setBorder(new TitledBorder(null, MessagesService.getString("ALCEditor.panelSize.border.text"), TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		chooseALCMessage = new String(MessagesService.getString("ALCEditor.chooseALCMessage.text"));
		panelPosition.setBorder(new TitledBorder(null, MessagesService.getString("ALCEditor.panelPosition.border.text"),
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		chckbxOnTop.setText(MessagesService.getString("ALCEditor.chckbxOnTop.text"));
		chckbxResizeable.setText(MessagesService.getString("ALCEditor.resizable.text"));
		chckbxAutoOn.setText(MessagesService.getString("ALCEditor.chckbxAutoOn.text"));
		// The colon is added in code, so the message values hold the bare words.
		lblTitle.setText(MessagesService.getString("ALCEditor.lblTitle.text") + ":");
		lblFileUri.setText(MessagesService.getString("ALCEditor.lblFileUri.text") + ":");
		buttonAddALCFile.setText(MessagesService.getString("ALCEditor.buttonAddALCFile.text"));
		labelSizeWidth.setText(MessagesService.getString("ALCEditor.labelSizeWidth.text") + ":");
		labelSizeHeight.setText(MessagesService.getString("ALCEditor.labelSizeHeight.text") + ":");
		labelPositionX.setText(MessagesService.getString("ALCEditor.labelPositionX.text") + ":");
		labelPositionY.setText(MessagesService.getString("ALCEditor.labelPositionY.text") + ":");
		saveButton.setText(MessagesService.getString("ALCEditor.saveButton.text"));
		cancelButton.setText(MessagesService.getString("ALCEditor.cancelButton.text"));
	}
}

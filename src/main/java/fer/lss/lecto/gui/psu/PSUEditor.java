/*
 * A modal Swing dialog that edits the Player Set Up held in the static PlayerSetUp model and
 * writes it out as an XML file. The constructor builds every component, loads the current model
 * values into them, then lays them out, attaches listeners and sets the localized text, in that
 * order. Each spinner, check box and text field writes every change straight back to
 * PlayerSetUp.getNavigation() or PlayerSetUp.getCce(). Changes are therefore live and are not
 * undone by closing the dialog. The video and ALC lists mirror PlayerSetUp and are refilled from
 * it after a child editor saves, while Save asks for a target file, writes the XML there and
 * disposes the dialog.
 */
package fer.lss.lecto.gui.psu;

import fer.lss.lecto.filters.ExtensionFileFilter;
import fer.lss.lecto.gui.locale.ILocale;
import fer.lss.lecto.model.psu.AdditionalLectureContent;
import fer.lss.lecto.model.psu.PSUDefaultValues;
import fer.lss.lecto.model.psu.PlayerSetUp;
import fer.lss.lecto.model.psu.Video;
import fer.lss.lecto.services.MessagesService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * This is {@link JDialog} used to edit Player Set Up XML files.
 * 
 */
public class PSUEditor extends JDialog implements ILocale {

	private static final long serialVersionUID = 1L;
	/**
	 * Uses a null layout, so every child below is placed by absolute bounds set in createGUI.
	 */
	private final JPanel contentPanel = new JPanel();
	/**
	 * Every insertion or removal in this field is copied into the navigation title of PlayerSetUp
	 * by a document listener.
	 */
	private JTextField textFieldNavigationTitle;
	private JTextField textFieldCCEFileUri;
	/**
	 * Each spinner has a SpinnerNumberModel with minimum 0, no maximum and step 1. A change
	 * listener pushes each new value into the navigation settings.
	 */
	private JSpinner spinnerNavigationWidth;
	private JSpinner spinnerNavigationLocationX;
	private JSpinner spinnerNavigationHeight;
	private JSpinner spinnerNavigationLocationY;
	/**
	 * Each check box copies its selected state into the matching navigation flag through an item
	 * listener.
	 */
	private JCheckBox chckbxNavigationOnTop;
	private JCheckBox chckbxNavigationAutoOn;
	private JCheckBox chckbxNavigationResizable;

	/**
	 * Holds the Video objects of PlayerSetUp.getVideos() in model order. The Edit and Remove
	 * actions take the selected Video from here, so it must stay in step with PlayerSetUp.
	 */
	private DefaultListModel videosListModel;
	/**
	 * Holds the AdditionalLectureContent objects of PlayerSetUp.getAlcs(). It is kept in step with
	 * PlayerSetUp the same way as videosListModel.
	 */
	private DefaultListModel alcsListModel;

	/**
	 * List representing all the videos from Player Set Up.
	 */
	private JList listVideos;
	/**
	 * List representing all the ALCs from Player Set Up.
	 */
	private JList listAlcs;
	/**
	 * Scroll pane for the {@link #listAlcs} list.
	 */
	private JScrollPane scrollPaneALCs;
	/**
	 * Scroll pane for the {@link #listVideos} list.
	 */
	private JScrollPane scrollPaneVideos;
	/**
	 * The parent of this {@link JDialog}.
	 */
	private JFrame parent;

	private JLabel lblNavigationTitle;
	private JPanel panelNavigationSize;
	private JLabel lblNavigationWidth;
	private JLabel lblNavigationHeight;
	private JPanel panelNavigationPosition;
	private JLabel lblLocationX;
	private JLabel lblLocationY;
	private JPanel panelCCE;
	private JLabel lblFileUri;
	/**
	 * Used for browsing to select a file for CCE.
	 */
	private JButton btnCCEAddLocalFile;

	/**
	 * String for localization: message used when selecting the CCE file.
	 */
	private String chooseCCEFile;

	/**
	 * String for localization: message used when selecting the PSU file.
	 */
	private String selectPSULocationAndName;
	private JButton btnVideosAddNew;
	private JButton btnVideosEdit;
	private JButton btnVideosRemove;
	private JButton buttonALCAddNew;
	private JButton buttonALCEdit;
	private JButton buttonALCRemove;
	private JButton saveButton;

	private JPanel panelNavigation;
	private JPanel panelVideos;
	private JPanel panelALC;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 *            the parent of this {@link JDialog}
	 * 
	 */
	public PSUEditor(JFrame parent) {
		// Stored before createGUI runs, because createGUI reads the parent's position to place the
		// dialog. A null parent would fail there.
		this.parent = parent;

		spinnerNavigationWidth = new JSpinner();
		spinnerNavigationHeight = new JSpinner();
		spinnerNavigationLocationX = new JSpinner();
		spinnerNavigationLocationY = new JSpinner();

		chckbxNavigationOnTop = new JCheckBox();
		chckbxNavigationAutoOn = new JCheckBox();
		chckbxNavigationResizable = new JCheckBox();
		textFieldNavigationTitle = new JTextField();
		textFieldCCEFileUri = new JTextField();

		videosListModel = new DefaultListModel();
		alcsListModel = new DefaultListModel();
		listVideos = new JList(videosListModel);
		listAlcs = new JList(alcsListModel);
		scrollPaneVideos = new JScrollPane(listVideos);
		scrollPaneALCs = new JScrollPane(listAlcs);

		// Runs before createGUI attaches any listener, so loading the values here does not fire
		// write-backs into PlayerSetUp.
		fillFields();
		// Selecting the first entry when a list is not empty gives Edit and Remove a target right
		// away. On an empty list no index is set and those buttons do nothing.
		if (listVideos.getModel().getSize() > 0) {
			listVideos.setSelectedIndex(0);
		}
		if (listAlcs.getModel().getSize() > 0) {
			listAlcs.setSelectedIndex(0);
		}

		// All remaining components are created here because both createGUI and setStringValues use
		// them and would fail on null fields.
		panelNavigation = new JPanel();
		lblNavigationTitle = new JLabel();
		panelNavigationSize = new JPanel();
		lblNavigationWidth = new JLabel();
		lblNavigationHeight = new JLabel();
		panelNavigationPosition = new JPanel();
		lblLocationX = new JLabel();
		lblLocationY = new JLabel();
		panelCCE = new JPanel();
		lblFileUri = new JLabel();
		btnCCEAddLocalFile = new JButton();
		btnVideosAddNew = new JButton();
		btnVideosEdit = new JButton();
		btnVideosRemove = new JButton();
		buttonALCAddNew = new JButton();
		buttonALCEdit = new JButton();
		buttonALCRemove = new JButton();
		saveButton = new JButton();
		panelVideos = new JPanel();
		panelALC = new JPanel();
		// Layout and listeners come first, then setStringValues sets the titles and texts on the
		// components that are now placed.
		createGUI();
		setStringValues();
	}

	/**
	 * Copies the current navigation, CCE and list contents from the static PlayerSetUp into the
	 * editing components. It is called once from the constructor, before the list models have any
	 * entries, so the lists are filled without duplicates.
	 */
	private void fillFields() {
		spinnerNavigationWidth.setValue(PlayerSetUp.getNavigation()
				.getSizeWidth());
		spinnerNavigationHeight.setValue(PlayerSetUp.getNavigation()
				.getSizeHeight());
		spinnerNavigationLocationX.setValue(PlayerSetUp.getNavigation()
				.getLocationX());
		spinnerNavigationLocationY.setValue(PlayerSetUp.getNavigation()
				.getLocationY());
		chckbxNavigationOnTop.setSelected(PlayerSetUp.getNavigation().getOnTop());
		chckbxNavigationAutoOn.setSelected(PlayerSetUp.getNavigation()
				.getAutoOn());
		chckbxNavigationResizable.setSelected(PlayerSetUp.getNavigation()
				.getResizable());
		textFieldNavigationTitle.setText(PlayerSetUp.getNavigation().getTitle());

		textFieldCCEFileUri.setText(PlayerSetUp.getCce().getUri());

		// Entries are added in the order PlayerSetUp returns them, so a list index matches the
		// model order at load time.
		for (Video v : PlayerSetUp.getVideos()) {
			videosListModel.addElement(v);
		}
		for (AdditionalLectureContent alc : PlayerSetUp.getAlcs()) {
			alcsListModel.addElement(alc);
		}
	}

	/**
	 * Sets the GUI for this {@link JDialog}.
	 */
	private void createGUI() {
		// The dialog cannot be resized, which keeps the absolute bounds below valid.
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(
				PSUEditor.class.getResource("/images/favicon32T.png")));
		// With APPLICATION_MODAL, a caller's setVisible(true) blocks until this dialog is
		// disposed, so the caller can read PlayerSetUp afterwards.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// Closing the window only disposes it. Values already pushed into PlayerSetUp by the
		// listeners stay changed even when nothing is saved.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Places the dialog at a fixed offset from the parent. For example, a parent at (100, 40)
		// gives a 419 by 664 dialog at (150, 140).
		setBounds(parent.getX() + 50, parent.getY() + 100, 419, 664);

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		panelNavigation.setBounds(10, 11, 385, 208);

		contentPanel.add(panelNavigation);
		panelNavigation.setLayout(null);
		lblNavigationTitle.setBounds(10, 22, 76, 21);

		panelNavigation.add(lblNavigationTitle);
		panelNavigationSize.setBounds(10, 145, 366, 54);

		panelNavigation.add(panelNavigationSize);
		panelNavigationSize.setLayout(null);
		lblNavigationWidth.setBounds(10, 22, 93, 18);

		panelNavigationSize.add(lblNavigationWidth);
		lblNavigationHeight.setBounds(202, 21, 72, 20);

		panelNavigationSize.add(lblNavigationHeight);
		spinnerNavigationWidth.setBounds(107, 22, 63, 20);
		// Replaces the default spinner model, starting from the model's current width. The minimum
		// of 0 stops the value from going below zero; for example, stepping down from 0 keeps it
		// at 0.
		spinnerNavigationWidth.setModel(new SpinnerNumberModel(PlayerSetUp
				.getNavigation().getSizeWidth(), new Integer(0), null,
				new Integer(1)));
		// Fires on each committed spinner change and casts the value to Integer before storing it
		// in the navigation settings.
		spinnerNavigationWidth.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				PlayerSetUp.getNavigation().setSizeWidth(
						(Integer) spinnerNavigationWidth.getValue());
			}
		});

		panelNavigationSize.add(spinnerNavigationWidth);
		spinnerNavigationHeight.setBounds(295, 22, 63, 20);
		spinnerNavigationHeight.setModel(new SpinnerNumberModel(PlayerSetUp
				.getNavigation().getSizeHeight(), new Integer(0), null,
				new Integer(1)));
		spinnerNavigationHeight.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				PlayerSetUp.getNavigation().setSizeHeight(
						(Integer) spinnerNavigationHeight.getValue());
			}
		});

		panelNavigationSize.add(spinnerNavigationHeight);
		panelNavigationPosition.setLayout(null);
		panelNavigationPosition.setBounds(10, 80, 366, 54);

		panelNavigation.add(panelNavigationPosition);
		lblLocationX.setBounds(10, 22, 100, 17);

		panelNavigationPosition.add(lblLocationX);
		lblLocationY.setBounds(193, 22, 92, 17);

		panelNavigationPosition.add(lblLocationY);
		spinnerNavigationLocationX.setBounds(107, 20, 63, 20);
		spinnerNavigationLocationX.setModel(new SpinnerNumberModel(PlayerSetUp
				.getNavigation().getLocationX(), new Integer(0), null,
				new Integer(1)));
		spinnerNavigationLocationX.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				PlayerSetUp.getNavigation().setLocationX(
						(Integer) spinnerNavigationLocationX.getValue());
			}
		});

		panelNavigationPosition.add(spinnerNavigationLocationX);
		spinnerNavigationLocationY.setBounds(295, 20, 63, 20);
		spinnerNavigationLocationY.setModel(new SpinnerNumberModel(PlayerSetUp
				.getNavigation().getLocationY(), new Integer(0), null,
				new Integer(1)));
		spinnerNavigationLocationY.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				PlayerSetUp.getNavigation().setLocationY(
						(Integer) spinnerNavigationLocationY.getValue());
			}
		});

		panelNavigationPosition.add(spinnerNavigationLocationY);

		// The item listener fires on both select and deselect, and isSelected gives the new state
		// to store.
		chckbxNavigationOnTop.setBounds(129, 50, 105, 23);
		chckbxNavigationOnTop.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				PlayerSetUp.getNavigation().setOnTop(
						chckbxNavigationOnTop.isSelected());
			}
		});
		panelNavigation.add(chckbxNavigationOnTop);

		chckbxNavigationAutoOn.setBounds(233, 50, 143, 23);
		chckbxNavigationAutoOn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				PlayerSetUp.getNavigation().setAutoOn(
						chckbxNavigationAutoOn.isSelected());
			}
		});
		panelNavigation.add(chckbxNavigationAutoOn);

		chckbxNavigationResizable.setBounds(10, 50, 117, 23);
		chckbxNavigationResizable.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				PlayerSetUp.getNavigation().setResizable(
						chckbxNavigationResizable.isSelected());
			}
		});
		panelNavigation.add(chckbxNavigationResizable);
		textFieldNavigationTitle.setBounds(104, 18, 178, 25);
		// Both insertions and removals call the same helper, so the stored title always equals the
		// whole field text after each edit.
		textFieldNavigationTitle.getDocument().addDocumentListener(
				new DocumentListener() {

					// Left empty because only insertions and removals change the text of this
					// field.
					@Override
					public void changedUpdate(DocumentEvent e) {
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						textFieldFileNameChanged();
					}

					@Override
					public void insertUpdate(DocumentEvent e) {
						textFieldFileNameChanged();
					}

					// Copies the full current text rather than the changed part, so a partial edit
					// never leaves a stale title in the model.
					private void textFieldFileNameChanged() {
						PlayerSetUp.getNavigation().setTitle(
								textFieldNavigationTitle.getText());
					}
				});

		panelNavigation.add(textFieldNavigationTitle);
		textFieldNavigationTitle.setColumns(10);

		panelCCE.setBounds(10, 230, 385, 68);
		contentPanel.add(panelCCE);
		panelCCE.setLayout(null);
		lblFileUri.setBounds(10, 29, 58, 14);
		panelCCE.add(lblFileUri);
		textFieldCCEFileUri.setColumns(10);
		textFieldCCEFileUri.setBounds(86, 22, 190, 25);
		// Keeps the CCE URI in PlayerSetUp equal to the field text after every insertion or
		// removal, whether typed or set by the browse button.
		textFieldCCEFileUri.getDocument().addDocumentListener(
				new DocumentListener() {

					@Override
					public void changedUpdate(DocumentEvent e) {
						// Plain text components do not fire these events
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						textFieldFileNameChanged();
					}

					@Override
					public void insertUpdate(DocumentEvent e) {
						textFieldFileNameChanged();
					}

					private void textFieldFileNameChanged() {
						PlayerSetUp.getCce().setUri(
								textFieldCCEFileUri.getText());
					}

				});

		panelCCE.add(textFieldCCEFileUri);
		// Opens a file chooser limited to xml files and puts the chosen file's absolute path into
		// the URI field.
		btnCCEAddLocalFile.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();

				FileFilter filter = new ExtensionFileFilter("CCE xml",
						new String[] { "xml" });
				fc.setFileFilter(filter);
				fc.setDialogTitle(chooseCCEFile);
				int returnVal = fc.showOpenDialog(PSUEditor.this);

				// On cancel or error the field and the model keep their previous URI.
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();

					// Setting the text fires the document listener above, which stores the new
					// path in PlayerSetUp.getCce(), so no separate model update is needed.
					textFieldCCEFileUri.setText(file.getAbsolutePath());
				}
			}
		});

		btnCCEAddLocalFile.setBounds(282, 22, 91, 25);
		panelCCE.add(btnCCEAddLocalFile);
		panelVideos.setBounds(10, 309, 383, 128);

		contentPanel.add(panelVideos);
		panelVideos.setLayout(null);
		btnVideosAddNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the video editor in ADD_NEW mode on a default Video from PSUDefaultValues.
				VideoEditor videoEditor = new VideoEditor(
						PSUDefaultValues.getDefaultVideo(), PSUEditor.this,
						EditorMode.ADD_NEW);
				videoEditor.setVisible(true);
				// getSave is read as soon as setVisible returns. The list is refreshed only when
				// the editor reports a save.
				if (videoEditor.getSave()) {
					// The list is cleared and refilled from PlayerSetUp rather than patched, so it
					// shows whatever the editor left in the model, in model order.
					videosListModel.removeAllElements();
					for (Video v : PlayerSetUp.getVideos()) {
						videosListModel.addElement(v);
					}
				}
			}
		});
		btnVideosAddNew.setBounds(278, 22, 95, 23);
		panelVideos.add(btnVideosAddNew);
		btnVideosEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// -1 means no selection, and in that case the button does nothing.
				int selectedIndex = listVideos.getSelectedIndex();
				if (selectedIndex != -1) {
					Video selectedVideo = (Video) videosListModel
							.get(selectedIndex);
					VideoEditor videoEditor = new VideoEditor(selectedVideo,
							PSUEditor.this, EditorMode.EDIT);
					videoEditor.setVisible(true);
					if (videoEditor.getSave()) {
						videosListModel.removeAllElements();
						for (Video v : PlayerSetUp.getVideos()) {
							videosListModel.addElement(v);
						}
					}
				}

			}
		});
		btnVideosEdit.setBounds(278, 56, 95, 23);
		panelVideos.add(btnVideosEdit);
		btnVideosRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int selectedIndex = listVideos.getSelectedIndex();
				if (selectedIndex != -1) {
					Video selectedVideo = (Video) videosListModel
							.get(selectedIndex);
					// The Video is removed from PlayerSetUp first and then from the list by
					// object. This keeps the two in step without rebuilding the list.
					PlayerSetUp.removeVideo(selectedVideo);
					videosListModel.removeElement(selectedVideo);
				}

			}
		});
		btnVideosRemove.setBounds(278, 91, 95, 23);
		panelVideos.add(btnVideosRemove);
		scrollPaneVideos.setBounds(12, 22, 258, 92);
		panelVideos.add(scrollPaneVideos);
		panelALC.setBounds(10, 448, 383, 128);

		contentPanel.add(panelALC);
		panelALC.setLayout(null);
		buttonALCAddNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same flow as adding a video: an ADD_NEW editor on a default ALC, then a rebuild
				// of the list from PlayerSetUp after a save.
				ALCEditor alcEditor = new ALCEditor(
						PSUDefaultValues.getDefaultALC(), PSUEditor.this,
						EditorMode.ADD_NEW);
				alcEditor.setVisible(true);
				if (alcEditor.getSave()) {
					alcsListModel.removeAllElements();
					for (AdditionalLectureContent alc : PlayerSetUp.getAlcs()) {
						alcsListModel.addElement(alc);
					}
				}

			}
		});
		buttonALCAddNew.setBounds(278, 22, 95, 23);
		panelALC.add(buttonALCAddNew);
		buttonALCEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Edits the selected ALC in EDIT mode and refills the list from PlayerSetUp only
				// if the editor saved. Nothing happens when no row is selected.
				int selectedIndex = listAlcs.getSelectedIndex();
				if (selectedIndex != -1) {
					AdditionalLectureContent selectedALC = (AdditionalLectureContent) alcsListModel
							.get(selectedIndex);
					ALCEditor alcEditor = new ALCEditor(selectedALC,
							PSUEditor.this, EditorMode.EDIT);
					alcEditor.setVisible(true);
					if (alcEditor.getSave()) {
						alcsListModel.removeAllElements();
						for (AdditionalLectureContent alc : PlayerSetUp
								.getAlcs()) {
							alcsListModel.addElement(alc);
						}
					}
				}

			}
		});
		buttonALCEdit.setBounds(278, 56, 95, 23);
		panelALC.add(buttonALCEdit);
		buttonALCRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int selectedIndex = listAlcs.getSelectedIndex();
				if (selectedIndex != -1) {
					AdditionalLectureContent selectedALC = (AdditionalLectureContent) alcsListModel
							.get(selectedIndex);
					// Removes the ALC from PlayerSetUp and then from the list model, in the same
					// order as the video removal.
					PlayerSetUp.removeALC(selectedALC);
					alcsListModel.removeElement(selectedALC);
				}

			}
		});
		buttonALCRemove.setBounds(278, 90, 95, 23);
		panelALC.add(buttonALCRemove);
		scrollPaneALCs.setBounds(12, 22, 258, 92);
		panelALC.add(scrollPaneALCs);
		{
			// The save button sits in a right-aligned bar at the bottom of the dialog, outside the
			// absolutely laid out content panel.
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				saveButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						JFileChooser fc = new JFileChooser();

						FileFilter filter = new ExtensionFileFilter(
								"Player Set Up", new String[] { "xml" });
						fc.setFileFilter(filter);
						fc.setDialogTitle(selectPSULocationAndName);
						// A save dialog, so the user may type a new file name as well as pick an
						// existing file.
						int returnVal = fc.showSaveDialog(PSUEditor.this);

						if (returnVal == JFileChooser.APPROVE_OPTION) {
							File file = fc.getSelectedFile();

							// The suffix is appended unless the chosen path has it already, for
							// example "lecture" and "lecture.psu.xml" both give "lecture.psu.xml".
							if (!file.getName().endsWith(".psu.xml")) {
								file = new File(file.getAbsoluteFile() + ".psu.xml");
							}
							// Writes the whole current PlayerSetUp, including every live edit made
							// in this dialog, to the chosen file.
							PlayerSetUp.createXMLRepresentationToFileLocation(file);

							// The dialog is disposed only after a file was approved and written.
							// Cancelling the chooser leaves the editor open.
							dispose();
						}
					}
				});

				buttonPane.add(saveButton);
				// Makes Enter trigger Save while the dialog has focus.
				getRootPane().setDefaultButton(saveButton);
			}
		}
	}

	/**
	 * Sets all the strings needed for correct localization of the GUI.
	 */
	@Override
	public void setStringValues() {
		// Loads every visible string from MessagesService by key. It can be called again to
		// relabel the open dialog.
		setTitle(MessagesService.getString("PSUEditor.this.title")); //$NON-NLS-1$
		// Cached in fields because the file chooser titles are read later, when a chooser opens,
		// not when this method runs.
		chooseCCEFile = new String(
				MessagesService.getString("PSUEditor.message.chooseCCEFile")); //$NON-NLS-1$
		selectPSULocationAndName = new String(
				MessagesService.getString("PSUEditor.message.selectPSU")); //$NON-NLS-1$
		panelNavigation.setBorder(new TitledBorder(null, MessagesService.getString("PSUEditor.panelNavigation.border.text"), //$NON-NLS-1$
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		// Nested size and position panels get a titled border built on the look-and-feel's
		// TitledBorder border with black title text. The top-level panels use the default border
		// and color.
		panelNavigationSize.setBorder(new TitledBorder(UIManager
				.getBorder("TitledBorder.border"), MessagesService.getString("PSUEditor.panelNavigationSize.border.text"), //$NON-NLS-1$ //$NON-NLS-2$
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelNavigationPosition.setBorder(new TitledBorder(UIManager
				.getBorder("TitledBorder.border"), MessagesService.getString("PSUEditor.panelNavigationPosition.border.text"), //$NON-NLS-1$ //$NON-NLS-2$
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelCCE.setBorder(new TitledBorder(UIManager
				.getBorder("TitledBorder.border"), MessagesService.getString("PSUEditor.panelCCE.border.text"), //$NON-NLS-1$ //$NON-NLS-2$
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelVideos.setBorder(new TitledBorder(null, MessagesService.getString("PSUEditor.panelVideos.border.text"), //$NON-NLS-1$
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelALC.setBorder(new TitledBorder(null, MessagesService.getString("PSUEditor.panelALC.border.text"), //$NON-NLS-1$
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		chckbxNavigationAutoOn.setText(MessagesService.getString("PSUEditor.chckbxNavigationAutoOn.text")); //$NON-NLS-1$
		chckbxNavigationOnTop.setText(MessagesService.getString("PSUEditor.chckbxNavigationOnTop.text")); //$NON-NLS-1$
		chckbxNavigationResizable.setText(MessagesService.getString("PSUEditor.chckbxNavigationResizable.text")); //$NON-NLS-1$
		// A colon is appended to each label's localized text, so the message entries hold only the
		// bare words.
		lblNavigationTitle.setText(MessagesService.getString("PSUEditor.lblNavigationTitle.text") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		lblNavigationWidth.setText(MessagesService.getString("PSUEditor.lblNavigationWidth.text") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		lblNavigationHeight.setText(MessagesService.getString("PSUEditor.lblNavigationHeight.text") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		lblLocationX.setText(MessagesService.getString("PSUEditor.lblLocationX.text") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		lblLocationY.setText(MessagesService.getString("PSUEditor.lblLocationY.text") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		lblFileUri.setText(MessagesService.getString("PSUEditor.lblFileUri.text") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		btnCCEAddLocalFile.setText(MessagesService.getString("PSUEditor.btnCCEAddLocalFile.text")); //$NON-NLS-1$
		btnVideosAddNew.setText(MessagesService.getString("PSUEditor.btnVideosAddNew.text")); //$NON-NLS-1$
		btnVideosEdit.setText(MessagesService.getString("PSUEditor.btnVideosEdit.text")); //$NON-NLS-1$
		btnVideosRemove.setText(MessagesService.getString("PSUEditor.btnVideosRemove.text")); //$NON-NLS-1$
		buttonALCAddNew.setText(MessagesService.getString("PSUEditor.buttonALCAddNew.text")); //$NON-NLS-1$
		buttonALCEdit.setText(MessagesService.getString("PSUEditor.buttonALCEdit.text")); //$NON-NLS-1$
		buttonALCRemove.setText(MessagesService.getString("PSUEditor.buttonALCRemove.text")); //$NON-NLS-1$
		saveButton.setText(MessagesService.getString("PSUEditor.saveButton.text")); //$NON-NLS-1$
	}
}

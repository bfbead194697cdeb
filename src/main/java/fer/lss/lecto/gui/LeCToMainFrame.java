/*
 * Builds the main recording window and wires its menus and buttons to the lecture model and to the
 * settings, profile, language, help and publishing services. Record and Stop hand their work to
 * new threads that call Lecture.startEncoding or Lecture.stopEncoding, while one background timer
 * thread polls the lecture state and refreshes the elapsed-time label. Widgets live in static
 * fields, so the static setupSourceLabels can refresh the source list without an instance, and
 * each constructor call replaces those fields. Picking a language runs setStringValues, which
 * relabels every widget and then rebuilds the presets and profiles menus, so their contents follow
 * the current locale and the lecture's current parameters.
 */
package fer.lss.lecto.gui;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.LeCToGlobalState;
import fer.lss.lecto.encoder.FFMPEGEncoder;
import fer.lss.lecto.exceptions.FailedToInitLectureWithProfileException;
import fer.lss.lecto.filters.ExtensionFileFilter;
import fer.lss.lecto.gui.locale.ILocale;
import fer.lss.lecto.gui.locale.LeCToLocale;
import fer.lss.lecto.gui.psu.PSUEditor;
import fer.lss.lecto.gui.translate.DeleteLanguagesDialog;
import fer.lss.lecto.gui.translate.ExportLanguagesDialog;
import fer.lss.lecto.gui.translate.LeCToTranslateDialog;
import fer.lss.lecto.gui.userprofiles.DeleteProfilesDialog;
import fer.lss.lecto.gui.userprofiles.ExportProfilesDialog;
import fer.lss.lecto.gui.userprofiles.SaveProfileDialog;
import fer.lss.lecto.model.DefaultEncodingParameters;
import fer.lss.lecto.model.Lecture;
import fer.lss.lecto.model.LectureState;
import fer.lss.lecto.services.ContentChangeEventService;
import fer.lss.lecto.services.HelpService;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.services.encoding.EncodingService;
import fer.lss.lecto.services.libraries.LibrariesService;
import fer.lss.lecto.services.translate.TranslateService;
import fer.lss.lecto.services.usersettings.UserPresetService;
import fer.lss.lecto.services.usersettings.UserProfilesService;
import fer.lss.lecto.services.usersettings.UserSettingsService;
import fer.lss.lecto.services.usersettings.model.UserSettings;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.xml.sax.SAXException;

/**
 * Main GUI class that implements functionalities of main GUI window.
 * Encoding start/pause/stop, profiles, libraries, locale and edit frames are called
 * through it.
 */
public class LeCToMainFrame extends JFrame implements ILocale {

	private static final long serialVersionUID = 1L;
	/**
	 * Gives anonymous listeners a direct reference to this frame, used as the owner of the About
	 * dialog, the lecture editor and the file chooser.
	 */
	private final JFrame thisFrame = this;
	private static JPanel contentPane;
	/**
	 * Shows the elapsed time as hh:mm:ss; updateGUI resets it while IDLE and the timer thread
	 * rewrites it while ENCODING.
	 */
	private static JLabel labelRecordingDuration = null;
	private static JButton btnStop = null;
	private static JButton btnRecord = null;
	
	/**
	 * Replaced by setPresetsRadioButtonItems on every rebuild, so
	 * deselectAllDefaultPresetsRadioButtons always clears the group of the items currently in the
	 * menu.
	 */
	private static ButtonGroup buttonGroupRecordingParameters = null;
	
	private static JMenu mnSettings = null;
	private static JMenu mnSettingsMenu;
	private static JMenu mnPresets = null;
	private static JMenu mnProfiles = null;
	private static JMenu mnProfileEdit = null;
	/**
	 * Replaced by fillUserProfilesMenu on every rebuild, which keeps only the current profile
	 * items mutually exclusive.
	 */
	private static ButtonGroup buttonGroupUserProfiles = null;
	private JMenuItem mntmSaveProfile = null;
	private static JMenuItem mntmExportProfiles = null;
	private static JMenuItem mntmImportProfiles = null;
	private static JMenuItem mntmDeleteProfiles = null;
	
	private static JMenu mnPublish = null;
	private static JMenuItem menuGeneratePSU = null;
		
	private static JMenu mnHelp = null;
	private static JMenu mnHelpMenu;
	private static JMenuItem mntmHelp = null;
	private static JMenuItem mntmAbout = null;
	
	/**
	 * Title of every error dialog; setStringValues reloads it in the current language.
	 */
	private String leCToErrorMessage;

	private static JMenuBar menuBar = null;
	private static JMenuBar mainMenuBar;
	
	/**
	 * One group spans both built-in and custom locales, so only one language item can be selected
	 * at a time; fillLanguagesMenu replaces it on each rebuild.
	 */
	private static ButtonGroup buttonGroupLocales = null;
	private String associateWithCCEMessage;
	
	/**
	 * Title of the language pack file chooser, cached by setStringValues.
	 */
	private String chooseLanguagePacks;
	private String chooseProfilePacks;
	
	/**
	 * The import messages are cached by setStringValues and shown by importLanguages and
	 * importProfiles; the success text follows the count of imported files.
	 */
	private String languageImportSuccessMessage;
	private String languageImportErrorMessage;
	private String profileImportSuccessMessage;
	private String profileImportErrorMessage;
	
	private static JMenu mnLocale = null;
	private static JMenuItem mntmTranslate = null;
	
	private static JMenuItem mntmImportLanguages = null;
	private static JMenuItem mntmExportLanguages = null;
	private static JMenuItem mntmLanguageDelete = null;
	private static JMenuItem mntmLog = null;
	/**
	 * Each listener is created once in initLanguageActionListeners and stays attached to the same
	 * item objects, which fillLanguagesMenu adds back under the edit submenu on every rebuild.
	 */
	private static ActionListener mntmTranslateActionListener;
	private static ActionListener mntmImportLanguagesActionListener;
	private static ActionListener mntmExportLanguagesActionListener;
	private static ActionListener mntmLanguageDeleteActionListener;
	
	private static JMenu mnLanguageEdit = null;
	
	/**
	 * The widgets from here to lblDots get an instance here and a new one in createGUI;
	 * setStringValues and setupSourceLabels act on whichever instance the field holds at the time.
	 */
	private static JButton btnPause = new JButton();
	private static JCheckBox chckbxMinimizeOnRecord = new JCheckBox();
	private static JButton btnLiveLog = new JButton();
	
	private static JLabel lblCurrentSources = new JLabel();
	private static JButton btnConfigureSource = new JButton();
	
	private static JLabel lblSource1 = new JLabel();
	private static JLabel lblSource2 = new JLabel();
	private static JLabel lblSource3 = new JLabel();
	private static JLabel lblDots = new JLabel("...");
	
	/**
	 * Shared with the lecture's summoner, which receives it in the constructor; the Log menu item
	 * and the configure button show or hide it.
	 */
	private static LeCToLogFrame logFrame;
	
	/**
	 * The elapsed-time polling thread; beginTimerUpdating starts a new one only when this is null
	 * or no longer alive.
	 */
	private static Thread lectureDurationTimeThread;
	private JMenu mnFileEdit;
	private JMenuItem mntmEncoding;
	private JMenuItem mntmOther;
	private JMenuItem mntmResolutions;
	private JLabel lblStatus;
	/**
	 * Bounds of the configure button at its base position, captured once in createGUI;
	 * setupSourceLabels offsets from this value rather than from the button's current bounds, so
	 * repeated calls never accumulate a shift.
	 */
	private static Rectangle btnConfigureSourcesRect; 
	
	/**
	 * Create the frame.
	 */
	public LeCToMainFrame() {
	
		// Every component used by createGUI and the listener setup is created first, because those
		// methods add them to menus and attach listeners to them.
		buttonGroupRecordingParameters = new ButtonGroup();
		mainMenuBar = new JMenuBar();
		mnSettingsMenu = new JMenu();
		mnPresets = new JMenu();
		mnProfiles = new JMenu();
		mnProfileEdit = new JMenu();
		buttonGroupUserProfiles = new ButtonGroup();
		mntmSaveProfile = new JMenuItem();
		mntmExportProfiles = new JMenuItem();
		mntmImportProfiles = new JMenuItem();
		mntmDeleteProfiles = new JMenuItem();
		mnPublish = new JMenu();
		menuGeneratePSU = new JMenuItem();
		mnHelpMenu = new JMenu();
		mntmAbout = new JMenuItem();
		mntmHelp = new JMenuItem();
		mnLocale = new JMenu();
		mntmTranslate = new JMenuItem();
		mntmImportLanguages = new JMenuItem();
		mntmExportLanguages = new JMenuItem();
		btnStop = new JButton();
		btnRecord = new JButton();
		contentPane = new JPanel();
		leCToErrorMessage = new String();
		mnLanguageEdit = new JMenu();
		mntmLanguageDelete = new JMenuItem();
		mntmLog = new JMenuItem();
		
		// createGUI must come before setStringValues, since it creates mnFileEdit, mntmEncoding,
		// mntmResolutions and mntmOther, which are still null until then and which setStringValues
		// labels.
		createGUI();
		initLanguageActionListeners();
		initUserProfilesActionListeners();
		
		// The log frame is created after the GUI, and the summoner gets references to both the log
		// frame and this main frame.
		logFrame = new LeCToLogFrame(Lecture.getSummoner());
		Lecture.getSummoner().setLogFrame(logFrame);
		Lecture.getSummoner().setMainFrame(this);
		
		// Runs last: it sets every visible text in the current locale and builds the presets and
		// profiles menus, which need the lecture state the earlier steps have set up.
		setStringValues();
	}
	
	private void initUserProfilesActionListeners() {
		// Save and Delete open their dialogs and rebuild the profiles menu as soon as setVisible
		// returns.
		mntmSaveProfile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				SaveProfileDialog dialog = new SaveProfileDialog(LeCToMainFrame.this);
				dialog.setVisible(true);
				LeCToMainFrame.this.fillUserProfilesMenu();
			}
		});
		
		mntmImportProfiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JFileChooser fc = new JFileChooser();
				// Only .lpp files are offered and several may be picked at once; a cancelled or
				// closed chooser imports nothing.
				FileFilter filter = new ExtensionFileFilter("LeCTo Profile Pack", new String[] {"lpp"});
				fc.setFileFilter(filter);
				fc.setDialogTitle(LeCToMainFrame.this.chooseProfilePacks);
				fc.setMultiSelectionEnabled(true);
				int returnVal = fc.showOpenDialog(LeCToMainFrame.this);
				
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					File[] files = fc.getSelectedFiles();
					importProfiles(files);
				}
			}
		});
		
		mntmExportProfiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				ExportProfilesDialog exportProfilesDialog = new ExportProfilesDialog(LeCToMainFrame.this);
				exportProfilesDialog.setVisible(true);
			}
		});
		
		mntmDeleteProfiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				DeleteProfilesDialog deleteProfilesDialog = new DeleteProfilesDialog(LeCToMainFrame.this);
				deleteProfilesDialog.setVisible(true);
				LeCToMainFrame.this.fillUserProfilesMenu();
			}
		});
	}
	
	private void initLanguageActionListeners() {
		mntmTranslateActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				LeCToTranslateDialog dialog = new LeCToTranslateDialog(LeCToMainFrame.this);
				dialog.setVisible(true);

				// The languages menu is rebuilt only when the translate dialog reports that it
				// saved, so a cancelled translation leaves the menu untouched.
				if(dialog.getSave())
					LeCToMainFrame.this.fillLanguagesMenu();
			}
		};
		
		mntmImportLanguagesActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JFileChooser fc = new JFileChooser();
				// Same flow as profile import, but for .llp language packs; importLanguages
				// handles each chosen file.
				FileFilter filter = new ExtensionFileFilter("LeCTo Language Pack", new String[] {"llp"});
				fc.setFileFilter(filter);
				fc.setDialogTitle(LeCToMainFrame.this.chooseLanguagePacks);
				fc.setMultiSelectionEnabled(true);
				int returnVal = fc.showOpenDialog(LeCToMainFrame.this);
				
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					File[] files = fc.getSelectedFiles();
					importLanguages(files);
				}
			}
		};
		
		mntmExportLanguagesActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				ExportLanguagesDialog exportLanguagesDialog = new ExportLanguagesDialog(LeCToMainFrame.this);
				exportLanguagesDialog.setVisible(true);
			}
		};
		
		mntmLanguageDeleteActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				System.out.println("Action per del");
				DeleteLanguagesDialog deleteLanguagesDialog = new DeleteLanguagesDialog(LeCToMainFrame.this);
				deleteLanguagesDialog.setVisible(true);
				// Rebuilds the locale list once the delete dialog's setVisible returns, so removed
				// languages disappear from the menu.
				LeCToMainFrame.this.fillLanguagesMenu();
			}
		};
		
		mntmTranslate.addActionListener(mntmTranslateActionListener);
		mntmImportLanguages.addActionListener(mntmImportLanguagesActionListener);
		mntmExportLanguages.addActionListener(mntmExportLanguagesActionListener);
		mntmLanguageDelete.addActionListener(mntmLanguageDeleteActionListener);
	}
	
	private void createGUI(){
		//gui postavke:
		this.addWindowListener(new WindowAdapter(){
			 
            // On window close the libraries are cleared and the user settings saved before the
            // frame's EXIT_ON_CLOSE ends the process; a failed save is only printed and does not
            // stop the exit.
            @Override
            public void windowClosing(WindowEvent e){
            	LibrariesService.clearAllLibraries();
                try {
					UserSettingsService.save();
				} catch (IOException e1) {
					System.out.println("ERROR USER SAVING");
				}
            }
        });

		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(LeCToMainFrame.class.getResource("/images/favicon32T.png")));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The window is fixed at 529 by 272 pixels and not resizable, since the content pane uses
		// absolute positions set with setBounds.
		setBounds(100, 100, 529, 272);
		

		//menus:
		setJMenuBar(mainMenuBar);
		
		mainMenuBar.add(mnSettingsMenu);
		
		mnPresets.setIcon(new ImageIcon(LeCToMainFrame.class.getResource("/images/icons/presets.png")));
		mnSettingsMenu.add(mnPresets);
		

		//Locale menu config
		mnLocale.setIcon(new ImageIcon(LeCToMainFrame.class.getResource("/images/icons/languages.png")));
		
		// fillLanguagesMenu empties and refills mnLocale, so it may be called here and again after
		// any import, translation or deletion.
		fillLanguagesMenu();
		
		mnSettingsMenu.add(mnLocale);
		
		mnFileEdit = new JMenu("");
		mnSettingsMenu.add(mnFileEdit);
		
		mntmEncoding = new JMenuItem("");
		// Each of the three items opens a settings file named by UserSettingsService in the
		// desktop's default application; an IOException is only printed.
		mntmEncoding.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event){
				try {
					Desktop.getDesktop().open(new File(UserSettingsService.getContainerFilePath()));
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		});
		mnFileEdit.add(mntmEncoding);
		
		mntmResolutions = new JMenuItem("");
		mntmResolutions.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Desktop.getDesktop().open(new File(UserSettingsService.getResolutionFilePath()));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		mnFileEdit.add(mntmResolutions);
		
		mntmOther = new JMenuItem("");
		mntmOther.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Desktop.getDesktop().open(new File(UserSettingsService.getOtherFilePath()));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		mnFileEdit.add(mntmOther);
		
		mainMenuBar.add(mnPublish);
		
		menuGeneratePSU.setIcon(new ImageIcon(LeCToMainFrame.class.getResource("/images/icons/publish.png")));
		menuGeneratePSU.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PSUEditor dialog = new PSUEditor(LeCToMainFrame.this);
		    	dialog.setVisible(true);
			}
		});
		mnPublish.add(menuGeneratePSU);
		
		mainMenuBar.add(mnHelpMenu);
		
		mntmHelp.setIcon(new ImageIcon(LeCToMainFrame.class.getResource("/images/icons/help.png")));
		mntmHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				
				// Opens the help frame with a null argument.
				HelpService.showHelpFrame(null);
			}
		});
		mnHelpMenu.add(mntmHelp);
		
		mntmAbout.setIcon(new ImageIcon(LeCToMainFrame.class.getResource("/images/icons/about.png")));
		mntmAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AboutDialog aboutDialog = new AboutDialog(thisFrame);
				aboutDialog.setVisible(true);
			}
		});
		mnHelpMenu.add(mntmAbout);
		
		mntmLog = new JMenuItem();
		mntmLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A second click while the log is already showing does nothing.
				if (logFrame.isVisible())
					return;
				logFrame.setVisible(true);
			}
		});
		mnHelpMenu.add(mntmLog);
		
		//main window content panel config
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));

		contentPane.setBackground(UIManager.getColor("InternalFrame.inactiveTitleGradient"));
		setContentPane(contentPane);
		// With a null layout every component below is placed purely by its setBounds coordinates.
		contentPane.setLayout(null);
		

		btnStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LeCToMainFrame.this.stop();
			}
		});
		btnStop.setIcon(new ImageIcon(LeCToMainFrame.class.getResource("/images/buttonStop.png")));
		btnStop.setBounds(146, 96, 52, 52);
		contentPane.add(btnStop);
		
		btnRecord.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// record only starts a worker thread, so the window is minimized right away,
				// whether or not encoding has begun yet.
				LeCToMainFrame.this.record();
				if(chckbxMinimizeOnRecord.isSelected()) {
					LeCToMainFrame.this.setState(Frame.ICONIFIED);
				}
				
			}
		});
		btnRecord.setIcon(new ImageIcon(LeCToMainFrame.class.getResource("/images/buttonRecord.png")));
		btnRecord.setBounds(22, 96, 52, 52);
		contentPane.add(btnRecord);
		
		
		// Starts as 00:00:00.
		labelRecordingDuration = new JLabel(parseRecordingTime(0));
		labelRecordingDuration.setFont(new Font("Courier New", Font.BOLD, 30));
		labelRecordingDuration.setHorizontalAlignment(SwingConstants.CENTER);
		labelRecordingDuration.setBounds(22, 48, 176, 24);
		contentPane.add(labelRecordingDuration);
		
		
		btnPause = new JButton();
		btnPause.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Pause acts only while ENCODING; in any other state the click is ignored.
				// Resuming goes through Record, which accepts the PAUSED state.
				if(Lecture.getLectureState() == LectureState.ENCODING){
					try {
						Lecture.pauseEncoding();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				
			}
		});
		btnPause.setIcon(new ImageIcon(LeCToMainFrame.class.getResource("/images/buttonPause.png")));
		btnPause.setToolTipText(null);
		btnPause.setBounds(82, 96, 52, 52);
		contentPane.add(btnPause);
		
		
		chckbxMinimizeOnRecord = new JCheckBox();
		chckbxMinimizeOnRecord.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		chckbxMinimizeOnRecord.setBackground(UIManager.getColor("InternalFrame.inactiveTitleGradient"));
		chckbxMinimizeOnRecord.setBounds(51, 175, 147, 23);
		contentPane.add(chckbxMinimizeOnRecord);
		
		btnLiveLog = new JButton();
		btnLiveLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
			}
		});


		//sources
		JSeparator separator = new JSeparator();
	    separator.setOrientation(SwingConstants.VERTICAL);
	    separator.setBounds(221, 18, 2, 179); 
	    contentPane.add(separator);
	    
	    lblCurrentSources = new JLabel();
	    lblCurrentSources.setFont(new Font("Segoe UI", Font.PLAIN, 12));
	    lblCurrentSources.setBounds(260, 18, 114, 24);
	    contentPane.add(lblCurrentSources);
	    
		btnConfigureSource = new JButton();
		btnConfigureSource.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Source configuration is allowed only while IDLE. The global flag set here tells
				// the locale listeners not to reset the lecture to default parameters after the
				// user has begun editing it.
				if (!Lecture.getLectureState().equals(LectureState.IDLE)) {
					return;
				}
				UserSettingsService.refreshData();
				if (logFrame != null)
					logFrame.setVisible(false);
				LeCToGlobalState.USER_CLICKED_LECTURE_EDITING = true;
				LectureEditor lectureEditor = new LectureEditor(thisFrame);
				lectureEditor.setVisible(true);
				
			}
		});
		btnConfigureSource.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		btnConfigureSource.setBounds(329, 175, 108, 23);
		// Captured at the base position of y = 175, just below the dots label, which
		// setupSourceLabels uses as the reference for every shift.
		btnConfigureSourcesRect = btnConfigureSource.getBounds();
		
		contentPane.add(btnConfigureSource);
		
		// Source rows are stacked at y = 48, 83 and 122, each 30 pixels high, with the dots row at
		// y = 151.
		lblSource1 = new JLabel();
		lblSource1.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		lblSource1.setBounds(259, 48, 242, 30);
		contentPane.add(lblSource1);
		
		lblSource2 = new JLabel();
		lblSource2.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		lblSource2.setBounds(259, 83, 242, 30);
		contentPane.add(lblSource2);
		
		lblSource3 = new JLabel();
		lblSource3.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		lblSource3.setBounds(259, 122, 242, 30);
		contentPane.add(lblSource3);
		
		lblDots = new JLabel("...");
		lblDots.setHorizontalAlignment(SwingConstants.CENTER);
		lblDots.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		lblDots.setBounds(259, 151, 242, 24);
		contentPane.add(lblDots);
	
		lblStatus = new JLabel("");
		lblStatus.setHorizontalAlignment(SwingConstants.CENTER);
		lblStatus.setForeground(Color.RED);
		// Red status line at the top of the left pane, shown or hidden by the status methods
		// below.
		lblStatus.setBounds(10, 18, 201, 14);
		contentPane.add(lblStatus);
		
		//defaults sources config on startup
		setupSourceLabels();
				
	}
	
	/**
	 * Updates the source labels and the position of the configure button
	 * to match the encoders of the current lecture.
	 */
	public static void setupSourceLabels() {
		//Configure gui by number of sources
		switch(Lecture.getEncoders().size()) {
		// With no encoders all rows are hidden and the button keeps its current bounds.
		case 0:
			lblSource1.setVisible(false);
			lblSource2.setVisible(false);
			lblSource3.setVisible(false);
			break;
		case 1:
			lblSource1.setVisible(true);
			lblSource2.setVisible(false);
			lblSource3.setVisible(false);
			// Moves the button up 84 pixels from y = 175 to y = 91, directly under the first row,
			// which ends at y = 78.
			btnConfigureSource.setBounds(
					(int) Math.round(btnConfigureSourcesRect.getX()), 
					(int) Math.round(btnConfigureSourcesRect.getY() - 84), 
					(int) Math.round(btnConfigureSourcesRect.getWidth()), 
					(int) Math.round(btnConfigureSourcesRect.getHeight()));
			break;
		case 2:
			lblSource1.setVisible(true);
			lblSource2.setVisible(true);
			lblSource3.setVisible(false);
			// Shift of 54 pixels puts the button at y = 121, just below the second row, which ends
			// at y = 113.
			btnConfigureSource.setBounds(
					(int) Math.round(btnConfigureSourcesRect.getX()), 
					(int) Math.round(btnConfigureSourcesRect.getY() - 54), 
					(int) Math.round(btnConfigureSourcesRect.getWidth()), 
					(int) Math.round(btnConfigureSourcesRect.getHeight()));
			break;
		default:
			lblSource1.setVisible(true);
			lblSource2.setVisible(true);
			lblSource3.setVisible(true);	
			// Three or more encoders: a 24 pixel shift puts the button at y = 151, under the third
			// row, which ends at y = 152.
			btnConfigureSource.setBounds(
					(int) Math.round(btnConfigureSourcesRect.getX()), 
					(int) Math.round(btnConfigureSourcesRect.getY() - 24), 
					(int) Math.round(btnConfigureSourcesRect.getWidth()), 
					(int) Math.round(btnConfigureSourcesRect.getHeight()));
			
			break;
		}
		
		// Every encoder is cast to FFMPEGEncoder, so the list must hold only that type; only the
		// first three get a row. HTML text lets long device names wrap inside the 242 pixel label,
		// and an audio device is appended after " + ", as in "1. Camera + Mic".
		for (int i = 0; i < Lecture.getEncoders().size(); i++) {
			FFMPEGEncoder encoder = (FFMPEGEncoder) Lecture.getEncoders().get(i);
			
			if (i == 0) {
				if (encoder.getMediaOptions().getHasAudio()) {
					lblSource1.setText("<html>1. "+encoder.getMediaOptions().getVideoInput().getDeviceName()+
							" + "+encoder.getMediaOptions().getAudioInput().getDeviceName()+"</html>");
				} else {
					lblSource1.setText("<html>1. "+encoder.getMediaOptions().getVideoInput().getDeviceName()+"</html>");
				}
			}
			
			if (i == 1) {
				if (encoder.getMediaOptions().getHasAudio()) {
					lblSource2.setText("<html>2. "+encoder.getMediaOptions().getVideoInput().getDeviceName()+
							" + "+encoder.getMediaOptions().getAudioInput().getDeviceName()+"</html>");
				} else {
					lblSource2.setText("<html>2. "+encoder.getMediaOptions().getVideoInput().getDeviceName()+"</html>");
				}
			}
			
			if (i == 2) {
				if (encoder.getMediaOptions().getHasAudio()) {
					lblSource3.setText("<html>3. "+encoder.getMediaOptions().getVideoInput().getDeviceName()+
							" + "+encoder.getMediaOptions().getAudioInput().getDeviceName()+"</html>");
				} else {
					lblSource3.setText("<html>3. "+encoder.getMediaOptions().getVideoInput().getDeviceName()+"</html>");
				}
			}
		}
		// With more than three encoders the dots row fills y = 151 to 175, so the button returns
		// to its base position below it.
		if(Lecture.getEncoders().size() > 3){
			lblDots.setVisible(true);
			btnConfigureSource.setBounds(
					(int) Math.round(btnConfigureSourcesRect.getX()), 
					(int) Math.round(btnConfigureSourcesRect.getY()), 
					(int) Math.round(btnConfigureSourcesRect.getWidth()), 
					(int) Math.round(btnConfigureSourcesRect.getHeight()));
		} else {
			lblDots.setVisible(false);
		}
	}
	
	private void deselectAllUserProfileRadioButtons() {
		// Unselects every profile item, for example after a preset is chosen or a profile fails to
		// load.
		buttonGroupUserProfiles.clearSelection();
	}
	
	private void deselectAllDefaultPresetsRadioButtons() {
		// Unselects every preset item, used when a profile replaces the lecture parameters.
		buttonGroupRecordingParameters.clearSelection();
	}
	
	private void fillUserProfilesMenu() {
		// A fresh group and an emptied menu mean profiles deleted since the last rebuild vanish
		// and new ones appear.
		buttonGroupUserProfiles = new ButtonGroup();
		mnProfiles.removeAll();
		
		for(final String profileName : UserProfilesService.getProfileNames()) {
			final JRadioButtonMenuItem radioButtonMenuItem = new JRadioButtonMenuItem(profileName);
			radioButtonMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						// On success the source rows are refreshed and the preset selection
						// cleared. On failure an error is shown, profile selection is cleared and
						// UserPresetService.initLecture sets up the lecture instead; the source
						// rows are refreshed only on success. updateGUI runs in both cases.
						UserProfilesService.initLectureWithPofile(profileName);
						setupSourceLabels();
						deselectAllDefaultPresetsRadioButtons();
					} catch (FailedToInitLectureWithProfileException e) {
						JOptionPane.showMessageDialog(
								null, 
								MessagesService.getString("LeCToMainFrame.initLectureWithProfileFailed"), 
								LeCToMainFrame.this.leCToErrorMessage, 
								JOptionPane.ERROR_MESSAGE, 
								new ImageIcon(getClass().getResource("/images/logo.png")));
						LeCToMainFrame.this.deselectAllUserProfileRadioButtons();
						UserPresetService.initLecture();
					}
					LeCToMainFrame.this.updateGUI();
				}
			});
			buttonGroupUserProfiles.add(radioButtonMenuItem);
			mnProfiles.add(radioButtonMenuItem);
		}
		
		// removeAll also removed the edit submenu, so it is appended again at the bottom after the
		// profile items.
		mnProfileEdit.add(mntmSaveProfile);
		mnProfileEdit.add(mntmImportProfiles);
		mnProfileEdit.add(mntmExportProfiles);
		mnProfileEdit.add(mntmDeleteProfiles);
	
		mnProfiles.add(mnProfileEdit);
		
	}
	
	private void fillLanguagesMenu() {
		buttonGroupLocales = new ButtonGroup();
		mnLocale.removeAll();
		// Built-in locales are listed first, each labelled with its locale's country code and
		// icon; the item matching MessagesService's current locale is preselected.
		for(final LeCToLocale leCToLocale : MessagesService.getAvailableLocales()) {
			JRadioButtonMenuItem localeMenuItem = new JRadioButtonMenuItem(leCToLocale.getLocale().getCountry());
			mnLocale.add(localeMenuItem);
			localeMenuItem.setIcon(leCToLocale.getImageIcon());
			buttonGroupLocales.add(localeMenuItem);
			
			if(leCToLocale.getLocale().equals(MessagesService.getLocale())) {
				localeMenuItem.setSelected(true);
			}
			
			localeMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The locale is set before setStringValues so the relabelling reads strings in
					// the new language; the choice is then stored in UserSettings, and the lecture
					// is reset to the default parameters only if the user has not opened the
					// lecture editor.
					MessagesService.setLocale(leCToLocale);
					LeCToMainFrame.this.setStringValues();
					UserSettings.setLeCToLocale(leCToLocale);
					if (!LeCToGlobalState.USER_CLICKED_LECTURE_EDITING)
						Lecture.setDefaultParameters(EncodingService.getDefaultDefaultEncodingParameters());
				}
			});
		}
		
		// Custom locales follow the built-in ones and behave identically, sharing the same button
		// group.
		for(final LeCToLocale leCToLocale : MessagesService.getCustomLocales()) {
			JRadioButtonMenuItem localeMenuItem = new JRadioButtonMenuItem(leCToLocale.getLocale().getCountry());
			mnLocale.add(localeMenuItem);
			localeMenuItem.setIcon(leCToLocale.getImageIcon());
			buttonGroupLocales.add(localeMenuItem);
			
			if(leCToLocale.getLocale().equals(MessagesService.getLocale())) {
				localeMenuItem.setSelected(true);
			}
			
			localeMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					MessagesService.setLocale(leCToLocale);
					LeCToMainFrame.this.setStringValues();
					UserSettings.setLeCToLocale(leCToLocale);
					if (!LeCToGlobalState.USER_CLICKED_LECTURE_EDITING)
						Lecture.setDefaultParameters(EncodingService.getDefaultDefaultEncodingParameters());
				}
			});
		}
		
		// The edit submenu is added back last, after every locale item, since removeAll cleared
		// it.
		mnLocale.add(mnLanguageEdit);
		mnLanguageEdit.add(mntmTranslate);
		mnLanguageEdit.add(mntmImportLanguages);
		mnLanguageEdit.add(mntmExportLanguages);
		mnLanguageEdit.add(mntmLanguageDelete);
	}
	
	private void importProfiles(File[] profileFiles) {
		File leCToProfilePack;
		int importSuccessCount = 0;
		
		// Each file is imported independently: a failing file shows its own error dialog and the
		// loop moves on. A summary then reports the successes, so three files with one failure
		// give "2 " followed by the success message.
		for(File file : profileFiles) {
			leCToProfilePack = file;
			try {
				UserProfilesService.imporProfileFromLPPZIPArchive(leCToProfilePack);
				++importSuccessCount;
			} catch (IOException e) {
				JOptionPane.showMessageDialog(
						null, 
						profileImportErrorMessage, 
						leCToErrorMessage, 
						JOptionPane.ERROR_MESSAGE, 
						new ImageIcon(LeCTo.class.getResource("/images/logo.png")));
				e.printStackTrace();
			}
		}
		
		JOptionPane.showMessageDialog(
				null, 
				(importSuccessCount + " " + profileImportSuccessMessage), 
				MessagesService.getString("LeCToMainFrame.this.infoMessage"), 
				JOptionPane.PLAIN_MESSAGE, 
				new ImageIcon(LeCTo.class.getResource("/images/logo.png")));
		
		// Rebuilds the profiles menu so imported profiles can be picked, then refreshes the source
		// rows.
		fillUserProfilesMenu();
		setupSourceLabels();
	}
	
	private void importLanguages(File[] languageFiles) {
		File leCToLanguagePack;
		int importSuccessCount = 0;
		
		// Same per-file import with a success count as importProfiles, for language packs;
		// afterwards only the languages menu is rebuilt.
		for(File file : languageFiles) {
			leCToLanguagePack = file;
			try {
				TranslateService.importLangugeFromLLPZIPArchive(leCToLanguagePack);
				++importSuccessCount;
			} catch (IOException e) {
				JOptionPane.showMessageDialog(
						null, 
						languageImportErrorMessage, 
						leCToErrorMessage, 
						JOptionPane.ERROR_MESSAGE, 
						new ImageIcon(LeCTo.class.getResource("/images/logo.png")));
				e.printStackTrace();
			}
		}
		
		JOptionPane.showMessageDialog(
				null, 
				(importSuccessCount + " " + languageImportSuccessMessage), 
				MessagesService.getString("LeCToMainFrame.this.infoMessage"), 
				JOptionPane.PLAIN_MESSAGE, 
				new ImageIcon(LeCTo.class.getResource("/images/logo.png")));
		
		fillLanguagesMenu();
	}
	
	private void record() {
		
		// Record acts only from IDLE or PAUSED; other states ignore the click. The work runs on a
		// new thread so the event thread is not blocked by startEncoding.
		if (Lecture.getLectureState().equals(LectureState.IDLE) || 
				Lecture.getLectureState().equals(LectureState.PAUSED)) {
			
			Thread startEncodersThread = new Thread(new Runnable() {
				public void run() {
					// The timer is started before encoding begins; beginTimerUpdating does nothing
					// if a timer thread is still alive, as it may be after a pause.
					LeCToMainFrame.this.beginTimerUpdating();
					Lecture.startEncoding();
				}
			});
			startEncodersThread.start();
		}
	}
	
	private void stop() {
		
		// Stopping is only allowed while ENCODING or PAUSED. The work runs off the event thread,
		// and once stopEncoding returns the lecture goes back to IDLE with its encoders, so the next
		// Record starts a new one with the sources and preset the window shows.
		if (Lecture.getLectureState().equals(LectureState.ENCODING) || Lecture.getLectureState().equals(LectureState.PAUSED)) {
			Thread stopEncodersThread = new Thread(new Runnable() {
				public void run() {
					System.out.println("Encoding is stopping");
					// An IOException from stopEncoding is only printed, and the reset below is
					// still scheduled.
					try {
						Lecture.stopEncoding();
					} catch (IOException e) {
						e.printStackTrace();
					}
					System.out.println("Encoding stopped");
					// Back to IDLE with the same encoders from 0 s; existing output files get a time stamp.
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							Lecture.setLectureDurationInSeconds(0);
							Lecture.prepareEncoders();
							LeCToMainFrame.this.updateGUI();
						}
					});
				}
			});
			stopEncodersThread.start();
		}
	}
	
	/**
	 * Sets lecture to default "Default" preset.
	 */
	public void resetLecture() {
		Lecture.setDefaultParameters(EncodingService.getDefaultDefaultEncodingParameters());
		UserPresetService.initLecture();
		updateGUI();
	}
	
	private static String parseRecordingTime(long recordingDurationInSeconds) {
		
		// Splits seconds into hours, minutes and seconds, each padded to at least two digits by
		// the "00" pattern: 3725 gives 1, 125 / 60 = 2 and 125 % 60 = 5, so "01:02:05". Hours of
		// 100 or more print with three digits.
		int hours = (int) recordingDurationInSeconds / 3600;
		int minutes = ((int) recordingDurationInSeconds % 3600) / 60;
		int seconds = ((int) recordingDurationInSeconds % 3600) % 60;
		
        DecimalFormat format = new DecimalFormat("00"); 
		return format.format(hours) + ":" + format.format(minutes) + ":" + format.format(seconds);
	}
	
	/**
	 * Shows the pause status message.
	 */
	public void setPauseStatus() {
		// Makes the status label visible and shows the pause message in the current language.
		lblStatus.setVisible(true);
		lblStatus.setText(MessagesService.getString("FFMPEGSummoner.pauseMessage.text"));
	}
	
	/**
	 * Shows the resume status message.
	 */
	public void setResumeStatus() {
		// Makes the status label visible and shows the resume message in the current language.
		lblStatus.setVisible(true);
		lblStatus.setText(MessagesService.getString("FFMPEGSummoner.resumeMessage.text"));
	}
	
	public void setGeneratingStatus() {
		// Makes the status label visible and shows the generating message.
		lblStatus.setVisible(true);
		lblStatus.setText(MessagesService.getString("FFMPEGSummoner.generatingMessage.text"));
	}
	
	
	/**
	 * Hides the status label.
	 */
	public void setEmptyStatus() {
		lblStatus.setVisible(false);
	}
	
	public void setBufferOverLoadStatus() {
		// Changes only the text and does not touch visibility, so the warning appears only while
		// the label is already visible.
		lblStatus.setText(MessagesService.getString("FFMPEGSummoner.ffmpegWarningMessage.text"));
	}
	
	private void updateGUI() {
		// Only IDLE is handled, resetting the time label to 00:00:00; in every other state the
		// timer thread owns the label.
		switch(Lecture.getLectureState()) {
		case IDLE:
			labelRecordingDuration.setText(parseRecordingTime(0));
			break;
		}
	}
	
	private void beginTimerUpdating() {
		if(lectureDurationTimeThread == null || !lectureDurationTimeThread.isAlive()) {
			// One timer thread runs at a time. The loop returns on ENCODING_IS_STOPPING, and the
			// next record() then starts a new one.
			lectureDurationTimeThread = new Thread(new Runnable() {
				public void run() {
					// In states other than PAUSED, ENCODING and ENCODING_IS_STOPPING, such as IDLE
					// right after start, it polls every 100 ms until the state changes.
					while(true) {
						switch(Lecture.getLectureState()) {
						// While PAUSED the label is not updated, so the shown time stays frozen
						// until encoding resumes.
						case PAUSED:
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							break;
						case ENCODING:
							try {
								// The displayed time is read from Lecture after each one-second
								// sleep, so the label can lag the real duration by up to about a
								// second; an interruption is only printed and the loop goes on.
								Thread.sleep(1000);
								labelRecordingDuration.setText(parseRecordingTime(Lecture.getLectureDurationInSeconds()));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							break;
						case ENCODING_IS_STOPPING:
							return;
						default:
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							break;
						}
					}
				}
			});
			
			lectureDurationTimeThread.start();
		}
	}
	
	@SuppressWarnings("unused")
	private void associateLectureWithCCEFile() {
		
		// Runs only once the lecture is STOPPED. The chosen .cce file is linked to the lecture's
		// encoding start time, and any parsing or transform failure is only printed.
		if (Lecture.getLectureState().equals(LectureState.STOPPED)) {
			JFileChooser fileChooser = new JFileChooser();
			FileFilter filter = new ExtensionFileFilter("Content Change Event", new String[] {"cce"});
			fileChooser.setFileFilter(filter);
			fileChooser.setDialogTitle(associateWithCCEMessage);
			int retval = fileChooser.showOpenDialog(thisFrame);
			
			if(retval ==  JFileChooser.APPROVE_OPTION) {
				File cceFile = fileChooser.getSelectedFile();
				try {
					ContentChangeEventService.associateCCEFileWithCurrentLecture(cceFile, Lecture.getEncodingStartTime());
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (TransformerFactoryConfigurationError e) {
					e.printStackTrace();
				} catch (TransformerException e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	private void setPresetsRadioButtonItems() {
		// The new group is stored in the field so the deselect helper reaches these items rather
		// than those of an earlier build.
		ButtonGroup buttonGroupEncodingParameters = new ButtonGroup();
		buttonGroupRecordingParameters = buttonGroupEncodingParameters;
		mnPresets.removeAll();
		
		DefaultEncodingParameters lectureParameters = Lecture.getEncodingParameters();
		// Preset names are refreshed before the items are built, because each item's listener
		// looks up its parameters by the item's displayed text.
		DefaultEncodingParameters.updatePresetNames();
		for(final DefaultEncodingParameters encodingParameters : DefaultEncodingParameters.values()) {
			final JRadioButtonMenuItem radioButtonMenuItem = new JRadioButtonMenuItem(DefaultEncodingParameters.getPresetName(encodingParameters));
			radioButtonMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Looks up the parameters by the item's label, so each preset name must be
					// unique and current; source rows are refreshed and any profile selection
					// cleared.
					Lecture.setDefaultParameters(DefaultEncodingParameters.getDefaultEncodingParametersByPresetName(radioButtonMenuItem.getText()));
					setupSourceLabels();
					LeCToMainFrame.this.deselectAllUserProfileRadioButtons();
					LeCToMainFrame.this.updateGUI();
				}
			});
			// The preset equal to the lecture's current parameters is preselected; when a profile
			// or custom setup matches none of them, no preset item is selected.
			if(encodingParameters.equals(lectureParameters)) {
				radioButtonMenuItem.setSelected(true);
			}
			buttonGroupEncodingParameters.add(radioButtonMenuItem);
			mnPresets.add(radioButtonMenuItem);
		}
		// Rebuilds the profiles submenu as well and attaches it at the end of the presets menu.
		fillUserProfilesMenu();
		mnPresets.add(mnProfiles);
		
	}
	
	/**
	 * Reads every text from MessagesService in the current locale and also reloads the cached
	 * dialog and chooser strings, so it must run after createGUI has created every labelled
	 * component.
	 */
	@Override
	public void setStringValues() {
		setTitle(MessagesService.getString("LeCToMainFrame.this.title"));
		
		btnStop.setToolTipText(MessagesService.getString("LeCToMainFrame.btnStop.toolTipText"));
		btnRecord.setToolTipText(MessagesService.getString("LeCToMainFrame.btnRecord.toolTipText"));
		btnPause.setToolTipText(MessagesService.getString("LeCToMainFrame.btnPause.toolTipText"));
		associateWithCCEMessage = new String(MessagesService.getString("LeCToMainFrame.associateWithCCEMessage.text"));
		
		mnSettingsMenu.setText(MessagesService.getString("LeCToMainFrame.mnSettings.text"));
		mnPresets.setText(MessagesService.getString("LeCToMainFrame.mnPresets.text"));
		mnProfiles.setText(MessagesService.getString("LeCToMainFrame.mnProfiles.text"));
		mnProfileEdit.setText(MessagesService.getString("LeCToMainFrame.mnProfileEdit.text"));
		mntmSaveProfile.setText(MessagesService.getString("LeCToMainFrame.mntmSaveProfile.text"));
		mntmSaveProfile.setToolTipText(MessagesService.getString("LeCToMainFrame.mntmSaveProfile.tooltipText"));
		mntmExportProfiles.setText(MessagesService.getString("LeCToMainFrame.mntmExportProfiles.text"));
		mntmImportProfiles.setText(MessagesService.getString("LeCToMainFrame.mntmImportProfiles.text"));
		mntmDeleteProfiles.setText(MessagesService.getString("LeCToMainFrame.mntmDeleteProfiles.text"));
		
		mnSettingsMenu.setText(MessagesService.getString("LeCToMainFrame.mnSettings.text"));
		mnPublish.setText(MessagesService.getString("LeCToMainFrame.mnPublish.text"));
		menuGeneratePSU.setText(MessagesService.getString("LeCToMainFrame.menuGeneratePSU.text"));
		mnHelpMenu.setText(MessagesService.getString("LeCToMainFrame.mnHelp.text"));
		mntmHelp.setText(MessagesService.getString("LeCToMainFrame.mntmHelp.text"));
		mntmAbout.setText(MessagesService.getString("LeCToMainFrame.mntmAbout.text"));
		
		mnSettingsMenu.setText(MessagesService.getString("LeCToMainFrame.mnSettings.text"));
		mntmAbout.setText(MessagesService.getString("LeCToMainFrame.mntmAbout.text"));
		mnLocale.setText(MessagesService.getString("LeCToMainFrame.mnLocale.text"));
		chooseLanguagePacks = MessagesService.getString("LeCToMainFrame.chooseLanguagePacks.text");
		chooseProfilePacks = MessagesService.getString("LeCToMainFrame.chooseProfilePacks.text");
		
		chckbxMinimizeOnRecord.setText(MessagesService.getString("LeCToMainFrame.chckbxMinimizeOnRecord.text"));
		btnLiveLog.setText(MessagesService.getString("LeCToMainFrame.btnLiveLog.text"));
		btnConfigureSource.setText(MessagesService.getString("LeCToMainFrame.btnConfigureSource.text"));
		lblCurrentSources.setText(MessagesService.getString("LeCToMainFrame.lblCurrentSources.text"));
		
		mnLanguageEdit.setText(MessagesService.getString("LeCToMainFrame.mnLanguageEdit.text"));
		mntmLanguageDelete.setText(MessagesService.getString("LeCToMainFrame.mnLanguageDelete.text"));
		
		mnFileEdit.setText(MessagesService.getString("LeCToMainFrame.mnProfileEdit.text"));
		mntmEncoding.setText(MessagesService.getString("LeCToMainFrame.mntmEncoding.text"));
		mntmResolutions.setText(MessagesService.getString("LeCToMainFrame.mntmResolutions.text"));
		mntmOther.setText(MessagesService.getString("LeCToMainFrame.mntmOther.text"));
		
		mntmTranslate.setText(MessagesService.getString("LeCToMainFrame.mntmTranslate.text"));
		mntmImportLanguages.setText(MessagesService.getString("LeCToMainFrame.mntmImportLanguages.text"));
		mntmExportLanguages.setText(MessagesService.getString("LeCToMainFrame.mntmExportLanguages.text"));
		mntmLog.setText(MessagesService.getString("LeCToMainFrame.btnLiveLog.text"));
		
		leCToErrorMessage = new String(MessagesService.getString("LeCToMainFrame.this.errorMessage"));
		languageImportSuccessMessage = MessagesService.getString("LeCToMainFrame.languageImportSuccessMessage");
		languageImportErrorMessage = MessagesService.getString("LeCToMainFrame.languageImportErrorMessage");
		profileImportSuccessMessage = MessagesService.getString("LeCToMainFrame.profileImportSuccessMessage");
		profileImportErrorMessage = MessagesService.getString("LeCToMainFrame.profileImportErrorMessage");
		
		
		// Rebuilt last so preset names and profile menu labels use the strings just loaded.
		setPresetsRadioButtonItems();
	}
	
}

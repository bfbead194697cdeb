/*
 * Builds a Swing form that edits the media options of one FFMPEGEncoder: output name and folder,
 * container, and the video and audio source, codec and rate settings. The constructor creates
 * widgets, createGUI places them at fixed coordinates, fillFields loads device and option lists
 * from EncodingService and UserSettingsService, selects the encoder's current values and only then
 * attaches listeners, and setStringValues puts in the localized texts. Each listener writes the
 * new choice straight into encoder.getMediaOptions(), so the encoder's options follow the widgets
 * as the user edits. Switching the video source between the screen device and another device
 * replaces the whole media options object, after which updateGUI copies the new values back into
 * the widgets while a flag makes the video source listener ignore the echoed events.
 */
package fer.lss.lecto.gui;

import fer.lss.lecto.encoder.FFMPEGEncoder;
import fer.lss.lecto.gui.locale.ILocale;
import fer.lss.lecto.model.DefaultEncodingParameters;
import fer.lss.lecto.model.Lecture;
import fer.lss.lecto.model.mediaoptions.AudioDevice;
import fer.lss.lecto.model.mediaoptions.EncodingType;
import fer.lss.lecto.model.mediaoptions.VideoDevice;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.services.encoding.EncodingService;
import fer.lss.lecto.services.usersettings.UserSettingsService;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Implements ILocale through setStringValues, which fills every localized label, tooltip, check
 * box caption and border text from MessagesService.
 */
public class SourceConfigurationPanel extends JPanel implements ILocale {
	private static final long serialVersionUID = 6186875227231880705L;
	/**
	 * The encoder whose media options every listener reads and writes; set once in the constructor
	 * and returned by getEncoder.
	 */
	private FFMPEGEncoder encoder;
	private JTextField textFieldFileName;
	private JTextField textFieldFileLocation;
	private JComboBox comboBoxVideoSources;
	private JComboBox comboBoxAudioSources;
	/**
	 * While true, the video source combo's listener returns at once, so a selection made by code
	 * is not handled as a user's switch of source.
	 */
	private boolean videoSourcesProgrammaticallyChanging;
	/**
	 * Raised and lowered around selections of the audio source that code makes, in the same way as
	 * the video flag.
	 */
	private boolean audioSourcesProgrammaticallyChanging;
	private JComboBox comboBoxVideoBitrate;
	private JComboBox comboBoxFrameRate;
	private JComboBox comboBoxAudioBitrate;
	private JComboBox comboBoxAudioSamplingRate;
	private JButton btnChangeFileLocation;
	private JPanel panelVideoConfigration;
	private JPanel panelAudioConfiguration;
	private JLabel lblFileName;
	private JLabel lblVideoBitrate;
	private JLabel lblFramesPerSecond;
	private JLabel lblVideoInput;
	private JLabel lblAudioInput;
	private JLabel lblAudioBitrate;
	private JLabel lblFileLocation;
	private String warningMessageVideoSourceAlreadyUsed;
	private String warningMessageAudioSourceAlreadyUsed;
	private String infoMessage;
	private JLabel lblVideoCodec;
	private JComboBox comboBoxVideoCodecs;
	private JCheckBox chckBxAudioSourceEnabled;
	private JLabel lblAudioCodec;
	private JComboBox comboBoxAudioCodecs;
	private JLabel lblSamplingRate;
	private JComboBox comboBoxFileType;
	private JLabel lblResolution;
	private JComboBox comboBoxResolution;
	private JCheckBox chckBxVideoSourceEnabled;
	private JLabel lblCrf;
	private JSpinner spinnerCrf;
	private JComboBox comboBoxPresets;
	private JLabel lblPresets;

	
	/**
	 * Creates the widgets that createGUI positions; the resolution, codec, CRF, preset, check box
	 * and file type widgets are created inside createGUI itself. The three calls must stay in this
	 * order, because fillFields and setStringValues both use widgets that exist only after
	 * createGUI has run.
	 */
	public SourceConfigurationPanel(FFMPEGEncoder encoder) {
		this.encoder = encoder;
		
		textFieldFileName = new JTextField();
		textFieldFileLocation = new JTextField();
		comboBoxVideoSources = new JComboBox();
		comboBoxAudioSources = new JComboBox();
		comboBoxVideoCodecs = new JComboBox();

		comboBoxAudioBitrate= new JComboBox();
		comboBoxAudioSamplingRate = new JComboBox();
		comboBoxVideoBitrate = new JComboBox();
		comboBoxFrameRate = new JComboBox();

		btnChangeFileLocation = new JButton();
		panelVideoConfigration = new JPanel();
		panelAudioConfiguration = new JPanel();
		lblFileName = new JLabel();
		lblVideoBitrate = new JLabel();
		lblFramesPerSecond = new JLabel();
		lblVideoInput = new JLabel();
		lblAudioInput = new JLabel();
		lblAudioBitrate = new JLabel();
		lblFileLocation = new JLabel();
		lblVideoCodec = new JLabel();

		createGUI();
		fillFields();
		setStringValues();
	}
	
	private void createGUI() {
		// With a null layout every widget is placed by setBounds, so a new widget needs explicit
		// coordinates and nothing is resized when the panel changes size.
		setLayout(null);
		
		textFieldFileName.setBounds(126, 33, 210, 25);
		// The name field starts from the encoder's name and the location field from its full file
		// path, both set before any listener exists.
		textFieldFileName.setText(this.encoder.getName());
		add(textFieldFileName);
		textFieldFileName.setColumns(10);

		lblFileName.setBounds(20, 38, 96, 14);
		add(lblFileName);

		btnChangeFileLocation.setBounds(346, 80, 94, 25);
		add(btnChangeFileLocation);
		
		lblFileLocation.setBounds(20, 85, 96, 14);
		add(lblFileLocation);

        textFieldFileLocation.setEnabled(true);
        // Typing is blocked; the folder chooser behind btnChangeFileLocation is the only path that
        // changes this text.
        textFieldFileLocation.setEditable(false);
        textFieldFileLocation.setText(encoder.getFileFullPath());
		textFieldFileLocation.setBounds(126, 80, 210, 25);
		add(textFieldFileLocation);
		textFieldFileLocation.setColumns(10);
		
		panelVideoConfigration.setBounds(10, 117, 430, 227);
		add(panelVideoConfigration);
		// The video and audio sub-panels also use absolute positions, and their children's bounds
		// are relative to the sub-panel, not to this panel.
		panelVideoConfigration.setLayout(null);
		
		comboBoxVideoBitrate.setBounds(154, 143, 65, 23);
		panelVideoConfigration.add(comboBoxVideoBitrate);
		
		lblVideoBitrate.setBounds(28, 143, 118, 23);
		panelVideoConfigration.add(lblVideoBitrate);
		
		comboBoxFrameRate.setBounds(367, 143, 51, 23);
		panelVideoConfigration.add(comboBoxFrameRate);
		
		lblFramesPerSecond.setBounds(228, 143, 128, 23);
		panelVideoConfigration.add(lblFramesPerSecond);
		
		lblVideoInput.setBounds(28, 43, 96, 20);
		panelVideoConfigration.add(lblVideoInput);
		
		lblVideoCodec.setBounds(231, 91, 84, 20);
		panelVideoConfigration.add(lblVideoCodec);
		
		comboBoxVideoCodecs.setBounds(322, 90, 96, 23);
		panelVideoConfigration.add(comboBoxVideoCodecs);

        comboBoxVideoSources.setBounds(134, 42, 265, 23);
		panelVideoConfigration.add(comboBoxVideoSources);
		
		lblResolution = new JLabel();
		lblResolution.setToolTipText((String) null);
		lblResolution.setBounds(28, 90, 77, 23);
		panelVideoConfigration.add(lblResolution);
		
		comboBoxResolution = new JComboBox();
		comboBoxResolution.setBounds(108, 90, 111, 23);
		panelVideoConfigration.add(comboBoxResolution);
		
		chckBxVideoSourceEnabled = new JCheckBox();
		chckBxVideoSourceEnabled.setBounds(6, 7, 128, 23);
		panelVideoConfigration.add(chckBxVideoSourceEnabled);
		
		lblCrf = new JLabel();
		lblCrf.setToolTipText((String) null);
		// This label and the Presets label keep fixed English text; setStringValues does not touch
		// them.
		lblCrf.setText("CRF:");		
		lblCrf.setBounds(281, 185, 43, 23);
		panelVideoConfigration.add(lblCrf);
		
		// Starts with a default model; fillFields replaces it with a bounded SpinnerNumberModel.
		spinnerCrf = new JSpinner();
		spinnerCrf.setBounds(334, 185, 65, 23);
		panelVideoConfigration.add(spinnerCrf);
		
		comboBoxPresets = new JComboBox();
		comboBoxPresets.setBounds(122, 186, 96, 23);
		panelVideoConfigration.add(comboBoxPresets);
		
		lblPresets = new JLabel();
		lblPresets.setToolTipText((String) null);
		lblPresets.setText("Presets:");
		lblPresets.setBounds(28, 186, 90, 20);
		panelVideoConfigration.add(lblPresets);
		
		panelAudioConfiguration.setBounds(10, 355, 430, 174);
		add(panelAudioConfiguration);
		panelAudioConfiguration.setLayout(null);
		
		lblAudioInput.setBounds(28, 52, 96, 17);
		panelAudioConfiguration.add(lblAudioInput);
		
		comboBoxAudioSources.setBounds(134, 49, 284, 23);
		panelAudioConfiguration.add(comboBoxAudioSources);
		
		comboBoxAudioBitrate.setBounds(352, 91, 66, 23);
		lblAudioBitrate.setBounds(200, 91, 142, 23);
		panelAudioConfiguration.add(lblAudioBitrate);
		panelAudioConfiguration.add(comboBoxAudioBitrate);
		
		chckBxAudioSourceEnabled = new JCheckBox();
		chckBxAudioSourceEnabled.setBounds(6, 7, 118, 23);
		panelAudioConfiguration.add(chckBxAudioSourceEnabled);
		
		lblAudioCodec = new JLabel();
		lblAudioCodec.setToolTipText((String) null);
		lblAudioCodec.setBounds(28, 93, 73, 19);
		panelAudioConfiguration.add(lblAudioCodec);
		
		comboBoxAudioCodecs = new JComboBox();
		comboBoxAudioCodecs.setBounds(119, 91, 63, 23);
		panelAudioConfiguration.add(comboBoxAudioCodecs);
		
		lblSamplingRate = new JLabel();
		lblSamplingRate.setToolTipText((String) null);
		lblSamplingRate.setBounds(28, 135, 154, 19);
		panelAudioConfiguration.add(lblSamplingRate);
		
		comboBoxAudioSamplingRate = new JComboBox();
		comboBoxAudioSamplingRate.setBounds(192, 132, 66, 23);
		panelAudioConfiguration.add(comboBoxAudioSamplingRate);
		
		// The file type combo sits on this panel itself, beside the file name, because a container
		// choice changes both the video and the audio codec lists.
		comboBoxFileType = new JComboBox();
		comboBoxFileType.setBounds(348, 34, 92, 23);
		add(comboBoxFileType);
		
	}
	
	/**
	 * Fills each list and selects the encoder's stored value, falling back to the first list entry
	 * whenever the stored value is null. Listeners are added only at the end, so none of these
	 * selections is written back into the media options or treated as a source switch.
	 */
	private void fillFields() {
		for(AudioDevice audioSource : EncodingService.getAvailableAudioDevices()) {
			comboBoxAudioSources.addItem(audioSource);
			// Devices are matched with equals, so a device is preselected only if the stored input
			// equals one returned by EncodingService; otherwise the combo keeps the first device
			// added.
			if(audioSource.equals(this.encoder.getMediaOptions().getAudioInput())) {
				System.out.println("Postavljam audio");
				comboBoxAudioSources.setSelectedItem(audioSource);
			}
		}
		
		for(VideoDevice videoSource : EncodingService.getAvailableVideoInputs()) {
			comboBoxVideoSources.addItem(videoSource);
			if(videoSource.equals(this.encoder.getMediaOptions().getVideoInput())) {
				System.out.println("Postavljam video");
				comboBoxVideoSources.setSelectedItem(videoSource);
			}
		}
				
		// Runs after both device lists are filled, so enabling or disabling the source combos acts
		// on combos that already hold their devices.
		setEnabledAudioAndVideoOptions();

		// Adding the first container auto-selects it; the stored container is selected afterwards.
		for(String container : UserSettingsService.containers) {
			comboBoxFileType.addItem(container);
		}

		// Falls back to the first configured container when the encoder has none. The codec lists
		// are looked up under that key, so every container needs an entry in both codec maps, and
		// each list needs at least one codec for the get(0) fallbacks below.
		String container = UserSettingsService.containers.get(0);
		if (this.encoder.getMediaOptions().getContainer() != null) {
			container = this.encoder.getMediaOptions().getContainer();
		}

		List<String> videoCodecs = UserSettingsService.videoCodecsForContainer.get(container);
		List<String> audioCodecs = UserSettingsService.audioCodecsForContainer.get(container);

		comboBoxFileType.setSelectedItem(container);

		// Cleared first, so each combo holds exactly the entries of the lists added below.
		comboBoxVideoCodecs.removeAllItems();
		comboBoxAudioCodecs.removeAllItems();
		comboBoxAudioBitrate.removeAllItems();
		comboBoxAudioSamplingRate.removeAllItems();
		comboBoxVideoBitrate.removeAllItems();
		comboBoxFrameRate.removeAllItems();

		for (String videoString : videoCodecs) {
			comboBoxVideoCodecs.addItem(videoString);
		}

		if (this.encoder.getMediaOptions().getVideoCodec() != null) {
			comboBoxVideoCodecs.setSelectedItem(this.encoder.getMediaOptions().getVideoCodec());
		} else {
			comboBoxVideoCodecs.setSelectedItem(videoCodecs.get(0));
		}
		// Codec names containing 264 or 265 show the CRF spinner and the preset combo, and any
		// other codec hides them: a name like libx264 shows them, libvpx hides them. The video
		// codec listener repeats this test, so a change to the rule has to be made in both places.
		if (((String) comboBoxVideoCodecs.getSelectedItem()).contains("264") || ((String) comboBoxVideoCodecs.getSelectedItem()).contains("265")) {
			spinnerCrf.setVisible(true);
			lblCrf.setVisible(true);
			lblPresets.setVisible(true);
			comboBoxPresets.setVisible(true);
		} else {
			spinnerCrf.setVisible(false);
			lblCrf.setVisible(false);
			lblPresets.setVisible(false);
			comboBoxPresets.setVisible(false);
		}

		for (String audioString : audioCodecs) {
			comboBoxAudioCodecs.addItem(audioString);
		}

		if (this.encoder.getMediaOptions().getAudioCodec() != null) {
			comboBoxAudioCodecs.setSelectedItem(this.encoder.getMediaOptions().getAudioCodec());
		} else {
			comboBoxAudioCodecs.setSelectedItem(audioCodecs.get(0));
		}

		// Resolution, frame rate, audio bitrate, sampling rate, video bitrate and presets all
		// follow one pattern: add every configured option, then select the stored value, or the
		// first option when the stored value is null.
		for (String resolution : UserSettingsService.resolutions) {
			comboBoxResolution.addItem(resolution);
		}
		if (this.encoder.getMediaOptions().getResolution() != null) {
			comboBoxResolution.setSelectedItem(this.encoder.getMediaOptions().getResolution());
		} else {
			comboBoxResolution.setSelectedItem(UserSettingsService.resolutions.get(0));
		}

		// The CRF comes from the encoder when it has one, otherwise from the default encoding
		// parameters; it becomes the initial value of the spinner model built below.
		Integer crf = null;
		if (this.encoder.getMediaOptions().getCrf() != null) {
			crf = new Integer(this.encoder.getMediaOptions().getCrf());
		} else {
			crf = new Integer(DefaultEncodingParameters.getCrf(EncodingService.getDefaultDefaultEncodingParameters()));
		}

		for (String option : UserSettingsService.framerates) {
			comboBoxFrameRate.addItem(option);
		}
		if (this.encoder.getMediaOptions().getFps() != null) {
			comboBoxFrameRate.setSelectedItem(this.encoder.getMediaOptions().getFps());
		} else {
			comboBoxFrameRate.setSelectedItem(UserSettingsService.framerates.get(0));
		}

		for (String option : UserSettingsService.audioBitrates) {
			comboBoxAudioBitrate.addItem(option);
		}
		if (this.encoder.getMediaOptions().getAB() != null) {
			comboBoxAudioBitrate.setSelectedItem(this.encoder.getMediaOptions().getAB());
		} else {
			comboBoxAudioBitrate.setSelectedItem(UserSettingsService.audioBitrates.get(0));
		}

		for (String option : UserSettingsService.audioSamplingRates) {
			comboBoxAudioSamplingRate.addItem(option);
		}
		if (this.encoder.getMediaOptions().getSamplingRate() != null) {
			comboBoxAudioSamplingRate.setSelectedItem(this.encoder.getMediaOptions().getSamplingRate());
		} else {
			comboBoxAudioSamplingRate.setSelectedItem(UserSettingsService.audioSamplingRates.get(0));
		}

		for (String option : UserSettingsService.videoBitrates) {
			comboBoxVideoBitrate.addItem(option);
		}
		if (this.encoder.getMediaOptions().getVB() != null) {
			comboBoxVideoBitrate.setSelectedItem(this.encoder.getMediaOptions().getVB());
		} else {
			comboBoxVideoBitrate.setSelectedItem(UserSettingsService.videoBitrates.get(0));
		}

		for (String option : UserSettingsService.presets) {
			comboBoxPresets.addItem(option);
		}
		if (this.encoder.getMediaOptions().getPreset() != null) {
			comboBoxPresets.setSelectedItem(this.encoder.getMediaOptions().getPreset());
		} else {
			comboBoxPresets.setSelectedItem(UserSettingsService.presets.get(0));
		}

		// Bounds the spinner between the minimum and maximum CRF of DefaultEncodingParameters with
		// a step of 1; SpinnerNumberModel throws IllegalArgumentException when the initial value
		// lies outside those bounds, so the stored or default CRF must fall within them.
		spinnerCrf.setModel(new SpinnerNumberModel(crf, new Integer(DefaultEncodingParameters.getCrfMinValue()),
				new Integer(DefaultEncodingParameters.getCrfMaxValue()), new Integer(1)));

		// Every typed insertion or deletion renames the encoder and its tab, so the tab title
		// follows the name on each keystroke.
		textFieldFileName.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				textFieldFileNameChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				textFieldFileNameChanged();
			}

			// Plain text documents report only attribute changes here, which do not alter the
			// name, so nothing is done.
			@Override
			public void changedUpdate(DocumentEvent e) {
				
			}
			
			// Renames the encoder and the title of the tab that hosts this panel
			private void textFieldFileNameChanged() {
				// Expects this panel to sit in a JPanel that is itself a tab of a JTabbedPane;
				// with any other grandparent, neither the encoder name nor any title changes.
				if(getParent().getParent() instanceof JTabbedPane) {
					JTabbedPane tabbedPane = (JTabbedPane)(getParent().getParent());
					int tabsCount = tabbedPane.getTabCount();
					// Finds the tab whose JPanel holds this panel as a direct child and renames
					// both the encoder and that tab; a panel nested deeper inside the tab is not
					// found.
					for(int i = 0; i < tabsCount; i++) {
						Component tabComponenet = tabbedPane.getComponentAt(i);
						if (tabComponenet instanceof JPanel) {
							for(Component component: ((JPanel)tabComponenet).getComponents()) {
								if(component.equals(SourceConfigurationPanel.this)) {
									encoder.setName(textFieldFileName.getText());
									tabbedPane.setTitleAt(i, textFieldFileName.getText());
								}
							}
						}
					}
				} else {
					return;
				}
			}
		});

		
		// Lets the user choose only a directory as the output location.
		btnChangeFileLocation.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
		        JFileChooser fc = new JFileChooser();
		        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		        int returnVal = fc.showOpenDialog(SourceConfigurationPanel.this);
		        if (returnVal == JFileChooser.APPROVE_OPTION) {
		            File folder = fc.getSelectedFile();
		            // An existing folder becomes the encoder's full file path and is shown as its
		            // absolute path.
		            if(folder.exists()) {
		            	encoder.setFileFullPath(folder.getAbsolutePath());
		            	textFieldFileLocation.setText(folder.getAbsolutePath());
		            } else {
		            	switch(encoder.getMediaOptions().getEncodingType()) {
		            	case CAMERA:
		            		fc.setSelectedFile(new File(EncodingService.getCameraDeviceDefaultOutputFilePath()));
		            		break;
		            	case DESKTOP:
		            		fc.setSelectedFile(new File(EncodingService.getScreenDefaultOutputFilePath()));
		            		default: break;
		            	}
		            }
		        }
			}
		});
		
		// Ticking turns video back on with the default camera as input and enables the video
		// controls; unticking stores an empty video source, clears hasVideo and disables them.
		chckBxVideoSourceEnabled.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(chckBxVideoSourceEnabled.isSelected()) {
					comboBoxVideoCodecs.setEnabled(true);
					comboBoxResolution.setEnabled(true);
					comboBoxVideoSources.setEnabled(true);
					spinnerCrf.setEnabled(true);
					comboBoxFrameRate.setEnabled(true);
					comboBoxVideoBitrate.setEnabled(true);
					encoder.getMediaOptions().setHasVideo(true);
					encoder.getMediaOptions().setVideoInput(EncodingService.getDefaultCameraDevice());
					// The flag stops the source combo's listener from treating this selection as a
					// user switch, which replaces the whole media options when the previous input
					// was the screen.
					videoSourcesProgrammaticallyChanging = true;
					comboBoxVideoSources.setSelectedItem(EncodingService.getDefaultCameraDevice());
					videoSourcesProgrammaticallyChanging = false;
					// A source that had no video holds no rates for the new type: take the shown ones.
					encoder.getMediaOptions().setVB((String) comboBoxVideoBitrate.getSelectedItem());
					encoder.getMediaOptions().setFps((String) comboBoxFrameRate.getSelectedItem());
					comboBoxPresets.setEnabled(true);
				} else {
					comboBoxVideoCodecs.setEnabled(false);
					comboBoxResolution.setEnabled(false);
					comboBoxVideoSources.setEnabled(false);
					spinnerCrf.setEnabled(false);
					comboBoxFrameRate.setEnabled(false);
					comboBoxVideoBitrate.setEnabled(false);
					encoder.getMediaOptions().setHasVideo(false);
					encoder.getMediaOptions().setVideoInput(EncodingService.getEmptyVideoSource());
					comboBoxPresets.setEnabled(false);
				}
				
			}
		});
		
		// Works like the video check box for audio, but the default device selection is not
		// guarded, so it also fires the audio source listener, which stores the same device again
		// and refreshes the main frame's source labels.
		chckBxAudioSourceEnabled.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(chckBxAudioSourceEnabled.isSelected()) {
					comboBoxAudioCodecs.setEnabled(true);
					comboBoxAudioSources.setEnabled(true);
					comboBoxAudioBitrate.setEnabled(true);
					comboBoxAudioSamplingRate.setEnabled(true);
					encoder.getMediaOptions().setHasAudio(true);
					encoder.getMediaOptions().setAudioInput(EncodingService.getDefaultAudioDevice());
					comboBoxAudioSources.setSelectedItem(EncodingService.getDefaultAudioDevice());
				} else {
					comboBoxAudioCodecs.setEnabled(false);
					comboBoxAudioSources.setEnabled(false);
					comboBoxAudioBitrate.setEnabled(false);
					comboBoxAudioSamplingRate.setEnabled(false);
					encoder.getMediaOptions().setHasAudio(false);
					encoder.getMediaOptions().setAudioInput(EncodingService.getEmptyAudioSource());
				}
				
			}
		});
		
		comboBoxVideoSources.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				System.out.println("Video event");
				// Selections made by code while the flag is raised end here, before any option
				// changes.
				if(videoSourcesProgrammaticallyChanging) return;	
				System.out.println("Video manually");
				VideoDevice newSelectedInputSource = (VideoDevice)comboBoxVideoSources.getSelectedItem();
				VideoDevice currentInputSource = encoder.getMediaOptions().getVideoInput();
				
				// Screen capture and other devices use different default option sets, so what
				// happens depends on which side of that divide the old and new inputs lie.
				boolean newIsScreen = newSelectedInputSource.equals(EncodingService.getScreenDevice());
				boolean currentIsScreen = currentInputSource.equals(EncodingService.getScreenDevice());
				// Device to device, such as one camera to another: only the input changes and
				// every other option is kept.
				if(!newIsScreen && !currentIsScreen) {
					encoder.getMediaOptions().setVideoInput(newSelectedInputSource);
				} else {					
					// Screen to device starts from the defaults with no video input and then
					// stores the chosen device; screen to screen passes both branches and only
					// refreshes the widgets.
					if(currentIsScreen && !newIsScreen) {
						encoder.setMediaOptions(DefaultEncodingParameters.getDefaultMediaOptionsWithNoVideoInput(
								EncodingService.getDefaultDefaultEncodingParameters()));
						encoder.getMediaOptions().setVideoInput(newSelectedInputSource);
					} else if (!currentIsScreen && newIsScreen){
						// Device to screen: the screen defaults replace the options object as a
						// whole.
						encoder.setMediaOptions(DefaultEncodingParameters.getDefaultMediaOptionsForScreen(
								EncodingService.getDefaultDefaultEncodingParameters()));
					}
					// Copies the replaced options back into the widgets so they show the new
					// defaults.
					updateGUI();
				}
				// Runs after every handled change, so the main frame's source labels follow the
				// encoder's new input.
				LeCToMainFrame.setupSourceLabels();
			}
		});
		
		// Unlike the video combo, every selection here, including those made by code, is written
		// into the media options.
		comboBoxAudioSources.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				System.out.println("Audio event");
				System.out.println("Audio event manually");
				AudioDevice newSelectedInputSource = (AudioDevice)comboBoxAudioSources.getSelectedItem();
				encoder.getMediaOptions().setAudioInput(newSelectedInputSource);
				LeCToMainFrame.setupSourceLabels();
			}
		});
		
		// The rate, preset, resolution and codec combos each copy their selection as a String into
		// the matching media option whenever they fire; JComboBox.setSelectedItem fires them even
		// when the selection does not change.
		comboBoxVideoBitrate.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				encoder.getMediaOptions().setVB((String) comboBoxVideoBitrate.getSelectedItem());
			}
		});
		
		comboBoxPresets.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				encoder.getMediaOptions().setPreset((String) comboBoxPresets.getSelectedItem());
			}
		});
		
		comboBoxFrameRate.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				encoder.getMediaOptions().setFps((String) comboBoxFrameRate.getSelectedItem());
			}
		});
		
		comboBoxAudioBitrate.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				encoder.getMediaOptions().setAB((String) comboBoxAudioBitrate.getSelectedItem());
			}
		});
		
		comboBoxAudioSamplingRate.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				encoder.getMediaOptions().setSamplingRate((String) comboBoxAudioSamplingRate.getSelectedItem());
			}
		});

		comboBoxVideoCodecs.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				encoder.getMediaOptions().setVideoCodec((String) comboBoxVideoCodecs.getSelectedItem());
				// removeAllItems in the file type listener leaves no selection and fires this
				// listener, so the check keeps the visibility test from failing on a cleared
				// combo; the null codec is stored first and then replaced when the new list's
				// first entry is selected.
				if (comboBoxVideoCodecs.getSelectedItem() != null) {
					if (((String) comboBoxVideoCodecs.getSelectedItem()).contains("264")
							|| ((String) comboBoxVideoCodecs.getSelectedItem()).contains("265")) {
						spinnerCrf.setVisible(true);
						lblCrf.setVisible(true);
						lblPresets.setVisible(true);
						comboBoxPresets.setVisible(true);
					} else {
						spinnerCrf.setVisible(false);
						lblCrf.setVisible(false);
						lblPresets.setVisible(false);
						comboBoxPresets.setVisible(false);
					}
				}
			}
		});
		
		comboBoxResolution.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				encoder.getMediaOptions().setResolution((String) comboBoxResolution.getSelectedItem());
			}
		});
		
		// Stores the spinner value as its string form, for example the Integer 23 becomes "23".
		spinnerCrf.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent arg0) {
				encoder.getMediaOptions().setCrf(spinnerCrf.getValue().toString());
			}
		});
		
		comboBoxAudioCodecs.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				encoder.getMediaOptions().setAudioCodec((String) comboBoxAudioCodecs.getSelectedItem());
			}
		});
		
		// Choosing a container stores it and rebuilds both codec lists, selecting the first of
		// each. The codec listeners fire along the way, so the media options end with those first
		// codecs and the CRF and preset widgets follow the new video codec.
		comboBoxFileType.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				String container = (String) comboBoxFileType.getSelectedItem();
				encoder.getMediaOptions().setContainer(container);
				
				List<String> videoCodecs = UserSettingsService.videoCodecsForContainer.get(container);
				List<String> audioCodecs = UserSettingsService.audioCodecsForContainer.get(container);
				
				comboBoxVideoCodecs.removeAllItems();
				comboBoxAudioCodecs.removeAllItems();
				
				for(String videoString : videoCodecs) {
					comboBoxVideoCodecs.addItem(videoString);
				}
				comboBoxVideoCodecs.setSelectedItem(videoCodecs.get(0));
				
				for(String audioString : audioCodecs) {
					comboBoxAudioCodecs.addItem(audioString);
				}
				comboBoxAudioCodecs.setSelectedItem(audioCodecs.get(0));
			}
		});
				
	}
	
	/**
	 * Pulls values from the encoder's current media options into the widgets after the options
	 * object has been replaced; a null value leaves the matching combo on its earlier choice. Only
	 * the name, the two sources, frame rate, video and audio bitrate and sampling rate are
	 * refreshed here.
	 */
	private void updateGUI() {
		// Setting the text fires the name listener, which renames the encoder and its tab to the
		// same name.
		textFieldFileName.setText(encoder.getName());
				
		AudioDevice audioInput = encoder.getMediaOptions().getAudioInput();
		if( audioInput != null) {
			audioSourcesProgrammaticallyChanging = true;
			comboBoxAudioSources.setSelectedItem(audioInput);
			audioSourcesProgrammaticallyChanging = false;
		}
		
		VideoDevice videoInput = encoder.getMediaOptions().getVideoInput();
		if( videoInput != null) {
			videoSourcesProgrammaticallyChanging = true;
			comboBoxVideoSources.setSelectedItem(videoInput);
			videoSourcesProgrammaticallyChanging = false;
		}
		
		// These selections fire their combos' listeners, which write the same value straight back
		// into the media options.
		String frameRate = encoder.getMediaOptions().getFps();
		if(frameRate != null) {
			comboBoxFrameRate.setSelectedItem(frameRate);
		}
		
		String vB = encoder.getMediaOptions().getVB();
		if(vB != null) {
			comboBoxVideoBitrate.setSelectedItem(vB);
		}
		
		String audioBitrate = encoder.getMediaOptions().getAB();
		if(audioBitrate != null) {
			comboBoxAudioBitrate.setSelectedItem(audioBitrate);
		}
		
		String audioSamplingRate = encoder.getMediaOptions().getSamplingRate();
		if(audioSamplingRate != null) {
			comboBoxAudioSamplingRate.setSelectedItem(audioSamplingRate);
		}
		
		printCurrentInputs();
	}
	
	/**
	 * Sets which controls are enabled and which check boxes are ticked from the encoding type and
	 * the hasAudio and hasVideo flags. The flag checks run last and decide the final state: a
	 * CAMERA encoder whose getHasAudio is false ends with audio unticked and disabled whatever
	 * canEncodeAudioWithCamera returns. JCheckBox.setSelected fires no action listeners, so the
	 * check box handlers that reset inputs do not run.
	 */
	private void setEnabledAudioAndVideoOptions() {
		// Both flags stay raised for the whole method and are lowered at its end.
		audioSourcesProgrammaticallyChanging = true;
		videoSourcesProgrammaticallyChanging = true;
		if(encoder.getMediaOptions().getEncodingType().equals(EncodingType.AUDIO_ONLY_OR_NONE)) {
			setVideoOptionsEnabled(false, false);
			chckBxVideoSourceEnabled.setSelected(false);
			if(!EncodingService.canEncodeAudio()) {
				setAudioOptionsEnabled(false, true);
				chckBxAudioSourceEnabled.setSelected(false);
			} else {
				setAudioOptionsEnabled(true, true);
				chckBxAudioSourceEnabled.setSelected(true);
			}
		}
		if(encoder.getMediaOptions().getEncodingType().equals(EncodingType.CAMERA)) {
			if(!EncodingService.canEncodeAudioWithCamera()) {
				setAudioOptionsEnabled(false, true);
				chckBxAudioSourceEnabled.setSelected(false);
			} else {
				setAudioOptionsEnabled(true, true);
				chckBxAudioSourceEnabled.setSelected(true);
			}
		}
		
		if(encoder.getMediaOptions().getHasAudio()) {
			setAudioOptionsEnabled(true, true);
			chckBxAudioSourceEnabled.setSelected(true);
		} else {
			setAudioOptionsEnabled(false, false);
			chckBxAudioSourceEnabled.setSelected(false);
		}
		
		if(encoder.getMediaOptions().getHasVideo()) {
			setVideoOptionsEnabled(true, true);
			chckBxVideoSourceEnabled.setSelected(true);
		} else {
			setVideoOptionsEnabled(false, false);
			chckBxVideoSourceEnabled.setSelected(false);
		}
		audioSourcesProgrammaticallyChanging = false;
		videoSourcesProgrammaticallyChanging = false;		
	}
	
	private boolean lectureContainsVideoInputSource(VideoDevice newSelectedInputSource) {
		for (FFMPEGEncoder encoder : Lecture.getEncoders()) {
			if(encoder.getMediaOptions().getVideoInput().equals(newSelectedInputSource)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean lectureContainsAudioInputSource(AudioDevice audioInput) {
		for (FFMPEGEncoder encoder : Lecture.getEncoders()) {
			if(encoder.getMediaOptions().getAudioInput().equals(audioInput)) {
				return true;
			}
		}
		return false;
	}
		
	private void printCurrentInputs() {
		System.out.println("\nCURRENT INPUTS: ");
		for (FFMPEGEncoder encoder : Lecture.getEncoders()) {
			System.out.println("\t" +encoder.getMediaOptions().getVideoInput());
		}
		System.out.println("\t\tThis encoder: ");
		System.out.println("\t\t\tVIDEO ("+this.encoder.getMediaOptions().getHasVideo()+"):" +this.encoder.getMediaOptions().getVideoInput() + " AUDIO ("+this.encoder.getMediaOptions().getHasAudio()+"):"+
				this.encoder.getMediaOptions().getAudioInput());

	}
	
	/**
	 * The second argument decides whether the source combo is included; the other video controls
	 * always follow the first. The preset combo is not covered here.
	 */
	private void setVideoOptionsEnabled(boolean enabled, boolean affectVideoInput) {
		if(affectVideoInput) comboBoxVideoSources.setEnabled(enabled);
		comboBoxFrameRate.setEnabled(enabled);
		comboBoxVideoBitrate.setEnabled(enabled);
		spinnerCrf.setEnabled(enabled);
		comboBoxResolution.setEnabled(enabled);
		comboBoxVideoCodecs.setEnabled(enabled);
	}
	
	private void setAudioOptionsEnabled(boolean enabled, boolean affectAudioInput) {
		if(affectAudioInput) comboBoxAudioSources.setEnabled(enabled);
		comboBoxAudioBitrate.setEnabled(enabled);
		comboBoxAudioSamplingRate.setEnabled(enabled);
		comboBoxAudioCodecs.setEnabled(enabled);
		comboBoxAudioSources.setEnabled(enabled);
	}
	
	/**
	 * Returns the same encoder instance the listeners change, so callers see each edit as it is
	 * made.
	 */
	public FFMPEGEncoder getEncoder() {
		return encoder;
	}

	@Override
	public void setStringValues() {
		this.infoMessage = new String(MessagesService.getString("SourceConfigurationPanel.infoMessage"));
		this.warningMessageVideoSourceAlreadyUsed = new String(MessagesService.getString("SourceConfigurationPanel.warningMessage.videoSourceAlreadyUsed"));
		this.warningMessageAudioSourceAlreadyUsed = new String(MessagesService.getString("SourceConfigurationPanel.warningMessage.audioSourceAlreadyUsed"));

		this.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), MessagesService.getString("SourceConfigurationPanel.encodigConfigurationBorder.text"), 
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));		
		// The sub-panels get an untitled etched border; the check boxes in their top corners carry
		// the video and audio border texts and act as their titles.
		panelVideoConfigration.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panelAudioConfiguration.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		btnChangeFileLocation.setText(MessagesService.getString("SourceConfigurationPanel.btnChangeFileLocation.text"));
		lblFileName.setText(MessagesService.getString("SourceConfigurationPanel.lblFileName.text") + ":");
		lblVideoBitrate.setText(MessagesService.getString("SourceConfigurationPanel.lblVideoBitrate.text") + ":");
		lblFramesPerSecond.setText(MessagesService.getString("SourceConfigurationPanel.lblFramesPerSecond.text") + ":");
		lblVideoInput.setText(MessagesService.getString("SourceConfigurationPanel.lblVideoInput.text") + ":");
		lblAudioInput.setText(MessagesService.getString("SourceConfigurationPanel.lblAudioInput.text") + ":");
		lblAudioBitrate.setText(MessagesService.getString("SourceConfigurationPanel.lblAudioBitrate.text") + ":");
		lblFileLocation.setText(MessagesService.getString("SourceConfigurationPanel.lblFileLocation.text") + ":");
		lblVideoCodec.setText(MessagesService.getString("SourceConfigurationPanel.lblVideoCodec.text") + ":");

		lblVideoInput.setToolTipText(MessagesService.getString("SourceConfigurationPanel.labelHelpVideoSource.tooltipText"));
		lblVideoCodec.setToolTipText(MessagesService.getString("SourceConfigurationPanel.labelHelpVideoCodec.tooltipText"));
		lblVideoBitrate.setToolTipText(MessagesService.getString("SourceConfigurationPanel.labelHelpVideoBitrate.tooltipText"));
		lblFramesPerSecond.setToolTipText(MessagesService.getString("SourceConfigurationPanel.labelHelpFrameRate.tooltipText"));
		lblAudioInput.setToolTipText(MessagesService.getString("SourceConfigurationPanel.labelHelpAudioSource.tooltipText"));
		lblAudioBitrate.setToolTipText(MessagesService.getString("SourceConfigurationPanel.labelHelpAudioBitrate.tooltipText"));
		lblFileLocation.setToolTipText(MessagesService.getString("SourceConfigurationPanel.labelHelpFileLocation.tooltipText"));
		lblFileName.setToolTipText(MessagesService.getString("SourceConfigurationPanel.labelHelpFileName.tooltipText"));

		chckBxVideoSourceEnabled.setText(MessagesService.getString("SourceConfigurationPanel.videoConfigurationBorder.text"));		
		chckBxAudioSourceEnabled.setText(MessagesService.getString("SourceConfigurationPanel.audioConfigurationBorder.text"));
		lblResolution.setText(MessagesService.getString("SourceConfigurationPanel.lblResolution.text") + ":");
		lblAudioCodec.setText(MessagesService.getString("SourceConfigurationPanel.lblAudioCodec.text") + ":");
		lblSamplingRate.setText(MessagesService.getString("SourceConfigurationPanel.lblSamplingRate.text") + ":");
	}
}

/*
 * Keeps the application's settings directory, chosen in load() by operating-system family, and the
 * option lists parsed from the text files stored there. load() must run first, because it sets the
 * directory and file name that every other method builds its paths from. On the first run it
 * copies the default option files from the classpath and shows a blocking dialog that records the
 * FFmpeg location in the properties file. After that it fills UserSettings from the properties and
 * parses containers.txt, resolutions.txt and other.txt into the public static lists, which
 * refreshData() rebuilds after the files change.
 */
package fer.lss.lecto.services.usersettings;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.constants.LinuxConstants;
import fer.lss.lecto.constants.MacOSXConstants;
import fer.lss.lecto.constants.WindowsConstants;
import fer.lss.lecto.encoder.FFMPEGEncoder;
import fer.lss.lecto.model.os.OperatingSystemFamily;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.services.usersettings.model.UserSettings;
import fer.lss.lecto.utils.FilesUtil;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class UserSettingsService {
	
	/**
	 * Keyed by container name and filled by setupContainerSettings; each value holds that
	 * container's codecs with no duplicates within a line.
	 */
	public static Map<String, List<String>> audioCodecsForContainer;
	public static Map<String, List<String>> videoCodecsForContainer;
	
	/**
	 * Container names in the order they first appear in containers.txt, each stored once.
	 */
	public static List<String> containers;
	public static List<String> resolutions;
	
	/**
	 * These five lists are replaced by setupOtherSettings on every call, so a caller holding an
	 * old reference keeps the old values.
	 */
	public static List<String> framerates;
	public static List<String> videoBitrates;
	public static List<String> audioBitrates;
	public static List<String> audioSamplingRates;
	public static List<String> presets;
	
	/**
	 * Both values stay null until load() succeeds on a known operating-system family.
	 */
	private static String filePath;
	private static String propertiesName;
	
	
	/**
	 * Appends one part to the encoder's pause list, a file in the settings directory named after
	 * the media file name plus "Pause.txt". For file name "talk", part "1" and container "mp4",
	 * the line is file '<fullPath>/talk1.mp4'.
	 */
	public static void addEncoderToPauseList(FFMPEGEncoder ffmpegEncoder, String partIdentifier) throws IOException {
		File pauseFile = new File(filePath + File.separator + ffmpegEncoder.getMediaOptions().getFileName() + "Pause.txt");
		if (!pauseFile.exists()) {
			pauseFile.createNewFile();
		}
		
		String outputFileName = ffmpegEncoder.getMediaOptions().getFileFullPath()+File.separator+ffmpegEncoder.getMediaOptions().getFileName()+
				partIdentifier+"."+ffmpegEncoder.getMediaOptions().getContainer();
		// Append mode keeps the lines of earlier parts, so the list grows in recording order.
		PrintWriter pw = new PrintWriter(new FileOutputStream(pauseFile,true));
		pw.append("file '"+outputFileName+"'"+System.getProperty("line.separator"));
		pw.close();
		
	
	}
	
	/**
	 * Deletes every part file named in the pause list, then the list itself; it throws if the list
	 * was never created.
	 */
	public static void deletePauseListForEncoder(FFMPEGEncoder ffmpegEncoder) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(filePath+File.separator+ffmpegEncoder.getMediaOptions().getFileName() + "Pause.txt"),
				Charset.defaultCharset());
		
		for (int i = 0; i < lines.size(); i++) {
			// Splitting on the first space only keeps paths that contain spaces intact: "file
			// '/x/talk 1.mp4'" gives "'/x/talk 1.mp4'", and removing the quotes leaves "/x/talk
			// 1.mp4".
			String[] tokens = lines.get(i).split(" ", 2);
			File videoFile = new File(tokens[1].replace("'", ""));
			videoFile.delete();
		}
		
		File pauseFile = new File(filePath + File.separator + ffmpegEncoder.getMediaOptions().getFileName() + "Pause.txt");
		pauseFile.delete();
	}
	
	public static String getPauseFilePathForEncoder(FFMPEGEncoder ffmpegEncoder) {
		return filePath+File.separator+ffmpegEncoder.getMediaOptions().getFileName()+"Pause.txt";
	}
	
	/**
	 * Any family other than LINUX, WINDOWS or MAC returns here, which leaves filePath and
	 * propertiesName null and skips all parsing.
	 */
	public static void load() throws IOException {
		
		switch (LeCTo.operatingSystem.getFamily()) {
		case LINUX:
				filePath = LinuxConstants.LECTO_FILES_LOCATION;
				propertiesName = "User_Configuration.properties";
			break;
				
		case WINDOWS:
				filePath = WindowsConstants.LECTO_FILES_LOCATION;
				propertiesName = WindowsConstants.LECTO_USER_PROPERTIES_NAME;
			break;
			
		case MAC:
				filePath = MacOSXConstants.LECTO_FILES_LOCATION;
				propertiesName = "User_Configuration.properties";
			break;
		default:
			return;
		}
		
		File propertiesLocation = new File(filePath);
		// Creates the settings directory and any missing parents before any file is written into
		// it.
		propertiesLocation.mkdirs();     
		
		File propertiesFile = new File(filePath + File.separator + propertiesName);
		
		// A missing properties file marks a first run. The default option files are copied only in
		// this case, so edits a user makes to them later are kept.
		if (!propertiesFile.exists()) {
			File containerFile = new File(filePath + File.separator + "containers.txt");
			FilesUtil.copyResourceToFile("/containers.txt", containerFile);
			
			File resolutionsFile = new File(filePath + File.separator + "resolutions.txt");
			FilesUtil.copyResourceToFile("/resolutions.txt", resolutionsFile);
			
			File otherFile = new File(filePath + File.separator + "other.txt");
			FilesUtil.copyResourceToFile("/other.txt", otherFile);
			
			JEditorPane content = getFFMPEgConfigurationDialogContent();
			List<Object> options = new ArrayList<Object>();
			JButton browseButton = new JButton(MessagesService.getString("UserSettingsService.browseButtonText"));
			// Records the chosen path as FFMPEGPath, creating the properties file first if needed.
			// It then reveals the hidden Done button, which shares the option pane's panel with
			// this button, and confirms the choice to the user.
			browseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser fc = new JFileChooser();
					fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					fc.setFileHidingEnabled(false);
					fc.setDialogTitle(MessagesService.getString("UserSettingsService.browseButtonText"));
					
					int returnVal = fc.showOpenDialog(null);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File file = fc.getSelectedFile();
						if (file.exists()) {
							try {
								propertiesFile.createNewFile();
								Properties configurationProperties = FilesUtil.loadPropertiesFromFile(propertiesFile);
								configurationProperties.setProperty("FFMPEGPath", file.getAbsolutePath());
								FilesUtil.savePropertiesToFile(configurationProperties, propertiesFile);
							} catch (IOException ex) {
								ex.printStackTrace();
							}
							JButton browseButton = (JButton) e.getSource();
							JPanel pane = (JPanel) browseButton.getParent();
							for (Object comp : pane.getComponents()) {
								if ((comp.getClass() == JButton.class) && (!comp.equals(browseButton))) {
									JButton doneButton = (JButton) comp;
									doneButton.setVisible(true);
								}
							}
							
							JOptionPane.showMessageDialog(null, MessagesService.getString("UserSettingsService.FFMPEGConfigured")+file.getAbsolutePath(), MessagesService.getString("LeCTo.infoMessage"), JOptionPane.PLAIN_MESSAGE, new ImageIcon(LeCTo.class.getResource("/images/logo.png")));
							
						}
					}
				}
			});
			JButton doneButton = new JButton(MessagesService.getString("UserSettingsService.doneButtonText"));
			// Closes the setup dialog by disposing each JDialog whose content pane holds a single
			// JOptionPane, which is the shape JOptionPane gives its own dialogs.
			doneButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Window[] windows = JDialog.getWindows();
					for (Window window : windows) {
						if (window instanceof JDialog) {
							JDialog dialog = (JDialog)window;
							if (dialog.getContentPane().getComponentCount() == 1 && 
								dialog.getContentPane().getComponent(0) instanceof JOptionPane) {
									dialog.dispose();
							}
						}
					}
				}
			});
			options.add(browseButton);

			// Done stays hidden until Browse has stored a path, so it cannot be the first thing
			// the user picks.
			doneButton.setVisible(false);
			options.add(doneButton);
			
			// This call blocks until the dialog closes, so the properties below are read only
			// after the user has finished the setup.
			JOptionPane.showOptionDialog(null, content, MessagesService.getString("LeCTo.infoMessage"),
										JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
										new ImageIcon(LeCTo.class.getResource("/images/logo.png")),
										options.toArray(), 0);
			
			
		}
		
		Properties leCToProperties = FilesUtil.loadPropertiesFromFile(propertiesFile);
		UserSettings.fillFromProperties(leCToProperties);
			
		setupContainerSettings();
		setupResolutionSettings();
		setupOtherSettings();
	}
	
	/**
	 * Builds the first-run message as HTML styled with a JLabel's default font, size and weight,
	 * so it looks like ordinary dialog text.
	 */
	private static JEditorPane getFFMPEgConfigurationDialogContent() {
		JLabel label = new JLabel();
		Font font = label.getFont();

		StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
		style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
		style.append("font-size:" + font.getSize() + "pt;");

		JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" + style
		+ "\">" + MessagesService.getString("UserSettingsService.configureFFMPEG") //$NON-NLS-1$ //$NON-NLS-2$
		+ "</body></html>"); //$NON-NLS-1$

		// Opens a clicked link in the system browser where Desktop is supported; when it is not,
		// clicks do nothing.
		ep.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if ((e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) && Desktop.isDesktopSupported()) {
					try {
						Desktop.getDesktop().browse(e.getURL().toURI());
					} catch (IOException ex) {
						ex.printStackTrace();
					} catch (URISyntaxException ex) {
						ex.printStackTrace();
					}
				}
			}
		});
		// Swing fires hyperlink events only when the pane is not editable, so this is required for
		// the links to work.
		ep.setEditable(false);
		ep.setBackground(label.getBackground());
		
		return ep;
	}
	
	/**
	 * Writes the current UserSettings into the properties file, with UserSettings deciding which
	 * properties to save.
	 */
	public static void save() throws IOException {
		File propertiesFile = new File(filePath + File.separator + propertiesName);
		Properties properties = UserSettings.getPropertiesInstanceForFile(propertiesFile);
		
        FilesUtil.savePropertiesToFile(properties, propertiesFile);
	}

	public static void setupContainerSettings() throws IOException {
		audioCodecsForContainer = new HashMap<String, List<String>>();
		videoCodecsForContainer = new HashMap<String, List<String>>();
		containers = new ArrayList<String>();
		
		// Each line holds semicolon-separated key=value pairs: c names the container, a and v list
		// comma-separated codecs. For example, "c=mp4;a=aac,mp3;v=libx264" maps mp4 to [aac, mp3]
		// and [libx264].
		List<String> lines = Files.readAllLines(Paths.get(filePath+File.separator+"containers.txt"), Charset.defaultCharset());
		for (String line : lines) {
			String[] components = line.split(";");
			String container = null;
			List<String> existingAudioCodecs = audioCodecsForContainer.get(container);
			if (existingAudioCodecs == null) {
				existingAudioCodecs = new ArrayList<String>();
			}
			
			List<String> existingVideoCodecs = videoCodecsForContainer.get(container);
			if (existingVideoCodecs == null) {
				existingVideoCodecs = new ArrayList<String>();
			}
			
			for (int i = 0; i < components.length; i++) {
				String equality = components[i];
				String[] equalityComp = equality.split("=");
				if (equalityComp[0].equals("c")) {
					container = equalityComp[1];
				}
				
				if (equalityComp[0].equals("a")) {
					String audioCodecs = equalityComp[1];
					String[] separate = audioCodecs.split(",");
					for (int j = 0; j < separate.length; j++) {
						if (!existingAudioCodecs.contains(separate[j])) {
							existingAudioCodecs.add(separate[j]);
						}
					}
					audioCodecsForContainer.put(container, existingAudioCodecs);
				}
				
				if (equalityComp[0].equals("v")) {
					String videoCodecs = equalityComp[1];
					String[] separate = videoCodecs.split(",");
					for (int j = 0; j < separate.length; j++) {
						if (!existingVideoCodecs.contains(separate[j])) {
							existingVideoCodecs.add(separate[j]);
						}
					}
					videoCodecsForContainer.put(container, existingVideoCodecs);
				}
			}
			// A line with no c entry adds null to the containers list.
			if (!containers.contains(container)) {
				containers.add(container);
			}
		}
	}

	public static void setupResolutionSettings() throws IOException {
		// Each line of resolutions.txt becomes one entry, in file order.
		resolutions = Files.readAllLines(Paths.get(filePath+File.separator+"resolutions.txt"), Charset.defaultCharset());	
	}

	/**
	 * Each line has the form key=comma list. For example, "video_bitrate=1000k,2000k" adds two
	 * entries to videoBitrates. A repeated key appends to the same list, unknown keys are ignored,
	 * and a recognised key with nothing after "=" throws an index error.
	 */
	public static void setupOtherSettings() throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(filePath+File.separator+"other.txt"), Charset.defaultCharset());
		
		videoBitrates = new ArrayList<String>();
		framerates = new ArrayList<String>();
		audioBitrates = new ArrayList<String>();
		audioSamplingRates = new ArrayList<String>();
		presets = new ArrayList<String>();
		
		for (String line : lines) {
			String[] equalityTokens = line.split("=");
			
			if (equalityTokens[0].equals("video_bitrate")) {
				String[] commaTokens = equalityTokens[1].split(",");
				for (int i = 0; i < commaTokens.length; i++) {
					videoBitrates.add(commaTokens[i]);
				}
			}
			
			if (equalityTokens[0].equals("audio_bitrate")) {
				String[] commaTokens = equalityTokens[1].split(",");
				for (int i = 0; i < commaTokens.length; i++) {
					audioBitrates.add(commaTokens[i]);
				}
			}
			
			if (equalityTokens[0].equals("video_framerate")) {
				String[] commaTokens = equalityTokens[1].split(",");
				for (int i = 0; i < commaTokens.length; i++) {
					framerates.add(commaTokens[i]);
				}
			}
			
			if (equalityTokens[0].equals("audio_sampling_rate")) {
				String[] commaTokens = equalityTokens[1].split(",");
				for (int i = 0; i < commaTokens.length; i++) {
					audioSamplingRates.add(commaTokens[i]);
				}
			}
			
			if (equalityTokens[0].equals("preset")) {
				String[] commaTokens = equalityTokens[1].split(",");
				for (int i = 0; i < commaTokens.length; i++) {
					presets.add(commaTokens[i]);
				}
			}
		}
	}

	public static String getContainerFilePath() {
		return filePath + File.separator + "containers.txt";
	}

	public static String getResolutionFilePath() {
		return filePath + File.separator + "resolutions.txt";
	}
	
	public static String getOtherFilePath() {
		return filePath + File.separator + "other.txt";
	}
	
	/**
	 * Re-parses all three option files. An IOException is only printed, so the lists read before
	 * the failure keep their new contents and the rest keep their old ones.
	 */
	public static void refreshData() {
		try {
			setupContainerSettings();
			setupResolutionSettings();
			setupOtherSettings();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

package fer.lss.lecto.gui;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.encoder.FFMPEGEncoder;
import fer.lss.lecto.gui.locale.ILocale;
import fer.lss.lecto.model.DefaultEncodingParameters;
import fer.lss.lecto.model.Lecture;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.services.encoding.EncodingService;
import fer.lss.lecto.services.usersettings.UserPresetService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal dialog that enables (re)configuration of
 * all encoding sources for the open lecture.
 *
 */
public class LectureEditor extends JDialog implements ILocale {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * True while selecting the "+" tab may create a new source; it is cleared during creation and
	 * removal so programmatic tab changes do not add extra sources.
	 */
	boolean shouldAddNewPanel = true;
	/**
	 * Set while a tab is inserted from the "+" handler, so componentAdded does not re-enable
	 * creation halfway through.
	 */
	boolean addingFromNewPanel = false;
	/**
	 * JTabbedPane instance holding
	 * the particular encoder panels.
	 */
	private JTabbedPane tabbedPane;
	
	private String warningMessageOneResource;
	
	private String infoMessage;
	
	/**
	 * Create the dialog.
	 * @wbp.parser.constructor
	 */
	public LectureEditor(JFrame parent) {
		super(parent);
		createGUI();
		setStringValues();
		
	}
	
	private void createGUI() {
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(LectureEditor.class.getResource("/images/favicon32T.png")));
		setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Runs on every close, including the window close button, so encoder setup and
				// saved presets stay current even without Save and Close.
				Lecture.prepareEncoders();
				try {
					UserPresetService.save();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		// Sized relative to the parent, which must already be positioned.
		setBounds(getParent().getX()+50,getParent().getY()+100,451, 619);
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);

		// One tab per existing encoder, followed by the "+" tab, which must always stay last.
		for (FFMPEGEncoder e : Lecture.getEncoders()) {
			JPanel contentPanel = getContentPanel(e);
			tabbedPane.add(contentPanel);
		}
		JPanel addNewSourcePanel = new JPanel();
		addNewSourcePanel.setName("+ ");
		tabbedPane.add(addNewSourcePanel);
		tabbedPane.addContainerListener(new ContainerListener() {
			
			//one of the tabs has been removed
			@Override
			public void componentRemoved(ContainerEvent e) {
				shouldAddNewPanel = true;
			}
			
			//one of the tabs has been added
			@Override
			public void componentAdded(ContainerEvent e) {
				if(addingFromNewPanel == false) {
					shouldAddNewPanel = true;
				}
			}
		});
		tabbedPane.addChangeListener(new ChangeListener() {
			
			
			
			//method that is executed when the selected tab of the tabbed pane changes
			@Override
			public void stateChanged(ChangeEvent changeEvent) {
				//get the source of the change - tabbed pane
				JTabbedPane sourcePane = (JTabbedPane)changeEvent.getSource();
				//check if the + tab is selected
				if(shouldAddNewPanel == true && sourcePane.getSelectedComponent().equals(addNewSourcePanel)) {
					//prevent that this method is not called twice 
					shouldAddNewPanel = false;
					// Adding and selecting a tab below fires this listener again; both flags stop
					// that nested call from creating a second source.
					addingFromNewPanel = true;
					//create a new encoder and from that encoder a new contentpanel
					FFMPEGEncoder encoder = new FFMPEGEncoder(DefaultEncodingParameters.getDefaultMediaOptionsWithNoVideoInput(EncodingService.getDefaultDefaultEncodingParameters()));
					JPanel contentPanel = getContentPanel(encoder);
					//add the panel at the last index before the + panel is (this is done so the + is alwas last)
					tabbedPane.add(contentPanel, tabbedPane.getComponentCount()-1);
					//focus the new panel
					tabbedPane.setSelectedComponent(contentPanel);
					// The encoder joins the lecture only after its tab exists, so tab order and
					// encoder order both end with the new source.
					Lecture.addEncoder(encoder);
					addingFromNewPanel = false;
					shouldAddNewPanel = true;
				}
			}
		});
	}

	/**
	 * Nifty little helper method for
	 * composing content panels.
	 * 
	 * @param encoder encoder to be configured in the panel.
	 * @return Panel with configuration options, remove source
	 * 		button, and save and close button.
	 */
	private JPanel getContentPanel(final FFMPEGEncoder encoder) {
		final JPanel contentPanel = new JPanel(new BorderLayout());
		final SourceConfigurationPanel EasyOptionsConfiguration = new SourceConfigurationPanel(encoder);
		JButton removeButton = new JButton(MessagesService.getString("LectureEditor.buttonRemoveSource.text"));
		removeButton.addActionListener(new ActionListener() {
			/**
			 * Remove the source config panel and its encoder,
			 * and reset current tab state.
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				// The "+" tab is counted too, so fewer than 3 components means this is the only
				// real source, and at least one source must remain.
				if (tabbedPane.getComponentCount()<3) {
					JOptionPane.showMessageDialog(null, warningMessageOneResource, infoMessage, JOptionPane.WARNING_MESSAGE,
							new ImageIcon(LeCTo.class.getResource("/images/logo.png")));
					return;
				}
				// Removing the tab can move the selection onto "+", which would otherwise create a
				// new source at once.
				shouldAddNewPanel = false;
				for (Component container : contentPanel.getComponents()) {
					if (container instanceof SourceConfigurationPanel) {
						Lecture.removeEncoder(((SourceConfigurationPanel)container).getEncoder());
					}
				}
				tabbedPane.remove(contentPanel);		
				// Index count-2 is the last real source tab, just before "+".
				tabbedPane.setSelectedIndex(tabbedPane.getComponentCount()-2);
				LeCToMainFrame.setupSourceLabels();

			}
		});
		JButton saveAndCloseButton = new JButton(MessagesService.getString("LectureEditor.buttonSaveAndCloseAll.text"));
		saveAndCloseButton.addActionListener(new ActionListener() {
			
			/**
			 * Saves user options in user settings file and then disposes of the dialog.
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				Lecture.prepareEncoders();
				LeCToMainFrame.setupSourceLabels();
				try {
					UserPresetService.save();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				JButton button=(JButton)e.getSource();
				Container parent=button.getParent();
				// Climbs the component tree to the owning dialog; this assumes the button always
				// sits inside a JDialog.
				while(!(parent instanceof JDialog)) {
					parent=((JComponent)parent).getParent();
				}
				JDialog frame = (JDialog)parent;
				frame.setVisible(false);
				frame.dispose();
				
			}
		});
		contentPanel.add(EasyOptionsConfiguration, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(removeButton,BorderLayout.EAST);
		buttonPanel.add(saveAndCloseButton,BorderLayout.WEST);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		// The tab title comes from the panel name, so encoder.toString() is what the user sees on
		// the tab.
		contentPanel.setName(encoder.toString());
		return contentPanel;
	}

	/**
	 * Used for language switching.
	 */
	@Override
	public void setStringValues() {
		setTitle(MessagesService.getString("LectureEditor.this.title"));
		warningMessageOneResource = new String(
				MessagesService.getString("LectureEditor.warningMessage.oneResourceMin"));
		infoMessage = new String(MessagesService.getString("LectureEditor.infoMessage"));
		renameRemoveButtons();
	}

	/**
	 * Run through all panels and change to text to current locale.
	 */
	private void renameRemoveButtons() {
		// Assumes every tab, including "+", is a JPanel. Only direct JButton children are matched,
		// and the buttons sit inside a nested button panel.
		for (Component contentPanel : tabbedPane.getComponents()) {
			for (Component component : ((JPanel)contentPanel).getComponents()) {
				if (component instanceof JButton) {
					JButton buttonRemoveSource = (JButton)component;
					buttonRemoveSource.setText(MessagesService.getString("LectureEditor.buttonRemoveSource.text"));
				}
			}
			
		}
	}

}

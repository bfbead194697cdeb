/*
 * Builds a help window that hosts a JavaHelp viewer loaded from a helpset on the classpath. The
 * constructor sets the localized title, builds the frame, then loads the help content into the
 * border-layout panel. setViewingId jumps to a topic by ID and does nothing if the help could not
 * be loaded.
 */
package fer.lss.lecto.gui;

import fer.lss.lecto.gui.locale.ILocale;
import fer.lss.lecto.services.MessagesService;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URL;

import javax.help.HelpSet;
import javax.help.JHelp;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class LeCToHelpFrame extends JFrame implements ILocale {

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	private int thisFrameWidth = 500;
	private int thisFrameHeight = 500;
	private JHelp helpViewer;

	public LeCToHelpFrame() {
		setStringValues();

		createGUI();
		createHelpView();
		
	}

	private void createGUI() {
		// With NO_EXCLUDE, modal dialogs can still block this frame.
		setModalExclusionType(Dialog.ModalExclusionType.NO_EXCLUDE);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Double screenWidth = d.getWidth();
		// The frame is placed near the right edge: on a 1920-pixel-wide screen, x = 1920 - 500 -
		// 100 = 1320, y = 100.
		this.setBounds(screenWidth.intValue()-thisFrameWidth-100,100,thisFrameWidth,thisFrameHeight);
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(LeCToHelpFrame.class.getResource("/images/favicon32T.png")));
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);	

	}
	

	private void createHelpView() {
		ClassLoader cl;
		URL mURL;		
		helpViewer = null;
		// Any exception during lookup or parsing is caught here, which leaves helpViewer null and
		// the frame empty.
		try {
			cl = LeCToHelpFrame.class.getClassLoader();
			mURL = HelpSet.findHelpSet(cl, "help/LeCToHelp/jhelpset.hs");				
			HelpSet mainHS = new HelpSet(cl, mURL);			
			helpViewer = new JHelp(mainHS);			
		} catch (Exception ee) { 	
			System.err.println("API Help Set not found");
		}		
		if (helpViewer != null) {
			contentPane.add(helpViewer);
		}

	}

	public void setViewingId(String id){
		if (helpViewer != null) {
			helpViewer.setCurrentID(id);
		}
	}
	
	@Override
	public void setStringValues() {
		this.setTitle(MessagesService.getString("LeCToHelpFrame.this.title"));
			
	}
}

/*
 * Builds the modal About dialog, which shows the logo, a version label and an HTML info pane whose
 * text comes from MessagesService. The constructor runs createGUI before setStringValues, because
 * setStringValues writes into the editor pane and reuses the style string that createGUI
 * completes. The style is taken from a plain label's default font, so the HTML text matches the
 * rest of the interface. Clicking a link in the pane opens it in the system browser.
 */
package fer.lss.lecto.gui;

import fer.lss.lecto.gui.locale.ILocale;
import fer.lss.lecto.services.MessagesService;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Modal dialog showing application info - currently version and an info text.
 *
 */
public class AboutDialog extends JDialog implements ILocale {

	private static final long serialVersionUID = 1L;
	private JLabel labelLogo = new JLabel();
	private JLabel labelVersion = new JLabel();
	private JEditorPane ep;
	private JLabel copyLabel = new JLabel();
	private Font font = copyLabel.getFont();
	/**
	 * Starts as only the font family; createGUI appends weight and size, and every later
	 * setStringValues call reuses the finished string.
	 */
	private StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
	private JScrollPane scrollPane;
	
	/**
	 * Create the dialog.
	 * @wbp.parser.constructor
	 */
	public AboutDialog(JFrame parent) {
		super(parent);
		// Must come after createGUI, since setStringValues dereferences ep and needs the completed
		// style.
		createGUI();
		setStringValues();
	}
	
	private void createGUI() {
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(AboutDialog.class.getResource("/images/favicon32T.png")));
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// The content pane has a null layout, so every component below is placed by absolute
		// bounds inside this 443 by 465 window, offset from the parent's corner.
		setBounds(getParent().getX()+50,getParent().getY()+100,443, 465);
		getContentPane().setLayout(null);
		labelLogo.setIcon(new ImageIcon(AboutDialog.class.getResource("/images/logo.png")));
		labelLogo.setBounds(303, 11, 109, 22);
		getContentPane().add(labelLogo);
		labelVersion.setFont(new Font("Courier New", Font.PLAIN, 15));
		labelVersion.setBounds(22, 399, 141, 33);
		getContentPane().add(labelVersion);
		
		//html part		
		style.append("font-weight:"+(font.isBold() ? "bold" : "normal")+";");
		// A 12-point plain font named Dialog would give
		// "font-family:Dialog;font-weight:normal;font-size:12pt;".
		style.append("font-size:"+font.getSize()+"pt;");	
		
		ep = new JEditorPane("text/html", "<html><body style=\"" + style + "\">" //
                + "<p align=\"center\">" +MessagesService.getString("AboutDialog.ep.text")+ "</p>" //
                + "</body></html>");
		// Only ACTIVATED events (clicks, not hover enter or exit) open a link, and only where
		// Desktop is supported; otherwise the click does nothing.
		ep.addHyperlinkListener(new HyperlinkListener() {
			
			//pefrormed when a link in the ep is clicked on
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				//check for if event type is activated and if a desktop is supported
				if(e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED) && Desktop.isDesktopSupported()) {
					try {
						//redirect to browser
						Desktop.getDesktop().browse(e.getURL().toURI());
					} catch (IOException e1) {
						// Browser failures are only printed to stderr, and the dialog stays open.
						e1.printStackTrace();
					} catch (URISyntaxException e1) {
						e1.printStackTrace();
					}
				}
			}
			
		});
		ep.setEditable(false);
		// Gives the pane the label's background so it blends into the dialog.
		ep.setBackground(copyLabel.getBackground());
		scrollPane = new JScrollPane(ep);
		scrollPane.setBounds(22, 44, 390, 344);
		getContentPane().add(scrollPane);
	}


	@Override
	public void setStringValues() {
		this.setTitle(MessagesService.getString("AboutDialog.this.title"));
		// Joins the localized prefix with a fixed version suffix.
		labelVersion.setText(String.valueOf(MessagesService.getString("AboutDialog.labelVersion.text")) + (": 2.6.0"));
		// Rebuilds the whole HTML body, so a language switch replaces the text shown earlier.
		ep.setText("<html><body style=\"" + style + "\">"//
                + "<p align=\"center\">" +MessagesService.getString("AboutDialog.ep.text")+ "</p>" //
                + "</body></html>");
	}
}

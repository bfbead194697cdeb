/*
 * Shows FFmpeg output in a read-only scrolling text area. setLogText appends each chunk to the
 * existing text and then scrolls to the bottom.
 */
package fer.lss.lecto.gui;

import fer.lss.lecto.encoder.FFMPEGEncoder;
import fer.lss.lecto.encoder.FFMPEGSummoner;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class LeCToLogFrame extends JFrame {

	private JPanel contentPane;
	private FFMPEGEncoder encoder;
	private JTextArea textArea;
	private JScrollPane scrollPane;

	/**
	 * Create the frame.
	 */
	public LeCToLogFrame(FFMPEGSummoner summoner) {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100,400, 1000, 300);
		setTitle("FFMPEG Log");
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5,5,5,5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));
		textArea = new JTextArea();
		textArea.setBackground(Color.WHITE);
		textArea.setEditable(false);
		textArea.setBounds(10, 11, 414, 239);
		scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		contentPane.add(scrollPane);
	}
	
	public void setLogText(String text) {
		if(textArea != null) {
			// Appends by rebuilding the full string, so each call replaces the whole contents.
			textArea.setText(textArea.getText()+text);
			JScrollBar vertical = scrollPane.getVerticalScrollBar();
			// Moves the scrollbar to its maximum so the newest output stays in view.
			vertical.setValue(vertical.getMaximum());
		}
	}

	

}

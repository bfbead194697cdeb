/*
 * Builds and shows a modal Swing dialog for choosing one video and one audio capture device from
 * filters[0] and filters[1], together with an output pin, a format and a frame rate. Choices of
 * format and frame rate are written straight back into the pin objects as preferred values. The
 * returned array gives the device indices and the render-audio flag, or null when cancelled.
 * Control flows through listeners: choosing a device fills its pin list, which fills the format
 * list, which sets the fps spinner. While linked, choosing a video device also selects the audio
 * device whose path matches.
 */
package de.rennotro.dsj;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
* A dialog for selection of output pins and formats of capture devices.
*/

class F {
	/**
	 * Reset at the start of each showDialog call and set by the cancel button or by closing the
	 * window; when true, showDialog returns null.
	 */
	static boolean cancelled = false;
	/**
	 * Set by the open button so that the window-closing handler does not treat the close as a
	 * cancel.
	 */
	static boolean opened = false;
	
	/**
	 * These three fields are static so LockClickListener can read them and re-apply the audio link
	 * when the lock is toggled.
	 */
	static JCheckBox renderAudioBox;
	static JComboBox videoCombo;
	static JComboBox audioCombo;
	/**
	 * Row 0 holds video devices and row 1 holds audio devices; combo item i corresponds to array
	 * entry i because each device adds exactly one item, in order.
	 */
	private static DSFilterInfo[][] filters;
	private static String title = " dsj - capture device configuration";
	/**
	 * Captured when the class loads and restored after the modal dialog closes.
	 */
	private static javax.swing.LookAndFeel originalLookAndFeel = javax.swing.UIManager.getLookAndFeel();
	private static Class resourceClass;

	/**
	 * Blocks until the modal dialog is closed. filters[0] and filters[1] must each hold at least
	 * one device, because selecting index 0 on an empty combo throws.
	 */
	static int[] showDialog(final Frame frame, DSFilterInfo[][] filters) {
		try {
			// Tries the Windows look and feel; on failure the current one stays in use.
			javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e1) { }
		try {
			title = (DSEnvironment.getPreferenceOrDefault("CDC_title", " dsj - capture device configuration"));
		} catch (Exception e) { };
		
		F.filters = filters;
		cancelled = false;
		final JDialog f = new JDialog(frame, title, true);
		f.getContentPane().setLayout(new BorderLayout());
		JPanel main = new JPanel(new BorderLayout());
		final JPanel cp = new JPanel(new BorderLayout());
		cp.setBorder(new TitledBorder("Video"));
		// One column with as many rows as needed; the same layout object is shared by several
		// panels so their rows line up with the label columns.
		GridLayout gl = new GridLayout(0,1);
		gl.setVgap(5);
		gl.setHgap(5);
		videoCombo = new JComboBox();

		JPanel tp = new JPanel(gl);
		tp.setBorder(new EmptyBorder(3,3,3,3));
		tp.add(videoCombo);

		cp.add("North", tp);
		JPanel tp1 = new JPanel(new BorderLayout());
		// The three labels sit beside the three rows of cpi: pin with fps, format, and the
		// render-audio box.
		JPanel tp2 = new JPanel(gl);
		tp2.setBorder(new EmptyBorder(3,10,3,10));
		JLabel l = new JLabel("output pin", SwingConstants.CENTER);
		tp2.add(l);
		l = new JLabel("format", SwingConstants.CENTER);
		tp2.add(l);
		l = new JLabel("custom", SwingConstants.CENTER);
		tp2.add(l);

		tp1.add("West", tp2);
		JPanel cpi = new JPanel(gl);
		cpi.setBorder(new EmptyBorder(3,3,3,3));
		tp2 = new JPanel(new BorderLayout());
		final JComboBox videoPinCombo = new JComboBox();
		tp2.add("Center", videoPinCombo);

		// Placeholder range of 5 to 30; it is replaced by the selected format's own range as soon
		// as a format is chosen.
		SpinnerModel model = new SpinnerNumberModel(15, 5, 30, 1);
		final JSpinner fps = new JSpinner(model);
		JTextField tf = ((JSpinner.DefaultEditor)fps.getEditor()).getTextField();
		tf.getCaret().setVisible(false);
		// Values can only be changed with the spinner arrows, so the text never has to be parsed.
		tf.setEditable(false);
		tf.setDisabledTextColor(Color.black);
		JPanel tp3 = new JPanel(new BorderLayout());
		tp3.add("West", new JLabel("  fps  "));
		tp3.add("Center", fps);
		tp2.add("East", tp3);

		cpi.add(tp2);

		final JComboBox videoFormatCombo = new JComboBox();
		cpi.add(videoFormatCombo);
		renderAudioBox = new JCheckBox("render DV/MPEG/Crossbar audio");
		renderAudioBox.setFocusPainted(false);
		cpi.add(renderAudioBox);
		tp1.add("Center", cpi);
		cp.add("Center", tp1);
		JPanel cp2 = new JPanel(new BorderLayout());
		// The spaces after the title leave room for the lock icon that LockBorder paints beside
		// the text.
		cp2.setBorder(new LockBorder("Audio           "));
		audioCombo = new JComboBox();

		JPanel cpa = new JPanel(gl);
		cpa.setBorder(new EmptyBorder(3,3,3,3));
		cpa.add(audioCombo);
		cp2.add("North", cpa);
		JPanel tp4 = new JPanel(new BorderLayout());
		JPanel tp5 = new JPanel(gl);
		tp5.setBorder(new EmptyBorder(3,10,3,10));
		l = new JLabel("output pin", SwingConstants.CENTER);
		tp5.add(l);
		l = new JLabel("format", SwingConstants.CENTER);
		tp5.add(l);
		// Fills the third row so the audio labels keep the same row height as the video labels.
		tp5.add(Box.createRigidArea(new Dimension(10,10)));

		tp4.add("West", tp5);
		JPanel cp2a = new JPanel(gl);
		cp2a.setBorder(new EmptyBorder(3,3,3,3));
		final JComboBox audioPinCombo = new JComboBox();

		cp2a.add(audioPinCombo);

		final JComboBox audioFormatCombo = new JComboBox();
		cp2a.add(audioFormatCombo);
		cp2a.add(Box.createRigidArea(new Dimension(10,10)));

		tp4.add("Center", cp2a);
		cp2.add("Center", tp4);

		// A 150-pixel-wide spacer that sets a minimum dialog width.
		f.getContentPane().add("North", Box.createRigidArea(new Dimension(150, 10)));
		main.add("Center", cp);
		main.add("South", cp2);
		f.getContentPane().add("Center", main);
		JPanel btp = new JPanel();
		JButton btn = new JButton("open");
		btn.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				opened = true;
				f.setVisible(false);
				f.dispose();
			}
		});
		JButton btn1 = new JButton("cancel");
		btn1.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// Moves both device selections to their last entries before marking the dialog
				// cancelled.
				videoCombo.setSelectedIndex(videoCombo.getItemCount()-1);
				audioCombo.setSelectedIndex(audioCombo.getItemCount()-1);
				f.setVisible(false);
				cancelled = true;
				f.dispose();
			}
		});
		btp.add(btn);
		btp.add(btn1);
		f.getContentPane().add("South", btp);

		int i;
		int j;
		String s;
		// Duplicate device names get a suffix: a second "Cam" becomes "Cam_2"; if the last match
		// already ends in "_2" the next gets "_3". Only suffixes within the last three characters
		// are parsed, so numbers stay below 1000. Every earlier entry, index 0 included, is
		// compared.
		for(int k = 0; k < filters[0].length; k++) {
			j = 2;
			i = videoCombo.getItemCount()-1;
			boolean b = false;
			while(i >= 0) {
				// Containment is tested with indexOf, so a name that appears inside an earlier,
				// longer name also counts as a duplicate: "Cam" after "USB Cam" is added as
				// "Cam_2".
				if(videoCombo.getItemAt(i).toString().indexOf(filters[0][k].getName()) != -1) {
					b = true;
					if((s = videoCombo.getItemAt(i).toString()).indexOf("_") != -1) {
						if((s.lastIndexOf("_")) >= (s.length()-3)) {
							try {
								// If the text after the underscore is not a number, j stays 2.
								j = Integer.parseInt(s.substring(s.lastIndexOf("_")+1)) + 1;
							} catch (Exception e) { }
						}
					}
					videoCombo.addItem(filters[0][k].getName() + "_" + j);
					break;
				}
				i--;
			}
			if(!b) videoCombo.addItem(filters[0][k].getName());
		}
		// Audio devices get the same duplicate-suffix treatment as video devices.
		for(int k = 0; k < filters[1].length; k++) {
			j = 2;
			i = audioCombo.getItemCount()-1;
			boolean b = false;
			while(i >= 0) {

				if(audioCombo.getItemAt(i).toString().indexOf(filters[1][k].getName()) != -1) {
					b = true;
					if((s = audioCombo.getItemAt(i).toString()).indexOf("_") != -1) {
						if((s.lastIndexOf("_")) >= (s.length()-3)) {
							try {
								j = Integer.parseInt(s.substring(s.lastIndexOf("_")+1)) + 1;
							} catch (Exception e) { }
						}
					}
					audioCombo.addItem(filters[1][k].getName() + "_" + j);
					break;
				}

				i--;
			}
			if(!b) audioCombo.addItem(filters[1][k].getName());
		}

		// Rebuilding the pin list fires the pin listener when the first item is added, and that
		// listener fills the formats. The render box is enabled when a pin offers major type 2 or
		// 3. Otherwise it needs a crossbar with more than one output and a video format.
		videoCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				videoPinCombo.removeAllItems();
				int i;
				boolean hasVCP = false;
				try {
					// The inner break only stops scanning this pin's formats; the outer loop still
					// adds every pin name.
					for(i = 0; i < filters[0][videoCombo.getSelectedIndex()].getDownstreamPins().length; i++) {
						videoPinCombo.addItem((filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[i]).getName());

						for(int k = 0; k < filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[i].getFormats().length; k++) {
							DSMediaType cmt;
							if((cmt = filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[i].getFormats()[k]).getMajorType() == 2 || cmt.getMajorType() == 3) {
								hasVCP = true;
								break;
							}
						}
					}
					if(hasVCP) {
						renderAudioBox.setEnabled(true);
					} else {
						renderAudioBox.setEnabled(filters[0][videoCombo.getSelectedIndex()].getCrossBarInfo() != null && 
													((filters[0][videoCombo.getSelectedIndex()].getCrossBarInfo()).getCrossBarOutputs().length > 1) &&
													hasVideoOutput(filters[0][videoCombo.getSelectedIndex()]));
					}
					
					// When unlinked, the audio selection is left to the user.
					if(!linked) return;
					
					// -1 means no audio device path matched the video device path.
					i = audioIndexFor(videoCombo.getSelectedIndex());
					if(renderAudioBox.isEnabled() && i == -1) {
						renderAudioBox.setSelected(true);
						// Falls back to the last audio entry, the same entry the render box and
						// the cancel button select.
						audioCombo.setSelectedIndex(audioCombo.getItemCount()-1);
					} else {
						renderAudioBox.setSelected(false);
						// If i is -1 here, the render box is disabled and the audio selection is
						// cleared.
						audioCombo.setSelectedIndex(i);	
					}
				} catch(Exception ex) { }
			}
		});

		// Adding the first pin fires the audio pin listener, which fills the format list.
		audioCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				audioPinCombo.removeAllItems();
				try { for(int i = 0; i < filters[1][audioCombo.getSelectedIndex()].getDownstreamPins().length; i++) {
					audioPinCombo.addItem((filters[1][audioCombo.getSelectedIndex()].getDownstreamPins()[i]).getName());
				}
				} catch(Exception ex) { }
			}
		});

		// The format combo is disabled during the rebuild so its listener ignores these selections
		// and does not overwrite the stored preferred format.
		videoPinCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				videoFormatCombo.setEnabled(false);
				videoFormatCombo.removeAllItems();
				int selP = videoPinCombo.getSelectedIndex();
				try { for(int i = 0; i < filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[selP].getFormats().length; i++) {
					DSMediaType cmt = filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[selP].getFormats()[i];
					boolean b = false;
					int k = videoFormatCombo.getItemCount()-1;
					while(k >= 0) {
						// On an exact repeat of a display string, the earlier entry is relabelled
						// and the new one gets its maximum rate. For maxima of 30 and 15 the
						// labels become "640x480, 30" and "640x480, 15". For equal maxima of 30
						// they become "640x480" and "640x480, 30".
						if(videoFormatCombo.getItemAt(k).toString().indexOf(cmt.getDisplayString()) != -1) {
							float frr = ((DSFilterInfo.DSMediaFormat)cmt).getFrameRateRange()[1];
							if(videoFormatCombo.getItemAt(k).toString().length() == cmt.getDisplayString().length()) {
								DSMediaType prev = filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[selP].getFormats()[k];
								videoFormatCombo.removeItemAt(k);
								float nf;
								if((nf = ((DSFilterInfo.DSMediaFormat)prev).getFrameRateRange()[1]) != frr) {
									// Whole-number rates drop the decimal part, so 30.0 prints as
									// "30" while 29.97 stays "29.97".
									if(String.valueOf(nf).indexOf(".0") != -1) {
										videoFormatCombo.insertItemAt(prev.getDisplayString()+", " + (int)nf, k);
									} else {
										videoFormatCombo.insertItemAt(prev.getDisplayString()+", " + nf, k);
									}
								} else {
									videoFormatCombo.insertItemAt(prev.getDisplayString(), k);
								}
							}
							if(String.valueOf(frr).indexOf(".0") != -1) {
								videoFormatCombo.addItem(cmt.getDisplayString()+", " + (int)frr);
							} else {
								videoFormatCombo.addItem(cmt.getDisplayString()+", " + frr);
							}
							b = true;
							break;
						}
						k--;
					}
					if(!b) videoFormatCombo.addItem(cmt.getDisplayString());
				}
				// This selection's event is ignored because the combo is still disabled, so the
				// spinner is updated directly below.
				videoFormatCombo.setSelectedIndex(filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[selP].getPreferredFormat());
				try {
					DSMediaType[] cmts = filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoPinCombo.getSelectedIndex()].getFormats();
					DSFilterInfo.DSMediaFormat cmt = (DSFilterInfo.DSMediaFormat)cmts[videoFormatCombo.getSelectedIndex()];
					// Raised while the spinner model and value change, so the fps listener does
					// not store these values as the user's frame rate.
					updatingRate = true;
					SpinnerNumberModel min_sm = new SpinnerNumberModel();
					// Bounds are rounded, so a maximum of 29.97 becomes 30.
					min_sm.setMinimum(new Integer(Math.round(cmt.getFrameRateRange()[0])));
					min_sm.setMaximum(new Integer(Math.round(cmt.getFrameRateRange()[1])));

					fps.setModel(min_sm);
					// A stored preferred rate above 0 wins; otherwise the format's own rate is
					// shown.
					if(filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoPinCombo.getSelectedIndex()].getPreferredFrameRate() > 0) {
						fps.setValue(new Integer(filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoPinCombo.getSelectedIndex()].getPreferredFrameRate()));
					} else {
						fps.setValue(new Integer(Math.round(cmt.getFrameRate())));
					}
					fps.setToolTipText("min.: " + cmt.getFrameRateRange()[0] + ", max.: " + cmt.getFrameRateRange()[1]);
					// A format whose minimum equals its maximum has a fixed rate, so the spinner
					// is disabled.
					fps.setEnabled(cmt.getFrameRateRange()[0] < cmt.getFrameRateRange()[1]);
					updatingRate = false;
				} catch(Exception ex) { ex.printStackTrace(); }
				videoFormatCombo.setEnabled(true);

				} catch(Exception ex) { }
			}
		});

		audioPinCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				audioFormatCombo.setEnabled(false);
				audioFormatCombo.removeAllItems();
				int n = -1;
				// removeAllItems leaves the index at -1, so pin 0 is used instead.
				if((n = audioPinCombo.getSelectedIndex()) < 0) n = 0;
				try { for(int i = 0; i < filters[1][audioCombo.getSelectedIndex()].getDownstreamPins()[n].getFormats().length; i++) {
					DSMediaType cmt = filters[1][audioCombo.getSelectedIndex()].getDownstreamPins()[n].getFormats()[i];
					audioFormatCombo.addItem(cmt.getDisplayString());
				}
				audioFormatCombo.setSelectedIndex(filters[1][audioCombo.getSelectedIndex()].getDownstreamPins()[n].getPreferredFormat());
				audioFormatCombo.setEnabled(true);
			} catch(Exception ex) { }
		}});

		// Stores the user's format choice and resets the preferred rate to -1, so the spinner
		// shows the new format's own rate. Events fired while the combo is disabled are ignored.
		videoFormatCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				if(!videoFormatCombo.isEnabled()) return;
				try {
					filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoPinCombo.getSelectedIndex()].setPreferredFormat(videoFormatCombo.getSelectedIndex());
					filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoPinCombo.getSelectedIndex()].setPreferredFrameRate(-1);
				} catch(Exception ex) { ex.printStackTrace(); }
				try {
					DSMediaType[] cmts = filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoPinCombo.getSelectedIndex()].getFormats();
					DSFilterInfo.DSMediaFormat cmt = (DSFilterInfo.DSMediaFormat)cmts[videoFormatCombo.getSelectedIndex()];
					updatingRate = true;
					SpinnerNumberModel min_sm = new SpinnerNumberModel();
					// These bounds are truncated, so 29.97 becomes 29.
					min_sm.setMinimum(new Integer((int)cmt.getFrameRateRange()[0]));
					min_sm.setMaximum(new Integer((int)cmt.getFrameRateRange()[1]));

					fps.setModel(min_sm);
					if(filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoPinCombo.getSelectedIndex()].getPreferredFrameRate() > 0) {
						fps.setValue(new Integer(filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoPinCombo.getSelectedIndex()].getPreferredFrameRate()));
					} else {
						fps.setValue(new Integer((int)cmt.getFrameRate()));
					}
					fps.setToolTipText("min.: " + cmt.getFrameRateRange()[0] + ", max.: " + cmt.getFrameRateRange()[1]);
					fps.setEnabled(cmt.getFrameRateRange()[0] < cmt.getFrameRateRange()[1]);
					updatingRate = false;
				} catch(Exception ex) { ex.printStackTrace(); }
			}
		});

		// Events fired during rebuilds are skipped through the enabled check, as in the video
		// format listener.
		audioFormatCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				if(!audioFormatCombo.isEnabled()) return;
				try {
					filters[1][audioCombo.getSelectedIndex()].getDownstreamPins()[audioPinCombo.getSelectedIndex()].setPreferredFormat(audioFormatCombo.getSelectedIndex());
				} catch(Exception ex) { }
			}
		});

		// JComboBox fires its action listeners even when index 0 is already selected, so these two
		// calls fill the pins, formats and spinner for the first devices.
		videoCombo.setSelectedIndex(0);
		audioCombo.setSelectedIndex(0);
		// Ticking or unticking the box moves the audio selection to the last entry.
		renderAudioBox.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				audioCombo.setSelectedIndex(audioCombo.getItemCount()-1);
			}
		});
		// Stores the spinner value as the pin's preferred rate, except during rebuilds, when
		// either guard is set.
		fps.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent evt) {
				if(!videoFormatCombo.isEnabled()) return;
				if(updatingRate) return;
				try {
					filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoPinCombo.getSelectedIndex()].setPreferredFrameRate(Float.parseFloat(fps.getValue().toString()));
				} catch(Exception ex) { ex.printStackTrace(); }
			}
		});
		f.pack();
		// Centres the dialog on the screen when the owner frame is hidden, and on the frame
		// otherwise.
		if(!frame.isVisible()) {
			f.setLocation((int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2-f.getWidth()/2), (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2-f.getHeight()/2));
		} else {  
			f.setLocation(frame.getX() + (frame.getWidth()/2 - f.getWidth()/2), frame.getY() + (frame.getHeight()/2 - f.getHeight()/2));
		}
		f.setResizable(false);
		f.addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent evt) {
				// A close after open was pressed is not a cancel.
				if(opened) return;
				cancelled = true;
			}
		});
		try {
			// Runs the video listener again so the linked audio choice is applied with every
			// listener now in place.
			if(linked) {
				videoCombo.setSelectedIndex(0);
			}
		} catch(Exception ex) { }
		// Returns only after open, cancel or a window close has disposed the modal dialog.
		f.setVisible(true);
		try {
			javax.swing.UIManager.setLookAndFeel(originalLookAndFeel);
		} catch (Exception e1) { }

		if(cancelled) {
			return null;
		} else {
			// Index 0 is the video device, index 1 the audio device, and index 2 is 1 when audio
			// rendering is ticked.
			return new int[]{videoCombo.getSelectedIndex(), audioCombo.getSelectedIndex(), renderAudioBox.isSelected() ? 1 : 0};
		}
	}

	// Matches the audio device by path prefix: 20 chars for "\\?\" device paths, 5 otherwise.
	private static int findAudioIndex(int n) {
		String id = filters[0][n].getPath();
		int i;

		for(i = 0; i < filters[1].length; i++) {
			try {
					// substring throws when a path is shorter than the prefix; the catch skips
					// that device and the search continues. The first match is returned.
					if((id.indexOf("\\\\?\\") != -1 && filters[1][i].getPath().substring(0, 20).equalsIgnoreCase(id.substring(0, 20))) || 
					   (id.indexOf("\\\\?\\") == -1 && filters[1][i].getPath().substring(0,  5).equalsIgnoreCase(id.substring(0, 5)))) return i;
			} catch (Exception e) {	}
		}
		return -1;
	}

	/**
	 * Returns true as soon as any pin offers a format of major type 1; any exception counts as
	 * false.
	 */
	private static boolean hasVideoFormat(DSFilterInfo device) {
		try {
			for(int j = 0; j < device.getDownstreamPins().length; j++) {
				DSFilterInfo.DSPinInfo downPin = device.getDownstreamPins()[j];
				for(int i=0; i<downPin.getFormats().length; i++) {
					if(downPin.getFormats()[i].getMajorType() == 1)
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	
	/**
	 * A titled border that paints a locked or open icon reflecting F.linked, and on its first
	 * paint attaches the click listener that toggles the link.
	 */
	static final class LockBorder extends TitledBorder {
		private Image lockedIcon;
		private Image openIcon;
		/**
		 * Click area tested by LockClickListener against mouse coordinates relative to the
		 * bordered component.
		 */
		private Rectangle lockBounds = new Rectangle(51,3,26,12);	
		private boolean drawn;
		
		private LockBorder(String title) {
			super(title);
			lockedIcon = loadImage("img/lock.gif");
			openIcon = loadImage("img/lock_open.gif");
		}
		
		public final boolean isBorderOpaque() {
			return true;
		}
		
		public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			super.paintBorder(c, g, x, y, width, height);
			g.drawImage(linked ? lockedIcon : openIcon, 40, 5, 26, 8, null);
			// The flag makes the listener attach only once; otherwise every repaint would add
			// another listener and one click would toggle the link several times.
			if(!drawn) {
				g.drawImage(openIcon, 40, 5, 26, 8, null);
				g.drawImage(lockedIcon, 40, 5, 26, 8, null);
				g.drawImage(linked ? lockedIcon : openIcon, 40, 5, 26, 8, null);
				c.addMouseListener(new LockClickListener(this, c));
				drawn = true;
			}
		}

		static Rectangle getLockBounds(LockBorder border) {
			return border.lockBounds;
		}
	}
	
	/**
	 * Reads a classpath resource into a byte array sized by available() and builds the image from
	 * those bytes. Any failure, including a missing resource, falls back to loading the path as a
	 * file relative to the working directory.
	 */
	static Image loadImage(String path) {
		Image t = null;
		try {
			Class cl = resourceClass == null ? (resourceClass = classOf("de.rennotro.dsj.F")) : resourceClass;
			InputStream i = cl.getResourceAsStream("/" + path);
			int k = 0;
			byte[] b = new byte[i.available()];
			while(k < b.length) {
				// Each read asks for at most the bytes currently available; a negative result ends
				// the loop early.
				int l = i.read(b, k, i.available());
				if(l < 0) {
					break;
				} else {
					k += l;
				}
			}
			t = Toolkit.getDefaultToolkit().createImage(b);
		} catch(Exception ex) {
			try {
				t = Toolkit.getDefaultToolkit().createImage(new File(path).getAbsolutePath());
			} catch(Exception ex1) {}
		}
		return t;
	}

	/**
	 * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError that
	 * keeps the original as its cause.
	 */
	static Class classOf(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError err = new NoClassDefFoundError();
			err.initCause(e);
			throw err;
		}
	}
	
	/**
	 * Set while the fps spinner is reconfigured, so its change listener skips storing the value.
	 */
	static boolean updatingRate;
	/**
	 * Starts linked; flipped by LockClickListener and read by the video listener and LockBorder.
	 */
	static boolean linked = true;
	
	static boolean hasVideoOutput(DSFilterInfo fi) {
		return hasVideoFormat(fi);
	}
	
	/**
	 * Gives LockClickListener package access to the private path-matching search.
	 */
	static int audioIndexFor(int sel) {
		return findAudioIndex(sel);
	}
}

/*
 * Builds a Swing control bar that drives a DSFiltergraph and mirrors its state back on screen.
 * Attaching a graph picks a control set by the graph's concrete class: DVD navigation, DV/HDV tape
 * transport, capture status, a programme-info text area, or basic step and time controls. It then
 * keeps a position slider in sync and registers the bar as property change listener and global key
 * dispatcher. A low-priority UpdateThread polls the graph every uIntv ms to move the slider and
 * time field, while propertyChange reacts to graph events by swapping panels, re-enabling buttons
 * or detaching. The sliderDrag flag is shared by these paths and is raised around programmatic
 * slider changes so the slider listener does not seek the graph back to the value just read.
 */
package de.rennotro.dsj;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

/**
 * SwingMovieController is a control bar for DSJ objects.<br>
 * It builds the relevant controls according to the filtergraph passed to it. <br>
 *  File playback:
 * <ul>
 * <li>play/pause</li>
 * <li>stop</li>
 * <li>step forward/-backward</li>
 * <li>a position slider and a time display</li>
 * <li>a volume controller</li>
 * <li>for editable movies a range selection tool with loop, play selection and recue on stop toggles</li>
 * </ul>
 * Capture graph: <br>
 * <ul>
 * <li>state display and dropped frame counter</li>
 * <li>record button</li>
 * </ul>
 * DVD playback:
 * <ul>
 * <li>simple navigation buttons</li>
 * <li>title/chapter selection</li>
 * </ul>
 *DV/HDV:
 * <ul>
 * <li>'play', 'stop', 'record' and transport functions.</li>
 * </ul>
 * DVB:
 * <ul>
 * <li>programme info pane</li>
 * </ul>
 *
 */
public class SwingMovieController extends JPanel implements KeyEventDispatcher, PropertyChangeListener {
	/**
	 * Filtergraph the control is attached to.
	 */
	private DSFiltergraph dfgm;
	/**
	 * Preferred size returned by getPreferredSize; the width follows the media width, with 320
	 * when that is zero, and the height is 32, or 40 while the range bar row is shown.
	 */
	private Dimension panelSize = new Dimension(320,32);
	// controls
	private JButton volBut, playBut, stopBut, fwdBut, bwdBut,
		chBwdBut, chFwdBut, recBut, refRecBut;
	/**
	 * Non-null while the popup volume slider is open; a second left click on the volume button
	 * disposes it and clears this field, so the next click opens a fresh one.
	 */
	private VolumeDialog volDiag;
	private JProgressBar expProg;
	private JSlider slMarker;
	private ImageIcon playIco, pauseIco, fwdIco;
	private JPanel controlPanel, expPanel, lowerPanel, rangePanel;
	private JLabel previewLabel;
	private JLabel expLabel;
	/**
	 * sliderDrag suppresses seeks from slider listeners, titleChanging blocks chapter-combo
	 * actions while the title combo rebuilds it, exporting marks the export panel as shown, and
	 * rangeDisplayed tells event handlers that rangeBar may be used.
	 */
	private boolean sliderDrag, enabled, titleChanging, threadRunning, exporting, progPain, rangeDisplayed;
	private boolean rangeTextVisible = true;
	/**
	 * Guards against registering this object twice as key dispatcher; cleared when the graph sends
	 * the detach event so a later attach registers again.
	 */
	private boolean keyDisp;
	// while set, the update thread skips its slider / time display updates
	private boolean releaseEvt;
	// set by the update thread once a polling cycle has finished
	private boolean cycleDone;
	/**
	 * doShutup and reFlec form a latch for the space key: after a space press toggles playback,
	 * further space presses (key repeat) are swallowed until a space release is seen.
	 */
	private boolean doShutup = true, reFlec;
	private JTextField previewField;
	private JTextField rangeField;
	private JTextArea epgArea;
	/**
	 * saveVolume is the level restored by a right-click unmute; it is only overwritten when the
	 * current volume is above 0.1, so muting twice does not store the muted level.
	 */
	private float volume, saveVolume = 1f;
	private LookAndFeel laf;
	private RangeToolBar rangeBar;
	/**
	 * uIntv is the polling interval in ms; exExpProgStyle holds the graph type the control panel
	 * was last built for, starting at -1 so the first attach always builds; cpMS caches the
	 * duration and zero disables slider updates from stepping and polling.
	 */
	private int uIntv = 500, exExpProgStyle = -1, curExpProg, cpMS;
	/**
	 * Range selection ends in ms as dragged on the range bar; selEnd at Integer.MAX_VALUE means no
	 * selection is drawn and a click starts a new one.
	 */
	private int selStart, selEnd = Integer.MAX_VALUE;
	/**
	 * fmDur is the length of one frame in ms, used by formatTime to turn the sub-second remainder
	 * into a frame number; rIndex counts started recordings and numbers the capture file names.
	 */
	private int fmDur, rIndex;
	private long lDur;
	private UpdateThread uThread;
	private int iTimeFormat;
	/**
	 * Holds VK_SPACE from a space press until its release, so mouse presses on the volume button
	 * are ignored while space is down.
	 */
	private int in_keyCode;
	/**
	 * Recording state last read from a stream-buffer graph on event 35; both record buttons pick
	 * their action from it (0 or 2).
	 */
	private int rsbState;

	/**
	 * Builds the bar without a graph: basic controls, default 320 pixel width, slider range 0 to
	 * 100; setFiltergraph must be called later to connect it.
	 */
	public SwingMovieController() {
		initialize(null);
	}

	/**
	 * Creates a new SwingMovieController for the given filtergraph.
	 * @param aDFiltergraph DSFiltergraph object the control is to be attached to.
	 */
	public SwingMovieController(DSFiltergraph aDFiltergraph) {
		initialize(aDFiltergraph);
	}

	/**
	 * Returns panelSize instead of a layout-computed size so the bar width tracks the media width
	 * rather than the width of its children.
	 */
	public Dimension getPreferredSize() {
		return panelSize;
	}

	/**
	 * Builds the parts every graph shares (edge strips, export panel, volume/stop/play buttons,
	 * position slider), then leaves the graph-specific right-hand panel to setFiltergraph or
	 * buildBasicControls. The look and feel captured first is set again at the end.
	 */
	private void initialize(DSFiltergraph aDFiltergraph) {
		try {
			laf = UIManager.getLookAndFeel();
			if (aDFiltergraph != null) {
				dfgm = aDFiltergraph;
				panelSize = new Dimension((int)dfgm.getMediaDimension().getWidth(), 32);
				// A zero media width falls back to 320 pixels so the bar never collapses to
				// nothing.
				if (panelSize.getWidth() == 0)
					panelSize = new Dimension(320,32);
			}
			setLayout(new BorderLayout());
			setPreferredSize(new Dimension((int)panelSize.getWidth(), 32));

			JPanel cp = new JPanel();
			cp.setPreferredSize(new Dimension((int)panelSize.getWidth(), 4));
			cp.setBorder(new BevelBorder(BevelBorder.RAISED));
			// Thin raised strip on top; the matching lowerPanel at the bottom is the one swapped
			// out for rangePanel when editing controls are shown.
			add("North", cp);

			lowerPanel = new JPanel();
			lowerPanel.setPreferredSize(new Dimension((int)panelSize.getWidth(), 4));
			lowerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
			add("South", lowerPanel);

			// The export panel is built here but not added; events 103 and 106 put it in the
			// Center slot in place of the slider, showPlaybackView swaps it back.
			expPanel = new JPanel(new BorderLayout());
			expProg = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
			expProg.setPreferredSize(new Dimension(230, 15));
			expLabel = new JLabel("exporting", JLabel.CENTER);
			expPanel.add("North", expLabel);
			expPanel.add("Center", expProg);
			expPanel.setBackground(Color.darkGray);
			expLabel.setForeground(Color.white);

			JPanel transportPanel = new JPanel(new GridLayout(1, 3));
			transportPanel.setBackground(Color.gray);
			transportPanel.setPreferredSize(new Dimension(75, 20));
			transportPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
			volBut = new JButton(new ImageIcon(loadImage("img/Volume16.gif")));
			volBut.setFocusPainted(false);
			volBut.setDefaultCapable(false);
			volBut.addMouseListener(new MouseAdapter() {
				public final void mousePressed(MouseEvent evt) {
					// dispatchKeyEvent sets in_keyCode on a space press, so a press arriving while
					// space is held does not open or mute anything.
					if (in_keyCode == KeyEvent.VK_SPACE)
						return;
					try {
						// Right click toggles mute: at volume 0.8 it saves 0.8 and sets 0; the
						// next right click sees 0, which is not above 0.1, and restores 0.8. A
						// left click opens or closes the popup slider.
						if (evt.getButton() == MouseEvent.BUTTON3) {
							float cVol =  dfgm.getVolume();
							if (cVol > .1f) saveVolume = cVol;
							dfgm.setVolume(cVol > 0.1f ? 0f : saveVolume);
						} else if (volDiag == null)
							volDiag = new VolumeDialog(volBut, -15, 120);
						else {
							volDiag.setVisible(false);
							volDiag.dispose();
							volDiag = null;
						}
					} catch (Exception e){}
				}
			});
			playIco = new ImageIcon(loadImage("img/Play16.gif"));
			pauseIco = new ImageIcon(loadImage("img/Pause16.gif"));
			playBut = new JButton(playIco);
			if (dfgm != null) {
				playBut.setEnabled(!(dfgm instanceof DSDVCam));
			}
			playBut.setFocusPainted(false);
			playBut.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent evt) {
					try {
						if (dfgm != null) {
							// Within 24 ms of the end the graph is rewound to 0 first, so pressing
							// play on a finished movie restarts it instead of sitting at the end.
							if (dfgm.getTime() >= dfgm.getDuration() - 24)
								dfgm.setTimeValue(0);
							float rate = dfgm.getRate();
							// Rate toggles between 0 and 1; the icon is chosen from the rate read
							// back after setting it, so it reflects what the graph actually
							// accepted.
							dfgm.setRate(rate == 0 ? 1 : 0);
							playBut.setIcon(dfgm.getRate() == 0 ? playIco : pauseIco);
						}
					} catch (Exception e){}
				}
			});
			stopBut = new JButton(new ImageIcon(loadImage("img/Stop16.gif")));
			stopBut.setToolTipText("stop (cancel when exporting)");
			stopBut.setFocusPainted(false);
			stopBut.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent evt) {
					try {
						if (dfgm != null) {
							// While exporting, stop only cancels the export, and only for type 0
							// graphs (cast to DSMovie); other types get no stop call then, only
							// the icon reset.
							if (exporting) {
								if (dfgm.type == 0)
									((DSMovie)dfgm).cancelExport();
							} else
								dfgm.stop();
							playBut.setIcon(playIco);
						}
					} catch (Exception e) {}
				}
			});

			transportPanel.add(volBut); transportPanel.add(stopBut); transportPanel.add(playBut);
			add("West", transportPanel);

			// Without a graph the slider spans 0 to 100; setFiltergraph later sets the real
			// maximum.
			int sdur = 100;
			if (dfgm != null) {
				sdur = dfgm.getDuration();
				if (sdur >= 2147463647) {
					slMarker = new JSlider(JSlider.HORIZONTAL, 0, 100, 0);
					slMarker.setEnabled(false);
				}
			}
			try {
				slMarker = new JSlider(JSlider.HORIZONTAL, 0, sdur, 0);
				slMarker.setBackground(Color.darkGray);
				slMarker.setForeground(Color.lightGray);
				// Ticks every 36000 ms once the duration exceeds 36000, otherwise every 600 ms; a
				// 120000 ms movie gets a tick every 36 seconds.
				slMarker.setMajorTickSpacing(sdur > 36000 ? 36000 : 600);
				slMarker.setPaintTicks(true);
				slMarker.setPreferredSize(new Dimension(250, 23));
				slMarker.putClientProperty("JSlider.isFilled", Boolean.TRUE);
				slMarker.addChangeListener(new ChangeListener() {
					public final void stateChanged(ChangeEvent evt) {
						// Programmatic moves (polling, stepping, resets) raise sliderDrag first,
						// so only user moves reach the seek below.
						if (sliderDrag) return;
						try {
							if (dfgm != null) {
								dfgm.setTimeValue(slMarker.getValue());
								previewField.setText(formatTime(slMarker.getValue(), false));
								// For type 2 graphs whose source transport is 0, releaseEvt makes
								// the update thread skip its slider writes until event 18 clears
								// it, so polling does not pull the knob back while the seek
								// completes.
								if (dfgm.type == 2 && ((DSGraph)dfgm).getSource() != null && ((DSGraph)dfgm).getSource().getTransport() == 0) {
									releaseEvt = true;
								}
							}
						} catch (Exception e) {}
					}
				});
				add("Center", slMarker);
			} catch (Exception e) {e.printStackTrace();}

			fwdIco = new ImageIcon(loadImage("img/StepForward16.gif"));
			controlPanel = new JPanel(new GridLayout(1, 2));
			if (dfgm != null) {
				// setFiltergraph needs slMarker to exist because it sets the slider maximum and
				// value, which is why the slider is created before this call.
				setFiltergraph(dfgm);
			} else {
				buildBasicControls();
			}
			add("East", controlPanel);
			try {UIManager.setLookAndFeel(laf);} catch (Exception e) {}
		} catch (Exception e) {e.printStackTrace();}
	}
	/**
	 * Assigning of a new <i>DSFiltergraph</i> object to the controller.
	 * @param aDFiltergraph <i>DSFiltergraph</i> object to be controlled.
	 */
	public void setFiltergraph(DSFiltergraph aDFiltergraph) {
		try {
			// Inactive graphs are ignored entirely: no listener, no rebuild, no thread start.
			if (!aDFiltergraph.getActive()) return;
			// Suspends polling while the controls are rebuilt; the setPaused(true) at the end of
			// this method wakes the thread again.
			if (uThread != null) uThread.setPaused(false);
			// Held true for the whole rebuild so setMaximum and setValue on the slider do not
			// trigger seeks; cleared after the slider is synced.
			sliderDrag = true;
			int nheight = 32;
			// Re-attaching the same movie: a non-editable one loses the range bar, an editable one
			// needs the taller 40 pixel bar; attaching any other graph removes an existing range
			// bar.
			if (aDFiltergraph == dfgm && dfgm instanceof DSMovie) {
				if (!((DSMovie)dfgm).getEditable()) {
					hideEditingControls();
				} else {
					nheight = 40;
				}
			} else if (rangeBar != null) {
				hideEditingControls();
			}
			dfgm = aDFiltergraph;
			lDur = dfgm.getDuration();
			try {
				// Frame length in ms, e.g. 25 fps gives 40 and 30 fps gives 33; a DSJException
				// from getFrameRate falls back to 40.
				fmDur = (int)(1000 / dfgm.getFrameRate());
			} catch (DSJException jex) {
				fmDur = 40;
			}
			slMarker.setMaximum((int)lDur);
			dfgm.addPropertyChangeListener(this);
			cpMS = (int)lDur;
			// The right-hand panel is rebuilt only when the graph type differs from the last one
			// built; a graph of the same type keeps the existing buttons, which reach the new
			// graph through the dfgm field.
			if (dfgm.type != exExpProgStyle) {
				if (dfgm instanceof DSDvd) {
					if (rangeBar != null) {
						remove(rangePanel);
						rangeBar = null;
						setPreferredSize(new Dimension((int)panelSize.getWidth(), 32));
						add("South", lowerPanel);
					}
					controlPanel.removeAll();
					controlPanel.setLayout(new BorderLayout());
					controlPanel.setBackground(Color.gray);
					controlPanel.setPreferredSize(new Dimension(224, 20));
					controlPanel.setBorder(new EmptyBorder(0, 0, 0, 5));

					JPanel cp = new JPanel(new BorderLayout());
					cp.setBackground(Color.gray);
					cp.setBorder(new EmptyBorder(0, 4, 0, 4));
					JPanel cppan = new JPanel(new BorderLayout());
					cppan.setBackground(Color.gray);
					// Rigid areas above and below keep the left arrow button vertically centred
					// beside the three stacked up/enter/down buttons.
					cppan.add("North", Box.createRigidArea(new Dimension(8, 6)));
					JButton curBut = new JButton(new ImageIcon(loadImage("img/left.gif")));
					curBut.setPreferredSize(new Dimension(8, 8));
					curBut.setBorderPainted(false);
					curBut.setFocusPainted(false);
					curBut.setBackground(Color.gray);
					curBut.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							if (dfgm != null) {
								try{
									((DSDvd)dfgm).sendNavigation(3, 0, 0);
								} catch (Exception e) {}
							}
						}
					});
					cppan.add("Center", curBut);
					cppan.add("South", Box.createRigidArea(new Dimension(8, 6)));
					cp.add("West", cppan);
					cppan = new JPanel(new BorderLayout());
					curBut = new JButton(new ImageIcon(loadImage("img/up.gif")));
					curBut.setPreferredSize(new Dimension(10, 6));
					curBut.setFocusPainted(false);
					curBut.setBorderPainted(false);
					curBut.setBackground(Color.gray);
					curBut.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							if (dfgm != null) {
								try{
									((DSDvd)dfgm).sendNavigation(5, 0, 0);
								} catch (Exception ex) {}
							}
						}
					});
					cppan.add("North", curBut);
					curBut = new JButton(new ImageIcon(loadImage("img/enter.gif")));
					curBut.setPreferredSize(new Dimension(10, 8));
					curBut.setFocusPainted(false);
					curBut.setBorderPainted(false);
					curBut.setBackground(Color.gray);
					curBut.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							if (dfgm != null) {
								try{
									((DSDvd)dfgm).sendNavigation(2, 0, 0);
								} catch (Exception e) {}
							}
						}
					});
					cppan.add("Center", curBut);
					curBut = new JButton(new ImageIcon(loadImage("img/down.gif")));
					curBut.setPreferredSize(new Dimension(10, 6));
					curBut.setFocusPainted(false);
					curBut.setBorderPainted(false);
					curBut.setBackground(Color.gray);
					curBut.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							if (dfgm != null) {
								try{
									((DSDvd)dfgm).sendNavigation(6, 0, 0);
								} catch (Exception e) {}
							}
						}
					});
					cppan.add("South", curBut);
					cp.add("Center", cppan);

					cppan = new JPanel(new BorderLayout());
					cppan.setBackground(Color.gray);
					cppan.add("North", Box.createRigidArea(new Dimension(8, 6)));
					curBut = new JButton(new ImageIcon(loadImage("img/right.gif")));
					curBut.setPreferredSize(new Dimension(8, 8));
					curBut.setFocusPainted(false);
					curBut.setBorderPainted(false);
					curBut.setBackground(Color.gray);
					curBut.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							if (dfgm != null) {
								try{
									((DSDvd)dfgm).sendNavigation(4, 0, 0);
								} catch (Exception e) {}
							}
						}
					});
					cppan.add("Center", curBut);
					cppan.add("South", Box.createRigidArea(new Dimension(8, 6)));
					cp.add("East", cppan);

					cppan = new JPanel(new BorderLayout());
					chBwdBut = new JButton(new ImageIcon(loadImage("img/StepBack16.gif")));
					chBwdBut.setPreferredSize(new Dimension(22, 20));
					chBwdBut.setFocusPainted(false);
					chBwdBut.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							try {
								if (dfgm != null) ((DSDvd)dfgm).chapterStep(-1);
							} catch (Exception ex) {}
						}
					});
					// Index 0 is the placeholder "chapter: ", so the entry labelled "chapter n"
					// sits at index n and that combo index is passed straight to playChapter.
					final JComboBox chapSel = new JComboBox(new String[] {"chapter: "});
					for (int i = 0; i < ((DSDvd)dfgm).getNumChapters(); i++)
						chapSel.addItem("chapter " + String.valueOf(i+1));
					chapSel.setBorder(new LineBorder(Color.darkGray, 2));
					chapSel.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							try {
								// Rebuilding the list from the title combo fires this listener for
								// each removal and insertion; titleChanging keeps those from
								// starting playback.
								if (titleChanging) return;
								((DSDvd)dfgm).playChapter(chapSel.getSelectedIndex());
							} catch (Exception ex) {}
						}
					});
					chFwdBut = new JButton(new ImageIcon(loadImage("img/StepForward16.gif")));
					chFwdBut.setPreferredSize(new Dimension(22, 20));
					chFwdBut.setFocusPainted(false);
					chFwdBut.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							try {
								if (dfgm != null) ((DSDvd)dfgm).chapterStep(1);
							} catch (Exception ex) {}
						}
					});

					cppan.add("West", chBwdBut); cppan.add("Center", chapSel);
					cppan.add("East", chFwdBut);

					final JComboBox titSel = new JComboBox(new String[] {"title: "});
					for (int i = 0; i < ((DSDvd)dfgm).getNumTitles(); i++)
						titSel.addItem("title " + String.valueOf(i+1));
					titSel.setBorder(new LineBorder(Color.darkGray, 2));
					titSel.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							try {
								titleChanging = true;
								// The value returned by gotoTitle is used as the chapter count of
								// the new title, and the chapter combo is refilled with that many
								// entries after the placeholder.
								int chapter = ((DSDvd)dfgm).gotoTitle(titSel.getSelectedIndex());
								chapSel.removeAllItems();
								chapSel.addItem("chapter: ");
								for (int i = 0; i < chapter; i++)
									chapSel.addItem("chapter " + String.valueOf(i+1));
								titleChanging = false;
							} catch (Exception ex) {}
						}
					});

					controlPanel.add("West", cp);
					controlPanel.add("Center", cppan);
					controlPanel.add("East", titSel);
				} else if (dfgm instanceof DSDVCam || dfgm instanceof DSHDVTape) {
					if (rangeBar != null) hideEditingControls();
					playBut.setEnabled(false);
					controlPanel.removeAll();
					controlPanel.setLayout(new BorderLayout());
					controlPanel.setBackground(Color.gray);
					controlPanel.setPreferredSize(new Dimension(310, 20));
					controlPanel.setBorder(new EmptyBorder(0, 0, 0, 5));
					JPanel pb1 = new JPanel(new GridLayout(1, 3));
					pb1.setPreferredSize(new Dimension(70, 20));
					JPanel pb2 = new JPanel(new GridLayout(1, 6));
					pb2.setPreferredSize(new Dimension(140, 20));

					JButton tvcb = new JButton(new ImageIcon(loadImage("img/Rewind16.gif")));
					tvcb.setToolTipText("rewind");
					tvcb.setFocusPainted(false);
					tvcb.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							try {
								if (dfgm != null) ((AVCDevice)dfgm).rewind();
							} catch (Exception e) {}
						}
					});
					JButton trcb = new JButton(new ImageIcon(loadImage("img/Rewind16.gif")));
					trcb.setToolTipText("bwd. scan");
					trcb.setFocusPainted(false);
					trcb.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							try {
								if (dfgm != null) ((AVCDevice)dfgm).scanBwd();
							} catch (Exception e) {}
						}
					});
					bwdBut = new JButton(new ImageIcon(loadImage("img/StepBack16.gif")));
					bwdBut.setToolTipText("step bwd");
					bwdBut.setFocusPainted(false);
					bwdBut.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							try {
								if (dfgm != null) ((AVCDevice)dfgm).stepBwd();
							} catch (Exception e) {}
						}
					});
					fwdBut = new JButton(new ImageIcon(loadImage("img/StepForward16.gif")));
					fwdBut.setToolTipText("stepFwd");
					fwdBut.setFocusPainted(false);
					fwdBut.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							try {
								if (dfgm != null) ((AVCDevice)dfgm).stepFwd();
							} catch (Exception e) {}
						}
					});
					JButton tvcf = new JButton(new ImageIcon(loadImage("img/FastForward16.gif")));
					tvcf.setToolTipText("scan fwd.");
					tvcf.setFocusPainted(false);
					tvcf.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							try {
								if (dfgm != null) ((AVCDevice)dfgm).scanFwd();
							} catch (Exception e) {}
						}
					});
					JButton trcf = new JButton(new ImageIcon(loadImage("img/FastForward16.gif")));
					trcf.setToolTipText("ffwd");
					trcf.setFocusPainted(false);
					trcf.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							try {
								if (dfgm != null) ((AVCDevice)dfgm).fastFwd();
							} catch (Exception e) {}
						}
					});

					final JButton tPlay = new JButton(new ImageIcon(loadImage("img/Play16.gif")));
					tPlay.setFocusPainted(false);
					tPlay.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							try {
								if (dfgm != null) {
									// This play button calls pause and then picks its icon from
									// the rate read back, so the same button shows pause while the
									// tape runs.
									dfgm.pause();
									tPlay.setIcon(dfgm.getRate() == 0 ? playIco : pauseIco);
								}
							} catch (Exception e) {System.out.println(e.toString());}
						}
					});
					JButton tStop = new JButton(new ImageIcon(loadImage("img/Stop16.gif")));
					tStop.setFocusPainted(false);
					tStop.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							try {
								if (dfgm != null) {
									dfgm.stop();
									tPlay.setIcon(playIco);
								}
							} catch (Exception e) {}
						}
					});

					recBut = new JButton(new ImageIcon(loadImage("img/Rec16.gif")));
					recBut.setFocusPainted(false);
					// For DV cameras the record button starts enabled when device mode is 0 or
					// operation mode is non-zero; enableDVControls and event 4 update it later.
					if (dfgm instanceof DSDVCam)
						recBut.setEnabled(((DSDVCam)dfgm).getDeviceMode() == 0 ||
							((DSDVCam)dfgm).getOperationMode() != 0);
					recBut.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							try {
								if (dfgm == null) return;

								if (dfgm instanceof DSDVCam) {
									// Operation mode 3 grabs to disc, other modes record; for HDV
									// tape a non-zero operation mode records and mode 0 uses
									// extRecord.
									if (((DSDVCam)dfgm).getOperationMode() == 3)
										((DSDVCam)dfgm).grabToDisc();
									else ((DSDVCam)dfgm).record();
								} else if (dfgm instanceof DSHDVTape) {
									if (((DSHDVTape)dfgm).getOperationMode() != 0)
										((DSHDVTape)dfgm).record();
									else ((DSHDVTape)dfgm).extRecord();
								}
							} catch (Exception e) {}
						}
					});

					pb1.add(tPlay); pb1.add(tStop); pb1.add(recBut);
					controlPanel.add("West", pb1);
					previewField = new JTextField("00:00:00");
					previewField.setFont(new Font("Dialog", Font.BOLD, 12));
					previewField.setEditable(false);
					previewField.setBackground(Color.darkGray);
					previewField.setForeground(Color.white);
					previewField.setBorder(null);
					previewField.setHorizontalAlignment(JTextField.CENTER);
					previewField.setPreferredSize(new Dimension(60, 20));
					controlPanel.add("Center", previewField);

					pb2.add(tvcb); pb2.add(trcb); pb2.add(bwdBut);
					pb2.add(fwdBut); pb2.add(tvcf); pb2.add(trcf);

					controlPanel.add("East", pb2);
					try {UIManager.setLookAndFeel(laf);} catch (Exception e) {}
					if (dfgm instanceof DSDVCam)
						enableDVControls(((DSDVCam)dfgm).getDeviceMode(), ((DSDVCam)dfgm).getOperationMode());
					else if (dfgm instanceof DSHDVTape)
						enableDVControls(((DSHDVTape)dfgm).getDeviceMode(), ((DSHDVTape)dfgm).getOperationMode());
				} else if (dfgm instanceof DSCapture) {
					if (rangeBar != null) {
						remove(rangePanel);
						setPreferredSize(new Dimension((int)panelSize.getWidth(), 32));
						rangeBar = null;
						add("South", lowerPanel);
					}
					controlPanel.removeAll();
					controlPanel.setBackground(Color.gray);
					controlPanel.setPreferredSize(new Dimension(80, 20));
					controlPanel.setLayout(new BorderLayout());
					controlPanel.setBorder(new EmptyBorder(0, 0, 0, 5));
					JPanel statPanel = new JPanel(new GridLayout(2, 1));
					previewLabel = new JLabel("preview", JLabel.CENTER);
					previewLabel.setPreferredSize(new Dimension(58, 20));
					statPanel.add(previewLabel);
					statPanel.setBackground(Color.gray);
					// The time field is reused when an earlier layout created it, and blanked
					// because capture graphs use it for frame counters rather than a time.
					if (previewField == null) {
						previewField = new JTextField("00:00:00");
						previewField.setFont(new Font("Dialog", Font.BOLD, 12));
						previewField.setEditable(false);
						previewField.setBackground(Color.darkGray);
						previewField.setForeground(Color.white);
						previewField.setBorder(null);
						previewField.setHorizontalAlignment(JTextField.CENTER);
						previewField.setPreferredSize(new Dimension(60, 20));
					}
					previewField.setText("");
					statPanel.add(previewField);
					recBut = new JButton(new ImageIcon(loadImage("img/Rec16.gif")));
					recBut.getAccessibleContext().setAccessibleName("rec");
					recBut.setFocusPainted(false);
					recBut.setPreferredSize(new Dimension(22, 20));
					// Recording is possible only in a non-zero capture state; event 6 keeps this
					// current through enableCaptureControls.
					recBut.setEnabled(((DSCapture)dfgm).getState() != 0);
					recBut.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) {
							try {
								if (dfgm != null)
									((DSCapture)dfgm).record();
							} catch (Exception e) {}
						}
					});

					controlPanel.add("Center", statPanel);
					controlPanel.add("East", recBut);
				} else if (dfgm instanceof DSBDAGraph) {
					if (rangeBar != null) {
						remove(rangePanel);
						rangeBar = null;
						setPreferredSize(new Dimension((int)panelSize.getWidth(), 32));
						add("South", lowerPanel);
					}
					// Programme-info graphs have no position slider: it is removed and replaced by
					// a scrolling text area that event 67 fills.
					epgArea = new JTextArea();
					epgArea.setFont(new Font("Dialog", Font.PLAIN, 11));
					epgArea.setBorder(new EmptyBorder(0, 2, 0, 2));
					epgArea.setBackground(Color.gray);
					remove(slMarker);
					JScrollPane jsp = new JScrollPane(epgArea);
					jsp.setBorder(new EmptyBorder(0, 0, 0, 0));
					jsp.setHorizontalScrollBarPolicy(31);
					add("Center", jsp);
				} else {
					buildBasicControls();
				}
				exExpProgStyle = dfgm.type;
				// Recreates the slider when a programme-info graph removed it earlier, as only
				// direct children are checked by hasSlider.
				if (!(dfgm instanceof DSBDAGraph) && !hasSlider()) {
					slMarker = new JSlider(JSlider.HORIZONTAL, 0, dfgm.getDuration(), 0);
					slMarker.setBackground(Color.darkGray);
					slMarker.setForeground(Color.lightGray);
					slMarker.setMajorTickSpacing(dfgm.getDuration() > 36000 ? 36000 : 600);
					slMarker.setPaintTicks(true);
					slMarker.setPreferredSize(new Dimension(250, 23));
					slMarker.putClientProperty("JSlider.isFilled", Boolean.TRUE);
					slMarker.addChangeListener(new ChangeListener() {
						public final void stateChanged(ChangeEvent evt) {
							if (sliderDrag) return;
							try {
								if (dfgm != null) {
									dfgm.setTimeValue(slMarker.getValue());
									previewField.setText(formatTime(slMarker.getValue(), false));
									// Unlike the listener built in initialize, this one also
									// requires DSJUtils.checkPath to reject the source path before
									// it holds back the update thread.
									if (dfgm.type == 2 && ((DSGraph)dfgm).getSource() != null && ((DSGraph)dfgm).getSource().getTransport() == 0
											&& !DSJUtils.checkPath(((DSGraph)dfgm).getSource().getPath())) {
										releaseEvt = true;
									}
								}
							} catch (Exception e) {}
						}
					});
					add("Center", slMarker);
				}
			}

			// Recomputed after the rebuild with the height chosen above, again falling back to 320
			// pixels for a zero media width.
			panelSize = new Dimension((int)dfgm.getMediaDimension().getWidth(), nheight);
			if (panelSize.getWidth() == 0)
				panelSize = new Dimension(320, nheight);

			// Editable movies get the range bar if it is not already shown; showEditingControls
			// reads loop, play-selection and recue state from the graph.
			if (dfgm instanceof DSMovie) {
				if (((DSMovie)dfgm).getEditable() && rangeBar == null)
					showEditingControls();
			}
			try {
				// Final sync of slider range, ticks and knob to the current graph; failures are
				// ignored so the rest of the attach still runs.
				slMarker.setMaximum(dfgm.getDuration());
				slMarker.setMajorTickSpacing((dfgm.getDuration() > 36000 ? 36000 : 600));
				slMarker.setValue(dfgm.getTime());
			} catch (Exception e) {};
			sliderDrag = false;

			try {
				if (!keyDisp) {
					// Registered with the global focus manager, so key presses anywhere in the
					// application reach dispatchKeyEvent, not only those aimed at this bar.
					KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
					keyDisp = true;
				}
			} catch (Exception e) {}
			// The first attach starts the update thread; later attaches resume the one suspended
			// at the start of this method.
			if (uThread == null) {
				uThread = new UpdateThread();
				uThread.start();
			} else
				uThread.setPaused(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks only at direct children of this panel, which is where the slider lives in the Center
	 * slot.
	 */
	private boolean hasSlider() {
		for (int i = 0; i < getComponentCount(); i++) {
			if (getComponent(i) instanceof JSlider) return true;
		}
		return false;
	}

	/**
	 * Sets the background color of the component at place <i>index</i>.
	 * @param index component index
	 * @param aColor color that is to be set
	 */
	public void setColor(int index, Color aColor) {
		// Indexes the panel's current children, whose order changes as panels are removed and
		// re-added by layout swaps.
		getComponent(index).setBackground(aColor);
	}

	/**
	 * Changes the icons presented on the buttons, in the order volume, play, pause, step backward, step forward.<br>
	 * If a single element in the icon array equals <code>null</code> the current icon is not replaced!
	 * @param aIcon icon array
	 */
	public void setIcons(ImageIcon aIcon[]) {
		// The array needs at least five entries. Play and pause icons only replace the stored
		// icons, so the play button shows them at its next toggle.
		if (aIcon[0] != null) volBut.setIcon(aIcon[0]);
		if (aIcon[1] != null) playIco = aIcon[1];
		if (aIcon[2] != null) pauseIco = aIcon[2];
		if (aIcon[3] != null) bwdBut.setIcon(aIcon[3]);
		if (aIcon[4] != null) fwdBut.setIcon(aIcon[4]);
	}
	/**
	 * Overrides JPanel.setEnabled to switch only the transport buttons and slider; getEnabled
	 * reports the last value set here.
	 */
	public void setEnabled(boolean isEnabled) {
		volBut.setEnabled(isEnabled);
		stopBut.setEnabled(isEnabled);
		playBut.setEnabled(isEnabled);
		bwdBut.setEnabled(isEnabled);
		fwdBut.setEnabled(isEnabled);
		slMarker.setEnabled(isEnabled);
		enabled = isEnabled;
		if (enabled) {
			sliderDrag = true;
			sliderDrag = false;
		}
	}
	public boolean getEnabled() {
		return enabled;
	}

	/**
	 * Set the interval at which the update thread checks the graph time in ms.
	 * Default is 500.
	 * @param interv new interval in ms.
	 */
	public void setUpdateRate(int interv) {
		// Read by the update thread before each sleep, so a new interval takes effect after the
		// current sleep ends.
		uIntv = interv;
	}

	/**
	 * Reads a classpath resource "/" + name into a buffer sized by available() and decodes it; any
	 * exception, such as the NullPointerException when the resource is absent, falls back to
	 * loading the name as a file relative to the working directory.
	 */
	private Image loadImage(String imgName) {
		Image img = null;
		try {
			InputStream is = this.getClass().getResourceAsStream("/" + imgName);
			byte buf[] = new byte[is.available()];
			int nRead, index = 0;
			// Reads until the buffer is full or the stream ends, advancing the write index by each
			// chunk read.
			while (index < buf.length && (nRead = is.read(buf, index, is.available())) >= 0) {
				index += nRead;
			}
			img = Toolkit.getDefaultToolkit().createImage(buf);
		} catch (Exception e) {
			try {
				img = Toolkit.getDefaultToolkit().createImage(new File(imgName).getAbsolutePath());
			} catch (Exception ex) {}
		}

		return img;
	}
	/**
	 * Returns true to consume a key, false to let normal dispatch continue.
	 */
	public boolean dispatchKeyEvent(KeyEvent e) {
		if (e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_SPACE)
			in_keyCode = 0;
		// Latch example: space pressed toggles playback and sets reFlec; key-repeat presses then
		// arrive with doShutup false and are consumed; the first event while reFlec is set that is
		// a space release sets doShutup true and ends the latch.
		if (reFlec) {
			doShutup = (e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_SPACE);
			reFlec = !doShutup;
		}
		// Only key presses act, and typing in text components is never intercepted.
		if (e.getID() != KeyEvent.KEY_PRESSED || e.getSource() instanceof JTextComponent) return false;
		if (e.getKeyCode() == KeyEvent.VK_SPACE) {
			if (!doShutup) return true;
			try {
				if (dfgm != null) {
					// Unlike the play button's 24 ms margin, space rewinds only when the time has
					// reached or passed the duration.
					if (dfgm.getTime() >= dfgm.getDuration()) {
						dfgm.setTimeValue(0);
					}
					dfgm.setRate((dfgm.getRate() == 0 ? 1F : 0F));
				}
				doShutup = false;
				reFlec = true;
			} catch (Exception ex) {}
			in_keyCode = KeyEvent.VK_SPACE;
		} else if (dfgm instanceof DSDvd) {
			try {
				if (e.getKeyCode() == KeyEvent.VK_DOWN)
					((DSDvd)dfgm).navigate(6);
				else if (e.getKeyCode() == KeyEvent.VK_UP)
					((DSDvd)dfgm).navigate(5);
				else if (e.getKeyCode() == KeyEvent.VK_LEFT)
					((DSDvd)dfgm).navigate(3);
				else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
					((DSDvd)dfgm).navigate(4);
				else if (e.getKeyCode() == KeyEvent.VK_ENTER)
					((DSDvd)dfgm).navigate(2);
				else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
					((DSDvd)dfgm).navigate(8);
				else if (!dfgm.isFullScreen() && e.getKeyCode() == KeyEvent.VK_ESCAPE)
					((DSDvd)dfgm).navigate(7);
				else if (e.getKeyCode() == KeyEvent.VK_F && e.isControlDown())
					dfgm.goFullScreen(null, 0);
				else
					return false;
				return true;
			} catch (Exception ex) {
				return false;
			}
		} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			// For other graphs up and down change the volume by 0.1 and left and right step one
			// frame.
			changeVolume(-.1f);
		} else if (e.getKeyCode() == KeyEvent.VK_UP) {
			changeVolume(.1f);
		} else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
			stepFrames(-1);
		} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
			stepFrames(1);
		} else return false;
		return true;
	}

	/**
	 * Steps the graph by the given number of frames, then moves the slider and time field without
	 * seeking again; nothing on screen is updated in full-screen mode or when the cached duration
	 * is zero.
	 */
	private void stepFrames(int fwdBwd) {
		if (dfgm == null) return;
		try {
			dfgm.step(fwdBwd);
			if (dfgm.isFullScreen()) return;
			if (cpMS != 0) {
				sliderDrag = true;
				int ct = dfgm.getTime();
				slMarker.setValue(ct);
				if (dfgm.type == 0 || dfgm.type == 2)
					previewField.setText(formatTime(ct, false));
				sliderDrag = false;
			}
		} catch (Exception ex) {}
	}
	/**
	 * Applies the change only while the result stays strictly between 50 and 100 percent: at 0.8
	 * an up press gives 0.9, a further press would reach 100 and is ignored, and a down press from
	 * 0.6 would reach 50 and is ignored.
	 */
	private void changeVolume(float vol) {
		try {
			if (dfgm != null) {
				volume = dfgm.getVolume() * 100f;
				if (volume + vol * 100f > 50f && volume + vol * 100f < 100f) {
					volume += vol * 100f;
					dfgm.setVolume(volume/100f);
				}
			}
		} catch (Exception ex) {}
	}

	/**
	 * Fallback control set: step back, time field and step forward; type 5 graphs get a
	 * reference-record button and a content-record button in place of the step buttons.
	 */
	private void buildBasicControls() {
		controlPanel.removeAll();
		controlPanel.setLayout(new BorderLayout());
		controlPanel.setBackground(Color.gray);
		controlPanel.setPreferredSize(new Dimension(110, 20));
		controlPanel.setBorder(new EmptyBorder(0, 0, 0, 5));
		bwdBut = new JButton(new ImageIcon(loadImage("img/StepBack16.gif")));
		bwdBut.setFocusPainted(false);
		bwdBut.setPreferredSize(new Dimension(25, 20));
		bwdBut.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				try{
				stepFrames(-1);} catch (Exception e) {}
			}
		});
		previewField = new JTextField("00:00:00");
		previewField.setFont(new Font("Dialog", Font.BOLD, 12));
		previewField.setEditable(false);
		previewField.setBackground(Color.darkGray);
		previewField.setForeground(Color.white);
		previewField.setBorder(null);
		previewField.setHorizontalAlignment(JTextField.CENTER);
		previewField.setPreferredSize(new Dimension(60, 20));
		fwdBut = new JButton(fwdIco);
		fwdBut.setFocusPainted(false);
		fwdBut.setPreferredSize(new Dimension(25, 20));
		fwdBut.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				try {
					stepFrames(1);
				} catch (Exception e) {}
			}
		});
		refRecBut = new JButton(new ImageIcon(loadImage("img/Rec16.gif")));
		refRecBut.setToolTipText("reference record");
		refRecBut.setPreferredSize(new Dimension(25, 20));
		refRecBut.setFocusPainted(false);
		refRecBut.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				try {
					// From state 0, the first recording keeps the current capture file; later ones
					// rename it, e.g. a capture file of "/tmp/rec.dvr-ms" with rIndex 1 becomes
					// "/tmp/rec1.dvr-ms". With no capture file, a name in the temp directory is
					// used.
					if (rsbState == 0) {
						if (rIndex > 0) {
							String fPath = ((DSStreamBufferGraph)dfgm).getCaptureFile();
							if (fPath == null) fPath = System.getProperty("java.io.tmpdir") + "/sbe_recording.dvr-ms";
							((DSStreamBufferGraph)dfgm).setCaptureFile(fPath.substring(0, fPath.lastIndexOf(".")) + String.valueOf(rIndex) + ".dvr-ms");
						}
						rIndex ++;
						((DSStreamBufferGraph)dfgm).referenceRecord(0, -1);
					} else if (rsbState == 2)
						((DSStreamBufferGraph)dfgm).referenceRecord(-1, 0);
				} catch (Exception e) {System.out.println(e.toString());}
			}
		});
		if (dfgm != null && dfgm.type == 5)
			controlPanel.add("West", refRecBut);
		else
			controlPanel.add("West", bwdBut);
		controlPanel.add("Center", previewField);
		recBut = new JButton(new ImageIcon(loadImage("img/Rec16.gif")));
		recBut.setToolTipText("content record");
		recBut.setPreferredSize(new Dimension(25, 20));
		recBut.setFocusPainted(false);
		recBut.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				try {
					// The file is renamed only from state 0, but record is called in every state.
					if (rsbState == 0) {
						if (rIndex > 0) {
							String fPath = ((DSStreamBufferGraph)dfgm).getCaptureFile();
							if (fPath == null) fPath = System.getProperty("java.io.tmpdir") + "/sbe_recording.dvr-ms";
							((DSStreamBufferGraph)dfgm).setCaptureFile(fPath.substring(0, fPath.lastIndexOf(".")) + String.valueOf(rIndex) + ".dvr-ms");
						}
						rIndex ++;
					}
					((DSStreamBufferGraph)dfgm).record();
				} catch (Exception e) {}
			}
		});
		if (dfgm != null && dfgm.type == 5)
			controlPanel.add("East", recBut);
		else
			controlPanel.add("East", fwdBut);
	}

	/**
	 * Children of controlPanel from index 4 on are enabled only for a positive device type; the
	 * record button follows the operation mode, enabled when it is non-zero.
	 */
	public void enableDVControls(int deviceType, int opMode) {
		for (int i = 4; i < controlPanel.getComponentCount(); i++) {
			controlPanel.getComponent(i).setEnabled(deviceType > 0);
		}
		recBut.setEnabled(opMode != 0);
	}

	/**
	 * State 0 shows "preview", 1 shows "ready", anything else "grabbing"; recording is enabled for
	 * any positive state.
	 */
	public void enableCaptureControls(int state) {
		previewLabel.setText(state == 0 ? "preview" :
							 state == 1 ? "ready" : "grabbing");
		recBut.setEnabled(state > 0);
	}

	/**
	 * Removes the range row, restores the 32 pixel height and puts lowerPanel back; does nothing
	 * when no range bar exists.
	 */
	public void hideEditingControls() {
		if (rangeBar == null) return;
		remove(rangePanel);
		setPreferredSize(new Dimension((int)panelSize.getWidth(), 32));
		panelSize = new Dimension((int)panelSize.getWidth(), 32);
		rangeDisplayed = false;
		add("South", lowerPanel);
		rangeBar = null;
	}

	/**
	 * Builds the range row under the slider: selection text on the left, loop, play-selection and
	 * recue toggles on the right, the RangeToolBar between; then grows the bar to 40 pixels and
	 * repacks the enclosing frame. Failures are swallowed.
	 */
	public void showEditingControls() {
		try {
			ImageIcon loopIco = new ImageIcon(loadImage("img/Loop.gif"));
			ImageIcon noLoopIco = new ImageIcon(loadImage("img/noLoop.gif"));
			ImageIcon playSelIco = new ImageIcon(loadImage("img/PlaySel.gif"));
			ImageIcon noPlaySelIco = new ImageIcon(loadImage("img/noPlaySel.gif"));
			ImageIcon recueIco = new ImageIcon(loadImage("img/Recue.gif"));
			ImageIcon noRecueIco = new ImageIcon(loadImage("img/noRecue.gif"));

			rangeDisplayed = true;
			rangePanel = new JPanel(new BorderLayout());
			rangePanel.setBackground(Color.gray);
			remove(lowerPanel);
			setPreferredSize(new Dimension((int)panelSize.getWidth(), 40));
			rangePanel.setPreferredSize(new Dimension((int)panelSize.getWidth(), 10));
			JPanel rvContainer = new JPanel(new GridLayout(1, 1));
			rvContainer.setBackground(Color.gray);
			rangeField = new JTextField(" 0 - 0 ");
			rangeField.setHorizontalAlignment(JTextField.CENTER);
			rangeField.setBorder(new EmptyBorder(0, 0, 0, 0));
			rangeField.setFont(new Font("Dialog", Font.BOLD, 9));
			rangeField.setBackground(Color.darkGray);
			rangeField.setForeground(Color.white);
			rvContainer.add(rangeField);
			rvContainer.setPreferredSize(new Dimension(75, 10));
			rvContainer.setBorder(new EmptyBorder(1, 5, 0, 3));
			rangePanel.add("West", rvContainer);
			JPanel riContaFant = new JPanel(new GridLayout(1,3));
			riContaFant.setBackground(Color.gray);
			riContaFant.setPreferredSize(new Dimension(110, 10));
			riContaFant.setBorder(new EmptyBorder(0, 0, 0, 5));

			// Each toggle flips the setting on the graph and then reads it back for its icon and
			// tooltip, so the button shows the state the graph holds.
			JButton loopBut = new JButton(((DSMovie)dfgm).getLoop() ? loopIco : noLoopIco);
			loopBut.setToolTipText("loop " + (((DSMovie)dfgm).getLoop() ? "active" : "inactive"));
			loopBut.setFocusPainted(false);
			loopBut.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent evt) {
					((DSMovie)dfgm).setLoop(!((DSMovie)dfgm).getLoop());
					loopBut.setToolTipText("loop: " + (((DSMovie)dfgm).getLoop() ? "active" : "inactive"));
					loopBut.setIcon(((DSMovie)dfgm).getLoop() ?  loopIco : noLoopIco);
				}
			});
			riContaFant.add(loopBut);
			JButton paySelBut = new JButton(((DSMovie)dfgm).getPlaySelection() ? playSelIco : noPlaySelIco);
			paySelBut.setToolTipText("play selection: " + (((DSMovie)dfgm).getPlaySelection() ? "active" : "inactive"));
			paySelBut.setFocusPainted(false);
			paySelBut.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent evt) {
					try {
						((DSMovie)dfgm).setPlaySelection(!((DSMovie)dfgm).getPlaySelection());
						paySelBut.setIcon(((DSMovie)dfgm).getPlaySelection() ?  playSelIco : noPlaySelIco);
					} catch (Exception e) {}
				}
			});
			riContaFant.add(paySelBut);
			JButton recueBut = new JButton(((DSMovie)dfgm).getRecueOnStop() ? recueIco : noRecueIco);
			recueBut.setToolTipText("recue on stop " + (((DSMovie)dfgm).getRecueOnStop() ? "active" : "inactive"));
			recueBut.setFocusPainted(false);
			recueBut.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent evt) {
					((DSMovie)dfgm).setRecueOnStop(!((DSMovie)dfgm).getRecueOnStop());
					recueBut.setToolTipText("recue on stop: " + (((DSMovie)dfgm).getRecueOnStop() ? "active" : "inactive"));
					recueBut.setIcon(((DSMovie)dfgm).getRecueOnStop() ? recueIco : noRecueIco);
				}
			});
			riContaFant.add(recueBut);
			rangePanel.add("East", riContaFant);
			rangeBar = new RangeToolBar();
			rangeBar.setBorder(new EmptyBorder(1, 1, 1, 1));
			rangePanel.add("Center", rangeBar);
			add("South", rangePanel);
			add("East", controlPanel);
			panelSize = new Dimension((int)panelSize.getWidth(), 40);
			// Starts with no selection drawn, so the first click on the bar begins a new
			// selection.
			selEnd = Integer.MAX_VALUE;
			getFrame(this).pack();
		} catch (Exception e) {}
	}

	/**
	 * Walks up the parent chain recursively and returns the first Frame, or null when the
	 * component is not inside one.
	 */
	private Frame getFrame(Component theComponent) {
		Component c = theComponent;
		if (c != null && c instanceof Frame) {
			return (Frame)c;
		} else if (c != null) {
			c = c.getParent();
			return getFrame(c);
		}
		return null;
	}
	/**
	 * With ms false, 3725000 gives hrs 1, min 2, sec 5 and "01:02:05". With ms true and fmDur 40,
	 * 3725480 gives mse 480/40 = 12 and "1:2:05.12": hours and minutes are unpadded and the part
	 * after the dot is a frame number. Time format 1 instead prints the raw value after "Fr.:".
	 */
	final String formatTime(int dur, boolean ms) {
		if (iTimeFormat == 1) {
			return "Fr.:" + String.valueOf(dur);
		}
		int hrs = dur / 3600000;
		int min = (dur % 3600000) / 60000;
		int sec = (dur % 60000) / 1000;
		if (ms) {
			int mse = (dur % 1000) / fmDur;
			return (hrs > 0 ? String.valueOf(hrs) + ":" : "") + String.valueOf(min) + ":" + (sec < 10 ? "0" : "") + String.valueOf(sec) + "." +
				(mse < 10 ? "0" : "") + String.valueOf(mse);
		} else return (hrs < 10 ? "0" : "") + String.valueOf(hrs) + ":" + (min < 10 ? "0" : "") + String.valueOf(min) + ":" + (sec < 10 ? "0" : "") + String.valueOf(sec);
	}

	/**
	 * The event's new value is parsed as an integer ID before the try block, so a non-numeric
	 * value throws out of this method; exceptions from the handlers themselves are swallowed.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		int evtID = Integer.valueOf(evt.getNewValue().toString()).intValue();
		try {
			switch (evtID) {
				// Detach: stops key dispatch and the update thread and drops the graph, leaving
				// the widgets in place.
				case -1:
					try {KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this); keyDisp = false;
					} catch (Exception ex) {}
					if (uThread != null) {
						uThread.stopUpdating();
						uThread = null;
					}
					dfgm = null;
					break;
				case 1:
					// Clears the drawn selection on the range bar, if one is shown.
					if (rangeDisplayed) {
						rangeBar.clearSelection();
					}
					break;
				// Resets the knob to 0 with sliderDrag raised so no seek is sent back.
				case 2:
					sliderDrag = true;
					try {
						slMarker.setValue(0);
					} catch (Exception e) {}
					sliderDrag = false;
					break;
				case 4:
					enableDVControls(((DSDVCam)dfgm).getDeviceMode(), ((DSDVCam)dfgm).getOperationMode());
					break;
				case 5:
				case 10:
				case 17:
				case 68:
					break;
				case 6:
					enableCaptureControls(((DSCapture)dfgm).getState());
					break;
				// The old value carries the percentage. progPain only holds above 20, so the else
				// branch runs only for values of 100 or more: it fills the bar and sleeps one
				// second on the calling thread. A value of -1 switches the bar to indeterminate
				// with "closing file".
				case 7:
					// export progress
					curExpProg = Integer.valueOf(evt.getOldValue().toString()).intValue();
					expProg.setValue(curExpProg);
					progPain = curExpProg > 20;
					if (curExpProg < 100 && (curExpProg != 0 || !progPain)) {
						if (curExpProg == -1) {
							if (!expProg.isIndeterminate()) expProg.setIndeterminate(true);
							expLabel.setText("closing file");
						}
					} else {
						expProg.setValue(100);
						try {Thread.currentThread().sleep(1000);} catch (Exception e) {}
					}
					break;
				// Ends an export view if one is shown; otherwise, unless looping, parks the knob
				// at the current time and shows the play icon.
				case 9:
					if (exporting) showPlaybackView();
					else if (!dfgm.getLoop()) {
						sliderDrag = true;
						slMarker.setValue(dfgm.getTime());
						sliderDrag = false;
						playBut.setIcon(playIco);
					}
					break;
				case 18:
					releaseEvt = false;
					break;
				// Waits at most 20 sleeps of 5 ms, about 100 ms, for the update thread to finish
				// its current polling cycle.
				case 22:
					if (exporting) showPlaybackView();
					int sc = 0;
					while (!cycleDone && sc++ < 20) {
						try {Thread.currentThread().sleep(5l);} catch (Exception e) {}
					}
					break;
				case 30:
					enableDVControls(((DSHDVTape)dfgm).getDeviceMode(), ((DSHDVTape)dfgm).getOperationMode());
					break;
				case 35:
					rsbState = ((DSStreamBufferGraph)dfgm).getState();
					DSJUtils.logln(3, "sbe - rec state " + rsbState);
					break;
				// Re-attaches the graph that DSEnvironment now holds for this ID, then refreshes
				// handle positions for the possibly new duration.
				case 50:
					setFiltergraph(DSEnvironment.getGraph(dfgm.getID()));
					repaint();
					if (rangeDisplayed) rangeBar.updateSelectionRects();
					break;
				// A time format value of 1 makes formatTime show frame counts; the slider maximum
				// is refreshed because the duration is reported anew.
				case 54:
					iTimeFormat = DSJUtils.getEventValue_int(evt);
					slMarker.setMaximum(dfgm.getDuration());
					break;
				// Replaces the text area content with one line per EPG entry of the current
				// channel.
				case 67:
					epgArea.setText("");
					try {
						EPGData[] epgL = ((DSBDAGraph)dfgm).getCurrentChannelEPG();
						for (int i = 0; i < epgL.length; i++) {
							epgArea.append(epgL[i].toString());
							epgArea.append("\n");
						}
					} catch (Exception e) {}
					break;
				// Swaps the slider for the export panel, labelled "exporting" for 103 and "saving
				// file" for 106, hides the range row of editable movies and repacks the frame.
				case 103:
				case 106:
					remove(slMarker);
					expLabel.setText(evtID == 103 ? "exporting" : "saving file");
					add("Center", expPanel);
					if (dfgm instanceof DSMovie && ((DSMovie)dfgm).getEditable())
						hideEditingControls();
					expPanel.repaint();
					getFrame(this).pack();
					curExpProg = 0;
					exporting = true;
					break;
				case 104:
					if (!expProg.isIndeterminate()) expProg.setIndeterminate(true);
					expLabel.setText("closing file");
					break;
				case 105:
				case 107:
					if (exporting) showPlaybackView();
					break;
				// Event value 0 disables the controls, 1 enables them, other values change
				// nothing.
				case 155:
					if (DSJUtils.getEventValue_int(evt) == 0)
						setEnabled(false);
					else if (DSJUtils.getEventValue_int(evt) == 1)
						setEnabled(true);
					break;
			}
		} catch (Exception e) {}
	}

	/**
	 * Reverses the export swap: clears the indeterminate bar, restores the range row at 40 pixels
	 * for editable movies, puts the slider back and repacks.
	 */
	private void showPlaybackView() {
		expProg.setIndeterminate(false);
		exporting = false;
		remove(expPanel);
		if (dfgm instanceof DSMovie && ((DSMovie)dfgm).getEditable()) {
			remove(lowerPanel);
			setPreferredSize(new Dimension((int)panelSize.getWidth(), 40));
			add("South", rangePanel);
			panelSize = new Dimension((int)panelSize.getWidth(), 40);
			selEnd = Integer.MAX_VALUE;
		}
		add("Center", slMarker);
		getFrame(this).pack();
		slMarker.repaint();
		curExpProg = 0;
	}

	/**
	 * Background poller: each cycle copies graph time to the slider and time field, or shows
	 * capture or stream-buffer status, then sleeps uIntv ms and blocks while paused. Full-screen
	 * graphs and a set releaseEvt skip the updates.
	 */
	private final class UpdateThread extends Thread {

		/**
		 * While true, the loop waits on this object after each sleep until setPaused(true)
		 * notifies it.
		 */
		private boolean updateThreadPaused;

		private UpdateThread() {
		}

		// false suspends the update loop, true wakes it up again
		private synchronized void setPaused(boolean p) {
			if (updateThreadPaused != p) return;
			updateThreadPaused = !p;
			if (p) {
				notify();
			}
		}

		/**
		 * Wakes a paused thread so it can see threadRunning cleared; the loop ends after its
		 * current sleep.
		 */
		public final void stopUpdating() {
			if (updateThreadPaused) setPaused(true);
			threadRunning = false;
		}

		public final void run() {
			int gtmp;
			setPriority(Thread.MIN_PRIORITY);
			threadRunning = true;
			while (threadRunning) {
				try {
					cycleDone = false;
					if (dfgm != null && !dfgm.isFullScreen()) {
						// Skips all updates while a seek from the slider is pending, checking
						// again after each interval.
						if (releaseEvt) {
							sleep(uIntv);
							continue;
						}
						if (dfgm.getRate() != 0) {
							if (playBut.getIcon().equals(playIco)) playBut.setIcon(pauseIco);
							// Type 5 graphs are handled separately below; the knob is only moved
							// when the user is not holding it.
							if (cpMS != 0 && dfgm.type != 5) {
								sliderDrag = true;
								gtmp = dfgm.getTime();
								if (!slMarker.getValueIsAdjusting())
									slMarker.setValue(gtmp);
								if (dfgm.type == 0 || dfgm.type == 2 || dfgm.type == 7)
									previewField.setText(formatTime(gtmp, false));
								sliderDrag = false;
							}
						}

						// Types 3 and 8 show the time whether or not they are playing; a type 4
						// capture graph in state 2 shows the two counters from getFrameDropInfo.
						if (dfgm.type == 3 || dfgm.type == 8)
							previewField.setText(formatTime(dfgm.getTime(), false));
						else if (dfgm.type == 4 && ((DSCapture)dfgm).getState() == 2) {
							int[] frameInfo = ((DSCapture)dfgm).getFrameDropInfo();
							previewField.setText(frameInfo[0] + " / " + frameInfo[1]);
						} else if (dfgm.type == 5) {
							// For stream-buffer graphs the slider window moves with the content: a
							// content start of 10000 and duration 60000 give a range of 10000 to
							// 70000, reset only when the start changes.
							DSStreamBufferGraph bsg = (DSStreamBufferGraph)dfgm;
							sliderDrag = true;
							int cs = bsg.getContentStart();
							if (slMarker.getMinimum() != cs) {
								slMarker.setEnabled(false);
								slMarker.setMinimum(cs);
								slMarker.setMaximum(cs + bsg.getDuration());
								slMarker.setEnabled(true);
							}
							try {
								slMarker.setValue(bsg.getTime());
							} catch (Exception e) {}
							sliderDrag = false;
						}
					}
					cycleDone = true;
					sleep(uIntv);
					// Pause point: setPaused(false) makes the thread block here after its next
					// sleep until setPaused(true) notifies it.
					synchronized (this) {
						while (updateThreadPaused) {
							wait();
						}
					}
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Draws the selection of an editable movie on a 10 pixel high offscreen image scaled to the
	 * bar, with two draggable handles. Pixels map to ms through step = duration / width, and drags
	 * write the selection back with setSelection.
	 */
	private final class RangeToolBar extends JPanel {
		private BufferedImage bImg;
		private Graphics2D gImg;
		private Rectangle2D.Double sHandle, eHandle;
		private boolean ssDrag, seDrag;

		private RangeToolBar() {
			setBackground(Color.black);
			// Handles are 6 by 8 pixel rectangles placed at x - 3, so each is centred on the pixel
			// of its selection end.
			sHandle = new Rectangle2D.Double(0, 1, 6, 8);
			eHandle = new Rectangle2D.Double(0, 1, 6, 8);
			addMouseListener(new MouseAdapter() {
				public final void mousePressed(MouseEvent evt) {
					rangeTextVisible = false;
					// A press on a handle starts dragging it; elsewhere it starts a new selection
					// when none is shown, or clears the shown one. The range text is hidden until
					// release.
					if (sHandle.contains(evt.getX(), evt.getY())) {
						ssDrag = true;
					} else if (eHandle.contains(evt.getX(), evt.getY())) {
						seDrag = true;
					} else if (selEnd == Integer.MAX_VALUE) {
						dragStart(evt.getX());
					} else clearSelection();
				}
				public final void mouseReleased(MouseEvent evt) {
					ssDrag = seDrag = false;
					rangeTextVisible = true;
					repaint();
				}
			});
			addMouseMotionListener(new MouseMotionAdapter() {
				public final void mouseDragged(MouseEvent evt) {
					// Drags outside the bar are ignored; anything but a start-handle drag moves
					// the end, so a drag after starting a new selection sets its end.
					if (evt.getX() < 0 || evt.getX() >= getWidth()) return;
					if (ssDrag) dragStart(evt.getX());
					else dragEnd(evt.getX());
				}
			});
			rangeDisplayed = true;
		}

		public final void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Recreated lazily because setBounds discards it whenever the bar is resized.
			if (bImg == null) {
				bImg = new BufferedImage(getWidth(), 10, BufferedImage.TYPE_INT_RGB);
				gImg = bImg.createGraphics();
				gImg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			}
			gImg.setColor(new Color(230, 230, 230));
			gImg.fillRect(0, 0, getWidth(), getHeight());

			gImg.clearRect(0, 1, getWidth(), getHeight() - 2);

			// With no selection only the empty bar is drawn.
			if (selEnd == Integer.MAX_VALUE) {
				g.drawImage(bImg, 0, 0, getWidth(), getHeight(), null);
				return;
			}
			// Example: duration 60000 ms on a 300 pixel bar gives step 200 ms per pixel, so a
			// selection from 10000 to 30000 fills pixels 50 to 150.
			float step = (float)dfgm.getDuration() / getWidth();
			gImg.setColor(Color.gray);

			int xstart = (int)(((DSMovie)dfgm).getSelectionStart() / step);
			int xend = (int)(((DSMovie)dfgm).getSelectionEnd() / step);
			gImg.fillRect(xstart, 1, xend - xstart, getHeight() - 2);

			gImg.setColor(Color.white);
			gImg.fill(sHandle);
			gImg.fill(eHandle);
			gImg.setColor(Color.gray);
			gImg.drawLine((int)sHandle.x + 2, 1, (int)sHandle.x + 2, 8);
			gImg.drawLine((int)sHandle.x + 3, 1, (int)sHandle.x + 3, 8);
			gImg.drawLine((int)eHandle.x + 2, 1, (int)eHandle.x + 2, 8);
			gImg.drawLine((int)eHandle.x + 3, 1, (int)eHandle.x + 3, 8);
			if (ssDrag) rangeField.setText(formatTime(((DSMovie)dfgm).getSelectionStart(), true));
			else if (seDrag) rangeField.setText(formatTime(((DSMovie)dfgm).getSelectionEnd(), true));
			else if (rangeTextVisible) {
				String ts0 = formatTime(((DSMovie)dfgm).getSelectionStart(), true);
				String ts1 = formatTime(((DSMovie)dfgm).getSelectionEnd(), true);
				// The idle range text drops the frame part after the dot, e.g. "0:10.05" becomes
				// "0:10".
				rangeField.setText(ts0.substring(0, ts0.indexOf(".")) + " - " + ts1.substring(0, ts1.indexOf(".")));
			}
			g.drawImage(bImg, 0, 0, getWidth(), getHeight(), null);
		}
		/**
		 * On every resize the handles are placed again from the graph's selection, since the
		 * ms-per-pixel step changes with the width.
		 */
		public final void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, y, w, h);
			bImg = null;
			float step = (float)dfgm.getDuration() / getWidth();
			int ss = (int)(((DSMovie)dfgm).getSelectionStart() / step);
			int se = (int)(((DSMovie)dfgm).getSelectionEnd() / step);
			sHandle.setRect(ss - 3, 1.0, 6, 8);
			eHandle.setRect(se - 3, 1, 6, 8);
			repaint();
		}
		void clearSelection() {
			selEnd = Integer.MAX_VALUE;
			repaint();
		}

		void updateSelectionRects() {
			float step = (float)dfgm.getDuration() / getWidth();
			int ss = (int)(((DSMovie)dfgm).getSelectionStart() / step);
			int se = (int)(((DSMovie)dfgm).getSelectionEnd() / step);
			// Handles are kept only for a non-empty selection whose end pixel is below the
			// duration; otherwise the bar returns to the no-selection state.
			if (ss != se && se < dfgm.getDuration()) {
				sHandle.setRect(ss - 3, 1, 6, 8);
				eHandle.setRect(se - 3, 1, 6, 8);
			} else {
				selEnd = Integer.MAX_VALUE;
			}
			repaint();
		}

		/**
		 * On a 300 pixel bar for 60000 ms, a press at x 75 gives selStart 15000. The start is
		 * applied only when before selEnd, which is Integer.MAX_VALUE when no selection exists, so
		 * a first press always sets it.
		 */
		void dragStart(int xpos) {
			float step = (float)dfgm.getDuration() / getWidth();
			selStart = (int)(xpos * step);
			if (selStart < 0) return;
			if (selStart < selEnd) {
				((DSMovie)dfgm).setSelection(selStart, ((DSMovie)dfgm).getSelectionEnd());
				sHandle.setRect(xpos - 3, 1, 6, 8);
			}
			repaint();
		}
		/**
		 * The end is applied to the graph and its handle moved only when it lies after selStart.
		 */
		void dragEnd(int xpos) {
			float step = (float)dfgm.getDuration() / getWidth();
			selEnd = (int)(xpos * step);
			if (selEnd > dfgm.getDuration()) return;
			if (selEnd > selStart) {
				((DSMovie)dfgm).setSelection(((DSMovie)dfgm).getSelectionStart(), selEnd);
				eHandle.setRect(xpos - 3, 1, 6, 8);
			}
			repaint();
		}
	}

	/**
	 * Undecorated popup with a vertical slider from 50 to 100 that sets the graph volume from 0.5
	 * to 1.0; it hides and disposes itself when the slider loses focus.
	 */
	private final class VolumeDialog extends JDialog {

		private JSlider volSlid;

		VolumeDialog(JComponent refComp, int refX, int refY) {
			super(new Frame(), false);
			try {
				setUndecorated(true);
				setSize(new Dimension(25, 90));
				JPanel msp = new JPanel(new GridLayout(1, 0));
				msp.setBorder(new BevelBorder(BevelBorder.RAISED));
				msp.setPreferredSize(new Dimension(28, 88));
				float vol = dfgm.getVolume();
				// Volumes below 0.5 are shown at the slider minimum of 50.
				if (vol < .5f) vol = .5f;
				if (dfgm != null)
					volSlid = new JSlider(JSlider.VERTICAL, 50, 100, (int)(vol * 100));
				volSlid.addChangeListener(new ChangeListener() {
					public final void stateChanged(ChangeEvent cevt) {
						if (dfgm != null) {
							try{
								dfgm.setVolume(volSlid.getValue() / 100f);
							} catch (Exception e) {}
						}
					}
				});
				msp.add(volSlid);
				getContentPane().add(msp);
				pack();
				// With the offsets -15 and 120 passed by the volume button, the popup sits at the
				// button's x and 30 pixels below its top edge.
				setLocation(refComp.getLocationOnScreen().x + refX + 15, refComp.getLocationOnScreen().y + refY - 90);
				setVisible(true);
				// Added after the dialog is shown; once the slider has gained and lost focus, the
				// popup closes itself.
				volSlid.addFocusListener(new FocusListener() {
					public final void focusLost(FocusEvent fevt) {
						setVisible(false);
						dispose();
					}
					public final void focusGained(FocusEvent fevt) {}
				});
			} catch (Exception ex) {}
		}

	}
}

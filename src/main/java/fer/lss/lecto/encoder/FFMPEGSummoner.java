package fer.lss.lecto.encoder;

import fer.lss.lecto.gui.LeCToLogFrame;
import fer.lss.lecto.gui.LeCToMainFrame;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Drives all encoders of the lecture together: each start, pause and stop runs on every
 * encoder at once, one thread per encoder, and returns when all are done. Shows the
 * recording status in the main window.
 */
public class FFMPEGSummoner {

	private List<FFMPEGEncoder> encoders;
	private LeCToLogFrame logFrame;
	private LeCToMainFrame mainFrame;
	private boolean paused = false;

	public FFMPEGSummoner(List<FFMPEGEncoder> encoders) {
		setEncoders(encoders);
	}

	public void setEncoders(List<FFMPEGEncoder> encoders) {
		this.encoders = encoders;
	}

	public void setLogFrame(LeCToLogFrame logFrame) {
		this.logFrame = logFrame;
	}

	public void setMainFrame(LeCToMainFrame mainFrame) {
		this.mainFrame = mainFrame;
	}

	/**
	 * Starts (or, after a pause, resumes) every encoder.
	 */
	public void startEncoding() {
		runOnAll(new EncoderAction() {
			@Override
			public void run(FFMPEGEncoder encoder) {
				encoder.setLogFrame(logFrame);
				// Set before starting, so warnings from ffmpeg's first lines reach this summoner.
				encoder.summoner = FFMPEGSummoner.this;
				encoder.startEncoding();
			}
		});
		// The resume status is shown only when a pause came before.
		if (paused) {
			paused = false;
			showStatus(new Runnable() {
				@Override
				public void run() {
					mainFrame.setResumeStatus();
				}
			});
		}
	}

	public void pauseEncoding() {
		runOnAll(new EncoderAction() {
			@Override
			public void run(FFMPEGEncoder encoder) {
				encoder.pauseEncoding();
			}
		});
		paused = true;
		showStatus(new Runnable() {
			@Override
			public void run() {
				mainFrame.setPauseStatus();
			}
		});
	}

	/**
	 * Stops every encoder; the status line reads "generating" while the parts are joined.
	 */
	public void stopEncoding() {
		paused = false;
		// Shown first, because joining the parts can take long.
		showStatus(new Runnable() {
			@Override
			public void run() {
				mainFrame.setGeneratingStatus();
			}
		});
		runOnAll(new EncoderAction() {
			@Override
			public void run(FFMPEGEncoder encoder) {
				encoder.stopEncoding();
			}
		});
		showStatus(new Runnable() {
			@Override
			public void run() {
				mainFrame.setEmptyStatus();
			}
		});
	}

	/**
	 * Called by an encoder whose ffmpeg reports lost input.
	 */
	void ffmpegWarning() {
		showStatus(new Runnable() {
			@Override
			public void run() {
				mainFrame.setBufferOverLoadStatus();
			}
		});
	}

	private void showStatus(Runnable status) {
		// Without a main frame, status changes are dropped.
		if (mainFrame != null)
			SwingUtilities.invokeLater(status);
	}

	private interface EncoderAction {
		void run(FFMPEGEncoder encoder);
	}

	private void runOnAll(final EncoderAction action) {
		List<Thread> threads = new ArrayList<Thread>();
		// A copy, so changes to the list cannot disturb this loop.
		for (final FFMPEGEncoder encoder : new ArrayList<FFMPEGEncoder>(encoders)) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					action.run(encoder);
				}
			});
			threads.add(thread);
			thread.start();
		}
		for (Thread thread : threads) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				// With the flag set again, each later join throws at once, so the remaining
				// threads are not waited for.
				Thread.currentThread().interrupt();
			}
		}
	}
}

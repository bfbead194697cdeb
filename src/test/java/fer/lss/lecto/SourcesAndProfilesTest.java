/*
 * Tests saving and restoring the lecture's encoder setup through static services. configureLecture
 * builds a three-source lecture from the HIGH preset. sources() flattens each encoder into one
 * pipe-joined string, and the tests compare these lists across a save and load, a preset switch or
 * a profile round trip. setUp calls LectoTestHome.init first and skips unless the OS family is
 * Linux and a capture card is listed; forgetLastConfiguration clears the saved configuration after
 * each test. The last test drives a visible main window on the event thread.
 */
package fer.lss.lecto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import fer.lss.lecto.encoder.FFMPEGEncoder;
import fer.lss.lecto.gui.LeCToMainFrame;
import fer.lss.lecto.model.DefaultEncodingParameters;
import fer.lss.lecto.model.Lecture;
import fer.lss.lecto.model.LectureState;
import fer.lss.lecto.model.mediaoptions.EncodingType;
import fer.lss.lecto.model.mediaoptions.MediaOptions;
import fer.lss.lecto.model.os.OperatingSystemFamily;
import fer.lss.lecto.model.psu.PlayerSetUp;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.services.encoding.EncodingService;
import fer.lss.lecto.services.usersettings.UserPresetService;
import fer.lss.lecto.services.usersettings.UserProfilesService;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configured sources kept across starts, the presets, and user profiles (save, choose, export,
 * delete, import).
 */
class SourcesAndProfilesTest {

	/**
	 * JUnit gives each test a new folder, and configureLecture points every encoder's output
	 * there.
	 */
	@TempDir
	Path out;

	@BeforeEach
	void setUp() throws Exception {
		LectoTestHome.init();
		assumeTrue(LeCTo.operatingSystem.getFamily() == OperatingSystemFamily.LINUX);
		assumeTrue(LectoTestHome.captureCardListed(), "no capture card (put stubs/ on PATH, see README)");
	}

	/** Later tests in this JVM start as a first run again. */
	@AfterEach
	void forgetLastConfiguration() {
		// listFiles returns null when the folder does not exist, for instance after a test that
		// never saved, hence the empty-array fallback.
		File[] files = new File(System.getProperty("user.home"), ".LeCTo/LastConfiguration").listFiles();
		for (File file : files == null ? new File[0] : files)
			file.delete();
	}

	/** The HIGH lecture edited as in the editor, plus an audio-only source; all write to the temp folder. */
	private void configureLecture() {
		// The HIGH preset gives two encoders, and the voice encoder added below makes the three
		// that the first test asserts.
		Lecture.setDefaultParameters(DefaultEncodingParameters.HIGH);
		MediaOptions first = Lecture.getEncoders().get(0).getMediaOptions();
		first.setFileName("Talk");
		first.setContainer("mkv");
		first.setVideoCodec("libx265");
		first.setResolution("1280x720");
		first.setVB("1024");
		first.setFps("25");
		first.setCrf("23");
		first.setPreset("veryfast");
		first.setAudioCodec("libmp3lame");
		first.setSamplingRate("48");
		// Builds an audio-only source from the no-video options, with the default audio device set
		// explicitly.
		FFMPEGEncoder voice = new FFMPEGEncoder(DefaultEncodingParameters.getDefaultMediaOptionsWithNoVideoInput(DefaultEncodingParameters.HIGH));
		voice.setName("Voice");
		voice.getMediaOptions().setAudioInput(EncodingService.getDefaultAudioDevice());
		Lecture.addEncoder(voice);
		// Paths are set only after every encoder exists, so the added voice encoder also writes to
		// the temp folder.
		for (FFMPEGEncoder encoder : Lecture.getEncoders())
			encoder.setFileFullPath(out.toString());
		Lecture.prepareEncoders();
	}

	private static List<String> sources() {
		List<String> sources = new ArrayList<>();
		for (FFMPEGEncoder encoder : Lecture.getEncoders()) {
			MediaOptions o = encoder.getMediaOptions();
			// Joins the encoding type, output name, device indices and every codec, rate and
			// quality field with |. One string equality then compares a whole source: two encoders
			// differing only in audio device differ in the audio index.
			sources.add(String.join("|", o.getEncodingType().toString(), o.getFileFullName(), o.getVideoInput().getDeviceIndex(),
					o.getVideoCodec(), o.getResolution(), o.getVB(), o.getFps(), o.getCrf(), o.getPreset(),
					o.getAudioInput().getDeviceIndex(), o.getAudioCodec(), o.getAB(), o.getSamplingRate()));
		}
		return sources;
	}

	@Test
	void savedSourcesAreRestoredAtTheNextStart() throws Exception {
		configureLecture();
		List<String> configured = sources();
		assertEquals(3, configured.size());

		// Writes the lecture to LastConfiguration, and the check below looks for
		// encoder2.properties there.
		UserPresetService.save();
		assertTrue(new File(System.getProperty("user.home"), ".LeCTo/LastConfiguration/encoder2.properties").isFile());
		// Rebuilds the lecture from the saved files as a new start would, so equal sources() lists
		// mean no field was lost.
		UserPresetService.initLecture();

		assertEquals(configured, sources());
		// Exactly one encoder, the Voice source, must be audio-only and still have audio.
		long audioOnly = Lecture.getEncoders().stream()
				.filter(e -> e.getMediaOptions().getEncodingType() == EncodingType.AUDIO_ONLY_OR_NONE && e.getMediaOptions().getHasAudio()).count();
		assertEquals(1, audioOnly);
	}

	@Test
	void presetReplacesTheLectureWithItsCameraAndScreenSources() {
		configureLecture();
		// Switching preset replaces all three encoders, including the added voice source, with the
		// LOW preset's two.
		Lecture.setDefaultParameters(DefaultEncodingParameters.LOW);

		assertEquals(2, Lecture.getEncoders().size());
		MediaOptions camera = Lecture.getEncoders().get(0).getMediaOptions();
		MediaOptions screen = Lecture.getEncoders().get(1).getMediaOptions();
		assertEquals("640x480", camera.getResolution());
		assertEquals("512", camera.getVB());
		assertTrue(camera.getHasAudio());
		assertEquals(EncodingType.DESKTOP, screen.getEncodingType());
		assertEquals("1024x768", screen.getResolution());
		assertEquals("512", screen.getVB());
	}

	@Test
	void profileSavedExportedDeletedAndImportedComesBackWithTheSameSources() throws Exception {
		configureLecture();
		List<String> configured = sources();
		UserProfilesService.saveCurrentSettingsToProfile("my talk");
		assertTrue(UserProfilesService.getProfileNames().contains("my talk"));

		// Export writes the profile as "my talk.lpp" into the given folder, as checked below.
		UserProfilesService.exportProfileToLUPZipFile("my talk", out.toFile());
		File pack = out.resolve("my talk.lpp").toFile();
		assertTrue(pack.isFile());
		// After deletion the name must no longer be listed, so that the import below really
		// recreates the profile.
		UserProfilesService.deleteProfileFiles("my talk");
		assertFalse(UserProfilesService.getProfileNames().contains("my talk"));

		UserProfilesService.imporProfileFromLPPZIPArchive(pack);
		assertTrue(UserProfilesService.getProfileNames().contains("my talk"));
		// Switching to LOW first changes the lecture, so the equality below can only come from
		// loading the profile.
		Lecture.setDefaultParameters(DefaultEncodingParameters.LOW);
		UserProfilesService.initLectureWithPofile("my talk");
		assertEquals(configured, sources());
	}

	@Test
	void profileWithoutNameIsRefused() {
		List<String> before = UserProfilesService.getProfileNames();
		// A name of one space is refused with IOException, and the unchanged list shows that no
		// profile was left behind.
		assertThrows(IOException.class, () -> UserProfilesService.saveCurrentSettingsToProfile(" "));
		assertEquals(before, UserProfilesService.getProfileNames());
	}

	/** Clicks the first button or menu item whose text or tool tip is the given one. */
	private static boolean click(Component component, String label) {
		// Searches depth first. Menu items are reached through getMenuComponents, because a
		// JMenu's popup items are not among its plain children.
		if (component instanceof AbstractButton button && (label.equals(button.getText()) || label.equals(button.getToolTipText()))) {
			button.doClick();
			return true;
		}
		Component[] children = component instanceof JMenu menu ? menu.getMenuComponents()
				: component instanceof Container container ? container.getComponents() : new Component[0];
		for (Component child : children)
			if (click(child, label))
				return true;
		return false;
	}

	private static void awaitState(LectureState state) throws Exception {
		// Polls up to 200 times at 100 ms, about 20 seconds, because the state changes
		// asynchronously. The empty invokeAndWait then lets queued UI events finish before the
		// final check.
		for (int i = 0; i < 200 && Lecture.getLectureState() != state; i++)
			Thread.sleep(100);
		EventQueue.invokeAndWait(() -> {});
		assertEquals(state, Lecture.getLectureState());
	}

	@Test
	void presetTickedInTheWindowIsRecordedAgainAfterStop() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display (.ci/run gives the tests one on Xvfb)");
		assumeTrue(LectoTestHome.ffmpegAvailable(), "ffmpeg not installed");
		// A one-element array lets the lambda run on the event thread hand the frame back.
		LeCToMainFrame[] frame = new LeCToMainFrame[1];
		EventQueue.invokeAndWait(() -> {
			UserPresetService.initLecture();
			PlayerSetUp.initWithDefaultValues();
			frame[0] = new LeCToMainFrame();
			frame[0].setVisible(true);
			// Ticks the LOW preset by the text or tool tip of its button or menu item.
			assertTrue(click(frame[0].getRootPane(), DefaultEncodingParameters.LOW.getPresetName()));
		});
		try {
			// Two rounds, because the second recording after a stop must still use the LOW
			// preset's two sources.
			for (int recording = 0; recording < 2; recording++) {
				EventQueue.invokeAndWait(() -> click(frame[0].getRootPane(), MessagesService.getString("LeCToMainFrame.btnRecord.toolTipText")));
				awaitState(LectureState.ENCODING);
				// Lets the recording run briefly before Stop is clicked.
				Thread.sleep(1500);
				EventQueue.invokeAndWait(() -> click(frame[0].getRootPane(), MessagesService.getString("LeCToMainFrame.btnStop.toolTipText")));
				awaitState(LectureState.IDLE);

				assertEquals(List.of("640x480", "1024x768"), Lecture.getEncoders().stream().map(e -> e.getMediaOptions().getResolution()).toList());
			}
		} finally {
			// Disposes the frame even when an assertion fails, so the window does not outlive the
			// test.
			EventQueue.invokeAndWait(() -> frame[0].dispose());
		}
	}
}

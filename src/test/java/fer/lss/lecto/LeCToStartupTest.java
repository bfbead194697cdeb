/*
 * Checks what startup derives from the test home on Linux: the default container, codecs, preset,
 * resolutions and sampling rate read into UserSettingsService, and the two encoders
 * UserPresetService.initLecture builds. The test is skipped off Linux or when no capture card is
 * listed.
 */
package fer.lss.lecto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import fer.lss.lecto.encoder.FFMPEGEncoder;
import fer.lss.lecto.encoder.impl.EncoderLinux;
import fer.lss.lecto.model.Lecture;
import fer.lss.lecto.model.LectureState;
import fer.lss.lecto.model.mediaoptions.EncodingType;
import fer.lss.lecto.model.mediaoptions.MediaOptions;
import fer.lss.lecto.model.os.OperatingSystemFamily;
import fer.lss.lecto.services.usersettings.UserPresetService;
import fer.lss.lecto.services.usersettings.UserSettingsService;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The start of LeCTo.main: OS resolution, settings loading and the default lecture.
 */
class LeCToStartupTest {

	@Test
	void settingsGiveTheDefaultLectureOfTwoEncoders() throws Exception {
		File home = LectoTestHome.init();
		// Skipped, not failed, on other systems, because the expected encoders are Linux ones.
		assumeTrue(LeCTo.operatingSystem.getFamily() == OperatingSystemFamily.LINUX);
		assumeTrue(LectoTestHome.captureCardListed(), "no capture card (put stubs/ on PATH, see README)");

		// The first entry of each list is the default the lecture uses.
		assertEquals("mp4", UserSettingsService.containers.get(0));
		assertEquals("libx264", UserSettingsService.videoCodecsForContainer.get("mp4").get(0));
		assertEquals("aac", UserSettingsService.audioCodecsForContainer.get("mp4").get(0));
		assertEquals("ultrafast", UserSettingsService.presets.get(0));
		assertTrue(UserSettingsService.resolutions.containsAll(List.of("640x480", "800x600", "1024x768", "1920x1080")));
		assertTrue(UserSettingsService.audioSamplingRates.contains("44.1"));

		UserPresetService.initLecture();

		List<FFMPEGEncoder> encoders = Lecture.getEncoders();
		assertEquals(2, encoders.size());
		assertEquals(LectureState.IDLE, Lecture.getLectureState());
		// Any /dev/videoN device decides whether the Lecturer encoder may use a camera, so the
		// desktop fallback is only asserted when none exists.
		String[] cameras = new File("/dev").list((dir, name) -> name.matches("video\\d+"));

		MediaOptions camera = encoders.get(0).getMediaOptions();
		assertTrue(encoders.get(0) instanceof EncoderLinux);
		assertEquals("Lecturer", encoders.get(0).getName());
		// Recordings go under the test home's Videos/LeCTo folder.
		assertEquals(new File(home, "Videos/LeCTo").getAbsolutePath(), camera.getFileFullPath());
		if (cameras == null || cameras.length == 0) {
			assertEquals(EncodingType.DESKTOP, camera.getEncodingType());
			assertEquals("x11grab", camera.getVideoInput().getDeviceIndex());
		}
		assertTrue(camera.getHasAudio());
		// The audio device index must take the form of two numbers joined by a comma, such as 0,0;
		// the actual value is shown if it fails.
		assertTrue(camera.getAudioInput().getDeviceIndex().matches("\\d+,\\d+"), camera.getAudioInput().getDeviceIndex());

		MediaOptions screen = encoders.get(1).getMediaOptions();
		assertEquals("Desktop", encoders.get(1).getName());
		assertEquals(EncodingType.DESKTOP, screen.getEncodingType());
		assertFalse(screen.getHasAudio());
		// The Desktop encoder is expected to capture the screen silently at 1920x1080.
		assertEquals("1920x1080", screen.getResolution());
	}
}

/*
 * Manual encoder scenarios that run only when TEST_MODE is on. Each scenario calls
 * Lecture.release, then adds FFMPEGEncoders built from the default encoding parameters, then calls
 * prepareEncoders.
 */
package fer.lss.lecto;

import fer.lss.lecto.encoder.FFMPEGEncoder;
import fer.lss.lecto.model.DefaultEncodingParameters;
import fer.lss.lecto.model.Lecture;
import fer.lss.lecto.services.encoding.EncodingService;

public class LeCToTests {
	
	/**
	 * Stays false, so test() returns without touching Lecture unless this value is changed.
	 */
	private static boolean TEST_MODE = false;
	
	public static void test() {
		if (!TEST_MODE) 
			return;
		
		// The camera scenario runs first, then the desktop one, and each starts with its own
		// release.
		testMulitpleSameCamereas();
		testMulitpleDesktops();
	}
	
	private static void testMulitpleDesktops() {
		Lecture.release();
		Lecture.addEncoder(new FFMPEGEncoder(DefaultEncodingParameters.getDefaultMediaOptionsForScreen(EncodingService.getDefaultDefaultEncodingParameters())));
		Lecture.addEncoder(new FFMPEGEncoder(DefaultEncodingParameters.getDefaultMediaOptionsForScreen(EncodingService.getDefaultDefaultEncodingParameters())));
		Lecture.prepareEncoders();
	}
	
	private static void testMulitpleSameCamereas() {
		Lecture.release();
		// Two camera encoders with identical options plus one screen encoder.
		Lecture.addEncoder(new FFMPEGEncoder(DefaultEncodingParameters.getDefaultMediaOptionsForCamera(EncodingService.getDefaultDefaultEncodingParameters())));
		Lecture.addEncoder(new FFMPEGEncoder(DefaultEncodingParameters.getDefaultMediaOptionsForCamera(EncodingService.getDefaultDefaultEncodingParameters())));
		Lecture.addEncoder(new FFMPEGEncoder(DefaultEncodingParameters.getDefaultMediaOptionsForScreen(EncodingService.getDefaultDefaultEncodingParameters())));
		Lecture.prepareEncoders();
	}

}

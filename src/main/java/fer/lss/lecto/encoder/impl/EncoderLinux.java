/*
 * Relies entirely on FFMPEGEncoder for recording; the constructor only passes on and assigns the
 * media options.
 */
package fer.lss.lecto.encoder.impl;

import fer.lss.lecto.encoder.FFMPEGEncoder;
import fer.lss.lecto.model.mediaoptions.MediaOptions;

public class EncoderLinux extends FFMPEGEncoder {

	public EncoderLinux(MediaOptions mediaOptions){
		super(mediaOptions);
		this.mediaOptions = mediaOptions;
	}
}

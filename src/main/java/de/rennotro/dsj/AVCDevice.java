package de.rennotro.dsj;

/**
 * <p>Tape transport of a device controlled over AV/C (DV and HDV tape). Implemented by DSDVCam
 * and DSHDVTape; SwingMovieController drives either through it.</p>
 */
public interface AVCDevice
{
	/**
	 * Every transport command can throw DSJException, which is unchecked.
	 */
	public void rewind() throws DSJException;

	public void scanBwd() throws DSJException;

	public void stepBwd() throws DSJException;

	public void stepFwd() throws DSJException;

	public void scanFwd() throws DSJException;

	public void fastFwd() throws DSJException;
}

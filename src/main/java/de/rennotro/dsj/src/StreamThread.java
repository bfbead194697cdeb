package de.rennotro.dsj.src;

/**
 * Base of the receiver and reader threads of the sources (RTSP receivers, Matroska reader):
 * a Thread that can be asked to stop through halt() and that counts the payload bytes it read.
 */
abstract class StreamThread extends Thread {
	
	volatile boolean halted;
	int bytesRead;
	
	/**
	 * Asks the thread to end; the run loop polls halted, a waiting thread is woken.
	 */
	void halt() {
		halted = true;
		synchronized(this) {
			notifyAll();
		}
		interrupt();
	}
}

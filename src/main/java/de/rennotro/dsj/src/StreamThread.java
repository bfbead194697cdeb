package de.rennotro.dsj.src;

/**
 * Base of the receiver and reader threads of the sources (RTSP receivers, Matroska reader):
 * a Thread that can be asked to stop through halt() and that counts the payload bytes it read.
 */
abstract class StreamThread extends Thread {
	
	/**
	 * Payload bytes this thread has read so far.
	 */
	int bytesRead;
	
	/**
	 * Asks the thread to end.
	 */
	abstract void halt();
}

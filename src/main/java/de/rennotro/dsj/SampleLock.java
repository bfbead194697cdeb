package de.rennotro.dsj;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * <p>Guards the direct buffer of a DSSampleBuffer set up with DIRECT_ACCESS. Whoever holds the
 * lock owns the buffer; a waiter acquires it within a timeout (in ms).</p>
 */
final class SampleLock
{
	/**
	 * A single permit, so only one holder at a time. It is not reentrant: a second tryLock by the
	 * holder waits like any other caller.
	 */
	private final Semaphore permit = new Semaphore(1);

	SampleLock()
	{
	}

	/**
	 * Waits up to timeout ms for the buffer and takes it.
	 *
	 * @return true if the lock was taken
	 */
	boolean tryLock(int timeout) throws InterruptedException
	{
		return permit.tryAcquire(timeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * Releases the buffer. Returns false if it was not locked.
	 */
	boolean tryUnlock(int timeout) throws InterruptedException
	{
		// Unlocking a buffer that is not locked returns false instead of adding a second permit.
		if(permit.availablePermits() > 0) return false;
		permit.release();
		return true;
	}
}

package com.welbenex.ecs.exec;

/**
 * The lock that an ACCEPT on a window waits on. The waiting thread holds the monitor and calls
 * {@link #acquire(long)}; an event thread calls {@link #release()} under the same monitor.
 */
public class Semaphore {

	private boolean released;

	/**
	 * Wait, while holding this object's monitor, until {@link #release()} is called or the given
	 * number of milliseconds has passed (0 waits without limit).
	 */
	public void acquire(long millis) throws InterruptedException {
		released = false;
		long end = System.currentTimeMillis() + millis;
		while (!released) {
			if (millis <= 0) {
				wait();
			} else {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					break;
				wait(left);
			}
		}
	}

	/** Wake the thread waiting in {@link #acquire(long)}; the caller holds the monitor. */
	public void release() {
		released = true;
		notifyAll();
	}
}

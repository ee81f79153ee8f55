/*
 * Provides a counting semaphore built on this object's monitor. All reads and writes of permits
 * happen while holding the lock. acquire() blocks until a permit is free and then takes it.
 * tryAcquire() takes a free permit at once or waits for one up to a time limit. The release
 * methods add permits and wake one waiting thread per permit added.
 */
package com.ibm.tklm.keyserver.ekm;

public class CountingSemaphore {
	protected long permits;

	final KeyServerDispatcher owner;

	public CountingSemaphore(KeyServerDispatcher owner, long initialPermits) {
		this.owner = owner;
		this.permits = initialPermits;
	}

	public void acquire() throws InterruptedException {
		// Thread.interrupted() both tests and clears the interrupt flag, so an already-interrupted
		// caller fails before taking the lock.
		if (Thread.interrupted())
			throw new InterruptedException();
		synchronized (this) {
			try {
				// The count is rechecked after every wake-up, because another thread may take the
				// permit first or the wake-up may be spurious.
				while (permits <= 0)
					wait();
				--permits;
			} catch (InterruptedException ex) {
				// A waiter that is interrupted may have consumed a notify meant for a permit.
				// Passing it on to another waiter keeps that signal from being lost.
				notify();
				throw ex;
			}
		}
	}

	public boolean tryAcquire(long msecs) throws InterruptedException {
		if (Thread.interrupted())
			throw new InterruptedException();
		synchronized (this) {
			if (permits > 0) {
				--permits;
				return true;
			}
			// A zero or negative timeout turns the call into a non-blocking poll.
			if (msecs <= 0)
				return false;
			try {
				long waitTime = msecs;
				long start = System.currentTimeMillis();
				for (;;) {
					wait(waitTime);
					if (permits > 0) {
						--permits;
						return true;
					}
					// Remaining time is measured from the original start. For example, with msecs
					// 1000 and a wake-up after 400 ms with no permit, the next wait is 600 ms.
					waitTime = msecs - (System.currentTimeMillis() - start);
					if (waitTime <= 0)
						return false;
				}
			} catch (InterruptedException ex) {
				notify();
				throw ex;
			}
		}
	}

	public synchronized void release() {
		++permits;
		notify();
	}

	public synchronized void release(long n) {
		// A negative n is rejected before the count changes; n of 0 changes nothing.
		if (n < 0)
			throw new IllegalArgumentException(errorMessage);
		permits += n;
		// One notify per added permit lets up to n waiting threads wake and compete for the
		// permits.
		for (long i = 0; i < n; i++)
			notify();
	}

	public synchronized long availablePermits() {
		return permits;
	}

	private static final String errorMessage;
	static {
		String s = "";
		char ac[] = s.toCharArray();
		for (int k = 0; k < ac.length; k++) {
			switch (k % 5) {
			case 0:
				ac[k] = (char) (ac[k] ^ 'k');
				break;

			case 1:
				ac[k] = (char) (ac[k] ^ 'h');
				break;

			case 2:
				ac[k] = (char) (ac[k] ^ '5');
				break;

			case 3:
				ac[k] = (char) (ac[k] ^ '.');
				break;

			default:
				ac[k] = (char) (ac[k] ^ '\023');
				break;
			}
		}

		errorMessage = (new String(ac)).intern();
	}
}

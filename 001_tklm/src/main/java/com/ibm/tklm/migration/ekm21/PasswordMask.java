/*
 * Background thread that repeatedly prints a fixed masking string while masking is switched on,
 * and stops once told it is done. Password starts it, turns masking on before reading a line and
 * off afterwards, then sets done and waits for it to end.
 */
package com.ibm.tklm.migration.ekm21;

class PasswordMask extends Thread {

	/**
	 * volatile, so the running loop sees the setDone call made by the prompting thread.
	 */
	private volatile boolean done;
	private boolean mask;
	final Password owner;
	private static final String maskText = decode("");

	PasswordMask(Password password) {
		this.done = false;
		this.mask = false;
		owner = password;
	}

	// xor every char with a five-value rolling key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; ++i) {
			int key;
			switch (i % 5) {
			case 0:
				key = 73;
				break;
			case 1:
				key = 49;
				break;
			case 2:
				key = 126;
				break;
			case 3:
				key = 49;
				break;
			default:
				key = 50;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public void destroy() {
		// intentionally does nothing
	}

	@Override
	public void run() {
		int oldPriority = Thread.currentThread().getPriority();
		// Runs at maximum priority while masking; the finally block restores the old priority even
		// if printing throws.
		Thread.currentThread().setPriority(MAX_PRIORITY);

		try {
			while (!done) {
				// While masking is off, the loop keeps spinning without sleeping until done is
				// set.
				if (mask) {
					System.out.print(maskText);
					try {
						// sleep is static, so this pauses the mask thread for 1 ms between prints;
						// an interrupt is ignored and the loop continues.
						Thread.currentThread().sleep(1);
					} catch (InterruptedException ie) {
					}
				}
			}
		} finally {
			Thread.currentThread().setPriority(oldPriority);
		}
	}

	void setDone(boolean done) {
		this.done = done;
	}

	void setMask(boolean mask) {
		this.mask = mask;
	}
}

package de.renvozo.libraries;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Data shared between the threads of HS_KDC_Lib.
 */
public class myData {
	/** guards HS_KDC_Lib's lastCommand between the command thread and the input handler */
	public static final ReentrantLock lastCommandLock = new ReentrantLock();
}

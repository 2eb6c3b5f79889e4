package com.welbenex.ecs.exec;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread that runs a program (or a piece of screen work) in the runtime's thread group, so an
 * applet's exit can stop every thread it started. Remembers the window it controls, so closing
 * that window can wake the thread's ACCEPT.
 */
public class ThreadQueue extends Thread {

	/**
	 * Shared group for threads made without one; remade by getGroup0() once cleared or destroyed.
	 */
	private static ThreadGroup group;
	private static final List<ThreadQueue> tracked = new ArrayList<ThreadQueue>();
	private static boolean tracking;
	/**
	 * Volatile so a flag set on one thread is seen by threads checking it without a lock.
	 */
	private static volatile boolean appletExit;

	private Handle windowHandle;

	public ThreadQueue(Runnable runnable) {
		this(null, runnable, "ThreadQueue");
	}

	public ThreadQueue(String name) {
		this(null, null, name);
	}

	public ThreadQueue(ThreadGroup threadGroup, Runnable runnable, String name) {
		// A null group puts the thread in the shared runtime group; a null name becomes
		// "ThreadQueue".
		super(threadGroup != null ? threadGroup : getGroup0(), runnable, name == null ? "ThreadQueue" : name);
		// Checked under the list's lock, so a thread made while stopAllThreads() runs waits for it
		// and then is not tracked.
		synchronized (tracked) {
			if (tracking)
				tracked.add(this);
		}
	}

	private static synchronized ThreadGroup getGroup0() {
		// A destroyed ThreadGroup refuses new threads, so a fresh one replaces it.
		if (group == null || group.isDestroyed())
			group = new ThreadGroup("ThreadQueue");
		return group;
	}

	/** Note the window this thread does its screen I/O in. */
	public void controlsWindow(Handle h) {
		windowHandle = h;
	}

	/** From now on, remember the threads made, so {@link #stopAllThreads()} can end them. */
	public static void trackThreads() {
		synchronized (tracked) {
			tracking = true;
		}
	}

	/** Interrupt every thread made since {@link #trackThreads()}. */
	public static void stopAllThreads() {
		synchronized (tracked) {
			for (ThreadQueue t : tracked)
				if (t != Thread.currentThread() && t.isAlive())
					t.interrupt();
			// Tracking is off afterwards; threads made later are not stopped until trackThreads()
			// is called again.
			tracked.clear();
			tracking = false;
		}
	}

	/** A new group is made for the threads started next. */
	public static synchronized void resetThreadGroup() {
		// Threads already running stay in the old group.
		group = null;
	}

	public static void initiateAppletExit() {
		appletExit = true;
	}

	public static void resetAppletExit() {
		appletExit = false;
	}
}

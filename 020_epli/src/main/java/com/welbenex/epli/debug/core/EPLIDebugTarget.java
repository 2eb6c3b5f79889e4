package com.welbenex.epli.debug.core;

import com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint;
import com.welbenex.epli.debug.breakpoints.IEPLILineBreakpoint;
import com.welbenex.epli.debug.smap.EPLISmapUtils;
import com.welbenex.epli.ui.EPLIErrorDialog;
import com.welbenex.epli.ui.EPLIPlugin;
import com.sun.jdi.ObjectCollectedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IDebugEventFilter;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaHotCodeReplaceListener;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaMethodEntryBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaThreadGroup;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class EPLIDebugTarget extends PlatformObject implements
		IEPLIDebugTarget, IDebugEventSetListener, IDebugEventFilter,
		ILaunchListener {
	/** The main PROC in the Program being debugged */
	private String mainProc;
	/** The out of the box Java Debug Target */
	private IJavaDebugTarget javaDebugTarget;
	/**
	 * Whether this debug target supports termination. Set at construction time.
	 */
	private boolean fSupportsTerminate;
	/**
	 * Whether this debug target supports disconnection. Set at construction
	 * time.
	 */
	private boolean fSupportsDisconnect;
	/**
	 * A collection of EPLIThread corresponding 1-to-1 to the IThread created on
	 * slave VM by JDT
	 */
	private ArrayList<EPLIThread> fThreads;
	/**
	 * Whether thread collection has changed, in which case it needs to be
	 * recomputed
	 */
	private boolean threadsChanged = true;
	/**
	 * EPLI breakpoints installed in the target, removed when this target is
	 * terminated or disconnected
	 */
	private List<IBreakpoint> fBreakpoints;
	/** static attribute defining name-value pair of ATTR_STOP_IN_MAINPROC */
	public static String ATTR_STOP_IN_MAINPROC = "ATTR_STOP_IN_MAINPROC";
	/** The fair debug lock of this target */
	private final ReentrantLock debugLockObj = new ReentrantLock(true);
	/**
	 * Whether it is currently safe for the IDE to send messages to the Java
	 * thread.
	 */
	protected boolean canIDEQueryJavaThread = true;
	/**
	 * Debug execution flag, set back to True once the debug lock has been
	 * released.
	 */
	protected boolean isDebugExecution = true;
	/**
	 * An <code>IBreakpoint</code> that is set when user invoked Run to Line
	 * option.
	 */
	public IJavaLineBreakpoint runToLineBkpoint = null;
	/**
	 * <code>Object</code> used to wait for and signal the end of a step
	 */
	private static final Object lockObject = new Object();
	
	public Object getAdapter(Class adapter) {
		if (adapter == IJavaDebugTarget.class)
			return javaDebugTarget;
		if (adapter == IEPLIDebugTarget.class || adapter == IDebugElement.class)
			return this;
		return super.getAdapter(adapter);
	}

	/**
	 * Constructor
	 * 
	 * @param javaDebugTarget
	 *            The out of the box Java Debug Target
	 * @param fSupportsTerminate
	 *            whether this target supports termination
	 * @param fSupportsDisconnect
	 *            whether this target supports disconnection
	 */
	public EPLIDebugTarget(IJavaDebugTarget javaDebugTarget,
			boolean fSupportsTerminate, boolean fSupportsDisconnect) {
		this.javaDebugTarget = javaDebugTarget;
		fThreads = new ArrayList<EPLIThread>(5);
		this.fSupportsTerminate = fSupportsTerminate;
		this.fSupportsDisconnect = fSupportsDisconnect;
		fBreakpoints = new ArrayList<IBreakpoint>(5);
		initializeBreakpoints();
		// The filter is registered before the creation event is fired, so the filter and listener
		// are in place when that event goes out.
		DebugPlugin.getDefault().addDebugEventFilter(this);
		DebugPlugin.getDefault().addDebugEventListener(this);
		threadsChanged = true;
		// Registering with the launch makes this target visible alongside the Java target.
		// switchDebugger reverses this.
		getLaunch().addDebugTarget(this);
		fireCreationEvent();
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
	}

	/**
	 * Returns <code>true</code> if it is safe to send message to the target
	 * JVM.
	 * 
	 * @return <code>true</code> if it is safe to send message to the target
	 *         JVM.
	 */
	public boolean canIDESendMessage() {
		return canIDEQueryJavaThread;
	}

	/**
	 * Locks the DebugLock Object for the given Thread.
	 * 
	 * @param callerID
	 *            callerID
	 */
	public void lockJavaThread(String callerID) {
		// The lock is reentrant and fair. Each call must be paired with an unlock through
		// getDebugLockObj; the callerID is not used.
		debugLockObj.lock();
	}

	/**
	 * Gets the debugLockObj of this EPLIDebugTarget Instance.
	 * 
	 * @return The debugLockObj.
	 */
	public ReentrantLock getDebugLockObj() {
		return debugLockObj;
	}

	/**
	 * Waits for the DebugLock Object to become available, then releases it.
	 * 
	 * @param eplThread
	 *            eplThread
	 */
	public void lockAndReleaseThread(String eplThread) {
		// Acquiring and then releasing blocks the caller until any holder of the fair lock lets
		// go. The lock is not kept.
		debugLockObj.lock();
		debugLockObj.unlock();
		isDebugExecution = true;
	}
	
	/**
	 *  waits for a thread to come out of STEPPING state
	 * 
	 * @param thread the thread 
	 */
	public void waitForStepEnd(IJavaThread thread) {
		synchronized(lockObject) {
			// The wait grows by 100 ms on each pass (10, 110, 210, ...). A notifyAll on a step end
			// ends a wait early. An interrupt is ignored and the loop goes on.
			int timeout = 10;
			// The loop ends once the thread terminates, stops stepping or is suspended. A thread
			// that stays stepping without suspending keeps the caller blocked.
			while (!thread.isTerminated() && thread.isStepping()
					&& !thread.isSuspended()) {
				try {
					lockObject.wait(timeout);
					timeout = timeout + 100;
				} catch (InterruptedException ex1) {
				}
			}
		}
	}

	/**
	 * Shuts down this program.
	 */
	public void shutdown() {
		try {
			if (fSupportsTerminate) {
				terminate();
			} else if (fSupportsDisconnect) {
				disconnect();
			}
		} catch (DebugException e) {
			EPLIPlugin.log(e);
		}
		// remove listeners
		cleanup();
	}

	/**
	 * Fires a debug event signaling creation of this element.
	 */
	protected void fireCreationEvent() {
		fireEvent(new DebugEvent(this, DebugEvent.CREATE));
	}

	/**
	 * Fires the given debug event.
	 * 
	 * @param event
	 *            debug event to fire
	 */
	protected void fireEvent(DebugEvent event) {
		DebugPlugin m = DebugPlugin.getDefault();
		m.fireDebugEventSet(new DebugEvent[] { event });
	}

	/**
	 * Installs existing EPLI breakpoints
	 */
	protected void initializeBreakpoints() {
		IBreakpointManager breakpointManager = DebugPlugin.getDefault()
				.getBreakpointManager();
		breakpointManager.addBreakpointListener(this);
		IBreakpoint[] breakpoints = breakpointManager
				.getBreakpoints(EPLIPlugin.getUniqueIdentifier());
		for (int i = 0; i < breakpoints.length; i++) {
			if (breakpoints[i] instanceof IEPLIBreakpoint) {
				breakpointAdded((IEPLIBreakpoint) breakpoints[i]);
			}
		}
	}

	/**
	 * Create a new EPLIThread corresponding to given IJavaThread
	 * 
	 * @param thread
	 *            IJavaThread
	 * @return EPLIThread
	 */
	protected EPLIThread createThread(IJavaThread thread) {
		return createThread(thread, fThreads);
	}

	/**
	 * Creates a thread from the given JDI thread, or <code>null</code> if
	 * unable to create a thread.
	 * 
	 * @param thread
	 * @param cachedThreads
	 *            the list the new thread is added to, or <code>null</code>
	 */
	protected EPLIThread createThread(IJavaThread thread,
			ArrayList<EPLIThread> cachedThreads) {
		// Returns null when disconnected or when the JDI thread has already been collected.
		// Callers must expect null.
		if (isDisconnected()) {
			return null;
		}
		EPLIThread eplThread = null;
		try {
			eplThread = new EPLIThread(this, thread);
		} catch (ObjectCollectedException e) {
			return null;
		}
		if (cachedThreads != null) {
			cachedThreads.add(eplThread);
		}
		return eplThread;
	}

	/**
	 * Return EPLIThread corresponding to argument IJavaThread
	 * 
	 * @param thread
	 *            an IJavaThread
	 * @return EPLIThread
	 */
	public EPLIThread findThread(IJavaThread thread) {
		return findThread(thread, getThreadList());
	}

	private EPLIThread findThread(IJavaThread javaThread,
			List<EPLIThread> searchList) {
		if (searchList == null) {
			return null;
		}
		EPLIThread thread;
		for (int i = 0; i < searchList.size(); i++) {
			thread = searchList.get(i);
			// Threads are matched by equals on the wrapped Java thread. The first match is
			// returned.
			if (thread.getJavaThread().equals(javaThread)) {
				return thread;
			}
		}
		return null;
	}

	protected ArrayList<EPLIThread> getThreadList() {
		// The list is rebuilt only when it is marked stale. Existing EPLIThread wrappers are
		// reused, and a wrapper is created only for new Java threads.
		if (threadsChanged) {
			ArrayList<EPLIThread> threads = new ArrayList<EPLIThread>(5);
			IThread[] javaThreads;
			try {
				javaThreads = (javaDebugTarget.getThreads());
				if (javaThreads != null) {
					int size = javaThreads.length;
					for (int i = 0; i < size; i++) {
						IJavaThread jdiThread = (IJavaThread) javaThreads[i];
						EPLIThread thread = findThread(jdiThread, fThreads);
						if (thread == null) {
							// create thread if necessary
							thread = createThread(jdiThread, null);
						}
						if (thread != null) {
							threads.add(thread);
						}
					}
				}
				// The flag is left set if getThreads fails, so the next call tries again. fThreads
				// is still replaced, possibly by a partial or empty list.
				threadsChanged = false;
			} catch (DebugException e) {
				EPLIPlugin.log(e);
			}
			fThreads = threads;
		}
		return fThreads;
	}

	/**
	 * Remove all ties to the debug object that is getting terminated or
	 * disconnected
	 */
	protected void cleanup() {
		// The selection thread is only asked to stop through its flag; it ends at its next check.
		if (stackSelEnforcer != null) {
			if (stackSelEnforcer.isAlive()) {
				stackSelEnforcer.killThread = true;
			}
		}
		removeAllThreads();
		// Cleared so that a later getThreadList returns the empty list instead of rebuilding it
		// from the Java target.
		threadsChanged = false;
		DebugPlugin debugPlugin = DebugPlugin.getDefault();
		debugPlugin.getBreakpointManager().removeBreakpointListener(this);
		debugPlugin.getLaunchManager().removeLaunchListener(this);
		DebugPlugin.getDefault().removeDebugEventListener(this);
		DebugPlugin.getDefault().removeDebugEventFilter(this);
		fBreakpoints.clear();
	}

	/**
	 * Does the actual removal of all the threads of this debug target
	 */
	protected void removeAllThreads() {
		// Calling getThreadList refreshes the cache if it is stale; the list is then discarded.
		getThreadList().iterator();
		fThreads = new ArrayList<EPLIThread>(0);
	}

	/**
	 * EPLIThread implementation of sending a message to target VM.
	 * 
	 * @param fileName
	 *            the source file name
	 * @param thread
	 *            the thread
	 * @param receiver
	 *            the receiver
	 * @param selector
	 *            the method selector
	 * @param signature
	 *            the JNI style signature of the method
	 * @param args
	 *            the message arguments
	 * @return the returned value
	 */
	public IJavaValue sendMessageIDE(String fileName, EPLIThread thread,
			IJavaObject receiver, String selector, String signature,
			IJavaValue[] args) {
		// Retry while the request fails with status code 100
		// (thread not suspended) and the thread is still stepping.
		boolean done = false;
		IJavaValue result = null;
		// A DebugException with status code 100 on a stepping thread is retried once the step has
		// ended. Any other DebugException is printed and null is returned.
		do {
			try {
				result = receiver.sendMessage(selector, signature,
						args, thread.getJavaThread(), false);
				done = true;
			} catch (DebugException e) {
				if (e.getStatus().getCode() == IJavaThread.ERR_THREAD_NOT_SUSPENDED
						&& !thread.getJavaThread().isTerminated()
						&& thread.getJavaThread().isStepping()) {
					waitForStepEnd(thread.getJavaThread());
					done = false;
					continue;
				}
				System.out
						.println("Error:-" + fileName + ":" + selector);
				e.printStackTrace();
				done = true;
			}
		} while (!done);
		return result;
	}
	
	/**
	 * Returns whether this debug target is still available (not terminated or
	 * disconnected).
	 * 
	 * @return whether this target is available
	 */
	public boolean isAvailable() {
		return !isTerminated() && !isDisconnected();
	}

	// #region Delegated Method Invocations
	public void addHotCodeReplaceListener(IJavaHotCodeReplaceListener listener) {
		javaDebugTarget.addHotCodeReplaceListener(listener);
	}

	public IJavaVariable findVariable(String varName) throws DebugException {
		return javaDebugTarget.findVariable(varName);
	}

	public IJavaThreadGroup[] getAllThreadGroups() throws DebugException {
		return javaDebugTarget.getAllThreadGroups();
	}

	public String getDefaultStratum() {
		return javaDebugTarget.getDefaultStratum();
	}

	public IJavaType[] getJavaTypes(String name) throws DebugException {
		return javaDebugTarget.getJavaTypes(name);
	}

	public int getRequestTimeout() {
		return javaDebugTarget.getRequestTimeout();
	}

	public IJavaThreadGroup[] getRootThreadGroups() throws DebugException {
		return javaDebugTarget.getRootThreadGroups();
	}

	public String[] getStepFilters() {
		return javaDebugTarget.getStepFilters();
	}

	public String getVMName() throws DebugException {
		return javaDebugTarget.getVMName();
	}

	public String getVersion() throws DebugException {
		return javaDebugTarget.getVersion();
	}

	public boolean isFilterConstructors() {
		return javaDebugTarget.isFilterConstructors();
	}

	public boolean isFilterGetters() {
		return false;
	}

	public boolean isFilterSetters() {
		return false;
	}

	public boolean isFilterStaticInitializers() {
		return javaDebugTarget.isFilterStaticInitializers();
	}

	public boolean isFilterSynthetics() {
		return javaDebugTarget.isFilterSynthetics();
	}

	public boolean isOutOfSynch() throws DebugException {
		return javaDebugTarget.isOutOfSynch();
	}

	public boolean isPerformingHotCodeReplace() {
		return javaDebugTarget.isPerformingHotCodeReplace();
	}

	public boolean isStepThruFilters() {
		return javaDebugTarget.isStepThruFilters();
	}

	public boolean mayBeOutOfSynch() throws DebugException {
		return javaDebugTarget.mayBeOutOfSynch();
	}

	public IJavaValue newValue(boolean value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(byte value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(char value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(double value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(float value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(int value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(long value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(short value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue newValue(String value) {
		return javaDebugTarget.newValue(value);
	}

	public IJavaValue nullValue() {
		return javaDebugTarget.nullValue();
	}

	public void refreshState() throws DebugException {
		javaDebugTarget.refreshState();
	}

	public void removeHotCodeReplaceListener(
			IJavaHotCodeReplaceListener listener) {
		javaDebugTarget.removeHotCodeReplaceListener(listener);
	}

	public byte[] sendCommand(byte command, byte subCommand, byte[] payload)
			throws DebugException {
		return javaDebugTarget.sendCommand(command, subCommand, payload);
	}

	public void setDefaultStratum(String stratum) {
		javaDebugTarget.setDefaultStratum(stratum);
	}

	public void setFilterConstructors(boolean filterConstructors) {
		javaDebugTarget.setFilterConstructors(filterConstructors);
	}

	public void setFilterGetters(boolean filterGetters) {
	}

	public void setFilterSetters(boolean filterSetters) {
	}

	public void setFilterStaticInitializers(boolean filterStaticInitializers) {
		javaDebugTarget.setFilterStaticInitializers(filterStaticInitializers);
	}

	public void setFilterSynthetics(boolean filterSynthetics) {
		javaDebugTarget.setFilterSynthetics(filterSynthetics);
	}

	public void setRequestTimeout(int timeout) {
		javaDebugTarget.setRequestTimeout(timeout);
	}

	public void setStepFilters(String[] classFilters) {
		javaDebugTarget.setStepFilters(classFilters);
	}

	public void setStepThruFilters(boolean stepThruFilters) {
		javaDebugTarget.setStepThruFilters(stepThruFilters);
	}

	public boolean supportsAccessWatchpoints() {
		return false;
	}

	public boolean supportsForceReturn() {
		return javaDebugTarget.supportsForceReturn();
	}

	public boolean supportsHotCodeReplace() {
		return javaDebugTarget.supportsHotCodeReplace();
	}

	public boolean supportsInstanceBreakpoints() {
		return javaDebugTarget.supportsInstanceBreakpoints();
	}

	public boolean supportsInstanceRetrieval() {
		return javaDebugTarget.supportsInstanceRetrieval();
	}

	public boolean supportsModificationWatchpoints() {
		return false;
	}

	public boolean supportsMonitorInformation() {
		return javaDebugTarget.supportsMonitorInformation();
	}

	public boolean supportsRequestTimeout() {
		return javaDebugTarget.supportsRequestTimeout();
	}

	public boolean supportsSelectiveGarbageCollection() {
		return javaDebugTarget.supportsSelectiveGarbageCollection();
	}

	public IJavaValue voidValue() {
		return javaDebugTarget.voidValue();
	}

	// #endregion

	// #region Methods in IDebugTarget

	public IProcess getProcess() {
		return javaDebugTarget.getProcess();
	}

	/**
	 * Returns the threads of this debug target.
	 */
	public IThread[] getThreads() throws DebugException {
		List<EPLIThread> threadList = getThreadList();
		return threadList.toArray(new IThread[threadList
				.size()]);
	}

	public boolean hasThreads() throws DebugException {
		return javaDebugTarget.hasThreads();
	}

	/**
	 * Gets the name of Progam being debugged
	 * 
	 * @return java.lang.String The name
	 */
	public String getName() throws DebugException {
		try {
			/**
			 * Keep the part of javaDebugTarget.getName() starting at the
			 * first ':'.
			 */
        	return javaDebugTarget.getName().substring(javaDebugTarget.getName().indexOf(':'));
		} catch(DebugException e) {
			e.printStackTrace();
		}
		return "";
	}	
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		if (breakpoint instanceof IEPLIBreakpoint) {
			return true;
		}
		// A Java line breakpoint that backs an EPLI line breakpoint is refused, so it is handled
		// only through its EPLI breakpoint. EPLI breakpoints that are not line breakpoints throw
		// ClassCastException and are skipped.
		if (breakpoint instanceof IJavaLineBreakpoint) {
			IBreakpoint[] breakpoints = DebugPlugin.getDefault()
					.getBreakpointManager()
					.getBreakpoints(EPLIPlugin.getUniqueIdentifier());
			if (breakpoints != null) {
				for (int bpIndex = 0, breakpointCount = breakpoints.length; bpIndex < breakpointCount; bpIndex++) {
					try {
						IJavaLineBreakpoint javaLineBp = ((IEPLILineBreakpoint) breakpoints[bpIndex])
								.getJavaLineBreakpoint();
						if (javaLineBp == breakpoint) {
							return false;
						}
					} catch (CoreException e) {
						EPLIPlugin.log(e);
					} catch (ClassCastException cce) {
						/** not interested in printing the stacktrace here */
					}
				}
			}
		}
		return javaDebugTarget.supportsBreakpoint(breakpoint);
	}

	/**
	 * Returns the unique identifier for the EPLI debug model (id of the EPLI
	 * debug plug-in).
	 * 
	 * @return the unique identifier for the EPLI debug model
	 * @see org.eclipse.debug.core.model.IDebugTarget#getModelIdentifier()
	 */
	public String getModelIdentifier() {
		return EPLIPlugin.getUniqueIdentifier();
	}

	/**
	 * Returns the debug target of this debug target.
	 * 
	 * @return this debug target.
	 */
	public IDebugTarget getDebugTarget() {
		return this;
	}

	/**
	 * Returns the launch associated with this debug target.
	 * 
	 * @return the launch associated with this debug target.
	 */
	public ILaunch getLaunch() {
		return javaDebugTarget.getLaunch();
	}

	/**
	 * Indicates whether this debug target supports termination, as reported
	 * by the underlying Java debug target.
	 * 
	 * @see IDebugElement
	 * @see #isTerminated()
	 */
	public boolean canTerminate() {
		return javaDebugTarget.canTerminate();
	}

	/**
	 * Indicates whether this debug target has terminated.
	 * 
	 * @see IDebugElement
	 * @see #canTerminate()
	 */
	public boolean isTerminated() {
		return javaDebugTarget.isTerminated();
	}

	/**
	 * @see IDebugElement
	 */
	public void terminate() throws DebugException {
		if (javaDebugTarget.canTerminate()) {
			javaDebugTarget.terminate();
		}
	}

	/**
	 * Indicates whether the threads in the target can be resumed
	 * 
	 * @see IDebugElement
	 * @see #isSuspended()
	 */
	public boolean canResume() {
		return javaDebugTarget.canResume();
	}

	/**
	 * Indicates whether the threads in the target can be suspended
	 * 
	 * @see IDebugElement
	 * @see #isSuspended()
	 */
	public boolean canSuspend() {
		return javaDebugTarget.canSuspend();
	}

	public boolean isSuspended() {
		return javaDebugTarget.isSuspended();
	}

	public void resume() throws DebugException {
		javaDebugTarget.resume();
	}

	/**
	 * Request underlying VM for suspension through the underlying
	 * JavaDebugTarget.
	 * 
	 * @see IDebugElement
	 * @see #isSuspended()
	 */
	public void suspend() throws DebugException {
		javaDebugTarget.suspend();
	}

	// #endregion

	// #region Methods in IBreakpointListener Interface

	/**
	 * Installs given breakpoint in the debug target.
	 * 
	 * @param breakpoint
	 *            The breakpoint to be installed in the debug target.
	 * @see org.eclipse.debug.core.IBreakpointListener#breakpointAdded(org.eclipse.debug.core.model.IBreakpoint)
	 */
	public void breakpointAdded(IBreakpoint breakpoint) {
		// Once the target is terminated or disconnected, breakpoint changes are ignored.
		if (!isAvailable()) {
			return;
		}
		if (breakpoint instanceof IEPLIBreakpoint) {
			// Duplicates are skipped, so each EPLI breakpoint is listed at most once.
			if (!fBreakpoints.contains(breakpoint)) {
				fBreakpoints.add(breakpoint);
			}
		}
		/**
		 * Ignore breakpoints that are not IEPLIBreakpoint
		 */
	}

	/**
	 * Removes given breakpoint from the debug target.
	 * 
	 * @param breakpoint
	 *            The breakpoint to be removed from the debug target.
	 * @see org.eclipse.debug.core.IBreakpointListener#breakpointRemoved(org.eclipse.debug.core.model.IBreakpoint, org.eclipse.core.resources.IMarkerDelta)
	 */
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		if (!isAvailable()) {
			return;
		}
		if (breakpoint instanceof IEPLIBreakpoint) {
			getBreakpoints().remove(breakpoint);
		}
	}

	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
		if (!isAvailable()) {
			return;
		}
	}

	/**
	 * Returns the list of EPLI breakpoints installed in this debug target.
	 */
	protected List<IBreakpoint> getBreakpoints() {
		return fBreakpoints;
	}

	/**
	 * Sets the list of breakpoints installed in this debug target.
	 */
	@SuppressWarnings("unused")
	private void setBreakpoints(List<IBreakpoint> breakpoints) {
		fBreakpoints = breakpoints;
	}

	// #endregion

	// #region Methods in IDisconnect Interface
	/**
	 * Indicates whether this debug target supports disconnection.
	 * 
	 * @see IDebugElement
	 * @see #isDisconnected()
	 */
	public boolean canDisconnect() {
		return javaDebugTarget.canDisconnect();
	}

	/**
	 * Requests the VM to disconnect
	 * 
	 * @see IDebugElement
	 * @see #isDisconnected()
	 */
	public void disconnect() throws DebugException {
		javaDebugTarget.disconnect();
	}

	public boolean isDisconnected() {
		return javaDebugTarget.isDisconnected();
	}

	// #endregion

	// #region Methods in IMemoryBlockRetrieval Interface
	/**
	 * Indicates whether the debug target supports memory storage retrieval,
	 * as reported by the underlying Java debug target.
	 * 
	 * @see IDebugElement
	 */
	public boolean supportsStorageRetrieval() {
		return javaDebugTarget.supportsStorageRetrieval();
	}

	/**
	 * Requests a memory storage block from the VM
	 * 
	 * @see IDebugElement
	 */
	public IMemoryBlock getMemoryBlock(long startAddress, long length)
			throws DebugException {
		return javaDebugTarget.getMemoryBlock(startAddress, length);
	}

	// #endregion

	//#region Methods in IStepFilters Interface
	public boolean supportsStepFilters() {
		return isAvailable();
	}
	public boolean isStepFiltersEnabled() {
		return javaDebugTarget.isStepFiltersEnabled();
	}
	
	public void setStepFiltersEnabled(boolean enabled) {
		// The argument is ignored; step filters are always enabled.
		javaDebugTarget.setStepFiltersEnabled(true);
	}
	//#endregion Methods in IStepFilters Interface

	// #region Methods in ILaunchListener
	public void launchRemoved(ILaunch launch) {
		// launchRemoved does nothing once the target is unavailable, including the call to the
		// Java target.
		if (!isAvailable()) {
			return;
		}
		if (launch.equals(getLaunch())) {
			cleanup();
		}
		try {
			((ILaunchListener) javaDebugTarget).launchRemoved(launch);
		} catch(Exception e ) { }
	}

	public void launchAdded(ILaunch launch) {
	}

	public void launchChanged(ILaunch launch) {
	}

	// #endregion

	// #region Debug event handling
	StackSelectionEnforcer stackSelEnforcer;
	protected void forceStackSelection(EPLIThread _cdi) {
		if (_cdi == null) {
			return;
		}
		// Only one enforcer runs at a time. The previous one is flagged to stop before a new one
		// starts for the given thread.
		if (stackSelEnforcer != null) {
			if (stackSelEnforcer.isAlive()) {
				stackSelEnforcer.killThread = true;
			}
		}
		stackSelEnforcer = new StackSelectionEnforcer();
		stackSelEnforcer.cdi = _cdi;
		stackSelEnforcer.start();
	}

	public DebugEvent[] filterDebugEvents(DebugEvent[] _events) {
		// Snapshot of the thread list taken before any event is processed. A thread event sets
		// threadsChanged, and the next getThreadList call replaces fThreads, so lookups must also
		// search the old list.
		ArrayList<EPLIThread> tmpThreadHolder = null;
		if (fThreads != null) {
			tmpThreadHolder = (ArrayList<EPLIThread>)fThreads.clone();
		}
		ArrayList<DebugEvent> sourceEventsForVMConnectionTarget = new ArrayList<DebugEvent>();
		try {
			for (DebugEvent event : _events) {
				Object eventsource = event.getSource();
				if (eventsource instanceof IDebugElement) {
					IDebugElement element = (IDebugElement) eventsource;
					IDebugTarget target = element.getDebugTarget();
					if (target != javaDebugTarget) {
						sourceEventsForVMConnectionTarget.add(event);
					} else {
						boolean adjustAfterSuspend = false;
						int kind = event.getKind();
						int detail = event.getDetail();
						/**
						 * Events of the IJavaDebugTarget itself are re-sourced to this
						 * target; on terminate, clean up and also pass the original event
						 */
						if (element == javaDebugTarget) {
							sourceEventsForVMConnectionTarget.add(new DebugEvent(this, kind, detail)); 
							// TERMINATE is tested as a bit, so any event whose kind includes it
							// triggers cleanup. Both the re-sourced event and the original are
							// forwarded, so listeners of either target see the termination.
							if ((kind &  DebugEvent.TERMINATE) > 0 ) {
								cleanup();
								sourceEventsForVMConnectionTarget.add(event);
							}
							continue;
						}
						/**
						 * Events of a Java thread are re-sourced to the matching EPLIThread
						 */
						if (element instanceof IJavaThread) {
							// Any Java thread event marks the cached list stale, so the next
							// getThreadList rebuilds it from the Java target.
							threadsChanged = true;
							IJavaThread eclipseTgtThread = (IJavaThread) element;
							EPLIThread eplThread = null;
							/**
							 * Event source thread is either in old thread list or new thread list.
							 */
							eplThread = findThread(eclipseTgtThread, tmpThreadHolder);
							if (eplThread == null) {
								eplThread = findThread(eclipseTgtThread);
							}
							if (kind == DebugEvent.SUSPEND) {
								/**
								 * suspend at the end of a step: wake up waitForStepEnd
								 */
								if ((detail & DebugEvent.STEP_END) > 0) {
									synchronized(lockObject) {
										lockObject.notifyAll();
									}
									forceStackSelection(eplThread);
									continue;
								} else if ((detail & DebugEvent.CLIENT_REQUEST) > 0) {
									adjustAfterSuspend = true;
								} else if ((detail & DebugEvent.BREAKPOINT) > 0) {
									IBreakpoint[] breakpoints = eclipseTgtThread
											.getBreakpoints();
									// Only the first breakpoint on the thread is inspected. A
									// thread suspended by a breakpoint without the EPLI attribute
									// raises an error dialog and its event is dropped.
									if (breakpoints != null && breakpoints.length >= 1) {
										if (breakpoints[0]
												.getMarker()
												.getAttribute(
														IEPLIBreakpoint.ATTR_EPLI) == null) {
											EPLIErrorDialog
													.openError(
															"Debugger Event",
															EPLIPlugin.getResourceString("EPLIUnknown_Breakpoint"),
															new Throwable(
																	breakpoints[0]
																			.getMarker()
																			.toString()
																			+ "\n\n"
																			+ EPLIPlugin.getResourceString("EPLIClearJavaBreakpoints")));
											continue;
										}
										/**
										 * Delete the pending Run to Line breakpoint, if any.
										 */
										if (runToLineBkpoint != null) {
											runToLineBkpoint.delete();
										} else {
											/**
											 * On a stop in main, set entry breakpoints on the main PROC
											 * and resume.
											 */
											if (breakpoints[0]
													.getMarker()
													.getAttribute(
															IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN) != null) {
												// A stop in the Java main locates the main PROC,
												// places entry breakpoints on it, and resumes. If no
												// main PROC is found, the thread stays suspended in
												// main.
												mainProc = EPLISmapUtils.getMainProc((IJavaStackFrame)eclipseTgtThread.getTopStackFrame());
												if (mainProc != null) {
													setupMainProcBreakPoint(((IJavaStackFrame)eclipseTgtThread.getTopStackFrame()).getDeclaringTypeName(), mainProc);
													eclipseTgtThread.resume();
												}
											}
											/**
											 * Step into the main PROC when its entry breakpoint is hit.
											 */
											if (breakpoints[0].getMarker().getAttribute(ATTR_STOP_IN_MAINPROC) != null) {
												// If no EPLIThread matches the Java thread,
												// eplThread is null at this point.
												eplThread.stepInMainUponSuspend(this.mainProc);
											}
										}
										forceStackSelection(eplThread);
									}
								}
							} else if ((kind & DebugEvent.RESUME) > 0 && (detail & (DebugEvent.STEP_INTO | DebugEvent.STEP_OVER | DebugEvent.STEP_RETURN)) > 0) {
								// resume events of steps are dropped
								continue;
							}
                            // If no EPLIThread matches, the original Java thread event is passed
                            // through unchanged rather than dropped.
                            if (eplThread != null) {
								eplThread.refreshStackFrames();
								IStackFrame topStackFrame = eplThread.getTopStackFrame();
								if (adjustAfterSuspend) {
									eplThread.adjustAfterSuspend();
								}
								// After a breakpoint suspend with a top frame, a CONTENT change
								// event is fired so that views refresh the frame.
								if ((detail & DebugEvent.BREAKPOINT) > 0 && topStackFrame != null) {
									fireEvent(new DebugEvent(eplThread.getTopStackFrame(), DebugEvent.CHANGE, DebugEvent.CONTENT));
								}
								sourceEventsForVMConnectionTarget.add(new DebugEvent(eplThread, kind, detail));
							} else {
								sourceEventsForVMConnectionTarget.add(event);
							}
						} else {
							sourceEventsForVMConnectionTarget.add(event);
						}
					}
				} else {
					sourceEventsForVMConnectionTarget.add(event);
				}
		      }
		} catch (CoreException e) {
		      // A CoreException stops processing of the remaining events in this batch; only the
		      // events gathered so far are returned.
		      EPLIErrorDialog.openError("FilterDebugEvents", //$NON-NLS-1$
		                          e.getMessage(), e);
		      e.printStackTrace();
		}
		DebugEvent[] newEvents = new DebugEvent[sourceEventsForVMConnectionTarget.size()];
		sourceEventsForVMConnectionTarget.toArray(newEvents);
		return newEvents;
	}
	
	/**
	 * Sets up method entry breakpoints on the main PROC
	 * 
	 */
	private void setupMainProcBreakPoint(String className, String methodName) {
	    // Both attributes mark the entry breakpoints. ATTR_EPLI keeps them from being reported as
	    // unknown, and ATTR_STOP_IN_MAINPROC triggers the step into the main PROC.
	    Map attributes = new HashMap();
	    attributes.put(IEPLIBreakpoint.ATTR_EPLI,  IEPLIBreakpoint.ATTR_EPLI);
	    attributes.put(ATTR_STOP_IN_MAINPROC,  ATTR_STOP_IN_MAINPROC);
	    try {
	    	IJavaMethodEntryBreakpoint mainEntryBkpoint;
	    	mainEntryBkpoint = JDIDebugModel.createMethodEntryBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), className,
	    			methodName, "()V", -1, -1, -1, 0, false, attributes);
	    	mainEntryBkpoint.setPersisted(false);
	    	javaDebugTarget.breakpointAdded(mainEntryBkpoint);
	    	mainEntryBkpoint = JDIDebugModel.createMethodEntryBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), className,
	    			methodName, "(Ljava/lang/String;)V", -1, -1, -1, 0, false, attributes);
	    	mainEntryBkpoint.setPersisted(false);
	    	javaDebugTarget.breakpointAdded(mainEntryBkpoint);
	    } catch(CoreException e) {
	    }
	}
	
	/**
	 * Debug events are processed in filterDebugEvents
	 */
	public void handleDebugEvents(DebugEvent[] events) {
	}
	
	// #endregion
	public IJavaDebugTarget getJavaDebugTarget() {
		return javaDebugTarget;
	}

	/**
	 * Debugging aid. Returns tracing information related to the given
	 * debugging event.
	 * 
	 * @param event
	 */
	private String getDebugEventInfo(DebugEvent event) {
		String info = new String(event.getSource().toString());
		if ((event.getKind() & DebugEvent.RESUME) > 0) {
			info += "RESUME=>";
		} else if ((event.getKind() & DebugEvent.SUSPEND) > 0) {
			info += "SUSPEND=>";
		} else if ((event.getKind() & DebugEvent.CREATE) > 0) {
			info += "CREATE=>";
		} else if ((event.getKind() & DebugEvent.TERMINATE) > 0) {
			info += "TERMINATE=>";
		} else if ((event.getKind() & DebugEvent.CHANGE) > 0) {
			info += "CHANGE=>";
		} else if ((event.getKind() & DebugEvent.MODEL_SPECIFIC) > 0) {
			info += "MODEL_SPECIFIC=>";
		} else {
			info += "UNSPECIFIED=>";
		}

		if ((event.getDetail() & DebugEvent.STEP_INTO) > 0) {
			info += "STEP_INTO";
		} else if ((event.getDetail() & DebugEvent.STEP_OVER) > 0) {
			info += "STEP_OVER";
		} else if ((event.getDetail() & DebugEvent.STEP_RETURN) > 0) {
			info += "STEP_RETURN";
		} else if ((event.getDetail() & DebugEvent.STEP_END) > 0) {
			info += "STEP_END";
		} else if ((event.getDetail() & DebugEvent.BREAKPOINT) > 0) {
			info += "BREAKPOINT";
		} else if ((event.getDetail() & DebugEvent.CLIENT_REQUEST) > 0) {
			info += "CLIENT_REQUEST";
		} else if ((event.getDetail() & DebugEvent.EVALUATION) > 0) {
			info += "EVALUATION";
		} else if ((event.getDetail() & DebugEvent.EVALUATION_IMPLICIT) > 0) {
			info += "EVALUATION_IMPLICIT";
		} else if ((event.getDetail() & DebugEvent.STATE) > 0) {
			info += "STATE";
		} else if ((event.getDetail() & DebugEvent.CONTENT) > 0) {
			info += "CONTENT";
		} else {
			info += "UNSPECIFIED";
		}
		return info;
	}
	
	/**
	 * Repeatedly tries to select the top stack frame of a thread in the
	 * Debug view until it succeeds, gives up or is killed.
	 */
	class StackSelectionEnforcer extends Thread {
		public EPLIThread cdi;
		public TreeSelection newsel;
		boolean isSet = false;
		boolean killThread = false;
		int cntr = 0;
		boolean refresh = true;
		List<EPLIStackFrame> stackFrames = null;
		
		public void run() {
			// Makes at most 31 tries, 300 ms apart, about 9 seconds in total. It stops early on
			// success, on a stack-frame error, or once killThread is set.
			if (killThread) {return;}
			
			while (true) {
				cntr++;
				if (killThread) {return;}
				// syncExec runs on the UI thread and blocks this thread until the selection
				// attempt completes.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						IWorkbenchWindow window = PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow();
						if (window == null)
							return;
						IWorkbenchPage page = window.getActivePage();
						if (page == null)
							return;
						IViewPart masterView = page.findView(
								"org.eclipse.debug.ui.DebugView");
						if (masterView != null) {
							/**
							 * Select the event source topframe in the stack
							 * view
							 */
							ISelection selection = masterView
									.getViewSite().getSelectionProvider()
									.getSelection();
							if (refresh) {
								try {
									// Stack frames are computed once, on the first pass where the
									// Debug view is found, and reused on later tries.
									stackFrames = cdi.computeStackFrames(true);
								} catch (DebugException e) {
									isSet = true;
									return;
								}
								refresh = false;	
							}
							if (killThread) {return;}
							// Re-select when nothing is selected, the selection is not an
							// EPLIStackFrame, or it differs from the current top frame; otherwise
							// the selection already matches and the loop ends.
							if (selection.isEmpty() ||
									(!(((ITreeSelection) selection)
											.getFirstElement() instanceof EPLIStackFrame)) ||
									( stackFrames.size() > 0 && 
											(!stackFrames.get(0).equals(((ITreeSelection) selection)
										.getFirstElement()))
							) ) {
								if (killThread) {return;}
								// With no stack frames nothing is selected, so the loop keeps
								// trying until it runs out of tries.
								if (stackFrames.size() > 0) {
									TreePath treePath = new TreePath(
											new Object[] {
													getDebugTarget().getLaunch(),
													getDebugTarget(),
													stackFrames.get(0).getEPLIThread(),
													stackFrames.get(0) });
									TreeSelection sel = new TreeSelection(
											treePath);
									if (killThread) {return;}
									masterView.getViewSite()
											.getSelectionProvider()
											.setSelection(sel);
									newsel = (TreeSelection) masterView
											.getViewSite()
											.getSelectionProvider()
											.getSelection();

									// Success is confirmed by reading the selection back, because
									// the view may not accept the requested selection.
									if ((!newsel.isEmpty())
											&& (newsel.getFirstElement() instanceof EPLIStackFrame)
											&& newsel.getFirstElement()
													.equals(stackFrames.get(0))) {
										isSet = true;
									}
								}
							} else {
								isSet = true;
							}
						}
					}
				});
				if (isSet) {
					return;
				}
				try {
					if (killThread) {return;}
					if (cntr > 30) {
						EPLIPlugin
								.log(new Status(
										Status.ERROR,
										"com.welbenex.epli.ui",
										1,
										"Unable to force stack frame selection after multiple tries",
										null));
						return;
					} else {
						Thread.sleep(300);
					}
				} catch (InterruptedException e1) {
				}
			}
		}
	}

	/**
	 * Unhooks this target from every listener and from the launch, then hands the launch and
	 * launch listening back to the plain Java target. This target's thread list is emptied.
	 */
	public void switchDebugger() {
		DebugPlugin m = DebugPlugin.getDefault();
		m.getBreakpointManager().removeBreakpointListener(this);
		m.getLaunchManager().removeLaunchListener(this);
		DebugPlugin.getDefault().removeDebugEventListener(this);
		DebugPlugin.getDefault().removeDebugEventFilter(this);
		// Removed before the Java target is added, so the launch never holds both targets for this
		// VM at once.
		getLaunch().removeDebugTarget(this);
		fThreads = new ArrayList<EPLIThread>(0);
		threadsChanged = false;
		getLaunch().addDebugTarget(javaDebugTarget);
		m.getLaunchManager().addLaunchListener((ILaunchListener)javaDebugTarget);
	}
}

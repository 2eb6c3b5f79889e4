/*
 * Wraps a JDT Java debug thread as a thread of the EPLI debug model. It maps Java stack frames to
 * EPLI source frames through SMAP data, and it builds source-level step into, step over and step
 * return out of repeated Java steps. Each public step method checks whether a step is allowed,
 * sets isStepping and fires a resume event, then starts a worker thread. That worker issues Java
 * steps, waits for each one through the debug target, reads the new top frame and finally calls
 * fireStepEnd. The state shared between callers and workers is the isStepping flag, the cached
 * fStackFrames list with its fRefreshChildren dirty flag, and the target's canIDEQueryJavaThread
 * flag.
 */
package com.welbenex.epli.debug.core;

import com.welbenex.epli.debug.smap.EPLISmapUtils;
import com.welbenex.epli.ui.EPLIPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.jdt.debug.core.IEvaluationRunnable;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaThreadGroup;
import org.eclipse.jdt.debug.core.IJavaVariable;

public class EPLIThread extends PlatformObject implements IEPLIThread {

	/**
	 * Owning debug target; it supplies the step-end wait and the Java lock, and its flags are
	 * toggled while stepping into the main procedure.
	 */
	private EPLIDebugTarget fDebugTarget;
	/**
	 * The JDT thread that every query and every Java-level step is delegated to.
	 */
	private IJavaThread javaThread;
	/**
	 * calculateTopStackFrame returns lastEPLITopStackFrame when the live Java top frame equals
	 * this one. It clears both fields when the thread is not suspended or the top frame is not a
	 * Java frame.
	 */
	private IJavaStackFrame lastJavaTopStackFrame;
	private EPLIStackFrame lastEPLITopStackFrame;
	/**
	 * Cached EPLI frame list, starting empty. computeStackFrames rebuilds it only while
	 * fRefreshChildren is set or a refresh is forced, so getFrameCount reports the last list that
	 * was built.
	 */
	private List<EPLIStackFrame> fStackFrames = Collections.emptyList();
	/**
	 * When set, canStep refuses every step and getTopStackFrame forces a rebuild of the frame
	 * list.
	 */
	private boolean isException = false;
	/**
	 * Set by the fireStep methods before a worker starts and cleared by fireStepEnd; isStepping()
	 * also clears it when the Java thread has terminated or is running.
	 */
	private boolean isStepping = false;
	/**
	 * Dirty flag: true means the next computeStackFrames call rebuilds the list from the Java
	 * thread. The step routines set it when they finish so that the new stack is read.
	 */
	private boolean fRefreshChildren = true;
	/**
	 * While this is false, debugLog prints nothing.
	 */
	private boolean debugMode = false;
	
	/**
	 * Prints the message when debug mode is enabled
	 * @param msg
	 */
	private void debugLog(String msg) {
		if(debugMode)
			System.out.println(msg);
	}

	/**
	 * IDebugElement is answered with this thread and ILaunch with the Java thread's launch; any
	 * other type goes to the platform adapter lookup.
	 */
	public Object getAdapter(Class c) {
		if (c == IDebugElement.class)
			return this;
		if (c == ILaunch.class)
			return getLaunch();

		return super.getAdapter(c);

	}

	public EPLIThread(EPLIDebugTarget debugtarget, IJavaThread thread) {
		fDebugTarget = debugtarget;
		javaThread = thread;
	}
	
	/**
	 * Blocks the calling worker until the debug target reports that the last Java step on
	 * javaThread has ended. Every Java step below is followed by this call before any frame is
	 * read.
	 */
	protected void waitUntilDoneStepping() {
		fDebugTarget.waitForStepEnd(javaThread);
	}

	private void fireEvent(DebugEvent event) {
		// Each event is sent on its own, as a one-element set.
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { event });
	}

	private void fireSuspendEvent(int detail) {
		fireEvent(new DebugEvent(this, DebugEvent.SUSPEND, detail));
	}

	public void fireResumeEvent(int detail) {		
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, detail));
	}
   
	
	/**
	 * Computes the top stack frame of the suspended java thread
	 * @return
	 * @throws DebugException
	 */
	protected EPLIStackFrame calculateTopStackFrame() throws DebugException {
		// Frames of a running thread are not read, so the remembered pair is dropped and null is
		// returned.
		if (!javaThread.isSuspended()) {
			lastJavaTopStackFrame = null;
			lastEPLITopStackFrame = null;
			return null;
		}
		if (isTerminated()) {
			return null;
		}
		IStackFrame frame = javaThread.getTopStackFrame();
		if (frame == null) {
			return null;
		}
		// Same Java top frame as the one remembered: the EPLI wrapper paired with it is returned
		// instead of a new one.
		if (frame.equals(lastJavaTopStackFrame)) {
			return lastEPLITopStackFrame;
		}
		if (frame instanceof IJavaStackFrame) {
			IJavaStackFrame jFrame = (IJavaStackFrame) frame;
			// A non-null SMAP path marks the frame as EPLI source; without one, the frame is
			// wrapped as plain Java.
			String smapSource = EPLISmapUtils.getSMAPSourcePath(jFrame);
			if (smapSource == null) {
				return new EPLIStackFrame(this, jFrame, false);
			} else {
				return new EPLIStackFrame(this, jFrame, smapSource);
			}
		}
		// The top frame is not a Java frame, so no wrapper can be built.
		lastJavaTopStackFrame = null;
		lastEPLITopStackFrame = null;
		return null;
	}
	
	protected void fireStepInto() {
		// Calling code must assume isStepping = true after calling this method
		isStepping = true;
		// The flag is set before the resume event, so listeners that query isSuspended or
		// canResume during the event already see the thread as stepping.
		fireResumeEvent(DebugEvent.STEP_INTO);
	}

	protected void fireStepOver() {
		// Calling code must assume isStepping = true after calling this method
		isStepping = true;
		fireResumeEvent(DebugEvent.STEP_OVER);
	}

	protected void fireStepReturn() {
		// Calling code must assume isStepping = true after calling this method
		isStepping = true;
		fireResumeEvent(DebugEvent.STEP_RETURN);
	}
	
	/**
	 * You must have the java lock (or be ok to receive phony events of continue) to call this method
	 */
	protected void fireStepEnd() throws DebugException {
		// Cleared before the suspend event, so listeners that react to it see the thread as
		// suspended and steppable again.
		isStepping = false;		
		// step end - fire current location
		fireSuspendEvent(DebugEvent.STEP_END);
		// then a content change event so the views refresh
		fireEvent(new DebugEvent(this, DebugEvent.CHANGE, DebugEvent.CONTENT));
	}

	/**
	 * Ends a step whose worker failed, so the thread can be resumed or stepped again.
	 */
	private void fireStepEndAfterFailure() {
		// Called from the catch blocks of the workers, where no caller is left to receive an
		// exception. A DebugException here is therefore only logged, and isStepping has already
		// been cleared by fireStepEnd's first statement.
		try {
			fireStepEnd();
		} catch (DebugException e) {
			EPLIPlugin.log(e);
		}
	}
	
	/**
	 * Steps in if lauch is from java step into into main procedure upon suspend
	 * @param mainProcMethod
	 */
	synchronized void stepInMainUponSuspend(final String mainProcMethod) {
		// Runs on a new thread so the caller returns at once. On failure the IDE query flag is
		// restored and a step end is fired, so the thread does not stay marked as stepping.
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					inner_stepInMainUponSuspend(mainProcMethod);
				} catch (DebugException e) {
					EPLIPlugin.log(e);
					fDebugTarget.canIDEQueryJavaThread = true;
					fireStepEndAfterFailure();
				}
			}
		};
		Thread t = new Thread(runnable);
		t.start();
	}
	
	/**
	 * Steps over Java lines one at a time until the top frame reverse-maps through the SMAP of the
	 * starting frame. canIDEQueryJavaThread stays false during the whole walk, and each return
	 * path sets it back to true after firing the step end.
	 */
	protected synchronized void inner_stepInMainUponSuspend(final String mainProcMethod) throws DebugException {
		debugLog("In innerstep main");
		fDebugTarget.canIDEQueryJavaThread = false;
		//make sure done stepping before we start stepping in
	
		this.fDebugTarget.lockJavaThread("StepInMain");
		this.waitUntilDoneStepping();
		
		debugLog("Stepping done");
	
		this.fireStepInto();
		this.fDebugTarget.getDebugLockObj().unlock();//Must ensure it's not java lock until step done but not get stepping done event
		
		fDebugTarget.isDebugExecution = true;
		EPLIStackFrame curFrame = this.calculateTopStackFrame();
		// Without an EPLI first frame there is no SMAP to walk toward, so the step ends at once.
		if (curFrame == null || !curFrame.isEPLISource()) {
			fireStepEnd();
			fDebugTarget.canIDEQueryJavaThread = true;
			debugLog("initial frame is null");
			return;
		}
		
		String smapPath = curFrame.getSMAPSourcePath();
		IJavaStackFrame curJavaFrame;
		// info stays null until a frame reverse-maps. Since the loop breaks only on a non-null
		// info, a null info after the loop means the loop ended on a null frame.
		int[] info = new int[10];
		String lastMethodCalled = "";
		debugLog("begin innerstep loop");
		
		while (curFrame != null) {
			curJavaFrame = curFrame.getJavaStackFrame();
			// A non-null result means the current Java line belongs to an EPLI mapping, which ends
			// the walk.
			info = EPLISmapUtils.getReverseMappedLine(curJavaFrame, smapPath);
			if (info != null) {
				break;//Already got it!
			}
			
			//At this point, this means we haven't mapped to main yet
			if (!javaThread.canStepOver()) {
				debugLog(">>>>Unable to step to main proc:"
						+ lastMethodCalled + "at line"
						+ curFrame.getLineNumber());
				fireStepEnd();
				fDebugTarget.canIDEQueryJavaThread = true;
				return;
			}
			debugLog("ready to step");
			
			// Each pass steps over one Java line and waits for it to end before reading the top
			// frame again.
			javaThread.stepOver();
			this.waitUntilDoneStepping();
			
			curFrame = calculateTopStackFrame();
			debugLog("Stepping line " + javaThread.getStackFrames()[0].getLineNumber());
			
			if (curFrame != null) {
				 curJavaFrame = curFrame.getJavaStackFrame();
				//An edge test on our assumption
				lastMethodCalled = curJavaFrame.getMethodName();
				// A top frame in any method other than mainProcMethod ends the walk with a logged
				// message instead of stepping further.
				if (!lastMethodCalled.equals(mainProcMethod)) {
					EPLIPlugin.log(">>>>Unable to map SMAP to main proc:" + lastMethodCalled
							+ " @ "
							+ curFrame.getJavaStackFrame().getDeclaringTypeName()
							+ "::" + javaThread.getName()
							+ "::"
							+ ((IJavaStackFrame)javaThread.getStackFrames()[0])
									.getMethodName());
					fireStepEnd();
					fDebugTarget.canIDEQueryJavaThread = true;
					return;
				}
			}
			
		}
		
		// Reached with true only when the loop ended on a null frame.
		if (curFrame == null || info == null) {
			EPLIPlugin.log("***Unexpected Error Encountered****");
			EPLIPlugin.log("Frame:" + (curFrame == null) + " LastMethod=>" + lastMethodCalled);
			fireStepEnd();
			fDebugTarget.canIDEQueryJavaThread = true;
			return;
		}			
		
		// Success: the frame list is marked stale so it is rebuilt at the EPLI line.
		fRefreshChildren = true;
		fireStepEnd();
		fDebugTarget.canIDEQueryJavaThread = true;
	}

	public void refreshStackFrames() {
		// Only marks the cache stale; the rebuild happens on the next computeStackFrames call.
		fRefreshChildren = true;
	}

	public void adjustAfterSuspend() throws DebugException {
		// Prints regardless of debugMode.
		System.out.println("EPLIThread:adjustAfterSuspend");
	}

	/**
	 * A step is allowed only when the Java thread is suspended, no step is in progress and a
	 * visible top frame exists. A DebugException during the check counts as not steppable.
	 */
	protected boolean canStep() {
		if (isException) {
			return false;
		}
		try {
			return javaThread.isSuspended() && !isStepping()
					&& getTopStackFrame() != null;
		} catch (DebugException e) {
		}
		return false;
	}

	public synchronized List<EPLIStackFrame> computeStackFrames()
			throws DebugException {
		return computeStackFrames(false);
	}

	private EPLIStackFrame findStackFrame(IJavaStackFrame frame,
			List<EPLIStackFrame> list) {
		// A null list yields null.
		if (list == null) {
			return null;
		}
		int length = list.size();
		for (int i = 0; i < length; i++) {
			EPLIStackFrame eplFrame = list.get(i);
			// Matches by equality of the wrapped Java frame, so the same Java frame keeps its
			// existing EPLI wrapper across rebuilds.
			if (((Object) eplFrame.getJavaStackFrame()).equals(frame)) {
				return eplFrame;
			}
		}
		return null;
	}

	public synchronized List<EPLIStackFrame> computeStackFrames(
			boolean isForceRefresh) throws DebugException {
		// A running thread gets an empty list, and neither the cache nor the dirty flag is
		// touched. Otherwise the list is rebuilt only when it is dirty or a refresh is forced, and
		// the dirty flag is cleared afterwards.
		if (!javaThread.isSuspended()) {
			return Collections.emptyList();
		}
		if (isTerminated()) {
			fStackFrames = Collections.emptyList();
		} else if (fRefreshChildren  || isForceRefresh) {
			IStackFrame[] frames = javaThread.getStackFrames();
			// This return comes before the dirty flag is cleared, so an empty Java stack leaves
			// the refresh pending for the next call.
			if (frames == null || frames.length == 0) {
				fStackFrames = Collections.emptyList();
				return fStackFrames;
			}
			List<EPLIStackFrame> list = new ArrayList<EPLIStackFrame>();
			EPLIStackFrame eplFrame;
			int length = frames.length;
			for (int i = 0; i < length; i++) {
				IJavaStackFrame javaFrame = (IJavaStackFrame) frames[i];
				// search for a preexisting version
				eplFrame = findStackFrame(javaFrame, fStackFrames);
				if (eplFrame == null) {
					// if we are missing a stack frame, must check it's in a pli file and has
					// been mapped, before adding it
					String smapSource = EPLISmapUtils.getSMAPSourcePath(javaFrame);
					if (smapSource == null) {
						//this is java metadata
						//general rule is to remove all stack frames that are of the internal java classes written by heirloom
						String className = javaFrame.getReceivingTypeName();
						// Unmapped frames of classes whose receiving type starts with the
						// com.welbenex prefix are left out. An unmapped frame of any other class,
						// such as a JDK method, is kept as a plain Java frame.
						if(className != null && className.startsWith("com.welbenex")) {
							//just ignore the frame, continue to the next java frame on the list
							continue;
						}
						eplFrame = new EPLIStackFrame(this, javaFrame, false);
					} else {
						int[] info = EPLISmapUtils.getReverseMappedLine(
								javaFrame, smapSource);
						// only add frames which are mapped by the SMAP
						if (info != null) {
							eplFrame = new EPLIStackFrame(this, javaFrame,
									smapSource);
						}
					}
				}
				if (eplFrame != null) {
					list.add(eplFrame);
				}
			}
			// Java frame order is kept, so index 0 is the top frame.
			fStackFrames = list;
		}
		fRefreshChildren = false;
		return fStackFrames;
	}

	public boolean canTerminateEvaluation() {
		return javaThread.canTerminateEvaluation();
	}

	public IJavaVariable findVariable(String expression) throws DebugException {
		return javaThread.findVariable(expression);
	}

	public IJavaObject getContendedMonitor() throws DebugException {
		return javaThread.getContendedMonitor();
	}

	public int getFrameCount() throws DebugException {
		// Size of the cached list; it is not recomputed here, so it may be stale until
		// computeStackFrames runs again.
		return fStackFrames.size();
	}

	public IJavaObject[] getOwnedMonitors() throws DebugException {
		return javaThread.getOwnedMonitors();
	}

	public IJavaThreadGroup getThreadGroup() throws DebugException {
		return javaThread.getThreadGroup();
	}

	public String getThreadGroupName() throws DebugException {
		return javaThread.getThreadGroupName();
	}

	public IJavaObject getThreadObject() throws DebugException {
		return javaThread.getThreadObject();
	}

	public boolean hasOwnedMonitors() throws DebugException {
		return javaThread.hasOwnedMonitors();
	}

	public boolean isDaemon() throws DebugException {
		return javaThread.isDaemon();
	}

	public boolean isOutOfSynch() throws DebugException {
		return javaThread.isOutOfSynch();
	}

	public boolean isPerformingEvaluation() {
		return javaThread.isPerformingEvaluation();
	}

	public boolean isSystemThread() throws DebugException {
		return javaThread.isSystemThread();
	}

	public boolean mayBeOutOfSynch() throws DebugException {
		return javaThread.mayBeOutOfSynch();
	}

	public void queueRunnable(Runnable runnable) {
		javaThread.queueRunnable(runnable);
	}

	public void runEvaluation(IEvaluationRunnable r, IProgressMonitor monitor,
			int evaluationDetail, boolean wait) throws DebugException {
		javaThread.runEvaluation(r, monitor, evaluationDetail, wait);
	}

	public void stop(IJavaObject exception) throws DebugException {
		javaThread.stop(exception);
	}

	public void terminateEvaluation() throws DebugException {
		javaThread.terminateEvaluation();
	}

	/*
	 * Stack frame support
	 */

	public IStackFrame[] getStackFrames() throws DebugException {
		// Built from the EPLI list, so hidden and unmapped Java frames are absent from the array.
		List frames = computeStackFrames();
		return (IStackFrame[]) frames.toArray(new IStackFrame[frames.size()]);
	}

	public boolean hasStackFrames() throws DebugException {
		try {
			return computeStackFrames().size() > 0;
		} catch (DebugException e) {
			// A thread-not-suspended error means no frames rather than a failure; any other error
			// propagates.
			if (e.getStatus().getCode() == IJavaThread.ERR_THREAD_NOT_SUSPENDED) {
				return false;
			}
			throw e;
		}
	}

	public int getPriority() throws DebugException {
		return javaThread.getPriority();
	}

	@SuppressWarnings("unchecked")
	public IStackFrame getTopStackFrame() throws DebugException {
		List<EPLIStackFrame> frames;
		if (isException) {
			// if this thread is suspended at an exception breakpoint, we care
			// about where we actually are,
			// and NOT where the thread might have been suspended earlier
			frames = computeStackFrames(true);
		} else {
			frames = computeStackFrames();
		}
		// An empty list gives null, which canStep treats as not steppable.
		if (frames.isEmpty()) {
			return null;
		}
		return frames.get(0);
	}

	/*
	 * IDebugElement overridden methods
	 */

	public String getName() throws DebugException {
		/*
		 * Fall back to the thread group name, then the model identifier
		 */
		try {
			return javaThread.getName();
		} catch (DebugException e) {
		}
		try {
			return javaThread.getThreadGroupName();
		} catch (DebugException e) {
		}
		return javaThread.getModelIdentifier();
	}

	public IBreakpoint[] getBreakpoints() {
		return javaThread.getBreakpoints();
	}

	public String getModelIdentifier() {
		// Reports the EPLI plugin identifier rather than the Java model's, so this element belongs
		// to the EPLI debug model.
		return EPLIPlugin.getUniqueIdentifier();
	}

	public IDebugTarget getDebugTarget() {
		return fDebugTarget;
	}
	
	public EPLIDebugTarget getEPLIDebugTarget() {
		return fDebugTarget;
	}

	public ILaunch getLaunch() {
		return javaThread.getLaunch();
	}

	/*
	 * IStep delegation methods
	 */

	public boolean canResume() {
		// While an EPLI step worker runs, resume is refused even though the Java thread is briefly
		// suspended between internal steps.
		if(isStepping())
			return false;
		
		return javaThread.canResume();
	}

	public boolean canSuspend() {
		return javaThread.canSuspend();
	}

	public boolean isSuspended() {
		// Hides those brief suspensions between internal steps: while stepping, the thread reports
		// itself as running.
		if(isStepping()) {
			return false;
		}
		return javaThread.isSuspended();
	}

	public void resume() throws DebugException {
		javaThread.resume();
	}

	public void suspend() throws DebugException {
		javaThread.suspend();
	}

	/*
	 * IStep overridden methods
	 */

	public boolean canStepInto() {
		return canStep();
	}

	public boolean canStepOver() {
		return canStep();
	}

	public boolean canStepReturn() {
		return canStep();
	}

	public boolean isStepping() {
		// Locks the Java thread object rather than this, so it never waits on the synchronized
		// step methods. Example: with the flag true and the Java thread neither stepping nor
		// suspended, the flag is cleared and false is returned.
		synchronized(javaThread) {
			if(javaThread.isStepping()) {
				return true;
			} else if(isStepping && (javaThread.isTerminated() || (!javaThread.isStepping() && !javaThread.isSuspended()))) {
				//We must have unsychronized events!!
				isStepping = false;
			}
			return isStepping;
		}
	}

	public synchronized void stepInto() throws DebugException {
		// A public step into always counts as a user step, with resume and step-end events.
		stepInto(true);
	}
	
	private synchronized void stepInto(boolean isUserStepInto) throws DebugException {
		// Returns without starting a worker when stepping is not allowed. Internal callers (false)
		// get no resume event and no step end.
		if (!canStepInto()) {
			return;
		}
		if(isUserStepInto) {
			fireStepInto();
		}
		
		// The worker runs after this method has returned, outside this object's lock.
		Runnable runnable = new Runnable() {			
			public void run() {
				try {
					inner_stepInto(isUserStepInto);
				} catch (DebugException e) {
					EPLIPlugin.log(e);
					fRefreshChildren = true;
					// A step end is fired only for a user step and only while the Java thread is
					// suspended.
					if (isUserStepInto && javaThread.isSuspended()) {
						fireStepEndAfterFailure();
					}
				}
			}
		};
		Thread t = new Thread(runnable);
		t.start();

	}
	
	/**
	 * Steps into the next epli line
	 * @param isUserStepInto
	 * @throws DebugException
	 */
	private void inner_stepInto(boolean isUserStepInto) throws DebugException {
		// bailEarly means a Java step has already been issued, so the next pass only waits for it
		// instead of issuing another step.
		boolean bailEarly = false;

		EPLIStackFrame frame = (EPLIStackFrame)getTopStackFrame();
		
		// A non-EPLI start frame gets one Java step into. The EPLI loop runs only if that step
		// lands in EPLI source; otherwise the step ends there.
		if (!frame.isEPLISource()) {
			debugLog("Is not a pli source file . Calling java's step into...");
			javaThread.stepInto();
			waitUntilDoneStepping();

			frame = calculateTopStackFrame();
			if (frame != null && frame.isEPLISource()) {
				bailEarly = true;
			} else {
				//frame is null or not epli source
				fRefreshChildren = true;
				if(isUserStepInto) {
					fireStepEnd();
				}				
				return;
			}
		}
		

		// The starting EPLI line, Java line and SMAP path are the reference that every later stop
		// is compared with.
		int origPliLineNumber = frame.getLineNumber();
		int origJavaLineNumber = frame.getJavaStackFrame().getLineNumber();
		int lastJavaLineNumber = origJavaLineNumber;
		String smapPath = frame.getSMAPSourcePath();
		int[] info = EPLISmapUtils.getReverseMappedLine(
				frame.getJavaStackFrame(), smapPath);
		// Each pass waits for the last Java step, reads the new top frame, then either stops at a
		// break or continues with another Java step.
		while (true) {
			if (!bailEarly) {
				if (!javaThread.canStepInto()) {
					debugLog("Cannot stepinto");
					break;
				}
				javaThread.stepInto();
				debugLog("Stepped Into");
			}
			bailEarly = false;

			waitUntilDoneStepping();

			EPLIStackFrame f = calculateTopStackFrame();
			if (f == null) {
				debugLog("null frame");
				break;
			}
			debugLog("@ " + ((IJavaStackFrame)javaThread.getTopStackFrame()).getDeclaringTypeName() + "::" + javaThread.getTopStackFrame().getLineNumber());
			// Same SMAP: EPLI lines are compared, and a negative line number counts as no change.
			if (f.isEPLISource() && smapPath != null && smapPath.equals(f.getSMAPSourcePath())) {
				// still in the same epli source
				int lineNumber = f.getLineNumber();
				if (lineNumber >= 0 && origPliLineNumber != lineNumber) {
					debugLog("line numbers do not match, lineNumber="
							+ origPliLineNumber + ", frame's="
							+ f.getLineNumber());
					// steped to the next epli line
					int[] frameInfo = EPLISmapUtils.getReverseMappedLine(f,
							smapPath);
					// A change event for the new top frame fires only when element 0 of the new
					// mapping differs from the starting one. Either way, the loop then ends at the
					// final break.
					if (info == null || frameInfo[0] == info[0]) {
						// do nothing
					} else {
						// stepped into another mapping - send a content
						// change event
						EPLIStackFrame frame2 = (EPLIStackFrame)getTopStackFrame();
						fireEvent(new DebugEvent(frame2, DebugEvent.CHANGE,DebugEvent.CONTENT));
					}
				} else {
					// continue stepping if this is not an epli command/commandcode
					IJavaStackFrame javaFrame = f.getJavaStackFrame();
					// Still on the starting EPLI line. info is read again for the current Java
					// line; null means that Java line is unmapped, so stepping continues with a
					// Java step into.
					info = EPLISmapUtils.getReverseMappedLine(javaFrame, smapPath);
					if (info == null) {
						if (javaThread.canStepInto()) {
							javaThread.stepInto();
							debugLog("Stepped Into");
							bailEarly = true;
							continue;
						} else {
							debugLog("Cannot stepinto");
							break;
						}
					}
					
					int beginning = info[3]+info[4]*(origPliLineNumber-info[1]);
					debugLog("line numbers do match, begin="+beginning+", info[4]="+info[4]+
							", end="+(beginning+info[4]-1)+", origjavaLineNumber="+origJavaLineNumber);
					if(origJavaLineNumber<beginning || origJavaLineNumber>=beginning+info[4]) {
						debugLog("is another command");
						break;
					}
								
					int newJavaLineNumber = javaFrame.getLineNumber();
					debugLog("lastLine="+lastJavaLineNumber+"::"+((IJavaStackFrame)javaThread.getTopStackFrame()).getMethodName());
					lastJavaLineNumber = newJavaLineNumber;
					if (bailEarly) {
						bailEarly = false;
					}
					continue;
				}
			} else if (!f.isEPLISource()) {
				debugLog("not epli source: " + f.getDeclaringTypeName()+ "::" + f.getLineNumber());
				// continue stepping if this is not receiving type of epli				
				if (javaThread.canStepReturn()) {
					javaThread.stepReturn();
					bailEarly = true;
					continue;
				} else {
					debugLog("Cannot Step Return");
					break;
				}
			} else {				
				//it is not the same smap but it is epli source,
				//possibly a nested epli call
				debugLog("is epli source with different smap, possibly a call");
				// A different SMAP, possibly a nested EPLI call. A mapped line ends the step there
				// with a change event; an unmapped one makes the next pass issue another Java step
				// into.
				int[] infoInternal = EPLISmapUtils.getReverseMappedLine(f, f.getSMAPSourcePath());
				if (infoInternal == null) {
					bailEarly = false;
					continue;
				} else {
					EPLIStackFrame frame2 = (EPLIStackFrame)getTopStackFrame();
					fireEvent(new DebugEvent(frame2, DebugEvent.CHANGE,DebugEvent.CONTENT));					
					break;
				}
			}
			// Every branch that does not continue stops here.
			break;
		}

		fRefreshChildren = true;

		// Internal step-into callers get no step end and must fire their own.
		if (isUserStepInto) {		
			fireStepEnd();
		}
		debugLog("done stepinto");
	}

	public synchronized void stepOver() throws DebugException {

		debugLog("Called stepOver(), canStepOver()=" + canStepOver());
		// Same pattern as stepInto, but always with user events. The worker calls
		// lockAndReleaseThread on the target before it starts stepping.
		if (!canStepOver()) {
			return;
		}
		fireStepOver();
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					fDebugTarget.lockAndReleaseThread("StepOver");
					inner_stepOver();
				} catch (DebugException e) {
					EPLIPlugin.log(e);
					fRefreshChildren = true;
					if (javaThread.isSuspended()) {
						fireStepEndAfterFailure();
					}
				}
			}
		};

		Thread t = new Thread(runnable);
		t.start();

	}

	/**
	 * Steps over the current epli line
	 * 
	 * @throws DebugException
	 */
	@SuppressWarnings("static-access")
	private void inner_stepOver() throws DebugException {
		// Same loop as inner_stepInto but driven by Java step over, and it always fires a step
		// end.
		boolean bailEarly = false;

		EPLIStackFrame frame = (EPLIStackFrame)getTopStackFrame();
		// A non-EPLI start frame gets one Java step over. If that cannot be issued, or does not
		// land in EPLI source, the step ends there.
		if (!frame.isEPLISource()) {
			debugLog("Is not a epli source file");
			if (!javaThread.canStepOver()) {
				fRefreshChildren = true;
				fireStepEnd();
				return;
			}
				javaThread.stepOver();
				this.waitUntilDoneStepping();
				
				frame = calculateTopStackFrame();
				debugLog("frame=" + frame);
				if (frame != null && frame.isEPLISource()) {
					bailEarly = true;
				} else {					
					//if it's null OR it is not epli source					
					// not a pli file - return
					fRefreshChildren = true;
					fireStepEnd();
					return;
				}
		}

		int origPliLineNumber = frame.getLineNumber();
		int origJavaLineNumber = frame.getJavaStackFrame().getLineNumber();
		int lastJavaLineNumber = origJavaLineNumber;
		String smapPath = frame.getSMAPSourcePath();
		int[] info = EPLISmapUtils.getReverseMappedLine(frame.getJavaStackFrame(), smapPath);
		while (true) {
			debugLog("Calling java's stepOver(), origPliLineNumber="+origPliLineNumber+
					", origJavaLineNumber="+origJavaLineNumber+
					", lastJavaLineNumber="+lastJavaLineNumber);			
			if (!bailEarly) {
				if (!javaThread.canStepOver()) {
					debugLog("Cannot step over!");
					break;
				}
				javaThread.stepOver();
			}
			bailEarly = false;
			
			this.waitUntilDoneStepping();
			
			EPLIStackFrame f = calculateTopStackFrame();
			if (f == null) {
				debugLog("No top stack frame!");
				break;
			}
			if (f.isEPLISource()) {
				debugLog("is a epli source");
				// A different SMAP falls through to the final break, so the step ends in the other
				// EPLI source without a change event.
				if (smapPath.equals(f.getSMAPSourcePath())) {
					debugLog("paths are equal");
					int lineNumber = f.getLineNumber();
					if (lineNumber >= 0 && origPliLineNumber != lineNumber) {
						debugLog("line numbers do not match, lineNumber="+origPliLineNumber+
								", frame's="+f.getLineNumber());
						// steped to the next epli line
						int[] frameInfo = EPLISmapUtils.getReverseMappedLine(f,
								smapPath);
						// Element 0 of the new mapping, differing from the start or with no
						// starting mapping, triggers a change event.
						if (info == null || frameInfo[0] != info[0]) {
							EPLIStackFrame f2 = (EPLIStackFrame)getTopStackFrame();
							fireEvent(new DebugEvent(f2,
											DebugEvent.CHANGE,
											DebugEvent.CONTENT));
						}
					} else {
						//continue stepping if this is not an epli command/commandcode
						IJavaStackFrame javaFrame = f.getJavaStackFrame();
						info = EPLISmapUtils.getReverseMappedLine(javaFrame, smapPath);
						// Unmapped Java line on the starting EPLI line: stepping continues with a
						// Java step into, not a step over.
						if (info == null) {
							debugLog("Could not reverse map line, java frame's line number="+
									javaFrame.getLineNumber()+", continuing...");
							if (javaThread.canStepInto()) {
								javaThread.stepInto();
								bailEarly = true;
								continue;
							} else {
								debugLog("Cannot step into!");
								break;
							}
						}
						
						// Same range test as in inner_stepInto: leaving the starting Java line's
						// range ends the step.
						int beginning = info[3]+info[4]*(origPliLineNumber-info[1]);
						debugLog("line numbers do match, begin="+beginning+", info[4]="+info[4]+
								", end="+(beginning+info[4]-1)+", javaLineNumber="+origJavaLineNumber);
						if(origJavaLineNumber<beginning || origJavaLineNumber>=beginning+info[4]) {
							debugLog("is another command");
							break;
						}
									
						int newJavaLineNumber = javaFrame.getLineNumber();
						debugLog("newJavaLineNumber="+newJavaLineNumber+", lastJavaLineNumber="+lastJavaLineNumber);
						lastJavaLineNumber = newJavaLineNumber;
						if (bailEarly) {
							bailEarly = false;
						}
						continue;
					}
				}
			} else {
				// continue stepping if this is not epli file
				debugLog("is not a epli source");				
				// Outside EPLI source, a Java step return leads back toward EPLI code.
				if (javaThread.canStepReturn()) {
					javaThread.stepReturn();
					bailEarly = true;
					continue;
				} else {
					debugLog("Cannot step return!");
					break;
				}
			}
			break;
		}
		fRefreshChildren = true;
		debugLog("done stepping over");		
		fireStepEnd();
	}

	public synchronized void stepReturn() throws DebugException {	
		debugLog("Called stepReturn(), canStepReturn()=" + canStepReturn());
		// Returns without events when step return is not allowed.
		if (!canStepReturn()) {
			return;
		}
		fireStepReturn();
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					inner_stepReturn();
				} catch (DebugException e) {
					EPLIPlugin.log(e);
					fRefreshChildren = true;
					if (javaThread.isSuspended()) {
						fireStepEndAfterFailure();
					}
				}
			}
		};
		Thread t = new Thread(runnable);
		t.start();		
	}

	/**
	 * Steps out of the current epli frame
	 * 
	 * @throws DebugException
	 */
	private void inner_stepReturn() throws DebugException {
		// Steps return until execution reaches another EPLI line with a different EPLI stack
		// depth, and always ends with a step end.
		boolean bailEarly = false;

		EPLIStackFrame	frame = (EPLIStackFrame)getTopStackFrame();
		// A non-EPLI start frame gets one Java step return and continues only if that lands in
		// EPLI source.
		if (!frame.isEPLISource()) {
			debugLog("Is not a epli source file");
			if (!javaThread.canStepReturn()) {
				fRefreshChildren = true;
				fireStepEnd();
				return;
			} 
			
			javaThread.stepReturn();
			this.waitUntilDoneStepping();
			
			frame = calculateTopStackFrame();
			debugLog("frame=" + frame);
			if (frame != null && frame.isEPLISource()) {
				bailEarly = true;
			} else {					
				//if it's null OR it is not epli source					
				// not a pli file - return
				fRefreshChildren = true;
				fireStepEnd();
				return;
			}
		}

		// The EPLI stack depth at the start is the reference; a new EPLI line ends the step only
		// once the depth has changed.
		List<EPLIStackFrame> stackFrames = computeStackFrames();
		int stackSize = stackFrames.size();
		int origPliLineNumber = frame.getLineNumber();
		int origJavaLineNumber = frame.getJavaStackFrame().getLineNumber();
		int lastJavaLineNumber = origJavaLineNumber;
		String smapPath = frame.getSMAPSourcePath();
		EPLISmapUtils.getReverseMappedLine(frame.getJavaStackFrame(), smapPath);
		while (true) {	
			debugLog("Calling java's stepReturn(), origPliLineNumber="+origPliLineNumber+
					", origJavaLineNumber="+origJavaLineNumber+
					", lastJavaLineNumber="+lastJavaLineNumber);			
			if (!bailEarly) {
				if (!javaThread.canStepReturn()) {
					debugLog("Cannot step return!");
					break;
				}
				javaThread.stepReturn();
			}
			bailEarly = false;
			
			this.waitUntilDoneStepping();
			
			EPLIStackFrame f = calculateTopStackFrame();
			if (f == null) {
				debugLog("No top stack frame!");
				break;
			}
			if (f.isEPLISource()) {
				debugLog("is a epli source");
				if (smapPath.equals(f.getSMAPSourcePath())) {
					debugLog("paths are equal");
					int lineNumber = f.getLineNumber();
					if (lineNumber >= 0 && origPliLineNumber != lineNumber) {
						debugLog("line numbers do not match, lineNumber="+origPliLineNumber+
								", frame's="+f.getLineNumber());
						// steped to the next epli line
						List<EPLIStackFrame> newFrames = computeStackFrames(true);
						if (stackSize == newFrames.size()) {
							// still in the same frame, keep stepping
							if (bailEarly) {
								bailEarly = false;
							}
							continue;
						}
					} else {
						// continue stepping if this is not an epli
						// command/commandcode
						IJavaStackFrame javaFrame = f.getJavaStackFrame();
						// Still on the starting line: an unmapped Java line continues with a Java
						// step into.
						int[] info = EPLISmapUtils.getReverseMappedLine(javaFrame, smapPath);
						if (info == null) {
							debugLog("Could not reverse map line, java frame's line number="+
									javaFrame.getLineNumber()+", continuing...");
							if (javaThread.canStepInto()) {
								javaThread.stepInto();
								bailEarly = true;
								continue;	
							} else {
								debugLog("Cannot step into!");
								break;
							}
						}
						
						// Same range test as in inner_stepInto.
						int beginning = info[3]+info[4]*(origPliLineNumber-info[1]);
						debugLog("line numbers do match, begin="+beginning+", info[4]="+info[4]+
								", end="+(beginning+info[4]-1)+", javaLineNumber="+origJavaLineNumber);
						if(origJavaLineNumber<beginning || origJavaLineNumber>=beginning+info[4]) {
							debugLog("is another command");
							break;
						}
						lastJavaLineNumber = javaFrame.getLineNumber();
						if (bailEarly) {
							bailEarly = false;
						}
						continue;
					}
				}
			} else {
				// continue stepping if this is not epli file
				debugLog("is not epli source");
				// Outside EPLI source, a Java step return leads back toward EPLI code.
				if (javaThread.canStepReturn()) {
					javaThread.stepReturn();
					bailEarly = true;
					continue;
				} else {
					debugLog("Cannot step return!");
					break;
				}
			}
			break;
		}
		fRefreshChildren = true;
		debugLog("done stepping over");
		fireStepEnd();
	}

	synchronized void stepToFrame(EPLIStackFrame frame) throws DebugException {
		// Treated as a user step, with resume and step-end events.
		stepToFrame(frame,true);
	}
	
	synchronized void stepToFrame(final EPLIStackFrame frame,final boolean isUserStepToFrame) throws DebugException {		
		// Returns without starting a worker when step return is not allowed.
		if (!canStepReturn()) {
			return;
		}		
		if (isUserStepToFrame) {
			fireStepReturn();
		}

		Runnable runnable = new Runnable() {
			public void run() {
				try {
					inner_stepToFrame(frame,isUserStepToFrame);
				} catch (DebugException e) {					
					fRefreshChildren = true;
					EPLIPlugin.log(e);
					if (isUserStepToFrame && javaThread.isSuspended()) {
						fireStepEndAfterFailure();
					}
				}
			}
		};

		Thread t = new Thread(runnable);
		t.start();
	}

	private void inner_stepToFrame(EPLIStackFrame frame,boolean fireSuspendedEvent)
			throws DebugException {
		
		// Example: with 5 frames and the target at index 2, stepIndex is 3, so step return repeats
		// until at most 3 frames remain and the target is at the top. A frame that is not in the
		// list gives index -1 and stepIndex 6, so no step is taken.
		List<EPLIStackFrame> newStackFrames = computeStackFrames();
		int index = newStackFrames.indexOf(frame);
		int newSize = newStackFrames.size();
		int stepIndex = newSize - index;

		// step return until the stack is down to the target frame
		while (newSize > stepIndex && javaThread.canStepReturn()) {			
			javaThread.stepReturn();
			this.waitUntilDoneStepping();				
			
			newStackFrames = computeStackFrames(true);				
			newSize = newStackFrames.size();				
		}

		fRefreshChildren = true;

		if (fireSuspendedEvent) {			
			fireStepEnd();
		}
	}

	public boolean canStepWithFilters() {
		/*
		 * Not supported
		 */
		return false;
	}

	public boolean canTerminate() {
		return javaThread.canTerminate();
	}

	public boolean isTerminated() {
		return javaThread.isTerminated();
	}

	public void terminate() throws DebugException {
		/*
		 * Pass on termination to the JDI thread
		 */
		javaThread.terminate();
	}

	public void stepWithFilters() throws DebugException {
		// not supported
	}

	public IJavaThread getJavaThread() {		
		// The underlying JDT thread, for callers that need Java-level access.
		return javaThread;
	}

}

package com.welbenex.epli.debug.core;

import com.welbenex.epli.debug.smap.EPLISmapUtils;
import com.welbenex.epli.ui.EPLIPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaClassType;
import org.eclipse.jdt.debug.core.IJavaModifiers;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaReferenceType;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

/**
 * EPLI stack frame that wraps an underlying java layer stack frame and maps
 * its location back to the EPLI source through the SMAP information.
 * Many of these methods throw a "DebugException" forcing us to do more error
 * checking than if we just did a "catch (Exception e)".
 * <br><br>Most of the methods are just calls through to the java layer.
 */
@SuppressWarnings("rawtypes")
public class EPLIStackFrame extends PlatformObject implements IEPLIStackFrame {

	/**
	 * Backward pointing reference back to the java stack frame that is this
	 * object behind the scenes.
	 */
	private IJavaStackFrame javaStackFrame;
	
	/**
	 * Debug target this stack frame belongs to (from the "EPLIThread" entity).
	 */
	private EPLIDebugTarget fDebugTarget;

	/**
	 * Top level thread this object belongs to.
	 */
	private IEPLIThread epliThread;

	/**
	 * Whether this frame belongs to one of our EPLI source files.
	 */
	private boolean isEPLISource;

	/**
	 * .SMAP path to this frame being worked on.
	 */
	private String sourcePathForSMAP;

	/**
	 * Java line number at which lastInfo was last computed.
	 */
	private int lastJavaLineNumber;

	/**
	 * Creates a new stack frame for the given thread and underlying java stack
	 * frame; for an EPLI source the SMAP source path is looked up from the
	 * java stack frame.
	 * 
	 * @param thread thread that created this entity
	 * @param stackFrame the java layer image of this single stepping place
	 * @param isEPLISource is this an .epl (not .java) to step on
	 */
	public EPLIStackFrame(EPLIThread thread, IJavaStackFrame stackFrame, boolean isEPLISource) {
		// Passing null as the path makes the four-argument constructor look the SMAP source path
		// up from the java stack frame when this is an EPLI source.
		this(thread, stackFrame, null, isEPLISource);
	}

	/**
	 * Always treats the frame as EPLI source; a null path still falls back to looking the SMAP
	 * path up from the java stack frame.
	 */
	public EPLIStackFrame(EPLIThread thread, IJavaStackFrame stackFrame, String path) {
		this(thread, stackFrame, path, true);
	}
	/**
	 * Creates a new stack frame for the given thread, underlying java stack
	 * frame and SMAP source path.
	 * 
	 * @param thread thread that created this entity
	 * @param stackFrame the java layer image of this single stepping place
	 * @param path SMAP source path, or null to look it up from the java stack frame
	 * @param isEPLISource is this an .epl (not .java) to step on
	 */
	public EPLIStackFrame(EPLIThread thread, IJavaStackFrame stackFrame, String path, boolean isEPLISource) {
		// The cast assumes the thread's debug target is always an EPLIDebugTarget; any other
		// target fails here with a ClassCastException.
		fDebugTarget = (EPLIDebugTarget) thread.getDebugTarget();
		epliThread = thread;
		javaStackFrame = stackFrame;

		/*
		 * If it is an EPLI source then use the given SMAP source path, or look it
		 * up from the java stack frame when none was given.
		 */
		if (isEPLISource) {
			if (path != null) {
				sourcePathForSMAP = path;
			} else {
				// For a non-EPLI frame sourcePathForSMAP stays null; it is only read through
				// getSMAPSourcePath and the reverse mapping, which non-EPLI frames never reach.
				sourcePathForSMAP = EPLISmapUtils.getSMAPSourcePath(stackFrame);
			}
		}

		this.isEPLISource = isEPLISource;
	}

	/**
	 * Reverse mapped location information for the last stopped java line, in a
	 * single array:
	 * <br><br>0: File number<br>
	 * 1: Line number<br>
	 * 3: Java (dummy file) start line<br>
	 * 4: Increment for the map for the EPLI side<br>
	 * 5: Character position start of the range<br>
	 * 6: Character position end of the range<br>
	 * 7: Scope number.
	 */
	private int[] lastInfo;
	/**
	 * Starts true so the first variables request builds the list; it is cleared only after a
	 * successful rebuild.
	 */
	private boolean fRefreshVariables = true;
	private List<IEPLIVariable> fVariables = Collections.emptyList();

	public Object getAdapter(Class adapter) {

		// Answering the java frame and modifier adapters with this frame works because the class
		// delegates those calls to javaStackFrame.
		if (adapter == IEPLIStackFrame.class || adapter == IJavaStackFrame.class || adapter == IJavaModifiers.class
				|| adapter == IDebugElement.class) {
			return this;
		}

		return super.getAdapter(adapter);
	}

	private IEPLIVariable findEPLIVariable(IVariable var, List<IEPLIVariable> list) {
		if (list == null)
			return null;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			IEPLIVariable ev = list.get(i);
			// Matching is by equality of the wrapped java variable, so a proxy is reused only
			// while the java layer hands back an equal variable.
			if (ev.getJavaVariable().equals(var)) {
				return ev;
			}
		}
		return null;
	}

	/**
	 * Synchronized because a rebuild reads the old fVariables and then replaces it; two concurrent
	 * rebuilds could otherwise interleave and lose reused proxies.
	 */
	private synchronized List<IEPLIVariable> getEPLIVariablesList(boolean force) throws DebugException {
		if (fRefreshVariables || force) {
			IVariable[] variables = javaStackFrame.getVariables();

			// An empty or null variable array resets to the shared empty list but leaves
			// fRefreshVariables true, so the next call asks the java layer again.
			if (variables == null || variables.length == 0) {
				fVariables = Collections.emptyList();
				return fVariables;
			}

			List<IEPLIVariable> list = new ArrayList<IEPLIVariable>();
			int variableCount = 0;

			if (variables != null
			)
				variableCount = variables.length;

			for (int i = 0; i < variableCount; i++) {
				IEPLIVariable ev;
				IJavaVariable variable = (IJavaVariable) variables[i];

				// Method return-value pseudo variables are matched by class name and never shown
				// on the EPLI side.
				if (variable.getClass().getName().contains("JDIReturnValueVariable")) { // $NON-NLS-1$
					continue;
				}

				// Proxies from the previous list are reused for the same java variable so each
				// variable keeps the same EPLI object across refreshes.
				ev = findEPLIVariable(variable, fVariables);
				if (ev == null) {
					ev = EPLIVariable.createEPLIVariable(this, variable);
				}
				// createEPLIVariable may return null, and those variables are dropped from the
				// list.
				if (ev != null) {
					list.add(ev);
				}
			}

			fVariables = list;
			fRefreshVariables = false;
		}

		return fVariables;
	}

	private List<IEPLIVariable> getEPLIVariablesList() throws DebugException {
		return getEPLIVariablesList(false);
	}

	public IEPLIThread getEPLIThread() {
		return epliThread;
	}

	/**
	 * Tells if this frame is still on the thread's stack.
	 */
	protected boolean exists() throws DebugException {
		List  frames;
		EPLIThread  thread = (EPLIThread) getEPLIThread();

		frames = thread.computeStackFrames();
		// Relies on the thread recomputing its frames and on equals, so a frame dropped from the
		// stack reports false here.
		return frames.indexOf(this) != -1;
	}

	/**
	 * Tells if this is the top of the stack.
	 */
	protected boolean isTopStackFrame() throws DebugException {
		IStackFrame topFrame = getEPLIThread().getTopStackFrame();
		return (topFrame != null && topFrame.equals(this)); 
	}

	/**
	 * Performs a "pre-emptive" check to see if we need to recalculate where
	 * the current location being stepped is. 
	 * 
	 * If we currently have the lastInfo for a stepping place, then
	 * compare the Java side line. If they are the same, then just use the data
	 * in lastInfo to work on.
	 * 
	 * If the function does not return true that might indicate
	 * a problem -- that the underlying "Java" place being stepped cannot be 
	 * determined.
	 * 
	 * @return whether there is a place to be stepping
	 * @exception DebugException
	 */
	private boolean calculateLocationIfNecessary() throws DebugException {

		// While running, the frame line cannot be read, so the last mapping is reported as still
		// usable if one exists.
		if (!javaStackFrame.isSuspended()) {
			return lastInfo != null;
		}

		try {
			int stopline = javaStackFrame.getLineNumber();
			// The mapping is cached per java line: stopping again on the same java line skips the
			// SMAP lookup.
			if (lastInfo != null && lastJavaLineNumber == stopline) {
				return true;
			}

			lastInfo = EPLISmapUtils.getReverseMappedLine(javaStackFrame, sourcePathForSMAP);
			// The java line is recorded even when the mapping comes back null, but the null
			// lastInfo still forces a fresh lookup next time.
			lastJavaLineNumber = stopline;

			if (lastInfo != null) {
				return true;
			}

		} catch (DebugException e) {
			// A failure reading the line or the mapping is logged and reported as false rather
			// than thrown to the caller.
			EPLIPlugin.log(e);
		}
		return false;
	}

	/**
	 * Get file ID of the element being stepped on this activity for the .epl
	 * side of things.
	 * 
	 * @exception a DebugException on problems resolving the EPLI source.
	 */
	public int getFileId() throws DebugException {
		if (!isEPLISource()) {
			return -1;
		}

		if (isSuspended()) {
			if (!calculateLocationIfNecessary()) {
				return -1;
			}

			if (lastInfo == null) {
				return -1;
			}
			// Element 0 of the reverse mapping is the EPLI file number.
			return lastInfo[0];

		} else {
			return -1;
		}
	}

	/**
	 * Returns the SMAP source path of this frame.
	 */
	public String getSMAPSourcePath() {
		return sourcePathForSMAP;
	}

	public boolean isEPLISource() {
		return isEPLISource;
	}

	/* The following methods delegate to the "java" layer stack frame
	 * to supply information to the EPLI side: the user-level point of view.
	 */
	public boolean canForceReturn() {
		return javaStackFrame.canForceReturn();
	}

	public IJavaVariable findVariable(String varName) throws DebugException {
		return javaStackFrame.findVariable(varName);
	}

	public void forceReturn(IJavaValue value) throws DebugException {
		javaStackFrame.forceReturn(value);
	}

	public List<String> getArgumentTypeNames() throws DebugException {
		return javaStackFrame.getArgumentTypeNames();
	}

	public IJavaClassType getDeclaringType() throws DebugException {
		return javaStackFrame.getDeclaringType();
	}

	public String getDeclaringTypeName() throws DebugException {
		return javaStackFrame.getDeclaringTypeName();
	}

	public String getProgName() {
		try {
			return javaStackFrame.getDeclaringTypeName();
		} 
		catch (DebugException e) {
			// Returns the exception message in place of the type name, so callers always get a
			// string and never the exception.
			return e.getMessage();
		}
	}

	public int getLineNumber(String stratum) throws DebugException {
		if (!isEPLISource()) {
			return javaStackFrame.getLineNumber();
		}
		if (isSuspended()) {
			if (!calculateLocationIfNecessary()) {
				return -1;
			}

			if (lastInfo == null) {
				return -1;
			}
			// Steps through the mapped range: EPLI line = start line + (java line - java start
			// line) / increment. For start 10, java start 100, increment 2 and java line 105, this
			// gives 10 + 5 / 2 = 12 with integer division.
			return lastInfo[1] + (lastJavaLineNumber - lastInfo[3]) / lastInfo[4];
		} else {
			return -1;
		}
	}

	public IJavaVariable[] getLocalVariables() throws DebugException {
		return javaStackFrame.getLocalVariables();
	}

	public String getMethodName() throws DebugException {
		return javaStackFrame.getMethodName();
	}

	public String getReceivingTypeName() throws DebugException {
		return javaStackFrame.getReceivingTypeName();
	}

	public IJavaReferenceType getReferenceType() throws DebugException {
		return javaStackFrame.getReferenceType();
	}

	public String getSignature() throws DebugException {
		return javaStackFrame.getSignature();
	}

	public String getSourceName() throws DebugException {
		return javaStackFrame.getSourceName();
	}

	public String getSourceName(String stratum) throws DebugException {
		return javaStackFrame.getSourceName(stratum);
	}

	public String getSourcePath() throws DebugException {
		return javaStackFrame.getSourcePath();
	}

	public String getSourcePath(String stratum) throws DebugException {
		return javaStackFrame.getSourcePath(stratum);
	}

	public IJavaObject getThis() throws DebugException {
		return javaStackFrame.getThis();
	}

	public boolean isConstructor() throws DebugException {
		return javaStackFrame.isConstructor();
	}

	public boolean isNative() throws DebugException {
		return javaStackFrame.isNative();
	}

	public boolean isObsolete() throws DebugException {
		return javaStackFrame.isObsolete();
	}

	public boolean isOutOfSynch() throws DebugException {
		return javaStackFrame.isOutOfSynch();
	}

	public boolean isStaticInitializer() throws DebugException {
		return javaStackFrame.isStaticInitializer();
	}

	public boolean isSynchronized() throws DebugException {
		return javaStackFrame.isSynchronized();
	}

	public boolean isVarArgs() throws DebugException {
		return javaStackFrame.isVarArgs();
	}

	public boolean supportsDropToFrame() {
		return javaStackFrame.canDropToFrame();
	}

	public boolean wereLocalsAvailable() {
		return javaStackFrame.wereLocalsAvailable();
	}

	public IThread getThread() {
		// Returns the underlying java thread, not the EPLI thread, to the Eclipse debug model.
		return epliThread.getJavaThread();
	}

	public IVariable[] getVariables() throws DebugException {
		if (!isEPLISource()) {
			return javaStackFrame.getVariables();
		}
		List list = getEPLIVariablesList();
		// A non-EPLI frame shows the raw java variables; an EPLI frame shows the cached proxy
		// list.
		return (IVariable[]) list.toArray(new IVariable[list.size()]);
	}

	public boolean hasVariables() throws DebugException {
		if (!isEPLISource()) {
			return javaStackFrame.hasVariables();
		}
		return getEPLIVariablesList().size() > 0;
	}

	public int getScopeNumber() {
		if (!isEPLISource()) {
			return -1;
		}

		if (isSuspended()) {
			try {
				if (!calculateLocationIfNecessary()) {
					return -1;
				}
			} catch (DebugException e) {
				return -1;
			}
			if (lastInfo == null) {
				return -1;
			}
			// Element 7 of the reverse mapping is the scope number; a DebugException is turned
			// into -1 because this method does not declare one.
			return lastInfo[7];
		} else
			return -1;
	}

	/**
	 * Find the line number this stack frame is associated with.
	 */
	public int getLineNumber() throws DebugException {
		if (!isEPLISource()) {
			return javaStackFrame.getLineNumber();
		}

		if (isSuspended()) {
			if (!calculateLocationIfNecessary()) {
				return -1;
			}
			if (lastInfo == null) {
				return -1;
			}
			// Unlike getLineNumber(String), this returns the start line of the mapped range
			// without stepping through it by the java line offset.
			return lastInfo[1];
		} else {
			return -1;
		}
	}

	/**
	 * Find beginning character number in the scan range for this stack frame.
	 */
	public int getCharStart() throws DebugException {
		if (!isEPLISource()) {
			return -1;
		}
		if (isSuspended()) {
			if (!calculateLocationIfNecessary()) {
				return -1;
			}
			// Only reached when calculateLocationIfNecessary returned true, which means lastInfo
			// is not null.
			return lastInfo[5];
		} else {
			return -1;
		}
	}

	/**
	 * Find ending character number in the scan range for this stack frame.
	 */
	public int getCharEnd() throws DebugException {
		int st = getCharStart();
		if (st < 0) {
			return -1;
		}
		// Safe to read lastInfo here because a start of zero or more means the mapping was just
		// found.
		int end = lastInfo[6];
		if (end < 0) {
			// A negative end gives a one-character range starting at the start position.
			end = st + 1;
		}
		return end;
	}

	public String getName() throws DebugException {
		return javaStackFrame.getName();
	}

	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		return javaStackFrame.getRegisterGroups();
	}

	public boolean hasRegisterGroups() throws DebugException {
		return javaStackFrame.hasRegisterGroups();
	}

	public String getModelIdentifier() {
		return EPLIPlugin.getUniqueIdentifier();
	}

	public IDebugTarget getDebugTarget() {
		return fDebugTarget;
	}

	public ILaunch getLaunch() {
		return javaStackFrame.getLaunch();
	}

	/**
	 * See if we can step into the current location of the underlying java layer.
	 * 
	 * @return true if we can step, otherwise false.
	 */
	public boolean canStepInto() {
		try {
			// Stepping into is only offered from the top frame; stepOver drops that condition and
			// steps to this frame instead.
			return exists() 
					&& isTopStackFrame() 
					&& !isObsolete()
					&& getEPLIThread().canStepInto();
		} catch (DebugException e) {
			EPLIPlugin.log(e);
			return false;
		}
	}

	/**
	 * See if we can step over the current location of the underlying java layer.
	 * 
	 * @return true if we can step, otherwise false.
	 */
	public boolean canStepOver() {
		try {
			return exists() 
					&& !isObsolete()
					&& getEPLIThread().canStepOver();
		} catch (DebugException e) {
			EPLIPlugin.log(e);
			return false;
		}
	}

	/**
	 * See if we can step return from the current location of the underlying java layer.
	 * 
	 * @return true if we can step, otherwise false.
	 */
	public boolean canStepReturn() {
		List  nextFrames;
		EPLIStackFrame nextFrame = null;

		boolean atBottomOrNextIsObsolete = false;
		try {
			// check existence
			if (!exists() || isObsolete()) {
				return false;
			}
			// check if at the bottom (end) of the stack frame
			nextFrames = ((EPLIThread) getEPLIThread()).computeStackFrames();
			if (nextFrames == null || nextFrames.isEmpty()) {
				return false;
			}

			// The last frame in the list is the bottom of the stack, and nothing below it can be
			// returned to.
			atBottomOrNextIsObsolete = equals(nextFrames.get(nextFrames.size() - 1));
			if (!atBottomOrNextIsObsolete) {
				int index = nextFrames.indexOf(this);
				// check the next stack frame
				if (index < nextFrames.size() - 1) {
					nextFrame = (EPLIStackFrame) nextFrames.get(index + 1);
					atBottomOrNextIsObsolete = nextFrame.isObsolete();
				}
			}

			return !atBottomOrNextIsObsolete && getEPLIThread().canStepReturn();

		} catch (DebugException e) {
			EPLIPlugin.log(e);
			return false;
		}
	}

	/**
	 * Check if we are about to step to some place.
	 */
	public boolean isStepping() {
		return javaStackFrame.isStepping();
	}

	/**
	 * Step into through the thread of this frame, if possible.
	 */
	public void stepInto() throws DebugException {

		if (!canStepInto()) {
			return;
		}
		epliThread.stepInto();
	}

	/**
	 * Step to the next available point over the underlying "java" jdt stack frame, if possible.
	 */
	public void stepOver() throws DebugException {

		if (!canStepOver()) {
			return;
		}
		// Below the top frame, stepping over means running until this frame is on top again.
		if (isTopStackFrame()) {
			getEPLIThread().stepOver();
		} 
		else {
			((EPLIThread) getEPLIThread()).stepToFrame(this);
		}
	}

	/**
	 * Step out of this frame; for a frame below the top, step to the next
	 * frame down the stack.
	 */
	public void stepReturn() throws DebugException {

		if (!canStepReturn()) {
			return;
		}
		if (isTopStackFrame()) {
			getEPLIThread().stepReturn();
		} 
		else {
			List frames = ((EPLIThread) getEPLIThread()).computeStackFrames();
			int stackIndex = frames.indexOf(this);
			// Steps to the frame just below this one, which is the caller this frame returns to.
			if (stackIndex >= 0 && stackIndex < frames.size() - 1) {
				EPLIStackFrame nextFrame = (EPLIStackFrame) frames.get(stackIndex + 1);
				((EPLIThread) getEPLIThread()).stepToFrame(nextFrame);
			}
		}
	}

	/* The following methods delegate to the "java" layer stack frame
	 * to supply information to the EPLI side: the user-level point of view.
	 */
	public boolean canResume() {
		return javaStackFrame.canResume();
	}

	public boolean canSuspend() {
		return javaStackFrame.canSuspend();
	}

	public boolean isSuspended() {
		return javaStackFrame.isSuspended();
	}

	/**
	 * Resume the underlying java stack frame on a separate thread, so the
	 * caller does not wait for it.
	 */
	public void resume() throws DebugException {
		// Resuming runs on its own thread so the caller is not blocked; a failure there can only
		// be logged, not thrown.
		Runnable eventPostedRunnable = 
			new Runnable() {
				public void run() {
					try {
						javaStackFrame.resume();
					} catch (DebugException e) {
						EPLIPlugin.log(e);
					}
				}
			};

			Thread thread = new Thread(eventPostedRunnable);
			thread.start();

	}

	public void suspend() throws DebugException {
		javaStackFrame.suspend();
	}

	/* The following methods delegate to the "java" layer stack frame
	 * to supply information to the EPLI side: the user-level point of view.
	 */
	public boolean canTerminate() {
		return javaStackFrame.canTerminate();
	}

	public boolean isTerminated() {
		return javaStackFrame.isTerminated();
	}

	public void terminate() throws DebugException {
		javaStackFrame.terminate();
	}

	public boolean isFinal() throws DebugException {
		return javaStackFrame.isFinal();
	}

	public boolean isPackagePrivate() throws DebugException {
		return javaStackFrame.isPackagePrivate();
	}

	public boolean isPrivate() throws DebugException {
		return javaStackFrame.isPrivate();
	}

	public boolean isProtected() throws DebugException {
		return javaStackFrame.isProtected();
	}

	public boolean isPublic() throws DebugException {
		return javaStackFrame.isPublic();
	}

	public boolean isStatic() throws DebugException {
		return javaStackFrame.isStatic();
	}

	public boolean isSynthetic() throws DebugException {
		return javaStackFrame.isSynthetic();
	}

	public boolean canStepWithFilters() {

		if (canStepInto()) {
			String[] filters = fDebugTarget.getStepFilters();
			// Filtered stepping is offered only when stepping into is possible and at least one
			// step filter is set.
			return filters != null && filters.length > 0;
		}
		return false;
	}

	public void stepWithFilters() throws DebugException {
		epliThread.stepWithFilters();
	}

	public boolean canDropToFrame() {
		return javaStackFrame.canDropToFrame();
	}

	public void dropToFrame() throws DebugException {
		if (!canDropToFrame()) {
			return;
		}
		
		// Runs on its own thread because it waits for step events in a loop, which would block the
		// caller.
		Runnable dtfRunnable = new Runnable() {
			public void run() {
				try {
					EPLIStackFrame newTop = ((EPLIThread) epliThread).calculateTopStackFrame();
					javaStackFrame.dropToFrame();
					// After dropping to the frame, keep stepping until the top frame is an EPLI
					// source line that maps back to EPLI source; the loop also stops when there is
					// no top frame.
					while (true) {
						fDebugTarget.waitForStepEnd(epliThread.getJavaThread());
						newTop = ((EPLIThread) epliThread).calculateTopStackFrame();
						if (newTop == null) {
							break;
						}
						if (!newTop.isEPLISource) {
							// Steps return on the new top frame's java stack frame.
							newTop.javaStackFrame.stepReturn();
						} else if (EPLISmapUtils.getReverseMappedLine(newTop.getJavaStackFrame()) != null) {
							break;
						} else {
							// An EPLI frame on a java line with no reverse mapping is stepped over
							// until a mapped line is reached.
							newTop.javaStackFrame.stepOver();
							fDebugTarget.waitForStepEnd((IJavaThread) newTop.getThread());
						}
					}
					// One content change event on the debug target after the loop lets views
					// refresh the new stack.
					DebugPlugin.getDefault().fireDebugEventSet(
							new DebugEvent[] { new DebugEvent(fDebugTarget, DebugEvent.CHANGE, DebugEvent.CONTENT) });
				} catch (DebugException e) {
					EPLIPlugin.log(e);
				}
			}
		};

		Thread thread = new Thread(dtfRunnable);
		thread.start();

	}

	public IJavaStackFrame getJavaStackFrame() {
		return javaStackFrame;
	}

	public IEPLIVariable getTopVariable() {
		IEPLIVariable rtn = null;
		List<IEPLIVariable> list = null;

		try {
			list = getEPLIVariablesList();
			if (list.isEmpty()) {
				return null;
			}
			rtn = list.get(0);
		} 
		catch (DebugException e) {
			// The failure is printed and null is returned, the same as when there are no
			// variables.
			e.printStackTrace();
			rtn = null;
		}

		return rtn;

	}

}

/*
 * Wraps a JDT Java stack frame so the Eclipse debugger can show it as a COBOL stack frame. Most
 * frame, modifier and run-control queries pass straight through to the wrapped frame. For COBOL
 * frames, variables, line numbers, character ranges and file ids are remapped through
 * CDIDebugModel's SMAP lookups. The mapped location is cached in lastInfo together with the Java
 * line it was computed for, and variable wrappers are cached in fVariables. Stepping decisions ask
 * the owning CDIThread, whose computed frame list is searched by equals, which compares the
 * wrapped Java frames.
 */
package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolThread;
import com.welbenex.ecd.debug.core.ICobolVariable;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaClassType;
import org.eclipse.jdt.debug.core.IJavaModifiers;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaReferenceType;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

public class CDIStackFrame extends PlatformObject implements ICobolStackFrame
{
	/**
	 * Prefix for debug trace messages, written only when CobolCore.debugMode is on.
	 */
	private final static String PGM = "CDIStackFrame";

	private CDIDebugTarget fDebugTarget;

	private ICobolThread cobolThread;
	private IJavaStackFrame javaStackFrame;
	private String sourcePathForSMAP;
	private boolean isCobolSource;

	/**
	 * Starts true so the first variable request builds the list. After a successful non-empty
	 * build it is cleared, and from then on only a forced call rebuilds.
	 */
	private boolean fRefreshVariables = true;
	/**
	 * Starts as the shared immutable empty list, so getTopVariable can only append once a real
	 * list has replaced it.
	 */
	private List<ICobolVariable> fVariables = Collections.emptyList();
	private boolean isException = false;
	/**
	 * Last reverse-mapped location: index 0 is the file id, 5 and 6 the character range, 9 the
	 * copy-replace indicator, and 1, 3 and 4 feed the line formula in getLineNumber.
	 */
	private int[] lastInfo;
	/**
	 * Java line that lastInfo was computed for. A different current line forces a new lookup.
	 */
	private int lastJavaLineNumber;

	public CDIStackFrame(CDIThread cobolThread, IJavaStackFrame frame)
	{
		this(cobolThread, frame, null, true);
	}

	public CDIStackFrame(CDIThread cobolThread, IJavaStackFrame frame, boolean isCobolSource)
	{
		this(cobolThread, frame, null, isCobolSource);
	}

	public CDIStackFrame(CDIThread cobolThread, IJavaStackFrame frame, String sourcePath)
	{
		this(cobolThread, frame, sourcePath, true);
	}

	/**
	 * The SMAP source path is set only for COBOL frames, and an explicit path takes precedence
	 * over one derived from the frame. For non-COBOL frames it stays null, so getCopyReplString
	 * returns null for them.
	 */
	public CDIStackFrame(CDIThread cobolThread, IJavaStackFrame frame, String sourcePath, boolean isCobolSource)
	{
		setDebugTarget((CDIDebugTarget) cobolThread.getDebugTarget());
		setCobolThread(cobolThread);
		setJavaStackFrame(frame);

		if (isCobolSource)
		{
			if (sourcePath != null)
			{
				sourcePathForSMAP = sourcePath;
			}
			else
			{
				sourcePathForSMAP = CDIDebugModel.getSMAPSourcePath(frame);
			}
		}
		this.isCobolSource = isCobolSource;
	}

	public boolean isCobolSource()
	{
		return isCobolSource;
	}

	public boolean isException()
	{
		return isException;
	}

	public void setException()
	{
		this.isException = true;
	}

	public String getSMAPSourcePath()
	{
		return sourcePathForSMAP;
	}

	public ICobolThread getCobolThread()
	{
		return cobolThread;
	}

	public CDIDebugTarget getCDIDebugTarget()
	{
		return fDebugTarget;
	}

	public void setCobolThread(ICobolThread cobolThread)
	{
		this.cobolThread = cobolThread;
	}

	public IJavaStackFrame getJavaStackFrame()
	{
		return javaStackFrame;
	}

	public void setJavaStackFrame(IJavaStackFrame javaStackFrame)
	{
		this.javaStackFrame = javaStackFrame;
	}

	public IJavaReferenceType getReferenceType() throws DebugException
	{
		return javaStackFrame.getReferenceType();
	}

	public boolean isVarArgs() throws DebugException
	{
		return javaStackFrame.isVarArgs();
	}

	public boolean canDropToFrame()
	{
		return javaStackFrame.canDropToFrame();
	}

	public void dropToFrame() throws DebugException
	{
		// Read before dropping, because dropping changes the frame list that canStepReturn
		// inspects. The flag passed to stepToMainUponSuspend is the negation of this value.
		final boolean canStepReturn = canStepReturn();
		javaStackFrame.dropToFrame();

		if (canStepReturn)
		{
			((CDIThread) cobolThread).stepToMainUponSuspend(false, false);
		}
		else
		{
			((CDIThread) cobolThread).stepToMainUponSuspend(true, false);
		}
	}

	public boolean supportsDropToFrame()
	{
		return javaStackFrame.canDropToFrame();
	}

	public boolean isConstructor() throws DebugException
	{
		return javaStackFrame.isConstructor();
	}

	public boolean isNative() throws DebugException
	{
		return javaStackFrame.isNative();
	}

	public boolean isStaticInitializer() throws DebugException
	{
		return javaStackFrame.isStaticInitializer();
	}

	public boolean isSynchronized() throws DebugException
	{
		return javaStackFrame.isSynchronized();
	}

	public boolean isOutOfSynch() throws DebugException
	{
		return javaStackFrame.isOutOfSynch();
	}

	public boolean isObsolete() throws DebugException
	{
		return javaStackFrame.isObsolete();
	}

	public String getDeclaringTypeName() throws DebugException
	{
		return javaStackFrame.getDeclaringTypeName();
	}

	/**
	 * Returns the exception message in place of the name when the lookup fails, so callers never
	 * see a DebugException.
	 */
	public String getProgName()
	{
		try
		{
			return javaStackFrame.getDeclaringTypeName();
		}
		catch (DebugException de)
		{
			return de.getMessage();
		}
	}

	/**
	 * Joins the target's hash code, the declaring type name cut at its first "_Prc_", and the
	 * unique id of the frame's receiver, separated by colons. For example, type "PAYROLL_Prc_MAIN"
	 * contributes "PAYROLL", and a name without "_Prc_" is kept whole.
	 */
	public String getUniqueProgID()
	{
		try
		{
			String dtName = getDebugTarget().hashCode() + ":" +
					javaStackFrame.getDeclaringTypeName().split("_Prc_")[0] +
					":" + getThis().getUniqueId();
			return dtName;
		}
		catch (DebugException de)
		{
			return de.getMessage();
		}
	}

	public String getReceivingTypeName() throws DebugException
	{
		return javaStackFrame.getReceivingTypeName();
	}

	public String getSignature() throws DebugException
	{
		return javaStackFrame.getSignature();
	}

	public List<String> getArgumentTypeNames() throws DebugException
	{
		return javaStackFrame.getArgumentTypeNames();
	}

	public String getMethodName() throws DebugException
	{
		return javaStackFrame.getMethodName();
	}

	public IJavaVariable findVariable(String varName) throws DebugException
	{
		return javaStackFrame.findVariable(varName);
	}

	public String getSourceName() throws DebugException
	{
		return javaStackFrame.getSourceName();
	}

	public IJavaVariable[] getLocalVariables() throws DebugException
	{
		return javaStackFrame.getLocalVariables();
	}

	public IJavaObject getThis() throws DebugException
	{
		return javaStackFrame.getThis();
	}

	public IJavaClassType getDeclaringType() throws DebugException
	{
		return javaStackFrame.getDeclaringType();
	}

	public boolean wereLocalsAvailable()
	{
		return javaStackFrame.wereLocalsAvailable();
	}

	/**
	 * Returns the underlying Java thread from the COBOL thread, not the COBOL thread itself.
	 */
	public IThread getThread()
	{
		return cobolThread.getJavaThread();
	}

	private List<ICobolVariable> getCobolVariablesList() throws DebugException
	{
		return getCobolVariablesList(false);
	}

	/**
	 * Synchronized so that concurrent callers do not rebuild the cache at the same time. When the
	 * Java frame has no variables, the empty list is returned and the refresh flag is left set, so
	 * the next call asks again. Otherwise, existing wrappers whose Java variable is equal are
	 * reused, so the same wrapper objects survive a rebuild. Variables for which
	 * createCobolVariable returns null are dropped.
	 */
	private synchronized List<ICobolVariable> getCobolVariablesList(boolean force) throws DebugException
	{
		if (!fRefreshVariables && !force)
			return fVariables;
		IVariable[] variables = javaStackFrame.getVariables();
		if (variables == null || variables.length == 0)
		{
			fVariables = Collections.emptyList();
			return fVariables;
		}

		List<ICobolVariable> newVariables = new ArrayList<ICobolVariable>();

		IVariable javaVariable;
		ICobolVariable cobolVar;
		int count = (variables == null ? 0 : variables.length);
		for (int i = 0; i < count; i++)
		{
			javaVariable = variables[i];

			// updating variables in case of incremental update
			cobolVar = findCobolVariable((IJavaVariable) javaVariable, fVariables);
			if (cobolVar == null)
			{
				cobolVar = CDIVariable.createCobolVariable(this, (IJavaVariable) javaVariable);
			}
			if (cobolVar != null)
			{
				newVariables.add(cobolVar);
			}
		}
		fVariables = newVariables;
		fRefreshVariables = false;
		return fVariables;
	}

	/**
	 * Linear search that matches by equals on each wrapper's Java variable. A null list yields
	 * null.
	 */
	private ICobolVariable findCobolVariable(IVariable variable, List<ICobolVariable> variables)
	{
		if (variables == null)
		{
			return null;
		}
		final int size = variables.size();
		ICobolVariable cobolVariable;
		for (int i = 0; i < size; i++)
		{
			cobolVariable = variables.get(i);
			if (cobolVariable.getJavaVariable().equals(variable))
			{
				return cobolVariable;
			}
		}
		return null;
	}

	/**
	 * Non-COBOL frames expose the raw Java variables, while COBOL frames expose the cached
	 * wrappers.
	 */
	public IVariable[] getVariables() throws DebugException
	{
		if (!isCobolSource())
		{
			return javaStackFrame.getVariables();
		}

		List<ICobolVariable> cobolVariables = getCobolVariablesList();
		return cobolVariables.toArray(new IVariable[cobolVariables.size()]);
	}

	public boolean hasVariables() throws DebugException
	{
		if (!isCobolSource())
		{
			return javaStackFrame.hasVariables();
		}
		List<ICobolVariable> cobolVariables = getCobolVariablesList();
		return cobolVariables.size() > 0;
	}

	// return true if the position of the stack frame can be
	// and was successfully determined. Returns false otherwise.
	private boolean calculateLocationIfNecessary() throws DebugException
	{
		// quick check
		if (!javaStackFrame.isSuspended())
		{
			// While the frame is running, no lookup is attempted, and the answer is simply whether
			// a location was cached earlier.
			return lastInfo != null;
		}

		try
		{
			final int lineNumber = javaStackFrame.getLineNumber();

			// In exception mode, the lookup runs on every call using the target's exception line
			// instead of the frame's current line, and that line is stored as the cache key.
			if (isException)
			{
				final int[] info =
						CDIDebugModel.getReverseMappedExceptionLine(javaStackFrame, sourcePathForSMAP,
								fDebugTarget.getJavaExceptionLineNum());
				lastInfo = info;
				lastJavaLineNumber = fDebugTarget.getJavaExceptionLineNum();
				return lastInfo != null;
			}

			// Looks up again only when nothing is cached or the frame has moved to another Java
			// line; otherwise the cached location stands.
			if (lastInfo == null || lastJavaLineNumber != lineNumber)
			{
				final int[] info = CDIDebugModel.getReverseMappedLine(javaStackFrame, sourcePathForSMAP);
				lastInfo = info;
				lastJavaLineNumber = lineNumber;
				if (lastInfo != null)
					return true;
				else
					return false;
			}
			else
				return true;
		}
		catch (DebugException de)
		{
			// Lookup failures are logged and reported as an unknown location rather than thrown.
			CDIDebugPlugin.log(de);
			return false;
		}
	}

	public int getLineNumber() throws DebugException
	{
		if (!isCobolSource())
		{
			return javaStackFrame.getLineNumber();
		}

		if (!isSuspended())
			return -1;
		final boolean continueCalculation = calculateLocationIfNecessary();
		if (!continueCalculation)
			return -1;
		if (lastInfo == null)
			return -1;

		return lastInfo[1] + ((lastJavaLineNumber - lastInfo[3]) / lastInfo[4]);
	}

	/**
	 * Returns 0 for non-COBOL frames, but -1 when the frame is running or the location cannot be
	 * mapped.
	 */
	public int getCopyReplInd()
	{
		if (!isCobolSource())
		{
			return 0;
		}
		if (!isSuspended())
			return -1;
		boolean continueCalculation;
		try
		{
			continueCalculation = calculateLocationIfNecessary();
		}
		catch (DebugException e)
		{
			return -1;
		}
		if (!continueCalculation)
			return -1;
		return lastInfo[9];
	}

	public String getCopyReplString()
	{
		if (!isSuspended() || sourcePathForSMAP == null)
			return null;

		String path = sourcePathForSMAP;
		final int promPrcIndex = path.indexOf("_Prc_");

		if (promPrcIndex != -1)
		{
			path = path.replaceFirst("_Prc_.*", ".java.smap");
		}

		// The copy-replace info is looked up with the SMAP path and the indicator from
		// getCopyReplInd.
		return CDIDebugModel.getCopyReplaceInfo(javaStackFrame, sourcePathForSMAP, getCopyReplInd());
	}

	/**
	 * Returns -1 for non-COBOL, running or unmapped frames, which getCharEnd treats as "no range".
	 */
	public int getCharStart() throws DebugException
	{
		if (!isCobolSource())
		{
			return -1;
		}

		if (!isSuspended())
			return -1;

		final boolean continueCalculation = calculateLocationIfNecessary();
		if (!continueCalculation)
		{
			return -1;
		}

		return lastInfo[5];
	}

	public int getCharEnd() throws DebugException
	{
		final int charStart = getCharStart();
		if (charStart >= 0)
		{
			// A negative end means only a start is known, so a one-character range is returned;
			// for example, a start of 120 gives an end of 121.
			if (lastInfo[6] < 0)
			{
				return charStart + 1;
			}
			else
			{
				return lastInfo[6];
			}
		}
		return -1;
	}

	public int getFileId() throws DebugException
	{
		if (!isCobolSource())
		{
			return -1;
		}

		if (!isSuspended())
			return -1;

		final boolean continueCalculation = calculateLocationIfNecessary();
		if (!continueCalculation)
			return -1;
		if (lastInfo == null)
			return -1;

		return lastInfo[0];
	}

	public String getName() throws DebugException
	{
		return javaStackFrame.getName();
	}

	public IRegisterGroup[] getRegisterGroups() throws DebugException
	{
		return javaStackFrame.getRegisterGroups();
	}

	public boolean hasRegisterGroups() throws DebugException
	{
		return javaStackFrame.hasRegisterGroups();
	}

	public boolean isPublic() throws DebugException
	{
		return javaStackFrame.isPublic();
	}

	public boolean isPrivate() throws DebugException
	{
		return javaStackFrame.isPrivate();
	}

	public boolean isProtected() throws DebugException
	{
		return javaStackFrame.isProtected();
	}

	public boolean isPackagePrivate() throws DebugException
	{
		return javaStackFrame.isPackagePrivate();
	}

	public boolean isFinal() throws DebugException
	{
		return javaStackFrame.isFinal();
	}

	public boolean isStatic() throws DebugException
	{
		return javaStackFrame.isStatic();
	}

	public boolean isSynthetic() throws DebugException
	{
		return javaStackFrame.isSynthetic();
	}

	public String getModelIdentifier()
	{
		return CDIDebugModel.getPluginIdentifier();
	}

	public IDebugTarget getDebugTarget()
	{
		return fDebugTarget;
	}

	private void setDebugTarget(CDIDebugTarget target)
	{
		fDebugTarget = target;
	}

	public ILaunch getLaunch()
	{
		return javaStackFrame.getLaunch();
	}

	/**
	 * Unlike step over, step into also requires this frame to be the top frame.
	 */
	public boolean canStepInto()
	{
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".canStepInto(): start. ");
		// The frame must exist, be the top frame and not be obsolete
		boolean canStepInto = true;
		try
		{
			// Any DebugException while checking makes the step unavailable and is logged.
			canStepInto = exists() && isTopStackFrame() && !isObsolete() && getCobolThread().canStepInto();
		}
		catch (DebugException e)
		{
			CDIDebugPlugin.log(e);
			canStepInto = false;
		}
		return canStepInto;
	}

	public boolean canStepOver()
	{
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".canStepOver(): start. ");
		boolean canStepOver = true;
		try
		{
			// The frame must exist and not be obsolete
			canStepOver = exists() && !isObsolete() && getCobolThread().canStepOver();
		}
		catch (DebugException e)
		{
			CDIDebugPlugin.log(e);
			canStepOver = false;
		}
		return canStepOver;
	}

	public boolean canStepReturn()
	{
		try
		{
			// The frame must exist, must have a caller, and the caller
			// must not be obsolete
			final boolean exists = exists() && !isObsolete();
			if (!exists)
			{
				return false;
			}
			// The frame list is recomputed from the thread on every call, so the result reflects
			// the current stack.
			List<CDIStackFrame> stackFrames = ((CDIThread) getCobolThread()).computeStackFrames();

			if (stackFrames == null || stackFrames.isEmpty())
			{
				return false;
			}

			// This frame counts as "top" here when it equals the last element of the computed
			// list.
			final boolean isTopFrame = equals(stackFrames.get(stackFrames.size() - 1));
			boolean isInExceptionMode = false;

			if (!isTopFrame)
			{
				// If the frame after this one in the list is obsolete, step return is refused.
				final int myIndex = stackFrames.indexOf(this);
				if (myIndex < stackFrames.size() - 1)
				{
					final CDIStackFrame nextFrame = stackFrames.get(myIndex + 1);
					isInExceptionMode = nextFrame.isObsolete();
				}
			}

			return !isTopFrame && !isInExceptionMode && getCobolThread().canStepReturn();
		}
		catch (DebugException e)
		{
			CDIDebugPlugin.log(e);
			return false;
		}
	}

	public boolean isStepping()
	{
		return javaStackFrame.isStepping();
	}

	public void stepInto() throws DebugException
	{
		if (!canStepInto())
		{
			return;
		}
		getCobolThread().stepInto();
	}

	public void stepOver() throws DebugException
	{
		if (!canStepOver())
		{
			return;
		}

		// Stepping over from a lower frame runs until control is back in this frame.
		if (isTopStackFrame())
		{
			getCobolThread().stepOver();
		}
		else
		{
			((CDIThread) getCobolThread()).stepToFrame(this);
		}
	}

	public void stepReturn() throws DebugException
	{
		if (!canStepReturn())
		{
			return;
		}

		if (isTopStackFrame())
		{
			getCobolThread().stepReturn();
		}
		else
		{
			// From a lower frame, step return runs to the next frame after this one in the
			// computed list. Nothing happens if this frame is not found or is the last element.
			List<CDIStackFrame> stackFrames = ((CDIThread) getCobolThread()).computeStackFrames();

			final int myIndex = stackFrames.indexOf(this);
			if (myIndex >= 0 && myIndex < stackFrames.size() - 1)
			{
				final CDIStackFrame callerFrame = stackFrames.get(myIndex + 1);
				((CDIThread) getCobolThread()).stepToFrame(callerFrame);
			}
		}
	}

	public boolean canResume()
	{
		return javaStackFrame.canResume();
	}

	public boolean canSuspend()
	{
		return javaStackFrame.canSuspend();
	}

	public boolean isSuspended()
	{
		return javaStackFrame.isSuspended();
	}

	/**
	 * The thread's data watchpoint state is reset before the wrapped frame resumes.
	 */
	public void resume() throws DebugException
	{
		((CDIThread) cobolThread).resetDataWatchpoint();
		javaStackFrame.resume();
	}

	public void suspend() throws DebugException
	{
		javaStackFrame.suspend();
	}

	public boolean canTerminate()
	{
		return javaStackFrame.canTerminate();
	}

	public boolean isTerminated()
	{
		return javaStackFrame.isTerminated();
	}

	public void terminate() throws DebugException
	{
		javaStackFrame.terminate();
	}

	/**
	 * Returns this wrapper for the COBOL, Java-frame, modifier and debug-element adapter types,
	 * and defers to the platform for any other type.
	 */
	public Object getAdapter(Class adapter)
	{
		if (adapter == ICobolStackFrame.class || adapter == IJavaStackFrame.class
				|| adapter == IJavaModifiers.class || adapter == IDebugElement.class)
		{
			return this;
		}
		return super.getAdapter(adapter);
	}

	/**
	 * Returns whether this stack frame is still among the thread's stack frames.
	 */
	protected boolean exists() throws DebugException
	{
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".exists(): start. ");
		// Relies on equals, so a fresh wrapper around the same Java frame still counts as present.
		return ((CDIThread) getCobolThread()).computeStackFrames().indexOf(this) != -1;
	}

	/**
	 * Returns whether this stack frame is the top stack frame.
	 *
	 */
	protected boolean isTopStackFrame() throws DebugException
	{
		final IStackFrame top = getCobolThread().getTopStackFrame();
		return top != null && top.equals(this);
	}

	/**
	 * Two wrappers are equal when they wrap equal Java frames, whatever their thread or source
	 * settings. exists, canStepReturn and stepReturn find frames through indexOf, which depends on
	 * this.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof CDIStackFrame)
		{
			final CDIStackFrame otherFrame = (CDIStackFrame) obj;
			if (javaStackFrame.equals(otherFrame.getJavaStackFrame()))
				return true;
			else
				return false;
		}
		else
			return super.equals(obj);
	}

	public boolean canStepWithFilters()
	{
		if (canStepInto())
		{
			// check if the list of filters is not empty
			final String[] activeFilters = fDebugTarget.getStepFilters();
			// Filtered stepping needs step into to be possible and at least one active filter; a
			// null or empty filter array yields false.
			return activeFilters != null && activeFilters.length > 0;
		}
		return false;
	}

	public void stepWithFilters() throws DebugException
	{
		getCobolThread().stepWithFilters();
	}

	public String getSourcePath(String stratum) throws DebugException
	{
		return javaStackFrame.getSourcePath(stratum);
	}

	public String getSourcePath() throws DebugException
	{
		return javaStackFrame.getSourcePath();
	}

	public int getLineNumber(String stratum) throws DebugException
	{
		return javaStackFrame.getLineNumber(stratum);
	}

	public String getSourceName(String stratum) throws DebugException
	{
		return javaStackFrame.getSourceName(stratum);
	}

	public boolean canForceReturn()
	{
		return javaStackFrame.canForceReturn();
	}

	public void forceReturn(IJavaValue value) throws DebugException
	{
		javaStackFrame.forceReturn(value);
	}

	/**
	 * Normally returns the first cached variable. When its reference type name ends with "$Prc",
	 * the children of its value are scanned from last to first for one named "this$0", ignoring
	 * case. That child is returned as a wrapper, reusing a cached one or creating one and
	 * appending it to the cache. On a DebugException, the stack trace is printed and null is
	 * returned.
	 */
	public ICobolVariable getTopVariable()
	{
		ICobolVariable topVariable = null;
		IVariable[] topVariables = null;
		IJavaVariable javaVariable = null;
		ICobolVariable cobolVar = null;
		try
		{
			List<ICobolVariable> variables = getCobolVariablesList();
			if (variables.isEmpty())
			{
				return null;
			}
			topVariable = variables.get(0);
			String methodClassName = topVariable.getReferenceTypeName();
			if (methodClassName.endsWith("$Prc"))
			{
				IValue value = topVariable.getJavaVariable().getValue();
				topVariables = value.getVariables();
				for (int i = topVariables.length - 1; i >= 0; i--)
				{
					if (topVariables[i].getName().equalsIgnoreCase("this$0"))
					{
						javaVariable = (IJavaVariable) topVariables[i];
						cobolVar = findCobolVariable(javaVariable, fVariables);
						if (cobolVar == null)
						{
							cobolVar = new CDIVariable(this, javaVariable);
							fVariables.add(cobolVar);
						}
						return cobolVar;
					}
				}
			}
		}
		catch (DebugException e)
		{
			e.printStackTrace();
			return null;
		}
		return topVariable;
	}
}

/*
 * Supplies the debugger's labels, icons, editor inputs and value details for EPLI debug elements
 * and for both EPLI and plain Java breakpoints. getImage and getText sort each element by its type
 * and pass it to helpers. Those helpers build adornment flags and look the finished image up in a
 * plugin-wide registry, which is fetched lazily. Stack frame labels are put together piece by
 * piece from frame data and localized resource strings keyed by PREFIX. computeDetail first finds
 * a suspended thread in the value's own debug target through getEvaluationThread, and only then
 * hands the value to the detail formatter manager.
 */
package com.welbenex.epli.debug.core;

import com.welbenex.epli.debug.breakpoints.EPLILineBreakpoint;
import com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint;
import com.welbenex.epli.debug.breakpoints.IEPLILineBreakpoint;
import com.welbenex.epli.debug.smap.EPLISmapUtils;
import com.welbenex.epli.ui.EPLIPlugin;
import com.sun.jdi.VMDisconnectedException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class EPLIModelPresentation extends LabelProvider implements IDebugModelPresentation
{
	/**
	 * Every resource string key is built as PREFIX plus a suffix, such as PREFIX + ".line".
	 */
	static String PREFIX = "EPLIModelPresentation";

	/**
	 * Attributes passed in through setAttribute; null values are never stored here.
	 */
	protected HashMap<String, Object> fAttributes = new HashMap<>(3);
	protected ImageDescriptorRegistry fDebugImageRegistry;

	/**
	 * Returns the part of the given name after the last dot.
	 *
	 * @param qualifiedName
	 *            Name
	 * @return String
	 */
	protected String getNonQualifiedName(String qualifiedName)
	{
		// Example: "a.b.Sub" gives "Sub". A name with no dot comes back unchanged, and "a.b."
		// gives an empty string.
		int index = qualifiedName.lastIndexOf('.');
		if (index >= 0)
		{
			return qualifiedName.substring(index + 1);
		}
		return qualifiedName;
	}

	@Override
	public Image getImage(Object element)
	{
		try
		{
			// Java variables get no image. IEPLIBreakpoint is tested before IJavaBreakpoint, so a
			// breakpoint that implements both gets the EPLI flags, including the trigger flags.
			if (element instanceof IJavaVariable)
			{
				return null;
			}
			else if (element instanceof IMarker)
			{
				// If the marker has no registered breakpoint, the result is null and the method
				// returns null.
				IBreakpoint breakpoint = getBreakpoint((IMarker) element);
				if (breakpoint != null)
				{
					if (breakpoint instanceof IEPLIBreakpoint)
					{
						return getBreakpointImage((IEPLIBreakpoint) breakpoint);
					}
					else if (breakpoint instanceof IJavaBreakpoint)
					{
						return getBreakpointImage((IJavaBreakpoint) breakpoint);
					}
				}
			}
			else if (element instanceof IEPLIBreakpoint)
			{
				return getBreakpointImage((IEPLIBreakpoint) element);
			}
			else if (element instanceof IJavaBreakpoint)
			{
				return getBreakpointImage((IJavaBreakpoint) element);
			}
			else if (element instanceof IEPLIStackFrame || element instanceof IEPLIThread || element instanceof IEPLIDebugTarget)
			{
				return getDebugElementImage(element);
			}
		}
		catch (CoreException e)
		{
			// Failures caused by a disconnected VM are not logged. Every failure still ends in a
			// null image.
			if (!(e.getStatus().getException() instanceof com.sun.jdi.VMDisconnectedException))
			{
				EPLIPlugin.log(e);
			}
		}
		return null;
	}

	private Image getDebugElementImage(Object element)
	{
		ImageDescriptor descriptor = null;
		if (element instanceof IEPLIThread)
		{
			IEPLIThread javaThread = (IEPLIThread) element;
			// A thread that is suspended but running an evaluation fails this test. It then gets
			// the running icon, unless it is terminated.
			if (javaThread.isSuspended() && !javaThread.isPerformingEvaluation())
			{
				descriptor = DebugUITools.getImageDescriptor(IDebugUIConstants.IMG_OBJS_THREAD_SUSPENDED);
			}
			else if (javaThread.isTerminated())
			{
				descriptor = DebugUITools.getImageDescriptor(IDebugUIConstants.IMG_OBJS_THREAD_TERMINATED);
			}
			else
			{
				descriptor = DebugUITools.getImageDescriptor(IDebugUIConstants.IMG_OBJS_THREAD_RUNNING);
			}
		}
		else
		{
			descriptor = DebugUITools.getDefaultImageDescriptor(element);
		}

		if (descriptor == null)
		{
			return null;
		}
		// The base descriptor and the flags from computeCDIAdornmentFlags are combined into one
		// EPLIImageDescriptor. The registry then turns that into an Image.
		int flags = computeCDIAdornmentFlags(element);
		EPLIImageDescriptor imgDesc = new EPLIImageDescriptor(descriptor, flags);
		return getDebugImageRegistry().get(imgDesc);
	}

	/**
	 * Compute the adornments for CDI elements: 1 when out of synch, 2 when possibly out of synch
	 * @param element CDI element
	 * @return image adornments flags
	 */
	private int computeCDIAdornmentFlags(Object element)
	{
		try
		{
			// Stack frames only ever get 0 or 1, because only threads and debug targets are asked
			// mayBeOutOfSynch. A DebugException is logged and yields 0.
			if (element instanceof IEPLIStackFrame && ((IEPLIStackFrame) element).isOutOfSynch())
			{
				return 1;
			}
			if (element instanceof IEPLIThread)
			{
				if (((IEPLIThread) element).isOutOfSynch())
				{
					return 1;
				}
				else if (((IEPLIThread) element).mayBeOutOfSynch())
				{
					return 2;
				}
			}
			if ((element instanceof IEPLIDebugTarget))
			{
				if (((IEPLIDebugTarget) element).isOutOfSynch())
				{
					return 1;
				}
				else if (((IEPLIDebugTarget) element).mayBeOutOfSynch())
				{
					return 2;
				}
			}
		}
		catch (DebugException e)
		{
			EPLIPlugin.log(e);
		}
		return 0;
	}

	/*
	 * Returns the image associated with this breakpoint
	 */
	private Image getBreakpointImage(IJavaBreakpoint breakpoint) throws CoreException
	{
		return getJavaBreakpointImage(breakpoint);
	}

	/*
	 * Returns the image associated with this Java breakpoint
	 */
	private Image getJavaBreakpointImage(IJavaBreakpoint breakpoint) throws CoreException
	{
		// Flags are computed before the enabled or disabled base icon is chosen. Example: an
		// enabled, installed, conditional line breakpoint gives 0x20|0x04|0x40 = 0x64 on the
		// enabled icon.
		int flags = computeBreakpointAdornmentFlags(breakpoint);
		ImageDescriptor descriptor = null;
		EPLIImageDescriptor imageDescriptor;
		if (breakpoint.isEnabled())
		{
			descriptor = DebugUITools.getImageDescriptor(IDebugUIConstants.IMG_OBJS_BREAKPOINT);
			imageDescriptor = new EPLIImageDescriptor(descriptor, flags);
		}
		else
		{
			descriptor = DebugUITools.getImageDescriptor(IDebugUIConstants.IMG_OBJS_BREAKPOINT_DISABLED);
			imageDescriptor = new EPLIImageDescriptor(descriptor, flags);
		}
		return getDebugImageRegistry().get(imageDescriptor);
	}

	/*
	 * Return the adornment flags for the given Java breakpoint
	 * (0x20 enabled, 0x04 installed, 0x40 conditional)
	 */
	private int computeBreakpointAdornmentFlags(IJavaBreakpoint breakpoint)
	{
		// If a call throws partway, the exception is logged and the bits set so far are still
		// returned.
		int flags = 0;
		try
		{
			if (breakpoint.isEnabled())
			{
				flags |= 0x20;
			}
			if (breakpoint.isInstalled())
			{
				flags |= 4;
			}
			if (breakpoint instanceof IJavaLineBreakpoint)
			{
				IJavaLineBreakpoint cLineBreakpoint = (IJavaLineBreakpoint) breakpoint;
				if (cLineBreakpoint.isConditionEnabled())
				{
					flags |= 0x40;
				}
			}
		}
		catch (CoreException e)
		{
			EPLIPlugin.log(e);
		}
		return flags;
	}

	/*
	 * Returns the image associated with this EPLI breakpoint
	 */
	private Image getBreakpointImage(IEPLIBreakpoint breakpoint) throws CoreException
	{
		return getEPLIBreakpointImage(breakpoint);
	}

	/*
	 * Returns the image associated with this EPLI breakpoint
	 */
	private Image getEPLIBreakpointImage(IEPLIBreakpoint breakpoint) throws CoreException
	{
		int flags = computeBreakpointAdornmentFlags(breakpoint);

		ImageDescriptor descriptor = null;
		EPLIImageDescriptor imageDescriptor = null;
		if (breakpoint.isEnabled())
		{
			descriptor = DebugUITools.getImageDescriptor(IDebugUIConstants.IMG_OBJS_BREAKPOINT);
			imageDescriptor = new EPLIImageDescriptor(descriptor, flags);
		}
		else
		{
			descriptor = DebugUITools.getImageDescriptor(IDebugUIConstants.IMG_OBJS_BREAKPOINT_DISABLED);
			imageDescriptor = new EPLIImageDescriptor(descriptor, flags);
		}
		return getDebugImageRegistry().get(imageDescriptor);
	}

	/*
	 * Return the adornment flags for the given EPLI breakpoint
	 * (0x20 enabled, 0x04 installed, 0x10000 trigger point, 0x20000 triggered, 0x40 conditional)
	 */
	private int computeBreakpointAdornmentFlags(IEPLIBreakpoint breakpoint)
	{
		int flags = 0;
		try
		{
			if (breakpoint.isEnabled())
			{
				flags |= 0x20;
			}
			if (breakpoint.isInstalled())
			{
				flags |= 4;
			}
			// The trigger-point bit and the triggered bit exclude each other. A breakpoint that is
			// not itself a trigger point gets 0x20000 only while the breakpoint manager has active
			// trigger points.
			if (breakpoint.isTriggerPoint())
			{
				flags |= 0x10000;
			}
			else if (DebugPlugin.getDefault().getBreakpointManager().hasActiveTriggerPoints())
			{
				flags |= 0x20000;
			}
			// Only EPLI line breakpoints carry a condition. Other EPLI breakpoints never get 0x40.
			if (breakpoint instanceof IEPLILineBreakpoint)
			{
				IEPLILineBreakpoint cLineBreakpoint = (IEPLILineBreakpoint) breakpoint;
				if (cLineBreakpoint.isConditionEnabled())
				{
					flags |= 0x40;
				}
			}
		}
		catch (CoreException e)
		{
			EPLIPlugin.log(e);
		}
		return flags;
	}

	protected ImageDescriptorRegistry getDebugImageRegistry()
	{
		// The registry is fetched from the plugin on first use and reused afterwards.
		if (fDebugImageRegistry == null)
		{
			fDebugImageRegistry = EPLIPlugin.getImageDescriptorRegistry();
		}
		return fDebugImageRegistry;
	}

	/**
	 * Returns the text of the given stack frame.
	 *
	 * @param stackFrame
	 *            The stack frame for which the text is required
	 * @exception DebugException
	 *                if the frame information cannot be retrieved
	 * @return text
	 */
	protected String getStackFrameText(IStackFrame stackFrame) throws DebugException
	{
		// Frames that do not adapt to IEPLIStackFrame get an empty label.
		IEPLIStackFrame frame = stackFrame.getAdapter(IEPLIStackFrame.class);
		if (frame != null)
		{
			StringBuffer label = new StringBuffer();

			String declaringTypeName = frame.getDeclaringTypeName();
			if (frame.isObsolete())
			{
				label.append(EPLIPlugin.getResourceString(PREFIX + ".obsoletemethod")); //$NON-NLS-1$
				label.append(declaringTypeName);
				label.append('>');
				return label.toString();
			}

			// A line number of -1 returns the thread name plus a notice. So the not-available
			// branch further down is reached only for other negative line numbers.
			if (frame.getLineNumber() == -1)
			{
				return stackFrame.getThread().getName() + EPLIPlugin.getResourceString(PREFIX + ".lineinfonotavail"); //$NON-NLS-1$
			}

			String receivingTypeName;
			try
			{
				receivingTypeName = frame.getReceivingTypeName();
			}
			catch (DebugException e)
			{
				// receiving type name is inaccessible
				return ""; //$NON-NLS-1$
			}

			label.append(getNonQualifiedName(receivingTypeName));
			// Example: receiving type "a.Sub" with declaring type "a.Base" gives "Sub(Base)". When
			// the two match, only "Sub" is written.
			if (!declaringTypeName.equals(receivingTypeName))
			{
				label.append('('); // inherited method
				label.append(getNonQualifiedName(declaringTypeName));
				label.append(')');
			}

			boolean epliSource = frame.isEPLISource();
			// EPLI frames separate type and method with ": " and leave out the empty "()".
			// Example: an EPLI frame with no arguments gives "Sub: run", while a Java frame gives
			// "Sub.run()".
			if (epliSource)
			{
				label.append(": "); //$NON-NLS-1$
			}
			else
			{
				label.append('.');
			}

			label.append(frame.getMethodName());
			List<String> args = frame.getArgumentTypeNames();
			if (args.isEmpty())
			{
				if (!epliSource)
				{
					label.append("()");//$NON-NLS-1$
				}
			}
			else
			{
				// Argument types are shortened and separated by commas. Example:
				// ["java.lang.String", "int"] gives "(String, int)".
				label.append('(');
				Iterator<String> iterator = args.iterator();
				while (iterator.hasNext())
				{
					label.append(getNonQualifiedName(iterator.next()));
					if (iterator.hasNext())
					{
						label.append(", ");//$NON-NLS-1$
					}
				}
				label.append(')');
			}

			int lineNumber = frame.getLineNumber();
			label.append(' ');
			label.append(EPLIPlugin.getResourceString(PREFIX + ".line")); //$NON-NLS-1$
			label.append(' ');
			if (lineNumber >= 0)
			{
				label.append(lineNumber);
			}
			else
			{
				label.append(EPLIPlugin.getResourceString(PREFIX + ".not_available")); //$NON-NLS-1$
				if (frame.isNative())
				{
					label.append(' ');
					label.append(EPLIPlugin.getResourceString(PREFIX + ".native_method")); //$NON-NLS-1$
				}
			}

			if (!frame.wereLocalsAvailable())
			{
				label.append(' ');
				label.append(EPLIPlugin.getResourceString(PREFIX + ".local_variables_unavailable"));
			}

			try {
				// A file id of 0 means no mapped source resource is looked up. When the smap
				// utility finds the resource, its name is appended in brackets.
				if (epliSource && frame.getFileId() != 0)
				{
					IResource resource = EPLISmapUtils.getSourceResource(frame);
					if (resource != null)
					{
						label.append("  [" + resource.getName() + "]");
					}
				}
			} catch (DebugException e) {
				// On failure the label is returned without the resource suffix.
				e.printStackTrace();
			}

			return label.toString();
		}
		return "";
	}

	/**
	 * Returns the debug breakpoint for the given marker.
	 *
	 * @param marker
	 *            Marker for which a debug breakpoint is needed
	 * @return IBreakpoint
	 */
	private IBreakpoint getBreakpoint(IMarker marker)
	{
		return DebugPlugin.getDefault().getBreakpointManager().getBreakpoint(marker);
	}

	@Override
	public String getText(Object element)
	{
		try
		{
			if (element instanceof IStackFrame)
			{
				// The out-of-synch suffix is added only here, after the frame text is built, so
				// getStackFrameText itself never shows it.
				StringBuffer stackFrameText = new StringBuffer(getStackFrameText((IStackFrame) element));
				if (element instanceof IEPLIStackFrame && ((IEPLIStackFrame) element).isOutOfSynch())
				{
					stackFrameText.append(EPLIPlugin.getResourceString(PREFIX + "._(out_of_synch)_1"));

				}
				return stackFrameText.toString();
			}
			if (element instanceof EPLILineBreakpoint)
			{
				return getLineBreakpointText((EPLILineBreakpoint) element);
			}
			// Anything other than a stack frame or an EPLI line breakpoint is labelled with its
			// simple class name.
			return element.getClass().getSimpleName();
		}
		catch (CoreException e)
		{
			if (!(e.getStatus().getException() instanceof com.sun.jdi.VMDisconnectedException))
			{
				EPLIPlugin.log(e);
			}
		}
		// Reached only after a CoreException. The not-responding text is returned whether or not
		// the exception was logged.
		return EPLIPlugin.getResourceString(PREFIX + ".<not_responding>_6"); //$NON-NLS-1$
	}

	/**
	 * Returns a label for the given EPLI line breakpoint
	 *
	 * @param breakpoint
	 *            Breakpoint to get label for
	 * @return label
	 * @throws CoreException
	 */
	private String getLineBreakpointText(EPLILineBreakpoint breakpoint) throws CoreException
	{
		StringBuilder label = new StringBuilder();

		String name = breakpoint.getMarker().getResource().getName();
		int lineNumber = breakpoint.getLineNumber();
		label.append(name);
		label.append(" [line: ");
		label.append(lineNumber);
		label.append(']');

		int hitCount = breakpoint.getHitCount();
		if (hitCount > 0)
		{
			label.append(" [hit count: ");
			label.append(hitCount);
			label.append(']');
		}
		int suspendPolicy = breakpoint.getSuspendPolicy();
		if (suspendPolicy == IJavaBreakpoint.SUSPEND_VM)
		{
			label.append(" [Suspend VM]");
		}

		if (breakpoint.isConditionEnabled())
		{
			label.append(" [conditional]");
		}

		return label.toString();
	}

	/**
	 * Returns an editor input for the file of the compilation unit enclosing the given element
	 *
	 * @param element Java element
	 * @return Editor input
	 *
	 * @throws JavaModelException
	 */
	private static IEditorInput getEditorInput(IJavaElement element) throws JavaModelException
	{
		// Walks up the parent chain to the nearest compilation unit. A unit whose underlying
		// resource is not an IFile is skipped, and the walk goes on to its parents. It returns
		// null when the chain ends.
		while (element != null)
		{
			if (element instanceof ICompilationUnit)
			{
				// For cu's, we must return the resource, not its working copy
				IResource resource = ((ICompilationUnit) element).getUnderlyingResource();
				if (resource instanceof IFile)
				{
					return new FileEditorInput((IFile) resource);
				}
			}
			element = element.getParent();
		}
		return null;
	}

	@Override
	public IEditorInput getEditorInput(Object element)
	{
		if (element instanceof IMarker)
		{
			// Markers are resolved to breakpoints, and breakpoints to their marker's resource. A
			// marker with no breakpoint becomes null and ends with a null input.
			element = getBreakpoint((IMarker) element);
		}
		if (element instanceof IEPLIBreakpoint)
		{
			element = (((IEPLIBreakpoint) element).getMarker()).getResource();
		}
		else if (element instanceof IJavaBreakpoint)
		{
			element = (((IJavaBreakpoint) element).getMarker()).getResource();
		}
		try
		{
			if (element instanceof IJavaElement)
			{
				return getEditorInput((IJavaElement) element);
			}
		}
		catch (JavaModelException e)
		{
			return null;
		}

		// Workspace files open through FileEditorInput, and file stores outside the workspace open
		// through FileStoreEditorInput. Other element types get no editor.
		if (element instanceof IFile)
		{
			return new FileEditorInput((IFile) element);
		}
		if (element instanceof IFileStore)
		{
			return new FileStoreEditorInput((IFileStore) element);
		}
		return null;
	}

	@Override
	public String getEditorId(IEditorInput input, Object element)
	{
		// The editor is chosen from the input's name alone, for example by its file name. It
		// returns null when no default editor is registered.
		IEditorDescriptor descriptor = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(input.getName());
		return (descriptor == null ? null : descriptor.getId());
	}

	@Override
	public void setAttribute(String attribute, Object value)
	{
		// Null values are dropped, so any earlier value for that attribute stays in place.
		if (value == null)
		{
			return;
		}
		fAttributes.put(attribute, value);
	}

	/**
	 * Computes the detail of the given value using a suspended thread of its debug target
	 */
	@Override
	public void computeDetail(IValue value, IValueDetailListener listener)
	{
		// The debug target is cast to IEPLIDebugTarget, so the value must come from an EPLI
		// target.
		IEPLIDebugTarget debugTarget = (IEPLIDebugTarget) value.getDebugTarget();
		IEPLIThread thread = getEvaluationThread(debugTarget);
		if (thread == null)
		{
			listener.detailComputed(value, EPLIPlugin.getResourceString("EPLIModelPresentation.no_suspended_threads")); //$NON-NLS-1$
		}
		else if (value instanceof EPLIObjectValue)
		{
			// Only object values go through the detail formatters. Other values are shown with
			// their toString text.
			EPLIDetailFormattersManager.getDefault().computeValueDetail((IJavaValue) value, thread, listener);
		}
		else
		{
			listener.detailComputed(value, ((IJavaValue) value).toString());
		}
	}

	/**
	 * Determines and returns a suspended thread through which evaluations can be performed. The following locations are
	 * checked (in order):
	 * <ol>
	 * <li>the debug context</li>
	 * <li>any suspended thread</li>
	 * </ol>
	 *
	 * @return a thread through which to perform evaluations - possibly <code>null</code>
	 */
	private IEPLIThread getEvaluationThread(IEPLIDebugTarget debugTarget)
	{
		IAdaptable context = DebugUITools.getDebugContext();
		IEPLIThread thread = null;
		// The current debug context is used only if it is an EPLI frame or thread from the same
		// debug target as the value. Otherwise the search falls back to the target's threads.
		if (context != null)
		{
			if (context instanceof IEPLIStackFrame)
			{
				thread = (((IEPLIStackFrame) context).getEPLIThread());
			}
			else if (context instanceof IEPLIThread)
			{
				thread = (IEPLIThread) context;
			}
			if (thread != null)
			{
				if (!(thread.getDebugTarget().equals(debugTarget)))
				{
					thread = null;
				}
			}

		}

		if (thread == null)
		{
			try
			{
				IThread[] threads = debugTarget.getThreads();
				// Returns the first suspended thread in the order getThreads gives. If none is
				// suspended, or the call fails, the result stays null.
				for (int i = 0; i < threads.length; i++)
				{
					IThread thread2 = threads[i];
					if (thread2.isSuspended())
					{
						return (IEPLIThread) thread2;
					}
				}
			}
			catch (DebugException e)
			{
				EPLIPlugin.log(e);
			}
		}
		return thread;
	}
}

/*
 * Keeps EPLI line breakpoints and their Java line breakpoints in step, and rebuilds them after
 * builds regenerate Java sources. startup registers the object as a listener for breakpoint events
 * and for post-build workspace changes, and shutdown removes both registrations. Adding an EPLI
 * breakpoint attaches a named listener to its Java partner, and removing either side of a pair
 * removes the other. Changes to a paired Java breakpoint are copied to the EPLI side on a
 * background thread once builds finish. Added or replaced .java files in EPLI projects trigger a
 * refresh of the breakpoints of the mapped EPLI file.
 */
package com.welbenex.epli.debug.breakpoints;

import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.elements.EPLIProjectInfo;
import com.welbenex.epli.ui.EPLIPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jface.text.BadLocationException;

public class EPLIBreakpointEventHandler implements IBreakpointListener, IResourceChangeListener
{
	public void startup()
	{
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
		// Only POST_BUILD events are requested, so resourceChanged never receives any other event
		// type.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
	}
	
	public void shutdown()
	{
		// Must mirror startup, or the manager and workspace keep calling a stopped handler.
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	}
	
	@Override
	public void breakpointAdded(IBreakpoint breakpoint)
	{
		// The listener id string attached here must match the one removed in breakpointRemoved and
		// the one reattached in inner_refreshBreakpoints.
		if (breakpoint instanceof IEPLILineBreakpoint)
		{
			try
			{
				((IEPLILineBreakpoint)breakpoint).getJavaLineBreakpoint().addBreakpointListener("EPLILineBreakpointListener");
			}
			catch (CoreException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta)
	{
		// Ignores deltas that are missing or that report an add or remove rather than an attribute
		// change.
		if (delta == null || delta.getKind() != IResourceDelta.CHANGED)
			return;
		
		if ((breakpoint instanceof IJavaLineBreakpoint) == false)
			return;
		
		// Only Java breakpoints that already belong to an EPLI breakpoint are synced; plain Java
		// breakpoints return here.
		IEPLILineBreakpoint lineBreakpoint = EPLIBreakpointUtils.getExistingEPLIBreakpoint((IJavaLineBreakpoint)breakpoint);
		if (lineBreakpoint == null)
			return;
		
		notifyOfJavaBreakpointChange(lineBreakpoint, (IJavaLineBreakpoint) breakpoint, delta);
	}
	
	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta)
	{
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		if (breakpoint instanceof IEPLILineBreakpoint)
		{
			try
			{
				IBreakpoint javaBreakpoint = ((IEPLILineBreakpoint) breakpoint).getJavaLineBreakpoint();
				if (javaBreakpoint != null)
				{
					((IJavaLineBreakpoint) javaBreakpoint).removeBreakpointListener("EPLILineBreakpointListener");
					
					IMarker marker = javaBreakpoint.getMarker();
					// The exists check skips a Java breakpoint whose marker is already gone, for
					// example when the removal started from the Java side.
					if (marker != null && marker.exists())
					{
						breakpointManager.removeBreakpoint(javaBreakpoint, true);
					}
				}
			}
			catch (CoreException ce)
			{
				EPLIPlugin.log(ce);
			}
		}
		else
		{
			try
			{
				// A Java breakpoint whose marker carries ATTR_EPLI belongs to an EPLI breakpoint,
				// so removing it also removes that owner.
				if ((breakpoint instanceof IJavaLineBreakpoint) && (breakpoint.getMarker().getAttribute(IEPLIBreakpoint.ATTR_EPLI) != null))
				{
					IEPLILineBreakpoint existingEPLIBreakpoint = EPLIBreakpointUtils.getExistingEPLIBreakpoint((IJavaLineBreakpoint) breakpoint);
					breakpointManager.removeBreakpoint(existingEPLIBreakpoint, true);
				}
			}
			catch (CoreException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void notifyOfJavaBreakpointChange(final IEPLILineBreakpoint epliLineBreakpoint, final IJavaLineBreakpoint javaLineBreakpoint, final IMarkerDelta delta)
	{
		// Runs on its own thread because joining build jobs blocks, and doing that inside the
		// listener callback would hold up the notifying thread.
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				// Wait for pending builds before copying the Java breakpoint state
				try
				{
					final IJobManager jobManager = Job.getJobManager();
					// Manual builds are awaited first, then auto builds; an interrupt or cancel
					// logs and abandons the sync.
					jobManager.join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
					jobManager.join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
				}
				catch (InterruptedException e)
				{
					EPLIPlugin.log(e);
					return;
				}
				catch (OperationCanceledException e)
				{
					EPLIPlugin.log(e);
					return;
				}
				
				try
				{
					boolean javaEnabled = javaLineBreakpoint.isEnabled();
					boolean deltaEnabled = delta.getAttribute(IBreakpoint.ENABLED, false);
					// Marker deltas hold the attribute values from before the change, so unequal
					// values mean enabled was toggled in this change; for example, delta false and
					// Java true means it was just enabled, and the EPLI breakpoint is written only
					// if it still differs.
					if ((javaEnabled != deltaEnabled) && (epliLineBreakpoint.isEnabled() != javaEnabled))
					{
						epliLineBreakpoint.setEnabled(javaEnabled);
					}
					
					int javaHitCount = javaLineBreakpoint.getHitCount();
					if (javaHitCount != epliLineBreakpoint.getHitCount())
					{
						epliLineBreakpoint.setHitCount(javaHitCount);
					}
					
					int javaPolicy = javaLineBreakpoint.getSuspendPolicy();
					if (javaPolicy != epliLineBreakpoint.getSuspendPolicy())
					{
						epliLineBreakpoint.setSuspendPolicy(javaPolicy);
					}
					
					boolean javaConditionEnabled = javaLineBreakpoint.isConditionEnabled();
					if (javaConditionEnabled != epliLineBreakpoint.isConditionEnabled())
					{
						epliLineBreakpoint.setConditionEnabled(javaConditionEnabled);
					}
					
					String javaCondition = javaLineBreakpoint.getCondition();
					String epliCondition = epliLineBreakpoint.getCondition();
					// Objects.equals treats two null conditions as equal, so a breakpoint with no
					// condition on either side is left untouched.
					if (Objects.equals(javaLineBreakpoint.getCondition(), epliLineBreakpoint.getCondition()) == false)
					{
						epliLineBreakpoint.setCondition(javaLineBreakpoint.getCondition());
					}
				}
				catch (CoreException e)
				{
					EPLIPlugin.log(e);
				}
			}
		});
		
		t.start();
	}

	/**
	 * Created lazily on the first post-build delta and then reused for every later event.
	 */
	private IResourceDeltaVisitor myResourceDeltaVisitor;
	
	@Override
	public void resourceChanged(IResourceChangeEvent event)
	{
		switch (event.getType())
		{
			case IResourceChangeEvent.POST_BUILD:
			{
				IResourceDelta delta = event.getDelta();
				if (delta == null)
					return;
				
				if (myResourceDeltaVisitor == null)
					myResourceDeltaVisitor = new IResourceDeltaVisitor()
					{
						public boolean visit(IResourceDelta delta)
						{
							int kind = delta.getKind();
							int flags = delta.getFlags();
							IResource resource = delta.getResource();
							// Folders and projects return true so the visitor descends into their
							// children.
							if ((resource instanceof IFile) == false)
								return true;
							
							switch (kind)
							{
								case IResourceDelta.ADDED:
								{
									// Additions that are part of a move are skipped; a file
									// arriving by rename has MOVED_FROM set, so flags & MOVED is
									// nonzero and nothing happens.
									if ((flags & MOVED) == 0 &&
										"java".equals(resource.getFileExtension()))
									{
										IProject proj = resource.getProject();
										if (EPLICore.isEPLIProject(proj))
										{
											EPLIProjectInfo projInfo = EPLICore.getProjectInfo(proj);
											if (projInfo == null)
												return true;
											
											// Maps the generated Java file back to the EPLI source
											// it came from; null means no mapping, and nothing is
											// refreshed.
											IResource epliFileResource = projInfo.getEPLIFileResource(resource);
											if (epliFileResource != null)
											{
												refreshBreakpoints(epliFileResource);
											}
										}
									}
							
									break;
								}
								case IResourceDelta.CHANGED:
								{
									// A content change alone is not enough: the file must also
									// carry REPLACED and end in .java. With flags holding only
									// CONTENT, the check below returns true.
									if ((flags & IResourceDelta.CONTENT) == 0)
										return true;
									
									if ((flags & IResourceDelta.REPLACED) == 0
										|| "java".equals(resource.getFileExtension()) == false)
									{
										return true;
									}
									
									IProject proj = resource.getProject();
									if (EPLICore.isEPLIProject(proj))
									{
										EPLIProjectInfo projInfo = EPLICore.getProjectInfo(proj);
										if (projInfo == null)
											return true;
										
										IResource epliFileResource = projInfo.getEPLIFileResource(resource);
										if (epliFileResource != null)
											refreshBreakpoints(epliFileResource);
									}
									
									
									break;
								}
								default:
									break;
							}
							
							return true;
						}
					};
					
				try
				{
					delta.accept(myResourceDeltaVisitor);
				}
				catch (Exception e)
				{
					EPLIPlugin.log(e);
				}
			}
			default:
				break;
		}
	}
	
	/**
	 * Mask matching either move direction, used to tell moves apart from genuine additions.
	 */
	private static final int MOVED = IResourceDelta.MOVED_FROM | IResourceDelta.MOVED_TO;
	
	private void refreshBreakpoints(final IResource epliFile)
	{
		// Same pattern as notifyOfJavaBreakpointChange: a separate thread waits for builds so the
		// generated Java files are current before breakpoints are rebuilt.
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				// Wait for pending builds so the generated Java files are current
				try
				{
					final IJobManager jobManager = Job.getJobManager();
					jobManager.join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
					jobManager.join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
				}
				catch (InterruptedException e)
				{
					EPLIPlugin.log(e);
					return;
				}
				catch (OperationCanceledException e)
				{
					EPLIPlugin.log(e);
					return;
				}
				
				// The rebuild runs asynchronously on the display thread, so this thread ends
				// without waiting for it.
				EPLIPlugin.getStandardDisplay().asyncExec(new Runnable()
				{
					public void run()
					{
						inner_refreshBreakpoints(epliFile);
					}
				});
			}
		});
		
		t.start();
	}
	
	/**
	 * Walks every breakpoint under this plugin's identifier and rebuilds the Java partner of each
	 * EPLI line breakpoint that sits in the refreshed file or in a file including it, but only
	 * where that partner is missing or its marker has been deleted.
	 */
	private void inner_refreshBreakpoints(final IResource resource)
	{
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		IBreakpoint[] breakpoints = breakpointManager.getBreakpoints(EPLIPlugin.getUniqueIdentifier());
		if (breakpoints == null)
			return;
		
		for (IBreakpoint breakpoint : breakpoints)
		{
			if ((breakpoint instanceof IEPLILineBreakpoint) == false)
				continue;
			
			IEPLILineBreakpoint epliBreakpoint = ((IEPLILineBreakpoint) breakpoint);
			IMarker epliMarker = epliBreakpoint.getMarker();
			if (epliMarker == null)
				continue;
			
			IResource markerResource = epliMarker.getResource();
			if ((resource.equals(markerResource) == false))
			{
				// Only breakpoints in files that include the refreshed resource are affected
				EPLIProjectInfo projectInfo = EPLICore.getProjectInfo(resource.getProject());
				if (projectInfo == null)
					continue;
				
				String[] includeFilesAsStrings = projectInfo.getIncludefileSourcesAsStrings(markerResource);
				if (includeFilesAsStrings == null || includeFilesAsStrings.length == 0)
					continue;
				
				// Include sources are compared as OS path strings, so the refreshed file's
				// location must match a listed entry exactly.
				String resourceLocation = URIUtil.toPath(resource.getLocationURI()).toOSString();
				List<String> list = new ArrayList<>(Arrays.asList(includeFilesAsStrings));
				if (list.contains(resourceLocation) == false)
					continue;
			}
			try
			{
				IJavaLineBreakpoint lineBreakpoint = epliBreakpoint.getJavaLineBreakpoint();
				IMarker javaMarker = null;
				if (lineBreakpoint != null)
					javaMarker = lineBreakpoint.getMarker();
				
				// Breakpoints whose Java marker still exists are left as they are.
				if (javaMarker== null || javaMarker.exists() == false)
				{
					// Line, condition, condition flag and hit count are saved before the add so
					// they can be written back after it.
					int lineNumber = epliBreakpoint.getLineNumber();
					String condition = epliBreakpoint.getMarker().getAttribute("com.welbenex.epli.debug.breakpoints.condition", null);
					boolean isConditionEnabled = epliBreakpoint.isConditionEnabled();
					int hitCount = epliBreakpoint.getHitCount();
					
					boolean entryFound = EPLIPlugin.getDefault().addLineBreakpoint(markerResource, lineNumber, epliBreakpoint);
					if (entryFound == false)
					{
						// When no entry is found for the line, the EPLI breakpoint is deleted only
						// if getJavaElements returns non-null for its file; otherwise it is kept.
						if (EPLICore.getJavaElements(markerResource, true) != null)
						{
							DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(epliBreakpoint, true);
						}
						continue;
					}
					
					// The condition is restored only if the marker held one, and the enabled flag
					// is set before the condition text.
					if (condition != null)
					{
						epliBreakpoint.setConditionEnabled(isConditionEnabled);
						epliBreakpoint.setCondition(condition);
					}
					
					// The listener must be reattached because the Java breakpoint object here is
					// new; the old one carried the previous registration. After a failed add there
					// is none.
					IJavaLineBreakpoint jbreakpoint = epliBreakpoint.getJavaLineBreakpoint();
					if (jbreakpoint != null)
						jbreakpoint.addBreakpointListener("EPLILineBreakpointListener");
					// The hit count is restored last, after the Java partner exists again.
					epliBreakpoint.setHitCount(hitCount);
				}
			}
			catch (CoreException ce)
			{
				EPLIPlugin.log(ce);
			}
			catch (BadLocationException be)
			{
				EPLIPlugin.log(be);
			}
		}
	}
}

/*
 * Keeps EPLI line breakpoints and their Java line breakpoints in step. As a breakpoint listener,
 * it attaches a named listener to the Java breakpoint when an EPLI line breakpoint is added, and
 * removes the partner when either side is removed. It also copies enablement, hit count, suspend
 * policy and condition from a changed Java breakpoint to its EPLI breakpoint. As a post-build
 * resource listener, it walks the delta for Java files of EPLI projects that were newly added (not
 * moved) or replaced, and rebuilds missing Java breakpoints for the matching EPLI file and for
 * files that include it. startup registers both listeners and shutdown removes them; the sync and
 * refresh work runs on new threads that first wait for manual and auto builds to finish.
 */
package com.welbenex.epli.debug.breakpoints;

import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.elements.EPLIProjectInfo;
import com.welbenex.epli.ui.EPLIPlugin;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * This class listens for breakpoint modifications and removals, and also for resource file changes,
 * and attempts to do the right thing.
 */
public class EPLIBreakpointEventHandler implements IBreakpointListener, IResourceChangeListener
{

   /**
    * Created lazily on the first post-build event that has a delta, then reused for later events;
    * it keeps no per-event state, so sharing it is harmless.
    */
   private IResourceDeltaVisitor myResourceDeltaVisitor;
   
   /**
    * Mask of both move flags; an ADDED delta with either bit set is a move rather than a new file,
    * and the visitor skips it.
    */
   private final static int   MOVED = IResourceDelta.MOVED_FROM | IResourceDelta.MOVED_TO;

   
   /**
    * Must be called before any callbacks arrive; it pairs with shutdown, which removes the same
    * two registrations.
    */
   public void startup()
   {
      DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
      
      // Only POST_BUILD events are requested, so resourceChanged sees deltas after a build has run
      // and returns at once for any other type.
      ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
   }
   

   public void shutdown()
   {
      DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
      ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
   }
   
   /**
    * @see IBreakpointListener#breakpointAdded(org.eclipse.debug.core.model.IBreakpoint)
    */
   public void breakpointAdded(IBreakpoint breakpoint)
   {
      // Only EPLI line breakpoints are handled here; added plain Java breakpoints are ignored.
      if (breakpoint instanceof IEPLILineBreakpoint)
      {
         try
         {
            IEPLILineBreakpoint epliLineBreakpoint = (IEPLILineBreakpoint)breakpoint;
            IJavaLineBreakpoint jlb = epliLineBreakpoint.getJavaLineBreakpoint();
            // The same listener id is removed in breakpointRemoved and added again in
            // inner_refreshBreakpoints when a Java breakpoint is re-created.
            jlb.addBreakpointListener("EPLILineBreakpointListener"); //$NON-NLS-1$
         }
         catch (CoreException e)
         {
            e.printStackTrace();
         }
      }
   }

   /**
    * @see IBreakpointListener#breakpointRemoved(org.eclipse.debug.core.model.IBreakpoint, org.eclipse.core.resources.IMarkerDelta)
    */
   public void breakpointRemoved(final IBreakpoint breakpoint, IMarkerDelta delta)
   {
      // Fetched up front because both branches may remove the partner breakpoint through the
      // manager.
      IBreakpointManager breakpointmanager = DebugPlugin.getDefault().getBreakpointManager();
      if (breakpoint instanceof IEPLILineBreakpoint)
      {
         try
         {
            IEPLILineBreakpoint epliLineBreakpoint = (IEPLILineBreakpoint)breakpoint;

            // Removing an EPLI breakpoint also removes its Java partner, after detaching the
            // listener that breakpointAdded attached.
            IBreakpoint javaLineBreakpoint = epliLineBreakpoint.getJavaLineBreakpoint();
            if (javaLineBreakpoint != null)
            {
               ((IJavaLineBreakpoint)javaLineBreakpoint).removeBreakpointListener("EPLILineBreakpointListener"); //$NON-NLS-1$

               IMarker marker = javaLineBreakpoint.getMarker();

               // When the Java breakpoint was removed first, the branch below removes this EPLI
               // breakpoint, and the Java marker can already be gone; the check stops a second
               // removal of the Java side.
               if (marker != null && marker.exists())
               {
                  breakpointmanager.removeBreakpoint(javaLineBreakpoint, true);
               }

            }
         }
         catch (CoreException e)
         {
            EPLIPlugin.log(e);
         }
      }
      else if (breakpoint instanceof IJavaLineBreakpoint)
      {
         try
         {
            // Only Java breakpoints whose marker carries the ATTR_EPLI attribute belong to an EPLI
            // breakpoint; plain Java breakpoints are left alone, and a deleted marker is not read.
            if (breakpoint.getMarker().exists() && breakpoint.getMarker().getAttribute(IEPLIBreakpoint.ATTR_EPLI) != null)
            {
               IEPLILineBreakpoint epliLineBreakpoint = EPLIBreakpointUtils.getExistingEPLIBreakpoint((IJavaLineBreakpoint)breakpoint);
               // Removing the EPLI partner calls back into breakpointRemoved through the first
               // branch, which then finds the Java marker already deleted.
               breakpointmanager.removeBreakpoint(epliLineBreakpoint, true);
            }
         }
         catch (CoreException e)
         {
            e.printStackTrace();
         }
      }
   }

   /**
    * @param epliLineBreakpoint The EPLI line breakpoint that we will transfer settings to
    * @param javaLineBreakpoint The Java line breakpoint that we will gather property settings from
    * @param delta
    */
   private void notifyOfJavaBreakpointChange(final IEPLILineBreakpoint epliLineBreakpoint, final IJavaLineBreakpoint javaLineBreakpoint, final IMarkerDelta delta)
   {
      // The sync runs on its own thread because it blocks until builds finish; the
      // breakpointChanged callback returns without waiting.
      Thread t = new Thread(new Runnable() {

         @Override
         public void run()
         {
            try
            {
               // Wait for the builds to finish
               IJobManager jobmanager = Job.getJobManager();
               // join blocks until no job of the family is running, manual builds first and then
               // auto builds; if interrupted or cancelled, the change is logged and not copied.
               jobmanager.join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
               jobmanager.join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
            }
            catch (InterruptedException e1)
            {
               EPLIPlugin.log(e1);
               return;
            }
            catch (OperationCanceledException e1)
            {
               EPLIPlugin.log(e1);
               return;
            }

            try
            {
               boolean enabled = javaLineBreakpoint.isEnabled();
               // The delta holds the attribute values from before the change, so comparing the old
               // ENABLED value with the current one shows whether this change toggled enablement.
               // For example, an old value of false and a current value of true gives true, and
               // the EPLI breakpoint is then enabled only if it is not already.
               boolean changeEnablement = delta.getAttribute(IBreakpoint.ENABLED, false) != enabled;

               if (changeEnablement)
               {
                  if (epliLineBreakpoint.isEnabled() != enabled)
                  {
                     epliLineBreakpoint.setEnabled(enabled);
                  }
               }

               // Make sure we have our latest values in our EPLI breakpoint.
               if (javaLineBreakpoint.getHitCount() != epliLineBreakpoint.getHitCount())
               {
                  epliLineBreakpoint.setHitCount(javaLineBreakpoint.getHitCount());
               }
               if (javaLineBreakpoint.getSuspendPolicy() != epliLineBreakpoint.getSuspendPolicy())
               {
                  epliLineBreakpoint.setSuspendPolicy(javaLineBreakpoint.getSuspendPolicy());
               }

               if (javaLineBreakpoint.isConditionEnabled() != epliLineBreakpoint.isConditionEnabled())
               {
                  epliLineBreakpoint.setConditionEnabled(javaLineBreakpoint.isConditionEnabled());
               }

               javaLineBreakpoint.getCondition();
               epliLineBreakpoint.getCondition();

               String javaCondition = javaLineBreakpoint.getCondition();
               String eplicondition = epliLineBreakpoint.getCondition();
               // Objects.equals treats two nulls as equal and handles a null on one side: a Java
               // condition of null against an EPLI condition of "x" differs, so the EPLI condition
               // is set to null.
               if (!Objects.equals(javaCondition,eplicondition))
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
    * This method gets called when the Java Breakpoint is modified, such as BreakpointCondition changed, 
    * or when it is enabled/disabled.
    * 
    * @param breakpoint The Java breakpoint that was changed.
    * @param delta
    * 
    * @see IBreakpointListener#breakpointChanged(org.eclipse.debug.core.model.IBreakpoint, org.eclipse.core.resources.IMarkerDelta)
    */
   public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta)
   {
      // Only CHANGED deltas are handled; additions and removals arrive through breakpointAdded and
      // breakpointRemoved.
      if (delta==null ||  delta.getKind() != IResourceDelta.CHANGED)
      {
         // Not interested.
         return; 
      }
      
      if (breakpoint instanceof IJavaLineBreakpoint)
      {
         // Returns null for a Java breakpoint with no EPLI partner, which is then skipped.
         IEPLILineBreakpoint epliBreakpoint = EPLIBreakpointUtils.getExistingEPLIBreakpoint((IJavaLineBreakpoint)breakpoint);
         
         // There may be no epli breakpoint yet for the Java breakpoint.
         if (epliBreakpoint !=null)
         {
            notifyOfJavaBreakpointChange(epliBreakpoint, (IJavaLineBreakpoint)breakpoint, delta);
         }
      }

   }


   /**
    * @see IResourceChangeListener#resourceChanged(org.eclipse.core.resources.IResourceChangeEvent)
    */
   public void resourceChanged(IResourceChangeEvent event)
   {
      
      // With the registration made in startup, POST_BUILD is the only type expected; any other
      // type returns.
      switch (event.getType())
      {
      case IResourceChangeEvent.POST_BUILD:
         IResourceDelta rootDelta = event.getDelta();
         // A POST_BUILD event can carry no delta, and then there is nothing to visit.
         if (rootDelta == null)
         {
            return;
         }
         
         // This visitor looks for added or replaced Java files of EPLI projects and refreshes the breakpoints of their EPLI files.
         if (myResourceDeltaVisitor == null)
         {
            myResourceDeltaVisitor = new IResourceDeltaVisitor() {

               public boolean visit(IResourceDelta delta)
               {
                  
                  final int kind = delta.getKind();
                  int flags = delta.getFlags();
                  IResource resource = delta.getResource();

                  // Projects and folders return true, so the walk goes on down to the files
                  // beneath them.
                  if (!(resource instanceof IFile))
                  {
                     return true;
                  }
                  
                  switch (kind)
                  {
                  case IResourceDelta.ADDED:
                     {
                        if ((flags & MOVED) == 0)
                        {
                           if ("java".equals(resource.getFileExtension())) //$NON-NLS-1$
                           {
                              IProject project = resource.getProject();
                              if (EPLICore.isEPLIProject(project))
                              {
                                 EPLIProjectInfo pInfo = EPLICore.getProjectInfo(project);
                                 if (pInfo != null)
                                 {
                                    // Maps the Java file to the EPLI file it belongs to; null
                                    // means the Java file has no EPLI source, and nothing is
                                    // refreshed.
                                    IResource epliFileResource = pInfo.getEPLIFileResource(resource);
                                    if (epliFileResource != null)
                                    {
                                       refreshBreakpoints(epliFileResource);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  break;
                  case IResourceDelta.CHANGED:
                     {
                        // Only content changes are looked at; marker-only or property-only changes
                        // to a Java file are ignored.
                        boolean isContentChange = (flags & IResourceDelta.CONTENT) != 0;
                        if (isContentChange)
                        {
                           boolean isJavaResource = "java".equals(resource.getFileExtension()); //$NON-NLS-1$
                           if (isJavaResource)
                           {
                              // REPLACED must be set along with CONTENT, so an ordinary edit of a
                              // Java file does not trigger a refresh; only a wholesale replacement
                              // does.
                              if ((flags & IResourceDelta.REPLACED)==IResourceDelta.REPLACED)
                              {
                                    IProject project = resource.getProject();
                                    if (EPLICore.isEPLIProject(project))
                                    {
                                       EPLIProjectInfo pInfo = EPLICore.getProjectInfo(project);
                                       if (pInfo != null)
                                       {
                                          IResource epliFileResource = pInfo.getEPLIFileResource(resource);
                                          if (epliFileResource != null)
                                          {
                                             refreshBreakpoints(epliFileResource);
                                          }
                                       }
                                    }
                              }
                           }
                           // No other content changes are in which we're interested.
                        }
                        // No other changes are in which we're interested.
                     }
                  break;
                  default:
                  break;
                  }

                  
                  // Visit the children as well.
                  return true;
               }
            };
         }

         try
         {
            // Any exception during the walk is logged and ends the walk for this event; files not
            // yet visited are not refreshed.
            rootDelta.accept(myResourceDeltaVisitor);
         }
         catch (Exception e)
         {
            EPLIPlugin.log(e);
         }
      break;
      default:
      return;
      }
   }

   /**
    * Starts one thread per refreshed EPLI file, so a build that touches several Java files starts
    * several threads. Each thread waits for builds to finish, then posts the refresh to the
    * display thread with asyncExec and ends without waiting for it.
    */
   private void refreshBreakpoints(final IResource epliFile)
   {
      Thread t = new Thread(new Runnable() {

         @Override
         public void run()
         {
            try
            {
               // Wait for the builds to finish
               IJobManager jobmanager = Job.getJobManager();
               jobmanager.join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
               jobmanager.join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
            }
            catch (InterruptedException e1)
            {
               EPLIPlugin.log(e1);
               return;
            }
            catch (OperationCanceledException e1)
            {
               EPLIPlugin.log(e1);
               return;
            }
            
            EPLIPlugin.getStandardDisplay().asyncExec(new Runnable() {
               
               @Override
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
    * Looks at each EPLI line breakpoint that sits on epliFile, or on a file whose include sources
    * list epliFile's OS path. For each one whose Java breakpoint is missing or has no marker, it
    * adds a Java breakpoint at the same line and then restores the condition, the listener and the
    * hit count.
    */
   private void inner_refreshBreakpoints(IResource epliFile)
   {
      IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
      // Lists only breakpoints of the EPLI debug model, so Java breakpoints never reach the loop.
      IBreakpoint[] existingBreakpoints = breakpointManager.getBreakpoints(EPLIPlugin.getUniqueIdentifier());
      if (existingBreakpoints==null)
      {
         return;
      }
      for (IBreakpoint breakpoint : existingBreakpoints)
      {
         if (breakpoint instanceof IEPLILineBreakpoint)
         {
            IEPLILineBreakpoint epliBreakpoint = (IEPLILineBreakpoint)breakpoint;
            IMarker marker = epliBreakpoint.getMarker();
            if (marker != null)
            {
               IResource markerResource = marker.getResource();
               // If it's not on the file we're searching for, it must be in an included file that is the file we're searching for.
               if (!epliFile.equals(markerResource))
               {
                  // The project info comes from epliFile's project, not from the project of the
                  // marker's resource.
                  EPLIProjectInfo pInfo = EPLICore.getProjectInfo(epliFile.getProject());
                  if (pInfo == null)
                  {
                     continue;
                  }
                  // For example, a breakpoint on A.epli whose include sources hold the OS path of
                  // B.inc is refreshed when B.inc is refreshed. A null or empty list, or one
                  // without that path, skips the breakpoint.
                  String[] includeSources = pInfo.getIncludefileSourcesAsStrings(markerResource);
                  if (includeSources == null || includeSources.length == 0
                        || !new ArrayList<>(Arrays.asList(includeSources)).contains(URIUtil.toPath(epliFile.getLocationURI()).toOSString()))
                  {
                     continue;
                  }
               }

               try
               {
                  IBreakpoint javaBreakpoint = epliBreakpoint.getJavaLineBreakpoint();

                  IMarker javaMarker = null;
                  if (javaBreakpoint != null)
                  {
                     javaMarker = javaBreakpoint.getMarker();
                  }
                  // EPLI breakpoints whose Java breakpoint still has an existing marker are left
                  // as they are.
                  if (javaMarker == null || !javaMarker.exists())
                  {
                     // Refresh the epli breakpoint.
                     int lineNumber = epliBreakpoint.getLineNumber();

                     // Condition, its enablement and the hit count are read before
                     // addLineBreakpoint runs, so they can be applied again to the new Java
                     // breakpoint afterwards.
                     String condition = epliBreakpoint.getMarker().getAttribute(EPLIBreakpoint.CONDITION, null);
                     boolean conditionEnabled = epliBreakpoint.isConditionEnabled();
                     int hitCount = epliBreakpoint.getHitCount();

                     // On failure, the EPLI breakpoint is removed only if Java elements exist for
                     // the resource, meaning the line could not be mapped. Without Java elements
                     // it is kept, so a later refresh can try again.
                     if (!EPLIPlugin.getDefault().addLineBreakpoint(markerResource, lineNumber, epliBreakpoint))
                     {
                        // .. if the java resources are there,
                        if (EPLICore.getJavaElements(markerResource, true) != null)
                        {
                           // The lines were not right. Remove the epliLineBreakpoint.
                           breakpointManager.removeBreakpoint(epliBreakpoint, true);
                        }
                        continue;
                     }

                     // Condition enablement is restored only when a condition string was stored on
                     // the EPLI marker.
                     if (condition != null)
                     {
                        epliBreakpoint.setConditionEnabled(conditionEnabled);
                        epliBreakpoint.setCondition(condition);
                     }

                     // If the breakpoint was just removed above, getJavaLineBreakpoint may return
                     // null here, so the listener is only added when a Java breakpoint exists.
                     IJavaLineBreakpoint jbreakpoint = epliBreakpoint.getJavaLineBreakpoint();
                     if (jbreakpoint != null)
                        jbreakpoint.addBreakpointListener("EPLILineBreakpointListener"); //$NON-NLS-1$

                     // Maybe there were some hits on the breakpoint before, so re-establish those.
                     epliBreakpoint.setHitCount(hitCount);
                  }
               }
               catch (CoreException e)
               {
                  // A failure on one breakpoint is logged, and the loop goes on with the next one.
                  EPLIPlugin.log(e);
               }
               catch (BadLocationException e)
               {
                  EPLIPlugin.log(e);
               }
            } // if (marker != null)
         } // if (breakpoint instanceof IEPLILineBreakpoint)
      } // for (IBreakpoint breakpoint: existingBreakpoints)
   }
   
   
}

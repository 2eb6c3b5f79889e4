package com.welbenex.epli.debug.breakpoints;

import com.welbenex.epli.debug.core.EPLIDebugTarget;
import com.welbenex.epli.debug.core.IEPLIDebugTarget;
import com.welbenex.epli.debug.core.IEPLIThread;
import com.welbenex.epli.ui.EPLIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.osgi.framework.Version;

/**
 * An EPLI breakpoint whose settings live in its own marker attributes and are mirrored onto a Java
 * breakpoint that does the actual suspending. Most getters read from the Java breakpoint, so they
 * return defaults until a subclass supplies one.
 */
public abstract class EPLIBreakpoint extends Breakpoint implements IEPLIBreakpoint
{
   /**
    * Marker attribute keys. They are persisted with the marker, so renaming one drops the stored
    * value on breakpoints saved earlier.
    */
   protected static final String HIT_COUNT = "com.welbenex.epli.debug.breakpoints.hitCount"; //$NON-NLS-1$
   protected static final String INSTALL_COUNT = "com.welbenex.epli.debug.breakpoints.installCount"; //$NON-NLS-1$
   protected static final String TYPE_NAME = "com.welbenex.epli.debug.breakpoints.typeName"; //$NON-NLS-1$
   protected static final String SUSPEND_POLICY = "com.welbenex.epli.debug.breakpoints.suspendPolicy"; //$NON-NLS-1$
   
   protected static final String JAVA_LINE_NUMBER = "com.welbenex.epli.debug.breakpoints.javaLineNumber"; //$NON-NLS-1$

   
   protected static final String CONDITION = "com.welbenex.epli.debug.breakpoints.condition"; //$NON-NLS-1$
   protected static final String CONDITION_ENABLED = "com.welbenex.epli.debug.breakpoints.conditionEnabled"; //$NON-NLS-1$
   protected static final String SOURCE_NAME = "com.welbenex.epli.debug.breakpoints.sourceName"; //$NON-NLS-1$
   
   
   
   /**
    * Set only when a non-null Java breakpoint is stored, so a null assignment makes the next
    * getJavaBreakpoint call try initJavaBreakpoint again.
    */
   private boolean javaBreakpointInitialized = false;
   private IJavaBreakpoint javaBreakpoint;

   /**
    * @return returns the javaBreakpoint
    * @throws CoreException
    * 
    * @see com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint#getJavaBreakpoint()
    */
   @Override
   public IJavaBreakpoint getJavaBreakpoint() throws CoreException
   {
      // Lazy lookup: the Java breakpoint is resolved from the marker's resource on first use.
      // Without a live marker there is nothing to resolve against, so null is returned and callers
      // must treat null as "no Java breakpoint yet".
      if(!javaBreakpointInitialized)
      {
         IMarker marker = getMarker();
         if(marker==null || !marker.exists())
         {
            return null;
         }
         // If initJavaBreakpoint does not call setJavaBreakpoint, the flag stays false and this
         // branch runs again on every call.
         initJavaBreakpoint(this.ensureMarker().getResource());
      }
      return javaBreakpoint;
   }
 
   /**
    * Subclasses need to set this javaBreakpoint for this breakpoint to work.
    * 
    * @param javaBreakpoint the Java breakpoint behind this breakpoint
    */
   public void setJavaBreakpoint(IJavaBreakpoint javaBreakpoint) throws CoreException
   {
      this.javaBreakpoint = javaBreakpoint;
      this.javaBreakpointInitialized = javaBreakpoint != null;
   }
   

   /**
    * Implementations are expected to find or create the matching Java breakpoint for the resource
    * and hand it to setJavaBreakpoint.
    */
   protected abstract void initJavaBreakpoint(IResource resource) throws CoreException;
   

   @Override
   public void setMarker(IMarker marker) throws CoreException
   {
      super.setMarker(marker);
      // Runs after the marker is attached because configureAtStartup reads and writes marker
      // attributes.
      configureAtStartup();
   }

   public String getModelIdentifier()
   {
      return EPLIPlugin.getUniqueIdentifier();
   }
   
   


   /*
    * @see IBreakpoint#setEnabled(boolean)
    */
   @Override
   public void setEnabled(boolean enabled) throws CoreException
   {
      super.setEnabled(enabled);
      // The Java breakpoint follows our enabled state; when there is none yet, only the marker is
      // updated.
      IJavaBreakpoint javaBreakpoint = getJavaBreakpoint();
      if (javaBreakpoint != null)
      {
         javaBreakpoint.setEnabled(enabled);
      }
   }

   /**
    * Returns whether a target of this Java debug model
    * has installed this breakpoint.
    * 
    * @return whether a target of this Java debug model
    * 	has installed this breakpoint
    * @exception CoreException if unable to retrieve the
    * 	associated marker's attribute
    * 
    * 
    * @see com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint#isInstalled()
    */
   @Override
   public boolean isInstalled() throws CoreException
   {
      // Missing attribute counts as 0, so a fresh marker reads as not installed.
      return ensureMarker().getAttribute(INSTALL_COUNT, 0) > 0;
   }

   /**
    * Returns the number of targets for this Java debug model
    * that have installed this breakpoint.
    * 
    * @return number of targets for this Java debug model
    * 	that have installed this breakpoint
    * @exception CoreException if unable to retrieve the
    * 	associated marker's attribute
    */
   public int getInstallCount() throws CoreException
   {
      return ensureMarker().getAttribute(INSTALL_COUNT, 0);
   }

   /**
    * Returns the name of the type this breakpoint is
    * associated with, or <code>null</code> if none.
    * 
    * @return the name of the type this breakpoint is
    * 	associated with, or <code>null</code> if none
    * @exception CoreException if unable to retrieve the
    * 	associated marker's attribute
    * 
    * 
    * @see com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint#getTypeName()
    */
   @Override
   public String getTypeName() throws CoreException
   {
      return ensureMarker().getAttribute(TYPE_NAME, null);
   }

   /**
    * Returns the hit count, or -1 if none.
    * 
    * @return the hit count, or -1 if none
    * @exception CoreException if unable to retrieve
    * 	the associated marker's attribute
    * 
    * 
    * @see com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint#getHitCount()
    */
   @Override
   public int getHitCount() throws CoreException
   {
      IJavaBreakpoint javaBreakpoint = getJavaBreakpoint();
      if (javaBreakpoint != null)
      {
         return javaBreakpoint.getHitCount();
      }
      // -1 is also returned when a hit count exists only in the marker but no Java breakpoint is
      // available.
      return -1;
   }

   /**
    * Sets the hit count attribute of this breakpoint and passes it on to
    * the Java breakpoint. A disabled breakpoint that gets a hit count
    * is enabled first.
    * 
    * @param count - the hit count or -1 to clear
    * @exception CoreException if unable to set
    * 	the associated marker attributes
    * 
    * 
    * @see com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint#setHitCount(int)
    */
   @Override
   public void setHitCount(final int hitCount) throws CoreException
   {
      
      // A hit count of 0 or more on a disabled breakpoint enables it. The attribute is written
      // before setEnabled so the stored count is already present when enabling runs. A count of -1
      // leaves enablement alone.
      if (!isEnabled() && hitCount > -1)
      {
         setAttribute(HIT_COUNT, new Integer(hitCount));
         setEnabled(true);
         IJavaBreakpoint javaBreakpoint = getJavaBreakpoint();
         if (javaBreakpoint != null)
         {
            javaBreakpoint.setHitCount(hitCount);
         }
      }
      else
      {
         // Store the hit count back in the epli breakpoint so it will be recorded in the epli file
         setAttribute(HIT_COUNT, new Integer(hitCount));

         IJavaBreakpoint javaBreakpoint = getJavaBreakpoint();
         if (javaBreakpoint != null)
         {
            javaBreakpoint.setHitCount(hitCount);
         }
      }
   }

   /**
    * Sets the suspend policy attribute of this breakpoint.
    * 
    * @param suspendPolicy - the suspend policy for this breakpoint. This must be one of:
    * <ul><li>IJavaBreakpoint.SUSPEND_VM threads in the VM should be suspended when the event is encountered</li>
    * <li>IJavaBreakpoint.SUSPEND_THREAD thread specific suspend policy</li></ul>
    * @exception CoreException if unable to set
    * 	the associated marker attributes
    * 
    * 
    * @see com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint#setSuspendPolicy(int)
    */
   @Override
   public void setSuspendPolicy(int suspendPolicy) throws CoreException
   {
      // Compared against the Java breakpoint's policy, or SUSPEND_VM when there is none. So
      // setting SUSPEND_VM without a Java breakpoint writes nothing to the marker.
      int oldSuspendPolicy = getSuspendPolicy();
      if (oldSuspendPolicy != suspendPolicy)
      {
         // Store the suspendPolicy count back in the epli breakpoint so it will be recorded in the epli file
         setAttribute(SUSPEND_POLICY, suspendPolicy);

         IJavaBreakpoint javaBreakpoint = getJavaBreakpoint();
         if (javaBreakpoint != null)
         {
            javaBreakpoint.setSuspendPolicy(suspendPolicy);
         }
      }
   }

   /**
    * Gets the suspend policy attribute of this breakpoint.
    * @return - the suspend policy
    * @exception CoreException if unable to retrieve
    * 	the associated marker's attribute
    * 
    * 
    * @see com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint#getSuspendPolicy()
    */
   @Override
   public int getSuspendPolicy() throws CoreException
   {
      IJavaBreakpoint javaBreakpoint = getJavaBreakpoint();
      if (javaBreakpoint != null)
      {
         return javaBreakpoint.getSuspendPolicy();
      }
      // Default policy when no Java breakpoint exists yet.
      return IJavaBreakpoint.SUSPEND_VM;
   }


   /**
    * Called when the marker of this breakpoint is set. Resets an install count
    * that is left over from an earlier session.
    * 
    * @exception CoreException if unable to configure this breakpoint at startup
    */
   private void configureAtStartup() throws CoreException
   {
      // Clears an install count persisted from an earlier session, because no target can have the
      // breakpoint installed at startup. Attributes are only written when the count is non-zero,
      // which avoids a marker change otherwise.
      List<String> attributeNames = null;
      List<Object> values = null;
      if (isInstalled())
      {
         attributeNames = new ArrayList<String>(3);
         values = new ArrayList<Object>(3);
         attributeNames.add(INSTALL_COUNT);
         values.add(new Integer(0));
      }
      if (attributeNames != null)
      {
         setAttributes(attributeNames.toArray(new String[attributeNames.size()]), values.toArray());
      }
   }

   /**
    * Sets this breakpoint's trigger point setting.
    * @param isTriggerPoint - whether this breakpoint should
    * 	be set as a trigger point
    * @exception CoreException if unable to set the
    * 	associated marker attribute
    * 
    * 
    * @see com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint#setTriggerPoint(boolean)
    */
   @Override
   public void setTriggerPoint(boolean isTriggerPoint) throws CoreException
   {
      // Trigger points need platform 4.7 or later; on older platforms the call does nothing. This
      // throws if the org.eclipse.platform bundle is absent, because getBundle returns null then.
      if (Platform.getBundle("org.eclipse.platform").getVersion().compareTo(Version.parseVersion("4.7.0")) < 0) //$NON-NLS-1$ //$NON-NLS-2$
      {
         return; // Only do this for Eclipse 4.7 or above
      }

      if (getJavaBreakpoint() == null)
      {
         return;
      }
      getJavaBreakpoint().setTriggerPoint(isTriggerPoint);
      // The display of trigger points is refreshed only after the Java breakpoint has changed.
      DebugPlugin.getDefault().getBreakpointManager().refreshTriggerpointDisplay();
   }

   /**
    * Returns this breakpoint's trigger point setting.
    * @return whether this breakpoint is a trigger point
    * @exception CoreException if unable to retrieve the
    * 	associated marker attribute
    * 
    * 
    * @see com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint#isTriggerPoint()
    */
   @Override
   public boolean isTriggerPoint() throws CoreException
   {
      if (Platform.getBundle("org.eclipse.platform").getVersion().compareTo(Version.parseVersion("4.7.0")) < 0) //$NON-NLS-1$ //$NON-NLS-2$
         return false; // Only do this for Eclipse 4.7 or above
      else if (getJavaBreakpoint() == null)
         return false;
      else
         return getJavaBreakpoint().isTriggerPoint();
   }

   /**
    * Sets this breakpoint's thread filter to the specified thread.
    * When this breakpoint's thread filter is set, the breakpoint
    * will only suspend execution on the thread specified by the
    * filter.  If no thread filter is set, execution of all threads
    * will suspend when this breakpoint is hit.  A breakpoint can
    * have 0 or 1 thread filters.
    * 
    * @param thread the thread filter
    * @exception CoreException - if unable to set the
    * 	thread filter
    * 
    * 
    * @see com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint#setThreadFilter(com.welbenex.epli.debug.core.IEPLIThread)
    */
   @Override
   public void setThreadFilter(IEPLIThread thread) throws CoreException
   {
      IJavaBreakpoint javaBreakpoint = getJavaBreakpoint();
      if (javaBreakpoint != null)
      {
         // The thread must not be null; its Java thread becomes the filter.
         javaBreakpoint.setThreadFilter(thread.getJavaThread());
      }
   }

   /**
    * Removes the thread filter associated with this breakpoint from 
    * the specified target.
    *
    * @param target debug target
    * @exception CoreException if unable to remove the thread filter
    * 
    * 
    * @see com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint#removeThreadFilter(com.welbenex.epli.debug.core.IEPLIDebugTarget)
    */
   @Override
   public void removeThreadFilter(IEPLIDebugTarget target) throws CoreException
   {
      IJavaBreakpoint javaBreakpoint = getJavaBreakpoint();
      if (javaBreakpoint != null)
      {
         javaBreakpoint.removeThreadFilter(target.getJavaDebugTarget());
      }
   }

   /**
    * Returns the thread filter for this breakpoint in the given target,
    * or <code>null</code> if no thread filter is currently set for the
    * target.
    * 
    * @param target the debug target to retrieve the thread filter for
    * @return the current thread filter or <code>null</code> if none
    * @throws CoreException if unable to retrieve thread filter
    * 
    * 
    * @see com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint#getThreadFilter(com.welbenex.epli.debug.core.IEPLIDebugTarget)
    */
   @Override
   public IEPLIThread getThreadFilter(IEPLIDebugTarget target) throws CoreException
   {

      IJavaBreakpoint javaBreakpoint = getJavaBreakpoint();
      if (javaBreakpoint != null)
      {
         // The target must be an EPLIDebugTarget, or a ClassCastException is thrown.
         EPLIDebugTarget cast = (EPLIDebugTarget)target;
         return cast.findThread(javaBreakpoint.getThreadFilter(cast.getJavaDebugTarget()));
      }
      return null;
   }

   /**
    * Returns this breakpoint's thread filter, or an empty
    * collection if it does not have a thread filter.
    * 
    * @return this breakpoint's thread filter, or an empty
    * 	collection if it does not have a thread filter.
    * @exception CoreException if unable to retrieve the
    * 	thread filters
    * 
    * 
    * @see com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint#getThreadFilters()
    */
   @Override
   public IEPLIThread[] getThreadFilters() throws CoreException
   {
      IJavaBreakpoint javaBreakpoint = getJavaBreakpoint();
      if (javaBreakpoint != null)
      {

         IJavaThread[] javaThreads = javaBreakpoint.getThreadFilters();
         if (javaThreads != null)
         {
            int sz = javaThreads.length;
            // Entries stay null for Java threads whose launch has no EPLIDebugTarget wrapping
            // their Java target, so the array may contain nulls.
            IEPLIThread[] epliThreads = new IEPLIThread[sz];

            for (int i = 0; i < sz; i++)
            {
               IJavaThread jthread = javaThreads[i];

               IDebugTarget idt = jthread.getDebugTarget();

               IDebugTarget[] debugTargets = idt.getLaunch().getDebugTargets();
               if (debugTargets != null)
               {
                  for (IDebugTarget element : debugTargets)
                  {
                     if (element instanceof EPLIDebugTarget)
                     {
                        EPLIDebugTarget target = (EPLIDebugTarget)element;
                        // Matched by identity against the Java target of each EPLI target in the
                        // same launch.
                        if (target.getJavaDebugTarget() == idt)
                        {
                           epliThreads[i] = target.findThread(jthread);
                           break;
                        }
                     }
                  }
               }
            }
            return epliThreads;
         }

      }

      // No thread filters
      return new IEPLIThread[0];
   }

   /**
    * Adding to the breakpoint manager registers the breakpoint. Unregistering only clears the flag
    * and leaves the manager's list unchanged.
    */
   protected void register(boolean register) throws CoreException
   {
      if (register)
      {
         DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(this);
      }
      else
      {
         setRegistered(false);
      }
   }

   
   /**
    * Runs the operation as one workspace operation, so marker changes are batched into a single
    * notification. Core failures are rethrown as DebugException with the same status.
    */
   protected void run(IWorkspaceRunnable rule) throws DebugException
   {
      try
      {
         ResourcesPlugin.getWorkspace().run(rule, null);
      }
      catch (CoreException e)
      {
         throw new DebugException(e.getStatus());
      }
   }

}

/*
 * Starts a Java VM for a project with the EPLI nature and, in debug mode, wraps the resulting JDI
 * debug target in an EPLIDebugTarget. launch checks the VM install, project, main type and working
 * directory, then merges parameters from ExecutionOptions with the configured VM and program
 * arguments into a VMRunnerConfiguration. In debug mode the VM starts suspended, so the
 * stop-in-main breakpoint and step-filter preferences are set before the wrapped target resumes.
 * After the run, a background thread waits for the launch to terminate and then refreshes the
 * working directory in the workspace. The project field is set by launch and read by that thread
 * through a final copy.
 */
package com.welbenex.epli.launch;

import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.core.ExecutionOptions;
import com.welbenex.epli.debug.breakpoints.IEPLIBreakpoint;
import com.welbenex.epli.debug.core.EPLIDebugTarget;
import com.welbenex.epli.ui.EPLIPlugin;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputer;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaMethodEntryBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.debug.ui.IJavaDebugUIConstants;
import org.eclipse.jdt.debug.ui.JavaDebugUtils;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.internal.debug.ui.IJDIPreferencesConstants;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jdt.internal.debug.ui.JavaDebugOptionsManager;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.ExecutionArguments;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Launch delegate for local EPLI applications; most of the reusable launching logic (VM install,
 * classpath, bootpath, argument lookup, stop-in-main flag) comes from
 * AbstractJavaLaunchConfigurationDelegate.
 */
public class EPLILocalApplicationLauncherDelegate extends AbstractJavaLaunchConfigurationDelegate
{
   /**
    * Common prefix for the resource-string keys below, which are resolved through
    * EPLIPlugin.getResourceString; for example LAUNCHING becomes the key
    * "EPLILocalApplicationLauncherDelegate.launching".
    */
   private final static String PREFIX =
    "EPLILocalApplicationLauncherDelegate";

   private final static String LAUNCHING =
    PREFIX + ".launching";

   private final static String JRE_VMRUNNER_ERROR =
    PREFIX + ".jre_vmrunner_error";

   private final static String NO_PROJECT_SPECIFIED =
    PREFIX + ".no_project_specified";

   private final static String INVALID_PROJECT_SPECIFIED =
    PREFIX + ".invalid_project_specified";

   private final static String NO_MAIN_TYPE_SPECIFIED =
    PREFIX + ".no_main_type_specified";

   private final static String WORKING_DIR_DOES_NOT_EXIST =
    PREFIX + ".working_dir_does_not_exist";

   /**
    * Public identifier of this launcher, kept public so other code can refer to it.
    */
   public final static String LAUNCHER_ID =
    "com.welbenex.epli.launch.localEPLIApplicationLauncher";

   /**
    * Project of the current launch, assigned in launch after the project name is read; it stays
    * null if launch aborts before that point.
    */
   private IProject project = null;

   /**
    * Validates the configuration, builds and runs the VM, and in debug mode replaces the JDI
    * target with an EPLI target. CoreExceptions are rethrown, other throwables are printed and
    * swallowed, and the monitor is always finished in the finally block.
    */
   @Override
   public void launch(ILaunchConfiguration configuration, String mode,
    ILaunch launch,
    IProgressMonitor monitor)
    throws CoreException
   {
      // Callers may pass null, so a NullProgressMonitor keeps every later beginTask, isCanceled
      // and done call valid.
      if (monitor == null)
      {
         monitor = new NullProgressMonitor();
      }
      monitor.beginTask(EPLIPlugin.getResourceString(LAUNCHING), IProgressMonitor.UNKNOWN);
      if (monitor.isCanceled())
      {
         return;
      }
      // Mode strings are compared literally; only "debug" enables the suspended start, target
      // replacement and step-filter setup.
      boolean isDebugMode = "debug".equals(mode);
      String workingDir = null;
      try
      {
         // verifyVMInstall comes from the superclass and aborts if the configured JRE cannot be
         // resolved, so install is non-null here.
         IVMInstall install = verifyVMInstall(configuration);
         // A VM install may have no runner for the requested mode; that case aborts with
         // ERR_VM_RUNNER_DOES_NOT_EXIST, naming the install id in the message.
         IVMRunner runner = install.getVMRunner(mode);
         if (runner == null)
         {
            abort(MessageFormat.format(EPLIPlugin
             .getResourceString(JRE_VMRUNNER_ERROR),
             (Object[]) new String[]{ install.getId() }), null,
             IJavaLaunchConfigurationConstants.ERR_VM_RUNNER_DOES_NOT_EXIST);
         }
         String projectName =
          configuration.getAttribute(IJavaLaunchConfigurationConstants.
          ATTR_PROJECT_NAME, "");
         // The default is "", so an unset attribute reaches this blank check and aborts with
         // ERR_UNSPECIFIED_PROJECT.
         if (projectName == null || projectName.trim().length() < 1)
         {
            abortFromUtils(EPLIPlugin.getResourceString(NO_PROJECT_SPECIFIED),
             null, IJavaLaunchConfigurationConstants.ERR_UNSPECIFIED_PROJECT);
         }
         // getProject returns a handle even for a name that does not exist, which is why the next
         // check tests exists() and the EPLI nature.
         this.project =
          ResourcesPlugin.getWorkspace().getRoot().getProject(
          projectName);
         if (project == null || !project.exists() ||
          !project.hasNature(EPLICore.NATURE_ID))
         {
            abortFromUtils(EPLIPlugin.getResourceString(
             INVALID_PROJECT_SPECIFIED), null,
             IJavaLaunchConfigurationConstants.ERR_NOT_A_JAVA_PROJECT);
         }

         // verifyMainTypeName is inherited; a null result aborts with ERR_UNSPECIFIED_MAIN_TYPE.
         String value = verifyMainTypeName(configuration);
         if (value == null)
         {
            abortFromUtils(EPLIPlugin.getResourceString(NO_MAIN_TYPE_SPECIFIED),
             null, IJavaLaunchConfigurationConstants.ERR_UNSPECIFIED_MAIN_TYPE);
         }
         // These launch attributes are read back later, for example EPLI_MAIN_RESOURCE by
         // prepareStopInMain through the configuration and the main type and project names by code
         // working with the launch.
         launch.setAttribute("EPLI_MAIN_RESOURCE", configuration.getAttribute(
          "EPLI_MAIN_RESOURCE", ""));
         String mainTypeName =
          configuration.getAttribute(IJavaLaunchConfigurationConstants.
          ATTR_MAIN_TYPE_NAME, "");
         launch.setAttribute(IJavaLaunchConfigurationConstants.
          ATTR_MAIN_TYPE_NAME, mainTypeName);
         launch.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
          project.getName());
         String workingDirName =
          configuration.getAttribute(IJavaLaunchConfigurationConstants.
          ATTR_WORKING_DIRECTORY, "");
         // An explicit working directory is checked by verifyWorkingDirectory; only the project
         // default is tested here with isDirectory and aborts with
         // ERR_WORKING_DIRECTORY_DOES_NOT_EXIST.
         if (workingDirName != null && workingDirName.length() >= 1)
         {
            File workingDirFile = verifyWorkingDirectory(configuration);
            if (workingDirFile != null)
            {
               workingDir = workingDirFile.getAbsolutePath();
            }
         }
         else
         {
            // When no explicit directory is configured, the project's EPLI working-directory
            // folder is used, falling back to user.dir as described on getDefaultWorkingDir.
            workingDir = getDefaultWorkingDir(project);
            if (workingDir != null && !new File(workingDir).isDirectory())
            {
               abort(MessageFormat.format(EPLIPlugin.getResourceString(
                WORKING_DIR_DOES_NOT_EXIST),
                (Object[]) new String[]{ workingDir }), null,
                IJavaLaunchConfigurationConstants.ERR_WORKING_DIRECTORY_DOES_NOT_EXIST);
            }
         }
         // The resolved directory is stored on the launch so later consumers see the actual path,
         // not the configured or empty attribute.
         launch.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY,
          workingDir);
         // Row 0 holds VM arguments and row 1 holds program arguments; with the literal false no
         // -DdebugMode=true entry is appended.
         String[][] arguments = getArguments(project, configuration, false);
         String[] argv;
         // Configured VM arguments are appended after the ExecutionOptions properties; for example
         // {"-Da=1"} plus "-Xmx256m", if split into one element, gives {"-Da=1", "-Xmx256m"}.
         String vmArguments = getVMArguments(configuration);
         if (vmArguments != null)
         {
            argv = ExecutionOptions.getParameterArrayFromParameterString(
             vmArguments);
            if (argv != null)
            {
               int vmArgumentsLength = 0;
               if (arguments[0] != null)
               {
                  vmArgumentsLength = arguments[0].length;
               }
               int argvLength = argv.length;
               // A fresh array is sized for both parts because Java arrays cannot grow; a null row
               // counts as length zero.
               String[] temp = new String[vmArgumentsLength + argvLength];
               if (arguments[0] != null)
               {
                  System.arraycopy(arguments[0], 0, temp, 0, vmArgumentsLength);
               }
               if (argvLength > 0)
               {
                  System.arraycopy(argv, 0, temp, vmArgumentsLength,
                   argvLength);
               }
               arguments[0] = temp;
            }
         }
         // Program arguments are merged into row 1 in the same way as the VM arguments into row 0.
         String programArguments = getProgramArguments(configuration);
         if (programArguments != null)
         {
            argv = ExecutionOptions.getParameterArrayFromParameterString(
             programArguments);
            if (argv != null)
            {
               int programArgumentsLength = 0;
               if (arguments[1] != null)
               {
                  programArgumentsLength = arguments[1].length;
               }
               int argvLength = argv.length;
               String[] temp = new String[programArgumentsLength + argvLength];
               if (arguments[1] != null)
               {
                  System.arraycopy(arguments[1], 0, temp, 0,
                   programArgumentsLength);
               }
               if (argvLength > 0)
               {
                  System.arraycopy(argv, 0, temp, programArgumentsLength,
                   argvLength);
               }
               arguments[1] = temp;
            }
         }
         // The arrays are joined into space-separated strings so ExecutionArguments can split them
         // again into the array form that VMRunnerConfiguration expects.
         String vmArgs = getParameterStringFromParameterArray(arguments[0]);
         String progArgs = getParameterStringFromParameterArray(arguments[1]);
         ExecutionArguments executionArguments =
          new ExecutionArguments(vmArgs, progArgs);
         // Classpath, environment and bootpath all come from the configuration through inherited
         // or launch-manager helpers.
         String[] classpath = getClasspath(configuration);
         VMRunnerConfiguration runConfig =
          new VMRunnerConfiguration(mainTypeName, classpath);
         runConfig.setProgramArguments(
          executionArguments.getProgramArgumentsArray());
         runConfig.setVMArguments(
          executionArguments.getVMArgumentsArray());
         runConfig.setWorkingDirectory(workingDir);
         runConfig.setEnvironment(DebugPlugin.getDefault().getLaunchManager().
          getEnvironment(configuration));
         String[] bootpath = getBootpath(configuration);
         runConfig.setBootClassPath(bootpath);
         // Cancellation is checked again just before the VM is started, so a cancel during setup
         // never spawns a process.
         if (monitor.isCanceled())
         {
            return;
         }
         // The source locator has to be on the launch before the run so that stack frames can be
         // resolved once the debugger attaches.
         setDefaultSourceLocator(launch, configuration);
         // The VM starts suspended in debug mode so the stop-in-main breakpoint and the target
         // replacement below happen before any user code runs.
         if (isDebugMode)
         {
            runConfig.setResumeOnStartup(false);
         }
         runner.run(runConfig, launch, monitor);
         if (monitor.isCanceled())
         {
            return;
         }
         // Everything in this branch needs the debug target that runner.run has just added to the
         // launch.
         if (isDebugMode)
         {
            // The monitor thread information preference is only switched on when it is already
            // stored and currently false; an absent key is left alone.
            if (JavaDebugUtils.getPreferenceStore().contains(
             IJavaDebugUIConstants.PREF_SHOW_MONITOR_THREAD_INFO) &&
             !JavaDebugUtils.getPreferenceStore().getBoolean(
             IJavaDebugUIConstants.PREF_SHOW_MONITOR_THREAD_INFO))
            {
               JavaDebugUtils.getPreferenceStore().setValue(
                IJavaDebugUIConstants.PREF_SHOW_MONITOR_THREAD_INFO, true);
            }
            // replaced becomes true only when the JDI target was detached from the launch manager
            // and the launch without error.
            boolean replaced = false;
            JDIDebugTarget target = null;
            IDebugTarget debugTarget = launch.getDebugTarget();
            if (debugTarget instanceof JDIDebugTarget)
            {
               target = (JDIDebugTarget) debugTarget;
               // The breakpoint is added while the VM is still suspended at startup, before
               // target.resume below.
               prepareStopInMain(configuration, target);
               try
               {
                  // The original target stops listening for launch events and leaves the launch,
                  // so only the EPLIDebugTarget created next represents this launch.
                  DebugPlugin.getDefault().getLaunchManager().
                   removeLaunchListener(target);
                  launch.removeDebugTarget(target);
                  replaced = true;
               }
               catch (ClassCastException ex)
               {
                  EPLIPlugin.log(ex);
               }
            }
            if (replaced)
            {
               // The EPLI target wraps the detached JDI target; the two boolean flags are passed
               // through to EPLIDebugTarget unchanged.
               EPLIDebugTarget eplitarget =
                new EPLIDebugTarget(target, true, false);
               eplitarget.setStepFiltersEnabled(true);

               eplitarget.setStepThruFilters(true);

               // These package patterns are forced into the JDT active step-filter list so that
               // stepping skips library code.
               String[] defaultStepFilterList =
                new String[]{ "java.*", "sun.*", "sunw.*", "com.ibm.*",
                   "com.sun.*", "javax.*", "org.aspectj.*"
                };
               // The active and inactive filter lists are stored as serialized strings in the JDI
               // UI preference store and are parsed into editable lists here.
               IPreferenceStore jdiStore = JDIDebugUIPlugin.getDefault().getPreferenceStore();
               String[] activeList = JavaDebugOptionsManager.
                parseList(jdiStore.getString(
                IJDIPreferencesConstants.PREF_ACTIVE_FILTERS_LIST));
               String[] inactiveList = JavaDebugOptionsManager.
                parseList(jdiStore.getString(
                IJDIPreferencesConstants.PREF_INACTIVE_FILTERS_LIST));
               List theActiveList = new ArrayList(Arrays.asList(activeList));
               List theInactiveList = new ArrayList(Arrays.asList(inactiveList));
               // For each default pattern the active list is written back; if the pattern was
               // missing it is added first, and if it was in the inactive list it is removed
               // there, so "javax.*" listed as inactive ends up active only.
               for (int k = 0; k < defaultStepFilterList.length; k++)
               {
                  // Already active: the list is unchanged, but it is still serialized and stored
                  // again.
                  if (theActiveList.contains(defaultStepFilterList[k]))
                  {
                     String serializedString =
                      JavaDebugOptionsManager.serializeList(
                      (String[]) theActiveList.toArray(
                      new String[theActiveList.size()]));
                     jdiStore.setValue(
                      IJDIPreferencesConstants.PREF_ACTIVE_FILTERS_LIST,
                      serializedString);
                  }
                  else
                  {
                     theActiveList.add(defaultStepFilterList[k]);
                     String serializedString =
                      JavaDebugOptionsManager.serializeList(
                      (String[]) theActiveList.toArray(
                      new String[theActiveList.size()]));
                     jdiStore.setValue(
                      IJDIPreferencesConstants.PREF_ACTIVE_FILTERS_LIST,
                      serializedString);
                     // A pattern should not stay in both lists, so the inactive list is rewritten
                     // only when something was removed from it.
                     if (theInactiveList.contains(defaultStepFilterList[k]))
                     {
                        theInactiveList.remove(defaultStepFilterList[k]);
                        String inactiveSerializedString =
                         JavaDebugOptionsManager.serializeList(
                         (String[]) theInactiveList.toArray(
                         new String[theInactiveList.size()]));
                        jdiStore.setValue(
                         IJDIPreferencesConstants.PREF_INACTIVE_FILTERS_LIST,
                         inactiveSerializedString);
                     }
                  }

               }
               // Resumes the original JDI target, which was suspended because resume on startup
               // was turned off.
               target.resume();

               // Workbench and perspective calls must run on the UI thread, while launch may run
               // on a background thread, so they are queued with asyncExec.
               Display.getDefault().asyncExec(new Runnable()
                {
                   public void run()
                   {
                      try
                      {
                         IWorkbench workbench = PlatformUI.getWorkbench();
                         workbench.showPerspective(
                          "org.eclipse.debug.ui.DebugPerspective", workbench.
                          getActiveWorkbenchWindow());
                         IWorkbenchPage page =
                          PlatformUI.getWorkbench().getActiveWorkbenchWindow().
                          getActivePage();
                         // showView is only called when findView finds the Debug view on the page
                         // after the perspective switch.
                         if (page.findView("org.eclipse.debug.ui.DebugView") !=
                          null)
                         {
                            page.showView("org.eclipse.debug.ui.DebugView");
                         }
                      }
                      catch (Exception e)
                      {
                         e.printStackTrace();
                      }
                   }
                }
                );

            }
         }

      }
      catch (Throwable e)
      {
         // Only CoreExceptions reach the caller; any other throwable is printed and execution
         // continues with the refresh logic below.
         e.printStackTrace();
         if (e instanceof CoreException)
         {
            throw (CoreException) e;
         }
      }
      finally
      {
         // Runs on every path, including the early returns after cancellation.
         monitor.done();
      }

      // A launch that cannot be terminated gets no refresh thread, so the polling loop below only
      // runs for launches that can terminate.
      if (!launch.canTerminate())
      {
         return;
      }
      // The working directory is mapped back to a workspace folder; an external directory gives
      // null and nothing is refreshed.
      IContainer workingDirContainer = null;
      // The field is copied into a final local because the anonymous classes below capture it and
      // a later launch may reassign the field.
      final IProject launchProject = project;
      try
      {
         // If launching failed before workingDir was set, new Path(null) throws and is caught
         // here; the same applies when project is still null.
         workingDirContainer = launchProject.getWorkspace().getRoot().
          getContainerForLocation(new Path(workingDir));
      }
      catch (Exception e1)
      {
         e1.printStackTrace();
      }
      // The refresh thread starts only when the working directory is an existing workspace
      // container.
      if (workingDirContainer != null && workingDirContainer.exists())
      {
         final IContainer finalWorkingDirContainer = workingDirContainer;
         final ILaunch finalLaunch = launch;
         // refresh the working directory once the launched program has terminated
         new Thread(new Runnable()
          {
             public void run()
             {
                // Polls once per second until the launched program ends; an interrupted sleep is
                // ignored and the loop simply checks again.
                while (!finalLaunch.isTerminated())
                {
                   try
                   {
                      Thread.sleep(1000);
                   }
                   catch (Exception e)
                   {
                      ;
                   }
                }
                try
                {
                   // The refresh runs inside a workspace operation so its resource change events
                   // are batched.
                   launchProject.getWorkspace().run(
                    new IWorkspaceRunnable()
                    {
                       public void run(IProgressMonitor mon)
                       {
                           // A subfolder is refreshed with all its members, while a working
                           // directory that is the project root refreshes only the project folder
                           // itself (depth zero).
                           int depth = IResource.DEPTH_INFINITE;
                        if (finalWorkingDirContainer.getFullPath().equals(launchProject.getFullPath()))
                        {
                            depth = IResource.DEPTH_ZERO;
                        }
                          try
                          {
                              finalWorkingDirContainer.refreshLocal(depth, mon);
                          }
                          catch (Exception e)
                          {
                              EPLIPlugin.log(e);
                          }
                       }
                    }, new NullProgressMonitor());
                }
                catch (Exception e)
                {
                   EPLIPlugin.log(e);
                }
             }
          }).start();
      }

   }

   /**
    * Falls back to the JVM's user.dir when the project has no EPLI nature or the CoreException is
    * thrown. It also falls back when findMember returns null.
    */
   protected String getDefaultWorkingDir(IProject project)
   {
      try
      {
         // hasNature throws CoreException for a closed or missing project; the empty catch sends
         // that case to the user.dir fallback.
         if (project != null && project.hasNature(EPLICore.NATURE_ID))
         {
            // findMember returns null when the configured working-directory folder does not exist
            // in the workspace.
            IResource workingDirFolder =
             project.getWorkspace().getRoot().findMember(EPLICore.
             getWorkingDirFolder(project));
            // The resource's location URI is turned into an operating-system path string, for
            // example with backslashes on Windows.
            String workingDirLoc = workingDirFolder == null ? null :
             URIUtil.toPath(workingDirFolder.getLocationURI()).toOSString();
            if (workingDirLoc != null)
            {
               return workingDirLoc;
            }
         }
      }
      catch (CoreException ex)
      {
      }
      return System.getProperty("user.dir");
   }

   /**
    * Returns the IJavaProject corresponding to the project name in the
    * given configuration.
    *
    * @param configuration launch configuration
    * @return the IJavaProject corresponding to the project name in the
    * given configuration
    * @exception CoreException if unable to retrieve the associated launch
    * configuration attribute, or if unable to find the corresponding project
    */
   public static IJavaProject
    getJavaProjectFromUtils(ILaunchConfiguration configuration) throws
    CoreException
   {

      // Reads the project name with a null default, unlike launch, which defaults to the empty
      // string.
      String projectName =
       configuration.getAttribute(IJavaLaunchConfigurationConstants.
       ATTR_PROJECT_NAME, (String) null);

      // Unlike launch, the default here is null, so a missing attribute and a blank one both abort
      // with ERR_UNSPECIFIED_PROJECT.
      if (projectName == null || projectName.trim().length() < 1)
      {
         abortFromUtils(EPLIPlugin.getResourceString(NO_PROJECT_SPECIFIED),
          null, IJavaLaunchConfigurationConstants.ERR_UNSPECIFIED_PROJECT);
      }
      // The Java model returns a handle for any name; exists() confirms a Java project with that
      // name is really in the workspace.
      IJavaProject javaProject =
       getJavaModelFromUtils().getJavaProject(projectName);
      if (javaProject == null || !javaProject.exists())
      {
         abortFromUtils(EPLIPlugin.getResourceString(INVALID_PROJECT_SPECIFIED),
          null,
          IJavaLaunchConfigurationConstants.ERR_NOT_A_JAVA_PROJECT);
      }
      return javaProject;
   }

	/**
	 * Throws an exception with the given message and underlying exception.
	 * 
	 * @param message the message to use with the exception
	 * @param exception underlying cause
	 * @param code status code
	 * @throws CoreException always thrown with the given information
	 */
	protected static void abortFromUtils(String message, Throwable exception, int code) throws CoreException {
		// The status uses the plugin id "com.welbenex.epli.ui" and ERROR severity, with the given
		// code and cause; being static lets getJavaProjectFromUtils call it.
		throw new CoreException(new Status(IStatus.ERROR, "com.welbenex.epli.ui", code, message, exception));
	}

	/**
	 * @return the Java Model of the workspace root
	 */
	private static IJavaModel getJavaModelFromUtils() {
		// Wraps the workspace root as the Java model, from which project handles are obtained.
		return JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
	}

   /**
    * Joins the arguments with single spaces and trims the trailing one; for example {"-Da=1",
    * "-Xmx256m"} becomes "-Da=1 -Xmx256m".
    */
   private String getParameterStringFromParameterArray(String[] arguments)
   {
      // A null row gives an empty string, so ExecutionArguments always receives a non-null value.
      if (arguments == null)
      {
         return "";
      }
      int argc = arguments.length;
      String arg = "";
      for (int i = 0; i < argc; i++)
      {
         arg += arguments[i] + " ";
      }
      return arg.trim();
   }

   /**
    * Turns the ExecutionOptions parameters for this project and configuration into a two-row
    * array, VM arguments in row 0 and program arguments in row 1; neither row is null on return.
    */
   private String[][] getArguments(IProject project,
    ILaunchConfiguration configuration, boolean isDebugMode)
   {
      String[] argv =
       ExecutionOptions.getParameterArrayFromParameterString(ExecutionOptions
       .getDefault().getParameters(project, configuration));
      String[][] temp = new String[2][];
      String[] empty = new String[0];
      // Both a null and an empty parameter array give empty rows, plus -DdebugMode=true in row 0
      // when isDebugMode is set.
      if (argv == null)
      {
         temp[1] = empty;
         if (isDebugMode)
         {
            temp[0] = new String[]{ "-DdebugMode=true" };
         }
         else
         {
            temp[0] = empty;
         }
         return temp;
      }
      int argc = argv.length;
      if (argc == 0)
      {
         temp[1] = empty;
         if (isDebugMode)
         {
            temp[0] = new String[]{ "-DdebugMode=true" };
         }
         else
         {
            temp[0] = empty;
         }
         return temp;
      }
      Vector vmArguments = new Vector();
      Vector programArguments = new Vector();
      // Each non-null parameter becomes a system property: "level=3" turns into "-Dlevel=3", while
      // "-Dx=1" is kept as is; null entries are skipped.
      for (int i = 0; i < argc; i++)
      {
         String s = argv[i];
         if (s != null)
         {
            if (s.startsWith("-D"))
            {
               vmArguments.addElement(s);
            }
            else
            {
               vmArguments.addElement("-D" + s);
            }
         }
      }
      // If every parameter was null, row 0 is empty or holds only the debug-mode flag.
      int vmArgc = vmArguments.size();
      if (vmArgc == 0)
      {
         if (isDebugMode)
         {
            temp[0] = new String[]{ "-DdebugMode=true" };
         }
         else
         {
            temp[0] = empty;
         }
      }
      else
      {
         // One extra slot is reserved so -DdebugMode=true can go last, after the copied
         // properties.
         if (isDebugMode)
         {
            vmArgc = vmArgc + 1;
         }
         String[] temp2 = new String[vmArgc];
         vmArguments.copyInto(temp2);
         if (isDebugMode)
         {
            temp2[vmArgc - 1] = "-DdebugMode=true";
         }
         temp[0] = temp2;
      }
      // Nothing is added to programArguments in the loop, so row 1 comes out as the shared empty
      // array.
      int programArgc = programArguments.size();
      if (programArgc == 0)
      {
         temp[1] = empty;
      }
      else
      {
         String[] temp2 = new String[programArgc];
         programArguments.copyInto(temp2);
         temp[1] = temp2;
      }
      return temp;
   }

   /**
    * Installs an EPLISourceLookupDirector backed by the JDT Java source path computer unless the
    * configuration already names the EPLI source lookup director.
    */
   protected void setDefaultSourceLocator(ILaunch launch, ILaunchConfiguration
    configuration) throws CoreException
   {
      String id = configuration.getAttribute(ILaunchConfiguration.
       ATTR_SOURCE_LOCATOR_ID, (String) null);
      if (id != null &&
       id.equals("com.welbenex.epli.launch.eplisrclookupdirector"))
      {
         return;
      }

      EPLISourceLookupDirector locator =
       new EPLISourceLookupDirector();
      // If the Java source path computer is not registered, no locator is set on the launch.
      ISourcePathComputer computer =
       getLaunchManager().getSourcePathComputer("org.eclipse.jdt.launching.sourceLookup.javaSourcePathComputer");
      if (computer != null)
      {
         locator.setSourcePathComputer(computer);
         // initializeDefaults fills the director from the configuration, so the path computer has
         // to be set before it is called.
         locator.initializeDefaults(configuration);
         launch.setSourceLocator(locator);
      }
   }

   /**
    * Sets a method entry breakpoint on the main method of the launched type,
    * if specified in the given launch configuration.
    *
    * @param config launch configuration
    * @param target debug target
    */
   protected void prepareStopInMain(ILaunchConfiguration config,
    IJavaDebugTarget target) throws CoreException
   {
      // isStopInMain is inherited and reads the stop-in-main flag from the configuration; without
      // that flag this method does nothing.
      if (isStopInMain(config))
      {
         // EPLI_MAIN_RESOURCE holds a file-system location, which is mapped back to a workspace
         // file.
         String mainResource =
          config.getAttribute("EPLI_MAIN_RESOURCE", "");
         IFile resource =
          ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new
          Path(mainResource));
         // Without a workspace EPLI file the inherited Java stop-in-main handling is used instead.
         if (resource == null || !resource.exists())
         {
            super.prepareStopInMain(config);
            return;
         }

         // The Java main type is resolved from the EPLI file, using the configured main type name
         // as a hint.
         IType type =
          EPLICore.getMainTypeFromEPLIFile(resource,
          config.getAttribute(IJavaLaunchConfigurationConstants.
          ATTR_MAIN_TYPE_NAME, (String) null));
         String mainTypeName = null;
         if (type != null)
         {
            mainTypeName = type.getFullyQualifiedName();
         }
         // If type is null, no main method is looked up and no breakpoint is added.
         IMethod method = type == null ? null :
          findMethod("main", new String[]{ Signature.createArraySignature(
             Signature.createTypeSignature("String", false), 1) }, false,
             type);
         if (method != null)
         {
            // check modifiers
            int flags = method.getFlags();
            // Only a public static method returning void ("V") gets a breakpoint; any other main
            // found is ignored.
            if (Flags.isStatic(flags) && Flags.isPublic(flags) && "V".equals(
             method.getReturnType()))
            {
               // Marks the breakpoint both as an EPLI breakpoint and as a stop-in-main breakpoint,
               // each attribute key holding its own name as value.
               Map memberAttributes = new HashMap(2);
               memberAttributes.put(IEPLIBreakpoint.ATTR_EPLI, IEPLIBreakpoint.ATTR_EPLI);
               memberAttributes.put(IJavaLaunchConfigurationConstants.
                ATTR_STOP_IN_MAIN, IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN);
               // Entry breakpoint on main(String[]) with hit count 0 and no source range; register
               // is false, so it is not added to the breakpoint manager.
               IJavaMethodEntryBreakpoint bp =
                JDIDebugModel.createMethodEntryBreakpoint(
                ResourcesPlugin.getWorkspace().getRoot(), mainTypeName,
                "main", "([Ljava/lang/String;)V", 0, -1, -1, 0,
                false, memberAttributes);
               // Not persisted, so the temporary breakpoint does not survive a workbench restart.
               bp.setPersisted(false);
               // The breakpoint goes straight to this target, so it applies only to the launched
               // VM.
               target.breakpointAdded(bp);
            }
         }
      }
   }

   /**
    * Searches the methods declared by the given type; inherited methods are not part of
    * getMethods.
    */
   private static IMethod findMethod(String name, String[] paramTypes,
    boolean isConstructor, IType type) throws JavaModelException
   {
      return findMethod(name, paramTypes, isConstructor, type.getMethods());
   }

   private static IMethod findMethod(String name, String[] paramTypes,
    boolean isConstructor, IMethod[] methods) throws JavaModelException
   {
      // Scans from the last method to the first, so if several match, the one declared last is
      // returned; null means none matched.
      for (int i = methods.length - 1; i >= 0; i--)
      {
         if (isSameMethodSignature(name, paramTypes, isConstructor, methods[i]))
         {
            return methods[i];
         }
      }
      return null;
   }

   /**
    * Matches by name, constructor kind, parameter count and the simple name of each parameter
    * type; when isConstructor is true the name is not compared.
    */
   private static boolean isSameMethodSignature(String name, String[] paramTypes,
    boolean isConstructor, IMethod curr) throws JavaModelException
   {
      if (isConstructor || name.equals(curr.getElementName()))
      { // simple name match
         if (isConstructor == curr.isConstructor())
         { // method kind matches
            // Differing parameter counts return false without comparing any types.
            String[] currParamTypes = curr.getParameterTypes();
            if (paramTypes.length == currParamTypes.length)
            { // same number of parameters
               for (int i = 0; i < paramTypes.length; i++)
               {
                  // remove qualifiers
                  String paramType =
                   Signature.getSimpleName(Signature.toString(paramTypes[i]));
                  // Signature.toString followed by getSimpleName drops package qualifiers, so
                  // "[Ljava.lang.String;" and "[QString;" both reduce to "String[]".
                  String currParamType =
                   Signature.getSimpleName(Signature.toString(currParamTypes[i]));
                  // The first differing parameter type ends the comparison with false.
                  if (!paramType.equals(currParamType))
                  {
                     return false;
                  }
               }
               return true;
            }
         }
      }
      return false;
   }
}

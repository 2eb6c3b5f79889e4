/*
 * Generates one SQL DDL file for each file in the current selection. execute first opens a wizard
 * that is given this handler and the names of every XfdUtils.Database value; the setters let the
 * chosen database name and varchar flag reach this handler. It then runs a single workspace
 * operation in a progress dialog, calling generateDDL once per selected file. generateDDL writes
 * "<name>_ddl.sql" into the project's resources folder, asks before overwriting an existing file,
 * and afterwards refreshes that folder so the workspace sees the result.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.core.XfdUtils;
import com.welbenex.ecd.ui.wizards.GenerateDDLWizard;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.handlers.HandlerUtil;

public class GenerateDDLHandler extends AbstractHandler implements IGenerateHandler {

    /**
     * Holds the name of a Database constant, because generateDDL turns it back into a constant
     * with valueOf. A name that matches no constant throws inside generateDDL's try block and is
     * reported there as a parse error.
     */
    private String dbms = XfdUtils.Database.POSTGRES.name();
    /**
     * Defaults to false and is passed unchanged to XfdUtils.generateDDL.
     */
    private boolean useVarchar;

    public void setDbms(String dbms) {
        this.dbms = dbms;
    }

    public void setUseVarchar(boolean useVarchar) {
        this.useVarchar = useVarchar;
    }

    public Object execute(ExecutionEvent event) throws ExecutionException {

       final int size;
       ISelection selection = HandlerUtil.getCurrentSelection(event);
       if (selection instanceof IStructuredSelection) {
          List<String> names = new ArrayList<String>();
          for (XfdUtils.Database d : XfdUtils.Database.values())
              names.add(d.name());
          // If the wizard is cancelled, the handler returns before any file is touched.
          if (new WizardDialog(Display.getCurrent().getActiveShell(), new GenerateDDLWizard(this, names)).open() != Window.OK)
              return null;
          // Taken as the total work for the monitor, at one unit per selected element, and
          // declared final so the anonymous runnable can read it.
          size = ((IStructuredSelection)selection).size();
          final Iterator selIterator = ((IStructuredSelection)selection).iterator();
          final WorkspaceModifyDelegatingOperation operation = new WorkspaceModifyDelegatingOperation (
             new IRunnableWithProgress() {
                 public void run(IProgressMonitor monitor) {
                     String name = LocaleMessages.XFD_Processing;
                     monitor.beginTask(name, size);
                     while (selIterator.hasNext()) {
                         // Every selected element must be an IFile, because each one is cast
                         // without a check.
                         IFile file = (IFile) selIterator.next();
                         try {
                             generateDDL(file, monitor);
                         } catch (InterruptedException e) {
                             // An InterruptedException here comes from choosing Cancel at the
                             // overwrite prompt. It stops the remaining files, but monitor.done
                             // still runs.
                             break;
                         }
                         monitor.worked(1);
                     }
                     monitor.done();
                 }
             });

          try {
              // fork is false, so the operation runs on the UI thread. generateDDL depends on this
              // because it opens MessageBoxes on Display.getCurrent(), which is null off that
              // thread. The second argument lets the user cancel.
              new ProgressMonitorDialog(Display.getCurrent().getActiveShell()).run(false, true, operation);
          } catch (InterruptedException e) {
              // skip
          } catch (InvocationTargetException e) {
              // An exception thrown inside the operation arrives wrapped here and is only written
              // to the plugin log.
              Status status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1,
                  CobolCore.getResourceString("GenerateDDLHanlder.internal_error"), e);
              CobolCore.getPlugin().getLog().log(status);
          }
       }
       return null;
    }

    private void generateDDL(IFile file, IProgressMonitor monitor) throws InterruptedException
    {
        IProject project = file.getProject();
        String resourcesFolder = CobolCore.getResourcesFolder(project);
        // The resources folder path is looked up from the workspace root and cast to IFolder, so
        // it must already exist as a folder.
        IFolder outputFolder = (IFolder)ResourcesPlugin.getWorkspace().getRoot().findMember(resourcesFolder);
        String fileName = file.getName();
        int i = fileName.length();
        // Drops the last four characters, which assumes a dot and a three-letter extension. For
        // example, "CUST.xfd" becomes "CUST" and the output is "CUST_ddl.sql".
        fileName = fileName.substring(0, i-4);
        String outputFile = fileName + "_ddl.sql";
        File f = new File(URIUtil.toPath(outputFolder.getLocationURI()).toFile(), outputFile);
        if (f.exists()) {
            MessageBox messageBox = new MessageBox(new Shell(Display.getCurrent()), SWT.YES | SWT.NO | SWT.CANCEL);
            messageBox.setText(LocaleMessages.XFD_OverwriteTitle);
            messageBox.setMessage(outputFile + " " + LocaleMessages.XFD_Overwrite);
            int rspn = messageBox.open();
            // No skips only this file and returns before the try, so no refresh happens. Cancel
            // throws, which ends the loop in execute.
            if (rspn == SWT.NO)
                return;
            else if (rspn == SWT.CANCEL)
                throw new InterruptedException();
        }
        String cobolPath = URIUtil.toPath(file.getLocationURI()).toPortableString();
        String ddlPath = f.getAbsolutePath();
        // The finally block below runs after both success and failure, so whatever was written is
        // always refreshed into the workspace.
        try {
            XfdUtils.generateDDL(cobolPath, ddlPath, XfdUtils.Database.valueOf(dbms), useVarchar);
        } catch (Exception e) {
            MessageBox  messageBox = new MessageBox(  new Shell(Display.getCurrent()), SWT.OK  );
            messageBox.setText(   LocaleMessages.XFD_ErrorTitle   );
            messageBox.setMessage(  LocaleMessages.XFD_ParseError + ", msg='" + e.getMessage() + "'" );
            messageBox.open();
            Status status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1,
                CobolCore.getResourceString("GenerateDDLHanlder.internal_error"), e);
            CobolCore.getPlugin().getLog().log(status);
            return;
        } finally {
            // refresh folder and the newly created file
            try {
                // The new file is refreshed first, then the whole folder at infinite depth. Each
                // refresh has its own catch, so a failure in one does not skip the other.
                IResource r = outputFolder.findMember(outputFile);
                if (r != null)
                   r.refreshLocal(IResource.DEPTH_ZERO, monitor);
            } catch (CoreException e) {
                Status status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1,
                    CobolCore.getResourceString("GenerateDDLHanlder.internal_error"), e);
                CobolCore.getPlugin().getLog().log(status);
            }
            try {
                outputFolder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
            } catch (CoreException e) {
                Status status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1,
                    CobolCore.getResourceString("GenerateDDLHanlder.internal_error"), e);
                CobolCore.getPlugin().getLog().log(status);
            }
        }
    }

}

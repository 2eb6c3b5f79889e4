package com.welbenex.ecd.examples;

import java.lang.reflect.Proxy;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.views.JesServerView;

/**
 * Example: does the workbench's part for the COBOL IDE's job-server view: the preferences its
 * preference pages would hold, a view site whose page takes the view's part listener, and the
 * "opened" and "visible" part events; the view then polls the job server and lists its jobs (a
 * finished job's row expands to its steps and SYSOUT datasets). Opening a listing in an editor
 * (double-click) needs the workbench. It runs until the shell is closed.
 *   java -cp CP -Debp.home=HOME com.welbenex.ebpserver.EBPServer 8080 HOME/work job.jcl &
 *   java -cp CP com.welbenex.ecd.examples.JesServerViewExample http://127.0.0.1:8080/ebp
 */
public class JesServerViewExample {
	public static void main(String[] args) throws Exception {
		IPreferenceStore prefs = CobolPlugin.getDefault().getPreferenceStore();
		// These are set before the view exists, so whatever the view reads from the store at init
		// or creation already sees them.
		prefs.setValue("JESServerPrefsPage.JesServer", args.length > 0 ? args[0] : "http://127.0.0.1:8080/ebp");
		prefs.setValue("JESServerPrefsPage.JesRefresh", 2000);
		prefs.setValue("CobolIDEFontsPrefPage.EBPViewFont", "Monospace::10::0");
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("EBP Server");
		shell.setLayout(new GridLayout());
		shell.setSize(1100, 400);
		IPartListener2[] listener = new IPartListener2[1];
		// The page keeps the listener the view registers and answers every other call with null; a
		// page method with a primitive return type would make the proxy throw
		// NullPointerException.
		IWorkbenchPage page = (IWorkbenchPage) Proxy.newProxyInstance(JesServerViewExample.class.getClassLoader(),
				new Class<?>[] { IWorkbenchPage.class }, (p, m, a) -> {
					if (m.getName().equals("addPartListener"))
						listener[0] = (IPartListener2) a[0];
					return null;
				});
		IViewSite site = (IViewSite) Proxy.newProxyInstance(JesServerViewExample.class.getClassLoader(),
				new Class<?>[] { IViewSite.class }, (p, m, a) -> m.getName().equals("getPage") ? page : null);
		// The reference answers only getId, with the view's own ID.
		IWorkbenchPartReference ref = (IWorkbenchPartReference) Proxy.newProxyInstance(
				JesServerViewExample.class.getClassLoader(), new Class<?>[] { IWorkbenchPartReference.class },
				(p, m, a) -> m.getName().equals("getId") ? JesServerView.ID : null);
		JesServerView view = new JesServerView();
		view.init(site);
		view.createPartControl(shell);
		shell.open();
		// listener[0] is set only if init or createPartControl called addPartListener; these
		// events go out after the shell is open.
		listener[0].partOpened(ref);
		listener[0].partVisible(ref);
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Sent after the shell is disposed but before the display is.
		listener[0].partClosed(ref);
		display.dispose();
	}
}

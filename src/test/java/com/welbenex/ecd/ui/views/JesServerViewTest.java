/*
 * Writes an ebp.properties file, a small Java program and a two-step JCL job into a temporary
 * directory, starts an EBPServer on a free port and submits the job. It then builds a
 * JesServerView in a plain SWT shell and gives it proxy workbench interfaces, so the test can call
 * the captured part listener itself. The display is pumped until the view's polling shows the job
 * as completed. Expanding the row checks the step and SYSOUT children, a direct HTTP request
 * checks one listing, and a watchdog thread checks that changing server settings during a pending
 * refresh does not leave the UI thread stuck.
 */
package com.welbenex.ecd.ui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.tools.ToolProvider;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.ebp.EBP;
import com.welbenex.ebpserver.EBPServer;
import com.welbenex.ecd.internal.ui.CobolPlugin;

/**
 * The job-server view against the job-server stand-in running a real JCL job: the view's own
 * polling lists the job, and expanding its row lists the job's steps and SYSOUT datasets. Needs a
 * display: run under xvfb-run.
 */
class JesServerViewTest {
	/**
	 * JUnit makes a fresh directory for each run; it is ebp.home and holds data, lib, work and the
	 * spool the test inspects.
	 */
	@TempDir
	File dir;

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		// ISO-8859-1 writes one byte per char, and the parent folders are made first so paths like
		// lib/UPPER.java can be written.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void pumpUntil(Display display, BooleanSupplier done) throws InterruptedException {
		// Runs the SWT event loop until the condition holds or 90 seconds pass; a timeout returns
		// quietly, so the assertions that follow report the failure.
		for (long end = System.currentTimeMillis() + 90000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			while (display.readAndDispatch())
				;
			// The 20 ms sleep keeps the loop from spinning while background work runs.
			Thread.sleep(20);
		}
	}

	@Test
	void viewListsTheJobsTheServerRan() throws Exception {
		for (String sub : new String[] { "data", "lib", "work" }) {
			new File(dir, sub).mkdirs();
		}
		// Class A matches CLASS=A on the job card, and the spool folder is where the MSG file is
		// checked later.
		write(new File(dir, "ebp.properties"), "ebp.datalib.1=" + dir + "/data\nebp.classlib.1=" + dir + "/lib\n"
				+ "ebp.tempspool=spool\nebp.classes=A\n");
		// UPPER copies stdin to stdout in upper case and exits with its first argument as the
		// code, so STEP1 with PARM='4' ends with 4, which gives the RC=0004 asserted below.
		write(new File(dir, "lib/UPPER.java"), "import java.io.*;\npublic class UPPER {\n"
				+ " public static void main(String[] a) throws Exception {\n"
				+ "  BufferedReader in = new BufferedReader(new InputStreamReader(System.in));\n"
				+ "  for (String l = in.readLine(); l != null; l = in.readLine()) System.out.println(l.toUpperCase());\n"
				+ "  System.exit(a.length > 0 ? Integer.parseInt(a[0]) : 0);\n }\n}\n");
		// The system compiler returns 0 on success, and it puts UPPER.class into the class library
		// folder.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir + "/lib", dir + "/lib/UPPER.java"));
		File jcl = new File(dir, "job1.jcl");
		write(jcl, "//JOB1     JOB (ACCT),'TESTER',CLASS=A,MSGCLASS=X\n"
				+ "//STEP1    EXEC PGM=UPPER,PARM='4'\n//SYSIN    DD *\nhello\n/*\n//SYSOUT   DD SYSOUT=*\n"
				+ "//STEP2    EXEC PGM=UPPER\n//SYSIN    DD *\nsecond\n/*\n//SYSOUT   DD SYSOUT=*\n");
		System.setProperty("ebp.home", dir.getPath());
		EBP.ReloadConfig();
		int port;
		// Port 0 lets the OS choose a free port; the socket is closed straight away so the server
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		EBPServer server = new EBPServer(port, dir + "/work");
		Display display = new Display();
		try {
			String jobId = server.submit(jcl);
			String url = "http://127.0.0.1:" + port + "/ebp";
			IPreferenceStore prefs = CobolPlugin.getDefault().getPreferenceStore();
			prefs.setValue("JESServerPrefsPage.JesServer", url + "/");
			prefs.setValue("JESServerPrefsPage.JesRefresh", 200);
			prefs.setValue("CobolIDEFontsPrefPage.EBPViewFont", "Monospace::10::0");
			Shell shell = new Shell(display);
			shell.setLayout(new GridLayout());
			// the workbench's part: a site whose page takes the part listener, then "opened" and "visible"
			IPartListener2[] listener = new IPartListener2[1];
			// Only addPartListener is recorded, in the one-slot array, and every other call on the
			// page returns null.
			IWorkbenchPage page = (IWorkbenchPage) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IWorkbenchPage.class }, (p, m, a) -> {
						if (m.getName().equals("addPartListener"))
							listener[0] = (IPartListener2) a[0];
						return null;
					});
			IViewSite site = (IViewSite) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IViewSite.class }, (p, m, a) -> m.getName().equals("getPage") ? page : null);
			// getId returns the view's own ID, so the part events below name this view.
			IWorkbenchPartReference ref = (IWorkbenchPartReference) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IWorkbenchPartReference.class }, (p, m, a) -> m.getName().equals("getId") ? JesServerView.ID : null);
			JesServerView view = new JesServerView();
			view.init(site);
			view.createPartControl(shell);
			Tree tree = (Tree) shell.getChildren()[0];
			// The calls go opened first and then visible, the same order the workbench uses.
			listener[0].partOpened(ref);
			listener[0].partVisible(ref);
			pumpUntil(display, () -> tree.getItemCount() == 1 && tree.getItem(0).getText(5).equals("COMPLETED"));

			TreeItem job = tree.getItem(0);
			assertEquals("COMPLETED", job.getText(5), job.getText(10));
			assertEquals(jobId, job.getText(0));
			assertEquals("JOB1", job.getText(1));
			assertEquals("A", job.getText(2));
			assertEquals("JCL", job.getText(3));
			// STEP1's exit code 4 is the job's result.
			assertEquals("RC=0004", job.getText(10));
			assertTrue(new File(dir, "spool/" + jobId + "/MSG").isFile());

			// A synthetic SWT.Expand event carrying the job item stands in for a user expanding
			// the row.
			Event expand = new Event();
			expand.item = job;
			tree.notifyListeners(SWT.Expand, expand);
			// Three children are the MSG row plus one row for each of the two steps.
			pumpUntil(display, () -> job.getItemCount() == 3);
			assertEquals(3, job.getItemCount());
			assertEquals(jobId + ".MSG", job.getItem(0).getText());
			// The data strings use the same name=value form as the query parameters of the list
			// request below.
			assertEquals("MSG=MSG", job.getItem(0).getData());
			TreeItem step1 = job.getItem(1), step2 = job.getItem(2);
			assertEquals("STEP1", step1.getText());
			assertEquals("STEP2", step2.getText());
			assertEquals("STEP1.SYSOUT.*", step1.getItem(0).getText());
			assertEquals("DD=SYSOUT", step2.getItem(0).getData());

			// the listing a double-click opens (the view's request; the editor needs the workbench)
			try (InputStream in = new URL(url + "/list?output=" + jobId + "&step=STEP2&dd=SYSOUT").openStream()) {
				// STEP2 read "second" from its in-stream SYSIN, and UPPER turned it into "SECOND".
				assertEquals("SECOND\n", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
			}
			// new settings while a refresh waits for the UI thread: the view waits for it and polls again
			view.refreshJobsTree();
			Thread ui = Thread.currentThread();
			boolean[] hung = new boolean[1];
			// If setServerSettings blocks, the watchdog interrupts the UI thread after 15 seconds
			// and marks it hung, so the test fails instead of waiting forever.
			Thread watchdog = new Thread(() -> {
				try {
					Thread.sleep(15000);
					hung[0] = true;
					ui.interrupt();
				} catch (InterruptedException e) {
				}
			});
			watchdog.start();
			view.setServerSettings(url, 200);
			// Stopping and joining the watchdog once the call returns means hung is final before
			// it is read at the end.
			watchdog.interrupt();
			watchdog.join();
			pumpUntil(display, () -> tree.getItemCount() == 1);
			assertEquals(jobId, tree.getItem(0).getText(0));
			// The part is closed and the view disposed before the hung check, so polling is
			// stopped on both paths.
			listener[0].partClosed(ref);
			view.dispose();
			assertFalse(hung[0], "the UI thread hung waiting for the refresh");
		} finally {
			display.dispose();
			server.stop();
			// The property is cleared and the config reloaded, so later tests don't see this
			// temporary directory.
			System.clearProperty("ebp.home");
			EBP.ReloadConfig();
		}
	}
}
